/* Stand-in for the host platform (not the platform itself): loggers over java.util.logging; "{}" in a message takes the next argument. */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return getLog(cls.getName());
    }

    public static Log getLog(String name) {
        Logger l = Logger.getLogger(name);
        return new Log() {
            private String fmt(String f, Object... args) {
                StringBuilder sb = new StringBuilder();
                int a = 0;
                int i = 0;
                while (f != null && i < f.length()) {
                    if (f.startsWith("{}", i) && args != null && a < args.length) {
                        sb.append(args[a++]);
                        i += 2;
                    } else {
                        sb.append(f.charAt(i++));
                    }
                }
                return sb.toString();
            }

            private Throwable last(Object... args) {
                return args != null && args.length > 0 && args[args.length - 1] instanceof Throwable
                        ? (Throwable) args[args.length - 1] : null;
            }

            public void info(String msg) { l.info(msg); }
            public void info(String f, Object... args) { l.log(Level.INFO, fmt(f, args), last(args)); }
            public void warn(String msg) { l.warning(msg); }
            public void warn(String f, Object... args) { l.log(Level.WARNING, fmt(f, args), last(args)); }
            public void error(String msg) { l.severe(msg); }
            public void error(Throwable e) { l.log(Level.SEVERE, String.valueOf(e), e); }
            public void error(String msg, Throwable e) { l.log(Level.SEVERE, msg, e); }
            public void error(String f, Object... args) { l.log(Level.SEVERE, fmt(f, args), last(args)); }
        };
    }
}
