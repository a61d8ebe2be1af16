/* Stand-in for the host platform (not the platform itself): a multi-select reference to objects of another
 * entity (basedata); the stand-in keeps the ids comma-joined in one column. */
package kd.bos.entity.property;

public class MulBasedataProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicProperty {
    private String baseEntityId;
    private String orgProp;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The org field whose use range limits the selectable objects. */
    public String getOrgProp() {
        return orgProp;
    }

    public void setOrgProp(String orgProp) {
        this.orgProp = orgProp;
    }
}
