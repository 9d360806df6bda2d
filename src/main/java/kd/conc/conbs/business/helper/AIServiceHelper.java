package kd.conc.conbs.business.helper;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 智能服务帮助类：经平台调用 AI 服务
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
            return DispatchServiceHelper.invokeBizService("ai", "gai", "TdaService", "extractVariablesSite", xDocument);
        } catch (RuntimeException e) {
            log.error("智能识别要素位置失败：" + e.getMessage(), e);
            return null;
        }
    }
}
