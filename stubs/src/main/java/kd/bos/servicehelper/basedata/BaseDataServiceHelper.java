/* Stand-in for the host platform (not the platform itself): the use range of base data. An object is used by
 * its creating org and by the orgs of its rows in the use-registration table (<table>usereg: fdataid, fuseorgid),
 * less the orgs of its rows in the exclusion table (<table>exc: fdataid, fuseorgid). refreshBaseDataUseRange
 * writes that range into <table>_u (fdataid, fuseorgid) where the entity has one. */
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Db;
import kd.bos.stub.EntityDefs;

public class BaseDataServiceHelper {
    private static boolean hasTable(String table) {
        return !Db.query("SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = UPPER(?)",
                new Object[] {table}).isEmpty();
    }

    /** The ids of the objects of the entity that the org may use. */
    static Set<Long> usedIds(MainEntityType type, long orgId) {
        String t = type.getAlias();
        StringBuilder sql = new StringBuilder("SELECT fid FROM " + t + " WHERE fcreateorgid = ?");
        List<Object> params = new ArrayList<>(List.of(orgId));
        if (hasTable(t + "usereg")) {
            sql.append(" UNION SELECT fdataid FROM ").append(t).append("usereg WHERE fuseorgid = ?");
            params.add(orgId);
        }
        if (hasTable(t + "exc")) {
            sql = new StringBuilder("SELECT fid FROM (" + sql + ") u WHERE fid NOT IN (SELECT fdataid FROM " + t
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

    public static void refreshBaseDataUseRange(String entity, List<Long> orgIds) {
        MainEntityType type = EntityDefs.get(entity);
        String u = type.getAlias() + "_u";
        if (!hasTable(u)) {
            return;
        }
        for (Long orgId : orgIds) {
            Db.execute("DELETE FROM " + u + " WHERE fuseorgid = ?", new Object[] {orgId});
            List<Object[]> rows = new ArrayList<>();
            for (Long id : usedIds(type, orgId)) {
                rows.add(new Object[] {id, orgId});
            }
            if (!rows.isEmpty()) {
                Db.executeBatch("INSERT INTO " + u + " (fdataid, fuseorgid) VALUES (?, ?)", rows);
            }
        }
    }
}
