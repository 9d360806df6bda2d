// Stand-in of the host platform (kd.bos): calls a service of another app. The AI platform's services
// ("ai") go to the AI service stand-in; no other app is served here.
package kd.bos.servicehelper;

import kd.bos.exception.KDBizException;
import kd.bos.host.AiServer;

public class DispatchServiceHelper {
    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName,
        Object... params) {
        if ("ai".equals(cloudId)) {
            return (T) AiServer.invoke(serviceName, methodName, params);
        }
        throw new KDBizException(String.format("服务不存在：%s.%s.%s。", cloudId, appId, serviceName));
    }
}
