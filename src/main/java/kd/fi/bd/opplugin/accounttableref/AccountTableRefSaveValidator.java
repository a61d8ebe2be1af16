/*
 * Validates a save of account table mapping records and, where an abandoned versioning record
 * exists, restores mapping rows that the save changed. For each entity, the common-dimension check
 * always runs first. `singleValidate` then runs header checks that stop at the first failure,
 * followed by per-row mapping checks that collect every failure. Only when `singleValidate` passes
 * does `restore` compare the submitted data with the stored record, flag the differing rows in
 * `getChangeData` and pass them to `AccountTableRefOpService.restoreAfterSave`. Failures become
 * entity error messages, and a failed restore also writes its report to the `op_report` option
 * variable.
 */
package kd.fi.bd.opplugin.accounttableref;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.accounttableref.AccountTableRefOpService;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.AccountVersionControlChecker;
import kd.fi.bd.util.QFBuilder;

/**
 * 科目表对照关系保存校验器
 */
public class AccountTableRefSaveValidator extends AbstractValidator {

    /**
     * Joins duplicate row numbers in the duplicate-source message, for example rows 2 and 5 appear
     * as "2、5".
     */
    private static final String PAUSE = "、";

    private static final String[] CASH_ARG_FIELDS = new String[]{"iscash", "isbank", "iscashequivalent"};

    public static final String ID_SUFFIX = "_id";

    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();

        // An error from `unSupportComAssist` does not stop this entity's other checks, so
        // `singleValidate` and possibly `restore` still run after it.
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            // 若源科目表或目标科目表启用了公共维度，则提示“已启用公共维度的科目表不允许做科目表版本化”
            this.unSupportComAssist(extendedDataEntity);

