/*
 * Tests the save and delete rules of the account-table mapping scheme ("bd_accounttableref"), and
 * the saving of a versioned account, against rows written straight into the test database. Each
 * test builds a scheme as JSON, mapping source accounts of table 10 to target accounts of table
 * 20. It then inserts enable records, use registrations, vouchers or book versions, and checks
 * either the exact refusal text returned by the operation or the rows left in the tables. The
 * fixture in data() runs before each test, and the scheme defaults in scheme() assume that
 * fixture.
 */
package kd.fi.bd.opplugin.accounttableref;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Db;
import kd.fi.bd.opplugin.OpTestBase;

/** Orgs 1 (group) and 2 (its subsidiary); table 10 (accounts 1-7) to table 20 (accounts 11-16); 6 and 13 are org 2's. */
class AccountTableRefTest extends OpTestBase {
    /**
     * Each account is its own master (fmasterid = fid), sits at level 1, is enabled and is valid
     * over a fixed wide date range. Only the id, number, name, leaf flag, table, type, org and
     * currency scope vary.
     */
    private static final String ACCOUNT = "INSERT INTO t_bd_account (fid, fmasterid, fnumber, flongnumber, fname, ffullname, flevel, "
            + "fisleaf, fstartdate, fenddate, faccounttableid, faccounttypeid, fcreateorgid, fuseorgid, forgid, fenable, "
            + "facctcurrency, fctrlstrategy, fpltype, fdc, faccrualdirection) VALUES (?, ?, ?, ?, ?, ?, 1, ?, '2020-01-01', "
            + "'2999-12-31', ?, ?, ?, ?, ?, '1', ?, '5', '0', '1', 'nocontrol')";

    private static void account(long id, long table, long type, long org, boolean leaf, String currency) {
        // Account 6, for example, gets number "1006", used both as its number and as its long
        // number.
        String number = String.valueOf(1000 + id);
        // The one org is written as the create org, the use org and the owning org alike.
        Db.execute(ACCOUNT, new Object[] {id, id, number, number, "科目" + id, "科目" + id, leaf ? "1" : "0", table, type, org,
            org, org, currency});
    }

    @BeforeEach
    void data() {
        Db.execute("INSERT INTO t_org_org (fid, fnumber, fname) VALUES (1, '100', '集团'), (2, '101', '子公司')", null);
        // In structure view 10, org 2 hangs under org 1. This lets org 1 schemes be registered for
        // and personalized by org 2.
        Db.execute("INSERT INTO t_org_structure (fid, fviewid, forgid, fparentid) VALUES (1, 10, 1, 0), (2, 10, 2, 1)", null);
        Db.execute("INSERT INTO t_bd_accounttable (fid, fnumber, faccountlevel) VALUES (10, 'T1', '4-2'), (20, 'T2', '4-2')", null);
        // Types 1 and 2 share account type '0' but belong to different tables, while type 3 has
        // type '1'. This is why mapping 4 to 15 breaks the account-type rule and the other pairs
        // do not.
        Db.execute("INSERT INTO t_bd_accounttype (fid, faccounttype, faccounttableid) VALUES (1, '0', 10), (2, '0', 20), (3, '1', 20)", null);
        // Assist type 7 is the one that row 9 in mappingRowsAreRefused lists twice.
        Db.execute("INSERT INTO t_bd_asstacttype (fid, fnumber) VALUES (7, 'customer')", null);
        for (long i = 1; i <= 5; i++) {
            // Only account 5 covers all currencies. Its only target, 16, does not, which gives the
            // currency-scope refusal.
            account(i, 10, 1, 1, true, i == 5 ? "allcurrency" : "nocurrency");
        }
        account(6, 10, 1, 2, true, "nocurrency");
        account(7, 10, 1, 1, true, "nocurrency");
        account(11, 20, 2, 1, true, "nocurrency");
        account(12, 20, 2, 1, true, "nocurrency");
        account(13, 20, 2, 2, true, "nocurrency");
        account(14, 20, 2, 1, false, "nocurrency");
        account(15, 20, 3, 1, true, "nocurrency");
        account(16, 20, 2, 1, true, "nocurrency");
        // Period 31 ends before the scheme's default enable date and period 32 starts on it. This
        // decides which vouchers a scheme change may touch.
        Db.execute("INSERT INTO t_bd_period (fid, fbegindate, fenddate) VALUES (31, '2024-01-01', '2024-01-31'), "
                + "(32, '2024-02-01', '2024-02-29')", null);
    }

