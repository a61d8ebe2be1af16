/*
 * Builds a BookDAO from an app's close registration, taking the close entity and book type field
 * of BookRegisterInfo.
 */
package kd.bos.ext.fi.gl.dao;

import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfo;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterService;

/**
 * 各业务应用的账簿读取：账簿是应用结账登记的结账单据（其上有组织、账簿类型字段与当前期间 curperiod）
 */
public class BookDAOFactory {

    public static BookDAO getBookDAO(String appNumber) {
        BookRegisterInfo info = BookRegisterService.queryByBizApp(appNumber);
        // An unregistered app throws IllegalArgumentException instead of yielding a DAO with no
        // entity.
        if (info == null) {
            throw new IllegalArgumentException("no close registration of app " + appNumber);
        }
        return new BookDAO(info.getCloseEntityOfCloseOp(), info.getBookTypeFieldOnCloseEntity());
    }
}
