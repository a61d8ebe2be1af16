/* Stand-in for the host platform (not the platform itself): the use range of base data. An object is used by
 * its creating org and by the orgs of its rows in the use-registration table (<table>usereg: fdataid, fuseorgid),
 * less the orgs of its rows in the exclusion table (<table>exc: fdataid, fuseorgid). refreshBaseDataUseRange
 * writes that range into <table>_u (fdataid, fuseorgid) where the entity has one. getCreateOrgList: the orgs that
 * may create base data: the orgs not disabled (the stand-in keeps no rights by user or app). batchAssignWithDetail
 * registers objects for orgs (fisassign '1'), except where the org already uses another object (another master)
 * of the same number. handleModify personalises an object for its use org: a copy of its own (a new row, the
 * same master id, created by that org) that the org uses instead of the original (excluded for it). */
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.basedata.service.BaseDataServiceImpl;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Db;
import kd.bos.stub.EntityDefs;

public class BaseDataServiceHelper {
    private static boolean hasTable(String table) {
        return !Db.query("SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = UPPER(?)",
                new Object[] {table}).isEmpty();
    }

    /** The ids of the objects of the entity that the org may use. */
    static Set<Long> usedIds(MainEntityType type, long orgId) {
        String table = type.getAlias();
        StringBuilder sql = new StringBuilder("SELECT fid FROM " + table + " WHERE fcreateorgid = ?");
        List<Object> params = new ArrayList<>(List.of(orgId));
        if (hasTable(table + "usereg")) {
            sql.append(" UNION SELECT fdataid FROM ").append(table).append("usereg WHERE fuseorgid = ?");
            params.add(orgId);
        }
        if (hasTable(table + "exc")) {
            sql = new StringBuilder("SELECT fid FROM (" + sql + ") u WHERE fid NOT IN (SELECT fdataid FROM " + table
                    + "exc WHERE fuseorgid = ?)");
            params.add(orgId);
        }
        Set<Long> ids = new HashSet<>();
        for (Map<String, Object> row : Db.query(sql.toString(), params.toArray())) {
            ids.add(((Number) row.get("fid")).longValue());
        }
        return ids;
    }

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("id", "in", usedIds(EntityDefs.get(entity), orgId == null ? 0L : orgId));
    }

    public static List<Long> getCreateOrgList(String entity, String appId) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,enable", null)) {
            if (!"0".equals(org.getString("enable"))) {
                orgIds.add(org.getLong("id"));
            }
        }
        return orgIds;
    }

    public static void refreshBaseDataUseRange(String entity, List<Long> orgIds) {
        MainEntityType type = EntityDefs.get(entity);
        String useRangeTable = type.getAlias() + "_u";
        if (!hasTable(useRangeTable)) {
            return;
        }
        for (Long orgId : orgIds) {
            Db.execute("DELETE FROM " + useRangeTable + " WHERE fuseorgid = ?", new Object[] {orgId});
            List<Object[]> rows = new ArrayList<>();
            for (Long id : usedIds(type, orgId)) {
                rows.add(new Object[] {id, orgId});
            }
            if (!rows.isEmpty()) {
                Db.executeBatch("INSERT INTO " + useRangeTable + " (fdataid, fuseorgid) VALUES (?, ?)", rows);
            }
        }
    }

    public static void handleModify(DynamicObject obj) {
        MainEntityType type = EntityDefs.get(obj.getDynamicObjectType().getName());
        long oldId = obj.getLong("id");
        long orgId = obj.getLong("useorg_id");
        long createOrgId = obj.getLong("createorg_id");
        obj.set("createorg_id", orgId);
        BaseDataServiceImpl.saveHistoryInfo(obj);
        if (hasTable(type.getAlias() + "exc")) {
            Db.execute("INSERT INTO " + type.getAlias() + "exc (fdataid, fcreateorgid, fuseorgid) VALUES (?, ?, ?)",
                    new Object[] {oldId, createOrgId, orgId});
        }
        refreshBaseDataUseRange(type.getName(), List.of(orgId));
    }

    public static Map<Long, Map<Long, String>> batchAssignWithDetail(String entity, long createOrgId, List<Long> dataIds,
            List<Long> orgIds) {
        MainEntityType type = EntityDefs.get(entity);
        Map<Long, Map<Long, String>> errors = new LinkedHashMap<>();
        for (Long dataId : dataIds) {
            List<Map<String, Object>> data = Db.query("SELECT fnumber, fmasterid FROM " + type.getAlias() + " WHERE fid = ?",
                    new Object[] {dataId});
            for (Long orgId : orgIds) {
                Set<Long> used = usedIds(type, orgId);
                if (data.isEmpty() || used.contains(dataId)) {
                    continue;
                }
                List<Object> params = new ArrayList<>(List.of(data.get(0).get("fnumber"), data.get(0).get("fmasterid")));
                params.addAll(used);
                String in = used.isEmpty() ? "NULL" : String.join(",", Collections.nCopies(used.size(), "?"));
                if (!Db.query("SELECT 1 FROM " + type.getAlias() + " WHERE fnumber = ? AND fmasterid <> ? AND fid IN (" + in
                        + ")", params.toArray()).isEmpty()) {
                    errors.computeIfAbsent(dataId, k -> new LinkedHashMap<>()).put(orgId, ResManager.loadKDString(
                            "编码为%s的数据在分配组织中已存在，不能分配。", "BaseDataServiceHelper_0", "bos-servicehelper",
                            data.get(0).get("fnumber")));
                    continue;
                }
                Db.execute("INSERT INTO " + type.getAlias() + "usereg (fcreateorgid, fdataid, fuseorgid, fassignorgid, fisassign)"
                        + " VALUES (?, ?, ?, ?, '1')", new Object[] {createOrgId, dataId, orgId, createOrgId});
            }
        }
        refreshBaseDataUseRange(entity, orgIds);
        return errors;
    }
}
