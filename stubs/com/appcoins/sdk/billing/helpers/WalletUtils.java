// Stand-in for the AppCoins SDK's WalletUtils, a billing service: setting its context does
// nothing here.
package com.appcoins.sdk.billing.helpers;

import android.content.Context;

public class WalletUtils {

    public static void setContext(Context context) {
    }
}
