/* Stand-in for the host platform (not the platform itself): a type: its name, table and properties. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.stub.Db;

public class DynamicObjectType implements IDataEntityType, Cloneable {
    private String name;
    private String alias;
    protected DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The table of the type. */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    public void addProperty(IDataEntityProperty prop) {
        properties.add(prop);
    }

    public DynamicProperty getPrimaryKey() {
        return (DynamicProperty) properties.get("id");
    }

    /** The row ids stored for the object, table by table; null for an object not from the database. */
    public PkSnapshotSet getPkSnapshot(DynamicObject obj) {
        if (!obj.getDataEntityState().getFromDatabase()) {
            return null;
        }
        PkSnapshotSet set = new PkSnapshotSet();
        set.Snapshots.add(new PkSnapshot(alias, new Object[] {obj.getPkValue()}));
        for (IDataEntityProperty p : properties) {
            if (p instanceof EntryProp) {
                DynamicObjectType rows = ((EntryProp) p).getItemType();
                set.Snapshots.add(new PkSnapshot(rows.getAlias(), Db.query("SELECT fentryid FROM " + rows.getAlias()
                        + " WHERE fid = ?", new Object[] {obj.getPkValue()}).stream().map(r -> r.get("fentryid")).toArray()));
            }
        }
        return set;
    }

    @Override
    public String toString() {
        return name;
    }
}
