/*
 * Reads an import spreadsheet row by row through SheetHandler callbacks and turns consecutive rows
 * that share a key into one bill JSON object, which is queued on the context's data queue for this
 * url. Row 0 checks that the template names this entity. Row 2 supplies the column names and
 * decides between the new and old layouts; the new layout also uses row 3 to build the mapping. In
 * the new layout, repeated accounting-item and currency column groups on one row are copied into
 * the checkitementry and currencyentry arrays. Row-tracking fields are shared by handleRow, the
 * add methods and endDocument, which flushes the last bill and marks parsing complete.
 */
package kd.fi.bd.opplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.HeartBeat;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.form.plugin.impt.ImportEntityMapping;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.util.DebugTrace;

import org.xml.sax.SAXException;

/**
 * 解析导入表格数据，分批提交处理
 */
class AccountBatchImportSheetHandler extends SheetHandler {
    private static final Log LOGGER = LogFactory.getLog(AccountBatchImportSheetHandler.class);
    /**
     * Prefix used only for the debug-trace log key of checkitementry.
     */
    private String PREFIX_LOG = "AccountBatchImportSheetHandler_";
    /**
     * Key under which the context hands out this sheet's queue and logger, and which is marked
     * resolve-complete.
     */
    private String url;
    private ImportContext ctx;
    private MainEntityType mainEntityType;
    private LinkedBlockingQueue<ImportBillData> dataQueue;
    private ImportLogger logger;
    private Map<Integer, String> nameRow;
    private ImportEntityMapping entityMapping;
    /**
     * Index of the current bill; it is shared by every entry batch cut from that bill and only
     * grows when a new bill starts.
     */
    private int dataIndex = 0;
    /**
     * Sheet row where the current bill began.
     */
    private int startRowNum = 0;
    /**
     * End row of the last item that triggered progress feedback; 0 means no feedback has been sent
     * yet.
     */
    private int lastStartRowNum = 0;
    /**
     * Sheet row where the current entry batch began; it equals startRowNum until the bill is split
     * by entry count.
     */
    private int startEntryRowNum = 0;
    /**
     * Set when any row of the current bill or batch reports mapping errors; that item is then
     * counted as failed instead of queued.
     */
    private boolean errorData = false;
    private boolean isNewFormat = true;
    /**
     * True when column 0 of the title row was empty, so the entity name and the format marker are
     * read from column 1.
     */
    private boolean hasErrorCol;
    /**
     * JSON of the bill or batch being assembled; it stays null until the first non-empty data row
     * starts a bill.
     */
    private JSONObject data;
    // 核算项标识列
    LinkedHashMap<Integer, Set<Integer>> forceInjectedAsstactitemColsMap = new LinkedHashMap<>(16);
    // 核算币别标识列
    LinkedHashMap<Integer, Set<Integer>> forceInjectedCurrencyColsMap = new LinkedHashMap<>(16);
    /**
     * Previous data row, passed to isSameOne and push as context; it is updated even when a row is
     * skipped.
     */
    private ParsedRow currentRow;
    private Map<String, Object> option = new HashMap<>(16);
    /**
     * Refreshed on every row when present; it may be null.
     */
    private HeartBeat heartbeat;
    public ParsedRow getCurrentRow() {
        return currentRow;
    }
    public void setCurrentRow(ParsedRow currentRow) {
        this.currentRow = currentRow;
    }
    public AccountBatchImportSheetHandler(ImportContext ctx, MainEntityType mainEntityType, String url,
                                          Map<String, Object> option, HeartBeat heartbeat) {
        this.ctx = ctx;
        this.url = url;
        this.mainEntityType = mainEntityType;
        // Both the queue and the logger are looked up once by url, so every row of this sheet
        // shares them.
        this.dataQueue = ctx.getDataQueue(url);
        this.logger = ctx.getLogger(url);
        this.option = option;
        this.heartbeat = heartbeat;
    }

