package com.google.android.gms.c;

import com.google.android.gms.common.internal.Preconditions;

import javax.annotation.concurrent.GuardedBy;

/**
 * Model for a task.
 *
 * Thread safe.
 */
final class e<TResult> extends a<TResult> {

	private final Object a = new Object();

	private final d<TResult> b = new d<TResult>();

	@GuardedBy("mLock") private boolean c;

	@GuardedBy("mLock") private TResult d;

	@GuardedBy("mLock") private Exception e;

	public final void a(TResult result)
	{
		synchronized (a) {
			// Checks completion and sets it under one lock, so two racing setters cannot both
			// succeed.
			a();
			c = true;
			d = result;
		}

		// Callbacks run after the lock is released, so they can read the task without contending
		// for it.
		b.a(this);
	}

	public final boolean b(TResult result)
	{
		synchronized (a) {
			// Unlike a(result), an already complete task is reported by the return value rather
			// than by a thrown exception.
			if (c) {
				return false;
			}

			c = true;
			d = result;
		}
		b.a(this);
		return true;
	}

	public final void a(Exception exception)
	{
		// A null exception is rejected before locking, so a failed task always carries an
		// exception.
		Preconditions.checkNotNull(exception, "Exception must not be null");

		synchronized (a) {
			a();
			c = true;
			this.e = exception;
		}

		b.a(this);
	}

	public final boolean b(Exception exception)
	{
		Preconditions.checkNotNull(exception, "Exception must not be null");
		synchronized (a) {
			if (c) {
				return false;
			}

			c = true;
			this.e = exception;
		}
		b.a(this);
		return true;
	}

	// checks that the task has not been completed yet
	@GuardedBy("mLock")
	private final void a() {
		Preconditions.checkState(!c, "Task is already complete");
	}
}
