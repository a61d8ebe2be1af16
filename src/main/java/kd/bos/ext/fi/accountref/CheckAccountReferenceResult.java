/*
 * Collects two-element arrays of old and new account id, appended by AccountTableRefUtils.addPair
 * through the returned list.
 */
package kd.bos.ext.fi.accountref;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个科目被引用的对照行：原科目 -> 新科目
 */
public class CheckAccountReferenceResult {

    private final List<long[]> oldNewPairs = new ArrayList<>();

    public List<long[]> getOldNewPairs() {
        return oldNewPairs;
    }
}
