/*
 * Deletes one of two saved trace records by id through the delete operation and checks that only
 * the other record's row remains.
 */
package kd.fi.bd.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class DebugTraceDeleteTest extends OpTestBase {
    @Test
    void deletesTheRowsOfTheDeletedIds() {
        long a = save("bd_debugtrace", "{\"number\": \"a\"}");
        long b = save("bd_debugtrace", "{\"number\": \"b\"}");
        // The ids go to the operation as primary keys, without records being loaded first.
        OperationResult r = OperationServiceHelper.executeOperate("delete", "bd_debugtrace", new Object[] {a}, OperateOption.create());
        assertTrue(r.isSuccess(), r.toString());
        assertEquals(1, QueryServiceHelper.query("bd_debugtrace", "id", null).size());
        // With a single row left, queryOne with no filter returns that row.
        assertEquals(b, QueryServiceHelper.queryOne("bd_debugtrace", "id", null).getLong("id"));
    }
}
