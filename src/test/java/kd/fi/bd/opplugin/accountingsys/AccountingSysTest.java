/*
 * Covers three operations. Saving an accounting system enables its local-currency config and locks
 * the base-currency fields once a book of that system has vouchers. Saving an org view scheme also
 * saves its org tree, which is passed as operation variables. updatevoucher on bd_accountview
 * moves voucher entries from an old account version to the latest one. Plain SQL inserts set up
 * the rows these operations read, with org ids 11, 12 and 13 serving as root, middle and leaf.
 */
package kd.fi.bd.opplugin.accountingsys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Db;
import kd.fi.bd.opplugin.OpTestBase;
import kd.fi.bd.util.AccountDataMutexUtil;

class AccountingSysTest extends OpTestBase {
    /**
     * TABLE is the account table id carried by ledger's accounts and passed by update as an
     * option.
     */
    private static final long ORG = 11, SUB = 12, LEAF = 13, TABLE = 500;

    private static void sql(String sql, Object... params) {
        Db.execute(sql, params);
    }

    private static List<Map<String, Object>> rows(String sql, Object... params) {
        return Db.query(sql, params);
    }

    private static void orgs() {
        sql("INSERT INTO t_org_org (fid, fnumber) VALUES (?, 'O1'), (?, 'O2'), (?, 'O3')", ORG, SUB, LEAF);
    }

    @Test
    void savingInitialisesLocalCurrencyAndBusinessFreezesIt() {
        // Both currencies are saved in one call; save keeps only the first id, and that id is not
        // used.
        save("bd_currency", "[{\"number\": \"CNY\"}, {\"number\": \"USD\"}]");
        save("bd_localcurrencyconfig", "{\"number\": \"GRP\", \"entityid\": \"bd_accountingsys\", "
                + "\"currencyfield\": \"basecurrency\", \"exratefield\": \"exratetable\"}");
        long id = save("bd_accountingsys", "{\"number\": \"AS\", \"conversionmethod\": \"1\", \"basecurrency\": {\"number\": \"CNY\"}}");
        // Saving the system set the config row's fenable to "1".
        assertEquals("1", rows("SELECT fenable FROM t_bd_localcurrencyconfig").get(0).get("fenable"));
        String usd = "{\"id\": " + id + ", \"basecurrency\": {\"number\": \"USD\"}}";
        // Before any business exists, the base currency can still change.
        assertTrue(run("bd_accountingsys", "save", usd).isSuccess());
        long book = save("gl_accountbook", "{\"number\": \"B1\", \"accountingsys\": " + id + "}");
        // A voucher in a book of this system counts as business.
        sql("INSERT INTO t_gl_voucher (fid, fbookid) VALUES (1, ?)", book);
        String refused = "当前核算体系下有会计账簿已发生业务，集团本位币相关的字段不允许修改。\n";
        assertEquals(refused, messages(run("bd_accountingsys", "save", "{\"id\": " + id + ", \"basecurrency\": {\"number\": \"CNY\"}}")));
        assertEquals(refused, messages(run("bd_accountingsys", "save", "{\"id\": " + id + ", \"conversionmethod\": \"2\"}")));
        // The replace adds a name after the unchanged currency, giving …{"number": "USD"}, "name":
        // "新名称"}, and a change limited to other fields is still allowed.
        assertTrue(run("bd_accountingsys", "save", usd.replace("}}", "}, \"name\": \"新名称\"}")).isSuccess());
    }

    /**
     * editId is the system being edited, 0 for a new one; saveNode is a JSON map of child org id
     * to parent org id, and deleteNode is a JSON list of org ids to remove.
     */
    private static OperateOption viewOption(String number, long editId, String root, String saveNode, String deleteNode) {
        OperateOption o = OperateOption.create();
        o.setVariableValue("viewschemanumber", number);
        o.setVariableValue("accountingsys_id", String.valueOf(editId));
        o.setVariableValue("rootnode", root);
        o.setVariableValue("savenode", saveNode);
        if (deleteNode != null) {
            o.setVariableValue("deletenode", deleteNode);
        }
        return o;
    }

    private static String view(String number, boolean main, long accSys) {
        return "{\"number\": \"" + number + "\", \"name\": \"视图" + number + "\", \"ismainview\": " + main
                + ", \"accountingsys\": " + accSys + "}";
    }

