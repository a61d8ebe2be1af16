/*
 * Extends base-data deletion of account tables by widening the set of referencing entities that
 * the reference check ignores, before the base validators are added.
 */
package kd.fi.bd.opplugin;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.form.plugin.bdctrl.BaseDataDeletePlugin;
import kd.fi.bd.util.BillParamUtil;

public class AccountTableDeletePlugin extends BaseDataDeletePlugin {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        Set<String> ignorerefSet = new HashSet<String>(20);
        ignorerefSet.add("bd_account_oplog");
        String appendIds = BillParamUtil.getStringValue("P9H6JC5EVP1", "fi.bd.accounttable.delete.ignorerefentityids", "bd_account_oplog");
        // Merges the comma-separated ids from the bill parameter into the set, which drops
        // duplicates of bd_account_oplog. The option is set before super runs, so the base
        // validators read it.
        Collections.addAll(ignorerefSet, appendIds.split(","));
        appendIds = String.join(",", ignorerefSet);
        this.getOption().setVariableValue("ignorerefentityids", appendIds);
        super.onAddValidators(e);
    }

}
