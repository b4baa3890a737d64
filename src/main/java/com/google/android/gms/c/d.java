package com.google.android.gms.c;

import java.util.Queue;

import javax.annotation.concurrent.GuardedBy;

/**
 * Helper class for processing callbacks for a task.
 * Thread safe.
 */
final class d<TResult> {

    private final Object mLock = new Object();

    @GuardedBy("mLock")
    private Queue<c<TResult>> mQueue;

    @GuardedBy("mLock")
    private boolean mFlushing;


    /**
     * Runs the queued callbacks against the completed task.
     */
    public final void a(a<TResult> task) {
        // The flag mFlushing keeps a single thread draining the queue; a second caller returns at
        // once instead of running callbacks concurrently.
        synchronized (this.mLock) {
            if (mQueue == null || mFlushing) {
                return;
            }
            mFlushing = true;
        }

        c<TResult> cb;
        while (true) {
            synchronized (this.mLock) {
                // Polling under the lock lets new callbacks be added while earlier ones run
                // outside it.
                cb = mQueue.poll();
                if (cb == null) {
                    // Clearing mFlushing in the same locked block as the empty check avoids a gap
                    // where a queued callback would be left undrained.
                    mFlushing = false;
                    return;
                }
            }

            // Callbacks run outside the lock so a slow or re-entrant callback cannot block other
            // threads.
            cb.a(task);
        }
    }
}
