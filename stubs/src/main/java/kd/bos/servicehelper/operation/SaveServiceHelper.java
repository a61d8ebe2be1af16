/* Stand-in for the host platform (not the platform itself): writes whole objects, without running an operation. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Orm;

public class SaveServiceHelper {
    public static DynamicObject[] save(DynamicObject[] objs) {
        Orm.save(objs);
        return objs;
    }

    public static void update(DynamicObject[] objs) {
        Orm.save(objs);
    }

    public static void update(DynamicObject obj) {
        Orm.save(new DynamicObject[] {obj});
    }
}
