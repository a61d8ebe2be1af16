/*
 * Tests the financial-close message consumer against an org with one book, a two-period outline
 * and registered close settings. Each test can insert more registrations or move the book. close()
 * then adds a pending log row, delivers one message and reads the row back. The checks cover the
 * close state, the result text, the failure details and link, the period logged next and the
 * book's current period. Outcomes depend on which app is named, how it is registered and whether
 * the book's period matches the message.
 */
package kd.fi.bd.opplugin.financialclose;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.ext.fi.gl.autoclose.CloseContext;
import kd.bos.ext.fi.gl.autoclose.CloseResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Db;
import kd.fi.bd.opplugin.OpTestBase;
import kd.fi.bd.util.PeriodUtil;

public class FinancialCloseConsumerTest extends OpTestBase {
    /**
     * The org, the two period ids and the book id are set by books() before each test and read by
     * close() and the assertions.
     */
    private long org;
    private long p1;
    private long p2;
    private long book;

    /** An org with a book at period 1 of two, its close row, and the ledger registered to close it. */
    @BeforeEach
    void books() {
        org = save("bos_org", "{\"number\": \"O1\", \"name\": \"组织1\"}");
        long type = save("bd_periodtype", "{\"number\": \"PT1\", \"name\": \"月\"}");
        save("bd_periodoutline", "{\"number\": \"2026\", \"group\": " + type + ", \"periodyear\": 2026, \"period_entry\": ["
                + "{\"periodnumber\": 1, \"periodname\": \"1期\"}, {\"periodnumber\": 2, \"periodname\": \"2期\"}]}");
        // Period ids come from the outline just saved, so tests compare against them rather than
        // fixed numbers.
        p1 = PeriodUtil.getPkId(type, 2026, 1, false);
        p2 = PeriodUtil.getPkId(type, 2026, 2, false);
        book = save("gl_accountbook", "{\"number\": \"B1\", \"org\": " + org + ", \"bookstype\": 1, \"curperiod\": " + p1 + "}");
        save("gl_autocloseperiod", "{\"org\": " + org + ", \"bookstype\": 1}");
        // The ledger app closes by running the "closeperiod" operation on the book entity, finding
        // books by the bookstype field, with skip mode "1".
        register("gl", "{\"closeoperationkey\": \"closeperiod\", \"closeentity\": \"gl_accountbook\", "
                + "\"booktypefield\": \"bookstype\", \"skipmode\": \"1\"}");
    }

    private static void register(String app, String json) {
        save("gl_bookregister", json.replace("{", "{\"bizapp\": \"" + app + "\", "));
    }

    /** Adds the app's pending log row for the period, delivers the close message and returns the row after. */
    private Map<String, Object> close(String app, long period, String periodName) {
        // The log row's id is the period id, so close() can read it back by that id even after
        // fcurperiod has moved to the next period.
        Db.execute("insert into t_fcm_financialcloselog (fid, forgid, fbooktypeid, fbizappid, fcurperiod) values (?, ?, 1, ?, ?)",
                new Object[] {period, org, app + "id", period});
        String message = "{\"org\": " + org + ", \"bookType\": 1, \"bizAppNumber\": \"" + app + "\", \"bizAppId\": \"" + app
                + "id\", \"curPeriodId\": " + period + ", \"curperiodName\": \"" + periodName + "\", \"requestId\": \"r1\"}";
        List<String> acks = new ArrayList<>();
        // The acknowledgement list must receive exactly the message id, whether the close succeeds
        // or fails.
        new FinancialCloseConsumer().onMessage(message, "m1", false, acks::add);
        assertEquals(List.of("m1"), acks);
        return Db.query("select * from t_fcm_financialcloselog where fid = ?", new Object[] {period}).get(0);
    }

    private long bookPeriod() {
        return QueryServiceHelper.queryOne("gl_accountbook", "curperiod", null).getLong("curperiod");
    }

    @Test
    void ledgerCloseMovesTheBookAndLogsTheNextPeriod() {
        Map<String, Object> log = close("gl", p1, "2026年1期");
        // State "1" is success. The log then carries the next period, and the book has moved to
        // it.
        assertEquals("1", log.get("fclosestate"));
        assertEquals("2026年1期结账成功", log.get("fdealres"));
        assertEquals(p2, log.get("fcurperiod"));
        assertEquals(p2, bookPeriod());
        assertEquals("[{FACCOUNTBOOKS=" + book + ", FCLOSESTATE=1, FPERIODID=" + p1 + "}]",
                Db.query("select fperiodid, fclosestate, faccountbooks from t_gl_closestate", null).toString());
    }

