/*
 * Handles a renewal push from a contract. Before rows are built, it filters out source contracts
 * that already have a renewal contract. After conversion, it marks each target as a renewal,
 * copies the source's attachment entries and links the matching contract archive. The filter
 * matches the source billno against the srcbillnumber stored on existing mscon_contract records.
 */
package kd.conc.cons.botp;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.conc.conbs.business.helper.FileStorageHandleHelper;

public class ConRenewConvertPlugin extends AbstractConvertPlugIn {

    /**
     * 合同下推重复合同下推过滤
     */
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        List<ListSelectedRow> selectedRows = e.getSelectedRows();
        // Primary keys of the selected rows; a key selected twice collapses to one entry in the
        // set.
        Set<Object> ids = new HashSet<>(selectedRows.size());
        for (ListSelectedRow selectedRow : selectedRows) {
            Object id = selectedRow.getPrimaryKeyValue();
            ids.add(id);
        }
        // Finds mscon_contract records that were created from any of the selected bills.
        QFilter qFilter = new QFilter("srcbillid","in",ids);
        DynamicObjectCollection contInfo = QueryServiceHelper.query(
                "mscon_contract",
                "id,srcbillid,srcbillnumber,isrenew,contstatus",
                new QFilter[]{qFilter});
        Set<String> repeatBillNos=new HashSet<>();
        if(contInfo!=null && contInfo.size()>0) {
            for (DynamicObject contract : contInfo) {
                String srcBillNo = contract.getString("srcbillnumber");
                Boolean isrenew = contract.getBoolean("isrenew");
                Long contstatus = contract.getLong("contstatus");
                // A record blocks another push only when it is flagged isrenew and its contstatus
                // id is not the hard-coded one; records with that status id or with isrenew false
                // are ignored.
                if (contstatus != null && !"1748676421221478400".equals(contstatus.toString()) && isrenew) {
                    repeatBillNos.add(srcBillNo);
                }
            }
        }
        // The exclusion is added only when a repeat was found, so a push with no prior renewals
        // keeps the default row condition; the same filter feeds the expression, the user-facing
        // description and the custom filter list.
        if(repeatBillNos.size()>0){
            QFilter billNoFilter = new QFilter("billno","not in",repeatBillNos);
            e.setCustFilterDesc(ResManager.loadKDString("不允许重复下推。", "ConRenewConvertPlugin_0", "conc-cons", new Object[0]));
            e.setCustFilterExpression(billNoFilter.toString());
            e.getCustQFilters().add(billNoFilter);
        }
    }

    /**
     * 合同下推参数赋值&&附件
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e){
        BillEntityType tgtMainType = this.getTgtMainType();
        ExtendedDataEntitySet tgt = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = tgt.FindByEntityKey(tgtMainType.toString());
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject nowBill = entity.getDataEntity();
            // Every target of this conversion is marked as a renewal, whatever the source values
            // are.
            nowBill.set("isrenew", Boolean.TRUE);
            List<DynamicObject> srcRows = (List<DynamicObject>) entity.getValue("ConvertSource");
            // Only the first source row supplies billno and id, so a target merged from several
            // contracts takes them from one contract.
            DynamicObject srcRow = srcRows.get(0);
            //合同编号
            String billno = (String) e.getFldProperties().get("billno").getValue(srcRow);
            //合同id
            Long billid = (Long) e.getFldProperties().get("id").getValue(srcRow);
            // The source's attentry rows, with seq, name, main flag, file and comment, are loaded
            // fresh and copied into the target's attentry.
            if(billid!=0){
                DynamicObject sourceData = BusinessDataServiceHelper.loadSingle(billid, "mscon_contract",
                        "id,attentry.seq,attentry.attachname,attentry.ismain,attentry.attachment,attentry.attachcomment");
                FileStorageHandleHelper.copyContEntryAttachmentAToB(sourceData, nowBill, "attentry");
            }
            // 填写关联合同（bd_contract）數据
            QFilter filter = new QFilter("number", "=", billno);
            // 加载下推关联的合同档案单据体
            DynamicObject bdContract = BusinessDataServiceHelper.loadSingleFromCache("bd_contract", "id",
                    new QFilter[]{filter});
            // The archive is matched by number equal to the source billno; when none exists,
            // relatedcont keeps its mapped value.
            if (bdContract != null) {
                nowBill.set("relatedcont", bdContract);
            }
        }
    }

}
