/*
 * Reads the close registration of one business application from gl_bookregister and copies its
 * columns one to one into a BookRegisterInfo.
 */
package kd.bos.ext.fi.gl.closeperiod;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 查询业务应用的结账登记（gl_bookregister）
 */
public class BookRegisterService {

    /**
     * Column list read for each lookup; a new column here needs a matching setter call below.
     */
    private static final String SELECT = "closeoperationkey,closeentity,booktypefield,skipmode,closeperiodmservice";

    /**
     * @return 应用的结账登记，未登记时为 null
     */
    public static BookRegisterInfo queryByBizApp(String bizAppNumber) {
        DynamicObject row = QueryServiceHelper.queryOne("gl_bookregister", SELECT,
                new QFilter("bizapp", "=", bizAppNumber).toArray());
        // A missing registration ends in null rather than an empty info, which BookDAOFactory
        // turns into an exception.
        if (row == null) {
            return null;
        }
        BookRegisterInfo info = new BookRegisterInfo();
        info.setCloseOperationKey(row.getString("closeoperationkey"));
        info.setCloseEntityOfCloseOp(row.getString("closeentity"));
        info.setBookTypeFieldOnCloseEntity(row.getString("booktypefield"));
        info.setSkipMode(row.getString("skipmode"));
        info.setClosePeriodMservice(row.getString("closeperiodmservice"));
        return info;
    }
}