    private static String tree(long viewId) {
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> r : rows("SELECT forgid, fparentid, fisleaf FROM t_org_structure WHERE fviewid = ? ORDER BY forgid",
                viewId)) {
            // Each org prints as its id, "<", its parent id and its leaf flag; for example,
            // "12<110" is org 12 under 11 with flag "0", and root 11 prints as "11<00".
            sb.append(r.get("forgid")).append('<').append(r.get("fparentid")).append(r.get("fisleaf")).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    void viewSchemeSavesWithItsOrgTreeAndChangesIt() {
        orgs();
        String root = "[\"" + ORG + "\", \"\"]";
        OperationResult r = run("bd_accountingsysviewsch", "save", view("V1", true, 7),
                viewOption("7:V1", 0, root, "{\"" + SUB + "\": \"" + ORG + "\", \"" + LEAF + "\": \"" + SUB + "\"}", null));
        assertTrue(r.isSuccess(), messages(r));
        long id = (Long) r.getSuccessPkIds().get(0);
        // The stored number is the one from the option, 7:V1, not the record's V1.
        assertEquals("7:V1", rows("SELECT fnumber FROM t_org_viewschema WHERE fid = ?", id).get(0).get("fnumber"));
        assertEquals("11<00 12<110 13<121", tree(id));
        r = run("bd_accountingsysviewsch", "save", "{\"id\": " + id + "}", viewOption("7:V1", id, root,
                "{\"" + LEAF + "\": \"" + ORG + "\"}", "[\"" + SUB + "\"]"));
        assertTrue(r.isSuccess(), messages(r));
        // Moving 13 under 11 and deleting 12 leaves 13 as a leaf directly under the root.
        assertEquals("11<00 13<111", tree(id));
        // a failing org call undoes the whole save
        r = run("bd_accountingsysviewsch", "save", "{\"id\": " + id + ", \"name\": \"改名\"}", viewOption("7:V1", id, root,
                "{\"" + LEAF + "\": \"" + ORG + "\", \"99\": \"" + LEAF + "\"}", null));
        // Org 99 is not in t_org_org.
        assertEquals("组织99不存在。\n", messages(r));
        // The rename in the failed save did not stay.
        assertEquals("视图V1", rows("SELECT fname FROM t_bd_accountingsysviewsch").get(0).get("fname"));
        assertEquals("11<00 13<111", tree(id));
    }

    @Test
    void viewSchemeRefusals() {
        orgs();
        String root = "[\"" + ORG + "\", \"\"]";
        String save = "{\"" + SUB + "\": \"" + ORG + "\"}";
        assertTrue(run("bd_accountingsysviewsch", "save", view("V1", true, 7), viewOption("7:V1", 0, root, save, null)).isSuccess());
        // A view schema numbered 7:V3 already exists.
        sql("INSERT INTO t_org_viewschema (fid, fnumber) VALUES (5, '7:V3')");
        // One save of three records collects all three refusals in a single result.
        assertEquals("编码不允许重复。\n该核算体系下已存在一个主视图。\n编码和业务单元视图重复。\n",
                messages(run("bd_accountingsysviewsch", "save", "[" + view("V1", false, 7) + ", " + view("V2", true, 7) + ", "
                        + view("V3", true, 7) + "]", viewOption("7:V2", 0, root, save, null))));
        // An empty scheme number, an empty root and an empty save map (a root with no children)
        // are each refused.
        assertEquals("组织视图方案编码不能为空。\n", messages(run("bd_accountingsysviewsch", "save", view("V4", false, 7),
                viewOption("", 0, root, save, null))));
        assertEquals("组织视图根节点不能为空。\n", messages(run("bd_accountingsysviewsch", "save", view("V4", false, 7),
                viewOption("7:V4", 0, "", save, null))));
        assertEquals("核算体系视图只存在根组织，请在根组织下添加下级组织。\n", messages(run("bd_accountingsysviewsch", "save",
                view("V4", false, 7), viewOption("7:V4", 0, root, "", null))));
    }

    /** Org 12 is a leaf of the default view under 11; account 1001 has an old version 601 and the latest 602. */
    private static void ledger() {
        orgs();
        sql("INSERT INTO t_org_viewschema (fid, fnumber, fisdefault) VALUES (10, '10', '1')");
        sql("INSERT INTO t_org_structure (fid, fviewid, forgid, fparentid, fisleaf) VALUES (1, 10, ?, 0, '0'), "
                + "(2, 10, ?, ?, '1')", ORG, SUB, ORG);
        sql("INSERT INTO t_bd_account (fid, fmasterid, fnumber, faccounttableid, fstartdate, fenddate, fisleaf) VALUES "
                + "(601, 601, '1001', ?, '1900-01-01', '2023-12-31', '1'), (602, 601, '1001', ?, '2024-01-01', '2999-12-31', '1'), "
                + "(603, 603, '1002', ?, '1900-01-01', '2999-12-31', '0')", TABLE, TABLE, TABLE);
        // Voucher 701 of org 12 is dated before version 602 starts, 702 of org 12 is dated after
        // that start, and 703 belongs to org 11.
        sql("INSERT INTO t_gl_voucher (fid, forgid, fbookeddate) VALUES (701, ?, '2023-06-01'), (702, ?, '2024-02-01'), "
                + "(703, ?, '2024-02-01')", SUB, SUB, ORG);
        sql("INSERT INTO t_gl_voucherentry (fentryid, fid, fseq, faccountid) VALUES (801, 701, 1, 601), (802, 702, 1, 601), "
                + "(803, 703, 1, 601)");
    }

    private static OperationResult update(long org, long table, Object... ids) {
        OperateOption o = OperateOption.create();
        o.setVariableValue("useorg", String.valueOf(org));
        o.setVariableValue("accounttable", String.valueOf(table));
        // The ids are account ids, passed to the operation as primary keys.
        return OperationServiceHelper.executeOperate("updatevoucher", "bd_accountview", ids, o);
    }

    @Test
    void updateVoucherMovesTheOrgsVouchersFromTheBeginDate() {
        ledger();
        // a manual-input dimension keeps its text default
        sql("INSERT INTO t_bd_asstacttype (fid, fflexfield, fvaluetype) VALUES (900, 'f0001', '3')");
        sql("INSERT INTO t_bd_accountasstactitem (fentryid, fid, fseq, fasstactitemid, fdefaulid) VALUES (1, 602, 1, 900, '手工')");
        OperationResult r = update(SUB, TABLE, 602L);
        assertTrue(r.isSuccess(), messages(r));
        // Only entry 802 moves to 602: 801 is booked in 2023, before 602 begins on 2024-01-01, and
        // 803 belongs to org 11.
        assertEquals("[{FACCOUNTID=601}, {FACCOUNTID=602}, {FACCOUNTID=601}]",
                rows("SELECT faccountid FROM t_gl_voucherentry ORDER BY fentryid").toString());
        // A second run, with nothing left to move, still succeeds.
        assertTrue(update(SUB, TABLE, 602L).isSuccess());
    }

    @Test
    void updateVoucherRefusals() {
        ledger();
        // Table id 0 counts as no table chosen.
        assertEquals("请先选择组织和科目表。\n", messages(update(SUB, 0, 602L)));
        // Org 11 is not a leaf of the default view.
        assertEquals("请选择明细组织。\n", messages(update(ORG, TABLE, 602L)));
        // 601 is an older version and 603 is not a leaf; both messages come back from one call.
        assertEquals("科目1001不是最新版本科目请选择最新版本科目。\n科目“1002”不是明细科目。\n", messages(update(SUB, TABLE, 601L, 603L)));
        // The key joins the org and table ids, giving "fi/bd/updatevoucher/12500" here, so holding
        // it blocks updates for this org and table pair.
        DLock.create("fi/bd/updatevoucher/" + SUB + TABLE).tryLock();
        assertEquals("当前“组织”、“科目表”正在进行凭证更新，请稍后再试。\n", messages(update(SUB, TABLE, 602L)));
        // While the account mutex on 602 is held, the update is refused and the message names the
        // account number.
        AccountDataMutexUtil.requireMutex("bd_accountview", Set.of(602L));
        assertEquals("“1001”正在被其他操作处理，请稍后再试。\n", messages(update(SUB, TABLE, 602L)));
        AccountDataMutexUtil.batchRelease("bd_accountview", Set.of(602L));
        assertTrue(update(SUB, TABLE, 602L).isSuccess());
        // After the release, the update runs and entries point at 602.
        assertFalse(rows("SELECT 1 FROM t_gl_voucherentry WHERE faccountid = 602").isEmpty());
    }
}
