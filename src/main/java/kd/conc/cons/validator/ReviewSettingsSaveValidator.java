/*
 * On save, checks each review-settings bill for two separate rules. A bill that does not apply to
 * all contract types must list at least one applicable-type row. No reviewer row may name the
 * bill's promoter. Any other operation key passes without checks.
 */
package kd.conc.cons.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * 预审设置是否存在重复的发起人
 *
 */
public class ReviewSettingsSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        String operateKey = getOperateKey();

        // Only "save" is checked; any other key falls to the default branch and adds no message.
        switch(operateKey){
            case "save":
                for (ExtendedDataEntity data : dataEntities) {
                    DynamicObject bill = data.getDataEntity();
                    DynamicObject promoter = bill.getDynamicObject("promoter");
                    DynamicObjectCollection applytypeentry = bill.getDynamicObjectCollection("applytypeentry");
                    boolean suitalltype = bill.getBoolean("suitalltype");
                    // The two checks are independent. A bill with no type rows still gets the
                    // promoter/reviewer check, so one bill can collect both errors.
                    if(!suitalltype && applytypeentry.size()<=0){
                        addMessage(data, ResManager.loadKDString("请填写“适用合同类型分录”。","ReviewSettingsSaveValidator_0","conc-cons", new Object[0]), ErrorLevel.Error);
                    }
                    // With no promoter there is nothing to compare reviewers against.
                    if(promoter==null)continue;
                    // Promoter and reviewer keys are read as boxed Long, and equals compares their
                    // values rather than their identity.
                    Long promoterId =(Long) promoter.getPkValue();
                    DynamicObjectCollection reviewerEntry = bill.getDynamicObjectCollection("reviewerentry");
                    for (DynamicObject entry : reviewerEntry) {
                        //获取参与者
                        DynamicObject reviewer = entry.getDynamicObject("reviewer");
                        if(reviewer!=null){
                            Long reviewerId =(Long) reviewer.getPkValue();
                            //判断参与人是否与发起人重复
                            if(reviewerId.equals(promoterId)){
                                // No break follows, so a bill that lists the promoter in several
                                // reviewer rows gets one error for each matching row.
                                addMessage(data, ResManager.loadKDString("发起人、参与人不允许重复。","ReviewSettingsSaveValidator_1","conc-cons", new Object[0]), ErrorLevel.Error);
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

}
