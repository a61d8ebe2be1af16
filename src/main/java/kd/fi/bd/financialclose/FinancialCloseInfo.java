/*
 * Serializable bean describing one closing request message. It records who is closing
 * (organization, book type, business application) and which periods are involved. It also carries
 * the request, page and form identifiers needed to process the request. Every field starts null
 * and is filled through setters; no constructor is declared, so the default no-argument one is
 * used.
 */
package kd.fi.bd.financialclose;

import java.io.Serializable;

/**
 * 关账消息：一个组织、账簿类型、业务应用在一个期间的结账请求（消息体为其 JSON）
 */
public class FinancialCloseInfo implements Serializable {

    /**
     * Fixed at 1, so deserialization does not depend on a computed class hash.
     */
    private static final long serialVersionUID = 1L;

    private Long org;
    private Long bookType;
    private String bizAppId;
    private String bizAppNumber;
    /**
     * Typed as Object, unlike awaitPeriodId, so the current period id is held in whatever type the
     * sender supplies.
     */
    private Object curPeriodId;
    private String curperiodName;
    private Long awaitPeriodId;
    /**
     * The request id and a string form of the request context are kept as plain strings, so the
     * message stays serializable.
     */
    private String requestId;
    private String requestContextStr;
    private String pageId;
    /** 结账单据标识与其上账簿类型字段，结账时填写 */
    private String formId;
    private String typeFieldName;
    /**
     * Only a setter is declared, so this class carries the value along, for example through
     * serialization, but never reads it.
     */
    private Object closeItemPK;

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getBookType() {
        return bookType;
    }

    public void setBookType(Long bookType) {
        this.bookType = bookType;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getBizAppNumber() {
        return bizAppNumber;
    }

    public void setBizAppNumber(String bizAppNumber) {
        this.bizAppNumber = bizAppNumber;
    }

    public Object getCurPeriodId() {
        return curPeriodId;
    }

    public void setCurPeriodId(Object curPeriodId) {
        this.curPeriodId = curPeriodId;
    }

    public String getCurperiodName() {
        return curperiodName;
    }

    public void setCurperiodName(String curperiodName) {
        this.curperiodName = curperiodName;
    }

    public Long getAwaitPeriodId() {
        return awaitPeriodId;
    }

    public void setAwaitPeriodId(Long awaitPeriodId) {
        this.awaitPeriodId = awaitPeriodId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getRequestContextStr() {
        return requestContextStr;
    }

    public void setRequestContextStr(String requestContextStr) {
        this.requestContextStr = requestContextStr;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getTypeFieldName() {
        return typeFieldName;
    }

    public void setTypeFieldName(String typeFieldName) {
        this.typeFieldName = typeFieldName;
    }

    public void setCloseItemPK(Object closeItemPK) {
        this.closeItemPK = closeItemPK;
    }
}
