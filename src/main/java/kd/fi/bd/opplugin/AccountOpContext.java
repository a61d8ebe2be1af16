/*
 * Holds the per-thread working state for one save of bd_accountview account records.
 * init(dataEntities, option) puts a fresh context in a thread-local and preloads, in a fixed
 * order, what later steps read: account types, disabled orgs, same-number accounts in child orgs,
 * stored copies, reference-enablement flags, existing numbers, parent accounts and same-name
 * accounts in ancestor orgs. Callers then fetch the instance with getContext and use
 * getCustAccount, getVersAccount and custVersAccount to clone a parent into the operating org or
 * split it into dated versions. Results go to instance maps, and old-to-new id pairs go to
 * reference service params. Three further thread-locals are created lazily, and init does not
 * reset them, so they build up across inits on the same thread.
 */
package kd.fi.bd.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountRef;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ThreadLocals;
import kd.fi.bd.accounttableref.AccountTableRefServiceParam;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BatchProcessUtil;
import kd.fi.bd.util.BizHappenUtils;
import kd.fi.bd.util.ContextUtil;

/**
 * Instance fields hold state for one init call. The static thread-locals hold caches shared by
 * every context created on the same thread.
 */
public class AccountOpContext {

    /**
     * Holds the context that init or setContext last installed on this thread. getContext reads
     * it.
     */
    private static final ThreadLocal<AccountOpContext> context = ThreadLocals.create();

    /**
     * Maps a use org id to the ids of all its ancestor orgs. getAllParentOrgIds fills it, and it
     * lives for the whole thread.
     */
    private static final ThreadLocal<Map<Long, Set<Long>>> parentOrgThl = ThreadLocals.create();

    /**
     * Maps table id, then create org id, to the set of account numbers visible to that org in that
     * table. initAccountNumberList loads it and getAccountNumbers reads it.
     */
    private static final ThreadLocal<Map<Long, Map<Long, Set<String>>>> numberMapInDBThl = ThreadLocals.create();

    /**
     * Ids of batch accounts that were not loaded from the database. initAddNewAccount records
     * them, skipping zero ids.
     */
    private static final ThreadLocal<Set<Long>> addNewAccountThl = ThreadLocals.create();

    /**
     * Maps the original id of a parent that was cloned into another org to that parent's own
     * create org id.
     */
    private Map<Long, Long> accCreateOrgIds = new HashMap<>();

    /**
     * Maps an original parent id to its clone for the operating org. An entry here makes
     * getCustAccount and custVersAccount return early for that parent, so each parent is cloned at
     * most once per context.
     */
    private Map<Long, DynamicObject> custAccounts = new HashMap<>();

    /**
     * Maps an original account id to the new dated version that versAccount built from it.
     */
    private Map<Long, DynamicObject> versAccounts = new HashMap<>();

    /**
     * Parents owned by the operating org that are changed in place rather than cloned.
     */
    private List<DynamicObject> updLeafAccounts = new ArrayList<>();

    private List<DynamicObject> updFullNameAccounts = new ArrayList<>();

    /**
     * Parent accounts of the batch, loaded by primary key in initParentAccount.
     */
    private Map<Object, DynamicObject> parentAccounts = new HashMap<>();

    /**
     * Maps a parent id to the start date of the batch entity that references it. If several
     * entities share a parent, the last one processed wins.
     */
    private Map<Object, Date> parentIdDates = new HashMap<>();

    /**
     * Keyed by AccountVersionUtil.getRefServiceKey(org, table, date). Each param collects new/old
     * account id pairs for that key.
     */
    private Map<String, AccountTableRefServiceParam> refServiceParamMap = new HashMap<>();

    /**
     * Maps table id, then create org id, then account number, to the ancestor org ids that hold a
     * current account with the same number and name but a different masterid.
     */
    private Map<Long, Map<Long, Map<String, Set<Long>>>> atOrgAccounts = new HashMap<>();

    private Set<String> newLeafParentNum = new HashSet<>();

    private  Set<Long> clearCacheOrgs = new HashSet<>();

    public void setClearCacheOrgs(Set<Long> clearCacheOrgs) {
        this.clearCacheOrgs = clearCacheOrgs;
    }

    public Set<Long> getClearCacheOrgs() {
        return clearCacheOrgs;
    }

    public Set<String> getNewLeafParentNum() {
        return newLeafParentNum;
    }


    /**
     * Maps an org to its parent org, or 0 when none was found. initOrgRelated fills it.
     */
    private Map<Long, Long> orgPorgs = new HashMap<>();
    /**
     * Cache of org id to org number, used by getOrgNum and filled by the org queries.
     */
    private Map<Long, String> orgNums = new HashMap<>();
    /**
     * Cache of org id to the text "number name", joined with one space.
     */
    private Map<Long, String> orgIdNumNameMap = new HashMap<>();
    /**
     * For each use org, the masterids of parents that fail the own-master test in
     * initParentAccount, each flagged false.
     */
    private Map<Long, Map<Long, Boolean>> existSubOrgBizMasterAccounts = new HashMap<>();
    /**
     * For each use org, the masterids of parents created by that org whose id equals their
     * masterid, each flagged false.
     */
    private Map<Long, Map<Long, Boolean>> existAllBizMasterAccounts = new HashMap<>();
    /**
     * Maps each generated account id to the id of the account it was cloned or versioned from.
     */
    private Map<Long, Long> newAcctOldAcctId = new HashMap<>();
    private List<Object[]> excParams = new ArrayList<>();
    private List<Object[]> useRegParams = new ArrayList<>();
    private Set<Long> deletePids = new HashSet<>();
    private List<Object[]> selfDomParams = new ArrayList<>();
    /**
     * Maps a start date, then an account id, to whether the account table reference is enabled, as
     * reported by AccountRefUtils.
     */
    private Map<Date, Map<Long, Boolean>> dateAcctidEnables = new HashMap<>();
    /**
     * Maps the primary key of each entity loaded from the database to its stored copy. A key stays
     * mapped to null if the load did not return that row.
     */
    private Map<Object, DynamicObject> dbDyos = new HashMap<>();
    /**
     * Maps a stored account id to the org ids listed for it in t_bd_accountexc.
     */
    private Map<Long, Set<Long>> excAcctidOrgIds = new HashMap<>();
    /**
     * Maps an account table id to the ids of its bd_accounttype rows.
     */
    private Map<Long, Set<Long>> tableIdTypeIds = new HashMap<>();
    /**
     * Maps an account id to the ids of its direct children. initPidSubIds fills it.
     */
    private Map<Long, Set<Long>> pidSubIds = new HashMap<>();
    /**
     * Maps table, use org and number to child-org accounts with the same number plus direct
     * children in the org. Only rows whose end date is not before the edited account's end date
     * are kept.
     */
    private Map<Long, Map<Long, Map<String, Set<DynamicObject>>>> tableOrgSubAccts = new HashMap<>();
    /**
     * Maps table, parent org and number to the current versions of that number in the parent org.
     * initTableOrgPaccts loads it on demand.
     */
    private Map<Long, Map<Long, Map<String, Set<DynamicObject>>>> tableOrgPAccts = new HashMap<>();

