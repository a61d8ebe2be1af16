/*
 * Collects filters through chained add calls and hands them out as an array; clear empties the
 * list for reuse.
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 逐个添加的过滤条件，按“与”组合
 */
public class QFBuilder {

    private final List<QFilter> filters = new ArrayList<>();

    public QFBuilder add(String property, String cp, Object value) {
        return add(new QFilter(property, cp, value));
    }

    public QFBuilder add(QFilter filter) {
        filters.add(filter);
        return this;
    }

    public void clear() {
        filters.clear();
    }

    public QFilter[] toArray() {
        // Each call copies into a new array, so later adds do not change arrays already returned.
        return filters.toArray(new QFilter[0]);
    }
}
