// Stand-in of the host platform (kd.bos): whom an answered confirm reaches, with its id; without a
// plug-in it reaches every plug-in of the view.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class ConfirmCallBackListener {
    private String callBackId;
    private IFormPlugin plugin;
    private String typeName;
    private IFormView view;
    private MessageCallBackType messageCallBackType;

    public ConfirmCallBackListener() {
    }

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    /** A listener named by the plug-in's class name; an empty name reaches every plug-in. */
    public ConfirmCallBackListener(String callBackId, String plugInName) {
        this(callBackId, (IFormPlugin) null);
        this.typeName = plugInName;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }

    public void setCallBackId(String callBackId) {
        this.callBackId = callBackId;
    }

    /** The class name of the plug-in the answer reaches (with MessageCallBackType.Plugin). */
    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void setMessageCallBackType(MessageCallBackType messageCallBackType) {
        this.messageCallBackType = messageCallBackType;
    }
}
