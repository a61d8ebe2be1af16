/*
 * Serializable holder for the outcome of a financial close or unlock: a success flag, a message
 * that carries the failure reason back to the user, the front-end prompt info for a close, the
 * accounting period still awaiting processing and a form display parameter, each read and written
 * through plain accessors.
 */
package kd.fi.bd.opplugin.financialclose;

import java.io.Serializable;

import kd.fi.bd.financialclose.FinancialCloseInfo;

/**
 * 财务结账、解锁日志信息
 */
public class FinancialLogInfo implements Serializable {

    private static final long serialVersionUID = -3301626234368285997L;

    /**
     * 是否成功关闭/解锁标识
     */
    private boolean success;

    /**
     * 关闭/解锁的消息，失败时返回失败原因给用户
     */
    private String message;

    /**
     * 关闭时的前端提示
     */
    private FinancialCloseInfo closeInfo;

    /**
     * 待处理的会计期间id
     */
    private Long awaitPeriodId;
    /**
     * 表单展示参数
     */
    private String formShowParam;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public FinancialCloseInfo getCloseInfo() {
        return closeInfo;
    }

    public void setCloseInfo(FinancialCloseInfo closeInfo) {
        this.closeInfo = closeInfo;
    }

    /**
     * The field is a boxed Long, so this returns null until setAwaitPeriodId is called, whereas
     * isSuccess defaults to false.
     */
    public Long getAwaitPeriodId() {
        return awaitPeriodId;
    }

    public void setAwaitPeriodId(Long awaitPeriodId) {
        this.awaitPeriodId = awaitPeriodId;
    }

    public String getFormShowParam() {
        return formShowParam;
    }

    public void setFormShowParam(String formShowParam) {
        this.formShowParam = formShowParam;
    }
}
