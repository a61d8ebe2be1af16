/* Stand-in for the host platform (not the platform itself): one choice of a drop-down list: its caption and value. */
package kd.bos.form.field;

public class ComboItem {
    private final String caption;
    private final String value;

    public ComboItem(String caption, String value) {
        this.caption = caption;
        this.value = value;
    }
}
