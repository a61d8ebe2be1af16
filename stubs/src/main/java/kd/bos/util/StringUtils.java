/* Stand-in for the host platform (not the platform itself): string helpers (the same as kd.bos.dataentity.utils.StringUtils). */
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
