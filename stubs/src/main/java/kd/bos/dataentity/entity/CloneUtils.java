/* Stand-in for the host platform (not the platform itself): a deep copy of an object with its entry rows; the
 * copy is new (not from the database), and with clearPrimaryKeyValue its own and its rows' ids are 0. */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject source) {
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        for (IDataEntityProperty p : source.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(p.getName());
                for (DynamicObject row : source.getDynamicObjectCollection(p.getName())) {
                    rows.add((DynamicObject) clone(row));
                }
            } else if (!(clearPrimaryKeyValue && p == source.getDynamicObjectType().getPrimaryKey())) {
                Object v = source.get(p);
                copy.set(p, v instanceof Map ? new LinkedHashMap<>((Map<?, ?>) v) : v);
            }
        }
        return copy;
    }
}
