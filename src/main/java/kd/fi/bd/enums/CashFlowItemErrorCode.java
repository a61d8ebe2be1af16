package kd.fi.bd.enums;

/**
 * 现金流量项目操作的错误码
 */
public enum CashFlowItemErrorCode {
    /** 自动分配失败 */
    AUTO_ASSIGN("cashflowitem_autoassign");

    private final String value;

    CashFlowItemErrorCode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
