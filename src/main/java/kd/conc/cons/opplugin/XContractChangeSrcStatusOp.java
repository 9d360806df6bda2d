/*
 * Operation plugin that resets the change status of each bill's source to unchanged after a
 * bizvalid or delete operation. Source bills are loaded one at a time from each bill's own source
 * entity and id, then written back together in one update. Sources that cannot be loaded are
 * skipped.
 */
package kd.conc.cons.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.common.enums.ChangeStatusEnum;
import kd.mpscmm.msbd.common.utils.CommonUtils;

/**
 * 更新合同变更状态
 */
public class XContractChangeSrcStatusOp extends AbstractOperationServicePlugIn {
    public static Log logger = LogFactory.getLog(XContractChangeSrcStatusOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Source entity and id must be loaded so the source of each bill can be found.
        e.getFieldKeys().add("sourcebillentity");
        e.getFieldKeys().add("sourcebillid");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // Other operation keys pass through without touching any source.
        if ("bizvalid".equals(e.getOperationKey()) || "delete".equals(e.getOperationKey())) {
            if (!CommonUtils.isNull(e.getDataEntities())) {
                DynamicObject[] bills = e.getDataEntities();
                if (CommonUtils.isNull(bills)) {
                    return;
                }
                logger.info("bills.length : " + bills.length);
                long beginTime = System.currentTimeMillis();
                logger.info("bizchange begin :" + new Date(beginTime));
                List<DynamicObject> srcBills = new ArrayList<>(8);
                for (DynamicObject bill : bills) {
                    String sourceBillEntity = bill.getString("sourcebillentity");
                    Long sourceBillId = bill.getLong("sourcebillid");
                    // 加载原单
                    DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(sourceBillId, sourceBillEntity);
                    if (!CommonUtils.isNull(srcBill)) {
                        // 设置原单为未变更
                        srcBill.set("changestatus", ChangeStatusEnum.UNCHANGE.getValue());
                        srcBills.add(srcBill);
                    }
                }
                // 保存原单
                if (!srcBills.isEmpty()) {
                    // Runs as one batch call, and only when at least one source was loaded.
                    SaveServiceHelper.update(srcBills.toArray(new DynamicObject[0]));
                }
            }
        }
    }

}
