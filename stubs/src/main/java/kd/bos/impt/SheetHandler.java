/* Stand-in for the host platform (not the platform itself): the receiver of an Excel sheet's rows, one call a
 * row (ExcelReader), then endDocument. */
package kd.bos.impt;

import java.util.Map;
import java.util.TreeMap;

import org.xml.sax.helpers.DefaultHandler;

public abstract class SheetHandler extends DefaultHandler {
    private int rowCount;
    private boolean interrupt;

    public abstract void handleRow(ParsedRow row);

    /** The number of rows of the sheet. */
    public int getRowCount() {
        return rowCount;
    }

    void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    /** Stops the reading after the current row. */
    public void setInterrupt(boolean interrupt) {
        this.interrupt = interrupt;
    }

    public boolean isInterrupt() {
        return interrupt;
    }

    /** A row: its index from 0 and the text of its filled cells by column index. */
    public static class ParsedRow {
        private final int rowNum;
        private final Map<Integer, String> data = new TreeMap<>();

        public ParsedRow(int rowNum) {
            this.rowNum = rowNum;
        }

        public int getRowNum() {
            return rowNum;
        }

        public boolean isEmpty() {
            return data.isEmpty();
        }

        public String get(int col) {
            return data.get(col);
        }

        public Map<Integer, String> getData() {
            return data;
        }
    }
}
