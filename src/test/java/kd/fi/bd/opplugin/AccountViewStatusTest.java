/*
 * Tests delete, enable and disable on bd_accountview, run through OperationServiceHelper on top of
 * AccountViewSaveTest's fixture. account is also used by AccountVersionDeleteTest: it saves a T1
 * account with the given creating org, naming it from its number. op runs one operation on any
 * number of ids with at most one option variable, and field reads a column back. The tests check
 * refusal texts, the leaf flag after a delete, and how disable and enable spread over a subtree
 * and into subordinate orgs.
 */
package kd.fi.bd.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Db;

/** Delete, enable and disable of accounts (bd_accountview). */
class AccountViewStatusTest extends OpTestBase {

    @BeforeEach
    void data() {
        new AccountViewSaveTest().data();
    }

    /**
     * more is pasted before the closing brace, so it must be empty or start with a comma.
     */
    static long account(String number, long org, String more) {
        return save("bd_accountview", "{\"number\": \"" + number + "\", \"name\": \"科目" + number + "\", \"accounttable\": {\"number\": \"T1\"}, "
                + "\"accounttype\": {\"number\": \"1\"}, \"createorg\": " + org + ", \"org\": " + org + more + "}");
    }

    /**
     * var has the form key=value, split on "="; only the text between the first and second "="
     * becomes the value. null sets no variable.
     */
    private static OperationResult op(String op, String var, Object... ids) {
        OperateOption option = OperateOption.create();
        if (var != null) {
            option.setVariableValue(var.split("=")[0], var.split("=")[1]);
        }
        return OperationServiceHelper.executeOperate(op, "bd_accountview", ids, option);
    }

    private static Object field(long id, String column) {
        return Db.query("SELECT " + column + " FROM t_bd_account WHERE fid = ?", new Object[] {id}).get(0).get(column);
    }

    @Test
    void deletingALeafLeavesTheParentALeaf() {
        long parent = account("1001", 1, "");
        long child = account("100101", 1, ", \"parent\": " + parent);
        // The parent is refused because its own child refers to it. Once the child is deleted, the
        // parent is a leaf again.
        assertEquals("1001已被bd_accountview引用，不能删除。\n", messages(op("delete", null, parent)));
        assertTrue(op("delete", null, child).isSuccess());
        assertTrue(Db.query("SELECT 1 FROM t_bd_account WHERE fid = ?", new Object[] {child}).isEmpty());
        assertEquals("1", field(parent, "fisleaf"));
    }

    @Test
    void deleteRefusals() {
        // isallowca lets org 2 add 100201 under 1002, found by number. Deleting 1002 in org 1 is
        // then refused, naming org 2.
        long shared = account("1002", 1, ", \"isallowca\": true");
        account("100201", 2, ", \"parent\": {\"number\": \"1002\"}");
        assertEquals("请先删除下级核算组织该科目的下级科目。存在下级科目的组织为：分公司(O2)\n", messages(op("delete", null, shared)));

        long used = account("1003", 1, "");
        account("100301", 1, ", \"parent\": " + used);
        // A voucher on the parent; the refusal asserted next is the account's own business
        // refusal.
        save("gl_voucher", "{\"org\": 1, \"entries\": [{\"account\": " + used + "}]}");
        // the host's reference message for the child is dropped: only the account's own refusal stays
        assertEquals("该科目存在相关业务（凭证、余额、初始化等）引用，不允许删除。\n", messages(op("delete", null, used)));

        long preset = account("1004", 1, "");
        // A cash flow mapping entry that refers to the account blocks its delete with the host's
        // generic reference message.
        Db.execute("INSERT INTO t_gl_presetcfentry (fentryid, fid, faccountid) VALUES (1, 1, ?)", new Object[] {preset});
        assertEquals("存在引用不能被删除，“科目现金流量映射关系”的字段“科目”引用了此资料数据。\n", messages(op("delete", null, preset)));

        long versioned = account("1005", 1, "");
        // A master id of 1 and a past end date make the row look like an old record. A plain
        // delete points to the version list, and deleting with versionlist=1 refuses it as not the
        // newest.
        Db.execute("UPDATE t_bd_account SET fmasterid = 1, fenddate = '2025-01-01' WHERE fid = ?", new Object[] {versioned});
        assertEquals("该科目已被版本化，请前往版本化记录表删除。\n", messages(op("delete", null, versioned)));
        assertEquals("该科目不是最新版本科目，不允许删除。\n", messages(op("delete", "versionlist=1", versioned)));
    }

