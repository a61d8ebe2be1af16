/*
 * Customises deletion of accounting accounts in two ways. Before validation it builds the set of
 * entity ids whose references to an account are ignored, and passes that set to the base delete
 * plugin as the comma-joined option variable ignorerefentityids. The set combines a fixed list,
 * the entities named by a parameter and, when another parameter is "check", entities found in the
 * metadata database; AccountviewDeleteValidator is then added. Inside the transaction, each
 * deleted account version that is not the initial version is handled further. The plugin finds the
 * earlier version of the same master in the same creating org and sets its end date to
 * AccountVersionUtil.getEndDate().
 */
package kd.fi.bd.opplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.ext.fi.accountref.AccountRef;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.form.plugin.bdctrl.BaseDataDeletePlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.accounttableref.AccountTableRefServiceParam;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BillParamUtil;

/**
 * 会计科目删除插件
 */
public class AccountViewDeletePlugin extends BaseDataDeletePlugin {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// 被引用校验时，忽略被引用的业务单据实体（以参数设置为准）
		String appendIds = BillParamUtil.getStringValue("P9H6JC5EVP1",
				"fi.bd.account.delete.ignorerefentityids", "gl_voucher");
		// The parameter value, default gl_voucher, is split on commas and merged into the built-in
		// set, so a name given both ways appears only once in the joined string.
		Set<String> ignorerefSet = getIgnoreref();
		Collections.addAll(ignorerefSet, appendIds.split(","));
		appendIds = String.join(",", ignorerefSet);
		// The value is stored before super.onAddValidators runs, so it is already in place when
		// the base class adds its validators.
		getOption().setVariableValue("ignorerefentityids", appendIds);
		super.onAddValidators(e);

