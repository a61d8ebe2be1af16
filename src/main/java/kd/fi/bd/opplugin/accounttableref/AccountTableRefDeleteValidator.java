/*
 * Blocks deleting an account-table version scheme once versioning has been applied. For each
 * entity it first checks for scheme version records. It then collects the create org and the orgs
 * the master record is assigned to. Finally it looks for matching gl_book_version rows for those
 * orgs.
 */
package kd.fi.bd.opplugin.accounttableref;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.accounttableref.VirtualOrgExcuteParam;
import kd.fi.bd.util.BatchProcessUtil;
import kd.fi.bd.util.QFBuilder;

public class AccountTableRefDeleteValidator extends AbstractValidator {
    /**
     * An error is added and the entity is skipped as soon as either check finds a versioning
     * trace.
     */
    private static final String NAME_SUFFIX = ".name";
    private static final String DELIMITER = "、";
    private static final String FI = "fi";
    private static final String FUSEORGID = "fuseorgid";
    /**
     * The master id is appended directly after this text, so the query returns only the orgs
     * marked as assigned for that one master record.
     */
    private static final String ASSIGN_SQL = "select fuseorgid from T_BD_ACCOUNTTABLEREFUSEREG u where fisassign = '1' and fdataid = ";

    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            singleValidate(extendedDataEntity);
        }
    }

    /**
     * 单条校验方法
     */
    private void singleValidate(ExtendedDataEntity extendedDataEntity) {
        // 校验是否有版本化记录
        if (QueryServiceHelper.exists("bd_accttabref_record", new QFilter("accountref", "=", extendedDataEntity.getBillPkId()).toArray())) {
            // Returning here skips the assignment lookup, so an entity gets at most one message
            // from the first check.
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("科目表版本化方案已有版本化记录，请先确保方案为已启用状态，点击删除版本化记录，再删除方案。", "AccountTableRefDeleteValidator_0", "fi-bd-opplugin", new Object[0]));
            return;
        }
        // 方案没有版本化记录才会走到下面的逻辑
        DynamicObject refDO = extendedDataEntity.getDataEntity();
        Date enableDate = refDO.getDate("enabledate");
        long oldAcctTabId = refDO.getLong("oldacttable_id");
        long newAcctTabId = refDO.getLong("newacttable_id");
        long createOrgId = refDO.getLong("createorg_id");
        // The set is seeded with the scheme's create org, so its book versions are always checked.
        // Because it is a set, an assigned org equal to the create org is counted only once.
        Set<Long> assignOrgIds = new HashSet<>(16);
        assignOrgIds.add(createOrgId);
        // Only createorg_id is loaded from the master record; it is compared with the org the
        // operation runs under.
        DynamicObject accountTableRef = BusinessDataServiceHelper.loadSingleFromCache(refDO.getLong("masterid"), "bd_accounttableref", "createorg_id");
        // The operation must carry a numeric createorg variable; if it is missing or not a number,
        // parseLong throws instead of validating.
        long currOpOrg = Long.parseLong(getOption().getVariableValue("createorg"));
        // 当前操作组织不是创建组织时，查询创建组织下级组织中的分配组织
        if (accountTableRef.getLong("createorg_id") != currOpOrg) {
            // At this point assignOrgIds holds only the create org. The subordinate list is built
            // from that one org, which limits the assignment lookup below to the create org's
            // subordinate orgs.
            List<Long> allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs("10", new ArrayList<>(assignOrgIds), true);
            // The org list is passed in batches. Each batch adds an IN filter on fuseorgid to the
            // same assignment query, and try-with-resources closes the resulting DataSet.
            try (DataSet ds = BatchProcessUtil.batchQueryDataSet(allSubordinateOrgs, batchOrgs -> {
                SqlBuilder batchSqlBuilder = new SqlBuilder();
                batchSqlBuilder.append(ASSIGN_SQL + refDO.getLong("masterid"), new Object[0]);
                batchSqlBuilder.appendIn(" and fuseorgid ", batchOrgs.toArray());
                return DB.queryDataSet(VirtualOrgExcuteParam.class.getName(), DBRoute.of(FI), batchSqlBuilder);
            })) {
                for (Row row : ds) {
                    assignOrgIds.add(row.getLong(FUSEORGID));
                }
            }
        } else {
            // 查询当前组织数据的分配组织
            SqlBuilder sqlBuilder = new SqlBuilder();
            // With no org restriction, every assigned org of the master record is added.
            sqlBuilder.append(ASSIGN_SQL + refDO.getLong("masterid"), new Object[0]);
            try (DataSet ds = DB.queryDataSet(VirtualOrgExcuteParam.class.getName(), DBRoute.of(FI), sqlBuilder)) {
                for (Row row : ds) {
                    assignOrgIds.add(row.getLong(FUSEORGID));
                }
            }
        }
        // 分配组织作为过滤条件
        QFBuilder qfBuilder = new QFBuilder();
        // A book version blocks the delete only if all four values match: one of the collected
        // orgs, the same old and new account tables, and the same enable date as this scheme.
        qfBuilder.add("org", "in", assignOrgIds);
        qfBuilder.add("oldaccttab", "=", oldAcctTabId);
        qfBuilder.add("accounttable", "=", newAcctTabId);
        qfBuilder.add("enabledate", "=", enableDate);
        Map<Object, DynamicObject> bookVersions = BusinessDataServiceHelper.loadFromCache("gl_book_version", "org.name", qfBuilder.toArray());
        // 组织版本对象不为空时，代表有版本化记录，提示报错
        if (!bookVersions.isEmpty()) {
            // The names of the matching orgs are joined with the delimiter and passed to
            // String.format with the localized message, so one error covers every matching org.
            Set<String> orgNames = bookVersions.values().stream().map(x -> x.getString("org.name")).collect(Collectors.toSet());
            this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("科目表版本化方案已有版本化记录（%s），请先确保方案为已启用状态，点击删除版本化记录，再删除方案。", "AccountTableRefDeleteValidator_1", "fi-bd-opplugin", new Object[0]), String.join(DELIMITER, orgNames)));
        }
    }
}
