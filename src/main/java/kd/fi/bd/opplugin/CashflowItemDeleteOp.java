/*
 * Customises how cash-flow items (gl_cashflowitem) are deleted, in three stages. Before the delete
 * it builds the list of referencing entities that the reference check should ignore, and it
 * registers CashflowItemDeleteValidator. After the transaction, for each deleted row it either
 * resets the end date of the newest remaining version of the same number, or removes the parent's
 * newest version when the deleted item leaves no sibling at its level. For each deleted row it
 * then clears or rebuilds the cross-organisation selection and usage records.
 */
package kd.fi.bd.opplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bd.cashflow.CashflowRelationFactory;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.CashflowItemCheckUtil;
import kd.fi.bd.util.CashflowItemVersionUtil;

public class CashflowItemDeleteOp extends AbstractOperationServicePlugIn {

    /**
     * Every version fix and every write to the collaboration and usage tables goes through the
     * "gl" route. The metadata lookups in getIgnoreref use "sys.meta" instead.
     */
    private static final DBRoute DB_ROUTE = DBRoute.of("gl");

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 引用单据校验，增加可以忽略的引用单据
        String appendIds = BillParamUtil.getStringValue("P9H6JC5EVP1", "fi.bd.account.delete.ignorerefentityids", "gl_voucher");
        // Merges the defaults with the configured comma-separated ids, and the set removes
        // duplicates. For example, "gl_voucher,xx" only adds xx. The joined string follows HashSet
        // order, so its order can differ between runs. The option is set before
        // super.onAddValidators, so it is already in place when the base validators are
        // registered.
        Set<String> ignorerefSet = getIgnoreref();
        Collections.addAll(ignorerefSet,appendIds.split(","));
        appendIds = String.join(",", ignorerefSet);
        this.getOption().setVariableValue("ignorerefentityids", appendIds);

