/*
 * Checks a voucher update request before it runs: an organisation and account table must be
 * chosen, and the organisation must be a leaf in the default view of the org structure. It then
 * tries a distributed lock keyed on organisation plus table and takes a row mutex per account.
 * Accounts refused a mutex get that refusal as their error and skip the remaining checks. Each
 * other account's id goes into the set shared with UpdateVoucherOp for later release, and the
 * account is flagged if its enddate is not the version end date or it is not a leaf.
 */
package kd.fi.bd.opplugin.accountingsys;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.AccountDataMutexUtil;
import kd.fi.bd.util.AccountVersionUtil;

public class UpdateVoucherValidator extends AbstractValidator {


    /**
     * The initial empty set is replaced by the constructor argument, so ids added here land in the
     * caller's set.
     */
    private Set<Long> mutexAccountIds = new HashSet<>(16);

    public UpdateVoucherValidator(Set<Long> mutexAccountIds) {
        this.mutexAccountIds = mutexAccountIds;
    }


    @Override
    public void validate() {
        String useOrg = getOption().getVariableValue("useorg", "0");
        long useOrgId = Long.parseLong(useOrg);
        String accountTable = getOption().getVariableValue("accounttable", "0");
        // "0" is the default that UpdateVoucherOp also uses when the variable is unset.
        if (useOrg.equals("0") || accountTable.equals("0")) {
            throw new KDBizException(ResManager.loadKDString("请先选择组织和科目表。", "UpdateVoucherValidator_0", "fi-bd-opplugin", new Object[0]));
        }
        // Filters on view 10 and the default view; the result's isleaf decides whether the
        // organisation is a detail organisation.
        DynamicObject orgStruct = QueryServiceHelper.queryOne("bos_org_structure", "isleaf",
                new QFilter[]{new QFilter("org", "=", useOrgId), new QFilter("view", "=", 10L),
                        new QFilter("view.isdefault", "=", true)});
        if (!orgStruct.getBoolean("isleaf")) {
            throw new KDBizException(ResManager.loadKDString("请选择明细组织。", "UpdateVoucherValidator_1", "fi-bd-opplugin", new Object[0]));
        }

        // 同一“组织+科目表”同时只允许一个凭证更新
        String lockKey = "fi/bd/updatevoucher/" + useOrg + accountTable;
        try (DLock lock = DLock.create(lockKey).fastMode();) {
            // When tryLock fails, the whole operation is rejected, not individual rows.
            if (!lock.tryLock()) {
                throw new KDBizException(ResManager.loadKDString("当前“组织”、“科目表”正在进行凭证更新，请稍后再试。", "UpdateVoucherValidator_2", "fi-bd-opplugin", new Object[0]));
            }
        }

        // 科目行级互斥
        Map<Long, ExtendedDataEntity> pendingAccounts = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject accountDyn = dataEntity.getDataEntity();
            pendingAccounts.put(accountDyn.getLong("id"), dataEntity);
        }
        // The returned map holds only the accounts whose mutex could not be obtained, with the
        // message to show for each.
        Map<Long, String> requireMutex = AccountDataMutexUtil.requireMutex("bd_accountview", pendingAccounts.keySet());
        for (Map.Entry<Long, String> entry : requireMutex.entrySet()) {
            addErrorMessage(pendingAccounts.get(entry.getKey()), entry.getValue());
            // Removing the refused account means its id is never added to mutexAccountIds, so the
            // op does not release a mutex it never held.
            pendingAccounts.remove(entry.getKey());
        }

        for (Map.Entry<Long, ExtendedDataEntity> entry : pendingAccounts.entrySet()) {
            // Added before the checks below, so an account that fails them is still released in
            // onReturnOperation.
            mutexAccountIds.add(entry.getKey());
            ExtendedDataEntity dataEntity = entry.getValue();
            DynamicObject account = dataEntity.getDataEntity();
            // 结束日期不是版本结束日期则不是最新版本科目，不进行更新凭证
            if (account.getDate("enddate").compareTo(AccountVersionUtil.getEndDate()) != 0) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("科目%s不是最新版本科目请选择最新版本科目。", "UpdateVoucherValidator_3", "fi-bd-opplugin", new Object[0]), account.getString("number")));
            }
            // Both checks can add an error to the same account.
            if (!account.getBoolean("isleaf")) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("科目“%s”不是明细科目。", "UpdateVoucherValidator_4", "fi-bd-opplugin", new Object[0]), account.getString("number")));
            }
        }
    }
}
