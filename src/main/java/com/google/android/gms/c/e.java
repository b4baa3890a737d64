/*
 * Holds a task's one-time completion, either a result or a non-null exception, under a private
 * lock. After each successful completion it passes the task to the callback helper, which drains
 * queued callbacks. The a setters throw when the task is already complete, while the b setters
 * return false instead.
 */
package com.google.android.gms.c;

import com.google.android.gms.common.internal.Preconditions;

import javax.annotation.concurrent.GuardedBy;

/**
 * Model for a task.
 *
 * Thread safe.
 */
final class e<TResult> extends a<TResult> {

	private final Object mLock = new Object();

	private final d<TResult> mCallbacks = new d<TResult>();

	@GuardedBy("mLock") private boolean mComplete;

	@GuardedBy("mLock") private TResult mResult;

	@GuardedBy("mLock") private Exception mException;

	public final void a(TResult result)
	{
		synchronized (mLock) {
			a();
			mComplete = true;
			mResult = result;
		}

		// Callbacks run only after mLock is released, so a callback that reads this task is never
		// invoked while the lock is held.
		mCallbacks.a(this);
	}

	public final boolean b(TResult result)
	{
		synchronized (mLock) {
			if (mComplete) {
				return false;
			}

			mComplete = true;
			mResult = result;
		}
		mCallbacks.a(this);
		return true;
	}

	public final void a(Exception exception)
	{
		// A null exception is rejected before the lock is taken, so the task stays incomplete.
		Preconditions.checkNotNull(exception, "Exception must not be null");

		synchronized (mLock) {
			a();
			mComplete = true;
			this.mException = exception;
		}

		mCallbacks.a(this);
	}

	public final boolean b(Exception exception)
	{
		Preconditions.checkNotNull(exception, "Exception must not be null");
		synchronized (mLock) {
			if (mComplete) {
				return false;
			}

			mComplete = true;
			this.mException = exception;
		}
		mCallbacks.a(this);
		return true;
	}

	// checks that the task has not been completed yet
	@GuardedBy("mLock")
	private final void a() {
		Preconditions.checkState(!mComplete, "Task is already complete");
	}
}