    /**
     * Dispatches by row number: row 0 is the title, row 2 the column names, and rows from 2 on go
     * to the parser of the detected layout. Row 1 is skipped by both branches.
     */
    @Override
    public void handleRow(ParsedRow row) {
    	if(null != heartbeat){
    		heartbeat.refresh();
    	}
        int currRowNum = row.getRowNum();
        logger.setRowIndex(currRowNum);
        if (currRowNum == 0) {
            // getRowCount comes from SheetHandler and gives the logger the last row index for
            // progress and messages.
            logger.setLastRowIndex(getRowCount());

            if (row.isEmpty()) {
                return;
            }

            // The title cell must contain " # ", and its second part must equal the entity name
            // ignoring case; otherwise the import stops.
            String entityName = row.get(0);
            if (StringUtils.isEmpty(entityName)) {
                entityName = row.get(1);
                hasErrorCol = true;
            }
            // 导入模板与单据不匹配处理
            if (entityName == null || !entityName.contains(" # ")
                    || !mainEntityType.getName()
                    .equalsIgnoreCase(entityName.split(" # ", -1)[1])) {
                // An item is queued and the sheet is marked complete before throwing, so the queue
                // gets one item even on a template mismatch; at row 0 data is still null.
                addBillData(new ImportBillData(data, startRowNum, currRowNum));
                ctx.setResolveComplete(url);
                throw new KDBizException(
                        String.format(ResManager.loadKDString("数据模板与单据不匹配，导入失败！数据：%s",
                                "AccountBatchImportPlugin_3",
                                "fi-gl-opplugin", new Object[0]), entityName));
            }
        }
        // 指定第2行为列信息行
        if (currRowNum == 2) {
            nameRow = row.getData();
            // 栏目名
            initForceColumns(nameRow);
            // If the first column name contains " # ", the old layout is assumed; any other value
            // selects the new layout.
            isNewFormat = !nameRow.get(hasErrorCol ? 1 : 0).contains(" # ");
            ctx.setNewFormat(isNewFormat);
        }
        // 从列信息行起交由对应格式解析
        if (currRowNum >= 2) {
            if (isNewFormat) {
                buildBill(row);
            } else {
                buildBillOld(row);
            }
        }
    }

