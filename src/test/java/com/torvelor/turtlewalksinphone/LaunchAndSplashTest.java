/*
 * Covers the launch path from GDPRCheckActivity to LoadingActivity and on to MainActivity.
 * LoadingActivity is built with Robolectric, then the tests sleep and idle the main looper so its
 * timers fire: the loading text and tip, the minimum and maximum display times, and the choice
 * between a loaded interstitial and a backup ad. Static interstitial test settings and
 * SharedPreferences entries written by the tests steer each case, and the settings are reset after
 * every test. The last tests check when the turtle service is stopped and when MainActivity is
 * told the turtle was removed.
 */
package com.torvelor.turtlewalksinphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.torvelor.turtlewalksinphone.billing.BillingManager;
import com.torvelor.turtlewalksinphone.gdpr.GDPRCheckActivity;
import com.torvelor.turtlewalksinphone.houseads.HouseAds_InterstitialActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/**
 * The consent screen and the splash screen with its ads, as the launcher and the notification open
 * them. The splash screen's timers run in real time.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchAndSplashTest {

    /**
     * The Robolectric application whose preferences, package manager and started activities the
     * tests read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetAdStandIn() {
        MoPubInterstitial.setFillForTest(false);
        MoPubInterstitial.setSilentForTest(false);
    }

    /**
     * Sleeps first so the timers' deadlines pass, then idles so the main looper runs what is due.
     */
    static void waitAndIdle(long ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted() {
        // Robolectric removes each started activity as it is read, so successive calls see
        // successive starts, and null when none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    private LoadingActivity startLoading(Intent intent) {
        // setup runs create, start and resume; the idle then runs what opening posted to the main
        // looper.
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void answerConsent(int state) {
        // Writes the same preference file and key that GDPRCheckActivity reads: 1 refuses personal
        // data, 2 allows it.
        app.getSharedPreferences("turtlewalksinphone.gdpr", 0).edit()
                .putInt("turtlewalksinphone.gdpr.consent", state).commit();
    }

    private int shownBackupAd(LoadingActivity activity) {
        ImageView image = (ImageView) activity.findViewById(R.id.iv_backup_ad);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void firstLaunchAsksAboutPersonalDataAndLaterLaunchesGoStraightOn() {
        // The launcher intent; on the first launch state 0 shows the consent layout and starts
        // nothing.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        GDPRCheckActivity first = Robolectric.buildActivity(GDPRCheckActivity.class, launch).setup().get();
        assertNull(nextStarted());
        assertEquals(0, GDPRCheckActivity.getConsentState(app));

        // Answering yes stores 2, starts LoadingActivity and finishes the consent screen.
        first.findViewById(R.id.btn_consent_yes).performClick();
        assertEquals(2, GDPRCheckActivity.getConsentState(app));
        assertEquals(LoadingActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(first.isFinishing());

        // Once answered, onCreate skips setContentView, so the consent button is absent and
        // LoadingActivity starts at once.
        GDPRCheckActivity later = Robolectric.buildActivity(GDPRCheckActivity.class, launch).setup().get();
        assertNull(later.findViewById(R.id.btn_consent_yes));
        assertEquals(LoadingActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(later.isFinishing());
    }

    @Test
    public void splashShowsTheNextTipEachLaunchAndCyclesTheLoadingText() throws Exception {
        String[] tips = app.getResources().getStringArray(R.array.loading_tips);
        String[] texts = app.getResources().getStringArray(R.array.loading_txt);
        // One launch more than there are tips, so the last launch wraps back to the first: with
        // three tips, launches 0 to 3 show tips 0, 1, 2, 0.
        for (int launch = 0; launch <= tips.length; launch++) {
            LoadingActivity activity = startLoading(new Intent());
            assertEquals(tips[launch % tips.length],
                    ((TextView) activity.findViewById(R.id.txt_tip)).getText().toString());
            if (launch == 0) {
                TextView loading = (TextView) activity.findViewById(R.id.txt_loading);
                int interval = app.getResources().getInteger(R.integer.loadingScreen_DotsChangeTimeInMs);
                // Waiting one and a half intervals puts each check between changes: the first text
                // after one change, the second after one interval more.
                waitAndIdle(interval + interval / 2);
                assertEquals(texts[0], loading.getText().toString());
                waitAndIdle(interval);
                assertEquals(texts[1], loading.getText().toString());
            }
        }
    }

    @Test
    public void withNoFillTheBackupAdShowsAfterTheMinimumTimeWithItsCloseButtonOnIt() throws Exception {
        LoadingActivity activity = startLoading(new Intent());
        View backup = activity.findViewById(R.id.view_backUp);
        // Back does nothing while loading: nothing starts and the backup view stays invisible.
        activity.onBackPressed();
        assertNull(nextStarted());
        assertEquals(View.INVISIBLE, backup.getVisibility());
        // a second failure report replaces the pending backup task
        activity.onInterstitialFailed(null, MoPubErrorCode.NO_FILL);

        // The minimum display time plus a 300 ms margin.
        waitAndIdle(app.getResources().getInteger(R.integer.loadingScreen_MinTimeToDiplayLoading) + 300);
        assertEquals(View.VISIBLE, backup.getVisibility());
        assertEquals(R.drawable.backupad_0, shownBackupAd(activity));

        // the close button's centre stands at closeButtonPositions[0] of the image as it is shown
        ImageView image = (ImageView) activity.findViewById(R.id.iv_backup_ad);
        // The image's intrinsic bounds are mapped through its image matrix and moved by its
        // position, giving the rectangle the ad takes on screen.
        RectF shown = new RectF(0, 0, image.getDrawable().getIntrinsicWidth(), image.getDrawable().getIntrinsicHeight());
        image.getImageMatrix().mapRect(shown);
        shown.offset(image.getLeft(), image.getTop());
        RelativeLayout.LayoutParams close = (RelativeLayout.LayoutParams) activity
                .findViewById(R.id.image_closebutton).getLayoutParams();
        float[] position = HouseAds_InterstitialActivity.closeButtonPositions[0];
        // With {0.9, 0.1} the button's centre should sit 90% across and 10% down the shown image,
        // within 2 px.
        assertEquals(shown.left + position[0] * shown.width(), close.leftMargin + close.width / 2f, 2);
        assertEquals(shown.top + position[1] * shown.height(), close.topMargin + close.height / 2f, 2);

        // Tapping the ad opens its store link; the close button and Back then both open
        // MainActivity.
        image.performClick();
        assertEquals("market://details?id=com.just4fun.mouseonscreen", nextStarted().getDataString());
        activity.findViewById(R.id.image_closebutton).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        activity.onBackPressed();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void theNextLaunchShowsTheNextBackupAdSkippingInstalledPackages() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.torvelor.bunnyinphone";
        shadowOf(app.getPackageManager()).installPackage(installed);
        // Activity.getPreferences uses a file named after the activity class, which is why the
        // index is written under LoadingActivity.
        app.getSharedPreferences("LoadingActivity", 0).edit().putInt("loading.backupadindex", 1).commit();

        // With stored index 1 and that package installed, ad 2 is shown and the stored index then
        // holds 0.
        LoadingActivity activity = startLoading(new Intent());
        waitAndIdle(app.getResources().getInteger(R.integer.loadingScreen_MinTimeToDiplayLoading) + 300);
        assertEquals(R.drawable.backupad_2, shownBackupAd(activity));
        assertEquals(0, activity.getPreferences(0).getInt("loading.backupadindex", -1));

        // With this manufacturer the link uses the other store and the ad's alternative package.
        ShadowBuild.setManufacturer("samsung");
        activity.findViewById(R.id.iv_backup_ad).performClick();
        assertEquals("samsungapps://ProductDetail/com.sam.spiderinphone", nextStarted().getDataString());
    }

    @Test
    public void refusingPersonalDataSkipsTheInterstitialForTheBackupAd() throws Exception {
        // Consent 1 means refused, so even with fill the backup ad shows after the minimum time.
        answerConsent(1);
        MoPubInterstitial.setFillForTest(true);
        LoadingActivity activity = startLoading(new Intent());
        waitAndIdle(app.getResources().getInteger(R.integer.loadingScreen_MinTimeToDiplayLoading) + 300);
        assertTrue(activity.backupAdShown);
    }

    @Test
    public void aLoadedInterstitialWaitsOutTheMinimumTimeThenShowsAndItsDismissalOpensMain() throws Exception {
        MoPubInterstitial.setFillForTest(true);
        LoadingActivity activity = startLoading(new Intent());
        // The fill arrives at once, but the interstitial waits out the minimum time before it is
        // shown.
        assertTrue(activity.interstitialPending);

        waitAndIdle(app.getResources().getInteger(R.integer.loadingScreen_MinTimeToDiplayLoading) + 300);
        assertFalse(activity.interstitialPending);
        assertFalse(activity.backupAdShown);
        assertNull(nextStarted());

        // Closing the interstitial is what opens MainActivity.
        activity.onInterstitialDismissed(null);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aLoadThatNeverAnswersIsCutOffByTheBackupAdAtTheMaximumTime() throws Exception {
        // A load that never answers: nothing by the minimum time, then the backup ad after max -
        // min more, about max + 300 ms from the start in all.
        MoPubInterstitial.setSilentForTest(true);
        LoadingActivity activity = startLoading(new Intent());
        int min = app.getResources().getInteger(R.integer.loadingScreen_MinTimeToDiplayLoading);
        int max = app.getResources().getInteger(R.integer.loadingScreen_MaxTimeToDiplayLoading);
        waitAndIdle(min + 300);
        assertFalse(activity.backupAdShown);
        waitAndIdle(max - min);
        assertTrue(activity.backupAdShown);
    }

    @Test
    public void boughtAdsGoStraightToMainWithNoAdSetUp() {
        // A purchase a second ago and Start pressed before: LoadingActivity opens MainActivity
        // from onCreate with the removal flag, finishes and never sets its layout.
        BillingManager.savePurchaseTime(app, System.currentTimeMillis() - 1000);
        Preferences.setPressedStart(app, true);
        ActivityController<LoadingActivity> controller = Robolectric.buildActivity(LoadingActivity.class).create();
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("com.torvelor.main.animalWasRemoved", false));
        assertTrue(controller.get().isFinishing());
        assertNull(controller.get().findViewById(R.id.view_backUp));
        // finishing in onCreate skips onResume, so the turtle is removed at once
        assertEquals(TurtleService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void openedFromTheNotificationItStopsTheTurtleAndMainSaysItWasRemoved() {
        // The notification's extra makes LoadingActivity stop TurtleService when it opens.
        Intent fromNotification = new Intent(app, LoadingActivity.class)
                .putExtra("com.torvelor.loading.removeAnimal", true);
        LoadingActivity activity = startLoading(fromNotification);
        assertEquals(TurtleService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Leaving the backup ad opens MainActivity with the removal flag, and MainActivity then
        // shows the removal toast.
        activity.onClickExitBackUpAd(null);
        Intent main = nextStarted();
        assertTrue(main.getBooleanExtra("com.torvelor.main.animalWasRemoved", false));
        Robolectric.buildActivity(MainActivity.class, main).setup();
        assertEquals(app.getString(R.string.animal_removed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openedAfterStartWasPressedItClearsTheFlagAndStopsTheTurtle() {
        // With Start pressed before, the next splash clears the flag and stops the turtle.
        Preferences.setPressedStart(app, true);
        startLoading(new Intent());
        assertFalse(Preferences.isPressedStart(app));
        assertEquals(TurtleService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
