/*
 * Bundles an old table id, a new table id and their AccountRef, all fixed at construction; the
 * executor compares the two table ids to decide whether mapping rows are also rewritten.
 */
package kd.bos.ext.fi.accountref;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * 科目表对照：原科目表、新科目表及其科目对照
 */
public class AccountTableRef implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long oldTableId;
    private final long newTableId;
    private final AccountRef accountRef;

    public AccountTableRef(long oldTableId, long newTableId, AccountRef accountRef) {
        this.oldTableId = oldTableId;
        this.newTableId = newTableId;
        this.accountRef = accountRef;
    }

    public long getOldTableId() {
        return oldTableId;
    }

    public long getNewTableId() {
        return newTableId;
    }

    public AccountRef getAccountRef() {
        return accountRef;
    }

    /**
     * Returns a fresh set of the map's values, so a new id shared by several old accounts appears
     * once.
     */
    public Set<Long> getNewAccountIdSet() {
        return new HashSet<>(accountRef.getOldAndNewAccountRef().values());
    }

    @Override
    public String toString() {
        // Example: tables 1 and 2 with map {10=20} print as 1->2:{10=20}.
        return oldTableId + "->" + newTableId + ":" + accountRef;
    }
}
