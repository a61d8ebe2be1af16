/* Stand-in for the host platform (not the platform itself): a transaction scope; closing it commits, or rolls back when marked. */
package kd.bos.db.tx;

import kd.bos.stub.Db;

public class TXHandle implements AutoCloseable {
    private boolean rollback;
    private boolean closed;

    TXHandle() {
        Db.begin();
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            Db.end(rollback);
        }
    }
}
