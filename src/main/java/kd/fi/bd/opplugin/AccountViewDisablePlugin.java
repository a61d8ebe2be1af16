/*
 * Disables an accounting account together with related accounts and writes the changes directly.
 * For each selected account it gathers the account and every account beneath it (by longnumber)
 * in the same account table, within its creating org and that org's subordinates. It
 * also gathers accounts with the same table, level and number in the org given by the option
 * variable createOrg. The ids are deduplicated, and each record is set disabled and stamped with
 * the current time and user. All records are then written in one BusinessDataWriter update.
 */
package kd.fi.bd.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.form.plugin.bdctrl.BaseDataDisableValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.util.ContextUtil;

/**
 * 禁用会计科目插件
 */
public class AccountViewDisablePlugin extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("isleaf");
		e.getFieldKeys().add("disabler");
		e.getFieldKeys().add("disabledate");
		e.getFieldKeys().add("createorg");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// 添加禁用校验器。
		final BaseDataDisableValidator validator = new BaseDataDisableValidator();
		// The base-data disable validator is keyed by the name of the entity this operation runs
		// on.
		validator.setEntityKey(billEntityType.getName());
		e.addValidator(validator);
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);

		List<Object> accountList = new ArrayList<>();
		for (DynamicObject object : e.getDataEntities()) {
			Long accountId = object.getLong("id");
			// The account is reloaded from cache by id. The createorg_id, longnumber,
			// accounttable, level and number values used below come from this copy, not from the
			// operation entity.
			DynamicObject accountObj = BusinessDataServiceHelper.loadSingleFromCache(accountId, "bd_accountview");
			Long createOrgId = accountObj.getLong("createorg_id");
			accountList.addAll(getAllSubAccts(accountObj, createOrgId));
			accountList.addAll(getAccountByMasterId(accountObj));
		}

		// Ids found for several selected accounts are kept once; for example, a parent and its
		// child selected together yield the child's id only once.
		HashSet<Object> accountIds = accountList.stream().collect(Collectors.toCollection(HashSet::new));
		disabledSubAccount(accountIds);
	}

	private List<Object> getAllSubAccts(DynamicObject curAcct, long curOrgId) {
		List<Long> paramOrg = new ArrayList<>();
		paramOrg.add(curOrgId);
		List<Long> orgIds = OrgUnitServiceHelper.getAllSubordinateOrgs("10", paramOrg, true);
		// The account itself and every account beneath it, e.g. 1001 matches 1001 and 1001_01,
		// not 10011.
		QFilter qnumber = new QFilter("longnumber", "=", curAcct.get("longnumber"))
				.or(QFilter.like("longnumber", curAcct.get("longnumber") + "\\_%"));
		QFilter qaccttable = new QFilter("accounttable", "=", curAcct.get("accounttable.id"));
		QFilter qorg = new QFilter("createorg", "in", orgIds);
		return QueryServiceHelper.queryPrimaryKeys("bd_accountview",
				new QFilter[]{qorg, qaccttable, qnumber}, null, -1);
	}

	private List<Object> getAccountByMasterId(DynamicObject accountObj) {
		QFilter qaccttable = new QFilter("accounttable", "=", accountObj.getLong("accounttable_id"));
		QFilter qlevel = new QFilter("level", "=", accountObj.getLong("level"));
		QFilter qnumber = new QFilter("number", "=", accountObj.getString("number"));
		// Without a createOrg variable the default "0" is parsed, so the filter asks for org id 0;
		// a non-numeric value makes Long.valueOf throw.
		String useorg = getOption().getVariableValue("createOrg", "0");
		QFilter qcreateorg = new QFilter("createorg_id", "=", Long.valueOf(useorg));
		return QueryServiceHelper.queryPrimaryKeys("bd_accountview",
				new QFilter[]{qaccttable, qlevel, qnumber, qcreateorg}, null, -1);
	}

	private void disabledSubAccount(HashSet<Object> objectHashSet) {
		// The collected keys are copied into a Long array, so every key must be a Long.
		DynamicObject[] accList = BusinessDataServiceHelper.load(objectHashSet.toArray(new Long[0]),
				EntityMetadataCache.getDataEntityType("bd_accountview"));
		List<DynamicObject> recordList = new ArrayList<>(accList.length);
		for (DynamicObject entity : accList) {
			// Disable date and user are set on every record, including the selected ones, before
			// the single update.
			entity.set("enable", "0");
			entity.set("disabledate", new Date());
			entity.set("disabler", ContextUtil.getUserId());
			recordList.add(entity);
		}

		BusinessDataWriter.update(EntityMetadataCache.getDataEntityType("bd_accountview"),
				recordList.toArray(new DynamicObject[0]));
		operationResult.setSuccess(true);
	}
}