    /**
     * Returns the context installed on the current thread by init or setContext.
     */
    static AccountOpContext getContext() {
        return context.get();
    }

    /**
     * Although this is an instance method, it writes the static thread-local, so any instance can
     * install any context for the thread.
     */
    protected void setContext(AccountOpContext ctx) {
        context.set(ctx);
    }

    /**
     * Installs an empty context without preloading and leaves the three cache thread-locals as
     * they are.
     */
    static void init() {
        AccountOpContext ctx = new AccountOpContext();
        context.set(ctx);
    }

    /**
     * Order matters here. initparams builds the sub-account slots it then fills. initAddNewAccount
     * must run before initParentAccountInfo, which reads addNewAccountThl without a null check.
     * initParentAccount must run before initParentAccountInfo, which reads parentAccounts.
     */
    static void init(ExtendedDataEntity[] dataEntities, OperateOption option) {
        AccountOpContext ctx = new AccountOpContext();
        context.set(ctx);
        initparams(ctx, dataEntities);
        initDbDyos(ctx, dataEntities);
        initTableRefEnabledParams(ctx, dataEntities);
        initAccountNumberList(dataEntities);
        initAddNewAccount(dataEntities);
        initParentAccount(ctx, dataEntities);
        initTableOrgAcctNumber(ctx, dataEntities);
        initParentAccountInfo(ctx, dataEntities);
    }

    Map<Long, DynamicObject> getCustAccountMap() {
        return this.custAccounts;
    }

    Map<Long, Long> getAccCreateOrgIds() {
        return accCreateOrgIds;
    }

    Map<Object, DynamicObject> getParentAccounts() {
        return parentAccounts;
    }

    Map<Object, DynamicObject> getDbDyos() {
        return dbDyos;
    }

    Map<Long, Long> getOrgPorgs() {
        return orgPorgs;
    }

    Map<Long, String> getOrgNums() {
        return orgNums;
    }

    Map<Long, String> getOrgIdNumNameMap() {
        return orgIdNumNameMap;
    }

    Map<Long, Set<Long>> getTableIdTypeIds() {
        return tableIdTypeIds;
    }

    Map<Long, Set<Long>> getPidSubIds() {
        return pidSubIds;
    }

    Map<String, AccountTableRefServiceParam> getRefServiceParam() {
        return refServiceParamMap;
    }

    Map<Long, Map<Long, Map<String, Set<DynamicObject>>>> getTableOrgSubAccts() {
        return tableOrgSubAccts;
    }

    Map<Long, Map<Long, Map<String, Set<DynamicObject>>>> getTableOrgPAccts() {
        return tableOrgPAccts;
    }

    public Map<Long, Map<Long, Map<String, Set<Long>>>> getAtOrgAccounts() {
        return atOrgAccounts;
    }

    public void setAtOrgAccounts(Map<Long, Map<Long, Map<String, Set<Long>>>> atOrgAccounts) {
        this.atOrgAccounts = atOrgAccounts;
    }

    protected Set<Long> getDeletePids() {
        return deletePids;
    }

    protected Map<Long, Set<Long>> getExcAcctidOrgIds() {
        return excAcctidOrgIds;
    }

    protected List<Object[]> getSelfDomParams() {
        return selfDomParams;
    }

    protected Map<Date, Map<Long, Boolean>> getDateAcctidEnables() {
        return dateAcctidEnables;
    }

    /**
     * Climbs the org structure one query per level until getParentOrgId returns 0. The org itself
     * is not included. Example: org 300 has parent 200, 200 has parent 100, and 100 has no
     * structure row, so the result is {200, 100}. The result is cached per thread by useOrgId.
     */
    Set<Long> getAllParentOrgIds(long useOrgId) {
        Map<Long, Set<Long>> orgSets = parentOrgThl.get();

        if (orgSets == null) {
            orgSets = new HashMap<>(3);
            parentOrgThl.set(orgSets);
        }
        // The loader only queries the database and never touches orgSets, so computeIfAbsent is
        // not modified while it runs.
        return orgSets.computeIfAbsent(useOrgId, s -> {
            Set<Long> orgIds = new HashSet<>(10);
            for (long parentId = getParentOrgId(useOrgId); parentId != 0; parentId = getParentOrgId(parentId)) {
                orgIds.add(parentId);
            }
            return orgIds;
        });
    }

    public Map<Object, Date> getParentIdDates() {
        return parentIdDates;
    }

    public void setParentIdDates(Map<Object, Date> parentIdDates) {
        this.parentIdDates = parentIdDates;
    }

    Map<Long, Long> getNewAcctOldAcctId() {
        return newAcctOldAcctId;
    }

    List<Object[]> getExcParams() {
        return excParams;
    }

    List<Object[]> getUseRegParams() {
        return useRegParams;
    }

    /**
     * This needs initAccountNumberList to have run on this thread. If the thread map or the table
     * is missing, the chained get throws NullPointerException. If only the org is missing, it
     * returns null.
     */
    Set<String> getAccountNumbers(long accountTableId, long orgId) {
        return numberMapInDBThl.get().get(accountTableId).get(orgId);
    }

