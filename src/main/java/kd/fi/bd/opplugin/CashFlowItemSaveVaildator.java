/*
 * Checks cash flow items before they are saved, and normalises some of their fields along the way.
 * It groups the submitted entities by creating org and loads stored copies of the items being
 * edited into cfMap and dbDataEntity. For each group, every item gets its long number, full name,
 * dates and dimension rows rebuilt, then faces layered checks: its own fields, consistency with
 * its parent, one-per-group rules, and checks that depend on existing business data. Items that
 * pass the early stages are kept in successDataEntitiesMap; later checks read it to find parents
 * saved in the same batch and remove entries they reject. prepareCfMap runs before the per-group
 * pass because several checks read the stored copies by id.
 */
package kd.fi.bd.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.cashflow.CashflowRelationFactory;
import kd.fi.bd.cfversion.CashflowItemOptionVarManager;
import kd.fi.bd.cfversion.CashflowPropertyCheck;
import kd.fi.bd.cfversion.CheckResult;
import kd.fi.bd.consts.BDCommonResource;
import kd.fi.bd.enums.PeriodStateEnum;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.CashflowItemCheckUtil;
import kd.fi.bd.util.CashflowItemVersionUtil;
import kd.fi.bd.util.FibdApp;
import kd.fi.bd.vo.AssistEntryVO;

public class CashFlowItemSaveVaildator  extends AbstractValidator {
    private static Log logger = LogFactory.getLog(CashFlowItemSaveVaildator.class);

    /**
     * Read once per validator instance; levelControl and the exchange-rate rule in checkBusiness
     * compare org ids against it.
     */
    private long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
    /**
     * Items that passed the field and one-per-group checks, keyed by id. A child whose parent
     * reference is not loaded looks its parent up here, and every later rejection removes the
     * item, so a rejected parent stops counting as present.
     */
    private Map<Long, DynamicObject> successDataEntitiesMap = new HashMap<>(16);
    /**
     * Lets singleCheck, which runs after the loop, attach messages to the wrapper of an item it
     * only knows by id.
     */
    private Map<Long, ExtendedDataEntity> id2DataEntitys = new HashMap<>(16);
    /**
     * Snapshots of stored items that are being edited. checkBusiness and
     * propertyConsistentValidate compare submitted values against these to detect changes to
     * dimensions, name, number, type, direction and flags.
     */
    private Map<Long, CashflowInfo> cfMap = new HashMap<>();
    /**
     * Raw stored records keyed by id, for fields the snapshot lacks, such as startdate,
     * isdealactivity and the stored name and number.
     */
    private Map<Long, DynamicObject> dbDataEntity = new HashMap<>();


    @Override
    public void validate() {
        // Grouping by creating org means the one-per-org rules (one net profit item, one
        // exchange-rate branch, one top-level supplementary item) are counted within each group,
        // and singleCheck queries stored items for that org.
        Map<Long, List<ExtendedDataEntity>> map = Arrays.stream(dataEntities)
                .collect(Collectors.groupingBy(x -> x.getDataEntity().getLong("createorg_id")));

        // 查询单据中已存在的现金流量项目
        List<Long> dbList = Arrays.stream(dataEntities)
                .filter(x -> x.getDataEntity().getDataEntityState().getFromDatabase())
                .map(x -> x.getDataEntity().getLong("id")).collect(Collectors.toList());
        // Must come before the per-group pass: checkBusiness, checkNumberRepeat and
        // selfInfoValidate look up the stored record of every edited item by id.
        prepareCfMap(dbList);

        // The trackers inside validate(orgId, ...) start fresh for each group, while
        // successDataEntitiesMap and id2DataEntitys keep growing across groups.
        for (Map.Entry<Long, List<ExtendedDataEntity>> entry : map.entrySet()) {
            validate(entry.getKey(), entry.getValue());
        }

        // In validate-only mode the entity array is replaced by an empty one after all messages
        // have been added, so no entity remains in this validator's data.
        if (CashflowItemOptionVarManager.isOnlyValidate(getOption())) {
            dataEntities = new ExtendedDataEntity[0];
        }
    }

    /**
     * Only ids of edited items are passed in. For each stored record found, it builds a snapshot
     * holding the flags, name, number, type, direction and dimension rows, and keeps the raw
     * record beside it.
     */
    private void prepareCfMap(List<Long> ids) {
        // 查询单据中 已存在的数据 
        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("gl_cashflowitem",
                "id,isexchangerate,isscheduleitem,name,number,isdealactivity,isprefit,type,direction,assistentry.asstypeid,assistentry.isrequire,assistentry.isdetail,startdate",
                new QFilter[]{new QFilter("id", "in", ids)});

        objectMap.entrySet().stream().forEach(entry -> {
            DynamicObject value = entry.getValue();
            long id = value.getLong("id");
            // Kept raw as well, because checkBusiness needs the stored startdate and
            // selfInfoValidate needs the stored isdealactivity, name and number.
            dbDataEntity.put(value.getLong("id"), value);

            CashflowInfo info = new CashflowInfo();
            info.setId(id);
            info.setIsprefit(value.getBoolean("isprefit"));
            info.setIsexchangerate(value.getBoolean("isexchangerate"));
            info.setName(value.getString("name"));
            info.setNumber(value.getString("number"));
            info.setType(value.getString("type"));
            info.setDirection(value.getString("direction"));
            info.setScheduleitem(value.getBoolean("isscheduleitem"));

            List<CashflowAssistEntryInfo> cashflowAssistEntryInfos = new ArrayList<>(8);

            // Each stored row becomes a triple of type id, required and detail. isAssistChange
            // compares the submitted rows against these triples.
            DynamicObjectCollection assistentry = value.getDynamicObjectCollection("assistentry");
            for (DynamicObject assist : assistentry) {
                cashflowAssistEntryInfos.add(new CashflowAssistEntryInfo(assist.getLong("asstypeid_id"),
                        assist.getBoolean("isrequire"), assist.getBoolean("isdetail")));
            }

            info.setEntry(cashflowAssistEntryInfos);
            cfMap.put(id, info);
        });

        // 组装上下文信息 
        CashflowItemContext context = new CashflowItemContext();
        context.setDbDataEntity(dbDataEntity);

        // 放入context，上下文共享
        context.setCtx(context);
        context.setPeriodTypeIds(BDUtil.getPeriodType());

    }

