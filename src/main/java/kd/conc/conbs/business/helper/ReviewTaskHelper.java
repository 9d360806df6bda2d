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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.print.PrintServiceHelper;
import kd.bos.util.StringUtils;
import kd.conc.conbs.common.enums.ReviewTaskStatus;

/**
 * 预审任务帮助类
 */
public class ReviewTaskHelper {
    private static final String REVIEW_TASK = "mscon_reviewtask";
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
        byte[] file = PrintServiceHelper.print(pageId, tplNumber, Collections.singletonList(reviewTask.getPkValue()), fileType);
        String fileName = String.format(ResManager.loadKDString("%1$s预审报告.%2$s", "ReviewTaskHelper_0", "conc-conbs"),
                reviewTask.getString("connumber"), fileType);
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsFullUrl(fileName, new ByteArrayInputStream(file), TEMP_TIMEOUT);
        DynamicObject report = ConAttachmentHelper.genTempAttachmentField(REVIEW_TASK, (Long) reviewTask.getPkValue(),
                pageId, "attachment", fileName, file.length, fileType, url);
        addAttachmentRow(reviewTask, report, fileName, ATTACHMENT_TYPE_REPORT);
    }

    /**
     * 是否已存在预审报告附件
     */
    public static boolean existReviewReport(DynamicObject reviewTask) {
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
            if (row.getBoolean("ismaincon") && !attachments.isEmpty()) {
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
        DynamicObject newTempAttachment = ConAttachmentHelper.genTempAttachmentField(REVIEW_TASK,
                (Long) sourceAttachment.getPkValue(), pageId, "attachment",
                newFileName, sourceAttachment.getInt("size"),
                sourceAttachment.getString("type"),
                ConAttachmentHelper.copyToCache(newFileName, sourceAttachment.getString("url")));
        addAttachmentRow(reviewTask, newTempAttachment, newFileName, newAttachmentType);
    }

    private static void addAttachmentRow(DynamicObject reviewTask, DynamicObject attachment, String fileName, String attachmentType) {
        DynamicObjectCollection attEntry = reviewTask.getDynamicObjectCollection("attentry");
        int newSeq = attEntry.stream().mapToInt(row -> row.getInt("seq")).max().orElse(0) + 1;
        DynamicObject newRow = attEntry.addNew();
        newRow.set("attachmentname", fileName);
        newRow.set("ismaincon", false);
        newRow.set("attachmenttype", attachmentType);
        newRow.set("uploader", BusinessDataServiceHelper.loadSingleFromCache(RequestContext.get().getCurrUserId(), "bos_user"));
        newRow.set("uploadtime", new Date());
        newRow.set("seq", newSeq);
        newRow.getDynamicObjectCollection("attachment").addNew().set("fbasedataid", attachment);
    }

    /**
     * 预审结束：有一个预审人员驳回则预审任务为驳回，否则为通过
     */
    public static void batchSetReviewStatusFinish(DynamicObject[] reviewTasks) {
        for (DynamicObject reviewTask : reviewTasks) {
            String reviewStatus = ReviewTaskStatus.PASS.getValue();
            for (DynamicObject row : reviewTask.getDynamicObjectCollection("reviewerentry")) {
                if (ReviewTaskStatus.REJECT.getValue().equals(row.getString("entryreviewstatus"))) {
                    reviewStatus = ReviewTaskStatus.REJECT.getValue();
                    break;
                }
            }
            reviewTask.set("reviewstatus", reviewStatus);
        }
    }

    /**
     * 预审终止：预审中的预审人员改为过程终止，清空预审意见；预审任务为过程终止
     */
    public static void batchSetEntryStatusCancel(DynamicObject[] reviewTasks) {
        Date now = new Date();
        for (DynamicObject reviewTask : reviewTasks) {
            for (DynamicObject row : reviewTask.getDynamicObjectCollection("reviewerentry")) {
                if (ReviewTaskStatus.IN_PROGRESS.getValue().equals(row.getString("entryreviewstatus"))) {
                    row.set("entryreviewstatus", ReviewTaskStatus.CANCEL.getValue());
                    row.set("entryreviewtime", now);
                    row.set("reviewopinion", null);
                }
            }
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
                if (row.getLong("reviewer_id") == userId) {
                    row.set("entryreviewstatus", status);
                    row.set("entryreviewtime", now);
                }
            }
        }
    }

    /**
     * 最新的AI审查结果：每个条款一项（termtype、termname、termresult）
     *
     * @return 审查结果，未审查时为null
     */
    public static List<Map<String, Object>> getAiCheckNewResult(DynamicObject reviewTask) {
        DynamicObject task = BusinessDataServiceHelper.loadSingleFromCache(reviewTask.getPkValue(), REVIEW_TASK);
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
}
