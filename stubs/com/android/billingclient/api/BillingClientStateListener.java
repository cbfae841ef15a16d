package com.android.billingclient.api;

/** Stand-in for Google Play Billing: a callback. */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);
    void onBillingServiceDisconnected();
}
