/*
 * Enables cash flow items together with every item below them in the code hierarchy, including
 * copies created in subordinate organizations. onPreparePropertys loads the fields that the
 * validators and this plugin read. onAddValidators adds the standard base-data enable check and
 * CashflowItemEnableValidator, which rejects an item whose parent or superior-organization
 * counterpart is still disabled. Once validation passes, beginOperationTransaction collects the
 * primary keys of each selected item's subtree across its organization's subordinates. It removes
 * duplicates and sets enable to "1" on all of them in one update.
 */
package kd.fi.bd.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.form.plugin.bdctrl.BaseDataEnableValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 现金流量项目—启用
 *
 */
public class CashflowItemEnablePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // parent and createorg are read by CashflowItemEnableValidator, and longnumber drives the
        // subtree query in getAllSubItems, so dropping any of these leaves the field unloaded.
        e.getFieldKeys().add("parent");
        e.getFieldKeys().add("enable");
        e.getFieldKeys().add("masterid");
        e.getFieldKeys().add("createorg");
        e.getFieldKeys().add("longnumber");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The generic base-data enable check is keyed to the entity actually being operated on,
        // not a fixed form name.
        BaseDataEnableValidator validator = new BaseDataEnableValidator();
        String entityKey = billEntityType.getName();
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
        // 校验上级项目及上级组织的同编码项目是否已启用
        e.addValidator(new CashflowItemEnableValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        List<Object> subItems = new ArrayList<>();
        for (DynamicObject item : e.getDataEntities()) {
            long createOrgId = item.getLong("createorg_id");
            subItems.addAll(getAllSubItems(item, createOrgId));
        }
        // Selecting both a parent and its child makes their subtree queries return the same keys
        // twice, so the set keeps each key once.
        Set<Object> itemIds = subItems.stream().collect(Collectors.toCollection(HashSet::new));
        batchEnable(itemIds);
    }

    /**
     * Returns the keys of every gl_cashflowitem whose longnumber is the given item's longnumber or
     * starts with it followed by "@" and whose createorg is among the organizations returned by
     * OrgUnitServiceHelper.getAllSubordinateOrgs for curOrgId. For example, longnumber "1001"
     * matches "1001" itself and "1001@100101", but not "10011".
     */
    private List<Object> getAllSubItems(DynamicObject curItem, long curOrgId) {
        List<Long> paramOrg = new ArrayList<>();
        paramOrg.add(curOrgId);
        List<Long> orgIds = OrgUnitServiceHelper.getAllSubordinateOrgs("10", paramOrg, true);
        QFilter qnumber = new QFilter("longnumber", "=", curItem.get("longnumber"))
                .or(new QFilter("longnumber", "like", curItem.get("longnumber") + "@%"));
        QFilter qorg = new QFilter("createorg", "in", orgIds);
        return QueryServiceHelper.queryPrimaryKeys("gl_cashflowitem", new QFilter[]{qorg, qnumber}, null, -1);
    }

    private void batchEnable(Set<Object> itemIds) {
        MainEntityType type = EntityMetadataCache.getDataEntityType("gl_cashflowitem");
        // The keys are copied into a Long array, so every primary key returned by queryPrimaryKeys
        // must be a Long instance.
        DynamicObject[] itemObjs = BusinessDataServiceHelper.load(itemIds.toArray(new Long[0]), type);
        List<DynamicObject> recordList = new ArrayList(itemObjs.length);
        for (DynamicObject entity : itemObjs) {
            entity.set("enable", "1");
            recordList.add(entity);
        }
        // All loaded items are written in a single update inside the operation transaction, so a
        // failure rolls back the whole enable.
        BusinessDataWriter.update(type, recordList.toArray(new DynamicObject[0]));
        operationResult.setSuccess(true);
    }
}
