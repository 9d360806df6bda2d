// Stand-in of the host platform (kd.bos): a form opened with a close callback has closed.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

/**
 * Carries a closed form's action id and return data; varMap starts empty.
 */
public class ClosedCallBackEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String actionId;
    private final transient Object returnData;
    private final transient Map<String, Object> varMap = new HashMap<>();

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }

    public Map<String, Object> getVarMap() {
        return varMap;
    }
}
