// Stand-in for the host platform's transaction handle: commits on close, or rolls the store back when marked.
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;

import host.Store;

public class TXHandle implements AutoCloseable {
    private final Object snapshot = Store.snapshot();
    private final List<Runnable> afterCommit = new ArrayList<>();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    /** Work the host does once this transaction has committed (e.g. the sessions begun in it). */
    public void afterCommit(Runnable work) {
        afterCommit.add(work);
    }

    @Override
    public void close() {
        TX.closed(this);
        if (rollback) {
            Store.restore(snapshot);
            return;
        }
        afterCommit.forEach(Runnable::run);
    }
}
