/* Stand-in for the host platform (not the platform itself): reads and writes objects of the entity
 * types, and turns select strings, QFilters and order strings into SQL with parameters. A path walks
 * through references (a left join of the referenced table) and entries (a left join of the entry table);
 * a field of an entry may be named without its entry. */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;

/**
 * Reads build a Query, where t0 is the main table and each new path through a reference or an
 * entry adds one LEFT JOIN, aliased t1, t2 and so on. select resolves each selected field to a
 * column, reads the columns as c0, c1 and on, and copies each resolved property under its selected
 * name into a new row type. pks drops repeated ids, which entry joins can give, before cutting the
 * list to top. load fetches rows by fid and their entry rows by owner, ordered by fid and fseq.
 * save writes a record and then deletes and rewrites its entry rows. delete removes entry rows,
 * nested ones before their owners, and then the records.
 */
public final class Orm {
    private Orm() {
    }

    /** One SQL statement being built: the joins made for the paths met so far, and the parameters. */
    public static final class Query {
        final MainEntityType main;
        final Map<String, String> aliases = new HashMap<>();
        final Map<String, DynamicObjectType> types = new HashMap<>();
        final StringBuilder from = new StringBuilder();
        public final List<Object> params = new ArrayList<>();

        Query(MainEntityType main) {
            this.main = main;
            aliases.put("", "t0");
            types.put("", main);
            from.append(main.getAlias()).append(" t0");
        }

        private String join(String path, DynamicObjectType type, String on) {
            String a = aliases.get(path);
            if (a == null) {
                a = "t" + aliases.size();
                aliases.put(path, a);
                types.put(path, type);
                from.append(" LEFT JOIN ").append(type.getAlias()).append(' ').append(a).append(" ON ")
                        .append(on.replace("@", a));
            }
            return a;
        }

        /** The SQL column of a property path, and the property it ends at. */
        public Object[] resolve(String path) {
            String[] segs = path.trim().split("\\.");
            String prefix = "";
            DynamicObjectType type = main;
            String alias = "t0";
            for (int i = 0; i < segs.length; i++) {
                String s = segs[i];
                boolean last = i == segs.length - 1;
                IDataEntityProperty p = find(type, s);
                if (p == null && s.endsWith("_id") && find(type, s.substring(0, s.length() - 3)) instanceof BasedataProp) {
                    p = find(type, s.substring(0, s.length() - 3));
                    return new Object[] {alias + "." + p.getAlias(), p};
                }
                if (p == null) {
                    for (IDataEntityProperty ep : type.getProperties()) {
                        if (ep instanceof EntryProp && find(((EntryProp) ep).getItemType(), s) != null) {
                            DynamicObjectType rows = ((EntryProp) ep).getItemType();
                            prefix = prefix + ep.getName() + ".";
                            alias = join(prefix, rows, "@.fid = " + alias + "." + type.getPrimaryKey().getAlias());
                            type = rows;
                            p = find(type, s);
                            break;
                        }
                    }
                }
                if (p == null) {
                    throw new IllegalArgumentException("实体" + main.getName() + "没有属性" + path);
                }
                if (p instanceof EntryProp) {
                    DynamicObjectType rows = ((EntryProp) p).getItemType();
                    prefix = prefix + p.getName() + ".";
                    alias = join(prefix, rows, "@.fid = " + alias + "." + type.getPrimaryKey().getAlias());
                    type = rows;
                    if (last) {
                        return new Object[] {alias + ".fentryid", type.getPrimaryKey()};
                    }
                    continue;
                }
                if (last) {
                    return new Object[] {alias + "." + p.getAlias(), p};
                }
                if (!(p instanceof BasedataProp)) {
                    throw new IllegalArgumentException("实体" + main.getName() + "没有属性" + path);
                }
                MainEntityType base = ((BasedataProp) p).getComplexType();
                if (i == segs.length - 2 && "id".equalsIgnoreCase(segs[i + 1])) {
                    return new Object[] {alias + "." + p.getAlias(), base.getPrimaryKey()};
                }
                prefix = prefix + p.getName() + ".";
                alias = join(prefix, base, "@.fid = " + alias + "." + p.getAlias());
                type = base;
            }
            throw new IllegalArgumentException(path);
        }

        public String column(String path) {
            return (String) resolve(path)[0];
        }

        public String where(QFilter[] filters) {
            StringBuilder sb = new StringBuilder();
            for (QFilter f : filters == null ? new QFilter[0] : filters) {
                if (f != null) {
                    sb.append(sb.length() == 0 ? " WHERE " : " AND ").append(f.toSql(this));
                }
            }
            return sb.toString();
        }

        public String orderBy(String orderBy) {
            if (orderBy == null || orderBy.isBlank()) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (String item : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+");
                sb.append(sb.length() == 0 ? " ORDER BY " : ", ").append(column(parts[0]));
                if (parts.length > 1) {
                    sb.append(' ').append(parts[1]);
                }
            }
            return sb.toString();
        }
    }

