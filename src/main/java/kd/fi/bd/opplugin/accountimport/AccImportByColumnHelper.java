/*
 * Supports importing accounts from a column layout, where accounting items and currencies appear
 * as numbered column groups in a single Excel row. getImportEntityType clones the account entity
 * type and adds properties with the suffixes _0 to _n-1, so that the Excel reader can map those
 * columns. resolveExcel reads each uploaded file through ColumnImportSheetHandler.
 * transColumn2Entry then folds the suffixed fields of each parsed row back into the checkitementry
 * and currencyentry arrays. Both steps take their group counts from AccountImportConfig, so the
 * two sides match only while the config value stays the same. The two base-data types are looked
 * up on first use and then kept in fields.
 */
package kd.fi.bd.opplugin.accountimport;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.IntStream;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.impt.HeartBeat;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.impt.ExcelReader;
import kd.bos.logging.Log;
import kd.bos.service.attachment.extend.importdata.FileImportExtensionFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.bd.accountimport.AccountImportConfig;

public class AccImportByColumnHelper {

    /**
     * Metadata of bd_asstacttype is loaded once by getAssTactType and reused as the complex type
     * of every asstactitem_i property.
     */
    private MainEntityType assTactType;
    private MainEntityType currType;

    /**
     * A null entityType falls back to bd_accountview. For example, with 2 assist groups and 1
     * currency group, the clone gains 2×5 + 1×2 = 12 properties.
     */
    public MainEntityType getImportEntityType(MainEntityType entityType) {
        // 克隆一个新实体类型，导入专用
        MainEntityType accImportCloneType = getAccImportCloneType(entityType);
        // 动态添加核算项和币别的属性集合
        List<DynamicProperty> columnProps = getColumnProps();
        // 将动态属性集合加入到克隆的新实体类型上，用于excel解析
        columnProps.forEach(accImportCloneType::addProperty);
        return accImportCloneType;
    }

    MainEntityType getAssTactType() {
        if (assTactType == null) {
            assTactType = MetadataServiceHelper.getDataEntityType("bd_asstacttype");
        }
        return assTactType;
    }

    MainEntityType getCurrType() {
        if (currType == null) {
            currType = MetadataServiceHelper.getDataEntityType("bd_currency");
        }
        return currType;
    }

    List<DynamicProperty> getColumnProps() {
        // Assist properties come first and currency properties after them, each set in index
        // order.
        List<DynamicProperty> assistProps = getColumnProps(this::getAssistColumnProps, getAssistEntrySize());
        List<DynamicProperty> currProps = getColumnProps(this::getCurrColumnProps, getCurrEntrySize());
        ArrayList<DynamicProperty> props = new ArrayList<>(assistProps);
        props.addAll(currProps);
        return props;
    }

    /**
     * Each assist group adds five properties: the asstactitem base-data reference, three booleans
     * that default to false, and checkitementry_id, which carries the id of an existing entry.
     */
    List<DynamicProperty> getAssistColumnProps(int index) {
        List<DynamicProperty> list = new ArrayList<>();
        BasedataProp assistItemProp = new BasedataProp();
        String suffix = ("_" + index);
        assistItemProp.setName("asstactitem" + suffix);
        assistItemProp.setComplexType(getAssTactType());
        list.add(assistItemProp);

        BooleanProp enAccCheck = new BooleanProp();
        enAccCheck.setName("enaccheck" + suffix);
        enAccCheck.setDefValue(false);
        list.add(enAccCheck);

        BooleanProp isDetail = new BooleanProp();
        isDetail.setName("isdetail" + suffix);
        isDetail.setDefValue(false);
        list.add(isDetail);

        BooleanProp isRequire = new BooleanProp();
        isRequire.setName("isrequire" + suffix);
        isRequire.setDefValue(false);
        list.add(isRequire);

        LongProp entryId = new LongProp();
        entryId.setName("checkitementry_id" + suffix);
        list.add(entryId);

        return list;
    }

    /**
     * Each currency group adds two properties: the currency reference and currencyentry_id.
     */
    List<DynamicProperty> getCurrColumnProps(int index) {
        List<DynamicProperty> list = new ArrayList<>();
        String suffix = ("_" + index);
        BasedataProp prop = new BasedataProp();
        prop.setName("currency" + suffix);
        prop.setComplexType(getCurrType());
        list.add(prop);

        LongProp entryId = new LongProp();
        entryId.setName("currencyentry_id" + suffix);
        list.add(entryId);
        return list;
    }

