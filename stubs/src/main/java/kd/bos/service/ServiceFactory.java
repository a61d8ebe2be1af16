/* Stand-in for the host platform (not the platform itself): the platform's own services by interface. */
package kd.bos.service;

import kd.bos.schedule.api.ScheduleManager;
import kd.bos.stub.Schedules;

public class ServiceFactory {
    public static Object getService(Class<?> cls) {
        if (cls == ScheduleManager.class) {
            return new Schedules();
        }
        throw new IllegalArgumentException("没有平台服务" + cls.getName());
    }
}
