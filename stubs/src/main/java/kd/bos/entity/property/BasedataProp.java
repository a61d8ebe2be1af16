/* Stand-in for the host platform (not the platform itself): a reference to an object of another entity (basedata). */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class BasedataProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicProperty {
    private String baseEntityId;
    private MainEntityType complexType;

    public String getBaseEntityId() {
        return baseEntityId != null ? baseEntityId : complexType.getName();
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public MainEntityType getComplexType() {
        if (complexType == null) {
            complexType = EntityMetadataCache.getDataEntityType(baseEntityId);
        }
        return complexType;
    }

    public void setComplexType(MainEntityType complexType) {
        this.complexType = complexType;
    }

    /** The id of a referenced object: text for entities keyed by text, else a long. */
    @Override
    public Object convert(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return getComplexType().getPrimaryKey().convert(value);
    }
}
