/*
 * Tests the versiondelete operation on accounts and the BaseDataupForAccver helpers that swap one
 * account id for another in bills and restore it. Each test starts from the orgs, account table,
 * account type and twelve 2025 monthly periods that AccountViewSaveTest.data inserts. It creates
 * accounts through AccountViewStatusTest.account and posts a January voucher, so that a versioning
 * save adds a second record instead of editing the first. version and delete build the
 * OperateOption each operation reads. ids and end read t_bd_account back, so each test checks both
 * the refusal text and the rows left behind.
 */
package kd.fi.bd.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.bd.accountversion.BaseDataupForAccver;
import kd.bos.ext.fi.bd.accountversion.MultiBaseDataupForAccver;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Db;

/** Deleting an account version (bd_accountview versiondelete) and the account-id replace utility. */
class AccountVersionDeleteTest extends OpTestBase {
    /**
     * End date the tests expect on the newest record of an account. version finds the new record
     * by it, and the restore checks compare the older record's end date against it.
     */
    private static final String LATEST = "2999-12-31 00:00:00";

    @BeforeEach
    void data() {
        // Reuses the save suite's fixture so both suites run on the same orgs, table, type and
        // periods. A fresh instance is enough because data only writes through Db.
        new AccountViewSaveTest().data();
    }

    /**
     * Posts a voucher in org 1 with one entry on the account. Period ids 1 to 12 are the months of
     * 2025, so period 4 means April. The returned voucher id lets a test delete that voucher's
     * entries again.
     */
    private static long voucher(long account, int period) {
        return save("gl_voucher", "{\"org\": 1, \"period\": " + period + ", \"entries\": [{\"account\": " + account + "}]}");
    }

    /** A version from 2025-03-01 of an account with business in January; returns the new version. */
    private static long version(long id, String more) {
        // isversion turns the save into a versioning save. Because every caller has January
        // business on the account, a start date of 2025-03-01 keeps the old row and adds a new
        // one.
        OperateOption option = OperateOption.create();
        option.setVariableValue("isversion", "1");
        OperationResult r = run("bd_accountview", "save", "{\"id\": " + id + ", \"startdate\": \"2025-03-01\"" + more + "}", option);
        assertTrue(r.isSuccess(), messages(r));
        // The new record is the row that shares the old row's number and ends at LATEST. get(0)
        // throws if versioning produced no such row.
        return (Long) Db.query("SELECT fid FROM t_bd_account WHERE fnumber = (SELECT fnumber FROM t_bd_account WHERE fid = ?) "
                + "AND fenddate = ?", new Object[] {id, Timestamp.valueOf(LATEST)}).get(0).get("fid");
    }

