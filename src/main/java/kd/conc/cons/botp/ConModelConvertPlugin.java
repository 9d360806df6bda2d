/*
 * Steers a model-contract push to one of two target forms, then copies model attachments from each
 * source bill to the generated target. setOption runs first on the operate option. It writes both
 * the multi-target map and the single target form id, chosen by the bizchangesrc variable.
 * afterConvert then handles each target bill. It gives the bill an id if it has none, so
 * attachments can be keyed to it. It then clears the bill's modelattachment set and copies each
 * source's set in.
 */
package kd.conc.cons.botp;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.conc.conbs.business.helper.ConAttachmentHelper;

public class ConModelConvertPlugin extends AbstractConvertPlugIn {

    /**
     * 此参数要用值 C或B,默认为C
     * C是合同模板转单据模板
     * B是合同模板转通知单模板
     */
    public void setOption(OperateOption option) {
        // A missing bizchangesrc falls back to C, so any value other than B, including an
        // unexpected one, selects the layout target.
        String bizChangeSrc = option.getVariableValue("bizchangesrc", "C");
        //如果是通知单模版则改变目标单据实体
        if("B".equals(bizChangeSrc)){
            option.setVariableValue("botp_push_target_bills_formid",
                    "{\"mscon_modelcontract\":\"mscon_modelcontract_if\"}");
            option.setVariableValue("botp_push_target_bill_formid", "mscon_modelcontract_if");
        }else{
            option.setVariableValue("botp_push_target_bills_formid",
                    "{\"mscon_modelcontract\":\"mscon_modelcontrac_layout\"}");
            option.setVariableValue("botp_push_target_bill_formid", "mscon_modelcontrac_layout");
        }
    }

    /**
     * 合同模板转单据模板或者合同模板转通知单模板,将附件带过去
     * @param e SourceBill：源单
     *       TargetBill：目标单
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet tgt = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = tgt.FindByEntityKey(getTgtMainType().toString());
        if(entitys==null||entitys.length<1){
            return;
        }
        for(ExtendedDataEntity entity : entitys) {
            DynamicObject bill = entity.getDataEntity();
            // A newly built target has no primary key yet; generating a global id here gives the
            // attachment calls below a key to attach to, and the id stays set on the bill.
            if (bill.getPkValue() == null || (Long) bill.getPkValue() <= 0) {
                long id = DB.genGlobalLongId();
                bill.set("id",id);
            }
            List<DynamicObject> convertSource = (List<DynamicObject>)entity.getValue("ConvertSource");
            // The target's existing model attachments are removed first, so the copy leaves
            // only the sources' attachments.
            ConAttachmentHelper.removeAttachments(getTgtMainType().toString(), bill.getPkValue(),"modelattachment");
            // Every source row feeding this target is copied in turn, so a target merged from
            // several sources ends up with all of their model attachments.
            for(DynamicObject sourceObject:convertSource){
                Long sourceId = sourceObject.getLong("id");
                ConAttachmentHelper.copyAttachments(getSrcMainType().toString(), sourceId,"modelattachment",
                        getTgtMainType().toString(), bill.getPkValue(),"modelattachment");
            }
        }
    }
}
