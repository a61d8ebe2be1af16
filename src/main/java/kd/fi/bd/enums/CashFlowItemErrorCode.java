/*
 * Error codes for cash flow item operations, each carrying the string that getValue returns.
 */
package kd.fi.bd.enums;

/**
 * 现金流量项目操作的错误码
 */
public enum CashFlowItemErrorCode {
    /** 自动分配失败 */
    AUTO_ASSIGN("cashflowitem_autoassign"),
    /** 个性化或版本化失败，项目不保存 */
    SAVE_FAIL("cashflowitem_savefail");

    private final String value;

    CashFlowItemErrorCode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
