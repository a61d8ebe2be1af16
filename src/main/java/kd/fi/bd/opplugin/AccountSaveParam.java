/*
 * Caches lookups made while accounts are saved, so each account book, sub-organization list and
 * related record is read from the database once per key. Each lookup method reads its map, queries
 * only on a miss, stores the result under the key and returns it, so later calls with the same key
 * get the same list without a new query. Instances come only from getInstance, and the constructor
 * fills every field with an empty collection except the period-type set, which BDUtil loads at
 * once. Static helpers compare assist-item entries between a stored and an edited account and
 * build the rows kept in balanceCarriedIntoLeafList.
 */
package kd.fi.bd.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.BDUtil;

/**
 * <p>
 * 用于存储上下文中不变的数据，避免频繁去查询。
 * </p>
 */
public class AccountSaveParam {
    
    /**
     * Base capacity that each collection scales by its expected volume; it only sizes the initial
     * tables, and every map still grows past it.
     */
    private static int INITSIZE = 10;
    
    private Set<Object> acctIds;
    
    /**
     * getBooks stores entries under a boxed long key, so a lookup only hits with a Long, not an
     * Integer or a String of the same id.
     */
    private Map<Object, List<DynamicObject>> orgIdBookMap;
    
    /**
     * Filled by getBizBooksOfTableId and keyed by a boxed long account table id, so the same
     * key-type rule applies as for orgIdBookMap.
     */
    private Map<Object, List<DynamicObject>> tableIdBizBookMap;
    
    private Map<String, List<DynamicObject>> periodTypeDatePeriodMap;
    /**
     * 账簿是否有凭证
     */
    private Map<String, Integer> orgBooktypeExistVoucherMap;
    
    private Map<String, Integer> rootorgBookExistVoucherMap;
    /**
     * 所有下级组织
     */
    private Map<String, List<Long>> orgIdSubOrgIdsMap;
    
    private Map<Long, List<Long>> acctIdUseOrgIdsMap;
    
    private Map<String, List<DynamicObject>> orgTableAllSubAcctsMap;
    
    private Map<String, List<DynamicObject>> acctOrgTableAllSubAcctsMap;
    
    private Map<Long, Set<Long>> orgIdleafUpdateParentIds;
    
    /**
     * Each element is a three-key map built by getBalanceCarriedIntoLeafMap.
     */
    private List<Map<String, Object>> balanceCarriedIntoLeafList;
    
    private Set<Long> periodTypeIds;
    
    /**
     * Each call builds a new object, so the caches are shared only by callers that pass the same
     * instance along.
     */
    protected static AccountSaveParam getInstance() {
        return new AccountSaveParam();
    }
    
    private AccountSaveParam() {
        initParams();
    }

    private void initParams() {
        this.orgIdBookMap = new HashMap<Object, List<DynamicObject>>(INITSIZE);
        this.tableIdBizBookMap = new HashMap<Object, List<DynamicObject>>(INITSIZE * 10);
        this.periodTypeDatePeriodMap = new HashMap<String, List<DynamicObject>>(INITSIZE);
        this.orgBooktypeExistVoucherMap = new HashMap<String, Integer>(INITSIZE);
        this.rootorgBookExistVoucherMap = new HashMap<String, Integer>(INITSIZE);
        this.orgIdSubOrgIdsMap = new HashMap<String, List<Long>>(INITSIZE * 10);
        this.acctIdUseOrgIdsMap = new HashMap<Long, List<Long>>(INITSIZE * 10);
        this.orgTableAllSubAcctsMap = new HashMap<String, List<DynamicObject>>(INITSIZE);
        this.acctOrgTableAllSubAcctsMap = new HashMap<String, List<DynamicObject>>(INITSIZE);
        this.acctIds = new HashSet<Object>(INITSIZE * 5);
        this.orgIdleafUpdateParentIds = new HashMap<Long, Set<Long>>(INITSIZE * 5);
        this.balanceCarriedIntoLeafList = new ArrayList<Map<String, Object>>(INITSIZE * 10);
        // Loaded at construction, so every new instance runs this lookup even if getPeriodTypeIds
        // is never called.
        this.periodTypeIds = BDUtil.getPeriodType();
    }

    protected Set<Object> getAcctIds() {
        return acctIds;
    }

    protected void setAcctIds(Set<Object> acctIds) {
        this.acctIds = acctIds;
    }

    public Map<Object, List<DynamicObject>> getOrgIdBookMap() {
        return orgIdBookMap;
    }

