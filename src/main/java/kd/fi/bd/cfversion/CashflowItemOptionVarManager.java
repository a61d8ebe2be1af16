/*
 * Reads and writes string variables on an OperateOption that steer cash flow item saving:
 * validate-only, versioned save, adding a child under a versioned parent, and accounting dimension
 * change. The readers treat a variable as set only when it is "true" in any letter case or exactly
 * "1". The two setters write "true" or "false", so a value they store reads back unchanged.
 */
package kd.fi.bd.cfversion;

import kd.bos.dataentity.OperateOption;

/**
 * 现金流量项目保存的操作变量
 */
public class CashflowItemOptionVarManager {

    /** 仅执行校验 */
    private static final String ONLY_VALIDATE = "onlyvalidate";
    /** 版本化保存 */
    private static final String IS_VERSION = "isversion";
    /** 版本化新增下级：上级增加新版本 */
    private static final String IS_VERSION_ADD_LEAF = "isversionaddleaf";
    /** 核算维度有变更 */
    private static final String ASSIST_CHANGE = "assistchange";

    public static boolean isOnlyValidate(OperateOption option) {
        return isTrue(option, ONLY_VALIDATE);
    }

    public static boolean isVersion(OperateOption option) {
        return isTrue(option, IS_VERSION);
    }

    public static void setIsVersion(OperateOption option, boolean isVersion) {
        option.setVariableValue(IS_VERSION, String.valueOf(isVersion));
    }

    public static boolean isVersionAddLeaf(OperateOption option) {
        return isTrue(option, IS_VERSION_ADD_LEAF);
    }

    public static boolean isAssistChange(OperateOption option) {
        return isTrue(option, ASSIST_CHANGE);
    }

    public static void setAssistChange(OperateOption option, boolean isAssistChange) {
        option.setVariableValue(ASSIST_CHANGE, String.valueOf(isAssistChange));
    }

    /** 变量为 true 或 1 时成立 */
    private static boolean isTrue(OperateOption option, String key) {
        // A missing variable gives null, which matches neither test, so the flag reads false.
        String value = option.getVariableValue(key);
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
