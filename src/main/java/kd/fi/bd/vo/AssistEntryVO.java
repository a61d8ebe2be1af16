/*
 * Read-only flags of an assist-dimension entry: whether it must be input and whether it is a leaf,
 * both set once in the constructor.
 */
package kd.fi.bd.vo;

/**
 * 核算维度分录：维度、必录、明细（末级）、启用核算
 */
public class AssistEntryVO {

    private final boolean mustInput;
    private final boolean leaf;

    public AssistEntryVO(long assistTypeId, boolean mustInput, boolean leaf, boolean enAccCheck) {
        this.mustInput = mustInput;
        this.leaf = leaf;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public boolean isLeaf() {
        return leaf;
    }
}
