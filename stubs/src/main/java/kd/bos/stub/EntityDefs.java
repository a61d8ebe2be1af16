/* Stand-in for the host platform (not the platform itself): reads the entity definitions
 * (resources entity/<name>.json) into types.
 * A definition: {"table": "t_x", "pk": "text" (else long), "fields": {name: type or {"type", "column",
 * "length", "default", "required": true}}, "entries": {name: {"table", "fields", "entries"}}, "operations": {key: {"type",
 * "plugins": [...], "validators": [...], "service": class}}, "import": the import plug-in class, "cloud": business cloud of the entity's app
 * (default FI; the app is the name's prefix, see MetaTables)}. A type is text, mltext, long, int, decimal,
 * boolean, date, the name of the referenced entity, a field type registered as a service "field.<type>"
 * (a reference property class, e.g. AccountField), or mulbasedata (with "base": the referenced entity and
 * "orgprop"; the ids comma-joined in one column). Columns are "f" + name ("f" + name + "id" for a
 * reference); an entry table has fentryid (row id), fid (owner id) and fseq. */
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;

public final class EntityDefs {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityDefs() {
    }

    public static MainEntityType get(String name) {
        MainEntityType t = TYPES.get(name);
        if (t == null) {
            t = read(name);
            TYPES.put(name, t);
        }
        return t;
    }

    /** The names of all defined entities. */
    public static List<String> names() {
        return resources("entity", ".json");
    }

    /** The names (less the ending) of the resources in a folder, from every classpath root. */
    static List<String> resources(String dir, String ending) {
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> dirs = EntityDefs.class.getClassLoader().getResources(dir);
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                if ("jar".equals(url.getProtocol())) {
                    Enumeration<JarEntry> en = ((JarURLConnection) url.openConnection()).getJarFile().entries();
                    while (en.hasMoreElements()) {
                        String n = en.nextElement().getName();
                        if (n.startsWith(dir + "/") && n.endsWith(ending)) {
                            names.add(n.substring(dir.length() + 1, n.length() - ending.length()));
                        }
                    }
                } else {
                    try (Stream<Path> files = Files.list(Path.of(url.toURI()))) {
                        files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(ending))
                                .forEach(n -> names.add(n.substring(0, n.length() - ending.length())));
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return new ArrayList<>(names);
    }

    /** The text of an entity's definition. */
    static String text(String name) {
        try (InputStream in = EntityDefs.class.getClassLoader().getResourceAsStream("entity/" + name + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("没有实体" + name + "的定义");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static MainEntityType read(String name) {
        JSONObject def = JSON.parseObject(text(name));
        MainEntityType type = new MainEntityType(name);
        type.setAlias(def.getString("table"));
        type.addProperty(prop("id", "text".equals(def.getString("pk")) ? "text" : "long", "fid"));
        fill(type, def);
        JSONObject ops = def.getJSONObject("operations");
        if (ops != null) {
            type.setOperations(ops);
        }
        type.setImportPlugin(def.getString("import"));
        return type;
    }

    private static void fill(DynamicObjectType type, JSONObject def) {
        JSONObject fields = def.getJSONObject("fields");
        if (fields != null) {
            for (String key : fields.keySet()) {
                Object f = fields.get(key);
                JSONObject fo = f instanceof JSONObject ? (JSONObject) f : new JSONObject();
                String kind = f instanceof JSONObject ? fo.getString("type") : (String) f;
                DynamicProperty p = prop(key, kind, fo.getString("column"));
                if (fo.containsKey("length")) {
                    ((TextProp) p).setMaxLenth(fo.getIntValue("length"));
                }
                if (fo.containsKey("default")) {
                    p.setDefValue(fo.get("default"));
                }
                p.setMustInput(fo.getBooleanValue("required"));
                if (p instanceof MulBasedataProp) {
                    ((MulBasedataProp) p).setBaseEntityId(fo.getString("base"));
                    ((MulBasedataProp) p).setOrgProp(fo.getString("orgprop"));
                }
                type.addProperty(p);
            }
        }
        JSONObject entries = def.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                JSONObject edef = entries.getJSONObject(key);
                DynamicObjectType rowType = new DynamicObjectType(key);
                rowType.setAlias(edef.getString("table"));
                rowType.addProperty(prop("id", "long", "fentryid"));
                rowType.addProperty(prop("seq", "int", "fseq"));
                fill(rowType, edef);
                EntryProp ep = new EntryProp();
                ep.setName(key);
                ep._collectionItemPropertyType = rowType;
                type.addProperty(ep);
            }
        }
    }

    private static DynamicProperty prop(String name, String kind, String column) {
        DynamicProperty p;
        switch (kind) {
            case "text": p = new TextProp(); break;
            case "mltext": p = new MuliLangTextProp(); break;
            case "long": p = new LongProp(); break;
            case "int": p = new IntegerProp(); break;
            case "decimal": p = new DecimalProp(); break;
            case "boolean": p = new BooleanProp(); break;
            case "date": p = new DateTimeProp(); break;
            case "mulbasedata": p = new MulBasedataProp(); break;
            default:
                if (kind.endsWith("Field")) {
                    p = (BasedataProp) Services.create("field." + kind);
                } else {
                    BasedataProp b = new BasedataProp();
                    b.setBaseEntityId(kind);
                    p = b;
                }
        }
        p.setName(name);
        p.setAlias(column != null ? column : p instanceof BasedataProp ? "f" + name + "id" : "f" + name);
        return p;
    }
}
