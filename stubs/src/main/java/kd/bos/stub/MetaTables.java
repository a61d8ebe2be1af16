/* Stand-in for the host platform (not the platform itself): the host's metadata tables, filled anew from the
 * entity definitions when the database is opened: t_meta_entityinfo (entity, its table), t_meta_objecttyperef
 * (entity, the entity that one of its reference fields points to, the table of the field), t_meta_entitydesign
 * (entity, type 0, itself as master, its definition as the design data, BaseFormModel when it has a number
 * field, else BillFormModel), and the apps: an entity's app is the prefix of its name, in the definition's
 * "cloud" (default FI); t_meta_bizcloud and t_meta_bizapp get rows with ids "meta_" + cloud ("_" + app),
 * and T_META_BIZUNITRELFORM (entity, app). */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

final class MetaTables {
    private MetaTables() {
    }

    static void fill() {
        for (String table : new String[] {"t_meta_entityinfo", "t_meta_objecttyperef", "T_META_BIZUNITRELFORM",
                "t_meta_entitydesign"}) {
            Db.execute("DELETE FROM " + table, null);
        }
        for (String name : EntityDefs.names()) {
            MainEntityType type = EntityDefs.get(name);
            String text = EntityDefs.text(name);
            String cloud = JSON.parseObject(text).getString("cloud");
            cloud = cloud == null ? "FI" : cloud;
            String app = name.contains("_") ? name.substring(0, name.indexOf('_')) : name;
            String appId = "meta_" + cloud + "_" + app;
            Db.execute("MERGE INTO t_meta_bizcloud (fid, fnumber) KEY (fid) VALUES (?, ?)", new Object[] {"meta_" + cloud, cloud});
            Db.execute("MERGE INTO t_meta_bizapp (fid, fnumber, fbizcloudid) KEY (fid) VALUES (?, ?, ?)",
                    new Object[] {appId, app, "meta_" + cloud});
            Db.execute("INSERT INTO T_META_BIZUNITRELFORM (fformid, fbizappid) VALUES (?, ?)", new Object[] {name, appId});
            Db.execute("INSERT INTO t_meta_entitydesign (fid, fnumber, ftype, fmasterid, fdata, fmodeltype) VALUES (?, ?, '0', ?, ?, ?)",
                    new Object[] {name, name, name, text, type.getProperty("number") != null ? "BaseFormModel" : "BillFormModel"});
            if (type.getAlias() == null) {
                continue;
            }
            Db.execute("INSERT INTO t_meta_entityinfo (fid, ftablename) VALUES (?, ?)", new Object[] {name, type.getAlias()});
            Set<List<String>> refs = new LinkedHashSet<>();
            collect(type, refs);
            for (List<String> ref : refs) {
                Db.execute("INSERT INTO t_meta_objecttyperef (fobjecttypeid, fentityid, frefobjecttypeid, ftablename) "
                        + "VALUES (?, ?, ?, ?)", new Object[] {name, name, ref.get(0), ref.get(1)});
            }
        }
    }

    /** The referenced entity and the table of each reference field of the type and its entries. */
    private static void collect(DynamicObjectType type, Set<List<String>> refs) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                collect(((EntryProp) p).getItemType(), refs);
            } else if (p instanceof BasedataProp) {
                refs.add(new ArrayList<>(List.of(((BasedataProp) p).getBaseEntityId(), type.getAlias())));
            } else if (p instanceof MulBasedataProp) {
                refs.add(new ArrayList<>(List.of(((MulBasedataProp) p).getBaseEntityId(), type.getAlias())));
            }
        }
    }
}
