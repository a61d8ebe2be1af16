/* Stand-in for the host platform (not the platform itself): the type of an entity, read from its definition (kd.bos.stub.EntityDefs). */
package kd.bos.entity;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private JSONObject operations = new JSONObject();

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** The operations of the definition: key to {type, plugins, validators, service}. */
    public Map<String, Object> getOperations() {
        return operations;
    }

    public void setOperations(JSONObject operations) {
        this.operations = operations;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = (MainEntityType) super.clone();
        copy.properties = new kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection();
        copy.properties.addAll(properties);
        return copy;
    }
}
