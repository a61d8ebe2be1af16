/*
 * Static database helpers for the account import: they walk an org tree to find a use org's
 * parent, load the accounts already stored for a table and a set of numbers, map org numbers to
 * ids, and tell whether an account master came from a version-added leaf. getCurrOrgAccount both
 * returns its result and fills the two maps the caller passes in, so the caller reads those maps
 * after the call. No method keeps state between calls.
 */
package kd.fi.bd.opplugin.accountimport;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.vo.OrgVO;

/**
 * 导入工具类
 */
public class AccountImportUtil {

    /**
     * 得到使用组织的直属上级
     * @param useOrgId  使用组织
     * @param treeNode  组织树信息
     * @return          直属上级组织id，未找到时为0
     */
    public static long getParentOrg(long useOrgId,BiTreeNode<Long, OrgVO> treeNode){
        // Stays 0 when no child subtree contains useOrgId.
        long parentOrg = 0L;
        List<BiTreeNode<Long, OrgVO>> child = treeNode.getChild();
        // Each direct child's subtree is turned into a map by id and searched; the first subtree
        // holding useOrgId gives that node's parent id.
        for(BiTreeNode<Long, OrgVO> childNode : child){
            Map<Long, BiTreeNode<Long, OrgVO>> currNodeInfoMap = BiTreeNode.toMap(childNode);
            if(currNodeInfoMap.containsKey(useOrgId)){
                parentOrg = currNodeInfoMap.get(useOrgId).getParentId();
                break;
            }
        }
        return parentOrg;
    }

    /**
     * 从db获取组织下的科目
     */
    public static Map<AccountKeyVO, Long> getCurrOrgAccount(long tableId, Set<String> accountNumberSet, Map<Long, Set<Long>> orgAccMap, Map<Long, Tuple<String, Integer>> accCtrlStrategyLevelMap) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(" select a.fid,a.fcreateorgid,a.fnumber,a.faccounttableid,b.fuseorgid," +
                "a.fctrlstrategy,a.fcontrollevel from ");
        // The join gives one row per account and use org, so one account id can appear under
        // several keys.
        sqlBuilder.append(" t_bd_account a inner join t_bd_account_u b on a.fid = b.fdataid where ");
        sqlBuilder.appendIn(" a.fnumber ", new ArrayList<>(accountNumberSet));
        sqlBuilder.append(" and a.faccounttableid = ? ", new Object[]{tableId});
        // Only rows whose end date equals AccountVersionUtil.getEndDate() are read, so each
        // account contributes only that version.
        sqlBuilder.append(" and a.fenddate = ? ", new Object[]{AccountVersionUtil.getEndDate()});
        return DB.query(DBRoute.of("gl"),
                sqlBuilder, new ResultSetHandler<Map<AccountKeyVO, Long>>() {
                    Map<AccountKeyVO, Long> currOrgAccountMap = new HashMap<>(8);
                    @Override
                    public Map<AccountKeyVO, Long> handle(ResultSet rs) throws Exception {
                        while (rs.next()) {
                            long accTableId = rs.getLong("faccounttableid");
                            long useOrgId = rs.getLong("fuseorgid");
                            String accountNumber = rs.getString("fnumber");
                            long accountId = rs.getLong("fid");
                            // A later row with the same table, use org and number overwrites the
                            // earlier id.
                            currOrgAccountMap.put(new AccountKeyVO(accTableId, useOrgId, accountNumber), accountId);
                            orgAccMap.computeIfAbsent(useOrgId, k -> new HashSet<>(8)).add(accountId);
                            // Strategy and level come from the account row, so repeats of one
                            // account across use orgs store the same pair again.
                            accCtrlStrategyLevelMap.put(accountId, new Tuple(rs.getString("fctrlstrategy"), Integer.valueOf(rs.getInt("fcontrollevel"))));
                        }
                        return currOrgAccountMap;
                    }
                });
    }

    /**
     * 根据组织number获取组织id
     * @param orgNumberSet
     * @return
     */
    public static Map<String,Long> getOrgNumberMap(Set<String> orgNumberSet){
        if (orgNumberSet.isEmpty()){
            // An empty input skips the query and returns an immutable empty map, so callers must
            // not add to it.
            return Collections.emptyMap();
        }
        Map<String,Long> numberIdMap = new HashMap<>(8);
        // try-with-resources closes the DataSet even if reading a row throws; numbers with no org
        // row are left out of the result.
        try (DataSet orgDataSet = QueryServiceHelper.queryDataSet("bd_accountimport_getorgid",
                "bos_org", "id,number", new QFilter[]{new QFilter("number", "in", orgNumberSet)}, null)) {
            for (Row row : orgDataSet) {
                numberIdMap.put(row.getString("number"),row.getLong("id"));
            }
        }
        return numberIdMap;
    }


    /**
     * 判断科目是否来自版本新增的末级
     * @param masterId 主数据ID
     * @return 同科目表下同主数据存在不同级次的科目，或存在启用日期不是初始日期的主版本时为true
     */
    public static boolean isFromVersionAddLeaf(Long masterId){
        SqlBuilder sqlBuilder = new SqlBuilder();
        // The self-join looks for a row of the same master and table at a different level; top 1
        // makes next() true as soon as one such row exists.
        sqlBuilder.append("select top 1 a.fmasterid from t_bd_account a inner join ");
        sqlBuilder.append("t_bd_account b on a.fmasterid = b.fmasterid and a.flevel <> b.flevel ");
        sqlBuilder.append("and a.faccounttableid = b.faccounttableid ");
        sqlBuilder.append("where a.fmasterid = ? ", masterId);
        boolean isBizAddLeaf = DB.query(DBRoute.of("fi"), sqlBuilder, new ResultSetHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet resultSet) throws Exception {
                return resultSet.next();
            }
        });
        // Second test: the row whose id equals its master id, the master version, with a start
        // date other than the initial begin date.
        QFilter masterIdFilter = new QFilter("id","=",masterId);
        //主版本且启用日期不是初始日期
        masterIdFilter.and(new QFilter("masterid", "=", masterId));
        masterIdFilter.and("startdate","!=", AccountVersionUtil.getInitBeginDate());
        // The second query runs only when the first found nothing.
        return isBizAddLeaf|| QueryServiceHelper.exists("bd_accountview", masterIdFilter.toArray());
    }

}
