/*
 * Enables an accounting account and every account beneath it. For each selected account it reloads
 * the record and collects it and the accounts beneath it (by longnumber) in the same table, within
 * the creating org and its subordinate orgs. The ids are kept in accountIds, each record gets
 * enable set to 1, and all are written in one BusinessDataWriter update. Two private checks sit
 * alongside. One tests that the master versions of non-master records are enabled; the other
 * cancels the operation, with a message, when disabled parent accounts lie outside the batch.
 */
package kd.fi.bd.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.form.plugin.bdctrl.BaseDataEnableValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.util.AccountUtils;

/**
 *
 * 启用会计科目插件
 *
 */
public class AccountViewEnablePlugin extends AbstractOperationServicePlugIn {

	/**
	 * This field is replaced on each beginOperationTransaction with the deduplicated ids just
	 * enabled.
	 */
	private HashSet<Object> accountIds;

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("parent");
		e.getFieldKeys().add("disabler");
		e.getFieldKeys().add("disabledate");
		e.getFieldKeys().add("masterid");
		e.getFieldKeys().add("createorg");
		e.getFieldKeys().add("longnumber");
		e.getFieldKeys().add("accounttable");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);

		final BaseDataEnableValidator validator = new BaseDataEnableValidator();
		validator.setEntityKey(billEntityType.getName());
		e.addValidator(validator);
		// The generic base-data enable validator runs first, and the account-specific
		// AccountViewEnableValidator is added after it.
		e.addValidator(new AccountViewEnableValidator());
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);

		List<Object> subAcctList = new ArrayList<>();
		for (DynamicObject object : e.getDataEntities()) {
			Long accountId = object.getLong("id");
			// The record is loaded fresh by id rather than from cache, so createorg, longnumber
			// and accounttable reflect the stored record.
			DynamicObject accountObj =
					BusinessDataServiceHelper.loadSingle(accountId, "bd_accountview");
			Long createOrgId = accountObj.getLong("createorg_id");
			subAcctList.addAll(getAllSubAccts(accountObj, createOrgId));
		}

		accountIds = subAcctList.stream().collect(Collectors.toCollection(HashSet::new));
		enabledAccount(accountIds);
	}

	private List<Object> getAllSubAccts(DynamicObject curAcct, long curOrgId) {
		List<Long> paramOrg = new ArrayList<>();
		paramOrg.add(curOrgId);
		List<Long> orgIds = OrgUnitServiceHelper.getAllSubordinateOrgs("10", paramOrg, true);
		// The selected account itself (the same longnumber) along with every account beneath it
		// (its longnumber followed by _).
		QFilter qnumber = new QFilter("longnumber", "=", curAcct.get("longnumber"))
				.or(QFilter.like("longnumber", curAcct.get("longnumber") + "\\_%"));
		QFilter qaccttable = new QFilter("accounttable", "=", curAcct.get("accounttable.id"));
		QFilter qorg = new QFilter("createorg", "in", orgIds);
		return QueryServiceHelper.queryPrimaryKeys("bd_accountview",
				new QFilter[] {qorg, qaccttable, qnumber}, null, -1);
	}

	private void enabledAccount(HashSet<Object> objectHashSet) {
		DynamicObject[] accList = BusinessDataServiceHelper.load(objectHashSet.toArray(new Long[0]),
				EntityMetadataCache.getDataEntityType("bd_accountview"));
		List<DynamicObject> recordList = new ArrayList<>(accList.length);
		for (DynamicObject entity : accList) {
			// Only the enable field is changed on each record before the single update.
			entity.set("enable", "1");
			recordList.add(entity);
		}

		BusinessDataWriter.update(EntityMetadataCache.getDataEntityType("bd_accountview"),
				recordList.toArray(new DynamicObject[0]));
		operationResult.setSuccess(true);
	}

	// 检查非本源科目对应的本源科目是否都已启用
	private boolean checkOriAccount(String entityID, DynamicObject[] objs) {
		HashSet<Long> idSet = new HashSet<>();
		for (DynamicObject obj : objs) {
			long masterId = obj.getLong("masterid");
			long id = obj.getLong("id");
			// Only a record whose id differs from its masterid adds a master id to check.
			if (id != masterId) {

				idSet.add(masterId);
			}
		}
		DynamicObject[] loadObjList = BusinessDataServiceHelper.load(entityID,
				"enable,disabler,disabledate",
				new QFilter[] {new QFilter("id", "in", idSet)});
		for (DynamicObject loadObj : loadObjList) {
			// The check returns false at the first loaded master that is not enabled, and true
			// when all loaded masters are enabled.
			if (!loadObj.getBoolean("enable")) {
				return false;
			}
		}
		return true;
	}

	// 启用会计科目时，必须先启用上级科目
	private void checkParentAccount(BeforeOperationArgs e) {
		HashSet<Long> diffIds = new HashSet<>();
		HashSet<Long> parentIdSet = new HashSet<>();
		HashSet<Long> thisObjIds = new HashSet<>();

		// Each entity's id is recorded, and its disabled parent, if any, is looked up with one
		// query per entity.
		for (DynamicObject obj : e.getDataEntities()) {
			thisObjIds.add(obj.getLong("id"));
			DynamicObject account = queryParentAccountByNum(obj);
			if (account != null) {
				parentIdSet.add(account.getLong("id"));
			}
		}
		if (parentIdSet.size() > 0) {

			for (Long parentId : parentIdSet) {

				// A disabled parent that is itself in this batch is not reported, since it is
				// being enabled along with its child.
				if (!thisObjIds.contains(parentId)) {
					diffIds.add(parentId);
				}
			}
		}

		if (!diffIds.isEmpty()) {
			StringBuilder accountNumber = new StringBuilder();

			DynamicObject[] dyList = BusinessDataServiceHelper.load(diffIds.toArray(new Long[0]),
					EntityMetadataCache.getDataEntityType("bd_accountview"));
			for (DynamicObject dy : dyList) {
				// Each blocking parent number is wrapped in 【】 and followed by a comma, in load
				// order; for example, parents 1001 and 1002 give 【1001】,【1002】,.
				accountNumber.append("【").append(dy.getString("number")).append("】,");
			}
			// Cancelling stops the operation, and the message names the parents that must be
			// enabled first.
			e.cancel = true;

			e.setCancelMessage(
					String.format(ResManager.loadKDString("有未启用的上级科目%s请先启用上级科目。", "BaseDataEnablePlugin_0", "bos-form-business"),
							accountNumber.toString()));
		}
	}

	private DynamicObject queryParentAccountByNum(DynamicObject curAcct) {
		Long orgId = curAcct.getLong("createorg_id");
		String longNum = curAcct.getString("longnumber");
		// The parent's longnumber is everything before the last underscore, e.g. 1001_01_02 gives
		// 1001_01. A longnumber with no underscore is top level and returns null.
		int index = longNum.lastIndexOf("_");
		if (index < 0) {
			return null;
		}
		String parentNumber = longNum.substring(0, longNum.lastIndexOf("_"));
		QFilter qaccttable = new QFilter("accounttable", "=", curAcct.get("accounttable.id"));
		QFilter qparentNumber = new QFilter("longnumber", "=", parentNumber);
		// Only a parent that is disabled (enable = 0), in the same table and matched for the org
		// by AccountUtils.getBaseDataFilter is looked up; the caller treats null as nothing
		// blocking.
		QFilter qenabled = new QFilter("enable", "=", "0");
		QFilter orgfilter = AccountUtils.getBaseDataFilter(orgId);
		return BusinessDataServiceHelper.loadSingle("bd_accountview", "id",
				new QFilter[] {qaccttable, qparentNumber, qenabled, orgfilter});
	}

}