    /**
     * createOrg names the business org asking for the delete. The refusal for org 2 rests on it
     * differing from the account's creating org 1.
     */
    private static OperationResult delete(long org, long id) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("createOrg", String.valueOf(org));
        return OperationServiceHelper.executeOperate("versiondelete", "bd_accountview", new Object[] {id}, option);
    }

    private static List<Object> ids() {
        // Ordered by fid so the result can be compared with List.of.
        return Db.query("SELECT fid FROM t_bd_account ORDER BY fid", null).stream().map(r -> r.get("fid")).toList();
    }

    private static Date end(long id) {
        return (Date) Db.query("SELECT fenddate FROM t_bd_account WHERE fid = ?", new Object[] {id}).get(0).get("fenddate");
    }

    @Test
    void deletingTheNewVersionMakesThePreviousOneTheLatest() {
        long id = AccountViewStatusTest.account("1001", 1, "");
        voucher(id, 1);
        long latest = version(id, ", \"name\": \"现金\"");
        // The old record is refused because it is not the newest one. The new record is refused
        // for org 2 because org 2 did not create it.
        assertEquals("当前版本不是该科目的最新版本化记录，不允许删除。\n", messages(delete(1, id)));
        assertEquals("当前业务组织不是基础数据的创建组织，不允许删除。\n", messages(delete(2, latest)));
        assertTrue(delete(1, latest).isSuccess());
        // After the new record is deleted, only the original row is left and its end date is open
        // again at LATEST.
        assertEquals(List.of(id), ids());
        assertEquals(Timestamp.valueOf(LATEST).getTime(), end(id).getTime());
    }

    @Test
    void versionRefusals() {
        long id = AccountViewStatusTest.account("1001", 1, "");
        voucher(id, 1);
        long latest = version(id, ", \"name\": \"现金\"");
        // An exception row for use org 2 on the new record marks it as personalised by org 2. The
        // refusal names that org by its t_org_org name and number.
        Db.execute("INSERT INTO t_bd_accountexc (fdataid, fcreateorgid, fuseorgid) VALUES (?, 1, 2)", new Object[] {latest});
        assertEquals("请先删除下级核算组织该科目的个性化数据。个性化过该科目的组织为：分公司(O2)。\n", messages(delete(1, latest)));
        Db.execute("DELETE FROM t_bd_accountexc", null);
        // A voucher in period 4 on the new record counts as business on it. Its entries are
        // removed afterwards so the next check sees only the child reference.
        long later = voucher(latest, 4);
        assertEquals("当前选择的版本化记录存在凭证、余额或初始化数据，不允许删除。\n", messages(delete(1, latest)));
        Db.execute("DELETE FROM t_gl_voucherentry WHERE fid = ?", new Object[] {later});
        // A row whose parent is the new record is enough to trigger the child-reference refusal.
        Db.execute("INSERT INTO t_bd_account (fid, fnumber, fparentid) VALUES (1, '100101', ?)", new Object[] {latest});
        assertEquals("存在下级科目引用，无法删除版本化记录。1. 如果要删除该科目，请先删除其下级科目； 2. 如果要修改科目内容，请点击科目科目版本化按钮，进入科目编辑界面进行修改。\n",
                messages(delete(1, latest)));
    }

    @Test
    void deletingTheChildAddedByVersioningRemovesTheParentsNewVersion() {
        long parent = AccountViewStatusTest.account("1001", 1, "");
        voucher(parent, 1);
        OperateOption option = OperateOption.create();
        option.setVariableValue("isversion", "1");
        // Adding child 100101 by a versioning save under a parent with January business makes a
        // new version of the parent. The child hangs under that new version, which is why
        // newParent is read from the child's fparentid.
        OperationResult r = run("bd_accountview", "save", "{\"number\": \"100101\", \"name\": \"人民币\", \"accounttable\": {\"number\": \"T1\"}, "
                + "\"accounttype\": {\"number\": \"1\"}, \"createorg\": 1, \"org\": 1, \"parent\": " + parent
                + ", \"startdate\": \"2025-03-01\"}", option);
        long child = (Long) r.getSuccessPkIds().get(0);
        long newParent = (Long) Db.query("SELECT fparentid FROM t_bd_account WHERE fid = ?", new Object[] {child}).get(0).get("fparentid");
        // A sibling added by a plain save under the new parent version.
        long second = AccountViewStatusTest.account("100102", 1, ", \"parent\": " + newParent + ", \"startdate\": \"2025-03-01\"");
        // The first child created by versioning may not go while a sibling exists. The sibling was
        // not made by versioning, so versiondelete refuses it and the ordinary delete has to
        // remove it.
        assertEquals("当前科目为上级科目版本化新增的第一个下级科目，请先删除其他同级科目。\n", messages(delete(1, child)));
        assertEquals("请在会计科目列表中删除会计科目的初始记录。\n", messages(delete(1, second)));
        assertTrue(OperationServiceHelper.executeOperate("delete", "bd_accountview", new Object[] {second}, null).isSuccess());
        // Removing the versioned child also removes the parent's new version. Only the original
        // parent is left, open-ended again and back to a leaf.
        assertTrue(delete(1, child).isSuccess());
        assertEquals(List.of(parent), ids());
        assertEquals(Timestamp.valueOf(LATEST).getTime(), end(parent).getTime());
        assertEquals("1", Db.query("SELECT fisleaf FROM t_bd_account WHERE fid = ?", new Object[] {parent}).get(0).get("fisleaf"));
    }

    @Test
    void replacedAccountIdsAreRestoredFromTheRecords() {
        long oldId = AccountViewStatusTest.account("1001", 1, "");
        long newId = AccountViewStatusTest.account("1002", 1, "");
        long other = AccountViewStatusTest.account("1003", 1, "");
        // The bill refers to oldId in its header and first entry and to other in its second entry,
        // so a replace should change two of the three values.
        long bill = save("test_acctref", "{\"number\": \"R1\", \"account\": " + oldId + ", \"entryentity\": [{\"account\": " + oldId
                + "}, {\"account\": " + other + "}]}");
        // Yields the header account first, then the entry accounts in fseq order, matching the
        // expected lists.
        String accounts = "SELECT faccountid FROM t_test_acctref WHERE fid = ?"
                + " UNION ALL SELECT faccountid FROM (SELECT faccountid FROM t_test_acctrefentry ORDER BY fseq)";
        // The replace writes one update record per changed value, keyed by the old id; here that
        // is 2.
        assertTrue(BaseDataupForAccver.replaceAccountId(oldId, newId, "test_acctref"));
        assertEquals(List.of(newId, newId, other), Db.query(accounts, new Object[] {bill}).stream().map(r -> r.get("faccountid")).toList());
        assertEquals(2, Db.query("SELECT 1 FROM t_bd_account_updaterecord WHERE freaccountid = ?", new Object[] {oldId}).size());
        // The restore takes the new id first and the old id second. It puts oldId back from the
        // records and then leaves the record table empty.
        assertTrue(BaseDataupForAccver.deleteSingleAccountVersion(newId, oldId, "test_acctref"));
        assertEquals(List.of(oldId, oldId, other), Db.query(accounts, new Object[] {bill}).stream().map(r -> r.get("faccountid")).toList());
        assertTrue(Db.query("SELECT 1 FROM t_bd_account_updaterecord", null).isEmpty());

        // The batch pair takes the old id before the new id in both calls and needs no entity
        // name, yet gives the same round trip on the bill.
        assertTrue(BaseDataupForAccver.batchReplaceAccountId(oldId, newId));
        assertEquals(List.of(newId, newId, other), Db.query(accounts, new Object[] {bill}).stream().map(r -> r.get("faccountid")).toList());
        assertTrue(BaseDataupForAccver.batchDelSingleAccountVersion(oldId, newId));
        assertEquals(List.of(oldId, oldId, other), Db.query(accounts, new Object[] {bill}).stream().map(r -> r.get("faccountid")).toList());
    }

    @Test
    void multiSelectAccountFieldsArePrinted() {
        // System.out is redirected to a buffer and restored in finally, so a throwing call cannot
        // leave later tests writing into the buffer. Carriage returns are stripped so the expected
        // text holds on either line ending.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            MultiBaseDataupForAccver.test();
        } finally {
            System.setOut(out);
        }
        assertEquals("aaaaaaaaaaa\naccount\n", buf.toString(StandardCharsets.UTF_8).replace("\r", ""));
    }
}
