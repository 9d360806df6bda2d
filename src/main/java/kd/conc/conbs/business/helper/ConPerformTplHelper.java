package kd.conc.conbs.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 履约台账帮助类
 */
public class ConPerformTplHelper {

    /** 付款节点：预付款 */
    private static final String PREPAY_STAGE = "A";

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
        performEntryRow.set("isprepay", PREPAY_STAGE.equals(performEntryRow.getString("performstage")));
    }
}
