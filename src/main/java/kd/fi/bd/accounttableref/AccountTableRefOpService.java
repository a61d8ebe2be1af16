/*
 * Undoes an account table version scheme for chosen organisations: collects the changed mapping
 * rows into an AccountRef, decides the organisations, runs the executor's disable operation for
 * each and gathers its messages.
 */
package kd.fi.bd.accounttableref;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.accountref.AccountRef;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 科目表版本化方案的操作服务
 */
public class AccountTableRefOpService {

    /**
     * 已放弃的方案修改对照后，把变更分录（ischange）启用时改过的科目引用改回原科目：个性化数据只还原使用组织，
     * 基准数据还原有放弃记录的组织。返回是否成功及失败信息
     */
    public static Tuple<Boolean, Object> restoreAfterSave(DynamicObject refData, long useOrgId, boolean isPersonalized) {
        AccountRef accountRef = new AccountRef();
        for (DynamicObject row : refData.getDynamicObjectCollection("mappingentry")) {
            // Only rows marked ischange with both accounts set take part; a zero id would map to
            // or from no account.
            if (row.getBoolean("ischange") && row.getLong("oldaccount_id") != 0 && row.getLong("newaccount_id") != 0) {
                accountRef.addAccountRef(row.getLong("newaccount_id"), row.getLong("oldaccount_id"), null);
            }
        }
        Set<Long> orgIds = new LinkedHashSet<>();
        // Personalised data touches just the use org; otherwise each org with a status D record
        // for this scheme is restored, once each thanks to the set.
        if (isPersonalized) {
            orgIds.add(useOrgId);
        } else {
            QFilter[] filters = {new QFilter("accountref", "=", refData.getPkValue()), new QFilter("enablestatus", "=", "D")};
            QueryServiceHelper.query("bd_accttabref_record", "org", filters).forEach(x -> orgIds.add(x.getLong("org")));
        }
        AccountTableRef ref = new AccountTableRef(refData.getLong("oldacttable_id"), refData.getLong("newacttable_id"), accountRef);
        List<String> msgs = new ArrayList<>();
        for (Long orgId : orgIds) {
            ExcuteCommonResult result = AccountTableRefServiceExcutor.getInstance()
                    .excuteNonTxService(orgId, refData.getDate("enabledate"), ref, "disable").getCommonResult();
            msgs.addAll(result.getMsgs());
        }
        // True when no org reported an error; the message list goes back as the second value.
        return Tuple.create(msgs.isEmpty(), msgs);
    }
}