    /**
     * New layout: row 3 is a second header row used to build the mapping, and data starts at row
     * 4. Each row either continues the current bill, cuts an entry batch, or starts a new bill,
     * and is then pushed into data.
     */
    private void buildBill(ParsedRow row) {
        int currRowNum = row.getRowNum();
        if (currRowNum == 3) {
            // 构建实体映射
            entityMapping = ImportEntityMapping.create(mainEntityType,nameRow,row.getData(),option);
        } else if (currRowNum > 3) {
            try {
                // isSameOne compares this row's key columns with currentRow; on row 4 currentRow
                // is still null.
                if (entityMapping.isSameOne(currentRow, row.getData())) {
                    // 当前行与前一行主键相同时，判断是否按分录分批导入
                    if (ctx.isBatchByEntry()
                            && (currRowNum - startEntryRowNum >= ctx
                            .getBatchEntryRowSize())) {
                        // addNewEntryBatch always returns true, so this return never fires with
                        // the shown code. For example, with a batch size of 100 and a bill
                        // starting at row 4, row 104 cuts rows 4..103 as one batch.
                        if (!addNewEntryBatch(row)) {
                            return;
                        }
                    }
                } else {
                    // 与前一行主键不同，新增一条单据数据
                    if (!addNewBillData(row)) {
                        return;
                    }
                }
                // Empty rows are not pushed. If data is still null, push writes into a throwaway
                // object, so that row's values are lost but its errors are still logged.
                if (row.isEmpty()) {
                    return;
                }
                // 推平到实体
                List<String> errMsg = entityMapping
                        .push(currentRow, row, data != null ? data : new JSONObject());
                if (this.data != null){
                    // 分录第一行单据体业务核算项
                    JSONArray checkitementry = (JSONArray)this.data.get("checkitementry");
                    boolean isAsstactitemEntryFirst = true;
                    for(Map.Entry<Integer, Set<Integer>> entry : forceInjectedAsstactitemColsMap.entrySet()){
                        boolean isAddNew = false;
                        JSONObject entryRow = null;
                        // Only the first column group reuses the last existing entry row. Each
                        // later group on the same sheet row creates its own row: for example,
                        // groups keyed at 10 and 16 fill the last row and then append a new one.
                        if(isAsstactitemEntryFirst && checkitementry.size() > 0){
                            entryRow = checkitementry.getJSONObject(checkitementry.size() - 1);
                        }else{
                            isAddNew = true;
                            entryRow = new JSONObject();
                        }
                        isAsstactitemEntryFirst = false;
                        Set<Integer> value = entry.getValue();
                        // A new entry row is appended only when its asstactitem.number cell is
                        // present; cells that are null are skipped, not cleared.
                        boolean isNull = false;
                        for(Integer colIndex : value){
                            String cellValue = row.get(colIndex);
                            String colName = nameRow.get(colIndex);
                            if (cellValue == null) {
                                if("asstactitem.number".equals(colName)){
                                    isNull = true;
                                }
                                continue;
                            }
                            // Number and name are nested under an asstactitem object under the
                            // keys "number" and "name". An existing non-JSONObject value there is
                            // replaced.
                            if ("asstactitem.number".equals(colName) || "asstactitem.name".equals(colName)) {
                                JSONObject asstactitemJson = null;
                                Object asstactitem = entryRow.get("asstactitem");
                                if (asstactitem == null) {
                                    asstactitemJson = new JSONObject();
                                } else if (asstactitem instanceof JSONObject) {
                                    asstactitemJson = (JSONObject)asstactitem;
                                } else {
                                    asstactitemJson = new JSONObject();
                                }
                                asstactitemJson.getInnerMap().put(colName.substring("asstactitem".length() + 1), cellValue);
                                entryRow.getInnerMap().put("asstactitem", asstactitemJson);
                            } else {
                                entryRow.getInnerMap().put(colName, cellValue);
                            }
                        }
                        if(isAddNew && !isNull){
                            checkitementry.add(entryRow);
                        }
                        if(checkitementry.size() > 0){
                            this.data.put("checkitementry",checkitementry);
                        }
                    }
                    if (DebugTrace.enable()) {
                        LOGGER.info(PREFIX_LOG + "checkitementry",checkitementry.toJSONString());
                    }
                    // 分录第一行核算币别
                    JSONArray currencyentry = (JSONArray)this.data.get("currencyentry");
                    boolean isCurrencyEntryFirst = true;
                    for(Map.Entry<Integer, Set<Integer>> entry : forceInjectedCurrencyColsMap.entrySet()){
                        boolean isAddNew = false;
                        JSONObject entryRow = null;
                        if(isCurrencyEntryFirst && currencyentry.size() > 0){
                            entryRow = currencyentry.getJSONObject(currencyentry.size() - 1);
                        }else{
                            isAddNew = true;
                            entryRow = new JSONObject();
                        }
                        isCurrencyEntryFirst = false;
                        Set<Integer> value = entry.getValue();
                        boolean isNull = false;
                        for(Integer colIndex : value){
                            String cellValue = row.get(colIndex);
                            String colName = nameRow.get(colIndex);
                            if (cellValue == null) {
                                if("currency.number".equals(colName)){
                                    isNull = true;
                                }
                                continue;
                            }
                            if ("currency.number".equals(colName) || "currency.name".equals(colName)) {
                                JSONObject itemJson = null;
                                Object currency = entryRow.get("currency");
                                if (currency == null) {
                                    itemJson = new JSONObject();
                                } else if (currency instanceof JSONObject) {
                                    itemJson = (JSONObject)currency;
                                } else {
                                    itemJson = new JSONObject();
                                }
                                itemJson.getInnerMap().put(colName.substring("currency".length() + 1), cellValue);
                                entryRow.getInnerMap().put("currency", itemJson);
                            } else {
                                entryRow.getInnerMap().put(colName, cellValue);
                            }
                        }
                        if(isAddNew && !isNull){
                            currencyentry.add(entryRow);
                        }
                        if(currencyentry.size() > 0){
                            this.data.put("currencyentry",currencyentry);
                        }
                    }
                }
                // One log line per sheet row, with its messages joined by "; ". The bill is only
                // marked, and is counted as failed when it is flushed.
                if (!errMsg.isEmpty()) { // 存在错误数据
                    errorData = true;
                    logger.log(currRowNum, String.join("; ", errMsg) + ";");
                }
            } finally {
                currentRow = row;
            }
        }
    }

