/*
 * Loading screen shown before MainActivity, which it skips entirely when ads have been bought.
 * Otherwise it initializes MoPub, loads an interstitial when the device and consent allow it, and
 * cycles loading text on a timer. Timers bound the wait: the ad is shown no sooner than the
 * minimum time after loading started. If no ad arrives by the maximum time, or the load fails, a
 * rotating house ad with a positioned close button appears instead. Timer tasks run off the UI
 * thread and post their work back only while the activity is resumed. Dismissing the ad, the close
 * button, or back after the house ad leads to MainActivity.
 */
package com.torvelor.turtlewalksinphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvelor.turtlewalksinphone.billing.BillingManager;
import com.torvelor.turtlewalksinphone.moreapps.DisplayHelper;
import com.torvelor.turtlewalksinphone.gdpr.GDPRCheckActivity;
import com.torvelor.turtlewalksinphone.houseads.HouseAds_InterstitialActivity;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.util.Timer;
import java.util.TimerTask;

public class LoadingActivity extends Activity implements MoPubInterstitial.InterstitialAdListener {

    String[] loadingTexts;
    String[] tips;
    String[] backupAdPackages;
    String[] backupAdPackagesSamsung;
    int dotsChangeTime;
    int maxDisplayTime;
    int minDisplayTime;
    Timer textTimer;
    Timer maxTimeTimer;
    Timer interstitialTimer;
    Timer backupAdTimer;
    /**
     * True until an interstitial or house ad has been shown; onPause turns it into launchPending.
     */
    boolean interstitialPending = true;
    /**
     * animalRemoved is consumed by onResume to stop TurtleService once, while animalWasRemoved
     * keeps the value for the extra passed to MainActivity.
     */
    boolean animalRemoved = false;
    boolean animalWasRemoved = false;
    private long loadStartTime;
    private MoPubInterstitial interstitial;
    private boolean launchPending;
    private boolean resumed;
    private TextView loadingText;
    private TextView tipText;

    private View backupAdView;
    private boolean skipAds;
    private int backupAdIndex;
    private DisplayHelper adHelper;
    private Resources resources;
    boolean backupAdShown;

    /**
     * Cached image geometry; positionCloseButton recomputes only when the measured size differs,
     * and MIN_VALUE means nothing has been placed yet.
     */
    private int[] backupAdRect = new int[] { Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE }; // x, y, width, height
    boolean isTablet = false;
    /**
     * Set when the interstitial must wait for SDK initialization; the initialization callback then
     * performs the load.
     */
    boolean sdkInitPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        animalRemoved = consumeRemoveAnimalFlag();
        animalWasRemoved = animalRemoved;

        // When BillingManager.hasBoughtAds reports true, no ad logic or layout is set up at all.
        if (BillingManager.hasBoughtAds(this)) {
            // Finishing in onCreate skips onResume, so the walking animal is removed here.
            if (animalRemoved) stopService(new Intent(this, TurtleService.class));
            startMainActivity();
            finish();
            return;
        }

        setContentView(R.layout.activity_loading);

        initMoPub();

        resources = getResources();
        adHelper = DisplayHelper.getInstance(this);
        // A smallest width of 600 dp or more selects the tablet interstitial ad unit.
        isTablet = DisplayHelper.getSmallestWidthDp(this) >= 600;

