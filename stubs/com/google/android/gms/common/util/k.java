// Stand-in for a Play services internal: platform version checks.
package com.google.android.gms.common.util;

import android.os.Build;

public final class k {

    // API 19 (KitKat) or later
    public static boolean g() {
        return Build.VERSION.SDK_INT >= 19;
    }

    // API 26 (Oreo) or later
    public static boolean l() {
        return Build.VERSION.SDK_INT >= 26;
    }
}