    /**
     * Normalises and checks one org's items in submission order, then compares the one-per-group
     * trackers with stored data and checks that parents exist. A tracker value of -1 means no such
     * item has been seen yet in this group.
     */
    private void validate(long orgId, List<ExtendedDataEntity> extendedDataEntities) {
        long suprefitCf = -1;// 存在多个净利润
        long parentExchangeRateCf = -1;// 汇率变动产生的现金流量只能被一个现金流量项目和他的下级勾选，其他现金流量项目不能勾选。上级汇率变动不为空，下级汇率变动不为空必须是相同的父项
        long oneLevelSuppCf = -1;// 存在多个补充资料项目
        // Filled before the conflict test, so an exchange-rate item that fails here is still
        // listed for singleCheck.
        List<Long> exchangeRateCfs = new ArrayList<>(8);
        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            DynamicObject cashflowItem = dataEntity.getDataEntity();
            long id = cashflowItem.getLong("id");
            // Recorded before any check runs, so singleCheck can find the wrapper for any id it
            // tracked.
            id2DataEntitys.put(id, dataEntity);
            // 处理长编码、全名
            resetLongStr(cashflowItem);
            // 重新赋值时间
            resetDate(cashflowItem);
            // 清理空的核算维度行
            resetAssist(cashflowItem);

            // Each stage runs only while the message is still empty, so an item gets at most one
            // error from this stage and one from businessValidate.
            String errors = "";
            // 基本信息必填项校验 
            errors = selfInfoValidate(cashflowItem);
            // 上级和下上基础属性一致性校验 
            if (StringUtils.isEmpty(errors)) {
                // The batch map lets a parent saved earlier in this batch be compared with its
                // child. A parent listed after its child has not been added yet and cannot be
                // found this way.
                errors = propertyConsistentValidate(cashflowItem, successDataEntitiesMap);
            }

            if (StringUtils.isEmpty(errors)) {
                if (StringUtils.isEmpty(errors) && cashflowItem.getBoolean("isprefit")) {
                    // The first net profit item in the group becomes the tracker, and any later
                    // one is rejected. Example: items A then B both have isprefit set, so A is
                    // tracked and B gets the error.
                    if (suprefitCf == -1) {
                        suprefitCf = id;
                    } else {
                        errors = ResManager.loadKDString("已存在净利润。", "CashFlowItemSaveVaildator_1", "fi-bd-opplugin");
                    }
                }

                // The first exchange-rate item fixes the expected parent id (0 for a top-level
                // item). A later exchange-rate item with a different parent is rejected. Example:
                // items under parent 10, 10 and 20 give two passes and an error for the third.
                if (StringUtils.isEmpty(errors) && cashflowItem.getBoolean("isexchangerate")) {
                    exchangeRateCfs.add(id);
                    if (parentExchangeRateCf != -1 && parentExchangeRateCf != cashflowItem.getLong("parent_id")) {// 上级汇率变动不为空，下级汇率变动不为空必须是相同的父项
                        errors = ResManager.loadKDString("汇率变动产生的现金流量只能被一个现金流量项目和他的下级勾选，其他现金流量项目不能勾选。", "CashFlowItemSaveVaildator_7", "fi-bd-opplugin");
                    } else {
                        parentExchangeRateCf = cashflowItem.getLong("parent_id");
                    }
                }

                // A top-level item of type "3" may appear only once per group. A second one is
                // rejected even though the first passed.
                if (StringUtils.isEmpty(errors) && cashflowItem.getInt("level") == 1 && "3".equals(cashflowItem.getString("type"))) {
                    if (oneLevelSuppCf == -1) {
                        oneLevelSuppCf = id;
                    } else {
                        errors = ResManager.loadKDString("补充资料项目不可重复创建。", "CashFlowItemSaveVaildator_2", "fi-bd-opplugin");
                    }
                }
            }

            // An item rejected here is neither added to successDataEntitiesMap nor given the
            // business checks.
            if (StringUtils.isNotBlank(errors)) {
                addMessage(dataEntity, errors, ErrorLevel.Error);
                continue;
            }

            // Added before businessValidate because checkBusiness removes the entry again on most
            // of its failures, and checkParentExist later relies on that removal.
            successDataEntitiesMap.put(cashflowItem.getLong("id"), cashflowItem);
            // 业务相关校验 
            errors = businessValidate(cashflowItem);
            if (StringUtils.isNotBlank(errors)) {
                addMessage(dataEntity, errors, ErrorLevel.Error);
            }
        }

