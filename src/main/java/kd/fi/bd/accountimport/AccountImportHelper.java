/*
 * Gives a fresh counter map over the repeatable check item and currency columns, each starting at
 * 0.
 */
package kd.fi.bd.accountimport;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 科目按列导入的辅助方法
 */
public class AccountImportHelper {

    private static final String[] REPEAT_COLUMNS = {"checkitementry_id", "asstactitem.number", "asstactitem.name",
        "isrequire", "isdetail", "enaccheck", "currencyentry_id", "currency.number", "currency.name"};

    /**
     * 可重复出现的核算维度、币别列标识，及其下一个序号（从0开始）
     */
    public static Map<String, Integer> getSizeMap() {
        // Insertion order keeps the column order of REPEAT_COLUMNS; a new map per call lets each
        // import count on its own.
        Map<String, Integer> sizeMap = new LinkedHashMap<>(16);
        for (String column : REPEAT_COLUMNS) {
            sizeMap.put(column, 0);
        }
        return sizeMap;
    }
}
