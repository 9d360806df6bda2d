// Stand-in of the host platform (kd.bos): whom an answered confirm reaches, with its id; without a
// plug-in it reaches every plug-in of the view.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class ConfirmCallBackListener {
    private final String callBackId;
    private final IFormPlugin plugin;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, (IFormPlugin) null);
    }

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    /** A listener named by the plug-in's class name; an empty name reaches every plug-in. */
    public ConfirmCallBackListener(String callBackId, String plugInName) {
        this(callBackId, (IFormPlugin) null);
    }

    public String getCallBackId() {
        return callBackId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }
}
