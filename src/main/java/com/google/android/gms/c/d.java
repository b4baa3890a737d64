package com.google.android.gms.c;

import java.util.Queue;

import javax.annotation.concurrent.GuardedBy;

/**
 * Helper class for processing callbacks for a task.
 * Thread safe.
 */
final class d<TResult> {

    private final Object a = new Object();

    @GuardedBy("mLock")
    private Queue<c<TResult>> b;

    @GuardedBy("mLock")
    private boolean c;


    /**
     * Runs the queued callbacks against the completed task.
     */
    public final void a(a<TResult> task) {
        // The flag c keeps a single thread draining the queue; a second caller returns at once
        // instead of running callbacks concurrently.
        synchronized (this.a) {
            if (b == null || c) {
                return;
            }
            c = true;
        }

        c<TResult> cb;
        while (true) {
            synchronized (this.a) {
                // Polling under the lock lets new callbacks be added while earlier ones run
                // outside it.
                cb = b.poll();
                if (cb == null) {
                    // Clearing c in the same locked block as the empty check avoids a gap where a
                    // queued callback would be left undrained.
                    c = false;
                    return;
                }
            }

            // Callbacks run outside the lock so a slow or re-entrant callback cannot block other
            // threads.
            cb.a(task);
        }
    }
}
