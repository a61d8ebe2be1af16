/*
 * Operations that trigger bill-parameter checks, with a lookup from the operation code; save is
 * the only constant.
 */
package kd.fi.fa.enums;

/**
 * 触发单据参数业务校验的操作
 */
public enum BillParamOperateTypeEnum {
    SAVE("save");

    private final String operateType;

    BillParamOperateTypeEnum(String operateType) {
        this.operateType = operateType;
    }

    /**
     * 按操作类型取值，未知的操作为null。
     */
    public static BillParamOperateTypeEnum getEnumByOperateType(String operateType) {
        for (BillParamOperateTypeEnum value : values()) {
            // The match is case-sensitive, so Save or a null code gives null.
            if (value.operateType.equals(operateType)) {
                return value;
            }
        }
        return null;
    }
}
