/*
 * Refuses to delete accounts that still have children, are versions, or are referenced. It first
 * writes a delete log entry for every selected account. prepareData then collects, per creating
 * org, the master ids of selected accounts that are parents of accounts in subordinate orgs,
 * together with those orgs. Each entity then goes through fixed-order checks and gets at most one
 * error: children in subordinate orgs, a versioned record outside the version list, a non-latest
 * version, business references, and cash-flow mapping references. Finally, error entries for the
 * failed ids are removed from the context's existing validate errors.
 */
package kd.fi.bd.opplugin;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.consts.AccountOperationType;
import kd.fi.bd.consts.OperationLogEntry;
import kd.fi.bd.util.AccountOperationLogUtil;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BatchProcessUtil;
import kd.fi.bd.util.BizHappenUtils;
import kd.fi.bd.util.PerformanceMonitor;

/**
 * 删除校验
 * 如果科目已经版本化，禁止进行删除。
 * 增加提示被会计科目引用的判断。
 *
 */
public class AccountviewDeleteValidator extends AbstractValidator {

	@Override
	public void validate() {
		List<OperationLogEntry> entryList = new ArrayList<>(8);
		for (ExtendedDataEntity extendedDataEntity : dataEntities) {
			DynamicObject account = extendedDataEntity.getDataEntity();
			OperationLogEntry entry = new OperationLogEntry(account.getLong("createorg_id"), account.getLong("id"),
					AccountOperationType.DELETE, Boolean.TRUE);
			entry.setNumber(account.getString("number"));
			entry.setAccountName(account.getString("name"));
			entryList.add(entry);
		}
		// Logging runs before any check, so entries are written even for accounts that fail later.
		AccountOperationLogUtil.addLogEntryRow(entryList);
		Map<Long, Set<Long>> hasSubAccts = new HashMap<>();
		Map<Long, Set<Long>> hasSubAcctOrgMap = new HashMap<>();
		this.prepareData(hasSubAccts, hasSubAcctOrgMap);
		// When the "versionlist" variable is present, a record whose id differs from its masterid
		// passes on to the later checks.
		boolean isVersionList = getOption().containsVariable("versionlist");

		Set<Long> failedAccIds = new HashSet<>(8);
		/// 校验是否版本化,以及是否引用.
		for (ExtendedDataEntity extendedDataEntity : dataEntities) {
			DynamicObject acct = extendedDataEntity.getDataEntity();
			Long accId = acct.getLong("id");
			long masterid = acct.getLong("masterid");
			long orgid = acct.getLong("createorg_id");
			Set<Long> subAccts = hasSubAccts.get(orgid);
			// The match uses masterid, because the child query collects the parent's masterid
			// rather than a version id.
			if (subAccts != null && subAccts.contains(masterid)) {
				failedAccIds.add(accId);
				Set<Long> hasSubAccOrgIds = hasSubAcctOrgMap.get(orgid);
				// Turns the org ids that hold child accounts into a comma-joined list of
				// name(number) for the message; it comes from a set, so the order is not fixed.
				DynamicObjectCollection qryResult = QueryServiceHelper.query("bos_org", "number,name",
						new QFilter[]{new QFilter("id", "in", hasSubAccOrgIds)});
				Set<String> orgInfos = qryResult.stream().map(d -> d.getString("name") + "(" + d.getString("number") + ")").collect(Collectors.toSet());
				String errTips = String.join(",", orgInfos);
				addMessage(extendedDataEntity,
						String.format(ResManager.loadKDString("请先删除下级核算组织该科目的下级科目。存在下级科目的组织为：%s",
								"AccountviewDeleteValidator_10", "fi-bd-opplugin", new Object[0]), errTips),
						ErrorLevel.Error);
			} else if (!isVersionList && acct.getLong("id") != acct.getLong("masterid")) {
				failedAccIds.add(accId);
				addMessage(extendedDataEntity, ResManager.loadKDString("该科目已被版本化，请前往版本化记录表删除。",
						"AccountviewDeleteValidator_3", "fi-bd-opplugin", new Object[0]), ErrorLevel.Error);
			} else if (0 != AccountVersionUtil.compareDate(acct.getDate("enddate"), AccountVersionUtil.getEndDate())) {
				failedAccIds.add(accId);
				addMessage(extendedDataEntity, ResManager.loadKDString("该科目不是最新版本科目，不允许删除。",
						"AccountviewDeleteValidator_4", "fi-bd-opplugin", new Object[0]), ErrorLevel.Error);
			} else if (BizHappenUtils.exist(accId, Collections.EMPTY_SET)) {
				failedAccIds.add(accId);
				addMessage(extendedDataEntity,
						ResManager.loadKDString("该科目存在相关业务（凭证、余额、初始化等）引用，不允许删除。",
								"AccountviewDeleteValidator_13", "fi-bd-opplugin", new Object[0]),
						ErrorLevel.Error);
			} else if (isExistPreset(accId)) {
				failedAccIds.add(accId);
				addMessage(extendedDataEntity,
						ResManager.loadKDString("存在引用不能被删除，“科目现金流量映射关系”的字段“科目”引用了此资料数据。",
								"AccountviewDeleteValidator_14", "fi-bd-opplugin", new Object[0]),
						ErrorLevel.Error);
			}
		}

		// 如果有错误信息
		List<ValidateResult> validateResults = this.getValidateContext().getValidateResults().getValidateErrors();
		// Removes from every existing validate result each error info whose pk value is one of the
		// failed ids; nothing changes when no account failed.
		if (!CollectionUtils.isEmpty(failedAccIds) && !CollectionUtils.isEmpty(validateResults)) {
			validateResults.stream().forEach(x -> x.getAllErrorInfo()
					.removeAll(x.getAllErrorInfo().stream().filter(y -> failedAccIds.contains(y.getPkValue()))
							.collect(Collectors.toList())));
		}

	}

