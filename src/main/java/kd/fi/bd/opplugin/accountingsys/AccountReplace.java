/*
 * Holds one replacement of an account or auxiliary accounting group: the id, masterId, account
 * table id, a string-keyed map of group values, a begin date and the isReci flag. Values go in
 * through the six-argument constructor or the setters and come back unchanged through the getters.
 * toString prints all six fields.
 */
package kd.fi.bd.opplugin.accountingsys;

import java.util.Date;
import java.util.Map;

/**
 * @Title 账号或辅助核算组替换对象
 *
 */
public class AccountReplace {
    private long id;
    private long masterId;
    private long accountTable;
    /**
     * The setter and the constructor store the caller's map reference, not a copy. Later changes
     * the caller makes to that map therefore show through getAssgrps.
     */
    private Map<String, Object> assgrps;
    private Date begindate;
    private boolean isReci;

    /**
     * Leaves the longs at 0, isReci at false, and the map and date null until the setters run.
     */
    public AccountReplace() {
        
    }
    public AccountReplace (long id, long masterId, long accountTable, Map<String, Object>assgrps, Date begindate, boolean isReci) {
        this.id = id;
        this.masterId = masterId;
        this.accountTable = accountTable;
        this.assgrps = assgrps;
        this.begindate = begindate;
        this.isReci = isReci;
    }
    
    public long getId() {
        return id;
    }
    public void setId(long id) {
        this.id = id;
    }
    public long getMasterId() {
        return masterId;
    }
    public void setMasterId(long masterId) {
        this.masterId = masterId;
    }
    public long getAccountTable() {
        return accountTable;
    }
    public void setAccountTable(long accountTable) {
        this.accountTable = accountTable;
    }
    public Map<String, Object> getAssgrps() {
        return assgrps;
    }
    public void setAssgrps(Map<String, Object> assgrps) {
        this.assgrps = assgrps;
    }
    public Date getBegindate() {
        return begindate;
    }
    public void setBegindate(Date begindate) {
        this.begindate = begindate;
    }
    public boolean isReci() {
        return isReci;
    }
    public void setReci(boolean isReci) {
        this.isReci = isReci;
    }
    
    @Override
    public String toString() {
        return "AccountReplace [id=" + id + ", masterId=" + masterId + ", accountTable=" + accountTable + ", assgrps="
                + assgrps + ", begindate=" + begindate + ", isReci=" + isReci + "]";
    }
    
    
}
