/* Stand-in for the host platform (not the platform itself): thread-local values that the host clears when a request (an operation run) ends. */
package kd.bos.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ThreadLocals {
    private static final List<ThreadLocal<?>> ALL = new CopyOnWriteArrayList<>();

    public static <T> ThreadLocal<T> create() {
        ThreadLocal<T> t = new ThreadLocal<>();
        ALL.add(t);
        return t;
    }

    /** Called by the host when a request ends. */
    public static void release() {
        ALL.forEach(ThreadLocal::remove);
    }
}
