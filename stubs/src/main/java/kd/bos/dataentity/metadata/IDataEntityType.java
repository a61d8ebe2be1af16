/* Stand-in for the host platform (not the platform itself): an entity type. */
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();
}
