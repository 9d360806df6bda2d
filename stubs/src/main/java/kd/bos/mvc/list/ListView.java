// Stand-in of the host platform (kd.bos): the view of a list, over its bill form.
package kd.bos.mvc.list;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.host.FormView;
import kd.bos.list.ListShowParameter;

public class ListView extends FormView {
    public ListView(ListShowParameter showParameter, FormView parent, JSONObject meta, String entityId) {
        super(showParameter, parent, meta, entityId);
    }

    public String getBillFormId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }
}
