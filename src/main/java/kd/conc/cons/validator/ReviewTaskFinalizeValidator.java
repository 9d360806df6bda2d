/*
 * Allows finalizing a review task only while its source contract is still in pre-approval.
 * validate first groups the tasks' source ids by source entity name. It then runs one query per
 * entity name for the ids still in that status and unions them. Finally, each task with a non-zero
 * source id is checked against that union. If no task has both a source id and an entity name,
 * nothing is queried and every task passes.
 */
package kd.conc.cons.validator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.bos.util.StringUtils;
import kd.conc.conbs.common.enums.ContractStatus;

public class ReviewTaskFinalizeValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> fieldKeys = new HashSet<>();
        fieldKeys.add("reviewsourceid");
        fieldKeys.add("reviewsourceentity");
        fieldKeys.add("connumber");
        return fieldKeys;
    }

    @Override
    public void validate() {
        // The capacity is twice the number of tasks, e.g. 3 tasks give 6.
        Map<String, List<Long>> conEntityMap = new HashMap<>(this.dataEntities.length << 1);
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String reviewSourceEntity = dataEntity.getString("reviewsourceentity");
            long sourceId = dataEntity.getLong("reviewsourceid");
            // Only tasks with both a non-zero id and a non-empty entity name are queried.
            if (sourceId != 0 && !StringUtils.isEmpty(reviewSourceEntity)) {
                conEntityMap.computeIfAbsent(reviewSourceEntity, key -> new ArrayList<>()).add(sourceId);
            }
        }
        // 若没有引用合同
        if(conEntityMap.isEmpty()) {
            // 则不校验
            return;
        }
        // 获取原单据中合同仍是预审中的ID集合
        Set<Long> reviewingContractIds = this.filterReviewingContractIdSet(conEntityMap);
        // 校验是否存在原单据在非预审中的
        this.validate(reviewingContractIds);
    }

    /**
     * The message template is loaded once and formatted per failing task with its connumber. Tasks
     * with source id 0 are skipped. A task with a source id but no entity name was never queried,
     * so it also fails. For example, tasks with sources 11 and 12 in one entity, where only 11 is
     * still in pre-approval, give an error only for the task on 12.
     */
    private void validate(Set<Long> reviewingContractIds) {
        String messageTemp = ResManager.loadKDString("原单据“%s”的合同状态是“预审中”时，才允许定稿。", "ReviewTaskFinalizeValidator_0", "conc-cons", new Object[0]);
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            long sourceId = dataEntity.getLong("reviewsourceid");
            if(sourceId == 0) {
                continue;
            }
            if (!reviewingContractIds.contains(sourceId)) {
                this.addErrorMessage(extendedDataEntity,  String.format(messageTemp, dataEntity.getString("connumber")));
            }
        }
    }

    /**
     * Issues one query per distinct source entity name and merges all returned ids into a single
     * set.
     */
    private Set<Long> filterReviewingContractIdSet(Map<String, List<Long>> conEntityMap) {
        // 根据合同单据分组查询
        Set<Long> reviewingConIdSet = new HashSet<>(this.dataEntities.length << 1);
        for (Map.Entry<String, List<Long>> entry : conEntityMap.entrySet()) {
            reviewingConIdSet.addAll(this.filterReviewingContractIdSet(entry.getKey(), entry.getValue()));
        }
        return reviewingConIdSet;
    }

    private Set<Long> filterReviewingContractIdSet(String entityName, List<Long> ids) {
        // Matches ids from this entity whose contstatus equals the pre-approval status id, so only
        // still-reviewing contracts come back.
        QFilter filter = new QFilter("id", "in", ids).and("contstatus", "=", Long.valueOf(ContractStatus.PRE_APPROVAL.getId()));
        DynamicObjectCollection contracts = QueryServiceHelper.query(entityName, "id,contstatus", filter.toArray());
        // A null result counts as no reviewing contracts, so every task sourced from this entity
        // fails.
        if (contracts == null) {
            return Collections.emptySet();
        }
        return contracts.stream().map(contract -> contract.getLong("id")).collect(Collectors.toSet());
    }
}
