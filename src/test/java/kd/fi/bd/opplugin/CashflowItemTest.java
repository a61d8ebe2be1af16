/*
 * Tests gl_cashflowitem: save rules, versioning, personalisation by a use org, delete, enable and
 * disable, and Excel import. orgs sets up group org 1 with subordinate org 2. item builds the JSON
 * of an inflow item of type 1 created by org 1, optionally under a parent found by number. one
 * returns the first column of a query's first row. op runs an operation with one key=value option,
 * and ops runs several ids with useorg=1. business puts a January 2026 cash flow on the item in
 * org 2.
 */
package kd.fi.bd.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Db;
import kd.bos.stub.Runner;

class CashflowItemTest extends OpTestBase {
    /** The group org 1 (root) and its subordinate org 2. */
    @BeforeEach
    void orgs() {
        Db.execute("INSERT INTO t_org_org (fid, fnumber, fname) VALUES (1, 'G', '集团'), (2, 'S', '子公司')", null);
        Db.execute("INSERT INTO t_org_structure (fid, fviewid, forgid, fparentid) VALUES (11, 10, 1, 0), (12, 10, 2, 1)", null);
    }

    private static String item(String number, String parent, String more) {
        // parent, when given, is looked up by number; more is pasted before the closing brace, so
        // it starts with a comma.
        return "{\"number\": \"" + number + "\", \"name\": \"项目" + number + "\", \"type\": \"1\", \"direction\": \"i\", "
                + "\"createorg\": 1" + (parent == null ? "" : ", \"parent\": {\"number\": \"" + parent + "\"}") + more + "}";
    }

    private static Object one(String sql, Object... params) {
        // Takes the first value of the first row; a query with no rows throws at get(0).
        return Db.query(sql, params).get(0).values().iterator().next();
    }

    @Test
    void levelOneItemAndChildSave() {
        long parent = save("gl_cashflowitem", item("01", null, ""));
        long child = save("gl_cashflowitem", item("0101", "01", ""));
        assertEquals("0", one("SELECT fisleaf FROM t_gl_cashflowitem WHERE fid = ?", parent));
        // Cash flow items join long numbers and full names with "@".
        assertEquals("01@0101", one("SELECT flongnumber FROM t_gl_cashflowitem WHERE fid = ?", child));
        assertEquals("项目01@项目0101", one("SELECT ffullname FROM t_gl_cashflowitem WHERE fid = ?", child));
        assertEquals(2, one("SELECT flevel FROM t_gl_cashflowitem WHERE fid = ?", child));
    }

    private static OperationResult op(String op, long id, String option) {
        OperateOption o = OperateOption.create();
        // option must hold an "="; the part after it becomes the value.
        String[] kv = option.split("=");
        o.setVariableValue(kv[0], kv[1]);
        return OperationServiceHelper.executeOperate(op, "gl_cashflowitem", new Object[] {id}, o);
    }

    private static String refused(String json) {
        return messages(run("gl_cashflowitem", "save", json));
    }

    /** A voucher's cash flow on the item in org 2 (a subordinate of the creating org 1), in January 2026. */
    private static void business(long id) {
        // Period 5 is January 2026. The cash flow row sits in org 2, a subordinate of the creating
        // org 1, and still counts as business on the item.
        Db.execute("INSERT INTO t_bd_period (fid, fbegindate, fenddate) VALUES (5, '2026-01-01', '2026-01-31')", null);
        Db.execute("INSERT INTO t_gl_cashflow (fid, forgid, fperiodid, fcashflowitemid) VALUES (1, 2, 5, ?)", new Object[] {id});
    }

    @Test
    void newItemRules() {
        save("gl_cashflowitem", item("01", null, ""));
        // S1 is a supplementary item (type 3); the later S2 of type 3 is refused because only one
        // may exist.
        save("gl_cashflowitem", item("S1", null, ", \"type\": \"3\""));
        assertEquals("编码已存在。\n", refused(item("01", null, "")));
        assertEquals("编码不允许包含下划线“_”。\n", refused(item("0_2", null, "")));
        assertEquals("一级现金流量项目只能在集团组织创建。\n", refused(item("02", null, ", \"createorg\": 2")));
        // A child whose direction is "o" under an inflow parent is refused.
        assertEquals("当上级现金流量项目的现金流向是现金流入时，下级的现金流向应该保持一致。\n",
                refused(item("0102", "01", ", \"direction\": \"o\"")));
        assertEquals("补充资料项目不可重复创建。\n", refused(item("S2", null, ", \"type\": \"3\"")));
        String dims = ", \"assistentry\": [{\"asstypeid\": 7}, {\"asstypeid\": 8}]";
        // Two dimension types with the same flex field f1 count as duplicate dimensions.
        Db.execute("INSERT INTO t_bd_asstacttype (fid, fnumber, fflexfield) VALUES (7, 'A', 'f1'), (8, 'B', 'f1')", null);
        assertEquals("核算维度重复，请检查数据。\n", refused(item("03", null, dims)));
    }