    List<DynamicObject> getCustVersAccounts() {
        // Returns a new list with clones first, then versions. Changing the list does not change
        // the two maps.
        List<DynamicObject> accounts = new ArrayList<>(custAccounts.size() + versAccounts.size());
        accounts.addAll(custAccounts.values());
        accounts.addAll(versAccounts.values());
        return accounts;
    }

    /**********leaf has been edit scenes *********/
    protected List<DynamicObject> getUpdateAccounts() {
        // Returns a copy, so callers cannot add to or remove from updLeafAccounts through it.
        List<DynamicObject> accounts = new ArrayList<>(updLeafAccounts.size());
        accounts.addAll(updLeafAccounts);
        return accounts;
    }

    /**********full name has been edit scenes *********/
    protected List<DynamicObject> getUpdFullNameAccounts() {
        return updFullNameAccounts;
    }

    /**
     * Prepares the parent of an account being added under orgId. It returns null when account is
     * null or the parent was already cloned in this context, so callers must treat null as
     * "already handled". A parent created by another org is cloned into orgId with a new id. A
     * parent owned by orgId is used in place and queued in updLeafAccounts. Only clones go into
     * custAccounts, so the early return fires only for parents that were cloned before.
     */
    DynamicObject getCustAccount(DynamicObject account, long orgId, Date currDate, boolean isExistBiz,
                                 DynamicObject dbAccount) {
        if (account == null) {
            return null;
        }

        long pId = account.getLong("id");
        DynamicObject newParent = custAccounts.get(pId);

        if (newParent != null) {
            return null;
        }

        long createOrgId = account.getLong("createorg_id");

        // In the clone branch three maps are updated together: the original id keys custAccounts
        // and accCreateOrgIds, and the clone's new id points back to the original.
        if (createOrgId != orgId) {
            newParent = custAccount(account, orgId);
            custAccounts.put(pId, newParent);
            accCreateOrgIds.put(pId, createOrgId);
            newAcctOldAcctId.put(newParent.getLong("id"), pId);
        } else {
            newParent = account;
            updLeafAccounts.add(newParent);
        }

        // With business already present, the prepared parent is closed at currDate. Otherwise its
        // start and end dates are copied from the stored row when one is given, and left as they
        // are when dbAccount is null.
        if (isExistBiz) {
            // A currDate that formats as 1900-01-01 is rejected with KDBizException before any
            // date is written.
            if ("1900-01-01".equals(DateUtils.formatString(currDate, "yyyy-MM-dd"))) {
                throw new KDBizException("logic error, please contact developer to track.");
            }

            newParent.set("enddate", currDate);

        } else if (dbAccount != null) {
            newParent.set("enddate", dbAccount.get("enddate"));
            newParent.set("startdate", dbAccount.get("startdate"));
        }

        return newParent;
    }

    /**
     * Builds a new dated version of account for orgId and returns null if this account id was
     * already versioned. The passed object itself is changed: its createorg_id and org_id become
     * orgId, and versAccount sets its end date to currDate. The new version's id is registered
     * against oldAcctId in both the reference service param and newAcctOldAcctId.
     */
    DynamicObject getVersAccount(DynamicObject account, long orgId, Date currDate, long oldAcctId) {
        if (account == null) {
            return null;
        }

        long pId = account.getLong("id");
        DynamicObject newParent = versAccounts.get(pId);

        if (newParent != null) {
            return null;
        }

        account.set("createorg_id", orgId);
        account.set("org_id", orgId);
        newParent = versAccount(account, currDate);
        versAccounts.put(pId, newParent);
        prepareServiceParam(orgId, newParent.getLong("accounttable_id"), currDate,
                newParent.getLong("id"), oldAcctId);
        newAcctOldAcctId.put(newParent.getLong("id"), oldAcctId);
        return newParent;
    }

    /**
     * Makes account the parent of child inside orgId. First it picks a clone or the account
     * itself. Then it optionally splits off a new version dated currDate, marks the parent
     * non-leaf, and points child at it. Whichever object ends up as the parent is what the child's
     * parent_id receives.
     */
    void custVersAccount(DynamicObject account, long orgId, DynamicObject child, Date currDate,
                         boolean isVersionAddLeaf) {
        if (account == null) {
            return;
        }

        // The child first inherits the parent's start date. The early return for an already cloned
        // parent keeps that date.
        if (child != null) {
            child.set("startdate", account.get("startdate"));
        }

        long pId = account.getLong("id");
        DynamicObject newParent = custAccounts.get(pId);

        if (newParent != null) {
            return;
        }

        newParent = versAccounts.get(pId);
        // If the parent was already versioned in this context, the child starts at currDate
        // instead, matching the new version. Nothing else is redone.
        if (newParent != null) {
            if (child != null) {
                child.set("startdate", currDate);
            }
            return;
        }

        long createOrgId = account.getLong("createorg_id");

        if (createOrgId != orgId) {
            newParent = custAccount(account, orgId);
            newAcctOldAcctId.put(newParent.getLong("id"), pId);
            custAccounts.put(pId, newParent);
            accCreateOrgIds.put(pId, createOrgId);
        } else {
            newParent = account;

            // An in-place parent goes into updLeafAccounts only when a child is given and the
            // parent is still a leaf, since that is the case where its leaf flag changes.
            if (child != null && newParent.getBoolean("isleaf")) {
                updLeafAccounts.add(newParent);
            }
        }

        // A version is made when the caller asks for one, or when BizHappenUtils reports business
        // for the parent's masterid on this org. versAccount closes newParent at currDate, and the
        // copy starts there. When a child is given, the copy becomes its own master, and the child
        // keeps the original masterid and starts at currDate.
        if (isVersionAddLeaf || BizHappenUtils.existsOnOrgDomain(account.getLong("masterid"), orgId, null)) {
            newParent = versAccount(newParent, currDate);
            if (child != null) {
                newParent.set("masterid",
                        newParent.getLong("id"));
                child.set("masterid",
                        account.getLong("masterid"));
                child.set("startdate", currDate);
            }
            newAcctOldAcctId.put(newParent.getLong("id"), pId);
            versAccounts.put(pId, newParent);
        }

        // Raises the parent's orgcontrollevel to at least the child's level. Example: parent 1 and
        // child level 3 gives 3, while parent 4 stays 4.
        if (child != null && newParent.getInt("orgcontrollevel") < child.getInt("level")) {
            newParent.set("orgcontrollevel", child.getInt("level"));
        }

        newParent.set("isleaf", false);
        // Registers newParent's id against the original id. When the parent is used in place and
        // not versioned, both ids are equal.
        prepareServiceParam(orgId, newParent.getLong("accounttable_id"), currDate,
                newParent.getLong("id"), account.getLong("id"));

        if (child != null) {
            child.set("parent_id", newParent.get("id"));
        }
    }

