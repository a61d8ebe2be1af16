/*
 * Builds the shared state for one batch of imported accounts and holds the static routines that
 * merge an imported account into its stored copy. The constructor reads the account table from the
 * first bill, collects account and parent numbers, counts repeats of each use org, table and
 * number triple, and resolves create-org numbers to ids. Only when both numbers and org ids were
 * found does it load the stored accounts and their control strategies; callers read all of this
 * through the getters. dealImportAccount sets the add-new and version flags, and for an update
 * calls dealProperty, which copies fields and hands entry collections to dealEntryProp.
 * setImportAccAssist and dealImportEntry work on raw JSON rows, gathering dimension and currency
 * codes per account key and collecting row errors.
 */
package kd.fi.bd.opplugin.accountimport;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.fi.bd.util.AccountVersionControlChecker;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.vo.OrgVO;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 导入上下文
 */
public class AccountImportContext {

    /**
     * Bills of the batch; only the first one is read for the account table, so the array must hold
     * at least one bill.
     */
    private final ExtendedDataEntity[] sourceBills;
    private long accTableId;
    private long accTableOrgId;
    /**
     * Org subtree rooted at the account table's org, replaced in prepareTableDataCache.
     */
    private BiTreeNode<Long, OrgVO> treeNode = new BiTreeNode<>();
    /**
     * Numbers of the imported accounts and of their parents, used as the IN list when loading
     * stored accounts.
     */
    private Set<String> accountNumberSet = new HashSet<>(10);
    /**
     * Create-org number to org id, resolved from bos_org; numbers with no matching org are absent.
     */
    private Map<String, Long> orgMap = new HashMap<>(10);
    /**
     * Stored account id to a pair of control strategy and control level, filled as a side effect
     * of getCurrOrgAccount.
     */
    private Map<Long, Tuple<String, Integer>> accCtrlStrategyLevelMap = new HashMap<>(8);
    /**
     * Row count per key of use org id, table number and account number joined with no separator,
     * e.g. 100, T01 and 1001 give 100T011001.
     */
    private Map<String, Integer> numberCountMap = new HashMap<>(10);
    /**
     * Stored accounts keyed by table id, use org id and number; stays this empty map when
     * queryCurrOrgAccount returns early.
     */
    private Map<AccountKeyVO,Long> currOrgAccountMap = new HashMap<>(8);

    public AccountImportContext(ExtendedDataEntity[] billdatas) {
        this.sourceBills = billdatas;
        // 准备数据缓存并查询已有科目
        prepareData();
    }

    /**
     * Order matters: the cache step fills accountNumberSet, orgMap and accTableId, which the
     * stored-account query reads.
     */
    private void prepareData() {
        prepareTableDataCache();
        queryCurrOrgAccount();

    }

    /**
     * 查询当前科目表、使用组织下的科目
     */
    private void queryCurrOrgAccount() {
        // With no numbers or no resolved create org the query would have nothing to look for, so
        // it is skipped and currOrgAccountMap stays empty.
        if(accountNumberSet.isEmpty() || orgMap.values().isEmpty()){
            return ;
        }
        // The org-to-account-ids map the query fills is dropped after this call; only the returned
        // key map and accCtrlStrategyLevelMap are kept.
        Map<Long, Set<Long>> orgAccMap = new HashMap<>(8);
        currOrgAccountMap = AccountImportUtil.getCurrOrgAccount(accTableId, accountNumberSet, orgAccMap, accCtrlStrategyLevelMap);
    }


    /**
     * 准备相关数据
     */
    private void prepareTableDataCache() {
        Set<String> orgNumberSet = new HashSet<>(10);
        // Table, table org and org tree come from the first bill alone, so every bill in the batch
        // is treated as belonging to that one table.
        DynamicObject accTableDy = sourceBills[0].getDataEntity().getDynamicObject("accounttable");
        String accTableNumber = accTableDy.getString("number");
        this.accTableId = accTableDy.getLong("id");
        this.accTableOrgId = accTableDy.getDynamicObject("org").getLong("id");
        this.treeNode =  BDUtil.buildSubTreeByOrgId(Optional.of(this.accTableOrgId));
        for (ExtendedDataEntity extendedDataEntity : sourceBills) {
            DynamicObject data = extendedDataEntity.getDataEntity();
            DynamicObject createOrg = data.getDynamicObject("createorg");
            String accountNumber = data.getString("number");
            orgNumberSet.add(createOrg.getString("number"));
            accountNumberSet.add(accountNumber);
            DynamicObject parentDy = data.getDynamicObject("parent");
            // Parent numbers join the set so the parents' stored rows are loaded too; a bill
            // without a parent adds only its own number.
            if(null != parentDy){
                accountNumberSet.add(parentDy.getString("number"));
            }
            long useOrgId = data.getLong("useorg_id");
            String key = useOrgId + accTableNumber + accountNumber;
            // The first occurrence stores 1 and each repeat adds 1, so a value above 1 marks the
            // same account for the same use org appearing more than once in the batch.
            int count = numberCountMap.get(key) == null ? 1 : numberCountMap.get(key)+1;
            numberCountMap.put(key,count);
        }
        // Resolved once after the loop, so all create-org numbers go to bos_org in a single query.
        this.orgMap = AccountImportUtil.getOrgNumberMap(orgNumberSet);
    }


