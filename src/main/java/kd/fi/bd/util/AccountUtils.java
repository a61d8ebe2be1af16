package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
     * 组织可用、属于该科目表并满足条件的科目
     */
    public static Set<Long> queryAccountIds(long useOrgId, long accountTableId, List<QFilter> filters) {
        List<QFilter> all = new ArrayList<>(filters);
        all.add(getBaseDataFilter(useOrgId));
        all.add(new QFilter("accounttable", "=", accountTableId));
        Set<Long> ids = new HashSet<>();
        for (Object id : QueryServiceHelper.queryPrimaryKeys("bd_accountview", all.toArray(new QFilter[0]), null, -1)) {
            ids.add((Long) id);
        }
        return ids;
    }
}
