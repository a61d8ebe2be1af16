/*
 * Holds one app's close registration as read by BookRegisterService; each field is a plain string
 * column of gl_bookregister and may be null. BookDAOFactory uses the close entity as the book
 * entity and the book type field to filter it.
 */
package kd.bos.ext.fi.gl.closeperiod;

import java.io.Serializable;

/**
 * 业务应用的结账登记：结账操作（结账单据、其上账簿类型字段、跳转方式）或结账微服务
 */
public class BookRegisterInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String closeOperationKey;
    /**
     * Filled from the closeentity column.
     */
    private String closeEntityOfCloseOp;
    /**
     * Filled from the booktypefield column; when empty, BookDAO queries books without a book type
     * filter.
     */
    private String bookTypeFieldOnCloseEntity;
    private String skipMode;
    /** 结账微服务 "云,应用,服务,方法" */
    private String closePeriodMservice;

    public String getCloseOperationKey() {
        return closeOperationKey;
    }

    public void setCloseOperationKey(String closeOperationKey) {
        this.closeOperationKey = closeOperationKey;
    }

    public String getCloseEntityOfCloseOp() {
        return closeEntityOfCloseOp;
    }

    public void setCloseEntityOfCloseOp(String closeEntityOfCloseOp) {
        this.closeEntityOfCloseOp = closeEntityOfCloseOp;
    }

    public String getBookTypeFieldOnCloseEntity() {
        return bookTypeFieldOnCloseEntity;
    }

    public void setBookTypeFieldOnCloseEntity(String bookTypeFieldOnCloseEntity) {
        this.bookTypeFieldOnCloseEntity = bookTypeFieldOnCloseEntity;
    }

    public String getSkipMode() {
        return skipMode;
    }

    public void setSkipMode(String skipMode) {
        this.skipMode = skipMode;
    }

    public String getClosePeriodMservice() {
        return closePeriodMservice;
    }

    public void setClosePeriodMservice(String closePeriodMservice) {
        this.closePeriodMservice = closePeriodMservice;
    }
}