    private static IDataEntityProperty find(DynamicObjectType type, String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null) {
            for (IDataEntityProperty x : type.getProperties()) {
                if (x.getName().equalsIgnoreCase(name)) {
                    return x;
                }
            }
        }
        return p;
    }

    public static Query query(MainEntityType type) {
        return new Query(type);
    }

    /** Flat rows keyed by the selected names (or their aliases). */
    public static DynamicObjectCollection select(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        Query q = new Query(EntityDefs.get(entity));
        Map<String, Object[]> cols = new LinkedHashMap<>();
        for (String item : fields.split(",")) {
            if (item.isBlank()) {
                continue;
            }
            String[] parts = item.trim().split("\\s+");
            String name = parts[parts.length - 1];
            cols.put(name, q.resolve(parts[0]));
        }
        StringBuilder sql = new StringBuilder("SELECT ");
        int i = 0;
        for (Object[] c : cols.values()) {
            sql.append(i == 0 ? "" : ", ").append(c[0]).append(" c").append(i++);
        }
        String where = q.where(filters);
        String order = q.orderBy(orderBy);
        sql.append(" FROM ").append(q.from).append(where).append(order);
        if (top >= 0) {
            sql.append(" LIMIT ").append(top);
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        List<DynamicProperty> props = new ArrayList<>();
        for (Map.Entry<String, Object[]> e : cols.entrySet()) {
            DynamicProperty leaf = (DynamicProperty) e.getValue()[1];
            DynamicProperty p = leaf instanceof BasedataProp
                    ? (DynamicProperty) ((BasedataProp) leaf).getComplexType().getPrimaryKey()
                    : leaf instanceof MuliLangTextProp ? new TextProp() : leaf;
            DynamicProperty named = copy(p, e.getKey());
            rowType.addProperty(named);
            props.add(named);
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Map<String, Object> r : Db.query(sql.toString(), q.params.toArray())) {
            DynamicObject row = new DynamicObject(rowType);
            for (int j = 0; j < props.size(); j++) {
                Object v = r.get("c" + j);
                row.set(props.get(j), v == null && props.get(j) instanceof LongProp ? null : v);
            }
            row.getDataEntityState().setFromDatabase(true);
            result.add(row);
        }
        return result;
    }

    private static DynamicProperty copy(DynamicProperty p, String name) {
        try {
            DynamicProperty c = p.getClass().getDeclaredConstructor().newInstance();
            c.setName(name);
            c.setAlias(p.getAlias());
            if (p instanceof BasedataProp) {
                ((BasedataProp) c).setBaseEntityId(((BasedataProp) p).getBaseEntityId());
            }
            return c;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The ids of the objects that match, distinct, in the given order. */
    public static List<Object> pks(MainEntityType type, QFilter[] filters, String orderBy, int top) {
        Query q = new Query(type);
        String where = q.where(filters);
        String order = q.orderBy(orderBy);
        String sql = "SELECT t0.fid" + (order.isEmpty() ? "" : ", " + order.substring(10).replaceAll("(?i) (asc|desc)", ""))
                + " FROM " + q.from + where + order;
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> r : Db.query(sql, q.params.toArray())) {
            Object id = type.getPrimaryKey().convert(r.get("fid"));
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return top >= 0 && ids.size() > top ? new ArrayList<>(ids.subList(0, top)) : ids;
    }

    public static DynamicObject loadRef(MainEntityType type, Object id) {
        DynamicObject[] objs = load(type, new Object[] {id});
        return objs.length == 0 ? null : objs[0];
    }

    /** Whole objects with their entries, in the order of the ids; ids not found are left out. */
    public static DynamicObject[] load(MainEntityType type, Object[] ids) {
        if (ids == null || ids.length == 0) {
            return new DynamicObject[0];
        }
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        for (DynamicObject o : read(type, "fid", Arrays.asList(ids), null)) {
            byId.put(o.getPkValue(), o);
        }
        List<DynamicObject> result = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject o = byId.get(type.getPrimaryKey().convert(id));
            if (o != null && !result.contains(o)) {
                result.add(o);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    private static List<DynamicObject> read(DynamicObjectType type, String keyColumn, Collection<?> keys, String order) {
        List<DynamicObject> result = new ArrayList<>();
        if (keys.isEmpty()) {
            return result;
        }
        String in = String.join(",", Collections.nCopies(keys.size(), "?"));
        List<Map<String, Object>> rows = Db.query("SELECT * FROM " + type.getAlias() + " WHERE " + keyColumn + " IN (" + in
                + ")" + (order == null ? "" : " ORDER BY " + order), keys.stream().map(Db::param).toArray());
        Map<Object, DynamicObject> byPk = new LinkedHashMap<>();
        for (Map<String, Object> r : rows) {
            DynamicObject o = new DynamicObject(type);
            for (IDataEntityProperty p : type.getProperties()) {
                if (!(p instanceof EntryProp) && r.containsKey(p.getAlias())) {
                    o.set(p, r.get(p.getAlias()));
                }
            }
            if (order != null) {
                o.setParent(r.get("fid"));
            }
            byPk.put(o.getPkValue(), o);
            result.add(o);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType rowType = ((EntryProp) p).getItemType();
                for (DynamicObject row : read(rowType, "fid", byPk.keySet(), "fid, fseq")) {
                    DynamicObject owner = byPk.get(type.getPrimaryKey().convert(row.getParent()));
                    owner.getDynamicObjectCollection(p.getName()).add(row);
                }
            }
        }
        for (DynamicObject o : result) {
            o.getDataEntityState().setFromDatabase(true);
        }
        return result;
    }

    /** Inserts new objects (a new id where it is 0, and a master id of its own where it has none) and updates
     * stored ones; entries are written anew. */
    public static void save(DynamicObject[] objs) {
        for (DynamicObject o : objs) {
            DynamicObjectType type = o.getDynamicObjectType();
            Object pk = o.getPkValue();
            if (pk == null || pk instanceof Number && ((Number) pk).longValue() == 0) {
                o.set("id", Db.genId());
            }
            if (type.getProperty("masterid") != null && o.getLong("masterid") == 0) {
                o.set("masterid", o.getPkValue());
            }
            write(type, o, "fid", null);
            o.getDataEntityState().setFromDatabase(true);
        }
    }

    private static void write(DynamicObjectType type, DynamicObject o, String pkColumn, Object ownerId) {
        Object pk = o.getPkValue();
        boolean exists = !Db.query("SELECT 1 FROM " + type.getAlias() + " WHERE " + pkColumn + " = ?", new Object[] {pk}).isEmpty();
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp || p.getAlias().equals(pkColumn)) {
                continue;
            }
            Object v = p instanceof BasedataProp ? o.get(p.getName() + "_id") : o.get(p);
            if (v instanceof ILocaleString) {
                v = ((ILocaleString) v).getLocaleValue();
            }
            cols.add(p.getAlias());
            vals.add(v);
        }
        if (ownerId != null) {
            cols.add("fid");
            vals.add(ownerId);
        }
        if (exists) {
            StringBuilder sql = new StringBuilder("UPDATE " + type.getAlias() + " SET ");
            for (int i = 0; i < cols.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(cols.get(i)).append(" = ?");
            }
            vals.add(pk);
            Db.execute(sql.append(" WHERE ").append(pkColumn).append(" = ?").toString(), vals.toArray());
        } else {
            cols.add(pkColumn);
            vals.add(pk);
            Db.execute("INSERT INTO " + type.getAlias() + " (" + String.join(", ", cols) + ") VALUES ("
                    + String.join(", ", Collections.nCopies(cols.size(), "?")) + ")", vals.toArray());
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType rowType = ((EntryProp) p).getItemType();
                deleteRows(rowType, List.of(pk));
                int seq = 0;
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    seq++;
                    if (row.getLong("id") == 0) {
                        row.set("id", Db.genId());
                    }
                    if (row.getInt("seq") == 0) {
                        row.set("seq", seq);
                    }
                    write(rowType, row, "fentryid", pk);
                }
            }
        }
    }

    private static void deleteRows(DynamicObjectType type, Collection<Object> ownerIds) {
        if (ownerIds.isEmpty()) {
            return;
        }
        String in = String.join(",", Collections.nCopies(ownerIds.size(), "?"));
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                List<Object> rowIds = new ArrayList<>();
                for (Map<String, Object> r : Db.query("SELECT fentryid FROM " + type.getAlias() + " WHERE fid IN (" + in + ")",
                        ownerIds.toArray())) {
                    rowIds.add(r.get("fentryid"));
                }
                deleteRows(((EntryProp) p).getItemType(), rowIds);
            }
        }
        Db.execute("DELETE FROM " + type.getAlias() + " WHERE fid IN (" + in + ")", ownerIds.toArray());
    }

    /** Deletes the objects and their entries; returns how many objects were deleted. */
    public static int delete(DynamicObjectType type, Object[] ids) {
        if (ids == null || ids.length == 0) {
            return 0;
        }
        List<Object> keys = new ArrayList<>();
        for (Object id : ids) {
            keys.add(type.getPrimaryKey().convert(id));
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                deleteRows(((EntryProp) p).getItemType(), keys);
            }
        }
        String in = String.join(",", Collections.nCopies(keys.size(), "?"));
        return Db.execute("DELETE FROM " + type.getAlias() + " WHERE fid IN (" + in + ")", keys.toArray());
    }
}
