/* Stand-in for the host platform (not the platform itself): an object of a dynamic type, values by property name.
 * A reference (basedata) holds the referenced object, loaded when first read, and "<key>_id" its id;
 * a dotted path walks through references. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.stub.Orm;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, Object> refIds = new HashMap<>();
    private final DataEntityState state = new DataEntityState();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (dp instanceof EntryProp) {
                values.put(dp.getName(), new DynamicObjectCollection(((EntryProp) dp).getItemType(), this));
            } else if (!(dp instanceof BasedataProp)) {
                Object def = dp.getDefValue();
                values.put(dp.getName(), def != null ? dp.convert(def)
                        : dp instanceof TextProp && !(dp instanceof MuliLangTextProp) ? "" : dp.convert(null));
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return type.getPrimaryKey() == null ? null : get("id");
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object get(IDataEntityProperty prop) {
        String name = prop.getName();
        if (prop instanceof BasedataProp) {
            Object obj = values.get(name);
            Object id = refIds.get(name);
            if (obj == null && !isEmptyId(id)) {
                obj = Orm.loadRef(((BasedataProp) prop).getComplexType(), id);
                values.put(name, obj);
            }
            return obj;
        }
        return values.get(name);
    }

    public Object get(String name) {
        IDataEntityProperty prop = type.getProperty(name);
        if (prop != null) {
            return get(prop);
        }
        if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            return refId(name.substring(0, name.length() - 3));
        }
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperty(name.substring(0, dot)) != null) {
            String head = name.substring(0, dot);
            String tail = name.substring(dot + 1);
            IDataEntityProperty p = type.getProperty(head);
            if (p instanceof BasedataProp && "id".equals(tail)) {
                return refId(head);
            }
            Object v = get(p);
            return v instanceof DynamicObject ? ((DynamicObject) v).get(tail) : null;
        }
        throw new IllegalArgumentException("实体" + type.getName() + "没有属性" + name);
    }

    private Object refId(String name) {
        Object id = refIds.get(name);
        if (id == null) {
            return ((BasedataProp) type.getProperty(name)).convert(null);
        }
        return id;
    }

    private static boolean isEmptyId(Object id) {
        return id == null || id instanceof Number && ((Number) id).longValue() == 0 || "".equals(id);
    }

    public void set(IDataEntityProperty prop, Object value) {
        String name = prop.getName();
        Object old;
        Object now;
        if (prop instanceof BasedataProp) {
            old = refIds.get(name);
            if (value instanceof DynamicObject) {
                values.put(name, value);
                now = ((DynamicObject) value).getPkValue();
            } else {
                values.remove(name);
                now = value == null ? null : ((BasedataProp) prop).convert(value);
                if (isEmptyId(now)) {
                    now = null;
                }
            }
            refIds.put(name, now);
        } else if (prop instanceof EntryProp) {
            old = null;
            now = value;
            DynamicObjectCollection rows = (DynamicObjectCollection) values.get(name);
            if (value != rows) {
                rows.clear();
                if (value != null) {
                    rows.addAll((DynamicObjectCollection) value);
                }
            }
        } else {
            old = values.get(name);
            now = ((DynamicProperty) prop).convert(value);
            values.put(name, now);
        }
        if (!Objects.equals(old, now) && !(prop instanceof EntryProp)) {
            state.markChanged(prop);
        }
    }

    public void set(String name, Object value) {
        IDataEntityProperty prop = type.getProperty(name);
        if (prop == null && name.endsWith("_id")
                && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            prop = type.getProperty(name.substring(0, name.length() - 3));
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
        }
        if (prop == null) {
            throw new IllegalArgumentException("实体" + type.getName() + "没有属性" + name);
        }
        set(prop, value);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || "".equals(v)) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        return Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v == null ? "" : v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        return (ILocaleString) get(name);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type.getName()).append('{');
        for (IDataEntityProperty p : type.getProperties()) {
            String n = p.getName();
            Object v = p instanceof BasedataProp ? refIds.get(n) : values.get(n);
            if (v != null && !(v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).isEmpty())) {
                sb.append(n).append('=').append(v).append(", ");
            }
        }
        return sb.append('}').toString();
    }
}
