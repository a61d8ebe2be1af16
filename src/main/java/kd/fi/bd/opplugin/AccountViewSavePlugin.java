/*
 * Handles saving account view (bd_accountview) records, including versioning and per-organization
 * customized copies of an account. Before the framework's own save, each valid entity is
 * inspected. Existing records saved in versioning mode, or saved by an organization other than the
 * creator, get version or customized rows built in their own transaction and are then removed from
 * the normal save. Those removals also cover other organizations' edits, which are rejected in
 * view-save mode. Entities that are left get their full name, long number and hidden flags
 * recomputed at transaction start, and a new account whose parent is a leaf triggers versioning of
 * that parent. State is shared through AccountOpContext.getContext(): saveCustAndVersAccounts
 * writes its queued records and use and exclusion relations, then afterHandleVersionedNoTx
 * registers the reference-update service, and the organizations whose caches were cleared drive
 * the use-range refresh after the operation.
 */
package kd.fi.bd.opplugin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.bdctrl.BaseDataSavePlugin;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.accounttableref.AccountTableRefServiceParam;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.AccountVersionOpVars;
import kd.fi.bd.util.AccountVersionPersonalizeUtil;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BatchProcessUtil;
import kd.fi.bd.util.BizHappenUtils;
import kd.fi.bd.util.DebugTrace;

public class AccountViewSavePlugin extends BaseDataSavePlugin {

	private static final Log log = LogFactory.getLog(AccountViewSavePlugin.class);

	/**
	 * Returns null for every input, so this plugin adds no field-rule message of its own.
	 */
	protected String checkFieldRule(ExtendedDataEntity dataEntity, DynamicObject obj, DynamicObject objFromDb) {
		return null;
	}

	/**
	 * Records the error twice: in the operation result shown to the user and in the operate option
	 * through AccountVersionOpVars, keyed by entity, so code that reads the option can tell which
	 * entity failed.
	 */
	private void addOperateErrorInfo(ExtendedDataEntity dataEntity, String msg) {
		OperateErrorInfo info = new OperateErrorInfo();
		info.setLevel(ErrorLevel.Error);
		info.setMessage(msg);
		this.operationResult.addErrorInfo(info);
		AccountVersionOpVars.addMessageToOption(this.getOption(), dataEntity, msg);
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		// Only a single-entity save is logged, so batch saves do not dump every record; the
		// validator below is added whatever the count.
		if (dataEntities.length == 1) { // 单据新增、编辑、复制保存
			log.info(dataEntities[0].toString());
		}
		e.getValidators().add(new AccountViewSaveValidator());
	}

