/* Stand-in for the host platform (not the platform itself): an operation type as the form side knows it. The pipeline
 * runs an operation whose type is registered (resources services.properties: operation.<type>=operate class,
 * operation.<type>.service=its service) through it. */
package kd.bos.entity.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.stub.Services;

public class DefaultEntityOperate {
    /** Runs the type's service on the objects, inside the operation's transaction. */
    public void invoke(String opType, DynamicObject[] objs) {
        ((EntityOperateService) Services.create("operation." + opType + ".service")).invoke(objs);
    }
}
