/* Stand-in for the host platform (not the platform itself): the stored row ids of an object, table by table. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;

public class PkSnapshotSet {
    public List<PkSnapshot> Snapshots = new ArrayList<>();
}