    @Test
    void referencesFromOutsideTheFinanceCloudAreIgnored() {
        long id = account("1001", 1, "");
        // A reference from test_acctref does not block the delete.
        save("test_acctref", "{\"number\": \"R1\", \"account\": " + id + "}");
        assertTrue(op("delete", null, id).isSuccess());
    }

    @Test
    void disablingAParentDisablesItsSubtreeInSubordinateOrgs() {
        long parent = account("1002", 1, ", \"isallowca\": true");
        long child = account("100201", 2, ", \"parent\": {\"number\": \"1002\"}");
        long other = account("1003", 1, "");
        // Disabling 1002 with createOrg=1 also disables org 2's child, recording user 1 as
        // disabler, and leaves no enabled row numbered 1002. Account 1003 outside the subtree
        // stays enabled.
        assertTrue(op("disable", "createOrg=1", parent).isSuccess());
        assertEquals("0", field(child, "fenable"));
        assertEquals(1L, field(child, "fdisablerid"));
        assertEquals(0, Db.query("SELECT 1 FROM t_bd_account WHERE fenable = '1' AND fnumber = '1002'", null).size());
        assertEquals("1", field(other, "fenable"));
        // Disabling an already disabled account is refused, prefixed by its number.
        assertEquals("100201：数据已是禁用状态，不需要再禁用。\n", messages(op("disable", null, child)));
    }

    @Test
    void enablingNeedsTheParentsAndEnablesTheSubtree() {
        long parent = account("1002", 1, ", \"isallowca\": true");
        long child = account("100201", 2, ", \"parent\": {\"number\": \"1002\"}");
        // The child's own parent row, which the test calls copy; the superior-org refusal is the
        // one reported for it.
        long copy = (Long) field(child, "fparentid");
        op("disable", null, parent);
        assertEquals("有未启用的上级科目【1002】请先启用该科目。\n", messages(op("enable", "useorg=2", child)));
        assertEquals("上级组织有未启用科目【1002】请先启用该科目。\n", messages(op("enable", "useorg=2", copy)));
        // Enabling the parent with useorg 1 re-enables the child in org 2 as well.
        assertTrue(op("enable", "useorg=1", parent).isSuccess());
        assertEquals("1", field(child, "fenable"));
        assertEquals("1002：数据已是启用状态，不需要再启用。\n", messages(op("enable", "useorg=1", parent)));
    }

    @Test
    void aParentOutsideTheBatchBlocksItsWholeSubtree() {
        long p1 = account("1002", 1, "");
        long c1 = account("100201", 1, ", \"parent\": " + p1);
        long g1 = account("10020101", 1, ", \"parent\": " + c1);
        // Disabling p1 leaves c1 and g1 disabled too, as the later check on g1 shows.
        op("disable", null, p1);
        // c1 is refused for 1002, which is outside the batch. g1 is then refused for 100201,
        // because its parent failed in the same batch.
        assertEquals("有未启用的上级科目【1002】请先启用该科目。\n有未启用的上级科目【100201】请先启用该科目。\n",
                messages(op("enable", "useorg=1", c1, g1)));
        assertEquals("0", field(g1, "fenable"));
    }

    @Test
    void aParentEnabledInTheSameBatchDoesNotBlockItsChild() {
        long p1 = account("1002", 1, "");
        long c1 = account("100201", 1, ", \"parent\": " + p1);
        long c2 = account("100301", 1, ", \"parent\": " + account("1003", 1, ""));
        long g2 = account("10030101", 1, ", \"parent\": " + c2);
        op("disable", null, p1);
        op("disable", null, c2);
        // Only c1's refusal appears. g2's parent c2 is enabled in the same batch even though it is
        // listed after g2.
        assertEquals("有未启用的上级科目【1002】请先启用该科目。\n", messages(op("enable", "useorg=1", c1, g2, c2)));
    }
}
