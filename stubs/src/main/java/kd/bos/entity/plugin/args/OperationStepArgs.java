/* Stand-in for the host platform (not the platform itself): the objects of an operation step, the base of the step events. */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class OperationStepArgs {
    private final DynamicObject[] dataEntities;

    public OperationStepArgs(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
