/*
 * Plain constants with no fields or behavior.
 */
package kd.fi.bd.enums;

/**
 * 两个日期在各期间类型下是否属于同一会计期间：都相同、都不同、有同有不同
 */
public enum PeriodStateEnum {
    ALL_SAME, ALL_NO, BOTH
}
