/*
 * Carries the organisation, book type, current period, optional target period and extra parameters
 * of one close request; everything is set once in the constructor and only read afterwards. Being
 * Serializable, it serializes only when the values in customParams are serializable too.
 */
package kd.bos.ext.fi.gl.autoclose;

import java.io.Serializable;
import java.util.Map;

/**
 * 调用业务应用结账服务的参数
 */
public class CloseContext implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Account close is the only type defined.
     */
    public enum CloseType {
        ACCOUNT_CLOSE
    }

    private CloseType closeType;
    private Long orgId;
    private Long bookTypeId;
    private Long periodId;
    /** 结账到的期间，为空时到下一期间 */
    private Long targetPeriodId;
    /**
     * Free-form key and value parameters stored as given; null is kept as null.
     */
    private Map<String, Object> customParams;

    public CloseContext(CloseType closeType, Long orgId, Long bookTypeId, Long periodId, Long targetPeriodId,
            Map<String, Object> customParams) {
        this.closeType = closeType;
        this.orgId = orgId;
        this.bookTypeId = bookTypeId;
        this.periodId = periodId;
        this.targetPeriodId = targetPeriodId;
        this.customParams = customParams;
    }

    public CloseType getCloseType() {
        return closeType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Long getTargetPeriodId() {
        return targetPeriodId;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }
}
