// Stand-in of the host platform (kd.bos): an operation of a dynamic form (the kind a form invokes).
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class DefaultDynamicFormOperate extends FormOperate {
    public DefaultDynamicFormOperate(String operateKey, OperateOption option, IFormView view) {
        super(operateKey, option, view);
    }
}
