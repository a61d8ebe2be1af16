/*
 * Builds small Excel workbooks of account rows, runs them through the runner's file import for
 * bd_accountview and checks the saved rows, the logged messages and the account, dimension and
 * currency tables. The before-each data supplies two orgs, with O1 above O2, account table T1
 * owned by org 1, account types 1 and 2, dimensions D1 and D2, and currencies CNY and USD.
 * importThree then gives most tests the accounts 1001, 100101 and 100102. Import parameters are
 * switched per test through rows in t_fa_billparam.
 */
package kd.fi.bd.opplugin.accountimport;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.stub.Db;
import kd.bos.stub.Runner;
import kd.fi.bd.opplugin.OpTestBase;

/** Imports of accounts from Excel files made here, as the runner's import does them. */
class AccountImportTest extends OpTestBase {
    /**
     * Column order matters: row fills the first six keys, and its extra values continue from
     * asstactitem.number at index 6, so the first extra value is the dimension and the fifth is
     * the currency.
     */
    private static final String[] KEYS = {"number", "name", "createorg.number", "accounttable.number", "accounttype.number",
        "parent.number", "asstactitem.number", "asstactitem.name", "isrequire", "isdetail", "currency.number"};

    @TempDir
    Path dir;
    /**
     * Written into the sheet's first cell; one test changes it to another entity to trigger the
     * template mismatch.
     */
    private String title = "科目 # bd_accountview";

    @BeforeEach
    void data() {
        // Org 2 sits under org 1 in structure view 10, which gives the sub-org cases a parent org.
        Db.execute("INSERT INTO t_org_org (fid, fnumber, fname) VALUES (1, 'O1', '总部'), (2, 'O2', '分公司')", null);
        Db.execute("INSERT INTO t_org_structure (fid, fviewid, forgid, fparentid) VALUES (1, 10, 1, 0), (2, 10, 2, 1)", null);
        Db.execute("INSERT INTO t_bd_periodtype (fid, fnumber) VALUES (1, 'M')", null);
        Db.execute("INSERT INTO t_bd_period (fid, fnumber, fperiodtypeid, fbegindate, fenddate) "
                + "VALUES (1, '202501', 1, '2025-01-01', '2025-01-31')", null);
        Db.execute("INSERT INTO t_meta_entityobject (fid, fnumber) VALUES ('bd_customer', 'bd_customer')", null);
        // T1 is created by org 1, which is the only org whose first-level accounts are accepted
        // later.
        save("bd_accounttable", "{\"number\": \"T1\", \"name\": \"科目表1\", \"accountlevel\": \"4-2-2\", \"org\": 1}");
        for (int type = 1; type <= 2; type++) {
            save("bd_accounttype", "{\"number\": \"" + type + "\", \"name\": \"类型" + type + "\", \"accounttype\": \"" + type + "\", "
                    + "\"level\": 1, \"accounttableid\": {\"number\": \"T1\"}}");
        }
        for (String dim : new String[] {"D1", "D2"}) {
            save("bd_asstacttype", "{\"number\": \"" + dim + "\", \"name\": \"维度" + dim + "\", \"valuesource\": \"bd_customer\"}");
        }
        save("bd_currency", "{\"number\": \"CNY\", \"name\": \"人民币\"}");
        save("bd_currency", "{\"number\": \"USD\", \"name\": \"美元\"}");
    }

    private static String[] row(String number, String name, String parent, String... rest) {
        // Every row built here belongs to O1, T1 and account type 1; rows that need another org or
        // type are written out in full.
        String[] head = {number, name, "O1", "T1", "1", parent};
        // copyOf pads the array with nulls, and the extra values then fill the tail; for example,
        // row("1001", "现金", null, "D1") gives seven cells, with the parent null and then "D1".
        String[] row = Arrays.copyOf(head, head.length + rest.length);
        System.arraycopy(rest, 0, row, head.length, rest.length);
        return row;
    }

