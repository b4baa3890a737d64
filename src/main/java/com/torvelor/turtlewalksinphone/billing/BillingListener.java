package com.torvelor.turtlewalksinphone.billing;

/**
 * Callbacks of BillingManager, all on the main thread.
 */
public interface BillingListener {

    void onBillingConnected();

    void onBillingSetupFailed();

    /**
     * price is the store's display string, shown without reformatting.
     */
    void onPriceLoaded(String price);

    void onPurchaseSuccess();

    void onPurchaseFailed();

    void onRemoveAdsOwned();

    void onRemoveAdsNotOwned();
}
