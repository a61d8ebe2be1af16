/* Stand-in for the host platform (not the platform itself): the org tree of a view, read from bos_org_structure
 * (view, org, parent), and the view schemes (bos_org_viewschema) with their trees written. A view's root is the node
 * whose parent is not in the view. The tree calls record on each OrgParam whether it was done and why not; a node whose
 * parent (or, to delete, whose children) the same call handles waits for it. */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.org.model.OrgApiResult;
import kd.bos.org.model.OrgParam;
import kd.bos.org.model.ViewSchemaParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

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

    /** The root of each view (views without nodes are left out). */
    public static Map<Long, Long> getRootOrgId(List<Long> viewIds) {
        Map<Long, Long> roots = new HashMap<>();
        for (Long viewId : viewIds) {
            Map<Long, Long> parents = parents(String.valueOf(viewId));
            for (Map.Entry<Long, Long> e : parents.entrySet()) {
                if (!parents.containsKey(e.getValue())) {
                    roots.put(viewId, e.getKey());
                }
            }
        }
        return roots;
    }

    /** Adds a view scheme (with customId as its id when given) or changes the one of id; numbers are unique. */
    public static OrgApiResult saveOrgViewSchema(ViewSchemaParam param) {
        Long id = param.getId() != null ? param.getId() : param.getCustomId();
        QFilter sameNumber = new QFilter("number", "=", param.getNumber());
        if (id != null) {
            sameNumber = sameNumber.and("id", "!=", id);
        }
        if (QueryServiceHelper.exists("bos_org_viewschema", sameNumber.toArray())) {
            return new OrgApiResult(false, "视图方案编码" + param.getNumber() + "已存在。");
        }
        DynamicObject view = id == null ? null : BusinessDataServiceHelper.loadSingleFromCache(id, "bos_org_viewschema");
        if (param.getId() != null && view == null) {
            return new OrgApiResult(false, "视图方案" + id + "不存在。");
        }
        if (view == null) {
            view = BusinessDataServiceHelper.newDynamicObject("bos_org_viewschema");
            view.set("id", id);
        } else if (param.getId() == null) {
            return new OrgApiResult(false, "视图方案" + id + "已存在。");
        }
        view.set("number", param.getNumber());
        view.set("name", param.getName());
        SaveServiceHelper.save(new DynamicObject[] {view});
        return new OrgApiResult(true, null);
    }

    /** Puts the root of the view: the org under the given parent, which need not be in the view. */
    public static void addDutyRoot(OrgParam param) {
        each(Collections.singletonList(param), p -> put(p, false));
    }

    /** Adds orgs that are not yet in the view, each under a parent in it. */
    public static void addDuty(List<OrgParam> params) {
        each(params, p -> {
            long viewId = viewId(p.getDuty());
            return viewId != 0 && nodes(viewId).containsKey(p.getId()) ? "组织" + p.getId() + "已在视图中。" : put(p, true);
        });
    }

    /** Adds orgs to the view or moves them under another parent in it. */
    public static void addOrUpdate(List<OrgParam> params) {
        each(params, p -> put(p, true));
    }

    /** Takes orgs without children out of the view (an org not in it is done already). */
    public static void deleteDuty(List<OrgParam> params) {
        each(params, p -> {
            long viewId = viewId(p.getDuty());
            if (viewId == 0) {
                return "组织视图方案" + p.getDuty() + "不存在。";
            }
            Map<Long, DynamicObject> nodes = nodes(viewId);
            DynamicObject node = nodes.get(p.getId());
            if (node == null) {
                return null;
            }
            for (DynamicObject n : nodes.values()) {
                if (n.getLong("parent_id") == p.getId()) {
                    return "组织" + p.getId() + "有下级组织，不能删除。";
                }
            }
            DeleteServiceHelper.delete(node.getDataEntityType(), new Object[] {node.getPkValue()});
            refreshLeaf(viewId);
            return null;
        });
    }

    /** Runs the step on each param, again on those that failed while any other got done. */
    private static void each(List<OrgParam> params, Function<OrgParam, String> step) {
        List<OrgParam> pending = new ArrayList<>(params);
        boolean progress = true;
        while (progress) {
            progress = false;
            for (Iterator<OrgParam> it = pending.iterator(); it.hasNext();) {
                OrgParam p = it.next();
                String msg = step.apply(p);
                p.setSuccess(msg == null);
                p.setMsg(msg);
                if (msg == null) {
                    it.remove();
                    progress = true;
                }
            }
        }
    }

    private static String put(OrgParam p, boolean parentInView) {
        long viewId = viewId(p.getDuty());
        if (viewId == 0) {
            return "组织视图方案" + p.getDuty() + "不存在。";
        }
        if (!QueryServiceHelper.exists("bos_org", p.getId())) {
            return "组织" + p.getId() + "不存在。";
        }
        Map<Long, DynamicObject> nodes = nodes(viewId);
        if (parentInView) {
            if (!nodes.containsKey(p.getParentId())) {
                return "组织" + p.getId() + "的上级组织" + p.getParentId() + "不在视图中。";
            }
            long up = p.getParentId();
            for (int i = 0; i <= nodes.size() && nodes.containsKey(up); i++) {
                if (up == p.getId()) {
                    return "组织" + p.getId() + "的上级组织不能是它自己或它的下级组织。";
                }
                up = nodes.get(up).getLong("parent_id");
            }
        }
        DynamicObject node = nodes.get(p.getId());
        if (node == null) {
            node = BusinessDataServiceHelper.newDynamicObject("bos_org_structure");
            node.set("view", viewId);
            node.set("org", p.getId());
        }
        node.set("parent", p.getParentId());
        SaveServiceHelper.save(new DynamicObject[] {node});
        refreshLeaf(viewId);
        return null;
    }

    private static long viewId(String number) {
        DynamicObject view = QueryServiceHelper.queryOne("bos_org_viewschema", "id", new QFilter("number", "=", number).toArray());
        return view == null ? 0L : view.getLong("id");
    }

    /** The nodes of the view by org. */
    private static Map<Long, DynamicObject> nodes(long viewId) {
        Map<Long, DynamicObject> nodes = new HashMap<>();
        for (DynamicObject node : BusinessDataServiceHelper.load("bos_org_structure", "org,parent",
                new QFilter("view", "=", viewId).toArray())) {
            nodes.put(node.getLong("org_id"), node);
        }
        return nodes;
    }

    /** A node is a leaf when no node of the view has it as parent. */
    private static void refreshLeaf(long viewId) {
        DB.update(DBRoute.of("base"), "UPDATE t_org_structure s SET fisleaf = CASE WHEN EXISTS (SELECT 1 FROM t_org_structure c "
                + "WHERE c.fviewid = s.fviewid AND c.fparentid = s.forgid) THEN '0' ELSE '1' END WHERE s.fviewid = ?",
                new Object[] {viewId});
    }
}
