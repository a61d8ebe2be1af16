/* Stand-in for the host platform (not the platform itself): the general ledger's close operation on
 * gl_autocloseperiod, which is not this module's. Each row's book (gl_accountbook of the row's org and,
 * when the option "booktype" names the book-type field, of its book type) moves on to the period in the
 * option "reachperiod"; the operation reports that period, as the ledger does, in the option "openedperiod". */
package kd.bos.stub;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class GlClosePeriodOp extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        long reach = Long.parseLong(getOption().getVariableValue("reachperiod", "0"));
        String typeField = getOption().getVariableValue("booktype", "");
        for (DynamicObject row : e.getDataEntities()) {
            QFilter filter = new QFilter("org", "=", row.getLong("org_id"));
            if (!typeField.isEmpty()) {
                filter.and(typeField, "=", row.getLong(typeField));
            }
            DynamicObject book = BusinessDataServiceHelper.loadSingle("gl_accountbook", "curperiod", filter.toArray());
            if (book == null || reach == 0) {
                throw new KDBizException(book == null ? "没有账簿。" : "没有下一期间，不能结账。");
            }
            book.set("curperiod", reach);
            Orm.save(new DynamicObject[] {book});
        }
        getOption().setVariableValue("openedperiod", String.valueOf(reach));
    }
}
