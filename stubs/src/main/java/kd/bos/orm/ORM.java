/* Stand-in for the host platform (not the platform itself): ids for new objects. */
package kd.bos.orm;

import kd.bos.stub.Db;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return Db.genId();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Db.genId();
        }
        return ids;
    }
}
