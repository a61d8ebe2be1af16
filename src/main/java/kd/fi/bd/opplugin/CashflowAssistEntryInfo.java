/*
 * Holds one assist entry of a cash flow item: an assist id with require and detail flags. Values
 * are set through the three-argument constructor or the setters, and the no-argument constructor
 * leaves them at 0 and false.
 */
package kd.fi.bd.opplugin;

/**
 * 现金流量业务辅助项
 */
public class CashflowAssistEntryInfo {
    private long assistId;
    private boolean require;
    private boolean detail;

    public CashflowAssistEntryInfo() {
    }

    public CashflowAssistEntryInfo(long assistId, boolean require, boolean detail) {
        this.assistId = assistId;
        this.require = require;
        this.detail = detail;
    }

    public void setAssistId(long assistId) {
        this.assistId = assistId;
    }

    public long getAssistId() {
        return assistId;
    }

    public boolean isRequire() {
        return require;
    }

    public void setRequire(boolean require) {
        this.require = require;
    }

    public boolean isDetail() {
        return detail;
    }

    public void setDetail(boolean detail) {
        this.detail = detail;
    }

}
