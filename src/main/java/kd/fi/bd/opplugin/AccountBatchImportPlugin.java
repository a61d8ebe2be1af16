/*
 * Account batch import plugin that always imports in batches of 10000, can turn by-column Excel
 * templates into row data while parsing, and saves rows as an update_import operation.
 * resolveExcel picks one of three parsers: the column-aware helper, a sheet handler per file, or
 * the default. save tags each row, optionally turns column data into entries, groups valid rows by
 * account table number and saves each row through the superclass. Validation errors for a row are
 * logged and counted as failures. The assist-entry state collected while grouping goes into a
 * distributed cache keyed by session.
 */
package kd.fi.bd.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.HeartBeat;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.impt.ExcelReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.bd.accountimport.AccountImportConfig;
import kd.fi.bd.cache.CacheHelper;
import kd.fi.bd.cache.CacheModule;
import kd.fi.bd.opplugin.accountimport.AccImportByColumnHelper;
import kd.fi.bd.opplugin.accountimport.AccountBatchUpdateImportSavePlugin;
import kd.fi.bd.opplugin.accountimport.AccountImportContext;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.DebugTraceHelper;

public class AccountBatchImportPlugin extends BatchImportPlugin {
    private static final Log LOGGER = LogFactory.getLog(AccountBatchImportPlugin.class);
    /**
     * Prefix added to debug-trace log messages.
     */
    private String PREFIX_LOG = "AccountBatchImportPlugin_";

    /**
     * Read once per plugin instance from the import config; when true, the entity type, Excel
     * parsing and save all go through AccImportByColumnHelper.
     */
    private final boolean enableNewAccCol = AccountImportConfig.IMPORT_NEW_BY_COLUMN.getBoolean();

    /**
     * Returns a new list holding one UI control key; the capacity of 2 only sizes the list.
     */
    public List<String> getDefaultLockUIs(){
        List<String> lockUIs = new ArrayList<>(2);
        lockUIs.add("radiofield2");
        return lockUIs;
    }

    @Override
    protected boolean isForceBatch() {
        return true;
    }

    @Override
    protected int getBatchImportSize() {
        return 10000;
    }

    @Override
    protected MainEntityType buildMainEntityType(JSONObject billData) {
        MainEntityType entityType = super.buildMainEntityType(billData);
        AccImportByColumnHelper helper = new AccImportByColumnHelper();
        // With the column option on, the helper builds an import-specific type from the base type;
        // otherwise the base type is returned unchanged.
        return enableNewAccCol ? helper.getImportEntityType(entityType) : entityType;
    }

