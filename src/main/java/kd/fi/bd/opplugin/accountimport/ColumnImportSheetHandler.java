/*
 * Runs before the standard batch import for each sheet row. It looks for a header row naming
 * dimension or currency columns within the first five rows, renumbers repeated column keys so each
 * column maps to its own entry row, and checks those counts against configured limits. Once a
 * header is handled, setNumRow stops further scanning; if a limit is exceeded, isOutOfSize keeps
 * that row and every later row from reaching the parent handler.
 */
package kd.fi.bd.opplugin.accountimport;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportSheetHandler;
import kd.bos.form.plugin.impt.HeartBeat;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.impt.SheetHandler;
import kd.fi.bd.accountimport.AccountImportConfig;
import kd.fi.bd.accountimport.AccountImportHelper;
import kd.fi.bd.util.FibdApp;

public class ColumnImportSheetHandler extends BatchImportSheetHandler {

    private final ImportLogger logger;

    public ColumnImportSheetHandler(ImportContext ctx, MainEntityType mainEntityType, String url, Map<String, Object> option, HeartBeat heartbeat) {
        super(ctx, mainEntityType, url, option, heartbeat);
        // The logger is the one the import context gives for this sheet's url.
        this.logger = ctx.getLogger(url);
    }
    /**
     * Set once the header row is found, so later rows skip the scan.
     */
    private boolean setNumRow = false;
    /**
     * Once true, no further row reaches the parent handler for the rest of the sheet.
     */
    private boolean isOutOfSize = false;

    @Override
    public void handleRow(SheetHandler.ParsedRow row) {
        if (!setNumRow) {
            int currRowNum = row.getRowNum();
            // Only rows numbered 5 or lower are scanned; a sheet whose header comes later is
            // imported without renaming.
            if (currRowNum <= 5) {
                // 在前几行中查找包含核算维度或币别的字段标识行
                // 重复的列标识按出现次数改名，如 asstactitem.name 改为 asstactitem_序号.name
                Set<String> keySet = row.getData().values().stream()
                        .map(x -> x.split("\\.")[0])
                        .collect(Collectors.toSet());
                // Keys are compared on the part before the first dot, so asstactitem.number counts
                // as asstactitem.
                if (keySet.contains("asstactitem") || keySet.contains("currency")) {
                    setNumRow = true;
                    // sizeMap holds the next index for each repeatable column key and is advanced
                    // as columns are renamed.
                    Map<String, Integer> sizeMap = AccountImportHelper.getSizeMap();
                    // Walking a copy sorted by column index numbers duplicates from left to right,
                    // while the renamed keys are written into the row's own map.
                    Map<Integer, String> data = new TreeMap<>(row.getData());
                    data.forEach((excelIdx, columnKey) -> {
                        String[] split = columnKey.split("\\.", 2);
                        if (sizeMap.containsKey(columnKey)) {
                            Integer idx = sizeMap.get(columnKey);
                            // Example: if sizeMap maps asstactitem.number to 1, the first such
                            // column becomes asstactitem_1.number, the next asstactitem_2.number,
                            // and the counter ends at 3; a key with no dot gets only the suffix.
                            row.getData().put(excelIdx,
                                    (split.length == 1) ? split[0] + "_" + idx : split[0] + "_" + idx + '.' + split[1]);
                            sizeMap.put(columnKey, ++idx);
                        }
                    });
                    // 检查多列的列影响导入能力,只需校验一次就行
                    isOutOfSize = checkOutOfSize(getLogger(), currRowNum, sizeMap);
                }
            }
        }
        // 超出检查不处理
        if (!isOutOfSize) {
            super.handleRow(row);
        }

    }

    /**
     * 检查多列的列影响导入能力
     *
     * @param logger      日志类
     * @param currRowNum  当前行号
     * @param sizeMap     map<核算维度别元数据字段, 核算维度别出现次数>
     */
    private boolean checkOutOfSize(ImportLogger logger, int currRowNum, Map<String, Integer> sizeMap) {
        // Sorted ascending, so the last element is the largest counter among dimension keys, which
        // is compared with the configured maximum.
        List<Integer> maxAssistEntrySize = sizeMap.entrySet().stream()
                .filter(e -> e.getKey().startsWith("asstactitem"))
                .map(Map.Entry::getValue)
                .sorted()
                .collect(Collectors.toList());
        int maxAssistSize = AccountImportConfig.IMPORT_MAX_ASSIST_ENTRY_SIZE.getInt();
        if (maxAssistEntrySize.get(maxAssistEntrySize.size() - 1) > maxAssistSize) {
            logger.log(currRowNum, ResManager.loadKDString("导入的核算维度列的数量超出限制，请联系系统管理员。",
                    "ColumnImportSheetHandler_1", FibdApp.instance.oppluginModule()));
            // Logged against the header row; returning true makes handleRow drop this row and all
            // later ones.
            return true;
        }

        // Currency keys are tested only after dimensions pass, so at most one message is logged.
        List<Integer> maxCurrEntrySize = sizeMap.entrySet().stream()
                .filter(e -> e.getKey().startsWith("currency"))
                .map(Map.Entry::getValue)
                .sorted()
                .collect(Collectors.toList());
        int maxCurrSize = AccountImportConfig.IMPORT_MAX_CURR_ENTRY_SIZE.getInt();
        if (maxCurrEntrySize.get(maxCurrEntrySize.size() - 1) > maxCurrSize) {
            logger.log(currRowNum, ResManager.loadKDString("导入的币别列的数量超出限制，请联系系统管理员。",
                    "ColumnImportSheetHandler_2", FibdApp.instance.oppluginModule()));
            return true;
        }

        return false;
    }


    public ImportLogger getLogger() {
        return logger;
    }


}
