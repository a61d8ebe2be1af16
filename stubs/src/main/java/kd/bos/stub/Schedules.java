/* Stand-in for the host platform (not the platform itself): the schedule manager over the schedules kept
 * in sch_schedule; enabling or disabling one writes its status ("1" on, "0" off). */
package kd.bos.stub;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.ScheduleManager;

public class Schedules implements ScheduleManager {
    @Override
    public void enableSchedule(String scheduleId) {
        setStatus(scheduleId, "1");
    }

    @Override
    public void disableSchedule(String scheduleId) {
        setStatus(scheduleId, "0");
    }

    private static void setStatus(String scheduleId, String status) {
        DynamicObject schedule = Orm.loadRef(EntityDefs.get("sch_schedule"), scheduleId);
        if (schedule == null) {
            throw new KDException("调度计划不存在：" + scheduleId);
        }
        schedule.set("status", status);
        Orm.save(new DynamicObject[] {schedule});
    }
}
