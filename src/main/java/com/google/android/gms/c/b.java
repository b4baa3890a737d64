package com.google.android.gms.c;

/**
 * <p>Source of a task that the client completes itself.</p>
 *
 * <p>The client is responsible for setting either a result or an exception
 * to complete the task supplied by the source.</p>
 */
public class b<TResult> {
    /**
     * Every setter forwards to this single task, so whichever completion call succeeds first fixes
     * its outcome for good.
     */
    private final e<TResult> mTask = new e<TResult>();

    /**
     * Sets the result of the task supplied by the source.
     * Fails if the task is already complete.
     */
    public void a(TResult result) {
        // Throws if the task is already complete; use b when racing completions are expected.
        mTask.a(result);
    }

    /**
     * Sets the result of the task supplied by the source, if the task
     * has not already been completed.
     *
     * @return {@code true} if the result was set
     */
    public boolean b(TResult result) {
        // Returns false and changes nothing when the task already holds a result or exception.
        return mTask.b(result);
    }

    /**
     * Sets the exception for the task supplied by the source.
     * Fails if the task is already complete.
     */
    public void a(Exception exception) {
        mTask.a(exception);
    }

    /**
     * Sets the exception of the task supplied by the source, if the task
     * has not already been completed.
     *
     * @return {@code true} if the exception was set
     */
    public boolean b(Exception exception) {
        return mTask.b(exception);
    }
}
