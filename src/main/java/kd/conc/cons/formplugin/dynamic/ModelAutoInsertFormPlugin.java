/*
 * Copies the showType custom parameter into the new record's showtype field and turns the form's
 * buttons into dialog results: clear and insert hand their operation key back to the parent view
 * and close, while download serves the file named by the url custom parameter.
 */
package kd.conc.cons.formplugin.dynamic;

import java.util.EventObject;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

public class ModelAutoInsertFormPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String showType = (String)this.getView().getFormShowParameter().getCustomParam("showType");
        if (StringUtils.isNotEmpty(showType)) {
            this.getModel().setValue("showtype", showType);
        }

    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String key = operate.getOperateKey();
        switch (key) {
            case "clear":
            case "insert":
                // The parent receives only the key string, so it has to tell clear from insert
                // itself.
                this.getView().returnDataToParent(key);
                this.getView().invokeOperation("close");
                break;
            case "download":
                String url = (String)this.getView().getFormShowParameter().getCustomParam("url");
                this.getView().download(url);
        }

    }
}
