/*
 * Scheduled task that keeps schedule plans in step with business data: for each enabled config
 * with a selected bill, it checks whether that bill entity has rows matching the config's stored
 * filter. It turns on a plan when data exists and the plan is off, and turns off an active plan
 * when data is gone and the config allows closing. Ids are gathered first, then disables run
 * before enables. Each failure is logged and skipped, so one bad config or plan does not stop the
 * rest.
 */
package kd.fi.bd.opplugin.schedual;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 调度计划启动配置调度任务
 *
 */
public class FiSchedualConfigTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(FiSchedualConfigTask.class);
    /**
     * The config's dotted paths read the linked bill's entity number and the linked plan's id and
     * status in the same query.
     */
    private static final String SELECT_FIELDS = "canclose,selbill.number, schschedule.id, "
            + "schschedule.status, selbillfilter_tag";

    public FiSchedualConfigTask() {
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        long start = System.currentTimeMillis();
        logger.info("开始调度计划启动配置调度任务, param={}", SerializationUtils.toJsonString(map));
        QFilter qFilter = QFilter.isNotNull("selbill").and("enable", "=", "1");
        DynamicObjectCollection scheduleConfigs = QueryServiceHelper.query("bd_sch_config", SELECT_FIELDS, qFilter.toArray());
        List<String> disableScheduleIds = new ArrayList<>(8);
        List<String> enableScheduleIds = new ArrayList<>(8);
        for (DynamicObject config : scheduleConfigs) {
            String scheduleId = config.getString("schschedule.id");
            if (StringUtils.isEmpty(scheduleId)) {
                // 没有启动计划不处理
                continue;
            }
            String status = config.getString("schschedule.status");
            // Any status other than "1", including null, counts as a plan that is switched off.
            boolean isEnable = "1".equals(status);
            if (isEnable && !config.getBoolean("canclose")) {
                // 已开启,但是不支持关闭的不处理
                continue;
            }
            boolean exists;
            try {
                // 查询该业务类型下是否还存在数据
                exists = isExists(config);
            } catch (Exception e) {
                // A failed check leaves this plan as it is, since neither list gets its id.
                logger.error(String.format("check isExists error, scheduleId: %s", scheduleId), e);
                continue;
            }
            // Example: status "1", canclose true, no matching rows goes to the disable list;
            // status "0" with rows goes to the enable list; a plan whose state already matches its
            // data is left alone.
            if (exists && !isEnable) {
                // 存在数据的计划
                enableScheduleIds.add(scheduleId);
            } else if (!exists && isEnable) {
                // 不存在数据的计划
                disableScheduleIds.add(scheduleId);
            }
        }

        ScheduleManager scheduleManager = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
        // 禁用调度
        for (String scheduleId : disableScheduleIds) {
            try {
                scheduleManager.disableSchedule(scheduleId);
            } catch (Exception e) {
                logger.error("disableSchedule error, scheduleId: {}, error: {}", scheduleId, e.getMessage());
            }
        }
        // 启用调度
        for (String scheduleId : enableScheduleIds) {
            try {
                scheduleManager.enableSchedule(scheduleId);
            } catch (Exception e) {
                logger.error("enableSchedule error, scheduleId: {}, error: {}", scheduleId, e.getMessage());
            }
        }
        logger.info("结束调度计划启动配置调度任务, 耗时: {}ms", (System.currentTimeMillis() - start));
    }

    private boolean isExists(DynamicObject config) {
        String entityNumber = config.getString("selbill.number");
        QFilter filter = getFilterGridFilter(config.getString("selbillfilter_tag"), entityNumber);
        // A blank filter tag gives a null filter, which is passed on as null rather than as an
        // array.
        return QueryServiceHelper.exists(entityNumber, filter == null ? null : filter.toArray());
    }

    private QFilter getFilterGridFilter(String filterTag, String entityName) {
        if (StringUtils.isBlank(filterTag)) {
            return null;
        } else {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filterTag, FilterCondition.class);
            // The stored JSON condition is resolved against the bill entity's metadata, and
            // buildFilter runs before getQFilter reads the result.
            FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityName), filterCondition, true);
            fb.buildFilter(true);
            return fb.getQFilter();
        }
    }
}
