/*
 * Checks whether any version of a cash-flow item has cash-flow assignments or initial cash-flow
 * data in an org and its subordinates, and looks up an org's parent in the org structure.
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 现金流量项目的业务发生：凭证的现金流量指定（gl_cashflow）、现金流量初始化（gl_initcashflow）中用到该项目
 */
public class CashflowItemCheckUtil {

    /** 业务实体 */
    private static final String[] BIZ_ENTITIES = {"gl_cashflow", "gl_initcashflow"};

    /**
     * 该主版本项目（各版本）在组织及其下级组织、从该日期所属期间起（为空时不限期间）有凭证或初始化数据
     */
    public static boolean existsBizOnOrg(long masterId, long orgId, Date date) {
        List<Object> itemIds = QueryServiceHelper.queryPrimaryKeys("gl_cashflowitem",
                new QFilter("masterid", "=", masterId).toArray(), null, -1);
        // Only rows whose masterid equals the given id count as versions here. If there are none,
        // the answer is false without further queries.
        if (itemIds.isEmpty()) {
            return false;
        }
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("cashflowitem", "in", itemIds));
        // Unlike the account check, the org filter is always added, using
        // BDUtil.getAllSubordinateOrgs.
        filters.add(new QFilter("org", "in", BDUtil.getAllSubordinateOrgs(orgId, true)));
        if (date != null) {
            filters.add(new QFilter("period.enddate", ">=", date));
        }
        for (String entity : BIZ_ENTITIES) {
            if (QueryServiceHelper.exists(entity, filters.toArray(new QFilter[0]))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 组织在视图 10 中的上级组织，没有时为 0
     */
    public static long getParentOrgId(long orgId) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_org_structure", "parent",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("view", "=", 10L)});
        // With no structure row in view 10, the result is 0.
        return row == null ? 0L : row.getLong("parent");
    }
}