    /**
     * Must run before getOrgPorgs or the org name caches are used for useorgId. Each call
     * re-queries numbers for every org collected so far.
     */
    protected static void initOrgRelated(AccountOpContext ctx, long useorgId) {
        initOrgPorgs(ctx, useorgId);
        initOrgNums(ctx);
    }

    private static void initOrgPorgs(AccountOpContext ctx, long useorgId) {

        Map<Long, Long> orgPorgs = ctx.getOrgPorgs();
        // 组织->父组织map
        Long porgId = orgPorgs.get(useorgId);
        // The parent is looked up only once per org. A missing parent is stored as 0.
        if (porgId == null) {
            porgId = ctx.getParentOrgId(useorgId);
            orgPorgs.put(useorgId, porgId);
        }
    }

    private static void initOrgNums(AccountOpContext ctx) {

        Map<Long, Long> orgPorgs = ctx.getOrgPorgs();
        // Collects both the child and parent ids, so a stored parent id of 0 is also sent in the
        // filter.
        Set<Long> ids = new HashSet<>(1000);
        // 组织->父组织 map
        if (!orgPorgs.isEmpty()) {
            ids.addAll(orgPorgs.keySet());
            ids.addAll(orgPorgs.values());

            // 存入组织id,组织number的map里
            try (DataSet dt = QueryServiceHelper.queryDataSet("initOrgNums", "bos_org", "id,number,name",
                    new QFilter("id", "in", ids).toArray(), null)) {
                for (Row row : dt) {
                    ctx.getOrgNums().put(row.getLong("id"), row.getString("number"));
                    // The name cache value is the org number and name joined by one space, for
                    // example "1001 Head Office".
                    ctx.getOrgIdNumNameMap().put(row.getLong("id"), row.getString("number") + " " + row.getString("name"));
                }
            }
        }
    }

    /**
     * 获取组织编码
     *
     * @param orgId 组织ID
     * @return 组织编码
     */
    protected String getOrgNum(long orgId) {
        // On a cache miss it runs one query for this org and fills both caches. It returns null
        // when no bos_org row matches, and that null is not cached, so the next call queries
        // again.
        String orgNum = getOrgNums().get(orgId);
        if (orgNum == null) {
            try (DataSet dt = QueryServiceHelper.queryDataSet("initOrgNums", "bos_org", "id,number,name",
                    new QFilter("id", "=", orgId).toArray(), null)) {
                for (Row row : dt) {
                    orgNum = row.getString("number");
                    getOrgNums().put(orgId, orgNum);
                    getOrgIdNumNameMap().put(row.getLong("id"), row.getString("number") + " " + row.getString("name"));
                }
            }

        }
        return orgNum;
    }

    protected String getOrgNumAndName(long orgId) {
        // Same lookup as getOrgNum but keyed on the "number name" cache. It also fills the number
        // cache, and returns null for an unknown org.
        String orgNumName = getOrgIdNumNameMap().get(orgId);
        if (orgNumName == null) {
            try (DataSet dt = QueryServiceHelper.queryDataSet("initOrgNums", "bos_org", "id,number,name",
                    new QFilter("id", "=", orgId).toArray(), null)) {
                for (Row row : dt) {
                    getOrgNums().put(orgId, row.getString("number"));
                    orgNumName = row.getString("number") + " " + row.getString("name");
                    getOrgIdNumNameMap().put(orgId, orgNumName);
                }
            }

        }
        return orgNumName;
    }


    /**
     * 初始化组织下父科目
     *
     * @param ctx          上下文
     * @param tableId      科目表ID
     * @param porgId       父组织ID
     * @param parentNumber 科目编号
     */

    protected static void initTableOrgPaccts(AccountOpContext ctx, long tableId, long porgId, String parentNumber) {

        // Builds the table and parent org levels on first use. The database is queried only on the
        // first request for a given number.
        Map<Long, Map<Long, Map<String, Set<DynamicObject>>>> tableOrgPAccts = ctx.getTableOrgPAccts();
        Map<Long, Map<String, Set<DynamicObject>>> orgPaccts = tableOrgPAccts.get(tableId);
        if (orgPaccts == null) {
            orgPaccts = new HashMap<>();
            tableOrgPAccts.put(tableId, orgPaccts);
        }
        Map<String, Set<DynamicObject>> allpaccts = orgPaccts.get(porgId);
        if (allpaccts == null) {
            allpaccts = new HashMap<>();
            orgPaccts.put(porgId, allpaccts);
        }

        Set<DynamicObject> paccts = allpaccts.get(parentNumber);
        if (paccts == null) {
            paccts = new HashSet<>();
            // A parent org id of 0 stores an empty set without querying. The empty set is still
            // cached, so later calls skip the lookup.
            if (porgId != 0L) {
                // Only versions whose end date equals AccountVersionUtil.getEndDate() are loaded,
                // which is the end date versAccount gives every new version.
                List<Object> ids = QueryServiceHelper.queryPrimaryKeys(
                        "bd_accountview",
                        new QFilter[]{AccountUtils.getBaseDataFilter(porgId),
                                new QFilter("accounttable", "=", tableId),
                                new QFilter("number", "=", parentNumber),
                                new QFilter("enddate", "=", AccountVersionUtil.getEndDate())},
                        null, -1);
                if (!ids.isEmpty()) {
                    DynamicObject[] dyos = BusinessDataServiceHelper.load(ids.toArray(),
                            EntityMetadataCache.getDataEntityType("bd_accountview"));

                    for (DynamicObject dyo : dyos) {
                        paccts.add(dyo);
                    }
                }
            }

            allpaccts.put(parentNumber, paccts);
        }
    }

