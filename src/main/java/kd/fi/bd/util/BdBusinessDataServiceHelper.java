/*
 * Loads the rows of one entity whose id is in the given array, with only the selected fields,
 * through the platform's cached business-data loader.
 */
package kd.fi.bd.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 按 id 批量读取基础资料
 */
public class BdBusinessDataServiceHelper {

    /**
     * 这些 id 的数据（含所选字段），按 id
     */
    public static Map<Object, DynamicObject> loadFromCache(Long[] ids, String selectFields, String entity) {
        return BusinessDataServiceHelper.loadFromCache(entity, selectFields, new QFilter("id", "in", ids).toArray());
    }
}
