/* Stand-in for the host platform (not the platform itself): the log of one import file: messages by row index,
 * the saved records by row, and the counts of records done and failed. */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ImportLogger {
    private final Map<Integer, List<String>> logs = new TreeMap<>();
    private final Map<Integer, String> saved = new TreeMap<>();
    private int failed;
    private int total;

    /** The row being read; the stand-in's log keeps no reading position. */
    public void setRowIndex(int rowIndex) {
    }

    public void setLastRowIndex(int lastRowIndex) {
    }

    public ImportLogger log(Integer row, String message) {
        logs.computeIfAbsent(row, k -> new ArrayList<>()).add(message);
        return this;
    }

    public ImportLogger log(int row, Exception e) {
        return log(row, String.valueOf(e));
    }

    /** Notes a record saved from the row. */
    public ImportLogger saved(int row, String number) {
        saved.put(row, number);
        return this;
    }

    public ImportLogger fail() {
        failed++;
        return this;
    }

    public ImportLogger tick() {
        total++;
        return this;
    }

    public int getFailed() {
        return failed;
    }

    public void setFailed(int failed) {
        this.failed = failed;
    }

    public int getTotal() {
        return total;
    }

    public Map<Integer, List<String>> getLogs() {
        return logs;
    }

    public Map<Integer, String> getSaved() {
        return saved;
    }
}
