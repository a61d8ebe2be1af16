/* Stand-in for the host platform (not the platform itself): the base-data service. saveHistoryInfo saves the object
 * as a new row (a new version): a new id and new entry row ids, the same master id. */
package kd.bos.basedata.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.stub.Orm;

public class BaseDataServiceImpl {
    public static void saveHistoryInfo(DynamicObject dataInfo) {
        dataInfo.set("id", 0L);
        for (IDataEntityProperty p : dataInfo.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp) {
                dataInfo.getDynamicObjectCollection(p.getName()).forEach(row -> row.set("id", 0L));
            }
        }
        dataInfo.getDataEntityState().setFromDatabase(false);
        Orm.save(new DynamicObject[] {dataInfo});
    }
}
