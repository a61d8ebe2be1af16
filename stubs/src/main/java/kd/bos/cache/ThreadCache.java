/* Stand-in for the host platform (not the platform itself): values kept for the thread's current request. */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class ThreadCache {
    private static final ThreadLocal<Map<Object, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    public static Object get(Object key) {
        return CACHE.get().get(key);
    }

    public static void put(Object key, Object value) {
        CACHE.get().put(key, value);
    }

    public static void remove(Object key) {
        CACHE.get().remove(key);
    }

    /** Called by the host when a request ends. */
    public static void release() {
        CACHE.get().clear();
    }
}