    /**
     * Queues the part of the bill read so far (startEntryRowNum to the previous row) under the
     * same dataIndex, with its offset from the bill start. It then starts a new part that carries
     * the bill's non-array header fields.
     */
    private boolean addNewEntryBatch(ParsedRow row) {
        int currRowNum = row.getRowNum();
        JSONObject lastData = data;
        if (data != null) {
            if (errorData) {
                logger.fail().tick();
            } else {
                ImportBillData billData = new ImportBillData(data,
                        startEntryRowNum, currRowNum - 1, entityMapping);
                billData.setDataIndex(dataIndex);
                billData.setStartRowIndex(startEntryRowNum - startRowNum);
                addBillData(billData);
            }
            errorData = false;
        }
        data = new JSONObject();
        if (lastData != null) {
            // Only non-array values are carried over, and as the same references, so each batch
            // holds the header but only its own entry rows.
            for (Map.Entry<String, Object> fieldItem : lastData.entrySet()) {
                if (!(fieldItem.getValue() instanceof JSONArray)) {
                    data.put(fieldItem.getKey(), fieldItem.getValue());
                }
            }
        }
        startEntryRowNum = currRowNum;
        return true;
    }

    /**
     * Old layout: the mapping comes from the name row alone, and data starts at row 3. Rows with
     * the same key go to the same bill, and no entry batches are cut here.
     */
    private void buildBillOld(ParsedRow row) {
        int currRowNum = row.getRowNum();
        // 指定第2行为列信息行
        if (currRowNum == 2) {
            nameRow = row.getData();
            initForceColumns(nameRow);
            // 构建实体映射
            entityMapping = ImportEntityMapping.create(mainEntityType,
                    nameRow);
        } else if (currRowNum > 2) {
            try {
                if (!entityMapping.isSameOne(currentRow, row.getData())) {
                    if (!addNewBillData(row)) {
                        return;
                    }
                } else if (ctx.isBatchByEntry()
                        && (currRowNum - startEntryRowNum >= ctx
                        .getBatchEntryRowSize())) {
                }

                // Unlike buildBill, empty rows are still pushed here.
                List<String> errMsg = entityMapping.push(currentRow, row,
                        data != null ? data : new JSONObject());
                if (!errMsg.isEmpty()) { // 存在错误数据
                    if (!errorData) {
                    }
                    errorData = true;
                    logger.log(currRowNum, String.join("; ", errMsg) + ";");
                }
            } finally {
                currentRow = row;
            }
        }
    }

    /**
     * Flushes the previous bill, unless it had errors, and starts a new one at this row. It
     * returns false without changing state when the row holds no entity data.
     */
    private boolean addNewBillData(ParsedRow row) {
        int currRowNum = row.getRowNum();
        if (entityMapping.isEntityEmpty(row.getData())) {
            return false;
        }
        if (data != null) {
            if (errorData) {
                logger.fail().tick();
            } else {
                ImportBillData billData = new ImportBillData(data,
                        startEntryRowNum, currRowNum - 1, entityMapping);
                billData.setDataIndex(dataIndex);
                billData.setStartRowIndex(startEntryRowNum - startRowNum);
                addBillData(billData);
            }
            errorData = false;
            // Increments after every flush, failed or queued, so indexes keep counting bills in
            // sheet order.
            dataIndex++;
        }
        this.data = new JSONObject();
        this.startRowNum = currRowNum;
        this.startEntryRowNum = currRowNum;
        return true;
    }

