/* Stand-in for the host platform (not the platform itself): an org view scheme to save (id to change one, customId to
 * give a new one its id). */
package kd.bos.org.model;

public class ViewSchemaParam {
    private Long id;
    private Long customId;
    private String number;
    private String name;
    private String viewType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCustomId() {
        return customId;
    }

    public void setCustomId(Long customId) {
        this.customId = customId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }
}