		// 删除会计科目时候，校验会计科目是否被引用
		e.getValidators().add(new AccountviewDeleteValidator());
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// These fields are requested so they are loaded onto the operation entities; startdate and
		// accounttable are read in beginOperationTransaction.
		e.getFieldKeys().add("accounttable");
		e.getFieldKeys().add("longnumber");
		e.getFieldKeys().add("level");
		e.getFieldKeys().add("startdate");
		e.getFieldKeys().add("enddate");
		e.getFieldKeys().add("ctrlstrategy");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// Maps creating org, then master id, to the start date of the version being deleted.
		Map<Long, Map<Long, Date>> orgMasteridMap = new HashMap<>();
		// Maps creating org, then account table, then master id, to the id of the version being
		// deleted.
		Map<Long, Map<Long, Map<Long, Long>>> orgTableAcctMasterIdIdMap = new HashMap<>();
		for (DynamicObject account : e.getDataEntities()) {
			// 只处理生效日期不是初始开始日期的会计科目
			Date startDate = account.getDate("startdate");
			// Versions whose start date equals AccountVersionUtil.getInitBeginDate() are skipped,
			// so only later versions are collected.
			if (0 != AccountVersionUtil.compareDate(startDate, AccountVersionUtil.getInitBeginDate())) {
				DynamicObject createOrg = account.getDynamicObject("createorg");
				long createOrgId = createOrg.getLong("id");
				long masterId = account.getLong("masterid");
				// 收集会计科目主版本ID（用于更新对应的前VID科目的结束日期）
				Map<Long, Date> masterIdMap =
						orgMasteridMap.computeIfAbsent(createOrgId, k -> new HashMap<Long, Date>());
				// If two deleted versions in one batch share an org and a master id, the one met
				// later in iteration overwrites the start date.
				masterIdMap.put(masterId, startDate);

				// 收集会计科目masterid到ID的映射（用于设置科目关联版本关系）
				Map<Long, Map<Long, Long>> tableAcctMap =
						orgTableAcctMasterIdIdMap.computeIfAbsent(createOrgId, k -> new HashMap<Long, Map<Long, Long>>());
				long tableId = account.getLong("accounttable_id");
				Map<Long, Long> acctIds = tableAcctMap.computeIfAbsent(tableId, k -> new HashMap<Long, Long>());
				acctIds.put(masterId, account.getLong("id"));
			}
		}
		// 收集要更新的前vid会计科目，ID:当前VID，MasterID
		Map<String, AccountTableRefServiceParam> paramMap = new HashMap<>();
		// Each org needs one load, which returns every version in that org that shares a collected
		// master id.
		for (Map.Entry<Long, Map<Long, Date>> entry : orgMasteridMap.entrySet()) {
			long orgId = entry.getKey();
			QFilter qorg = new QFilter("createorg", "=", orgId);
			Map<Long, Date> masterIdMap = entry.getValue();
			if (!masterIdMap.isEmpty()) {
				Map<Long, Map<Long, Long>> tableAcctMap = orgTableAcctMasterIdIdMap.get(orgId);
				QFilter qmasterid = new QFilter("masterid", "in", masterIdMap.keySet());
				DynamicObject[] accts = BusinessDataServiceHelper.load("bd_accountview",
						"id,masterid,enddate,accounttable",
						new QFilter[] {qorg, qmasterid});
				List<DynamicObject> needUpdateAccts = new ArrayList<>(accts.length);
				for (DynamicObject acct : accts) {
					Date endDate = acct.getDate("enddate");
					long masterId = acct.getLong("masterid");
					// A version whose end date equals the deleted version's start date is taken as
					// its predecessor. For example, if the deleted version starts on day D and an
					// older version of the same master ends on D, the older one matches and gets
					// the open end date.
					if (endDate.equals(masterIdMap.get(masterId))) {
						acct.set("enddate", AccountVersionUtil.getEndDate());
						needUpdateAccts.add(acct);
						// 设置科目关联版本关系
						long tableId = acct.getLong("accounttable_id");
						// Params are grouped by org, table and the predecessor's end date. Every
						// match sharing those three values adds to one AccountTableRef, which
						// pairs the predecessor id with the deleted version id of the same master.
						String key = AccountVersionUtil.getRefServiceKey(orgId, tableId, endDate);
						AccountTableRefServiceParam param = paramMap.computeIfAbsent(key,
								k -> new AccountTableRefServiceParam(orgId, tableId, endDate,
										new AccountTableRef(tableId, tableId, new AccountRef())));
						Map<Long, Long> acctIds = tableAcctMap.get(tableId);
						// The table id comes from the loaded predecessor; if no deleted version
						// was collected for that table, no pair is added.
						if (acctIds != null) {
							param.getAccountTableRef().getAccountRef().addAccountRef(acct.getLong("id"),
									acctIds.get(masterId), new HashMap<>());
						}
					}
				}
				// 更新结束日期
				if (!needUpdateAccts.isEmpty()) {
					// The save runs once per org, inside the operation transaction, after all
					// matches for that org are collected.
					SaveServiceHelper.save(needUpdateAccts.toArray(new DynamicObject[0]));
				}
			}
		}

	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);

	}

	/**
	 * 删除会计科目做被引用校验时需要忽略的业务实体：内置的实体，以及参数为check时，
	 * 非FI云中引用会计科目的实体和与这些实体同表的引用实体
	 */
	private Set<String> getIgnoreref() {
		// The fixed list below is always returned; the metadata queries only add to it.
		Set<String> ignorerefSet = new HashSet<>(20);
		// 总账
		ignorerefSet.add("gl_voucher");
		ignorerefSet.add("gl_voucher_ajust");
		ignorerefSet.add("gl_voucher_cashflowedit");
		ignorerefSet.add("gl_voucher_ref");
		ignorerefSet.add("gl_balance");
		ignorerefSet.add("gl_balance_log");
		ignorerefSet.add("gl_initbalance");
		ignorerefSet.add("gl_initacccurrent");
		ignorerefSet.add("gl_acnotice");
		ignorerefSet.add("gl_acccurrent");
		ignorerefSet.add("gl_presetcashflowitem");
		// 供应链
		ignorerefSet.add("ai_bizvoucher");
		ignorerefSet.add("pa_aiprofile");
		ignorerefSet.add("pa_aiprofilewt");
		// 累计发生额表
		ignorerefSet.add("gl_acctbalance");

		String ignorerefentitycheck = BillParamUtil.getStringValue("P9H6JC5EVP1",
				"fi.bd.account.delete.ignorerefentitycheck", "check");
		// Any parameter value other than check, which is also the default, turns off the metadata
		// lookups.
		if (!ignorerefentitycheck.equals("check")) {
			return ignorerefSet;
		}

		// The first query finds entity types that reference bd_accountview through a non-blank
		// table name and whose forms belong to apps in a business cloud not numbered FI.
		SqlBuilder allOutFiEntityIdSql = new SqlBuilder();
		allOutFiEntityIdSql.append("select distinct re.fobjecttypeid");
		allOutFiEntityIdSql.append("from t_meta_objecttyperef as re");
		allOutFiEntityIdSql.append("inner join T_META_BIZUNITRELFORM as bf on bf.fformid =re.fentityid");
		allOutFiEntityIdSql.append("inner join t_meta_bizapp as bizapp on bizapp.fid=bf.fbizappid");
		allOutFiEntityIdSql.append("inner join t_meta_bizcloud as bizcloud on bizapp.fbizcloudid=bizcloud.fid");
		allOutFiEntityIdSql.append("WHERE re.frefobjecttypeid='bd_accountview'");
		allOutFiEntityIdSql.append("and bizcloud.fnumber != 'FI'");
		allOutFiEntityIdSql.append("and re.ftablename != ''");
		allOutFiEntityIdSql.append("and re.ftablename != ' '");
		try (DataSet dataSet = DB.queryDataSet("AccountViewDeletePlugin", DBRoute.of("sys.meta"), allOutFiEntityIdSql)) {
			for (Row row : dataSet) {
				ignorerefSet.add(row.getString("fobjecttypeid"));
			}
		}

		// The second query finds the table names stored in t_meta_entityinfo for every id gathered
		// so far, the built-in ones included.
		Set<String> ignorerefTablename = new HashSet<>(20);
		SqlBuilder findTableName = new SqlBuilder();
		findTableName.appendIn("select distinct ftablename from t_meta_entityinfo where fid",
				new ArrayList<Object>(ignorerefSet));
		try (DataSet tableNameDataSet =
				DB.queryDataSet("AccountViewDeletePlugin", DBRoute.of("sys.meta"), findTableName)) {
			for (Row row : tableNameDataSet) {
				ignorerefTablename.add(row.getString("ftablename"));
			}
		}

		// The third query runs only when some table name was found. Every entity that references
		// bd_accountview through one of those tables is ignored too, so entities that share
		// storage with an ignored entity are also ignored.
		if (ignorerefTablename.size() > 0) {
			SqlBuilder sb = new SqlBuilder();
			sb.append("select distinct fobjecttypeid");
			sb.append("from t_meta_objecttyperef");
			sb.append("WHERE frefobjecttypeid ='bd_accountview' ");
			sb.appendIn("and ftablename", new ArrayList<Object>(ignorerefTablename));
			try (DataSet typeDataSet =
					DB.queryDataSet("AccountViewDeletePlugin", DBRoute.of("sys.meta"), sb)) {
				for (Row row : typeDataSet) {
					ignorerefSet.add(row.getString("fobjecttypeid"));
				}
			}
		}

		return ignorerefSet;
	}

}
