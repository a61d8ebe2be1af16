/*
 * Checks that saving a period outline writes its year's periods into t_bd_period and rewrites them
 * when the year, the type or the rows change. The before-each step saves type PT1 and a twelve-row
 * 2024 outline and keeps both ids, and the tests resave that outline with an id prefix to update
 * it.
 */
package kd.fi.bd.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.Db;
import kd.fi.bd.util.PeriodUtil;

class PeriodSaveTest extends OpTestBase {
    private long type;
    private long outline;

    /**
     * The id argument is pasted right after "{", so it is either empty or a complete field such as
     * "\"id\": 5, ". With periods 12 and adjust set there are 13 rows, and row 13 is flagged
     * isadjustperiod because 13 > 12.
     */
    private static String outline(String id, int year, int periods, boolean adjust) {
        StringBuilder rows = new StringBuilder();
        for (int i = 1; i <= periods + (adjust ? 1 : 0); i++) {
            rows.append(i == 1 ? "" : ", ").append("{\"periodnumber\": ").append(i).append(", \"periodname\": \"").append(i)
                    .append("期\", \"isadjustperiod\": ").append(i > periods).append("}");
        }
        return "{" + id + "\"number\": \"PO1\", \"group\": {\"number\": \"PT1\"}, \"periodyear\": " + year
                + ", \"period_entry\": [" + rows + "]}";
    }

    private static List<String> numbers() {
        List<String> numbers = new ArrayList<>();
        for (Map<String, Object> row : Db.query("SELECT fnumber FROM t_bd_period ORDER BY fid", null)) {
            numbers.add((String) row.get("fnumber"));
        }
        return numbers;
    }

    @BeforeEach
    void outline() {
        type = save("bd_periodtype", "{\"number\": \"PT1\", \"name\": \"自然年\"}");
        outline = save("bd_periodoutline", outline("", 2024, 12, false));
    }

    @Test
    void periodsAreBuiltFromTheOutline() {
        assertEquals(12, numbers().size());
        assertEquals("202401", numbers().get(0));
        // Period 12 of 2024 must carry the id that PeriodUtil derives from the type, year and
        // period, and must point back at the outline.
        assertEquals(1, Db.query("SELECT 1 FROM t_bd_period WHERE fid = ? AND fnumber = '202412' AND fname = '12期' "
                + "AND fperiodyear = 2024 AND fperiodoutlineid = ?", new Object[] {PeriodUtil.getPkId(type, 2024, 12, false), outline}).size());
        assertTrue(run("bd_periodoutline", "save", outline("\"id\": " + outline + ", ", 2025, 12, true)).isSuccess());
        assertEquals(13, numbers().size());
        assertEquals("202501", numbers().get(0));
        // The adjust period's number puts a T after its sequence 13.
        assertEquals("202513T", numbers().get(12));
    }

    @Test
    void anotherTypeReplacesTheOutlinesPeriods() {
        long type2 = save("bd_periodtype", "{\"number\": \"PT2\", \"name\": \"季\"}");
        assertTrue(run("bd_periodoutline", "save", "{\"id\": " + outline + ", \"group\": " + type2 + "}").isSuccess());
        // All twelve periods end up under the new type, and none stay under PT1.
        assertEquals(List.of(Map.of("FPERIODTYPEID", type2, "N", 12L)),
                Db.query("SELECT fperiodtypeid, COUNT(*) n FROM t_bd_period GROUP BY fperiodtypeid", null));
    }

    @Test
    void referencedPeriodsKeepTheirYearAndRows() {
        // A row in another table that references December 2024 blocks changes to that period.
        Db.execute("INSERT INTO t_test_periodref (fid, fperiodid) VALUES (1, ?)", new Object[] {PeriodUtil.getPkId(type, 2024, 12, false)});
        assertEquals("2024年期间已被test_periodref引用，无法修改会计年度\n",
                messages(run("bd_periodoutline", "save", outline("\"id\": " + outline + ", ", 2025, 12, false))));
        assertEquals("无法从期间明细分录中删除“12期”期，12期已被test_periodref引用。\n",
                messages(run("bd_periodoutline", "save", outline("\"id\": " + outline + ", ", 2024, 11, false))));
        // Adding an adjust period leaves the referenced period in place, so this save is allowed.
        assertTrue(run("bd_periodoutline", "save", outline("\"id\": " + outline + ", ", 2024, 12, true)).isSuccess());
        assertEquals(13, numbers().size());
    }
}
