/*
 * Operation types recorded in account operation log rows; AccountOperationLogUtil stores the
 * constant's name.
 */
package kd.fi.bd.consts;

/**
 * 科目操作日志的操作类型
 */
public enum AccountOperationType {
    DELETE, VERSION_DELETE
}
