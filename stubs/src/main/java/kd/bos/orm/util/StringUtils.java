/* Stand-in for the host platform (not the platform itself): string helpers. */
package kd.bos.orm.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
    public static String arrayToDelimitedString(Object[] arr, String delim) {
        return join(arr, delim);
    }
}
