/*
 * Within the delete transaction, collects the ids of the entities being deleted and removes the
 * bd_debugtrace rows with those same ids through DeleteServiceHelper.
 */
package kd.fi.bd.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class DebugTraceDeleteOp extends AbstractOperationServicePlugIn {

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] configs = e.getDataEntities();
		List<Long> ids = new ArrayList<>(configs.length);
		for (DynamicObject config : configs) {
			long id = config.getLong("id");
			ids.add(id);
		}

		// The filter is built from the operation's own entities, so only rows whose id matches one
		// being deleted are removed.
		QFilter qFilter = new QFilter("id", "in", ids);
		DeleteServiceHelper.delete("bd_debugtrace", new QFilter[] {qFilter});
	}


}
