/*
 * Keeps string values in a ConcurrentHashMap shared by all threads.
 */
package kd.fi.bd.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 一个分区的字符串缓存（本进程内共享）
 */
public class DistributeCache {

    private final Map<String, String> values = new ConcurrentHashMap<>();

    /**
     * ConcurrentHashMap rejects a null key or value with NullPointerException.
     */
    public void put(String key, String value) {
        values.put(key, value);
    }

    /**
     * A missing key gives null.
     */
    public String get(String key) {
        return values.get(key);
    }
}
