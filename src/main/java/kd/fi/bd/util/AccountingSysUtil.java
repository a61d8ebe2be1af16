/*
 * Tells whether any voucher exists in a book that belongs to the given accounting system.
 */
package kd.fi.bd.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核算体系
 */
public class AccountingSysUtil {

    /**
     * 核算体系下的会计账簿是否已发生业务（有凭证）
     */
    public static boolean isHaveBizByAccountBook(long accountingSysId) {
        return QueryServiceHelper.exists("gl_voucher", new QFilter("book.accountingsys", "=", accountingSysId).toArray());
    }
}
