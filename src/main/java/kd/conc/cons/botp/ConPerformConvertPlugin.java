/*
 * After contracts are converted into performance ledgers, fills each ledger's perform type from
 * the contract type of its first source row. ConPerformTplHelper then derives entry status from
 * the header and recomputes the prepay flag on every performentry row. The contract type is read
 * from cache with only the listed columns, one lookup per target bill.
 */
package kd.conc.cons.botp;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.conc.conbs.business.helper.ConPerformTplHelper;

/**
 * 履约台账<-合同
 */
public class ConPerformConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        BillEntityType tgtMainType = this.getTgtMainType();
        ExtendedDataEntitySet tgt = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = tgt.FindByEntityKey(tgtMainType.toString());
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject nowBill = entity.getDataEntity();
            List<DynamicObject> srcRows = (List<DynamicObject>) entity.getValue("ConvertSource");
            // Only the first source row is read, so when several contracts merge into one ledger
            // the perform type comes from the first of them.
            DynamicObject srcRow = srcRows.get(0);

            Object conttypeId = e.getFldProperties().get("conttype").getValue(srcRow);
            if (conttypeId != null) {
                // 取合同类型里面的履约条款配置信息
                DynamicObject sourceData = BusinessDataServiceHelper.loadSingleFromCache(conttypeId, "mscon_type",
                        "id,isprogresswarn,warnratio,isautoshut,closerefdate,closedelaydays,ispaidend,endrefdate,forwardays,performtype.id");
                if (sourceData != null) {
                    DynamicObject performType = sourceData.getDynamicObject("performtype");
                    // When the contract type has no perform type, the target keeps whatever value
                    // field mapping already gave it.
                    if (!ObjectUtils.isEmpty(performType)) {
                        nowBill.set("performtype_id", performType.getPkValue());
                    }
                }
            }

            //更新分录的结果状态和递交结果状态
            updateEntryStatus(nowBill);

            DynamicObjectCollection performEntry = nowBill.getDynamicObjectCollection("performentry");
            // Header-driven status was already updated above, so ledgers without entries still get
            // it; only the per-row prepay update is skipped.
            if (performEntry == null || performEntry.isEmpty()) {
                continue;
            }
            for (DynamicObject row : performEntry) {
                ConPerformTplHelper.updateIsPrePay(row);
            }
        }
    }

    /**
     * 更新分录的结果状态
     * @param entity  对象
     */
    private void updateEntryStatus(DynamicObject entity) {
        ConPerformTplHelper.updateEntryStatusByHead(entity);
    }

}