            boolean singleValidate = this.singleValidate(extendedDataEntity);
            if (singleValidate) {
                this.restore(extendedDataEntity);
            }
        }
    }

    private void unSupportComAssist(ExtendedDataEntity extendedDataEntity) {
        DynamicObject accountTableVersion = extendedDataEntity.getDataEntity();
        // Reads the table ids through the "oldacttable.id" path, while the other methods read the
        // same references through the "_id" suffix.
        long oldAccountTableId = accountTableVersion.getLong("oldacttable.id");
        long newAccountTableId = accountTableVersion.getLong("newacttable.id");
        // One query covers both the source and target tables; a returned row with a nonzero
        // `comassistentry` value counts as an enabled common dimension.
        DynamicObjectCollection accountTableDyns = QueryServiceHelper.query("bd_accounttable", "comassistentry",
            new QFilter[] {new QFilter("id", "in",
                new Long[] {oldAccountTableId, newAccountTableId})});
        for (DynamicObject accountTableDyn : accountTableDyns) {
            if (accountTableDyn.getLong("comassistentry") != 0) {
                // 已启用公共维度的科目表不允许做科目表版本化。
                this.addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("已启用公共维度的科目表不允许做科目表版本化。",
                        "AccountTableRefSaveValidator_22", "fi-bd-opplugin", new Object[] {}));
                // Stops after the first hit, so the entity gets one message even when both tables
                // qualify.
                break;
            }
        }
    }

    /**
     * 如果存在已放弃的科目表版本化记录，则对变更的对照分录进行还原。
     */
    private void restore(ExtendedDataEntity extendedDataEntity) {
        // 对照数据变更了，需要还原
        DynamicObject newData = extendedDataEntity.getDataEntity();
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "=", extendedDataEntity.getBillPkId());
        // Loads the stored copy of this record by its bill primary key, before the current save
        // writes anything, so it can be compared with the submitted data.
        DynamicObject originalData = BusinessDataServiceHelper.loadSingleFromCache("bd_accounttableref", qfBuilder.toArray());

        DynamicObject restoreData = null;
        boolean isPersonalized = false;
        long useOrgId = newData.getLong("useorg_id");
        long createOrgId = newData.getLong("createorg_id");
        // A using org that differs from the creating org marks personalized data, so the
        // abandoned-record lookup is limited to that org; base data matches abandoned records in
        // any org.
        if (useOrgId != createOrgId) {
            isPersonalized = true;
            // 个性化数据
            qfBuilder.clear();
            qfBuilder.add("org", "=", useOrgId);
            qfBuilder.add("accountref", "=", extendedDataEntity.getBillPkId());
            qfBuilder.add("enablestatus", "=", "D");
            // Status "D" is the abandoned state, and the restore goes ahead only if such a record
            // exists; `originalData` can be null here, and then nothing is restored.
            if (QueryServiceHelper.exists("bd_accttabref_record", qfBuilder.toArray())) {
                // 如果有已放弃的个性化数据
                if (!Objects.isNull(originalData)) {
                    restoreData = this.getChangeData(originalData, newData);
                }
            }
        } else {
            // 基准数据
            qfBuilder.clear();
            qfBuilder.add("accountref", "=", extendedDataEntity.getBillPkId());
            qfBuilder.add("enablestatus", "=", "D");
            // For base data, any abandoned record for this mapping starts a restore against the
            // stored record.
            if (QueryServiceHelper.exists("bd_accttabref_record", qfBuilder.toArray())) {
                // 如果有已放弃的记录
                restoreData = this.getChangeData(originalData, newData);
            }
        }
        if (null != restoreData) {
            // Restores only when `getChangeData` flagged at least one row; this is always the case
            // when the target table changed.
            boolean isEntryChange = restoreData.getDynamicObjectCollection("mappingentry").stream().anyMatch(x -> x.getBoolean("ischange"));
            if (isEntryChange) {
                // 需要还原
                Tuple<Boolean, Object> restoreResult = AccountTableRefOpService.restoreAfterSave(restoreData, useOrgId, isPersonalized);
                // `item1` reports success; on failure, `item2` is turned into a string and stored
                // as the `op_report` variable for the operation's caller.
                boolean isSuccess = restoreResult.item1;
                if (!isSuccess) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("还原已启用的数据失败。", "AccountTableRefSaveValidator_19", "fi-bd-opplugin", new Object[]{}));
                    this.getOption().setVariableValue("op_report", restoreResult.item2.toString());
                }
            }
        }
    }

    private static Log LOGGER = LogFactory.getLog(AccountTableRefSaveValidator.class);

    /**
     * Flags changes on the stored record (`oldData`) and returns that same object, not the
     * submitted one. For example, new rows {100→200, 101→201} against stored rows 1 (100→200) and
     * 2 (101→205): row 1 matches and is removed from the map, row 2 does not match, so it is
     * flagged and the log reads "rows：2,".
     */
    private DynamicObject getChangeData(DynamicObject oldData, DynamicObject newData) {
        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append("AccountTableRef_ReStore rows：");

        long oldDataNewAccountTableId = oldData.getLong("newacttable_id");
        long newDataNewAccountTableId = newData.getLong("newacttable_id");
        boolean doLog = false;
        if (oldDataNewAccountTableId == newDataNewAccountTableId) {
            // 当前修改并未修改“目标科目表”，那么是否变更需要判断
            Map<Long, Long> newDataOldIdAndNewId = newData.getDynamicObjectCollection("mappingentry").stream()
                .collect(Collectors.toMap(x -> x.getLong("oldaccount_id"), x -> x.getLong("newaccount_id"), (oldVal, newVal) -> newVal));
            DynamicObjectCollection mappingEntries = oldData.getDynamicObjectCollection("mappingentry");
            oldData.set("isentrychange", false);
            for (DynamicObject entry : mappingEntries) {
                // `remove(key, value)` succeeds only when both the source and target ids match,
                // and it consumes the pair. Stored rows whose source is missing from the new data,
                // or whose target differs, are flagged.
                if (!newDataOldIdAndNewId.remove(entry.getLong("oldaccount_id"), entry.getLong("newaccount_id"))) {
                    // 不相等则报记录日志
                    doLog = true;
                    entry.set("ischange", true);
                    logBuilder.append(entry.getInt("seq"));
                    logBuilder.append(",");
                }
            }
        } else {
            // 如果目标科目表变更了，则还原全部
            oldData.set("isentrychange", true);
            logBuilder.append("all rows");
            doLog = true;
            DynamicObjectCollection mappingEntries = oldData.getDynamicObjectCollection("mappingentry");
            for (DynamicObject entry : mappingEntries) {
                entry.set("ischange", true);
            }
        }
        if (doLog) {
            // Logs at error level whenever any row was flagged, so restores can be traced.
            LOGGER.error(logBuilder.toString());
        }
        return oldData;
    }

    /**
     * Runs the header checks in order; the first failure adds one message and returns false, and
     * only a record that passes all of them reaches the row checks.
     */
    private boolean singleValidate(ExtendedDataEntity extendedDataEntity) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("accountref", "=", extendedDataEntity.getBillPkId());
        // Status "C" is the enabled state: an enabled versioning record blocks any edit until it
        // is disabled.
        qfBuilder.add("enablestatus", "=", "C");
        if (QueryServiceHelper.exists("bd_accttabref_record", qfBuilder.toArray())) {
            // 如果有已启用则不允许保存
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("启用科目表版本化后，请先反启用再进行修改。", "AccountTableRefSaveValidator_0", "fi-bd-opplugin", new Object[]{}));
            return false;
        }

        DynamicObject accountTableRefDO = extendedDataEntity.getDataEntity();
        // Only control strategy "1", step-by-step allocation per the message, is accepted.
        if (!"1".equals(accountTableRefDO.getString("ctrlstrategy"))) {
            // 如果控制策略不是逐级分配则不允许保存
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请修改当前组织的控制策略为逐级分配。", "AccountTableRefSaveValidator_18", "fi-bd-opplugin", new Object[]{}));
            return false;
        }

        long oldAccountTableId = accountTableRefDO.getLong("oldacttable_id");
        long newAccountTableId = accountTableRefDO.getLong("newacttable_id");
        if (oldAccountTableId == newAccountTableId) {
            // 如果目标科目表与源科目表时是同一个也不允许保存
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("源科目表与目标科目表相同。", "AccountTableRefSaveValidator_1", "fi-bd-opplugin", new Object[]{}));
            return false;
        }

        qfBuilder.clear();
        qfBuilder.add("newacttable", "=", accountTableRefDO.getLong("newacttable_id"));
        qfBuilder.add("oldacttable", "=", oldAccountTableId);
        // Excludes the record itself, so re-saving an existing mapping does not match itself.
        qfBuilder.add("id", "!=", extendedDataEntity.getBillPkId());
        // 增加组织过滤条件
        qfBuilder.add(BaseDataServiceHelper.getBaseDataFilter("bd_accounttableref", accountTableRefDO.getLong("useorg_id")));
        if (QueryServiceHelper.exists("bd_accounttableref", qfBuilder.toArray())) {
            // 源科目表与目标科目表的对照关系已存在直接报错
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("当前源科目表与目标科目表的对照关系已存在，无法保存。", "AccountTableRefSaveValidator_2", "fi-bd-opplugin", new Object[]{}));
            return false;
        }

        long id = accountTableRefDO.getLong("id");
        long masterId = accountTableRefDO.getLong("masterid");
        long useOrgId = accountTableRefDO.getLong("useorg_id");
        long createOrgId = accountTableRefDO.getLong("createorg_id");
        // Data is treated as personalized or derived when the orgs differ or when the id is not
        // its own master id.
        if (useOrgId != createOrgId || id != masterId) {
            if (useOrgId != createOrgId) {
                // 个性化数据判断有没有基准已启用
                qfBuilder.clear();
                qfBuilder.add("org", "=", accountTableRefDO.getLong("useorg_id"));
                qfBuilder.add("accountref.masterId", "=", masterId);
                // Any record for this org and master that is not abandoned (enabled or otherwise)
                // blocks personalization.
                qfBuilder.add("enablestatus", "!=", "D");
                if (QueryServiceHelper.exists("bd_accttabref_record", qfBuilder.toArray())) {
                    // 如果有已启用则不允许保存
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("已启用科目表版本化，请先反启用后再进行个性化。", "AccountTableRefSaveValidator_3", "fi-bd-opplugin", new Object[]{}));
                    return false;
                }
            }
            // 个性化需要判断源科目表有没有改变
            qfBuilder.clear();
            qfBuilder.add("id", "=", masterId);
            // Compares the source table with the master record; if the master cannot be loaded,
            // the check is skipped.
            DynamicObject originalData = BusinessDataServiceHelper.loadSingleFromCache("bd_accounttableref", qfBuilder.toArray());
            if (!Objects.isNull(originalData)) {
                if (oldAccountTableId != originalData.getLong("oldacttable_id")) {
                    // 个性化数据不允许修改源科目表
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("个性化数据不能修改源科目。", "AccountTableRefSaveValidator_4", "fi-bd-opplugin", new Object[]{}));
                    return false;
                }
            }
        }

        return this.validateAccountMappingEntries(extendedDataEntity);
    }

    /**
     * Unlike the header checks, gathers every row failure before reporting, and returns true only
     * when none were found.
     */
    private boolean validateAccountMappingEntries(ExtendedDataEntity extendedDataEntity) {
        DynamicObject accountTableRefDO = extendedDataEntity.getDataEntity();
        long orgId = accountTableRefDO.getLong("useorg_id");
        boolean checkAccountType = accountTableRefDO.getBoolean("checkaccounttype");

        DynamicObjectCollection mappingEntries = accountTableRefDO.getDynamicObjectCollection("mappingentry");
        // 校验源科目重复
        Map<Long/* 源科目ID */, List<Integer>/* 分录序号 */> id2rows = mappingEntries.stream()
            .filter(x -> null != x && null != x.getDynamicObject("oldaccount"))
            .collect(Collectors.groupingBy(x -> x.getDynamicObject("oldaccount").getLong("id"),
                Collectors.mapping(x -> x.getInt("seq"), Collectors.toList())));

        // Only ids used on more than one row produce a message; one message per duplicated id
        // lists all its rows.
        List<String> errorMsgs = id2rows.values().stream().filter(x -> x.size() > 1).map(x ->
            // 分录中第%s行旧科目重复。
            String.format(ResManager.loadKDString("分录中第%s行旧科目重复。", "AccountTableRefSaveValidator_5", "fi-bd-opplugin", new Object[]{}), StringUtils.join(x.toArray(), PAUSE))
        ).collect(Collectors.toList());

        long oldAccountTableId = accountTableRefDO.getLong("oldacttable_id");
        long newAccountTableId = accountTableRefDO.getLong("newacttable_id");

        // Accounts available to the using org in each table as of the enable date; rows are
        // checked by id membership against these sets.
        Set<Long> orgOldAccountIds = AccountUtils.getAccountIdSet(orgId, oldAccountTableId, accountTableRefDO.getDate("enabledate"), null);
        Set<Long> orgNewAccountIds = AccountUtils.getAccountIdSet(orgId, newAccountTableId, accountTableRefDO.getDate("enabledate"), null);

        // Each row's checks run in sequence; a `continue` skips that row's remaining checks, so a
        // row reports at most one availability, leaf or currency error.
        for (DynamicObject row : mappingEntries) {
            String seq = row.getString("seq");
            DynamicObject oldAccount = row.getDynamicObject("oldaccount");
            DynamicObject newAccount = row.getDynamicObject("newaccount");

            // A row with no source account is skipped without any error.
            if (Objects.isNull(oldAccount)) {
                // 源科目为空不校验
                continue;
            }
            // 源科目是否可用
            else if (!orgOldAccountIds.contains(oldAccount.getLong("id"))) {
                errorMsgs.add(String.format(ResManager.loadKDString("分录中第%s行源科目当前组织不可用。", "AccountTableRefSaveValidator_7", "fi-bd-opplugin", new Object[]{}), seq));
                continue;
            }

            // 源科目存在，并且当前组织可用的情况下，目标科目可空
            if (Objects.isNull(newAccount)) {
                // 目标科目为空不校验
                continue;
            }
            // 目标科目是否可用
            else if (!orgNewAccountIds.contains(newAccount.getLong("id"))) {
                errorMsgs.add(String.format(ResManager.loadKDString("分录中第%s行目标科目当前组织不可用。", "AccountTableRefSaveValidator_9", "fi-bd-opplugin", new Object[]{}), seq));
                continue;
            }

            boolean oldIsLeaf = oldAccount.getBoolean("isleaf");
            boolean newIsLeaf = newAccount.getBoolean("isleaf");
            // A leaf source must map to a leaf target, while a non-leaf source may map to either.
            if (oldIsLeaf && !newIsLeaf) {
                // 若源科目为明细科目时目标科目必须为明细科目
                errorMsgs.add(String.format(ResManager.loadKDString("分录中第%s行源科目与目标科目明细类型不一致。", "AccountTableRefSaveValidator_10", "fi-bd-opplugin", new Object[]{}), seq));
                continue;
            }

            if (checkAccountType) {
                // 科目类型一致性检查
                long oldAccountTypeId = oldAccount.getLong("accounttype_id");
                long newAccountTypeId = newAccount.getLong("accounttype_id");
                // Types are loaded from cache for each row that reaches this check. A missing type
                // on either side counts as a mismatch.
                Map<Object, DynamicObject> types = BusinessDataServiceHelper.loadFromCache("bd_accounttype",
                    "accounttype", new QFilter("id", "in", new Long[]{oldAccountTypeId, newAccountTypeId}).toArray());

                DynamicObject oldType = types.get(oldAccountTypeId);
                DynamicObject newType = types.get(newAccountTypeId);
                // There is no `continue` after a type mismatch, so the currency and dimension
                // checks still run for the row.
                if (oldType == null || newType == null || !oldType.getString("accounttype").equals(newType.getString("accounttype"))) {
                    errorMsgs.add(String.format(ResManager.loadKDString("分录中第%s行源科目与目标科目科目类型不一致。", "AccountTableRefSaveValidator_12", "fi-bd-opplugin", new Object[]{}), seq));
                }

            }

            // The checker returns true when the target's currency range does not cover the
            // source's, which fails the row.
            if (AccountVersionControlChecker.accountCurrencyControlCheck(oldAccount, newAccount)) {
                // 校验目标科目的币种核算范围是否包含源科目的币种核算范围
                errorMsgs.add(String.format(ResManager.loadKDString("分录中第%s行目标科目币种核算范围未包含源科目币种核算范围。", "AccountTableRefSaveValidator_23", "fi-bd-opplugin", new Object[]{}), seq));
                continue;
            }

            // 分录行相同核算维度重复
            long count = row.getDynamicObjectCollection("assgrpentry").stream()
                .collect(Collectors.groupingBy((x) -> x.getLong("assisttype_id"))).values().stream().filter((x) -> {
                    return x.size() > 1;
                }).count();
            if (count > 0L) {
                errorMsgs.add(String.format(ResManager.loadKDString("分录中第%s行核算维度设置核算维度重复。", "AccountTableRefSaveValidator_21", "fi-bd-opplugin", new Object[]{}), seq));
            }

        }

        // Messages are attached only after every row is checked, in the order they were collected:
        // duplicate-source messages first, then the row errors.
        for (String errorMsg : errorMsgs) {
            this.addErrorMessage(extendedDataEntity, errorMsg);
        }
        return errorMsgs.isEmpty();
    }

}
