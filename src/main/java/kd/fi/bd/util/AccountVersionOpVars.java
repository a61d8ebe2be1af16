/*
 * Holds the operate-option variable names that mark how an account save was started, with static
 * checks that read them back. Each check only tests whether the variable is present through
 * containsVariable, so any value, even an empty one, turns the flag on. addMessageToOption lets a
 * save plug-in leave messages for each data package in the same option, keyed by the package
 * index, so the caller can read them after the operation.
 */
package kd.fi.bd.util;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

/**
 * 科目保存的操作变量
 */
public class AccountVersionOpVars {

    /** 版本化保存 */
    public static final String IS_VERSION = "isversion";
    /** 版本化新增末级科目 */
    public static final String IS_VERSION_ADD_LEAF = "isversionaddleaf";
    /** 仅执行校验 */
    public static final String ONLY_VALIDATOR = "onlyvalidator";
    /** 来自科目视图的保存 */
    public static final String VIEW_SAVE = "isviewsave";
    /** 来自修复 */
    public static final String IS_REPAIR = "isrepair";
    /** 分配 */
    public static final String IS_ASSIGN = "isassign";
    /** 批量添加核算维度 */
    public static final String BATCH_ADD_ASSIST = "isbatchaddassist";
    /** 版本化后自动分配下级组织 */
    public static final String AUTO_ASSIGN_CHILD = "autoassignchild";
    /** 校验消息的前缀，后接数据包序号 */
    public static final String MESSAGE_PREFIX = "message_";

    public static boolean isVersioning(OperateOption option) {
        return option.containsVariable(IS_VERSION);
    }

    public static boolean isVersionAddLeaf(OperateOption option) {
        return option.containsVariable(IS_VERSION_ADD_LEAF);
    }

    public static boolean isOnlyValidatorWork(OperateOption option) {
        return option.containsVariable(ONLY_VALIDATOR);
    }

    public static boolean isViewSave(OperateOption option) {
        return option.containsVariable(VIEW_SAVE);
    }

    /**
     * True when either the repair variable or the assign variable is set; the two cases are not
     * told apart.
     */
    public static boolean isFromRepairOrAssignView(OperateOption option) {
        return option.containsVariable(IS_REPAIR) || option.containsVariable(IS_ASSIGN);
    }

    public static boolean isBatchAddingAssist(OperateOption option) {
        return option.containsVariable(BATCH_ADD_ASSIST);
    }

    public static boolean isAutoAssignChildAfterVersioned(OperateOption option) {
        return option.containsVariable(AUTO_ASSIGN_CHILD);
    }

    /**
     * 把数据包的消息记到操作变量中（同一数据包的多条消息换行分隔），调用方操作后可取
     */
    public static void addMessageToOption(OperateOption option, ExtendedDataEntity entity, String message) {
        // There is one key per data package, e.g. index 2 gives message_2. A second message for
        // that package is stored as the old text, a newline, then the new text.
        String key = MESSAGE_PREFIX + entity.getDataEntityIndex();
        String old = option.getVariableValue(key);
        option.setVariableValue(key, old == null ? message : old + "\n" + message);
    }
}
