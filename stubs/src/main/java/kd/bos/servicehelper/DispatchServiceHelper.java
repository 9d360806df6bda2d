// Stand-in of the host platform (kd.bos): calls a service of another app by cloud, app, service and
// method; the service is the class kd.<cloud>.<app>.service.<service> (here the outside servers'
// stand-ins).
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {
    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName,
        Object... params) {
        try {
            Class<?> type = Class.forName("kd." + cloudId + "." + appId + ".service." + serviceName);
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
