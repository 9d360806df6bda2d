/*
 * Finds the file of a contract model. It queries bos_attachment rows that belong to the
 * mscon_modelcontract bill with the given id on the modelattachment panel, and returns the ffileid
 * of the first row loaded, or null when there is none.
 */
package kd.conc.conbs.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 合同范本帮助类
 */
public class ModelContractHelper {
    private static final String MODEL_CONTRACT = "mscon_modelcontract";
    private static final String MODEL_ATTACHMENT = "modelattachment";

    /**
     * 范本文件地址：范本附件面板上的第一个附件
     *
     * @return 文件地址，没有范本文件时为null
     */
    public static String getModelUrl(Long modelContractId) {
        // The id is matched as text, so 1001 is compared as "1001".
        QFilter filter = new QFilter("fbilltype", "=", MODEL_CONTRACT).and("finterid", "=", String.valueOf(modelContractId))
                .and("fattachmentpanel", "=", MODEL_ATTACHMENT);
        DynamicObject[] attachments = BusinessDataServiceHelper.load("bos_attachment", "ffileid", filter.toArray());
        return attachments.length == 0 ? null : attachments[0].getString("ffileid");
    }
}
