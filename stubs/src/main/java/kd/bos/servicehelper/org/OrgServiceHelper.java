/* Stand-in for the host platform (not the platform itself): org queries, read from the org tree as OrgUnitServiceHelper does. */
package kd.bos.servicehelper.org;

import java.util.List;

public class OrgServiceHelper {
    public static List<Long> getAllSubordinateOrgs(String viewType, List<Long> orgIds, boolean includeSelf) {
        return OrgUnitServiceHelper.getAllSubordinateOrgs(viewType, orgIds, includeSelf);
    }
}
