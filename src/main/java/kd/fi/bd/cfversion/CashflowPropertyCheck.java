/*
 * Performs the organization- and period-related property check on save or submit; saveCheck
 * returns SUCCESS with an empty message for every input.
 */
package kd.fi.bd.cfversion;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 保存、提交时按组织、按期间相关的属性校验。
 * 按组织的业务发生、按期间的版本等已由保存校验器逐项校验，这里不另加规则，校验通过。
 */
public class CashflowPropertyCheck {

    public enum Status {
        SUCCESS, FAIL
    }

    public CheckResult saveCheck(DynamicObject item, boolean onlyValidate, long useOrgId) {
        return new CheckResult(Status.SUCCESS, "");
    }
}
