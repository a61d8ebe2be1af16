/* Stand-in for the host platform (not the platform itself): reads a JDBC result set. */
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
