/* Stand-in for the host platform (not the platform itself): the columns of an import template mapped to the
 * entity's fields. A column key is a field ("number"), a field of a referenced object ("createorg.number"), a
 * field of an entry's rows ("asstactitem.number", "isrequire"), or an entry row's id ("checkitementry_id").
 * The old template format writes "name # key" in the key row. Of columns with the same key the first is read. */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.impt.SheetHandler.ParsedRow;

public class ImportEntityMapping {
    private final MainEntityType type;
    /** Column to {entry or null, field, sub-field or null}; null for a key the entity does not have. */
    private final Map<Integer, String[]> columns = new TreeMap<>();
    private final Map<Integer, String> keys;

    private ImportEntityMapping(MainEntityType type, Map<Integer, String> keys) {
        this.type = type;
        this.keys = keys;
        keys.forEach((col, key) -> {
            if (keys.entrySet().stream().noneMatch(k -> k.getKey() < col && k.getValue().equals(key))) {
                columns.put(col, resolve(key));
            }
        });
    }

    public static ImportEntityMapping create(MainEntityType type, Map<Integer, String> keyRow,
            Map<Integer, String> nameRow, Map<String, Object> option) {
        return new ImportEntityMapping(type, new TreeMap<>(keyRow));
    }

    public static ImportEntityMapping create(MainEntityType type, Map<Integer, String> keyRow) {
        Map<Integer, String> keys = new TreeMap<>();
        keyRow.forEach((col, key) -> keys.put(col, key.contains(" # ") ? key.split(" # ", -1)[1].trim() : key));
        return new ImportEntityMapping(type, keys);
    }

    private String[] resolve(String key) {
        String[] parts = key.split("\\.", 2);
        String sub = parts.length > 1 ? parts[1] : null;
        if (type.getProperty(parts[0]) != null && !(type.getProperty(parts[0]) instanceof EntryProp)) {
            return new String[] {null, parts[0], sub};
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                if ((p.getName() + "_id").equals(key)) {
                    return new String[] {p.getName(), "id", null};
                }
                if (((EntryProp) p).getItemType().getProperty(parts[0]) != null) {
                    return new String[] {p.getName(), parts[0], sub};
                }
            }
        }
        return null;
    }

    /** Whether the row goes on the record of the row before: it has no value in a column of the record's own fields. */
    public boolean isSameOne(ParsedRow prev, Map<Integer, String> row) {
        return prev != null && isEntityEmpty(row);
    }

    /** Whether the row has no value in a column of the record's own fields. */
    public boolean isEntityEmpty(Map<Integer, String> row) {
        for (Map.Entry<Integer, String[]> c : columns.entrySet()) {
            if (c.getValue() != null && c.getValue()[0] == null && row.get(c.getKey()) != null) {
                return false;
            }
        }
        return true;
    }

    /** Puts the row's values into the record's data: its own fields, and a new row of each entry it has values for. */
    public List<String> push(ParsedRow prev, ParsedRow row, JSONObject target) {
        List<String> errors = new ArrayList<>();
        target.putIfAbsent("rowNum", row.getRowNum());
        Map<String, JSONObject> entryRows = new TreeMap<>();
        for (Map.Entry<Integer, String[]> c : columns.entrySet()) {
            String[] to = c.getValue();
            String value = row.get(c.getKey());
            if (to != null && to[0] != null) {
                target.computeIfAbsent(to[0], k -> new JSONArray());
            }
            if (value == null) {
                continue;
            }
            if (to == null) {
                errors.add(String.format("字段%s不存在", keys.get(c.getKey())));
                continue;
            }
            JSONObject obj = to[0] == null ? target : entryRows.computeIfAbsent(to[0], k -> new JSONObject());
            if (to[2] == null) {
                obj.put(to[1], value);
            } else {
                ((JSONObject) obj.computeIfAbsent(to[1], k -> new JSONObject())).put(to[2], value);
            }
        }
        entryRows.forEach((entry, r) -> {
            r.put("rowNum", row.getRowNum());
            target.getJSONArray(entry).add(r);
        });
        return errors;
    }
}
