/*
 * Keeps the rules of contract pre-review tasks (mscon_reviewtask). It adds rows to the attachment
 * entry for printed reports and copied files, and moves reviewer rows and the task status through
 * ReviewTaskStatus values. It also decides who may run which operation, copies the reviewed main
 * contract back to the source bill, and compares red-line bookmarks of the contract with those of
 * its model contract. The status and row methods change the passed objects in memory only and
 * leave saving to the caller. copyMainContractToSource is the one path that saves, and it saves
 * the source bill.
 */
package kd.conc.conbs.business.helper;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.print.PrintServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.conc.conbs.common.enums.ReviewTaskStatus;

/**
 * 预审任务帮助类
 */
public class ReviewTaskHelper {
    private static final String REVIEW_TASK = "mscon_reviewtask";
    private static final String REVIEW_SETTINGS = "mscon_rerviewsettings";
    /** 默认的预审报告打印模板 */
    private static final String DEFAULT_REPORT_TPL = "mscon_reviewreport";
    /** 附件类型：预审报告 */
    private static final String ATTACHMENT_TYPE_REPORT = "C";
    /** 临时文件缓存时长（秒） */
    private static final int TEMP_TIMEOUT = 3600;

    /**
     * 打印预审报告到临时文件，作为预审报告附件加到附件信息分录
     *
     * @param reviewTask     预审任务
     * @param pageId         页面id
     * @param printTplNumber 打印模板编码，为空时用默认模板
     * @param fileType       文件类型
     */
    public static void genTempReviewReport(DynamicObject reviewTask, String pageId, String printTplNumber, String fileType) {
        String tplNumber = StringUtils.isEmpty(printTplNumber) ? DEFAULT_REPORT_TPL : printTplNumber;
        // Only this task is printed, by its primary key, into bytes of the requested file type.
        byte[] file = PrintServiceHelper.print(pageId, tplNumber, Collections.singletonList(reviewTask.getPkValue()), fileType);
        // For contract number N and type pdf, the name is N followed by the report label and
        // ".pdf".
        String fileName = String.format(ResManager.loadKDString("%1$s预审报告.%2$s", "ReviewTaskHelper_0", "conc-conbs"),
                reviewTask.getString("connumber"), fileType);
        // The bytes go into the temporary file cache, and the cached file expires after
        // TEMP_TIMEOUT, one hour.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsFullUrl(fileName, new ByteArrayInputStream(file), TEMP_TIMEOUT);
        // The temporary attachment is tied to this task, the page and the attachment field, and
        // the new entry row points to it; nothing is saved here.
        DynamicObject report = ConAttachmentHelper.genTempAttachmentField(REVIEW_TASK, (Long) reviewTask.getPkValue(),
                pageId, "attachment", fileName, file.length, fileType, url);
        addAttachmentRow(reviewTask, report, fileName, ATTACHMENT_TYPE_REPORT);
    }

