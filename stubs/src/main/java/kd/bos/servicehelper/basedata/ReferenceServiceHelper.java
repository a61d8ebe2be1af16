/* Stand-in for the host platform (not the platform itself): finds which entities reference objects
 * of a basedata entity: every reference or multi-select reference field (header or entry) of every
 * defined entity whose base entity is that one, looked up in the stored rows. */
package kd.bos.servicehelper.basedata;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.stub.Db;
import kd.bos.stub.EntityDefs;

public class ReferenceServiceHelper {
    /** For each referenced pk, the entities (by key) that reference it, those in ignore left out. */
    public static Map<Object, Set<String>> getReferences(String entity, Collection<?> pks, Set<String> ignore) {
        Map<Object, Set<String>> refs = new LinkedHashMap<>();
        if (pks == null || pks.isEmpty()) {
            return refs;
        }
        DynamicObjectType target = EntityDefs.get(entity);
        for (String name : EntityDefs.names()) {
            MainEntityType type = EntityDefs.get(name);
            if (type.getAlias() != null && (ignore == null || !ignore.contains(name))) {
                collect(entity, target, name, type, pks, refs);
            }
        }
        return refs;
    }

    private static void collect(String entity, DynamicObjectType target, String referrer, DynamicObjectType type,
            Collection<?> pks, Map<Object, Set<String>> refs) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                collect(entity, target, referrer, ((EntryProp) p).getItemType(), pks, refs);
            } else if (p instanceof BasedataProp && entity.equals(((BasedataProp) p).getBaseEntityId())) {
                String sql = "SELECT DISTINCT " + p.getAlias() + " v FROM " + type.getAlias() + " WHERE " + p.getAlias()
                        + " IN (" + String.join(",", Collections.nCopies(pks.size(), "?")) + ")";
                for (Map<String, Object> row : Db.query(sql, pks.toArray())) {
                    Object pk = target.getPrimaryKey().convert(row.get("v"));
                    refs.computeIfAbsent(pk, k -> new LinkedHashSet<>()).add(referrer);
                }
            } else if (p instanceof MulBasedataProp && entity.equals(((MulBasedataProp) p).getBaseEntityId())) {
                for (Map<String, Object> row : Db.query("SELECT " + p.getAlias() + " v FROM " + type.getAlias() + " WHERE "
                        + p.getAlias() + " IS NOT NULL", null)) {
                    Set<String> ids = new HashSet<>(Arrays.asList(String.valueOf(row.get("v")).split(",")));
                    for (Object pk : pks) {
                        if (ids.contains(String.valueOf(pk))) {
                            refs.computeIfAbsent(target.getPrimaryKey().convert(pk), k -> new LinkedHashSet<>()).add(referrer);
                        }
                    }
                }
            }
        }
    }
}
