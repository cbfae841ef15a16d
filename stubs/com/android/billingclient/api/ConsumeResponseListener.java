package com.android.billingclient.api;

/** Stand-in for Google Play Billing: a callback. */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult result, String purchaseToken);
}