        super.onAddValidators(e);
        // 现金流量项目删除校验
        e.getValidators().add(new CashflowItemDeleteValidator());
    }

    /**
     * 加载删除操作需要的字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        // endOperationTransaction reads createorg, startdate and level from each deleted entity,
        // so these fields must be loaded with the data.
        List<String> keys = e.getFieldKeys();
        keys.add("org");
        keys.add("createorg");
        keys.add("startdate");
        keys.add("enddate");
        keys.add("level");
    }

    /**
     *
     * 删除版本后，将最后一个版本的结束日期设置为最大结束日期
     *
     */

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
    	 super.endOperationTransaction(e);
    	 //根据number和createorg按起始日期查出剩余版本
    	 //根据fid更新最后一个版本的结束日期
    	for (DynamicObject dyn : e.getDataEntities()) {

    		// By the time this runs, this row has been deleted. The query below therefore returns
    		// only the other versions that share its number and creating organisation.
    		String number = dyn.getString("number");
    		long createOrgId = dyn.getLong("createorg_id");

    		QFilter fnumber = new QFilter("number", QCP.equals, number);
    		QFilter fcreateOrg = new QFilter("createorg", QCP.equals, createOrgId);

    		//按起始日期排序
    	    DynamicObjectCollection objs = QueryServiceHelper.query("", "gl_cashflowitem", "id,startdate", new QFilter[]{fnumber, fcreateOrg}, "startdate");

    		if (!objs.isEmpty()){
    			//更新记录
    			String sql1 = "update t_gl_cashflowitem set fenddate = ? where fid = ?";
                // This raw SQL update skips the entity layer and changes only fenddate on the
                // latest remaining version.
                DB.execute(DB_ROUTE, sql1, new Object[]{CashflowItemVersionUtil.getEndDate() , objs.get(objs.size()-1).getLong("id")});

    		}else if (objs.isEmpty()) {

    			// No versions of this number remain, so the whole item is gone. The parent's
    			// version chain may need to be rolled back as well.
    			DynamicObject parent = dyn.getDynamicObject("parent");
	            // 有上级且不是初始版本
	            if (parent != null && dyn.getDate("startdate").compareTo(CashflowItemVersionUtil.getBeginDate()) != 0) {
	                // 查询同一上级下是否还有同级别的项目
	                String longNum = dyn.getString("longnumber");
	                // The parent's longnumber is everything before the last "@". For example,
	                // "1001@100101" gives "1001" and the pattern "1001@%". A longnumber without
	                // "@" makes lastIndexOf return -1, and substring then throws.
	                String parentLongNum = longNum.substring(0, longNum.lastIndexOf("@"));

	                QFilter fnum_like = new QFilter("longnumber", QCP.like, parentLongNum + "@%");
	                // The like pattern also matches deeper descendants. The level filter narrows
	                // it to items at the deleted item's own level that the creating organisation
	                // can see through the base-data filter.
	                QFilter flevel = new QFilter("level", QCP.equals, dyn.getInt("level"));
	                QFilter forg = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", createOrgId);
	                boolean isExistLeaf = QueryServiceHelper.exists("gl_cashflowitem", new QFilter[]{fnum_like, flevel, forg});

	                if (!isExistLeaf) {
	                    // 删除上级的最新版本，并恢复上一版本的结束日期
	                    fnumber = new QFilter("number", QCP.equals, parent.getString("number"));
	                    fcreateOrg = new QFilter("createorg", QCP.equals, createOrgId);

	                    DynamicObjectCollection objects = QueryServiceHelper.query("", "gl_cashflowitem", "id,startdate", new QFilter[]{fnumber, fcreateOrg}, "startdate");
	                    // Rollback needs at least two parent versions. With a single version the
	                    // parent is left untouched. With versions A (2020) and B (2023), B is
	                    // deleted and A gets the maximum end date again.
	                    if (objects.size() >= 2) {
	                    	DeleteServiceHelper.delete(dyn.getDataEntityType(), new Object[]{objects.get(objects.size()-1).getLong("id")});
	                    	String sql2 = "update t_gl_cashflowitem set fenddate = ? where fid = ?";
	                    	DB.execute(DB_ROUTE, sql2, new Object[]{CashflowItemVersionUtil.getEndDate() , objects.get(objects.size()-2).getLong("id")});
	                    }
	                }
	            }
    		}
    		// This runs for every deleted entity, whichever branch above was taken.
    		delRelateExcRecord(dyn);
    	}
    }

    /**
     * 删除跨组织选择数据协同
     *
     * @param dyo 操作单据
     */
    private void delRelateExcRecord(DynamicObject dyo) {
    	// The operation option "createOrg" must hold a numeric id. Long.parseLong throws if it is
    	// missing or not a number.
    	long useOrgId = Long.parseLong(getOption().getVariableValue("createOrg"));
        long masterId = dyo.getLong("masterid");
        long itemId = dyo.getLong("id");
        String number = dyo.getString("number");
        //判断数据为个性化 分配数据则不处理
        if (CashflowItemVersionUtil.personalize(useOrgId, masterId, itemId, number)) {
            Set<Long> delDataIds = new HashSet<>();
            // 查询所有相关版本数据
            Set<Long> sameMasterDataIds = QueryServiceHelper.query("gl_cashflowitem", "id", new QFilter[]{new QFilter("masterid", QCP.equals, masterId), new QFilter("number", QCP.equals, number)})
                .stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
            if (!sameMasterDataIds.isEmpty()) {
                // 构建需要删除的选择数据协同ID
                constructDelData(sameMasterDataIds, delDataIds, useOrgId, useOrgId);
                if (!delDataIds.isEmpty()) {
                    // 更新
                	//查询分配的组织
                    Set<Long> assignOrgIds = CashflowRelationFactory.get().queryAssignOrgIds(itemId);
                    if (!assignOrgIds.isEmpty()){
                    	  // 先删除原有分配数据协同信息
                        SqlBuilder sql = new SqlBuilder();
                        sql.appendIn("delete from t_gl_cashflowitemexc where fdataid", delDataIds.toArray());
                        sql.appendIn("AND fuseorgid", assignOrgIds.toArray());
                        DB.execute(DB_ROUTE, sql);

                        // Builds the cross product of assigned organisations and data ids. For
                        // example, 2 organisations × 3 ids gives 6 (dataid, orgId) rows.
                        List<Object[]> insertParams = assignOrgIds.stream().map(orgId -> delDataIds.stream().map(dataid -> new Object[]{dataid, orgId}).collect(Collectors.toList()))
                            .collect(ArrayList::new, (r, x) -> r.addAll(x), ArrayList::addAll);
                        if (!insertParams.isEmpty()) {
                            // 删除原有使用信息，重新插入
                            DB.executeBatch(DB_ROUTE, "delete from t_gl_cashflowitem_u where fdataid = ? and fuseorgid = ?", insertParams);
                            // 批量插入原有使用数据
                            DB.executeBatch(DB_ROUTE, "insert into t_gl_cashflowitem_u(fdataid,fuseorgid) values(?,?)", insertParams);
                        }
                    }
                } else {
                    // 本级分配或个性化 全部删除
                    SqlBuilder dataUseRangeSql = new SqlBuilder();
                    dataUseRangeSql.appendIn("delete from t_gl_cashflowitemusereg where fdataid", sameMasterDataIds.toArray());
                    dataUseRangeSql.append("and fuseorgid = ?", new Object[]{useOrgId});
                    DB.execute(DB_ROUTE, dataUseRangeSql);

                    dataUseRangeSql = new SqlBuilder();
                    dataUseRangeSql.appendIn("delete from t_gl_cashflowitemexc where fdataid", sameMasterDataIds.toArray());
                    dataUseRangeSql.append("and fuseorgid = ?", new Object[]{useOrgId});
                    DB.execute(DB_ROUTE, dataUseRangeSql);

                    dataUseRangeSql = new SqlBuilder();
                    dataUseRangeSql.appendIn("delete from t_gl_cashflowitem_u where fdataid", sameMasterDataIds.toArray());
                    dataUseRangeSql.append("and fuseorgid = ?", new Object[]{useOrgId});
                    DB.execute(DB_ROUTE, dataUseRangeSql);
                }
            }
        }
    }

    /**
     * 构建需要删除的选择数据协同IDS
     */
    private void constructDelData(Set<Long> sameMasterDataIds, Set<Long> delDataIds, long iterUseOrgId, long useOrgId) {
        // Walks up the organisation tree one parent at a time, stopping at parent id 0. At each
        // ancestor it takes the ancestor's selection ids among the versions. If there are none, or
        // none of them are assigned to useOrgId, it climbs further; otherwise it adds those ids
        // and stops. The recursion depth is therefore at most the height of the tree.
        long parentOrg = CashflowItemCheckUtil.getParentOrgId(iterUseOrgId);
        if (parentOrg == 0L) {
            return;
        }
        // 父组织选择信息
        Set<Long> itemIds = CashflowRelationFactory.get().queryExcnDataIds(parentOrg, sameMasterDataIds);
        if (itemIds.size() == 0) {
            // 继续向上级组织查找
            constructDelData(sameMasterDataIds, delDataIds, parentOrg, useOrgId);
        } else {
            Set<Long> dataIds = CashflowRelationFactory.get().queryAssignDataIds(useOrgId, itemIds);
            if (dataIds.size() == 0) {
                constructDelData(sameMasterDataIds, delDataIds, parentOrg, useOrgId);
            } else {
                delDataIds.addAll(itemIds);
            }
        }
    }


    /**
     * Returns the fixed default entity ids. When the check parameter is "check", it also adds the
     * entities found through metadata.
     */
    private Set<String> getIgnoreref() {
        Set<String> ignorerefSet = new HashSet<>(20);
        //默认忽略的引用单据
        //凭证
        ignorerefSet.add("gl_voucher");
        ignorerefSet.add("gl_voucher_ajust");
        ignorerefSet.add("gl_voucher_cashflowedit");
        ignorerefSet.add("gl_voucher_ref");
        ignorerefSet.add("gl_cashflow");
        ignorerefSet.add("gl_cashflow_log");
        ignorerefSet.add("gl_initcashflow");
        ignorerefSet.add("gl_initacccurrent");
        ignorerefSet.add("gl_acnotice");
        ignorerefSet.add("gl_acccurrent");
        ignorerefSet.add("ai_bizvoucher");
        ignorerefSet.add("ict_relcfrecord");
        ignorerefSet.add("ai_voucher");
        ignorerefSet.add("fr_manualtallybill");
        ignorerefSet.add("gl_cfnotice");
        ignorerefSet.add("gl_templatevoucher");
        ignorerefSet.add("gl_voucher_mid");

        String ignorerefentitycheck = BillParamUtil.getStringValue("P9H6JC5EVP1", "fi.bd.account.delete.ignorerefentitycheck", "check");
        // Any value other than "check" skips the three metadata queries, and only the defaults are
        // returned.
        if (!ignorerefentitycheck.equals("check")) {
            return ignorerefSet;
        }

        //非财务云的引用单据，查询元数据动态追加
        SqlBuilder allOutFiEntityIdSql = new SqlBuilder();
        // Selects entities that reference gl_cashflowitem, belong to a cloud whose number is not
        // 'FI', and have a table name that is neither empty nor a single space.
        allOutFiEntityIdSql.append("select distinct re.fobjecttypeid", new Object[0]);
        allOutFiEntityIdSql.append("from t_meta_objecttyperef as re", new Object[0]);
        allOutFiEntityIdSql.append("inner join T_META_BIZUNITRELFORM as bf on bf.fformid =re.fentityid", new Object[0]);
        allOutFiEntityIdSql.append("inner join t_meta_bizapp as bizapp on bizapp.fid=bf.fbizappid", new Object[0]);
        allOutFiEntityIdSql.append("inner join t_meta_bizcloud as bizcloud on bizapp.fbizcloudid=bizcloud.fid", new Object[0]);
        allOutFiEntityIdSql.append("WHERE re.frefobjecttypeid='gl_cashflowitem'", new Object[0]);
        allOutFiEntityIdSql.append("and bizcloud.fnumber != 'FI'", new Object[0]);
        allOutFiEntityIdSql.append("and re.ftablename != ''", new Object[0]);
        allOutFiEntityIdSql.append("and re.ftablename != ' '", new Object[0]);
        try (DataSet dataSet = DB.queryDataSet("CashflowItemDeleteOp", DBRoute.of("sys.meta"), allOutFiEntityIdSql)) {
            for (Row row : dataSet) {
                ignorerefSet.add(row.getString("fobjecttypeid"));
            }
        }

        Set<String> ignorerefTablename = new HashSet<>(20);
        //根据表名匹配，如果两张表名一样，有重复配置的情况
        SqlBuilder findTableName = new SqlBuilder();
        // Maps every entity id collected so far, defaults included, to its physical table name.
        findTableName.appendIn("select distinct ftablename from t_meta_entityinfo where fid", new ArrayList<>(ignorerefSet));


        try (DataSet dataSet = DB.queryDataSet("CashflowItemDeleteOp", DBRoute.of("sys.meta"), findTableName)) {
            for (Row row : dataSet) {
                ignorerefTablename.add(row.getString("ftablename"));
            }
        }
        // Any other entity that references gl_cashflowitem and stores its data in one of those
        // tables is also ignored. For example, if gl_voucher shares a table with entity X, X is
        // added to the set.
        if (ignorerefTablename.size() > 0) {
            SqlBuilder sb = new SqlBuilder();
            sb.append("select distinct fobjecttypeid", new Object[0]);
            sb.append("from t_meta_objecttyperef", new Object[0]);
            sb.append("WHERE frefobjecttypeid ='gl_cashflowitem' ", new Object[0]);
            sb.appendIn("and ftablename",new ArrayList<>(ignorerefTablename));

            try (DataSet dataSet = DB.queryDataSet("CashflowItemDeleteOp", DBRoute.of("sys.meta"), sb)) {
                for (Row row : dataSet) {
                    ignorerefSet.add(row.getString("fobjecttypeid"));
                }
            }
        }
        return ignorerefSet;
    }
}
