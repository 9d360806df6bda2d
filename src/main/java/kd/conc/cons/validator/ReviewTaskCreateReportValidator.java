/*
 * Guards report generation for a review task. Only the first selected task is checked for an
 * existing report, and every additional task is rejected outright, so the operation runs for a
 * single task.
 */
package kd.conc.cons.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.conc.conbs.business.helper.ReviewTaskHelper;

public class ReviewTaskCreateReportValidator extends AbstractValidator {
    @Override
    public Set<String> preparePropertys() {
        Set<String> propertys = super.preparePropertys();
        if (propertys == null) {
            propertys = new HashSet<String>(16);
        }
        String entryentity = "attentry";
        String attachmenttype = "attachmenttype";
        // Requests the attentry.attachmenttype field on top of the base set, so that entry field
        // is loaded before validate runs.
        propertys.add(entryentity + "." + attachmenttype);
        return propertys;
    }

    @Override
    public void validate() {
        // Only index 0 is tested against ReviewTaskHelper.existReviewReport.
        DynamicObject dataEntity = dataEntities[0].getDataEntity();
        // 判断是否已经存在预审报告
        if(ReviewTaskHelper.existReviewReport(dataEntity)){
            addErrorMessage(dataEntities[0],ResManager.loadKDString("不允许重复生成预审报告。","ReviewTaskCreateReportValidator_0","conc-cons",new Object[0]));
        }
        // Starts at 1, so with three tasks selected, tasks 1 and 2 each get the fixed "Only one
        // report" error whatever their state.
        for (int i = 1; i < this.dataEntities.length; ++i) {
            addErrorMessage(this.dataEntities[i], "Only one report can be created.");
        }
    }
}
