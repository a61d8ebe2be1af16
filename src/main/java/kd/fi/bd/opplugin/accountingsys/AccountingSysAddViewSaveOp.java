/*
 * Saves an accounting-system view and then syncs the organization view schema and its org tree
 * through the org unit service. It reads five option variables once and shares them across every
 * entity. For each entity, an outer new transaction saves or updates the entity, and a nested new
 * transaction registers the view schema, adjusts the root org and applies node additions, parent
 * changes and deletions. Any failure rolls back both transactions and surfaces as a business
 * exception. The accounting-system cache is cleared after each entity and again after the whole
 * operation.
 */
package kd.fi.bd.opplugin.accountingsys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgApiResult;
import kd.bos.org.model.OrgParam;
import kd.bos.org.model.ViewSchemaParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.accsyscache.AccSysModelCacheService;

/**
 * 核算体系视图保存操作插件
 * 
 *
 */
public class AccountingSysAddViewSaveOp extends AbstractOperationServicePlugIn {
    private static Log logger = LogFactory.getLog(AbstractOperationServicePlugIn.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator runs before the transaction starts, so entities with duplicate codes or a
        // second main view never reach beginOperationTransaction.
        e.addValidator(new AccountingSysAddViewSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // The same values serve every entity in the batch. deletenode is a JSON list of org id
        // strings, savenode is a JSON map of org id to parent id, and rootnode is a JSON list
        // holding the root id and then its parent id.
        String deletenode = getOption().getVariableValue("deletenode", null);
        String viewschemanumber = getOption().getVariableValue("viewschemanumber", null);
        String accountingsysId = getOption().getVariableValue("accountingsys_id", null);
        String rootnode = getOption().getVariableValue("rootnode", null);
        String savenode = getOption().getVariableValue("savenode", null);
        // Every entity gets its own new transaction, independent of the operation's transaction.
        // The finally block clears the cache whether the save succeeds or throws.
        for (DynamicObject dataEntity : e.getDataEntities()) {
            try {
                // 开启新事务
                try (TXHandle requiresNew = TX.requiresNew("AccountingSysAddViewSaveOp")) {
                    try {
                        Long pkId = 0L;

                        // A nonzero accountingsys_id means an existing record is being edited, so
                        // it is updated and keeps its primary key. Zero means a new record, and
                        // the saved copy returned by save supplies the id. A null or non-numeric
                        // value makes parseLong throw before anything is saved.
                        boolean fromDatabase = !(Long.parseLong(accountingsysId) == 0);
                        if (fromDatabase) {
                            SaveServiceHelper.update(new DynamicObject[] {dataEntity});
                            pkId = (Long)dataEntity.getPkValue();
                        } else {
                            DynamicObject[] saveDb = SaveServiceHelper.save(new DynamicObject[] {dataEntity});
                            pkId = saveDb[0].getLong("id");
                        }

                        // The org-service steps run in a nested new transaction. The catch turns
                        // any failure into a KDBizException, and the outer catch then also rolls
                        // back the entity save.
                        try (TXHandle kdtx = TX.requiresNew("AccountingSysAddViewSaveOp")) {
                            try {
                                // 业务操作
                                this.addViewSchema(pkId, accountingsysId, viewschemanumber,
                                    dataEntity.getString("name"));
                                // For a new record this passes 0 as the accounting-system id, so
                                // the root lookup finds no current root.
                                this.addDutyRoot(rootnode, viewschemanumber, Long.parseLong(accountingsysId));
                                this.saveDuty(pkId, viewschemanumber, savenode, deletenode);
                            } catch (Exception e1) {
                                kdtx.markRollback();
                                logger.error(e1.getMessage(), e1);
                                throw new KDBizException(e1.getMessage());
                            }
                        }

                    } catch (Exception exc) {
                        // Marking the outer handle for rollback before rethrowing undoes the
                        // entity save or update made earlier in this block.
                        logger.info(exc.toString());
                        requiresNew.markRollback();
                        throw exc;
                    }
                }
            } finally {
                // 清理核算体系缓存
                this.clearCache();

            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // The cache is cleared again after the whole operation, in addition to the per-entity
        // clear inside the loop.
        clearCache();
    }

    private void clearCache() {
        AccSysModelCacheService accSysModelCacheService = new AccSysModelCacheService();
        accSysModelCacheService.clear();
    }

    // 更新组织
    private void saveDuty(Long pkId, String viewschemanumber, String savenode, String deletenode) {
        // Collects the messages of every org call that reports failure. If anything is collected,
        // the method throws at the end.
        StringBuilder sb = new StringBuilder();
        List<OrgParam> orgParams = new ArrayList<OrgParam>(10);

        if (StringUtils.isNotEmpty(savenode)) {
            Map<String, String> saveNodeMap = SerializationUtils.fromJsonString(savenode, Map.class);
            orgParams = this.constructStruc(saveNodeMap, viewschemanumber);
        }

        // 查询视图下已有的节点
        DynamicObjectCollection orgs =
            QueryServiceHelper.query("bos_org_structure", "org,parent,enable,isfreeze",
                new QFilter("view", "=", pkId).toArray());
        List<OrgParam> updateParam = new ArrayList<OrgParam>(10);
        List<OrgParam> addParam = new ArrayList<OrgParam>(10);
        // 已经存在的组织
        Map<Long, DynamicObject> existMap = new HashMap<>(16);
        for (DynamicObject org : orgs) {
            existMap.put(org.getLong("org"), org);
        }
        Set<Long> orgIds = new HashSet<>(10);
        // A node missing from the view is added, and a node whose parent changed is updated. A
        // node with an unchanged parent is sent nowhere. Example: the view holds org 5 under 1,
        // and savenode is {"5":"2","7":"1"}; 5 goes to updateParam and 7 goes to addParam.
        if (orgParams.size() > 0) {
            for (OrgParam orgP : orgParams) {
                orgIds.add(orgP.getId());
                if (existMap.containsKey(orgP.getId())) {
                    // 更新
                    DynamicObject existObj = existMap.get(orgP.getId());
                    // 暂时不考虑启用及停用的场景,父组织发生变化
                    if (orgP.getParentId() != existObj.getLong("parent")) {
                        updateParam.add(orgP);
                    }

                } else {
                    // 新增
                    addParam.add(orgP);
                }
            }

            // 新增
            OrgUnitServiceHelper.addDuty(addParam);
            // 更新
            OrgUnitServiceHelper.addOrUpdate(updateParam);

            // The service calls record success and a message on each OrgParam, so failures are
            // read back after the calls.
            getResultInfo(sb, updateParam);
            getResultInfo(sb, addParam);
        }

        // 删除

        if (deletenode != null) {
            List<String> deletes = SerializationUtils.fromJsonString(deletenode, List.class);
            List<OrgParam> delParams = new ArrayList<>(deletes.size());
            for (String delete : deletes) {

                if (orgIds.contains(Long.parseLong(delete))) {
                    // 如果存在说明已经新增了 这里什么都不需要做了
                    continue;
                }

                if (existMap.containsKey(Long.parseLong(delete))) {
                    DynamicObject existObj = existMap.get(Long.parseLong(delete));
                    // 停用的不给删
                    if (!existObj.getBoolean("enable") || existObj.getBoolean("isfreeze")) {
                        // 不删除停用及冻结的组织
                        continue;
                    }
                }

                OrgParam o = new OrgParam();

                o.setDuty(viewschemanumber);
                o.setId(Long.parseLong(delete));

                delParams.add(o);
            }

            OrgUnitServiceHelper.deleteDuty(delParams);
            getResultInfo(sb, delParams);
        }
        // Throwing here lands in the nested catch, which rolls back both transactions for this
        // entity.
        if (sb.length() > 0) {
            throw new KDBizException(sb.toString());
        }

    }

    /**
     * Messages are appended with no separator between them.
     */
    private void getResultInfo(StringBuilder sb, List<OrgParam> orgPar) {
        for (OrgParam orgParam : orgPar) {
            if (orgParam.isSuccess()) {
                continue;
            }
            sb.append(orgParam.getMsg());
        }
    }

    /**
     * When editing, the accounting-system id becomes both the schema id and its custom id. When
     * adding, only the custom id is set, using the newly saved primary key. A failed result throws
     * a checked Exception, which the caller wraps.
     */
    private void addViewSchema(Long pkId, String accountingsysId, String viewschemanumber, String viewschemaname)
        throws Exception {
        ViewSchemaParam view = new ViewSchemaParam();
        view.setNumber(viewschemanumber);
        view.setName(viewschemaname);
        view.setViewType("10");
        Long newId;
        Long id = Long.parseLong(accountingsysId);
        // 是否编辑模式
        boolean isEdit = !id.equals(0L);
        if (isEdit) {
            newId = id;
            view.setId(newId);
        } else {
            newId = pkId;
        }
        view.setCustomId(newId); // 指定视图id

        logger.info(view.getViewType());
        OrgApiResult result = OrgUnitServiceHelper.saveOrgViewSchema(view);
        if (!result.isSuccess()) {
            throw new Exception(result.getErrorMsg());
        }
    }

    /**
     * rootNodes[0] is the root org id, and rootNodes[1] is its parent id, where an empty string
     * means 0. If the accounting system has no root, curRootId defaults to 0. Example: the current
     * root is 100 and rootnode is ["100",""], so nothing is sent.
     */
    private void addDutyRoot(String rootNode, String viewSchemaNumber, long accountingSysId) {
        if (StringUtils.isEmpty(rootNode)) {
            throw new KDBizException("rootNode is null");
        }
        // 查询当前核算体系的根组织
        Map<Long, Long> rootOrgIdMap = OrgUnitServiceHelper.getRootOrgId(Collections.singletonList(accountingSysId));
        Long curRootId = rootOrgIdMap.getOrDefault(accountingSysId, 0L);
        List<String> rootNodes = SerializationUtils.fromJsonString(rootNode, List.class);
        // 根节点没有发生变化
        if (Long.parseLong(rootNodes.get(0)) == curRootId) {
            return;
        }
        OrgParam param = new OrgParam();
        param.setId(Long.parseLong(rootNodes.get(0)));
        param.setDuty(viewSchemaNumber);
        String parentId = rootNodes.get(1);
        param.setParentId(parentId.equals("") ? 0 : Long.parseLong(parentId));
        OrgUnitServiceHelper.addDutyRoot(param);
        // 根组织添加失败，终止保存
        if (!param.isSuccess()) {
            throw new KDBizException(param.getMsg());
        }

    }

    /**
     * Turns the child-to-parent map into OrgParams for this view. Entries with an empty key or
     * value are dropped, and so are entries whose id or parent is 0, so the root never appears
     * here.
     */
    private List<OrgParam> constructStruc(Map<String, String> saveNodeMap, String viewschemanumber) {
        List<OrgParam> orgParams = new ArrayList<OrgParam>(10);
        for (Map.Entry<String, String> entry : saveNodeMap.entrySet()) {
            String idStr = entry.getKey();
            String parentIdStr = entry.getValue();
            if (StringUtils.isEmpty(idStr) || StringUtils.isEmpty(parentIdStr)) {
                continue;
            }
            long id = Long.parseLong(entry.getKey());
            long parentId = Long.parseLong(entry.getValue());
            if (id != 0) {
                if (parentId != 0) {
                    OrgParam param = new OrgParam();
                    param.setId(id);
                    param.setDuty(viewschemanumber);
                    param.setParentId(parentId);
                    orgParams.add(param);
                }
            }
        }
        return orgParams;

    }

}
