/* Stand-in for the host platform (not the platform itself): a lock by name, held in this process until unlock (by any
 * handle of that name); closing a handle leaves the lock as it is. */
package kd.bos.dlock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DLock implements AutoCloseable {
    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();
    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public DLock fastMode() {
        return this;
    }

    public boolean tryLock() {
        return HELD.add(key);
    }

    public void unlock() {
        HELD.remove(key);
    }

    @Override
    public void close() {
    }
}