    /**
     * Waits up to 10 minutes for room in the queue. A timeout or any other exception, including an
     * interrupt, becomes a KDBizException; a KDBizException keeps its own message.
     */
    private void addBillData(ImportBillData billData) {
        try {
            if (!dataQueue.offer(billData, 10, TimeUnit.MINUTES)) {
                throw new KDBizException(
                        ResManager.loadKDString("导入数据的缓存池异常。",
                                "AccountBatchImportPlugin_4",
                                "fi-gl-opplugin", new Object[0]));
            }
        } catch (Exception e) {
            throw new KDBizException((e instanceof KDBizException) ? e
                    .getMessage() : ResManager.loadKDString("解析线程异常。",
                    "ImportSheetHandler_2", "bos-form-business", new Object[0]));
        }

        // 反馈进度
        if ((this.lastStartRowNum == 0)
                || (billData.getEndIndex()-lastStartRowNum) >= 1000) {
            // Progress is reported on the first queued item and then whenever an item ends 1000 or
            // more rows after the last report. For example, end rows 5, 400 and 1005 report at 5
            // and at 1005.
            ctx.feedbackProgress(0, logger, null);
            this.lastStartRowNum = billData.getEndIndex();
        }

    }

    /**
     * Flushes the bill still held in data when at least one data row was seen, then marks the
     * sheet complete in every case.
     */
    @Override
    public void endDocument() throws SAXException {
        setInterrupt(currentRow != null);
        if (currentRow != null) {
            int currRowNum = currentRow.getRowNum();
            ImportBillData lastBillData;
            // A failed last bill is still queued, as an empty object with its row range, after
            // being counted as a failure.
            if (errorData) {
                logger.fail().tick();
                lastBillData = new ImportBillData(new JSONObject(),
                        startRowNum, currRowNum);
            } else {
                // This range starts at startRowNum, not startEntryRowNum, while startRowIndex
                // still gives the offset of the last batch.
                lastBillData = new ImportBillData(data, startRowNum,currRowNum, entityMapping);
            }
            lastBillData.setDataIndex(dataIndex);
            lastBillData.setStartRowIndex(startEntryRowNum - startRowNum);
            addBillData(lastBillData);
        }
        ctx.setResolveComplete(url);
    }
    /**
     * 初始化forceInject列.
     *
     *
     * 循环遍历nameRow，按核算项及核算币别的标识列分组，
     * 键为该组起始列序号，值为属于该组的列序号集合
     */
    private void initForceColumns(Map<Integer, String> nameRow) {
        // The map keys are grouped by fixed offsets from the group's first column, so the template
        // must keep the order checkitementry_id, number, name, isrequire, isdetail, enaccheck.
        if (Objects.isNull(nameRow) || nameRow.isEmpty()) {
            return;
        }
        nameRow.forEach((index, colName) -> {
            if (StringUtils.isNotEmpty(colName)) {
                if("checkitementry_id".equals(colName)){
                    forceInjectedAsstactitemColsMap.computeIfAbsent(index, k -> new HashSet<>(10)).add(index);
                }else if("asstactitem.number".equals(colName)){
                    // For example, if asstactitem.number is at column 11 and asstactitem.name is
                    // at 12, both join group 10. A group starts even when column 10 is not
                    // checkitementry_id.
                    forceInjectedAsstactitemColsMap.computeIfAbsent(index - 1, k -> new HashSet<>(10)).add(index);
                }else if("asstactitem.name".equals(colName)){
                    forceInjectedAsstactitemColsMap.computeIfAbsent(index - 2, k -> new HashSet<>(10)).add(index);
                }else if("isrequire".equals(colName)){
                    forceInjectedAsstactitemColsMap.computeIfAbsent(index - 3, k -> new HashSet<>(10)).add(index);
                }else if("isdetail".equals(colName)){
                    forceInjectedAsstactitemColsMap.computeIfAbsent(index - 4, k -> new HashSet<>(10)).add(index);
                }else if("enaccheck".equals(colName)){
                    forceInjectedAsstactitemColsMap.computeIfAbsent(index - 5, k -> new HashSet<>(10)).add(index);
                }else if("currency.number".equals(colName)){
                    // For example, if currency.number is at column 20 and currency.name is at 21,
                    // both join group 20.
                    forceInjectedCurrencyColsMap.computeIfAbsent(index, k -> new HashSet<>(10)).add(index);
                }else if("currency.name".equals(colName)){
                    forceInjectedCurrencyColsMap.computeIfAbsent(index - 1, k -> new HashSet<>(10)).add(index);
                }
            }
        });
    }
}
