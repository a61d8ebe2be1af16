/*
 * Takes one distributed lock per row of an entity, keyed by entity name and id, and reports the
 * rows it could not lock. requireMutex tries each lock without waiting. batchRelease unlocks the
 * same keys, so callers must pass the same entity name and ids to both methods.
 */
package kd.fi.bd.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数据行级互斥：每行一把锁（实体+id），取得后直到释放
 */
public class AccountDataMutexUtil {

    private static String lockKey(String entity, Long id) {
        // For example, entity "bd_accountview" and id 100 give
        // "fi/bd/datamutex/bd_accountview/100".
        return "fi/bd/datamutex/" + entity + "/" + id;
    }

    /**
     * 为各行加锁；返回未取得锁的行及提示
     */
    public static Map<Long, String> requireMutex(String entity, Set<Long> ids) {
        Map<Long, String> failed = new HashMap<>(ids.size());
        for (Long id : ids) {
            if (!DLock.create(lockKey(entity, id)).tryLock()) {
                // Null is a placeholder; the message is filled in below from the row's number, and
                // an id with no matching row keeps null.
                failed.put(id, null);
            }
        }
        if (!failed.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query(entity, "id,number",
                    new QFilter("id", "in", failed.keySet()).toArray())) {
                failed.put(row.getLong("id"), String.format(ResManager.loadKDString("“%s”正在被其他操作处理，请稍后再试。",
                        "AccountDataMutexUtil_0", "fi-bd-opplugin", new Object[0]), row.getString("number")));
            }
        }
        return failed;
    }

    public static void batchRelease(String entity, Set<Long> ids) {
        for (Long id : ids) {
            DLock.create(lockKey(entity, id)).unlock();
        }
    }
}