    /**
     * The extra keys in more come after the defaults. The tests rely on a repeated key taking the
     * later value, for example newacttable 10 replacing 20.
     */
    private static String scheme(String more, String rows) {
        return "{\"number\": \"S\", \"createorg\": 1, \"useorg\": 1, \"ctrlstrategy\": \"1\", \"oldacttable\": 10, "
                + "\"newacttable\": 20, \"enabledate\": \"2024-02-01\", \"mappingentry\": [" + rows + "]" + more + "}";
    }

    private static String row(long oldAccount, long newAccount) {
        return "{\"oldaccount\": " + oldAccount + ", \"newaccount\": " + newAccount + "}";
    }

    private static String refused(String json) {
        return messages(run("bd_accounttableref", "save", json));
    }

    private static List<Map<String, Object>> rows(String sql, Object... params) {
        return Db.query(sql, params);
    }

    @Test
    void schemeSaves() {
        long id = save("bd_accounttableref", scheme("", row(1, 11) + ", " + row(2, 12)));
        // The entries come back in fseq order, which follows the JSON order of the mapping rows,
        // with the column names in upper case.
        assertEquals("[{FNEWACCOUNTID=11, FOLDACCOUNTID=1}, {FNEWACCOUNTID=12, FOLDACCOUNTID=2}]",
                rows("SELECT foldaccountid, fnewaccountid FROM t_bd_accounttablerefentry WHERE fid = ? ORDER BY fseq", id).toString());
    }

    @Test
    void schemeHeaderIsRefused() {
        long id = save("bd_accounttableref", scheme("", row(1, 11)));
        // A second scheme for the same pair of tables is refused even with the same rows.
        assertEquals("当前源科目表与目标科目表的对照关系已存在，无法保存。\n", refused(scheme("", row(1, 11))));
        assertEquals("源科目表与目标科目表相同。\n", refused(scheme(", \"newacttable\": 10", "")));
        assertEquals("请修改当前组织的控制策略为逐级分配。\n", refused(scheme(", \"ctrlstrategy\": \"2\"", "")));
        // Registering a common-assist entry for target table 20 adds the common-dimension refusal.
        // The duplicate-pair message still appears because the first scheme exists.
        Db.execute("INSERT INTO t_bd_accounttablecomassist (fentryid, fid, fseq) VALUES (1, 20, 1)", null);
        assertEquals("已启用公共维度的科目表不允许做科目表版本化。\n当前源科目表与目标科目表的对照关系已存在，无法保存。\n",
                refused(scheme("", "")));
        // An enable record with status 'C' counts as enabled, so an edit by id (changing only the
        // name) is refused until it is un-enabled.
        Db.execute("INSERT INTO t_bd_accttabref_record (fid, faccountrefid, forgid, fenablestatus) VALUES (1, ?, 1, 'C')",
                new Object[] {id});
        assertEquals("已启用公共维度的科目表不允许做科目表版本化。\n启用科目表版本化后，请先反启用再进行修改。\n",
                refused("{\"id\": " + id + ", \"name\": \"x\"}"));
    }

