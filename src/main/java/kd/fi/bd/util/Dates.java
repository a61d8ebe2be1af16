/*
 * Compares two dates for inequality, optionally by day only through
 * AccountVersionUtil.compareDate.
 */
package kd.fi.bd.util;

import java.util.Date;

/**
 * 日期比较
 */
public class Dates {

    /**
     * 两个日期不相等；dayOnly 时只比较日期，不比较时刻
     */
    public static boolean notEquals(Date a, Date b, boolean dayOnly) {
        if (a == null || b == null) {
            // Two nulls count as equal; a single null differs.
            return a != b;
        }
        return dayOnly ? AccountVersionUtil.compareDate(a, b) != 0 : a.getTime() != b.getTime();
    }
}
