/*
 * Jump modes for closing registration, each mapped to a code string: GL_MODE is "1" and CHECK_MODE
 * is "2".
 */
package kd.fi.bd.enums;

/**
 * 结账登记的跳转方式：结账结果的明细链接打开总账结账明细，或打开检查日志列表
 */
public enum SkipMode {
    GL_MODE("1"),
    CHECK_MODE("2");

    private final String value;

    SkipMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
