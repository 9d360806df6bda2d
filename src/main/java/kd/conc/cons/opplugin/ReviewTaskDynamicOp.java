/*
 * This operation plugin handles review tasks in mscon_reviewtask. It picks the fields to load and
 * the validators to add from the operation key. After a delete, it sends source documents back to
 * draft when no other review task on them remains in progress or passed. It gathers the deleted
 * tasks' source ids by source entity, drops sources that still have a live task, and then runs the
 * draft operation once for each entity with that entity's ids.
 */
package kd.conc.cons.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.conc.conbs.common.enums.ReviewTaskStatus;
import kd.conc.cons.validator.ReviewTaskFinishValidator;
import kd.conc.cons.validator.ReviewTaskReviewerValidator;
import kd.conc.cons.validator.ReviewTaskStartValidator;

public class ReviewTaskDynamicOp extends AbstractOperationServicePlugIn {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The reviewer and source fields are loaded for every operation; the attachment entry
        // fields are added only for createreport and reviewfinish.
        String key = (String) this.operateMeta.get("key");

        // 获取加载字段key上下文
        final List<String> fieldKeys = e.getFieldKeys();
        // 基本信息
        fieldKeys.add("reviewer");
        fieldKeys.add("entryreviewstatus");
        fieldKeys.add("entryreviewtime");
        // reviewsourceentity and reviewsourceid must be loaded because the delete path reads them
        // to find the source documents.
        fieldKeys.add("reviewsourceentity");
        fieldKeys.add("reviewsourceid");

        // 创建评审报告、评审结束操作--附件单据体
        if ("createreport".equals(key) || "reviewfinish".equals(key)) {
            fieldKeys.add("attachment");
            fieldKeys.add("conname");
            fieldKeys.add("attachmentname");
            fieldKeys.add("attachmenttype");
            fieldKeys.add("uploader");
            fieldKeys.add("uploadtime");
            fieldKeys.add("ismaincon");
            // attentry.seq loads the row order of the attachment entry.
            fieldKeys.add("attentry.seq");
        }
    }

    /**
     * 新增操作验证
     *
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        final String key = (String) this.operateMeta.get("key");

        // The checks are independent ifs, so savenew adds both the start and reviewer validators,
        // while pass, reject and save add only the reviewer validator.
        if ("savenew".equals(key)) {
            // 保存并新增时
            e.addValidator(new ReviewTaskStartValidator());
            e.addValidator(new ReviewTaskReviewerValidator());
        }

        // 评审通过、拒绝、保存
        if ("pass".equals(key) || "reject".equals(key) || "save".equals(key)) {
            e.addValidator(new ReviewTaskReviewerValidator());
        }


        // 评审结束
        if ("reviewfinish".equals(key)) {
            e.addValidator(new ReviewTaskFinishValidator());
        }
    }


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String operationKey = e.getOperationKey();
        if ("reviewfinish".equals(operationKey) || "createreport".equals(operationKey)) {

        }
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }


    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String operationKey = e.getOperationKey();
        if ("reviewfinish".equals(operationKey) || "reviewcancel".equals(operationKey)) {

        } else if ("delete".equals(operationKey)) {
            // Of all the operation keys handled here, only delete leads to any work after the
            // transaction.
            afterOfDelete(e);
        } else if ("createreport".equals(operationKey)) {

        }
    }

    /**
     * 删除时操作
     */
    private void afterOfDelete(AfterOperationArgs e) {
        // 删除评审任务后，更新评审源单为暂存状态
        updateContractStatusDraft(e.getDataEntities());
    }

    /**
     * 删除评审任务时，如该评审源单的其它评审任务均不是进行中和通过状态，则更新评审源单为暂存状态
     *
     * @param reviewTasks 评审任务
     */
    private void updateContractStatusDraft(DynamicObject[] reviewTasks) {
        // Tasks with a zero source id or an empty source entity are skipped; when several tasks
        // share a source id, the first entity is kept, so tasks on source 50 produce a single
        // entry.
        Map<Long, String> reviewSourceMap =
                Arrays.stream(reviewTasks)
                        .filter(reviewTask -> reviewTask.getLong("reviewsourceid") != 0
                                && StringUtils.isNotEmpty(reviewTask.getString("reviewsourceentity")))
                        .collect(Collectors.toMap(
                                reviewTask -> reviewTask.getLong("reviewsourceid"),
                                reviewTask -> reviewTask.getString("reviewsourceentity"),
                                (first, second) -> first
                        ));
        // The same filter yields the ids of the tasks being deleted, so the query below does not
        // count them as remaining tasks.
        List<Long> reviewTasksIds =
                Arrays.stream(reviewTasks)
                        .filter(reviewTask -> reviewTask.getLong("reviewsourceid") != 0
                                && StringUtils.isNotEmpty(reviewTask.getString("reviewsourceentity")))
                        .map(reviewTask -> reviewTask.getLong("id"))
                        .collect(Collectors.toList());

        QFilter filter = new QFilter("reviewsourceid", "in", reviewSourceMap.keySet())
                .and("reviewstatus", "in", new Object[]{ReviewTaskStatus.IN_PROGRESS.getValue(),
                        ReviewTaskStatus.PASS.getValue()})
                .and(new QFilter("id", "not in", reviewTasksIds));

        DynamicObjectCollection queryReviewTasks = QueryServiceHelper.query(
                "mscon_reviewtask",
                "id,reviewsourceid",
                filter.toArray()
        );
        // Any source that still has an in-progress or passed task is removed from the map; for
        // example, if task 3 on source 50 is in progress, source 50 is not reset.
        if (queryReviewTasks != null) {
            for (DynamicObject queryReviewTask : queryReviewTasks) {
                reviewSourceMap.remove(queryReviewTask.getLong("reviewsourceid"));
            }
        }

        // Grouping source ids by entity name lets the draft operation run once for each entity
        // type.
        Map<String, List<Long>> updateContractMap = new HashMap<>(16);
        for (Map.Entry<Long, String> entry : reviewSourceMap.entrySet()) {
            updateContractMap.computeIfAbsent(
                    entry.getValue(),
                    key -> new ArrayList<>()
            ).add(entry.getKey());
        }

        for (Map.Entry<String, List<Long>> entry : updateContractMap.entrySet()) {
            // Each call runs the draft operation of that entity on all of its source ids.
            OperationServiceHelper.executeOperate(
                    "draft",
                    entry.getKey(),
                    entry.getValue().toArray(),
                    OperateOption.create()
            );
        }
    }
}