    /** The log of an import of a file with the title, the keys in row 2, their names in row 3 and the rows from row 4. */
    private String importFile(String name, String type, String[] keys, String[]... rows) throws Exception {
        try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(dir.resolve(name))) {
            Sheet sheet = book.createSheet();
            sheet.createRow(0).createCell(0).setCellValue(title);
            // The loop writes two header rows, both carrying the keys, and then one row per data
            // row from sheet index 4, which is why saved and logged rows are keyed from 4.
            for (int r = 0; r < rows.length + 2; r++) {
                String[] cells = r < 2 ? keys : rows[r - 2];
                Row row = sheet.createRow(2 + r);
                for (int i = 0; i < cells.length; i++) {
                    // Null cells are never created, so the import sees them as blank.
                    if (cells[i] != null) {
                        row.createCell(i).setCellValue(cells[i]);
                    }
                }
            }
            book.write(out);
        }
        ImportLogger log = Runner.importFile("bd_accountview", dir.resolve(name).toString(), type);
        // Prints the saved sheet rows mapped to account numbers, then the messages by sheet row;
        // for example, "{4=1001} {}" means one row saved and nothing logged.
        return log.getSaved() + " " + log.getLogs();
    }

    private static String entries(String number) {
        // The left joins yield one string per dimension and currency pair of the account, and
        // CONCAT_WS drops null parts, so an account with no currency shows as "美元 D1 0". Sorting
        // keeps the comparison independent of row order.
        return Db.query("SELECT CONCAT_WS(' ', a.fname, d.fnumber, e.fisrequire, c.fnumber) r FROM t_bd_account a "
                + "LEFT JOIN t_bd_accountasstactitem e ON e.fid = a.fid LEFT JOIN t_bd_asstacttype d ON d.fid = e.fasstactitemid "
                + "LEFT JOIN t_bd_accountcurrency ce ON ce.fid = a.fid LEFT JOIN t_bd_currency c ON c.fid = ce.fcurrencyid "
                + "WHERE a.fnumber = ? ORDER BY r", new Object[] {number}).stream().map(r -> r.get("R")).toList().toString();
    }

    @Test
    void newAccountsImportWithTheirEntries() throws Exception {
        assertEquals("{4=1001, 5=100101, 6=100102} {}", importFile("科目按列导入.xlsx", "new", KEYS,
                row("1001", "库存现金", null, "D1", null, null, "true", "CNY"),
                row("100101", "人民币", "1001", "D1", null, "true", "true", "CNY"),
                row("100102", "美元", "1001", "D1", null, null, "true", "USD;CNY")));
        assertEquals("[库存现金 D1 0 CNY]", entries("1001"));
        assertEquals("[人民币 D1 1 CNY]", entries("100101"));
        // The value "USD;CNY" became two currency entries of 100102.
        assertEquals("[美元 D1 0 CNY, 美元 D1 0 USD]", entries("100102"));
        // 100102 is stored one level below 1001, and with its D1 entry it is flagged fisassist.
        assertEquals(List.of(Map.of("FLEVEL", 2, "FISASSIST", "1")), Db.query("SELECT flevel, fisassist FROM t_bd_account "
                + "WHERE fnumber = '100102' AND fparentid = (SELECT fid FROM t_bd_account WHERE fnumber = '1001')", null));
    }

    /**
     * 100102 is imported here without a currency.
     */
    private String importThree() throws Exception {
        return importFile("科目按列导入.xlsx", "new", KEYS, row("1001", "库存现金", null, "D1", null, null, "true", "CNY"),
                row("100101", "人民币", "1001", "D1", null, null, "true", "CNY"), row("100102", "美元", "1001", "D1", null, null, "true"));
    }

    private static void param(String key, String value) {
        Db.execute("INSERT INTO t_fa_billparam (fid, fparam, fvalue, fbizappid) VALUES (?, ?, ?, 'P9H6JC5EVP1')",
                new Object[] {Db.genId(), key, value});
    }

    private static Object id(String number) {
        return Db.query("SELECT fid FROM t_bd_account WHERE fnumber = ?", new Object[] {number}).get(0).get("FID");
    }

    @Test
    void updateImportChangesANameAndRefusesAnotherType() throws Exception {
        importThree();
        // Row 4 renames a detail account and is saved; row 5 sends account type 2 for 100102; row
        // 6 renames 1001, which has child accounts. Both refusals leave their accounts unchanged.
        assertEquals("{4=100101} {5=[更新导入不支持修改科目类型。], 6=[当前版本，非明细科目不能修改名称。]}",
                importFile("科目按列导入.xlsx", "override", KEYS, row("100101", "人民币户", "1001", "D1", null, null, "true", "CNY"),
                        new String[] {"100102", "美元", "O1", "T1", "2", "1001", "D1", null, null, "true"},
                        row("1001", "现金", null, "D1", null, null, "true", "CNY")));
        assertEquals("[人民币户 D1 0 CNY]", entries("100101"));
        assertEquals("[美元 D1 0]", entries("100102"));
        assertEquals("[库存现金 D1 0 CNY]", entries("1001"));
    }

    @Test
    void updateImportWritesACurrencyOnlyChange() throws Exception {
        importThree();
        // Only the currency differs from what importThree stored, and that alone is written.
        assertEquals("{4=100101} {}", importFile("科目按列导入.xlsx", "override", KEYS,
                row("100101", "人民币", "1001", "D1", null, null, "true", "USD")));
        assertEquals("[人民币 D1 0 USD]", entries("100101"));
    }

    @Test
    void updateImportRefusals() throws Exception {
        importThree();
        // Each step changes one condition and expects its message; the steps build on each other,
        // because the deleted 1001 and the disabled org stay in place for the later steps.
        assertEquals("{} {4=[科目编码“1001”的科目在组织编码“O1”已存在，无法新增。]}",
                importFile("科目按列导入.xlsx", "new", KEYS, row("1001", "库存现金", null)));
        // With no parent column this would be a first-level account, but O2 is not the org that
        // created T1.
        assertEquals("{} {4=[一级科目只能由科目表的创建组织创建。]}",
                importFile("科目按列导入.xlsx", "new", KEYS, new String[] {"1002", "银行存款", "O2", "T1", "1"}));
        // A voucher entry on 100102 counts as business on that account.
        save("gl_voucher", "{\"org\": 1, \"period\": 1, \"entries\": [{\"account\": " + id("100102") + "}]}");
        assertEquals("{} {4=[科目(100102)已有业务发生，暂不支持更新导入。]}",
                importFile("科目按列导入.xlsx", "override", KEYS, row("100102", "美元户", "1001", "D1", null, null, "true")));
        Db.execute("DELETE FROM t_bd_account WHERE fnumber = '1001'", null);
        assertEquals("{} {4=[当前组织总部(O1)，100101科目无上级科目或未分配上级科目，请先创建上级科目。]}",
                importFile("科目按列导入.xlsx", "override", KEYS, row("100101", "人民币", null)));
        Db.execute("UPDATE t_org_org SET fenable = '0' WHERE fid = 1", null);
        assertEquals("{} {4=[当前组织(总部)不允许创建基础数据。]}", importFile("科目按列导入.xlsx", "new", KEYS, row("1002", "银行存款", null)));
    }

    @Test
    void aRefusedAccountLeavesTheRestOfTheBatchChecked() throws Exception {
        importThree();
        OperateOption option = OperateOption.create();
        // The operation is called directly here, so the import type is passed as an option.
        option.setVariableValue("importtype", "new");
        String account = "{\"number\": \"%s\", \"name\": \"%s\", \"createorg\": 1, \"useorg\": 1, \"accounttable\": {\"number\": \"T1\"}, "
                + "\"accounttype\": {\"number\": \"1\"}}";
        OperationResult r = run("bd_accountview", "update_import", "[" + String.format(account, "1001", "库存现金") + ", "
                + String.format(account, "1002", "银行存款") + "]", option);
        assertEquals("科目编码“1001”的科目在组织编码“O1”已存在，无法新增。\n", messages(r));
        // The refusal of 1001 does not stop 1002, from the same batch, from being saved.
        assertEquals(1, Db.query("SELECT fid FROM t_bd_account WHERE fnumber = '1002'", null).size());
    }

    @Test
    void newAccountOfASubOrgIsAssignedFromItsParentOrg() throws Exception {
        importThree();
        // Sets the control strategy on every existing account before the sub-org row is imported.
        Db.execute("UPDATE t_bd_account SET fctrlstrategy = '2'", null);
        assertEquals("{4=100102} {}", importFile("科目按列导入.xlsx", "new", KEYS,
                new String[] {"100102", "美元", "O2", "T1", "1", "1001", "D1", null, null, "true"}));
        // The new account's use-registration row names org 2 as user and org 1 as assigner.
        assertEquals(List.of(Map.of("FISASSIGN", "1")), Db.query("SELECT fisassign FROM t_bd_accountusereg "
                + "WHERE fdataid = ? AND fuseorgid = 2 AND fassignorgid = 1", new Object[] {id("100102")}));
        assertEquals(1, Db.query("SELECT fid FROM t_bd_account WHERE fnumber = ? AND fcreateorgid = 2 AND fstartdate = ?",
                new Object[] {"100102", "1900-01-01"}).size());
    }

    @Test
    void fileErrors() throws Exception {
        // One row without an account table refuses the whole file: the complete first row is not
        // saved either, and a single message is logged.
        assertEquals("{} {4=[模板中(第5行)必须包含创建组织，科目表，科目类型。]}", importFile("科目按列导入.xlsx", "new", KEYS,
                row("1001", "库存现金", null), new String[] {"1002", "银行存款", "O1", null, "1"}));
        // With a limit of one dimension column, the two asstactitem.number columns are refused at
        // header row index 2.
        param("fi.bd.account.batchimport.maxassistentrysize", "1");
        assertEquals("{} {2=[导入的核算维度列的数量超出限制，请联系系统管理员。]}", importFile("科目按列导入.xlsx", "new",
                new String[] {"number", "name", "asstactitem.number", "asstactitem.number"}, new String[] {"1003", "其他", "D1", "D2"}));
        assertEquals(0, Db.query("SELECT fid FROM t_bd_account", null).size());
    }

    @Test
    void oldColumnReadingTurnsRepeatedColumnsIntoEntryRows() throws Exception {
        // Switches the import to the older column reading, in which each repeated group of columns
        // becomes one entry row.
        param("fi.bd.account.batchimport.newbycolumn", "false");
        String[] group = {"checkitementry_id", "asstactitem.number", "asstactitem.name", "isrequire", "isdetail", "enaccheck"};
        // The keys are the first six of KEYS, then the dimension group twice (indices 6–11 and
        // 12–17), then currency number, name and number (18–20).
        String[] keys = Stream.of(Arrays.copyOf(KEYS, 6), group, group, new String[] {"currency.number", "currency.name",
            "currency.number"}).flatMap(Arrays::stream).toArray(String[]::new);
        // 1001 has a required D1 in the first group and D2 in the second, plus CNY and USD. 1002
        // fills only enaccheck and no dimension number, so it is refused. 1003 leaves the first
        // group empty, and that group is skipped.
        assertEquals("{4=1001, 6=1003} {5=[核算维度编码为空，请检查当前核算维度分录是否填写了异常数据(内码、核算维度.名称、必录、明细、往来核算)。]}",
                importFile("科目按列引入.xlsx", "new", keys,
                        row("1001", "库存现金", null, null, "D1", null, "true", null, null, null, "D2", null, null, null, null, "CNY", null, "USD"),
                        row("1002", "银行存款", null, null, null, null, null, "true"),
                        row("1003", "其他", null, null, null, null, null, null, null, null, "D2", null, null, null, null, null, null, "USD")));
        // The dimension rows and the currency rows cross, which gives four combinations.
        assertEquals("[库存现金 D1 1 CNY, 库存现金 D1 1 USD, 库存现金 D2 0 CNY, 库存现金 D2 0 USD]", entries("1001"));
        assertEquals("[其他 D2 0 USD]", entries("1003"));
        title = "科目表 # bd_accounttable";
        // The mismatch is logged against the title row, index 0, and nothing is saved.
        assertEquals("{} {0=[数据模板与单据不匹配，导入失败！数据：科目表 # bd_accounttable]}",
                importFile("科目按列引入.xlsx", "new", keys, row("1004", "其他", null)));
    }
}
