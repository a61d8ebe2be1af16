/* Stand-in for the host platform (not the platform itself): a logger. */
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void info(String fmt, Object... args);

    void warn(String msg);

    void warn(String fmt, Object... args);

    void error(String msg);

    void error(Throwable e);

    void error(String msg, Throwable e);

    void error(String fmt, Object... args);
}
