/*
 * Blocks deleting a review task once any reviewer row has a non-empty status that is not in
 * progress. Each task is checked on its own and gets at most one error.
 */
package kd.conc.cons.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.conc.conbs.common.enums.ReviewTaskStatus;

public class ReviewTaskDeleteValidator extends AbstractValidator {
    @Override
    public Set<String> preparePropertys() {
        // 预审记录中预审人员预审状态
        String fieldKey = "entryreviewstatus";
        // 添加字段
        Set<String> fieldKeys = new HashSet<>();
        fieldKeys.add(fieldKey);
        // The base class's set is not merged in; only the reviewer status field is requested here.
        return fieldKeys;
    }

    @Override
    public void validate() {
        // 获取所有数据包
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        // 遍历数据包
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            // 获取预审任务数据
            DynamicObject reviewTask = extendedDataEntity.getDataEntity();
            // 预审人员分录
            String entry = "reviewerentry";
            // 获取预审人员分录数据
            DynamicObjectCollection reviewerEntry = reviewTask.getDynamicObjectCollection(entry);
            // 若预审人员数据不为空
            if (reviewerEntry != null) {
                // 遍历预审人员
                for (DynamicObject row : reviewerEntry) {
                    // 预审状态
                    String reviewStatus = row.getString("entryreviewstatus");
                    // 若预审状态不为空
                    if (StringUtils.isNotEmpty(reviewStatus)) {
                        // 若预审状态不为预审中
                        if (!ReviewTaskStatus.IN_PROGRESS.getValue().equals(reviewStatus)) {
                            // 提醒
                            addErrorMessage(extendedDataEntity, ResManager.loadKDString("预审人员已更新“通过”或“驳回”状态，不允许删除。", "ReviewTaskDeleteValidator_0", "conc-cons", new Object[0]));
                            // One error per task is enough, so the scan stops at the first row
                            // that has left the in-progress state. Rows with an empty status count
                            // as not yet reviewed. For example, statuses [in progress, empty,
                            // passed] fail on the third row only.
                            break;
                        }
                    }
                }
            }
        }
    }
}
