/* Stand-in for the host platform (not the platform itself): null-safe emptiness of collections and maps (the same as kd.bos.util.CollectionUtils). */
package kd.bos.orm.util;

public class CollectionUtils extends kd.bos.util.CollectionUtils {
}
