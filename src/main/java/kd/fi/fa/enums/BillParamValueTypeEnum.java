/*
 * Value types of bill parameters, with a lookup from the type code.
 */
package kd.fi.fa.enums;

/**
 * 单据参数值类型；类型编码后接“val”即单据参数上该类型的值字段。
 */
public enum BillParamValueTypeEnum {
    TEXT("text"), DATE("date"), COMBOX("combox"), DECIMAL("decimal"), BOOLEAN("boolean"), LONG("long");

    private final String type;

    BillParamValueTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * 按类型编码取值类型，未设置或未知的编码为文本。
     */
    public static BillParamValueTypeEnum getEnumByType(String type) {
        for (BillParamValueTypeEnum value : values()) {
            if (value.type.equals(type)) {
                return value;
            }
        }
        // The match is case-sensitive with a text fallback: long gives LONG, while Long or null
        // gives TEXT.
        return TEXT;
    }
}
