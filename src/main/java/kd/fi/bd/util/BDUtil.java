/*
 * Holds shared helpers for base-data code. They map data packages by id, walk the org tree of view
 * 10 up and down through OrgUnitServiceHelper, and find account subtrees and accounting periods.
 * They also build an org tree in memory and format failed operation results. Period checks go
 * through periodOf, which caches lookups in a map the caller passes in. Repeated
 * getCurVersionState calls that share that map reuse the earlier queries.
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.enums.PeriodStateEnum;
import kd.fi.bd.vo.OrgVO;

/**
 * 基础资料公用方法：数据包、组织树（视图 10）、会计期间
 */
public class BDUtil {

    private static final String ORG_VIEW = "10";

    public static HashMap<Long, DynamicObject> getDynamicDatas(ExtendedDataEntity[] dataEntities) {
        HashMap<Long, DynamicObject> map = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject obj = entity.getDataEntity();
            // Keyed by id; two packages with the same id leave only the later one.
            map.put(obj.getLong("id"), obj);
        }
        return map;
    }

    /**
     * 维护了会计期间的期间类型
     */
    public static Set<Long> getPeriodType() {
        Set<Long> ids = new HashSet<>();
        // A null filter reads every period row, and the set keeps each period type once.
        for (DynamicObject row : QueryServiceHelper.query("bd_period", "periodtype", null)) {
            ids.add(row.getLong("periodtype"));
        }
        return ids;
    }

    public static List<Long> getAllSubordinateOrgs(long orgId, boolean includeSelf) {
        return new ArrayList<>(OrgUnitServiceHelper.getAllSubordinateOrgs(ORG_VIEW, Collections.singletonList(orgId),
                includeSelf));
    }

    public static Set<Long> getAllChildrenOrgIds(long orgId, boolean includeSelf) {
        // LinkedHashSet keeps the service's order while dropping duplicates.
        return new LinkedHashSet<>(getAllSubordinateOrgs(orgId, includeSelf));
    }

    public static Set<Long> listAllChildOrgs(long orgId, boolean includeSelf) {
        return getAllChildrenOrgIds(orgId, includeSelf);
    }

    public static List<Long> getAllSuperiorOrgIds(long orgId, boolean includeSelf) {
        List<Long> ids = new ArrayList<>();
        // With includeSelf the org comes first, ahead of its superiors.
        if (includeSelf) {
            ids.add(orgId);
        }
        ids.addAll(OrgUnitServiceHelper.getSuperiorOrgs(ORG_VIEW, orgId));
        return ids;
    }

    /**
     * 这些组织创建的该科目（同编码）及其下级科目的最新版本：id、控制级次 controllevel
     */
    public static DataSet getAllSubAccts(DynamicObject account, Set<Long> orgIds) {
        QFilter filter = new QFilter("accounttable", "=", account.getLong("accounttable_id"));
        filter.and(new QFilter("createorg", "in", orgIds));
        filter.and(new QFilter("enddate", "=", AccountVersionUtil.getEndDate()));
        // Matches the account's own number, or any long number continuing under it after the
        // escaped underscore. The account and all its descendants are returned for every org in
        // orgIds.
        filter.and(new QFilter("number", "=", account.getString("number"))
                .or(QFilter.like("longnumber", account.getString("longnumber") + "\\_%")));
        return QueryServiceHelper.queryDataSet(BDUtil.class.getName(), "bd_accountview",
                "id,orgcontrollevel controllevel", filter.toArray(), null);
    }

    /**
     * 包含该日期及其后的会计期间
     */
    public static List<DynamicObject> getLaterCrossPeriods(Date date) {
        // enddate >= date takes the period that contains the date and every later one, sorted by
        // begindate.
        return new ArrayList<>(QueryServiceHelper.query("bd_period", "id,periodtype,begindate,enddate",
                new QFilter("enddate", ">=", date).toArray(), "begindate"));
    }

    /**
     * 两个日期在各期间类型下是否属于同一期间：都是为 ALL_SAME，都不是为 ALL_NO，有的是有的不是为 BOTH
     */
    public static PeriodStateEnum getCurVersionState(Map<String, List<DynamicObject>> periodCache,
            Set<Long> periodTypeIds, Date curDate, Date dbDate) {
        boolean same = false;
        boolean differ = false;
        // Each period type counts as same when both dates fall in one period, and as differ
        // otherwise, including when either date has no period. E.g. types A and B, same only in A,
        // give BOTH; an empty type set gives ALL_NO.
        for (Long periodTypeId : periodTypeIds) {
            Long cur = periodOf(periodCache, periodTypeId, curDate);
            Long db = periodOf(periodCache, periodTypeId, dbDate);
            if (cur != null && cur.equals(db)) {
                same = true;
            } else {
                differ = true;
            }
        }
        if (same && differ) {
            return PeriodStateEnum.BOTH;
        }
        return same ? PeriodStateEnum.ALL_SAME : PeriodStateEnum.ALL_NO;
    }

    private static Long periodOf(Map<String, List<DynamicObject>> periodCache, long periodTypeId, Date date) {
        if (date == null) {
            return null;
        }
        // The cache key is type-millis, so each type and instant is queried once per map. If
        // several periods overlap the date, the first by id is used.
        List<DynamicObject> periods = periodCache.computeIfAbsent(periodTypeId + "-" + date.getTime(),
                k -> new ArrayList<>(QueryServiceHelper.query("bd_period", "id,begindate,enddate",
                        new QFilter[] {new QFilter("periodtype", "=", periodTypeId),
                                new QFilter("begindate", "<=", date), new QFilter("enddate", ">=", date)}, "id")));
        return periods.isEmpty() ? null : periods.get(0).getLong("id");
    }

    public static List<Long> getKeyFieldIdsInEntry(DynamicObjectCollection entry, String baseDataKey) {
        List<Long> ids = new ArrayList<>(entry.size());
        for (DynamicObject row : entry) {
            DynamicObject obj = row.getDynamicObject(baseDataKey);
            // Rows whose field is empty are skipped, and duplicate ids are kept.
            if (obj != null) {
                ids.add(obj.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * 组织（为空时取根组织）及其下级组织的树
     */
    public static BiTreeNode<Long, OrgVO> buildSubTreeByOrgId(Optional<Long> orgId) {
        long rootId = orgId.orElseGet(OrgUnitServiceHelper::getRootOrgId);
        Map<Long, List<Long>> children = new HashMap<>();
        // Every parent-to-child link of the view is read once, and the tree is then built in
        // memory.
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org,parent",
                new QFilter("view", "=", Long.parseLong(ORG_VIEW)).toArray())) {
            children.computeIfAbsent(row.getLong("parent"), k -> new ArrayList<>()).add(row.getLong("org"));
        }
        // The start node gets parent 0 even when it has a real parent.
        return node(rootId, 0L, children);
    }

    private static BiTreeNode<Long, OrgVO> node(long id, long parentId, Map<Long, List<Long>> children) {
        BiTreeNode<Long, OrgVO> node = new BiTreeNode<>(id, parentId);
        // Recursion goes as deep as the tree below the start org, and an org without children gets
        // an empty child list.
        for (Long child : children.getOrDefault(id, Collections.emptyList())) {
            node.getChild().add(node(child, id, children));
        }
        return node;
    }

    /**
     * 操作失败时的提示：操作本身的错误，withValidateInfo 时加上校验器的提示；都没有时取操作的提示信息。成功时为空串
     */
    public static String buildOperationResultFailedMsg(OperationResult result, boolean withValidateInfo) {
        if (result.isSuccess()) {
            return "";
        }
        List<String> msgs = new ArrayList<>();
        for (OperateErrorInfo info : withValidateInfo ? result.getAllErrorOrValidateInfo() : result.getAllErrorInfo()) {
            msgs.add(info.getMessage());
        }
        // Falls back to the result's own message only when no error text was collected; the
        // messages are joined with single spaces.
        if (msgs.isEmpty() && result.getMessage() != null) {
            msgs.add(result.getMessage());
        }
        return String.join(" ", msgs);
    }
}
