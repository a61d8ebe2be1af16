/*
 * Rewrites account references for one organisation from an AccountRef: excuteNonTxService builds a
 * from-to map in the direction of the op, then calls replaceAccount for each business entity
 * listed in BizHappenUtils and, when old and new table are the same, for scheme mapping rows.
 * replaceAccount loads matching bills, swaps ids in the header or entry field and saves, each call
 * in its own new transaction. Errors become messages in one ExcuteCommonResult instead of
 * exceptions, so one failed entity does not stop the rest.
 */
package kd.fi.bd.accounttableref;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.util.BizHappenUtils;

/**
 * 科目表版本化服务：按科目对照，把组织自版本化日期所属期间起的业务数据（凭证分录、余额、初始化余额）对科目的引用
 * 从原科目改为新科目（enable），或从新科目改回原科目（disable）；同一科目表内的科目版本，组织可用的、该日期起启用的
 * 科目表版本化方案的对照分录也随之改用
 */
public class AccountTableRefServiceExcutor {

    private static final Log LOG = LogFactory.getLog(AccountTableRefServiceExcutor.class);

    private static final AccountTableRefServiceExcutor INSTANCE = new AccountTableRefServiceExcutor();

    public static AccountTableRefServiceExcutor getInstance() {
        return INSTANCE;
    }

    /**
     * 不在调用方事务中执行：每个实体在自己的事务中更新，失败记入结果，不抛异常
     */
    public ServiceExcuteResult excuteNonTxService(long orgId, Date date, AccountTableRef accountTableRef, String op) {
        boolean disable = "disable".equals(op);
        Map<Long, Long> fromTo = new HashMap<>();
        for (Map.Entry<Long, Long> ref : accountTableRef.getAccountRef().getOldAndNewAccountRef().entrySet()) {
            // Example: ref {10=20} gives 10->20 for enable and 20->10 for disable; if two old
            // accounts share one new account, disable keeps only one of them.
            fromTo.put(disable ? ref.getValue() : ref.getKey(), disable ? ref.getKey() : ref.getValue());
        }
        ExcuteCommonResult result = new ExcuteCommonResult();
        // Each entry gives the entity name, then the account field path.
        for (String[] biz : BizHappenUtils.BIZ_ENTITIES) {
            List<QFilter> scope = new ArrayList<>(2);
            scope.add(new QFilter("org", "=", orgId));
            if (date != null) {
                // Limits the rewrite to periods ending on or after the date, leaving earlier
                // periods on their old accounts.
                scope.add(new QFilter("period.enddate", ">=", date));
            }
            replaceAccount(biz[0], biz[1], scope, fromTo, orgId, result);
        }
        if (accountTableRef.getOldTableId() == accountTableRef.getNewTableId()) {
            List<QFilter> scope = new ArrayList<>(2);
            // Schemes the org can use under base data control, enabled from the date on.
            scope.add(BaseDataServiceHelper.getBaseDataFilter("bd_accounttableref", orgId));
            if (date != null) {
                scope.add(new QFilter("enabledate", ">=", date));
            }
            replaceAccount("bd_accounttableref", "mappingentry.oldaccount", scope, fromTo, orgId, result);
            // Both sides of each mapping row are rewritten, so under map 10->20 a row 10->30
            // becomes 20->30.
            replaceAccount("bd_accounttableref", "mappingentry.newaccount", scope, fromTo, orgId, result);
        }
        return new ServiceExcuteResult(result);
    }

    /**
     * accountField 为表头字段（account）或分录字段（entries.account）；在自己的事务中更新，失败回滚并记入结果
     */
    private void replaceAccount(String entity, String accountField, List<QFilter> scope, Map<Long, Long> fromTo,
            long orgId, ExcuteCommonResult result) {
        // requiresNew opens a separate transaction, so a rollback here undoes only this entity and
        // leaves the caller's transaction alone.
        try (TXHandle tx = TX.requiresNew("AccountTableRefServiceExcutor")) {
            try {
                List<QFilter> filters = new ArrayList<>(scope);
                filters.add(new QFilter(accountField, "in", fromTo.keySet()));
                // Loads just the id and the account field, limited to bills that hold an account
                // to be replaced.
                DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "id," + accountField, filters.toArray(new QFilter[0]));
                String[] path = accountField.split("\\.");
                // Example: entries.account splits into entries and account, so the rows of entries
                // are scanned on account_id; a plain account field edits the bill header.
                String idField = path[path.length - 1] + "_id";
                for (DynamicObject bill : bills) {
                    List<DynamicObject> rows = path.length == 1 ? List.of(bill) : bill.getDynamicObjectCollection(path[0]);
                    for (DynamicObject row : rows) {
                        Long to = fromTo.get(row.getLong(idField));
                        // An entry whose account is not in the map, in a bill loaded for another
                        // entry, stays unchanged.
                        if (to != null) {
                            row.set(idField, to);
                        }
                    }
                }
                if (bills.length > 0) {
                    SaveServiceHelper.save(bills);
                }
            } catch (RuntimeException e) {
                // The failure is rolled back, logged and turned into a message; the exception is
                // not rethrown.
                tx.markRollback();
                LOG.error(entity, e);
                result.getMsgs().add(String.format(ResManager.loadKDString("组织%1$s的%2$s更新科目引用失败：%3$s",
                        "AccountTableRefServiceExcutor_0", "fi-bd-opplugin", new Object[0]), orgId, entity, e.getMessage()));
            }
        }
    }

    public static class ServiceExcuteResult {

        private final ExcuteCommonResult commonResult;

        ServiceExcuteResult(ExcuteCommonResult commonResult) {
            this.commonResult = commonResult;
        }

        public ExcuteCommonResult getCommonResult() {
            return commonResult;
        }
    }
}