    @Test
    void onlyValidateCancelsTheSave() {
        OperateOption option = OperateOption.create();
        // With onlyvalidate the save reports failure with its own message and writes no row.
        option.setVariableValue("onlyvalidate", "true");
        OperationResult r = run("gl_cashflowitem", "save", item("01", null, ""), option);
        assertFalse(r.isSuccess());
        assertEquals("此次操作只做校验，不进行保存。", r.getMessage());
        assertEquals(0L, one("SELECT COUNT(*) FROM t_gl_cashflowitem"));
    }

    @Test
    void renamedLevelOneItemGetsItsNewFullName() {
        long id = save("gl_cashflowitem", item("01", null, ""));
        // Renaming a level-one item updates its full name.
        save("gl_cashflowitem", "{\"id\": " + id + ", \"name\": \"新名\"}");
        assertEquals("新名", one("SELECT ffullname FROM t_gl_cashflowitem WHERE fid = ?", id));
    }

    @Test
    void businessOnTheItemBlocksChanges() {
        long id = save("gl_cashflowitem", item("01", null, ""));
        // Business on the item blocks adding a plain child, renaming it, changing its direction
        // and deleting it.
        business(id);
        assertEquals("上级现金流量项目存在业务发生，请通过新增按钮增加其下级，并设置版本化日期。\n", refused(item("0101", "01", "")));
        assertEquals("该现金流量项目有业务发生，不能修改名称。\n", refused("{\"id\": " + id + ", \"name\": \"新名\"}"));
        assertEquals("该现金流量项目有业务发生，不能修现金流向。\n", refused("{\"id\": " + id + ", \"direction\": \"o\"}"));
        assertEquals("该现金流量项目存在相关业务（凭证、现金流量初始化）引用，不允许删除。\n", messages(op("delete", id, "createOrg=1")));
    }

    @Test
    void versionSaveMakesANewVersionAssignedLikeTheOldAndItsDeleteRestoresTheOld() {
        long id = save("gl_cashflowitem", item("01", null, ""));
        business(id);
        // The item is assigned to org 2 so the test can check that the assignment is copied onto
        // the new version.
        Db.execute("INSERT INTO t_gl_cashflowitemusereg (fdataid, fuseorgid, fisassign) VALUES (?, 2, '1')", new Object[] {id});
        Db.execute("INSERT INTO t_bd_asstacttype (fid, fnumber, fflexfield) VALUES (7, 'A', 'f1')", null);
        OperateOption option = OperateOption.create();
        option.setVariableValue("isversion", "true");
        assertTrue(run("gl_cashflowitem", "save", "{\"id\": " + id + ", \"startdate\": \"2026-03-01\", "
                + "\"assistentry\": [{\"asstypeid\": 7}]}", option).isSuccess());
        // The new version points at the old item as master, has the assist flag from the added
        // dimension, and runs from 2026-03-01 to 2999-12-31.
        long version = (Long) one("SELECT fid FROM t_gl_cashflowitem WHERE fid <> ? AND fmasterid = ? AND fisassist = '1' "
                + "AND fstartdate = '2026-03-01' AND fenddate = '2999-12-31'", id, id);
        // The old item now ends on the new version's start date.
        assertEquals("2026-03-01", one("SELECT CAST(fenddate AS DATE) FROM t_gl_cashflowitem WHERE fid = ?", id).toString());
        assertEquals(1L, one("SELECT COUNT(*) FROM t_gl_cashflowitemusereg WHERE fdataid = ? AND fuseorgid = 2", version));
        // Only the newest version can be deleted. Deleting it reopens the old item to 2999-12-31.
        assertEquals("该现金流量项目不是最新版本，不允许删除。\n", messages(op("delete", id, "createOrg=1")));
        assertTrue(op("delete", version, "createOrg=1").isSuccess());
        assertEquals("2999-12-31", one("SELECT CAST(fenddate AS DATE) FROM t_gl_cashflowitem WHERE fid = ?", id).toString());
    }

