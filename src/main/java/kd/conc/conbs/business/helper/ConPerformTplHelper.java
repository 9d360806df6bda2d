/*
 * Keeps the status fields of performance bills in line with their performentry rows.
 * updatePerformStatus works out each row's status from the confirmed amount against the planned
 * amount and folds the rows into one header status. validPerformEntry4Change blocks a change while
 * payments are still outstanding. updateEntryStatusByHead copies the header statuses down to every
 * row, and updateIsPrePay sets a row's prepayment flag from its stage. Nothing here saves, so
 * callers must save the bills themselves.
 */
package kd.conc.conbs.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

/**
 * 履约单（履约模板）
 */
public class ConPerformTplHelper {

    /** 履约状态：未履约、履约中、已履约 */
    private static final String UNPERFORMED = "A";
    private static final String PERFORMING = "B";
    private static final String PERFORMED = "C";
    /** 付款节点：预付款 */
    private static final String PREPAY_STAGE = "A";

    /**
     * 按履约分录重算表头履约状态：分录已确认金额为 0 为未履约，达到履约金额为已履约，其余为履约中；
     * 各行状态一致时取该状态，不一致时为履约中，没有分录时为未履约
     */
    public static void updatePerformStatus(DynamicObject[] performBills) {
        for (DynamicObject bill : performBills) {
            String status = null;
            for (DynamicObject row : bill.getDynamicObjectCollection("performentry")) {
                String rowStatus = getRowPerformStatus(row);
                // The first row sets the status, a matching row keeps it and any mismatch gives B.
                // Once B is reached it stays for all later rows, so rows C, C, A give C, C, then
                // B.
                status = status == null || status.equals(rowStatus) ? rowStatus : PERFORMING;
            }
            bill.set("performstatus", status == null ? UNPERFORMED : status);
        }
    }

    private static String getRowPerformStatus(DynamicObject row) {
        BigDecimal confirmAmount = row.getBigDecimal("relatedconfirmamount");
        // A zero or negative confirmed amount counts as unperformed, and the field must not be
        // null.
        if (confirmAmount.signum() <= 0) {
            return UNPERFORMED;
        }
        // Reaching or passing performamount means performed: 100 of 100 gives C and 60 of 100
        // gives B.
        return confirmAmount.compareTo(row.getBigDecimal("performamount")) >= 0 ? PERFORMED : PERFORMING;
    }

    /**
     * 履约分录能否变更：应付金额大于已付金额的行尚有付款未完成，不允许变更
     *
     * @return 不允许变更的原因，可变更时为空
     */
    public static List<String> validPerformEntry4Change(DynamicObject performBill) {
        List<String> messages = new ArrayList<>();
        DynamicObjectCollection rows = performBill.getDynamicObjectCollection("performentry");
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            // A payable amount above the paid amount means part is still unpaid; for example, 100
            // payable with 60 paid blocks the row.
            if (row.getBigDecimal("joinpayamount").compareTo(row.getBigDecimal("relatedpayamount")) > 0) {
                // Row numbers in the message start at 1, so index 0 is reported as row 1.
                messages.add(String.format(ResManager.loadKDString("履约计划第%s行尚有付款未完成，不允许变更。",
                    "ConPerformTplHelper_0", "conc-conbs", new Object[0]), i + 1));
            }
        }
        return messages;
    }

    /**
     * 分录的结果状态和递交结果状态取表头的值
     */
    public static void updateEntryStatusByHead(DynamicObject performBill) {
        for (DynamicObject row : performBill.getDynamicObjectCollection("performentry")) {
            row.set("entryresultstatus", performBill.get("resultstatus"));
            row.set("entrysubmitstatus", performBill.get("submitstatus"));
        }
    }

    /**
     * 付款节点为预付款的履约行为预付
     */
    public static void updateIsPrePay(DynamicObject performEntryRow) {
        // Any stage other than A, including null, sets the flag to false.
        performEntryRow.set("isprepay", PREPAY_STAGE.equals(performEntryRow.getString("performstage")));
    }
}
