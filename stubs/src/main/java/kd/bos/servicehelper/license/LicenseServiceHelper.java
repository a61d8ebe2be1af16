/* Stand-in for the host platform (not the platform itself): licence checks. No licence is issued to
 * this machine, so every feature group answers "no licence". */
package kd.bos.servicehelper.license;

import kd.bos.license.LicenseCheckResult;

public class LicenseServiceHelper {
    public static LicenseCheckResult checkGroup(String groupNumber) {
        return new LicenseCheckResult(Boolean.FALSE);
    }
}
