/*
 * Decides whether each change bill in the batch may be voided, based on its contract status.
 * validate first fetches, in one query, the ids of batch bills that have an in-progress review
 * task for this entity. It then walks the bills: an empty status is an error, a few status cases
 * pass, and every other bill gets a message naming its changebillno. preparePropertys lists the
 * fields that must be loaded for these checks.
 */
package kd.conc.cons.validator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.conc.conbs.common.enums.ContractStatus;
import kd.conc.conbs.common.enums.ReviewTaskStatus;

public class XContractChangeCancelStatusValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> properties = new HashSet<>(16);
        properties.add("changecancelstatus");
        properties.add("changecanceler");
        properties.add("changecanceldate");
        properties.add("contstatus");
        properties.add("billstatus");
        properties.add("sourcebillentity");
        properties.add("sourcebillid");
        properties.add("validstatus");
        properties.add("changebillno");
        return properties;
    }

    @Override
    public void validate() {
        // The query runs once for the whole batch, before the loop, so each per-bill check is only
        // a set lookup.
        Set<Long> hasReviewBillIds = listHastReviewTaskBillId();
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // 变更单合同状态
            DynamicObject contStatus = dataEntity.getDynamicObject("contstatus");
            if (ObjectUtils.isEmpty(contStatus)) {
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("变更单状态不允许为空。", "XContractChangeCancelStatusValidator_0", "conc-cons"));
                continue;
            } else {
                long contStatusId = contStatus.getLong("id");
                // A bill passes when its status id is the drafting id or the other fixed id in the
                // list. It also passes when its status is pre-approval and no in-progress review
                // task points at it.
                if (Arrays.asList(Long.valueOf(ContractStatus.DRAFTING.getId()), 1739036356597792768L).contains(contStatusId)
                        || Long.parseLong(ContractStatus.PRE_APPROVAL.getId()) == contStatusId && !hasReviewBillIds.contains(dataEntity.getLong("id"))) {
                    continue;
                }
                // An approved bill passes unless its validstatus is B. An approved bill with B
                // falls through to the error.
                if (Long.parseLong(ContractStatus.APPROVED.getId()) == contStatusId) {
                    String validStatus = dataEntity.getString("validstatus");
                    if (!"B".equals(validStatus)) {
                        continue;
                    }
                }
            }
            // Every bill that reaches this point gets the error. That includes approved bills with
            // validstatus B and pre-approval bills that have an open review task.
            String changeBillNo = dataEntity.getString("changebillno");
            this.addErrorMessage(extendedDataEntity,
                    String.format(ResManager.loadKDString(
                            "“%s”须满足条件（变更单状态=拟定中，或已预审，或已审批但未生效，或预审中但下游无预审中的预审任务）才允许作废。",
                            "XContractChangeCancelStatusValidator_1", "conc-cons"), changeBillNo));
        }
    }

    private Set<Long> listHastReviewTaskBillId() {
        List<Long> billIds = Arrays.stream(this.getDataEntities())
                .map(extendEntity -> extendEntity.getDataEntity().getLong("id")).collect(Collectors.toList());
        // Matching reviewsourceentity against getEntityKey stops tasks of other entities that
        // share an id from counting.
        DynamicObjectCollection reviewTasks = QueryServiceHelper.query("mscon_reviewtask",
                "id,reviewsourceid", new QFilter[]{new QFilter("reviewsourceid", "in", billIds),
                        new QFilter("reviewsourceentity", "=", getEntityKey()),
                        new QFilter("reviewstatus", "=", ReviewTaskStatus.IN_PROGRESS.getValue())});
        // Collecting into a set collapses several tasks on one bill into a single id.
        return reviewTasks.stream().map(task -> task.getLong("reviewsourceid")).collect(Collectors.toSet());
    }
}
