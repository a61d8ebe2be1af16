/* Stand-in for the host platform (not the platform itself): plain SQL on the stand-in database. */
package kd.bos.db;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.stub.Db;

public class DB {
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return new DataSet(Db.query(sql, new Object[0]));
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return new DataSet(Db.query(sql, params));
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sb) {
        return new DataSet(Db.query(sb.getSQL(), sb.getParams()));
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return Db.query(sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return Db.query(sql, params, handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sb, ResultSetHandler<T> handler) {
        return Db.query(sb.getSQL(), sb.getParams(), handler);
    }

    public static boolean execute(DBRoute route, String sql) {
        Db.execute(sql, new Object[0]);
        return true;
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Db.execute(sql, params);
        return true;
    }

    public static boolean execute(DBRoute route, SqlBuilder sb) {
        Db.execute(sb.getSQL(), sb.getParams());
        return true;
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return Db.execute(sql, params);
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return params.isEmpty() ? new int[0] : Db.executeBatch(sql, params);
    }
}
