/* Stand-in for the host platform (not the platform itself): entity types by name. */
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.stub.EntityDefs;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityName) {
        return EntityDefs.get(entityName);
    }
}
