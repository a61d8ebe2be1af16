/*
 * Validates and saves bd_accountview account rows in a batch import, whose mode comes from the
 * "importtype" option. The nested validator works through the whole batch first: it trims entry
 * rows to those named in session-cached import data, derives level and flags, checks org rights,
 * business activity and duplicates, assigns same-number parent-org accounts down to the use org,
 * and swaps update rows for their database records. For rows whose built OperateOption has
 * variables, it stores that option in ThreadCache under table id, use-org id and number.
 * beforeExecuteOperationTransaction then reads these in the same thread and saves each such
 * account separately.
 */
package kd.fi.bd.opplugin.accountimport;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.bd.assign.AssignResult;
import kd.fi.bd.assign.AssignServiceHelper;
import kd.fi.bd.cache.CacheHelper;
import kd.fi.bd.cache.CacheModule;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.BizHappenUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.vo.OrgVO;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 科目更新导入保存
 */
public class AccountBatchUpdateImportPlugin extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(AccountBatchUpdateImportPlugin.class);

    /**
     * Registers the validator whose per-row checks and cached save options drive the transaction
     * step below.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        e.addValidator(new AccountBatchImportValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

        // 对校验器中缓存了操作参数的科目单独执行保存
        for (DynamicObject dynamicObject : e.getDataEntities()) {
            // 更新导入，从缓存中取值
            long tableId = dynamicObject.getLong("accounttable_id");
            long useOrgId = dynamicObject.getLong("useorg_id");
            // The key mirrors the one dealEachAccOp writes to ThreadCache: account table id,
            // use-org id and number. Rows with no cached option are not saved separately here.
            AccountKeyVO accountKeyVO = new AccountKeyVO(tableId, useOrgId, dynamicObject.getString("number"));
            OperateOption operateOption = (OperateOption) ThreadCache.get(accountKeyVO);

            if (operateOption != null) {
                // Each cached row is saved on its own through a nested "save" call, so that its
                // own OperateOption variables apply.
                OperationResult operationResult = OperationServiceHelper.executeOperate("save",
                         "bd_accountview", new DynamicObject[]{dynamicObject}, operateOption);
                String validateMsg = BDUtil.buildOperationResultFailedMsg(operationResult, true);
                if (StringUtils.isNotBlank(validateMsg)) {
                    // A failure cancels the whole operation, but the loop keeps going. Later rows
                    // are still saved, and the cancel message ends up as that of the last failing
                    // row.
                    e.setCancel(true);
                    e.setCancelMessage(validateMsg);
                }
            }
        }

    }

    static class AccountBatchImportValidator extends AbstractValidator {
        private static final String USED_PROPS = String.join(",", Arrays.asList("id", "number", "name", "accounttable", "accounttype", "accrualdirection", "orgcontrollevel", "isallowca", "ismanual",
                "createorg", "iscash", "isbank", "iscashequivalent", "acnotice", "ischangecurrency", "isqty", "acctcurrency", "currencyentry", "currencyentry.currency", "dc", "asstactitem", "accounttable",
                "checkitementry.asstactitem", "checkitementry.isrequire", "checkitementry.isdetail", "checkitementry.enaccheck", "asstactitem.flexfield", "pltype"));

        /**
         * Maps account id to computed level for rows handled earlier by this validator instance.
         * This lets setRealLevel derive a child's level from a parent known only by parent_id,
         * which works only when parents come before children.
         */
        private Map<Long, Integer> levelMap = new HashMap<>(10);

        private static final String PREFIX_LOG = "AccountBatchImportValidator_";

        /**
         * Control-strategy codes of a parent-org account that let normalCheck assign that account
         * down to the current use org.
         */
        private static final List<String> assignAbleCtrl = Arrays.asList("1","2");



        /**
         * Runs in four stages: per-row preparation and checks, a refresh of account lookups
         * whenever assignments happened, one cache load of the affected database accounts, and
         * then dealEachAccOp, which turns the surviving rows into cached save options.
         */
        public void validate() {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            // An empty batch throws IllegalArgumentException instead of passing.
            Preconditions.checkArgument(dataEntities.length > 0);

            // 存储上下文信息，当前科目表的使用组织，以及科目对应
            AccountImportContext currImportContext = new AccountImportContext(dataEntities);

            // Entry-row import data is kept per session in the distributed report cache. Its JSON
            // maps "asstactitem" and "currency" to lists of item numbers, keyed as fixEntry builds
            // them. When nothing is cached, entryInfoObj stays null and fixEntry clears those
            // entry rows.
            String cacheKey = "accountupdateimport_" + RequestContext.get().getGlobalSessionId();
            String importEntryInfo = CacheHelper.getDistributeCache(CacheModule.report).get(cacheKey);
            Map<String, Map<String, List<String>>> entryInfoObj = null;
            if (StringUtils.isNotBlank(importEntryInfo)) {
                entryInfoObj = SerializationUtils.fromJsonString(importEntryInfo, Map.class);
            }

            if (DebugTrace.enable()) {
                logger.info("{}requestId: {}; accountImportEntryVo: {}", PREFIX_LOG, cacheKey, importEntryInfo);
            }

            // Collects the ids to load from the database: every row that gets past the
            // duplicate-new check, plus the accounts found for numbers assigned down from parent
            // orgs.
            Set<Long> updateImportAccounts = new HashSet<>(8);
            Set<Long> assignOrgs = new HashSet<>(10);
            Set<String> assignNumbers = new HashSet<>(10);
            // The order inside the loop matters. fixEntry trims check item rows before
            // setHiddenProperty derives the assist flags from them, and setRealLevel sets the
            // level that normalCheck reads.
            for (ExtendedDataEntity entry : dataEntities) {
                DynamicObject dynamicObject = entry.getDataEntity();

                long accTableId = currImportContext.getAccTableId();
                long currAccId = dynamicObject.getLong("id");
                // reset entry
                fixEntry(dynamicObject, entryInfoObj);
                // 计算科目实际层级
                setRealLevel(dynamicObject);
                // 设置参数,是否有核算,是否辅助核算
                setHiddenProperty(dynamicObject);
                long useOrgId = dynamicObject.getLong("useorg_id");
                String number = dynamicObject.getString("number");
                Map<AccountKeyVO, Long> currOrgAccountMap = currImportContext.getCurrOrgAccountMap();
                AccountKeyVO key = new AccountKeyVO(accTableId, useOrgId, number);
                // In "new" import, a row whose table, use org and number already map to an account
                // in the context is rejected at once, and its id is not added for loading.
                if ("new".equals(this.getOption().getVariableValue("importtype")) && !CollectionUtil.isEmpty(currOrgAccountMap) && null != currOrgAccountMap.get(key)) {
                    String orgNumber = dynamicObject.getDynamicObject("useorg").getString("number");
                    this.addErrorMessage(entry, String.format(ResManager.loadKDString("科目编码“%1$s”的科目在组织编码“%2$s”已存在，无法新增。", "AccountBatchUpdateImportPlugin_11", "fi-bd-opplugin", new Object[0]), number, orgNumber));
                    continue;
                }

                updateImportAccounts.add(currAccId);
                // 更新导入校验方法
                Optional<String> checkRes = normalCheck(dynamicObject, currImportContext, assignOrgs, assignNumbers);
                if (checkRes.isPresent()) {
                    this.addErrorMessage(entry, checkRes.get());
                    continue;
                }

                // assignNumbers is not cleared inside the loop. Once any row has been assigned,
                // each later row triggers a query over all numbers gathered so far. The results
                // refresh the context's account map and add the found ids for loading, so
                // dealEachAccOp can match new rows to accounts created by assignment.
                if (!assignNumbers.isEmpty()) {
                    Map<Long, Set<Long>> orgAccMap = new HashMap<>(8);
                    Map<AccountKeyVO, Long> currOrgAccount = AccountImportUtil.getCurrOrgAccount(accTableId, assignNumbers, orgAccMap, new HashMap<>(8));
                    currImportContext.getCurrOrgAccountMap().putAll(currOrgAccount);
                    for (Map.Entry<Long, Set<Long>> orgAccountEntry : orgAccMap.entrySet()) {
                        updateImportAccounts.addAll(new HashSet<>(orgAccountEntry.getValue()));
                    }
                }
            }

            // Starts as an empty map, so dealEachAccOp gets a non-null map even when no ids were
            // collected.
            Map<Object, DynamicObject> dbDynamicObjectMap = new HashMap<>(8);
            if (!updateImportAccounts.isEmpty()) {
                // Loads all collected accounts in one call, keyed by id, for the comparisons in
                // dealEachAccOp.
                dbDynamicObjectMap = BusinessDataServiceHelper.loadFromCache(updateImportAccounts.toArray(), "bd_accountview");
                logger.info("{}dbDynamicObjectMap :{}", PREFIX_LOG, dbDynamicObjectMap.size());
            }

            // 逐个处理科目，并缓存保存时需要的操作参数
            dealEachAccOp(currImportContext, dataEntities, dbDynamicObjectMap);

            currImportContext.getCurrOrgAccountMap().putAll(currImportContext.getCurrOrgAccountMap());
        }

        /**
         * Returns the first failing rule's message, or empty when the row passes. As a side effect
         * it may assign a parent-org account to the use org, raising orgcontrollevel and recording
         * the org and number.
         */
        private Optional<String> normalCheck(DynamicObject dynamicObject, AccountImportContext currImportContext, Set<Long> assignOrgs, Set<String> assignNumbers) {
            long useOrgId = dynamicObject.getLong("useorg_id");

            // 校验使用组织是否允许创建基础数据
            List<Long> createOrgs = BaseDataServiceHelper.getCreateOrgList("bd_accountview", "fibd");
            // The use org must be among the orgs allowed to create bd_accountview data for "fibd".
            // The message shows the org name in the zh_CN locale, whatever the user's language.
            if (!createOrgs.contains(useOrgId)) {
                DynamicObject useOrg = dynamicObject.getDynamicObject("useorg");
                OrmLocaleValue orgNameInfo = (OrmLocaleValue) useOrg.get("name");
                String orgName = orgNameInfo.get("zh_CN");
                return Optional.ofNullable(String.format(ResManager.loadKDString("当前组织(%s)不允许创建基础数据。", "AccountBatchUpdateImportPlugin_10", "fi-bd-opplugin", new Object[0]), orgName));
            }

            String number = dynamicObject.getString("number");
            Map<AccountKeyVO, Long> currOrgAccountMap = currImportContext.getCurrOrgAccountMap();
            // 非一级科目必须存在上级科目
            DynamicObject parentDy = dynamicObject.getDynamicObject("parent");
            // Relies on the level set earlier by setRealLevel.
            if (dynamicObject.getInt("level") != 1 && parentDy == null) {
                DynamicObject createOrg = dynamicObject.getDynamicObject("createorg");
                return Optional.ofNullable(String.format(ResManager.loadKDString("当前组织%1$s(%2$s)，%3$s科目无上级科目或未分配上级科目，请先创建上级科目。", "AccountBatchUpdateImportPlugin_2", "fi-bd-opplugin", new Object[0]), createOrg.getString("name"), createOrg.getString("number"), number));
            }
            // 新增导入的一级科目
            String importType = this.getOption().getVariableValue("importtype");
            // Only new first-level accounts skip the org-tree and business-activity checks below.
            boolean isNewFirstLevelAccount = "new".equals(importType) && dynamicObject.getInt("level") == 1;

            if (!isNewFirstLevelAccount) {
                // 以下校验，需要使用树，统一初始化需要用到的数据
                BiTreeNode<Long, OrgVO> currAccTableOrgTreeNode = currImportContext.getAccTableOrgTreeNode();
                // childOrgIds is collected from the use org's node in the account table's org
                // tree, and it scopes both business checks.
                Map<Long, BiTreeNode<Long, OrgVO>> nodeIdMap = BiTreeNode.toMap(currAccTableOrgTreeNode);
                BiTreeNode<Long, OrgVO> currOpOrgTreeNode = nodeIdMap.get(useOrgId);
                Set<Long> childOrgIds = new HashSet<>(currOpOrgTreeNode.collect(BiTreeNode::getId));

                String longnumber = dynamicObject.getString("longnumber");
                // parentDy is non-null here, because a non-level-1 row without a parent already
                // returned above. The parent's master id is tested for activity in later periods
                // across childOrgIds.
                if (dynamicObject.getInt("level") != 1 && BizHappenUtils.existOnLaterPeriods(parentDy.getLong("masterid"), childOrgIds, null)) {
                    return Optional.ofNullable(String.format(ResManager.loadKDString("上级科目(%s)已有业务发生，暂不支持更新导入。", "AccountBatchUpdateImportPlugin_12", "fi-bd-opplugin", new Object[0]), parentDy.getString("number")));
                }

                // 判断是否有业务发生
                QFilter accFilter = new QFilter("accounttable", "=", dynamicObject.get("accounttable_id")).and("masterid", "=", dynamicObject.getLong("masterid"));
                // Finds the accounts of this table that share the row's master id among
                // childOrgIds. The row is rejected if any of them has business.
                Set<Long> acctIds = AccountVersionUtil.queryAllAccIdsByUseOrgs(childOrgIds, true, accFilter);

                if (!CollectionUtils.isEmpty(acctIds) && BizHappenUtils.batchExist(acctIds, childOrgIds)) {
                    return Optional.ofNullable(String.format(ResManager.loadKDString("科目(%s)已有业务发生，暂不支持更新导入。", "AccountBatchUpdateImportPlugin_5", "fi-bd-opplugin", new Object[0]), number));
                }
            }

            DynamicObject accTableDy = dynamicObject.getDynamicObject("accounttable");
            String accTableNumber = accTableDy.getString("number");
            long accountTableId = accTableDy.getLong("id");
            // The count key joins use-org id, table number and account number with no separator.
            // For example, org 100, table "T1" and number "1001" give "100T11001". The context map
            // must hold this key, because its value is unboxed to int.
            String numberCountKey = useOrgId + accTableNumber + number;
            int count = currImportContext.getNumberCountMap().get(numberCountKey);
            // A count above one means the same number occurs more than once for this org and table
            // in the batch. Each such row that reaches here fails.
            if (count > 1) {
                return Optional.ofNullable(String.format(ResManager.loadKDString("导入列表中存在%1$s个编码为%2$s的科目。", "AccountBatchUpdateImportPlugin_4", "fi-bd-opplugin", new Object[0]), count, number));
            }
            long createOrgId = currImportContext.getAccTableOrgId();

            // 此处根据上级组织中同编码科目进行分配
            if (!"override".equals(importType) && !dynamicObject.getDataEntityState().getFromDatabase()) {
                // 需要判断上级组织是否存在同编码科目
                long parentOrg = AccountImportUtil.getParentOrg(useOrgId, currImportContext.getAccTableOrgTreeNode());
                AccountKeyVO accountKeyVO = new AccountKeyVO(accountTableId, parentOrg, number);

                // 先从已查询的结果中获取上级组织的科目
                Long parentOrgCurrAccId = currOrgAccountMap.get(accountKeyVO);
                if (null == parentOrgCurrAccId) {
                    // 未查询过时，按科目编码查询
                    Map<Long, Set<Long>> orgAccMap = new HashMap<>(8);
                    Map<AccountKeyVO, Long> parentOrgAccount = AccountImportUtil.getCurrOrgAccount(accountTableId, new HashSet<>(Collections.singletonList(number)), orgAccMap,
                            currImportContext.getAccCtrlStrategyMap());
                    currOrgAccountMap.putAll(parentOrgAccount);
                    parentOrgCurrAccId = parentOrgAccount.get(accountKeyVO);
                }
                // 判断是否为创建组织，是否不存在上级科目
                if (createOrgId != dynamicObject.getLong("useorg_id") && parentOrgCurrAccId == null && dynamicObject.getInt("level") == 1) {
                    return Optional.ofNullable(ResManager.loadKDString("一级科目只能由科目表的创建组织创建。", "AccountBatchUpdateImportPlugin_0", "fi-bd-opplugin", new Object[0]));
                }
                // 设置组织控制级次,查询上级组织科目的控制策略
                String ctrlStrategy = null;
                Tuple<String, Integer> tuple = currImportContext.getAccCtrlStrategyMap().get(parentOrgCurrAccId);
                // Without a strategy entry, the strategy stays null, so no assignment happens, and
                // the parent control level defaults to 1.
                Integer parentOrgControlLevel = 1;
                if (tuple != null) {
                    ctrlStrategy = tuple.item1;
                    parentOrgControlLevel = tuple.item2;
                }
                // 上级组织科目的控制策略可分配时，将该科目分配到当前使用组织
                if ( null != parentOrgCurrAccId && 0L != parentOrgCurrAccId  && assignAbleCtrl.contains(ctrlStrategy)
                 ) {
                    AssignResult assignRes = AssignServiceHelper.assign(parentOrg, Collections.singletonList(useOrgId), parentOrgCurrAccId, "1" );

                    // Any result type whose name is not "success" fails the row, with the service
                    // messages joined by commas.
                    if( !assignRes.getResultType().name().equals("success")){
                        return Optional.ofNullable(String.join(",", assignRes.getMsgs()));
                    }

                    // Keeps the row's org control level from staying below the parent org
                    // account's level.
                    if( dynamicObject.getInt("orgcontrollevel") < parentOrgControlLevel ){
                        dynamicObject.set("orgcontrollevel", parentOrgControlLevel );
                    }
                    assignOrgs.add(useOrgId);
                    assignNumbers.add(number);
                }
            }
            return Optional.empty();
        }

        /**
         * Skips rows that already failed and matches new rows to existing accounts through the
         * context map. It checks update rows against their database records and caches the save
         * option that beforeExecuteOperationTransaction later uses.
         */
        private void dealEachAccOp(AccountImportContext importContext, ExtendedDataEntity[] dataEntities, Map<Object, DynamicObject> dbDynamicObjectMap) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                if (this.getFalseDataEntities().contains(dataEntity)) {
                    continue;
                }
                DynamicObject dynamicObject = dataEntity.getDataEntity();

                String number = dynamicObject.getString("number");
                long useOrgId = dynamicObject.getLong("useorg_id");
                long currAccId = dynamicObject.getLong("id");
                long accTableId = dynamicObject.getLong("accounttable_id");
                boolean fromDatabase = dynamicObject.getDataEntityState().getFromDatabase();

                AccountKeyVO accountKeyVO = new AccountKeyVO(accTableId, useOrgId, number);


                Long dbAccountId = importContext.getCurrOrgAccountMap().get(accountKeyVO);

                // A row not read from the database, but whose table, use org and number map to a
                // nonzero account id, is treated as an update. It takes that id, plus the record's
                // create org and master id. The record must be in dbDynamicObjectMap, which
                // validate loaded from the collected ids.
                if (!fromDatabase && null != dbAccountId && 0L != dbAccountId) {
                    fromDatabase = true;
                    dynamicObject.set("id", dbAccountId);
                    DynamicObject dbAccount = dbDynamicObjectMap.get(dbAccountId);
                    dynamicObject.set("createorg_id", dbAccount.getLong("createorg_id"));
                    dynamicObject.set("createorg", dbAccount.getDynamicObject("createorg"));
                    dynamicObject.set("masterid", dbAccount.getLong("masterid"));
                }

                // key serves only the log line below.
                String key = AccountImportContext.buildKey(currAccId, accTableId, useOrgId);

                //case 证明是更新导入 or 新增导入
                // 构造更新逻辑
                OperateOption opRes = OperateOption.create();

                // An update also needs a non-empty database map; otherwise the row is built as a
                // new account.
                if (fromDatabase && null != dbDynamicObjectMap && !dbDynamicObjectMap.isEmpty()) {
                    logger.info(PREFIX_LOG + key + " ：{}, {}", currAccId, useOrgId);
                    // currAccId still holds the row's id from before any reset above, so the
                    // lookup falls back to the id found through the context map.
                    DynamicObject dbAccount = dbDynamicObjectMap.get(currAccId);

                    if( null == dbAccount ){
                        dbAccount = dbDynamicObjectMap.get(dbAccountId);
                    }

                    long dbAccTypeId = dbAccount.getLong("accounttype_id");
                    long accountTypeId = dynamicObject.getLong("accounttype_id");

                    // An update row's number, account type, account table and pltype must match
                    // the database record. The first difference fails the row and skips building
                    // its option.
                    if (!dynamicObject.getString("number").equals(dbAccount.getString("number"))) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("更新导入不支持修改科目编码。", "AccountBatchUpdateImportPlugin_9", "fi-bd-opplugin", new Object[0]));
                        continue;
                    }
                    if (dbAccTypeId != accountTypeId) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("更新导入不支持修改科目类型。", "AccountBatchUpdateImportPlugin_7", "fi-bd-opplugin", new Object[0]));
                        continue;
                    }
                    long dbAccTableId = dbAccount.getLong("accounttable_id");
                    if (accTableId != dbAccTableId) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("更新导入不支持修改科目表。", "AccountBatchUpdateImportPlugin_3", "fi-bd-opplugin", new Object[0]));
                        continue;
                    }

                    if (!dynamicObject.getString("pltype").equals(dbAccount.getString("pltype"))) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("更新导入不支持修改损益类型。", "AccountBatchUpdateImportPlugin_8", "fi-bd-opplugin", new Object[0]));
                        continue;
                    }

                    // From here the operation carries the database record instead of the imported
                    // row, together with the option built by dealImportAccount.
                    opRes = AccountImportContext.dealImportAccount(false, dbAccount, dynamicObject);
                    dataEntity.setDataEntity(dbAccount);
                } else {
                    opRes = AccountImportContext.dealImportAccount(true, null, dynamicObject);
                }
                // Only options with variables are cached. A row whose option has none is not saved
                // separately before the transaction.
                if (opRes.getVariables() != null && !opRes.getVariables().isEmpty()) {
                    ThreadCache.put(accountKeyVO, opRes);
                }
            }
        }

        /**
         * Does nothing when the "fixEntry" option parses to anything other than true; it defaults
         * to true when unset. Otherwise it trims check item rows by "asstactitem" and currency
         * rows by "currency", using the cached sub-maps keyed by use-org number, table number and
         * account number.
         */
        private void fixEntry(DynamicObject dynamicObject, Map entryInfoObj) {
            // fixEntry 参数为 false 时不处理分录页签
            boolean fixEntry = Boolean.parseBoolean(this.getOption().getVariableValue("fixEntry", Boolean.TRUE.toString()));
            DynamicObjectCollection checkitems = dynamicObject.getDynamicObjectCollection("checkitementry");
            if (fixEntry) {
                String useOrgNumber = dynamicObject.getDynamicObject("useorg").getString("number");
                String accTableNumber = dynamicObject.getDynamicObject("accounttable").getString("number");
                String number = dynamicObject.getString("number");
                String key = AccountImportContext.buildKey(useOrgNumber, accTableNumber, number);
                Map<String, List<String>> currAccountAssitemMap = null;
                Map<String, List<String>> currencyMap = null;

                if (ObjectUtils.isNotEmpty(entryInfoObj)) {
                    if (entryInfoObj.containsKey("asstactitem") && ObjectUtils.isNotEmpty(entryInfoObj.get("asstactitem"))) {
                        currAccountAssitemMap = (Map) entryInfoObj.get("asstactitem");
                    }
                    if (entryInfoObj.containsKey("currency") && ObjectUtils.isNotEmpty(entryInfoObj.get("currency"))) {
                        currencyMap = (Map) entryInfoObj.get("currency");
                    }
                }
                dealCurrEntry(checkitems, key, "asstactitem", currAccountAssitemMap);
                DynamicObjectCollection currencys = dynamicObject.getDynamicObjectCollection("currencyentry");
                dealCurrEntry(currencys, key, "currency", currencyMap);
            }
        }

        /**
         * Keeps only rows whose referenced item's number is listed for this key. A row with no
         * item, a missing or empty map, or no list for the key is removed. With the list ["A","B"]
         * and rows for A and C, the C row goes and the A row stays.
         */
        private void dealCurrEntry(DynamicObjectCollection entrys, String key, String keyField, Map<String, List<String>> entryInfos) {
            // 清掉导入信息中不存在的分录行
            for (int i = entrys.size() - 1; i >= 0; i--) {
                DynamicObject item = entrys.get(i).getDynamicObject(keyField);
                boolean isNeedRemoveEntry = item == null || CollectionUtil.isEmpty(entryInfos) || CollectionUtil.isEmpty(entryInfos.get(key))
                        || !entryInfos.get(key).contains(item.getString("number"));
                // 问题定位，输出判断是否删除分录的各条件
                if (DebugTrace.enable()) {
                    String currAssistNumber = item == null ? null : item.getString("number");
                    writeOutLog(key, entryInfos, currAssistNumber);
                }
                if (isNeedRemoveEntry) {
                    entrys.remove(i);
                }
            }
        }

        /**
         * Logs each removal condition separately. contains stays false when the map or list is
         * empty, or when the item number is blank.
         */
        private void writeOutLog(String key, Map<String, List<String>> entryInfos, String currAssistNumber) {
            boolean empty = CollectionUtil.isEmpty(entryInfos);
            boolean isEmptyAssistEntry = false;
            List<String> asstactitemNumberSet = null;
            boolean contains = false;
            if (!empty) {
                asstactitemNumberSet = entryInfos.get(key);
                isEmptyAssistEntry = CollectionUtil.isEmpty(asstactitemNumberSet);
                if (!isEmptyAssistEntry && StringUtils.isNotBlank(currAssistNumber)) {
                    contains = asstactitemNumberSet.contains(currAssistNumber);
                }
            }
            logger.info("{}CollectionUtil.isEmpty(entryInfos):{}, CollectionUtil.isEmpty(entryInfos.get(key)): {},!entryInfos.get(key).contains(item.getString(NUMBER) remove_entry： {}, entryInfos.get(key): {}item.getString(NUMBER): {}", PREFIX_LOG, empty, isEmptyAssistEntry, contains, asstactitemNumberSet, currAssistNumber);
        }

        private void removeDupEntryRow(DynamicObjectCollection entry, String keyField) {
            List<Object> ids = new ArrayList<>();
            List<Integer> indexs = new ArrayList<>();
            for (int i = 0; i < entry.size(); ++i) {
                DynamicObject dyo = entry.get(i).getDynamicObject(keyField);
                if (dyo != null) {
                    Object pkValue = dyo.getPkValue();
                    if (ids.contains(pkValue)) {
                        indexs.add(i);
                    } else {
                        ids.add(pkValue);
                    }
                }
            }

            for (int i = indexs.size(); i > 0; --i) {
                int index = indexs.get(i - 1);
                entry.remove(index);
            }
        }

        /**
         * Rows read from the database keep their stored level. For new rows, a parent object gives
         * level parent+1. A bare parent_id uses the level saved in levelMap, or 0 when unknown,
         * which makes the row level 1.
         */
        private void setRealLevel(DynamicObject dynamicObject) {
            DynamicObject parent = dynamicObject.getDynamicObject("parent");
            if (dynamicObject.getDataEntityState().getFromDatabase()) {
                // 更新导入时，不处理层级信息
                return;
            }
            if (parent == null) {
                long parentId = dynamicObject.getLong("parent_id");
                if (parentId != 0L) {
                    // Here orgcontrollevel is set equal to the new level, whatever the row held
                    // before.
                    int plevel = levelMap.get(parentId) == null ? 0 : levelMap.get(parentId);
                    dynamicObject.set("level", plevel + 1);
                    dynamicObject.set("orgcontrollevel", plevel + 1);
                } else {
                    dynamicObject.set("level", 1);
                }
            } else {
                dynamicObject.set("level", parent.getInt("level") + 1);

                int controLevel = dynamicObject.getInt("orgcontrollevel");
                // The control level is raised to at least the row's level; if that is still below
                // the parent's control level, it jumps to the parent's level plus one. For
                // example, a parent at level 2 with control 4 and a row with control 2 give level
                // 3 and control 3, and since 3<4 the result is 5.
                controLevel = controLevel >= dynamicObject.getInt("level") ? controLevel : dynamicObject.getInt("level");
                int pControlLevel = parent.getInt("orgcontrollevel");
                int relControlLevel = controLevel >= pControlLevel ? controLevel : pControlLevel + 1;

                dynamicObject.set("orgcontrollevel", relControlLevel);
                // The enable flag is copied from the parent.
                dynamicObject.set("enable", parent.get("enable"));
            }
            // Stored under the row's id, so a child that names this row only through parent_id can
            // find its level.
            levelMap.put(dynamicObject.getLong("id"), dynamicObject.getInt("level"));
        }

        /**
         * isassist is true when any check item row references an assist item, and accheck is true
         * when any such row also has enaccheck set. With no rows, both are false.
         */
        private void setHiddenProperty(DynamicObject dynamicObject) {
            DynamicObjectCollection checkitems = dynamicObject.getDynamicObjectCollection("checkitementry");
            boolean isAssist = false;
            boolean isAccheck = false;
            for (DynamicObject entry : checkitems) {
                DynamicObject item = entry.getDynamicObject("asstactitem");
                if (item != null) {
                    isAssist = true;
                    if (entry.getBoolean("enaccheck")) {
                        isAccheck = true;
                    }
                }
            }
            dynamicObject.set("isassist", isAssist);
            dynamicObject.set("accheck", isAccheck);
        }
    }
}
