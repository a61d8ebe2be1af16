/*
 * Stops disabled accounts from being enabled while an account above them stays disabled. For each
 * selected account it records a disabled parent account and a disabled, latest-version account
 * with the same number and account table in the first superior org of its creating org, both keyed
 * by the selected account's id. The accounts are only checked one by one when some recorded id
 * lies outside the selection. A selected account that is itself disabled and not covered by a
 * selected ancestor then gets an error naming the blocking parent or, failing that, the
 * superior-org account.
 */
package kd.fi.bd.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BDUtil;

/**
 * 对停用科目校验
 * 1，子科目启用前，需要判断父科目是否启用
 * 2，上下级组织中被选中的对标科目状态同步。
 *
 */
public class AccountViewEnableValidator extends AbstractValidator {

	@Override
	@SuppressWarnings("unchecked")
	public void validate() {

		//1，判断是否停用科目都有父科目，2，判断是否组织的满足要求。
		long useOrgId = Long.parseLong(this.getOption().getVariableValue("useorg"));

		// Holds the recorded parent or superior-org ids that are not in this selection; if it
		// stays empty, no error is raised at all.
		HashSet<Long> diffpIds = new HashSet<>();
		HashSet<Long> parentIdSet = new HashSet<>();

		Map<Long, DynamicObject> idToParentMap = new HashMap();
		Map<Long, DynamicObject> idToOrgAccountMap = new HashMap<>();
		// Both id maps go from a selected account's id to the id of the account blocking it, so
		// the second loop and isParentBlocked look them up by account id.
		Map<Long, Long> idToPidMap = new HashMap<>();
		Map<Long, Long> idToPOrgAccountIdMap = new HashMap<>();

		HashSet<Long> thisObjIds = new HashSet<>();
		HashMap<Long, DynamicObject> acctsMap = BDUtil.getDynamicDatas(dataEntities);

		for (DynamicObject obj : acctsMap.values()) {
			long acctId = obj.getLong("id");
			thisObjIds.add(acctId);
			DynamicObject parentObj = AccountVersionUtil.getParentAcct(obj, useOrgId, Optional.empty(), true);
			// Only a parent whose enable string is "0" is recorded; an enabled parent never
			// blocks.
			if (parentObj != null && "0".equals(parentObj.getString("enable"))) {
				//记录未启用的父科目
				long pid = parentObj.getLong("id");
				parentIdSet.add(pid);
				idToParentMap.put(pid, parentObj);
				idToPidMap.put(acctId, pid);
			}

			DynamicObject superiorObj = querySuperiorAccount(obj);
			if (superiorObj != null) {
				long pid = superiorObj.getLong("id");
				parentIdSet.add(pid);
				idToOrgAccountMap.put(pid, superiorObj);
				idToPOrgAccountIdMap.put(acctId, pid);
			}
		}
		//收集不在本次所选范围内的上级科目
		if (parentIdSet.size() > 0) {
			for (Long parentId : parentIdSet) {
				if (!thisObjIds.contains(parentId)) {
					diffpIds.add(parentId);
				}
			}
		}

		if (!diffpIds.isEmpty()) {
			for (ExtendedDataEntity entity : dataEntities) {
				DynamicObject acctObj = entity.getDataEntity();
				long acctId = acctObj.getLong("id");

				boolean isSelected = this.isCoveredByParent(acctsMap, acctObj);
				//本身是停用的，并且不被上级科目覆盖，需要校验父科目
				if (!isSelected && "0".equals(entity.getDataEntity().getString("enable"))) {
					Long pid = idToPidMap.get(acctId);
					// pid is null when the account had no disabled parent, so this lookup yields
					// null and the superior-org branch is tried instead.
					if (idToParentMap.get(pid) != null && isParentBlocked(pid, thisObjIds, idToPidMap, idToPOrgAccountIdMap)) {
						String pnumber = idToParentMap.get(pid).getString("number");
						addErrorMessage(entity, String.format(ResManager.loadKDString("有未启用的上级科目【%s】请先启用该科目。", "AccountViewEnableValidator_2", "fi-bd-opplugin", new Object[0]), pnumber));
					} else {
						pid = idToPOrgAccountIdMap.get(acctId);
						if (idToOrgAccountMap.get(pid) != null) {
							String pnumber = idToOrgAccountMap.get(pid).getString("number");
							addErrorMessage(entity, String.format(ResManager.loadKDString("上级组织有未启用科目【%s】请先启用该科目。", "AccountViewEnableValidator_3", "fi-bd-opplugin", new Object[0]), pnumber));
						}
					}
				}
			}
		}
	}

