/*
 * Each constant names one bill parameter key with a default text; getBoolean and getInt read it
 * from BillParamUtil under the same app id, falling back to that default.
 */
package kd.fi.bd.accountimport;

import kd.fi.bd.util.BillParamUtil;

/**
 * 科目导入配置：应用 P9H6JC5EVP1 的单据参数，未配置时取默认值
 */
public enum AccountImportConfig {
    // 按列导入走新的解析（列转分录），否则走旧的列转行解析
    IMPORT_NEW_BY_COLUMN("fi.bd.account.batchimport.newbycolumn", "true"),
    // 按列导入时核算维度列组的最大数量
    IMPORT_MAX_ASSIST_ENTRY_SIZE("fi.bd.account.batchimport.maxassistentrysize", "10"),
    // 按列导入时币别列组的最大数量
    IMPORT_MAX_CURR_ENTRY_SIZE("fi.bd.account.batchimport.maxcurrentrysize", "10");

    private final String key;
    private final String defaultValue;

    AccountImportConfig(String key, String defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public boolean getBoolean() {
        // Boolean.parseBoolean gives true only for true in any letter case, so any other stored
        // text turns the switch off.
        return Boolean.parseBoolean(BillParamUtil.getStringValue("P9H6JC5EVP1", key, defaultValue));
    }

    public int getInt() {
        // The default text is parsed here, so 10 becomes the integer 10 when nothing is set.
        return BillParamUtil.getIntegerValue("P9H6JC5EVP1", key, Integer.parseInt(defaultValue));
    }
}
