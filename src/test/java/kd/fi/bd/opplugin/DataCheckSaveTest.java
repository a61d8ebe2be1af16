/*
 * Checks the save rules of the single data-check parameter record: a second new record is refused,
 * an update of the saved record goes through, and a two-record batch is refused without writing
 * anything.
 */
package kd.fi.bd.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.QueryServiceHelper;

class DataCheckSaveTest extends OpTestBase {
    @Test
    void oneParameterOnly() {
        long id = save("bd_checkdata_parameter", "{\"phone\": \"1\"}");
        // This record has no id, so it counts as a new record while one already exists.
        OperationResult second = run("bd_checkdata_parameter", "save", "{\"phone\": \"2\"}");
        assertFalse(second.isSuccess());
        assertEquals("已经有参数配置，可在列表详情中修改。\n", messages(second));
        // Carrying the saved id makes this an update, which the one-record rule allows.
        assertTrue(run("bd_checkdata_parameter", "save", "{\"id\": " + id + ", \"phone\": \"3\"}").isSuccess());
        assertEquals("3", QueryServiceHelper.queryOne("bd_checkdata_parameter", "phone", null).getString("phone"));
    }

    @Test
    void twoRecordsInOneSaveAreRefused() {
        OperationResult r = run("bd_checkdata_parameter", "save", "[{\"phone\": \"1\"}, {\"phone\": \"2\"}]");
        assertFalse(r.isSuccess());
        assertEquals("数据最多只能传一条。\n", messages(r));
        // Nothing was written, so the refusal covers the whole batch.
        assertFalse(QueryServiceHelper.exists("bd_checkdata_parameter", null));
    }
}
