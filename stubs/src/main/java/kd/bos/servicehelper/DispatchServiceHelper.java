/* Stand-in for the host platform (not the platform itself): calls a service of an application by
 * name, in this process: the class registered as "<app>.<service>" in the resource services.properties,
 * its public method of that name and number of arguments. */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDException;
import kd.bos.stub.Services;

public class DispatchServiceHelper {
    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloud, String app, String service, String method, Object... args) {
        Object target = Services.create(app + "." + service);
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == (args == null ? 0 : args.length)) {
                try {
                    return (T) m.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                            : new KDException(String.valueOf(e.getCause()));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("服务" + app + "." + service + "没有方法" + method);
    }
}
