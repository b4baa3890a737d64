// Stand-in for a Play services internal: argument and state checks.
package com.google.android.gms.common.internal;

public final class o {

    // null check: throws NullPointerException with the message, else returns the reference
    public static <T> T a(T reference, Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }

    // state check: throws IllegalStateException with the message when the expression is false
    public static void a(boolean expression, Object errorMessage) {
        if (!expression) {
            throw new IllegalStateException(String.valueOf(errorMessage));
        }
    }
}
