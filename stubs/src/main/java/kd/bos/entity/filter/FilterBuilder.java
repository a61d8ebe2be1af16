/* Stand-in for the host platform (not the platform itself): turns a FilterCondition on an entity into a
 * QFilter (its rows joined by and; none gives null). A row's field must be a property path of the
 * entity. The flags (how the host treats permissions and languages) change nothing here. */
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Orm;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean flag) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter(boolean flag) {
        qFilter = null;
        for (FilterCondition.SimpleFilterRow row : condition.getFilterRow()) {
            Orm.query(entityType).resolve(row.getFieldName());
            String cp = row.getCompareType().trim().toLowerCase();
            Object value = QCP.in.equals(cp) || QCP.not_in.equals(cp) ? row.getValue()
                    : row.getValue().isEmpty() ? null : row.getValue().get(0);
            QFilter f = new QFilter(row.getFieldName(), cp, value);
            qFilter = qFilter == null ? f : qFilter.and(f);
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
