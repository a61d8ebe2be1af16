/*
 * Finds which accounts are named by mapping rows, either in account table version schemes read by
 * raw SQL or in book collaboration mappings read by entity query, and groups the rows per account
 * into CheckAccountReferenceResult objects through addPair. checkAccountTableReference reduces the
 * batch check to a yes or no for one account. checkCurrency walks the grouped pairs and asks
 * AccountVersionControlChecker whether the target's currency range no longer covers the source's.
 */
package kd.bos.ext.fi.accountref;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.AccountVersionControlChecker;

/**
 * 科目被科目表版本化方案（对照分录 t_bd_accounttablerefentry：原科目 foldaccountid、目标科目 fnewaccountid）引用的检查
 */
public class AccountTableRefUtils {

    /**
     * 科目（accountId，可为上级科目）是否被科目表版本化中的对照信息引用；isVersionWithBiz 只决定调用方的提示
     */
    public static boolean checkAccountTableReference(DynamicObject account, boolean isVersionWithBiz, long accountId) {
        // A null enable date drops the date join, so schemes count whatever their enable date; the
        // result is true as soon as any row names the account as old or new.
        return !batchCheckAccountTableRef(account.getLong("accounttable_id"), Collections.emptySet(),
                Collections.singleton(accountId), null).isEmpty();
    }

    /**
     * 引用这些科目的对照行，按科目分组；enableDate 不为空时只看该日期已启用的方案。科目 id 已确定科目表和组织
     */
    public static Map<Long, CheckAccountReferenceResult> batchCheckAccountTableRef(long tableId, Set<Long> useOrgIds,
            Set<Long> accIds, Date enableDate) {
        Map<Long, CheckAccountReferenceResult> result = new HashMap<>();
        // No ids means no IN list to build, so an empty map is returned without querying.
        if (accIds.isEmpty()) {
            return result;
        }
        List<Object> ids = new ArrayList<>(accIds);
        SqlBuilder sql = new SqlBuilder();
        sql.append("select e.foldaccountid, e.fnewaccountid from t_bd_accounttablerefentry e");
        if (enableDate != null) {
            // The join keeps only rows whose scheme enable date is on or before the given date.
            sql.append("inner join t_bd_accounttableref r on r.fid = e.fid and r.fenabledate <= ?", enableDate);
        }
        // The same id list is matched against both columns, and the closing parenthesis groups the
        // two tests so either side can match.
        sql.appendIn("where (e.foldaccountid", ids);
        sql.appendIn("or e.fnewaccountid", ids);
        sql.append(")");
        // The DataSet is closed by try-with-resources once all rows are read.
        try (DataSet ds = DB.queryDataSet(AccountTableRefUtils.class.getName(), DBRoute.of("fi"), sql)) {
            for (Row row : ds) {
                addPair(result, accIds, new long[] {row.getLong("foldaccountid"), row.getLong("fnewaccountid")});
            }
        }
        return result;
    }

    /**
     * 账簿协同的科目对照关系（bc_accountmapping：使用组织、科目表下原科目 -> 目标科目）中引用这些科目的行，按科目分组
     */
    public static Map<Long, CheckAccountReferenceResult> checkAccountMappingRef(long tableId, Set<Long> useOrgIds,
            Set<Long> accIds) {
        Map<Long, CheckAccountReferenceResult> result = new HashMap<>();
        // Source and target are both tested, so a mapping is found from either end, within one
        // table and the given use orgs.
        QFilter filter = new QFilter("accounttable", "=", tableId).and("useorg", "in", useOrgIds)
                .and(new QFilter("sourceaccount", "in", accIds).or("targetaccount", "in", accIds));
        for (DynamicObject row : QueryServiceHelper.query("bc_accountmapping", "sourceaccount,targetaccount", filter.toArray())) {
            addPair(result, accIds, new long[] {row.getLong("sourceaccount"), row.getLong("targetaccount")});
        }
        return result;
    }

    private static void addPair(Map<Long, CheckAccountReferenceResult> result, Set<Long> accIds, long[] pair) {
        for (long id : pair) {
            if (accIds.contains(id)) {
                // A row naming two requested accounts, say old 10 and new 20 with both asked for,
                // is listed under key 10 and key 20 with the same array.
                result.computeIfAbsent(id, k -> new CheckAccountReferenceResult()).getOldNewPairs().add(pair);
            }
        }
    }

    /**
     * 按修改后的科目，对照行中目标科目的币种核算范围是否不再包含源科目的范围
     */
    public static boolean checkCurrency(Map<Long, CheckAccountReferenceResult> refs, DynamicObject account) {
        long accountId = account.getLong("id");
        for (CheckAccountReferenceResult ref : refs.values()) {
            for (long[] pair : ref.getOldNewPairs()) {
                // The account being edited is used as passed rather than reloaded, so the check
                // sees its unsaved changes; other accounts come from the cache.
                DynamicObject source = pair[0] == accountId ? account : load(pair[0]);
                DynamicObject target = pair[1] == accountId ? account : load(pair[1]);
                // A pair with a side that cannot be loaded is skipped; the first pair the checker
                // flags ends the loop with true.
                if (source != null && target != null && AccountVersionControlChecker.accountCurrencyControlCheck(source, target)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static DynamicObject load(long id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, "bd_accountview");
    }
}
