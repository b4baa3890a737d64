/*
 * Wraps the Play Billing client for one in-app item that removes ads. It connects, loads and
 * caches that item's price, checks whether the item is owned, launches its purchase and can
 * consume it. A single shared instance is kept, and getInstance rebinds it to the latest Activity
 * and listener. startConnection must succeed before the price query, the owned-item check or the
 * purchase flow do anything, because each returns early while connected is false. Results go to
 * the listener and are saved in private SharedPreferences: the price, when it was last fetched,
 * and a purchase timestamp that the static hasBoughtAds reads without any connection.
 */
package com.torvelor.turtlewalksinphone.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.torvelor.turtlewalksinphone.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Created once by getInstance and never cleared here, so the client is built from the first
     * Activity that asks for it.
     */
    private static BillingManager instance;

    private Activity activity;
    private BillingListener listener;
    private BillingClient billingClient;
    /**
     * Only the setup and disconnect callbacks write this flag.
     */
    private boolean connected = false;
    /**
     * Seeded from preferences in the constructor, so queryPrice can report a cached price before
     * any network query or connection.
     */
    private String removeAdsPrice = null;

    private BillingManager(Activity context, BillingListener listener) {
        // The client is built with this object as its purchase listener, so every purchase result
        // arrives in onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(context).setListener(this).build();

        this.activity = context;
        this.listener = listener;

        removeAdsPrice = getSavedPrice(this.activity);
    }

    public static BillingManager getInstance(Activity activity, BillingListener listener) {

        if (instance == null) {
            DebugLog.log("[Billing] Creating Billing instance...");
            instance = new BillingManager(activity, listener);
        } else {
            // a screen opened later takes over the flows and callbacks
            instance.activity = activity;
            instance.listener = listener;
        }

        return instance;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Reads the saved price rather than the field. After a successful query both hold the same
     * value, because queryPrice writes them together.
     */
    public String getRemoveAdsPrice() {
        return getSavedPrice(activity);
    }

    /**
     * Works without a connection: the stored time must be a positive timestamp earlier than now.
     * Long.MIN_VALUE gives false; it is both the default and the value checkBoughtItems writes
     * when the item is missing. A time in the future, such as after the device clock is set back,
     * also gives false.
     */
    public static boolean hasBoughtAds(Context context) {
        long time = getPurchaseTime(context);

        DebugLog.log("[Billing] Checking in memory if ads were bought. time=" + time +
                " time < System.currentTimeMillis() ?" + (time < System.currentTimeMillis()));

        return time != Long.MIN_VALUE && time > 0 && time < System.currentTimeMillis();
    }

    /**
     * Connection is asynchronous, so the flag and listener calls happen later in the callbacks
     * below, not before this method returns.
     */
    public void startConnection() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
                DebugLog.log("[Billing] Billing setup finished with code " + billingResponseCode);
                // 0 is the library's OK code. connected is set first because queryPrice and
                // checkBoughtItems both return early without it. The owned check passes false, so
                // a restored purchase is kept rather than consumed.
                if (billingResponseCode == 0) {
                    DebugLog.log("[Billing] Billing connected");
                    connected = true;

                    queryPrice();
                    checkBoughtItems(false);

                    if (listener != null) listener.onBillingConnected();
                } else {
                    if (listener != null) listener.onBillingSetupFailed();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Nothing here reconnects after a drop; startConnection must be called again
                // before purchases or queries work.
                connected = false;
            }
        });
    }

    /**
     * When not connected this returns silently with no listener call, so callers should check
     * isConnected or wait for onBillingConnected.
     */
    public void launchPurchase(String skuID) {
        if (connected) {
            DebugLog.log("[Billing] Starting purchase flow...");
            BillingFlowParams fParams = BillingFlowParams.newBuilder().setSku(skuID).setType("inapp").build();
            int responseCode = billingClient.launchBillingFlow(activity, fParams);

            DebugLog.log("[Billing] Starting purchase flow response code=" + responseCode);

            // 7: item already owned
            if (responseCode == 7) {
                // No flow is shown when the item is already owned, so the purchase is recorded
                // directly with no Purchase object; handlePurchase ignores its argument.
                handlePurchase(null);
            }
        }
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        DebugLog.log("[Billing] onPurchase responseCode=" + responseCode);
        // Code 7 counts as success so an already owned item still unlocks. Any other code, or a
        // null list, reports failure.
        if ((responseCode == 0 || responseCode == 7)
                && purchases != null) {
            for (Purchase purchase : purchases) {
                // Each purchase in the list stamps the time again and fires onPurchaseSuccess
                // again.
                handlePurchase(purchase);
            }
        } else {
            DebugLog.log("[Billing] onPurchase failed.");
            if (listener != null) listener.onPurchaseFailed();
        }
    }

    private void handlePurchase(Purchase purchase) {

        // Overwrites any earlier purchase time with now, unlike checkBoughtItems, which keeps an
        // existing one.
        recordPurchaseTime();

        if (listener != null) {
            listener.onPurchaseSuccess();
        }
    }

    private void recordPurchaseTime() {
        long nextTime = System.currentTimeMillis();
        savePurchaseTime(activity, nextTime);
    }

    private void queryPrice() {

        DebugLog.log("[Billing] Checking price. removeAdsPrice = " + removeAdsPrice +
                " needToUpdatePrice() ? " + needToUpdatePrice());

        // Skips the network when offline or when a cached price is under a day old, but still
        // reports any cached price. With no cached price and no connection, nothing is reported.
        if (!connected || (removeAdsPrice != null && !needToUpdatePrice())) {
            if (removeAdsPrice != null && listener != null) {
                listener.onPriceLoaded(removeAdsPrice);
            }
            return;
        }

        List<String> skuList = new ArrayList<>();
        skuList.add("com.torvelor.purchase.turtleinphone.removeads");

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType("inapp");

        // The answer arrives later on this callback. Errors and a null list are dropped and leave
        // the cached price and check time untouched, so the next call retries.
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {

                if (responseCode == 0 && skuDetailsList != null) {
                    // Process the result.

                    for (SkuDetails skuDetails : skuDetailsList) {
                        String sku = skuDetails.getSku();
                        String price = skuDetails.getPrice();

                        if ("com.torvelor.purchase.turtleinphone.removeads".equals(sku)) {
                            removeAdsPrice = price;
                            DebugLog.log("[Billing] Price is " + price);
                            // The check time is saved only on a matching result, so a failed query
                            // never delays the next refresh by a day.
                            saveLastPriceCheck(activity);
                            savePrice(activity, removeAdsPrice);

                            if (listener != null) {
                                listener.onPriceLoaded(removeAdsPrice);
                            }
                        }
                    }
                }
            }
        });
    }

    // the price is refreshed at most once a day
    private boolean needToUpdatePrice() {
        // 86400000 ms is 24 hours. With no saved check, the default 0 makes diff roughly the whole
        // epoch span, so the first call always refreshes.
        long diff = System.currentTimeMillis() - getLastPriceCheck(activity);
        return diff > 86400000L;
    }

    /**
     * Asks the client's local purchase cache for in-app items and syncs the stored purchase time
     * with it. A failed query changes nothing. A successful one with no matching item resets the
     * time and reports not owned. Passing true also consumes the item.
     */
    public void checkBoughtItems(boolean consumePurchase) {

        DebugLog.log("[Billing] Checking bought items...");

        if (!connected) {
            return;
        }

        Purchase.PurchasesResult queryResult = billingClient.queryPurchases("inapp");

        if (queryResult.getResponseCode() == 0) {

            List<Purchase> purchaseList = queryResult.getPurchasesList();
            boolean found = false;
            if (purchaseList != null) {
                for (int i = 0; i < purchaseList.size(); i++) {
                    Purchase item = purchaseList.get(i);

                    DebugLog.log("[Billing] Checking item " + item.getSku());

                    if (item.getSku().equals("com.torvelor.purchase.turtleinphone.removeads")) {

                        DebugLog.log("[Billing] "+item.getSku()+" was bought");

                        if (listener != null) {
                            listener.onRemoveAdsOwned();
                        }

                        // Stamps only when no time is stored, so an earlier purchase time survives
                        // repeated checks.
                        if (getPurchaseTime(activity) == Long.MIN_VALUE) {
                            recordPurchaseTime();
                        }

                        // Consuming is asynchronous and does not clear the stored time, so
                        // hasBoughtAds stays true locally until a later check no longer finds the
                        // item.
                        if (consumePurchase) consumePurchase(item.getPurchaseToken());

                        found = true;
                    }
                }

                if (!found) {
                    // Long.MIN_VALUE is also what getPurchaseTime returns for an absent key, so
                    // this reads as never bought.
                    savePurchaseTime(activity, Long.MIN_VALUE);
                    if (listener != null) listener.onRemoveAdsNotOwned();
                }
            }
        }
    }

    /**
     * Overwritten by every getKeySuffix call; nothing else here writes it.
     */
    static byte[] keySuffixBytes;

    // suffix appended to the purchase time preference key
    private static String getKeySuffix() {
        // Both savePurchaseTime and getPurchaseTime append this suffix. Changing these bytes makes
        // stored purchase times unreachable, so hasBoughtAds returns false until a time is
        // recorded again.
        keySuffixBytes = new byte[]{93, 100, 88, 47, 88, 30, 21, 97, 34, 116, 45, 88, 111, 99};
        return new String(keySuffixBytes);
    }

    public void consumePurchase(String purchaseToken) {

        // Only success is logged; other codes are dropped with no listener call.
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(int responseCode, String purchaseToken) {
                if (responseCode == 0) {
                    // Handle the success of the consume operation.
                    DebugLog.log("[Billing] Purchase was consumed");
                }
            }
        };

        billingClient.consumeAsync(purchaseToken, listener);
    }

    /**
     * All helpers below share one private preferences file. Renaming the file or its keys loses
     * the saved price, check time and purchase state.
     */
    public static final void saveLastPriceCheck(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("com.torvelor.shared.billingname_turtle", Context.MODE_PRIVATE).edit();
        editor.putLong("com.torvelor.shared.value.lastTimePrizeCheck", System.currentTimeMillis());
        // commit writes synchronously, so the value is stored before the method returns, at the
        // cost of blocking the calling thread.
        editor.commit();
    }

    public static final long getLastPriceCheck(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("com.torvelor.shared.billingname_turtle", Context.MODE_PRIVATE);
        return preferences.getLong("com.torvelor.shared.value.lastTimePrizeCheck", 0L);
    }

    public static final void savePrice(Context context, String price) {
        SharedPreferences.Editor editor = context.getSharedPreferences("com.torvelor.shared.billingname_turtle", Context.MODE_PRIVATE).edit();
        editor.putString("com.torvelor.shared.value.purchasePrize", price);
        editor.commit();
    }

    public static final String getSavedPrice(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("com.torvelor.shared.billingname_turtle", Context.MODE_PRIVATE);
        // Returns null until the first successful price query.
        return preferences.getString("com.torvelor.shared.value.purchasePrize", null);
    }

    public static final void savePurchaseTime(Context context, long val) {
        SharedPreferences.Editor editor = context.getSharedPreferences("com.torvelor.shared.billingname_turtle", Context.MODE_PRIVATE).edit();
        editor.putLong("com.torvelor.shared.value.purchaseSuccessTime" + getKeySuffix(), val);
        editor.commit();
    }

    public static final long getPurchaseTime(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("com.torvelor.shared.billingname_turtle", Context.MODE_PRIVATE);
        return preferences.getLong("com.torvelor.shared.value.purchaseSuccessTime" + getKeySuffix(), Long.MIN_VALUE);
    }

}