    /**
     * Calls propsGetter for the indexes 0 to size-1 and joins the lists in order. Each reduce step
     * copies into a new list, so the getter's lists are left unchanged. A size of zero or less
     * yields an empty list.
     */
    List<DynamicProperty> getColumnProps(Function<Integer, List<DynamicProperty>> propsGetter, int size) {
        return IntStream.range(0, size)
            .boxed()
            .map(propsGetter)
            .reduce((x1, x2) -> {
                List<DynamicProperty> list = new ArrayList<>(x1);
                list.addAll(x2);
                return list;
            }).orElseGet(ArrayList::new);
    }

    /**
     * The import-only properties are added to this clone. Its ref-type version and sub-entity
     * cache are cleared before it is returned. A CloneNotSupportedException is rethrown as a
     * system-error KDException.
     */
    MainEntityType getAccImportCloneType(MainEntityType entityType) {
        try {
            if (entityType == null) {
                entityType = MetadataServiceHelper.getDataEntityType("bd_accountview");
            }

            entityType = (MainEntityType) entityType.clone();
            entityType.clearRefEntityTypeVer();
            entityType.clearSubEntityTypecache();
            return entityType;
        } catch (CloneNotSupportedException ex) {
            throw new KDException(ex, BosErrorCode.systemError);
        }
    }

    /**
     * mainEntityType should be the type built by getImportEntityType, so that the suffixed columns
     * resolve. Each URL gets its own HeartBeat, while one ExcelReader is shared by all files.
     */
    public void resolveExcel(ImportContext ctx, Log log, MainEntityType mainEntityType) {
        FileService service = FileServiceFactory.getAttachmentFileService();
        ExcelReader reader = new ExcelReader();
        for (String url : ctx.getAllUrls()) {
            HeartBeat heartbeat = new HeartBeat();
            ctx.getImportMonitor().addImportLog(ResManager.loadKDString("开始解析excel数据",
                    "BatchImportPlugin_11", "bos-import",
                    new Object[0]),
                ResManager.loadKDString("文件url为：%s", "BatchImportPlugin_12", "bos-import",
                    new Object[] {url}));

            // The stream is first decoded by the file-import extension. Try-with-resources closes
            // it even when parsing throws.
            try (InputStream in = FileImportExtensionFactory.getFileImportExtension().decode(url,
                service.getInputStream(url))) {
                Map<String, Object> option = ctx.getOption();
                reader.read(in, new ColumnImportSheetHandler(ctx, mainEntityType, url, option, heartbeat));
            } catch (Throwable e) {
                log.error(e);
                // 原因为KDBizException时直接显示异常信息，其他异常显示通用提示
                Throwable cause = e.getCause();
                // Only the cause is checked. A KDBizException thrown directly, with no cause,
                // therefore shows the generic "check the log" text instead of its own message.
                String importErrMsg = cause instanceof KDBizException
                    ? e.getMessage()
                    : ResManager.loadKDString("解析异常，请查日志分析", "BatchImportPlugin_1", "bos-import", new Object[0]);
                ctx.getLogger(url).log(0, importErrMsg);
                // fileName暂时写内部使用的url
                ctx.addBillData(url, new ImportBillData(new JSONObject(), 0, 0));
            } finally {
                // Runs for every URL, whether parsing succeeded or failed, so the context can see
                // that each file has finished.
                ctx.setResolveComplete(url);
            }
        }
    }

    /**
     * Rewrites each row in place. The suffixed keys are removed, and entries are appended to any
     * checkitementry or currencyentry array already present. rowNum is 0 when the row has none.
     */
    public void transColumn2Entry(List<ImportBillData> rowdatas) {
        for (ImportBillData rowData : rowdatas) {
            JSONObject data = rowData.getData();
            int rowNum = data.getIntValue("rowNum");
            JSONArray assistEntry = (JSONArray) data.computeIfAbsent("checkitementry", x -> new JSONArray());
            // A group whose item column is absent from the row adds no entry.
            for (int i = 0; i < getAssistEntrySize(); i++) {
                JSONObject entryData = getAssistEntryData(data, i, rowNum);
                if (entryData != null) {
                    assistEntry.add(entryData);
                }
            }
            JSONArray currEntry = (JSONArray) data.computeIfAbsent("currencyentry", x -> new JSONArray());
            for (int i = 0; i < getCurrEntrySize(); i++) {
                // One currency group can expand into several entries when its values are separated
                // by ';'.
                currEntry.addAll(getCurrEntryData(data, i, rowNum));
            }
        }
    }

