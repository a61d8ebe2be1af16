/*
 * Serializable argument of the bill-parameter check service. Operation, code, value type, and
 * before and after values are fixed at construction, while entity name and org are filled in later
 * through setters.
 */
package kd.fi.fa.mservice;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.enums.BillParamOperateTypeEnum;
import kd.fi.fa.enums.BillParamValueTypeEnum;

/**
 * 单据参数业务校验微服务的参数：操作、参数编码、值类型、修改前后的值，及参数的实体与组织。
 */
public class BillParamBizCheckParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private final BillParamOperateTypeEnum operateType;
    private final String paramNumber;
    private final BillParamValueTypeEnum valueType;
    private final Object beforeValue;
    private final Object afterValue;
    /**
     * These are not final and not set by the constructor, so they stay null until setEntityName
     * and setOrg are called.
     */
    private String entityName;
    private DynamicObject org;

    public BillParamBizCheckParam(BillParamOperateTypeEnum operateType, String paramNumber,
        BillParamValueTypeEnum valueType, Object beforeValue, Object afterValue) {
        this.operateType = operateType;
        this.paramNumber = paramNumber;
        this.valueType = valueType;
        this.beforeValue = beforeValue;
        this.afterValue = afterValue;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setOrg(DynamicObject org) {
        this.org = org;
    }
}
