// Stand-in of the host platform (kd.bos): calls a service of another app by cloud, app, service and
// method; the service is the class kd.<cloud>.<app>.service.<service> (here the outside servers'
// stand-ins), and the AI platform's other services ("ai") go to the AI service stand-in.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;
import kd.bos.host.AiServer;

public class DispatchServiceHelper {
    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName,
        Object... params) {
        Class<?> type;
        try {
            type = Class.forName("kd." + cloudId + "." + appId + ".service." + serviceName);
        } catch (ClassNotFoundException e) {
            if ("ai".equals(cloudId)) {
                return (T) AiServer.invoke(serviceName, methodName, params);
            }
            throw new KDBizException(String.format("服务不存在：%s.%s.%s。", cloudId, appId, serviceName));
        }
        try {
            for (Method method : type.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return (T) method.invoke(type.getDeclaredConstructor().newInstance(), params);
                }
            }
        } catch (InvocationTargetException e) {
            throw new KDBizException(String.valueOf(e.getCause().getMessage()));
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("服务不存在：" + serviceName + "." + methodName);
        }
        throw new KDBizException("服务不存在：" + serviceName + "." + methodName);
    }
}
