/* Stand-in for the host platform (not the platform itself): the start. It does the host's part and
 * no more:
 *   op <entity> <operation> <records.json | id ...> [-o key=value ...]
 *        runs an operation on the records of a JSON file (an object or an array; a record with the
 *        id of a stored object changes that object) or on stored ids, and prints the OperationResult.
 *        A reference is given by its id or as {"number": "..."}; an entry as an array of rows.
 *   import <entity> <file.xlsx> [new | override | overridenew]
 *        imports an Excel file through the entity's import plug-in (its definition's "import", else the
 *        host's own import) and prints each record's result by its first row (counted from 0, the title
 *        row being 0).
 *   sql <statement>   runs SQL on the database and prints the rows.
 *   message <consumer class> <payload.json>
 *        delivers the file's text as one message (its id the file name) to a message consumer and
 *        prints the ack.
 *   task <task class> [key=value ...]   runs a schedule task with those parameters.
 *   call <class> <static method> [arg ...]
 *        calls a public static method of the project (a utility no operation runs) with the arguments
 *        as its parameters (a number for long/Long, a list comma-separated) and prints what it returns. */
package kd.bos.stub;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class Runner {
    private Runner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length >= 4 && "op".equals(args[0])) {
            OperateOption option = OperateOption.create();
            List<String> targets = new ArrayList<>();
            for (int i = 3; i < args.length; i++) {
                if ("-o".equals(args[i]) && i + 1 < args.length) {
                    String[] kv = args[++i].split("=", 2);
                    option.setVariableValue(kv[0], kv.length > 1 ? kv[1] : "");
                } else {
                    targets.add(args[i]);
                }
            }
            System.out.print(op(args[1], args[2], targets, option));
        } else if (args.length >= 3 && "import".equals(args[0])) {
            ImportLogger log = importFile(args[1], args[2], args.length > 3 ? args[3] : null);
            StringBuilder sb = new StringBuilder("records: ").append(log.getTotal()).append(", failed: ").append(log.getFailed());
            TreeSet<Integer> rows = new TreeSet<>(log.getLogs().keySet());
            rows.addAll(log.getSaved().keySet());
            for (Integer row : rows) {
                sb.append("\nrow ").append(row).append(':');
                if (log.getSaved().containsKey(row)) {
                    sb.append(" saved ").append(log.getSaved().get(row));
                }
                log.getLogs().getOrDefault(row, List.of()).forEach(m -> sb.append(' ').append(m));
            }
            System.out.println(sb);
        } else if (args.length >= 2 && "sql".equals(args[0])) {
            String sql = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            if (sql.trim().toLowerCase().startsWith("select")) {
                for (Map<String, Object> row : Db.query(sql, new Object[0])) {
                    System.out.println(row);
                }
            } else {
                System.out.println(Db.execute(sql, new Object[0]) + " rows");
            }
        } else if (args.length >= 3 && "message".equals(args[0])) {
            String payload = new String(Files.readAllBytes(Path.of(args[2])), StandardCharsets.UTF_8);
            ((MessageConsumer) Services.newInstance(args[1])).onMessage(payload, Path.of(args[2]).getFileName().toString(),
                    false, id -> System.out.println("ack: " + id));
        } else if (args.length >= 2 && "task".equals(args[0])) {
            Map<String, Object> params = new HashMap<>();
            for (int i = 2; i < args.length; i++) {
                String[] kv = args[i].split("=", 2);
                params.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            ((AbstractTask) Services.newInstance(args[1])).execute(RequestContext.get(), params);
            System.out.println("done: " + args[1]);
        } else if (args.length >= 3 && "call".equals(args[0])) {
            System.out.println("returned: " + call(args[1], args[2], Arrays.copyOfRange(args, 3, args.length)));
        } else {
            System.out.println("usage: op <entity> <operation> <records.json | id ...> [-o key=value ...]\n"
                    + "       import <entity> <file.xlsx> [new | override | overridenew]\n"
                    + "       sql <statement>\n       message <consumer class> <payload.json>\n"
                    + "       task <task class> [key=value ...]\n       call <class> <static method> [arg ...]");
            System.exit(2);
        }
        System.exit(0);
    }

    static OperationResult op(String entity, String opKey, List<String> targets, OperateOption option) throws Exception {
        MainEntityType type = EntityDefs.get(entity);
        if (targets.size() == 1 && targets.get(0).endsWith(".json")) {
            Object json = JSON.parse(new String(Files.readAllBytes(Path.of(targets.get(0))), StandardCharsets.UTF_8));
            JSONArray recs = json instanceof JSONArray ? (JSONArray) json : new JSONArray(List.of(json));
            List<DynamicObject> objs = new ArrayList<>();
            for (Object rec : recs) {
                objs.add(toObject(type, (JSONObject) rec));
            }
            return OperationServiceHelper.executeOperate(opKey, entity, objs.toArray(new DynamicObject[0]), option);
        }
        return OperationServiceHelper.executeOperate(opKey, entity, targets.toArray(), option);
    }

    static Object call(String cls, String name, String[] args) throws Exception {
        for (Method m : Class.forName(cls).getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length && Modifier.isStatic(m.getModifiers())) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    Class<?> t = m.getParameterTypes()[i];
                    values[i] = t == List.class ? Arrays.asList(args[i].split(",")) : t == String.class ? args[i] : Long.valueOf(args[i]);
                }
                return m.invoke(null, values);
            }
        }
        throw new IllegalArgumentException(cls + "没有" + args.length + "个参数的静态方法" + name);
    }

    /** Imports the file as the host does and gives the file's log. */
    public static ImportLogger importFile(String entity, String file, String importType) {
        String cls = EntityDefs.get(entity).getImportPlugin();
        BatchImportPlugin plugin = cls == null ? new BatchImportPlugin() : (BatchImportPlugin) Services.newInstance(cls);
        Map<String, Object> option = new HashMap<>();
        option.put("importtype", importType);
        ImportContext ctx = new ImportContext(entity, List.of(file), option);
        plugin.importData(ctx);
        return ctx.getLogger(file);
    }

    /** A stored object with the record's fields set, or a new one. */
    public static DynamicObject toObject(MainEntityType type, JSONObject rec) {
        DynamicObject obj = null;
        if (rec.get("id") != null) {
            DynamicObject[] stored = Orm.load(type, new Object[] {rec.get("id")});
            obj = stored.length > 0 ? stored[0] : null;
        }
        if (obj == null) {
            obj = new DynamicObject(type);
        }
        fill(obj, rec);
        return obj;
    }

    private static void fill(DynamicObject obj, JSONObject rec) {
        DynamicObjectType type = obj.getDynamicObjectType();
        for (Map.Entry<String, Object> e : rec.entrySet()) {
            IDataEntityProperty p = type.getProperty(e.getKey());
            Object v = e.getValue();
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                rows.clear();
                for (Object r : (JSONArray) v) {
                    DynamicObject row = rows.addNew();
                    row.set("seq", rows.size());
                    fill(row, (JSONObject) r);
                }
            } else if (p instanceof BasedataProp && v instanceof JSONObject) {
                String base = ((BasedataProp) p).getBaseEntityId();
                String number = ((JSONObject) v).getString("number");
                List<Object> ids = Orm.pks(EntityDefs.get(base), new QFilter("number", "=", number).toArray(), null, 1);
                if (ids.isEmpty()) {
                    throw new IllegalArgumentException(base + "没有编码为" + number + "的数据");
                }
                obj.set(p, ids.get(0));
            } else {
                obj.set(e.getKey(), v);
            }
        }
    }
}