    /**
     * 是否已存在预审报告附件
     */
    public static boolean existReviewReport(DynamicObject reviewTask) {
        // An empty entry gives false; one report row is enough for true.
        for (DynamicObject row : reviewTask.getDynamicObjectCollection("attentry")) {
            if (ATTACHMENT_TYPE_REPORT.equals(row.getString("attachmenttype"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 主合同附件：附件信息分录中主合同行的附件
     *
     * @return 附件，无主合同时为null
     */
    public static DynamicObject getMainContract(DynamicObject reviewTask) {
        for (DynamicObject row : reviewTask.getDynamicObjectCollection("attentry")) {
            DynamicObjectCollection attachments = row.getDynamicObjectCollection("attachment");
            // A main row whose attachment list is empty is skipped and the search goes on, so the
            // first main row that actually holds a file wins.
            if (row.getBoolean("ismaincon") && !attachments.isEmpty()) {
                // Returns the referenced attachment record, not the entry row.
                return attachments.get(0).getDynamicObject("fbasedataid");
            }
        }
        return null;
    }

    /**
     * 复制附件：保存到临时附件，并在附件信息分录添加新行
     */
    public static void copyTempAttachmentField(DynamicObject reviewTask, DynamicObject sourceAttachment,
            String newFileName, String pageId, String newAttachmentType) {
        // The file behind the source URL is copied into the cache under the new name, and the new
        // temporary attachment keeps the source's size and type.
        DynamicObject newTempAttachment = ConAttachmentHelper.genTempAttachmentField(REVIEW_TASK,
                (Long) sourceAttachment.getPkValue(), pageId, "attachment",
                newFileName, sourceAttachment.getInt("size"),
                sourceAttachment.getString("type"),
                ConAttachmentHelper.copyToCache(newFileName, sourceAttachment.getString("url")));
        addAttachmentRow(reviewTask, newTempAttachment, newFileName, newAttachmentType);
    }

    private static void addAttachmentRow(DynamicObject reviewTask, DynamicObject attachment, String fileName, String attachmentType) {
        DynamicObjectCollection attEntry = reviewTask.getDynamicObjectCollection("attentry");
        // The new seq is one above the highest present, not the row count: seqs 1, 2 and 5 give 6,
        // and an empty entry gives 1.
        int newSeq = attEntry.stream().mapToInt(row -> row.getInt("seq")).max().orElse(0) + 1;
        DynamicObject newRow = attEntry.addNew();
        newRow.set("attachmentname", fileName);
        // Rows added here never mark the main contract.
        newRow.set("ismaincon", false);
        newRow.set("attachmenttype", attachmentType);
        // The uploader is the current user, loaded as a bos_user record.
        newRow.set("uploader", BusinessDataServiceHelper.loadSingleFromCache(RequestContext.get().getCurrUserId(), "bos_user"));
        newRow.set("uploadtime", new Date());
        newRow.set("seq", newSeq);
        // The attachment field is a collection; one element is added that refers to the
        // attachment.
        newRow.getDynamicObjectCollection("attachment").addNew().set("fbasedataid", attachment);
    }

    /**
     * 预审结束：有一个预审人员驳回则预审任务为驳回，否则为通过
     */
    public static void batchSetReviewStatusFinish(DynamicObject[] reviewTasks) {
        for (DynamicObject reviewTask : reviewTasks) {
            // Starts from PASS, so an empty reviewer entry, or rows that are only in progress or
            // cancelled, still end as PASS.
            String reviewStatus = ReviewTaskStatus.PASS.getValue();
            for (DynamicObject row : reviewTask.getDynamicObjectCollection("reviewerentry")) {
                if (ReviewTaskStatus.REJECT.getValue().equals(row.getString("entryreviewstatus"))) {
                    reviewStatus = ReviewTaskStatus.REJECT.getValue();
                    // One REJECT row decides the result, and the remaining rows are not read.
                    break;
                }
            }
            // Only the task status changes; reviewer rows are left as they are and nothing is
            // saved.
            reviewTask.set("reviewstatus", reviewStatus);
        }
    }

    /**
     * 预审终止：预审中的预审人员改为过程终止，清空预审意见；预审任务为过程终止
     */
    public static void batchSetEntryStatusCancel(DynamicObject[] reviewTasks) {
        // All rows of all tasks in the batch get the same timestamp.
        Date now = new Date();
        for (DynamicObject reviewTask : reviewTasks) {
            for (DynamicObject row : reviewTask.getDynamicObjectCollection("reviewerentry")) {
                // Only rows whose status equals IN_PROGRESS change, so passed or rejected rows
                // keep their opinion and time, and rows with a blank status are left as they are.
                if (ReviewTaskStatus.IN_PROGRESS.getValue().equals(row.getString("entryreviewstatus"))) {
                    row.set("entryreviewstatus", ReviewTaskStatus.CANCEL.getValue());
                    row.set("entryreviewtime", now);
                    row.set("reviewopinion", null);
                }
            }
            // The task is cancelled whatever its reviewer rows hold.
            reviewTask.set("reviewstatus", ReviewTaskStatus.CANCEL.getValue());
        }
    }

    /**
     * 更新当前用户所在预审人员行的预审状态
     */
    public static void batchUpdateEntryReviewStatusByUser(DynamicObject[] reviewTasks, String status, long userId) {
        Date now = new Date();
        for (DynamicObject reviewTask : reviewTasks) {
            for (DynamicObject row : reviewTask.getDynamicObjectCollection("reviewerentry")) {
                // Every row of the user is updated, not only the first, and the row's current
                // status is not checked first.
                if (row.getLong("reviewer_id") == userId) {
                    row.set("entryreviewstatus", status);
                    row.set("entryreviewtime", now);
                }
            }
        }
    }

    /**
     * 是否为预审任务的发起人
     */
    public static boolean isInitiator(DynamicObject reviewTask, long userId) {
        return reviewTask.getLong("initiator_id") == userId;
    }

    /**
     * 是否为预审任务的预审人员
     */
    public static boolean isReviewer(DynamicObject reviewTask, long userId) {
        return getReviewerRowIndex(reviewTask, userId) >= 0;
    }

    /**
     * 用户所在预审人员行的行号
     *
     * @return 行号，不是预审人员时为-1
     */
    public static int getReviewerRowIndex(DynamicObject reviewTask, long userId) {
        DynamicObjectCollection rows = reviewTask.getDynamicObjectCollection("reviewerentry");
        for (int i = 0; i < rows.size(); i++) {
            // The first matching row is returned, so when a user appears twice, canReview and
            // getReviewerMainDept see only the first row.
            if (rows.get(i).getLong("reviewer_id") == userId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 预审人是否还有效：预审任务预审中，用户仍在预审人员中且其预审未被终止
     */
    public static boolean canReview(DynamicObject reviewTask, long userId) {
        int row = getReviewerRowIndex(reviewTask, userId);
        // All three conditions must hold: a task in PASS status, or a user whose own row is
        // CANCEL, gives false even for a listed reviewer.
        return row >= 0 && ReviewTaskStatus.IN_PROGRESS.getValue().equals(reviewTask.getString("reviewstatus"))
                && !ReviewTaskStatus.CANCEL.getValue().equals(
                        reviewTask.getDynamicObjectCollection("reviewerentry").get(row).getString("entryreviewstatus"));
    }

    /**
     * 预审人员的预审状态是否已不在预审中（空白视为预审中）
     */
    public static boolean isNotInProgress(Object entryReviewStatus) {
        // null and "" count as in progress and give false; any other value except IN_PROGRESS,
        // such as PASS or CANCEL, gives true.
        return entryReviewStatus != null && !"".equals(entryReviewStatus)
                && !ReviewTaskStatus.IN_PROGRESS.getValue().equals(entryReviewStatus);
    }

    /**
     * 操作权限：预审完成、终止、删除、增删预审人员、生成报告、定稿只允许发起人；通过、驳回只允许有效的预审人员；
     * 保存允许发起人和有效的预审人员；新建的预审任务及其他操作不限制
     *
     * @return success：是否允许；message：不允许时的提示
     */
    public static Map<String, Object> checkAuthority(DynamicObject reviewTask, String operateKey, long userId) {
        Map<String, Object> result = new HashMap<>(2);
        boolean allowed = true;
        // An initiator id of 0 marks a task that has not been started, and every operation is
        // allowed on it.
        if (reviewTask.getLong("initiator_id") != 0L) {
            boolean isInitiator = isInitiator(reviewTask, userId);
            switch (operateKey) {
                case "reviewfinish":
                case "reviewcancel":
                case "delete":
                case "newuserentry":
                case "deleteuserentry":
                case "createreport":
                case "bizfinalize":
                    // A reviewer who is not the initiator is refused here, even when that reviewer
                    // could still review.
                    allowed = isInitiator;
                    break;
                case "pass":
                case "reject":
                    // The initiator is refused pass and reject unless also a valid reviewer.
                    allowed = canReview(reviewTask, userId);
                    break;
                case "save":
                    allowed = isInitiator || canReview(reviewTask, userId);
                    break;
                // Operation keys not listed here stay allowed.
                default:
                    break;
            }
        }
        result.put("success", allowed);
        // message is only added on refusal, so callers should read success first.
        if (!allowed) {
            result.put("message", ResManager.loadKDString("您没有该预审任务的此项操作权限。", "ReviewTaskHelper_1", "conc-conbs"));
        }
        return result;
    }

    /**
     * 定稿：预审后的主合同作为原单据的主合同
     *
     * @return success：是否成功；message：失败时的提示
     */
    public static Map<String, Object> bizFinalize(String pageId, DynamicObject reviewTask) {
        return copyMainContractToSource(pageId, reviewTask,
                ResManager.loadKDString("预审任务没有合同正文或原单据，无法定稿。", "ReviewTaskHelper_2", "conc-conbs"));
    }

    /**
     * 更新源文件：预审任务的主合同文件复制为源单的主合同附件
     *
     * @return success：是否成功；message：失败时的提示
     */
    public static Map<String, Object> updateSrcFile(String pageId, DynamicObject reviewTask) {
        // Runs the same copy as bizFinalize; only the failure message differs.
        return copyMainContractToSource(pageId, reviewTask,
                ResManager.loadKDString("源单或主合同不存在，无法更新源文件。", "ReviewTaskHelper_3", "conc-conbs"));
    }

    private static Map<String, Object> copyMainContractToSource(String pageId, DynamicObject reviewTask, String failMessage) {
        Map<String, Object> result = new HashMap<>(2);
        DynamicObject mainContract = getMainContract(reviewTask);
        String sourceEntity = reviewTask.getString("reviewsourceentity");
        long sourceId = reviewTask.getLong("reviewsourceid");
        // The source is only loaded when both its entity name and a non-zero id are set.
        DynamicObject source = StringUtils.isEmpty(sourceEntity) || sourceId == 0L ? null
                : BusinessDataServiceHelper.loadSingleFromCache(sourceId, sourceEntity);
        // A missing main contract or a missing source returns the caller's message and changes
        // nothing.
        if (mainContract == null || source == null) {
            result.put("success", Boolean.FALSE);
            result.put("message", failMessage);
            return result;
        }
        // The main contract is first copied into a temporary attachment of the source entity on
        // this page.
        DynamicObject finalContract = ConAttachmentHelper.copyToTempAttachmentField(mainContract, sourceEntity, pageId, "attachment");
        // An existing main row of the source is reused; otherwise a new row flagged ismain is
        // added. The source uses ismain and attachname where the task uses ismaincon and
        // attachmentname.
        DynamicObject row = ConEntityTplHelper.getMainContractAttachmentRow(source);
        if (row == null) {
            row = source.getDynamicObjectCollection("attentry").addNew();
            row.set("ismain", true);
        }
        row.set("attachname", finalContract.getString("name"));
        DynamicObjectCollection attachments = row.getDynamicObjectCollection("attachment");
        // The row's old files are cleared, so the copied contract becomes its only attachment.
        attachments.clear();
        attachments.addNew().set("fbasedataid", finalContract);
        // The source is saved before the temporary attachment is persisted under the source id and
        // page.
        SaveServiceHelper.save(new DynamicObject[]{source});
        ConAttachmentHelper.persistTempAttachmentField(sourceId, pageId);
        result.put("success", Boolean.TRUE);
        return result;
    }

    /**
     * 预审人员的部门：预审人员行上的部门，没有时取用户的主部门
     */
    public static Object getReviewerMainDept(DynamicObject reviewTask, Long userId) {
        int row = getReviewerRowIndex(reviewTask, userId);
        // A non-reviewer, or a reviewer row with no dept, falls back to the user's main
        // organization.
        Object deptId = row < 0 ? null : reviewTask.getDynamicObjectCollection("reviewerentry").get(row).get("dept_id");
        return deptId != null ? deptId : getReviewerMainDept(userId);
    }

    /**
     * 用户的主部门
     */
    public static Object getReviewerMainDept(Long userId) {
        return UserServiceHelper.getUserMainOrgId(userId);
    }

    /**
     * 预审设置的默认预审人员
     *
     * @return 每个预审人员一项：reviewer（预审人）、dept（部门）
     */
    public static List<Map<String, Long>> getDefaultReviewers(long settingsId) {
        List<Map<String, Long>> reviewers = new ArrayList<>();
        DynamicObject settings = BusinessDataServiceHelper.loadSingleFromCache(settingsId, REVIEW_SETTINGS);
        // An unknown settings id gives an empty list, not null.
        if (settings == null) {
            return reviewers;
        }
        for (DynamicObject row : settings.getDynamicObjectCollection("reviewerentry")) {
            Long reviewerId = (Long) row.get("reviewer_id");
            // Rows without a reviewer are skipped; dept may still be null in the map.
            if (reviewerId == null) {
                continue;
            }
            Map<String, Long> reviewer = new HashMap<>(2);
            reviewer.put("reviewer", reviewerId);
            reviewer.put("dept", (Long) row.get("entrydept_id"));
            reviewers.add(reviewer);
        }
        return reviewers;
    }

    /**
     * 原单据的预审任务，按发起先后排序
     */
    public static List<Long> getReviewTaskIds(String reviewSourceEntity, long reviewSourceId) {
        QFilter filter = new QFilter("reviewsourceentity", "=", reviewSourceEntity).and("reviewsourceid", "=", reviewSourceId);
        List<Long> ids = new ArrayList<>();
        // Returns the tasks that share both the entity name and the id, sorted by id ascending.
        for (DynamicObject task : QueryServiceHelper.query(REVIEW_TASK, "id", filter.toArray(), "id")) {
            ids.add(task.getLong("id"));
        }
        return ids;
    }

    /**
     * 最新的AI审查结果：每个条款一项（termtype、termname、termresult）
     *
     * @return 审查结果，未审查时为null
     */
    public static List<Map<String, Object>> getAiCheckNewResult(DynamicObject reviewTask) {
        // Reads the stored record by primary key, so only saved AI rows count, not unsaved rows on
        // the passed object.
        DynamicObject task = BusinessDataServiceHelper.loadSingleFromCache(reviewTask.getPkValue(), REVIEW_TASK);
        // A missing record or an empty term entry gives null rather than an empty list.
        if (task == null || task.getDynamicObjectCollection("aitermentry").isEmpty()) {
            return null;
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject row : task.getDynamicObjectCollection("aitermentry")) {
            Map<String, Object> term = new HashMap<>(4);
            term.put("termtype", row.getString("termtype"));
            term.put("termname", row.getString("termname"));
            term.put("termresult", row.getString("termresult"));
            result.add(term);
        }
        return result;
    }

    /**
     * 主合同文件地址，没有主合同时为null
     */
    public static String getMainContractUrl(DynamicObject reviewTask) {
        DynamicObject mainContract = getMainContract(reviewTask);
        return mainContract == null ? null : mainContract.getString("url");
    }

    /**
     * 源合同引用的合同范本id，没有时为null
     */
    public static Long getModelContractId(DynamicObject reviewTask) {
        String srcEntity = reviewTask.getString("reviewsourceentity");
        DynamicObject src = StringUtils.isEmpty(srcEntity) ? null
                : BusinessDataServiceHelper.loadSingleFromCache(reviewTask.getLong("reviewsourceid"), srcEntity);
        // Null when the task has no source entity, the source is not found, or the source has no
        // model contract.
        return src == null || src.getDynamicObject("modelcontract") == null ? null : src.getLong("modelcontract");
    }

    /**
     * 合同是否修改了范本的红线条款（红线条款即范本标为红线的书签）
     *
     * @return 范本或合同文件不存在时为null
     */
    public static Boolean isRedTermModify(String contractUrl, Long modelContractId) {
        Map<String, String>[] terms = getRedTerms(contractUrl, modelContractId);
        if (terms == null) {
            return null;
        }
        // Each red term of the model is compared with the contract text. A term missing from the
        // contract compares against null and counts as changed, and bookmarks the model lacks are
        // not checked. For example, model {amount: "100"} with contract {amount: "100", bank: "X"}
        // gives false, and with an empty contract gives true.
        return terms[0].entrySet().stream().anyMatch(term -> !term.getValue().equals(terms[1].get(term.getKey())));
    }

    /**
     * 红线条款在范本与合同中的文本：[范本书签名→文本, 合同书签名→文本]，文件不存在时为null
     */
    @SuppressWarnings("unchecked")
    static Map<String, String>[] getRedTerms(String contractUrl, Long modelContractId) {
        // A null model id, a model without a file, or a null contract URL ends here with null.
        String modelUrl = modelContractId == null ? null : ModelContractHelper.getModelUrl(modelContractId);
        if (modelUrl == null || contractUrl == null) {
            return null;
        }
        List<String> redTerms = new ArrayList<>();
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(modelContractId, "mscon_modelcontract");
        // The red terms are the bookmark names listed in the model's redtermentity rows.
        model.getDynamicObjectCollection("redtermentity").forEach(row -> redTerms.add(row.getString("bookmark")));
        Map<String, String> template = new HashMap<>();
        Map<String, String> contract = new HashMap<>();
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        for (Map<String, String> bookmark : POIServiceHelper.getBookMarks(fileService.getInputStream(modelUrl))) {
            // Only red bookmarks are kept from the model, while every bookmark of the contract is
            // kept.
            if (redTerms.contains(bookmark.get("name"))) {
                template.put(bookmark.get("name"), bookmark.get("text"));
            }
        }
        for (Map<String, String> bookmark : POIServiceHelper.getBookMarks(fileService.getInputStream(contractUrl))) {
            contract.put(bookmark.get("name"), bookmark.get("text"));
        }
        // Index 0 holds the model map and index 1 the contract map, in the order isRedTermModify
        // reads them.
        return new Map[]{template, contract};
    }
}
