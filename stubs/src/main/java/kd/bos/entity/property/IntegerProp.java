/* Stand-in for the host platform (not the platform itself): an integer field. */
package kd.bos.entity.property;


public class IntegerProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicProperty {
    @Override
    public Object convert(Object value) {
        if (value == null || "".equals(value)) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return Integer.valueOf(value.toString().trim());
    }
}
