/* Stand-in for the host platform (not the platform itself): a boolean field, kept as 0/1 in its column. */
package kd.bos.entity.property;


public class BooleanProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicProperty {
    @Override
    public Object convert(Object value) {
        if (value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String s = value == null ? "" : value.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }
}
