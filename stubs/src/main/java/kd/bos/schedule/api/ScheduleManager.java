/* Stand-in for the host platform (not the platform itself): switches schedules on and off. */
package kd.bos.schedule.api;

public interface ScheduleManager {
    void enableSchedule(String scheduleId);

    void disableSchedule(String scheduleId);
}
