/* Stand-in for the host platform (not the platform itself): SQL fragments with their parameters, joined by a space. */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String fragment, Object... values) {
        if (sql.length() > 0) {
            sql.append(' ');
        }
        sql.append(fragment);
        if (values != null) {
            params.addAll(Arrays.asList(values));
        }
        return this;
    }

    public SqlBuilder appendIn(String column, Object[] values) {
        return appendIn(column, Arrays.asList(values));
    }

    public SqlBuilder appendIn(String column, Collection<?> values) {
        if (values.isEmpty()) {
            return append(column + " IN (NULL)");
        }
        append(column + " IN (" + String.join(",", Collections.nCopies(values.size(), "?")) + ")");
        params.addAll(values);
        return this;
    }

    public String getSQL() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
