// Stand-in for a Play services internal: the task that a completion source supplies.
package com.google.android.gms.c;

public abstract class a<TResult> {
}
