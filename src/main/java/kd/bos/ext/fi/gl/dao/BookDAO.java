/*
 * Reads the current period of each organisation's book from the entity an app registered as its
 * close entity, returning a table keyed by organisation and book type.
 */
package kd.bos.ext.fi.gl.dao;

import java.util.List;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.fi.gl.vo.BookVO;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The package-private constructor keeps creation inside this package, where BookDAOFactory builds
 * it from a close registration.
 */
public class BookDAO {

    private final String bookEntity;
    private final String bookTypeField;

    BookDAO(String bookEntity, String bookTypeField) {
        this.bookEntity = bookEntity;
        this.bookTypeField = bookTypeField;
    }

    /**
     * @return 组织 × 账簿类型 → 账簿
     */
    public Table<Long, Long, BookVO> query(String appNumber, List<Long> orgIds, long bookTypeId) {
        QFilter filter = new QFilter("org", "in", orgIds);
        // Without a registered book type field the filter is by organisation alone, yet each entry
        // is still stored under the given bookTypeId.
        if (StringUtils.isNotEmpty(bookTypeField)) {
            filter.and(bookTypeField, "=", bookTypeId);
        }
        Table<Long, Long, BookVO> books = HashBasedTable.create();
        for (DynamicObject row : QueryServiceHelper.query(bookEntity, "org,curperiod", filter.toArray())) {
            // Example: org 1 with curperiod 100 and bookTypeId 7 becomes cell (1, 7) holding
            // period 100; a second row for org 1 replaces it.
            books.put(row.getLong("org"), bookTypeId, new BookVO(row.getLong("curperiod")));
        }
        return books;
    }
}
