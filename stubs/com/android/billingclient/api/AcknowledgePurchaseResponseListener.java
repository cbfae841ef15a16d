package com.android.billingclient.api;

/** Stand-in for Google Play Billing: a callback. */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult result);
}
