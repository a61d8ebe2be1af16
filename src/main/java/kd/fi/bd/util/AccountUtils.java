/*
 * Builds account queries scoped by organization access, account table and extra filters.
 * getAccountIdSet adds enable and date conditions and then delegates to queryAccountIds, which
 * applies getBaseDataFilter for one organization. queryAccountDataSet instead ORs together the
 * access filters of several organizations.
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 科目查询
 */
public class AccountUtils {

    /**
     * 组织可用的科目
     */
    public static QFilter getBaseDataFilter(long orgId) {
        return BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
    }

    /**
     * 这些组织中任一组织可用、属于该科目表并满足条件的科目
     */
    public static DataSet queryAccountDataSet(Set<Long> orgIds, long accountTableId, String selectFields,
            List<QFilter> filters, String orderBy) {
        // Starts from a condition no row meets (id in an empty set), so OR-ing each organization's
        // filter yields accounts visible to any of them; with no organizations the query returns
        // nothing.
        QFilter orgFilter = new QFilter("id", "in", new HashSet<Long>());
        for (Long orgId : orgIds) {
            orgFilter = orgFilter.or(getBaseDataFilter(orgId));
        }
        // Copied, so the caller's filter list is not changed.
        List<QFilter> all = new ArrayList<>(filters);
        all.add(orgFilter);
        all.add(new QFilter("accounttable", "=", accountTableId));
        return QueryServiceHelper.queryDataSet(AccountUtils.class.getName(), "bd_accountview", selectFields,
                all.toArray(new QFilter[0]), orderBy);
    }

    /**
     * 组织可用、属于该科目表并满足条件的科目
     */
    public static Set<Long> queryAccountIds(long useOrgId, long accountTableId, List<QFilter> filters) {
        List<QFilter> all = new ArrayList<>(filters);
        all.add(getBaseDataFilter(useOrgId));
        all.add(new QFilter("accounttable", "=", accountTableId));
        Set<Long> ids = new HashSet<>();
        for (Object id : QueryServiceHelper.queryPrimaryKeys("bd_accountview", all.toArray(new QFilter[0]), null, -1)) {
            // Each key is cast to Long, which requires the entity's primary keys to be Long
            // values.
            ids.add((Long) id);
        }
        return ids;
    }

    /**
     * 组织在该日期可用的该科目表科目：已启用，版本在该日期有效，另可加一个条件（可为空）
     */
    public static Set<Long> getAccountIdSet(long useOrgId, long accountTableId, Date date, QFilter filter) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("enable", "=", "1"));
        if (date != null) {
            // Half-open range: a version starting on the date counts, but one whose enddate equals
            // the date is excluded.
            filters.add(new QFilter("startdate", "<=", date));
            filters.add(new QFilter("enddate", ">", date));
        }
        if (filter != null) {
            filters.add(filter);
        }
        return queryAccountIds(useOrgId, accountTableId, filters);
    }
}