    /**
     * 处理导入数据，与数据库已有科目比较并更新
     * @param isAddNew          标识处理数据是否新增
     * @param dbDynamicObject   数据库数据
     * @param dynamicObject     新建导入数据
     * @return                  返回OperateOption，标记是否新增、是否走版本控制以及是否新增核算维度分录
     */
    public static OperateOption dealImportAccount(Boolean isAddNew, DynamicObject dbDynamicObject, DynamicObject dynamicObject) {
        // Flags are string variables set to 1 only when they apply; an unset flag means no.
        // Example: an update with equal fields but different currency rows gets isversion=1; a new
        // level-2 account whose use org 200 differs from its parent's create org 100 gets
        // isaddnew=1 and isversion=1.
        OperateOption operateOption = OperateOption.create();
        long createOrgId = dynamicObject.getLong("createorg_id");
        long useOrgId = dynamicObject.getLong("useorg_id");
        // isAddNew is unboxed here, so a null value throws; an update with no stored object
        // returns an option with no flags set.
        if(!isAddNew){
            if(dbDynamicObject != null){
              //属性或分录不同则走版本控制
                Map<String, Object> accountProp = AccountVersionControlChecker.getWithoutEntryAccountProp(dynamicObject);
                Map<String, Object> dbAccountProp = AccountVersionControlChecker.getWithoutEntryAccountProp(dbDynamicObject);
                // Fields are compared first and entry rows only when the fields are equal, since
                // either difference alone sets the same flag.
                boolean accountPropEqual = dbAccountProp.equals(accountProp);
                if(accountPropEqual){
                    boolean entryEqual = AccountVersionControlChecker.compareAccountEntryIsEqual(dynamicObject,dbDynamicObject);
                    if (!entryEqual){
                        operateOption.setVariableValue("isversion","1");
                    }
                }else {
                    operateOption.setVariableValue("isversion","1");
                }
                //用传入值更新数据库数据
                dealProperty(dbDynamicObject,dynamicObject,operateOption);
            }
        }else {
            //科目新增，新建
            operateOption.setVariableValue("isaddnew","1");
            //非一级科目且使用组织不是上级科目的创建组织时走版本控制
            if (dynamicObject.getInt("level") != 1){
                // Any account not at level 1 needs a non-null parent here so the parent's create
                // org can be read.
                long parentCreateOrgId = dynamicObject.getDynamicObject("parent").getLong("createorg_id");
                if (useOrgId != parentCreateOrgId){
                    operateOption.setVariableValue("isversion","1");
                }
            }
        }
        return operateOption;

    }

