/* Stand-in for the host platform (not the platform itself): reads the first sheet of an Excel file (Apache POI)
 * and hands each row to a SheetHandler; an error of the handler comes back with the handler's message. */
package kd.bos.impt;

import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.xml.sax.SAXException;

public class ExcelReader {
    public void read(InputStream in, SheetHandler handler) throws IOException, SAXException {
        DataFormatter formatter = new DataFormatter();
        try (Workbook book = WorkbookFactory.create(in)) {
            Sheet sheet = book.getSheetAt(0);
            handler.setRowCount(sheet.getLastRowNum() + 1);
            for (Row row : sheet) {
                SheetHandler.ParsedRow parsed = new SheetHandler.ParsedRow(row.getRowNum());
                for (Cell cell : row) {
                    String text = formatter.formatCellValue(cell).trim();
                    if (!text.isEmpty()) {
                        parsed.getData().put(cell.getColumnIndex(), text);
                    }
                }
                try {
                    handler.handleRow(parsed);
                } catch (RuntimeException e) {
                    throw new SAXException(e.getMessage(), e);
                }
                if (handler.isInterrupt()) {
                    break;
                }
            }
        }
        handler.endDocument();
    }
}
