/*
 * Tests saving accounts through bd_accountview. It covers numbering against the table's 4-2-2
 * level layout, long numbers and full names of children, edits by creating and use orgs, book
 * collaboration mappings, check items and versioning. data is the shared fixture that the other
 * account suites also call: two orgs with org 2 under org 1, table T1, type 1, and twelve monthly
 * 2025 periods of period type 1. account builds the JSON of an org 1 account in T1, version saves
 * with isversion, and field and rows read t_bd_account back after each operation.
 */
package kd.fi.bd.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Db;

class AccountViewSaveTest extends OpTestBase {
    /**
     * Ids of the two orgs inserted by data; org 2 is the subordinate.
     */
    private static final long O1 = 1, O2 = 2;

    @BeforeEach
    void data() {
        // Org 2 sits under org 1 in structure view 10. Refusals that name 分公司(O2) or O1 总部 take
        // these names.
        Db.execute("INSERT INTO t_org_org (fid, fnumber, fname) VALUES (1, 'O1', '总部'), (2, 'O2', '分公司')", null);
        Db.execute("INSERT INTO t_org_structure (fid, fviewid, forgid, fparentid) VALUES (1, 10, 1, 0), (2, 10, 2, 1)", null);
        // accountlevel 4-2-2 gives level one four digits and allows three levels. The refusals for
        // 10010 and for a four-segment number both follow from it.
        save("bd_accounttable", "{\"number\": \"T1\", \"name\": \"科目表1\", \"accountlevel\": \"4-2-2\", \"org\": 1}");
        save("bd_accounttype", "{\"number\": \"1\", \"name\": \"资产\", \"accounttype\": \"0\", \"level\": 1, \"accounttableid\": {\"number\": \"T1\"}}");
        Db.execute("INSERT INTO t_bd_periodtype (fid, fnumber) VALUES (1, 'M'), (2, 'Q')", null);
        // For m = 2 this inserts fid 2, number 20252, 2025-02-01 to 2025-02-28 (the first of March
        // minus one day). So a period id equals its month, which the voucher helpers rely on.
        for (int m = 1; m <= 12; m++) {
            Db.execute("INSERT INTO t_bd_period (fid, fnumber, fperiodtypeid, fbegindate, fenddate) VALUES (?, ?, 1, ?, ?)",
                    new Object[] {m, "2025" + m, String.format("2025-%02d-01", m),
                            java.time.LocalDate.of(2025, m, 1).plusMonths(1).minusDays(1).toString()});
        }
    }

    /**
     * more is pasted before the closing brace, so it must be empty or start with a comma.
     */
    private static String account(String number, String name, String more) {
        return "{\"number\": \"" + number + "\", \"name\": \"" + name + "\", \"accounttable\": {\"number\": \"T1\"}, "
                + "\"accounttype\": {\"number\": \"1\"}, \"createorg\": 1, \"org\": 1" + more + "}";
    }

