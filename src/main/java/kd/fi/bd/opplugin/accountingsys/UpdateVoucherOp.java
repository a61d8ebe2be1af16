/*
 * Runs the voucher update operation over selected accounts for one organisation and account table,
 * both taken from the operation's option variables "useorg" and "accounttable". The validator it
 * registers shares the mutexAccountIds set with this class, and adds the id of each account whose
 * row mutex it obtained. beginOperationTransaction packs each account's id, master id, table,
 * start date, default assist values and enaccheck flag into an UpdateVoucherParam. It sends that
 * as JSON to the gl UpdateVoucherService. onReturnOperation then unlocks the
 * organisation-plus-table lock and batch-releases the shared account ids.
 */
package kd.fi.bd.opplugin.accountingsys;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bd.util.AccountDataMutexUtil;

public class UpdateVoucherOp extends AbstractOperationServicePlugIn {
    /**
     * Filled by UpdateVoucherValidator through the reference passed in onAddValidators, and read
     * back in onReturnOperation to release the row mutexes.
     */
    private Set<Long> mutexAccountIds = new HashSet<>(16);

    /**
     * Loads the fields read later: enddate and isleaf by the validator, and the checkitementry
     * sub-fields by getDefaultAssgrp and isReci.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("createorg");
        fieldKeys.add("masterid");
        fieldKeys.add("checkitementry");
        fieldKeys.add("accounttable");
        // 将启用日期也添加到prepareproperty中
        fieldKeys.add("startdate");
        fieldKeys.add("enddate");
        fieldKeys.add("isleaf");
        fieldKeys.add("checkitementry");
        fieldKeys.add("checkitementry.asstactitem");
        fieldKeys.add("checkitementry.asstactitem.flexfield");
        fieldKeys.add("checkitementry.defaulid");
        fieldKeys.add("checkitementry.asstactitem.valuetype");
        fieldKeys.add("checkitementry.enaccheck");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The same set instance is handed over, so ids the validator adds are visible here without
        // copying.
        e.getValidators().add(new UpdateVoucherValidator(mutexAccountIds));
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);
        // Both default to "0" when unset, the value the validator rejects before any lock is
        // taken.
        String useOrg = getOption().getVariableValue("useorg", "0");
        String accountTable = getOption().getVariableValue("accounttable", "0");

        // 释放“组织+科目表”的凭证更新锁
        String lockKey = "fi/bd/updatevoucher/" + useOrg + accountTable;
        // The key is built exactly as in UpdateVoucherValidator, so this unlock targets the lock
        // that validate tried to take.
        try (DLock lock = DLock.create(lockKey).fastMode();) {
            lock.unlock();
        }
        // Releases every id the validator recorded, including accounts that later failed the
        // version or leaf checks.
        AccountDataMutexUtil.batchRelease("bd_accountview", mutexAccountIds);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        UpdateVoucherParam param = new UpdateVoucherParam();
        String useOrg = getOption().getVariableValue("useorg", "0");
        // Long.parseLong throws NumberFormatException if the variable is not a plain number.
        long useOrgId = Long.parseLong(useOrg);
        String accountTable = getOption().getVariableValue("accounttable", "0");
        long accountTableId = Long.parseLong(accountTable);
        param.setOrg(useOrgId);
        param.setAccountTable(accountTableId);
        DynamicObject[] dataEntities = e.getDataEntities();
        HashMap<Long, Long> master2Id = new HashMap<>(dataEntities.length);
        Set<Long> accountIdSet = new HashSet<>(dataEntities.length);
        Set<Long> accountMasteridSet = new HashSet<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            accountIdSet.add(dataEntity.getLong("id"));
            accountMasteridSet.add(dataEntity.getLong("masterid"));
            // If two entities share a masterid, the later one's id overwrites the earlier in
            // master2Id, while both ids stay in accountIdSet.
            master2Id.put(dataEntity.getLong("masterid"), dataEntity.getLong("id"));
        }
        param.setAccountIdSet(accountIdSet);
        param.setMaster2Id(master2Id);
        param.setAccountMasteridSet(accountMasteridSet);

        List<AccountReplace> accountReplaces = param.getAccounts();
        // A freshly built param has no list yet, so this branch creates one sized to the entity
        // count.
        if (null == accountReplaces) {
            accountReplaces = new ArrayList<>(dataEntities.length);
            param.setAccounts(accountReplaces);
        }
        for (DynamicObject account : dataEntities) {
            // Each account becomes one AccountReplace, in the order of dataEntities.
            Map<String, Object> defaultAssgrp = getDefaultAssgrp(account);
            accountReplaces.add(new AccountReplace(account.getLong("id"), account.getLong("masterid"),account.getLong("accounttable_id"), defaultAssgrp, account.getDate("startdate"),isReci(account)));
        }

        String paramJson;
        try {
            paramJson = JSONUtils.toString(param);
        } catch (IOException e1) {
            // On a serialisation failure the error message embeds param.toString().
            throw new KDBizException(e1.getCause(), new ErrorCode("",
                    String.format(ResManager.loadKDString("参数转化失败：%s", "UpdateVoucherOp_0", "fi-bd-opplugin", new Object[0]), param.toString())));
        }
        // The JSON string is the only argument passed to the gl service's updateVoucher method.
        DispatchServiceHelper.invokeBizService("fi", "gl", "UpdateVoucherService", "updateVoucher", new Object[]{paramJson});
    }

    private Map<String, Object> getDefaultAssgrp(DynamicObject account) {
        DynamicObjectCollection assistEntries = account.getDynamicObjectCollection("checkitementry");
        // An account with no assist entries gets an empty map, not null.
        if (null == assistEntries || assistEntries.size() == 0) {
            return new HashMap<>(1);
        }

        Map<String, Object> assistMap = new HashMap<>(assistEntries.size());
        for (DynamicObject entry : assistEntries) {

            Object defaultval = entry.get("defaulid");
            // Example: defaulid "123" with valuetype "1" becomes 123L, while with valuetype "3" it
            // stays the raw value; null or "" values are stored unchanged.
            if(defaultval != null && !defaultval.equals("") && !entry.getString("asstactitem.valuetype").equals("3")) {
                defaultval = Long.parseLong(entry.get("defaulid").toString());
            }
            // Keyed by the entry's flexfield, so a repeated flexfield keeps only the last entry's
            // value.
            assistMap.put(entry.getString("asstactitem.flexfield"),defaultval);
        }
        return assistMap;
    }

    private boolean isReci(DynamicObject account) {
        DynamicObjectCollection assistEntries = account.getDynamicObjectCollection("checkitementry");
        if (null == assistEntries || assistEntries.size() == 0) {
            return false;
        }
        for (DynamicObject entry : assistEntries) {
            // Returns true as soon as any assist entry has enaccheck set; with no entries the
            // result is false.
            if (entry.getBoolean("enaccheck")){
                return true;
            }
        }
        return false;
    }
}
