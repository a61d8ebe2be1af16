/* Stand-in for the host platform (not the platform itself): a property of an entity. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    String getAlias();
}
