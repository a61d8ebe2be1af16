/* Stand-in for the host platform (not the platform itself): a validator of an operation: it gets the objects, and reports messages per object. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String entityKey;
    private String operateKey;
    private String operateType;
    private OperateOption option = OperateOption.create();
    private ValidateContext validateContext = new ValidateContext();
    private ValidateResult validateResult = new ValidateResult();

    public abstract void validate();

    public void initializeConfiguration() {
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public void setValidateContext(ValidateContext validateContext) {
        this.validateContext = validateContext;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public void setValidateResult(ValidateResult validateResult) {
        this.validateResult = validateResult;
    }

    /** The objects that have an error, from the validators before this one or from this one. */
    public List<ExtendedDataEntity> getFalseDataEntities() {
        Set<Integer> failed = new HashSet<>(validateResult.failedIndexes());
        validateContext.getValidateResults().getValidateErrors().forEach(r -> failed.addAll(r.failedIndexes()));
        List<ExtendedDataEntity> list = new ArrayList<>();
        for (ExtendedDataEntity e : dataEntities) {
            if (failed.contains(e.getDataEntityIndex()) || failed.contains(-1)) {
                list.add(e);
            }
        }
        return list;
    }

    protected void addMessage(ExtendedDataEntity entity, String title, String message, ErrorLevel level) {
        OperateErrorInfo info = new OperateErrorInfo(entityKey, level, entity == null ? null : entity.getBillPkId());
        info.setTitle(title);
        info.setMessage(message);
        info.setRowIndex(entity == null ? -1 : entity.getDataEntityIndex());
        validateResult.addErrorInfo(info);
    }

    protected void addMessage(ExtendedDataEntity entity, String message, ErrorLevel level) {
        addMessage(entity, null, message, level);
    }

    protected void addMessage(ExtendedDataEntity entity, String message) {
        addMessage(entity, null, message, ErrorLevel.Error);
    }

    protected void addErrorMessage(ExtendedDataEntity entity, String message) {
        addMessage(entity, null, message, ErrorLevel.Error);
    }

    protected void addFatalErrorMessage(ExtendedDataEntity entity, String message) {
        addMessage(entity, null, message, ErrorLevel.FatalError);
    }

    protected void addWarningMessage(ExtendedDataEntity entity, String message) {
        addMessage(entity, null, message, ErrorLevel.Warning);
    }
}
