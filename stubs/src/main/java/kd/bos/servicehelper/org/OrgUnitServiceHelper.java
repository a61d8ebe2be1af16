/* Stand-in for the host platform (not the platform itself): the org tree of a view, read from bos_org_structure
 * (view, org, parent). */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
    /** Org to its parent (0 for a root) in the view. */
    private static Map<Long, Long> parents(String viewType) {
        Map<Long, Long> map = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org,parent",
                new QFilter("view", "=", Long.parseLong(viewType)).toArray())) {
            map.put(row.getLong("org"), row.getLong("parent"));
        }
        return map;
    }

    /** The orgs under the given ones, at any depth, and the given ones too when includeSelf. */
    public static List<Long> getAllSubordinateOrgs(String viewType, List<Long> orgIds, boolean includeSelf) {
        Map<Long, Long> parents = parents(viewType);
        Set<Long> result = new LinkedHashSet<>();
        if (includeSelf) {
            result.addAll(orgIds);
        }
        List<Long> level = new ArrayList<>(orgIds);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (Map.Entry<Long, Long> e : parents.entrySet()) {
                if (level.contains(e.getValue()) && result.add(e.getKey())) {
                    next.add(e.getKey());
                }
            }
            level = next;
        }
        return new ArrayList<>(result);
    }

    /** The superior orgs, the nearest first; empty for a root. */
    public static List<Long> getSuperiorOrgs(String viewType, long orgId) {
        Map<Long, Long> parents = parents(viewType);
        List<Long> result = new ArrayList<>();
        for (Long p = parents.get(orgId); p != null && p != 0 && !result.contains(p); p = parents.get(p)) {
            result.add(p);
        }
        return result;
    }

    /** The root of the default view ("10"). */
    public static long getRootOrgId() {
        for (Map.Entry<Long, Long> e : parents("10").entrySet()) {
            if (e.getValue() == 0) {
                return e.getKey();
            }
        }
        return 0L;
    }
}