    /**
     * Example: currency_0 = {number "N1;N2", name "A;B", id "1"} with currencyentry_id_0 "10;11"
     * gives two entries. The first is {currency {number N1, name A, id 1}, id 10}. The second is
     * {currency {number N2, name B}, id 11}, with no currency id.
     */
    private List<JSONObject> getCurrEntryData(JSONObject data, int i, int rowNum) {
        List<JSONObject> res = new ArrayList<>();
        String suffix = ("_" + i);
        // If the key is absent, an empty list is returned. If the key is present but null, it is
        // removed and an empty list is still returned.
        if (data.containsKey("currency" + suffix)) {
            JSONObject currData = (JSONObject) data.remove("currency" + suffix);
            if (currData == null) {
                return res;
            }
            String number = currData.getString("number");
            String name = currData.getString("name");
            String id = currData.getString("id");
            // The entry id is turned into a string, so a numeric id is treated as one value.
            String eId = Optional.ofNullable(data.remove("currencyentry_id" + suffix))
                    .map(Object::toString)
                    .orElse(null);

            List<String> numList = new ArrayList<>();
            List<String> nameList = new ArrayList<>();
            List<String> idList = new ArrayList<>();
            List<String> eIdList = new ArrayList<>();

            // The number is split without a null check, so a currency object here must carry a
            // number.
            String[] numArr = number.split(";");
            // Name, id and entry id are split only when the number holds several parts. For a
            // single number, a name containing ';' is kept whole.
            if (numArr.length > 1) {
                numList = Arrays.asList(numArr);
                if (name != null) {
                    nameList = Arrays.asList(name.split(";"));
                }
                if (id != null) {
                    idList = Arrays.asList(id.split(";"));
                }
                if (eId != null) {
                    eIdList = Arrays.asList(eId.split(";"));
                }
            } else {
                numList.add(number);
                if (name != null) {
                    nameList.add(name);
                }
                if (id != null) {
                    idList.add(id);
                }
                if (eId != null) {
                    eIdList.add(eId);
                }
            }

            // The count of numbers sets the count of entries. Shorter name, id or entry-id lists
            // leave the later entries without those keys, and extra values are ignored.
            for (int j = 0; j < numList.size(); j++) {
                JSONObject curr = new JSONObject();
                curr.put("number", numList.get(j));
                if (j < nameList.size()) {
                    curr.put("name", nameList.get(j));
                }
                if (j < idList.size()) {
                    curr.put("id", idList.get(j));
                }
                JSONObject entryData = new JSONObject();
                entryData.put("currency", curr);
                if (j < eIdList.size()) {
                    entryData.put("id", eIdList.get(j));
                }
                entryData.put("rowNum", rowNum);
                res.add(entryData);
            }
        }
        return res;
    }

    /**
     * Only the asstactitem_i key decides whether a group exists. When it does, the other four
     * fields are moved out even if null, and checkitementry_id_i becomes the entry id.
     */
    private JSONObject getAssistEntryData(JSONObject data, int i, int rowNum) {
        String suffix = ("_" + i);
        if (data.containsKey("asstactitem" + suffix)) {
            JSONObject entryData = new JSONObject();
            entryData.put("asstactitem", data.remove("asstactitem" + suffix));
            entryData.put("isdetail", data.remove("isdetail" + suffix));
            entryData.put("isrequire", data.remove("isrequire" + suffix));
            entryData.put("enaccheck", data.remove("enaccheck" + suffix));
            entryData.put("id", data.remove("checkitementry_id" + suffix));
            entryData.put("rowNum", rowNum);
            return entryData;
        }
        return null;
    }

    /**
     * Read from config on every call, including each loop test in transColumn2Entry.
     */
    public int getAssistEntrySize() {
        return AccountImportConfig.IMPORT_MAX_ASSIST_ENTRY_SIZE.getInt();
    }

    public int getCurrEntrySize() {
        return AccountImportConfig.IMPORT_MAX_CURR_ENTRY_SIZE.getInt();
    }

}
