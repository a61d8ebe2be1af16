/*
 * Helpers for accounting periods in bd_period: a composed primary key, a list of entities that
 * refer to given data, and next or previous period lookups that both go through neighbour.
 */
package kd.fi.bd.util;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.ReferenceServiceHelper;

/**
 * 会计期间工具
 */
public final class PeriodUtil {
    private static final String PERIOD = "bd_period";
    private static final String PERIOD_FIELDS = "id,number,name,periodtype,periodyear,periodnumber,begindate,enddate,isadjustperiod";

    private PeriodUtil() {
    }

    /**
     * 期间主键：期间类型id后接年度（4位）、期间号（3位）和调整期标志（1位），同一期间总得到同一主键。
     */
    public static long getPkId(long periodTypeId, int year, int periodNumber, boolean isAdjustPeriod) {
        // Type 3, year 1234, period 5, not adjusting gives 312340050. Keys stay distinct only
        // while the year is below 10000 and the period number below 1000.
        return periodTypeId * 100000000L + year * 10000L + periodNumber * 10L + (isAdjustPeriod ? 1 : 0);
    }

    /**
     * 引用这些数据的实体，以“、”连接；都未被引用时为空串。
     */
    public static String isReferenced(List<Object> ids, String entityName) {
        Set<String> referrers = new LinkedHashSet<>();
        // Each id's referrer names are merged. The LinkedHashSet drops repeats and keeps
        // first-seen order.
        ReferenceServiceHelper.getReferences(entityName, ids, null).values().forEach(referrers::addAll);
        return String.join("、", referrers);
    }

    /**
     * 同一期间类型的下一期间，无则为null；不含调整期时跳过调整期。
     */
    public static DynamicObject getNextPeriod(long periodId, boolean includeAdjustPeriod) {
        return neighbour(periodId, includeAdjustPeriod, true);
    }

    /**
     * 同一期间类型的上一期间，无则为null；不含调整期时跳过调整期。
     */
    public static DynamicObject getPreviousPeriod(long periodId, boolean includeAdjustPeriod) {
        return neighbour(periodId, includeAdjustPeriod, false);
    }

    private static DynamicObject neighbour(long periodId, boolean includeAdjustPeriod, boolean next) {
        DynamicObject period = QueryServiceHelper.queryOne(PERIOD, PERIOD_FIELDS, new QFilter("id", "=", periodId).toArray());
        // An unknown period id gives null before any neighbour search.
        if (period == null) {
            return null;
        }
        int year = period.getInt("periodyear");
        String cp = next ? ">" : "<";
        QFilter filter = new QFilter("periodtype", "=", period.getLong("periodtype"));
        // Keeps the same period type and either a later (or earlier) year, or the same year with a
        // later (or earlier) period number. For year 1234, period 5, going forward, this is year >
        // 1234, or year = 1234 with number > 5.
        filter.and(new QFilter("periodyear", cp, year).or(new QFilter("periodyear", "=", year)
                .and("periodnumber", cp, period.getInt("periodnumber"))));
        if (!includeAdjustPeriod) {
            filter.and("isadjustperiod", "=", false);
        }
        String order = next ? "periodyear asc, periodnumber asc" : "periodyear desc, periodnumber desc";
        // Sorting outward from the start period and taking one row yields the nearest match.
        DynamicObjectCollection rows = QueryServiceHelper.query(PERIOD, PERIOD_FIELDS, filter.toArray(), order, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
