/*
 * Prepares a delete operation on account-table version schemes by naming the fields to load and
 * attaching AccountTableRefDeleteValidator, which can block the delete before anything is removed.
 */
package kd.fi.bd.opplugin.accounttableref;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class AccountTableRefDeleteOp extends AbstractOperationServicePlugIn {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The validator reads enabledate, oldacttable_id, newacttable_id, createorg_id and
        // masterid from each entity, so those keys must be listed here for the operation to load
        // them.
        e.getFieldKeys().add("mappingentry");
        e.getFieldKeys().add("oldacttable");
        e.getFieldKeys().add("newacttable");
        e.getFieldKeys().add("enabledate");
        e.getFieldKeys().add("createorg");
        e.getFieldKeys().add("masterid");
    }
    /**
     * @Decription 添加校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AccountTableRefDeleteValidator());
    }
}
