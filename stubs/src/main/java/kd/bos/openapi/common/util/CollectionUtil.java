/* Stand-in for the host platform (not the platform itself): null-safe emptiness of maps and collections (the same as kd.bos.util.CollectionUtils). */
package kd.bos.openapi.common.util;

public class CollectionUtil extends kd.bos.util.CollectionUtils {
}
