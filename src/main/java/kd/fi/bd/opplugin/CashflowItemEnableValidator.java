/*
 * Blocks enabling a cash flow item while a disabled item above it would remain disabled after the
 * operation. For each selected item it looks up two things: the same-organization parent, found by
 * parent number, and the item with the same number in the first superior organization. It records
 * any of these that are disabled, keyed by the child's id. Pending items that are themselves in
 * the current batch are ignored, because they are being enabled at the same time. Only when some
 * pending item lies outside the batch does it check each entity. That check reports the same-org
 * parent first (one in the batch only when an item outside the batch still blocks it) and otherwise
 * the superior-org item. isAncestorSelected exempts items whose ancestor chain is already covered by the selection.
 */
package kd.fi.bd.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.CashflowItemVersionUtil;

public class CashflowItemEnableValidator extends AbstractValidator {

    @Override
    public void validate() {
        // The useorg operation variable must be present and numeric, because Long.parseLong throws
        // on null or non-numeric text and the whole validation then fails.
        long useOrgId = Long.parseLong(getOption().getVariableValue("useorg"));
        Set<Long> diffpIds = new HashSet<Long>();//不在当前集合中的pid集合
        Set<Long> parentIdSet = new HashSet<>();//需要查询的pid集合
        Map<Long, DynamicObject> idToParentMap = new HashMap<>();//pid->父对象映射
        Map<Long, DynamicObject> idToOrgItemMap = new HashMap<>();
        Map<Long, Long> idToPidMap = new HashMap<>();
        Map<Long, Long> idToPorgItemMap = new HashMap<>();
        // The map's keys are looked up by item and parent id in isAncestorSelected, so every selected item
        // is expected to be keyed by its id there.
        Map<Long, DynamicObject> itemsMap = BDUtil.getDynamicDatas(this.dataEntities);
        Set<Long> thisObjIds = new HashSet<>(itemsMap.size());

        for(DynamicObject obj : itemsMap.values()) {
            long itemId = obj.getLong("id");
            thisObjIds.add(itemId);
            DynamicObject parentObj = this.getParent(obj, useOrgId);//查询同一组织下的上级
            // A parent is recorded only when its enable value is "0". An enabled parent never
            // blocks its child.
            if (parentObj != null && "0".equals(parentObj.getString("enable"))) {
                long pid = parentObj.getLong("id");
                parentIdSet.add(pid);
                idToParentMap.put(pid, parentObj);
                idToPidMap.put(itemId, pid);
            }
            DynamicObject superiorObj = this.querySuperiorItem(obj);//查询父组织的同步项目
            // querySuperiorItem already filters on enable "0", so any non-null result is a
            // disabled counterpart.
            if (superiorObj != null){
                long pid = superiorObj.getLong("id");
                parentIdSet.add(pid);
                idToOrgItemMap.put(pid, superiorObj);
                idToPorgItemMap.put(itemId, pid);
            }

        }

        // 确定父对象是否在当前集合中
        if (parentIdSet.size() > 0) {
            for(Long parentId : parentIdSet) {
                if (!thisObjIds.contains(parentId)) {
                    diffpIds.add(parentId);
                }
            }
        }

        // 需要查询数据库的需要启用的父对象 集合处理
        if (!diffpIds.isEmpty()) {
            for (ExtendedDataEntity entity : this.dataEntities) {
                DynamicObject item = entity.getDataEntity();
                long itemId = item.getLong("id");
                boolean isSelected = isAncestorSelected(itemsMap, item);
                if (!isSelected) {
                    if ("0".equals(entity.getDataEntity().getString("enable"))) {
                        // pid is null when the item had no disabled same-org parent.
                        // HashMap.get(null) then yields null, so control falls through to the
                        // superior-organization check.
                        Long pid = idToPidMap.get(itemId);
                        // 上级在本次启用中时，沿本次所选的上级向上找到阻止它启用的项目（不在本次中的未启用上级或上级组织项目）
                        Long blockId = pid;
                        while (thisObjIds.contains(blockId) && !idToPorgItemMap.containsKey(blockId) && idToPidMap.containsKey(blockId)) {
                            blockId = idToPidMap.get(blockId);
                        }
                        if (idToParentMap.get(pid) != null && (!thisObjIds.contains(blockId) || idToPorgItemMap.containsKey(blockId))) {
                            String pnumber = idToParentMap.get(pid).getString("number");
                            this.addErrorMessage(entity, String.format(ResManager.loadKDString("有未启用的上级现金流量项目【%s】请先启用该项目。", "CashflowItemEnableValidator_1", "fi-bd-opplugin", new Object[0]), pnumber));
                        } else {
                            pid = idToPorgItemMap.get(itemId);
                            if (idToOrgItemMap.get(pid) != null){
                                String pnumber = idToOrgItemMap.get(pid).getString("number");
                                this.addErrorMessage(entity, String.format(ResManager.loadKDString("上级组织有未启用现金流量项目【%s】请先启用该项目。", "CashflowItemEnableValidator_2", "fi-bd-opplugin", new Object[0]), pnumber));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolves the parent by its number rather than its id. The lookup is limited to records
     * visible to useOrgId through the base-data filter and to the version whose enddate equals
     * CashflowItemVersionUtil.getEndDate(), so the parent found can be another organization's
     * record.
     */
    private DynamicObject getParent(DynamicObject item, long useOrgId) {
        if(item.getDynamicObject("parent") == null) {
            return null;
        } else {
            String pnumber = item.getDynamicObject("parent").getString("number");
            QFilter fnumber = new QFilter("number", "=", pnumber);
            QFilter baseFilter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", useOrgId);
            QFilter fDate = new QFilter("enddate", "=", CashflowItemVersionUtil.getEndDate());
            QFilter allFilter = fnumber.and(baseFilter).and(fDate);
            return BusinessDataServiceHelper.loadSingleFromCache("gl_cashflowitem", allFilter.toArray());
        }
    }

    /**
     * Climbs the parent chain one database load per level. It returns true as soon as a level is
     * covered by the selection and false when it reaches an item with no parent. Example: the
     * batch holds A (top level) and C, whose parent B has parent A. If B is enabled, C is covered
     * because B's parent A is selected. If B is disabled, the recursion on B finds A selected with
     * parent_id 0. Either way the result is true.
     */
    private Boolean isAncestorSelected(Map<Long, DynamicObject> itemsMap, DynamicObject item) {
        long parentId = item.getLong("parent_id");
        if (parentId != 0) {
            // 查询父
            DynamicObject parentDy = BusinessDataServiceHelper.loadSingle(parentId, "gl_cashflowitem");
            // 父项目已选中且为一级项目
            if (itemsMap.containsKey(parentId) && 0 == parentDy.getLong("parent_id")) {
                // 跳过
                return true;
            }
            // 启用
            boolean isParentEnabled = parentDy.getBoolean("enable");
            //在选择集合中
            boolean isParentToParentSelected = itemsMap.containsKey(parentDy.getLong("parent_id"));

            if (isParentEnabled && isParentToParentSelected) {
                // 跳过
                return true;
            }
            // 递归
            return isAncestorSelected(itemsMap, parentDy);
        } else {
            // 没有父 跳出
            return false;
        }
    }

    /**
     * Only the first organization returned by getSuperiorOrgs is searched. A null or empty list,
     * or a single 0 entry, means there is no superior organization. The load fetches only id, number and
     * longnumber of the disabled same-number item at the current version end date.
     */
    private DynamicObject querySuperiorItem(DynamicObject item) {

        //查询上级组织现金流量项目
        List<Long> superiorOrgIds = OrgUnitServiceHelper.getSuperiorOrgs("10", item.getLong("createorg_id"));
        // 如果为空，说明没有上级组织
        if (null == superiorOrgIds || superiorOrgIds.size() == 0 || (superiorOrgIds.size() == 1 && superiorOrgIds.get(0) == 0L)){
            return null;
        }
        // 查询条件
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", superiorOrgIds.get(0));
        QFilter numberFilter  = new QFilter("number", "=", item.getString("number"));
        QFilter endDateFilter = new QFilter("enddate", "=", CashflowItemVersionUtil.getEndDate());
        QFilter statusFilter  = new QFilter("enable","=","0");

        //查询
        return BusinessDataServiceHelper.loadSingle("gl_cashflowitem", "id,number,longnumber", new QFilter[]{orgFilter, numberFilter, endDateFilter,statusFilter});
    }
}