    /**
     * 解析Excel，按列导入的模板转为按行解析
     */
    @Override
    protected void resolveExcel() {
        //解析模板中"列开关P9H6JC5EVP1"的参数，来判断是否使用--列转行
        //如果没转的到参数，或者转到参数为“true”，走列转行，否则走旧版动态表单的解析
        boolean impByLine = ctx.getAllUrls().stream().anyMatch(url -> url.contains(ResManager.loadKDString("按列导入", "AccountBatchImportPlugin_2", "fi-bd-opplugin", new Object[0])) || url.contains(ResManager.loadKDString("按列引入", "AccountBatchImportPlugin_5", "fi-bd-opplugin", new Object[0])));
        // The parameter defaults to "true"; the column-to-row path needs the exact string true and
        // a URL with a by-column marker, and anything else falls back to the standard parser.
        String columntoline = BillParamUtil.getStringValue("P9H6JC5EVP1", "fi.bd.account.batchimport.columntoline", "true");
        if (columntoline.equals("true") && impByLine) {
            // No bill data is available here, so null goes to buildMainEntityType.
            MainEntityType mainEntityType = buildMainEntityType(null);
            if (enableNewAccCol) {
                new AccImportByColumnHelper().resolveExcel(ctx, LOGGER, mainEntityType);
            } else {
                FileService service = FileServiceFactory.getAttachmentFileService();
                ExcelReader reader = new ExcelReader();
                Map<String, Object> option = ctx.getOption();
                for (String url : ctx.getAllUrls()) {
                    // Each file URL is parsed on its own, so a failure in one file is logged
                    // against that URL and the remaining files are still read.
                    try (InputStream in = service.getInputStream(url)) {
                        // The sheet handler gets the underlying main entity type rather than the
                        // query wrapper.
                        if (mainEntityType instanceof QueryEntityType) {
                            mainEntityType = ((QueryEntityType) mainEntityType).getMainEntityType();
                        }
                        HeartBeat heartbeat = new HeartBeat();
                        reader.read(in, new AccountBatchImportSheetHandler(ctx, mainEntityType, url, option, heartbeat));
                    } catch (Exception e) {
                        // With stack traces enabled the whole exception is logged; otherwise the
                        // exception message is shown only when its cause is a KDBizException, and
                        // any other failure gets a generic parse-error text.
                        if (SystemParamServiceHelper.isShowStackTrace()) {
                            ctx.getLogger(url).log(0, e);
                        } else {
                            // 针对kd的业务异常的信息需要展示的问题处理
                            Throwable cause = e.getCause();
                            String importErrMsg = (cause instanceof KDBizException) ? e.getMessage() : ResManager.loadKDString("解析异常，请查日志分析", "BatchImportPlugin_1", "bos-import", new Object[0]);
                            ctx.getLogger(url).log(0, importErrMsg);
                        }
                        // An empty bill data with zero rows is registered, so the URL still has a
                        // result after a failed parse.
                        ctx.addBillData(url, new ImportBillData(new JSONObject(), 0, 0));
                    } finally {
                        // Running this in finally flags the URL as resolved after both success and
                        // failure.
                        ctx.setResolveComplete(url);
                    }
                }
            }
        } else {
            if (DebugTrace.enable()) {
                LOGGER.info(PREFIX_LOG + "columntoline");
            }
            //导入模板是旧版
            super.resolveExcel();
        }
    }

    @Override
    public AbstractOperateWebApi getSaveWebApi() {

        // A new AccountBatchUpdateImportSavePlugin is built on each call and set to the
        // update_import operation.
        AbstractOperateWebApi saveWebApi = new AccountBatchUpdateImportSavePlugin();

        saveWebApi.setOperationNumber("update_import");

        return saveWebApi;
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // Every row is tagged with update_import "1" before conversion and grouping, so the flag
        // is in the data that super.save receives.
        for (ImportBillData rowdata : rowdatas) {
            JSONObject data = rowdata.getData();
            data.put("update_import", "1");
        }
        if (enableNewAccCol) {
            AccImportByColumnHelper helper = new AccImportByColumnHelper();
            helper.transColumn2Entry(rowdatas);
        }
        // 更新导入按照模板账表进行拆单导入
        List<ApiResult> apiResults = new ArrayList<>(8);
        // Rows that fail the assist check are logged and counted here and left out of the result;
        // only valid rows come back, keyed by account table number.
        Map<String, List<ImportBillData>> accTableBillDatas = groupByAccTableData(rowdatas, logger);
        for (Map.Entry<String, List<ImportBillData>> entry : accTableBillDatas.entrySet()) {
            List<ImportBillData> rowDatas = entry.getValue();
            // Each row goes to super.save as a one-element list, so N valid rows mean N save
            // calls, and each non-null result is collected.
            for (ImportBillData rowData : rowDatas) {
                AbstractOperateWebApi saveWebApi = getSaveWebApi();

                saveWebApi.setOperationNumber("update_import");
                if (DebugTrace.enable()) {
                    LOGGER.info("begin to process data: {}", DebugTraceHelper.toString(rowData));
                }
                ApiResult apiResult = super.save(Collections.singletonList(rowData), logger);
                if (null != apiResult) {
                    apiResults.add(apiResult);
                }
            }
        }
        return this.getApiResult(apiResults);
    }

