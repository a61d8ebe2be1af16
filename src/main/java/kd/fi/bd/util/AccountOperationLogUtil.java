/*
 * Turns a list of OperationLogEntry values into bd_account_oplog rows and saves them all in one
 * call. Each row also receives the account table of its account, the current user and the current
 * time.
 */
package kd.fi.bd.util;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.consts.OperationLogEntry;

/**
 * 科目操作日志（bd_account_oplog）
 */
public class AccountOperationLogUtil {

    public static void addLogEntryRow(List<OperationLogEntry> entries) {
        DynamicObject[] rows = new DynamicObject[entries.size()];
        for (int i = 0; i < rows.length; i++) {
            OperationLogEntry entry = entries.get(i);
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bd_account_oplog");
            row.set("org", entry.getOrgId());
            row.set("accountid", entry.getAccountId());
            // This runs one query per entry; an account id that is not found leaves the row's
            // account table null.
            DynamicObject account = QueryServiceHelper.queryOne("bd_accountview", "accounttable",
                    new QFilter("id", "=", entry.getAccountId()).toArray());
            row.set("accounttable", account == null ? null : account.get("accounttable"));
            row.set("number", entry.getNumber());
            row.set("accountname", entry.getAccountName());
            // Stored as the enum constant's name, e.g. "VERSION_DELETE".
            row.set("optype", entry.getType().name());
            row.set("success", entry.getSuccess());
            row.set("log", entry.getLog());
            row.set("operator", ContextUtil.getUserId());
            // Each row takes its own time, so rows from one call may differ slightly instead of
            // sharing one timestamp.
            row.set("optime", new Date());
            rows[i] = row;
        }
        SaveServiceHelper.save(rows);
    }
}
