/*
 * Blocks deletion of cash flow items and reports why. prepareData first finds, for each item
 * master, the organizations whose items use it as their parent. validate then checks each item in
 * turn for child items, an older version and business references, and records only the first
 * failure. Finally, for every failed item, errors that earlier validators attached to the same
 * primary key are removed, so the user sees only this validator's message.
 */
package kd.fi.bd.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.CashflowItemCheckUtil;
import kd.fi.bd.util.CashflowItemVersionUtil;

/**
 * 现金流量项目删除校验
 * 本组织或下级组织有其下级项目、不是最新版本、有业务发生（凭证、现金流量初始化）的项目不允许删除。
 */
public class CashflowItemDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Built once for the whole batch, so the child-item lookup costs one query per creating
        // organization rather than one per item.
        Map<Long, Set<Long>> hasSubItemOrgMap = prepareData();

        Set<Long> failedItemIds = new HashSet<>(8);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject item = extendedDataEntity.getDataEntity();
            long itemId = item.getLong("id");
            long masterid = item.getLong("masterid");
            Set<Long> hasSubItemOrgIds = hasSubItemOrgMap.get(masterid);
            // A master present in the map has at least one child item created in the queried
            // organizations.
            if (hasSubItemOrgIds != null) {
                failedItemIds.add(itemId);
                DynamicObjectCollection qryResult = QueryServiceHelper.query("bos_org", "number,name",
                        new QFilter[]{new QFilter("id", "in", hasSubItemOrgIds)});
                // Each organization appears once as name(number), and the entries are joined with
                // commas, e.g. "Head Office(01),Branch(02)"; the order of a set is not fixed.
                Set<String> orgInfos = qryResult.stream().map(d -> d.getString("name") + "(" + d.getString("number") + ")").collect(Collectors.toSet());
                addMessage(extendedDataEntity,
                        String.format(ResManager.loadKDString("请先删除该现金流量项目的下级项目。存在下级项目的组织为：%s",
                                "CashflowItemDeleteValidator_0", "fi-bd-opplugin", new Object[0]), String.join(",", orgInfos)),
                        ErrorLevel.Error);
            } else if (0 != AccountVersionUtil.compareDate(item.getDate("enddate"), CashflowItemVersionUtil.getEndDate())) {
                // Reached when the item's end date differs from the latest-version end date, which
                // means a newer version exists.
                failedItemIds.add(itemId);
                addMessage(extendedDataEntity, ResManager.loadKDString("该现金流量项目不是最新版本，不允许删除。",
                        "CashflowItemDeleteValidator_1", "fi-bd-opplugin", new Object[0]), ErrorLevel.Error);
            } else if (CashflowItemCheckUtil.existsBizOnOrg(masterid, item.getLong("createorg_id"), item.getDate("startdate"))) {
                // Checked last: business use is looked up only on the creating organization,
                // starting from this version's start date.
                failedItemIds.add(itemId);
                addMessage(extendedDataEntity,
                        ResManager.loadKDString("该现金流量项目存在相关业务（凭证、现金流量初始化）引用，不允许删除。",
                                "CashflowItemDeleteValidator_2", "fi-bd-opplugin", new Object[0]),
                        ErrorLevel.Error);
            }
        }

        // 如果有错误信息，去掉之前校验对这些项目的提示
        List<ValidateResult> validateResults = this.getValidateContext().getValidateResults().getValidateErrors();
        // Both collections must be non-empty; otherwise there is nothing to strip.
        if (!CollectionUtils.isEmpty(failedItemIds) && !CollectionUtils.isEmpty(validateResults)) {
            // Matching entries are collected first and removed afterwards, so the list is not
            // changed while it is being streamed.
            validateResults.stream().forEach(x -> x.getAllErrorInfo()
                    .removeAll(x.getAllErrorInfo().stream().filter(y -> failedItemIds.contains(y.getPkValue()))
                            .collect(Collectors.toList())));
        }
    }

    /**
     * 本组织及下级组织中以所选项目为上级的项目：上级的主版本 -> 这些项目的创建组织
     */
    private Map<Long, Set<Long>> prepareData() {
        Map<Long, Set<Long>> orgMap = new HashMap<>();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject item = extendedDataEntity.getDataEntity();
            // Groups the selected masters by creating organization, e.g. items A and B of org 1
            // and item C of org 2 give {1:[A,B], 2:[C]}.
            orgMap.computeIfAbsent(item.getLong("createorg_id"), k -> new HashSet<>()).add(item.getLong("masterid"));
        }
        Map<Long, Set<Long>> hasSubItemOrgMap = new HashMap<>();
        for (Map.Entry<Long, Set<Long>> entry : orgMap.entrySet()) {
            List<Long> orgIds = new ArrayList<>(BDUtil.getAllSubordinateOrgs(entry.getKey(), true));
            DynamicObjectCollection items = QueryServiceHelper.query("gl_cashflowitem", "parent.masterid,createorg",
                    new QFilter[]{new QFilter("createorg", "in", orgIds), new QFilter("parent.masterid", "in", entry.getValue())});
            for (DynamicObject sub : items) {
                // Keys are parent masters and values are the organizations that created the
                // children, so one master can collect organizations from several groups.
                hasSubItemOrgMap.computeIfAbsent(sub.getLong("parent.masterid"), k -> new HashSet<>()).add(sub.getLong("createorg"));
            }
        }
        return hasSubItemOrgMap;
    }
}
