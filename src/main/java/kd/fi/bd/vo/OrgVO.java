/*
 * Serializable org-tree entry with no fields of its own.
 */
package kd.fi.bd.vo;

import java.io.Serializable;

/**
 * 组织树上的组织
 */
public class OrgVO implements Serializable {

    private static final long serialVersionUID = 1L;
}
