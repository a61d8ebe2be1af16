/*
 * Reads and writes account version data in bd_accountview and in the exclusion table
 * t_bd_accountexc and the use registration table t_bd_accountusereg. A version counts as latest
 * when its enddate equals getEndDate, and most queries filter on that. Dates are compared by whole
 * days. Callers build rows with getExcParams and getUseregParams and pass them to doAssign or
 * refreshBaseDataUseRange. These replace the stored rows for each account and org, and the second
 * then refreshes the use range of the orgs involved.
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 科目版本：版本日期、个性化与分配记录（t_bd_accountusereg 使用登记、t_bd_accountexc 排除）
 */
public class AccountVersionUtil {

    private static final DBRoute ROUTE = DBRoute.of("fi");

    /**
     * 共享的管控策略
     */
    public static final Set<String> CTRL_SHARE_STRATEGY = Set.of("5", "6");

    /**
     * 最新版本的结束日期
     */
    public static Date getEndDate() {
        return date(2999, 12, 31);
    }

    /**
     * 初始版本的开始日期
     */
    public static Date getInitBeginDate() {
        return date(1900, 1, 1);
    }

    /**
     * Builds midnight of the given day in the default time zone. clear() zeroes the time fields,
     * and the month is lowered by one because Calendar months start at 0, so month 12 sets field
     * value 11.
     */
    private static Date date(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day);
        return c.getTime();
    }

    /**
     * Drops the time of day by rebuilding the date from its year, month and day.
     */
    private static Date day(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return date(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * 按日比较：-1 早于，0 同日，1 晚于；有一个为空时为 0
     */
    public static int compareDate(Date a, Date b) {
        if (a == null || b == null) {
            return 0;
        }
        // Both sides are cut to midnight first, and signum maps compareTo to -1, 0 or 1; e.g.
        // 09:00 and 17:30 on the same day give 0.
        return Integer.signum(day(a).compareTo(day(b)));
    }

    public static boolean isShareCtrlStrategy(DynamicObject account) {
        String ctrlstrategy = account.getString("ctrlstrategy");
        return "5".equals(ctrlstrategy) || "6".equals(ctrlstrategy);
    }

    /**
     * 版本化时在明细科目下新增科目
     */
    public static boolean isVersionAddLeaf(boolean isVersioning, DynamicObject account) {
        // All of these must hold: the save is versioning, the account is new rather than loaded
        // from the database, and its parent exists and is a leaf.
        DynamicObject parent = account.getDynamicObject("parent");
        return isVersioning && !account.getDataEntityState().getFromDatabase() && parent != null
                && parent.getBoolean("isleaf");
    }

    public static boolean isNameChanged(DynamicObject account, DynamicObject dbAccount) {
        return dbAccount != null && !Objects.equals(account.getString("name"), dbAccount.getString("name"));
    }

    /**
     * 本组织已有该科目的其他版本
     */
    public static boolean isAccountVersionalized(DynamicObject acctInDB) {
        // Another row with the same masterid and createorg but a different id means this org holds
        // more than one version.
        return QueryServiceHelper.exists("bd_accountview", new QFilter[] {
                new QFilter("masterid", "=", acctInDB.getLong("masterid")),
                new QFilter("createorg", "=", acctInDB.getLong("createorg_id")),
                new QFilter("id", "!=", acctInDB.getLong("id"))});
    }

    /**
     * 科目表、编码相同，由该组织创建的最新科目存在
     */
    public static boolean isCreatedByCurrOrg(DynamicObject account, long tableId, long useorgId) {
        // useorgId is matched against createorg, and only a latest version counts.
        return QueryServiceHelper.exists("bd_accountview", new QFilter[] {
                new QFilter("accounttable", "=", tableId), new QFilter("number", "=", account.getString("number")),
                new QFilter("createorg", "=", useorgId), new QFilter("enddate", "=", getEndDate())});
    }

    /**
     * 科目被这些组织（为空时任一组织）个性化过：有排除记录
     */
    public static boolean isAccountCustomizedByOrgs(long accountId, Collection<Long> orgIds) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fuseorgid from t_bd_accountexc where fdataid = ?", accountId);
        // With an empty orgIds no in-clause is added, so any exclusion row for the account gives
        // true; rs.next() is true as soon as one row is returned.
        if (!orgIds.isEmpty()) {
            sql.appendIn("and fuseorgid", new ArrayList<>(orgIds));
        }
        return DB.query(ROUTE, sql, rs -> rs.next());
    }

    /**
     * 科目是最新版本；orgId 不为 0 时还须为该组织可用
     */
    public static boolean isLatestAccount(DynamicObject account, long orgId) {
        // When orgId is 0, no query runs and the in-memory enddate is compared by day. A null
        // enddate also gives 0 here and so counts as latest.
        if (orgId == 0) {
            return compareDate(account.getDate("enddate"), getEndDate()) == 0;
        }
        // For any other orgId the stored row must be latest and pass the org's base-data filter;
        // the in-memory enddate is not used.
        return QueryServiceHelper.exists("bd_accountview", new QFilter[] {new QFilter("id", "=", account.getLong("id")),
                new QFilter("enddate", "=", getEndDate()), AccountUtils.getBaseDataFilter(orgId)});
    }

    /**
     * 这些组织可用、满足条件的科目；latestOnly 时只取最新版本
     */
    public static Set<Long> queryAllAccIdsByUseOrgs(Collection<Long> useOrgIds, boolean latestOnly, QFilter accFilter) {
        Set<Long> ids = new HashSet<>();
        // Runs one query per org, and all results go into one set, so an account usable by several
        // orgs appears once. An empty useOrgIds gives an empty set.
        for (Long orgId : useOrgIds) {
            List<QFilter> filters = new ArrayList<>();
            filters.add(accFilter);
            filters.add(AccountUtils.getBaseDataFilter(orgId));
            if (latestOnly) {
                filters.add(new QFilter("enddate", "=", getEndDate()));
            }
            for (Object id : QueryServiceHelper.queryPrimaryKeys("bd_accountview", filters.toArray(new QFilter[0]), null, -1)) {
                ids.add((Long) id);
            }
        }
        return ids;
    }

    /**
     * 科目（同科目表、同创建组织的最新版本）的所有下级科目
     */
    public static List<Long> getAllSubAccts(Object pk) {
        DynamicObject account = QueryServiceHelper.queryOne("bd_accountview", "accounttable,createorg,longnumber",
                new QFilter("id", "=", pk).toArray());
        List<Long> ids = new ArrayList<>();
        // If no stored row is found for pk, the list is empty.
        if (account != null) {
            // Matches long numbers that start with this one followed by the escaped underscore
            // separator, so every descendant level is found, latest versions only. E.g. 1001 finds
            // 1001_01 and 1001_01_02 but not 10010.
            for (Object id : QueryServiceHelper.queryPrimaryKeys("bd_accountview", new QFilter[] {
                    new QFilter("accounttable", "=", account.getLong("accounttable")),
                    new QFilter("createorg", "=", account.getLong("createorg")),
                    QFilter.like("longnumber", account.getString("longnumber") + "\\_%"),
                    new QFilter("enddate", "=", getEndDate())}, null, -1)) {
                ids.add((Long) id);
            }
        }
        return ids;
    }

    /**
     * 上级科目（同科目表，长编码去掉末级）：versionDate 为空时取最新版本，否则取该日生效的版本；inOrgRange 时须为该组织可用。
     * 含 id、number、enable
     */
    public static DynamicObject getParentAcct(DynamicObject account, long useOrgId, Optional<Date> versionDate,
            boolean inOrgRange) {
        String longNumber = account.getString("longnumber");
        // The parent long number is everything before the last underscore, e.g. 1001_01_02 gives
        // 1001_01. A null long number, or one with no underscore, returns null without a query.
        int index = longNumber == null ? -1 : longNumber.lastIndexOf('_');
        if (index < 0) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>(5);
        filters.add(new QFilter("accounttable", "=", account.getLong("accounttable_id")));
        filters.add(new QFilter("longnumber", "=", longNumber.substring(0, index)));
        // A given date selects the version with startdate <= date < enddate, so a version that
        // ends on that very day is not chosen.
        if (versionDate.isPresent()) {
            filters.add(new QFilter("startdate", "<=", versionDate.get()));
            filters.add(new QFilter("enddate", ">", versionDate.get()));
        } else {
            filters.add(new QFilter("enddate", "=", getEndDate()));
        }
        if (inOrgRange) {
            filters.add(AccountUtils.getBaseDataFilter(useOrgId));
        }
        return QueryServiceHelper.queryOne("bd_accountview", "id,number,enable", filters.toArray(new QFilter[0]));
    }

    /**
     * 个性化过该科目（有排除记录）的下级组织：名称(编码)
     */
    public static Set<String> getCustomizedOrgInfos(long accountId, Object unused) {
        // Collects every org that has an exclusion row for the account; the account's creating org
        // is then removed.
        Set<Long> orgIds = DB.query(ROUTE, new SqlBuilder().append("select fuseorgid from t_bd_accountexc where fdataid = ?",
                accountId), rs -> {
                    Set<Long> ids = new HashSet<>();
                    while (rs.next()) {
                        ids.add(rs.getLong("fuseorgid"));
                    }
                    return ids;
                });
        QueryServiceHelper.query("bd_accountview", "createorg", new QFilter("id", "=", accountId).toArray())
                .forEach(row -> orgIds.remove(row.getLong("createorg")));
        Set<String> infos = new LinkedHashSet<>();
        if (!orgIds.isEmpty()) {
            // Names are read sorted by org number and kept in that order as name(number). Without
            // exclusion rows the set is empty.
            QueryServiceHelper.query("bos_org", "name,number", new QFilter("id", "in", orgIds).toArray(), "number")
                    .forEach(org -> infos.add(org.getString("name") + "(" + org.getString("number") + ")"));
        }
        return infos;
    }

    /**
     * 科目是其主版本（同编码）在该组织最早的版本
     */
    public static boolean isAccountInitVersion(DynamicObject account, long orgId) {
        // True when no version with the same masterid and number, created by orgId, starts
        // earlier; a version starting on the same day does not count as earlier.
        return !QueryServiceHelper.exists("bd_accountview", new QFilter[] {
                new QFilter("masterid", "=", account.getLong("masterid")), new QFilter("number", "=", account.getString("number")),
                new QFilter("createorg", "=", orgId), new QFilter("startdate", "<", account.getDate("startdate"))});
    }

    /**
     * 上一个版本：同主版本、同编码，结束于该版本的开始日期；本组织的优先，其次由近及远的上级组织
     */
    public static Optional<DynamicObject> findPreviousAccountVersion(DynamicObject account, long orgId) {
        // orgId comes first, then its superiors in the order getAllSuperiorOrgIds returns them. A
        // previous version is one whose enddate equals this version's startdate.
        List<Long> orgIds = BDUtil.getAllSuperiorOrgIds(orgId, true);
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_accountview", "id,createorg", new QFilter[] {
                new QFilter("masterid", "=", account.getLong("masterid")), new QFilter("number", "=", account.getString("number")),
                new QFilter("enddate", "=", account.getDate("startdate")), new QFilter("createorg", "in", orgIds)});
        // Looping over orgs on the outside means the first org in the list that has a match wins.
        // That match is loaded in full; if no org has one, the result is empty.
        for (Long org : orgIds) {
            for (DynamicObject row : rows) {
                if (row.getLong("createorg") == org) {
                    return Optional.of(BusinessDataServiceHelper.loadSingle(row.getLong("id"), "bd_accountview"));
                }
            }
        }
        return Optional.empty();
    }

    /**
     * 科目在该组织创建的所有版本（同主版本、同编码），按开始日期升序
     */
    public static DynamicObjectCollection listAccountFullVersion(long accountId, long masterId, String number, long orgId,
            String selectFields) {
        // Sorted by startdate ascending, so the first row is the earliest version of this number
        // in that org.
        return QueryServiceHelper.query(AccountVersionUtil.class.getName(), "bd_accountview", selectFields, new QFilter[] {
                new QFilter("masterid", "=", masterId), new QFilter("number", "=", number),
                new QFilter("createorg", "=", orgId)}, "startdate");
    }

    /**
     * 版本化过的上级科目（该组织有同编码、结束于其开始日期的科目） -> 其下级科目
     */
    public static Map<Long, Set<Long>> filterAccountsNoChildVersioning(Set<Long> parentIds, long orgId) {
        Map<Long, Set<Long>> result = new HashMap<>();
        if (parentIds.isEmpty()) {
            return result;
        }
        for (DynamicObject parent : QueryServiceHelper.query("bd_accountview", "id,number,accounttable,startdate",
                new QFilter("id", "in", parentIds).toArray())) {
            // A parent qualifies when orgId created an account with the same number and table that
            // ends on the parent's startdate. Its children are then every row whose parent is this
            // id, with no org or date filter. Empty input returns an empty map without a query.
            if (QueryServiceHelper.exists("bd_accountview", new QFilter[] {new QFilter("number", "=", parent.getString("number")),
                    new QFilter("accounttable", "=", parent.getLong("accounttable")), new QFilter("createorg", "=", orgId),
                    new QFilter("enddate", "=", parent.getDate("startdate"))})) {
                Set<Long> subIds = new HashSet<>();
                QueryServiceHelper.queryPrimaryKeys("bd_accountview", new QFilter("parent", "=", parent.getLong("id")).toArray(),
                        null, -1).forEach(id -> subIds.add((Long) id));
                result.put(parent.getLong("id"), subIds);
            }
        }
        return result;
    }

    /**
     * 上级科目 -> 其版本化时新增的下级科目（该组织的下级科目，其主版本是上级科目同编码的前一版本）
     */
    public static Map<Long, Set<Long>> filterAccountsWithBalanceDown(Set<Long> parentIds, long orgId) {
        Map<Long, Set<Long>> result = new HashMap<>();
        if (parentIds.isEmpty()) {
            return result;
        }
        DynamicObjectCollection subs = QueryServiceHelper.query("bd_accountview", "id,parent,masterid,parent.number pnumber",
                new QFilter[] {new QFilter("parent", "in", parentIds), new QFilter("createorg", "=", orgId)});
        Set<Long> masterIds = new HashSet<>();
        subs.forEach(sub -> masterIds.add(sub.getLong("masterid")));
        Map<Long, String> masterNumbers = new HashMap<>();
        QueryServiceHelper.query("bd_accountview", "id,number", new QFilter("id", "in", masterIds).toArray())
                .forEach(master -> masterNumbers.put(master.getLong("id"), master.getString("number")));
        for (DynamicObject sub : subs) {
            // A child is kept when it is not its own master and its master's number equals the
            // parent's number. E.g. parent 1001 with child X, whose masterid points to a row
            // numbered 1001, puts X under that parent.
            if (sub.getLong("id") != sub.getLong("masterid")
                    && Objects.equals(masterNumbers.get(sub.getLong("masterid")), sub.getString("pnumber"))) {
                result.computeIfAbsent(sub.getLong("parent"), k -> new HashSet<>()).add(sub.getLong("id"));
            }
        }
        return result;
    }

    /**
     * 该组织的科目是上级组织同主版本、同编码科目的个性化数据
     */
    public static boolean personalize(long useOrgId, long masterId, long accountId, String number) {
        // Superiors exclude the org itself; when it has none, the result is false without a query.
        List<Long> superiorOrgIds = BDUtil.getAllSuperiorOrgIds(useOrgId, false);
        return !superiorOrgIds.isEmpty() && QueryServiceHelper.exists("bd_accountview", new QFilter[] {
                new QFilter("masterid", "=", masterId), new QFilter("number", "=", number),
                new QFilter("createorg", "in", superiorOrgIds), new QFilter("id", "!=", accountId)});
    }

    public static String getRefServiceKey(long orgId, long tableId, Date date) {
        // E.g. org 1, table 2 and a null date give 1_2_; a date adds its epoch milliseconds
        // instead.
        return orgId + "_" + tableId + "_" + (date == null ? "" : date.getTime());
    }

    public static String getIds(Collection<Long> ids) {
        // E.g. [3, 5] gives 3,5; an empty collection gives an empty string.
        return ids.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    /**
     * 科目的使用登记中的组织
     */
    public static Set<Long> getAssignAcctUseOrgId(Long accountId) {
        return DB.query(ROUTE, new SqlBuilder().append("select fuseorgid from t_bd_accountusereg where fdataid = ?",
                accountId), rs -> {
                    Set<Long> orgIds = new HashSet<>();
                    while (rs.next()) {
                        orgIds.add(rs.getLong("fuseorgid"));
                    }
                    return orgIds;
                });
    }

    /**
     * 这些组织中登记使用该科目的组织 -> 该科目
     */
    public static Map<Long, Long> getAssignAcctUseOrgId(long accountId, Set<Long> orgIds) {
        Map<Long, Long> result = new HashMap<>();
        // Every registered org that is also in orgIds maps to the same accountId; all other
        // registered orgs are dropped.
        for (Long orgId : getAssignAcctUseOrgId(accountId)) {
            if (orgIds.contains(orgId)) {
                result.put(orgId, accountId);
            }
        }
        return result;
    }

    /**
     * 使用登记行：创建组织、科目、使用组织、分配组织、管控策略、是否分配、序号；selfOnly 时只登记创建组织
     */
    public static List<Object[]> getUseregParams(Object unused, Map<Long, Long> orgToAccount, long accountId,
            long createOrgId, String ctrlstrategy, boolean selfOnly) {
        List<Object[]> rows = new ArrayList<>();
        // Only the keys of orgToAccount are read, and every row uses accountId. With selfOnly,
        // only the creating org's row is made, or none if it is not a key.
        for (Long orgId : orgToAccount.keySet()) {
            if (!selfOnly || orgId == createOrgId) {
                // The values follow doAssign's registration column list. fisassign is 0 for the
                // creating org and 1 for any other, and fseq is 0.
                rows.add(new Object[] {createOrgId, accountId, orgId, createOrgId, ctrlstrategy,
                        orgId == createOrgId ? "0" : "1", 0});
            }
        }
        return rows;
    }

    /**
     * 排除行：科目、其创建组织、不再使用它的组织
     */
    public static List<Object[]> getExcParams(Object unused, Set<Long> orgIds, long accountId, Long createOrgId) {
        List<Object[]> rows = new ArrayList<>();
        for (Long orgId : orgIds) {
            // The values follow the order fdataid, fcreateorgid, fuseorgid used by doAssign.
            rows.add(new Object[] {accountId, createOrgId, orgId});
        }
        return rows;
    }

    /**
     * 写入排除和使用登记（同一科目、组织的旧行先删除）
     */
    public static void doAssign(List<Object[]> excParams, List<Object[]> useRegParams) {
        // Exclusion rows use column 0 as the account and registration rows use column 1, because
        // fdataid sits at a different place in each layout. Both use column 2 as the use org.
        write("t_bd_accountexc", "fdataid, fcreateorgid, fuseorgid", 0, excParams);
        write("t_bd_accountusereg", "fcreateorgid, fdataid, fuseorgid, fassignorgid, fctrlstrategy, fisassign, fseq", 1,
                useRegParams);
    }

    /** 每个科目（行的 dataIndex 列）、组织（第 3 列）只留一行 */
    private static void write(String table, String columns, int dataIndex, List<Object[]> rows) {
        Map<String, Object[]> byKey = new LinkedHashMap<>();
        List<Object[]> keys = new ArrayList<>();
        for (Object[] row : rows) {
            // Rows are grouped by account and org. A later duplicate replaces the stored row but
            // keeps the first row's place, and each group adds one delete key. E.g. two rows for
            // account 7, org 9 give one delete and one insert.
            if (byKey.put(row[dataIndex] + "_" + row[2], row) == null) {
                keys.add(new Object[] {row[dataIndex], row[2]});
            }
        }
        // Deleting first turns the insert into a replacement for each account and org pair; rows
        // for other orgs are left as they are.
        DB.executeBatch(ROUTE, "delete from " + table + " where fdataid = ? and fuseorgid = ?", keys);
        // There is one placeholder per comma-separated column: three for the exclusion list and
        // seven for the registration list.
        DB.executeBatch(ROUTE, "insert into " + table + " (" + columns + ") values ("
                + String.join(", ", Collections.nCopies(columns.split(",").length, "?")) + ")", new ArrayList<>(byKey.values()));
    }

    /**
     * 写入排除和使用登记，并刷新所涉组织的使用范围
     */
    public static void refreshBaseDataUseRange(List<Object[]> excRegs, List<Object[]> useRegs) {
        // Rows are written before the refresh, so the new range reflects them. Index 2 is the use
        // org in both layouts and must hold a Long.
        doAssign(excRegs, useRegs);
        Set<Long> orgIds = new HashSet<>();
        excRegs.forEach(row -> orgIds.add((Long) row[2]));
        useRegs.forEach(row -> orgIds.add((Long) row[2]));
        refresh(orgIds);
    }

    /**
     * 共享科目：刷新行中组织（新科目、原科目、组织集合）的使用范围
     */
    @SuppressWarnings("unchecked")
    public static void refreshBaseDataUseRange(List<Object[]> shareRows) {
        Set<Long> orgIds = new HashSet<>();
        // In these rows index 2 is itself a collection of org ids, and all of them are merged into
        // one set.
        shareRows.forEach(row -> orgIds.addAll((Collection<Long>) row[2]));
        refresh(orgIds);
    }

    private static void refresh(Set<Long> orgIds) {
        // No refresh runs when there are no orgs.
        if (!orgIds.isEmpty()) {
            BaseDataServiceHelper.refreshBaseDataUseRange("bd_accountview", new ArrayList<>(orgIds));
        }
    }

    /**
     * 保存后是否逐个组织重建使用范围（系统属性 fi.bd.account.rebuilduserange）
     */
    public static boolean isRebuildDataUseRangeSystemProperty() {
        // True only when the JVM system property equals true, ignoring case; a missing property or
        // any other value gives false.
        return Boolean.getBoolean("fi.bd.account.rebuilduserange");
    }

    /**
     * 重建这些组织（withChildren 时连同其下级组织）存下的科目使用范围
     */
    public static void clearBaseDataCache(boolean withChildren, Set<Long> orgIds) {
        // The set is copied, so the caller's set is not changed. Child orgs are added without
        // their parents, which are already in the copy.
        Set<Long> all = new HashSet<>(orgIds);
        if (withChildren) {
            orgIds.forEach(orgId -> all.addAll(BDUtil.listAllChildOrgs(orgId, false)));
        }
        refresh(all);
    }

    /**
     * 组织的下级组织中使用该科目的组织；共享策略时为全部下级组织
     */
    public static List<Object> getObjAssignSubOrgIds(Object pk, long useorgId, String ctrlstrategy,
            boolean useorgIsCreator, boolean unused) {
        // Children do not include useorgId itself. For strategies other than 5 and 6, only
        // children registered in t_bd_accountusereg for pk are kept, and pk must be a Long.
        Set<Long> subOrgIds = BDUtil.listAllChildOrgs(useorgId, false);
        if (!"5".equals(ctrlstrategy) && !"6".equals(ctrlstrategy)) {
            subOrgIds.retainAll(getAssignAcctUseOrgId((Long) pk));
        }
        return new ArrayList<>(subOrgIds);
    }
}