    /**
     * Getters hand out the live maps, which callers change in place; a setter replaces the whole
     * cache, and earlier entries are dropped for later lookups.
     */
    public void setOrgIdBookMap(Map<Object, List<DynamicObject>> orgIdBookMap) {
        this.orgIdBookMap = orgIdBookMap;
    }

    protected Map<Object, List<DynamicObject>> getTableIdBizBookMap() {
        return tableIdBizBookMap;
    }

    protected void setTableIdBizBookMap(Map<Object, List<DynamicObject>> tableIdBizBookMap) {
        this.tableIdBizBookMap = tableIdBizBookMap;
    }

    protected Map<String, List<DynamicObject>> getPeriodTypeDatePeriodMap() {
        return periodTypeDatePeriodMap;
    }

    protected void setPeriodTypeDatePeriodMap(Map<String, List<DynamicObject>> periodTypeDatePeriodMap) {
        this.periodTypeDatePeriodMap = periodTypeDatePeriodMap;
    }

    protected Map<String,Integer> getOrgBooktypeExistVoucherMap() {
        return orgBooktypeExistVoucherMap;
    }

    protected void setOrgBooktypeExistVoucherMap(Map<String, Integer> orgBooktypeExistVoucherMap) {
        this.orgBooktypeExistVoucherMap = orgBooktypeExistVoucherMap;
    }

    protected Map<String,Integer> getRootorgBookExistVoucherMap() {
        return rootorgBookExistVoucherMap;
    }

    protected void setRootorgBookExistVoucherMap(Map<String, Integer> rootorgBookExistVoucherMap) {
        this.rootorgBookExistVoucherMap = rootorgBookExistVoucherMap;
    }

    protected Map<String,List<Long>> getOrgIdSubOrgIdsMap() {
        return orgIdSubOrgIdsMap;
    }

    protected void setOrgIdSubOrgIdsMap(Map<String, List<Long>> orgIdSubOrgIdsMap) {
        this.orgIdSubOrgIdsMap = orgIdSubOrgIdsMap;
    }
    
    protected Map<Long, List<Long>> getAcctIdUseOrgIdsMap() {
        return acctIdUseOrgIdsMap;
    }

    protected void setAcctIdUseOrgIdsMap(Map<Long, List<Long>> acctIdUseOrgIdsMap) {
        this.acctIdUseOrgIdsMap = acctIdUseOrgIdsMap;
    }

    protected Map<String, List<DynamicObject>> getOrgTableAllSubAcctsMap() {
        return orgTableAllSubAcctsMap;
    }

    protected void setOrgTableAllSubAcctsMap(Map<String, List<DynamicObject>> orgTableAllSubAcctsMap) {
        this.orgTableAllSubAcctsMap = orgTableAllSubAcctsMap;
    }
    
    protected Map<String, List<DynamicObject>> getAcctOrgTableAllSubAcctsMap() {
        return acctOrgTableAllSubAcctsMap;
    }

    protected void setAcctOrgTableAllSubAcctsMap(Map<String, List<DynamicObject>> acctOrgTableAllSubAcctsMap) {
        this.acctOrgTableAllSubAcctsMap = acctOrgTableAllSubAcctsMap;
    }

    protected Map<Long, Set<Long>> getOrgIdleafUpdateParentIds() {
        return orgIdleafUpdateParentIds;
    }

    protected void setOrgIdleafUpdateParentIds(Map<Long, Set<Long>> orgIdleafUpdateParentIds) {
        this.orgIdleafUpdateParentIds = orgIdleafUpdateParentIds;
    }
    
    protected List<Map<String, Object>> getBalanceCarriedIntoLeafList() {
        return balanceCarriedIntoLeafList;
    }

    protected void setBalanceCarriedIntoLeafList(List<Map<String, Object>> balanceCarriedIntoLeafList) {
        this.balanceCarriedIntoLeafList = balanceCarriedIntoLeafList;
    }
    
    public Set<Long> getPeriodTypeIds() {
        return this.periodTypeIds;
    }

    /**
     * Queries account books of the org, sorted by bookstype.accounttype, and caches them. An org
     * with no books is cached as an empty list, which is not null, so it is not queried again.
     */
    protected List<DynamicObject> getBooks(long useorgId) {
        Map<Object, List<DynamicObject>> orgIdBookMap = this.getOrgIdBookMap();
        List<DynamicObject> books = orgIdBookMap.get(useorgId);
        if (books == null) {
            QFilter qf = new QFilter("org", "=", useorgId);
            DynamicObjectCollection bookColl = QueryServiceHelper.query("gl_accountbook", "id,isbizunit,periodtype.id,bookstype,startperiod.id", qf.toArray(), "bookstype.accounttype", -1);
            // Copying into an ArrayList gives the cache its own mutable list.
            books = new ArrayList<DynamicObject>(bookColl);
            orgIdBookMap.put(useorgId, books);
        }
        return books;
    }
    
