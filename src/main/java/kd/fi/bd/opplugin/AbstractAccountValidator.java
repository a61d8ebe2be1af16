/*
 * Base validator for account operations that passes each message helper straight to
 * AbstractValidator, with one exception. The titled addMessage overload first records the content
 * in the operation option through AccountVersionOpVars, then adds the message as usual. Subclasses
 * implement validate and report problems through these helpers.
 */
package kd.fi.bd.opplugin;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.bd.util.AccountVersionOpVars;

public abstract class AbstractAccountValidator extends AbstractValidator {

    public abstract void validate();

    @Override
    protected void addErrorMessage(ExtendedDataEntity dataEntity, String content) {
        super.addErrorMessage(dataEntity, content);
    }

    @Override
    protected void addFatalErrorMessage(ExtendedDataEntity dataEntity, String content) {
        super.addFatalErrorMessage(dataEntity, content);
    }

    @Override
    protected void addMessage(ExtendedDataEntity dataEntity, String content) {
        super.addMessage(dataEntity, content);
    }

    @Override
    protected void addMessage(ExtendedDataEntity dataEntity, String content, ErrorLevel errorLevel) {
        super.addMessage(dataEntity, content, errorLevel);
    }

    @Override
    protected void addMessage(ExtendedDataEntity dataEntity, String title, String content, ErrorLevel errorLevel) {
        // Only this overload copies content into the option, and the title is not copied; the
        // option write comes before the superclass call.
        addMessageToOption(dataEntity, content);
        super.addMessage(dataEntity, title, content, errorLevel);
    }

    @Override
    protected void addWarningMessage(ExtendedDataEntity dataEntity, String content) {
        super.addWarningMessage(dataEntity, content);
    }

    /**
     * 添加消息到option
     *
     * @param dataEntity 数据包
     * @param content    消息内容
     */
    protected void addMessageToOption(ExtendedDataEntity dataEntity, String content) {
        AccountVersionOpVars.addMessageToOption(getOption(), dataEntity, content);
    }

}
