/*
 * Calls the platform's ai/gai business services for contract review and turns their replies into
 * status maps for the callers. extractVariablesSite calls TdaService. The clause check, task
 * creation and task polling all go through invoke to CompareService. Before a comparison or
 * difference task is created, getText turns both .docx files into plain text with one line per
 * paragraph, and the model text is always passed before the contract text. The maps built by
 * success and error share one shape: a status key plus msg, and on success the caller adds one
 * payload key. A comparison task is created first, and its returned id is then polled with
 * queryModelContractComparison.
 */
package kd.conc.conbs.business.helper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * AI服务帮助类：经平台调用 AI 服务：合同要素识别、范本条款修改检查、范本与合同的比对
 */
public class AIServiceHelper {
    private static final Log log = LogFactory.getLog(AIServiceHelper.class);

    /**
     * 识别文档中合同要素（变量）的位置
     *
     * @param xDocument 文档文本结构（XDocument）的 JSON
     * @return 要素位置：number 要素编码，start、end 全文中的字符位置；调用失败时为 null
     */
    public static List<Map<String, Object>> extractVariablesSite(String xDocument) {
        try {
            // Only RuntimeException is caught, so callers get null instead of an exception and
            // must check for it; the other public methods here let service failures propagate.
            return DispatchServiceHelper.invokeBizService("ai", "gai", "TdaService", "extractVariablesSite", xDocument);
        } catch (RuntimeException e) {
            log.error("智能识别要素位置失败：" + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 检查合同是否修改了范本的红线条款
     *
     * @return status（success/error）、msg，成功时isModify
     */
    public static Map<String, Object> clauseModifyCheck(DynamicObject reviewTask) {
        Map<String, String>[] terms = ReviewTaskHelper.getRedTerms(ReviewTaskHelper.getMainContractUrl(reviewTask),
                ReviewTaskHelper.getModelContractId(reviewTask));
        // A null array stands for a missing file, and it is checked before terms[0] and terms[1]
        // are read.
        if (terms == null) {
            return error(ResManager.loadKDString("范本或合同文件不存在，无法检查条款修改。", "AIServiceHelper_0", "conc-conbs"));
        }
        Map<String, Object> result = success();
        result.put("isModify", invoke("changedTerms", terms[0], terms[1]));
        return result;
    }

    /**
     * 创建范本与合同的比对任务
     *
     * @return status、msg，成功时taskId（两者相同时为0）
     */
    public static Map<String, Object> createModelContractComparison(DynamicObject reviewTask) {
        Long modelContractId = ReviewTaskHelper.getModelContractId(reviewTask);
        // The model lookup is skipped when the review task has no model contract, so a missing
        // model and a missing contract file both lead to the same error.
        String modelUrl = modelContractId == null ? null : ModelContractHelper.getModelUrl(modelContractId);
        String contractUrl = ReviewTaskHelper.getMainContractUrl(reviewTask);
        if (modelUrl == null || contractUrl == null) {
            return error(ResManager.loadKDString("范本或合同文件不存在，无法比对。", "AIServiceHelper_1", "conc-conbs"));
        }
        Map<String, Object> result = success();
        result.put("taskId", invoke("createTask", getText(modelUrl), getText(contractUrl)));
        return result;
    }

    /**
     * 查询范本比对结果
     *
     * @return status（running/success/error）、msg，成功时similarity相似度与modifyFlag修改程度（2未修改范本，3修改范本条款）
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> queryModelContractComparison(String taskId) {
        // The reply is copied, so modifyFlag is added to this method's own map and not to the map
        // the service returned.
        Map<String, Object> result = new HashMap<>((Map<String, Object>) invoke("queryTask", taskId));
        if ("success".equals(result.get("status"))) {
            // Only a similarity of 1.0 or more counts as unmodified: 1.0 gives "2" and 0.98 gives
            // "3". On success the similarity must be present as a Double.
            result.put("modifyFlag", ((Double) result.get("similarity")) >= 1.0 ? "2" : "3");
        }
        return result;
    }

    /**
     * 创建范本与合同的差异分析任务
     *
     * @return 任务id；两者相同时为0；文件不存在时为null
     */
    public static Long createTdaTask(String modelFileUrl, String contractUrl, String tdaPlanNumber, String entityNumber,
            String pkString) {
        if (modelFileUrl == null || contractUrl == null) {
            return null;
        }
        return (Long) invoke("createTask", getText(modelFileUrl), getText(contractUrl));
    }

    /**
     * Every comparison call uses the same ai/gai CompareService route, and the params are passed
     * on in their given order.
     */
    private static Object invoke(String method, Object... params) {
        return DispatchServiceHelper.invokeBizService("ai", "gai", "CompareService", method, params);
    }

    /**
     * 文档正文：各段落文本，每段一行
     */
    static String getText(String url) {
        // The attachment url is first mapped to a real storage path, because the attachment file
        // service reads from that path.
        String path = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(url);
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(path);
             XWPFDocument document = new XWPFDocument(in)) {
            // Only the document's body paragraphs are read, so text inside tables, headers and
            // footers is left out. Paragraphs "A" and "B" become "A\nB".
            return document.getParagraphs().stream().map(XWPFParagraph::getText).collect(Collectors.joining("\n"));
        } catch (IOException e) {
            // IO failures while opening or parsing the file become a business exception that
            // carries only the original message.
            throw new KDBizException(e.getMessage());
        }
    }

    private static Map<String, Object> success() {
        // Holds status plus the one payload key that the caller adds.
        Map<String, Object> result = new HashMap<>(4);
        result.put("status", "success");
        return result;
    }

    private static Map<String, Object> error(String msg) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("status", "error");
        result.put("msg", msg);
        return result;
    }
}
