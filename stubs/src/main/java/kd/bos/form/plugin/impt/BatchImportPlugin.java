/* Stand-in for the host platform (not the platform itself): the host's import of Excel files into an entity, and
 * the base of an entity's import plug-in. importData reads each file into records (resolveExcel: the template
 * reading of BatchImportSheetHandler), then saves them (save: through the save web API of getSaveWebApi), in
 * batches of getBatchImportSize when isForceBatch, else all of a file at once; each record's result goes to the
 * file's log. The option holds the import type ("new", "override", "overridenew"; choice radiofield1) and the
 * key fields (choice radiofield2); a choice the plug-in locks (getDefaultLockUIs) takes the plug-in's default. */
package kd.bos.form.plugin.impt;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.field.ComboItem;
import kd.bos.form.impt.ImportDataSaveNew;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.impt.ExcelReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.attachment.extend.importdata.FileImportExtensionFactory;
import kd.bos.servicehelper.MetadataServiceHelper;

public class BatchImportPlugin {
    private static final Log LOG = LogFactory.getLog(BatchImportPlugin.class);
    protected ImportContext ctx;

    /** Runs the import as one request: the values kept for the request are dropped at its end. */
    public void importData(ImportContext ctx) {
        try {
            run(ctx);
        } finally {
            ThreadCache.release();
        }
    }

    private void run(ImportContext ctx) {
        this.ctx = ctx;
        Map<String, Object> option = ctx.getOption();
        if (getDefaultLockUIs().contains("radiofield1") || option.get("importtype") == null) {
            option.put("importtype", getDefaultImportType());
        }
        if (getDefaultLockUIs().contains("radiofield2") || option.get("keyfields") == null) {
            option.put("keyfields", getDefaultKeyFields());
        }
        resolveExcel();
        for (String url : ctx.getAllUrls()) {
            ImportLogger logger = ctx.getLogger(url);
            List<ImportBillData> bills = new ArrayList<>();
            for (ImportBillData bill : ctx.getDataQueue(url)) {
                if (bill.getData() != null && !bill.getData().isEmpty()) {
                    bills.add(bill);
                }
            }
            ctx.getDataQueue(url).clear();
            int size = isForceBatch() ? getBatchImportSize() : Math.max(bills.size(), 1);
            for (int i = 0; i < bills.size(); i += size) {
                List<ImportBillData> batch = new ArrayList<>(bills.subList(i, Math.min(i + size, bills.size())));
                try {
                    save(batch, logger);
                } catch (RuntimeException e) {
                    LOG.error(e);
                    logger.log(batch.get(0).getStartIndex(), String.valueOf(e.getMessage()));
                    batch.forEach(b -> logger.fail().tick());
                }
            }
        }
    }

    public List<String> getDefaultLockUIs() {
        return new ArrayList<>();
    }

    public String getDefaultImportType() {
        return "new";
    }

    public String getDefaultKeyFields() {
        return "number";
    }

    /** The fields an override import may write: the entity's own fields. */
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> items = new ArrayList<>();
        for (IDataEntityProperty p : buildMainEntityType(null).getProperties()) {
            if (!(p instanceof EntryProp) && !"id".equals(p.getName())) {
                items.add(new ComboItem(p.getName(), p.getName()));
            }
        }
        return items;
    }

    protected boolean isForceBatch() {
        return false;
    }

    protected int getBatchImportSize() {
        return 1000;
    }

    protected MainEntityType buildMainEntityType(JSONObject billData) {
        return MetadataServiceHelper.getDataEntityType(ctx.getEntity());
    }

    protected void resolveExcel() {
        MainEntityType type = buildMainEntityType(null);
        for (String url : ctx.getAllUrls()) {
            try (InputStream in = FileImportExtensionFactory.getFileImportExtension().decode(url,
                    FileServiceFactory.getAttachmentFileService().getInputStream(url))) {
                new ExcelReader().read(in, new BatchImportSheetHandler(ctx, type, url, ctx.getOption(), new HeartBeat()));
            } catch (Exception e) {
                LOG.error(e);
                ctx.getLogger(url).log(0, e.getCause() instanceof KDBizException ? e.getMessage()
                        : ResManager.loadKDString("解析异常，请查日志分析", "BatchImportPlugin_1", "bos-import"));
            } finally {
                ctx.setResolveComplete(url);
            }
        }
    }

    public AbstractOperateWebApi getSaveWebApi() {
        AbstractOperateWebApi api = new ImportDataSaveNew();
        api.setOperationNumber("save");
        return api;
    }

    @SuppressWarnings("unchecked")
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        AbstractOperateWebApi api = getSaveWebApi();
        Map<String, Object> request = new HashMap<>();
        List<JSONObject> datas = new ArrayList<>();
        rowdatas.forEach(b -> datas.add(b.getData()));
        request.put("formid", ctx.getEntity());
        request.put("datas", datas);
        request.put("option", ctx.getOption());
        api.setRequestData(request);
        ApiResult result = api.execute();
        List<Map<String, Object>> answers = (List<Map<String, Object>>) result.getData();
        for (int i = 0; i < rowdatas.size(); i++) {
            int row = rowdatas.get(i).getStartIndex();
            Map<String, Object> answer = answers != null && i < answers.size() ? answers.get(i) : null;
            if (answer != null && Boolean.TRUE.equals(answer.get("success"))) {
                logger.saved(row, String.valueOf(answer.get("number"))).tick();
            } else {
                Object msgs = answer == null ? result.getMessage() : answer.get("data");
                logger.log(row, msgs instanceof List ? String.join(";", (List<String>) msgs) : String.valueOf(msgs)).fail().tick();
            }
        }
        return result;
    }
}
