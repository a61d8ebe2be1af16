/*
 * Version settings for cash-flow items: the date range comes from AccountVersionUtil, the version
 * switch is read through BillParamUtil, and personalisation is checked against the item's
 * use-registration table.
 */
package kd.fi.bd.util;

import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 现金流量项目版本：版本日期、版本化开关、个性化判断
 */
public class CashflowItemVersionUtil {

    /**
     * 最新版本的结束日期（与科目相同）
     */
    public static Date getEndDate() {
        return AccountVersionUtil.getEndDate();
    }

    /**
     * 初始版本的开始日期（与科目相同）
     */
    public static Date getBeginDate() {
        return AccountVersionUtil.getInitBeginDate();
    }

    /**
     * 是否启用现金流量项目版本化（单据参数 fi.bd.cashflowitem.enableversion，默认启用）
     */
    public static boolean isEnableVersion() {
        // A missing or empty parameter gives the default true. Any value other than true, in any
        // letter case, disables versioning.
        return "true".equalsIgnoreCase(
                BillParamUtil.getStringValue("P9H6JC5EVP1", "fi.bd.cashflowitem.enableversion", "true"));
    }

    /**
     * 判断数据为个性化：该组织的这份数据不是上级分配来的（没有分配给该组织的使用登记 fisassign = '1'），
     * 而是本组织创建或个性化的。项目已删除时也可判断，使用登记在其后才清理。
     */
    public static boolean personalize(long useOrgId, long masterId, long itemId, String number) {
        // A row assigned to this org for the item means the data was assigned from above, so the
        // result is the negation of finding one.
        return !DB.query(DBRoute.of("gl"), "select fdataid from t_gl_cashflowitemusereg where fdataid = ? and fuseorgid = ? and fisassign = '1'",
                new Object[] {itemId, useOrgId}, rs -> rs.next());
    }
}
