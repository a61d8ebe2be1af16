/*
 * Carries one org, table id, date and AccountTableRef for a reference service call, all fixed at
 * construction.
 */
package kd.fi.bd.accounttableref;

import java.io.Serializable;
import java.util.Date;

import kd.bos.ext.fi.accountref.AccountTableRef;

/**
 * 科目引用处理服务的参数：组织、科目表、版本化日期及科目对照
 */
public class AccountTableRefServiceParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long orgId;
    private final long tableId;
    private final Date date;
    private final AccountTableRef accountTableRef;

    public AccountTableRefServiceParam(long orgId, long tableId, Date date, AccountTableRef accountTableRef) {
        this.orgId = orgId;
        this.tableId = tableId;
        this.date = date;
        this.accountTableRef = accountTableRef;
    }

    public long getOrgId() {
        return orgId;
    }

    public Date getDate() {
        return date;
    }

    public AccountTableRef getAccountTableRef() {
        return accountTableRef;
    }

    @Override
    public String toString() {
        // Example: org 1, table 2, null date and tables 2->3 with map {10=20} print as org 1,
        // table 2, date null, 2->3:{10=20}.
        return "org " + orgId + ", table " + tableId + ", date " + date + ", " + accountTableRef;
    }
}
