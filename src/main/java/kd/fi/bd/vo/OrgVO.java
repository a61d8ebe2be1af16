package kd.fi.bd.vo;

import java.io.Serializable;

/**
 * 组织树上的组织
 */
public class OrgVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final String number;
    private final String name;

    public OrgVO(long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }
}
