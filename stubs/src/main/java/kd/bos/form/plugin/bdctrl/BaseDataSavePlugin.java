/* Stand-in for the host platform (not the platform itself): the host's save plug-in of base data. Before the
 * validators it fills what the host fills on new data: the use org from the creating org, and the level of a
 * tree node from its parent; after the write it marks the parent of a tree node as no longer a leaf and refreshes the
 * use range of the creating orgs. */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.stub.Db;

public class BaseDataSavePlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        for (DynamicObject obj : e.getDataEntities()) {
            if (obj.containsProperty("useorg") && obj.getLong("useorg_id") == 0 && obj.containsProperty("createorg")) {
                obj.set("useorg_id", obj.getLong("createorg_id"));
            }
            if (obj.containsProperty("level") && obj.containsProperty("parent") && obj.getInt("level") == 0) {
                DynamicObject parent = obj.getDynamicObject("parent");
                obj.set("level", parent == null ? 1 : parent.getInt("level") + 1);
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject obj : e.getDataEntities()) {
            if (obj.containsProperty("isleaf") && obj.containsProperty("parent") && obj.getLong("parent_id") != 0) {
                Db.execute("UPDATE " + billEntityType.getAlias() + " SET " + billEntityType.getProperty("isleaf").getAlias()
                        + " = '0' WHERE fid = ?", new Object[] {obj.getLong("parent_id")});
            }
            if (obj.containsProperty("createorg") && !orgIds.contains(obj.getLong("createorg_id"))) {
                orgIds.add(obj.getLong("createorg_id"));
            }
        }
        if (!orgIds.isEmpty()) {
            BaseDataServiceHelper.refreshBaseDataUseRange(billEntityType.getName(), orgIds);
        }
    }
}