    @Test
    void ledgerCloseOnPeriodsWithShortIds() {
        // Periods with ids 1 and 2 show that a close also works when ids are small numbers. The
        // logged next period is the Long 2.
        Db.execute("insert into t_bd_period (fid, fnumber, fperiodtypeid, fperiodyear, fperiodnumber, fisadjustperiod) "
                + "values (1, '202501', 9, 2025, 1, '0'), (2, '202502', 9, 2025, 2, '0')", null);
        Db.execute("update t_gl_accountbook set fcurperiodid = 1", null);
        Map<String, Object> log = close("gl", 1, "2025年1期");
        assertEquals("2025年1期结账成功", log.get("fdealres"), log.toString());
        assertEquals(2L, log.get("fcurperiod"));
    }

    @Test
    void failedLedgerCloseKeepsOneCloseStateAndLinksToTheDetails() {
        Db.execute("update t_gl_accountbook set fcurperiodid = ?", new Object[] {p2});
        // Two close-state rows already exist for the last period.
        for (int i = 0; i < 2; i++) {
            Db.execute("insert into t_gl_closestate (fid, fcompanyid, fperiodid, faccountbooks, fsubsysformnum) values (?, ?, ?, ?, ?)",
                    new Object[] {i + 1, org, p2, String.valueOf(book), "gl_accountbook"});
        }
        Map<String, Object> log = close("gl", p2, "2026年2期");
        assertEquals("2", log.get("fclosestate"));
        assertEquals("2026年2期结账失败", log.get("fdealres"));
        assertEquals("没有下一期间，不能结账。", log.get("ffaildetails"));
        assertTrue(((String) log.get("fdetailslink")).contains("\"formId\":\"gl_periodclosedetails\""), log.toString());
        // After the failed close, only one close-state row is left, with state "2".
        assertEquals("[2]", QueryServiceHelper.query("gl_closestate", "closestate", null).stream()
                .map(r -> r.getString("closestate")).toList().toString());
    }

    @Test
    void failedCloseInCheckModeLinksToTheCheckLog() {
        // Skip mode "2" links the failure to the check log instead of the period-close details.
        register("ap", "{\"closeoperationkey\": \"closeperiod\", \"closeentity\": \"gl_accountbook\", "
                + "\"booktypefield\": \"bookstype\", \"skipmode\": \"2\"}");
        Db.execute("update t_gl_accountbook set fcurperiodid = ?", new Object[] {p2});
        Map<String, Object> log = close("ap", p2, "2026年2期");
        assertEquals("没有下一期间，不能结账。", log.get("ffaildetails"));
        assertTrue(((String) log.get("fdetailslink")).contains("\"billFormId\":\"fcm_checklog\""), log.toString());
    }

    @Test
    void periodOtherThanTheBooksIsRefused() {
        // The book is still at period 1, so closing period 2 is refused and the book does not
        // move.
        Map<String, Object> log = close("gl", p2, "2026年2期");
        assertEquals("2", log.get("fclosestate"));
        assertEquals("当前结账时的期间与业务系统不一致，请稍后重试。", log.get("ffaildetails"));
        assertEquals(p1, bookPeriod());
    }

    @Test
    void appWithoutOperationOrServiceHasNoClose() {
        register("fa", "{}");
        // App "ar" is not registered at all, and "fa" is registered with neither an operation nor
        // a service. Both give the same "not configured" detail.
        assertEquals("当前系统未配置结账。", close("ar", p1, "2026年1期").get("ffaildetails"));
        Map<String, Object> log = close("fa", p2, "2026年2期");
        assertEquals("2026年2期结账失败", log.get("fdealres"));
        assertEquals("当前系统未配置结账。", log.get("ffaildetails"));
    }

    @Test
    void closeServiceErrorsAreLogged() {
        register("fa", "{\"closeperiodmservice\": \"fi,gl,testCloseService,close\"}");
        Map<String, Object> log = close("fa", p1, "2026年1期");
        assertEquals("2", log.get("fclosestate"));
        // The service's error messages are joined with ", " into the failure details.
        assertEquals("凭证未过账：" + p1 + ", 存在未审核单据", log.get("ffaildetails"));
    }

    /** An app's close service that refuses the period it is given. */
    public static class CloseService {
        /**
         * Returns only errors, one of them carrying the period id it received, so the test can see
         * which period was passed.
         */
        public CloseResult close(CloseContext context) {
            CloseResult result = new CloseResult();
            result.setErrorMessages(List.of("凭证未过账：" + context.getPeriodId(), "存在未审核单据"));
            return result;
        }
    }
}
