// Stand-in for the MoPub ads SDK's MoPubInterstitial: no ad network behind it. A load answers no
// fill, posted to the main looper. Only a test's own calls change that: setFillForTest makes loads
// fill, and then a load answers loaded, isReady is true and show reports the ad as shown;
// setSilentForTest keeps loads from answering at all.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class MoPubInterstitial {

    private static boolean fill = false;
    private static boolean silent = false;

    private InterstitialAdListener listener;
    private boolean ready = false;
    private boolean destroyed = false;

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    /**
     * Activity and ad unit are ignored; the SDK keeps them for loading.
     */
    public MoPubInterstitial(Activity activity, String adUnitId) {
    }

    /** Test hook: makes later loads fill (true) or answer no fill (false, the default). */
    public static void setFillForTest(boolean value) {
        fill = value;
    }

    /** Test hook: makes later loads never answer (true), as with a network that times out. */
    public static void setSilentForTest(boolean value) {
        silent = value;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (silent || destroyed || listener == null) {
                    return;
                }
                ready = fill;
                if (ready) {
                    listener.onInterstitialLoaded(MoPubInterstitial.this);
                } else {
                    listener.onInterstitialFailed(MoPubInterstitial.this, MoPubErrorCode.NO_FILL);
                }
            }
        });
    }

    public boolean isReady() {
        return ready && !destroyed;
    }

    public boolean show() {
        if (!isReady()) {
            return false;
        }
        ready = false;
        if (listener != null) {
            listener.onInterstitialShown(this);
        }
        return true;
    }

    public void destroy() {
        destroyed = true;
        ready = false;
        listener = null;
    }
}
