/*
 * Validates accounts saved from the account view. Each entity in the batch first gets rules that
 * need no stored data, then rules that read the database. A failure adds an error message to that
 * entity and removes it from the in-batch id map, so later parent lookups no longer see it.
 * validate() first initialises AccountOpContext, which holds per-operation caches read by many
 * checks: parent accounts, account numbers per table and org, org hierarchy, and same-number
 * accounts in superior and subordinate orgs. After that pass, new accounts are checked for an
 * existing parent, and editValidate runs the edit-only rules on stored accounts that have not
 * already failed. Each check returns message text, and an empty, blank or null result means the
 * rule passed.
 */
package kd.fi.bd.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.accountref.AccountTableRefUtils;
import kd.bos.ext.fi.accountref.CheckAccountReferenceResult;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.consts.Account;
import kd.fi.bd.consts.AccountType;
import kd.fi.bd.enums.PeriodStateEnum;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.AccountVersionControlChecker;
import kd.fi.bd.util.AccountVersionOpVars;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BatchProcessUtil;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.BizHappenUtils;
import kd.fi.bd.util.DebugTrace;

/**
 * Description 科目保存校验器
 *
 */
public class AccountViewSaveValidator extends AbstractValidator {

    /**
     * Used for timing and diagnostic lines. The detailed dumps further down are written only when
     * DebugTrace.enable() is true.
     */
    private static final Log LOGGER = LogFactory.getLog(AccountViewSaveValidator.class);

    /**
     * Runs the whole save check in a fixed order: set up the context, prepare counters and stored
     * copies, run the per-entity rules, check that parents exist, then run the edit-only rules.
     * The context must be initialised before any other step, because every later step reads
     * AccountOpContext.getContext().
     */
    @SuppressWarnings("unchecked")
    @Override
    public void validate() {

        // The same parameter object goes to both the per-entity pass and editValidate. Its
        // period-type cache therefore carries over from one to the other.
        AccountSaveParam param = AccountSaveParam.getInstance();
        // This must come before getPrepareData and every getContext() call below. Those calls read
        // the caches that init builds from dataEntities and the operation option.
        AccountOpContext.init(dataEntities, getOption());
        // Maps id to entity for the whole batch. Parent lookups fall back to this map when a
        // parent is not among the context's parent accounts, which covers a parent saved in the
        // same batch. An entry is removed as soon as that entity fails.
        HashMap<Long, DynamicObject> dataEntitiesMap = BDUtil.getDynamicDatas(dataEntities);

        // 准备数据
        Object[] prepareData = getPrepareData(dataEntities);
        // Parent accounts prepared by the context. Lookups pass a primitive long parent id, which
        // is boxed to Long, so keys are expected to be Long values.
        Map<Object, DynamicObject> parentMaps = AccountOpContext.getContext().getParentAccounts();
        // Element 0 counts how often each table+org+number key has been seen so far. Element 1
        // holds the stored copies of edited accounts, or null when the batch has no stored
        // accounts.
        Map<String, Integer> numberMapInImportList = (Map<String, Integer>) prepareData[0];

        // 保存校验值集
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject account = entity.getDataEntity();
            // An entity missing its account type, table or creating org skips both rule passes and
            // gets no message here. It still goes through checkParentExist and editValidate.
            if(validateEmpty(account)){
                continue;
            }
            // 业务逻辑（不依赖数据库数据）
            String errorMesg = validate(param, account, dataEntitiesMap, numberMapInImportList, parentMaps);
            // 业务逻辑（依赖数据库数据）
            if (StringUtils.isEmpty(errorMesg)) {
                // The database-backed rules run only after the in-memory rules pass, so each
                // entity gets at most one message from this loop. prepareData[1] may be null for
                // an all-new batch.
                errorMesg = businessValidate(account, dataEntitiesMap, parentMaps, prepareData[1]);
            }
            if (StringUtils.isNotBlank(errorMesg)) {
                addMessage(entity, errorMesg, ErrorLevel.Error);
                // Removing the failed account means a child later in the same batch cannot resolve
                // it through the batch map. For a new child, validate then returns an empty
                // result, and checkParentExist reports that the parent is missing.
                dataEntitiesMap.remove(account.get("id"));
            }
        }
        
        // 校验上级科目是否存在
        checkParentExist(dataEntities, parentMaps, dataEntitiesMap);