    @Test
    void personalizedSchemeRules() {
        long id = save("bd_accounttableref", scheme("", row(1, 11)));
        // Org 2 gets the scheme assigned and also has an exception row, which makes a copy
        // carrying masterid a personalized version.
        Db.execute("INSERT INTO t_bd_accounttablerefusereg (fdataid, fuseorgid, fisassign) VALUES (?, 2, '1')", new Object[] {id});
        Db.execute("INSERT INTO t_bd_accounttablerefexc (fdataid, fuseorgid) VALUES (?, 2)", new Object[] {id});
        String copy = scheme(", \"masterid\": " + id + ", \"useorg\": 2, \"number\": \"S2\"", "");
        // Changing the source table of the personalized copy is refused. No enable record exists
        // yet, so that is the only message.
        assertEquals("个性化数据不能修改源科目。\n", refused(copy.replace("\"oldacttable\": 10", "\"oldacttable\": 30")));
        // Status 'B' for org 2 also counts as enabled and blocks personalization.
        Db.execute("INSERT INTO t_bd_accttabref_record (fid, faccountrefid, forgid, fenablestatus) VALUES (1, ?, 2, 'B')",
                new Object[] {id});
        assertEquals("已启用科目表版本化，请先反启用后再进行个性化。\n", refused(copy));
    }

    @Test
    void mappingRowsAreRefused() {
        // The rows, by position, are: 1 and 2 repeat source 1; 3 targets org 2's account 13; 4
        // maps leaf 3 to non-leaf 14; 5 maps type '0' to type '1'; 6 maps all-currency 5 to 16; 7
        // repeats source 3 with no target; 8 uses org 2's source 6; 9 repeats assist type 7.
        // Duplicates are reported before the per-row rules.
        String rows = String.join(", ", row(1, 11), row(1, 12), row(2, 13), row(3, 14), row(4, 15), row(5, 16),
                "{\"oldaccount\": 3}", "{\"oldaccount\": 6}",
                "{\"oldaccount\": 7, \"newaccount\": 16, \"assgrpentry\": [{\"assisttype\": 7}, {\"assisttype\": 7}]}");
        // The account-type message for row 5 appears only because checkaccounttype is set to true.
        assertEquals("分录中第1、2行旧科目重复。\n分录中第4、7行旧科目重复。\n"
                + "分录中第3行目标科目当前组织不可用。\n分录中第4行源科目与目标科目明细类型不一致。\n"
                + "分录中第5行源科目与目标科目科目类型不一致。\n分录中第6行目标科目币种核算范围未包含源科目币种核算范围。\n"
                + "分录中第8行源科目当前组织不可用。\n分录中第9行核算维度设置核算维度重复。\n",
                refused(scheme(", \"checkaccounttype\": true", rows)));
    }

    @Test
    void abandonedSchemeRestoresChangedRows() {
        long id = save("bd_accounttableref", scheme("", row(1, 11) + ", " + row(2, 12)));
        // Status 'D' marks the enabled scheme as abandoned, which lets its mapping rows be
        // changed.
        Db.execute("INSERT INTO t_bd_accttabref_record (fid, faccountrefid, forgid, fenablestatus) VALUES (1, ?, 1, 'D')",
                new Object[] {id});
        Db.execute("INSERT INTO t_gl_voucher (fid, forgid, fperiodid) VALUES (41, 1, 31), (42, 1, 32)", null);
        // Entry 51 sits in a voucher of period 31, before the enable date. Entries 52 and 53 sit
        // in period 32.
        Db.execute("INSERT INTO t_gl_voucherentry (fentryid, fid, fseq, faccountid) VALUES (51, 41, 1, 11), (52, 42, 1, 11), "
                + "(53, 42, 2, 12)", null);
        assertTrue(run("bd_accounttableref", "save", "{\"id\": " + id + ", \"mappingentry\": [" + row(1, 16) + ", " + row(2, 12) + "]}")
                .isSuccess());
        // Only row 1 changed (11 to 16), so in period 32 entry 52 goes back to source account 1.
        // Entry 51 keeps 11 because its period is before the enable date, and entry 53 keeps 12
        // because row 2 is unchanged.
        assertEquals("[{FACCOUNTID=11}, {FACCOUNTID=1}, {FACCOUNTID=12}]",
                rows("SELECT faccountid FROM t_gl_voucherentry ORDER BY fentryid").toString());
    }