    @Test
    void newChildrenOfSeveralParentsGoToTheOrgsOfTheirOwnParent() {
        long p1 = save("gl_cashflowitem", item("01", null, ""));
        save("gl_cashflowitem", item("02", null, ""));
        // Only parent 01 is assigned to org 2. So among the two new children only 0101 is
        // registered for org 2.
        Db.execute("INSERT INTO t_gl_cashflowitemusereg (fdataid, fuseorgid, fisassign) VALUES (?, 2, '1')", new Object[] {p1});
        assertTrue(run("gl_cashflowitem", "save", "[" + item("0101", "01", "") + ", " + item("0201", "02", "") + "]").isSuccess());
        assertEquals(1L, one("SELECT COUNT(*) FROM t_gl_cashflowitemusereg r JOIN t_gl_cashflowitem i ON i.fid = r.fdataid "
                + "WHERE r.fuseorgid = 2 AND i.fnumber = '0101'"));
    }

    @Test
    void useOrgEditPersonalises() {
        long id = save("gl_cashflowitem", item("01", null, ""));
        // The use-org edit keeps the original name and writes a copy created by org 2, with the
        // original as master, plus an exception row for org 2.
        assertTrue(run("gl_cashflowitem", "save", "{\"id\": " + id + ", \"useorg\": 2, \"name\": \"子公司名\"}").isSuccess());
        assertEquals("项目01", one("SELECT fname FROM t_gl_cashflowitem WHERE fid = ?", id));
        assertEquals("子公司名", one("SELECT fname FROM t_gl_cashflowitem WHERE fmasterid = ? AND fcreateorgid = 2", id));
        assertEquals(1L, one("SELECT COUNT(*) FROM t_gl_cashflowitemexc WHERE fdataid = ? AND fuseorgid = 2", id));
    }

    @Test
    void exchangeRateGoesDownToTheSubItems() {
        long parent = save("gl_cashflowitem", item("01", null, ""));
        long child = save("gl_cashflowitem", item("0101", "01", ""));
        // Setting isexchangerate on the parent copies it down to the existing child.
        save("gl_cashflowitem", "{\"id\": " + parent + ", \"isexchangerate\": true}");
        assertEquals("1", one("SELECT fisexchangerate FROM t_gl_cashflowitem WHERE fid = ?", child));
    }

    @Test
    void directionMustStayThatOfTheSubItems() {
        // The parent has direction "b" and the child keeps the default inflow, so changing the
        // parent to outflow is refused.
        long parent = save("gl_cashflowitem", item("01", null, ", \"direction\": \"b\""));
        save("gl_cashflowitem", item("0101", "01", ""));
        assertEquals("下级现金流量项目存在流向是现金流入，不允许修改当前现金流量流向\n",
                refused("{\"id\": " + parent + ", \"direction\": \"o\"}"));
    }

    @Test
    void parentWithAChildIsNotDeleted() {
        long parent = save("gl_cashflowitem", item("01", null, ""));
        long child = save("gl_cashflowitem", item("0101", "01", ""));
        // The refusal names the org holding the child, 集团(G). After the child is deleted, a single
        // row remains.
        assertEquals("请先删除该现金流量项目的下级项目。存在下级项目的组织为：集团(G)\n", messages(op("delete", parent, "createOrg=1")));
        assertTrue(op("delete", child, "createOrg=1").isSuccess());
        assertEquals(1L, one("SELECT COUNT(*) FROM t_gl_cashflowitem"));
    }

    @Test
    void enableNeedsTheParentEnabledAndEnablesTheSubtree() {
        long parent = save("gl_cashflowitem", item("01", null, ""));
        long child = save("gl_cashflowitem", item("0101", "01", ""));
        // Child first, then parent. Enabling the child alone is then refused, while enabling the
        // parent also enables the child.
        assertTrue(op("disable", child, "useorg=1").isSuccess());
        assertTrue(op("disable", parent, "useorg=1").isSuccess());
        assertEquals("有未启用的上级现金流量项目【01】请先启用该项目。\n", messages(op("enable", child, "useorg=1")));
        assertTrue(op("enable", parent, "useorg=1").isSuccess());
        assertEquals("1", one("SELECT fenable FROM t_gl_cashflowitem WHERE fid = ?", child));
    }

