/* Stand-in for the host platform (not the platform itself): whole objects with their entries. The "cache" forms read the database too. */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityDefs;
import kd.bos.stub.Orm;

public class BusinessDataServiceHelper {
    private static MainEntityType type(DynamicObjectType t) {
        return t instanceof MainEntityType ? (MainEntityType) t : EntityDefs.get(t.getName());
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityDefs.get(entity));
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Orm.load(type(type), pks);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, fields, filters, null);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        return load(entity, fields, filters, orderBy, -1);
    }

    /**
     * The fields argument is ignored here, so whole objects always come back, whereas the
     * platform's load fills only the properties listed in fields.
     */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        MainEntityType t = EntityDefs.get(entity);
        return Orm.load(t, Orm.pks(t, filters, orderBy, top).toArray());
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingle(pk, EntityDefs.get(entity));
    }

    /**
     * The fields argument is ignored here too and the whole object is loaded, unlike the platform,
     * which loads only the listed properties.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return loadSingle(pk, EntityDefs.get(entity));
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        DynamicObject[] objs = Orm.load(type(type), new Object[] {pk});
        if (objs.length == 0) {
            throw new IllegalStateException("数据不存在：" + type.getName() + " " + pk);
        }
        return objs[0];
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] objs = load(entity, fields, filters, null, 1);
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        DynamicObject[] objs = Orm.load(EntityDefs.get(entity), new Object[] {pk});
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) {
        return loadSingleFromCache(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        DynamicObject[] objs = Orm.load(type(type), new Object[] {pk});
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, "", filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, fields, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return byPk(Orm.load(type(type), pks));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return byPk(Orm.load(EntityDefs.get(entity), pks));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return byPk(load(entity, "", filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        return byPk(load(entity, fields, filters));
    }

    private static Map<Object, DynamicObject> byPk(DynamicObject[] objs) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : objs) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

}
