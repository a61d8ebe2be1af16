/* Stand-in for the host platform (not the platform itself): a text field. */
package kd.bos.entity.property;


public class TextProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicProperty {
    private int maxLenth = 255;

    public int getMaxLenth() {
        return maxLenth;
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "1" : "0";
        }
        return value == null ? null : value.toString();
    }
}
