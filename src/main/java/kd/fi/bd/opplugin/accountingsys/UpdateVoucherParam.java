/*
 * Holds the voucher update request that UpdateVoucherOp fills through its setters and serialises
 * with JSONUtils; every field is a plain property with a matching getter and setter.
 */
package kd.fi.bd.opplugin.accountingsys;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class UpdateVoucherParam {
    /**
     * Organisation id parsed from the "useorg" option variable.
     */
    private long org;

    /**
     * Maps each account's master id to its account id; a repeated master id keeps the last id put.
     */
    private HashMap<Long, Long> master2Id;

    private Set<Long> accountIdSet;

    private Set<Long> accountMasteridSet;

    /**
     * Account table id parsed from the "accounttable" option variable.
     */
    private long accountTable;

    /**
     * Stays null until set; UpdateVoucherOp assigns a list with one entry per selected account.
     */
    private List<AccountReplace> accounts;


    /**
     * UpdateVoucherOp builds the param through this constructor and then calls the setters.
     */
    public UpdateVoucherParam() {
    }

    public UpdateVoucherParam(long org, HashMap<Long, Long> master2Id, Set<Long> accountIdSet, Set<Long> accountMasteridSet, long accountTable, List<AccountReplace> accounts) {
        this.org = org;
        this.master2Id = master2Id;
        this.accountIdSet = accountIdSet;
        this.accountMasteridSet = accountMasteridSet;
        this.accountTable = accountTable;
        this.accounts = accounts;
    }

    public long getOrg() {
        return org;
    }

    public void setOrg(long org) {
        this.org = org;
    }

    public HashMap<Long, Long> getMaster2Id() {
        return master2Id;
    }

    public void setMaster2Id(HashMap<Long, Long> master2Id) {
        this.master2Id = master2Id;
    }

    public Set<Long> getAccountIdSet() {
        return accountIdSet;
    }

    public void setAccountIdSet(Set<Long> accountIdSet) {
        this.accountIdSet = accountIdSet;
    }

    public Set<Long> getAccountMasteridSet() {
        return accountMasteridSet;
    }

    public void setAccountMasteridSet(Set<Long> accountMasteridSet) {
        this.accountMasteridSet = accountMasteridSet;
    }

    public long getAccountTable() {
        return accountTable;
    }

    public void setAccountTable(long accountTable) {
        this.accountTable = accountTable;
    }

    public List<AccountReplace> getAccounts() {
        return accounts;
    }

    public void setAccounts(List<AccountReplace> accounts) {
        this.accounts = accounts;
    }
    
}
