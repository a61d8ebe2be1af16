/*
 * Tests saving bill parameter types ("fa_billparam_type") and bill parameters ("fa_billparam")
 * under one business cloud and app. Types are created first, and parameters then refer to them by
 * number. The tests check the value stored in fvalue, or the refusal text. One test lets a type
 * name a check service that the parameter save calls.
 */
package kd.fi.bd.opplugin.billparam;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.stub.Db;
import kd.fi.bd.opplugin.OpTestBase;

class BillParamSaveTest extends OpTestBase {
    @BeforeEach
    void app() {
        // The app number fibd is the prefix under which a type's servicename is looked up, as the
        // unregistered-service message shows.
        Db.execute("INSERT INTO t_meta_bizcloud (fid, fnumber) VALUES ('FI', 'FI')", null);
        Db.execute("INSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid) VALUES ('APP1', 'fibd', 'FI')", null);
    }

    private static long type(String number, String valueType, String more) {
        return save("fa_billparam_type", "{\"number\": \"" + number + "\", \"bizcloud\": \"FI\", \"bizapp\": \"APP1\", "
                + "\"valuetype\": \"" + valueType + "\"" + more + "}");
    }

    private static String param(String type, String more) {
        return "{\"paramtype\": {\"number\": \"" + type + "\"}, \"bizcloud\": \"FI\", \"bizapp\": \"APP1\"" + more + "}";
    }

    private static String value(long id) {
        // Reads the raw stored value, so the tests see what the save wrote whatever field the
        // input used.
        return (String) Db.query("SELECT fvalue FROM t_fa_billparam WHERE fid = ?", new Object[] {id}).get(0).get("fvalue");
    }

    @Test
    void valuesAreWrittenFromTheTypedFields() {
        type("p.text", "text", "");
        type("p.date", "date", "");
        type("p.combo", "combox", "");
        assertEquals("3", value(save("fa_billparam", param("p.text", ", \"value\": \"3\""))));
        long date = save("fa_billparam", param("p.date", ""));
        // A date parameter saved without dateval stores null.
        assertEquals(null, value(date));
        assertEquals("2024-06-30", value(save("fa_billparam", "{\"id\": " + date + ", \"dateval\": \"2024-06-30\"}")));
        // For a combo, empty parts are dropped: ",a,,b," becomes "a,b".
        assertEquals("a,b", value(save("fa_billparam", param("p.combo", ", \"comboxval\": \",a,,b,\""))));
    }

    @Test
    void paramRefusals() {
        type("p.text", "text", "");
        type("p.list", "combox", "");
        save("fa_billparam", param("p.text", ", \"value\": \"3\""));
        // A second parameter of the same type in the same cloud and app is refused.
        assertEquals("已经存在相同的配置，请修改参数或启用已有配置。\n", messages(run("fa_billparam", "save", param("p.text", ""))));
        assertEquals("该参数不可修改。\n", messages(run("fa_billparam", "save", param("p.list", ", \"canmodify\": false"))));
        // "a," repeated 101 times leaves 101 values. Joined with 100 commas, that is 201
        // characters, one over the limit.
        assertEquals("参数值的长度不能超过200！\n",
                messages(run("fa_billparam", "save", param("p.list", ", \"comboxval\": \"" + "a,".repeat(101) + "\", \"value\": \"a\""))));
    }

    @Test
    void theTypesServiceChecksTheChange() {
        type("p.checked", "text", ", \"servicename\": \"BillParamCheckTestService\"");
        type("p.unknown", "text", ", \"servicename\": \"NoSuchService\"");
        // The service's returned text is wrapped into the refusal message.
        assertEquals("调用业务系统微服务校验失败：期间已结账。\n", messages(run("fa_billparam", "save", param("p.checked", ""))));
        // An unregistered service gives an error that carries the exception text and the current
        // request's trace id.
        assertEquals("调用业务系统微服务出错。[msg=java.lang.IllegalArgumentException:没有注册服务fibd.NoSuchService; traceid="
                + RequestContext.get().getTraceId() + "]\n", messages(run("fa_billparam", "save", param("p.unknown", ""))));
    }

    @Test
    void typeRefusals() {
        long used = type("p.text", "text", "");
        save("fa_billparam", param("p.text", ""));
        assertEquals("已存在相同配置，请修改参数。\n", messages(run("fa_billparam_type", "save",
                "{\"number\": \"p.text\", \"bizcloud\": \"FI\", \"bizapp\": \"APP1\"}")));
        // Once a parameter uses the type, its number can no longer change.
        assertEquals("该配置已被引用，无法修改编码。\n", messages(run("fa_billparam_type", "save", "{\"id\": " + used + ", \"number\": \"p.other\"}")));
        // The default "3" is not among the range keys "1" and "2".
        assertEquals("默认值不在数据范围内。\n", messages(run("fa_billparam_type", "save",
                "{\"number\": \"p.combo\", \"valuetype\": \"combox\", \"defaultval\": \"3\", \"paramrange\": \"{\\\"1\\\": \\\"是\\\", \\\"2\\\": \\\"否\\\"}\"}")));
    }
}