    /**
     * Same cache-on-miss pattern as getBooks, but the rows must match both the table filter and
     * isbizunit = true, and org and periodtype come back as fields instead of only periodtype.id.
     */
    protected List<DynamicObject> getBizBooksOfTableId(long tableId) {
        Map<Object, List<DynamicObject>> tableIdBizBookMap = this.getTableIdBizBookMap();
        List<DynamicObject> books = tableIdBizBookMap.get(tableId);
        if (books == null) {
            QFilter qf = new QFilter("accounttable", "=", tableId);
            QFilter qf1 = new QFilter("isbizunit", "=", true);
            DynamicObjectCollection bookColl = QueryServiceHelper.query("gl_accountbook",
                "id,isbizunit,org,periodtype,bookstype,startperiod.id", new QFilter[]{qf,qf1}, 
                "bookstype.accounttype", -1);
            books = new ArrayList<DynamicObject>(bookColl);
            tableIdBizBookMap.put(tableId, books);
        }
        return books;
    }
    
    protected List<Long> getOrgIdSubOrgIds(long useorgId, boolean isIncludeCur) {
        // Example: org 100 with isIncludeCur true gives the key "100-true".
        String key = StringUtils.join(new Object[] {useorgId, isIncludeCur}, '-');
        List<Long> subOrgIds = this.getOrgIdSubOrgIdsMap().get(key);
        if (subOrgIds == null) {
            // Only a non-null result stays cached; if BDUtil returned null, the next call would
            // query again.
            subOrgIds = BDUtil.getAllSubordinateOrgs(useorgId, isIncludeCur);
            this.getOrgIdSubOrgIdsMap().put(key, subOrgIds);
        }
        return subOrgIds;
    }
    
    /**
     * 改单中有而数据库中没有的辅助核算项视为新增
     * @param acctInDB 数据库中数据
     * @param account 改单中数据
     * @return
     * 有新增时返回 (TRUE, 新增的辅助核算项)，否则返回 (FALSE, null)
     */
    protected static Tuple<Boolean, DynamicObject> isAssistItemAdd(DynamicObject acctInDB, DynamicObject account){
        // Indexes both entry collections by assist-item primary key, skips rows without an item,
        // then reports the first edited item whose key is missing from the stored entries. Removed
        // items are never reported, only additions.
        DynamicObjectCollection itemEntry = account.getDynamicObjectCollection("checkitementry");
        DynamicObjectCollection DBitemEntry = acctInDB.getDynamicObjectCollection("checkitementry");
        Map<Object,DynamicObject>  DBitemMap = new HashMap<Object,DynamicObject>();
        for (DynamicObject entryRow : DBitemEntry) {
            DynamicObject item = entryRow.getDynamicObject("asstactitem");
            if (item != null)
                DBitemMap.put(item.getPkValue(), entryRow);
        }
        Map<Object,DynamicObject>  itemMap = new HashMap<Object,DynamicObject>();
        for (DynamicObject entryRow : itemEntry) {
            DynamicObject item = entryRow.getDynamicObject("asstactitem");
            if (item != null)
                itemMap.put(item.getPkValue(), entryRow);
        }
        //check: if item is add
        for (Map.Entry<Object, DynamicObject> entry : itemMap.entrySet()) {
            Object itemId = entry.getKey();
            DynamicObject entryRow = entry.getValue();
            DynamicObject DBentryRow = DBitemMap.get(itemId);
            if (DBentryRow == null) {
                // Returns the item object itself, not its entry row, so callers get the assist
                // item directly.
                return new Tuple<Boolean, DynamicObject>(Boolean.TRUE, entryRow.getDynamicObject("asstactitem"));
            }
        }
        return new Tuple<Boolean, DynamicObject>(Boolean.FALSE, null);
    }
    
    /**
     * Packs one row with the keys orgid, acctid and parentacctid; the capacity of 3 matches the
     * three entries.
     */
    protected static Map<String, Object> getBalanceCarriedIntoLeafMap(Object orgId, Object acctMasterid, Object pacctMasterid){
        Map<String, Object> param = new HashMap<String,Object>(3);
        param.put("orgid", orgId);
        param.put("acctid", acctMasterid);
        param.put("parentacctid", pacctMasterid);
        return param;
    }
}
