/*
 * Wraps a Context to answer package, permission and caller-identity questions through
 * PackageManager, AppOpsManager and Binder. Each method fetches the package manager or system
 * service from the stored context at call time, so nothing is cached between calls. The two
 * methods with real logic are the uid-owns-package check, which switches strategy by platform
 * version, and the instant-app check, which treats a caller in this process differently from a
 * remote caller.
 */
package com.google.android.gms.common.b;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;

import com.google.android.gms.common.util.PlatformVersion;
import com.google.android.gms.common.wrappers.InstantApps;

/**
 * Wrapper for package related queries.
 */
public class b
{
    private final Context context;

    public b(Context context)
    {
        this.context = context;
    }

    /**
     * See {@link PackageManager#getApplicationInfo(String, int)}.
     */
    public ApplicationInfo a(String pkgName, int flags)
        throws PackageManager.NameNotFoundException
    {
        return context.getPackageManager().getApplicationInfo(pkgName, flags);
    }

    /**
     * See {@link PackageManager#getPackageInfo(String, int)}.
     */
    public PackageInfo b(String pkgName, int flags)
        throws PackageManager.NameNotFoundException
    {
        return context.getPackageManager().getPackageInfo(pkgName, flags);
    }

    /**
    * Verifies that the given uid has the specified package name. See {@link AppOpsManager#checkPackage(int, String)}.
    */
    @TargetApi(19)
    public final boolean a(int uid, String pkgName)
    {
        // From API 19, AppOpsManager.checkPackage throws SecurityException when the uid does not
        // own the package, and the catch turns that into false.
        if(PlatformVersion.isAtLeastKitKat())
        {
            AppOpsManager appOpsManager = (AppOpsManager)context.getSystemService("appops");

            try
            {
                appOpsManager.checkPackage(uid, pkgName);
            }
            catch(SecurityException e)
            {
                return false;
            }

            return true;
        }
        else
        {
            // Before API 19, ownership is a linear scan of the packages sharing the uid. A null
            // package name, or a uid with no packages, gives false.
            String packagesForCallingUid[] = context.getPackageManager().getPackagesForUid(uid);

            if(pkgName != null && packagesForCallingUid != null)
            {
                for(int i = 0; i < packagesForCallingUid.length; i++)
                {
                    if(pkgName.equals(packagesForCallingUid[i]))
                    {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    public int a(String permName) {
        // Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for the current IPC
        // caller, or for this process when no IPC call is in progress.
        return context.checkCallingOrSelfPermission(permName);
    }

    public int a(String permName, String packageName) {
        return context.getPackageManager().checkPermission(permName, packageName);
    }

    public CharSequence b(String pkgName) throws PackageManager.NameNotFoundException {
        // The application info is fetched with flags 0 and then turned into its label; an unknown
        // package throws NameNotFoundException.
        return context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(pkgName, 0));
    }

    /**
     * For calls from this process the check is delegated to InstantApps with the context; otherwise
     * the caller's package name decides.
     */
    public boolean a() {
        // Outside a binder call, getCallingUid returns this process's uid, so local calls also
        // take this branch.
        if (Binder.getCallingUid() == android.os.Process.myUid()) {
            return InstantApps.isInstantApp(context);
        }
        // isInstantApp(String) is only called where PlatformVersion.isAtLeastO() holds; otherwise the result is false.
        if (PlatformVersion.isAtLeastO()) {
            String pkgName = context.getPackageManager().getNameForUid(Binder.getCallingUid());
            // getNameForUid returns null for an unknown uid, which falls through to false.
            if (pkgName != null) {
                return context.getPackageManager().isInstantApp(pkgName);
            }
        }
        return false;
    }
}
