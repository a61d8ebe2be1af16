/*
 * Registers AccountTypeSaveValidator on the account type save operation by adding it to the
 * validators in onAddValidators.
 */
package kd.fi.bd.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * @Description:科目类型保存插件
 */
public class AccountTypeSavePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new AccountTypeSaveValidator());
    }
}
