/*
 * Tells whether an account type code is one of the budget types.
 */
package kd.fi.bd.consts;

import java.util.Arrays;
import java.util.List;

/**
 * 科目类型的科目属性（accounttype）：0 资产，4 损益，5 表外；6、7、8 为预算类（预算收入、预算支出、预算结余）
 */
public class AccountType {

    private static final List<String> BUDGET_TYPES = Arrays.asList("6", "7", "8");

    /**
     * Matches only the exact strings "6", "7" or "8", so null or "06" gives false.
     */
    public static boolean isBudGetType(String accountType) {
        return BUDGET_TYPES.contains(accountType);
    }
}
