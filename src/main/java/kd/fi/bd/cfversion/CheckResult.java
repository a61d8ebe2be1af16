/*
 * Immutable pair of a CashflowPropertyCheck status and its error message, built by
 * CashflowPropertyCheck.saveCheck, which passes an empty message on success.
 */
package kd.fi.bd.cfversion;

/**
 * 属性校验的结果：状态及错误信息
 */
public class CheckResult {

    private final CashflowPropertyCheck.Status status;
    private final String errorMsg;

    public CheckResult(CashflowPropertyCheck.Status status, String errorMsg) {
        this.status = status;
        this.errorMsg = errorMsg;
    }

    public CashflowPropertyCheck.Status getStatus() {
        return status;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
