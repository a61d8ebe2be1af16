/* Stand-in for the host platform (not the platform itself): string helpers. */
package kd.bos.orm.util;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static String arrayToDelimitedString(Object[] arr, String delim) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; arr != null && i < arr.length; i++) {
            sb.append(i == 0 ? "" : delim).append(arr[i]);
        }
        return sb.toString();
    }
}
