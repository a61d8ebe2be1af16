/* Stand-in for the host platform (not the platform itself): the delete plug-in of basedata. Its
 * validator refuses an object that another entity's stored rows reference (a reference field to this
 * entity, see ReferenceServiceHelper), except the entities named in the option "ignorerefentityids"
 * (comma-separated). After the delete, a parent (tree basedata: parent, isleaf) left without children
 * becomes a leaf. */
package kd.bos.form.plugin.bdctrl;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.ReferenceServiceHelper;
import kd.bos.stub.Db;

public class BaseDataDeletePlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new RefValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(billEntityType.getName());
        if (type.getProperty("parent") == null || type.getProperty("isleaf") == null) {
            return;
        }
        for (DynamicObject obj : e.getDataEntities()) {
            long parentId = obj.getLong("parent_id");
            if (parentId != 0 && !QueryServiceHelper.exists(type.getName(), new QFilter("parent", "=", parentId).toArray())) {
                Db.execute("UPDATE " + type.getAlias() + " SET " + type.getProperty("isleaf").getAlias() + " = '1' WHERE fid = ?",
                        new Object[] {parentId});
            }
        }
    }

    static class RefValidator extends AbstractValidator {
        @Override
        public void validate() {
            Set<String> ignore = new HashSet<>(Arrays.asList(getOption().getVariableValue("ignorerefentityids", "").split(",")));
            Map<Object, ExtendedDataEntity> byPk = new LinkedHashMap<>();
            for (ExtendedDataEntity data : dataEntities) {
                byPk.put(data.getBillPkId(), data);
            }
            Map<Object, Set<String>> refs = ReferenceServiceHelper.getReferences(getEntityKey(), byPk.keySet(), ignore);
            for (Map.Entry<Object, Set<String>> ref : refs.entrySet()) {
                ExtendedDataEntity data = byPk.get(ref.getKey());
                String name = data.getBillNo() == null ? String.valueOf(ref.getKey()) : data.getBillNo();
                addErrorMessage(data, ResManager.loadKDString("%1$s已被%2$s引用，不能删除。", "BaseDataDeletePlugin_0", "bos-form-business",
                        name, String.join("、", ref.getValue())));
            }
        }
    }
}
