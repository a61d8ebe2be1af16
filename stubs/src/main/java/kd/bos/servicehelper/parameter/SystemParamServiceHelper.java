/* Stand-in for the host platform (not the platform itself): system parameters; whether users are shown stack
 * traces is the system property fi.showstacktrace. */
package kd.bos.servicehelper.parameter;

public class SystemParamServiceHelper {
    public static boolean isShowStackTrace() {
        return Boolean.getBoolean("fi.showstacktrace");
    }
}
