/* Stand-in for the host platform (not the platform itself): string helpers. */
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static String join(Object[] arr) {
        return join(arr, "");
    }

    public static String join(Object[] arr, char sep) {
        return join(arr, String.valueOf(sep));
    }

    public static String join(Object[] arr, String sep) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; arr != null && i < arr.length; i++) {
            sb.append(i == 0 ? "" : sep).append(arr[i]);
        }
        return sb.toString();
    }
}
