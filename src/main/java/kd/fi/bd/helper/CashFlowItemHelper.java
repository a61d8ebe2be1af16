/*
 * Repoints one organization's preset cash flow mappings from every version of a parent item to its
 * new child item, using a single SQL update on the gl route.
 */
package kd.fi.bd.helper;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 现金流量项目的引用处理
 */
public class CashFlowItemHelper {

    /**
     * 末级项目增加下级后不再是明细项目：该组织预设的科目现金流量对应（gl_presetcashflowitem）中引用该项目（各版本）的，
     * 改为引用新增的下级项目；返回改动的行数
     */
    public static int replaceDBItem(long useOrgId, long parentMasterId, long newChildId) {
        String sql = "update t_gl_presetcfentry set fcashflowitemid = ? where fid in (select fid from t_gl_presetcf where forgid = ?)"
                + " and fcashflowitemid in (select fid from t_gl_cashflowitem where fmasterid = ?)";
        // The parameters bind in order: new child id, organization, parent master id.
        return DB.update(DBRoute.of("gl"), sql, new Object[] {newChildId, useOrgId, parentMasterId});
    }
}
