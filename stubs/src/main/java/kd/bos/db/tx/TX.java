// Stand-in for the host platform's transactions: a new transaction on the running thread, closed by its handle.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public class TX {
    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    /** Begins a transaction of its own; the store as it is now comes back if the handle is marked for rollback. */
    public static TXHandle requiresNew() {
        TXHandle handle = new TXHandle();
        OPEN.get().push(handle);
        return handle;
    }

    /** The same, under a transaction name (the name only labels it). */
    public static TXHandle requiresNew(String name) {
        return requiresNew();
    }

    /** The innermost transaction open on this thread, or null. */
    public static TXHandle current() {
        return OPEN.get().peek();
    }

    static void closed(TXHandle handle) {
        OPEN.get().remove(handle);
    }
}
