/*
 * Checks whether accounts have business data by probing voucher entries, balances and initial
 * balances in turn, stopping at the first hit. The public methods either pass account ids straight
 * through or widen one account to every version sharing its master. They either take the org set
 * as given or expand one org through BDUtil.getAllChildrenOrgIds, and all end in the private
 * exists.
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 科目是否有业务发生：凭证（gl_voucher 分录）、余额（gl_balance）、初始化余额（gl_initbalance）中用到该科目
 */
public class BizHappenUtils {

    /** 业务实体及其科目字段 */
    public static final String[][] BIZ_ENTITIES = {{"gl_voucher", "entries.account"}, {"gl_balance", "account"},
            {"gl_initbalance", "account"}};

    /**
     * 这些科目在这些组织（为空时不限组织）、从该日期所属期间起（为空时不限期间）有业务
     */
    private static boolean exists(Collection<Long> accountIds, Collection<Long> orgIds, Date from) {
        // No ids means no query at all.
        if (accountIds.isEmpty()) {
            return false;
        }
        for (String[] biz : BIZ_ENTITIES) {
            List<QFilter> filters = new ArrayList<>(3);
            filters.add(new QFilter(biz[1], "in", accountIds));
            // An empty org set adds no org filter, so it matches every org.
            if (!orgIds.isEmpty()) {
                filters.add(new QFilter("org", "in", orgIds));
            }
            if (from != null) {
                // Matches periods ending on or after the date, that is, the period containing it
                // and all later ones.
                filters.add(new QFilter("period.enddate", ">=", from));
            }
            if (QueryServiceHelper.exists(biz[0], filters.toArray(new QFilter[0]))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 与该科目同主版本的所有版本
     */
    private static List<Long> versions(long accountId) {
        List<Long> ids = new ArrayList<>();
        for (Object id : QueryServiceHelper.queryPrimaryKeys("bd_accountview",
                new QFilter("masterid", "in", masterIds(accountId)).toArray(), null, -1)) {
            ids.add((Long) id);
        }
        return ids;
    }

    /**
     * Returns the given id plus the masterid stored on its row. For account 5 with masterid 3 this
     * is [5, 3], and versions then fetches every bd_accountview id whose masterid is 5 or 3.
     */
    private static List<Long> masterIds(long accountId) {
        List<Long> ids = new ArrayList<>(2);
        ids.add(accountId);
        QueryServiceHelper.query("bd_accountview", "masterid", new QFilter("id", "=", accountId).toArray())
                .forEach(row -> ids.add(row.getLong("masterid")));
        return ids;
    }

    /**
     * 该主版本科目在组织及其下级组织、从该日期所属期间起（为空时不限）有业务
     */
    public static boolean existsOnOrgDomain(long masterId, long orgId, Date from) {
        // The master id goes through versions like an account id. Because masterIds includes the
        // id itself, rows whose masterid equals it are found.
        return exists(versions(masterId), BDUtil.getAllChildrenOrgIds(orgId, true), from);
    }

    /**
     * 该科目在这些组织（为空时不限组织）有业务
     */
    public static boolean exist(long accountId, Set<Long> orgIds) {
        return exists(Collections.singleton(accountId), orgIds, null);
    }

    public static boolean batchExist(Set<Long> accountIds, Set<Long> orgIds) {
        return exists(accountIds, orgIds, null);
    }

    public static boolean batchExistsOnOrgDomain(Set<Long> accountIds, long orgId) {
        return exists(accountIds, BDUtil.getAllChildrenOrgIds(orgId, true), null);
    }

    /**
     * 该科目（各版本）在这些组织（为空时不限组织）、从该日期所属期间起（为空时不限）有业务
     */
    public static boolean existOnLaterPeriods(long accountId, Set<Long> orgIds, Date from) {
        return exists(versions(accountId), orgIds, from);
    }
}
