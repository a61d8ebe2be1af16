/*
 * Hands out one DistributeCache per CacheModule, created on first request and kept for the life of
 * the process.
 */
package kd.fi.bd.cache;

import java.util.EnumMap;
import java.util.Map;

public class CacheHelper {

    private static final Map<CacheModule, DistributeCache> CACHES = new EnumMap<>(CacheModule.class);

    /**
     * synchronized because EnumMap itself is not thread-safe.
     */
    public static synchronized DistributeCache getDistributeCache(CacheModule module) {
        return CACHES.computeIfAbsent(module, m -> new DistributeCache());
    }
}
