/* Stand-in for the host platform (not the platform itself): the objects of an operation step. */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class ReturnOperationArgs extends OperationStepArgs {
    public ReturnOperationArgs(DynamicObject[] dataEntities) {
        super(dataEntities);
    }
}
