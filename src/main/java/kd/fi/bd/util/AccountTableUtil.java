/*
 * Helpers for account tables: the licence check for the common dimension feature, finding which
 * tables already have accounts, loading tables by id, and converting common dimension entry rows
 * into CommonAssist values. Each query method takes a set of table ids and returns results keyed
 * by them or filtered to them.
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.license.LicenseCheckResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.fi.bd.vo.CommonAssist;

/**
 * 科目表工具
 */
public final class AccountTableUtil {
    /** 公共维度功能的许可分组 */
    private static final String COMASSIST_LICENSE_GROUP = "fibd_comassist";

    private AccountTableUtil() {
    }

    /**
     * 公共维度功能的许可
     */
    public static LicenseCheckResult getHasLicense() {
        return LicenseServiceHelper.checkGroup(COMASSIST_LICENSE_GROUP);
    }

    /**
     * 已被科目使用的科目表
     */
    public static Set<Long> getUsedAccountTableId(Set<Long> accountTableIds) {
        // The result is a subset of the input: the ids of tables referenced by at least one
        // account, each listed once even when many accounts use it.
        Set<Long> used = new HashSet<>(accountTableIds.size());
        for (DynamicObject row : QueryServiceHelper.query("bd_accountview", "accounttable",
            new QFilter("accounttable", "in", accountTableIds).toArray())) {
            used.add(row.getLong("accounttable"));
        }
        return used;
    }

    /**
     * 数据库中的科目表（含公共维度分录），按id
     */
    public static Map<Long, DynamicObject> getAccountTableFromDB(Set<Long> accountTableIds, String selectProperties) {
        // Ids with no stored table are simply absent from the map.
        Map<Long, DynamicObject> tables = new HashMap<>(accountTableIds.size());
        for (DynamicObject table : BusinessDataServiceHelper.load("bd_accounttable", selectProperties,
            new QFilter("id", "in", accountTableIds).toArray())) {
            tables.put(table.getLong("id"), table);
        }
        return tables;
    }

    /**
     * 公共维度分录逐行转为公共维度
     */
    public static List<CommonAssist> createCommonAssist(DynamicObjectCollection comAssistEntry) {
        // The output keeps entry row order, with one CommonAssist per row.
        List<CommonAssist> comAssists = new ArrayList<>(comAssistEntry.size());
        for (DynamicObject row : comAssistEntry) {
            String valueSourceType = row.getString("valuesourcetype");
            // Source type "2" takes its value source from assistantvaluesource_id; any other type,
            // null included, takes valuesource_id.
            Object valueSource = "2".equals(valueSourceType) ? row.get("assistantvaluesource_id") : row.get("valuesource_id");
            comAssists.add(new CommonAssist(row.getString("comassistnumber"), row.getString("comassistname"), valueSourceType,
                valueSource, row.getBoolean("isbalance"), row.getBoolean("isrequire")));
        }
        return comAssists;
    }
}
