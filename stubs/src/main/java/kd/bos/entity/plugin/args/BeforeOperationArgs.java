// Stand-in of the host platform (kd.bos): the arguments of beforeExecuteOperationTransaction; it may cancel.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeforeOperationArgs extends OperationArgs {
    /**
     * This stub has no setCancel or setCancelMessage, so isCancel is always false here, unlike the
     * platform's class, where a plug-in sets them to stop the operation.
     */
    private boolean cancel;
    private String cancelMessage;

    public BeforeOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }

    public boolean isCancel() {
        return cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }
}
