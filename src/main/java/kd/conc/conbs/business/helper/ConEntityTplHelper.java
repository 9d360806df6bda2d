package kd.conc.conbs.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 合同实体模板帮助类
 */
public class ConEntityTplHelper {

    /**
     * 默认是否预审：合同形式为C时不预审，否则取合同类型的“合同预审”
     *
     * @param contForm 合同形式
     * @param contType 合同类型（含 contreview）
     */
    public static Boolean getDefaultIsReview(String contForm, DynamicObject contType) {
        return !"C".equals(contForm) && contType.getBoolean("contreview");
    }

    /**
     * 单据的主合同附件行（附件信息分录中的主合同行）
     *
     * @return 主合同行，没有时为null
     */
    public static DynamicObject getMainContractAttachmentRow(DynamicObject bill) {
        for (DynamicObject row : bill.getDynamicObjectCollection("attentry")) {
            if (row.getBoolean("ismain")) {
                return row;
            }
        }
        return null;
    }

    /**
     * 单据的主合同附件
     *
     * @return 附件，没有时为null
     */
    public static DynamicObject getMainContractAttachment(String entityKey, Long billId) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(billId, entityKey);
        DynamicObject row = bill == null ? null : getMainContractAttachmentRow(bill);
        if (row == null || row.getDynamicObjectCollection("attachment").isEmpty()) {
            return null;
        }
        return row.getDynamicObjectCollection("attachment").get(0).getDynamicObject("fbasedataid");
    }
}
