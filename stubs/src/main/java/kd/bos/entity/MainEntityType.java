/* Stand-in for the host platform (not the platform itself): the type of an entity, read from its definition (kd.bos.stub.EntityDefs). */
package kd.bos.entity;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private JSONObject operations = new JSONObject();
    private String importPlugin;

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

    /** The class of the entity's import plug-in (a BatchImportPlugin), or null for the host's own import. */
    public String getImportPlugin() {
        return importPlugin;
    }

    public void setImportPlugin(String importPlugin) {
        this.importPlugin = importPlugin;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = (MainEntityType) super.clone();
        copy.properties = new DataEntityPropertyCollection();
        copy.properties.addAll(properties);
        return copy;
    }

    /** Forgets the versions of the referenced types kept for a copy; the stand-in's types keep none. */
    public void clearRefEntityTypeVer() {
    }

    /** Forgets the entry types cached for a copy; the stand-in's types cache none. */
    public void clearSubEntityTypecache() {
    }
}
