/*
 * Saves cash flow items. It registers a save validator. Before the save transaction it processes
 * each valid entity in its own new transaction and picks how to store it: as is, personalized
 * through handleModify, as a new version, or by turning its parent into a non-leaf. The choice
 * depends on option variables, whether the parent is a leaf, business data on the use org, and
 * whether the use org created the item. Entities fully written there, and entities that fail, are
 * removed from the valid list. The maps and the useOrgId and parentId fields filled during that
 * pass are read later by assign and afterExecuteOperationTransaction, which assign the newly
 * produced ids to the orgs the old item was already assigned to. beginOperationTransaction
 * separately copies a changed isexchangerate flag down to descendant items.
 */
package kd.fi.bd.opplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedata.service.BaseDataServiceImpl;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.fi.bd.cashflow.CashflowRelationFactory;
import kd.fi.bd.cfversion.CashflowItemOptionVarManager;
import kd.fi.bd.enums.CashFlowItemErrorCode;
import kd.fi.bd.helper.CashFlowItemHelper;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.CashflowItemCheckUtil;
import kd.fi.bd.util.CashflowItemVersionUtil;

/**
 * 现金流量新增保存事务前事件 保存现金流量项目
 *
 */
public class CashFlowItemSaveOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(CashFlowItemSaveOp.class);

    /**
     * Route used by the raw SQL updates in updateLeaf and updateEnddate.
     */
    private static final DBRoute FI = DBRoute.of("fi");

    /**
     * Maps an original item id to every id produced for it: personalized copies, new versions and
     * new child ids. assign reads this list to decide what to distribute.
     */
    private Map<Long, List<Long>> old2NewIds = new HashMap<>();

    /**
     * Keyed by object identity, not equals, so afterExecuteOperationTransaction finds the parent
     * id only when it gets back the same DynamicObject instance that was stored here.
     */
    private Map<DynamicObject, Long> addLeafIds = new IdentityHashMap<>();

    private Map<Long, Long> item2createOrg = new HashMap<>();

    /**
     * Overwritten for each entity. assign reads this field, so it must be set for the current
     * entity before assign runs.
     */
    private long useOrgId = 0L;

    /**
     * Set from the parent of an add-leaf entity in beforeExecuteOperationTransaction and read by
     * versionedAddLeaf as the key for the parent's id list.
     */
    private long parentId = 0L;

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CashFlowItemSaveVaildator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Only-validate mode cancels the whole operation here, so no entity below is processed or
        // saved.
        if (CashflowItemOptionVarManager.isOnlyValidate(getOption())) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("此次操作只做校验，不进行保存。", "CashFlowItemSaveOp_0", "fi-bd-opplugin"));
            return;
        }
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        // An explicit Iterator is used so entries can be removed from the valid list while
        // looping.
        Iterator<ExtendedDataEntity> iterator = validExtDataEntities.iterator();
        while (iterator.hasNext()) {
            ExtendedDataEntity extendedDataEntity = iterator.next();
            // Captured before the try so the error info can still name the bill when processing
            // throws.
            Object pkValue = extendedDataEntity.getBillPkId();
            // 一个单据一个事务，一个单据失败不影响其他
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    DynamicObject originalObj = extendedDataEntity.getDataEntity();
                    OperateOption option = getOption();
                    // True when the parent is still a leaf, so this item would become that
                    // parent's first child.
                    boolean isaddleaf = isAddLeaf(originalObj);
                    if (isaddleaf) {
                        parentId = originalObj.getDynamicObject("parent").getLong("id");
                        addLeafIds.put(originalObj, originalObj.getLong("parent_id"));
                        item2createOrg.put(parentId, originalObj.getLong("createorg_id"));
                    }

                    // Read per entity, because assign and the helper methods use the field rather
                    // than a parameter.
                    useOrgId = originalObj.getLong("useorg_id");
                    boolean isImportVersion = false;
                    String importtype = option.getVariables().get("importtype");

                    if (isaddleaf && importtype != null && importtype.equals("new")) {
                        // 版本引入，新增下级的情况下，启用组织与上级的创建组织不一致，则新增的是版本数据
                        long parentItemCreateOrgId = originalObj.getDynamicObject("parent").getLong("createorg_id");
                        // Only a "new" import that adds a leaf under a parent created by another
                        // org is treated as version data. Otherwise the normal version option
                        // decides.
                        if (useOrgId != parentItemCreateOrgId) {
                            isImportVersion = true;
                        }
                    }

                    if (CashflowItemOptionVarManager.isVersion(option) || isImportVersion) {
                        // 增加下级的情况
                        if (isaddleaf) {
                            // 管控策略取自上级
                            originalObj.set("ctrlstrategy",
                                originalObj.getDynamicObject("parent").getString("ctrlstrategy"));
                            if (isExistBiz(originalObj.getDynamicObject("parent"), useOrgId)
                                    || CashflowItemOptionVarManager.isVersionAddLeaf(option)) {
                                // 存在业务数据，或者选项要求增加版本，则走增加版本的情况
                                versionedAddLeaf(originalObj);
                            } else {
                                // 不存在业务数据，则更新上级数据，且下级就是用上级的起始时间
                                personalAddLeaf(originalObj);
                            }
                        } else if (originalObj.getDataEntityState().getFromDatabase()) {
                            // 修改已有项目（新增的项目没有库中的数据）
                            long itemId = originalObj.getLong("id");
                            // When assist accounting changes, each path below writes the item
                            // itself, which is why the entry is always removed afterwards.
                            if (CashflowItemOptionVarManager.isAssistChange(option)) {
                                boolean isExistBiz = isExistBiz(originalObj, useOrgId);
                                if (originalObj.getBoolean("isleaf") && isExistBiz) {
                                    // 1.启用组织下存在业务数据 2.末级 3.辅助核算变更则增加版本
                                    DynamicObject dbEntity = CashflowItemContext.get().getDbDataEntity().get(itemId);
                                    // An unchanged start date means no new version was asked for,
                                    // so the item is personalized and keeps its stored start. A
                                    // different start date creates a version from that date.
                                    if (originalObj.getDate("startdate").compareTo(dbEntity.getDate("startdate")) == 0) {
                                        // 还原做个性化的逻辑
                                        personalized(originalObj);
                                    } else {
                                        versioned(originalObj);
                                    }
                                } else {
                                    // 非末级或不存在业务数据
                                    personalized(originalObj);
                                }
                                iterator.remove();
                            } else {
                                // 判断是否本启用组织创建
                                if (createBySelf(originalObj)) {
                                    // An item created by this org is saved normally, but its start
                                    // date is reset to the stored one, so a plain edit cannot move
                                    // it.
                                    Map<Long, DynamicObject> dataEntity =
                                        CashflowItemContext.get().getDbDataEntity();
                                    originalObj.set("startdate",
                                        dataEntity.get(originalObj.getLong("id")).getDate("startdate"));
                                } else {
                                    personalized(originalObj);
                                    // 做个性化完成，就不需要版本就行保存，所以移除这条数据
                                    // 前面已经做过保存了，后面不用保存了，必须移除
                                    iterator.remove();
                                }
                            }

                            // Runs after old2NewIds has been filled for this item. It returns at
                            // once when nothing new was recorded.
                            assign(itemId);
                        }
                    } else {
                        // 非版本化，管控策略取自上级
                        DynamicObject parent = originalObj.getDynamicObject("parent");
                        // A top-level item has no parent, so it keeps its own control strategy.
                        if (parent != null) {
                            originalObj.set("ctrlstrategy", parent.getString("ctrlstrategy"));
                        }
                    }
                } catch (Exception ex) {
                    logger.error(ex);
                    // Only this entity's inner transaction is rolled back, and the loop goes on
                    // with the next entity.
                    tx.markRollback();
                    // 该项目不再保存，返回错误信息前端显示
                    if (validExtDataEntities.contains(extendedDataEntity)) {
                        // Guarded because the assist-change and personalized paths may already
                        // have removed this entry, and a second iterator.remove would throw
                        // IllegalStateException.
                        iterator.remove();
                    }
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo(CashFlowItemErrorCode.SAVE_FAIL.getValue(),
                        ErrorLevel.Error, pkValue);
                    operateErrorInfo.setMessage(String.format(ResManager.loadKDString("现金流量项目%1$s保存失败：%2$s",
                        "CashFlowItemSaveOp_1", "fi-bd-opplugin"), extendedDataEntity.getBillNo(), ex.getMessage()));
                    // One failed entity marks the whole result unsuccessful, while the others may
                    // still be saved.
                    getOperationResult().setSuccess(false);
                    getOperationResult().getAllErrorInfo().add(operateErrorInfo);
                }

            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject cashflow : e.getDataEntities()) {
            // Only stored items are checked, since a new item has no stored flag to compare
            // against.
            if (cashflow.getDataEntityState().getFromDatabase()) {
                DynamicObject dbDyn =
                    BusinessDataServiceHelper.loadSingleFromCache(cashflow.getPkValue(), "gl_cashflowitem",
                        "isexchangerate");
                // A change in the flag on the parent triggers propagation. An unchanged flag skips
                // the child lookup entirely.
                if (!dbDyn.getString("isexchangerate").equals(cashflow.getString("isexchangerate"))) {
                    List<Long> orgIds = OrgServiceHelper.getAllSubordinateOrgs("10",
                        Collections.singletonList(cashflow.getLong("createorg_id")), true);
                    // Descendant item ids, including assigned ones, are looked up under the orgs
                    // subordinate to the item's create org.
                    Map<Long, Long> childIds = CashflowRelationFactory.get()
                        .getAllSubCfIncludeAssign(cashflow.getLong("id"), cashflow.getString("longnumber"), orgIds, false);
                    if (!CollectionUtils.isEmpty(childIds)) {
                        DynamicObject[] childCashflowItem = BusinessDataServiceHelper
                            .load(childIds.keySet().toArray(new Long[] {}), cashflow.getDynamicObjectType());
                        List<DynamicObject> changeChildItem = new ArrayList<>(childCashflowItem.length);
                        for (DynamicObject childDyn : childCashflowItem) {
                            // Only children whose flag differs get the parent's value.
                            if (!childDyn.getString("isexchangerate").equals(cashflow.getString("isexchangerate"))) {
                                childDyn.set("isexchangerate", cashflow.getBoolean("isexchangerate"));
                                changeChildItem.add(childDyn);
                            }
                        }
                        // A write happens only when at least one child needed the change.
                        if (!CollectionUtils.isEmpty(changeChildItem)) {
                            BusinessDataWriter.save(cashflow.getDynamicObjectType(),
                                childCashflowItem);
                        }
                    }
                }
            }
        }
    }

    /**
     * 分配已存在的数据
     * 
     * @param curItemId 现金流量主键
     */
    private void assign(long curItemId) {
        // Returns early when nothing was recorded for this id, for example id 0, which
        // afterExecuteOperationTransaction passes for entities that are not add-leaf.
        List<Long> verData = old2NewIds.get(curItemId);
        if (verData == null || verData.isEmpty()) {
            return;
        }
        // These are the orgs the old item is already assigned to below the use org. The new ids
        // are distributed to them from useOrgId.
        List<Long> assignOrg = queryAssignOrg(curItemId, useOrgId);
        logger.info("curItemId:{}, assignData:{}, assignOrg:{}", curItemId, verData, assignOrg);
        if (!assignOrg.isEmpty()) {
            Map<Long, Map<Long, String>> batchAssignWithDetail = BaseDataServiceHelper
                .batchAssignWithDetail("gl_cashflowitem", useOrgId, new ArrayList<>(verData), new ArrayList<>(assignOrg));
            // A non-empty result holds the failures, keyed by data id. A null or empty result
            // means every assignment succeeded.
            if (batchAssignWithDetail != null && !batchAssignWithDetail.isEmpty()) {
                logger.error("autoAssignFail:{}", batchAssignWithDetail.toString());
            } else {
                return;
            }
            // 返回错误信息前端显示
            OperationResult operationResult = getOperationResult();
            operationResult.setShowMessage(true);
            operationResult.setSuccess(false);
            List<OperateErrorInfo> allErrorInfo = operationResult.getAllErrorInfo();
            // One error entry per failed data id, with its per-org messages joined by ";".
            for (Map.Entry<Long, Map<Long, String>> entry : batchAssignWithDetail.entrySet()) {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo(CashFlowItemErrorCode.AUTO_ASSIGN.getValue(),
                    ErrorLevel.Error, entry.getKey());
                String message =
                    entry.getValue().entrySet().stream().map(x -> x.getValue()).collect(Collectors.joining(";"));
                operateErrorInfo.setMessage(message);
                allErrorInfo.add(operateErrorInfo);
            }
        }
    }

    /**
     * 根据上级组织，查询需要分配的组织
     * 
     * @param dataId：现金流量主键
     * @param createOrgId：创建组织
     */
    private List<Long> queryAssignOrg(long dataId, long createOrgId) {
        // 1. 获取组织的所有下级组织
        List<Long> subordinateOrgs = BDUtil.getAllSubordinateOrgs(createOrgId, false);
        // An org with no subordinates has nowhere to assign to, so an empty list is returned.
        if (null == subordinateOrgs || subordinateOrgs.isEmpty()) {
            return new ArrayList<>(0);
        }
        // 2. 查看分配组织，只保留下级组织
        Set<Long> assignOrgIds = CashflowRelationFactory.get().queryAssignOrgIds(dataId);
        // Keeps the intersection: assigned {A,B,C} with subordinates {B,C,D} gives {B,C}. The
        // caller passes the use org as createOrgId.
        assignOrgIds.retainAll(subordinateOrgs);
        return new ArrayList<>(assignOrgIds);
    }

    /**
     * 判断是否本启用组织创建
     */
    private boolean createBySelf(DynamicObject originalObj) {
        // Compares the two org ids only. A new item with both unset would also count as created by
        // itself.
        return originalObj.getLong("createorg_id") == originalObj.getLong("useorg_id");
    }

    /**
     * 做个性化
     */
    private void personalized(DynamicObject originalObj) {
        // The id is read again after handleModify, so old2NewIds records whatever id the object
        // holds then, under the old id.
        long id = originalObj.getLong("id");
        item2createOrg.put(id, originalObj.getLong("createorg_id"));
        Map<Long, DynamicObject> dataEntity = CashflowItemContext.get().getDbDataEntity();
        // The stored start date is restored from the context. An id missing from that map throws,
        // and the caller's catch reports it as a save failure.
        originalObj.set("startdate", dataEntity.get(originalObj.getLong("id")).getDate("startdate"));

        // 在本启用组织创建，则不需要创建个性化数据
        if (createBySelf(originalObj)) {
            SaveServiceHelper.save(new DynamicObject[] {originalObj});
        } else {
            BaseDataServiceHelper.handleModify(originalObj);
            old2NewIds.computeIfAbsent(id, x -> new ArrayList<>()).add(originalObj.getLong("id"));
        }

    }

    /**
     * 做版本新增
     */
    private void versioned(DynamicObject originalObj) {
        long id = originalObj.getLong("id");
        item2createOrg.put(id, originalObj.getLong("createorg_id"));
        // Created by this org: the stored row gets the new start as its end date, and the edited
        // object is saved as a history version.
        if (createBySelf(originalObj)) {
            updateEnddate(originalObj.getDate("startdate"), id);
            saveHistoryInfo(originalObj);
            old2NewIds.computeIfAbsent(id, x -> new ArrayList<>()).add(originalObj.getLong("id"));
        } else {
            // Another org's item: the stored copy is first personalized for this use org and ends
            // at the new start. The edited object is then saved as the next version, and both ids
            // are recorded.
            DynamicObject originalFromDB =
                BusinessDataServiceHelper.loadSingleFromCache(originalObj.getPkValue(), originalObj.getDynamicObjectType());
            originalFromDB.set("useorg", originalObj.getDynamicObject("useorg"));
            originalFromDB.set("enddate", originalObj.getDate("startdate"));
            BaseDataServiceHelper.handleModify(originalFromDB);

            saveHistoryInfo(originalObj);

            old2NewIds.computeIfAbsent(id, x -> new ArrayList<>()).add(originalFromDB.getLong("id"));
            old2NewIds.computeIfAbsent(id, x -> new ArrayList<>()).add(originalObj.getLong("id"));
        }
    }

    /**
     * 更新为非末级
     */
    private void updateLeaf(Object pkValue) {
        // Sets the flag directly in the table, without loading the parent entity.
        String sql = "update t_gl_cashflowitem set fisleaf='0' where fid = ?";
        DB.execute(FI, sql, new Object[] {pkValue});
    }

    /**
     * 私有化增加下级，直接更新上级
     */
    private void personalAddLeaf(DynamicObject originalObj) {
        DynamicObject parent = originalObj.getDynamicObject("parent");
        parentId = parent.getLong("id");
        item2createOrg.put(parentId, parent.getLong("createorg_id"));
        // A parent created by this use org is switched to non-leaf in place. Otherwise a
        // personalized non-leaf copy is made for the use org and its id recorded.
        if (parent.getLong("createorg_id") == originalObj.getLong("useorg_id")) {
            updateLeaf(parent.getPkValue());
        } else {
            // 上级做个性化，改为非末级
            parent = BusinessDataServiceHelper.loadSingleFromCache(parent.getLong("id"), "gl_cashflowitem");
            parent.set("isleaf", "0");
            parent.set("useorg", originalObj.getDynamicObject("useorg"));
            BaseDataServiceHelper.handleModify(parent);
            old2NewIds.computeIfAbsent(parentId, x -> new ArrayList<>()).add(parent.getLong("id"));
        }

        // The child points at the parent, possibly the personalized copy, and starts on the
        // parent's start date.
        originalObj.set("parent", parent);
        originalObj.set("startdate", parent.getDate("startdate"));
    }

    /**
     * 版本化增加下级
     */
    private void versionedAddLeaf(DynamicObject originalObj) {
        // 上级做个性化，在上级增加新的版本，新增下级也默认加到上级上
        DynamicObject parent = originalObj.getDynamicObject("parent");
        // Reloaded so the changes below apply to a fresh copy, not the parent reference carried on
        // the child.
        parent = BusinessDataServiceHelper.loadSingleFromCache(parent.getLong("id"), "gl_cashflowitem");
        item2createOrg.put(parentId, parent.getLong("createorg_id"));
        // The current parent version is closed at the child's start date. This is done by direct
        // SQL when this org created it, and otherwise through a personalized copy.
        if (parent.getLong("createorg_id") == originalObj.getLong("useorg_id")) {
            updateEnddate(originalObj.getDate("startdate"), parent.getPkValue());
        } else {
            parent.set("enddate", originalObj.getDate("startdate"));
            parent.set("useorg", originalObj.getDynamicObject("useorg"));
            BaseDataServiceHelper.handleModify(parent);
            old2NewIds.computeIfAbsent(parentId, x -> new ArrayList<>()).add(parent.getLong("id"));
        }
        // 添加下级，上级就不是末级了
        parent.set("isleaf", "0");
        // 上级的新版本从下级的起始日期开始
        parent.set("startdate", originalObj.getDate("startdate"));
        // The same object is then turned into the parent's next version: non-leaf, running from
        // the child's start date to the default end date, and saved by saveHistoryInfo.
        parent.set("enddate", CashflowItemVersionUtil.getEndDate());
        parent.set("useorg", originalObj.getDynamicObject("useorg"));
        parent.set("createorg", originalObj.getDynamicObject("createorg"));
        saveHistoryInfo(parent);

        old2NewIds.computeIfAbsent(parentId, x -> new ArrayList<>()).add(parent.getLong("id"));

        // The new child attaches to the parent's new version instead of the closed one.
        originalObj.set("parent", parent);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        for (DynamicObject entity : e.getDataEntities()) {
            long entityId = entity.getLong("id");
            DynamicObject parent = entity.getDynamicObject("parent");
            // A non-zero value comes only from the add-leaf path in
            // beforeExecuteOperationTransaction.
            long parentId = addLeafIds.getOrDefault(entity, 0L);
            // Reset per entity because assign reads the field.
            useOrgId = entity.getLong("useorg_id");
            if (parent != null && parentId != 0L) {
                // The saved child's id is added to the parent's list, so assign distributes it
                // together with the parent's new ids.
                old2NewIds.computeIfAbsent(parentId, x -> new ArrayList<>()).add(entityId);
                CashFlowItemHelper.replaceDBItem(useOrgId, parent.getLong("masterid"), entityId);
            }
            assign(parentId);
        }
    }

    private void saveHistoryInfo(DynamicObject dataInfo) {
        BaseDataServiceImpl.saveHistoryInfo(dataInfo);
    }

    /**
     * 直接更新结束日期，并清除缓存
     * 
     * @param endDate 结束日期
     * @param pkValue 主键
     */
    private void updateEnddate(Date endDate, Object pkValue) {
        String sql = "update t_gl_cashflowitem set fenddate = ? where fid = ?";
        DB.execute(FI, sql, new Object[] {endDate, pkValue});
        // The cache entry is removed so later cache loads see the new end date.
        new DataEntityCacheManager("t_gl_cashflowitem").removeByPrimaryKey(new Object[] {pkValue});
    }

    private boolean isAddLeaf(DynamicObject oldObj) {
        // Adding under a parent that is already a non-leaf does not count as add-leaf.
        if (Objects.nonNull(oldObj.getDynamicObject("parent")) && oldObj.getDynamicObject("parent").getBoolean("isleaf")) {
            return true;
        }
        return false;
    }

    /**
     * 判断该启用组织下是否存在业务数据
     * 
     * @param entity 数据实体
     * @param useOrgId 启用组织
     */
    private boolean isExistBiz(DynamicObject entity, long useOrgId) {
        // Checks by masterid, so business data on any version of the item counts.
        return CashflowItemCheckUtil.existsBizOnOrg(entity.getLong("masterid"), useOrgId, null);
    }
}
