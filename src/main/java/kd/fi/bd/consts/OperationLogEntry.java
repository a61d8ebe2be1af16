/*
 * Mutable record of one account operation log row. Organization, account, operation type and
 * success are fixed at construction, while number, account name and log text are set afterwards.
 * AccountOperationLogUtil.addLogEntryRow copies each of these fields into a bd_account_oplog row.
 */
package kd.fi.bd.consts;

/**
 * 科目操作日志的一行
 */
public class OperationLogEntry {

    private final long orgId;
    private final long accountId;
    private final AccountOperationType type;
    /**
     * Boxed, so success may be null, and it is written to the log row as it is.
     */
    private final Boolean success;
    private String number;
    private String accountName;
    private String log;

    public OperationLogEntry(long orgId, long accountId, AccountOperationType type, Boolean success) {
        this.orgId = orgId;
        this.accountId = accountId;
        this.type = type;
        this.success = success;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getAccountId() {
        return accountId;
    }

    public AccountOperationType getType() {
        return type;
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }
}
