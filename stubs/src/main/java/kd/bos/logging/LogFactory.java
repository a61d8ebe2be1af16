/* Stand-in for the host platform (not the platform itself): loggers over java.util.logging; "{}" in a message takes the next argument. */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wraps a java.util.logging logger: each "{}" takes the next argument, a trailing Throwable is
 * attached to the record, and warn and error log at WARNING and SEVERE.
 */
public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return getLog(cls.getName());
    }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        return new Log() {
            private String fmt(String format, Object... args) {
                StringBuilder sb = new StringBuilder();
                int next = 0;
                int i = 0;
                while (format != null && i < format.length()) {
                    if (format.startsWith("{}", i) && args != null && next < args.length) {
                        sb.append(args[next++]);
                        i += 2;
                    } else {
                        sb.append(format.charAt(i++));
                    }
                }
                return sb.toString();
            }

            private Throwable last(Object... args) {
                return args != null && args.length > 0 && args[args.length - 1] instanceof Throwable
                        ? (Throwable) args[args.length - 1] : null;
            }

            public void info(String msg) { logger.info(msg); }
            public void info(String format, Object... args) { logger.log(Level.INFO, fmt(format, args), last(args)); }
            public void warn(String msg) { logger.warning(msg); }
            public void warn(String format, Object... args) { logger.log(Level.WARNING, fmt(format, args), last(args)); }
            public void error(String msg) { logger.severe(msg); }
            public void error(Throwable e) { logger.log(Level.SEVERE, String.valueOf(e), e); }
            public void error(String msg, Throwable e) { logger.log(Level.SEVERE, msg, e); }
            public void error(String format, Object... args) { logger.log(Level.SEVERE, fmt(format, args), last(args)); }
        };
    }
}
