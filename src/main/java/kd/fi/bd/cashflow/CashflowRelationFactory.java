/*
 * Answers questions about cash flow items across organisations, mixing entity queries on
 * gl_cashflowitem with raw SQL on the use registration and exclusion tables through the gl route.
 * Each raw SQL path ends in longs, which reads the first column of each row as a long into a set,
 * so repeated ids collapse. A single shared instance is handed out by get.
 */
package kd.fi.bd.cashflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 现金流量项目在组织间的关系：下级项目、分配（使用登记 t_gl_cashflowitemusereg）、
 * 选择协同（排除 t_gl_cashflowitemexc）、个性化（同主版本、由下级组织创建的数据）
 */
public class CashflowRelationFactory {

    private static final CashflowRelationFactory INSTANCE = new CashflowRelationFactory();

    private static final DBRoute ROUTE = DBRoute.of("gl");

    public static CashflowRelationFactory get() {
        return INSTANCE;
    }

    /**
     * 这些组织创建或分配到的该项目的下级项目（按长编码）：项目 -> 创建组织；includeSelf 时含该项目本身
     */
    public Map<Long, Long> getAllSubCfIncludeAssign(long id, String longnumber, List<Long> orgIds, boolean includeSelf) {
        Map<Long, Long> result = new HashMap<>();
        // Matches each level below the item: for long number 1001, both 1001@01 and 1001@01@02
        // fit, while 1001 itself and 10010 do not.
        QFilter sub = new QFilter("longnumber", "like", longnumber + "@%");
        List<Object> assigned = queryUseregDataIds(orgIds);
        // An item counts when one of the orgs created it or it is registered for one of them.
        QFilter org = new QFilter("createorg", "in", orgIds).or(new QFilter("id", "in", assigned));
        for (DynamicObject row : QueryServiceHelper.query("gl_cashflowitem", "id,createorg",
                new QFilter[] {sub, org})) {
            // Keyed by item id, so an item matched by both conditions appears once.
            result.put(row.getLong("id"), row.getLong("createorg"));
        }
        if (!includeSelf) {
            result.remove(id);
        }
        return result;
    }

    /**
     * 项目分配到的组织
     */
    public Set<Long> queryAssignOrgIds(long itemId) {
        return longs("select fuseorgid from t_gl_cashflowitemusereg where fdataid = ?", itemId);
    }

    /**
     * 这些组织中对该项目做了个性化的组织
     */
    public Set<Long> queryIndivisionOrgIds(long itemId, List<Long> orgIds) {
        Set<Long> result = new HashSet<>();
        DynamicObject item = QueryServiceHelper.queryOne("gl_cashflowitem", "masterid,createorg",
                new QFilter("id", "=", itemId).toArray());
        // A missing item or no orgs gives an empty set without the second query.
        if (item == null || orgIds.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query("gl_cashflowitem", "createorg",
                new QFilter[] {new QFilter("masterid", "=", item.getLong("masterid")),
                        new QFilter("createorg", "in", orgIds), new QFilter("createorg", "!=", item.getLong("createorg"))})) {
            result.add(row.getLong("createorg"));
        }
        return result;
    }

    /**
     * 这些数据中由该组织做了选择协同的数据
     */
    public Set<Long> queryExcnDataIds(long orgId, Set<Long> dataIds) {
        SqlBuilder sql = new SqlBuilder();
        // Restricts to the given data ids, then to exclusions created by the org.
        sql.appendIn("select fdataid from t_gl_cashflowitemexc where fdataid", dataIds);
        sql.append("and fcreateorgid = ?", orgId);
        return longs(sql);
    }

    /**
     * 这些项目中分配给该组织的项目
     */
    public Set<Long> queryAssignDataIds(long useOrgId, Set<Long> itemIds) {
        SqlBuilder sql = new SqlBuilder();
        sql.appendIn("select fdataid from t_gl_cashflowitemusereg where fdataid", itemIds);
        sql.append("and fuseorgid = ?", useOrgId);
        return longs(sql);
    }

    /**
     * Ids of the items registered for any of the orgs, used as the second half of the org filter
     * above.
     */
    private List<Object> queryUseregDataIds(List<Long> orgIds) {
        SqlBuilder sql = new SqlBuilder();
        sql.appendIn("select fdataid from t_gl_cashflowitemusereg where fuseorgid", orgIds);
        return new ArrayList<>(longs(sql));
    }

    private Set<Long> longs(String sql, Object param) {
        return longs(new SqlBuilder().append(sql, param));
    }

    private Set<Long> longs(SqlBuilder sql) {
        // The handler reads column 1 of each row as a long.
        return DB.query(ROUTE, sql, rs -> {
            Set<Long> ids = new HashSet<>();
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
            return ids;
        });
    }
}
