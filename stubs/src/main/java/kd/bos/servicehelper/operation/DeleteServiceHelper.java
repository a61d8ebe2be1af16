/* Stand-in for the host platform (not the platform itself): deletes objects, without running an operation.
 * A null primary key names no object and is refused. */
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityDefs;
import kd.bos.stub.Orm;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        return Orm.delete(EntityDefs.get(entity), Orm.pks(EntityDefs.get(entity), filters, null, -1).toArray());
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        if (Arrays.asList(pks).contains(null)) {
            throw new IllegalArgumentException("主键为空，无法删除：" + type.getName());
        }
        Orm.delete((DynamicObjectType) type, pks);
    }
}
