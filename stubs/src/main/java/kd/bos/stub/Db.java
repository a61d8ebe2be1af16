/* Stand-in for the host platform (not the platform itself): the one H2 database behind every DBRoute.
 * Its URL is the system property fi.db.url (default: a file database in ./data of the working folder).
 * On first use the tables are made from the entity definitions and the resources sql/*.sql, and the host's
 * metadata tables are filled (MetaTables).
 * One connection per thread; TX handles nest as savepoints, the outermost commits. */
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;

/**
 * conn() opens the calling thread's connection on demand with autocommit off, and runs init at
 * most once across threads: the volatile ready flag is checked before the call and again inside
 * the synchronized init, and reset clears it after dropping all objects so that init rebuilds the
 * schema. Each statement helper ends with committed(), which commits only while the thread's
 * savepoint stack is empty. Work between begin and a matching end therefore stays uncommitted
 * until the outermost end, and end(true) rolls back only to its own savepoint.
 */
public final class Db {
    private static volatile boolean ready;
    private static final ThreadLocal<Connection> CONN = new ThreadLocal<>();
    private static final ThreadLocal<Deque<Savepoint>> TX = ThreadLocal.withInitial(ArrayDeque::new);

    private Db() {
    }

    static String url() {
        return System.getProperty("fi.db.url", "jdbc:h2:./data/fi");
    }

    public static Connection conn() {
        Connection c = CONN.get();
        try {
            if (c == null || c.isClosed()) {
                c = DriverManager.getConnection(url(), "sa", "");
                c.setAutoCommit(false);
                CONN.set(c);
                if (!ready) {
                    init(c);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return c;
    }

    private static synchronized void init(Connection c) throws SQLException {
        if (ready) {
            return;
        }
        try (Statement st = c.createStatement()) {
            st.execute("CREATE SEQUENCE IF NOT EXISTS seq_fid START WITH 100000");
            for (String name : EntityDefs.names()) {
                MainEntityType t = EntityDefs.get(name);
                if (t.getAlias() != null) {
                    createTable(st, t, "fid", pkColumnType(t));
                }
            }
            for (String file : EntityDefs.resources("sql", ".sql")) {
                try (InputStream in = Db.class.getClassLoader().getResourceAsStream("sql/" + file + ".sql")) {
                    for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                        if (!sql.isBlank()) {
                            st.execute(sql);
                        }
                    }
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        c.commit();
        ready = true;
        MetaTables.fill();
    }

    private static void createTable(Statement st, DynamicObjectType t, String pk, String pkType) throws SQLException {
        st.execute("CREATE TABLE IF NOT EXISTS " + t.getAlias() + " (" + pk + " " + pkType + " PRIMARY KEY)");
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType rows = ((EntryProp) p).getItemType();
                createTable(st, rows, "fentryid", "BIGINT");
                st.execute("ALTER TABLE " + rows.getAlias() + " ADD COLUMN IF NOT EXISTS fid " + pkType);
            } else if (!p.getAlias().equals(pk)) {
                st.execute("ALTER TABLE " + t.getAlias() + " ADD COLUMN IF NOT EXISTS " + p.getAlias() + " " + columnType(p));
            }
        }
    }

    private static String pkColumnType(DynamicObjectType t) {
        return t.getPrimaryKey() instanceof LongProp ? "BIGINT" : "VARCHAR(100)";
    }

    private static String columnType(IDataEntityProperty p) {
        if (p instanceof BasedataProp) {
            return pkColumnType(((BasedataProp) p).getComplexType())
                    + (((BasedataProp) p).getComplexType().getPrimaryKey() instanceof LongProp ? " DEFAULT 0" : "");
        }
        if (p instanceof LongProp) {
            return "BIGINT DEFAULT 0";
        }
        if (p instanceof IntegerProp) {
            return "INT DEFAULT 0";
        }
        if (p instanceof DecimalProp) {
            return "DECIMAL(30,10) DEFAULT 0";
        }
        if (p instanceof BooleanProp) {
            return "CHAR(1) DEFAULT '0'";
        }
        if (p instanceof DateTimeProp) {
            return "TIMESTAMP";
        }
        return "VARCHAR";
    }

    /** Drops every table and makes them anew (a fresh database for each test). */
    public static synchronized void reset() {
        try (Statement st = conn().createStatement()) {
            st.execute("DROP ALL OBJECTS");
            ready = false;
            init(conn());
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static long genId() {
        return ((Number) query("SELECT NEXT VALUE FOR seq_fid", new Object[0]).get(0).values().iterator().next())
                .longValue();
    }

    static Object param(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Date && !(v instanceof Timestamp)) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = conn().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, param(params[i]));
        }
        return ps;
    }

    /** Rows as maps keyed by column label, case-insensitive. */
    public static List<Map<String, Object>> query(String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            List<Map<String, Object>> rows = new ArrayList<>();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    Object v = rs.getObject(i);
                    if (v instanceof Timestamp) {
                        v = new Date(((Timestamp) v).getTime());
                    }
                    row.put(md.getColumnLabel(i), v);
                }
                rows.add(row);
            }
            committed();
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static <T> T query(String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            T result = handler.handle(rs);
            committed();
            return result;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static int execute(String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            int n = ps.executeUpdate();
            committed();
            return n;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static int[] executeBatch(String sql, List<Object[]> paramsList) {
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                for (int i = 0; i < params.length; i++) {
                    ps.setObject(i + 1, param(params[i]));
                }
                ps.addBatch();
            }
            int[] n = ps.executeBatch();
            committed();
            return n;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** Outside a transaction each statement commits. */
    private static void committed() throws SQLException {
        if (TX.get().isEmpty()) {
            conn().commit();
        }
    }

    public static void begin() {
        try {
            TX.get().push(conn().setSavepoint());
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void end(boolean rollback) {
        Deque<Savepoint> stack = TX.get();
        Savepoint sp = stack.pop();
        try {
            if (rollback) {
                conn().rollback(sp);
            } else {
                conn().releaseSavepoint(sp);
            }
            if (stack.isEmpty()) {
                conn().commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean inTransaction() {
        return !TX.get().isEmpty();
    }

}
