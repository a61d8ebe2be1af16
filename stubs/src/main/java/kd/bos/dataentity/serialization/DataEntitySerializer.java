/* Stand-in for the host platform (not the platform itself): an object's values as JSON (references by id,
 * entries as arrays of rows). */
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class DataEntitySerializer {
    public static String serializerToString(DynamicObject obj) {
        return JSON.toJSONString(values(obj));
    }

    private static Map<String, Object> values(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    rows.add(values(row));
                }
                map.put(p.getName(), rows);
            } else {
                map.put(p.getName(), obj.get(p instanceof BasedataProp ? p.getName() + "_id" : p.getName()));
            }
        }
        return map;
    }
}