        // Below API 16, when DisplayHelper.isAdSupported is false, or when the consent state is 1,
        // no interstitial is created and only the house ad path runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && DisplayHelper.isAdSupported(this) &&
                GDPRCheckActivity.getConsentState(this) != 1) {
            interstitial = new MoPubInterstitial(this, resources.getString(isTablet ? R.string.mopub_interstitial_tablet_id :
                    R.string.mopub_interstitial_phone_id));
            interstitial.setInterstitialAdListener(this);

            // On API 17 any Throwable from load is caught and turns into the skipAds path, so the
            // house ad appears after the minimum time.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (MoPub.isSdkInitialized()) {
                    try {
                        interstitial.load();
                    } catch (Throwable throwable) {
                        skipAds = true;
                    }
                }
                else {
                    sdkInitPending = true;
                }
            }
            else {
                if (MoPub.isSdkInitialized()) {
                    interstitial.load();
                }
                else {
                    sdkInitPending = true;
                }
            }
        }
        else {
            skipAds = true;
        }

        backupAdView = findViewById(R.id.view_backUp);

        loadingTexts = resources.getStringArray(R.array.loading_txt);
        tips = resources.getStringArray(R.array.loading_tips);
        backupAdPackages = resources.getStringArray(R.array.loading_backupad_packages);
        backupAdPackagesSamsung = resources.getStringArray(R.array.loading_backupad_packages_samsung);
        dotsChangeTime = resources.getInteger(R.integer.loadingScreen_DotsChangeTimeInMs);
        maxDisplayTime = resources.getInteger(R.integer.loadingScreen_MaxTimeToDiplayLoading);
        minDisplayTime = resources.getInteger(R.integer.loadingScreen_MinTimeToDiplayLoading);

        loadingText = findViewById(R.id.txt_loading);
        tipText = findViewById(R.id.txt_tip);
        // Preferences.nextTipIndex picks the tip and is given the array length as its bound.
        tipText.setText(tips[Preferences.nextTipIndex(this, tips.length)]);

        if (skipAds) {
            // With no interstitial coming, the house ad still waits the minimum display time.
            scheduleBackupAd(minDisplayTime);
        }
        else {
            maxTimeTimer = new Timer();
            // Caps the wait for the interstitial; loadStartTime is the reference for the
            // minimum-time math in the ad callbacks.
            maxTimeTimer.schedule(new BackupAdTimeoutTask(), maxDisplayTime);
            loadStartTime = System.currentTimeMillis();
        }

        interstitialPending = true;
    }

    private void scheduleBackupAd(long delay) {
        // A second call cancels the pending backup task, and a cancelled timer takes no new task,
        // so a fresh timer replaces it.
        if (backupAdTimer == null) {
            backupAdTimer = new Timer();
        }
        else {
            backupAdTimer.cancel();
            backupAdTimer = new Timer();
        }

        backupAdTimer.schedule(new BackupAdDelayTask(), delay);
    }

    private void initMoPub() {
        // Cleared before initialization; onCreate sets it after this call when the SDK isn't
        // ready, so the deferred load relies on the callback arriving after that.
        sdkInitPending = false;
        if (!MoPub.isSdkInitialized()) {
            SdkConfiguration sdkConfiguration;
            SdkConfiguration.Builder configBuilder = new SdkConfiguration.Builder(getString(R.string.mopub_banner_phone_id));
            sdkConfiguration = configBuilder.build();

            MoPub.initializeSdk(LoadingActivity.this, sdkConfiguration, new SdkInitializationListener() {
                @Override
                public void onInitializationFinished() {
                    if (sdkInitPending) {
                        sdkInitPending = false;
                        interstitial.load();
                    }
                }
            });
        }
    }

    private boolean consumeRemoveAnimalFlag() {
        // The pressed-start preference is cleared once read, so it triggers at most one removal;
        // the intent extra can trigger it as well.
        boolean result = Preferences.isPressedStart(this);
        if (result) {
            Preferences.setPressedStart(this, false);
        }
        Bundle extras = getIntent().getExtras();
        return result || extras != null && extras.getBoolean("com.torvelor.loading.removeAnimal");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new Timer each start, because onStop cancels the old one and a cancelled Timer accepts
        // no tasks.
        textTimer = new Timer();
        textTimer.schedule(new LoadingTextTask(), dotsChangeTime, dotsChangeTime);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MoPub.onResume(this);
        resumed = true;
        // Clearing the flag first makes the service stop happen only on the first resume.
        if (animalRemoved) {
            animalRemoved = false;
            stopService(new Intent(this, TurtleService.class));
        }
        // Set by onPause when the user left before any ad was shown.
        if (launchPending) {
            startMainActivity();
        }
    }

    @Override
    protected void onPause() {
        resumed = false;
        if (interstitialPending) {
            // left before any ad was shown: go straight to the main activity when coming back
            launchPending = true;
            interstitialPending = false;
        }
        super.onPause();
        MoPub.onPause(this);
    }

    @Override
    protected void onStop() {
        if (textTimer != null) {
            textTimer.cancel();
        }
        super.onStop();
        MoPub.onStop(this);
    }

    @Override
    protected void onDestroy() {
        // Cancelling every timer keeps queued tasks from posting work to a destroyed activity.
        if (maxTimeTimer != null) maxTimeTimer.cancel();
        if (backupAdTimer != null) backupAdTimer.cancel();
        if (interstitialTimer != null) interstitialTimer.cancel();
        if (interstitial != null) interstitial.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super is never called, so back does nothing until the house ad is visible.
        if (backupAdShown) {
            startMainActivity();
        }
    }

    private void startMainActivity() {
        Intent i = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK clears the existing task, this activity included, so no finish
        // call is needed.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if (animalWasRemoved) {
            i.putExtra("com.torvelor.main.animalWasRemoved", true);
        }
        startActivity(i);
    }

    public void onClickBackUpAd(View v) {
        // The two package arrays are indexed in parallel by the ad chosen in showBackupAd.
        adHelper.openBackupAd(this, backupAdPackages[backupAdIndex], backupAdPackagesSamsung[backupAdIndex]);
    }

    public void onClickExitBackUpAd(View v) {
        startMainActivity();
    }

    private void showBackupAd() {
        if (backupAdShown) {
            return;
        }

        // A ready interstitial still wins over the house ad, even when a timer asked for the house
        // ad.
        if (interstitial != null && interstitial.isReady()) {
            showInterstitial();
        }
        else {
            backupAdShown = true; // prevents race conditions to show this twice

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            backupAdIndex = prefs.getInt("loading.backupadindex", 0);

            // skip ads for packages that are already installed
            int tries = backupAdPackages.length - 1;
            // Skips ads whose package is installed, at most length-1 steps. Example: length 3,
            // stored index 2, packages 2 and 0 installed: 2 to 0 to 1, then tries is 0, so index 1
            // is used even if it were installed.
            while (DisplayHelper.isPackageInstalled(backupAdPackages[backupAdIndex], this) && tries > 0) {
                int newIndex = backupAdIndex + 1;
                if (newIndex > backupAdPackages.length - 1) {
                    newIndex = 0;
                }
                backupAdIndex = newIndex;
                tries--;
            }

            ImageView backupImage = backupAdView.findViewById(R.id.iv_backup_ad);
            // The drawable is looked up by name: the configured prefix plus the index.
            int resId = resources.getIdentifier(resources.getString(R.string.loadingScreen_backupad_res_prefix) +
                    backupAdIndex, "drawable", getPackageName());
            backupImage.setImageResource(resId);

            ImageView closeButton = findViewById(R.id.image_closebutton);
            Rect boundsRect = DisplayHelper.getDrawableBounds(this, resId);
            positionCloseButton(backupImage, closeButton, boundsRect);

            // change up ad index
            SharedPreferences.Editor editor = prefs.edit();
            // Stores the ad after the one shown, wrapping to 0, so the next launch starts with a
            // different ad.
            int nextIndex = backupAdIndex + 1;
            if (nextIndex > backupAdPackages.length - 1) {
                nextIndex = 0;
            }
            editor.putInt("loading.backupadindex", nextIndex);
            editor.commit();

            backupAdView.setVisibility(View.VISIBLE);
        }

        // Reached on both branches, so a later onPause does not set launchPending.
        interstitialPending = false;
    }

    /**
     * Places the close button over the house image assuming the image is fitted inside the view
     * with its aspect ratio kept. The button's center sits at the fractional position from
     * closeButtonPositions within the scaled image, and the result is clamped to the parent.
     */
    private void positionCloseButton(ImageView backupImage, ImageView closeButton, Rect boundsRect) {
        int drawableX = backupImage.getLeft();
        int drawableY = backupImage.getTop();
        int drawableWidth = backupAdRect[2];
        int drawableHeight = backupAdRect[3];

        // Until a bitmap is present the size stays equal to the cached one, so the comparison
        // below skips all positioning.
        if (backupImage.getDrawable() != null && ((BitmapDrawable)backupImage.getDrawable()).getBitmap() != null) {
            drawableWidth = backupImage.getWidth();
            drawableHeight = backupImage.getHeight();
        }

        if (backupAdRect[2] != drawableWidth || backupAdRect[3] != drawableHeight) {
            backupAdRect[0] = drawableX;
            backupAdRect[1] = drawableY;
            backupAdRect[2] = drawableWidth;
            backupAdRect[3] = drawableHeight;

            float offsetX = 0;
            float offsetY = 0;
            float ratioX = (float)backupAdRect[2] / boundsRect.width();
            float ratioY = (float)backupAdRect[3] / boundsRect.height();
            float scaledWidth = drawableWidth;
            float scaledHeight = drawableHeight;

            // The smaller ratio is the scale, and the other axis is centered. Example: view
            // 1000x1000, bounds 500x250: ratioX 2, ratioY 4, so scaledHeight = 500 and offsetY =
            // 250.
            if (ratioX < ratioY) {
                scaledHeight = boundsRect.height() * ratioX;
                offsetY = (backupAdRect[3] - scaledHeight) / 2f;
            }
            else if (ratioX > ratioY) {
                scaledWidth = boundsRect.width() * ratioY;
                offsetX = (backupAdRect[2] - scaledWidth) / 2f;
            }

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)closeButton.getLayoutParams();
            // Continuing the example with position (0.9, 0.1): leftMargin = x + 900 - width/2 and
            // topMargin = 250 + y + 50 - height/2.
            params.leftMargin = (int)offsetX + backupAdRect[0] + (int)(HouseAds_InterstitialActivity
                    .closeButtonPositions[backupAdIndex][0] * scaledWidth) - params.width / 2;
            params.topMargin = (int)offsetY + backupAdRect[1] + (int)(HouseAds_InterstitialActivity
                    .closeButtonPositions[backupAdIndex][1] * scaledHeight) - params.height / 2;

            // in case the measurement is off somehow
            if (params.leftMargin + params.width > ((View)closeButton.getParent()).getWidth()) {
                params.leftMargin = ((View)closeButton.getParent()).getWidth() - params.width;
            }
            // Checked after the right-edge clamp, so a button wider than its parent ends up at 0.
            if (params.leftMargin < 0) {
                params.leftMargin = 0;
            }
            if (params.topMargin + params.height > ((View)closeButton.getParent()).getHeight()) {
                params.topMargin = ((View)closeButton.getParent()).getHeight() - params.height;
            }
            if (params.topMargin < 0) {
                params.topMargin = 0;
            }
            closeButton.setLayoutParams(params);
        }
    }

    private void showInterstitial() {
        interstitial.show();
        interstitialPending = false;
    }

    /**
     * Fires at maxDisplayTime when no load callback cancelled it. When not resumed it does
     * nothing, and launchPending handles the return.
     */
    class BackupAdTimeoutTask extends TimerTask {
        @Override
        public void run() {
            if (resumed) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showBackupAd();
                    }
                });
            }
        }
    }

    class InterstitialOrBackupTask extends TimerTask {
        @Override
        public void run() {
            if (resumed) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Readiness is checked again when the delay ends, because the ad may have
                        // become unavailable.
                        if (interstitial == null || !interstitial.isReady()) {
                            showBackupAd();
                        }
                        else {
                            showInterstitial();
                        }
                    }
                });
            }
        }
    }


    class LoadingTextTask extends TimerTask {

        /**
         * Starting at -1 makes the first tick show index 0; with three texts the sequence is 0, 1,
         * 2, 0.
         */
        private int textIndex = -1;

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textIndex++;
                    if (textIndex > loadingTexts.length - 1) {
                        textIndex = 0;
                    }

                    loadingText.setText(loadingTexts[textIndex]);
                }
            });
        }
    }

    class BackupAdDelayTask extends TimerTask {
        @Override
        public void run() {
            if (resumed) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showBackupAd();
                    }
                });
            }
        }
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        // Once the house ad is shown, a late interstitial is ignored.
        if (!backupAdShown) {
            if (this.interstitial.isReady()) {
                if (maxTimeTimer != null) maxTimeTimer.cancel();

                long currentTime = System.currentTimeMillis();
                // Example: minimum 3000 ms and loaded after 1200 ms, so the ad is shown by a timer
                // in 1800 ms.
                if (currentTime - loadStartTime < minDisplayTime) {
                    interstitialTimer = new Timer();
                    interstitialTimer.schedule(new InterstitialOrBackupTask(), minDisplayTime - (currentTime - loadStartTime));
                }
                else {
                    // When not resumed nothing is shown here, and onPause has already set
                    // launchPending.
                    if (resumed) {
                        showInterstitial();
                    }
                }
            }
            else {
                // Loaded but not ready is handled exactly like a failed load.
                onInterstitialFailed(interstitial, MoPubErrorCode.UNSPECIFIED);
            }
        }
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        if (maxTimeTimer != null) maxTimeTimer.cancel();

        long currentTime = System.currentTimeMillis();
        // Same minimum-time rule as a successful load, but the delayed task shows the house ad.
        if (currentTime - loadStartTime < minDisplayTime) {
            scheduleBackupAd(minDisplayTime - (currentTime - loadStartTime));
        }
        else {
            if (resumed) {
                showBackupAd();
            }
        }
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {

    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {

    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        // The only exit after an interstitial is its dismissal, which goes straight to
        // MainActivity.
        startMainActivity();
    }
}