	/**
	 * Both output maps are keyed by a selected account's creating org, the same key validate uses
	 * to read them.
	 */
	private void prepareData(Map<Long, Set<Long>> hasSubAccts, Map<Long, Set<Long>> hasSubAcctOrgMap) {
		Map<Long, List<Long>> orgMap = new HashMap<>();
		Set<Long> tableSet = new HashSet<>(dataEntities.length);
		Set<Long> idSet = new HashSet<>(dataEntities.length);
		for (ExtendedDataEntity extendedDataEntity : dataEntities) {
			DynamicObject acct = extendedDataEntity.getDataEntity();
			long accttableid = acct.getLong("accounttable_id");
			long masterid = acct.getLong("masterid");
			long orgid = acct.getLong("createorg_id");
			List<Long> orgids = orgMap.get(orgid);
			List<Long> paramOrg = new ArrayList<>();
			paramOrg.add(orgid);
			// Subordinate orgs are fetched once for each distinct creating org and kept in orgMap.
			if (orgids == null) {
				orgids = OrgUnitServiceHelper.getAllSubordinateOrgs("10", paramOrg, false);
				orgMap.put(orgid, orgids);
			}

			tableSet.add(accttableid);
			idSet.add(masterid);
		}

		for (Map.Entry<Long, List<Long>> entry : orgMap.entrySet()) {
			// 查询下级组织中以所选科目为上级的科目
			DynamicObjectCollection accts = BatchProcessUtil.batchQueryDynColl(entry.getValue(), batchOrgs ->QueryServiceHelper.query("bd_accountview", "id,masterid,parent.masterid,createorg,accounttable",
							new QFilter[]{new QFilter("createorg", "in", batchOrgs),
											new QFilter("accounttable", "in", tableSet),
											new QFilter("parent.masterid", "in", idSet)
							}));
			long curOrgId = entry.getKey();
			for (DynamicObject acct : accts) {
				long pmasterid = acct.getLong("parent.masterid");
				Set<Long> acctIds = hasSubAccts.computeIfAbsent(curOrgId, k -> new HashSet<>());
				Set<Long> hasSubAccOrgIds = hasSubAcctOrgMap.computeIfAbsent(curOrgId, k -> new HashSet<>());
				acctIds.add(pmasterid);
				hasSubAccOrgIds.add(acct.getLong("createorg"));
			}
		}
	}

	private boolean isExistPreset(long accountId) {
		// An id of 0 is treated as no account, and the query is skipped.
		if (accountId == 0) {
			return false;
		}

		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select TOP 1 fid from t_gl_presetcfentry where ");
		sqlBuilder.append("faccountid = ? ", new Object[]{accountId});
		return PerformanceMonitor.watch(() -> {
			return DB.query(DBRoute.of("fi"), sqlBuilder, new ResultSetHandler<Boolean>() {
				@Override
				public Boolean handle(ResultSet rs) throws Exception {
					// Returns true when at least one row of t_gl_presetcfentry references the
					// account; TOP 1 limits the read to a single row.
					return rs.next();
				}
			});
		}, 10, sqlBuilder);
	}
}