    private static OperationResult version(String json) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("isversion", "1");
        return run("bd_accountview", "save", json, option);
    }

    private static List<Map<String, Object>> rows(String sql, Object... params) {
        // The varargs array is passed as the query parameters; a call with no arguments passes an
        // empty array.
        return Db.query(sql, params);
    }

    private static Object field(long id, String column) {
        return rows("SELECT " + column + " FROM t_bd_account WHERE fid = ?", id).get(0).get(column);
    }

    private static long voucher(long account, int period) {
        return save("gl_voucher", "{\"org\": 1, \"period\": " + period + ", \"entries\": [{\"account\": " + account + "}]}");
    }

    @Test
    void levelOneAccountAndChildSave() {
        // The parent becomes a non-leaf once the child is saved. The child's long and full names
        // join the parent's with an underscore and give level 2.
        long parent = save("bd_accountview", account("1001", "库存现金", ""));
        long child = save("bd_accountview", account("100101", "人民币", ", \"parent\": " + parent));
        assertEquals("0", field(parent, "fisleaf"));
        assertEquals("1001_100101", field(child, "flongnumber"));
        assertEquals("库存现金_人民币", field(child, "ffullname"));
        assertEquals(2, field(child, "flevel"));
        // An account that has never been versioned is its own master.
        assertEquals(child, field(child, "fmasterid"));
        // With no start date in the JSON, the start date is stored as 1900-01-01.
        assertEquals(java.sql.Timestamp.valueOf("1900-01-01 00:00:00").getTime(), ((java.util.Date) field(child, "fstartdate")).getTime());
    }

    @Test
    void numbersThatBreakTheTableAreRefused() {
        save("bd_accountview", account("1001", "库存现金", ""));
        // Refused in turn: a number already stored, five digits where level one needs four, and an
        // underscore in the number. Also refused are a number repeated inside one batch, and a
        // level-one account whose creating org is not the table's org 1.
        assertEquals("编码已存在。\n", messages(run("bd_accountview", "save", account("1001", "现金", ""))));
        assertEquals("当前科目表级次为'4-2-2'，1级科目编码位数不符合科目表的设置。\n",
                messages(run("bd_accountview", "save", account("10010", "现金", ""))));
        assertEquals("科目编码(10_1)中不能包含特殊符号下划线。\n", messages(run("bd_accountview", "save", account("10_1", "现金", ""))));
        assertEquals("编码在导入列表中已存在。\n",
                messages(run("bd_accountview", "save", "[" + account("1002", "银行", "") + ", " + account("1002", "银行", "") + "]")));
        assertEquals("一级科目只能由科目表的创建组织创建。\n",
                messages(run("bd_accountview", "save", account("1003", "其他", "").replace("\"createorg\": 1", "\"createorg\": 2"))));
    }

    @Test
    void anAccountWithoutItsCreatingOrgIsRefused() {
        // A missing createorg is refused as a required field, and nothing is written.
        assertEquals("“createorg”为必录项，请填写。\n",
                messages(run("bd_accountview", "save", account("1001", "库存现金", "").replace("\"createorg\": 1, ", ""))));
        assertTrue(rows("SELECT 1 FROM t_bd_account").isEmpty());
    }

    @Test
    void cashAttributesOfAnAccountInABookCollaborationMappingStay() {
        long id = save("bd_accountview", account("1001", "库存现金", ""));
        // A mapping row with the account as source blocks switching on cash and journal
        // attributes. Once the mapping is deleted, the same save goes through.
        Db.execute("INSERT INTO t_bc_accountmapping (fid, fuseorgid, faccounttableid, fsourceaccountid, ftargetaccountid) "
                + "VALUES (1, 1, (SELECT fid FROM t_bd_accounttable WHERE fnumber = 'T1'), ?, 0)", new Object[] {id});
        String cash = "{\"id\": " + id + ", \"iscash\": true, \"isjournal\": true}";
        assertEquals("该科目（1001）已被账簿协同的科目对照关系引用，请先删除科目对照关系后再修改。\n", messages(run("bd_accountview", "save", cash)));
        Db.execute("DELETE FROM t_bc_accountmapping", null);
        assertTrue(run("bd_accountview", "save", cash).isSuccess());
    }

    @Test
    void newAndEditedAccountsSaveTogether() {
        long stored = save("bd_accountview", account("1001", "库存现金", ""));
        // One save mixes a new account with an edit of a stored one, where the edit gives only its
        // id and the changed name.
        OperationResult r = run("bd_accountview", "save", "[" + account("1002", "银行存款", "") + ", {\"id\": " + stored
                + ", \"name\": \"现金\"}]");
        assertTrue(r.isSuccess(), messages(r));
        // For a level-one account the full name follows the new name.
        assertEquals("现金", field(stored, "ffullname"));
    }

    @Test
    void editRules() {
        // After the child exists, the parent's name cannot change, and quantity accounting cannot
        // be ticked on it while child 100101 lacks it.
        long parent = save("bd_accountview", account("1001", "库存现金", ""));
        save("bd_accountview", account("100101", "人民币", ", \"parent\": " + parent));
        assertEquals("当前版本，非明细科目不能修改名称。\n",
                messages(run("bd_accountview", "save", "{\"id\": " + parent + ", \"name\": \"现金\"}")));
        assertEquals("组织O1 总部的100101科目的数量核算属性未勾选时，该科目不可以勾选。\n",
                messages(run("bd_accountview", "save", "{\"id\": " + parent + ", \"isqty\": true}")));
    }

    @Test
    void editByAUseOrgMakesAPersonalisedCopy() {
        long id = save("bd_accountview", account("1001", "库存现金", ""));
        // The use-registration row assigns the account to org 2. That lets a save with useorg 2
        // make a personalised copy instead of changing the original.
        Db.execute("INSERT INTO t_bd_accountusereg (fcreateorgid, fdataid, fuseorgid) VALUES (1, ?, 2)", new Object[] {id});
        OperationResult r = run("bd_accountview", "save", "{\"id\": " + id + ", \"useorg\": 2, \"name\": \"现金\"}");
        assertEquals("使用组织与创建组织不一致，创建个性化记录。", r.getMessage());
        assertEquals("库存现金", field(id, "fname"));
        // The copy is created by org 2 and points at the original as master. Org 2 also gets an
        // exception row on the original and a _u row pointing at the copy.
        Map<String, Object> copy = rows("SELECT fid, fmasterid FROM t_bd_account WHERE fcreateorgid = ? AND fname = '现金'", O2).get(0);
        assertEquals(id, copy.get("fmasterid"));
        assertEquals(1, rows("SELECT 1 FROM t_bd_accountexc WHERE fdataid = ? AND fuseorgid = ?", id, O2).size());
        // Each row is copied into a plain map before comparing, so the expected map has to use the
        // key as the row stores it.
        assertEquals(List.of(Map.of("FDATAID", copy.get("fid"))),
                rows("SELECT fdataid FROM t_bd_account_u WHERE fuseorgid = ?", O2).stream().map(Map::copyOf).toList());
    }

    @Test
    void versioningMakesANewVersionOnlyAfterBusiness() {
        long id = save("bd_accountview", account("1001", "库存现金", ""));
        // Without business, a versioning save edits the row in place: one row is left, carrying
        // the new name.
        assertTrue(version("{\"id\": " + id + ", \"startdate\": \"2025-03-15\", \"name\": \"现金\"}").isSuccess());
        assertEquals(1, rows("SELECT fid FROM t_bd_account").size());
        assertEquals("现金", field(id, "fname"));

        voucher(id, 1);
        // After a January voucher, a start date of 2025-01-20 lies in a period with business and
        // is refused.
        assertEquals("科目当前期间或以后期间已有业务发生，不能版本化。\n",
                messages(version("{\"id\": " + id + ", \"startdate\": \"2025-01-20\"}")));
        // 2025-03-15 after the business creates a new record. The old row ends on 2025-03-15, and
        // the new row carries the new name with the old id as master.
        OperationResult r = version("{\"id\": " + id + ", \"startdate\": \"2025-03-15\", \"name\": \"现金2\"}");
        assertEquals("创建版本化记录", r.getMessage());
        assertEquals(java.sql.Timestamp.valueOf("2025-03-15 00:00:00").getTime(), ((java.util.Date) field(id, "fenddate")).getTime());
        Map<String, Object> latest = rows("SELECT fid, fname, fmasterid, fstartdate FROM t_bd_account WHERE fid <> ?", id).get(0);
        assertEquals("现金2", latest.get("FNAME"));
        assertEquals(id, latest.get("FMASTERID"));
    }

    @Test
    void childOfALeafWithBusiness() {
        long parent = save("bd_accountview", account("1001", "库存现金", ""));
        voucher(parent, 1);
        // The child's start date, 2025-06-01, lies after the parent's January business.
        String child = account("100101", "人民币", ", \"parent\": " + parent + ", \"startdate\": \"2025-06-01\"");
        // A plain save of a child under a leaf with business is refused. A versioning save dated
        // in January is refused as well, because the voucher falls in that period.
        assertEquals("1001科目已做账，请通过版本化操作新增下级。\n", messages(run("bd_accountview", "save", child)));
        assertEquals("1001科目在当前组织或下级组织有凭证或初始化余额数据，不允许直接新增下级，请先删除凭证或初始化余额数据后再新增，或通过版本化新增下级科目。\n",
                messages(version(child.replace("2025-06-01", "2025-01-05"))));
        OperationResult r = version(child);
        assertTrue(r.isSuccess(), messages(r));
        // The child is attached to a new version of the parent. Its master is the original parent;
        // the new version is a non-leaf, while the original stays a leaf and ends where the child
        // starts.
        long childId = (Long) r.getSuccessPkIds().get(0);
        long newParent = (Long) field(childId, "fparentid");
        assertEquals(parent, field(childId, "fmasterid"));
        assertEquals("0", field(newParent, "fisleaf"));
        assertEquals("1", field(parent, "fisleaf"));
        assertEquals(field(childId, "fstartdate"), field(parent, "fenddate"));
    }

    @Test
    void versionDateInOnePeriodOfATypeAndDifferentOfAnother() {
        long id = save("bd_accountview", account("1001", "库存现金", ""));
        // The start date moves to 2025-02-10, and quarter Q1 of period type 2 is added over
        // January to March.
        Db.execute("UPDATE t_bd_account SET fstartdate = '2025-02-10' WHERE fid = ?", new Object[] {id});
        Db.execute("INSERT INTO t_bd_period (fid, fnumber, fperiodtypeid, fbegindate, fenddate) VALUES (20, 'Q1', 2, '2025-01-01', '2025-03-31')", null);
        // 2025-03-15 is in a different month from 2025-02-10 but in the same quarter, and is
        // refused.
        assertEquals("版本化日期对应多个会计期间，请调整版本化日期。\n",
                messages(version("{\"id\": " + id + ", \"startdate\": \"2025-03-15\"}")));
        // 2025-02-20 shares both the month and the quarter with the start date, so the save
        // succeeds and the start date stays 2025-02-10.
        assertTrue(version("{\"id\": " + id + ", \"startdate\": \"2025-02-20\", \"name\": \"现金\"}").isSuccess());
        assertEquals(java.sql.Timestamp.valueOf("2025-02-10 00:00:00").getTime(), ((java.util.Date) field(id, "fstartdate")).getTime());
        assertFalse(rows("SELECT 1 FROM t_bd_account WHERE fname = '现金'").isEmpty());
    }

    @Test
    void removingAllCheckItemsClearsTheAssistFlag() {
        // Check item type 7 makes the account an assist account. Saving an empty checkitementry
        // list resets the flag to 0.
        Db.execute("INSERT INTO t_bd_asstacttype (fid, fnumber, fvaluesourceid) VALUES (7, 'customer', 'bd_customer')", null);
        long id = save("bd_accountview", account("1001", "库存现金", ", \"checkitementry\": [{\"asstactitem\": 7}]"));
        assertEquals("1", field(id, "fisassist"));
        assertTrue(run("bd_accountview", "save", "{\"id\": " + id + ", \"checkitementry\": []}").isSuccess());
        assertEquals("0", field(id, "fisassist"));
    }

    @Test
    void anInternationalNumberWithMoreSegmentsThanLevelsIsRefused() {
        // International table T2 uses "." between segments and still has three levels. So
        // 1001.01.01.01, with four segments, is refused.
        save("bd_accounttable", "{\"number\": \"T2\", \"name\": \"科目表2\", \"accountlevel\": \"4-2-2\", \"org\": 1, "
                + "\"isinternational\": true, \"seperator\": \".\"}");
        save("bd_accounttype", "{\"number\": \"2\", \"name\": \"资产\", \"accounttype\": \"0\", \"level\": 1, \"accounttableid\": {\"number\": \"T2\"}}");
        String json = account("1001.01.01.01", "现金", "").replace("\"T1\"", "\"T2\"").replace("{\"number\": \"1\"}", "{\"number\": \"2\"}");
        assertEquals("科目表设置的最大级次是3级，当前科目编码超过该级次，请检查科目编码的设置。\n", messages(run("bd_accountview", "save", json)));
    }
}