    private static OperationResult delete(long id, long opOrg) {
        OperateOption option = OperateOption.create();
        // The createorg variable gives the org that deletes, so the same check can be run as org 1
        // and as org 2.
        option.setVariableValue("createorg", String.valueOf(opOrg));
        return OperationServiceHelper.executeOperate("delete", "bd_accounttableref", new Object[] {id}, option);
    }

    @Test
    void usedSchemeIsNotDeleted() {
        long id = save("bd_accounttableref", scheme("", row(1, 11)));
        Db.execute("INSERT INTO t_bd_accounttablerefusereg (fdataid, fuseorgid, fisassign) VALUES (?, 2, '1')", new Object[] {id});
        // This book version of org 2 moves from table 10 to 20 on the scheme's own enable date, so
        // it counts as a version record of the scheme.
        Db.execute("INSERT INTO t_gl_book_version (fid, forgid, foldaccttabid, faccounttableid, fenabledate) "
                + "VALUES (1, 2, 10, 20, '2024-02-01')", null);
        String used = "科目表版本化方案已有版本化记录（子公司），请先确保方案为已启用状态，点击删除版本化记录，再删除方案。\n";
        // The message names org 2's name whichever org deletes.
        assertEquals(used, messages(delete(id, 1)));
        assertEquals(used, messages(delete(id, 2)));
        // Once the book version's date no longer matches, only the enable record blocks the
        // delete, and the message names no org.
        Db.execute("UPDATE t_gl_book_version SET fenabledate = '2024-03-01'", null);
        Db.execute("INSERT INTO t_bd_accttabref_record (fid, faccountrefid, forgid, fenablestatus) VALUES (1, ?, 1, 'C')",
                new Object[] {id});
        assertEquals("科目表版本化方案已有版本化记录，请先确保方案为已启用状态，点击删除版本化记录，再删除方案。\n",
                messages(delete(id, 1)));
        Db.execute("DELETE FROM t_bd_accttabref_record", null);
        assertTrue(delete(id, 1).isSuccess());
        // A successful delete removes the scheme's mapping entries as well.
        assertEquals(0, rows("SELECT 1 FROM t_bd_accounttablerefentry").size());
    }

    @Test
    void versioningAccountSaveMovesSchemeRows() {
        // The enable date here is later than the account's new start date set below, and the
        // voucher lies in period 31.
        save("bd_accounttableref", scheme(", \"enabledate\": \"2024-03-01\"", row(1, 11) + ", " + row(2, 12)));
        Db.execute("INSERT INTO t_gl_voucher (fid, forgid, fperiodid) VALUES (41, 1, 31)", null);
        Db.execute("INSERT INTO t_gl_voucherentry (fentryid, fid, fseq, faccountid) VALUES (51, 41, 1, 1)", null);
        OperateOption option = OperateOption.create();
        option.setVariableValue("isversion", "true");
        // The isversion option makes this save create a new version of account 1 (same master, new
        // id), starting before the scheme's enable date.
        assertTrue(run("bd_accountview", "save", "{\"id\": 1, \"startdate\": \"2024-02-01\", \"name\": \"现金\"}", option).isSuccess());
        Object version = rows("SELECT fid FROM t_bd_account WHERE fmasterid = 1 AND fid <> 1").get(0).get("FID");
        // The scheme's row for account 1 now points at the new version, while the row for account
        // 2 is left as it was.
        assertEquals("[{FOLDACCOUNTID=" + version + "}, {FOLDACCOUNTID=2}]",
                rows("SELECT foldaccountid FROM t_bd_accounttablerefentry ORDER BY fseq").toString());
        // The existing voucher entry keeps the old account id.
        assertEquals("[{FACCOUNTID=1}]", rows("SELECT faccountid FROM t_gl_voucherentry").toString());
    }
}
