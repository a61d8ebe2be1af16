/* Stand-in for the host platform (not the platform itself): the type of a query over an entity, and the entity it reads. */
package kd.bos.entity;

public class QueryEntityType extends MainEntityType {
    private final MainEntityType mainEntityType;

    public QueryEntityType(MainEntityType mainEntityType) {
        super(mainEntityType.getName());
        this.mainEntityType = mainEntityType;
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }
}