	// 父科目不在本次所选范围内，或本次也因其上级科目、上级组织科目未启用而不能启用
	private boolean isParentBlocked(Long pid, HashSet<Long> thisObjIds, Map<Long, Long> idToPidMap, Map<Long, Long> idToPOrgAccountIdMap) {
		// The recursion follows idToPidMap, which holds only the disabled parents of selected
		// accounts, so it stops at the first ancestor that has none. Example: B is selected and
		// its disabled parent A is also selected, and A has neither a disabled parent nor a
		// superior-org account, so the result is false and B is not reported for A.
		Long ppid = idToPidMap.get(pid);
		return !thisObjIds.contains(pid) || ppid != null && isParentBlocked(ppid, thisObjIds, idToPidMap, idToPOrgAccountIdMap)
				|| idToPOrgAccountIdMap.get(pid) != null;
	}

	// 判断科目的某一级上级科目是否已在本次所选范围内
	private Boolean isCoveredByParent(Map<Long, DynamicObject> acctsMap, DynamicObject acctObj) {
		// Each level loads the parent from bd_accountview, so the walk costs one query per level;
		// a parent_id of 0 ends it with false.
		long parentId = acctObj.getLong("parent_id");
		if (parentId != 0) {
			DynamicObject parentDy = BusinessDataServiceHelper.loadSingle(parentId, "bd_accountview");
			//父科目被选中且为一级科目
			if (acctsMap.containsKey(parentId) && 0 == parentDy.getLong("parent_id")) {
				return true;
			}
			//父科目状态为真且父科目的父科目被选中
			boolean isParentEnabled = parentDy.getBoolean("enable");
			boolean isParentToParentSelected = acctsMap.containsKey(parentDy.getLong("parent_id"));
			if (isParentEnabled && isParentToParentSelected) {
				return true;
			}
			//递归调用使所有父级科目都被校验
			return isCoveredByParent(acctsMap, parentDy);
		} else {
			return false;
		}
	}

	private DynamicObject querySuperiorAccount(DynamicObject acct) {

		// Only the first org in this list is searched for a matching account.
		List<Long> superiorOrgIds = OrgUnitServiceHelper.getSuperiorOrgs("10", acct.getLong("createorg_id"));


		//如果跟组织就直接返回null,没有上下级组织，直接返回null不用查询
		if (superiorOrgIds == null || superiorOrgIds.size() == 0 || (superiorOrgIds.size() == 1 && superiorOrgIds.get(0) == 0)) {
			return null;
		}
		QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", superiorOrgIds.get(0));

		QFilter accTableFilter = new QFilter("accounttable", "=", acct.getLong("accounttable_id"));
		QFilter numberFilter = new QFilter("number", "=", acct.getString("number"));
		// Matching enddate to AccountVersionUtil.getEndDate() keeps only the latest version, and
		// the enable filter keeps only disabled accounts.
		QFilter endDateFilter = new QFilter("enddate", "=", AccountVersionUtil.getEndDate());
		QFilter statusFilter = new QFilter("enable", "=", "0");

		// 查询上级组织中同编码、未启用的最新版本科目
		return BusinessDataServiceHelper.loadSingle("bd_accountview", "id,number,longnumber", new QFilter[]{orgFilter, accTableFilter, numberFilter, endDateFilter, statusFilter});
	}
}
