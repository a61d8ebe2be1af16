/* Stand-in for the host platform (not the platform itself): a long field. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class LongProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicProperty {
    @Override
    public Object convert(Object value) {
        if (value == null || "".equals(value)) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return Long.valueOf(value.toString().trim());
    }
}