    /**
     * Merges the per-row results. Failure messages are joined, each followed by ';'. The data
     * lists are appended in order, and the error code comes from the last successful result. For
     * example, the sequence success, fail "A", success gives success false and message "A;",
     * because a success after a failure sets success to msg.length()==0, which is false. An empty
     * input leaves success at the ApiResult default, with an empty message and empty data.
     */
    private ApiResult getApiResult(List<ApiResult> apiResults) {
        // 返回逻辑的处理
        ApiResult result = new ApiResult();
        List<Object> datas = new ArrayList<>(8);
        StringBuilder msg = new StringBuilder();
        for (ApiResult apiResult : apiResults) {
            if (apiResult.getSuccess()) {
                result.setErrorCode(apiResult.getErrorCode());
                result.setSuccess(msg.length() == 0);
            } else {
                msg.append(apiResult.getMessage()).append(";");
                result.setSuccess(apiResult.getSuccess());
            }
            Object data = apiResult.getData();
            if (Objects.nonNull(data)) {
                // Each result's data is treated as a List and appended whole.
                datas.addAll((List) data);
            }
        }

        result.setMessage(msg.toString());
        result.setData(datas);
        return result;
    }

    /**
     * 按照模板账表进行分组
     */
    private Map<String, List<ImportBillData>> groupByAccTableData(List<ImportBillData> dataEntities, ImportLogger logger) {
        // Collects state across all rows through setImportAccAssist and is cached after the loop.
        Map<String, Map<String, List<String>>> currEntry = new HashMap<>(8);
        Map<String, List<ImportBillData>> accTableBillDatas = new HashMap<>(8);
        for (int i = 0; i < dataEntities.size(); i++) {
            ImportBillData billdata = dataEntities.get(i);
            JSONObject data = billdata.getData();
            JSONObject createOrg = data.getJSONObject("createorg");
            JSONObject accountTable = data.getJSONObject("accounttable");
            JSONObject accountType = data.getJSONObject("accounttype");
            // A missing createorg, accounttable or accounttype object, or one lacking a number
            // key, aborts the whole batch with a KDBizException that names the row, instead of
            // failing only that row.
            if (createOrg == null || accountTable == null || accountType == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("模板中(第%s行)必须包含创建组织，科目表，科目类型。", "AccountBatchImportPlugin_0", "fi-bd-opplugin", new Object[0]), data.get("rowNum")));
            }
            if (!accountType.containsKey("number") || !accountTable.containsKey("number") || !createOrg.containsKey("number")) {
                throw new KDBizException(String.format(ResManager.loadKDString("模板(第%s行)格式错误，请使用正确的模板导入。", "AccountBatchImportPlugin_1", "fi-bd-opplugin", new Object[0]), data.get("rowNum")));
            }
            // Returns error messages keyed by row number; an empty map means the row passed.
            Map<Integer, String> errorMessageMap = AccountImportContext.setImportAccAssist(data, currEntry);
            if (DebugTrace.enable()) {
                LOGGER.info(PREFIX_LOG + data.get("number") + ": {}", data.toJSONString());
            }
            if (!CollectionUtil.isEmpty(errorMessageMap)) {
                for (Map.Entry<Integer, String> errorMessageEntry : errorMessageMap.entrySet()) {
                    logger.log(errorMessageEntry.getKey(), errorMessageEntry.getValue());
                }
                // The failed count rises by one per row, however many messages that row logged.
                logger.setFailed(logger.getFailed() + 1);
            } else {
                // 导入的时候只看科目表这一维度
                accTableBillDatas.computeIfAbsent(accountTable.getString("number"), k -> new ArrayList<>(8)).add(billdata);
            }
        }
        // The key depends only on the global session id, so imports in the same session share it.
        String cacheKey = "accountupdateimport_" + RequestContext.get().getGlobalSessionId();
        String currEntryInfo = SerializationUtils.toJsonString(currEntry);
        if (DebugTrace.enable()) {
            LOGGER.info("requestId: {}; accountImportEntryVo: {}", cacheKey, currEntryInfo);
        }
        // Written as JSON to the report module's distributed cache after every row is grouped,
        // even when all rows failed.
        CacheHelper.getDistributeCache(CacheModule.report).put(cacheKey, currEntryInfo);
        return accTableBillDatas;
    }
}
