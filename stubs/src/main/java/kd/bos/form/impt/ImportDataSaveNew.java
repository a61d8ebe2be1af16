/* Stand-in for the host platform (not the platform itself): the save web API of an import. Each record's data
 * becomes an object of the entity: for the import type "new" a new one; for "override" and "overridenew" the
 * stored object with the same key fields (option keyfields, comma-separated, default number), the newest when
 * several match ("override" refuses a record without one, "overridenew" makes a new one). A reference is given
 * as {id}, {number} or {name} (the newest match); keys that are not fields are left out; an entry given
 * replaces the object's rows; new base data gets the use org from its create org. The operation then runs on
 * the objects with the option variables, and the answer has per record {success, number, id}, or {success:
 * false, data: its messages}; it succeeds when every record does. */
package kd.bos.form.impt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.EntityDefs;
import kd.bos.stub.Orm;

public class ImportDataSaveNew extends AbstractOperateWebApi {
    @Override
    @SuppressWarnings("unchecked")
    public ApiResult execute() {
        String entity = (String) requestData.get("formid");
        List<JSONObject> datas = (List<JSONObject>) requestData.get("datas");
        OperateOption option = OperateOption.create();
        ((Map<String, Object>) requestData.getOrDefault("option", Map.of()))
                .forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
        MainEntityType type = EntityDefs.get(entity);
        List<Map<String, Object>> answers = new ArrayList<>();
        List<DynamicObject> objs = new ArrayList<>();
        List<Map<String, Object>> objAnswers = new ArrayList<>();
        List<String> messages = new ArrayList<>();
        for (JSONObject data : datas) {
            Map<String, Object> answer = new LinkedHashMap<>();
            answers.add(answer);
            try {
                objs.add(toObject(type, data, option));
                objAnswers.add(answer);
            } catch (RuntimeException e) {
                answer.put("success", false);
                answer.put("data", List.of(e.getMessage()));
                messages.add(e.getMessage());
            }
        }
        if (!objs.isEmpty()) {
            OperationResult r = OperationServiceHelper.executeOperate(operationNumber, entity,
                    objs.toArray(new DynamicObject[0]), option);
            for (int i = 0; i < objs.size(); i++) {
                DynamicObject obj = objs.get(i);
                Map<String, Object> answer = objAnswers.get(i);
                boolean ok = r.isSuccess() || r.getSuccessPkIds().contains(obj.getPkValue());
                answer.put("success", ok);
                if (ok) {
                    answer.put("number", obj.getDynamicObjectType().getProperty("number") == null ? null : obj.getString("number"));
                    answer.put("id", obj.getPkValue());
                    continue;
                }
                List<String> own = new ArrayList<>();
                for (OperateErrorInfo info : r.getAllErrorOrValidateInfo()) {
                    if (info.getRowIndex() == i || info.getRowIndex() == -1) {
                        own.add(info.getMessage());
                    }
                }
                if (own.isEmpty()) {
                    own.add(r.getMessage() == null ? "保存失败。" : r.getMessage());
                }
                answer.put("data", own);
                messages.addAll(own);
            }
        }
        ApiResult result = new ApiResult();
        result.setSuccess(messages.isEmpty());
        result.setMessage(String.join(";", messages));
        result.setData(answers);
        return result;
    }

    private static DynamicObject toObject(MainEntityType type, JSONObject data, OperateOption option) {
        String importType = option.getVariableValue("importtype", "new");
        DynamicObject obj = null;
        if (!"new".equals(importType)) {
            QFilter filter = null;
            for (String key : option.getVariableValue("keyfields", "number").split(",")) {
                IDataEntityProperty p = type.getProperty(key.trim());
                Object v = p instanceof BasedataProp ? ref((BasedataProp) p, data.get(key.trim())) : data.get(key.trim());
                filter = filter == null ? new QFilter(key.trim(), "=", v) : filter.and(key.trim(), "=", v);
            }
            List<Object> pks = Orm.pks(type, filter.toArray(), "id desc", 1);
            if (!pks.isEmpty()) {
                obj = Orm.load(type, pks.toArray())[0];
            } else if ("override".equals(importType)) {
                throw new KDBizException(String.format("没有%s为%s的数据，无法覆盖。", option.getVariableValue("keyfields", "number"),
                        data.get("number")));
            }
        }
        boolean isNew = obj == null;
        if (isNew) {
            obj = new DynamicObject(type);
        }
        fill(obj, data);
        if (isNew && type.getProperty("useorg") != null && type.getProperty("createorg") != null && obj.getLong("useorg_id") == 0) {
            obj.set("useorg_id", obj.getLong("createorg_id"));
        }
        return obj;
    }

    private static void fill(DynamicObject obj, JSONObject data) {
        DynamicObjectType type = obj.getDynamicObjectType();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            IDataEntityProperty p = type.getProperty(e.getKey());
            if (p == null || e.getValue() == null) {
                continue;
            }
            if (p instanceof EntryProp) {
                obj.getDynamicObjectCollection(e.getKey()).clear();
                for (Object row : (JSONArray) e.getValue()) {
                    fill(obj.getDynamicObjectCollection(e.getKey()).addNew(), (JSONObject) row);
                }
            } else if (p instanceof BasedataProp) {
                obj.set(p, ref((BasedataProp) p, e.getValue()));
            } else {
                try {
                    obj.set(p, e.getValue());
                } catch (RuntimeException ex) {
                    throw new KDBizException(String.format("字段%s的值%s格式不正确。", e.getKey(), e.getValue()));
                }
            }
        }
    }

    /** The id of the referenced object given by its id, number or name (or a plain number). */
    private static Object ref(BasedataProp p, Object value) {
        JSONObject v = value instanceof JSONObject ? (JSONObject) value : new JSONObject(Map.of("number", String.valueOf(value)));
        String field = v.get("id") != null ? "id" : v.get("number") != null ? "number" : "name";
        MainEntityType base = EntityDefs.get(p.getBaseEntityId());
        Object given = "id".equals(field) ? base.getPrimaryKey().convert(v.get("id")) : v.getString(field);
        List<Object> ids = Orm.pks(base, new QFilter(field, "=", given).toArray(), "id desc", 1);
        if (ids.isEmpty()) {
            throw new KDBizException(String.format("字段%s：%s为%s的数据不存在。", p.getName(), field, given));
        }
        return ids.get(0);
    }
}
