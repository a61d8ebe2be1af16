/*
 * Prepares the save operation for account-table version schemes. It names the scheme fields to
 * load, including the entry, the account tables, the enable date and the change and type-check
 * flags. It then registers AccountTableRefSaveValidator so each scheme is checked before it is
 * saved.
 */
package kd.fi.bd.opplugin.accounttableref;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * @Description 科目表-版本化：科目表版本化方案保存操作
 */
public class AccountTableRefSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("mappingentry");
        e.getFieldKeys().add("createorg");
        e.getFieldKeys().add("enabledate");
        e.getFieldKeys().add("newacttable");
        e.getFieldKeys().add("oldacttable");
        e.getFieldKeys().add("isentrychange");
        e.getFieldKeys().add("checkaccounttype");
        // Fields left out of this list are not loaded for the operation, so a validator reading
        // them would not see their values.
        e.getFieldKeys().add("masterid");
    }

    /**
     * @Decription 添加校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AccountTableRefSaveValidator());
    }
}
