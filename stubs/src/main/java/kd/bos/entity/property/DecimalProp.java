/* Stand-in for the host platform (not the platform itself): a decimal field. */
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicProperty {
    @Override
    public Object convert(Object value) {
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return value;
        }
        return new BigDecimal(value.toString().trim());
    }
}
