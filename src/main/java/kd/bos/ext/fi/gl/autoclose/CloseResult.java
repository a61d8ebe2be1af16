/*
 * Reports a close call back to the caller: a success flag, error messages and the parameters for
 * opening a detail form on failure. All fields are set through setters and start as false or null,
 * so a result never marked successful reads as failed.
 */
package kd.bos.ext.fi.gl.autoclose;

import java.io.Serializable;
import java.util.List;

import kd.bos.form.FormShowParameter;

/**
 * 业务应用结账服务的结果
 */
public class CloseResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;
    private List<String> errorMessages;
    /** 失败明细的打开参数 */
    private FormShowParameter detailFormShowParam;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<String> getErrorMessages() {
        return errorMessages;
    }

    public void setErrorMessages(List<String> errorMessages) {
        this.errorMessages = errorMessages;
    }

    public FormShowParameter getDetailFormShowParam() {
        return detailFormShowParam;
    }

    public void setDetailFormShowParam(FormShowParameter detailFormShowParam) {
        this.detailFormShowParam = detailFormShowParam;
    }
}
