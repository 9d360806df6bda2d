/*
 * Adapts the generic sync-perform validation of AbstractSyncPerformValidator to contract change
 * bills under the changevalid operation. The overrides tell the base class where to read the
 * source bill id and the source entry ids, and how to pick the perform entity. The constructor
 * registers which change-bill fields map onto which perform-document fields, and a null target
 * keeps a field out of the copy. Before validation, beginOfValid drops from the working map every
 * perform document that is mid-change or that fails the entry checks, and logs the errors on the
 * originating change bill.
 */
package kd.conc.cons.validator;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.conc.conbs.business.helper.ConPerformTplHelper;
import kd.conc.conbs.business.helper.ContractTypeHelper;
import kd.conc.conbs.validator.AbstractSyncPerformValidator;

public class XConChangePerformValidator extends AbstractSyncPerformValidator {

    @Override
    protected long getPerformSrcId(DynamicObject dataEntity) {
        return dataEntity.getLong("sourcebillid");
    }

    @Override
    protected long getPerformEntrySrcId(DynamicObject row) {
        return row.getLong("perentrysrcid");
    }

    @Override
    protected void setPerformEntrySrcId(DynamicObject srcRow, DynamicObject targetRow) {
        // Links the new target row back to its source row through the source row's primary key.
        targetRow.set("performentrysrcid", srcRow.getPkValue());
    }

    @Override
    protected String getPerformEntityNumber(DynamicObject dataEntity) {
        // The perform entity number is derived from the source contract type in srcconttype, so
        // the perform entity targeted depends on that type.
        return ContractTypeHelper.getPerformEntityNumber(dataEntity.getDynamicObject("srcconttype"));
    }

    @Override
    protected String getPerformOperationKey() {
        return "changevalid";
    }

    @Override
    protected void changeField(DynamicObject sourceEntity, DynamicProperty sourceProperty, DynamicObject targetEntity, DynamicProperty targetProperty) {

        // A field is skipped only when all three conditions hold: the field is paynode, it sits on
        // a performentry row, and that row's perentrychangetype is A. Every other field goes
        // through the base class copy.
        if ("paynode".equals(sourceProperty.getName()) && "performentry".equals(sourceEntity.getDynamicObjectType().getName())
                && "A".equals(sourceEntity.getString("perentrychangetype"))) {
            // 变更类型为A的履约分录行不同步付款节点
        } else {
            super.changeField(sourceEntity, sourceProperty, targetEntity, targetProperty);
        }
    }

    @Override
    protected void beginOfValid(Map<String, Map<Long, DynamicObject>> conPerformEntities) {
        for (Map.Entry<String, Map<Long, DynamicObject>> mapEntry : conPerformEntities.entrySet()) {
            // Removing entries in place shrinks the shared map, so later steps see only documents
            // that passed both checks. validStatus runs first and short-circuits, so a document
            // already mid-change gets no entry-level messages.
            mapEntry.getValue().entrySet().removeIf(entry -> !validStatus(entry.getValue()) || !validPerformEntry(entry.getValue()));
        }
    }

    private boolean validStatus(DynamicObject performEntity) {
        String changeStatus = performEntity.getString("changestatus");
        // 履约单处于变更中
        if ("B".equals(changeStatus)) {
            // The error is attached to the change bill the perform document came from, not to the
            // perform document itself.
            addErrorMessage(getSrcExtendedEntity(performEntity), ResManager.loadKDString("下游履约单处于变更中，不允许变更。", "XConChangePerformValidator_0", "conc-cons"));
            return false;
        }
        return true;
    }

    private boolean validPerformEntry(DynamicObject performEntity) {
        // Every message from the helper is added, so one perform document can raise several errors
        // before it is dropped.
        List<String> messages = ConPerformTplHelper.validPerformEntry4Change(performEntity);
        if (messages.isEmpty()) {
            return true;
        }
        ExtendedDataEntity srcExtendedEntity = getSrcExtendedEntity(performEntity);
        for (String message : messages) {
            addErrorMessage(srcExtendedEntity, message);
        }
        return false;
    }

    public XConChangePerformValidator() {
        super();
        // Each pair maps a change-bill field name to a perform-document field name. Dotted names
        // address fields on the performentry rows.
        addChangePropertyMapping("contractname", "billname");
        addChangePropertyMapping("totalallamount", "totalallamount");
        addChangePropertyMapping("totalamount", "totalamount");
        addChangePropertyMapping("totaltaxamount", "totaltaxamount");
        addChangePropertyMapping("istax", "istax");
        addChangePropertyMapping("project", "project");
        addChangePropertyMapping("settlecurrency", "settlecurrency");
        addChangePropertyMapping("settletype", "settletype");
        addChangePropertyMapping("biztime", "biztime");
        addChangePropertyMapping("biztimebegin", "biztimebegin");
        addChangePropertyMapping("biztimeend", "biztimeend");
        addChangePropertyMapping("selfposition", "selfposition");
        addChangePropertyMapping("mainpartamount", "mainpartamount");
        addChangePropertyMapping("patype", "patype");
        addChangePropertyMapping("parta", "parta");
        addChangePropertyMapping("pbtype", "pbtype");
        addChangePropertyMapping("partb", "partb");
        addChangePropertyMapping("pctype", "pctype");
        addChangePropertyMapping("partc", "partc");
        addChangePropertyMapping("pdtype", "pdtype");
        addChangePropertyMapping("partd", "partd");
        addChangePropertyMapping("billno", null); // 来源单据编码不参与赋值
        addChangePropertyMapping("changestatus", null); // 来源单据的变更中状态不参与赋值
        addChangePropertyMapping("performentry.relatedconfirmamount", null); // 来源单据的已确认金额不参与赋值
        addChangePropertyMapping("performentry.joinpayamount", null);// 来源单据的应付金额不参与赋值
        addChangePropertyMapping("performentry.relatedpayamount", null);// 来源单据的已付金额不参与赋值
        addChangePropertyMapping("performentry.joininvoiceamount", null);// 来源单据的已开票金额不参与赋值
        addChangePropertyMapping("performentry.joinrevcfmamount", null);// 来源单据的已收票金额不参与赋值
        addChangePropertyMapping("performentry.isprepay", null);// 来源单据的是否预付不参与赋值
        addChangePropertyMapping("performentry.performamount", "performentry.performamount");
        addChangePropertyMapping("performentry.performrate", "performentry.performrate");
        addChangePropertyMapping("performentry.performdate", "performentry.performdate");
        // Some mappings rename on the way: performcondition feeds description, paynode feeds
        // performstage, and the entry-level settleorg feeds the header settleorg.
        addChangePropertyMapping("performentry.performcondition", "performentry.description");
        addChangePropertyMapping("performentry.paynode", "performentry.performstage");
        addChangePropertyMapping("performentry.settleorg", "settleorg");
    }

}
