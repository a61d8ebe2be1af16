/*
 * Assigns one account view record from an organisation to others through the base data service and
 * folds the returned errors into an AssignResult.
 */
package kd.fi.bd.assign;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 科目分配：把组织的科目分配给其他组织使用
 */
public class AssignServiceHelper {

    /**
     * 把 fromOrgId 的科目 dataId 分配给 toOrgIds；assignType "1" 为分配（使用登记记为分配）
     */
    public static AssignResult assign(long fromOrgId, List<Long> toOrgIds, Long dataId, String assignType) {
        Map<Long, Map<Long, String>> errors = BaseDataServiceHelper.batchAssignWithDetail("bd_accountview", fromOrgId,
                Collections.singletonList(dataId), toOrgIds);
        List<String> msgs = new ArrayList<>();
        // All inner messages land in one list, so the result is fail as soon as any message comes
        // back.
        errors.values().forEach(orgErrors -> msgs.addAll(orgErrors.values()));
        return new AssignResult(msgs.isEmpty() ? AssignResult.ResultType.success : AssignResult.ResultType.fail, msgs);
    }
}
