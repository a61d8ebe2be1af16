/*
 * Keeps a map from old account id to new account id, filled by addAccountRef and returned as the
 * live map itself by getOldAndNewAccountRef, so a caller's changes reach this object.
 */
package kd.bos.ext.fi.accountref;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 科目对照：原科目 -> 新科目
 */
public class AccountRef implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<Long, Long> oldAndNewAccountRef = new HashMap<>();

    /**
     * @param assgrpRef 新旧科目之间核算维度的对照，为空时维度不变
     */
    public void addAccountRef(long newAccountId, long oldAccountId, Map<?, ?> assgrpRef) {
        // Keyed by the old id despite the argument order; adding the same old id twice keeps the
        // last new id.
        oldAndNewAccountRef.put(oldAccountId, newAccountId);
    }

    public Map<Long, Long> getOldAndNewAccountRef() {
        return oldAndNewAccountRef;
    }

    @Override
    public String toString() {
        return oldAndNewAccountRef.toString();
    }
}