        // Runs after the loop so the trackers reflect the whole group before they are compared
        // with stored items of this org.
        singleCheck(suprefitCf, parentExchangeRateCf, oneLevelSuppCf, orgId, exchangeRateCfs);
        // Scans the whole dataEntities array, not only this group, using the success map as filled
        // so far.
        checkParentExist();
    }

    /**
     * 新增且非版本化操作时，重新赋值生效日期（无上级时同时赋值失效日期）
     * @param cashflowItem
     */
    private void resetDate(DynamicObject cashflowItem) {
        // Edited items and versioning saves keep their submitted start date, which checkBusiness
        // later compares with the stored one. A child inherits only the start date; its end date
        // is left as submitted.
        if (!cashflowItem.getDataEntityState().getFromDatabase()
                && !CashflowItemOptionVarManager.isVersion(getOption())) {
            DynamicObject parent = cashflowItem.getDynamicObject("parent");
            if (parent != null) { // 若有上级，则生效日期=上级的生效日期
                cashflowItem.set("startdate", parent.getDate("startdate"));
            } else { // 无上级时取默认的生效日期和失效日期
                cashflowItem.set("startdate", CashflowItemVersionUtil.getBeginDate());
                cashflowItem.set("enddate", CashflowItemVersionUtil.getEndDate());
            }
        }
    }

    /**
     * 移除未填核算维度的分录行，并设置是否有核算维度
     * @param cashflow
     */
    private void resetAssist(DynamicObject cashflow) {
        DynamicObjectCollection checkitems = cashflow.getDynamicObjectCollection("assistentry");
        boolean isAssist = false;
        // Removes rows through the iterator so the walk can continue past them. An empty
        // collection leaves isassist false.
        for (Iterator<DynamicObject> it = checkitems.iterator(); it.hasNext();) {
            DynamicObject dyo = it.next();
            if (dyo.get("asstypeid") == null) {
                it.remove();
            } else {
                isAssist = true;
            }
        }

        // True only when at least one row with a dimension type remains.
        cashflow.set("isassist", isAssist);
    }

    /**
     * 业务相关的校验 
     *
     * @param cashflowItem
     */
    private String businessValidate(DynamicObject cashflowItem) {
        // Three cases. Under a parent that is currently a leaf, the new child is checked against
        // the parent's business data and dates. Under a non-leaf parent, or with no parent, only
        // edits are checked, through checkBusiness. New items in those two cases return an empty
        // message.
        DynamicObject parent = cashflowItem.getDynamicObject("parent");
        boolean isVersion = CashflowItemOptionVarManager.isVersion(getOption());
        if (parent != null) {
            // A leaf parent would stop being a leaf once this child is saved, so business already
            // recorded on the parent limits what is allowed.
            if (parent.getBoolean("isleaf")) {
                // 使用组织下实际存在业务发生  
                boolean existBizHappen = CashflowItemCheckUtil.existsBizOnOrg(parent.getLong("masterid"),
                        cashflowItem.getLong("useorg_id"), null);
                boolean enableVersion = CashflowItemVersionUtil.isEnableVersion();
                // Refused outright when the parent has business and either versioning is disabled
                // or the parent is of type "3".
                if (existBizHappen && (!enableVersion || "3".equalsIgnoreCase(parent.getString("type")))) {
                    logger.info("addleaf_fail:enableflase or type_supp");
                    return ResManager.loadKDString("上级现金流量项目存在业务发生，不允许新增下级。",
                            "CashFlowItemSaveVaildator_46", "fi-bd-opplugin");
                }

                // Versioning is enabled here, but this save is not a versioning operation. A type
                // "1" parent gets a message pointing to the add button with a version date; any
                // other type is refused.
                if (existBizHappen && !isVersion) {
                    if ("1".equalsIgnoreCase(parent.getString("type"))) {
                        return ResManager.loadKDString("上级现金流量项目存在业务发生，请通过新增按钮增加其下级，并设置版本化日期。",
                                "CashFlowItemSaveVaildator_45", "fi-bd-opplugin");
                    }
                    logger.info("addleaf_fail:nonversion");
                    return ResManager.loadKDString("上级现金流量项目存在业务发生，不允许新增下级。",
                            "CashFlowItemSaveVaildator_46", "fi-bd-opplugin");

                }

                Date startDate = parent.getDate("startdate");
                // 取当前生效日期或者，版本化日期 
                Date curDate = cashflowItem.getDate("startdate");
                logger.info("CashflowItemSaveValidator_validate_parentstartdate:" + startDate + " ,curDatestartdate:" + curDate);

                // The child is refused when compareDate returns -1 for its start date against the
                // parent's start date, which the message describes as adding in a period before
                // the parent's later version.
                if (-1 == AccountVersionUtil.compareDate(curDate, startDate)) {
                    return ResManager.loadKDString("上级现金流量项目在后续期间已经进行过版本化，无法在历史期间新增。",
                            "CashFlowItemSaveVaildator_47", "fi-bd-opplugin");
                }

                // A second business check, this time on the creating org and with the child's
                // start date.
                boolean flag = CashflowItemCheckUtil.existsBizOnOrg(parent.getLong("masterid"),
                        cashflowItem.getLong("createorg_id"), curDate);

                        if (flag) {
                            return String.format(ResManager.loadKDString("%s现金流量项目在当前日期所属的期间及以后期间在当前组织或下级组织有凭证或初始化余额数据，不允许新增下级，请先删除凭证或初始化余额数据。",
                                            "CashFlowItemSaveVaildator_48", "fi-bd-opplugin"),
                                    parent.getString("number"));
                        }
            } else {
                // 编辑核算维度（添加，删除，必录/非必录是否勾选） 
                if (cashflowItem.getDataEntityState().getFromDatabase()) {
                    return checkBusiness(cashflowItem, isVersion);
                }
            }
        } else {
            // 编辑才校验
            if (cashflowItem.getDataEntityState().getFromDatabase()) {
                return checkBusiness(cashflowItem, isVersion);
            }
        }
        return "";
    }

    /**
     * Runs for edited items only. It first decides whether the dimensions changed and applies the
     * versioning rules. If business exists on the use org, it then refuses changes to fixed
     * properties, removing the item from the success map for each of those failures.
     */
    private String checkBusiness(DynamicObject cashflowItem, boolean isVersion) {
        // 使用组织下实际存在业务发生 
        boolean existBizHappen = CashflowItemCheckUtil.existsBizOnOrg(cashflowItem.getLong("masterid"),
                cashflowItem.getLong("useorg_id"), null);

        long itemId = cashflowItem.getLong("id");
        // The snapshot is present because only edited items reach this method, and prepareCfMap
        // loaded those.
        boolean isAssistChange = isAssistChange(cashflowItem, cfMap.get(itemId));
        // Stores the flag in the operation option, so code that reads the option later can see
        // that the dimensions changed.
        CashflowItemOptionVarManager.setAssistChange(getOption(), isAssistChange);
        boolean enableVersion = CashflowItemVersionUtil.isEnableVersion();
        // A dimension change on an item with business gets one of two messages: with versioning
        // enabled but outside a versioning operation, it is directed to versioning; with
        // versioning disabled, it is refused.
        if (isAssistChange && !isVersion && existBizHappen && enableVersion) {
            return ResManager.loadKDString("%s现金流量项目存在业务发生，请通过现金流量版本化操作进行核算维度变更。",
                    "CashFlowItemSaveVaildator_49", "fi-bd-opplugin", cashflowItem.getString("number"));
        }  else if (!enableVersion && isAssistChange && existBizHappen) {
            return ResManager.loadKDString("%s现金流量项目存在业务发生，不允许变更核算维度。",
                    "CashFlowItemSaveVaildator_50", "fi-bd-opplugin", cashflowItem.getString("number"));
        }
        // 取当前生效日期或者，版本化日期 
        Date startDate = dbDataEntity.get(cashflowItem.getLong("id")).getDate("startdate");
        Date curDate = cashflowItem.getDate("startdate");

        logger.info("CashflowItemSaveValidator_validate_parentstartdate:" + startDate + " ,curDatestartdate:" + curDate);

        // In a versioning operation the period-state result decides the outcome. BOTH returns the
        // shared E005 message. ALL_NO with a start date earlier than the stored one is refused.
        // ALL_SAME resets the submitted start date to the stored one, which changes curDate as
        // used below only through the item itself.
        if (isVersion) {
            CashflowItemContext context = CashflowItemContext.get();
            PeriodStateEnum stateEnum = BDUtil.getCurVersionState(context.getPeriodMap(),
                    context.getPeriodTypeIds(), startDate, curDate);

            if (PeriodStateEnum.BOTH == stateEnum) {
                return BDCommonResource.getMessageConstantsE005Text();
            } else if (PeriodStateEnum.ALL_NO == stateEnum
                    && AccountVersionUtil.compareDate(curDate, startDate) == -1) {
                return ResManager.loadKDString("该现金流量项目在后续期间已经进行过版本化，无法在历史期间新增。",
                        "CashFlowItemSaveVaildator_51", "fi-bd-opplugin");
            } else if (PeriodStateEnum.ALL_SAME == stateEnum) {
                cashflowItem.set("startdate", startDate);
            }
        }

        // Date-bound check: a dimension change is blocked when business exists on the use org at
        // or after the submitted start date.
        if (isAssistChange && CashflowItemCheckUtil.existsBizOnOrg(cashflowItem.getLong("masterid"),
                cashflowItem.getLong("useorg_id"), curDate)) {
            return String.format(ResManager.loadKDString("%s现金流量项目在当前日期所属期间及以后期间有凭证或余额，不允许变更核算维度，请先删除业务数据。",
                    "CashFlowItemSaveVaildator_42", "fi-bd-opplugin"), cashflowItem.getString("number"));
        } else if (existBizHappen) {

            // The checks run in a fixed order and the first change found is the message returned.
            // Example: a renamed item whose type also changed reports only the name error.
            long level = cashflowItem.getLong("level");
            boolean isexchangerate = cashflowItem.getBoolean("isexchangerate");

            CashflowInfo itemDB = cfMap.get(itemId);

            // For levels 1 to 3, turning exchange rate from true to false is refused unless the
            // master record was created by the root org. An empty query result lets the change
            // pass.
            if (level <= 3 && !isexchangerate && itemDB.isIsexchangerate()) {
                DynamicObjectCollection items = QueryServiceHelper.query("gl_cashflowitem", "createorg",
                        new QFilter("id", "=", cashflowItem.get("masterid")).toArray());
                if (!items.isEmpty() && items.get(0).getLong("createorg") != rootOrgId) {
                    successDataEntitiesMap.remove(itemId);
                    return ResManager.loadKDString("非集团公司创建的3级以下现金流量项目，不允许将汇率变动由是改为否。", "CashFlowItemSaveVaildator_8", "fi-bd-opplugin");
                }
            }

            if (isChangeName(cashflowItem, itemDB)) {
                successDataEntitiesMap.remove(itemId);
                return ResManager.loadKDString("该现金流量项目有业务发生，不能修改名称。", "CashFlowItemSaveVaildator_9", "fi-bd-opplugin");
            }

            if (isChangeNumber(cashflowItem, itemDB)) {
                successDataEntitiesMap.remove(itemId);
                return ResManager.loadKDString("该现金流量项目有业务发生，不能修改编码。", "CashFlowItemSaveVaildator_37", "fi-bd-opplugin");
            }

            if (isChangeType(cashflowItem, itemDB)) {
                successDataEntitiesMap.remove(itemId);
                return ResManager.loadKDString("该现金流量项目有业务发生，不能修项目类别。", "CashFlowItemSaveVaildator_5", "fi-bd-opplugin");
            }

            if (isChangeDirection(cashflowItem, itemDB)) {
                successDataEntitiesMap.remove(itemId);
                return ResManager.loadKDString("该现金流量项目有业务发生，不能修现金流向。", "CashFlowItemSaveVaildator_6", "fi-bd-opplugin");
            }

            if (isChangePrefit(cashflowItem, itemDB)) {
                successDataEntitiesMap.remove(itemId);
                return ResManager.loadKDString("被引用的现金流量项目不能修改净利润属性。", "CashFlowItemSaveVaildator_10", "fi-bd-opplugin");
            }

            if (isChangeExchange(cashflowItem, itemDB)) { // 汇率变动属性
                successDataEntitiesMap.remove(itemId);
                return ResManager.loadKDString("被引用的现金流量项目不能修改汇率变动属性。", "CashFlowItemSaveVaildator_43", "fi-bd-opplugin");
            }

            if (isChangeSuppItem(cashflowItem, itemDB)) { // 补充资料项目
                successDataEntitiesMap.remove(itemId);
                return ResManager.loadKDString("被引用的现金流量项目不能修改附表项目属性。", "CashFlowItemSaveVaildator_44", "fi-bd-opplugin");
            }
        }
        return "";
    }

    /**
     * 是否修改了补充资料属性
     *
     * @param cashflowItem
     * @param itemDB
     * @return
     */
    private boolean isChangeSuppItem(DynamicObject cashflowItem, CashflowInfo itemDB) {
        // Compared as strings: the submitted field's string form against String.valueOf of the
        // stored boolean. An unchanged value is equal only when both render the same text.
        String newValue = cashflowItem.getString("isscheduleitem");
        String oldValue = String.valueOf(itemDB.isScheduleitem());
        return !newValue.equals(oldValue);
    }

    /**
     * 是否修改了汇率变动属性
     *
     * @param cashflowItem
     * @param itemDB
     * @return
     */
    private boolean isChangeExchange(DynamicObject cashflowItem, CashflowInfo itemDB) {
        String newValue = cashflowItem.getString("isexchangerate");
        String oldValue = String.valueOf(itemDB.isIsexchangerate());
        return !newValue.equals(oldValue);
    }

    /**
     * 是否修改了现金流量项目名称
     *
     * @param item
     * @param itemDB
     * @return
     */
    private boolean isChangeName(DynamicObject item, CashflowInfo itemDB) {
        // Both sides come from getString on the same field, the stored one in prepareCfMap, so
        // they are formatted alike.
        String newName = item.getString("name");
        String oldName = itemDB.getName();
        return !newName.equals(oldName);
    }

    /**
     * 是否修改了现金流量项目编码
     *
     * @param item
     * @param itemDB
     * @return
     */
    private boolean isChangeNumber(DynamicObject item, CashflowInfo itemDB) {
        String newNumber = item.getString("number");
        String oldNumber = itemDB.getNumber();
        return !newNumber.equals(oldNumber);
    }

    /**
     * 是否修改了净利润属性
     *
     * @param item
     * @param itemDB
     * @return
     */
    private boolean isChangePrefit(DynamicObject item, CashflowInfo itemDB) {
        boolean isprefit = item.getBoolean("isprefit");
        boolean isprefitDB = itemDB.isIsprefit();
        // Returns true when the flags differ. Example: submitted true, stored false gives !true ==
        // false, which is true; submitted true, stored true gives false == true, which is false.
        return !isprefit == isprefitDB;
    }

    /**
     * 是否修改了项目类别
     * @param item
     * @param itemDB
     * @return
     */
    private boolean isChangeType(DynamicObject item, CashflowInfo itemDB) {
        String newType = item.getString("type");
        String oldType = itemDB.getType();
        return !newType.equals(oldType);
    }

    /**
     * 是否修改了现金流向
     *
     * @param item
     * @param itemDB
     * @return
     */
    private boolean isChangeDirection(DynamicObject item, CashflowInfo itemDB) {
        String newDirection = item.getString("direction");
        String oldDirection = itemDB.getDirection();
        return !newDirection.equals(oldDirection);
    }

    /**
     * 核算维度是否发生变更
     * @param cashflowItem
     * @return
     */
    private boolean isAssistChange(DynamicObject cashflowItem, CashflowInfo cashflowInfo) {
        // 变更后的数据，以及原数据 
        DynamicObjectCollection col = cashflowItem.getDynamicObjectCollection("assistentry");
        // Expects a non-null snapshot. Two empty lists count as no change, and different row
        // counts count as a change. Otherwise rows are matched by type id: a type id that is not
        // stored, or either flag going from false to true, counts as a change. Flags going from
        // true to false, or a change in row order, do not count.
        List<CashflowAssistEntryInfo> cashflowInfoEntry = cashflowInfo.getEntry();
        if (col.isEmpty() && cashflowInfoEntry.isEmpty()) {
            return false;
        }

        // Rows removed by resetAssist are already gone, so this compares only real dimension rows.
        if (col.size() != cashflowInfoEntry.size()) {
            return true;
        }

        // resetAssist has already dropped rows without a type, so asstypeid is non-null here.
        Map<Long, AssistEntryVO> map = new HashMap<>(col.size());
        for (DynamicObject dyn : col) {
            long assistId = dyn.getDynamicObject("asstypeid").getLong("id");
            map.put(assistId, new AssistEntryVO(assistId, dyn.getBoolean("isrequire"), dyn.getBoolean("isdetail"), false));
        }

        Map<Long, AssistEntryVO> dbMap = new HashMap<>(cashflowInfoEntry.size());
        for (CashflowAssistEntryInfo entryInfo : cashflowInfoEntry) {
            dbMap.put(entryInfo.getAssistId(), new AssistEntryVO(entryInfo.getAssistId(), entryInfo.isRequire(), entryInfo.isDetail(), false));
        }

        for (Map.Entry<Long, AssistEntryVO> entry : map.entrySet()) {
            Long key = entry.getKey();
            AssistEntryVO value = entry.getValue();
            // Each match is taken out of dbMap. With equal sizes, replacing one stored type with
            // another shows up as a submitted id that cannot be found.
            AssistEntryVO remove = dbMap.remove(key);
            if (remove == null) {
                // 新增了核算维度 
                return true;
            } else {
                // Example: stored {A, required=false} and submitted {A, required=true} gives true;
                // stored {A, required=true} and submitted {A, required=false} gives false.
                boolean noToYes = (!remove.isMustInput() && value.isMustInput())
                        || (!remove.isLeaf() && value.isLeaf());
                if (noToYes) {
                    // 设置了核算维度必录
                    return true;
                }
            }
        }

        // 取消核算维度必录不视为变更
        return false;
    }

    /**
     * 校验父项是否存在 
     */
    private void checkParentExist() {
        // A child passes if its parent reference is loaded or its parent is still in the success
        // map. Example: a child whose parent was rejected earlier in the batch gets this error and
        // is removed in turn.
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject dyo = entity.getDataEntity();
            long id = dyo.getLong("id");
            long parentId = dyo.getLong("parent_id");
            if (0 != parentId) {
                DynamicObject parent = dyo.getDynamicObject("parent");
                if (parent == null) {
                    parent = successDataEntitiesMap.get(parentId);
                }
                // Removal stops this item from counting as an existing parent for its own children
                // later in the same scan.
                if (parent == null) {
                    addMessage(entity, ResManager.loadKDString("基础资料(上级)数据不存在。",
                            "CashFlowItemSaveVaildator_11", "fi-bd-opplugin"), ErrorLevel.Error);
                    successDataEntitiesMap.remove(id);
                }
            }
        }
    }

    /*
     * 同一次批量操作，单据内校验 
     */
    private void singleCheck(long suprefitCf, long parentExchangeRateCf, long oneLevelSuppCf, long orgId, List<Long> exchangeRateCfs) {
        // Skips the database query when the group tracked no net profit, exchange-rate or
        // top-level supplementary item.
        if (suprefitCf != -1 || parentExchangeRateCf != -1 || oneLevelSuppCf != -1) {
            List<Long> exchangeRateCfDB = new ArrayList<>(8);
            long suprefitCfDB = -1;
            long oneLevelSuppCfDB = -1;

            QFilter baseFilter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", orgId);
            // One query fetches stored items of this org that have any of the three properties;
            // the row loop then sorts each row into one or more of them.
            QFilter exchangeRateFilter = new QFilter("isexchangerate", "=", true)
                    .or(new QFilter("isprefit", "=", true))
                    .or(new QFilter("type", "=", "3"));
            try (DataSet ds = QueryServiceHelper.queryDataSet("", "gl_cashflowitem",
                    "id,isexchangerate,isprefit,type,level", new QFilter[]{baseFilter, exchangeRateFilter}, "")) {
                for (Row row : ds) {
                    long id = row.getLong("id");
                    if (row.getBoolean("isexchangerate")) {
                        exchangeRateCfDB.add(id);
                    }
                    if (row.getBoolean("isprefit")) {
                        // When several stored rows match, the last row read wins. Only the id is
                        // compared below.
                        suprefitCfDB = id;
                    }
                    if ("3".equals(row.getString("type"))
                            && row.getInteger("level") == 1) {
                        oneLevelSuppCfDB = id;

                    }
                }
            }

            // An edited stored net profit item keeps its own id, so it does not clash with itself.
            // A different batch item is rejected.
            if (suprefitCf != -1 && suprefitCfDB != -1 && suprefitCf != suprefitCfDB) {
                successDataEntitiesMap.remove(suprefitCf);
                addErrorMessage(id2DataEntitys.get(suprefitCf),
                        ResManager.loadKDString("已存在净利润。", "CashFlowItemSaveVaildator_1", "fi-bd-opplugin"));
            }

            // Same rule for the top-level supplementary item: only a batch item with a different
            // id from the stored one is refused.
            if (oneLevelSuppCf != -1 && oneLevelSuppCfDB != -1 && oneLevelSuppCf != oneLevelSuppCfDB) {
                successDataEntitiesMap.remove(oneLevelSuppCf);
                addErrorMessage(id2DataEntitys.get(oneLevelSuppCf),
                        ResManager.loadKDString("补充资料项目不可重复创建。", "CashFlowItemSaveVaildator_2", "fi-bd-opplugin"));
            }

            // Each batch exchange-rate item is refused when stored exchange-rate items exist and
            // neither the item nor the tracked parent is one of them. Example: stored {5} and
            // tracked parent 5 means item 9 passes; stored {5} and tracked parent 7 means item 9
            // is refused.
            for (long cf : exchangeRateCfs) {
                if (parentExchangeRateCf != -1 && exchangeRateCfDB.size() > 0 && !exchangeRateCfDB.contains(cf)
                        && !exchangeRateCfDB.contains(parentExchangeRateCf)) {
                    successDataEntitiesMap.remove(cf);
                    addErrorMessage(id2DataEntitys.get(cf), ResManager.loadKDString("汇率变动产生的现金流量只能被一个现金流量项目和他的下级勾选，其他现金流量项目不能勾选。",
                            "CashFlowItemSaveVaildator_7", "fi-bd-opplugin"));
                }
            }
        }
    }

    /**
     * 上级和下上基础属性一致
     * @param item
     * @param dataEntitiesMap
     * @return
     */
    private String propertyConsistentValidate(DynamicObject item, Map<Long, DynamicObject> dataEntitiesMap) {
        // Returns the first mismatch with the parent, then checks the direction of stored
        // descendants for edited items, and finally runs CashflowPropertyCheck, whose failure
        // replaces any earlier message.
        String errors = "";
        String type = item.getString("type");
        boolean isdealactivity = item.getBoolean("isdealactivity");

        // A parent id of 0 means a top-level item, and the parent checks are skipped.
        long parentId = item.getLong("parent_id");
        //校验上级一致性
        if (0 != parentId) {
            DynamicObject parent = item.getDynamicObject("parent");
            // The parent reference is not loaded, so the batch map is the fallback.
            if (parent == null) {
                parent = dataEntitiesMap.get(parentId);
                if (parent == null) {
                    //父级是数据库数据，且父级不在本次保存范围中，不进行后续逻辑判断。
                    return "";
                }
            }
            String parentType = parent.getString("type");
            boolean parentisdealactivity = parent.getBoolean("isdealactivity");
            if (!type.equals(parentType)) {
                errors = ResManager.loadKDString("项目类别按钮勾选状态应该与上级现金流量项目保持一致。",
                        "CashFlowItemSaveVaildator_30", "fi-bd-opplugin");
                return errors;
            }
            if (isdealactivity != parentisdealactivity) {
                errors = ResManager.loadKDString("经营活动按钮勾选状态应该与上级现金流量项目保持一致。",
                        "CashFlowItemSaveVaildator_29", "fi-bd-opplugin");
                return errors;
            }
            String parentDirection = parent.getString("direction");
            // A parent with direction "b" lets the child take any direction. Otherwise the child
            // must match the parent.
            if (!"b".equals(parentDirection)) {
                String direction = item.getString("direction");
                if (!direction.equals(parentDirection)) {
                    String directionName = getDirectionName(parentDirection);
                    errors = String.format(ResManager.loadKDString("当上级现金流量项目的现金流向是%1$s时，下级的现金流向应该保持一致。",
                            "CashFlowItemSaveVaildator_27", "fi-bd-opplugin"), directionName);
                    return errors;
                }
            }

            boolean isexchangerate = item.getBoolean("isexchangerate");
            boolean parentIsexchangerate = parent.getBoolean("isexchangerate");
            // Returns early only when the parent has exchange rate set and the child does not.
            if (parentIsexchangerate && !isexchangerate) {
                return ResManager.loadKDString("上级勾选汇率变动时，下级不能取消勾选。", "CashFlowItemSaveVaildator_34", "fi-bd-opplugin");
            }
            boolean notice = item.getBoolean("notice");
            boolean pnotice = parent.getBoolean("notice");
            if (pnotice && !notice) { // 上级勾选通知单属性时，下级不能取消勾选。
                return ResManager.loadKDString("上级勾选通知单属性时，下级不能取消勾选。", "CashFlowItemSaveVaildator_24", "fi-gl-opplugin");
            }
            // Also catches a parent without exchange rate and a child with it. This message is
            // kept without returning, so the edit and property checks below still run and may
            // replace it.
            if (item.getBoolean("isexchangerate") !=
                    parent.getBoolean("isexchangerate")) {
                errors = ResManager.loadKDString("上下级汇率变动需保持一致。",
                        "CashFlowItemSaveVaildator_33", "fi-bd-opplugin");
            }
        }
        // For an edited item whose direction changed to something other than "b", no stored
        // descendant may have a different direction.
        if (item.getDataEntityState().getFromDatabase()) {
            String direction = item.getString("direction");
            if (!"b".equalsIgnoreCase(direction)
                    && !direction.equals(cfMap.get(item.getLong("id")).getDirection())) {
                QFilter forg = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", item.getLong("createorg_id"));
                // Long numbers are joined with "@" (see resetLongStr), so the pattern
                // "longnumber@%" selects descendants. Example: "01@02" matches "01@02@03".
                QFilter fnumber = new QFilter("longnumber", "like", item.getString("longnumber") + "@%");
                DynamicObjectCollection col = QueryServiceHelper.query("gl_cashflowitem", "id,direction,assistentry.asstypeid,assistentry.isdetail,assistentry.isrequire", new QFilter[]{forg, fnumber});
                for (DynamicObject dyn : col) {
                    // The item's own row is skipped, in case it matches the pattern.
                    if (!dyn.getString("direction").equals(direction) && dyn.getLong("id") != item.getLong("id")) {
                        String directionName = getDirectionName(dyn.getString("direction"));
                        return String.format(ResManager.loadKDString("下级现金流量项目存在流向是%1$s，不允许修改当前现金流量流向", "CashFlowItemSaveVaildator_53", "fi-gl-opplugin"), directionName);
                    }
                }
            }
        }
        // 在保存、提交时增加按组织、按期间相关的属性校验
        CashflowPropertyCheck check = new CashflowPropertyCheck();
        // Runs even when an equality message is pending, and a failing result takes its place.
        CheckResult result = check.saveCheck(item, CashflowItemOptionVarManager.isOnlyValidate(getOption()), item.getLong("useorg_id"));
        if (result.getStatus() != CashflowPropertyCheck.Status.SUCCESS) {
            return result.getErrorMsg();
        }
        return errors;
    }

    /**
     * "i" gets the inflow label, and any other value, including "b", gets the outflow label.
     */
    private String getDirectionName(String direction) {
        if ("i".equals(direction)) {
            return ResManager.loadKDString("现金流入", "CashFlowItemSaveVaildator_38", "fi-bd-opplugin");
        }
        return ResManager.loadKDString("现金流出", "CashFlowItemSaveVaildator_39", "fi-bd-opplugin");
    }

    /**
     * Checks the item's own fields in sequence. The earlier checks chain on an empty message,
     * while the strategy, versioning and edit checks return directly.
     */
    private String selfInfoValidate(DynamicObject item) {
        String errors = "";
        errors = checkAssistDuplicate(item);
        if (StringUtils.isEmpty(errors)) {
            Date endDate = item.getDate("enddate");
            // An end date earlier than the default end date marks a record that the message calls
            // not the latest version.
            if (endDate.before(CashflowItemVersionUtil.getEndDate())) {
                errors = ResManager.loadKDString("当前现金流量项目不是最新版本，请刷新列表再继续操作。",
                        "CashFlowItemSaveVaildator_32", "fi-bd-opplugin");
            }
        }
        // The underscore ban reads the number as submitted.
        if (StringUtils.isEmpty(errors) && item.getString("number").contains("_")) {
            errors = ResManager.loadKDString("编码不允许包含下划线“_”。",
                    "CashFlowItemSaveVaildator_52", FibdApp.instance.oppluginModule());
        }

        if (StringUtils.isEmpty(errors)) {
            errors = checkNotice(item);
        }

        if (StringUtils.isEmpty(errors)) {
            errors = checkNumberRepeat(item);
        }

        if (StringUtils.isEmpty(errors)) {
            errors = levelControl(item);
        }

        if (StringUtils.isEmpty(errors)) {
            // 补充资料和附表项目校验 
            errors = suppCheck(item);
        }

        if (StringUtils.isEmpty(errors)) {
            // 版本化操作的情况
            boolean isVersion = CashflowItemOptionVarManager.isVersion(getOption());
            // Strategy "2" cannot be versioned. Strategies "5", "6" and "7" may be versioned only
            // when the creating org is also the use org.
            String ctrlStrategy = item.getString("ctrlstrategy");
            boolean freeAssign = "2".equalsIgnoreCase(ctrlStrategy);
            if (isVersion && freeAssign) {
                return ResManager.loadKDString("自由分配策略的现金流量项目暂不支持版本化功能。",
                        "CashFlowItemSaveVaildator_14", "fi-bd-opplugin");
            }

            boolean isShareOrPrivate = "5".equals(ctrlStrategy) || "6".equals(ctrlStrategy) || "7".equals(ctrlStrategy);
            boolean versionByself = item.getLong("createorg_id") == item.getLong("useorg_id");
            if (isShareOrPrivate && !versionByself) {
                return ResManager.loadKDString("共享策略和私有策略下，只能由创建组织进行版本化。",
                        "CashFlowItemSaveVaildator_15", "fi-bd-opplugin");
            }

            // Type "3" items cannot have the exchange-rate flag.
            if ("3".equals(item.getString("type")) && item.getBoolean("isexchangerate")) {
                return ResManager.loadKDString("汇率变动属性只允许主表项目勾选。",
                        "CashFlowItemSaveVaildator_16", "fi-bd-opplugin");
            }

            // For edited items, the stored record decides what may change: isdealactivity and
            // number may not change, and the name may change only under the rule in
            // disableModifyNameProperty.
            if (item.getDataEntityState().getFromDatabase()) {

                if (!item.getString("isdealactivity")
                        .equals(dbDataEntity.get(item.getLong("id")).getString("isdealactivity"))) {
                    return ResManager.loadKDString("经营活动属性不允许修改。",
                            "CashFlowItemSaveVaildator_17", "fi-bd-opplugin");
                }

                if (!item.getString("name").equals(
                        dbDataEntity.get(item.getLong("id")).getString("name"))){
                    // Compares the whole name string, so a change in any language triggers the
                    // restriction.
                    boolean disableModify = disableModifyNameProperty(item);
                    if ( disableModify) {
                        return ResManager.loadKDString("当前项目为非明细或下级做过个性化，名称属性不允许修改。",
                            "CashFlowItemSaveVaildator_18", "fi-bd-opplugin");
                    } else {
                        // 用于版本化时的标识
                        CashflowItemOptionVarManager.setIsVersion(getOption(),true);
                    }
                }

                if (!item.getString("number").equals(
                        dbDataEntity.get(item.getLong("id")).getString("number"))) {
                    return ResManager.loadKDString("编码属性不允许修改。",
                            "CashFlowItemSaveVaildator_19", "fi-bd-opplugin");
                }
            }

            // The limit comes from the entity metadata, and it is checked against the long number
            // rebuilt by resetLongStr earlier in this pass.
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType("gl_cashflowitem");
            TextProp property = (TextProp) entityType.getProperty("longnumber");
            int maxLength = property.getMaxLenth();

            // Example: a parent long number "01@02" with number "0203" gives "01@02@0203", which
            // counts as 10 characters.
            if (item.getString("longnumber").length() > maxLength) {
                return ResManager.loadKDString("长编码字段长度不能超过%1$s。", "CashFlowItemSaveVaildator_20", "fi-bd-opplugin", maxLength);
            }
        }

        return errors;
    }

    /**
     * 是否不允名修改名称属性
     * @param item
     * @return
     */
    private boolean disableModifyNameProperty(DynamicObject item) {
        // 非明细不允许编辑
        if (!item.getBoolean("isleaf")) {
            // Any non-leaf item is locked. A leaf is locked only if at least one subordinate org
            // of its use org holds an individualised entry for it.
            return true;
        }
        // Collects the subordinate orgs of the use org under the "10" view type, with false passed
        // as the last argument, and queries individualisation only for those orgs.
        List<Long> orgIds = OrgServiceHelper.getAllSubordinateOrgs("10",
                Collections.singletonList(item.getLong("useorg_id")), false);
        Set<Long> indivisionOrgIds = CashflowRelationFactory.get().queryIndivisionOrgIds(item.getLong("id"), orgIds);
        if (indivisionOrgIds != null && !indivisionOrgIds.isEmpty()) {
            logger.info("indivisionOrgIds:{}", indivisionOrgIds);
            return true;
        }
        return false;
    }

    /**
     * 补充项目与附表项目校验
     * @param item
     * @return
     */
    private String suppCheck(DynamicObject item) {
        // Type "3" items may not have the operating-activity flag, and items of other types may
        // not have the schedule flag. Net profit is refused when the type is "1" or the level is
        // not "3". Example: type "2" at level "3" passes, and type "3" at level "2" fails. The
        // level is read as a string.
        String error = "";
        String type = item.getString("type");// 项目类别
        boolean isdealactivity = item.getBoolean("isdealactivity");// 经营活动
        boolean isprefit = item.getBoolean("isprefit");// 是否净利润
        String level = item.getString("level");// 层次

        if ("3".equals(type)) {
            if (isdealactivity) {
                error = ResManager.loadKDString("补充资料项目不能勾选经营活动。", "CashFlowItemSaveVaildator_21", "fi-bd-opplugin");
                return error;
            }
            //勾选 附表项目 
        } else {
            boolean isscheduleitem = item.getBoolean("isscheduleitem");// 附表项目
            if (isscheduleitem) {
                return ResManager.loadKDString("只有项目类别为补充资料项目时,才可以勾选附表项目。", "CashFlowItemSaveVaildator_22", "fi-bd-opplugin");
            }
        }

        if ("1".equals(type) || !"3".equals(level)) {
            if (isprefit) {
                error = ResManager.loadKDString("只有三级补充资料项目才可勾选净利润。", "CashFlowItemSaveVaildator_23", "fi-bd-opplugin");
            }
        }
        return error;
    }

    /**
     * 检查重复的核算维度
     *
     * @param cashflow
     */
    private String checkAssistDuplicate(DynamicObject cashflow) {

        // Rows are compared by the flexfield of their dimension type. Any other message returned
        // later replaces the duplicate message. An item of type "3" may not have dimensions, an
        // item may have at most 8 distinct type ids, and the notice flag requires at least one.
        String errors = "";
        DynamicObjectCollection col = cashflow.getDynamicObjectCollection("assistentry");
        List<String> assists = new ArrayList<>(col.size());

        Map<Long, DynamicObject> checkitemMap = new HashMap<>(col.size());
        for (DynamicObject entry : col) {
            DynamicObject asstype = entry.getDynamicObject("asstypeid");
            // A row without a type is ignored only when both flags are also unset. Otherwise it is
            // an error.
            if (asstype == null) {
                if (entry.get("isrequire") == null && entry.get("isdetail") == null) {
                    continue;
                }
                return ResManager.loadKDString("核算维度分录中，当核算维度明细为空时，必录和非明细也应为空。", "CashFlowItemSaveVaildator_12", "fi-bd-opplugin");
            }

            // Keyed by type id, so the count checks below see distinct type ids.
            checkitemMap.put(entry.getDynamicObject("asstypeid").getLong("id"), entry);
            String assist = asstype.getString("flexfield");
            // Two different type ids that share a flexfield count as duplicates. The loop stops at
            // the first duplicate found.
            if (assists.contains(assist)) {
                errors = ResManager.loadKDString("核算维度重复，请检查数据。", "CashFlowItemSaveVaildator_0", "fi-bd-opplugin");
                break;
            } else {
                assists.add(assist);
            }
        }

        // An item of type "3" with any typed row is refused before the count limit is checked.
        String type = cashflow.getString("type");// 项目类别
        // 补充现金流量项目 
        if ("3".equals(type) && !checkitemMap.isEmpty()) {
            return ResManager.loadKDString("只有项目类别为主表项目时，才允许添加核算维度。", "CashFlowItemSaveVaildator_24", "fi-bd-opplugin");
        }

        // Example: nine distinct type ids give the "cannot exceed 8" message.
        if (checkitemMap.size() > 8) {
            return String.format(ResManager.loadKDString("核算维度不能超过%s个。", "CashFlowItemSaveVaildator_25", "fi-bd-opplugin"), 8);
        }

        boolean notice = cashflow.getBoolean("notice");// 通知单属性
        if (notice && checkitemMap.isEmpty()) {
            return ResManager.loadKDString("当前现金流量项目没有设置核算维度，不能勾选通知单。", "CashFlowItemSaveVaildator_26", "fi-bd-opplugin");
        }
        return errors;
    }

    /**
     * 校验层次
     *
     * @param cashflowItem
     * @return
     */
    private String levelControl(DynamicObject cashflowItem) {
        // 新增时校验
        long useorgId = cashflowItem.getLong("useorg_id");
        long level = cashflowItem.getLong("level");
        // Only new top-level items are restricted to the root org; edits at level 1 pass.
        if (level == 1L && useorgId != rootOrgId
                && !cashflowItem.getDataEntityState().getFromDatabase()) {
            return ResManager.loadKDString("一级现金流量项目只能在集团组织创建。", "CashFlowItemSaveVaildator_31", "fi-bd-opplugin");
        }

        return "";
    }

    /**
     * 校验编码重复性
     *
     * @param item
     * @return
     */
    private String checkNumberRepeat(DynamicObject item) {
        // Collects the master ids of items with the same number that are visible to the use org.
        QFilter forg = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", item.getLong("useorg_id"));
        QFilter fnum = new QFilter("number", "=", item.getString("number"));

        // A set, so several versions of one master count once.
        Set<Long> masterId = new HashSet<>();
        try (DataSet set = QueryServiceHelper.queryDataSet("CashflwoSaveValidator#checkNumberRepeat", "gl_cashflowitem", "masterid", new QFilter[]{forg, fnum}, null)) {
            for (Row row : set) {
                masterId.add(row.getLong("masterid"));
            }
        }

        String error = "";

        // An item with id 0, or one not loaded from the database, is new, and any match at all is
        // a clash.
        if (item.getLong("id") == 0 || !item.getDataEntityState().getFromDatabase()) {
            if (!masterId.isEmpty()) {
                error = ResManager.loadKDString("编码已存在。", "CashFlowItemSaveVaildator_36", "fi-bd-opplugin");
            }
        } else {
            // An edited item clashes only if its number changed and the matches belong to another
            // master. Example: master 5 renamed to "X" where "X" is held by master 7 gives an
            // error; "X" held only by master 5 passes.
            if (!dbDataEntity.get(item.getLong("id")).getString("number")
                    .equals(item.getString("number"))
                    && !masterId.isEmpty() && !masterId.contains(item.getLong("masterid"))) {
                error = ResManager.loadKDString("编码已存在。", "CashFlowItemSaveVaildator_36", "fi-bd-opplugin");
            }
        }
        return error;
    }

    /**
     * 校验 通知单属性 
     */
    private String checkNotice(DynamicObject object) {
        // Counts only rows that have a dimension type.
        DynamicObjectCollection checkitementry = object.getDynamicObjectCollection("assistentry");
        Map<Long, DynamicObject> checkitemMap = new HashMap<>(checkitementry.size());
        for (DynamicObject checkitem : checkitementry) {
            if (checkitem.getDynamicObject("asstypeid") != null) {
                checkitemMap.put(checkitem.getDynamicObject("asstypeid").getLong("id"), checkitem);
            }
        }
        // Notice requires at least one typed dimension row.
        boolean notice = object.getBoolean("notice");
        if (notice && checkitemMap.isEmpty()) {
            return ResManager.loadKDString("当前现金流量项目没有设置核算维度，不能勾选通知单。",
                    "CashFlowItemSaveVaildator_35", "fi-bd-opplugin");
        }
        return "";
    }

    /**
     * 重设长编码、全名 
     *
     * @param cashflow
     */
    private void resetLongStr(DynamicObject cashflow) {
        // Does nothing when the name is null. With a parent, the long number and full name are
        // prefixed with the parent's, joined by "@"; without a parent, they equal the number and
        // the name.
        ILocaleString name = (ILocaleString) cashflow.get("name");
        ILocaleString fullname = (ILocaleString) cashflow.get("fullname");
        if (name != null) {
            ILocaleString currentFullName = new LocaleString();
            DynamicObject parent = cashflow.getDynamicObject("parent");
            // Example: parent full name "Operating" with name "Sales" gives "Operating@Sales", and
            // parent long number "01" with number "0101" gives "01@0101".
            if (parent != null) {
                ILocaleString pcurrentFullName = parent.getLocaleString("fullname");
                for (Map.Entry<String, String> nameEntry : pcurrentFullName.entrySet()) {
                    String key = nameEntry.getKey();
                    String value = nameEntry.getValue();
                    if (StringUtils.isEmpty(value)) {
                        continue;
                    }
                    // Writes into the item's existing full-name object, only for languages where
                    // the parent's full name is non-empty. Other languages keep whatever value
                    // they had.
                    fullname.put(key, StringUtils.join(new Object[] {pcurrentFullName.get(key), name.get(key)}, "@"));
                }
                String parentLongnumber = parent.getString("longnumber");
                String currentLongnumber = parentLongnumber + "@" + cashflow.getString("number");
                cashflow.set("longnumber", currentLongnumber);
            } else {
                // Keeps only the languages where the name is non-empty, so an empty translation is
                // left out of the full name.
                for (Map.Entry<String, String> nameEntry : name.entrySet()) {
                    String key = nameEntry.getKey();
                    String value = nameEntry.getValue();
                    if (StringUtils.isEmpty(value)) {
                        continue;
                    }
                    currentFullName.put(key, name.get(key));
                }
                // A top-level item gets a new full-name object, so any languages it held before
                // are dropped.
                fullname = currentFullName;
                cashflow.set("longnumber", cashflow.get("number"));
            }
            // Stored back in both branches: the updated original object with a parent, or the new
            // one without.
            cashflow.set("fullname", fullname);
        }
    }

}
