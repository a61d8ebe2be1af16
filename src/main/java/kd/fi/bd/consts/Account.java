/*
 * Holds account constants: a helper that builds the ".id" field key and a rank for each currency
 * accounting scope.
 */
package kd.fi.bd.consts;

import java.util.HashMap;
import java.util.Map;

/**
 * 科目（bd_accountview）的常量
 */
public class Account {

    private static final Map<String, Integer> CURTYPEVALS = new HashMap<>(3);

    static {
        // 币种核算范围由小到大：不核算外币、指定币种、所有币种
        CURTYPEVALS.put("nocurrency", 0);
        CURTYPEVALS.put("descurrency", 1);
        CURTYPEVALS.put("allcurrency", 2);
    }

    /**
     * For example, "parent" gives "parent.id".
     */
    public static String getDotId(String key) {
        return key + ".id";
    }

    /**
     * Every call returns the same map instance, not a copy.
     */
    public static Map<String, Integer> getCurtypevals() {
        return CURTYPEVALS;
    }
}
