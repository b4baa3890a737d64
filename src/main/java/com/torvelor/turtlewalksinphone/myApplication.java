/*
 * At process start, gives the application context to the billing WalletUtils helper and calls
 * Utils.startPOA, both before the base onCreate runs.
 */
package com.torvelor.turtlewalksinphone;

import android.app.Application;

import com.appcoins.migrator.Utils;
import com.appcoins.sdk.billing.helpers.WalletUtils;

public class myApplication extends Application {
    @Override public void onCreate() {

        setApplicationContextSDK();
        launchPOA();



        try {
            // Loads and initialises the AsyncTask class from the main thread; any failure is
            // ignored.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {}

        super.onCreate();
    }

    public void launchPOA() {
        Utils.startPOA(this, getApplicationContext());
    }

    public void setApplicationContextSDK() {
        WalletUtils.setContext(getApplicationContext());
    }
}
