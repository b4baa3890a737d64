/*
 * Exercises the Play services classes b and common.b.b from a Robolectric application and checks
 * only what each call returns or throws. The first two tests check what a first value or exception
 * passed to b fixes for every later call, and how null exceptions are refused. The last two check
 * package, uid and permission queries against the test application's own package and names that
 * are not installed.
 */
package com.google.android.gms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Process;

import com.google.android.gms.c.b;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The first commit's Play services pieces, called as a library's caller calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayServicesPiecesTest {

    /**
     * The Robolectric application; its own package is installed in the test package manager, so
     * queries for it can succeed.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theFirstResultOrExceptionCompletesTheTaskForGood() {
        // The test expects b(value) to return true only on the first completion; later b calls
        // return false and a then throws.
        b<String> source = new b<String>();
        assertTrue(source.b("first"));
        assertFalse(source.b("second"));
        assertFalse(source.b(new Exception("late")));
        try {
            source.a("third");
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Task is already complete", e.getMessage());
        }

        // Same order with an exception first: b then returns false and a second a throws the same
        // message.
        b<String> failed = new b<String>();
        failed.a(new Exception("first"));
        assertFalse(failed.b("second"));
        try {
            failed.a(new Exception("again"));
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Task is already complete", e.getMessage());
        }
    }

    @Test
    public void aNullExceptionIsRefusedBeforeAnythingIsSet() {
        // A null exception is expected to be refused by both a and b with a NullPointerException;
        // the closing b("result") returning true shows neither refusal completed the source.
        b<String> source = new b<String>();
        try {
            source.a((Exception) null);
            fail();
        } catch (NullPointerException e) {
            assertEquals("Exception must not be null", e.getMessage());
        }
        try {
            source.b((Exception) null);
            fail();
        } catch (NullPointerException e) {
            assertEquals("Exception must not be null", e.getMessage());
        }
        assertTrue(source.b("result"));
    }

    @Test
    public void packageQueriesAnswerForInstalledPackagesOnly() throws Exception {
        // Built over the application; its own package answers both lookups and the label lookup,
        // and an unknown name makes all three throw NameNotFoundException.
        com.google.android.gms.common.b.b packages = new com.google.android.gms.common.b.b(app);
        String own = app.getPackageName();
        assertEquals(own, packages.a(own, 0).packageName);
        assertEquals(own, packages.b(own, 0).packageName);
        assertEquals(app.getString(com.torvelor.turtlewalksinphone.R.string.app_name), packages.b(own).toString());
        try {
            packages.a("com.example.absent", 0);
            fail();
        } catch (PackageManager.NameNotFoundException expected) {
        }
        try {
            packages.b("com.example.absent", 0);
            fail();
        } catch (PackageManager.NameNotFoundException expected) {
        }
        try {
            packages.b("com.example.absent");
            fail();
        } catch (PackageManager.NameNotFoundException expected) {
        }
    }

    @Test
    public void uidPermissionAndInstantAppChecks() {
        com.google.android.gms.common.b.b packages = new com.google.android.gms.common.b.b(app);
        // The calling uid paired with the own package name is expected to pass, and paired with a
        // name not installed to fail.
        assertTrue(packages.a(Process.myUid(), app.getPackageName()));
        assertFalse(packages.a(Process.myUid(), "com.example.other"));

        // The grant goes through the shadow first, so SYSTEM_ALERT_WINDOW reads as granted while
        // CAMERA, never granted, reads as denied, with or without a package name.
        shadowOf(app).grantPermissions(Manifest.permission.SYSTEM_ALERT_WINDOW);
        assertEquals(PackageManager.PERMISSION_GRANTED, packages.a(Manifest.permission.SYSTEM_ALERT_WINDOW));
        assertEquals(PackageManager.PERMISSION_DENIED, packages.a(Manifest.permission.CAMERA));
        assertEquals(PackageManager.PERMISSION_GRANTED,
                packages.a(Manifest.permission.SYSTEM_ALERT_WINDOW, app.getPackageName()));
        assertEquals(PackageManager.PERMISSION_DENIED, packages.a(Manifest.permission.CAMERA, app.getPackageName()));

        // The no-argument check is expected to return false in this environment.
        assertFalse(packages.a());
    }
}
