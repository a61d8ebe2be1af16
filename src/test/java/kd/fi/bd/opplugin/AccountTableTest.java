/*
 * Tests save and delete of account tables through OpTestBase. Helpers build table JSON and insert
 * accounts directly into t_bd_account, and each test either compares the refusal text, one
 * newline-terminated line per message, or checks success.
 */
package kd.fi.bd.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Db;

class AccountTableTest extends OpTestBase {
    private static String table(String number, String level, String more) {
        // more is pasted before the closing brace, so it must begin with a comma. The name is the
        // number prefixed with 科目表.
        return "{\"number\": \"" + number + "\", \"name\": \"科目表" + number + "\", \"accountlevel\": \"" + level + "\"" + more + "}";
    }

    private static void account(String number, int level, long table) {
        // Inserts straight into the table, bypassing save, so an account at the given level marks
        // the table as used.
        Db.execute("INSERT INTO t_bd_account (fid, fnumber, flevel, faccounttableid) VALUES (?, ?, ?, ?)",
                new Object[] {Db.genId(), number, level, table});
    }

    private static OperationResult delete(long id) {
        return OperationServiceHelper.executeOperate("delete", "bd_accounttable", new Object[] {id}, null);
    }

    private static String refused(String entity, String op, String json) {
        return messages(run(entity, op, json));
    }

    @Test
    void validTableSaves() {
        long id = save("bd_accounttable", table("T1", "4-2-2", ""));
        // Appending a fourth level to an unused table is allowed.
        assertTrue(run("bd_accounttable", "save", "{\"id\": " + id + ", \"accountlevel\": \"4-2-2-2\"}").isSuccess());
    }

    @Test
    void levelFormatIsRefused() {
        // Refused in turn: a non-digit segment, eleven segments, a zero segment, and the
        // international flag without a separator.
        assertEquals("科目级次格式不正确或级次超过十位。\n", refused("bd_accounttable", "save", table("A", "4-a-2", "")));
        assertEquals("级次超过十位。\n", refused("bd_accounttable", "save", table("B", "1-1-1-1-1-1-1-1-1-1-1", "")));
        assertEquals("级次不能设置为0。\n", refused("bd_accounttable", "save", table("C", "4-0-2", "")));
        assertEquals("启用国际会计准则，请配置科目表分隔符。\n",
                refused("bd_accounttable", "save", table("D", "4-2", ", \"isinternational\": true")));
    }

    @Test
    void levelsInUseCannotBeCutOrChanged() {
        long id = save("bd_accounttable", table("T1", "4-2-2", ""));
        // A level-2 account locks the first two segments. Cutting to one level, or changing
        // segment 2 from 2 to 3, is refused, while changing segment 3 succeeds.
        account("100101", 2, id);
        assertEquals("当前科目表已有第2级次的科目，无法删减科目表级次到2级以下。\n",
                refused("bd_accounttable", "save", "{\"id\": " + id + ", \"accountlevel\": \"4\"}"));
        assertEquals("当前科目表已有第2级次的科目，无法修改科目表级次的第2级。\n",
                refused("bd_accounttable", "save", "{\"id\": " + id + ", \"accountlevel\": \"4-3-2\"}"));
        assertTrue(run("bd_accounttable", "save", "{\"id\": " + id + ", \"accountlevel\": \"4-2-3\"}").isSuccess());
    }

    @Test
    void publicDimensionsWithoutLicence() {
        // Registers bd_customer as an entity so it can serve as a value source.
        Db.execute("INSERT INTO t_meta_entityobject (fid, fnumber) VALUES ('bd_customer', 'bd_customer')", null);
        String row = "{\"comassistnumber\": \"%s\", \"comassistname\": \"%s\", \"valuesourcetype\": \"1\", "
                + "\"valuesource\": %s, \"isbalance\": %s}";
        // Three rows trigger each check: code C1 repeats, row 3 has a null source, three rows
        // exceed the limit of two, and balance is set on rows 2 and 3 but not on row 1.
        String rows = ", \"comassistentry\": [" + String.format(row, "C1", "客户", "\"bd_customer\"", false) + ", "
                + String.format(row, "C1", "客户", "\"bd_customer\"", true) + ", "
                + String.format(row, "C3", "供应商", "null", true) + "]";
        assertEquals("没有许可，不允许修改公共维度。\n公共维度的值来源不能为空。\n公共维度编码不唯一。\n公共维度最多设置2个。\n平衡维度必须设置到第一行。\n",
                refused("bd_accounttable", "save", table("T1", "4-2-2", rows)));
    }

    @Test
    void storedPublicDimensionsOfAUsedTable() {
        long id = save("bd_accounttable", table("T1", "4-2-2", ""));
        Db.execute("INSERT INTO t_bas_assistantdatagroup (fid, fnumber) VALUES (7, 'G1')", null);
        // Stores a common dimension of source type 2 pointing at group 7; the account inserted
        // next makes the table used.
        Db.execute("INSERT INTO t_bd_accounttablecomassist (fentryid, fid, fseq, fcomassistnumber, fcomassistname, "
                + "fvaluesourcetype, fassistantvaluesourceid, fisbalance) VALUES (1, ?, 1, 'C1', '项目', '2', 7, '1')", new Object[] {id});
        account("1001", 1, id);
        // Saving without touching the dimensions succeeds, while replacing them with an empty list
        // is refused with two messages.
        assertTrue(run("bd_accounttable", "save", "{\"id\": " + id + ", \"name\": \"新名称\"}").isSuccess());
        assertEquals("没有许可，不允许修改公共维度。\n科目表已被引用，不能新增、修改、删除公共维度。\n",
                refused("bd_accounttable", "save", "{\"id\": " + id + ", \"comassistentry\": []}"));
    }

    @Test
    void tableInUseIsNotDeleted() {
        long used = save("bd_accounttable", table("T1", "4-2-2", ""));
        long typed = save("bd_accounttable", table("T2", "4-2-2", ""));
        long unused = save("bd_accounttable", table("T3", "4-2-2", ""));
        account("1001", 1, used);
        save("bd_accounttype", "{\"number\": \"1\", \"name\": \"资产\", \"accounttype\": \"0\", \"level\": 1, \"accounttableid\": " + typed + "}");
        // Each refusal names the table and the referring entity: accounts appear as bd_accountview
        // and account types as bd_accounttype.
        assertEquals("T1已被bd_accountview引用，不能删除。\n", messages(delete(used)));
        assertEquals("T2已被bd_accounttype引用，不能删除。\n", messages(delete(typed)));
        assertTrue(delete(unused).isSuccess());
        // The fa_billparam row lists bd_accounttype as a referrer to ignore for app P9H6JC5EVP1,
        // after which the typed table deletes.
        Db.execute("INSERT INTO t_fa_billparam (fid, fparam, fvalue, fbizappid) VALUES (1, ?, ?, ?)",
                new Object[] {"fi.bd.accounttable.delete.ignorerefentityids", "bd_accounttype", "P9H6JC5EVP1"});
        assertTrue(delete(typed).isSuccess());
    }
}
