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
}
