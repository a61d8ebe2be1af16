/*
 * Holds one book's current period id, set in the constructor and never changed; BookDAO fills it
 * from curperiod.
 */
package kd.bos.ext.fi.gl.vo;

import java.io.Serializable;

/**
 * 账簿及其当前期间
 */
public class BookVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long curPeriodId;

    public BookVO(long curPeriodId) {
        this.curPeriodId = curPeriodId;
    }

    public long getCurPeriodId() {
        return curPeriodId;
    }
}
