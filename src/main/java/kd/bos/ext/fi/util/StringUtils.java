/*
 * Treats null and zero-length strings as empty; a string of spaces is not empty.
 */
package kd.bos.ext.fi.util;

/**
 * 字符串工具
 */
public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }
}
