/* Stand-in for the host platform (not the platform itself): the cache of loaded objects of a table. The stand-in
 * loads every object from the database and keeps no such cache, so there is nothing to remove. */
package kd.bos.orm.datamanager;

public class DataEntityCacheManager {
    public DataEntityCacheManager(String table) {
    }

    public void removeByPrimaryKey(Object[] pks) {
    }
}
