// Stand-in for a Play services internal: a callback run against a completed task.
package com.google.android.gms.c;

interface c<TResult> {
    void a(a<TResult> task);
}
