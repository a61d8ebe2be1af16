/*
 * Before an account is versioned, finds the orgs registered as its users that lie outside its
 * creating org's subtree. It then saves the account once as each of those orgs, so the save
 * plug-in can give each one its own copy. The first failed save ends the loop with the joined
 * messages; an empty result means every outer org saved.
 */
package kd.fi.bd.util;

import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 科目版本化前，为使用该科目的外部组织（创建组织及其下级以外的组织）生成个性化科目，使其仍用原科目
 */
public class AccountVersionPersonalizeUtil {

    /**
     * 逐个外部组织以该组织为使用组织保存科目（保存插件为其生成个性化科目）；失败时返回消息
     */
    public static Optional<String> autoPersonalizedAccountOnOuterOrg(long accountId) {
        DynamicObject account = BusinessDataServiceHelper.loadSingle(accountId, "bd_accountview");
        Set<Long> outerOrgIds = AccountVersionUtil.getAssignAcctUseOrgId(accountId);
        // includeSelf is true, so the creating org is removed as well; e.g. registered orgs
        // {creator, its child, other} leave only {other}.
        outerOrgIds.removeAll(BDUtil.listAllChildOrgs(account.getLong("createorg_id"), true));
        for (Long orgId : outerOrgIds) {
            // The account is reloaded for each org, so a useorg_id set in an earlier pass is never
            // carried into the next save.
            DynamicObject acct = BusinessDataServiceHelper.loadSingle(accountId, "bd_accountview");
            acct.set("useorg_id", orgId);
            OperationResult result = OperationServiceHelper.executeOperate("save", "bd_accountview",
                    new DynamicObject[] {acct}, OperateOption.create());
            if (!result.isSuccess()) {
                StringBuilder msg = new StringBuilder();
                for (OperateErrorInfo info : result.getAllErrorOrValidateInfo()) {
                    msg.append(info.getMessage()).append('\n');
                }
                return Optional.of(msg.toString().trim());
            }
        }
        return Optional.empty();
    }
}
