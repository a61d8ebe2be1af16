/*
 * Deletes the latest version record of a versioned account in three stages that share the
 * per-operation AccountOpContext. Validation first initialises that context. It rejects records
 * the operating org (option "createOrg") did not create, records that are not the latest version,
 * and records with children, customizations or business data. It also rejects records whose
 * removal would break version continuity or control checks. The transaction stage maps each
 * deleted version to the version it replaces, for its creating org and child orgs, and registers
 * an asynchronous reference service. Afterwards a new transaction reopens old versions, deletes
 * the mapped records, fixes parent leaf flags and cleans usage, control and table-reference rows.
 */
package kd.fi.bd.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.accountref.AccountRef;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataService;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.accounttableref.AccountTableRefServiceParam;
import kd.fi.bd.consts.AccountOperationType;
import kd.fi.bd.consts.OperationLogEntry;
import kd.fi.bd.util.AccountOperationLogUtil;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.AccountVersionControlChecker;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BdBusinessDataServiceHelper;
import kd.fi.bd.util.BizHappenUtils;
import kd.fi.bd.util.Dates;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.PerformanceMonitor;

public class AccountVersionDeletePlugin extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(AccountVersionDeletePlugin.class);

    /**
     * Route for every raw SQL statement on the account tables in this class; only the global
     * session registered in excuteNonTxService uses the "fi" route instead.
     */
    private static final DBRoute DB_ROUTE = DBRoute.of("gl");

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("accounttable");
        e.getFieldKeys().add("longnumber");
        e.getFieldKeys().add("level");
        e.getFieldKeys().add("parent");
        e.getFieldKeys().add("startdate");
        e.getFieldKeys().add("enddate");
        e.getFieldKeys().add("ctrlstrategy");
        e.getFieldKeys().add("useorg");
        e.getFieldKeys().add("createorg");
        e.getFieldKeys().add("isleaf");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // The timing pair around this registration measures only adding the validator; validate()
        // runs later when the platform invokes it, and its loops log their own durations.
        long startValidateTime = System.currentTimeMillis();
        log.info("删除版本化校验开始时间：" + startValidateTime);
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {

                // add log
                List<OperationLogEntry> entryList = new ArrayList<>(10);
                for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
                    DynamicObject account = extendedDataEntity.getDataEntity();
                    OperationLogEntry entry = new OperationLogEntry(account.getLong("createorg_id"), account.getLong("id"), AccountOperationType.VERSION_DELETE, Boolean.TRUE);
                    entry.setNumber(account.getString("number"));
                    entry.setAccountName(account.getString("name"));
                    entryList.add(entry);
                }
                this.getDataEntities()[0].getDataEntity().getLong("accounttable_id");

                AccountOperationLogUtil.addLogEntryRow(entryList);

                long startInitTime = System.currentTimeMillis();
                log.info("AccountOpContext.init()开始时间：" + startInitTime);
                // init() runs before getContext(), and initPidSubIds seeds the context from all
                // selected entities before the per-entity checks; the same context object is read
                // again by beginOperationTransaction and afterExecuteOperationTransaction.
                AccountOpContext.init();
                long endInitTime = System.currentTimeMillis();
                log.info("AccountOpContext.init()耗时：" + (endInitTime - startInitTime));
                AccountOpContext ctx = AccountOpContext.getContext();
                AccountOpContext.initPidSubIds(ctx, getDataEntities());
                DynamicObject acct = null;
                DynamicObject createorg = null;

                String baseDataTableName = null;
                // 只允许创建组织才能删除当前版本科目
                Long useOrgID = Long.parseLong(getOption().getVariableValue("createOrg"));

                // Parent ids gathered by the first loop; after the loop they are used to build the
                // two parent-to-children maps that the second pass reads.
                Set<Long> pids = new HashSet<>();
                long startForTime = System.currentTimeMillis();
                log.info("for循环开始时间：" + startForTime);
                for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
                    acct = extendedDataEntity.getDataEntity();
                    long accId = acct.getLong("id");
                    long accMasterId = acct.getLong("masterid");
                    String accNumber = acct.getString("number");
                    createorg = acct.getDynamicObject("createorg");
                    // A missing creating org is only logged, with no error message, so the entity
                    // is not added to the false entities and still takes part in the second pass.
                    if (createorg == null) {
                        log("creator org is null", accId, accNumber);
                        continue;
                    }
                    // Each failing check below adds one error and continues, so the first loop
                    // gives an entity at most one message.
                    if (!useOrgID.equals(createorg.getPkValue())) {
                        log(" operator org is not creator org ", accId, accNumber);
                        this.addErrorMessage(extendedDataEntity, ResManager
                                .loadKDString("当前业务组织不是基础数据的创建组织，不允许删除。", "AccountVersionDeletePlugin_0", "fi-bd-opplugin"));
                        continue;
                    }
                    // Set from the entity type alias of the first entity that passes the org
                    // check; later entities leave it unchanged.
                    if (baseDataTableName == null) {
                        baseDataTableName = acct.getDataEntityType().getAlias();
                    }
                    if (baseDataTableName == null) {
                        baseDataTableName = acct.getDataEntityType().getAlias();
                    }

                    // The latest version is the one whose end date equals
                    // AccountVersionUtil.getEndDate(); any non-zero compareDate result means a
                    // closed, earlier version, which is rejected here.
                    if (0 != AccountVersionUtil.compareDate(acct.getDate("enddate"), AccountVersionUtil.getEndDate())) {
                        log(" the version is not the latest version, not allow del ", accId, accNumber);
                        this.addMessage(extendedDataEntity, ResManager
                                .loadKDString("当前版本不是该科目的最新版本化记录，不允许删除。", "AccountVersionDeletePlugin_5", "fi-bd-opplugin"), ErrorLevel.Error);
                        continue;
                    }
                    // Any account view row whose parent is this version's id blocks deletion,
                    // whatever its org or version.
                    if (QueryServiceHelper.exists("bd_accountview", new QFilter("parent", "=", accId).toArray())) {
                        this.addMessage(extendedDataEntity, ResManager.loadKDString("存在下级科目引用，无法删除版本化记录。1. 如果要删除该科目，请先删除其下级科目；"
                                + " 2. 如果要修改科目内容，请点击" + "科目科目版本化按钮，进入科目编辑界面进行修改。", "AccountviewDeleteValidator_9", "fi-bd-opplugin"), ErrorLevel.Error);
                        continue;
                    }
                    long creatorOrgId = createorg.getLong("id");

                    // The returned strings are joined with commas into the message; for example a
                    // set {A, B} gives "A,B" in set iteration order.
                    Set<String> customizedOrg = AccountVersionUtil.getCustomizedOrgInfos(accId, null);
                    if (!customizedOrg.isEmpty()) {
                        String errTip = String.join(",", customizedOrg);
                        this.addMessage(extendedDataEntity, String.format(
                                ResManager.loadKDString("请先删除下级核算组织该科目的个性化数据。个性化过该科目的组织为：%s。",
                                        "AccountVersionDeletePlugin_21", "fi-bd-opplugin"), errTip), ErrorLevel.Error);
                        continue;
                    }

                    Set<Long> orgIds = null;
                    // Under a share strategy the empty org set is passed to the business-data
                    // check; otherwise the set holds the account's use orgs from
                    // t_bd_accountusereg plus its creating org.
                    if (AccountVersionUtil.CTRL_SHARE_STRATEGY.contains(acct.getString("ctrlstrategy"))) {
                        // 共享控制策略不按使用组织判断
                        orgIds = Collections.emptySet();
                    } else {
                        orgIds = queryUseOrgIdsIncludeSelf(Collections.singleton(accId), creatorOrgId);
                    }
                    // 当前版本起存在凭证、余额或初始化数据时不允许删除
                    if (BizHappenUtils.existOnLaterPeriods(accId, orgIds, acct.getDate("startdate"))) {
                        this.addMessage(extendedDataEntity, ResManager
                                .loadKDString("当前选择的版本化记录存在凭证、余额或初始化数据，不允许删除。", "AccountVersionDeletePlugin_22", "fi-bd-opplugin"),
                                ErrorLevel.Error);
                        continue;
                    }
                    // 是否存在本组织的凭证、初始化或科目表
                    if (BizHappenUtils.existsOnOrgDomain(accMasterId, useOrgID,
                            acct.getDate("startdate"))) {
                        log(" exist balance during current period or later, not allow del ", accId, accNumber);
                        this.addMessage(extendedDataEntity, ResManager.loadKDString(
                                "当前选择的版本化记录存在凭证、初始化或科目表版本化对照产生的余额数据，不允许删除。", "AccountVersionDeletePlugin_8", "fi-bd-opplugin"),
                                ErrorLevel.Error);
                        continue;
                    }

                    // when init version
                    // 如果是初始化科目版本并且版本化值相同的最底层科目，则不允许单独删除删除,
                    // 必须统一在 bd_account（科目列表）中删除整个科目版本数据
                    boolean isInitVersion = AccountVersionUtil.isAccountInitVersion(acct, useOrgID);
                    // When the init-version test passes and id equals masterid, the entity always
                    // receives exactly one of the three errors below and is then skipped.
                    if (isInitVersion && accId == acct.getLong("masterid")) {
                        // The first branch lists customizing orgs, the second checks customization
                        // on the creating org, and the last sends the user to the account list.
                        Set<String> customizedChildOrgs = AccountVersionUtil.getCustomizedOrgInfos(accId, null);
                        if (!customizedChildOrgs.isEmpty()) {
                            log(" is customized by sub orgs, not allow del ", accId, accNumber);
                            String errTip = String.join(",", customizedChildOrgs);
                            this.addMessage(extendedDataEntity, String.format(
                                    ResManager.loadKDString("请先删除下级核算组织该科目的个性化数据。个性化过该科目的组织为：%s。",
                                            "AccountVersionDeletePlugin_21", "fi-bd-opplugin"), errTip), ErrorLevel.Error);
                        } else if (AccountVersionUtil.isAccountCustomizedByOrgs(accId, Collections.singleton(creatorOrgId))) {
                            log(" is customized on current org, not allow del ", accId, accNumber);
                            this.addMessage(extendedDataEntity, ResManager
                                    .loadKDString("请先删除个性化数据，再删除版本化记录。", "AccountVersionDeletePlugin_11", "fi-bd-opplugin"),
                                    ErrorLevel.Error);
                        } else {
                            log(" is init record, pls delete on account list ", accId, accNumber);
                            this.addMessage(extendedDataEntity, ResManager
                                    .loadKDString("请在会计科目列表中删除会计科目的初始记录。", "AccountVersionDeletePlugin_15", "fi-bd-opplugin"),
                                    ErrorLevel.Error);
                        }
                        continue;
                    } else {
                        // When the option carries the variable isassign, the predecessor lookup
                        // and all control checks below are skipped and only the parent id is
                        // collected.
                        if (!getOption().containsVariable("isassign")) {
                            // 查询上一个版本
                            Optional<DynamicObject> lastAccountVersion = AccountVersionUtil
                                    .findPreviousAccountVersion(acct, useOrgID);
                            if (lastAccountVersion.isPresent()) {
                                // 判断上一个版本是不是在当前的组织创建出来的，如果不是，则需要判断版本是否合法。
                                long lastCreateOrgId = lastAccountVersion.get().getLong("createorg_id");
                                // When another org created the predecessor, the code rebuilds this
                                // org's version ranges as they would stand after deletion: its own
                                // versions minus this one, plus the predecessor's range.
                                // checkVersionDates must then accept them as contiguous.
                                if (lastCreateOrgId != useOrgID) {
                                    // 获取当前科目在本组织上所有的版本
                                    final DynamicObjectCollection usingAccVersions = AccountVersionUtil
                                            .listAccountFullVersion(accId, accMasterId, accNumber, useOrgID, "id,number,startdate,enddate");
                                    // 排除当前即将删除的版本
                                    usingAccVersions.removeIf(x -> x.getLong("id") == accId);
                                    // Example: if the org keeps [InitBegin, D1] and the
                                    // predecessor spans [D1, End], the ranges are contiguous and
                                    // pass; if the predecessor starts at a later D2, the gap fails
                                    // the check.
                                    List<Tuple<Date, Date>> versionDates = new ArrayList<>(2);
                                    for (final DynamicObject usingAccVersion : usingAccVersions) {
                                        versionDates.add(Tuple.create(
                                                usingAccVersion.getDate("startdate"),
                                                usingAccVersion.getDate("enddate")));
                                    }
                                    versionDates.add(Tuple.create(
                                            lastAccountVersion.get().getDate("startdate"),
                                            lastAccountVersion.get().getDate("enddate")));

                                    // 校验日期是不是在经过这步操作后是否合法
                                    if (!checkVersionDates(versionDates)) {
                                        log.info("AccountVersionDeletePlugin wrong_dates:"
                                                + String.join(", ", versionDates.stream().map(x -> String.format("[%s,%s]", x.item1, x.item2))
                                                .collect(Collectors.toList())));
                                        // The predecessor's creating-org name and its dates,
                                        // formatted yyyy-MM-dd, are passed as format arguments to
                                        // the message and to the debug log.
                                        final String candidateOrg = BusinessDataServiceHelper
                                                .loadSingleFromCache(lastCreateOrgId, "bos_org", "name").getString("name");
                                        String startDate = DateUtils.formatString(lastAccountVersion.get().getDate("startdate"),
                                                "yyyy-MM-dd");
                                        String endDate = DateUtils.formatString(lastAccountVersion.get().getDate("enddate"),
                                                "yyyy-MM-dd");

                                        String tips = String.format(ResManager.loadKDString(
                                                "当前科目的版本化记录已经不可逆，请通过取消分配或在当前科目上版本化修改实现科目需求。",
                                                "AccountVersionDeletePlugin_24", "fi-bd-opplugin"), candidateOrg, startDate, endDate);
                                        this.addMessage(extendedDataEntity, tips, ErrorLevel.Error);
                                        if (DebugTrace.enable()) {
                                            log.error("preAccountInfo: createOrg: {}, startDate:{}, endDate: {}", candidateOrg, startDate,
                                                    endDate);
                                        }
                                        continue;
                                    }
                                }

                                // Runs the control checker on the predecessor for the operating
                                // org, with all check types and property types, passing accId as
                                // the revision being deleted and the current option.
                                AccountVersionControlChecker.Result ctrolResult = AccountVersionControlChecker
                                        .checkAccountControl(lastAccountVersion.get(), useOrgID,
                                                new AccountVersionControlChecker.DelRevisionOrgAccountFunction(), true,
                                                accId,
                                                AccountVersionControlChecker.CheckType.allTypes(),
                                                AccountVersionControlChecker.AccPropType.allTypes(), getOption());
                                if (AccountVersionControlChecker.Status.SUCCESS != ctrolResult.getStatus()) {
                                    log(" it could not fulfull the ctrol strategy after deleting: " + ctrolResult.getStatus(), accId,
                                            accNumber);
                                    String msgTemplate = null;
                                    // Each failure status maps to one message template whose %s
                                    // receives the checker's error text. A status with no mapping
                                    // throws IllegalStateException, which aborts validation for
                                    // the whole batch rather than flagging one entity.
                                    if (AccountVersionControlChecker.Status.ACC_UP_FAIL == ctrolResult.getStatus()) {
                                        msgTemplate = ResManager.loadKDString(
                                                "删除当前版本后，不满足当前组织科目上下级管控校验：%s", "AccountVersionDeletePlugin_17", "fi-bd-opplugin");
                                    } else if (AccountVersionControlChecker.Status.PARTENT_ORG_FAIL == ctrolResult.getStatus()) {
                                        msgTemplate = ResManager.loadKDString(
                                                "删除当前版本后，不满足上级组织同一科目上下级管控校验：%s", "AccountVersionDeletePlugin_18", "fi-bd-opplugin");
                                    } else if (AccountVersionControlChecker.Status.CHILD_ORG_FAIL == ctrolResult.getStatus()) {
                                        // 删除当前版本后，不满足下级组织同一科目上下级管控校验...
                                        msgTemplate = ResManager.loadKDString(
                                                "删除当前版本后，不满足下级组织同一科目上下级管控校验：%s", "AccountVersionDeletePlugin_19", "fi-bd-opplugin");
                                    } else if (AccountVersionControlChecker.Status.ASSGIN_ACC_FAIL == ctrolResult.getStatus()) {
                                        msgTemplate = ResManager.loadKDString(
                                                "删除当前版本后，不满足分配科目的上下级管控校验：%s", "AccountVersionDeletePlugin_20", "fi-bd-opplugin");
                                    } else {
                                        throw new IllegalStateException(
                                                "not implemented check control type: " + ctrolResult.getStatus());
                                    }
                                    this.addMessage(extendedDataEntity,
                                            String.format(msgTemplate, ctrolResult.getErrMsg()),
                                            ErrorLevel.Error);
                                    continue;
                                } else {
                                    log("is ready to delete", accId, accNumber);
                                }
                                // 没有找到上一个版本
                            } else {
                                // 同级下没有其他科目时，校验删除后上级科目上一版本的管控
                                DynamicObject parent = acct.getDynamicObject("parent");
                                // Reached only when no predecessor exists, the account has a
                                // parent and it does not start at the initial begin date; a
                                // version starting at that date skips this parent check.
                                if (parent != null && acct.getDate("startdate").compareTo(AccountVersionUtil.getInitBeginDate()) != 0) {
                                    String longNum = acct.getString("longnumber");
                                    // The parent's long number is everything before the last
                                    // underscore, for example "1001_01_02" gives "1001_01".
                                    String pLongNumber = longNum.substring(0, longNum.lastIndexOf("_"));
                                    long userOrgId = acct.getLong("createorg_id");
                                    // Together these filters look for a sibling: another row
                                    // visible to the creating org, at the same level, with a
                                    // different number, whose long number starts with the parent's
                                    // plus at least one more character. In SQL LIKE, "_" also
                                    // matches any single character.
                                    QFilter fnum_like = new QFilter("longnumber", "like", pLongNumber + "_%");
                                    QFilter fLevel = new QFilter("level", "=", acct.getInt("level"));
                                    QFilter fOrg = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", userOrgId);
                                    QFilter fNum = new QFilter("number", "!=", acct.getString("number"));
                                    boolean isExistLeaf = QueryServiceHelper
                                            .exists("bd_accountview", new QFilter[] { fnum_like, fLevel, fOrg, fNum });
                                    if (!isExistLeaf) {
                                        // Versions of the parent with the parent's number and this
                                        // account's creating org, sorted by start date ascending.
                                        QFilter fnumber = new QFilter("number", "=", parent.getString("number"));
                                        QFilter fcreateOrg = new QFilter("createorg", "=", userOrgId);
                                        DynamicObjectCollection objects = QueryServiceHelper
                                                .query("AccountVersionDeletePlugin_validate", "bd_accountview", "id,startdate",
                                                        new QFilter[] { fnumber, fcreateOrg }, "startdate");
                                        // With at least two parent versions, index size-2 is the
                                        // one before the parent's newest; for three versions that
                                        // is index 1. A single version leaves nothing earlier to
                                        // check.
                                        if (objects.size() > 1) {
                                            DynamicObject pAccount = BusinessDataServiceHelper.loadSingle(objects.get(objects.size() - 2).getLong("id"), "bd_accountview");
                                            // Only the ACC_UP and PARTENT_ORG check types are
                                            // requested, combined by bitwise OR of their values,
                                            // with the parent's id passed as the revision being
                                            // deleted.
                                            AccountVersionControlChecker.Result ctrolResult = AccountVersionControlChecker
                                                    .checkAccountControl(pAccount, useOrgID,
                                                            new AccountVersionControlChecker.DelRevisionOrgAccountFunction(), true,
                                                            parent.getLong("id"),
                                                            AccountVersionControlChecker.CheckType.ACC_UP.getValue()
                                                                    | AccountVersionControlChecker.CheckType.PARTENT_ORG.getValue(),
                                                            AccountVersionControlChecker.AccPropType.allTypes(), getOption());
                                            if (AccountVersionControlChecker.Status.SUCCESS != ctrolResult.getStatus()) {
                                                String msg = "";
                                                // Only the two requested check types have message
                                                // templates; the parent's number and the checker's
                                                // text fill %1$s and %2$s.
                                                switch (ctrolResult.getStatus()) {
                                                    case ACC_UP_FAIL:
                                                        msg = ResManager
                                                                .loadKDString("删除当前版本后，上级科目:%1$s不满足当前组织科目上下级管控校验：%2$s",
                                                                        "AccountVersionDeletePlugin_28",
                                                                        "fi-bd-opplugin");
                                                        break;
                                                    case PARTENT_ORG_FAIL:
                                                        msg = ResManager
                                                                .loadKDString("删除当前版本后，上级科目:%1$s不满足上级组织同一科目上下级管控校验：%2$s",
                                                                        "AccountVersionDeletePlugin_29",
                                                                        "fi-bd-opplugin");
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                // Unlike the other checks this error is not followed
                                                // by continue, so the entity's parent id is still
                                                // collected below.
                                                this.addMessage(extendedDataEntity,
                                                        String.format(msg, parent.getString("number"), ctrolResult.getErrMsg()),
                                                        ErrorLevel.Error);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Reached by entities that skipped the predecessor branch, passed its
                        // checks, or failed only the parent control check; a zero parent_id marks
                        // a top-level account and is not collected.
                        if (acct.getLong("parent_id") != 0) {
                            pids.add(acct.getLong("parent_id"));
                        }
                    }
                }
                long endForTime = System.currentTimeMillis();
                log.info("for循环校验结束时间：" + (endForTime - startForTime));
                // 上级科目完全都引用了
                final Map<Long, Set<Long>> parentIdSubIds = AccountVersionUtil.filterAccountsNoChildVersioning(pids, useOrgID);
                // 上级科目作为与下级科目版本化对照已经引用
                final Map<Long, Set<Long>> parentIdAddsubIds = AccountVersionUtil.filterAccountsWithBalanceDown(pids, useOrgID);
                // Second pass: entities already flagged are skipped via getFalseDataEntities, and
                // each remaining entity gets at most one error here.
                for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
                    if (!this.getFalseDataEntities().contains(extendedDataEntity)) {
                        acct = extendedDataEntity.getDataEntity();
                        // 科目已有业务发生，无法删除
                        if (BizHappenUtils.existsOnOrgDomain(acct.getLong("masterid"),
                                acct.getLong("createorg_id"), acct.getDate("startdate"))) {
                            this.addMessage(extendedDataEntity, ResManager.loadKDString("科目该版本已有业务发生，无法删除。",
                                    "AccountVersionDeletePlugin_6", "fi-bd-opplugin"), ErrorLevel.Error);
                        } else if (acct.getLong("parent_id") != 0) {
                            Long pid = acct.getLong("parent_id");
                            long id = acct.getLong("id");
                            // 如果上级科目从没被版本化，则进行下一步校验；如果存在版本化过的科目，且删除的下级科目是版本化后再创建的新科目，则不允许删除。
                            Set<Long> subIds = parentIdSubIds.get(pid);
                            // When the parent has no entry in the first map, the account is mapped
                            // to its parent id in the context's reference parameters. This is done
                            // for its creating org and, through refrectAccountNewToOldFunc, for
                            // every child org.
                            if (subIds == null || subIds.isEmpty()) {
                                ctx.prepareServiceParam(acct.getLong("createorg_id"), acct.getLong("accounttable_id"), acct.getDate("startdate"), id, pid);
                                refrectAccountNewToOldFunc(ctx, id, acct.getLong("createorg_id"), acct.getLong("accounttable_id"), acct.getDate("startdate"), pid);
                            } else {
                                Set<Long> subAddIds = parentIdAddsubIds.get(pid);
                                // Error only when the parent maps to more than one sub id, this
                                // account is one of them, and the second map also lists it under
                                // the same parent.
                                if (subIds.size() > 1 && subIds.contains(id) && subAddIds != null && subAddIds.contains(id)) {
                                    this.addMessage(extendedDataEntity, ResManager
                                                    .loadKDString("当前科目为上级科目版本化新增的第一个下级科目，请先删除其他同级科目。",
                                                            "AccountVersionDeletePlugin_16", "fi-bd-opplugin"),
                                            ErrorLevel.Error);
                                }
                            }
                        }
                    }

                }
            }
        });
        long endValidateTime = System.currentTimeMillis();
        log.info("删除版本化校验耗时：" + (endValidateTime - startValidateTime));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Runs inside the operation transaction; it only adds reference parameters to the context
        // filled during validation, and the deletes themselves happen in
        // afterExecuteOperationTransaction.
        long startBeginOpTranTime = System.currentTimeMillis();
        super.beginOperationTransaction(e);
        AccountOpContext ctx = AccountOpContext.getContext();
        List<Long> latestVersionAcctIds = new ArrayList<>(e.getDataEntities().length);
        // 只处理最新版本
        for (DynamicObject acct : e.getDataEntities()) {
            // Same latest-version test as the validator; if no selected record is latest, the
            // method returns before querying the database or opening the global session.
            if (0 == AccountVersionUtil.compareDate(acct.getDate("enddate"), AccountVersionUtil.getEndDate())) {
                latestVersionAcctIds.add(acct.getLong("id"));
            }
        }
        if (latestVersionAcctIds.isEmpty()) {
            log.info("beginOperationTransaction耗时：" + (System.currentTimeMillis() - startBeginOpTranTime));
            return;
        }
        Map<Long, Set<Map<String, Object>>> newIdOldInfos = new HashMap<>();
        Map<String, Object> oldInfo = null;
        Set<Map<String, Object>> oldInfos = null;
        boolean addParentId = false;

        // 查询各最新版本对应的上一版本
        StringBuilder sql = new StringBuilder(
                "select t1.fid newacctid, t1.flevel newlevel, t1.fparentid newparentid, t2.fid oldacctid, t2.flevel oldlevel, t1.fcreateorgid createorgid,"
                        + "t1.faccounttableid tableid,t1.fstartdate startdate,t2.fstartdate oldstartdate from t_bd_account t1,t_bd_account t2"
                        + " where t1.fmasterid=t2.fmasterid and t1.fcreateorgid=t2.fcreateorgid and t1.fstartdate=t2.fenddate"
                        + " and t1.fid in (");
        sql.append(AccountVersionUtil.getIds(latestVersionAcctIds)).append(')');
        DataSet dt = DB.queryDataSet(this.getClass().getName(), DB_ROUTE, sql.toString());
        try {
            for (Row row : dt) {
                // 新版本比上一版本深一级
                if (row.getInteger("newlevel") == (row.getInteger("oldlevel") + 1)) {
                    addParentId = true;
                }
                // Rows are grouped per new account id, each row becoming a small map of the new
                // and old fields; the initial capacity of 2 is only a sizing hint.
                oldInfos = newIdOldInfos.computeIfAbsent(row.getLong("newacctid"), k -> new HashSet<>());
                oldInfo = new HashMap<>(2);
                oldInfo.put("startdate", row.getDate("startdate"));
                oldInfo.put("oldstartdate", row.getDate("oldstartdate"));
                oldInfo.put("createorgid", row.getLong("createorgid"));
                oldInfo.put("tableid", row.getLong("tableid"));
                oldInfo.put("oldacctid", row.getLong("oldacctid"));
                oldInfo.put("newparentid", row.getLong("newparentid"));
                oldInfo.put("exlevel", row.getInteger("newlevel") - row.getInteger("oldlevel"));
                oldInfos.add(oldInfo);
            }
        } finally {
            if (dt != null) {
                // The data set is closed in finally so it is released even if reading a row
                // throws.
                dt.close();
            }
        }

        Date maxDate;
        // 处理newIdOldInfos
        for (Entry<Long, Set<Map<String, Object>>> newIdOldInfosEntry : newIdOldInfos.entrySet()) {
            long newacctid = newIdOldInfosEntry.getKey().longValue();
            long createOrgId = 0L;
            long tableid = 0;
            long newparentid = 0L;
            Date startdate = null;
            maxDate = null;
            long maxoldacctid = 0L;
            oldInfos = newIdOldInfosEntry.getValue();
            for (Map<String, Object> oldInfo2 : oldInfos) {
                // Without addParentId every row qualifies; with it only rows whose level
                // difference is 1.
                if (!addParentId || (((Integer) oldInfo2.get("exlevel")).intValue() == 1)) {
                    Date oldstartdate = (Date) oldInfo2.get("oldstartdate");
                    // The first qualifying row sets every field. t1's columns (parent, org, table,
                    // start date) are the same on every row of one new id, so later rows only
                    // replace the old start date and old id.
                    if (maxDate == null) {
                        maxDate = oldstartdate;
                        newparentid = (Long) oldInfo2.get("newparentid");
                        createOrgId = (Long) oldInfo2.get("createorgid");
                        tableid = (Long) oldInfo2.get("tableid");
                        startdate = (Date) oldInfo2.get("startdate");
                        maxoldacctid = (Long) oldInfo2.get("oldacctid");
                        continue;
                    }
                    // compareDate returning -1 means maxDate is earlier, so the later start wins:
                    // with old versions starting at P1 and a later P2, maxoldacctid ends as P2's
                    // id.
                    if (-1 == AccountVersionUtil.compareDate(maxDate, oldstartdate)) {
                        maxDate = oldstartdate;
                        maxoldacctid = (Long) oldInfo2.get("oldacctid");
                    }
                }
            }
            // 存在需要refrect的数据
            if (maxDate != null) {
                // In the parent branch the parent is queued in the context's delete ids and mapped
                // to the old id for the creating org and its child orgs. Otherwise the version
                // itself is mapped for the child orgs. In both cases the call after the branch
                // maps the version for the creating org.
                if (addParentId) {
                    ctx.getDeletePids().add(newparentid);
                    ctx.prepareServiceParam(createOrgId, tableid, startdate, newparentid, maxoldacctid);
                    refrectAccountNewToOldFunc(ctx, newparentid, createOrgId, tableid, startdate, maxoldacctid);
                } else {
                    refrectAccountNewToOldFunc(ctx, newacctid, createOrgId, tableid, startdate, maxoldacctid);
                }
                ctx.prepareServiceParam(createOrgId, tableid, startdate, newacctid, maxoldacctid);
            }

        }
        // 处理删除的科目包含了最新的科目
        Map<Long, Object[]> personIdParams = null;
        // createtime, orgId, tableId, versionDate, newId, oldId
        Object[] params = null;
        boolean hasLatestVersion;
        personIdParams = new HashMap<>();
        // A latest version that no reference parameter lists among its new account ids gets a
        // second lookup; it is keyed with a null placeholder until a row is found.
        for (Long id : latestVersionAcctIds) {
            hasLatestVersion = false;
            for (Entry<String, AccountTableRefServiceParam> paramEntry : ctx.getRefServiceParam().entrySet()) {
                AccountTableRefServiceParam param = paramEntry.getValue();
                if (param.getAccountTableRef().getNewAccountIdSet().contains(id)) {
                    hasLatestVersion = true;
                    break;
                }
            }
            if (!hasLatestVersion) {
                personIdParams.put(id, null);
            }
        }

        if (!personIdParams.isEmpty()) {
            // Finds versions of the same master created by other orgs, at the same level, that are
            // assigned to the new version's creating org (a t_bd_accountexc row for the old id
            // with that use org). getSufFixSql closes the IN list.
            dt = DB.queryDataSet(this.getClass().getName(), DB_ROUTE, StringUtils.join(new Object[] {
                    "SELECT t1.fid newid,t2.fid oldid,t1.fcreateorgid neworgid,t1.faccounttableid accounttable,t1.fstartdate versiondate,t2.fcreatetime createtime FROM t_bd_account t1,t_bd_account t2,t_bd_accountexc t3"
                            + " WHERE t1.fmasterid=t2.fmasterid AND t1.fcreateorgid<>t2.fcreateorgid AND t2.fid=t3.FDATAID AND t1.fcreateorgid=t3.FUSEORGID and t1.flevel=t2.flevel and t1.fid in (",
                    getSufFixSql(personIdParams.keySet()) }));
            try {
                for (Row row : dt) {
                    Date createtime = row.getDate("createtime");
                    long newId = row.getLong("newid");
                    long oldId = row.getLong("oldid");
                    final long createorgId = row.getLong("neworgid");
                    final long accounttableId = row.getLong("accounttable");
                    final Date versiondate = row.getDate("versiondate");
                    params = personIdParams.get(newId);
                    // Per new id only the row with the latest old create time is kept: old
                    // versions created at T1 and later T2 leave T2's row.
                    if (params == null) {
                        params = new Object[] { createtime, createorgId, accounttableId, versiondate, newId, oldId };
                    } else if (createtime.after((Date) params[0])) {
                        params = new Object[] { createtime, createorgId, accounttableId, versiondate, newId, oldId };
                    }
                    personIdParams.put(newId, params);
                }
            } finally {
                if (dt != null) {
                    dt.close();
                }
            }
            long startPrepareTime = System.currentTimeMillis();
            for (Entry<Long, Object[]> personIdParamsEntry : personIdParams.entrySet()) {
                params = personIdParamsEntry.getValue();
                // A null value means the query found no assigned version for that id, so no
                // mapping is added for it.
                if (params == null) {
                    continue;
                }
                // The pair {old id, creating org id} is recorded in the context's self-domain
                // params, then the new-to-old mapping is added for the creating org and its child
                // orgs.
                ctx.getSelfDomParams().add(new Object[] { params[5], params[1] });
                ctx.prepareServiceParam((Long) params[1], (Long) params[2], (Date) params[3], (Long) params[4],
                        (Long) params[5]);
                refrectAccountNewToOldFunc(ctx, (Long) params[4], (Long) params[1], (Long) params[2], (Date) params[3], (Long) params[5]);
            }
            long endPrepareTime = System.currentTimeMillis();
            log.info("结转科目关系耗时：" + (endPrepareTime - startPrepareTime));
        }
        // Called even when no mapping was added; excuteNonTxService returns early on an empty map.
        excuteNonTxService(ctx.getRefServiceParam());

        long endBeginOpTranTime = System.currentTimeMillis();
        log.info("beginOperationTransaction耗时：" + (endBeginOpTranTime - startBeginOpTranTime));
    }

    /**
     * Adds one reference parameter per org returned by BDUtil.listAllChildOrgs(createOrgId, true);
     * a null result adds nothing. prepareServiceParam takes org, table, version date, new id, old
     * id in that order.
     */
    private void refrectAccountNewToOldFunc(AccountOpContext ctx, long newacctid, long createOrgId, long tableid, Date startdate, long maxoldacctid) {
        Set<Long> childrenOrgIds = BDUtil.listAllChildOrgs(createOrgId, true);
        if (Objects.nonNull(childrenOrgIds)) {
            for (Long childOrgId : childrenOrgIds) {
                ctx.prepareServiceParam(childOrgId, tableid, startdate, newacctid, maxoldacctid);
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        long startAfterTime = System.currentTimeMillis();
        super.afterExecuteOperationTransaction(e);
        // The account table id is taken from the first entity and used for the superior-org leaf
        // check of every parent; an empty entity array would throw here.
        long accountTableId = e.getDataEntities()[0].getDynamicObject("accounttable").getLong("id");
        AccountOpContext ctx = AccountOpContext.getContext();
        Map<String, AccountTableRefServiceParam> refServiceParamMap = ctx.getRefServiceParam();
        long useOrgID = Long.parseLong(getOption().getVariableValue("createOrg"));
        Set<Long> useorgIdSet = new HashSet<>(10);
        // All changes run in a separate new transaction; any exception marks it for rollback and
        // is rethrown, so the deletes and updates below are not committed partially.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // 更新科目版本化结束时间
                Set<Long> updateIds = new HashSet<>();
                Set<Long> delIds = new HashSet<>();
                for (Entry<String, AccountTableRefServiceParam> refServiceParamMapEntry : refServiceParamMap.entrySet()) {
                    AccountTableRefServiceParam param = refServiceParamMapEntry.getValue();
                    AccountRef accountRef = param.getAccountTableRef().getAccountRef();
                    // Keys of getOldAndNewAccountRef from every reference parameter are collected
                    // for end-date reopening, and its values for deletion, together with parents
                    // queued in beginOperationTransaction.
                    updateIds.addAll(accountRef.getOldAndNewAccountRef().keySet());
                    delIds.addAll(accountRef.getOldAndNewAccountRef().values());
                }
                delIds.addAll(ctx.getDeletePids());
                // When no mapping or queued parent exists, the selected records themselves are
                // deleted.
                if (delIds.isEmpty()) {
                    for (DynamicObject obj : e.getDataEntities()) {
                        delIds.add(obj.getLong("id"));
                    }
                }
                // Use orgs are read before updateControlTable removes the usage rows they come
                // from; they feed the cache clearing after commit.
                useorgIdSet = queryUseOrgids(delIds);

                updateEndDate4LastAccount(updateIds, useOrgID);
                if (!delIds.isEmpty()) {
                    // Loaded before deletion so delRelateExcRecord can still read master id,
                    // number and name of each deleted record.
                    Map<Object, DynamicObject> delAccMap = BdBusinessDataServiceHelper
                            .loadFromCache(delIds.toArray(new Long[0]), String.join(",", "masterid", "id", "number", "name"), "bd_accountview");
                    // 更新上级科目的下级标识
                    deleteAndUpdateParentAccount(delIds, useOrgID, accountTableId);
                    delAccMap.values().forEach(this::delRelateExcRecord);
                    // 删除相关数据控制记录
                    updateControlTable(ctx, delIds);
                    // 更新科目表版本化记录表
                    updateAccountTableRef(delIds);
                }

            } catch (Exception exception) {
                // Marking rollback before rethrowing makes the try-with-resources close end the
                // transaction without committing.
                txHandle.markRollback();
                throw exception;
            }
        }
        // Cache clearing runs after the transaction has closed, only when the rebuild system
        // property is on, wrapped in PerformanceMonitor.watch.
        if (AccountVersionUtil.isRebuildDataUseRangeSystemProperty()) {
            PerformanceMonitor.watch(new ClearControlCache(useOrgID, useorgIdSet), 10, useorgIdSet);
        }
        long endAfterTime = System.currentTimeMillis();
        log.info("afterExecuteOperationTransaction耗时：" + (endAfterTime - startAfterTime));
    }

    /**
     * 删除的数据使用组织id集合
     *
     * @param delIds 科目id集合
     * @return 使用组织id集合
     */
    private Set<Long> queryUseOrgids(Set<Long> delIds) {
        // Null or empty input is returned unchanged, so a null argument yields null.
        if (delIds == null || delIds.size() == 0) {
            return delIds;
        }
        List<Object> acctountSqlParams = new ArrayList<>(10);
        StringBuilder acctountSql = new StringBuilder();
        acctountSql.append(" select fuseorgid from t_bd_accountusereg where fdataid in ( ");
        // One placeholder per id: two ids give "in ( ?,?," before the trailing comma is removed
        // and " ) " appended.
        delIds.forEach(k -> acctountSql.append("?,"));
        acctountSqlParams.addAll(delIds);

        acctountSql.deleteCharAt(acctountSql.length() - 1).append(" ) ");
        // The handler collects distinct use org ids into a new HashSet, so callers may add to the
        // result.
        return DB.query(DB_ROUTE, acctountSql.toString(), acctountSqlParams.toArray(), rs -> {
            Set<Long> returnObjs = new HashSet<>(10);
            while (rs.next()) {
                returnObjs.add(rs.getLong("fuseorgid"));
            }
            return returnObjs;
        });
    }

    /**
     * 删除的数据使用组织id集合，含创建组织
     *
     * @param delIds 科目id集合
     * @param creatorOrgId 创建组织
     * @return 使用组织id集合
     */
    private Set<Long> queryUseOrgIdsIncludeSelf(Set<Long> delIds, long creatorOrgId) {
        // A null result is passed through without adding the creating org.
        Set<Long> useOrgIdSet = queryUseOrgids(delIds);
        if (useOrgIdSet != null) {
            useOrgIdSet.add(creatorOrgId);
        }
        return useOrgIdSet;
    }

    /**
     * Deferred cache-clearing task run by PerformanceMonitor; get() returns true after clearing.
     */
    private static class ClearControlCache implements Supplier<Boolean> {

        // 创建组织id
        private long useOrgId;
        private Set<Long> useorgIdSet;

        @Override
        public Boolean get() {
            this.clearControlCache(useOrgId, useorgIdSet);
            return true;
        }

        public ClearControlCache(long useOrgId, Set<Long> useorgIdSet) {
            this.useOrgId = useOrgId;
            this.useorgIdSet = useorgIdSet;
        }

        /**
         * 清除组织及其下级组织、使用组织的科目管控缓存
         * @param useOrgId 创建组织
         * @param useorgIdSet 使用组织
         */
        private void clearControlCache(long useOrgId, Set<Long> useorgIdSet) {
            long startBeginOpTranTime = System.currentTimeMillis();
            // 查询管控的使用组织
            Set<Long> childOrg = BDUtil.getAllChildrenOrgIds(useOrgId, true);
            if (useorgIdSet != null && useorgIdSet.size() > 0) {
                childOrg.addAll(useorgIdSet);
            }
            // 清理各组织的过滤缓存和使用范围
            BaseDataService baseDataService = new BaseDataService();
            // One single-element list is cleared and refilled per org, so refreshBaseDataUseRange
            // runs once per org together with that org's filter-cache clear.
            List<Long> singletonList = new ArrayList<>(1);
            for (Long orgId : childOrg) {
                singletonList.clear();
                singletonList.add(orgId);

                baseDataService.clearBaseDataFilterCache("bd_accountview", orgId);
                BaseDataServiceHelper.refreshBaseDataUseRange("bd_accountview", singletonList);
            }

            if (DebugTrace.enable()) {
                log.info("clearControlCache finish times：" + (System.currentTimeMillis() - startBeginOpTranTime));
            }

        }
    }

    /**
     * Called for each deleted record after the bd_accountview delete but before
     * updateControlTable, so the record's rows in t_bd_accountusereg can still be read.
     */
    private void delRelateExcRecord(DynamicObject dyo) {
        // The operating org is read again from the option for every record.
        long useOrgId = Long.parseLong(getOption().getVariableValue("createOrg"));
        long masterId = dyo.getLong("masterid");
        long accId = dyo.getLong("id");
        String number = dyo.getString("number");

        // Nothing is changed unless AccountVersionUtil.personalize returns true for the operating
        // org and this record.
        if (AccountVersionUtil.personalize(useOrgId, masterId, accId, number)) {
            Set<Long> delDataIds = new HashSet<>();
            // 找到删除科目的所有关联数据版本
            final Set<Long> sameMasterDataIds = QueryServiceHelper
                    .query("bd_accountview", "id",
                            new QFilter[] { new QFilter("masterid", "=", masterId), new QFilter("number", "=", number) })
                    .stream()
                    .map(d -> d.getLong("id"))
                    .collect(Collectors.toSet());
            if (sameMasterDataIds.isEmpty()) {
                return;
            }
            // Fills delDataIds with versions an ancestor of the operating org created and that the
            // operating org uses, walking up from its parent.
            constructDelData(sameMasterDataIds, delDataIds, useOrgId, useOrgId);
            if (!delDataIds.isEmpty()) {
                SqlBuilder sql = new SqlBuilder();
                // Use orgs of the deleted record itself.
                sql.append("select fuseorgid from t_bd_accountusereg where fdataid = ?", new Object[] { accId });
                List<Long> assignOrgIds = new ArrayList<>(8);
                // 查询删除科目的使用组织
                try (DataSet dt = DB.queryDataSet(AccountVersionUtil.class.getName(), DB_ROUTE, sql)) {
                    for (Row row = null; dt.hasNext();) {
                        row = dt.next();
                        assignOrgIds.add(row.getLong("fuseorgid"));
                    }
                }
                if (!assignOrgIds.isEmpty()) {
                    sql = new SqlBuilder();
                    // For those orgs, exception rows of the ancestor versions are removed, and
                    // each (data id, org) pair is deleted from and then inserted into
                    // t_bd_account_u. Example: 2 orgs and 3 ancestor ids give 6 pairs.
                    sql.appendIn("delete from t_bd_accountexc where fdataid", delDataIds.toArray());
                    sql.appendIn("AND fuseorgid", assignOrgIds.toArray());
                    DB.execute(DB_ROUTE, sql);

                    // 重建这些组织在 t_bd_account_u 中的使用记录
                    List<Object[]> insertParams = assignOrgIds.stream().map(orgId -> {
                        return delDataIds.stream().map(dataid -> new Object[] { dataid, orgId }).collect(Collectors.toList());
                    }).collect(ArrayList::new, (r, x) -> r.addAll(x), ArrayList::addAll);
                    if (!insertParams.isEmpty()) {
                        DB.executeBatch(DB_ROUTE, "delete from t_bd_account_u where fdataid = ? and fuseorgid = ?", insertParams);
                        DB.executeBatch(DB_ROUTE, "insert into t_bd_account_u(fdataid,fuseorgid) values(?,?)", insertParams);
                    }
                }
            } else {
                // Without an ancestor version, the operating org's usage, exception and
                // t_bd_account_u rows for every same-master id are removed; the three SQL texts
                // are joined into one string and stored in an operation log entry.
                StringBuilder dataUseRangeSqlStr = new StringBuilder();
                dataUseRangeSqlStr.append("delRelateExcRecord : can't find delDataIds, delete other releation datas : ");

                // 删除同master_id科目在当前组织的使用、控制记录
                SqlBuilder dataUseRangeSql = new SqlBuilder();
                dataUseRangeSql.appendIn("delete from t_bd_accountusereg where fdataid", sameMasterDataIds.toArray());

                dataUseRangeSql.append("and fuseorgid = ?", useOrgId);
                dataUseRangeSqlStr.append(dataUseRangeSql.toString());

                DB.execute(DB_ROUTE, dataUseRangeSql);

                dataUseRangeSql = new SqlBuilder();
                dataUseRangeSql.appendIn("delete from t_bd_accountexc where fdataid", sameMasterDataIds.toArray());
                dataUseRangeSql.append("and fuseorgid = ?", useOrgId);
                dataUseRangeSqlStr.append(dataUseRangeSql.toString());
                DB.execute(DB_ROUTE, dataUseRangeSql);

                dataUseRangeSql = new SqlBuilder();
                dataUseRangeSql.appendIn("delete from t_bd_account_u where fdataid", sameMasterDataIds.toArray());
                dataUseRangeSql.append("and fuseorgid = ?", useOrgId);
                dataUseRangeSqlStr.append(dataUseRangeSql.toString());
                DB.execute(DB_ROUTE, dataUseRangeSql);

                List<OperationLogEntry> entryList = new ArrayList<>(10);
                OperationLogEntry entry = new OperationLogEntry(useOrgId, accId, AccountOperationType.VERSION_DELETE, Boolean.TRUE);
                entry.setNumber(number);
                entry.setAccountName(dyo.getString("name"));
                entry.setLog(dataUseRangeSqlStr.toString());
                entryList.add(entry);

                AccountOperationLogUtil.addLogEntryRow(entryList);
            }
        }
    }

    // 没找到的,找父级数据,如果父级存在,重新重建,否则将父级的父级数据重新构建
    private void constructDelData(final Set<Long> sameMasterDataIds, final Set<Long> delDataIds, final long iterUseOrgId, final long useOrgId) {
        // Climbs the org tree one parent at a time. It stops when an ancestor has created
        // exception rows for same-master ids that the operating org has usage rows for, and those
        // ids go into delDataIds. Example: C under B under A; B has none, A has id 9 used by C, so
        // delDataIds becomes {9}.
        final long parentOrg = getParentOrg(iterUseOrgId);
        // getParentOrg returns 0 when no structure row exists, which ends the recursion without
        // adding anything.
        if (parentOrg == 0L) {
            // 已经遍历到根组织了
            return;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.appendIn("select fdataid id from t_bd_accountexc where fdataid", sameMasterDataIds.toArray());
        sql.append("and fcreateorgid = ?", new Object[] { parentOrg });
        Set<Long> accountId = new HashSet<>(10);
        try (DataSet dt = DB.queryDataSet(this.getClass().getName(), DB_ROUTE, sql)) {
            for (Row row : dt) {
                accountId.add(row.getLong("id"));
            }
        }
        if (accountId.size() == 0) {
            constructDelData(sameMasterDataIds, delDataIds, parentOrg, useOrgId);
        } else {
            sql = new SqlBuilder();
            // Counts the operating org's usage rows for the ancestor's ids; the single aggregate
            // row sets count, and zero sends the walk one level higher.
            sql.appendIn("select count(fdataid) count from t_bd_accountusereg where fdataid", accountId.toArray());
            sql.append("and fuseorgid = ?", useOrgId);
            int count = 0;
            try (DataSet dt1 = DB.queryDataSet(this.getClass().getName(), DB_ROUTE, sql)) {
                for (Row row : dt1) {
                    count = row.getInteger("count");
                }
            }

            if (count == 0) {
                constructDelData(sameMasterDataIds, delDataIds, parentOrg, useOrgId);
            } else {
                delDataIds.addAll(accountId);
            }
        }

    }

    /**
     * Reads the org's parent from bos_org_structure for view 10; a missing row gives 0.
     */
    private Long getParentOrg(final long useOrgId) {
        QFilter q1 = new QFilter("org", "=", useOrgId);
        QFilter q2 = new QFilter("view", "=", 10);
        DynamicObject dyo = QueryServiceHelper.queryOne("bos_org_structure", "parent", new QFilter[] { q1, q2 });
        if (dyo != null) {
            return dyo.getLong("parent");
        } else {
            return 0L;
        }
    }

    /**
     * References to deleted ids in account table reference entries are set to 0 rather than
     * removed, once on the new-account column and once on the old-account column.
     */
    private void updateAccountTableRef(final Set<Long> delIds) {
        SqlBuilder newAccountSql = new SqlBuilder();
        String newAccount = "update t_bd_accounttablerefentry set fnewaccountid = 0 where fnewaccountid ";
        newAccountSql.appendIn(newAccount, delIds.toArray());
        DB.execute(DB_ROUTE, newAccountSql);
        SqlBuilder oldAccountSql = new SqlBuilder();
        String oldAccount = "update t_bd_accounttablerefentry set foldaccountid = 0 where foldaccountid ";
        oldAccountSql.appendIn(oldAccount, delIds.toArray());
        DB.execute(DB_ROUTE, oldAccountSql);
    }

    /**
     * Removes rows keyed by the deleted ids from the usage, exception, t_bd_account_u, r2 and r3
     * tables; r2 and r3 match on fid, the others on fdataid.
     */
    private void updateControlTable(AccountOpContext ctx, final Set<Long> delIds) {
        // 对之前结转的版本化的控制数据进行删除
        // 删除数据使用组织

        SqlBuilder dataUseRangeSql = new SqlBuilder();
        dataUseRangeSql.appendIn("delete from t_bd_accountusereg where fdataid", delIds.toArray());
        DB.execute(DB_ROUTE, dataUseRangeSql);
        // 删除数据控制组织
        dataUseRangeSql = new SqlBuilder();
        dataUseRangeSql.appendIn("delete from t_bd_accountexc where fdataid", delIds.toArray());
        DB.execute(DB_ROUTE, dataUseRangeSql);

        dataUseRangeSql = new SqlBuilder();
        dataUseRangeSql.appendIn("delete from t_bd_account_u where fdataid", delIds.toArray());
        DB.execute(DB_ROUTE, dataUseRangeSql);

        dataUseRangeSql = new SqlBuilder();
        dataUseRangeSql.appendIn("delete from t_bd_account_r2 where fid", delIds.toArray());
        DB.execute(DB_ROUTE, dataUseRangeSql);

        dataUseRangeSql = new SqlBuilder();
        dataUseRangeSql.appendIn("delete from t_bd_account_r3 where fid", delIds.toArray());
        DB.execute(DB_ROUTE, dataUseRangeSql);
    }

    /**
     * Resets the end date to AccountVersionUtil.getEndDate() only on records created by the
     * operating org, but saves every loaded record.
     */
    private void updateEndDate4LastAccount(final Set<Long> updateIds, final long useOrgID) {
        if (!updateIds.isEmpty()) {
            DynamicObject[] parentDyos = BusinessDataServiceHelper.load(updateIds.toArray(),
                    EntityMetadataCache.getDataEntityType("bd_accountview"));
            for (DynamicObject parentDyo : parentDyos) {
                if (useOrgID == parentDyo.getLong("createorg_id")) {
                    parentDyo.set("enddate", AccountVersionUtil.getEndDate());
                }
            }
            SaveServiceHelper.update(parentDyos);
        }
    }

    /**
     * Parent ids are read before the delete, because the child rows that carry them are gone
     * afterwards.
     */
    private void deleteAndUpdateParentAccount(final Set<Long> delIds, long useOrgID, long accountTableId) {
        Set<Long> parentIds = new HashSet<>();
        try (DataSet dt = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview", "parent",
                new QFilter[] { new QFilter("id", "in", delIds), new QFilter("parent", "!=", 0) }, null)) {
            for (Row row = null; dt.hasNext();) {
                row = dt.next();
                parentIds.add(row.getLong("parent"));
            }
        }
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bd_accountview"), delIds.toArray());

        // Parents that still have any child row after the delete are removed from the candidate
        // set and keep their flags.
        Set<Long> hasSubIds = new HashSet<>();
        try (DataSet dt = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview", "parent",
                new QFilter[] { new QFilter("parent", "in", parentIds) }, null)) {
            for (Row row = null; dt.hasNext();) {
                row = dt.next();
                hasSubIds.add(row.getLong("parent"));
            }
        }
        parentIds.removeAll(hasSubIds);
        if (!parentIds.isEmpty()) {
            DynamicObject[] parentDyos = BusinessDataServiceHelper.load(parentIds.toArray(), EntityMetadataCache.getDataEntityType("bd_accountview"));
            // 上级组织中同编码的非末级科目
            List<Long> supOrgIds = OrgUnitServiceHelper.getSuperiorOrgs("10", useOrgID);
            Set<String> numbers = Arrays.stream(parentDyos).map(dynamicObject -> dynamicObject.getString("number"))
                    .collect(Collectors.toSet());
            List<QFilter> orgFilter = new ArrayList<>(10);
            orgFilter.add(new QFilter("number", "in", numbers));
            orgFilter.add(new QFilter("isleaf", "=", Boolean.FALSE));
            Set<String> pNumber = new HashSet<>(8);
            try (DataSet dataSet = AccountUtils.queryAccountDataSet(new HashSet<>(supOrgIds), accountTableId, "number", orgFilter, null)) {
                for (Row row : dataSet) {
                    pNumber.add(row.getString("number"));
                }
            }

            for (DynamicObject parentDyo : parentDyos) {
                if (!pNumber.contains(parentDyo.getString("number"))) {
                    parentDyo.set("isleaf", Boolean.TRUE);
                }
            }
            SaveServiceHelper.update(parentDyos);
        }
    }

    /**
     * Builds the tail of an IN list: ids {7, 9} give "7,9)" in set iteration order, and an empty
     * set gives ")".
     */
    private String getSufFixSql(final Set<Long> ids) {
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            if (sb.length() != 0) {
                sb.append(',');
            }
            sb.append(id);
        }
        sb.append(')');
        return sb.toString();
    }

    /**
     * Concatenates the two parts unchanged.
     */
    private String getSql(String prefixSql, String suffixSql) {
        return prefixSql + suffixSql;
    }

    /**
     * A null or empty map only logs. Otherwise an asynchronous global session is opened on the
     * "fi" route for bd_accountview, and DtxAccountRefService is registered with the map under
     * "refserviceparammap" and "op" set to "disable".
     */
    private void excuteNonTxService(final Map<String, AccountTableRefServiceParam> refServiceParamMap) {
        if (CollectionUtils.isEmpty(refServiceParamMap)) {
            log.info("excuteNonTxService_refServiceParamMap:" + refServiceParamMap);
            return;
        }
        log.info("excuteNonTxService_refServiceParamMap:" + refServiceParamMap.toString());
        ECGlobalSession.begin("refrence_accountversion", DBRoute.of("fi"), true);
        ECGlobalSession.setBusinessType("bd_accountview");
        ECGlobalSession.setAsync(true);
        CommonParam param = new CommonParam();
        param.put("refserviceparammap", refServiceParamMap);
        param.put("op", "disable");
        ECGlobalSession.register("fi", "fibd", "DtxAccountRefService", param);
    }

    /**
     * Example: log("is ready to delete", 12, "1001") writes "account_version_del is ready to
     * delete on 12 [1001]".
     */
    private static void log(final String opMsg, final long accId, final String accNumber) {
        log.info(String.format("account_version_del %s on %s [%s]", opMsg, accId, accNumber));
    }

    /**
     * 校验版本日期是不是合法，日期不重叠 日期连续，第一个版本时间从AccountVersionUtil.getInitBeginDate() 最后一个版本时间到AccountVersionUtil.getEndDate()
     */
    private boolean checkVersionDates(final List<Tuple<Date, Date>> versionDates) {
        // A null or empty list counts as valid.
        if (CollectionUtils.isEmpty(versionDates)) {
            return true;
        }
        // 判断不重叠
        for (int i = 0; i < versionDates.size(); i++) {
            Tuple<Date, Date> curVersionDates = versionDates.get(i);
            for (int j = 0; j < versionDates.size() && j != i; j++) {
                Tuple<Date, Date> oneDates = versionDates.get(j);
                if (curVersionDates.item1.compareTo(oneDates.item2) < 0 || curVersionDates.item2.compareTo(oneDates.item1) < 0) {
                    return false;
                }
            }
        }
        // 判断版本连续
        Collections.sort(versionDates, new Comparator<Tuple<Date, Date>>() {
            @Override
            public int compare(final Tuple<Date, Date> o1, final Tuple<Date, Date> o2) {
                return o1.item1.compareTo(o2.item1);
            }
        });
        // Example: [InitBegin, D1], [D1, End] passes these two checks; a first start other than
        // the initial begin date or a last end other than the end date fails.
        if (Dates.notEquals(versionDates.get(0).item1, AccountVersionUtil.getInitBeginDate(), true)) {
            return false;
        }
        if (Dates.notEquals(versionDates.get(versionDates.size() - 1).item2, AccountVersionUtil.getEndDate(), true)) {
            return false;
        }
        // Each range's end must equal the next one's start: [InitBegin, D1], [D2, End] with D1
        // different from D2 fails.
        for (int i = 1; i < versionDates.size(); i++) {
            Tuple<Date, Date> previousDate = versionDates.get(i - 1);
            Tuple<Date, Date> curDate = versionDates.get(i);
            if (Dates.notEquals(previousDate.item2, curDate.item1, true)) {
                return false;
            }
        }
        return true;
    }

}
