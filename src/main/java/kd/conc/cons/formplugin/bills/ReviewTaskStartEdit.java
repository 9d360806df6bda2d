/*
 * Bill plugin for starting a review task. After a successful savenew, it returns updatestatus
 * "true" to the parent and closes. While the bill is in add-new status, closing skips the
 * unsaved-change check.
 */
package kd.conc.cons.formplugin.bills;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;

public class ReviewTaskStartEdit extends AbstractBillPlugIn {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A null result, any other operation key, or a failed save leaves the view open and
        // returns nothing.
        if(operationResult != null) {
            if ("savenew".equals(operateKey) && operationResult.isSuccess()) {
                Map<String, Object> returnData = new HashMap<>();
                returnData.put("updatestatus", "true");
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        BillShowParameter showParameter = (BillShowParameter)this.getView().getFormShowParameter();
        // 新增状态，离开页面时，不判断数据变更
        if (BillOperationStatus.ADDNEW.equals(showParameter.getBillStatus())) {
            e.setCheckDataChange(false);
        }
    }

}
