/*
 * Before a review task is finished, requires each selected task to have at least one reviewer row.
 * A failing task gets one error, and the others pass.
 */
package kd.conc.cons.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class ReviewTaskFinishValidator extends AbstractValidator {
    @Override
    public void validate() {
        // 获取所有数据包
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        // 遍历数据包
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            // 获取预审任务数据
            DynamicObject bill = extendedDataEntity.getDataEntity();
            // 校验预审人员分录至少有1行数据
            DynamicObjectCollection reviewerEntry = bill.getDynamicObjectCollection("reviewerentry");
            // A missing entry and an empty entry are treated the same.
            if (reviewerEntry == null || reviewerEntry.isEmpty()) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请至少维护一个预审人员。", "ReviewTaskFinishValidator_0", "conc-cons", new Object[0]));
            }
        }
    }
}