    /**
     * 初始化子科目ID
     *
     * @param ctx          上下文
     * @param dataEntities 科目实体数组
     */
    protected static void initPidSubIds(AccountOpContext ctx, ExtendedDataEntity[] dataEntities) {

        // Seeds an empty child set for every entity id, including 0 for unsaved entities. Every
        // row returned below therefore has a parent already in the map, and get never returns
        // null.
        Map<Long, Set<Long>> pidSubids = ctx.getPidSubIds();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject obj = extendedDataEntity.getDataEntity();
            pidSubids.computeIfAbsent(obj.getLong("id"), k -> new HashSet<>());
        }

        if (!pidSubids.isEmpty()) {
            try (DataSet dt = QueryServiceHelper.queryDataSet("initPidSubIds", "bd_accountview", "id,parent",
                    new QFilter("parent", "in", pidSubids.keySet()).toArray(), null)) {
                for (Row row : dt) {
                    Set<Long> subIds = pidSubids.get(row.getLong("parent"));
                    subIds.add(row.getLong("id"));
                }
            }
        }
    }

    /**
     * Fills the account type, disabled org and sub-account maps. Every table in the batch gets an
     * account type slot. Only stored entities with a non-zero id get sub-account and disabled-org
     * slots, which keeps the SQL id list free of new accounts.
     */
    private static void initparams(AccountOpContext ctx, ExtendedDataEntity[] dataEntities) {

        Map<Long, Set<Long>> tableIdTypeIds = ctx.getTableIdTypeIds();
        Map<Long, Map<Long, Map<String, Set<DynamicObject>>>> tableOrgSubAccts = ctx.getTableOrgSubAccts();
        Map<Long, Map<Long, Map<String, Date>>> tableOrgSubAcctDates = new HashMap<>();
        Map<Long, Set<Long>> excAcctidOrgIds = ctx.getExcAcctidOrgIds();

        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject obj = entity.getDataEntity();

            long tableId = obj.getLong("accounttable_id");
            // 科目表类型
            tableIdTypeIds.computeIfAbsent(tableId, k -> new HashSet<>());

            long useOrgId = obj.getLong("useorg_id");
            if (obj.getDataEntityState().getFromDatabase() && obj.getLong("id") != 0) {
                // When two stored entities share a table, use org and number, the first one's end
                // date is used for both.
                tableOrgSubAccts.computeIfAbsent(tableId, k -> new HashMap<>())
                        .computeIfAbsent(useOrgId, k -> new HashMap<>())
                        .computeIfAbsent(obj.getString("number"), k -> new HashSet<>());
                // 科目结束日期
                tableOrgSubAcctDates.computeIfAbsent(tableId, k -> new HashMap<>())
                        .computeIfAbsent(useOrgId, k -> new HashMap<>())
                        .computeIfAbsent(obj.getString("number"), k -> obj.getDate("enddate"));
                excAcctidOrgIds.computeIfAbsent(obj.getLong("id"), k -> new HashSet<>());
            }
        }

        // 科目表类型
        if (!tableIdTypeIds.isEmpty()) {
            try (DataSet dt = QueryServiceHelper.queryDataSet("initparams", "bd_accounttype", "id,accounttableid",
                    new QFilter("accounttableid", "in", tableIdTypeIds.keySet()).toArray(), null)) {
                for (Row row : dt) {
                    tableIdTypeIds.get(row.getLong("accounttableid")).add(row.getLong("id"));
                }
            }
        }

        if (!excAcctidOrgIds.isEmpty()) {
            // 取得子科目的禁用组织
            final StringBuilder sqlstr = new StringBuilder().append("select fdataid,fuseorgid from ")
                    .append("t_bd_accountexc").append(" where fdataid in (")
                    .append(AccountVersionUtil.getIds(excAcctidOrgIds.keySet())).append(')');
            // The disabled-org rows are read with plain SQL on the gl route. Each fdataid comes
            // from the key set, so get never returns null.
            try (DataSet dt = DB.queryDataSet("initparams", DBRoute.of("gl"), sqlstr.toString())) {
                for (Row row : dt) {
                    excAcctidOrgIds.get(row.getLong("fdataid")).add(row.getLong("fuseorgid"));
                }
            }
        }
        for (Entry<Long, Map<Long, Map<String, Set<DynamicObject>>>> tableEntry : tableOrgSubAccts.entrySet()) {
            long tableId = tableEntry.getKey();
            Map<Long, Map<String, Set<DynamicObject>>> orgSubAccts = tableEntry.getValue();
            for (Entry<Long, Map<String, Set<DynamicObject>>> orgEntry : orgSubAccts.entrySet()) {
                Map<String, Set<DynamicObject>> allSubAccts = orgEntry.getValue();
                long orgId = orgEntry.getKey();
                // Both the date map and the sub-account map were filled in the same branch, so
                // this lookup finds the org. A stored entity is expected to have an end date,
                // because computeIfAbsent records no entry for a null value.
                Map<String, Date> allDates = tableOrgSubAcctDates.get(tableId).get(orgId);
                if (allSubAccts.isEmpty()) {
                    continue;
                }
                final String selectFields = "id,number,acnotice,ischangecurrency,bw,isqty,createorg.id createorg_id,enddate";
                // Child orgs are listed with BDUtil.listAllChildOrgs, and the query runs in
                // batches of org ids through BatchProcessUtil.
                Set<Long> allChildOrgs = BDUtil.listAllChildOrgs(orgId, false);
                // 下级组织中同编码的科目
                DynamicObjectCollection subAccts = BatchProcessUtil.batchQueryDynColl(allChildOrgs,
                        batchOrgs -> QueryServiceHelper.query("bd_accountview", selectFields,
                                new QFilter[]{new QFilter("accounttable", "=", tableId),
                                        new QFilter("createorg", "in", batchOrgs.toArray()),
                                        new QFilter("number", "in", allSubAccts.keySet())}));
                for (DynamicObject subAcct : subAccts) {
                    // 只保留结束日期不早于当前科目结束日期的科目
                    String number = subAcct.getString("number");
                    // Keeps a child-org account only if it ends no earlier than the edited
                    // account. Example: if the edited account ends at D, a copy ending before D is
                    // dropped, and one ending at D or later is kept.
                    if (allDates.get(number).compareTo(subAcct.getDate("enddate")) <= 0) {
                        allSubAccts.get(number).add(subAcct);
                    }

                }
                // 组织下，科目下直接子科目
                DynamicObjectCollection curOrgSubaccts = QueryServiceHelper.query("bd_accountview",
                        "id,number,parent.number,acnotice,ischangecurrency,bw,isqty,createorg.id createorg_id,enddate",
                        new QFilter[]{new QFilter("accounttable", "=", tableId),
                                AccountUtils.getBaseDataFilter(orgId),
                                new QFilter("parent.number", "in", allSubAccts.keySet())});
                for (DynamicObject subAcct : curOrgSubaccts) {
                    String pnumber = subAcct.getString("parent.number");
                    if (allDates.get(pnumber).compareTo(subAcct.getDate("enddate")) <= 0) {
                        allSubAccts.get(pnumber).add(subAcct);
                    }
                }
            }
        }
    }

    /**
     * Works in two phases: first it puts a null placeholder for each stored entity's key, then it
     * loads all of them in one call and replaces each placeholder with the loaded row.
     */
    private static void initDbDyos(AccountOpContext ctx, ExtendedDataEntity[] dataEntities) {

        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject obj = entity.getDataEntity();

            if (obj.getDataEntityState().getFromDatabase()) {
                ctx.getDbDyos().put(obj.getPkValue(), null);
            }
        }

        if (!ctx.getDbDyos().isEmpty()) {
            DynamicObject[] dyos = BusinessDataServiceHelper.load(ctx.getDbDyos().keySet().toArray(),
                    EntityMetadataCache.getDataEntityType("bd_accountview"));
            for (DynamicObject dyo : dyos) {
                ctx.getDbDyos().put(dyo.get("id"), dyo);
            }
        }
    }

    /**
     * Groups entity ids by entity start date and adds each parent id to its child's group, so a
     * parent is judged at the child's start date. AccountRefUtils is called once per distinct
     * start date. A null start date forms its own group.
     */
    private static void initTableRefEnabledParams(AccountOpContext ctx, ExtendedDataEntity[] dataEntities) {

        Map<Date, List<Long>> dateAcctIds = new HashMap<>();

        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject acct = entity.getDataEntity();
            Date startDate = acct.getDate("startdate");

            dateAcctIds.computeIfAbsent(startDate, k -> new ArrayList<>()).add(acct.getLong("id"));
            // 父科目同样按科目开始日期判断科目表引用是否启用
            DynamicObject parent = acct.getDynamicObject("parent");

            if (parent != null) {
                dateAcctIds.computeIfAbsent(startDate, k -> new ArrayList<>()).add(parent.getLong("id"));
            }
        }

        for (Entry<Date, List<Long>> dateAcctIdsEntry : dateAcctIds.entrySet()) {
            ctx.getDateAcctidEnables().put(dateAcctIdsEntry.getKey(),
                    AccountRefUtils.isAccountTableRefEnabled(dateAcctIdsEntry.getKey(), dateAcctIdsEntry.getValue()));
        }
    }

    private static void initAccountNumberList(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject acct = entity.getDataEntity();
            DynamicObject accttable = acct.getDynamicObject("accounttable");
            // Uses the loaded accounttable object when present and falls back to the raw
            // accounttable_id.
            long accttableid = accttable == null ? acct.getLong("accounttable_id")
                    : accttable.getLong("id");

            Map<Long, Map<Long, Set<String>>> numberMap = numberMapInDBThl.get();
            if (numberMap == null) {
                numberMap = new HashMap<>(1);
                numberMapInDBThl.set(numberMap);
            }
            Map<Long, Set<String>> numbers = numberMap.computeIfAbsent(accttableid, k -> new HashMap<>(1));
            long createorgid = acct.getLong("createorg_id");
            // Numbers are loaded once per table and create org for the whole thread. The base data
            // filter of the create org decides which accounts count, so numbers visible to that
            // org are included.
            if (numbers.get(createorgid) == null) {
                Set<String> numberList = new HashSet<>(100);
                QFilter qaccttable = new QFilter("accounttable", "=", accttableid);
                DynamicObjectCollection dbaccts = QueryServiceHelper.query("bd_accountview", "id,number",
                        new QFilter[]{qaccttable, AccountUtils.getBaseDataFilter(createorgid)});
                for (DynamicObject dbacct : dbaccts) {
                    numberList.add(dbacct.getString("number"));
                }
                numbers.put(createorgid, numberList);
            }
        }
    }

    private static void initAddNewAccount(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject acct = entity.getDataEntity();

            // Only entities not read from the database count as new. The set is created even when
            // the id is 0, so later readers find it non-null.
            if (!acct.getDataEntityState().getFromDatabase()) {
                Set<Long> accSet = addNewAccountThl.get();
                if (accSet == null) {
                    accSet = new HashSet<>(10);
                    addNewAccountThl.set(accSet);
                }

                if (acct.getLong("id") != 0) {
                    accSet.add(acct.getLong("id"));
                }
            }
        }
    }

    /**
     * Loads every parent of the batch in one call and sorts each parent's masterid into one of the
     * two flag maps for the child's use org.
     */
    private static void initParentAccount(AccountOpContext ctx, ExtendedDataEntity[] dataEntities) {

        Set<Long> parentIds = new HashSet<>();
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject acct = entity.getDataEntity();
            DynamicObject parent = acct.getDynamicObject("parent");
            if (parent != null) {
                long parentId = parent.getLong("id");
                parentIds.add(parentId);
                ctx.parentIdDates.put(parentId, acct.getDate("startdate"));
                // The own-master test: the parent was created by the child's use org, and its id
                // equals its masterid.
                if (parent.getLong("createorg_id") == acct.getLong("useorg_id")
                        && parent.getLong("id") == parent.getLong("masterid")) {
                    ctx.existAllBizMasterAccounts.computeIfAbsent(acct.getLong("useorg_id"), k -> new HashMap<>())
                            .put(parent.getLong("masterid"), false);
                } else {
                    ctx.existSubOrgBizMasterAccounts.computeIfAbsent(acct.getLong("useorg_id"), k -> new HashMap<>())
                            .put(parent.getLong("masterid"), false);
                }
            }
        }

        if (!parentIds.isEmpty()) {
            DynamicObject[] dyos = BusinessDataServiceHelper.load(parentIds.toArray(),
                    EntityMetadataCache.getDataEntityType("bd_accountview"));
            for (DynamicObject dyo : dyos) {
                ctx.parentAccounts.put(dyo.getPkValue(), dyo);
            }
        }
    }

    private static void initTableOrgAcctNumber(AccountOpContext ctx, ExtendedDataEntity[] dataEntities) {

        Map<Long, Map<Long, Map<String, DynamicObject>>> atOrgAccs = new HashMap<>();
        for (ExtendedDataEntity entity : dataEntities) {

            DynamicObject acct = entity.getDataEntity();
            DynamicObject parent = acct.getDynamicObject("parent");

            // Only new entities with a parent are checked. They are grouped by table, create org
            // and number, and if a number repeats, the last entity is kept.
            if (!acct.getDataEntityState().getFromDatabase() && parent != null) {
                final Map<Long, Map<String, DynamicObject>> orgAccs = atOrgAccs
                        .computeIfAbsent(acct.getLong("accounttable_id"), key -> new HashMap<>());
                final Map<String, DynamicObject> accs = orgAccs.computeIfAbsent(acct.getLong("createorg_id"), key -> new HashMap<>());
                accs.put(acct.getString("number"), acct);
            }
        }
        if (!atOrgAccs.isEmpty()) {

            // atOrgAccounts is replaced only when at least one such entity exists. Otherwise the
            // existing map stays.
            ctx.atOrgAccounts = new HashMap<>(atOrgAccs.size());
            for (Entry<Long, Map<Long, Map<String, DynamicObject>>> atOrgAcc : atOrgAccs.entrySet()) {

                final Map<Long, Map<String, Set<Long>>> orgAccNums = ctx.atOrgAccounts
                        .computeIfAbsent(atOrgAcc.getKey(), key -> new HashMap<>());
                for (Entry<Long, Map<String, DynamicObject>> orgAcc : atOrgAcc.getValue().entrySet()) {

                    orgAccNums.put(orgAcc.getKey(),
                            getSameNameAccounts(ctx, orgAcc.getKey(), atOrgAcc.getKey(), orgAcc.getValue()));
                }
            }
        }
    }

    private static void initParentAccountInfo(AccountOpContext ctx, ExtendedDataEntity[] dataEntities) {
        final Map<Long, Set<Long>> orgParentAccounts = new HashMap<>();
        final Map<Long, List<DynamicObject>> fromDatabaseAccounts = new HashMap<>();
        for (ExtendedDataEntity entity : dataEntities) {

            DynamicObject acct = entity.getDataEntity();
            DynamicObject parent = acct.getDynamicObject("parent");
            if (acct.getDataEntityState().getFromDatabase()) {

                fromDatabaseAccounts.computeIfAbsent(acct.getLong("useorg_id"), key -> new ArrayList<>(10)).add(acct);
            } else if (parent != null) {
                long accId = parent.getLong("id");
                // Parents that are themselves new in this batch are skipped. addNewAccountThl is
                // non-null here because initAddNewAccount created it for this non-database entity.
                if (!addNewAccountThl.get().contains(accId)) {
                    Set<Long> paccts = orgParentAccounts.computeIfAbsent(acct.getLong("createorg_id"),
                            key -> new HashSet<>(10));
                    paccts.add(accId);
                }
            }
        }
        if (!ctx.parentAccounts.isEmpty() || !fromDatabaseAccounts.isEmpty()) {
            final Map<Object, DynamicObject> parents = ctx.parentAccounts;
            for (Entry<Long, Set<Long>> en : orgParentAccounts.entrySet()) {

                Set<Long> pIds = en.getValue();
                final List<DynamicObject> ps = new ArrayList<>(pIds.size());
                for (Object paccId : pIds) {

                    if (parents.containsKey(paccId)) {
                        DynamicObject parent = parents.get(paccId);
                        ps.add(parent);
                    }
                }

                if (fromDatabaseAccounts.containsKey(en.getKey())) {

                    final List<DynamicObject> curOrgfromDatabaseAccounts = fromDatabaseAccounts.remove(en.getKey());
                    if (curOrgfromDatabaseAccounts != null) {
                        ps.addAll(curOrgfromDatabaseAccounts);
                    }
                }

            }
        }
    }

    protected void prepareServiceParam(long orgId, long tableId, Date versiondate, long newAcctId, long oldAcctId) {

        // Keeps one param per org, table and date key. A new param gets an AccountTableRef whose
        // source and target tables are both tableId.
        final AccountTableRefServiceParam param = refServiceParamMap.computeIfAbsent(
                AccountVersionUtil.getRefServiceKey(orgId, tableId, versiondate),
                k -> new AccountTableRefServiceParam(orgId, tableId, versiondate,
                        new AccountTableRef(tableId, tableId, new AccountRef())));

        // Each call adds one new-to-old id pair, with an empty map as its third argument.
        param.getAccountTableRef().getAccountRef().addAccountRef(newAcctId, oldAcctId, new HashMap<>(1));
    }

    private DynamicObject custAccount(DynamicObject account, long orgId) {

        // The source is cloned with CloneUtils. The copy keeps the source's masterid and parent
        // and gets fresh names, audit fields, org fields and a new bd_accountview id.
        CloneUtils cloneUtils = new CloneUtils(true, true);
        DynamicObject custAccount = (DynamicObject) cloneUtils.clone(account);
        resetPropValue(custAccount);
        custAccount.set("createorg_id", orgId);
        custAccount.set("org_id", orgId);
        custAccount.set("id", ORM.create().genLongId("bd_accountview"));
        return custAccount;
    }

    private DynamicObject versAccount(DynamicObject account, Date currDate) {

        CloneUtils cloneUtils = new CloneUtils(true, true);
        // The date check runs after the clone but before the source is changed, so a rejected date
        // leaves the source as it was.
        DynamicObject newAccount = (DynamicObject) cloneUtils.clone(account);
        resetPropValue(newAccount);
        if ("1900-01-01".equals(DateUtils.formatString(currDate, "yyyy-MM-dd"))) {
            throw new KDBizException("logic error, please contact developer to track.");
        }

        // The source is closed at currDate, and the copy runs from currDate to
        // AccountVersionUtil.getEndDate() under a new id. The two versions therefore meet at
        // currDate.
        account.set("enddate", currDate);
        newAccount.set("startdate", currDate);
        newAccount.set("enddate", AccountVersionUtil.getEndDate());
        newAccount.set("id", ORM.create().genLongId("bd_accountview"));
        return newAccount;
    }

    /**
     * 取得组织的父组织
     *
     * @param orgId 组织id
     * @return 父组织id
     */
    private long getParentOrgId(long orgId) {

        // Returns the parent of the first structure row that matches the view filter and the org,
        // or 0 when no row matches. getAllParentOrgIds relies on that 0 to stop climbing.
        final QFilter f2 = new QFilter("view", "=", 10);
        final QFilter f3 = new QFilter("org", "=", orgId);

        final String qPropStr = BDUtil.class.getName();
        try (final DataSet dataSet = QueryServiceHelper.queryDataSet(qPropStr, "bos_org_structure",
                "parent", new QFilter[]{f2, f3}, null)) {

            if (!dataSet.hasNext()) {
                return 0L;
            }

            return dataSet.next().getLong("parent");
        }
    }

    private void resetPropValue(DynamicObject account) {

        // A root account takes its name as full name and its number as long number. A child builds
        // both from its parent.
        final DynamicObject parent = account.getDynamicObject("parent");

        if (parent == null) {
            account.set("fullname", account.get("name"));
            account.set("longnumber", account.get("number"));
        } else {
            ILocaleString currentName = (ILocaleString) account.get("name");
            ILocaleString parentFullName = parent.getLocaleString("fullname");
            ILocaleString currentFullName = new LocaleString();
            // For each language where the parent's full name is set, the child's name in that
            // language is appended with an underscore, falling back to the default name. Example:
            // parent "Assets" and child "Cash" gives "Assets_Cash". Languages with an empty parent
            // full name are left out.
            for (Entry<String, String> nameEntry : parentFullName.entrySet()) {
                String key = nameEntry.getKey();
                String value = nameEntry.getValue();
                if (StringUtils.isEmpty(value)) {
                    continue;
                }
                currentFullName.put(key, StringUtils.join(
                        new Object[]{value,
                                StringUtils.isEmpty(currentName.get(key)) ? currentName.getDefaultItem() : currentName.get(key)},
                        "_"));
            }

            String parentLongnumber = parent.getString("longnumber");
            // Example: parent long number "1001" and child number "100101" gives "1001_100101".
            String currentLongnumber = parentLongnumber + "_" + account.getString("number");
            account.set("fullname", currentFullName);
            account.set("longnumber", currentLongnumber);

        }
        // Creation and modification time share one timestamp, and both user fields are set to the
        // current user.
        Date now = new Date();
        account.set("createtime", now);
        account.set("modifytime", now);
        final long userId = ContextUtil.getUserId();
        account.set("creator_id", userId);
        account.set("modifier_id", userId);
    }

    /**
     * 查询所有上级重名科目数据返回
     *
     * @param orgId          组织ID
     * @param accountTableId 科目表ID
     * @param accounts       按编码分组的新增科目
     * @return map{科目编码，orgIds}
     */
    private static Map<String, Set<Long>> getSameNameAccounts(AccountOpContext ctx, Long orgId, long accountTableId,
                                                              Map<String, DynamicObject> accounts) {

        // Returns, for each new account number, the ancestor orgs whose current account has the
        // same number and name but a different masterid. It returns an empty map without querying
        // when the org has no ancestors. Example: new account 6601 "Fees" in org 300 has ancestors
        // 200 and 100. Org 100 holds 6601 "Fees" under another master, so the result is {6601:
        // [100]}.
        Set<Long> orgIds = ctx.getAllParentOrgIds(orgId);

        Map<String, Set<Long>> orgAccMap = new HashMap<>(10);
        if (orgIds.isEmpty()) {
            return orgAccMap;
        }

        // 查询所有上级重名科目
        QFilter qf = new QFilter("createorg", "in", orgIds);
        qf.and(new QFilter("accounttable", "=", accountTableId));
        qf.and(new QFilter("number", "in", accounts.keySet()));
        qf.and(new QFilter("enddate", "=", AccountVersionUtil.getEndDate()));
        try (DataSet ds = QueryServiceHelper.queryDataSet(AccountOpContext.class.getName(), "bd_accountview",
                "createorg,masterid,number,name", qf.toArray(), "createorg")) {

            for (Row row : ds) {
                String accNumber = row.getString("number");
                final String accName = row.getString("name");
                DynamicObject account = accounts.get(accNumber);
                if (Objects.isNull(account)) {

                    continue;
                }

                // A row with the same masterid is the same account, not a duplicate, so it is
                // skipped.
                if (row.getLong("masterid") == account.getLong("masterid")) {
                    continue;
                }
                // Only an exact name match counts. A same number with a different name is ignored.
                if (!accName.equals(account.getString("name"))) {
                    continue;
                }
                Set<Long> orgIdSet = orgAccMap.computeIfAbsent(accNumber, key -> new HashSet<>(3));
                orgIdSet.add(row.getLong("createorg"));
            }
        }

        return orgAccMap;
    }

}
