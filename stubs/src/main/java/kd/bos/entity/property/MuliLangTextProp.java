/* Stand-in for the host platform (not the platform itself): a multi-language text field. */
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class MuliLangTextProp extends TextProp {
    @Override
    public Object convert(Object value) {
        if (value instanceof LocaleString) {
            return value;
        }
        OrmLocaleValue v = new OrmLocaleValue();
        if (value instanceof Map) {
            ((Map<?, ?>) value).forEach((k, x) -> v.put(String.valueOf(k), x == null ? null : x.toString()));
        } else if (value != null) {
            v.setLocaleValue(value.toString());
        }
        return v;
    }
}