    /**
     * 通过传入值对比数据库数据，更新
     * @param dbDynamicObject
     * @param dynamicObject
     * @param operateOption
     */
    private static void dealProperty(DynamicObject dbDynamicObject, DynamicObject dynamicObject ,OperateOption operateOption) {
        // Both start dates are read before the loop, so the stored value is captured before any
        // property is overwritten; both must be non-null for compareTo.
        Date dbStartDate = dbDynamicObject.getDate("startdate");
        Date startDate = dynamicObject.getDate("startdate");
        // Properties come from the incoming object's type and are set on the stored object, so
        // both must share that type.
        DataEntityPropertyCollection properties = dynamicObject.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : properties) {
            // Entry collections are merged row by row rather than set whole, so stored row ids
            // survive.
            boolean isEntryProp = property instanceof EntryProp;
            if (isEntryProp) {
                if (property.getName().equals("checkitementry")) {
                    //分录因为id主动赋值，不能直接set
                    dealEntryProp(dynamicObject,dbDynamicObject,"checkitementry","asstactitem",operateOption);
                } else {
                    // Any entry property other than checkitementry is merged as currencyentry
                    // keyed by currency.
                    dealEntryProp(dynamicObject,dbDynamicObject,"currencyentry","currency",operateOption);
                }
            } else {
                //启用日期不同且不是版本新增的末级时，保留数据库的启用日期
                if("startdate".equals(property.getName()) && dbStartDate.compareTo(startDate) != 0 && !AccountImportUtil.isFromVersionAddLeaf(dynamicObject.getLong("masterid"))){
                    dbDynamicObject.set(property,dbDynamicObject.getDate("startdate"));
                }else {
                    dbDynamicObject.set(property, dynamicObject.get(property));
                }
            }

        }

    }

    /**
     * 更新分录数据
     * @param dynamicObject     传入数据
     * @param dbDynamicObject   数据库数据
     * @param entryMark         比较的分录标记
     * @param keyFieldName      比较的分录字段
     * @param operateOption
     */
    private static void dealEntryProp(DynamicObject dynamicObject, DynamicObject dbDynamicObject,String entryMark,String keyFieldName,OperateOption operateOption) {
        // Rows are matched by the primary key of the object in keyFieldName; the two id lists
        // below hold each side's key ids for membership tests.
        DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection(entryMark);
        DynamicObjectCollection entryDb = dbDynamicObject.getDynamicObjectCollection(entryMark);
        //数据库的分录
        List<Long> entryDbItemIds = BDUtil.getKeyFieldIdsInEntry(entryDb,keyFieldName);
        //传入的分录
        List<Long> currEntryItemIds = BDUtil.getKeyFieldIdsInEntry(entry,keyFieldName);
        //待删除科目分录
        List<DynamicObject> deleteEntrys = new ArrayList<>(8);
        //待新增科目分录
        Set<DynamicObject> addEntrys = new HashSet<>(8);
        //新增辅助核算需要走组装逻辑
        boolean isAddAssist = false;
        //传入没有，数据库有
        if(entry.isEmpty() && !entryDb.isEmpty()){
            // Incoming side empty: every stored row is dropped, and the loop below then has
            // nothing to iterate.
            entryDb.clear();
        }else if(!entry.isEmpty() && entryDb.isEmpty()){
            // Stored side empty: the incoming rows are copied with their own ids and nothing else
            // runs.
            entryDb.addAll(entry);
            return;
        }
        // Each incoming row is paired with each stored row, so the work grows with the product of
        // the two sizes; addEntrys is a set, so an incoming row reached through several stored
        // rows is added once.
        for (DynamicObject currEntry : entry){
            for(DynamicObject dbEntry : entryDb){
                DynamicObject currItem = currEntry.getDynamicObject(keyFieldName);
                DynamicObject dbItem = dbEntry.getDynamicObject(keyFieldName);
                Object dbAsstactItemId = dbItem.getPkValue();
                // An incoming row with no key object is never matched, and never causes a deletion
                // or an addition.
                if (null == currItem) {
                    continue;
                }
                // Same key object: the stored id is first copied onto the incoming row, so copying
                // every property back keeps the stored row's id.
                if(Objects.equals(dbAsstactItemId, currItem.getPkValue())){
                    DataEntityPropertyCollection propertyCollection = currEntry.getDynamicObjectType().getProperties();
                    currEntry.set("id",dbEntry.getLong("id"));
                    for(IDataEntityProperty property : propertyCollection){
                        dbEntry.set(property,currEntry.get(property));
                    }
                    continue;
                }
                // 1数据库的分录不在传入值中
                if(!currEntryItemIds.contains(dbAsstactItemId)){
                    //2没有传入值移除
                    deleteEntrys.add(dbEntry);
                    //3判断是否数据库存在，存在的话不再新增进分录
                    if(!entryDbItemIds.contains(currItem.getLong("id"))){
                        // Example: stored keys A and B, incoming A and C. A is updated in place, B
                        // is queued for removal because it is absent from the input, and C is
                        // added because its key is not stored.
                        addEntrys.add(currEntry);
                    }
                }else {
                    //4传入值数据库不存在，循环放进去
                    if(!entryDbItemIds.contains(currItem.getLong("id"))){
                        addEntrys.add(currEntry);
                        // Only the dimension entry sets isAddAllAssgrps; new currency rows do not.
                        if(entryMark.equals("checkitementry") && !isAddAssist){
                            //标记新增辅助核算分录走组装逻辑
                            operateOption.setVariableValue("isAddAllAssgrps","1");
                        }
                    }
                }
            }
        }
        //移除删除的
        entryDb.removeAll(deleteEntrys);
        //添加新的
        entryDb.addAll(addEntrys);

    }



    /**
     * 处理辅助核算和币别分录的编号，组装到currEntry
     * 编码为空时，返回提示。
     * @param data       导入的科目数据
     * @param currEntry 返回组装结果的数据(entryType，当前科目key，涉及的编码)
     * @return           行号与错误信息
     */
    public static Map<Integer, String> setImportAccAssist(JSONObject data, Map<String, Map<String, List<String>>> currEntry) {
        // Errors are keyed by the rowNum of the failing entry row, and messages for the same row
        // are joined with a space.
        Map<Integer,String> errorMessageMap = new HashMap<>(8);
        //编码取值（组织+科目表+编码）
        JSONObject createOrg = data.getJSONObject("createorg");
        JSONObject accountTable = data.getJSONObject("accounttable");
        JSONArray checkitementry = data.getJSONArray("checkitementry");
        String createOrgNum = createOrg.getString("number");
        String accTableNumber = accountTable.getString("number");
        String number = data.getString("number");
        // The create org, account table and number must be present in the JSON for the reads above
        // to succeed; e.g. 01, T01 and 1001 give the key 01T011001.
        String key = buildKey(new Object[]{createOrgNum, accTableNumber, number});
        //核算维度分录
        if(null != checkitementry){
            // Dimension rows are handled before currency rows, so in a joined message the
            // dimension error comes first.
            dealImportEntry(checkitementry,key,"asstactitem",currEntry,errorMessageMap);
        }
        //币别分录
        JSONArray currencyEntry = data.getJSONArray("currencyentry");
        if (null != currencyEntry){
            dealImportEntry(currencyEntry,key,"currency",currEntry,errorMessageMap);
        }
        return errorMessageMap;
    }

    /**
     * 导入逻辑辅助核算维度和币别逻辑一样，Map<entryType, Map<当前科目key, 编码列表>>
     * @param entryRows
     * @param key
     * @param entryType
     * @param currEntry
     * @param errorMessageMap
     */
    private static void dealImportEntry(JSONArray entryRows, String key, String entryType, Map<String, Map<String, List<String>>> currEntry,Map<Integer,String>errorMessageMap) {
        // Only these two types pass; any other type throws before currEntry is touched.
        if (!"currency".equals(entryType) && !"asstactitem".equals(entryType)){
            throw new KDBizException("wrong entry type:"+entryType);
        }
        Map<String, List<String>>currInfoEntry = new HashMap<>(8);
        for (Object entry :entryRows){
            // rowNum falls back to 0 when the row has no rowNum, so such errors all share key 0.
            int rowNum = 0;
            JSONObject jsonObject = (JSONObject) entry;
            if (jsonObject.containsKey("rowNum")){
                rowNum = jsonObject.getInteger("rowNum");
            }
            Object currEntryData = jsonObject.get(entryType);
            // ObjectUtils.isEmpty counts null, an empty string and an empty JSON object as a
            // missing code.
            if(!ObjectUtils.isEmpty(currEntryData)){
                // Codes are appended in row order under the one key, so the list follows the entry
                // rows' order.
                String currEntryValue =  jsonObject.getJSONObject(entryType).getString("number");
                //根据当前拼接的key记录，数据
                currInfoEntry.computeIfAbsent(key,k -> new ArrayList<>(8)).add(currEntryValue);
            }else {
                // 编码为空，记录错误信息并停止处理
                String message;
                if ("asstactitem".equals(entryType)){
                    message = ResManager.loadKDString("核算维度编码为空，请检查当前核算维度分录是否填写了异常数据(内码、核算维度.名称、必录、明细、往来核算)。",
                            "AccountImportContext_1", "fi-bd-opplugin", new Object[0]);
                }else {
                    message = ResManager.loadKDString("币种编码为空，请检查当前币种分录是否填写了异常数据(币种.名称)。",
                            "AccountImportContext_2", "fi-bd-opplugin", new Object[0]);
                }
                //同一行已有错误信息时追加
                if(errorMessageMap.containsKey(rowNum)){
                    String mess = errorMessageMap.get(rowNum)+" "+message;
                    errorMessageMap.put(rowNum,mess);
                }else {
                    errorMessageMap.put(rowNum,message);
                }
                // The first row without a code ends the pass; codes from earlier rows are still
                // stored below, and later rows are not read.
                break;
            }
        }
        // putAll replaces any list already under this key for the same type, so a repeat call for
        // one account keeps only its newest codes; the type map is created even when no code was
        // read.
        currEntry.computeIfAbsent(entryType, k -> new HashMap<>(8)).putAll(currInfoEntry);
    }

    /**
     * Joins the values in order with no separator, using each value's string form.
     */
    public static String buildKey(Object... params){
        return StringUtils.join(params, "");
    }

    /**
     * The field itself is returned, so callers share and can change these counts.
     */
    public Map<String, Integer> getNumberCountMap() {
        return this.numberCountMap;
    }

    public BiTreeNode<Long, OrgVO> getAccTableOrgTreeNode() {
        return this.treeNode;
    }

    /**
     * Empty when the constructor skipped the stored-account query.
     */
    public Map<AccountKeyVO,Long> getCurrOrgAccountMap() {
        return currOrgAccountMap;
    }

    /**
     * Holds entries only for stored accounts that the query found.
     */
    public Map<Long, Tuple<String, Integer>> getAccCtrlStrategyMap() {
        return this.accCtrlStrategyLevelMap;
    }

    public long getAccTableId() {
        return this.accTableId;
    }

    public long getAccTableOrgId() {
        return this.accTableOrgId;
    }
}
