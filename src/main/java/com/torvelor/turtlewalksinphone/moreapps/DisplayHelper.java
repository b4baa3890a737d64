package com.torvelor.turtlewalksinphone.moreapps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * Display and package queries, and store links for the apps that are advertised.
 */
public class DisplayHelper {

    /**
     * Created on first use; the context argument is not stored.
     */
    private static DisplayHelper instance;

    public static DisplayHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DisplayHelper();
        }
        return instance;
    }

    public static int getSmallestWidthDp(Context context) {
        // The smaller of the screen's width and height in dp, for the current configuration.
        return context.getResources().getConfiguration().smallestScreenWidthDp;
    }

    /**
     * A full-screen interstitial needs a display at least 320 dp wide on its shorter side.
     */
    public static boolean isAdSupported(Context context) {
        return getSmallestWidthDp(context) >= 320;
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            // Flags 0: only whether the package exists matters, and NameNotFoundException means it
            // is absent.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isAppInstalled(String packageName, Context context) {
        return isPackageInstalled(packageName, context);
    }

    public static Rect getDrawableBounds(Context context, int resId) {
        // Bounds of the intrinsic size at origin 0,0; a drawable with no intrinsic size gives -1
        // for that side.
        Drawable drawable = context.getResources().getDrawable(resId);
        return new Rect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    // width and height in pixels
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[] { metrics.widthPixels, metrics.heightPixels };
    }

    /**
     * Opens the store page of packageName, or on a Samsung device the page of samsungPackageName
     * in Samsung's store.
     */
    public void openApp(Activity activity, String packageName, String samsungPackageName) {
        Uri uri;
        if ("samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
            uri = Uri.parse("samsungapps://ProductDetail/" + samsungPackageName);
        } else {
            uri = Uri.parse("market://details?id=" + packageName);
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    public void openBackupAd(Activity activity, String packageName, String samsungPackageName) {
        openApp(activity, packageName, samsungPackageName);
    }
}
