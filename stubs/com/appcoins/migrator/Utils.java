// Stand-in for the AppCoins SDK's migrator Utils, an ad and billing service: starting its proof of
// attention does nothing here.
package com.appcoins.migrator;

import android.app.Application;
import android.content.Context;

public class Utils {

    public static void startPOA(Application application, Context context) {
    }
}
