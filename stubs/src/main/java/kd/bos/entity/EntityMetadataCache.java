/* Stand-in for the host platform (not the platform itself): entity types by name. */
package kd.bos.entity;

import kd.bos.stub.EntityDefs;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return EntityDefs.get(entityName);
    }
}
