// Stand-in for a Play services internal: whether this app runs as an instant app.
package com.google.android.gms.common.b;

import android.content.Context;
import android.os.Build;

public class a {

    public static boolean a(Context context) {
        return Build.VERSION.SDK_INT >= 26 && context.getPackageManager().isInstantApp();
    }
}
