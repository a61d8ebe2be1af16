/*
 * Tests the schedule task that switches each enabled schedule config's schedule on or off. The
 * switch depends on whether the selected bill has rows matching the config's filter. Six configs
 * cover these cases: a match, no match with closing allowed, no match without it, an empty filter,
 * a disabled config and an unknown field. All the schedule statuses are then read back after one
 * run.
 */
package kd.fi.bd.opplugin.schedual;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.stub.Db;
import kd.fi.bd.opplugin.OpTestBase;

class FiSchedualConfigTaskTest extends OpTestBase {
    /**
     * Builds the filter as escaped JSON, because it is put inside the selbillfilter_tag string of
     * the config JSON.
     */
    private static String filter(String field, String value) {
        return "{\\\"filterRow\\\": [{\\\"fieldName\\\": \\\"" + field + "\\\", \\\"compareType\\\": \\\"=\\\", \\\"value\\\": [\\\"" + value + "\\\"]}]}";
    }

    private static void config(String schedule, String status, boolean canclose, String enable, String filter) {
        run("sch_schedule", "save", "{\"id\": \"" + schedule + "\", \"status\": \"" + status + "\"}");
        save("bd_sch_config", "{\"number\": \"" + schedule + "\", \"selbill\": \"bd_debugtrace\", \"schschedule\": \"" + schedule
                + "\", \"canclose\": " + canclose + ", \"enable\": \"" + enable + "\", \"selbillfilter_tag\": \"" + filter + "\"}");
    }

    @Test
    void schedulesFollowWhetherTheBillHasMatchingData() {
        run("bos_entityobject", "save", "{\"id\": \"bd_debugtrace\", \"number\": \"bd_debugtrace\"}");
        save("bd_debugtrace", "{\"number\": \"D1\"}");
        config("on", "0", false, "1", filter("number", "D1"));
        config("off", "1", true, "1", filter("number", "D2"));
        config("keep", "1", false, "1", filter("number", "D2"));
        config("nofilter", "0", false, "1", "");
        config("unused", "0", false, "0", filter("number", "D1"));
        config("badfield", "0", false, "1", filter("nosuchfield", "D1"));
        new FiSchedualConfigTask().execute(RequestContext.get(), new HashMap<>());
        // "on" and "nofilter" are switched on, and "off" is switched off because canclose is true.
        // "keep" stays on, "unused" (disabled) is untouched and "badfield" stays off.
        assertEquals("[{FID=badfield, FSTATUS=0}, {FID=keep, FSTATUS=1}, {FID=nofilter, FSTATUS=1}, {FID=off, FSTATUS=0}, "
                + "{FID=on, FSTATUS=1}, {FID=unused, FSTATUS=0}]",
                Db.query("select fid, fstatus from t_sch_schedule order by fid", null).toString());
    }
}
