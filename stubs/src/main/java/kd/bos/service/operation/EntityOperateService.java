/* Stand-in for the host platform (not the platform itself): the service side of an operation type; the pipeline calls it as the operation's own write
 * when the operation's definition names it ("service"), or through the operate class of the operation's registered type. */
package kd.bos.service.operation;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class EntityOperateService {
    protected abstract void executeOperate(DynamicObject[] objs);

    /** Called by the host inside the operation's transaction. */
    public void invoke(DynamicObject[] objs) {
        executeOperate(objs);
    }
}
