/*
 * Drives MainActivity under Robolectric against a billing client whose price, ownership and
 * purchase outcome the test sets, and checks the remove-ads button, the saved purchase time and
 * whether LoadingActivity then skips straight to the main screen. It also checks the three-icon
 * more apps row and the dialog list: installed apps are left out, clicks open store links, and the
 * row moves on after two minutes. Each test opens the main screen through openMain, so billing
 * callbacks on the main looper have run before anything is asserted.
 */
package com.torvelor.turtlewalksinphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.torvelor.turtlewalksinphone.billing.BillingManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/**
 * Remove ads against the billing stand-in, and the more apps row and list, from the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsAndMoreAppsTest {

    /**
     * The product id MainActivity.onClickRemoveAds passes to the billing manager.
     */
    private static final String SKU = "com.torvelor.purchase.turtleinphone.removeads";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetStoreStandIn() {
        BillingClient.setPriceForTest(SKU, null);
        BillingClient.setOwnedForTest(SKU, false);
        BillingClient.setPayingForTest(false);
    }

    private ActivityController<MainActivity> openMain() {
        // setup runs create, start and resume; idling the main looper then runs what is posted to
        // it, such as billing callbacks.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static Button removeAds(MainActivity main) {
        return (Button) main.findViewById(R.id.btn_remove_ads);
    }

    private boolean loadingGoesStraightToMain() {
        // Only creates LoadingActivity and looks at the first activity it started; with a bought
        // ad removal it starts MainActivity from onCreate.
        Robolectric.buildActivity(LoadingActivity.class).create();
        Intent next = shadowOf(app).getNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(MainActivity.class.getName());
    }

    private static int shownIcon(ImageView view) {
        // The drawable resource id an image view's current drawable was made from, as Robolectric
        // records it.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private void install(String packageName) {
        // Registers the package with Robolectric's package manager so the installed-app checks
        // behind the more apps row and list find it.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void unpaidTheButtonShowsAndACancelledPurchaseSaysItFailed() throws Exception {
        // A purchase time saved locally but not owned in the store is reset to Long.MIN_VALUE once
        // the main screen connects, and the button shows with no price since none is set.
        BillingManager.savePurchaseTime(app, 1000);
        MainActivity main = openMain().get();
        assertEquals(Long.MIN_VALUE, BillingManager.getPurchaseTime(app));
        assertEquals(View.VISIBLE, removeAds(main).getVisibility());
        assertEquals(app.getString(R.string.remove_ads), removeAds(main).getText().toString());

        // With paying refused the purchase fails, so the failure toast shows and no purchase is
        // recorded.
        removeAds(main).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(BillingManager.hasBoughtAds(app));
        Thread.sleep(5);
        assertFalse(loadingGoesStraightToMain());
    }

    @Test
    public void paidThePriceShowsAndIsKeptForADayAndAPurchaseRemovesTheAds() throws Exception {
        // The first opening loads and keeps 1.99 EUR; a later price of 2.99 EUR is not shown while
        // the last price check is less than a day old.
        BillingClient.setPriceForTest(SKU, "1.99 EUR");
        openMain();
        BillingClient.setPriceForTest(SKU, "2.99 EUR");
        MainActivity main = openMain().get();
        assertEquals(app.getString(R.string.remove_ads_price, "1.99 EUR"), removeAds(main).getText().toString());
        // Backdating the check by 86400001 ms, one day and one millisecond, makes the next opening
        // load the price again.
        app.getSharedPreferences("com.torvelor.shared.billingname_turtle", 0).edit()
                .putLong("com.torvelor.shared.value.lastTimePrizeCheck", System.currentTimeMillis() - 86400001L).commit();
        main = openMain().get();
        assertEquals(app.getString(R.string.remove_ads_price, "2.99 EUR"), removeAds(main).getText().toString());

        // Now the purchase goes through: a positive time is saved, the button goes and
        // LoadingActivity skips to the main screen.
        BillingClient.setPayingForTest(true);
        removeAds(main).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BillingManager.getPurchaseTime(app) > 0);
        assertEquals(View.GONE, removeAds(main).getVisibility());
        Thread.sleep(5);
        assertTrue(loadingGoesStraightToMain());
    }

    @Test
    public void anOwnedPurchaseFoundOnConnectingIsRecorded() throws Exception {
        // Ownership found when connecting is enough: the button hides and a purchase time is saved
        // with no click.
        BillingClient.setOwnedForTest(SKU, true);
        MainActivity main = openMain().get();
        assertEquals(View.GONE, removeAds(main).getVisibility());
        assertTrue(BillingManager.getPurchaseTime(app) > 0);
        Thread.sleep(5);
        assertTrue(loadingGoesStraightToMain());
    }

    @Test
    public void theMoreAppsRowShowsAppsNotInstalledAndRotatesAfterTwoMinutes() {
        // Installing the app at list index 0 leaves it out of the row.
        install("com.just4fun.mouseonscreen");
        ActivityController<MainActivity> controller = openMain();
        MainActivity main = controller.get();
        ImageView first = (ImageView) main.findViewById(R.id.iv_more_app_0);
        ImageView second = (ImageView) main.findViewById(R.id.iv_more_app_1);
        ImageView third = (ImageView) main.findViewById(R.id.iv_more_app_2);
        // APPS from index 0: 204, then 0 (installed, left out), 3, 200
        assertEquals(R.drawable.apps_204, shownIcon(first));
        assertEquals(R.drawable.apps_3, shownIcon(second));
        assertEquals(R.drawable.apps_200, shownIcon(third));

        // The first icon opens a market link built from its package.
        first.performClick();
        assertEquals("market://details?id=com.torvelor.cockroachesinphone",
                shadowOf(app).getNextStartedActivity().getDataString());
        // With this manufacturer DisplayHelper.openApp switches to the other store's link and the
        // alternative package.
        ShadowBuild.setManufacturer("samsung");
        second.performClick();
        assertEquals("samsungapps://ProductDetail/com.just4fun.earthworminphone",
                shadowOf(app).getNextStartedActivity().getDataString());

        // A pause and resume within two minutes keeps the row as it was.
        controller.pause().resume();
        assertEquals(R.drawable.apps_204, shownIcon(first));
        // Backdating the rotation time by 121000 ms, just over two minutes, makes the next resume
        // advance the index to 2, so each icon moves one place to the left.
        app.getSharedPreferences("turtlewalksinphone.shared.name", 0).edit()
                .putLong("turtlewalksinphone.othergamesrotationtime", System.currentTimeMillis() - 121000).commit();
        controller.pause().resume();
        assertEquals(2, Preferences.getOtherGamesRotationIndex(app));
        assertEquals(R.drawable.apps_3, shownIcon(first));
        assertEquals(R.drawable.apps_200, shownIcon(second));
    }

    @Test
    public void theMoreAppsListShowsAppsNotInstalledWithTheMakersEntryLast() {
        install("com.just4fun.mouseonscreen");
        MainActivity main = openMain().get();
        main.findViewById(R.id.btn_more_apps).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListAdapter adapter = dialog.getListView().getAdapter();
        // Twenty-one rows: the apps not installed, then the maker's entry last at position 20.
        assertEquals(21, adapter.getCount());

        View row = adapter.getView(0, null, dialog.getListView());
        assertEquals("Cockroaches in Phone Ugly Joke", ((TextView) row.findViewById(R.id.textview_title)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.textview_description)).getText().length() > 0);
        assertEquals(R.drawable.apps_204, shownIcon((ImageView) row.findViewById(R.id.imageview_icon)));
        View last = adapter.getView(20, null, dialog.getListView());
        assertEquals(app.getString(R.string.moreApps_j4fapps_title),
                ((TextView) last.findViewById(R.id.textview_title)).getText().toString());

        // Row 1 opens its market link; picking a row closes the dialog, so it is opened again
        // before row 20 is picked.
        shadowOf(dialog.getListView()).performItemClick(1);
        assertEquals("market://details?id=com.just4fun.antsonscreen", shadowOf(app).getNextStartedActivity().getDataString());
        main.findViewById(R.id.btn_more_apps).performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The maker's entry has no package, so the click starts nothing.
        shadowOf(dialog.getListView()).performItemClick(20);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
