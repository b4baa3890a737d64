// Stand-in for the Play Billing library's BillingClient: a store that answers unpaid. It connects,
// owns no purchase and knows no price, and a purchase flow ends with the user-cancelled code (1).
// Only a test's own calls (setPriceForTest, setOwnedForTest, setPayingForTest) give a SKU a price,
// make it owned or let a purchase flow complete. Answers are posted to the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    private static final Map<String, String> prices = new HashMap<>();
    private static final Map<String, Purchase> owned = new HashMap<>();
    private static boolean paying = false;

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Test hook: the price the store gives for a SKU, or none with null. */
    public static void setPriceForTest(String sku, String price) {
        if (price == null) {
            prices.remove(sku);
        } else {
            prices.put(sku, price);
        }
    }

    /** Test hook: whether the user owns a SKU. */
    public static void setOwnedForTest(String sku, boolean value) {
        if (value) {
            owned.put(sku, new Purchase(sku, "token." + sku));
        } else {
            owned.remove(sku);
        }
    }

    /** Test hook: whether the user completes a purchase flow instead of cancelling it. */
    public static void setPayingForTest(boolean value) {
        paying = value;
    }

    /**
     * This stub ignores the context. Play Billing's client uses the context to connect to the
     * store.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {

        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(0);
            }
        });
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final String sku = params.getSku();
        if (owned.containsKey(sku)) {
            // ITEM_ALREADY_OWNED
            return 7;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (paying) {
                    setOwnedForTest(sku, true);
                    List<Purchase> purchases = new ArrayList<>();
                    purchases.add(owned.get(sku));
                    listener.onPurchasesUpdated(0, purchases);
                } else {
                    // USER_CANCELED
                    listener.onPurchasesUpdated(1, null);
                }
            }
        });
        return 0;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            if (prices.containsKey(sku)) {
                details.add(new SkuDetails(sku, prices.get(sku)));
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(0, details);
            }
        });
    }

    /**
     * This stub ignores skuType and returns every owned SKU. Play Billing returns only the
     * purchases of the given type.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(0, new ArrayList<>(owned.values()));
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener consumeListener) {
        for (Purchase purchase : new ArrayList<>(owned.values())) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                owned.remove(purchase.getSku());
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                consumeListener.onConsumeResponse(0, purchaseToken);
            }
        });
    }
}
