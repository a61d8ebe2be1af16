/* Stand-in for the host platform (not the platform itself): an entry: rows of a child type, in a table of their own. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicProperty {
    public DynamicObjectType _collectionItemPropertyType;

    public DynamicObjectType getItemType() {
        return _collectionItemPropertyType;
    }
}
