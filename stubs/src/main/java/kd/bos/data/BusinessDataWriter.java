/* Stand-in for the host platform (not the platform itself): writes whole objects, without running an operation. */
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.Orm;

public class BusinessDataWriter {
    public static Object[] save(DynamicObjectType type, DynamicObject[] objs) {
        Orm.save(objs);
        Object[] pks = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            pks[i] = objs[i].getPkValue();
        }
        return pks;
    }

    public static void update(DynamicObjectType type, DynamicObject[] objs) {
        Orm.save(objs);
    }
}
