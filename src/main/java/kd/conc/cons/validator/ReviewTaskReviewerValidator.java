/*
 * Checks review-task operations by operation key. Pass and reject require the current user to have
 * a reviewer row whose status is "A". Save and savenew require that no reviewer appears twice.
 * Setting the option variable ignore_validator to "true" skips all checks, and other keys are not
 * checked.
 */
package kd.conc.cons.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class ReviewTaskReviewerValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Only the exact string "true" skips validation; an absent or any other value runs the
        // checks.
        String isIgnoreValidator = this.getOption().getVariableValue("ignore_validator", null);
        if ("true".equals(isIgnoreValidator)) {
            return;
        }
        String operateKey = this.getOperateKey();
        if ("pass".equals(operateKey) || "reject".equals(operateKey)) {
            this.validateAuthority();
        } else if ("save".equals(operateKey) || "savenew".equals(operateKey)) {
            this.validateDuplicateReviewer();
        }
    }

    private void validateDuplicateReviewer() {
        // 获取所有数据包
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        // 遍历数据包
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            // 获取预审任务数据
            DynamicObject bill = extendedDataEntity.getDataEntity();
            // 获取预审人员分录
            DynamicObjectCollection reviewerEntry = bill.getDynamicObjectCollection("reviewerentry");
            if (reviewerEntry == null) {
                continue;
            }
            // 预审人员唯一
            Set<Long> reviewerIdSet = new HashSet<>(reviewerEntry.size() << 1);
            for (DynamicObject row : reviewerEntry) {
                DynamicObject reviewer = row.getDynamicObject("reviewer");
                if(reviewer == null) {
                    continue;
                }
                Long reviewerId = (Long) reviewer.getPkValue();
                // Rows without a reviewer are skipped. The first repeat adds one error naming that
                // reviewer and ends the scan, so reviewers [u1,u2,u1] yield one error for u1 at
                // the third row.
                if (reviewerIdSet.contains(reviewerId)) {
                    // 提醒
                    this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("预审人员重复：%s。", "ReviewTaskReviewerValidator_2", "conc-cons", new Object[0]), reviewer.getString("name")));
                    break;
                }
                reviewerIdSet.add(reviewerId);
            }
        }
    }

    private void validateAuthority() {
        // 获取当前人 ID
        long currUserId = RequestContext.get().getCurrUserId();
        // 获取所有数据包
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        // 遍历数据包
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            // 获取预审任务数据
            DynamicObject bill = extendedDataEntity.getDataEntity();
            // 获取预审人员分录
            DynamicObjectCollection reviewerEntry = bill.getDynamicObjectCollection("reviewerentry");
            // A task whose reviewer entry is null is skipped with no error, unlike an empty entry,
            // which falls through to the not-a-reviewer error.
            if (reviewerEntry == null) {
                continue;
            }
            // 是否存在预审人员
            boolean isExist = false;
            // 遍历当前用户是否存在预审人员分录
            for (DynamicObject row : reviewerEntry) {
                DynamicObject reviewer = row.getDynamicObject("reviewer");
                // Rows of other users, or rows without a reviewer, do not count toward isExist.
                if (reviewer == null || currUserId != (long) reviewer.getPkValue()) {
                    continue;
                }
                isExist = true;
                // Only the user's own rows are status-checked. If the user holds two rows and the
                // first has status "A", an error comes only when a later row does not.
                if (!"A".equals(row.getString("entryreviewstatus"))) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("预审状态为“预审中”，才允许操作。", "ReviewTaskReviewerValidator_0", "conc-cons", new Object[0]));
                    // The break stops at the first failing own row. isExist is already true, so no
                    // second error is added.
                    break;
                }
            }
            // A user with no row in the entry is refused, however the other rows stand.
            if (!isExist) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("当前用户不是预审人员，不允许操作。", "ReviewTaskReviewerValidator_1", "conc-cons", new Object[0]));
            }
        }
    }
}