    @Test
    void aParentEnabledInTheSameBatchDoesNotBlockItsChildButOneOutsideBlocksTheSubtree() {
        long top = save("gl_cashflowitem", item("01", null, ""));
        long parent = save("gl_cashflowitem", item("0101", "01", ""));
        long child = save("gl_cashflowitem", item("010101", "0101", ""));
        long other = save("gl_cashflowitem", item("02", null, ""));
        long otherChild = save("gl_cashflowitem", item("0201", "02", ""));
        String refused = "有未启用的上级现金流量项目【%s】请先启用该项目。\n";
        // top stays enabled. In the enable batch, parent passes, child passes because its parent
        // is in the same batch, and otherChild fails because 02 is outside the batch.
        assertTrue(ops("disable", parent, child, other, otherChild).isSuccess());
        assertEquals(String.format(refused, "02"), messages(ops("enable", parent, child, otherChild)));
        // With top disabled too, parent is refused for 01 and child for 0101, since its parent
        // failed in the same batch.
        assertTrue(ops("disable", top, parent, child).isSuccess());
        assertEquals(String.format(refused, "01") + String.format(refused, "0101"), messages(ops("enable", parent, child)));
    }

    @Test
    void enableTakesTheSubtreeOnlyNotAnItemWhoseCodeMerelyStartsTheSame() {
        long item = save("gl_cashflowitem", item("01", null, ""));
        // 011 is a level-one item of its own despite sharing the prefix 01, so enabling 01 leaves
        // it disabled.
        long other = save("gl_cashflowitem", item("011", null, ""));
        assertTrue(ops("disable", item, other).isSuccess());
        assertTrue(ops("enable", item).isSuccess());
        assertEquals("0", one("SELECT fenable FROM t_gl_cashflowitem WHERE fid = ?", other));
    }

    private static OperationResult ops(String op, Object... ids) {
        OperateOption o = OperateOption.create();
        // Every ops call runs as use org 1.
        o.setVariableValue("useorg", "1");
        return OperationServiceHelper.executeOperate(op, "gl_cashflowitem", ids, o);
    }

    @Test
    void enableNeedsTheSameItemOfTheSuperiorOrgEnabled() {
        // Two disabled level-one items numbered 01, one per org, each its own master. Org 2's item
        // is refused because the same item in superior org 1 is disabled.
        Db.execute("INSERT INTO t_gl_cashflowitem (fid, fmasterid, fnumber, flongnumber, fcreateorgid, fuseorgid, fenable, "
                + "fenddate) VALUES (1, 1, '01', '01', 1, 1, '0', '2999-12-31'), (2, 2, '01', '01', 2, 2, '0', '2999-12-31')", null);
        assertEquals("上级组织有未启用现金流量项目【01】请先启用该项目。\n", messages(op("enable", 2, "useorg=2")));
    }

    @Test
    void importAddsNewItemsAndNeverUpdatesAStoredOne() throws Exception {
        save("gl_cashflowitem", item("01", null, ""));
        Path file = Files.createTempFile("cashflow", ".xlsx");
        try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            Sheet sheet = book.createSheet();
            // The sheet holds a title naming the entity, an empty row, the field keys and then the
            // captions. Data starts at sheet index 4: the stored 01 under a new name, a new 02,
            // and 0101 under 01.
            String[][] rows = {{"现金流量项目 # gl_cashflowitem"}, {}, {"number", "name", "type", "direction", "createorg.number",
                "parent.number"}, {"编码", "名称", "项目类别", "现金流向", "创建组织", "上级"}, {"01", "改名", "1", "i", "G"},
                {"02", "项目02", "1", "i", "G"}, {"0101", "项目0101", "1", "i", "G", "01"}};
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            book.write(out);
        }
        // Even in override mode, the 01 row at index 4 fails with a duplicate number and keeps its
        // old name. 0101 and 02 are added.
        ImportLogger log = Runner.importFile("gl_cashflowitem", file.toString(), "override");
        assertEquals(Map.of(4, List.of("编码已存在。")), log.getLogs());
        assertEquals(1, log.getFailed());
        assertEquals("项目01", one("SELECT fname FROM t_gl_cashflowitem WHERE fnumber = '01'"));
        assertEquals("01@0101", one("SELECT flongnumber FROM t_gl_cashflowitem WHERE fnumber = '0101'"));
        assertEquals(1L, one("SELECT COUNT(*) FROM t_gl_cashflowitem WHERE fnumber = '02'"));
    }
}
