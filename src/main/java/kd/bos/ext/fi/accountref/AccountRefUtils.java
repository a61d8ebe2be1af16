/*
 * Turns the reference check of AccountTableRefUtils into a yes or no per account for one date: an
 * account is true when a mapping row of a scheme enabled on or before that date names it as old or
 * new account.
 */
package kd.bos.ext.fi.accountref;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;


/**
 * 科目表引用（科目表版本化）是否启用
 */
public class AccountRefUtils {

    /**
     * 各科目在该日期是否被已启用的科目表版本化方案引用
     */
    public static Map<Long, Boolean> isAccountTableRefEnabled(Date date, List<Long> accountIds) {
        Set<Long> referenced = new HashSet<>();
        // With a null date nothing is queried, so every id maps to false.
        if (date != null) {
            referenced = AccountTableRefUtils.batchCheckAccountTableRef(0L, new HashSet<>(), new HashSet<>(accountIds), date)
                    .keySet();
        }
        Map<Long, Boolean> result = new HashMap<>(accountIds.size());
        for (Long id : accountIds) {
            result.put(id, referenced.contains(id));
        }
        return result;
    }
}