        // 编辑时的校验
        long tick = System.currentTimeMillis();
        // This runs after the loop, so getFalseDataEntities() already contains every entity that
        // failed above. editValidate skips those entities.
        editValidate(param);
        // Logs only the time spent in the edit-only phase, in milliseconds.
        LOGGER.info("account_view_save validate cost: " + (System.currentTimeMillis() - tick));
    }

    /**
     * 创建组织、科目表、科目类型为空时直接返回,防止重复添加校验信息
     * @return true,false
     */
    private boolean validateEmpty(DynamicObject account) {
        // Returns true when any of the three reference ids is zero. In that case validate() skips
        // both rule passes for the entity, so the same missing-field problem is not reported a
        // second time.
        return account.getLong("accounttype_id") == 0 || account.getLong("accounttable_id") == 0 ||
                account.getLong("createorg_id") == 0;
    }

    /**
     * Runs after the rule pass. A new account with a nonzero parent id must find that parent in
     * the context's parent accounts, or in batch entries that have not failed. Otherwise it gets a
     * "parent data does not exist" error and is dropped from the batch map.
     */
    private void checkParentExist(ExtendedDataEntity[] dataEntities, Map<Object, DynamicObject> parentMaps,
                                  HashMap<Long, DynamicObject> dataEntitiesMap) {
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject account = entity.getDataEntity();
            // Stored accounts are skipped. This check applies only to accounts created in this
            // save.
            if (account.getDataEntityState().getFromDatabase()) {
                continue;
            }
            long parentId = account.getLong("parent_id");
            if (parentId == 0) {
                continue;
            }
            // The context's parent map wins. The batch map is used only when the context has no
            // entry for that id.
            DynamicObject parent = parentMaps.get(parentId) == null ? dataEntitiesMap.get(parentId) : parentMaps
                    .get(parentId);
            if (parent == null) {
                addMessage(entity,
                        ResManager.loadKDString("基础资料（上级）数据不存在。", "AccountViewSaveValidator_0",
                                "fi-bd-opplugin", new Object[0]), ErrorLevel.Error);
                dataEntitiesMap.remove(account.get("id"));
            }
        }
    }

    /**
     * Description 业务校验，数据导入也会调用此逻辑
     */
    @SuppressWarnings("unchecked")
    private String validate(AccountSaveParam param, DynamicObject account, HashMap<Long, DynamicObject> dataentitiesMap,
                            Map<String, Integer> numberMapInImportList, Map<Object, DynamicObject> parentMaps) {
        // 是否来自修复或者分配
        boolean isFromRepairOrAssignOp = AccountVersionOpVars.isFromRepairOrAssignView(getOption());
        // Returns the first failing in-memory rule as message text, or an empty string. Order:
        // number characters, parent rules for new accounts, account type in table, duplicate
        // number, numbering against table settings, currency entries, then profit-and-loss type.
        long parentId = account.getLong("parent_id");
        String number = account.getString("number");
        // The class treats '_' as the level separator inside longnumber. getPrepareData splits on
        // it, and isSubOrgAcctVersion matches descendants with an escaped '_'. An account number
        // containing '_' is therefore refused outright.
        if (number.contains("_")){
            return String.format(ResManager.loadKDString("科目编码(%s)中不能包含特殊符号下划线。", "AccountViewSaveValidator_166", "fi-bd-opplugin", new Object[0]), number);
        }
        // The creating org is used below for the shared-strategy rule, the superior-org number
        // rule, and the business-happened checks on the parent's org domain.
        long createOrgId = account.getLong("createorg_id");
        // 上级科目
        if (parentId != 0) {

            // The same lookup precedence as in checkParentExist: context parents first, then
            // accounts still valid in the batch.
            DynamicObject parent = parentMaps.get(parentId) == null ? dataentitiesMap.get(parentId) : parentMaps
                    .get(parentId);
            // An empty result here is not a pass for a new account. checkParentExist runs after
            // the loop and reports the missing parent.
            if (parent == null) {
                return "";
            }
            // 上级科目的截止日期
            if (0 != AccountVersionUtil.compareDate(parent.getDate("enddate"), AccountVersionUtil.getEndDate())) {
                // The parent's end date must equal AccountVersionUtil.getEndDate(), the end date
                // carried by the latest version. Any other end date means the parent is an older
                // version.
                return ResManager.loadKDString("上级科目不是最新版本科目，无法新增，请刷新科目列表后再点击新增。",
                        "AccountViewSaveValidator_152", "fi-bd-opplugin", new Object[0]);
            }

            // 科目编码不能与上级相同
            String pnumber = parent.getString("number");
            // Compares the full number only. For example, parent "1001" and child "1001" fails,
            // while child "100101" goes on to the later prefix and length rules.
            if (number != null && number.equals(pnumber)) {
                return ResManager.loadKDString("科目编码不能与上级科目编码相同。", "AccountViewSaveValidator_1",
                        "fi-bd-opplugin", new Object[0]);
            }

            // 录入方向需与上级科目一致
            if (!isFromRepairOrAssignOp && !"nocontrol".equals(parent.get("accrualdirection"))
                    && !parent.getString("accrualdirection")
                    .equals(account.getString("accrualdirection"))) {
                // Skipped for repair or assign and when the parent's direction is "nocontrol". In
                // every other case the child's accrual direction must equal the parent's exactly.
                return ResManager.loadKDString("上级科目录入方向为借方（贷方），下级科目不能改为贷方（借方）或不控制。",
                        "AccountVersionControlChecker_1", "fi-bd-opplugin", new Object[0]);
            }

            // The rules in this block apply only to newly created accounts. Edited accounts are
            // handled later by doEditValidate.
            if (!account.getDataEntityState().getFromDatabase() && (null != parent)) {
                String pctrlstrategy = parent.getString("ctrlstrategy");
                // Control strategy codes "5" and "6" are the ones the message calls shared. For
                // those, a child may be added only by the org that created the parent.
                if ((createOrgId != parent.getLong("createorg_id")) && ("5".equals(pctrlstrategy)|| "6".equals(pctrlstrategy))) {
                    return ResManager.loadKDString("上级科目是共享策略，只能在上级科目的创建组织新增下级。", "AccountViewSaveValidator_2",
                            "fi-bd-opplugin", new Object[0]);
                }

                // Both start dates are logged before the comparison, so a refused historical
                // insert can be traced.
                Date startDate = parent.getDate("startdate");
                Date curDate = account.getDate("startdate");
                LOGGER.info("AccountViewSaveValidator_validate_parentstartdate:" + startDate + " ,curDatestartdate:"
                        + curDate);
                // compareDate returns -1 when the child's start date is earlier than the parent's.
                // That means the parent was versioned after the date the child would begin.
                if (-1 == AccountVersionUtil.compareDate(curDate, startDate)) {
                    return ResManager.loadKDString("上级科目在后续期间已经进行过版本化，无法在历史期间新增科目。",
                            "AccountViewSaveValidator_92", "fi-bd-opplugin", new Object[0]);
                }
                //将新公司科目的全局编码与上级组织的科目编码作比较，若一致不允许通过。
                //分配时带有 'isassign' 变量，无需比较
                if (!getOption().containsVariable("isassign")){
                    long tableId = account.getLong("accounttable_id");
                    // Nested as table id, then org id, then account number, then a set of ids. A
                    // missing table or org entry simply skips this rule.
                    Map<Long, Map<Long, Map<String, Set<Long>>>> atOrgAccounts = AccountOpContext.getContext().getAtOrgAccounts();
                    Map<Long, Map<String, Set<Long>>> orgAccounts = atOrgAccounts.get(tableId);
                    if (orgAccounts != null){
                        Map<String, Set<Long>> accounts = orgAccounts.get(createOrgId);
                        // If the creating org already has this number under the table in the
                        // context's superior-org data, a new local account with it is refused. The
                        // user is told to assign it from the superior org instead.
                        if (accounts != null && accounts.containsKey(number)){
                            return String.format(ResManager.loadKDString("新增的%s科目编码和上级组织一致，请从上级分配。", "AccountViewSaveValidator_107", "fi-bd-opplugin", new Object[0]), number);
                        }
                    }
                }

                // 上级为明细科目时，检查是否已有业务发生
                boolean isFromVersionAddLeaf = parent.getBoolean("isleaf");
                // Starts false and is filled in two steps: first from the child's start date,
                // then, if still false, over all periods. isVerAddLeafOnDomain below uses it.
                boolean isExistonOrgDomain = false;
                // Business history matters only when the parent is currently a leaf, because
                // adding a child turns it into a non-leaf account.
                if (isFromVersionAddLeaf) {
                    // 检查是否在当前组织或其下级组织存在业务发生
                    isExistonOrgDomain = BizHappenUtils.existsOnOrgDomain(parent.getLong("masterid"), createOrgId,
                            curDate);

                    // Checks vouchers or opening balances for the parent's master id on the
                    // creating org's domain from the child's start date. Any hit blocks the insert
                    // here.
                    if (BizHappenUtils
                            .existsOnOrgDomain(parent.getLong("masterid"), createOrgId, curDate)) {
                        return String.format(ResManager.loadKDString(
                                "%s科目在当前组织或下级组织有凭证或初始化余额数据，不允许直接新增下级，请先删除凭证或初始化余额数据后再新增，或通过版本化新增下级科目。",
                                "AccountViewSaveValidator_4", "fi-bd-opplugin", new Object[0]),
                                parent.getString("number"));
                    }
                }

                // 非版本化时，上级明细科目已做账则不允许新增下级
                boolean isVersion = getOption().containsVariable("isversion");
                // Outside a versioning operation, a leaf parent with business at any date (null
                // date) blocks adding children. The user must add the child through versioning
                // instead.
                if (!isVersion) {
                    if (parent.getBoolean("isleaf")) {
                        boolean isExistBiz = BizHappenUtils
                                .existsOnOrgDomain(parent.getLong("masterid"), createOrgId, null);
                        if (isExistBiz) {
                            return ResManager.loadKDString("%s科目已做账，请通过版本化操作新增下级。",
                                    "AccountViewSaveValidator_109", "fi-bd-opplugin", new Object[]{parent.getString("number")});
                        }
                    }
                }

                // 是否为版本化且上级已有业务发生
                if (!isExistonOrgDomain) {
                    // Repeats the domain check with a null date so that earlier business is also
                    // counted. The check at the start date may have been false because all
                    // activity was earlier.
                    isExistonOrgDomain = BizHappenUtils.existsOnOrgDomain(parent.getLong("masterid"),
                            createOrgId, null);
                }
                // True only when this save is a versioning operation, the parent is a leaf, and
                // the parent has business anywhere on the org domain.
                boolean isVerAddLeafOnDomain = isVersion && isFromVersionAddLeaf && isExistonOrgDomain;
                // For a leaf parent, checks whether the account is referenced by mapping entries
                // in account-table versioning. The flag picks the check mode, and also picks which
                // of the two messages below is shown.
                if(isFromVersionAddLeaf && AccountTableRefUtils.checkAccountTableReference(account, isVerAddLeafOnDomain, parentId)) {
                    if (isVerAddLeafOnDomain) {
                        return String.format(
                                ResManager.loadKDString("%s科目已被科目表版本化中的对照信息引用，请先删除对照信息后再进行版本化。",
                                        "AccountViewSaveValidator_178", "fi-bd-opplugin", new Object[0]), pnumber);
                    } else {
                        return String.format(
                                ResManager.loadKDString("%s科目已被科目表版本化中的对照信息引用，请先删除对照信息后再修改。",
                                        "AccountViewSaveValidator_176", "fi-bd-opplugin", new Object[0]), pnumber);
                    }
                }
            }
        }

        // 校验科目类型
        long curaccttableid = account.getDynamicObject("accounttable") == null ? account
                .getLong("accounttable_id") : account.getDynamicObject("accounttable").getLong("id");
        // Account type ids allowed for each table, taken from the context. The lookup expects the
        // current table to be present in that map.
        Set<Long> typeIds = AccountOpContext.getContext().getTableIdTypeIds().get(curaccttableid);

        // The account's type must belong to its own table's type list. The message names the type
        // by its number.
        if (!typeIds.contains(account.getLong("accounttype_id"))) {
            return String.format(ResManager.loadKDString("当前科目的科目表没有编码为%s的科目类型。",
                    "AccountViewSaveValidator_94", "fi-bd-opplugin", new Object[0]), account
                    .getDynamicObject("accounttype").getString("number"));
        }

        // 校验重复编码
        Set<String> numberList = AccountOpContext.getContext().getAccountNumbers(curaccttableid, createOrgId);
        // 记录导入列表中相同编码出现的次数
        int repeatNumCountInImportList = numberMapInImportList.get(curaccttableid + "+" + createOrgId + number);
        // The key joins table id, '+', org id and number with no separator after the org. Table
        // 10, org 20, number "1001" gives "10+201001". The count is read before it is incremented,
        // so the first occurrence sees 0 and the second sees 1. getPrepareData seeded every batch
        // key with 0.
        numberMapInImportList.put(curaccttableid + "+" + createOrgId + number, repeatNumCountInImportList + 1);
        // Passes the count from before this row was counted. Only a repeat of an earlier row in
        // the batch is reported as a duplicate within the import list.
        String error = isNumRepetition(account, numberList, repeatNumCountInImportList);
        if (!StringUtils.isBlank(error)) {
            return error;
        }

        // Separator, level-length and prefix rules come from the account table's own settings.
        error = checkNumberByTable(account, parentMaps);
        if (!StringUtils.isBlank(error)) {
            return error;
        }

        // 校验币种分录是否重复
        String acctcurrency = account.getString("acctcurrency");
        // Only the "designated currency" mode needs entries. "allcurrency" and "nocurrency" are
        // checked against entries in businessValidate instead.
        if ("descurrency".equals(acctcurrency)) {
            DynamicObjectCollection currencys = account.getDynamicObjectCollection("currencyentry");
            if (currencys.size() == 0) {
                return ResManager.loadKDString("币种为指定币种核算时，币种不能为空。",
                        "AccountViewSaveValidator_134", "fi-bd-opplugin", new Object[0]);
            }
            // Currency ids of all entries. Turning them into a set finds repeats: entries [1, 2,
            // 1] give a set of size 2, which is less than 3, so the save fails.
            List<Long> currIdList = currencys.stream().map(x -> x.getLong("currency.id")).collect(Collectors.toList());
            Set<Long> currIdSet = new HashSet<>(currIdList);
            if (currIdSet.size() < currIdList.size()) {
                return ResManager.loadKDString("币种为指定币种核算时，币种不能重复。", "AccountViewSaveValidator_186",
                        "fi-bd-opplugin", new Object[0]);
            }
        }

        // 校验当科目类型为损益类时，损益属性也必须为损益类属性
        String accTypeProperty = account.getString("accounttype.accounttype");
        // pltype "0" is the value the messages call "not profit and loss".
        String pltypeValue = account.getString("pltype");
        // Account type category "4" is the one the messages treat as profit and loss. Such an
        // account may not use the non-P&L type "0".
        if ("4".equals(accTypeProperty) && "0".equals(pltypeValue)) {
            return ResManager.loadKDString("科目类型为损益类，损益类型不能为非损益类科目。",
                    "AccountViewSaveValidator_7", "fi-bd-opplugin", new Object[0]);
        }
        // The reverse rule: any category other than "4" must keep pltype "0".
        if (!accTypeProperty.equals("4") && !"0".equals(pltypeValue)) {
            return ResManager.loadKDString("科目类型为非损益类，损益类型必须为非损益类科目。",
                    "AccountViewSaveValidator_172", "fi-bd-opplugin", new Object[0]);
        }

        // An empty string tells the caller the in-memory rules passed, so businessValidate runs
        // next.
        return "";
    }

    /**
     * 判断下级组织是否创建了该科目及其下级科目
     * @return boolean
     */
    public  boolean isSubOrgAcctVersion(DynamicObject account) {
        // Answers whether any child org of the use org has created this account or its descendants
        // in the same table. It returns true when the level-1 ancestor cannot be found.
        String firstNumber;
        // A level-1 account is its own top ancestor. Deeper accounts walk up through parent ids in
        // the database.
        if(account.getInt("level") == 1) {
            firstNumber = account.getString("number");
        } else {
            firstNumber = queryFirstAcct(account.getLong("id"), 0);
        }
        // An empty number means the upward walk did not reach a level-1 account, either through a
        // missing parent or the depth cap. The method then answers true.
        if(firstNumber.isEmpty()) {
           return true;
        }
        // Matches the account itself by exact longnumber, and descendants by longnumber followed
        // by a literal '_'. The backslash escapes '_' so LIKE does not treat it as a
        // single-character wildcard. For "1001" this matches "1001" and "1001_01" but not "10010".
        QFilter  fnumber = new QFilter("longnumber", "=", account.getString("longnumber"))
                .or(new QFilter("longnumber", "like", account.getString("longnumber") + "\\_%"));
        QFilter[] filters = {fnumber};
        // 用组织过滤器查询子组织是否创建了本级及其下级科目
        return isSubOrgCreateAcct(filters, account.getLong("accounttable_id"), account.getLong("useorg_id"));
    }

    /**
     * 根据当前科目id向上查找一级科目
     * @param id   当前科目id
     * @param index 已递归的层数
     * @return 一级科目的编码
     */
    private String queryFirstAcct(long id, int index) {
        // Caps the recursion at 21 lookups. Beyond that, or when a parent chain breaks, the result
        // is an empty string.
        if (index > 20) {
            return "";
        }
        QFilter fid = new QFilter("id", "=", id);
        long pid = 0;
        // try-with-resources closes the DataSet before any recursive call. At most one query
        // result is open at a time.
        try (DataSet pacctSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview",
                "number, level, parent", new QFilter[]{fid}, null)) {
            for (Row row : pacctSet) {
                int level = row.getInteger("level");
                // A level-1 row ends the walk with its number. Any other row records its parent id
                // for the next step.
                if (level ==1 ) {
                    return  row.getString("number");
                } else {
                    pid = row.getLong("parent");
                }
            }
        }
        index++;
        // Example: a level-3 id finds its level-2 parent with index 1, then the level-1
        // grandparent with index 2, and that row's number is returned.
        if (pid !=0) {
            return queryFirstAcct(pid, index);
        }
        return  "";
    }


    /**
     * 检查子组织是否创建了满足条件的科目
     * @param filters 附加的科目过滤条件
     * @return 是否有子组织创建
     */
    public boolean isSubOrgCreateAcct(QFilter[] filters, long acctableId, long useOrgId) {
        // Child org ids of the use org. The DataSet built from them is closed by the try block
        // once hasNext has been read.
        Set<Long> childOrgIds = BDUtil.getAllChildrenOrgIds(useOrgId, false);
        QFilter accTableFilter = new QFilter("accounttable", "=", acctableId);
        // The lambda builds one query for each batch of org ids it receives. Each query combines
        // the creating-org batch, the table filter and the caller's filters.
        try (DataSet accountDt = BatchProcessUtil.batchQueryDataSet(childOrgIds, batchOrgs -> {
            List<QFilter> list = new ArrayList<>();
            QFilter createOrgsfilter = new QFilter("createorg_id", "in", batchOrgs);
            list.add(createOrgsfilter);
            list.add(accTableFilter);
            list.addAll(Arrays.asList(filters));
            return QueryServiceHelper.queryDataSet("kd.fi.bd.opplugin.AccountOpContext.getAccout",
                    "bd_accountview", "number", list.toArray(new QFilter[0]), null);
        })) {
            // Any row at all means some child org created a matching account. No rows are read
            // beyond the first check.
            return accountDt.hasNext();
        }
    }

    /**
     * 判断本次操作是否为版本化操作
     */
    private boolean isReversion(AccountSaveParam param, List<DynamicObject> books, Date startDate,
                                Date subAcctStartDate) {
        // Shared cache from AccountSaveParam, keyed by period type id and start-date millis.
        // Repeated accounts with the same key query bd_period only once.
        Map<String, List<DynamicObject>> periodTypeDatePeriodMap = param.getPeriodTypeDatePeriodMap();
        // With no books, the answer compares year*100 + month for the two dates. Calendar.MONTH is
        // zero-based, so any two dates in the same calendar month give equal values whatever the
        // day.
        if (books.isEmpty()) {
            Calendar c = Calendar.getInstance();
            c.setTime(startDate);
            int curTime = c.get(Calendar.YEAR) * 100 + c.get(Calendar.MONTH);
            c.setTime(subAcctStartDate);
            int lastVersionTime = c.get(Calendar.YEAR) * 100 + c.get(Calendar.MONTH);
            if (curTime == lastVersionTime) {
                return true;
            }
        }

        for (DynamicObject book : books) {
            long periodTypeId = book.getLong("periodtype.id");
            // 每次都从数据库中获取数据很耗时间，这里构建缓存
            String periodTypeDatePeriodMapkey =
                StringUtils.join(new Object[] {periodTypeId, startDate.getTime()}, '-');
            List<DynamicObject> periodLists = periodTypeDatePeriodMap.get(periodTypeDatePeriodMapkey);
            if (periodLists == null) {
                // A period contains the start date when begindate <= startDate < enddate.
                QFilter qdate =
                    new QFilter("begindate", "<=", startDate).and(new QFilter("enddate",
                        ">", startDate));
                DynamicObjectCollection periodDyos =
                    QueryServiceHelper.query("bd_period", "begindate,enddate",
                        new QFilter[] {new QFilter("periodtype", "=", periodTypeId), qdate}, "id desc");
                periodLists = new ArrayList<>(periodDyos);
                periodTypeDatePeriodMap.put(periodTypeDatePeriodMapkey, periodLists);
            }
            for (DynamicObject period : periodLists) {
                // The check is inclusive on both ends. A sub-account start date equal to a
                // period's begin or end date still counts as the same period and returns true.
                if ((!subAcctStartDate.before(period.getDate("begindate")))
                        && (!subAcctStartDate.after(period.getDate("enddate")))) {
                    return true;
                }
            }

        }
        return false;
    }

    // ===================新增科目时，校验科目表中的分隔符、级次===================
    // 分隔符为空时编码不能包含分隔符，否则非一级科目必须包含分隔符
    // isextendpnum=true时编码必须以上级科目编码开头
    private String checkNumberByTable(DynamicObject account, Map<Object, DynamicObject> parentMaps) {

        // Reads the table's numbering settings. accountlevel holds per-level digit widths joined
        // with '-', such as "4-2-2". The separator may be empty.
        DynamicObject accountTable = account.getDynamicObject("accounttable");
        boolean isinternational = accountTable.getBoolean("isinternational");
        boolean isextendpnum = accountTable.getBoolean("isextendpnum");
        String seperator = accountTable.getString("seperator");
        String number = account.getString("number");
        int level = account.getInt("level");
        String accountlevel = accountTable.getString("accountlevel");
        // 1.校验分隔符
        if (!StringUtils.isEmpty(seperator)) {
            if (level != 1) {// 一级科目允许不包含
                if (!number.contains(seperator)) {
                    return String.format(
                            ResManager.loadKDString("当前科目表分隔符为“%s”，非一级科目请设置分隔符。",
                                    "AccountViewSaveValidator_136", "fi-bd-opplugin", new Object[0]), seperator);
                }
            }
        } else {
            if (number.contains(".")) {
                return ResManager.loadKDString("当前科目表未设置分隔符，科目不允许包含分隔符。",
                        "AccountViewSaveValidator_135", "fi-bd-opplugin", new Object[0]);
            }
        }

        // 2.校验级次
        if (isinternational) {
            String[] accountlevels = accountlevel.split("-");
            if (!StringUtils.isEmpty(seperator)) {
                // 三段式
                String[] splitNumbers = number.split("\\" + seperator);
                if (splitNumbers.length > accountlevels.length) {
                    return String.format(
                            ResManager.loadKDString("科目表设置的最大级次是%d级，当前科目编码超过该级次，请检查科目编码的设置。",
                                    "AccountViewSaveValidator_137", "fi-bd-opplugin", new Object[0]),
                            accountlevels.length);
                }
                for (int i = 0; i < splitNumbers.length; i++) {
                    // Example with "4-2-2": "1001.123" has a second segment of 3 characters
                    // against a width of 2, so it fails. "1001.12" passes.
                    if (splitNumbers[i].length() > Integer.parseInt(accountlevels[i])) {
                        return ResManager.loadKDString("国际准则下，每级科目编码设置不能超过对应级次的科目表级次设置。",
                                "AccountViewSaveValidator_11", "fi-bd-opplugin", new Object[0]);
                    }
                }
            }
        } else {
            // 全拼
            String[] accountlevels = accountlevel.split("-");
            String noneSplitNumber = number;
            if (!StringUtils.isEmpty(seperator)) {
                // Non-international tables compare digit counts with the separators removed, so
                // "1001.01" is measured as "100101".
                noneSplitNumber = number.replaceAll("\\" + seperator, "");
            }
            int curLength = noneSplitNumber.length();
            int rightLength = 0;// 当前科目的正确长度

            // A level deeper than the number of configured widths is refused before the widths are
            // summed, so no array index goes past the end.
            if (accountlevels.length < level) {
                return String.format(
                        ResManager.loadKDString("科目表设置的最大级次是%d级，当前科目编码超过该级次，请检查科目编码的设置。",
                                "AccountViewSaveValidator_137", "fi-bd-opplugin", new Object[0]),
                        accountlevels.length);
            }

            // The required length is the sum of the first level widths. For "4-2-2" at level 2
            // this is 4+2=6, and "100101" passes because its length is 6.
            for (int i = 0; i < level; i++) {
                rightLength += Integer.parseInt(accountlevels[i]);
            }

            if (rightLength != curLength) {
                return String.format(
                        ResManager.loadKDString("当前科目表级次为'%1$s'，%2$d级科目编码位数不符合科目表的设置。",
                                "AccountViewSaveValidator_138", "fi-bd-opplugin", new Object[0]),
                        accountlevel, level);
            }

            // Sums every configured width, such as 8 for "4-2-2". A stripped number longer than
            // that is refused.
            int maxLength = 0;
            for (String perlevel : accountlevels) {
                maxLength += Integer.parseInt(perlevel);
            }
            if (curLength > maxLength) {
                return String.format(
                        ResManager.loadKDString("科目表设置的最大级次是%d级，当前科目编码超过该级次，请检查科目编码的设置。",
                                "AccountViewSaveValidator_137", "fi-bd-opplugin", new Object[0]),
                        accountlevels.length);
            }

            if (!StringUtils.isEmpty(seperator)) {
                // 三段式
                String[] splitNumbers = number.split("\\" + seperator);
                // With a separator, each segment must match its level's width exactly. Example
                // with "4-2-2": "1001.1.22" fails because the second segment has 1 character
                // against 2.
                for (int i = 0; i < splitNumbers.length; i++) {
                    if (splitNumbers[i].length() != Integer.parseInt(accountlevels[i])) {
                        return String.format(
                                ResManager.loadKDString("当前科目表级次为'%1$s'，%2$d级科目编码位数不符合科目表的设置。",
                                        "AccountViewSaveValidator_138", "fi-bd-opplugin", new Object[0]),
                                accountlevel, level);
                    }
                }
            }
        }

        // 3.检验前缀继承
        DynamicObject parentAcct =
                account.getLong("parent_id") == 0 ? null : parentMaps.get(account.getLong("parent_id"));
        // Prefix inheritance uses only parentMaps. With isextendpnum set, parent "1001" accepts
        // "100101" and refuses "200101".
        if (parentAcct != null && isextendpnum) {// 从上级id获取父级科目
            String parentNum = parentAcct.getString("number");
            if (!number.startsWith(parentNum)) {
                return ResManager.loadKDString("编码前缀与上级编码不一致。",
                        "AccountViewSaveValidator_14", "fi-bd-opplugin", new Object[0]);
            }
        }
        return "";
    }

    /**
     * 准备校验数据
     * @return 导入列表编码计数及数据库中的科目
     */
    private Object[] getPrepareData(ExtendedDataEntity[] dataEntities) {

        // Slot 0 always holds the number counter map. Slot 1 is set only when the batch contains
        // stored accounts.
        Object[] r = new Object[2];

        Map<String, Integer> numberMapInImportList = new HashMap<>();

        // 统计编码，收集编辑的科目id
        List<Long> idsInDB = new ArrayList<>();
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject acct = entity.getDataEntity();
            DynamicObject accttable = acct.getDynamicObject("accounttable");

            // The table id comes from the loaded reference when present, and from the raw id field
            // otherwise. validate() uses the same rule, so both build identical keys.
            long accttableid = accttable == null ? acct.getLong("accounttable_id") : accttable.getLong("id");
            long createorgid = acct.getLong("createorg_id");
            String number = acct.getString("number");

            // Seeds each table+org+number key with 0 exactly once. This lets validate() read the
            // count without a null check for every entity in the batch.
            if (numberMapInImportList.get(accttableid + "+" + createorgid + number) == null) {
                numberMapInImportList.put(accttableid + "+" + createorgid + number, 0);
            }
            // Only entities read from the database are edits. Their ids are collected so the
            // stored copies can be loaded in one call.
            if (acct.getDataEntityState().getFromDatabase()) {
                idsInDB.add(acct.getLong("id"));
            }

        }
        r[0] = numberMapInImportList;

        // 编辑时加载数据库中的科目
        if (!idsInDB.isEmpty()) {
            // Loads stored copies keyed by primary key. checkOrgControllevel and businessValidate
            // compare the incoming values against these.
            Map<Object, DynamicObject> acctsInDB =
                    BusinessDataServiceHelper.loadFromCache(idsInDB.toArray(), EntityMetadataCache.getDataEntityType("bd_accountview"));
            r[1] = acctsInDB;
        }
        return r;
    }

    /**
     * 检测编码是否重复
     */
    private String isNumRepetition(DynamicObject account, Set<String> numberList, int repeatNumCountInImportList) {

        // The duplicate-number rule applies only to new accounts, which have master id 0. Edited
        // accounts keep their number and skip it.
        String number = account.getString("number");
        // 1.新增时判断是否存在
        long masterid = account.getLong("masterid");
        if (masterid == 0) {
            // A number already stored for this table and creating org is refused first. The
            // in-batch duplicate message is used only when the stored set does not contain it.
            if (numberList.contains(number)) {
                return ResManager.loadKDString("编码已存在。", "AccountViewSaveValidator_15", "fi-bd-opplugin", new Object[0]);
            } else {
                if (repeatNumCountInImportList != 0) {
                    return ResManager.loadKDString("编码在导入列表中已存在。", "AccountViewSaveValidator_16", "fi-bd-opplugin", new Object[0]);
                }
            }
        }
        return "";
    }

    // 上级组织及上级组织科目的缓存
    private Map<Long, List<Long>> porgsMap = new HashMap<>();
    /**
     * Per-instance caches keyed by use org id. One holds the superior org ids, the other holds
     * accounts created in those orgs for each table. checkOrgControllevel reads porgsMap directly,
     * relying on an earlier cacheAccts call for the same org to have filled it.
     */
    private Map<Long, Map<Long, List<Map<String, String>>>> acctsMap = new HashMap<>();

    /**
     * 获取上级组织中同编码且控制级次最大的科目
     * @param acctsMap
     *            key1:科目表，key2:组织单元，value：该组织单元的上级组织创建的科目
     * @param tableId
     *            科目表
     * @param useorgId
     *            组织单元
     * @param number
     *            编码
     * @return 科目信息，不存在时为null
     */
    private Map<String, String> getCtrlAcct(Map<Long, Map<Long, List<Map<String, String>>>> acctsMap, Long tableId,
                                            Long useorgId, String number) {

        // Among cached superior-org accounts whose number equals the given number, keeps the one
        // with the highest orgcontrollevel. Because the test is >=, a later row wins a tie. The
        // result is null when the table, org or number has no cached entry.
        Map<String, String> result = null;
        // 科目表下的缓存
        Map<Long, List<Map<String, String>>> tableAcctMap = acctsMap.get(tableId);
        if (tableAcctMap != null) {
            List<Map<String, String>> orgAcctList = tableAcctMap.get(useorgId);
            if (orgAcctList != null) {
                long maxOrgCtrlLevel = 0;
                for (Map<String, String> map : orgAcctList) {
                    String cnum = map.get("number");
                    if (cnum.equals(number)) {
                        // Control levels are stored as strings in the cache and parsed here.
                        // Levels 1, 3 and 2 for the same number select the row with 3.
                        long cctrllevel = Long.parseLong(map.get("orgcontrollevel"));
                        if (cctrllevel >= maxOrgCtrlLevel) {
                            maxOrgCtrlLevel = cctrllevel;
                            result = map;
                        }
                    }
                }
            }
        }
        return result;
    }

    private void cacheAccts(Map<Long, Map<Long, List<Map<String, String>>>> acctsMap, long useorgId,
                            long accounttableId) {
        // Superior org ids are looked up once per use org. An empty list leaves acctsMap without
        // an entry, so getCtrlAcct later returns null.
        List<Long> porgIds = porgsMap.get(useorgId);
        if (porgIds == null) {
            porgIds = BDUtil.getAllSuperiorOrgIds(useorgId, false);
            porgsMap.put(useorgId, porgIds);
        }
        if (!porgIds.isEmpty()) {
            Map<Long, List<Map<String, String>>> tableAcctMap = acctsMap.computeIfAbsent(accounttableId, f -> new HashMap<>());
            List<Map<String, String>> orgAcctList = tableAcctMap.get(useorgId);
            // The account query runs once per table and use org pair. Later calls reuse the list
            // even when the number being searched is different.
            if (orgAcctList == null) {
                orgAcctList = new ArrayList<>();
                QFilter q1 = new QFilter("accounttable", "=", accounttableId);
                QFilter q2 = new QFilter("createorg", "in", porgIds);
                try (DataSet dt = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview",
                        "id,masterid,number,createorg,isallowca,orgcontrollevel", new QFilter[] {q1, q2}, null)) {
                    Row row = null;
                    while (dt.hasNext()) {
                        row = dt.next();
                        Map<String, String> map = new HashMap<>();
                        map.put("number", row.getString("number"));
                        map.put("orgcontrollevel", row.getString("orgcontrollevel"));
                        // isallowca is stored as String.valueOf of the raw value. A Boolean gives
                        // "true" or "false", and Boolean.parseBoolean in the callers turns
                        // anything else, including "null", into false.
                        map.put("isallowca", String.valueOf((Object) row.get("isallowca")));
                        orgAcctList.add(map);
                    }
                }

                // An empty list is stored too, so an org pair with no superior-org accounts is not
                // queried again.
                tableAcctMap.put(useorgId, orgAcctList);
            }
        }
    }

    /**
     * 校验允许公司增加下级科目及控制级次
     * @param isEdit
     *            是否编辑时的检验
     */
    @SuppressWarnings("unchecked")
    private String checkOrgControllevel(DynamicObject account, Map<Long, DynamicObject> dataEntitiesMap,
                                        Map<Object, DynamicObject> parentMaps, Object acctsInDB, boolean isEdit) {
        // Has two paths. An edit or assign runs the rules only when isallowca or orgcontrollevel
        // changed in this save. A new account gets the first-level creator rule, then superior-org
        // and parent rules. The result is message text, or an empty string.
        boolean isFromRepairOrAssignOp = AccountVersionOpVars.isFromRepairOrAssignView(getOption());

        long parentId = account.getLong("parent_id");
        long masterid = account.getLong("masterid");
        long useorgId = account.getLong("useorg_id");
        long accounttableId = account.getLong("accounttable_id");
        long tableOrgId = account.getDynamicObject("accounttable").getLong("org_id");
        boolean isallowca = account.getBoolean("isallowca");
        // orgcontrollevel is a string field and is parsed as an integer. A non-numeric value would
        // throw here.
        int controllevel = Integer.parseInt(account.getString("orgcontrollevel"));
        Map<String, String> ctrlAcct = null;

        boolean isAssign = getOption().containsVariable("isassign");
        // 编辑或者是分配
        if (isEdit || isAssign) {
            // 是否修改了允许公司增加下级科目或控制级次
            Iterable<IDataEntityProperty> it = account.getDataEntityState().getBizChangedProperties();
            // Set when a business-changed property is isallowca or orgcontrollevel. Without either
            // change the edit path returns an empty string immediately.
            boolean checkFlag = false;
            for (IDataEntityProperty iDataEntityProperty : it) {
                String changeKey = iDataEntityProperty.getName();
                if (changeKey.equals("isallowca") || changeKey.equals("orgcontrollevel")) {
                    checkFlag = true;
                    break;
                }
            }

            if (checkFlag) {
                // 从缓存中获取
                long id = account.getLong("id");
                // The stored copy comes from the map built in getPrepareData, looked up by the
                // entity id.
                DynamicObject acctInDB = ((Map<Object, DynamicObject>)acctsInDB).get(id);
                boolean isallowcaDB = acctInDB.getBoolean("isallowca");
                // Only turning "allow companies to add sub-accounts" from off to on is checked.
                // Turning it off needs no agreement from superiors.
                if (isallowca && !isallowcaDB) {
                    // 存放科目的缓存
                    cacheAccts(acctsMap, useorgId, accounttableId);
                    // 定义上级的科目参数
                    ctrlAcct = getCtrlAcct(acctsMap, accounttableId, useorgId, account.getString("number"));
                    // 如果上级科目的控制信息存在
                    if (ctrlAcct != null) {
                        // Repair and assign operations may turn it on even when the superior org's
                        // same-number account does not allow it.
                        boolean ctrlIsallowca = Boolean.parseBoolean(ctrlAcct.get("isallowca"));
                        // 修复、分配放行
                        if (!ctrlIsallowca && !isFromRepairOrAssignOp) {
                            return ResManager.loadKDString("上级组织不勾选允许公司增加下级科目时，下级组织也不能勾选。",
                                    "AccountViewSaveValidator_22", "fi-bd-opplugin", new Object[0]);
                        }
                    }
                    // The same rule applied to the parent account: a parent without the flag
                    // blocks the child from setting it, except in repair or assign.
                    if (parentId != 0) {
                        DynamicObject parent = parentMaps.get(parentId) == null ? dataEntitiesMap.get(parentId) :
                                parentMaps.get(parentId);
                        if (parent != null) {
                            boolean pisallowca = parent.getBoolean("isallowca");
                            // 修复、分配放行
                            if (!pisallowca && !isFromRepairOrAssignOp) {
                                return ResManager.loadKDString(
                                        "上级科目不勾选允许公司增加下级科目时，下级科目也不能勾选。",
                                        "AccountViewSaveValidator_23", "fi-bd-opplugin", new Object[0]);
                            }
                        }
                    }
                }
                // Compares the new control level with the stored one. A lower level must still be
                // at least the superior org's and the parent's levels, while a higher one must not
                // exceed any subordinate's.
                int controllevelDB = Integer.parseInt(acctInDB.getString("orgcontrollevel"));
                if (controllevel < controllevelDB) {
                    // 定义上级的科目参数
                    cacheAccts(acctsMap, useorgId, accounttableId);
                    ctrlAcct = getCtrlAcct(acctsMap, accounttableId, useorgId, account.getString("number"));
                    if (ctrlAcct != null) {
                        int ctrlcontrollevel = Integer.parseInt(ctrlAcct.get("orgcontrollevel"));
                        // Example: the superior org's account controls to level 2, and this org
                        // lowers its own level from 3 to 1. Since 1 < 2, the save is refused.
                        if (controllevel < ctrlcontrollevel) {
                            return ResManager.loadKDString("当前组织科目的控制级次必须大于等于上级组织该科目的控制级次。",
                                    "AccountViewSaveValidator_141", "fi-bd-opplugin", new Object[0]);
                        }
                    }
                    if (parentId != 0) {
                        DynamicObject parent = parentMaps.get(parentId) == null ? dataEntitiesMap.get(parentId) :
                                parentMaps.get(parentId);
                        if (null != parent) {
                            int pcontrollevel = Integer.parseInt(parent.getString("orgcontrollevel"));
                            if (controllevel < pcontrollevel) {
                                return ResManager.loadKDString("当前科目的控制级次必须大于等于上级科目的控制级次。",
                                        "AccountViewSaveValidator_142", "fi-bd-opplugin", new Object[0]);
                            }
                        }
                        // With a parent present, the lowered level has been fully checked, so the
                        // method returns here and does not fall through to the general path.
                        return "";
                    }
                } else if (controllevel > controllevelDB) { // 判断是否存在控制级次更小的下级，存在则不允许
                    List<Long> subOrgIds = BDUtil.getAllSubordinateOrgs(useorgId, true);
                    boolean exist = false;
                    try (DataSet ds = BDUtil.getAllSubAccts(account, new HashSet<>(subOrgIds))) {
                        for (Row row : ds) {
                            // The account's own row is excluded, and the comparison uses that
                            // row's "controllevel" column.
                            if (row.getLong("id") != account.getLong("id")
                                    && controllevel > Integer.parseInt(row.getString("controllevel"))) {
                                exist = true;
                                break;
                            }
                        }
                    }
                    if (exist) {
                        return ResManager.loadKDString(
                                "当前科目控制级次必须小于等于下级组织和下级科目的控制级次。",
                                "AccountViewSaveValidator_155", "fi-bd-opplugin", new Object[0]);
                    } else {
                        return "";
                    }
                }
            }
            // Edit or assign with no blocking condition ends here. The new-account rules below
            // never run for it.
            return "";
        } else {
            // A new level-1 account (no master id, no parent) must be created by the org that owns
            // the account table.
            if ((useorgId != tableOrgId) && (masterid == 0) && (parentId == 0)) {
                return ResManager.loadKDString("一级科目只能由科目表的创建组织创建。",
                        "AccountViewSaveValidator_17", "fi-bd-opplugin", new Object[0]);
            }
        }

        // 1）检查上级组织及上级科目的勾选和控制级次
        if (parentId != 0) {

            // A parent that cannot be resolved passes here. For new accounts, checkParentExist
            // reports it later.
            DynamicObject parent = parentMaps.get(parentId) == null ? dataEntitiesMap.get(parentId) : parentMaps
                    .get(parentId);
            if (parent == null) {
                return "";
            }

            // 存放科目的缓存
            cacheAccts(acctsMap, useorgId, accounttableId);
            // 定义上级的科目参数
            ctrlAcct = getCtrlAcct(acctsMap, accounttableId, useorgId, parent.getString("number"));
            if (ctrlAcct != null) {
                boolean ctrlIsallowca = Boolean.parseBoolean(ctrlAcct.get("isallowca"));
                // If that copy does not allow additions, the new child is refused no matter what
                // the local parent allows.
                if (!ctrlIsallowca) {
                    return String.format(ResManager.loadKDString(
                            "上级组织%s科目勾选了'不允许下级组织增加科目'选项，下级组织不允许增加该科目的下级科目。",
                            "AccountViewSaveValidator_139", "fi-bd-opplugin", new Object[0]), ctrlAcct.get("number"));
                }

                // 控制级次的合理校验
                int ctrlOrgcontrollevel = Integer.parseInt(ctrlAcct.get("orgcontrollevel"));
                int level = account.getInt("level");
                // Levels up to and including the controlled level belong to the superior org.
                // Control level 2 blocks a new level-2 account, and a level-3 account passes.
                if (level <= ctrlOrgcontrollevel) {
                    return String.format(
                            ResManager.loadKDString("上级组织%1$s科目控制到%2$d级，当前科目级次为%3$d，不允许新增。",
                                    "AccountViewSaveValidator_19", "fi-bd-opplugin", new Object[0]),
                            ctrlAcct.get("number"), Integer.parseInt(ctrlAcct.get("orgcontrollevel")),
                            account.getInt("level"));
                }
            }

            // 2. 上下级组织不能创建同级次科目
            if (!isAssign) { // 分配时不校验
                int level = account.getInt("level");
                // 不允许在上级组织已有同级次科目时新增
                List<Long> porgIds = porgsMap.get(useorgId);
                QFilter forgId = new QFilter("org", "in", porgIds);
                QFilter facctTableId = new QFilter("accounttable", "=", accounttableId);
                // Matches any account whose longnumber starts with the parent's longnumber, at the
                // new account's level, in the superior orgs.
                QFilter fnumber = QFilter.like("longnumber", parent.getString("longnumber") + "%");
                QFilter flevel = new QFilter("level", "=", level);

                DynamicObject dyn = QueryServiceHelper.queryOne("bd_accountview", "id", new QFilter[] {forgId,
                        fnumber, flevel, facctTableId});
                if (Objects.nonNull(dyn)) {
                    return String.format(
                            ResManager.loadKDString("上级组织创建了%s级科目，当前组织不能再创建同级次科目。",
                                    "AccountViewSaveValidator_173", "fi-bd-opplugin", new Object[0]),
                            level, level);
                }

                // 不允许在下级组织已有同级次科目时新增
                List<Long> subOrgIds = BDUtil.getAllSubordinateOrgs(useorgId, false);
                // The current org is added so its own rows can be told apart below. The list
                // returned for subordinate orgs is modified in place.
                subOrgIds.add(useorgId); // 也包含当前组织

                DataSet subOrgDs = BatchProcessUtil.batchQueryDataSet(subOrgIds,
                        batchOrgs -> QueryServiceHelper.queryDataSet("" + this.getClass() + ".add",
                                "bd_accountview", "number,org.id",
                                new QFilter[]{new QFilter("org", "in", batchOrgs), fnumber, flevel,
                                        facctTableId},
                                null));
                // Numbers at this level already present in the current org are removed from the
                // subordinate set. A number shared with a subordinate does not block. For example,
                // sub {"100101","100102"} minus current {"100101"} leaves {"100102"}, which
                // blocks.
                Set<String> curOrgNumbers = new HashSet<>(10);
                Set<String> subOrgNumbers = new HashSet<>(10);
                for (Row row : subOrgDs) {
                    if (row.getLong("org.id") == useorgId) {
                        curOrgNumbers.add(row.getString("number"));
                    } else {
                        subOrgNumbers.add(row.getString("number"));
                    }
                }
                subOrgNumbers.removeAll(curOrgNumbers);
                if (!subOrgNumbers.isEmpty()) {
                    return String.format(
                            ResManager.loadKDString("下级组织创建了%s级科目，当前组织不能再创建同级次科目。",
                                    "AccountViewSaveValidator_110", "fi-bd-opplugin", new Object[0]),
                            level, level);
                }

                // 3.检测上下级科目勾选是否允许公司增加下级科目
                boolean pisallowca = parent.getBoolean("isallowca");
                // The parent's control level string is parsed here. Rule 4 below uses it only when
                // both accounts allow companies to add sub-accounts.
                int pcontrollevel = Integer.parseInt(parent.getString("orgcontrollevel"));
                // 上级科目不允许，下级科目也不允许
                if (!isFromRepairOrAssignOp && !pisallowca && isallowca) {
                    return ResManager.loadKDString("上级科目不允许公司增加下级科目时，下级科目也不允许。",
                            "AccountViewSaveValidator_20", "fi-bd-opplugin", new Object[0]);
                }

                // 4.上级科目的控制级次必须小于等于下级科目的控制级次
                if (pisallowca && isallowca) {
                    // With both flags on, a child may not control fewer levels than its parent.
                    // Parent 3 and child 2 fails, while child 3 or 4 passes.
                    if (controllevel < pcontrollevel) {
                        return ResManager.loadKDString("上级科目控制级次必须小于等于下级科目的控制级次。",
                                "AccountViewSaveValidator_140", "fi-bd-opplugin", new Object[0]);
                    }
                }
            }

        }
        return "";
    }

    private List<String> getNumber(DataSet ds) {
        List<String> list = new ArrayList<>(10);
        for (Row row : ds) {
            list.add(row.getString("number"));
        }
        return list;
    }

    // 上级科目勾选时，下级科目也须勾选的属性
    private static String[] fieldKeys = {"acnotice", "ischangecurrency", "bw", "isqty"};
    /**
     * Display names for fieldKeys, index for index. They are loaded once, when the class
     * initialises.
     */
    private static String[] fieldNames =
            {ResManager.loadKDString("往来通知", "AccountViewSaveValidator_26", "fi-bd-opplugin", new Object[0]),
                    ResManager.loadKDString("期末调汇", "AccountViewSaveValidator_27", "fi-bd-opplugin", new Object[0]),
                    ResManager.loadKDString("表外科目", "AccountViewSaveValidator_28", "fi-bd-opplugin", new Object[0]),
                    ResManager.loadKDString("数量核算", "AccountViewSaveValidator_29", "fi-bd-opplugin", new Object[0])};
    /**
     * Assist-row flags checked between levels, with display names at the same index in
     * entryFieldNames.
     */
    private static String[] entryFields = {"isrequire", "isdetail", "enaccheck"};
    private static String[] entryFieldNames =
            {ResManager.loadKDString("必录", "AccountViewSaveValidator_30", "fi-bd-opplugin", new Object[0]),
                    ResManager.loadKDString("明细", "AccountViewSaveValidator_31", "fi-bd-opplugin", new Object[0]),
                    ResManager.loadKDString("往来核算", "AccountViewSaveValidator_32", "fi-bd-opplugin", new Object[0])};

    // 核算维度校验方向：校验下级、校验上级
    private static final String ITEMCHECK_SUB = "SUB";
    /**
     * Chooses the message wording in checkItems. SUB reports a subordinate that lacks a flag, and
     * PAR reports a parent that has one.
     */
    private static final String ITEMCHECK_PAR = "PAR";

    /**
     * Description 对基础资料业务规则的校验
     */
    @SuppressWarnings("unchecked")
    private String businessValidate(DynamicObject account, Map<Long, DynamicObject> dataEntitiesMap,
                                     Map<Object, DynamicObject> parentMaps, Object acctsInDB) {

        // Runs the database-backed and cross-field rules in order: period existence, control-level
        // rules, cash and bank rules, assist rows, currencies, parent consistency, then duplicate
        // assist items. It returns null when all pass, which the caller's isNotBlank treats as
        // success.
        boolean isEdit = account.getDataEntityState().getFromDatabase();
        // 是否来自修复或者分配
        boolean isFromRepairOrAssignOp = AccountVersionOpVars.isFromRepairOrAssignView(getOption());
        //检测维护版本化日期所属的会计期间
        if (null != account.getDate("startdate")) {
            // An empty result from getLaterCrossPeriods for the start date means no accounting
            // period covers it, so the user is asked to maintain the period first.
            if (BDUtil.getLaterCrossPeriods(account.getDate("startdate")).isEmpty()) {
                return ResManager.loadKDString(
                        "尚未维护版本化日期所属的会计期间，请前往【基础资料】-【会计期间】维护版本化日期所属的会计期间。",
                        "AccountViewSaveValidator_165", "fi-bd-opplugin", new Object[0]);
            }
        }
        // 控制级次及勾选合规校验：上下级科目&上下级组织
        String controlresult = checkOrgControllevel(account, dataEntitiesMap, parentMaps, acctsInDB, isEdit);
        // A control-level failure ends validation before any property rule runs.
        if (!controlresult.isEmpty()) {
            return controlresult;
        }

        long parentId = account.getLong("parent_id");
        // Counts how many of cash, bank and cash equivalent are ticked. Two or more is refused,
        // for example cash together with bank.
        int count = 0;
        boolean isCash = account.getBoolean("iscash");
        boolean isBank = account.getBoolean("isbank");
        boolean isCashQuivalent = account.getBoolean("iscashequivalent");
        boolean isAcNotice = account.getBoolean("acnotice");
        // 1.现金科目，银行科目和现金等价物三选一
        if (isCash) {
            count += 1;
        }
        if (isBank) {
            count += 1;
        }
        if (isCashQuivalent) {
            count += 1;
        }
        if (count > 1) {
            return ResManager.loadKDString("现金科目、银行科目和现金等价物只能勾选其中一项。",
                    "AccountViewSaveValidator_33", "fi-bd-opplugin", new Object[0]);
        }
        // 2.现金、银行科目必须勾选登日记账
        boolean isJournal = account.getBoolean("isjournal");
        // The block runs unless the account is cash or bank without the journal flag. That case
        // goes to the final else and gets the "must keep a journal" message.
        if (!(isCash || isBank) || isJournal) {
            DynamicObject accounttype = account.getDynamicObject("accounttype");
            if (accounttype != null) {
                String t = accounttype.getString("accounttype");
                boolean isAccheck = account.getBoolean("accheck");
                // 4.预算类科目类型不能勾选现金科目、银行科目、现金等价物、往来通知、往来核算等属性。
                boolean isBudGet = isCashQuivalent || isCash || isBank || isAcNotice || isAccheck;
                // For budget account types, the cash-like and current-account flags are checked
                // first, and the journal flag is checked only if those are clear.
                boolean isBudGetType = AccountType.isBudGetType(t);
                if (isBudGetType && isBudGet) {
                    return ResManager.loadKDString(
                            "当科目类型为%s时，不能勾选或者开启现金科目、银行科目、现金等价物、往来通知、往来核算属性。",
                            "AccountViewSaveValidator_171", "fi-bd-opplugin", new Object[]{accounttype.getString("name")});
                } else if (isBudGetType && account.getBoolean("isjournal")) {
                    return ResManager.loadKDString("当科目类型为%s时，不能勾选登日记账属性。",
                            "AccountViewSaveValidator_182", "fi-bd-opplugin",
                            new Object[]{accounttype.getString("name")});
                }
                // 5.当科目类型不为资产时，不能勾选现金科目、银行科目、现金等价物。
                boolean isPlanAcct = "0".equals(t);
                // Type code "0" is the one the message calls assets. Any other type may not be
                // cash, bank or cash equivalent.
                if (!isPlanAcct && (isCash || isBank || isCashQuivalent)) {
                    return ResManager.loadKDString(
                            "当科目类型不为资产时，不能勾选现金科目、银行科目、现金等价物。",
                            "AccountViewSaveValidator_34", "fi-bd-opplugin", new Object[0]);
                }
                //6.不是表外科目，不能勾选表外 bw
                boolean isMemo = "5".equals(t);
                // Type code "5" is the one the messages treat as off-balance. Only that type may
                // set the bw flag.
                if(!isMemo) {
                    boolean isBw = account.getBoolean("bw");
                    if(isBw) {
                        return ResManager.loadKDString(
                                "非表外类型科目，不能勾选表外科目属性。",
                                "AccountViewSaveValidator_174", "fi-bd-opplugin", new Object[0]);
                    }
                }
            }
            // 7.未勾数量核算时，计量单位和计量单位分组不能填写。
            boolean isqty = account.getBoolean("isqty");
            // Without quantity accounting, both the unit group and the unit must be empty. Setting
            // either one fails.
            if (!isqty) {
                DynamicObject measureunitgroup = account.getDynamicObject("measureunitgroup");
                DynamicObject measureunit = account.getDynamicObject("measureunit");
                if (!(measureunitgroup == null && measureunit == null)) {
                    return ResManager.loadKDString("未勾选数量核算时，无法填写计量单位和计量单位分组。",
                            "AccountViewSaveValidator_35", "fi-bd-opplugin", new Object[0]);
                }
            }
            // 8.当核算类型为表外科目时，不能勾选往来通知属性
            boolean isbw = account.getBoolean("bw");
            if (isbw) {
                if (isAcNotice) {
                    return ResManager.loadKDString("当科目类型为表外科目时，不能勾选往来通知。",
                            "AccountViewSaveValidator_36", "fi-bd-opplugin", new Object[0]);
                }
            }
            // 9.选择发送往来通知单，核算项目不能为空
            List<Long> itemIds = new ArrayList<>();
            // Sending current-account notices needs at least one assist row with an item. Rows
            // without an item are not counted.
            if (isAcNotice) {
                DynamicObjectCollection checkitementry = account.getDynamicObjectCollection("checkitementry");
                for (DynamicObject item : checkitementry) {
                    if (item.getDynamicObject("asstactitem") != null) {
                        itemIds.add(item.getDynamicObject("asstactitem").getLong("id"));
                    }
                }
                if (itemIds.size() == 0) {
                    return ResManager.loadKDString("当前科目为发送往来通知单科目，核算维度不能为空。",
                            "AccountViewSaveValidator_37", "fi-bd-opplugin", new Object[0]);
                }
            }

            // 10.核算维度分录校验
            Map<Long, DynamicObject> checkitemMap = new HashMap<>();
            // Builds item id to row for the parent comparison below, and notes whether any assist
            // item takes its values from cash accounts or bank accounts.
            DynamicObjectCollection checkitementry = account.getDynamicObjectCollection("checkitementry");
            boolean isCashOrgBankSource = false;
            for (DynamicObject checkitem : checkitementry) {
                if (checkitem.getDynamicObject("asstactitem") == null) {
                    // A row with no item may not carry required or detail settings. Such rows are
                    // otherwise skipped by every later assist rule.
                    if (checkitem.get("isrequire") != null || checkitem.get("isdetail") != null) {
                        return ResManager.loadKDString("核算维度为空时，必录、明细属性也应该为空。",
                                "AccountViewSaveValidator_143", "fi-bd-opplugin", new Object[0]);
                    }
                    continue;
                }

                DynamicObject assisItem = checkitem.getDynamicObject("asstactitem");
                String valuesourceId = assisItem.getString("valuesource_id");
                // These two value sources count as cash-or-bank dimensions for the journal rule
                // further down.
                if ((valuesourceId.equals("cas_accountcash")
                        || valuesourceId.equals("bd_accountbanks")) && !isCashOrgBankSource) {
                    isCashOrgBankSource = true;
                }

                boolean isrequire = checkitem.getBoolean("isrequire");
                boolean enaccheck = checkitem.getBoolean("enaccheck");
                // A dimension used for current-account checking must also be required.
                if (enaccheck && !isrequire) {
                    return ResManager.loadKDString("勾选往来核算的核算维度必须必录。",
                            "AccountViewSaveValidator_40", "fi-bd-opplugin", new Object[0]);
                }
                // 11.手工录入的核算维度不能选往来核算。
                String valuetype = assisItem.getString("valuetype");
                // valuetype "3" is the code the message calls manual input. It cannot take
                // current-account checking.
                if (enaccheck && "3".equals(valuetype)) {
                    return ResManager.loadKDString("值类型为手工输入的核算维度不允许勾选往来核算。",
                            "AccountViewSaveValidator_41", "fi-bd-opplugin", new Object[0]);
                }
                // A later row with the same item id replaces the earlier one in this map. Repeats
                // are reported by the duplicate-item check near the end.
                checkitemMap.put(checkitem.getDynamicObject("asstactitem").getLong("id"), checkitem);
            }
            // 12.登日记账的非现金类科目必须包含现金账户或银行账户核算维度
            if (!isCash && !isBank && !isCashQuivalent) {
				// A non-cash account that keeps a journal must have a cash-account or bank-account
				// dimension.
				if (!isCashOrgBankSource && isJournal) {
					return ResManager.loadKDString("登日记账的非现金类科目必须设置现金账户或银行账户核算维度。",
							"AccountViewSaveValidator_180", "fi-bd-opplugin", new Object[0]);
				}
            }

            // 13.核算项目如果选了计量单位，则计量分组和选的分组必须一致
            DynamicObject measureunitgroup = account.getDynamicObject("measureunitgroup");
            DynamicObject measureunit = account.getDynamicObject("measureunit");
            if (measureunit != null && measureunitgroup != null) {
                long unitgroupid = measureunit.getLong("group.id");
                // The unit's group id must equal the chosen group's primary key. Otherwise the
                // unit does not belong to that group.
                long groupid = Long.parseLong(String.valueOf(measureunitgroup.getPkValue()));
                if (unitgroupid != groupid) {
                    return ResManager.loadKDString("所选的计量单位分组里没有所选的计量单位。",
                            "AccountViewSaveValidator_42", "fi-bd-opplugin", new Object[0]);
                }
            }
            // 14.币种分录不能配置“不核算外币”和“核算所有币种”
            String acctcurrency = account.getString("acctcurrency");
            DynamicObjectCollection curentry = account.getDynamicObjectCollection("currencyentry");
            // The "allcurrency" and "nocurrency" modes cannot carry currency entries.
            if (!(curentry.isEmpty()) && ("allcurrency".equals(acctcurrency) || "nocurrency".equals(acctcurrency))) {
                return ResManager.loadKDString("当不核算币种或者核算所有币种时，不需要增加币种分录明细。",
                        "AccountViewSaveValidator_44", "fi-bd-opplugin", new Object[0]);
            }

            // 与上级科目的一致性校验
            if (parentId != 0) {
                // A parent that cannot be resolved ends the checks early with an empty string. The
                // missing parent is reported elsewhere for new accounts.
                DynamicObject parent = parentMaps.get(parentId) == null ? dataEntitiesMap.get(parentId) : parentMaps
                        .get(parentId);
                if (parent == null) {
                    return "";
                }


                // 1.校验科目类型是否一致
                long accounttypeId = account.getLong("accounttype_id");
                long parentaccounttypeId = parent.getLong("accounttype_id");
                // Child and parent must share the same account type id.
                if (accounttypeId != parentaccounttypeId) {
                    return ResManager.loadKDString("科目类型和上级科目不一致。",
                            "AccountViewSaveValidator_45", "fi-bd-opplugin", new Object[0]);
                }
                // 2.现金科目、银行科目和现金等价属性应该与上级科目一致
                boolean parentiscash = parent.getBoolean("iscash");
                boolean parentisbank = parent.getBoolean("isbank");
                boolean parentiscashequivalent = parent.getBoolean("iscashequivalent");
                // Cash and bank must match the parent in both directions. Cash equivalent is
                // one-way: a ticked parent forces the child, but a child may tick it when the
                // parent does not.
                if ((isCash != parentiscash || isBank != parentisbank || isCashQuivalent != parentiscashequivalent)) {
                    if (isCash != parentiscash || isBank != parentisbank) {
                        return ResManager.loadKDString("现金科目、银行科目勾选状态应该和上级科目保持一致。",
                                "AccountViewSaveValidator_46", "fi-bd-opplugin", new Object[0]);
                    } else {
                        if (parentiscashequivalent && !isCashQuivalent) {
                            return ResManager.loadKDString("上级科目勾选现金等价属性时，下级科目必须与上级科目保持一致。",
                                    "AccountViewSaveValidator_167", "fi-bd-opplugin", new Object[0]);
                        }
                    }
                }
                // 3.检测上下级科目的手工录入属性是否一致
                boolean parentismanual = parent.getBoolean("ismanual");
                // Only a parent with manual entry off restricts the child. Repair and assign may
                // still set it on.
                if (!parentismanual) {
                    boolean ismanual = account.getBoolean("ismanual");
                    if ((parentismanual != ismanual) && (!isFromRepairOrAssignOp)) {
                        return ResManager.loadKDString("当上级科目的手工录入属性为否时，下级不能为是。",
                                "AccountViewSaveValidator_47", "fi-bd-opplugin", new Object[0]);
                    }
                }

                // 4.往来通知、期末调汇、表外科目、数量核算：上级勾选时下级也须勾选
                for (int i = 0; i < fieldKeys.length; i++) {
                    if (isFromRepairOrAssignOp) {
                        if (!fieldKeys[i].equals("bw")) {
                            continue;
                        }
                    }
                    boolean field = account.getBoolean(fieldKeys[i]);
                    boolean parentField = parent.getBoolean(fieldKeys[i]);
                    if(parentField && field != parentField) {
                        return String.format(
                                ResManager.loadKDString("%s属性的勾选状态应该和上级科目保持一致。", "AccountViewSaveValidator_111",
                                        "fi-bd-opplugin", new Object[0]),
                                fieldNames[i]);
                    }
                }

                // 5.检测上级科目的核算维度在下级科目中是否存在
                DynamicObjectCollection parentcheckitementry = parent.getDynamicObjectCollection("checkitementry");
                // Every item on the parent must appear on the child. A parent row with no item is
                // itself reported as an error.
                if (parentcheckitementry.size() != 0) {
                    for (int i = 0; i < parentcheckitementry.size(); i++) {

                        if (parentcheckitementry.get(i).getDynamicObject("asstactitem") == null) {
                            return ResManager.loadKDString("上级科目的核算项目分录中存在核算维度为空的行。",
                                    "AccountViewSaveValidator_50", "fi-bd-opplugin", new Object[0]);
                        }

                        DynamicObject assist =
                                parentcheckitementry.get(i).getDynamicObject("asstactitem");
                        long parentasstactTypeId = assist.getLong("id");
                        if (!checkitemMap.containsKey(parentasstactTypeId)) {
                            return String
                                    .format(ResManager.loadKDString(
                                            "下级科目必须包含上级科目的核算维度。上级科目有'%s'维度，当前科目也必须包含该维度。",
                                            "AccountViewSaveValidator_144", "fi-bd-opplugin", new Object[0]),
                                            assist.getString("name"));
                        }
                        DynamicObject parentItem = parentcheckitementry.get(i);
                        DynamicObject curItem = checkitemMap.get(parentasstactTypeId);
                        // For each entry flag set on the parent's row (required, detail,
                        // current-account), the child's row for the same item must also set it.
                        for (int t = 0; t < entryFields.length; t++) {
                            if (parentItem.getBoolean(entryFields[t])) {
                                if (!curItem.getBoolean(entryFields[t])) {
                                    return String.format(ResManager.loadKDString(
                                            "当上级科目核算维度'%1$s'的'%2$s'属性勾选时，下级不能取消勾选。",
                                            "AccountViewSaveValidator_52", "fi-bd-opplugin", new Object[0]),
                                            curItem.getDynamicObject("asstactitem").getString("name"),
                                            entryFieldNames[t]);
                                }
                            }
                        }
                    }
                }

                // 6.检测上下级科目核算的币种
                String pacctcurrency = parent.getString("acctcurrency");
                // 7.上级指定币种
                if ("descurrency".equals(pacctcurrency)) {
                    // Under a designated-currency parent, the child may not account for all
                    // currencies, may not list more currencies, and may list only currencies the
                    // parent lists.
                    if ("allcurrency".equals(acctcurrency)) {
                        return ResManager.loadKDString(
                                "上级科目核算指定币种,当前科目不能核算所有币种，下级科目核算的币种必须小于等于上级科目。",
                                "AccountViewSaveValidator_145", "fi-bd-opplugin", new Object[0]);
                    }
                    DynamicObjectCollection pcurentry = parent.getDynamicObjectCollection("currencyentry");
                    // A count check comes before the membership loop. A parent with {1,2} and
                    // child with {1,2,3} fails on the count alone.
                    if (pcurentry.size() < curentry.size()) {
                        return ResManager.loadKDString("当前科目指定的核算币种数目必须小于等于上级科目的币种核算数目。",
                                "AccountViewSaveValidator_146", "fi-bd-opplugin", new Object[0]);
                    }
                    Set<Long> pcurIds = new HashSet<>(pcurentry.size());
                    for (DynamicObject row : pcurentry) {
                        DynamicObject cur = row.getDynamicObject("currency");
                        if (cur != null) {
                            pcurIds.add(cur.getLong("id"));
                        }
                    }
                    for (DynamicObject row : curentry) {
                        DynamicObject cur = row.getDynamicObject("currency");
                        if (cur != null) {
                            long curId = cur.getLong("id");
                            if (!pcurIds.contains(curId)) {
                                return ResManager.loadKDString("当前科目的核算币种必须小于等于上级科目的指定币种。",
                                        "AccountViewSaveValidator_147", "fi-bd-opplugin", new Object[0]);
                            }
                        }
                    }
                }
                // 8.上级不核算外币
                if ("nocurrency".equals(pacctcurrency) && ("allcurrency".equals(acctcurrency)
                        || "descurrency".equals(acctcurrency))) {
                    // Under a parent with no foreign currency, the child may not use either the
                    // all or the designated mode.
                    return ResManager.loadKDString("上级科目不核算外币时，当前科目也只能不核算外币。",
                            "AccountViewSaveValidator_148", "fi-bd-opplugin", new Object[0]);
                }
            }

            // 校验核算维度是否重复
            if (DebugTrace.enable()) {
                // Debug output of the incoming assist entries, written only with DebugTrace on.
                LOGGER.info("account_duplicate_assistitem debug, acc ID {}, number: {}, assist entries: {}",
                    account.getLong("id"), account.getString("number"), checkitementry);
            }
            // Starts as the entry ids in the entity's primary-key snapshot for the assist-item
            // table. Removing the current row ids leaves the ids of stored rows removed in this
            // edit.
            Set<Object> oids = new HashSet<>(10);
            PkSnapshotSet pkSnapshot = account.getDynamicObjectType().getPkSnapshot(account);
            if (pkSnapshot != null) {
                // Flattens the Oids arrays of every snapshot for t_bd_accountasstactitem into one
                // set.
                oids = pkSnapshot.Snapshots.stream().filter(snapshot -> snapshot.TableName.equalsIgnoreCase("t_bd_accountasstactitem")).map(snapshot -> snapshot.Oids).collect(() -> new HashSet<Object>(10), (set, x) -> set.addAll(Arrays.asList(x)), (l, r) -> l.addAll(r));
            }
            List<Long> nids = checkitementry.stream().map(assistRow -> (Long)assistRow.getPkValue()).collect(Collectors.toList());
            oids.removeAll(nids);
            Map<Long, Set<Long>> dbAssistMap = new HashMap<>(10);
            Map<Long, String> assistNameMap = new HashMap<>(10);
            // Groups the current rows by item id. The second current row with the same item fails
            // immediately with the "page data may be stale" message.
            for (DynamicObject assistRow : checkitementry) {
                DynamicObject assistObj = (DynamicObject)assistRow.get("asstactitem");
                long currAssistId = (Long)assistObj.getPkValue();
                if (!dbAssistMap.containsKey(currAssistId)) {
                    Set<Long> entryIdSet = new HashSet<>(10);
                    entryIdSet.add((Long) assistRow.getPkValue());
                    dbAssistMap.put(currAssistId, entryIdSet);
                } else {
                    return String.format(
                            ResManager.loadKDString("核算维度“%s”重复,可能页面数据过期,请刷新页面。",
                                    "AccountViewSaveValidator_164", "fi-bd-opplugin", new Object[0]),
                            assistObj.getString("name"));
                }
            }


            // Merges stored rows that were not removed into the same grouping. A stored row with
            // the same entry id as a current row adds nothing to the set, but a different entry id
            // for the same item raises the set size to 2.
            if (null != acctsInDB && null != ((Map<Object, DynamicObject>)acctsInDB).get(account.getPkValue())) {
                DynamicObject acctInDB = ((Map<Object, DynamicObject>)acctsInDB).get(account.getPkValue());
                DynamicObjectCollection dbCheckItementry = acctInDB.getDynamicObjectCollection("checkitementry");
                if (DebugTrace.enable()) {
                    LOGGER.info("account_duplicate_assistitem debug, db assist entries: {}", dbCheckItementry);
                }
                for (DynamicObject assistDb : dbCheckItementry) {
                    DynamicObject assistObj = (DynamicObject)assistDb.get("asstactitem");
                    assistNameMap.put((Long)assistObj.getPkValue(), assistObj.getString("name"));
                    long assistId = (Long)assistObj.getPkValue();
                    // Stored rows removed in this edit are left out, so deleting and re-adding an
                    // item in one save is not reported as a repeat.
                    if(oids.contains(assistDb.getPkValue())) {
                        continue;
                    }
                    if (dbAssistMap.containsKey(assistId)) {
                        dbAssistMap.get(assistId).add((Long) assistDb.getPkValue());
                    } else {
                        Set<Long> entryIdSet = new HashSet<>(10);
                        entryIdSet.add((Long)assistDb.getPkValue());
                        dbAssistMap.put(assistId, entryIdSet);
                    }
                }
            }
            // Any item backed by more than one distinct entry id is reported, using the name taken
            // from the stored rows.
            for (Map.Entry<Long, Set<Long>> assistEntryMap : dbAssistMap.entrySet()) {
                if (assistEntryMap.getValue().size() > 1) {
                    return String.format(ResManager.loadKDString(
                            "核算维度“%s”重复，请刷新页面。","AccountViewSaveValidator_163", "fi-bd-opplugin",
                            new Object[0]), assistNameMap.get(assistEntryMap.getKey()));
                }
            }
        } else {
            // Reached only for cash or bank accounts without the journal flag.
            return ResManager.loadKDString("现金、银行科目必须勾选登日记账。", "AccountViewSaveValidator_179", "fi-bd-opplugin", new Object[0]);
        }
        // null is the success value. The caller tests it with StringUtils.isNotBlank.
        return null;
    }

    /**
     * Description 对基础资料一些特殊校验属性的判断，需要依赖数据库
     */
    private void editValidate(AccountSaveParam param) {

        // 准备参数
        Map<Long, Map<Long, Map<String, DynamicObject>>> acctIdsMap = getPrepareData();

        // getPrepareData() just above this loop caches, per table, creating org and longnumber,
        // the latest-version account of every root number in the batch. The loop visits only
        // stored accounts that no earlier rule has failed.
        for (int i = 0; i < getDataEntities().length; i++) {
            ExtendedDataEntity entity = getDataEntities()[i];
            DynamicObject account = entity.getDataEntity();
            // New accounts and entities already in the failed set are skipped, so an entity never
            // gets two messages.
            if (!account.getDataEntityState().getFromDatabase() || getFalseDataEntities().contains(entity)) {
                continue;
            }

            // Each entity gets at most one message, the first failing rule in doEditValidate.
            String errorMesg = doEditValidate(param, account, acctIdsMap);
            if (StringUtils.isNotEmpty(errorMesg)) {
                addMessage(entity, errorMesg, ErrorLevel.Error);
            }
        }
    }

    /**
     * 校验说明： 1、不可变属性校验 2、业务发生前后校验 3、上下级校验
     */
    private String doEditValidate(AccountSaveParam param, DynamicObject account,
                                  Map<Long, Map<Long, Map<String, DynamicObject>>> acctIdsMap) {

        // Compares an edited account with its stored copy. Rules run in order: cash equivalent,
        // reference currency, versioning dates, shared strategy, name, table and type, superior
        // and subordinate org properties, control checker, cash and assist changes, same-number
        // superior accounts, versioning extras, and current-account dimensions. The first failure
        // ends the method.
        DynamicObject acctInDB = getAcctInDB(account, acctIdsMap);

        long useorgId = account.getLong("useorg_id");
        long createorgId = account.getLong("createorg_id");
        // 修改名称时，需要校验是否是最新科目
        boolean isNameChanged = AccountVersionUtil.isNameChanged(account, acctInDB);

        String errorMesg = null;
        // Set only when the cash-equivalent flag changes. A true value is handed to
        // checkControlField so that method can skip its own domain query.
        boolean isExistsBizOnOrgDomain = false;
        // 1. 判断现金等价物属性是否修改
        if (acctInDB.getBoolean("iscashequivalent") != account.getBoolean("iscashequivalent")) {
            // Any voucher or balance for the master id on the use org's domain, in any period,
            // blocks a cash-equivalent change.
            isExistsBizOnOrgDomain = BizHappenUtils.existsOnOrgDomain(account.getLong("masterid"), useorgId, null);
            if (isExistsBizOnOrgDomain) {
                return ResManager.loadKDString("当前科目已有业务发生，不允许变更现金等价物属性。",
                    "AccountViewSaveValidator_168", "fi-bd-opplugin", new Object[0]);
            } else {
                DynamicObject accountTable = account.getDynamicObject("accounttable");
                String ctrlStrategy = account.getString("ctrlstrategy");
                // For strategies "1" and "2", the change is allowed only by the creating org and
                // only while no subordinate org has customised the account.
                if ("1".equals(ctrlStrategy) || "2".equals(ctrlStrategy)) {
                    boolean isCreatedByCurrOrg = AccountVersionUtil.isCreatedByCurrOrg(account, accountTable.getLong("id"), useorgId);
                    if (!isCreatedByCurrOrg) {
                        return ResManager.loadKDString("当前科目非当前组织创建，不支持对现金等价物属性进行变更。",
                            "AccountViewSaveValidator_169", "fi-bd-opplugin", new Object[0]);
                    }
                    if (AccountVersionUtil.isAccountCustomizedByOrgs(account.getLong("id"), Collections.emptyList())) {
                        return ResManager.loadKDString(
                                "当前科目被下级组织做过版本化，请删除下级版本化记录。",
                                "AccountViewSaveValidator_170", "fi-bd-opplugin", new Object[0]);
                    }
                }
            }
        }

        // 2. 被科目表版本化或科目对照引用并且更改了币种核算范围，不允许保存
        String checkReferencRes = checkAccountTableRef(account, acctInDB);
        // checkAccountTableRef returns a single space on success, which isNotBlank treats as no
        // error.
        if (StringUtils.isNotBlank(checkReferencRes)) {
            return checkReferencRes;
        }
        // 3、版本化的日期
        // 1）对应多个期间给出限制
        // 2）同期间的版本化日期自动调整
        // 3）已有业务发生时不能版本化
        boolean isVersion = getOption().containsVariable("isversion");
        // The versioning rules depend on the "isversion" option variable.
        if (isVersion) {
            PeriodStateEnum stateEnum = BDUtil.getCurVersionState(param.getPeriodTypeDatePeriodMap(),
                param.getPeriodTypeIds(), account.getDate("startdate"), acctInDB.getDate("startdate"));
            // BOTH means the new and stored start dates map to more than one accounting period, so
            // the user must pick another date.
            if (PeriodStateEnum.BOTH == stateEnum) {
                return ResManager.loadKDString("版本化日期对应多个会计期间，请调整版本化日期。",
                    "AccountViewSaveValidator_181", "fi-bd-opplugin", new Object[0]);
            }
            // ALL_SAME means both dates fall in the same periods. The stored start date is written
            // back into the account before saving, and the business check below uses it.
            if (PeriodStateEnum.ALL_SAME == stateEnum) {
                if (DebugTrace.enable()) {
                    LOGGER.info("account is same period version curDate:{},dbDate:{}",
                        account.get("startdate"), acctInDB.getDate("startdate"));
                }
                // 同期间版本化，沿用数据库中的开始日期
                account.set("startdate", acctInDB.getDate("startdate"));
            }
            // Business on the domain from the (possibly adjusted) start date onwards blocks
            // versioning.
            if (BizHappenUtils.existsOnOrgDomain(account.getLong("masterid"), useorgId,
                    account.getDate("startdate"))) {
                return ResManager.loadKDString("科目当前期间或以后期间已有业务发生，不能版本化。",
                        "AccountViewSaveValidator_158", "fi-bd-opplugin", new Object[0]);
            }
        }

        // 4、共享策略的科目只能在创建组织修改
        if (useorgId != createorgId) {
            // Strategies "5" and "6", the shared ones in the messages, may be edited only by the
            // creating org.
            if ("5".equals(account.getString("ctrlstrategy"))
                    || "6".equals(account.getString("ctrlstrategy"))) {

                return ResManager.loadKDString("共享的科目只能在创建组织进行修改。",
                        "AccountViewSaveValidator_57", "fi-bd-opplugin", new Object[0]);
            }
        }

        // 5、修改名称，必须是最新科目
        if (isNameChanged) {
            // A rename is allowed only on the latest version, only on a leaf account, and, outside
            // versioning, only when there is no business since the stored start date.
            if (!AccountVersionUtil.isLatestAccount(account, 0L)) {
                errorMesg = ResManager.loadKDString("当前科目不是最新版本科目，无法修改名称。",
                        "AccountViewSaveValidator_58", "fi-bd-opplugin", new Object[0]);
                return errorMesg;
            }

            if (!account.getBoolean("isleaf")) {
                return ResManager.loadKDString("当前版本，非明细科目不能修改名称。",
                        "AccountViewSaveValidator_159", "fi-bd-opplugin", new Object[0]);
            }

            if (!isVersion && BizHappenUtils.existsOnOrgDomain(account.getLong("masterid"), useorgId,
                    acctInDB.getDate("startdate"))) {
                return ResManager.loadKDString("科目已有业务发生，无法修改名称。",
                        "AccountViewSaveValidator_59", "fi-bd-opplugin", new Object[0]);
            }
        }

        long id = account.getLong("id");

        // 6.不可变属性的检查：科目表、科目类型不能修改
        errorMesg = checkTableTypeChange(account, acctInDB);
        // The table and the account type are fixed once the account is stored.
        if (!StringUtils.isEmpty(errorMesg)) {
            return errorMesg;
        }

        // 7.上级组织科目的可变属性校验
        AccountOpContext.initOrgRelated(AccountOpContext.getContext(), useorgId);
        // The superior org id recorded in the context for this use org. Every later lookup of
        // same-number superior accounts is keyed by it.
        Long porgId = AccountOpContext.getContext().getOrgPorgs().get(account.getLong("useorg_id"));
        // This must run before checkPorgProperties, step 9, checkParentAccts and the superior-org
        // loop below. All of them read getTableOrgPAccts() by table, then porgId, then number.
        AccountOpContext.initTableOrgPaccts(AccountOpContext.getContext(), account.getLong("accounttable_id"),
                porgId, account.getString("number"));

        // Superior-org flags and accrual direction. All violations are joined into one message.
        errorMesg = checkPorgProperties(useorgId, account, acctInDB);
        if (!StringUtils.isEmpty(errorMesg)) {
            return errorMesg;
        }

        // 8.下级组织科目的可变属性校验
        errorMesg = checkChildorgProperties(account, acctInDB);
        if (!StringUtils.isEmpty(errorMesg)) {
            return errorMesg;
        }

        // 9.核算维度取消必录时，上级组织该科目不能为必录
        long tableId = account.getLong("accounttable_id");
        // item2 is true when some item that was required in the stored copy is no longer required.
        if (getAssistItemRequireChange(acctInDB,account).item2) {
            // Same-number accounts of the superior org. The set may be null when the superior org
            // has none, and then this step is skipped.
            Set<DynamicObject> paccts = AccountOpContext.getContext().getTableOrgPAccts().get(tableId).get(porgId)
                    .get(account.getString("number"));
            if (paccts != null) {
                for (DynamicObject pacct : paccts) {
                    // Accounts created by the current use org are skipped, so only superior-org
                    // accounts can block.
                    if (useorgId == pacct.getLong("createorg_id")) {
                        continue;
                    }
                    // Compares the superior-org account's required flags with the incoming ones. A
                    // required item that the incoming account drops is reported by its number.
                    Tuple<String, Boolean> itemChanges = getAssistItemRequireChange(pacct, account);
                    boolean isRequireChange = itemChanges.item2;
                    if (isRequireChange) {
                        return String.format(
                                ResManager.loadKDString(
                                        "上级组织%1$s的%2$s科目的%3$s核算维度设置为必录时，下级组织不能改为非必录。",
                                        "AccountViewSaveValidator_61", "fi-bd-opplugin", new Object[0]),
                                AccountOpContext.getContext().getOrgNum(porgId), pacct.getString("number"),
                                itemChanges.item1);

                    }
                }
            }
        }

        // 10.向上检查上级组织科目的核算维度
        boolean isFromRepairOrAssignOp = AccountVersionOpVars.isFromRepairOrAssignView(getOption());
        // Repair and assign skip the upward assist-dimension check. errorMesg then keeps its
        // earlier value, which passed the isEmpty test above.
        if (!isFromRepairOrAssignOp) {
            errorMesg = checkParentAccts(account, useorgId);
        }
        if (!StringUtils.isEmpty(errorMesg)) {
            return errorMesg;
        }

        // 11.控制变更校验
        errorMesg = checkControlField(useorgId, account, acctInDB, isNameChanged, isExistsBizOnOrgDomain);
        // Business-happened rules for renames, quantity and dimension changes, plus the
        // account-table reference rule.
        if (!StringUtils.isEmpty(errorMesg)) {
            return errorMesg;
        }

        // 12.上下级控制校验
        // 修复和分配需要放行
        if (!isFromRepairOrAssignOp) {
            // Starts as success, so if only the validator's batch-assist path is skipped, the
            // assist-only check below still runs.
            AccountVersionControlChecker.Result resultCheck = AccountVersionControlChecker.Result.success();

            // 批量添加核算维度时，只校验部分控制
            if (AccountVersionOpVars.isBatchAddingAssist(getOption())) {
                // For batch assist additions where only the validator is working, the account and
                // org directions are combined as a bitmask and the non-assist property group is
                // checked.
                if (AccountVersionOpVars.isOnlyValidatorWork(getOption())) {
                    int mainCheckTypes = AccountVersionControlChecker.CheckType.ACC_UP.getValue() |
                            AccountVersionControlChecker.CheckType.ACC_DOWN.getValue() |
                            AccountVersionControlChecker.CheckType.PARTENT_ORG.getValue() |
                            AccountVersionControlChecker.CheckType.CHILD_ORG.getValue();
                    resultCheck = AccountVersionControlChecker.checkAccountControl(account, account.getLong("useorg_id"),
                            false, account.getLong("id"),
                            mainCheckTypes, AccountVersionControlChecker.AccPropType.OTHERS.getValue(), getOption());
                }
                // The assist-only check runs only when the previous step passed or was skipped,
                // and looks only upward at the parent account and superior org.
                if (AccountVersionControlChecker.Status.SUCCESS == resultCheck.getStatus()) {
                    resultCheck = AccountVersionControlChecker.checkAccountControl(account, account.getLong("useorg_id"),
                            false, account.getLong("id"),
                            AccountVersionControlChecker.CheckType.ACC_UP.getValue()
                                    | AccountVersionControlChecker.CheckType.PARTENT_ORG.getValue(),
                            AccountVersionControlChecker.AccPropType.ASSIST.getValue(), getOption());
                }
            } else {
                    // Ordinary saves check every direction and every property group.
                    resultCheck = AccountVersionControlChecker.checkAccountControl(account, useorgId,
                            false, id,
                            AccountVersionControlChecker.CheckType.allTypes(),
                            AccountVersionControlChecker.AccPropType.allTypes(), getOption());
            }
            // A failed checker result becomes a message. An empty Optional means the control
            // checks passed.
            Optional<String> ctrlCheckErrorMsg = AccountVersionControlChecker.buildCheckResultTip(resultCheck);
            if (ctrlCheckErrorMsg.isPresent()) {
                return ctrlCheckErrorMsg.get();
            }
        }

        // 13.现金、银行、往来通知、核算维度等属性的变更校验
        errorMesg = checkLeafAcctOfBizUnitBusinessHappen(account, acctInDB, useorgId);
        // Cash, bank, dc, notice and assist changes, each tested against business history and
        // assignments.
        if (!StringUtils.isEmpty(errorMesg)) {
            return errorMesg;
        }

        // Fetched again for the same table, superior org and number as step 9. The loop expects
        // the set to exist and skips null elements.
        Set<DynamicObject> paccts = AccountOpContext.getContext().getTableOrgPAccts().get(tableId).get(porgId)
            .get(account.getString("number"));
        // 与上级组织同编码科目的属性校验
        for (DynamicObject parentOrgDyo : paccts) {
            if (parentOrgDyo == null) {
                continue;
            }
            // The org's own account is excluded, so only accounts created by superior orgs are
            // compared.
            if (useorgId == parentOrgDyo.getLong("createorg_id")) {
                continue;
            }

            boolean parentIsManual = parentOrgDyo.getBoolean("ismanual");
            // Manual entry may not be on when the superior-org account has it off, except in
            // repair or assign.
            if (!parentIsManual) {
                boolean isManual = account.getBoolean("ismanual");
                if (isManual && !isFromRepairOrAssignOp) {
                    return ResManager.loadKDString(
                            "当上级组织科目的手工录入属性为否时，下级不能为是。",
                            "AccountViewSaveValidator_108", "fi-bd-opplugin", new Object[0]);
                }
            }

            boolean piscashequivalent = parentOrgDyo.getBoolean("iscashequivalent");
            boolean iscashequivalent = account.getBoolean("iscashequivalent");
            // Cash equivalent must equal the superior-org value in both directions, with no repair
            // or assign exemption.
            if (piscashequivalent != iscashequivalent) {
                return ResManager.loadKDString("现金等价物的勾选状态应该与上级组织保持一致。",
                    "AccountViewSaveValidator_62", "fi-bd-opplugin", new Object[0]);
            }
            boolean pisjournal = parentOrgDyo.getBoolean("isjournal");
            boolean isjournal = account.getBoolean("isjournal");
            // A journal flag set at the superior org must stay set, except in repair or assign.
            if (pisjournal && !isjournal && !isFromRepairOrAssignOp) {
                return ResManager.loadKDString("上级组织勾选登日记账时，下级组织也应该勾选。",
                        "AccountViewSaveValidator_63", "fi-bd-opplugin", new Object[0]);
            }
            // 当上级组织设置不核算外币时，下级组织也只能设置不核算外币
            // 上级指定币种时，下级少于上级
            String acctcurrency = account.getString("acctcurrency");
            String pacctcurrency = parentOrgDyo.getString("acctcurrency");
            // A superior org with no foreign currency forces "nocurrency" on this account.
            if ("nocurrency".equals(pacctcurrency)) {
                if (!"nocurrency".equals(acctcurrency)) {
                    return ResManager.loadKDString("上级组织不核算外币时,下级组织也应该不核算外币。",
                        "AccountViewSaveValidator_64", "fi-bd-opplugin", new Object[0]);
                }
            }
            // When both use designated currencies, the count may not exceed the superior's, and
            // every currency listed here must be one the superior lists.
            if ("descurrency".equals(pacctcurrency) && "descurrency".equals(acctcurrency)) {
                DynamicObjectCollection pcurentry = parentOrgDyo.getDynamicObjectCollection("currencyentry");
                DynamicObjectCollection curentry = account.getDynamicObjectCollection("currencyentry");
                if (pcurentry.size() < curentry.size()) {
                    return ResManager.loadKDString("当前科目指定的核算币种必须小于等于上级组织该科目的指定币种。",
                        "AccountViewSaveValidator_149", "fi-bd-opplugin", new Object[0]);
                }
                Set<Long> pcid = new HashSet<>(pcurentry.size());
                for (DynamicObject row : pcurentry) {
                    DynamicObject cur = row.getDynamicObject("currency");
                    if (cur != null) {
                        pcid.add(cur.getLong("id"));
                    }
                }
                for (DynamicObject row : curentry) {
                    DynamicObject cur = row.getDynamicObject("currency");
                    if (cur != null) {
                        long curId = cur.getLong("id");
                        if (!pcid.contains(curId)) {
                            return ResManager.loadKDString("当前科目指定的核算币种必须小于等于上级组织该科目的指定币种。",
                                    "AccountViewSaveValidator_149", "fi-bd-opplugin", new Object[0]);
                        }
                    }
                }
            }
            // A designated-currency superior also rules out the all-currency mode here.
            if ("descurrency".equals(pacctcurrency) && "allcurrency".equals(acctcurrency)) {
                return ResManager.loadKDString(
                        "上级组织科目核算指定币种，当前科目不能核算所有币种，下级组织科目核算的币种必须少于或等于上级组织对应科目。",
                        "AccountViewSaveValidator_150", "fi-bd-opplugin", new Object[0]);
            }
        }


        // 14.版本化时，其他校验
        if (isVersion) {
            // 1.共享科目不允许在非创建组织版本化
            if (useorgId != createorgId) {
                // Shared strategies may not be versioned from a non-creating org. This repeats the
                // edit rule above for the versioning message.
                if ("5".equals(account.getString("ctrlstrategy"))
                        || "6".equals(account.getString("ctrlstrategy"))) {
                    return ResManager.loadKDString("共享的科目只能创建组织进行修改，不允许在非创建组织进行版本化。",
                        "AccountViewSaveValidator_154", "fi-bd-opplugin", new Object[0]);
                }
            }

            // 2.非最新版本科目不允许版本化
            Map<Long, Set<Long>> excAcctidOrgIds = AccountOpContext.getContext().getExcAcctidOrgIds();
            // Org ids for which this account id is listed in the context's exclusions. If the use
            // org is among them, versioning is refused as not the latest version.
            Set<Long> excOrgIds = excAcctidOrgIds.get(id);
            // Versioning needs the open-ended end date and no exclusion for this org.
            if (0 != AccountVersionUtil.compareDate(account.getDate("enddate"), AccountVersionUtil.getEndDate())
                    || (excOrgIds != null && excOrgIds.contains(useorgId))) {
                if (DebugTrace.enable()) {
                    // Dumps end date, excluded orgs, use org and the full entity to help trace the
                    // refusal.
                    LOGGER.info(String.format(
                            "check_account_version: accountEndDate: %s, excOrgIds: %s, useOrgId: %s, full data: %s",
                            DateUtils.formatString(account.getDate("enddate"), "yyyy-MM-dd HH:mm:ss"),
                            excOrgIds == null ? "null"
                                    : String.join(",", excOrgIds.stream().map(x -> String.valueOf(x))
                                            .collect(Collectors.toList())),
                            useorgId, account.toString()));
                }
                return ResManager.loadKDString("科目不是最新版本科目，无法修改，请刷新科目列表之后，再修改科目。",
                    "AccountViewSaveValidator_153", "fi-bd-opplugin", new Object[0]);
            }

            // 3.版本化日期不能早于当前版本的开始日期
            Date dbStartDate = acctInDB.getDate("startdate");
            // startdate may already have been set to the stored value in step 3. A date before the
            // stored start falls inside an earlier version.
            Date startDate = account.getDate("startdate");
            if (startDate.before(dbStartDate)) {
                return ResManager.loadKDString("当前科目在后续期间已经进行过版本化，无法在历史期间版本化。",
                    "AccountViewSaveValidator_68", "fi-bd-opplugin", new Object[0]);
            }

            // 4.当前版本已经存在业务时，不允许变更维度
            if (BizHappenUtils.existsOnOrgDomain(account.getLong("masterid"), useorgId, startDate)) {
                // With business from the start date onwards, adding an item or changing a stored
                // item's current-account or required flags is refused.
                if (AccountSaveParam.isAssistItemAdd(acctInDB, account).item1
                        || isAssistItemChange(acctInDB, account, false)) {
                    return String
                            .format(ResManager.loadKDString(
                                    "%s科目在当前日期所属期间及以后期间有凭证或余额，不允许变更维度，请先删除凭证。",
                                    "AccountViewSaveValidator_71", "fi-bd-opplugin", new Object[0]), account.getString("number"));
                }
                //5.已有业务时，不允许修改名称
                if(isNameChanged) {
                    // With business from the start date onwards, a rename during versioning is
                    // refused as well.
                    return String
                            .format(ResManager.loadKDString(
                                    "%s科目在当前日期所属的期间及以后期间有凭证或余额，不允许修改名称，请先删除凭证。",
                                    "AccountViewSaveValidator_72", "fi-bd-opplugin", new Object[0]), account.getString("number"));
                }
            }
        }

        // 15.往来核算维度的变更校验
        boolean isNewAcceck = account.getBoolean("accheck");
        // Applies only while both the stored and the incoming account are current-account
        // accounts. Dropping it entirely is handled elsewhere.
        boolean isOldAcceck = acctInDB.getBoolean("accheck");
        if (isNewAcceck && isOldAcceck) {

            // A versioned leaf counts as having business without a query. Any other case asks
            // checkAcCheck about leaf accounts under this number.
            boolean businessHappen = AccountVersionUtil.isAccountVersionalized(acctInDB);
            if (!(businessHappen && acctInDB.getBoolean("isleaf"))) {
                businessHappen = checkAcCheck(account, useorgId);
            }
            if (businessHappen) {
                Set<String> newAcceckFields = getAcceckFlexFields(account);
                Set<String> oldAcceckFields = getAcceckFlexFields(acctInDB);
                boolean isAccFieldChanged = false;
                // The two sets of current-account flex fields must be equal. Equal size with any
                // field missing, or a different size, counts as a change.
                if (newAcceckFields.size() == oldAcceckFields.size()) {
                    for (String newAcceckField : newAcceckFields) {
                        if (!oldAcceckFields.contains(newAcceckField)) {
                            isAccFieldChanged = true;
                            break;
                        }
                    }
                } else {
                    isAccFieldChanged = true;
                }
                if (isAccFieldChanged) {
                    return String.format(ResManager.loadKDString(
                            "%s科目只允许变更为非往来科目，不允许部分增加或减少往来核算维度。",
                            "AccountViewSaveValidator_90", "fi-bd-opplugin", new Object[0]), account.getString("number"));
                }
            }
        }

        // 存在往来历史版本且当前版本已有业务时，不允许重新勾选往来
        if ((isNewAcceck && !isOldAcceck)) {
            // Looks for an older version of the same master in the use org that had
            // current-account checking, before the stored start date.
            boolean hasHistoryAccheck = QueryServiceHelper.exists("bd_accountview",
                    new QFilter[]{new QFilter("masterid", "=", acctInDB.get("masterid")),
                            new QFilter("createorg", "=", useorgId),
                            new QFilter("accheck", "=", true),
                            new QFilter("startdate", "<", acctInDB.get("startdate"))});
            if (hasHistoryAccheck) {//有历史往来版本
                // Re-enabling current-account checking is refused only when such a history exists
                // and the current version already has business.
                if (BizHappenUtils.existsOnOrgDomain(account.getLong("masterid"), useorgId, acctInDB.getDate("startdate"))) {//当前版本已有业务
                    return ResManager.loadKDString("不允许科目做账之后，将往来属性改为非往来再改为往来。", "AccountViewSaveValidator_96", "fi-bd-opplugin", new Object[0]);
                }
            }
        }
        // Every failure has returned earlier, so this is the last helper result, which is empty or
        // null.
        return errorMesg;
    }

    private boolean checkAcCheck(DynamicObject account, long useorgId) {
        // Takes the stored number from the context's loaded rows, so a number changed in this save
        // does not change the prefix used.
        AccountOpContext ctx = AccountOpContext.getContext();
        DynamicObject dbObj = ctx.getDbDyos().get(account.getPkValue());
        String accountNumber = dbObj.getString("number");
        Set<Long> childOrgIds = BDUtil.getAllChildrenOrgIds(useorgId, true);

        //只查询明细科目
        QFilter accFilter = new QFilter("accounttable", "=", account.get("accounttable_id"))
                .and("number", "like", accountNumber + "%").and("isleaf", "=", Boolean.TRUE);
        // Leaf accounts in the table whose number starts with the stored number. For "1001" this
        // includes "1001" and "100101" for the given orgs.
        Set<Long> acctIds = AccountVersionUtil.queryAllAccIdsByUseOrgs(childOrgIds, true, accFilter);
        // 当前组织和子级组织是否业务发生
        return BizHappenUtils.batchExist(acctIds, childOrgIds);
    }

    /**
     * Description 对基础资料的控制属性校验
     */
    private String checkControlField(long useorgId, DynamicObject account, DynamicObject acctInDB,
        boolean isNameChanged, boolean isExistsOnOrgDomain) {
        // Each of the four triggers (add all assist groups, rename, quantity change, assist
        // change) needs the business check. isAssistItemChange runs here in the mode where removed
        // items are allowed.
        boolean isAddAllAssgrps =
            getOption().containsVariable("isAddAllAssgrps");
        boolean isUpdateQTY = acctInDB.getBoolean("isqty") != account.getBoolean("isqty");
        boolean isAssistItem = isAssistItemChange(acctInDB, account, true);
        if (isAddAllAssgrps || isNameChanged || isUpdateQTY || isAssistItem) {
            // 下级组织已经版本化该科目时，该科目不能修改名称
            if (isSubOrgAcctVersion(account) && isNameChanged) {
                return ResManager.loadKDString("下级组织该科目已做过版本化，该科目不能修改名称。",
                        "AccountViewSaveValidator_113", "fi-bd-opplugin", new Object[0]);
            }

            // 如果在当前组织或其下级组织存在业务发生
            if (BizHappenUtils.existsOnOrgDomain(account.getLong("masterid"), useorgId,
                account.getDate("startdate"))) {
                if (isAddAllAssgrps) {
                    return ResManager.loadKDString("科目当前期间或以后期间已有业务发生，不能新增核算维度。",
                        "AccountViewSaveValidator_116", "fi-bd-opplugin", new Object[0]);
                }
                if (isNameChanged) {
                    return ResManager.loadKDString("科目当前期间或以后期间已有业务发生，不能修改名称。",
                        "AccountViewSaveValidator_117", "fi-bd-opplugin", new Object[0]);
                }
                if (isUpdateQTY) {
                    return ResManager.loadKDString("科目当前期间或以后期间已有业务发生，不能修改数量核算。",
                        "AccountViewSaveValidator_118", "fi-bd-opplugin", new Object[0]);
                }
                if (isAssistItem) {
                    return ResManager.loadKDString("科目当前期间或以后期间已有业务发生，不能修改往来核算或核算维度必录性。",
                        "AccountViewSaveValidator_119", "fi-bd-opplugin", new Object[0]);
                }
            }
        }

        // Reuses a true result from doEditValidate. Otherwise asks for business on the domain over
        // all periods.
        if (!isExistsOnOrgDomain) {
            isExistsOnOrgDomain = BizHappenUtils.existsOnOrgDomain(account.getLong("masterid"), useorgId, null);
        }
        boolean isVersion = getOption().containsVariable("isversion");
        // 是版本化， 且已有业务
        boolean isRealVerOfCurrOp = isVersion && isExistsOnOrgDomain;
        //非明细不校验科目表引用，直接放行
        if(!isRealVerOfCurrOp && !account.getBoolean("isleaf")) {
            // Outside a real versioning operation, non-leaf accounts skip the table-reference
            // check.
            return "";
        }

        // The reference lookup runs only when the entry values differ from the stored copy.
        boolean accountPropEqual = AccountVersionControlChecker.compareAccountEntryIsEqual(account, acctInDB, true);
        // 科目属性与数据库不一致时，校验科目表引用
        if (!accountPropEqual && AccountTableRefUtils.checkAccountTableReference(account, isRealVerOfCurrOp, account.getLong("id"))) {
            // The versioning and plain-edit cases get different guidance: remove the mapping
            // before versioning, or before editing.
            if (isRealVerOfCurrOp) {
                return String.format(
                        ResManager.loadKDString("%s科目已被科目表版本化中的对照信息引用，请先删除对照信息后再进行版本化。",
                                "AccountViewSaveValidator_178", "fi-bd-opplugin", new Object[0]), account.getString("number"));
            } else {
                return String.format(
                        ResManager.loadKDString("%s科目已被科目表版本化中的对照信息引用，请先删除对照信息后再修改。",
                                "AccountViewSaveValidator_176", "fi-bd-opplugin", new Object[0]), account.getString("number"));
            }
        }

        return "";
    }

    /**
     * 获取勾选往来核算的核算维度字段
     * @param account
     *            科目
     * @return 核算维度字段
     */
    private Set<String> getAcceckFlexFields(DynamicObject account) {
        // Collects the flexfield names of assist rows that have current-account checking on and an
        // item set. doEditValidate compares these sets between versions.
        Set<String> acceckFields = new HashSet<>(8);
        DynamicObjectCollection assistEntry = account.getDynamicObjectCollection("checkitementry");
        for (DynamicObject assist : assistEntry) {
            if (!assist.getBoolean("enaccheck")) {
                continue;
            }
            DynamicObject asstItem = assist.getDynamicObject("asstactitem");
            if (asstItem != null) {
                acceckFields.add(asstItem.getString("flexfield"));
            }
        }
        return acceckFields;
    }

    /**
     * Builds table id to creating org to longnumber to the latest-version account, for every root
     * number among stored accounts in the batch. getAcctInDB reads from it, and falls back to
     * loading by id when an entry is missing or the account is not the latest version.
     */
    private Map<Long, Map<Long, Map<String, DynamicObject>>> getPrepareData() {
        // 按科目表、创建组织、长编码缓存最新版本科目
        Map<Long, Map<Long, Map<String, DynamicObject>>> acctIdsMap = new HashMap<>();
        Set<String> numSet = new HashSet<>();

        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject account = entity.getDataEntity();
            if (!account.getDataEntityState().getFromDatabase()) {
                continue;
            }
            long accounttableId = account.getLong(Account.getDotId("accounttable"));
            String longnumber = account.getString("longnumber");
            // The text before the first '_' in longnumber is the root number. Example:
            // "1001_01_02" gives "1001".
            String rootNumber = longnumber.split("_")[0];
            numSet.add(rootNumber);

            // Adds an empty inner map per table, so the key set can feed the "in" filter below.
            Map<Long, Map<String, DynamicObject>> acctIdsMapOfTable = acctIdsMap.get(accounttableId);
            if (acctIdsMapOfTable == null) {
                acctIdsMapOfTable = new HashMap<>();
                acctIdsMap.put(accounttableId, acctIdsMapOfTable);
            }
        }

        // The OR of one prefix filter per root number fetches each whole tree in a single query.
        QFilter qtable = new QFilter("accounttable", "in", acctIdsMap.keySet());
        QFilter qlongnumber = null;
        for (String lnum : numSet) {
            if (qlongnumber == null) {
                qlongnumber = new QFilter("longnumber", "like", lnum + "%");
            } else
                qlongnumber = qlongnumber.or(new QFilter("longnumber", "like", lnum + "%"));
        }
        // Only rows carrying the open-ended end date are loaded, which means latest versions only.
        QFilter qdate = new QFilter("enddate", "=", AccountVersionUtil.getEndDate());
        List<Object> acctIds =
                QueryServiceHelper.queryPrimaryKeys("bd_accountview", new QFilter[]{qtable, qlongnumber, qdate},
                        "longnumber asc", -1);
        DynamicObject[] accts =
                BusinessDataServiceHelper.load(acctIds.toArray(), EntityMetadataCache.getDataEntityType("bd_accountview"));
        for (DynamicObject acct : accts) {
            long accounttableId = acct.getLong("accounttable_id");
            long createorgId = acct.getLong("createorg_id");
            String longnumber = acct.getString("longnumber");
            Map<Long, Map<String, DynamicObject>> acctIdsMapOfTable = acctIdsMap.get(accounttableId);
            if (acctIdsMapOfTable == null) {
                acctIdsMapOfTable = new HashMap<>();
                acctIdsMap.put(accounttableId, acctIdsMapOfTable);
            }

            Map<String, DynamicObject> acctIdsMapOfOrg = acctIdsMapOfTable.get(createorgId);
            if (acctIdsMapOfOrg == null) {
                acctIdsMapOfOrg = new HashMap<>();
                acctIdsMapOfTable.put(createorgId, acctIdsMapOfOrg);
            }

            // A longnumber is stored once per table and creating org. A second row with the same
            // key replaces the first.
            acctIdsMapOfOrg.put(longnumber, acct);
        }

        return acctIdsMap;
    }

    /**
     * 1.检查科目表是否进行改变
     * @param account
     *            当前单据
     * @param accountDB
     *            账中单据
     * @return 错误信息
     */
    private String checkTableTypeChange(DynamicObject account, DynamicObject accountDB) {

        // Returns the first change found, table before type, or an empty string when neither
        // changed.
        long tableId = account.getLong("accounttable_id");

        long tableIdDB = accountDB.getLong("accounttable_id");
        if (tableId != tableIdDB) {
            return ResManager.loadKDString("不能修改科目表。", "AccountViewSaveValidator_75",
                "fi-bd-opplugin", new Object[0]);
        }

        // 2.检查科目类型是否改变
        long typeId = account.getLong("accounttype_id");
        long typeIdDB = accountDB.getLong("accounttype_id");
        if (typeId != typeIdDB) {
            return ResManager.loadKDString("不能修改科目类型。", "AccountViewSaveValidator_76",
                "fi-bd-opplugin", new Object[0]);
        }
        return "";
    }

    /**
     * 获取账中单据
     */
    private DynamicObject getAcctInDB(DynamicObject account,
        Map<Long, Map<Long, Map<String, DynamicObject>>> acctIdsMap) {

        // The key is the same triple used to build the cache: table, creating org and longnumber.
        long createorgId = account.getLong("createorg_id");
        String longnumber = account.getString("longnumber");
        long accounttableId = account.getLong("accounttable_id");

        DynamicObject acctInDB = null;
        Map<Long, Map<String, DynamicObject>> acctIdsMapOfTable = acctIdsMap.get(accounttableId);
        if (acctIdsMapOfTable != null) {
            Map<String, DynamicObject> acctIdsMapOfOrg = acctIdsMapOfTable.get(createorgId);
            if (acctIdsMapOfOrg != null) {
                acctInDB = acctIdsMapOfOrg.get(longnumber);
            }
        }

        // 缓存中没有或不是最新版本时，从数据库加载
        if (acctInDB == null || account.getDate("enddate").compareTo(AccountVersionUtil.getEndDate()) != 0) {
            // A non-latest incoming account is always reloaded by its own id. The cached entry
            // holds only latest versions.
            acctInDB = BusinessDataServiceHelper.loadSingle(account.get("id"), "bd_accountview");
        }
        return acctInDB;

    }

    /**
     * 2.检查上级组织科目的可变属性
     * @param account
     *            下级科目
     * @param acctInDB
     *            下级科目的账中单据
     * @return 错误信息
     */
    private String checkPorgProperties(long useorgId, DynamicObject account, DynamicObject acctInDB) {

        // 是否来自修复或者分配
        boolean isFromRepairOrAssignOp = AccountVersionOpVars.isFromRepairOrAssignView(getOption());


        // Collects every violation against superior-org accounts instead of stopping at the first.
        // Each message is followed by a newline.
        AccountOpContext ctx = AccountOpContext.getContext();
        // These chained gets expect initTableOrgPAccts to have run for this table, superior org
        // and number.
        Long porgId = ctx.getOrgPorgs().get(account.getLong("useorg_id"));
        Map<Long, Map<Long, Map<String, Set<DynamicObject>>>> tableOrgPAccts = AccountOpContext.getContext().getTableOrgPAccts();
        Map<Long, Map<String, Set<DynamicObject>>> orgPaccts = tableOrgPAccts.get(account.getLong("accounttable_id"));
        Map<String, Set<DynamicObject>> allpaccts = orgPaccts.get(porgId);
        Set<DynamicObject> paccts = allpaccts.get(account.getString("number"));

        StringBuilder result = new StringBuilder();

        // 检查勾选属性及录入方向
        for (DynamicObject pacct : paccts) {
            // Skips accounts the use org created itself.
            if (useorgId == pacct.getLong("createorg_id")) {
                continue;
            }
            for (int i = 0; i < fieldKeys.length; i++) {
                if (isFromRepairOrAssignOp) {
                    if (!fieldKeys[i].equals("bw")) {
                        continue;
                    }
                }
                boolean field = account.getBoolean(fieldKeys[i]);
                boolean dbField = acctInDB.getBoolean(fieldKeys[i]);
                boolean pField = pacct.getBoolean(fieldKeys[i]);
                // Reported only when the flag changed in this save, the superior-org account has
                // it on, and the new value is off. Ticking it here is allowed.
                if (field != dbField && pField) {
                    // 当上级组织勾选了本级科目，下级科目不能取消勾选
                    if (!field) {
                        result.append(String.format(
                                ResManager.loadKDString(
                                        "当上级组织%1$s的%2$s科目的%3$s属性勾选时，下级科目不允许取消勾选。",
                                        "AccountViewSaveValidator_77", "fi-bd-opplugin", new Object[0]),
                                ctx.getOrgNum(porgId), pacct.getString("number"), fieldNames[i]));
                        result.append("\n");
                    }
                }
            }

            // 上级组织科目的录入方向为控制时，非修复非分配时下级科目不能改为不控制
            String accrualdirection = account.getString("accrualdirection");
            String subaccrualdirection = pacct.getString("accrualdirection");
            // When the superior-org account controls accrual direction, changing this account to
            // "nocontrol" is refused, except in repair or assign.
            if (!"nocontrol".equals(subaccrualdirection)) {
                if ("nocontrol".equals(accrualdirection) && !isFromRepairOrAssignOp) {
                    result.append(String
                            .format(ResManager.loadKDString(
                                    "当上级组织%1$s的%2$s科目的录入方向为控制时，下级科目不允许改为不控制。",
                                    "AccountViewSaveValidator_114", "fi-bd-opplugin", new Object[0]),
                                ctx.getOrgNum(porgId), pacct.getString("number")))
                            .append("\n");
                }
            }
        }
        // Drops the final newline. "A\nB\n" becomes "A\nB", and with no violations the result is
        // an empty string.
        return result.length() == 0 ? "" : result.substring(0, result.length() - 1);
    }

    /**
     * 3.检查下级组织科目的可变属性
     * @param account
     *            上级科目
     * @param acctInDB
     *            上级科目的账中单据
     * @return 错误信息
     */
    private String checkChildorgProperties(DynamicObject account, DynamicObject acctInDB) {
        AccountOpContext ctx = AccountOpContext.getContext();

        // Same-number accounts in subordinate orgs, read from the context by table, use org and
        // number. The loop expects an entry for this number.
        Map<String, Set<DynamicObject>> allSubAccts =
            ctx.getTableOrgSubAccts().get(account.getLong("accounttable_id")).get(account.getLong("useorg_id"));
        StringBuilder result = new StringBuilder();
        for (DynamicObject subAcct : allSubAccts.get(account.getString("number"))) {

            for (int i = 0; i < fieldKeys.length; i++) {
                if (AccountVersionOpVars.isFromRepairOrAssignView(getOption())) {
                    // 修复、分配时只校验表外科目
                    if (!fieldKeys[i].equals("bw")) {
                        continue;
                    }
                }
                boolean field = account.getBoolean(fieldKeys[i]);
                boolean dbField = acctInDB.getBoolean(fieldKeys[i]);
                // Only flags switched on in this save are checked against the subordinate copies.
                if (field && !dbField) {
                    // 下级组织科目未勾选时，当前科目不能勾选
                    if (!subAcct.getBoolean(fieldKeys[i])) {
                        result.append(String
                            .format(
                                ResManager.loadKDString("组织%1$s的%2$s科目的%3$s属性未勾选时，该科目不可以勾选。",
                                    "AccountViewSaveValidator_115", "fi-bd-opplugin", new Object[0]),
                                ctx.getOrgNumAndName(subAcct.getLong("createorg_id")), subAcct.getString("number"),
                                fieldNames[i]));
                    }
                }
            }
        }
        // Messages are joined with no separator. An empty builder gives an empty string.
        return result.length() == 0 ? "" : result.toString();
    }

    /**
     * Checks subordinate and same-number accounts of the latest version against this account's
     * assist items and currencies. The root org queries the whole table, and other orgs query per
     * assigned sub org, caching the sub org list by use org.
     */
    @SuppressWarnings("unused")
    private String checkSubAccts(DynamicObject account, long useorgId, Map<Long, List<Object>> subOrgMap,
        Map<Long, Map<Long, Map<String, DynamicObject>>> acctIdsMap) {
        // 下级科目和下级组织的校验
        boolean isAddAllAssgrps =
            getOption().containsVariable("isAddAllAssgrps");
        QFilter qtable = new QFilter("accounttable", "=", account.get("accounttable_id"));
        QFilter qnumber = new QFilter("number", "=", account.get("number"));
        // Descendants are longnumbers continuing past the account's own, at any other level. Exact
        // number matches are added by the OR below.
        QFilter qlongnumber = new QFilter("longnumber", "like", account.getString("longnumber") + "_%")
            .and(new QFilter("level", "!=", account.get("level")));
        QFilter qall = qnumber.or(qlongnumber);
        QFilter qdate = new QFilter("enddate", "=", AccountVersionUtil.getEndDate());
        // The root org looks at all orgs at once. Any other org iterates the sub orgs it has
        // assigned the account to.
        if (useorgId == OrgUnitServiceHelper.getRootOrgId()) {
            List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bd_accountview", new QFilter[] {qtable, qall, qdate}, null, -1);
            DynamicObject[] curSubAccts =
                BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("bd_accountview"));
            for (DynamicObject subAcct : curSubAccts) {
                String checkResult = checkItems(subAcct, useorgId, account, 0, ITEMCHECK_SUB, 0, isAddAllAssgrps);
                if (!StringUtils.isEmpty(checkResult)) {
                    return checkResult;
                }
                checkResult = checkCurrency(subAcct, useorgId, account, 0);
                if (!StringUtils.isEmpty(checkResult)) {
                    return checkResult;
                }
            }
        } else {
            String ctrlstrategy = account.getString("ctrlstrategy");
            List<Object> subOrgIds = subOrgMap.get(useorgId);
            if (subOrgIds == null) {
                subOrgIds = AccountVersionUtil.getObjAssignSubOrgIds(account.getPkValue(), useorgId, ctrlstrategy,
                        (useorgId == account.getLong("createorg_id")), true);
                subOrgMap.put(useorgId, subOrgIds);
            }
            for (Object subOrgId : subOrgIds) {
                QFilter qids = AccountUtils.getBaseDataFilter(Long.parseLong(String.valueOf(subOrgId)));
                List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bd_accountview",
                        new QFilter[] {qids, qtable, qall, qdate}, null, -1);
                DynamicObject[] curSubAccts =
                    BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("bd_accountview"));
                for (DynamicObject subAcct : curSubAccts) {
                    String checkResult = checkItems(subAcct, useorgId, account,
                        Long.parseLong(String.valueOf(subOrgId)), ITEMCHECK_SUB,
                        Long.parseLong(String.valueOf(subOrgId)), isAddAllAssgrps);
                    if (!StringUtils.isEmpty(checkResult)) {
                        return checkResult;
                    }
                    checkResult = checkCurrency(subAcct, useorgId, account, Long.parseLong(String.valueOf(subOrgId)));
                    if (!StringUtils.isEmpty(checkResult)) {
                        return checkResult;
                    }
                }
            }
        }
        return "";
    }

    private String checkCurrency(DynamicObject subAcct, long useorgId, DynamicObject account, long subOrgId) {
        // The account's own row, and the same-number row of the use org, are not compared with
        // themselves.
        if ((useorgId == account.getLong("createorg_id")) && subAcct.getLong("id") == account.getLong("id")) {
            return "";
        } else if (useorgId == subOrgId && subAcct.getString("number").equals(account.get("number"))) {
            return "";
        }

        String acctcurrency = account.getString("acctcurrency");
        String subacctcurrency = subAcct.getString("acctcurrency");

        if (account.getLong("id") != subAcct.getLong("id")) {
            // 上级组织上级科目必须包含下级组织和下级科目
            if (Account.getCurtypevals().get(acctcurrency) < Account.getCurtypevals().get(subacctcurrency)) {
                return ResManager.loadKDString("上级组织和上级科目的币种核算类型应该包含下级组织和下级科目。", "AccountViewSaveValidator_99",
                    "fi-bd-opplugin", new Object[0]);
            }
        }

        // 均为指定币种时，判断其币种包含关系
        if ("descurrency".equals(acctcurrency) && "descurrency".equals(subacctcurrency)) {
            // When both use designated currencies, every currency of the lower account must appear
            // in the upper account's list.
            List<Long> acctcurIds = BDUtil.getKeyFieldIdsInEntry(account.getDynamicObjectCollection("currencyentry"),
                "currency");
            List<Long> subacctcurIds = BDUtil
                .getKeyFieldIdsInEntry(subAcct.getDynamicObjectCollection("currencyentry"), "currency");
            for (Long subCurId : subacctcurIds) {
                if (!acctcurIds.contains(subCurId)) {
                    return ResManager.loadKDString("上级组织和上级科目核算的币种种类应该大于等于下级组织和下级科目指定的核算币种种类。",
                        "AccountViewSaveValidator_156", "fi-bd-opplugin", new Object[0]);
                }
            }
        }

        return "";
    }

    /**
     * 上下级科目核算项目检验
     */
    private String checkItems(DynamicObject subAcct, long useorgId, DynamicObject account, long subOrgId,
        String checkdirection, final long acctorgId, boolean isAddAllAssgrps) {
        // Returns message text for the first kind of mismatch found. Repair and assign skip it
        // entirely, and self comparisons return empty.
        String result = "";
        if (AccountVersionOpVars.isFromRepairOrAssignView(getOption())) {
            return result;
        }
        if ((useorgId == account.getLong("createorg_id")) && subAcct.getLong("id") == account.getLong("id")) {
            return result;
        } else if (useorgId == subOrgId && subAcct.getString("number").equals(account.get("number"))) {
            return result;
        }

        // 核算维度是否有新增
        if (AccountSaveParam.isAssistItemAdd(subAcct, account).item1 && !isAddAllAssgrps) {
            // Recomputes the same result as the condition, to get the item that was added.
            DynamicObject assp = AccountSaveParam.isAssistItemAdd(subAcct, account).item2;
            String title = assp.getString("name") + "";
            // The direction picks the wording. SUB says a lower account lacks a new item, and PAR
            // says this account lacks an item of the superior.
            result = checkdirection.equals(ITEMCHECK_SUB)
                ? String.format(
                    ResManager.loadKDString(
                        "非明细科目增加核算维度'%s'时，需要下级科目和下级组织同一科目都增加上该核算维度，请检查下级科目或者下级组织的是否有该维度。",
                        "AccountViewSaveValidator_151", "fi-bd-opplugin", new Object[0]),
                    title)
                : String
                    .format(ResManager.loadKDString(
                        "当前科目的核算维度，应该包含上级科目和上级组织的核算维度。上级组织同一科目有'%s'核算维度，当前组织科目也必须包含该维度。",
                        "AccountViewSaveValidator_120", "fi-bd-opplugin", new Object[0]), title);
        }

        // Flag maps of both accounts, keyed by item id. Only items present in both are compared.
        Map<Long, Map<String, Object>> itemInfos = getEntryItemInfos(account),
            subAcctitemInfos = getEntryItemInfos(subAcct);
        for (Map.Entry<Long, Map<String, Object>> entry : subAcctitemInfos.entrySet()) {
            long itemid = entry.getKey();
            Map<String, Object> subItemInfo = entry.getValue();
            Map<String, Object> itemInfo = itemInfos.get(itemid);
            if (itemInfo != null) {
                for (String field : entryFields) {
                    // 当前科目的明细、必录、往来核算分别和下级科目不相同时
                    if (!(Boolean)subItemInfo.get(field) && (Boolean)itemInfo.get(field)) {
                        String title = subItemInfo.get("itemname") + "(" + subItemInfo.get("itemnum") + ")";
                        if (field.equals("isrequire")) {
                            result = checkdirection.equals(ITEMCHECK_SUB)
                                ? String.format(
                                    ResManager.loadKDString(
                                        "下级组织和下级科目的%s核算维度设置为非必录时，上级组织和上级科目不能改为必录。",
                                        "AccountViewSaveValidator_80", "fi-bd-opplugin", new Object[0]),
                                    title)
                                : String.format(
                                    ResManager.loadKDString(
                                        "上级组织和上级科目的%s核算维度设置为必录时，下级组织和下级科目不能改为非必录。",
                                        "AccountViewSaveValidator_101", "fi-bd-opplugin", new Object[0]),
                                    title);
                            break;
                        } else if (field.equals("isdetail")) {
                            result = checkdirection.equals(ITEMCHECK_SUB)
                                ? String.format(
                                    ResManager.loadKDString(
                                        "下级组织和下级科目的%s核算维度设置为非明细时，上级组织和上级科目不能改为明细。",
                                        "AccountViewSaveValidator_126", "fi-bd-opplugin", new Object[0]),
                                    title)
                                : String.format(
                                    ResManager.loadKDString(
                                        "上级组织和上级科目的%s核算维度设置为明细时，下级组织和下级科目不能改为非明细。",
                                        "AccountViewSaveValidator_102", "fi-bd-opplugin", new Object[0]),
                                    title);
                            break;
                        } else if (field.equals("enaccheck")) {
                            result = checkdirection.equals(ITEMCHECK_SUB)
                                ? String.format(
                                    ResManager.loadKDString(
                                        "下级组织和下级科目的%s核算维度设置为非往来时，上级组织和上级科目不能改为往来。",
                                        "AccountViewSaveValidator_125", "fi-bd-opplugin", new Object[0]),
                                    title)
                                : String.format(
                                    ResManager.loadKDString(
                                        "上级组织和上级科目的%s核算维度设置为往来时，下级组织和下级科目不能改为非往来。",
                                        "AccountViewSaveValidator_103", "fi-bd-opplugin", new Object[0]),
                                    title);
                            break;
                        }
                    }
                }
            }
        }

        // Appends the failing account number and org. With no context org id it uses the org
        // reference's number.
        if (result.length() != 0) {
            result += checkdirection.equals(ITEMCHECK_SUB)
                ? String.format(
                    ResManager.loadKDString("检验失败的科目编码：%1$s，组织编码是：%2$s。", "AccountViewSaveValidator_105",
                        "fi-bd-opplugin", new Object[0]),
                    subAcct.getString("number"),
                    acctorgId == 0 ? subAcct.getDynamicObject("org").getString("number") : AccountOpContext.getContext().getOrgNum(acctorgId))
                : String.format(
                    ResManager.loadKDString("检验失败的科目编码：%1$s，组织编码是：%2$s。", "AccountViewSaveValidator_105",
                        "fi-bd-opplugin", new Object[0]),
                    account.getString("number"), acctorgId == 0
                        ? account.getDynamicObject("org").getString("number")
                        : AccountOpContext.getContext().getOrgNum(acctorgId));
        }

        return result;
    }

    private String checkParentAccts(DynamicObject account, long useorgId) {
        // The "add all assist groups" option suppresses the missing-item message in checkItems.
        boolean isAddAllAssgrps =
            getOption().containsVariable("isAddAllAssgrps");
        // 1.获取本组织下的上级科目的核算维度
        Set<Long> pitems = new HashSet<>();
        DynamicObject parentAcctCurOrg = account.getDynamicObject("parent");
        if (parentAcctCurOrg != null) {
            pitems.addAll(
                BDUtil.getKeyFieldIdsInEntry(parentAcctCurOrg.getDynamicObjectCollection("checkitementry"), "asstactitem"));
        }

        // 2.获取上级组织的同编码科目
        Set<DynamicObject> pacctsPorgs = AccountOpContext.getContext().getTableOrgPAccts()
                .get(account.getLong("accounttable_id")).get(AccountOpContext.getContext().getOrgPorgs().get(account.getLong("useorg_id")))
                .get(account.getString("number"));

        // 3.检验上级组织科目核算维度
        for (DynamicObject pacct : pacctsPorgs) {
            // The roles are swapped on purpose: the current account is passed as the lower account
            // and each superior-org account as the upper one, with PAR wording and the superior
            // org id for the message.
            String checkResult = checkItems(account, useorgId, pacct, 0, ITEMCHECK_PAR,
                AccountOpContext.getContext().getOrgPorgs().get(account.getLong("useorg_id")), isAddAllAssgrps);
            if (!StringUtils.isEmpty(checkResult)) {
                return checkResult;
            }
        }

        return "";
    }

    /**
     * 现金，银行，往来通知，往来核算属性修改校验
     */
    private String checkLeafAcctOfBizUnitBusinessHappen(DynamicObject account, DynamicObject acctInDB, long useorgId) {

        // 1. 参数准备
        boolean isLeaf = account.getBoolean("isleaf");
        // Applies the change rules for cash, bank, dc, current-account notice and assist items,
        // then the mapping check for cash-like flags.
        boolean isversion = getOption().containsVariable("isversion");
        // The primary key is cast to Long. The assignment lookup below uses it.
        long accountId = (Long) account.getPkValue();
        boolean iscash = account.getBoolean("iscash");
        boolean isbank = account.getBoolean("isbank");
        boolean iscashequivalent = account.getBoolean("iscashequivalent");
        boolean DBiscash = acctInDB.getBoolean("iscash");
        boolean DBisbank = acctInDB.getBoolean("isbank");
        boolean DBiscashequivalent = acctInDB.getBoolean("iscashequivalent");
        // Any change of dc between the stored and incoming values triggers the rule block below.
        String dc = account.getString("dc");
        String dcInDb = acctInDB.getString("dc");


        boolean acnotice = account.getBoolean("acnotice");
        boolean DBacnotice = acctInDB.getBoolean("acnotice");
        // Counts cash and bank only. A change limited to cash equivalent does not trigger these
        // branches.
        boolean isCashRelateChange = isCashRelateChange(iscash, DBiscash, isbank, DBisbank);
        boolean isAssisItemChange = isAssistItemChange(acctInDB, account, false);
        boolean isAssistItemAdd = AccountSaveParam.isAssistItemAdd(acctInDB, account).item1;
        // Enters the checks for cash or bank changes, assist edits or additions, a dc change, or
        // turning the notice flag off.
        if (isCashRelateChange || isAssisItemChange || isAssistItemAdd || !dc.equals(dcInDb)
                || (!acnotice && DBacnotice)) {
            if (isCashRelateChange) {
                // 2.1 非明细科目
                if(!isLeaf) {
                    return ResManager.loadKDString(
                            "该科目为非明细科目，暂不支持更改指定科目属性：现金科目，银行科目，现金等价物。",
                            "AccountviewEdit_11", "fi-bd-formplugin", new Object[0]);
                }
                // 2.2 分配科目不允许更改现金("iscash")+银行属性("isbank")
                Set<Long> assignAcctUseOrgIds = AccountVersionUtil.getAssignAcctUseOrgId(Long.valueOf(accountId));
                // The creating org is removed from the use orgs. Any remaining org means the
                // account is assigned, and cash or bank may not change.
                if (!CollectionUtils.isEmpty(assignAcctUseOrgIds)) {
                    assignAcctUseOrgIds.remove(account.getLong("createorg_id"));
                }
                if (!CollectionUtils.isEmpty(assignAcctUseOrgIds)) {
                    return ResManager.loadKDString(
                            "该科目已存在分配关系，不能更改指定科目属性：现金科目，银行科目，请先执行反分配。",
                            "AccountViewSaveValidator_183", "fi-bd-opplugin", new Object[0]);
                }
            }

            // 3.1 非创建组织的组织不允许修改现金属性
            if ((useorgId != acctInDB.getLong("createorg_id")) && isCashRelateChange) {
                return ResManager.loadKDString("受管控的组织不能修改现金类属性。",
                    "AccountViewSaveValidator_82", "fi-bd-opplugin", new Object[0]);
            }


            // 4.1 现金、银行属性须与上级科目一致
            DynamicObject parent = account.getDynamicObject("parent");
            if (parent != null) {
                boolean parentiscash = parent.getBoolean("iscash");
                boolean parentisbank = parent.getBoolean("isbank");
                boolean parentiscashequivalent = parent.getBoolean("iscashequivalent");

                // Compares the new cash and bank values with the parent's. A child that differs
                // from its parent is refused.
                boolean ischange = isCashRelateChange(iscash, parentiscash, isbank, parentisbank);
                if (ischange) {
                    return ResManager.loadKDString("下级科目不能修改现金类属性。",
                        "AccountViewSaveValidator_83", "fi-bd-opplugin", new Object[0]);
                }
            }
            // 明细科目 && 银行属性，现金属性变化 && 已做账的科目
            if (isLeaf) {
                long accMasterId = account.getLong("masterid");
                // A leaf with business anywhere on the domain may not change cash or bank. Outside
                // versioning it also may not change or add assist items.
                if (BizHappenUtils.existsOnOrgDomain(accMasterId, useorgId, null)) {
                    if (isCashRelateChange) {
                        return ResManager.loadKDString("当前科目有业务发生，暂不支持更改指定科目属性：现金科目，银行科目，现金等价物。",
                            "AccountViewSaveValidator_85", "fi-bd-opplugin", new Object[0]);
                    } else if ((isAssisItemChange || isAssistItemAdd) && !isversion) {
                        return ResManager.loadKDString(
                                "当前科目有业务发生，请通过版本化来增加、删除核算维度或者修改往来属性。",
                                "AccountViewSaveValidator_86", "fi-bd-opplugin", new Object[0]);
                    }
                }
            } else {
                // 非明细科目：下级明细科目有业务发生时，不允许修改
                if (isCashRelateChange) {
                    // For a non-leaf account, the descendant leaf accounts (number prefix match)
                    // in the use org's subtree are gathered, and any business on them blocks the
                    // change.
                    QFilter accFilter =
                        new QFilter("accounttable", "=", account.get("accounttable_id"))
                            .and("number", "like", account.getString("number") + "%")
                            .and("isleaf", "=", Boolean.TRUE);
                    long queryAccIdTick = System.currentTimeMillis();
                    Collection<Long> childrenOrgIds = BDUtil.buildSubTreeByOrgId(Optional.of(useorgId)).collect(BiTreeNode::getId);
                    Set<Long> acctIds = AccountVersionUtil.queryAllAccIdsByUseOrgs(childrenOrgIds, true,accFilter);
                    LOGGER.info("account_view_save query acc id cost:" + (System.currentTimeMillis() - queryAccIdTick));
                    // The business check runs only when at least one descendant leaf was found.
                    if (!acctIds.isEmpty() && BizHappenUtils.batchExistsOnOrgDomain(acctIds, useorgId)) {
                        return ResManager.loadKDString(
                            "当前科目的下级科目有业务发生，暂不支持更改指定科目属性：现金科目，银行科目，现金等价物。",
                            "AccountViewSaveValidator_87", "fi-bd-opplugin", new Object[0]);
                    }
                }
            }

        }
        // This check includes cash equivalent. A change to any of the three flags is refused while
        // a book-collaboration account mapping references the account.
        if (iscash != DBiscash || isbank != DBisbank || iscashequivalent != DBiscashequivalent) {
            // 5.如果该科目已被账簿协同的科目对照关系引用，则不允许变更现金属性。
            Set<Long> useOrgIds = new HashSet<>(8);
            useOrgIds.add(account.getLong("useorg_id"));
            Set<Long> accIds = new HashSet<>(8);
            accIds.add(account.getLong("id"));
            Map<Long, CheckAccountReferenceResult> accountMappingRefMap;
            accountMappingRefMap = AccountTableRefUtils.checkAccountMappingRef(
                    account.getLong("accounttable_id"), useOrgIds, accIds);
            if(!CollectionUtils.isEmpty(accountMappingRefMap)){
                return String.format(
                        ResManager.loadKDString("该科目（%s）已被账簿协同的科目对照关系引用，请先删除科目对照关系后再修改。",
                                "AccountViewSaveValidator_177", "fi-bd-opplugin", new Object[0]),
                        account.getString("number"));
            }
        }


        return "";
    }

    private boolean isCashRelateChange(boolean iscash, boolean DBiscash, boolean isbank, boolean DBisbank) {
        // True when cash or bank differs. Example: (true, true, false, false) gives false, and
        // (true, false, false, false) gives true.
        return !(iscash == DBiscash && isbank == DBisbank);
    }

    /**
     * Maps each assist item id to its three entry flags plus item number and name. Rows without an
     * item are skipped, and a repeated item keeps the last row.
     */
    private Map<Long, Map<String, Object>> getEntryItemInfos(DynamicObject account) {
        // 取出科目核算项目分录的各属性
        DynamicObjectCollection itemEntry = account.getDynamicObjectCollection("checkitementry");
        Map<Long, Map<String, Object>> infos = new HashMap<>();
        for (DynamicObject entryRow : itemEntry) {
            DynamicObject item = entryRow.getDynamicObject("asstactitem");
            if (item == null) {
                continue;
            }
            Map<String, Object> info = new HashMap<>(3);
            for (String field : entryFields) {
                info.put(field, entryRow.getBoolean(field));
            }
            info.put("itemnum", item.getString("number"));
            info.put("itemname", item.getString("name"));
            infos.put(item.getLong("id"), info);
        }
        return infos;
    }


    /**
     * Returns the number of an item that was required in the stored copy and is not required now,
     * paired with true. Otherwise it returns (null, false). Items removed in this edit are
     * ignored, and when several qualify the HashMap order decides which is returned.
     */
    private Tuple<String, Boolean> getAssistItemRequireChange(DynamicObject acctInDB, DynamicObject account) {
        // 取出科目核算项目分录的各属性
        DynamicObjectCollection itemEntry = account.getDynamicObjectCollection("checkitementry");
        DynamicObjectCollection DBitemEntry = acctInDB.getDynamicObjectCollection("checkitementry");
        Map<Object, DynamicObject> DBitemMap = new HashMap<>();
        for (DynamicObject entryRow : DBitemEntry) {
            DynamicObject item = entryRow.getDynamicObject("asstactitem");
            if (item == null) {
                continue;
            }
            DBitemMap.put(item.getPkValue(), entryRow);
        }
        Map<Object, DynamicObject> itemMap = new HashMap<>();
        for (DynamicObject entryRow : itemEntry) {
            DynamicObject item = entryRow.getDynamicObject("asstactitem");
            if (item == null) {
                continue;
            }
            itemMap.put(item.getPkValue(), entryRow);
        }
        DynamicObject DBentryRow;
        DynamicObject entryRow;
        for (Map.Entry<Object, DynamicObject> entry : DBitemMap.entrySet()) {
            Object DBitemId = entry.getKey();
            DBentryRow = entry.getValue();
            entryRow = itemMap.get(DBitemId);
            if (entryRow == null) {
                continue;
            }
                // 判断原始核算项目必录修改
            for (String field : entryFields) {
                // The loop visits all entry fields, but only the required flag is compared.
                if (field.equals("isrequire")) {
                    boolean DBValue = DBentryRow.getBoolean(field);
                    boolean value = entryRow.getBoolean(field);
                    if (DBValue && !value) {
                        return new Tuple<>(entryRow.getDynamicObject("asstactitem").getString("number"), true);
                    }
                }
            }

        }
        return new Tuple<>(null, false);
    }

    /**
     * 判断分录中是否存在原始核算项目被删除或修改
     */
    private boolean isAssistItemChange(DynamicObject acctInDB, DynamicObject account, boolean isAllowableDeleteAssist) {
        // 取出科目核算项目分录的各属性
        DynamicObjectCollection itemEntry = account.getDynamicObjectCollection("checkitementry");
        // True when any stored item fails disableModifyAssitRow. When deletion is allowed,
        // removing an item counts only if the item had current-account checking.
        DynamicObjectCollection DBitemEntry = acctInDB.getDynamicObjectCollection("checkitementry");
        Map<Object, DynamicObject> DBitemMap = new HashMap<>();
        for (DynamicObject entryRow : DBitemEntry) {
            DynamicObject item = entryRow.getDynamicObject("asstactitem");
            if (item == null) {
                continue;
            }
            DBitemMap.put(item.getPkValue(), entryRow);
        }
        Map<Object, DynamicObject> itemMap = new HashMap<>();
        for (DynamicObject entryRow : itemEntry) {
            DynamicObject item = entryRow.getDynamicObject("asstactitem");
            if (item == null) {
                continue;
            }
            itemMap.put(item.getPkValue(), entryRow);
        }

        DynamicObject DBentryRow;
        DynamicObject entryRow;
        for (Map.Entry<Object, DynamicObject> entry : DBitemMap.entrySet()) {
            Object DBitemId = entry.getKey();
            DBentryRow = entry.getValue();
            entryRow = itemMap.get(DBitemId);
            // Items only in the incoming account are not checked here.
            // AccountSaveParam.isAssistItemAdd covers additions.
            if (disableModifyAssitRow(isAllowableDeleteAssist, DBentryRow, entryRow)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cases: an item missing without permission to delete is a change. A missing item with
     * permission is a change only if it had current-account checking. A present item is a change
     * if that flag differs or if required was switched on.
     */
    private boolean disableModifyAssitRow(boolean isAllowableDeleteAssist, DynamicObject DBentryRow, DynamicObject entryRow) {
        if (entryRow == null && !isAllowableDeleteAssist) {
            // 判断原始核算项目被删除
            return true;
        } else if (entryRow == null) {
            // 允许删除时，只有勾选往来核算的核算项目不能删除
            return DBentryRow.getBoolean("enaccheck");
        } else {
            // 判断往来核算是否增减
            boolean DBValue = DBentryRow.getBoolean("enaccheck");
            boolean value = entryRow.getBoolean("enaccheck");
            if (DBValue != value) {
                return true;
            }

            // 判断原始核算项目必录修改
            boolean DBRequire = DBentryRow.getBoolean("isrequire");
            boolean currRequire = entryRow.getBoolean("isrequire");
            if (!DBRequire && currRequire) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs only when checkCurrencyChange finds a change in the currency range. It returns the
     * first reference conflict, table versioning before book mapping, or a single space meaning
     * none.
     */
    private static String checkAccountTableRef(DynamicObject account, DynamicObject acctInDB){
        if (AccountVersionControlChecker.checkCurrencyChange(acctInDB, account)){
            Set<Long> useOrgIds = new HashSet<>(8);
            useOrgIds.add(account.getLong("useorg_id"));
            Set<Long> accIds = new HashSet<>(8);
            accIds.add(account.getLong("id"));
            long accountTableId = account.getLong("accounttable_id");
            Map<Long, CheckAccountReferenceResult> checkRes = AccountTableRefUtils.batchCheckAccountTableRef(accountTableId, useOrgIds,
                    accIds, null);
            // A reference alone is not enough. checkCurrency must also report that the new range
            // no longer covers what the mapping needs.
            if (!CollectionUtils.isEmpty(checkRes) && AccountTableRefUtils.checkCurrency(checkRes, account)) {
                return String.format(
                        ResManager.loadKDString("该科目（%s）已被科目表版本化引用，当前修改会导致科目表版本化中目标科目币种核算范围未包含源科目币种核算范围，请删除科目表版本化中的对照信息分录后再修改科目。",
                                "AccountViewSaveValidator_175", "fi-bd-opplugin", new Object[0]),
                        account.getString("number"));
            }

            Map<Long, CheckAccountReferenceResult> accountMappingRefMap;
            accountMappingRefMap = AccountTableRefUtils.checkAccountMappingRef(
                    accountTableId, useOrgIds, accIds);
            if(!CollectionUtils.isEmpty(accountMappingRefMap)
                    && AccountTableRefUtils.checkCurrency(accountMappingRefMap, account)) {
                return String.format(
                        ResManager.loadKDString("该科目（%s）已被账簿协同的科目对照关系引用，请先删除科目对照关系后再修改。",
                                "AccountViewSaveValidator_177", "fi-bd-opplugin", new Object[0]),
                        account.getString("number"));
            }
        }
        // A single space, not an empty string. doEditValidate tests it with isNotBlank, which
        // treats it as no error.
        return " ";
    }
}
