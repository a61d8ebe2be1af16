/*
 * Base for the operation tests: run turns a JSON object or array into entity records and executes
 * the named operation on them, save wraps run for a save that must succeed, and messages flattens
 * a result's errors for string comparison.
 */
package kd.fi.bd.opplugin;

import org.junit.jupiter.api.BeforeEach;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Db;
import kd.bos.stub.EntityDefs;
import kd.bos.stub.Runner;

/** A fresh database per test; operations run as the runner runs them, on records given as JSON. */
public abstract class OpTestBase {
    @BeforeEach
    void freshDatabase() {
        Db.reset();
    }

    protected static OperationResult run(String entity, String op, String json, OperateOption option) {
        // Input starting with "[" is parsed as an array, and a single object is wrapped in a
        // one-element array, so both forms reach the operation as a batch of records.
        JSONArray recs = json.trim().startsWith("[") ? JSON.parseArray(json) : new JSONArray(java.util.List.of(JSON.parseObject(json)));
        DynamicObject[] objs = new DynamicObject[recs.size()];
        for (int i = 0; i < objs.length; i++) {
            objs[i] = Runner.toObject(EntityDefs.get(entity), recs.getJSONObject(i));
        }
        // A null option is replaced by an empty one.
        return OperationServiceHelper.executeOperate(op, entity, objs, option == null ? OperateOption.create() : option);
    }

    protected static OperationResult run(String entity, String op, String json) {
        return run(entity, op, json, null);
    }

    /** Saves and returns the new id, failing on any message. */
    protected static long save(String entity, String json) {
        OperationResult r = run(entity, "save", json);
        if (!r.isSuccess()) {
            throw new AssertionError(r.toString());
        }
        // Only the first saved id is returned, so an array save yields the id of its first record.
        return (Long) r.getSuccessPkIds().get(0);
    }

    protected static String messages(OperationResult r) {
        StringBuilder sb = new StringBuilder();
        for (OperateErrorInfo e : r.getAllErrorOrValidateInfo()) {
            // Each message ends with a newline, so one message compares as "text\n" and no message
            // compares as "".
            sb.append(e.getMessage()).append('\n');
        }
        return sb.toString();
    }
}
