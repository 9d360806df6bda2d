/*
 * Operation plugin for review tasks that picks loaded fields, validators and side effects by
 * operation key. Before the transaction, savenew fills the participants text, createreport
 * generates a temporary PDF report, and reviewfinish copies the main contract into a temporary
 * attachment. After the transaction these temporary files are persisted, keyed by the pageid
 * option, and no copy or persist happens without that option. Finish and cancel set task and entry
 * statuses inside the transaction. Afterwards, source bills of rejected or cancelled tasks, and of
 * deleted tasks whose sources have no other in-progress or passed task, are sent back through the
 * draft operation.
 */
package kd.conc.cons.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.conc.conbs.business.helper.ConAttachmentHelper;
import kd.conc.conbs.business.helper.ReviewTaskHelper;
import kd.conc.conbs.common.enums.ReviewTaskStatus;
import kd.conc.cons.validator.ReviewTaskCreateReportValidator;
import kd.conc.cons.validator.ReviewTaskFinishValidator;
import kd.conc.cons.validator.ReviewTaskReviewerValidator;
import kd.conc.cons.validator.ReviewTaskStartValidator;

/**
 * @description 合同预审
 */
public class ReviewTaskOp extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(ReviewTaskOp.class);

    /**
     * Cap on participant text length, checked before each reviewer name is appended; once it is
     * reached the text ends with an ellipsis marker.
     */
    private static final int MAX_PARTICIPANTS_LENGTH = 500;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        String key = (String) operateMeta.get("key");
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("reviewer");
        fieldKeys.add("entryreviewstatus");
        fieldKeys.add("entryreviewtime");
        fieldKeys.add("reviewsourceentity");
        fieldKeys.add("reviewsourceid");
        fieldKeys.add("reviewstatus");
        // Attachment fields are loaded only for createreport and reviewfinish, the two operations
        // that generate or copy files into the attachment entry.
        if ("createreport".equals(key) || "reviewfinish".equals(key)) {
            fieldKeys.add("attachment");
            fieldKeys.add("conname");
            fieldKeys.add("attachmentname");
            fieldKeys.add("attachmenttype");
            fieldKeys.add("uploader");
            fieldKeys.add("uploadtime");
            fieldKeys.add("ismaincon");
            fieldKeys.add("attentry.seq");
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        String key = (String) operateMeta.get("key");
        // savenew has no break, so it gets the start validator and then also the reviewer
        // validator shared with pass, reject and save.
        switch (key) {
            case "savenew":
                e.addValidator(new ReviewTaskStartValidator());
            case "pass":
            case "reject":
            case "save":
                e.addValidator(new ReviewTaskReviewerValidator());
                break;
            case "reviewfinish":
                e.addValidator(new ReviewTaskFinishValidator());
                break;
            case "createreport":
                e.addValidator(new ReviewTaskCreateReportValidator());
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String operationKey = e.getOperationKey();
        switch (operationKey) {
            case "savenew":
                updateParticipants(e.getDataEntities());
                break;
            case "createreport":
                // The page id and print template number come from operation options. Each task
                // gets a temporary PDF report tied to that page, which
                // afterExecuteOperationTransaction later persists.
                String pageId = getPageId();
                String printTplNumber = getCustomParam("printtplnumber");
                for (DynamicObject reviewTask : e.getDataEntities()) {
                    ReviewTaskHelper.genTempReviewReport(reviewTask, pageId, printTplNumber, "pdf");
                }
                break;
            case "reviewfinish":
                beforeOfReviewFinish(e.getDataEntities());
                break;
            default:
                break;
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String key = e.getOperationKey();
        switch (key) {
            case "reviewfinish":
                beginOfReviewFinish(e);
                break;
            case "reviewcancel":
                beginOfReviewCancel(e);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Runs after the transaction. reviewfinish persists the copied file before updating source
        // bills, reviewcancel only updates source bills, and createreport only persists the
        // report.
        String operationKey = e.getOperationKey();
        if ("reviewfinish".equals(operationKey)) {
            persistTempFile(e.getDataEntities());
            updateContractStatus(e.getDataEntities());
        } else if ("reviewcancel".equals(operationKey)) {
            updateContractStatus(e.getDataEntities());
        } else if ("delete".equals(operationKey)) {
            afterOfDelete(e);
        } else if ("createreport".equals(operationKey)) {
            persistTempFile(e.getDataEntities());
        }
    }

    /**
     * Runs each operation key from getUpdateSourceIds against each source entity with its
     * collected ids. Groups with an empty entity key are skipped, since no operation can run
     * without an entity.
     */
    private void updateContractStatus(DynamicObject[] dataEntities) {
        Map<String, Map<String, Set<Long>>> sourceIdMap = getUpdateSourceIds(dataEntities);
        for (Map.Entry<String, Map<String, Set<Long>>> mapEntry : sourceIdMap.entrySet()) {
            String sourceOperation = mapEntry.getKey();
            for (Map.Entry<String, Set<Long>> entry : mapEntry.getValue().entrySet()) {
                String entityKey = entry.getKey();
                if (StringUtils.isNotEmpty(entityKey)) {
                    OperationServiceHelper.executeOperate(sourceOperation, entityKey, entry.getValue().toArray(), OperateOption.create());
                }
            }
        }
    }

    /**
     * Moves each task's temporary attachment for the current page into stored data, and does
     * nothing without a page id. Any failure is logged and rethrown as a business error asking the
     * user to save manually, which fails the operation.
     */
    private void persistTempFile(DynamicObject[] dataEntities) {
        String pageId = getPageId();
        if (pageId != null) {
            try {
                for (DynamicObject entity : dataEntities) {
                    ConAttachmentHelper.persistTempAttachmentField((Long) entity.getPkValue(), pageId);
                }
            } catch (Exception e) {
                log.info("预审任务持久化预审报告失败", e);
                throw new KDBizException(ResManager.loadKDString("文件自动保存失败，请点击保存。", "ReviewTaskOp_0", "conc-cons"));
            }
        }
    }

    private void afterOfDelete(AfterOperationArgs e) {
        updateContractStatusDraft(e.getDataEntities());
    }

    private void updateContractStatusDraft(DynamicObject[] reviewTasks) {
        // Maps source id to source entity for tasks that have both. If two deleted tasks share a
        // source id, the first task's entity is kept.
        Map<Long, String> reviewSourceMap = Arrays.stream(reviewTasks)
                .filter(reviewTask -> reviewTask.getLong("reviewsourceid") != 0L && StringUtils.isNotEmpty(reviewTask.getString("reviewsourceentity")))
                .collect(Collectors.toMap(reviewTask -> reviewTask.getLong("reviewsourceid"), reviewTask -> reviewTask.getString("reviewsourceentity"),
                        (first, second) -> first));
        List<Long> reviewTasksIds = Arrays.stream(reviewTasks)
                .filter(reviewTask -> reviewTask.getLong("reviewsourceid") != 0L && StringUtils.isNotEmpty(reviewTask.getString("reviewsourceentity")))
                .map(reviewTask -> reviewTask.getLong("id")).collect(Collectors.toList());
        // Finds other tasks, outside the deleted set, on the same sources that are still in
        // progress or passed; those sources keep their state and are removed from the map below.
        // For example, deleting task 1 on source 7 while task 2 on source 7 is in progress leaves
        // source 7 untouched.
        QFilter filter = new QFilter("reviewsourceid", "in", reviewSourceMap.keySet())
                .and("reviewstatus", "in", new Object[]{ReviewTaskStatus.IN_PROGRESS.getValue(), ReviewTaskStatus.PASS.getValue()})
                .and(new QFilter("id", "not in", reviewTasksIds));
        DynamicObjectCollection queryReviewTasks = QueryServiceHelper.query("mscon_reviewtask", "id,reviewsourceid", filter.toArray());
        if (queryReviewTasks != null) {
            for (DynamicObject queryReviewTask : queryReviewTasks) {
                reviewSourceMap.remove(queryReviewTask.getLong("reviewsourceid"));
            }
        }
        // Groups the remaining source ids by entity so the draft operation runs once per entity
        // with all of its ids.
        Map<String, List<Long>> updateContractMap = new HashMap<>(16);
        for (Map.Entry<Long, String> entry : reviewSourceMap.entrySet()) {
            updateContractMap.computeIfAbsent(entry.getValue(), key -> new ArrayList<>()).add(entry.getKey());
        }
        for (Map.Entry<String, List<Long>> entry : updateContractMap.entrySet()) {
            OperationServiceHelper.executeOperate("draft", entry.getKey(), entry.getValue().toArray(), OperateOption.create());
        }
    }

    /**
     * Only rejected or cancelled tasks are collected, grouped by source entity under the single
     * operation key draft; tasks in other statuses leave their source bills as they are. Duplicate
     * source ids within one entity collapse in the set.
     */
    private Map<String, Map<String, Set<Long>>> getUpdateSourceIds(DynamicObject[] dataEntities) {
        Map<String, Map<String, Set<Long>>> updateSourceIds = new HashMap<>(4);
        Map<String, Set<Long>> backSourceIdMap = new HashMap<>(16);
        for (DynamicObject reviewTask : dataEntities) {
            String reviewStatus = reviewTask.getString("reviewstatus");
            String reviewSourceEntity = reviewTask.getString("reviewsourceentity");
            long reviewSourceId = reviewTask.getLong("reviewsourceid");
            if (ReviewTaskStatus.REJECT.getValue().equals(reviewStatus) || ReviewTaskStatus.CANCEL.getValue().equals(reviewStatus)) {
                backSourceIdMap.computeIfAbsent(reviewSourceEntity, key -> new HashSet<>()).add(reviewSourceId);
            }
        }
        updateSourceIds.put("draft", backSourceIdMap);
        return updateSourceIds;
    }

    private void beginOfReviewFinish(BeginOperationTransactionArgs e) {
        ReviewTaskHelper.batchSetReviewStatusFinish(e.getDataEntities());
    }

    private void beginOfReviewCancel(BeginOperationTransactionArgs e) {
        ReviewTaskHelper.batchSetEntryStatusCancel(e.getDataEntities());
    }

    private void beginOfReject(BeginOperationTransactionArgs e) {
        ReviewTaskHelper.batchUpdateEntryReviewStatusByUser(e.getDataEntities(), ReviewTaskStatus.REJECT.getValue(), RequestContext.get().getCurrUserId());
    }

    private void beginOfPass(BeginOperationTransactionArgs e) {
        ReviewTaskHelper.batchUpdateEntryReviewStatusByUser(e.getDataEntities(), ReviewTaskStatus.PASS.getValue(), RequestContext.get().getCurrUserId());
    }

    private void beforeOfReviewFinish(DynamicObject[] dataEntities) {
        String pageId = getPageId();
        beforeReviewFinish(dataEntities, pageId);
    }

    /**
     * Without a page id no main contract is copied. For each task with a main contract, a
     * localized revision marker is inserted before the last dot of the file name, e.g.
     * contract.docx is split into contract and .docx and formatted around the marker. A name
     * without a dot, or a null name, is passed on unchanged.
     */
    private static void beforeReviewFinish(DynamicObject[] dataEntities, String pageId) {
        if (pageId == null) {
            return;
        }
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject mainContract = ReviewTaskHelper.getMainContract(dataEntity);
            if (mainContract != null) {
                /* 文件自动重命名*/
                String fileName = mainContract.getString("name");
                if (fileName != null) {
                    int pointIndex = fileName.lastIndexOf('.');
                    if (pointIndex != -1) {
                        fileName = String.format(ResManager.loadKDString("%1$s(带修订)%2$s", "ReviewTaskOp_1", "conc-cons"),
                                fileName.substring(0, pointIndex), fileName.substring(pointIndex));
                    }
                }
                // The renamed copy goes into the task's temporary attachment field for this page,
                // to be persisted after the transaction.
                ReviewTaskHelper.copyTempAttachmentField(dataEntity, mainContract, fileName, pageId, "D");
            }
        }
    }

    private String getPageId() {
        return getCustomParam("pageid");
    }

    /**
     * Reads a string option passed with the operation, or null when it is absent.
     */
    private String getCustomParam(String key) {
        return getOption().getVariableValue(key, null);
    }

    private void updateParticipants(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection reviewerEntry = dataEntity.getDynamicObjectCollection("reviewerentry");
            // Names are joined with the ideographic comma and no prefix or suffix; a task without
            // reviewer rows gets an empty string.
            StringJoiner joiner = new StringJoiner("、", "", "");
            if (reviewerEntry != null) {
                for (DynamicObject row : reviewerEntry) {
                    DynamicObject reviewer = row.getDynamicObject("reviewer");
                    if (reviewer == null) {
                        continue;
                    }
                    String name = reviewer.getString("name");
                    // The check uses the current text length without the separator about to be
                    // added, so the result can go slightly past the cap. At length 495, a
                    // six-character name gives 501, not below 500, so an ellipsis is appended and
                    // the loop stops. A reviewer with a null name also ends the list this way.
                    if (name != null && (joiner.length() + name.length() < MAX_PARTICIPANTS_LENGTH)) {
                        joiner.add(name);
                    } else {
                        joiner.add("...");
                        break;
                    }
                }
            }
            dataEntity.set("participants", joiner.toString());
        }
    }
}
