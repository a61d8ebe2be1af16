/* Stand-in for the host platform (not the platform itself): the host's reading of an import template. Row 0
 * names the entity ("title # entity"), row 2 holds the column keys; in the new format row 3 holds the column
 * names and the data starts at row 4, in the old one ("name # key" keys) at row 3. A row with values of the
 * record's own fields starts a record; a row with entry values only adds entry rows to the record before.
 * Each record read goes to the import's queue; a record with a wrong value is logged and counted as failed. */
package kd.bos.form.plugin.impt;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.impt.SheetHandler;

public class BatchImportSheetHandler extends SheetHandler {
    private final ImportContext ctx;
    private final MainEntityType mainEntityType;
    private final String url;
    private final Map<String, Object> option;
    private final HeartBeat heartbeat;
    private final ImportLogger logger;
    private Map<Integer, String> keyRow;
    private boolean newFormat = true;
    private ImportEntityMapping mapping;
    private ParsedRow prev;
    private JSONObject data;
    private int startRow;
    private boolean errorData;

    public BatchImportSheetHandler(ImportContext ctx, MainEntityType mainEntityType, String url,
            Map<String, Object> option, HeartBeat heartbeat) {
        this.ctx = ctx;
        this.mainEntityType = mainEntityType;
        this.url = url;
        this.option = option;
        this.heartbeat = heartbeat;
        this.logger = ctx.getLogger(url);
    }

    @Override
    public void handleRow(SheetHandler.ParsedRow row) {
        if (heartbeat != null) {
            heartbeat.refresh();
        }
        int rowNum = row.getRowNum();
        if (rowNum == 0) {
            String title = row.isEmpty() ? null : row.getData().values().iterator().next();
            if (title == null || !title.contains(" # ")
                    || !mainEntityType.getName().equalsIgnoreCase(title.split(" # ", -1)[1].trim())) {
                throw new KDBizException(String.format(ResManager.loadKDString("数据模板与单据不匹配，导入失败！数据：%s",
                        "ImportSheetHandler_1", "bos-import"), title));
            }
        } else if (rowNum == 2) {
            keyRow = row.getData();
            newFormat = keyRow.isEmpty() || !keyRow.values().iterator().next().contains(" # ");
            ctx.setNewFormat(newFormat);
            if (!newFormat) {
                mapping = ImportEntityMapping.create(mainEntityType, keyRow);
            }
        } else if (rowNum == 3 && newFormat) {
            mapping = ImportEntityMapping.create(mainEntityType, keyRow, row.getData(), option);
        } else if (mapping != null) {
            dataRow(row);
        }
    }

    private void dataRow(ParsedRow row) {
        if (!mapping.isSameOne(prev, row.getData())) {
            if (mapping.isEntityEmpty(row.getData())) {
                return;
            }
            flush();
            data = new JSONObject();
            startRow = row.getRowNum();
        }
        if (row.isEmpty()) {
            return;
        }
        List<String> errors = mapping.push(prev, row, data);
        if (!errors.isEmpty()) {
            errorData = true;
            logger.log(row.getRowNum(), String.join("; ", errors) + ";");
        }
        prev = row;
    }

    private void flush() {
        if (data != null) {
            if (errorData) {
                logger.fail().tick();
            } else {
                ctx.addBillData(url, new ImportBillData(data, startRow, prev.getRowNum(), mapping));
            }
        }
        errorData = false;
    }

    @Override
    public void endDocument() {
        flush();
        ctx.setResolveComplete(url);
    }
}
