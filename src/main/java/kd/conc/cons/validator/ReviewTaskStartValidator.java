/*
 * Rejects bills whose review source already has a review task in progress. validate groups the
 * bills by their nonzero reviewsourceid and asks getExistReviewTaskSourceId which of those sources
 * have an in-progress mscon_reviewtask row. It then adds the same error to every bill grouped
 * under each returned id. Bills with a zero source id are never checked.
 */
package kd.conc.cons.validator;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.conc.conbs.common.enums.ReviewTaskStatus;

/**
 * 发起预审校验：来源单据不能存在预审中的预审任务
 */
public class ReviewTaskStartValidator extends AbstractValidator {

    @Override
    public void validate() {
        // The map is sized at twice the entity count so it does not need to grow. Each key holds a
        // list, so every bill that shares a source gets its own error.
        Map<Long, List<ExtendedDataEntity>> sourceIdMap = new HashMap<>(dataEntities.length << 1);

        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            long reviewSourceId = bill.getLong("reviewsourceid");
            // Zero means there is no source, so such bills take no part in the query and always
            // pass.
            if (reviewSourceId != 0) {
                sourceIdMap.computeIfAbsent(reviewSourceId, key -> new LinkedList<>()).add(extendedDataEntity);
            }
        }

        if (sourceIdMap.isEmpty()) {
            // With no sources there is nothing to query.
            return;
        }
        List<Long> existReviewTaskSourceIds = getExistReviewTaskSourceId(sourceIdMap.keySet());

        for (Long sourceId : existReviewTaskSourceIds) {
            List<ExtendedDataEntity> extendedDataEntities = sourceIdMap.get(sourceId);
            // Skips any returned id that is not a key of the map.
            if (extendedDataEntities == null) {
                continue;
            }
            for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("存在预审中的预审任务，不能发起预审。", "ReviewTaskStartValidator_0", "conc-cons"));
            }
        }

    }

    private List<Long> getExistReviewTaskSourceId(Set<Long> sourceIds) {

        // A task counts only if its status equals the in-progress value of ReviewTaskStatus; tasks
        // in any other state do not block.
        QFilter filter = new QFilter("reviewsourceid", "in", sourceIds)
                .and("reviewstatus", "=", ReviewTaskStatus.IN_PROGRESS.getValue());
        DynamicObjectCollection data = QueryServiceHelper.query("mscon_reviewtask", "id,reviewstatus,reviewsourceid",
                filter.toArray());
        // A null result is treated as no matches.
        if (data == null) {
            return Collections.emptyList();
        }
        // Yields one source id per matching task row.
        return data.stream().map(bill -> bill.getLong("reviewsourceid")).collect(Collectors.toList());

    }
}