	/**
	 * Walks the valid entities and takes over the save of those it handles. Each one it versions,
	 * customizes or rejects is removed through the iterator, so the framework's normal save never
	 * writes it a second time.
	 */
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		// A validate-only run is cancelled here before any entity is looked at, so validators
		// still report but no data changes.
		if (AccountVersionOpVars.isOnlyValidatorWork(this.getOption())) {
			e.setCancel(true);
			e.setCancelMessage(ResManager.loadKDString("本次执行仅执行校验，不执行数据操作。", "AccountViewSavePlugin_4",
					"fi-bd-opplugin", new Object[] {}));
			return;
		}
		AccountOpContext ctx = AccountOpContext.getContext();
		List<ExtendedDataEntity> objs = e.getValidExtDataEntities();
		Iterator<ExtendedDataEntity> iter = objs.iterator();
		boolean isVersioning = AccountVersionOpVars.isVersioning(this.getOption());
		while (iter.hasNext()) {
			ExtendedDataEntity entity = iter.next();
			DynamicObject account = entity.getDataEntity();
			long createOrgId = getCreateOrgId(account);
			long useOrgId = getUseOrgId(account);
			// Personalization on outer organizations is tried only in versioning mode, for a
			// non-shared control strategy, and when the account's use organization is also its
			// creator.
			if (isVersioning && !AccountVersionUtil.isShareCtrlStrategy(account) && createOrgId == useOrgId) {
				long acct = 0;
				// 版本化新增末级科目时取父级科目
				if (AccountVersionUtil.isVersionAddLeaf(isVersioning, account)
						|| AccountVersionOpVars.isVersionAddLeaf(this.getOption())) {
					acct = ((DynamicObject) account.get("parent")).getLong("id");
				} else {
					acct = account.getLong("id");
				}
				Optional<String> failedMsg = AccountVersionPersonalizeUtil.autoPersonalizedAccountOnOuterOrg(acct);
				// A present message means personalization failed; the entity gets an error and
				// leaves the list, so none of the later steps touch it.
				if (failedMsg.isPresent()) {
					addOperateErrorInfo(entity, failedMsg.get());
					iter.remove();
					continue;
				}
				ctx.setContext(ctx);
			}
			// 获取父级科目的管控策略，在科目新建和修改保存时，存入bd_accountview
			// 数据校验放在AccountViewSaveValidator中，此处不核对当前录入的父级科目和页面上的父级科目是否一致
			DynamicObject parentAcct = (DynamicObject) account.get("parent");
			// The parent's control strategy replaces the account's own, so a child always carries
			// its parent's strategy into the stored row.
			if (null != parentAcct) {
				// 管控策略取父级科目的
				account.set("ctrlstrategy", parentAcct.get("ctrlstrategy"));
			}
			// The key is read before any versioning work, so the success entry added later uses
			// the key the entity arrived with.
			Object oldPk = account.getPkValue();
			boolean fromDataBase = account.getDataEntityState().getFromDatabase();
			if (fromDataBase && AccountVersionOpVars.isVersioning(this.getOption())) {

				// requiresNew gives the version work its own transaction; any exception marks it
				// for rollback and is rethrown, so half-built versions are undone while the error
				// still reaches the framework.
				try (TXHandle txHandle = TX.requiresNew()) {
					try {
						// Stored copy of this record, looked up by primary key in the context; the
						// name-change and version decisions below compare against it.
						DynamicObject dbObj = ctx.getDbDyos().get(account.getPkValue());
						String ctrlstrategy = dbObj.getString("ctrlstrategy");
						if (ctrlstrategy.equals("5")) {
						}
						boolean isNameChanged = AccountVersionUtil.isNameChanged(account, dbObj);
						Map<String, Boolean> changetypeMap = new HashMap<>(3);
						changetypeMap.put("isNameChanged", isNameChanged);
						// 修改名称字段，同步修改全名字段和末级科目的全名
						// 该逻辑将名称字段的变化更到末级科目，因此控制仅名称字段变化时才执行
						// ,且要放在本期生效的数据体之前
						if (isNameChanged) {
							// Sub-account customizations with rebuilt full names are queued first,
							// so they are saved in the same flush as this account's version.
							handleChangedVersion(changetypeMap, account, useOrgId);
						}
						// Formatting and re-parsing the start date drops its time of day, so a
						// value with hours set becomes midnight of the same day before it is used
						// as the version start.
						SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
						Date startDate = null;
						try {
							startDate = dt.parse(dt.format(account.getDate("startdate")));
						} catch (ParseException ex) {
							throw new KDBizException(
									ResManager.loadKDString("日期解析异常", "AccountRefUtils_105", "fi-bd-opplugin"));
						}
						// 当前保存的是相同期间的替换单据，无需创建新的版本
						DynamicObject acctInDB = BusinessDataServiceHelper.loadSingle(account.get("id"), "bd_accountview",
								"startdate,isleaf");
						boolean isExistBiz;
						// A differing start date means a new period: business is assumed when the
						// stored version is versionalized and a leaf, otherwise it is checked by
						// master id on the use organization's domain. An equal date replaces the
						// same-period version, so no business is assumed.
						if (!(account.getDate("startdate").compareTo(acctInDB.getDate("startdate")) == 0)) {
							// 通过当前版本判断是否存在业务发生的情况
							isExistBiz = AccountVersionUtil.isAccountVersionalized(acctInDB)
									&& acctInDB.getBoolean("isleaf");
							if (!isExistBiz) {
								// 通过主版本号加组织判断是否存在业务发生的情况
								isExistBiz = BizHappenUtils.existsOnOrgDomain(account.getLong("masterid"), useOrgId,
										null);
							}
						} else {
							isExistBiz = false;
							if (DebugTrace.enable()) {
								log.info("account is same period version curDate:{}", account.get("startdate"));
							}
						}
						boolean isVersionAddLeaf = AccountVersionOpVars.isVersionAddLeaf(this.getOption());
						DynamicObject afterAccount;
						// 存在业务发生或新增末级科目时，创建版本记录
						if (isExistBiz || isVersionAddLeaf) {
							ctx.getCustAccount(dbObj, useOrgId, startDate, isExistBiz, null);
							afterAccount = ctx.getVersAccount(account, useOrgId, startDate, account.getLong("id"));
						} else {
							// 不存在业务发生的情况,暂存个性化科目并准备服务参数
							afterAccount = ctx.getCustAccount(account, useOrgId, startDate, isExistBiz, dbObj);
							ctx.prepareServiceParam(useOrgId, account.getLong("accounttable_id"),
									afterAccount.getDate("startdate"), afterAccount.getLong("id"),
									account.getLong("id"));
						}

						// With a parent, each non-empty language of the full name becomes the
						// parent's full name, "_", then the name; for example a parent full name
						// "Assets" and name "Cash" give "Assets_Cash". Without a parent, the full
						// name takes the name per language.
						if (isNameChanged) {
							// 更新名称时连带父级的全名
							ILocaleString name = afterAccount.getLocaleString("name");
							ILocaleString fullname = afterAccount.getLocaleString("fullname");
							if (name != null) {
								DynamicObject parent = afterAccount.getDynamicObject("parent");
								if (parent != null) {
									ILocaleString pcurrentFullName = parent.getLocaleString("fullname");
									for (Map.Entry<String, String> nameEntry : fullname.entrySet()) {
										String key = nameEntry.getKey();
										String value = nameEntry.getValue();
										if (StringUtils.isEmpty(value)) {
											continue;
										}
										fullname.put(key,
												StringUtils.join(
														new Object[] { pcurrentFullName.get(key), name.get(key) }, "_"));
									}
								} else {
									for (Map.Entry<String, String> nameEntry : fullname.entrySet()) {
										String key = nameEntry.getKey();
										fullname.put(key, name.get(key));
									}
								}
							}
							// 名称变化生成新版本时同步更新全名
							afterAccount.set("fullname", fullname);
						}
						// 针对修改后状态存为可用的数据同步更新末级科目的全名

						saveCustAndVersAccounts(ctx);
						afterHandleVersionedNoTx(ctx.getRefServiceParam());
						ctx.getRefServiceParam().clear();
						AccountVersionUtil.clearBaseDataCache(false, Collections.singleton(useOrgId));
						getOption().setVariableValue("dataId", String.valueOf(account.getPkValue()));
						// The entity is taken out of the normal save but reported as a success,
						// with a cancel message naming the version record, so the caller sees the
						// save as done.
						iter.remove();
						getOperationResult().addSuccessPkId(oldPk);
						e.setCancelMessage(ResManager.loadKDString("创建版本化记录", "AccountViewSavePlugin_1",
								"fi-bd-opplugin", new Object[] {}));
					} catch (Exception e1) {
						txHandle.markRollback();
						throw e1;
					}
				}
			} else if (useOrgId != createOrgId && fromDataBase && AccountVersionOpVars.isViewSave(this.getOption())) {
				// 修补，不能通过创建科目时新增的属性字段来区分是视图操作，反审核时，框架对数据会做一次更新
				addOperateErrorInfo(entity,
						ResManager.loadKDString("不能修改非本组织创建的数据。", "AccountViewSavePlugin_2", "bos-form-business"));
				iter.remove();
			} else if (useOrgId != createOrgId && fromDataBase) {
				// Same transaction handling as the versioning branch, but the customized copy has
				// no start date and no stored reference record, and the service parameters are
				// always prepared.
				try (TXHandle txHandle = TX.requiresNew()) {
					try {
						DynamicObject customizedAcc = ctx.getCustAccount(account, useOrgId, null, false, null);
						ctx.prepareServiceParam(useOrgId, account.getLong("accounttable_id"),
								customizedAcc.getDate("startdate"), customizedAcc.getLong("id"),
								account.getLong("id"));
						saveCustAndVersAccounts(ctx);
						afterHandleVersionedNoTx(ctx.getRefServiceParam());
						ctx.getRefServiceParam().clear();
						AccountVersionUtil.clearBaseDataCache(false, Collections.singleton(useOrgId));
						getOption().setVariableValue("dataId", String.valueOf(account.getPkValue()));
						iter.remove();
						getOperationResult().addSuccessPkId(oldPk);
						e.setCancelMessage(ResManager.loadKDString("使用组织与创建组织不一致，创建个性化记录。", "AccountViewSavePlugin_3",
								"fi-bd-opplugin", new Object[] {}));
					} catch (Exception e1) {
						txHandle.markRollback();
						throw e1;
					}
				}
			}
		}
	}

	/**
	 * useorg may hold either a loaded object or a bare Long id. Any other content leaves 0, and
	 * only then is the option variable useOrgID used; it is parsed as a long.
	 */
	private long getUseOrgId(DynamicObject obj) {
		long useOrgId = 0;
		// useorg可能不是DynamicObject类型
		if (obj.get("useorg") instanceof DynamicObject) {
			DynamicObject useorg = (DynamicObject) obj.get("useorg");
			useOrgId = (long) useorg.getPkValue();
		} else if (obj.get("useorg") instanceof Long) {
			useOrgId = (long) obj.get("useorg");
		}
		if (useOrgId == 0 && this.getOption().getVariables().containsKey("useOrgID")) {
			String useOrgID = this.getOption().getVariableValue("useOrgID", "0");
			useOrgId = Long.parseLong(useOrgID);
		}
		return useOrgId;
	}

	/**
	 * Same type handling as getUseOrgId but with no option fallback, so an unrecognized createorg
	 * yields 0.
	 */
	private long getCreateOrgId(DynamicObject obj) {
		// createorg可能不是DynamicObject类型
		long createOrgId = 0;
		if (obj.get("createorg") instanceof DynamicObject) {
			DynamicObject createorg = (DynamicObject) obj.get("createorg");
			createOrgId = (long) createorg.getPkValue();
		} else if (obj.get("createorg") instanceof Long) {
			createOrgId = (long) obj.get("createorg");
		}
		return createOrgId;
	}

	/*
	 * 当末级科目根据变化后的科目上下级信息，判断创建版本化记录
	 */
	private void handleChangedVersion(Map<String, Boolean> changeTypeMap, DynamicObject obj, long useOrgId) {
		// 修改名称字段，同步修改全名字段和末级科目的全名
		SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
		Date startDate = null;
		try {
			startDate = dt.parse(dt.format(obj.getDate("startdate")));
		} catch (ParseException ex) {
			throw new KDBizException(ResManager.loadKDString("日期解析异常", "AccountRefUtils_105", "fi-bd-opplugin"));
		}
		QFilter qtable = new QFilter("accounttable", "=", obj.get("accounttable_id"));
		// The escaped underscore makes LIKE match a literal "_" after the parent's long number, so
		// "1001" matches "1001_01" and "1001_01_02" but not "10010"; the level filter also
		// excludes the account itself.
		QFilter qlongnumber = new QFilter("longnumber", "like", obj.getString("longnumber") + "\\_%")
				.and(new QFilter("level", ">", obj.get("level")));
		QFilter qdate = new QFilter("enddate", "=", AccountVersionUtil.getEndDate());
		QFilter qcurIds = AccountUtils.getBaseDataFilter(useOrgId);
		List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bd_accountview", new QFilter[] { qcurIds, qtable,
				qlongnumber, qdate }, null, -1);
		// 获取子级科目
		DynamicObject[] dyos = BusinessDataServiceHelper.load(ids.toArray(),
				EntityMetadataCache.getDataEntityType("bd_accountview"));
		// Keying by id drops duplicate rows before grouping.
		Map<Object, DynamicObject> cursubAcctsMap = new HashMap<>(dyos.length);
		for (DynamicObject dyo : dyos) {
			cursubAcctsMap.put(dyo.get("id"), dyo);
		}
		// 分级别排序
		Map<Integer, List<DynamicObject>> levelAscSubAcctsMap = new HashMap<>(5);
		List<Integer> sortLevelLists = new ArrayList<>(5);
		for (Map.Entry<Object, DynamicObject> cursubAcctsEntry : cursubAcctsMap.entrySet()) {
			DynamicObject entryVal = cursubAcctsEntry.getValue();
			int vallevel = entryVal.getInt("level");
			if (!sortLevelLists.contains(vallevel)) {
				sortLevelLists.add(vallevel);
			}
			List<DynamicObject> levelAcctLists = levelAscSubAcctsMap.computeIfAbsent(vallevel, k -> new ArrayList<>());
			levelAcctLists.add(entryVal);
		}
		Collections.sort(sortLevelLists);

		DynamicObject customizedAcc;
		AccountOpContext ctx = AccountOpContext.getContext();
		// 按级次升序取子级，根据子级与上级关联关系生成个性化记录
		Map<String, ILocaleString> numFullnameMap = new HashMap<>();
		// Seeded with the edited account's full name as it stands when this runs, so first-level
		// children can look their parent up by number.
		numFullnameMap.put(obj.getString("number"), obj.getLocaleString("fullname"));
		for (Integer level : sortLevelLists) {
			for (DynamicObject subAcct : levelAscSubAcctsMap.get(level)) {
				customizedAcc = ctx.getCustAccount(subAcct, useOrgId, startDate, false, subAcct);
				ILocaleString parentFullName = numFullnameMap.get(subAcct.getDynamicObject("parent").getString("number"));
				Map<String, Object> fieldValueMap = new HashMap<>(1);
				// A new full name is built only when the parent's is known. Languages where the
				// sub account's name is empty are left out; for example parent "A_B" and name "C"
				// give "A_B_C". The result is stored under the child's number so grandchildren
				// chain from it.
				if (changeTypeMap.get("isNameChanged") && (parentFullName != null)) {
					ILocaleString newFullName = new LocaleString();
					ILocaleString currentName = subAcct.getLocaleString("name");
					parentFullName.forEach((k, v) -> {
						String curfull = currentName.get(k);
						StringBuilder resetFulName = new StringBuilder();
						if (!StringUtils.isEmpty(curfull)) {
							resetFulName.append(parentFullName.get(k)).append('_').append(curfull);
							newFullName.put(k, resetFulName.toString());
						}

					});
					fieldValueMap.put("fullname", newFullName);
					numFullnameMap.put(subAcct.getString("number"), newFullName);
				}
				// 可能存在其它变量字段，在该循环中配置
				for (Map.Entry<String, Object> fieldValEntry : fieldValueMap.entrySet()) {
					customizedAcc.set(fieldValEntry.getKey(), fieldValEntry.getValue());
				}
			}
		}

		// 排除下级组织中已自建同编码科目的组织
		Set<Long> subOrgIds = BDUtil.listAllChildOrgs(useOrgId, false);
		QFilter qnumber = new QFilter("number", "=", obj.getString("number"));
		Set<Long> excOrgIds = new HashSet<>();
		try (DataSet dataset = BatchProcessUtil.batchQueryDataSet(subOrgIds,
				batchOrgs -> QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview",
						"createorg", new QFilter[] { qtable, qnumber, qdate, new QFilter("createorg", "in", batchOrgs) },
						null))) {
			while (dataset.hasNext()) {
				excOrgIds.add(dataset.next().getLong("createorg"));
			}
		}
		subOrgIds.removeAll(excOrgIds);
		// Ordered by level so that, as in the first pass, a parent's rebuilt full name is in
		// numFullnameMap before its children are reached.
		DynamicObject[] subAccts = BusinessDataServiceHelper.load("bd_accountview",
				"parent,number,name,fullname",
				new QFilter[] { qtable, new QFilter("createorg", "in", subOrgIds), qlongnumber, qdate }, "level");

		for (DynamicObject subAcct : subAccts) {
			ILocaleString parentFullName = numFullnameMap.get(subAcct.getDynamicObject("parent").getString("number"));
			Map<String, Object> fieldValueMap = new HashMap<>(1);

			if (changeTypeMap.get("isNameChanged") && (parentFullName != null)) {
				ILocaleString newFullName = new LocaleString();
				ILocaleString currentName = subAcct.getLocaleString("name");
				parentFullName.forEach((k, v) -> {
					String curfull = currentName.get(k);
					StringBuilder resetFulName = new StringBuilder();
					if (!StringUtils.isEmpty(curfull)) {
						resetFulName.append(parentFullName.get(k)).append('_').append(curfull);
						newFullName.put(k, resetFulName.toString());
					}
				});
				fieldValueMap.put("fullname", newFullName);
				numFullnameMap.put(subAcct.getString("number"), newFullName);
			}

			// 可能存在其它变量字段，在该循环中配置
			for (Map.Entry<String, Object> fieldValEntry : fieldValueMap.entrySet()) {
				subAcct.set(fieldValEntry.getKey(), fieldValEntry.getValue());
			}
			// Every loaded sub account is queued for saving, even one whose full name did not
			// change.
			ctx.getUpdFullNameAccounts().add(subAcct);
		}
	}

	/**
	 * Runs inside the operation transaction, only for entities that
	 * beforeExecuteOperationTransaction left in the list. A first pass fixes names, sub-account
	 * full names and hidden fields; a second pass handles newly added accounts.
	 */
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		AccountOpContext ctx = AccountOpContext.getContext();
		for (DynamicObject account : e.getDataEntities()) {
			// Full name and long number are recomputed before the name-change check, so sub
			// accounts below read this account's new full name.
			resetLongStr(account);
			// 名称修改后,更新名称后，同步修改全名字段，且应该在名称字段修改前，因此在beforexxx不好做。
			if (account.getDataEntityState().getFromDatabase()) {
				// The sub accounts are loaded ordered by level and the edited account is put in
				// the id map. Because the map holds the same objects that get updated, each child
				// reads its parent's already rebuilt full name. An empty name in a language falls
				// back to the name's default item, and the rows are saved straight away.
				boolean isNameChanged = AccountVersionUtil.isNameChanged(account,
						ctx.getDbDyos().get(account.getPkValue()));
				if (isNameChanged) {
					DynamicObject[] subAccts = BusinessDataServiceHelper.load("bd_accountview",
							"id,parent.id,name,fullname",
							new QFilter("id", "in", AccountVersionUtil.getAllSubAccts(account.getPkValue()))
									.toArray(),
							"level");
					Map<Long, DynamicObject> idDyoMap = new HashMap<>(subAccts.length);
					idDyoMap.put(account.getLong("id"), account);
					for (DynamicObject subAcct : subAccts) {
						idDyoMap.put(subAcct.getLong("id"), subAcct);
					}
					for (DynamicObject subAcct : subAccts) {
						ILocaleString currentName = subAcct.getLocaleString("name");
						DynamicObject subAcctParent = idDyoMap.get(subAcct.getLong("parent.id"));
						ILocaleString parentFullName = subAcctParent.getLocaleString("fullname");
						ILocaleString currentFullName = new LocaleString();
						for (Map.Entry<String, String> nameEntry : parentFullName.entrySet()) {
							String key = nameEntry.getKey();
							String value = nameEntry.getValue();
							if (StringUtils.isEmpty(value)) {
								continue;
							}
							currentFullName.put(key, StringUtils.join(
									new Object[] { value,
											StringUtils.isEmpty(currentName.get(key)) ? currentName.getDefaultItem()
													: currentName.get(key) },
									"_"));
						}
						subAcct.set("fullname", currentFullName);
					}
					SaveServiceHelper.save(subAccts);
				}
			}
			// 设置核算项目及相关隐藏字段
			setHiddenProperty(account);
		}
		boolean isVersionAddLeaf = AccountVersionOpVars.isVersionAddLeaf(this.getOption());
		Map<Object, DynamicObject> parents = ctx.getParentAccounts();
		for (DynamicObject account : e.getDataEntities()) {
			// 新增保存
			if (!account.getDataEntityState().getFromDatabase()) {
				DynamicObject parent = (DynamicObject) account.get("parent");
				// When a leaf is added under a parent created by another organization, the
				// same-number current account visible to the new account's use organization is
				// looked up. If it differs from the chosen parent, it replaces the parent and is
				// cached in the context's parent map.
				if (isVersionAddLeaf && parent.getLong("createorg_id") != account.getLong("useorg_id")) {
					List<QFilter> filters = new ArrayList<>(10);
					filters.add(new QFilter("number", "=", parent.getString("number")));
					filters.add(new QFilter("enddate", "=", AccountVersionUtil.getEndDate()));
					Set<Long> parentIds = AccountUtils.queryAccountIds(account.getLong("useorg_id"),
							account.getLong("accounttable_id"), filters);
					if (!parentIds.isEmpty() && !parentIds.contains(parent.getLong("id"))) {
						parent = BusinessDataServiceHelper.loadSingle(parentIds.iterator().next(),
								"bd_accountview");
						if (parent != null) {
							parents.put(parent.get("id"), parent);
						}
					}
				}
				// A leaf parent gains a child, so the context's cached copy of it is versioned and
				// its number recorded. A non-leaf parent lends the new account its start date, and
				// an account with no parent starts at the initial begin date.
				if ((parent != null) && parent.getBoolean("isleaf")) {
					// 使用上下文中缓存的父级科目，上级为末级科目时需对其做版本化处理
					parent = parents.get(parent.get("id"));
					ctx.custVersAccount(parent, account.getLong("useorg_id"), account,
							account.getDate("startdate"), isVersionAddLeaf);
					ctx.getNewLeafParentNum().add(parent.getString("number"));
				} else if ((parent != null) && !parent.getBoolean("isleaf")) {
					account.set("startdate", parent.get("startdate"));
				} else if (parent == null) {
					account.set("startdate", AccountVersionUtil.getInitBeginDate());
				}
			}
		}
		// Writes whatever both passes queued in the context, then registers and clears the
		// reference-service parameters, in the same order as the per-entity branches.
		saveCustAndVersAccounts(ctx);
		afterHandleVersionedNoTx(ctx.getRefServiceParam());
		ctx.getRefServiceParam().clear();
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		AccountOpContext ctx = AccountOpContext.getContext();
		// Only when the system property asks for a rebuild: all base-data caches are cleared, then
		// use ranges are refreshed one organization per call, for the organizations recorded by
		// the last saveCustAndVersAccounts.
		if (AccountVersionUtil.isRebuildDataUseRangeSystemProperty()) {
			AccountVersionUtil.clearBaseDataCache(true, new HashSet<>());
			// 逐个组织刷新使用范围
			List<Long> clearCacheOrgs = new ArrayList<>(ctx.getClearCacheOrgs());
			List<Long> singletonList = new ArrayList<>(1);
			for (Long orgId : clearCacheOrgs) {
				singletonList.clear();
				singletonList.add(orgId);
				BaseDataServiceHelper.refreshBaseDataUseRange("bd_accountview", singletonList);
			}
		}
	}

	/**
	 * Saves the context's queued updates, full-name updates and customized or versioned accounts,
	 * in that order. It then builds use registrations and exclusions for each saved account and
	 * each customized account, applies them, refreshes use ranges and clears caches. The
	 * organizations whose caches were cleared are stored in the context for
	 * afterExecuteOperationTransaction.
	 */
	private void saveCustAndVersAccounts(AccountOpContext ctx) {
		List<DynamicObject> accounts = ctx.getCustVersAccounts();

		List<DynamicObject> updateAccounts = ctx.getUpdateAccounts();

		Set<Long> clearCacheOrgIds = new HashSet<>();
		List<Object[]> useRegs = new ArrayList<>(10);
		List<Object[]> excRegs = new ArrayList<>(10);
		if (!updateAccounts.isEmpty()) {
			SaveServiceHelper.save(updateAccounts.toArray(new DynamicObject[0]));
		}
		// 处理名称变化创建版本化时,更新末级科目的全名记录
		List<DynamicObject> updFullNameAccounts = ctx.getUpdFullNameAccounts();
		if (!updFullNameAccounts.isEmpty()) {
			SaveServiceHelper.save(updFullNameAccounts.toArray(new DynamicObject[0]));
		}

		boolean isAutoAssignChild = AccountVersionOpVars.isAutoAssignChildAfterVersioned(this.getOption());

		List<Object[]> shareUparams = new ArrayList<>();
		if (!accounts.isEmpty()) {
			SaveServiceHelper.save(accounts.toArray(new DynamicObject[0]));

			for (DynamicObject account : accounts) {
				long useOrgId = account.getLong("createorg_id");

				// The assignment is checked against the account this version replaced, when the
				// context maps one, and otherwise against the master id.
				Long checkAssignAcctId = ctx.getNewAcctOldAcctId().get(account.getLong("id"));
				if (checkAssignAcctId == null) {
					checkAssignAcctId = account.getLong("masterid");
				}
				// 共享管控的科目单独刷新使用范围
				Set<Long> childrenOrgIds = null;
				String ctrlStrategy = account.getString("ctrlstrategy");
				// These strategies collect the account, the reference id and all child
				// organizations into shareUparams, which is refreshed on its own below, and they
				// add no use registrations.
				if ("5".equals(ctrlStrategy) || "6".equals(ctrlStrategy)) {
					childrenOrgIds = BDUtil.listAllChildOrgs(useOrgId, true);
					shareUparams.add(new Object[] { account.getLong("id"), checkAssignAcctId, childrenOrgIds });
				} else {
					// With automatic assignment, child organizations are mapped to the accounts
					// assigned to them. If the creating organization itself has no entry, a
					// registration for it is added directly, and the map's keys become the
					// organizations whose caches are cleared.
					if (isAutoAssignChild) {
						// 根据创建组织下的使用组织判断分配组织
						Map<Long, Long> childOrgToAssignOrgMap = AccountVersionUtil.getAssignAcctUseOrgId(checkAssignAcctId, BDUtil.listAllChildOrgs(useOrgId, true));
						if (childOrgToAssignOrgMap.get(useOrgId) == null) {
							Object[] useRegParam = { useOrgId, account.getLong("id"), useOrgId, useOrgId,
									account.get("ctrlstrategy"), "0", 0 };
							ctx.getUseRegParams().add(useRegParam);
						}
						childrenOrgIds = childOrgToAssignOrgMap.keySet();
						List<Object[]> useRegParams = AccountVersionUtil.getUseregParams(null, childOrgToAssignOrgMap, account.getLong("id"), useOrgId, account.getString("ctrlstrategy"), false);
						ctx.getUseRegParams().addAll(useRegParams);
					} else {
						// 不自动分配下级时，仅注册科目自身
						childrenOrgIds = Collections.singleton(useOrgId);
						Map<Long, Long> childOrgToAssignOrgMap = Collections.singletonMap(useOrgId, account.getLong("id"));
						List<Object[]> useRegParams = AccountVersionUtil.getUseregParams(null, childOrgToAssignOrgMap, account.getLong("id"), useOrgId, account.getString("ctrlstrategy"), true);
						ctx.getUseRegParams().addAll(useRegParams);
					}
				}
				clearCacheOrgIds.add(useOrgId);
				// For an account that replaced an older one, reference-service parameters are
				// prepared only for child organizations where the older account has business.
				if (Objects.nonNull(childrenOrgIds)) {
					clearCacheOrgIds.addAll(childrenOrgIds);
					Long oldId = ctx.getNewAcctOldAcctId().get(account.getLong("id"));
					if (oldId != null) {
						for (Long childOrgId : childrenOrgIds) {
							// 原科目在该组织存在业务发生时，才准备服务参数
							boolean isExistBiz = BizHappenUtils.exist(oldId, Collections.singleton(childOrgId));
							if (isExistBiz) {
								ctx.prepareServiceParam(childOrgId, account.getLong("accounttable_id"),
										account.getDate("startdate"), account.getLong("id"),
										ctx.getNewAcctOldAcctId().get(account.getLong("id")));
							}
						}
					}
				}
			}
		}
		// Each customized account adds an exclusion parameter holding its key, the creating
		// organization recorded for it and the customized copy's organization. With automatic
		// assignment, its child organizations are excluded too, either through the context's
		// parameters or through excRegs, depending on control strategy.
		Map<Long, DynamicObject> custAccountMap = ctx.getCustAccountMap();
		if (!custAccountMap.isEmpty()) {
			Map<Long, Long> accCreateOrgIds = ctx.getAccCreateOrgIds();
			for (Map.Entry<Long, DynamicObject> entry : custAccountMap.entrySet()) {
				Object[] excParam = { entry.getKey(), accCreateOrgIds.get(entry.getKey()),
						entry.getValue().getLong("createorg_id") };
				ctx.getExcParams().add(excParam);
				// 自动分配下级时，同时处理下级组织的使用关系
				if (isAutoAssignChild) {
					Map<Long, Long> childOrgToAssignOrgMap = AccountVersionUtil.getAssignAcctUseOrgId(entry.getKey(), BDUtil.listAllChildOrgs(entry.getValue().getLong("createorg_id"), false));
					Set<Long> childrenOrgIds = childOrgToAssignOrgMap.keySet();
					clearCacheOrgIds.addAll(childrenOrgIds);
					String ctrlStrategy = entry.getValue().getString("ctrlstrategy");
					List<Object[]> excParams = AccountVersionUtil.getExcParams(null, childrenOrgIds, entry.getKey(),
							accCreateOrgIds.get(entry.getKey()));
					if ("1".equals(ctrlStrategy) || "3".equals(ctrlStrategy)) {
						ctx.getExcParams().addAll(excParams);
					} else {
						excRegs.addAll(excParams);
					}
				}

			}
		}

		// Assignments and exclusions are applied first, then use ranges are refreshed and the
		// caches of every touched organization are cleared.
		AccountVersionUtil.doAssign(ctx.getExcParams(), ctx.getUseRegParams());

		AccountVersionUtil.refreshBaseDataUseRange(excRegs, useRegs);
		AccountVersionUtil.refreshBaseDataUseRange(shareUparams);
		AccountVersionUtil.clearBaseDataCache(true, clearCacheOrgIds);
		// 记录需清理缓存的组织
		ctx.setClearCacheOrgs(clearCacheOrgIds);
	}

	/**
	 * 设置全名和长编码字段
	 */
	private void resetLongStr(DynamicObject account) {
		ILocaleString name = (ILocaleString) account.get("name");
		ILocaleString fullname = (ILocaleString) account.get("fullname");

		if (name != null) {
			DynamicObject parent = account.getDynamicObject("parent");
			// With a parent, the long number is the parent's long number, "_", then the account
			// number; for example "1001" and "01" give "1001_01". Without a parent, the long
			// number is the number itself.
			if (parent != null) {
				ILocaleString pcurrentFullName = parent.getLocaleString("fullname");
				for (Map.Entry<String, String> nameEntry : pcurrentFullName.entrySet()) {
					String key = nameEntry.getKey();
					String value = nameEntry.getValue();
					if (StringUtils.isEmpty(value)) {
						continue;
					}
					fullname.put(key,
							StringUtils.join(new Object[] { pcurrentFullName.get(key), name.get(key) }, "_"));
				}
				String parentLongnumber = parent.getString("longnumber");
				String currentLongnumber = parentLongnumber + "_" + account.getString("number");
				account.set("longnumber", currentLongnumber);
			} else {
				for (Map.Entry<String, String> nameEntry : name.entrySet()) {
					String key = nameEntry.getKey();
					String value = nameEntry.getValue();
					if (StringUtils.isEmpty(value)) {
						continue;
					}
					fullname.put(key, name.get(key));
				}
				account.set("longnumber", account.get("number"));
			}
			account.set("fullname", fullname);
		}
	}

	/**
	 * 设置核算项目字段
	 */
	private void setHiddenProperty(DynamicObject account) {
		DynamicObjectCollection checkitems = account.getDynamicObjectCollection("checkitementry");
		boolean isAccheck = false;
		if (!checkitems.isEmpty() && clearEmptyEntity(checkitems)) {
			account.set("isassist", Boolean.TRUE);
		} else {
			account.set("isassist", Boolean.FALSE);
		}
		for (DynamicObject entry : checkitems) {
			DynamicObject item = entry.getDynamicObject("asstactitem");
			if ((item != null) && entry.getBoolean("enaccheck")) {
				isAccheck = true;
			}
		}
		account.set("accheck", isAccheck);
		// Account type "5" sets bw to true; no branch here sets it back to false.
		if ("5".equals(account.getDynamicObject("accounttype").getString("accounttype"))) {
			account.set("bw", true);
		}
	}

	/**
	 * 清理空分录
	 */
	private boolean clearEmptyEntity(DynamicObjectCollection account) {
		// Removes every entry whose asstactitem is null through the iterator, so the collection is
		// changed in place. Returns whether any entry was kept, so a collection holding only empty
		// rows returns false and ends up empty.
		boolean isHasData = false;
		Iterator<DynamicObject> iterator = account.iterator();
		while (iterator.hasNext()) {
			if (iterator.next().get("asstactitem") == null) {
				iterator.remove();
			} else {
				isHasData = true;
			}
		}
		return isHasData;
	}

	/**
	 * 注册科目引用处理的分布式事务服务
	 */
	private void afterHandleVersionedNoTx(Map<String, AccountTableRefServiceParam> refServiceParamMap) {
		// With no parameters collected, only a log line is written and no distributed session is
		// started.
		if (CollectionUtils.isEmpty(refServiceParamMap)) {
			log.info("afterHandleVersionedNoTx_refServiceParamMap:" + refServiceParamMap);
			return;
		}
		if (DebugTrace.enable()) {
			log.info("afterHandleVersionedNoTx_refServiceParamMap:" + refServiceParamMap.toString());
		}

		// Opens a global session on the "fi" route and marks it asynchronous. It then registers
		// DtxAccountRefService with the parameter map and the "enable" operation, so references
		// are updated outside the current transaction.
		ECGlobalSession.begin("refrence_accountversion", DBRoute.of("fi"), true);
		ECGlobalSession.setBusinessType("bd_accountview");
		ECGlobalSession.setAsync(true);
		CommonParam param = new CommonParam();
		param.put("refserviceparammap", refServiceParamMap);
		param.put("op", "enable");
		ECGlobalSession.register("fi", "fibd", "DtxAccountRefService", param);
	}

}
