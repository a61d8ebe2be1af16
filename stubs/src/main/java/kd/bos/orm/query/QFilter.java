/* Stand-in for the host platform (not the platform itself): a condition on a property path, joined with others by and/or; made into SQL with parameters
 * by kd.bos.stub.Orm. */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.stub.Orm;

/**
 * Builds SQL conditions with ? parameters: toSql renders this filter's own condition, then wraps
 * each and/or filter in parentheses left to right, so a.and(b).or(c) gives ((A AND B) OR C). An
 * empty in list gives 1 = 0 and an empty not in gives 1 = 1; a collection or array value with
 * another operator becomes IN.
 */
public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter like(String property, String value) {
        return new QFilter(property, QCP.like, value);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"AND", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"OR", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public String toSql(Orm.Query q) {
        String sql = own(q);
        for (Object[] n : nests) {
            sql = "(" + sql + " " + n[0] + " " + ((QFilter) n[1]).toSql(q) + ")";
        }
        return sql;
    }

    private String own(Orm.Query q) {
        String col = q.column(property);
        switch (cp) {
            case QCP.is_null:
                return col + " IS NULL";
            case QCP.is_notnull:
                return col + " IS NOT NULL";
            case QCP.in:
            case QCP.not_in:
                List<Object> vals = values();
                if (vals.isEmpty()) {
                    return QCP.in.equals(cp) ? "1 = 0" : "1 = 1";
                }
                q.params.addAll(vals);
                return col + (QCP.in.equals(cp) ? " IN (" : " NOT IN (") + String.join(",", Collections.nCopies(vals.size(), "?")) + ")";
            case "<>":
            case QCP.not_equals:
                q.params.add(value);
                return col + " <> ?";
            default:
                if (value instanceof Collection || value != null && value.getClass().isArray()) {
                    List<Object> vs = values();
                    q.params.addAll(vs);
                    return col + " IN (" + String.join(",", Collections.nCopies(vs.size(), "?")) + ")";
                }
                q.params.add(value);
                return col + " " + cp + " ?";
        }
    }

    private List<Object> values() {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return new ArrayList<>(Arrays.stream((long[]) value).boxed().toList());
        }
        return new ArrayList<>(Arrays.asList(value));
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests.size() + " more");
    }
}
