/*
 * Tests account-type save rules against two tables, with an asset type 1 of property 0 created in
 * T1 before each test.
 */
package kd.fi.bd.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AccountTypeSaveTest extends OpTestBase {
    private long asset;

    @BeforeEach
    void tables() {
        save("bd_accounttable", "{\"number\": \"T1\", \"name\": \"科目表1\", \"accountlevel\": \"4-2-2\"}");
        save("bd_accounttable", "{\"number\": \"T2\", \"name\": \"科目表2\", \"accountlevel\": \"4-2-2\"}");
        asset = save("bd_accounttype", type("1", "资产", "0", 1, "T1", 0));
    }

    private static String type(String number, String name, String property, int level, String table, long parent) {
        // The table is referenced by number and the parent by id, with 0 used for top-level types.
        return "{\"number\": \"" + number + "\", \"name\": \"" + name + "\", \"accounttype\": \"" + property
                + "\", \"level\": " + level + ", \"accounttableid\": {\"number\": \"" + table + "\"}, \"parent\": " + parent + "}";
    }

    @Test
    void validTypesSave() {
        // A child shares its parent's property, and a new top-level type uses a property not yet
        // present in the table.
        assertTrue(run("bd_accounttype", "save", type("11", "流动资产", "0", 2, "T1", asset)).isSuccess());
        assertTrue(run("bd_accounttype", "save", type("2", "负债", "1", 1, "T1", 0)).isSuccess());
    }

    @Test
    void refusals() {
        assertEquals("该科目表下名称已存在。\n", refused(type("2", "资产", "1", 1, "T1", 0)));
        // Number 1 under T2 is refused with a message naming 科目表1, where that number already
        // exists.
        assertEquals("科目类型编码需唯一：科目表（科目表1）下已经存在科目类型编码为1的数据，请修改当前科目类型编码。\n",
                refused(type("1", "资产", "0", 1, "T2", 0)));
        assertEquals("科目属性与上级不符。\n", refused(type("11", "流动负债", "1", 2, "T1", asset)));
        assertEquals("该科目表下科目属性已存在。\n", refused(type("3", "其他资产", "0", 1, "T1", 0)));
    }

    private static String refused(String json) {
        return messages(run("bd_accounttype", "save", json));
    }
}
