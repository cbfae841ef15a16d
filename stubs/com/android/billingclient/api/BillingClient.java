package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for Google Play Billing (a billing service; not rebuilt here). Connecting always
 * succeeds. The store holds only the products that the run or test playing it has added. It answers
 * unpaid: a billing flow ends with no purchase and USER_CANCELED, unless a test's own call to
 * completeNextFlow() lets the next flow report one PURCHASED, unacknowledged purchase with a token
 * of the store's. Answers arrive on the main thread, as the real client's do.
 */
public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    private static final List<SkuDetails> store = new ArrayList<>();
    private static final Set<String> tokens = new HashSet<>();
    private static boolean completeNextFlow;
    private static int purchases;
    private static SkuDetails lastFlow;

    /** Playing the store: offers a product. */
    public static void addProduct(String sku, String type, String title, String price) {
        store.add(new SkuDetails(sku, type, title, price));
    }

    /** Playing the store: empties it and forgets its purchases. */
    public static void clearStore() {
        store.clear();
        tokens.clear();
        completeNextFlow = false;
        lastFlow = null;
    }

    /** A test's own call: the next billing flow is paid for. */
    public static void completeNextFlow() {
        completeNextFlow = true;
    }

    /** The product of the last billing flow launched, or null. */
    public static SkuDetails lastFlow() {
        return lastFlow;
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * This always reports OK on the next main-loop turn; the library's connection can fail or
     * drop.
     */
    public void startConnection(BillingClientStateListener l) {
        main.post(() -> l.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    /**
     * This answers even before startConnection; the library's client reports SERVICE_DISCONNECTED
     * when it is not connected.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails d : store) {
            if (d.type.equals(params.type) && params.skus.contains(d.getSku())) {
                found.add(d);
            }
        }
        main.post(() -> l.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    /**
     * No purchase screen opens and the launch result is always OK, whereas the library shows the
     * store's UI and can fail at launch.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        lastFlow = params.skuDetails;
        if (completeNextFlow) {
            completeNextFlow = false;
            String token = "token-" + (++purchases) + "-" + lastFlow.getSku();
            tokens.add(token);
            List<Purchase> bought = Collections.singletonList(new Purchase(token));
            main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), bought));
        } else {
            main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    private static BillingResult issued(String token) {
        return new BillingResult(tokens.contains(token) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        BillingResult result = issued(params.purchaseToken);
        main.post(() -> l.onAcknowledgePurchaseResponse(result));
    }

    /** A consumed purchase is the store's no longer. */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        BillingResult result = issued(params.purchaseToken);
        tokens.remove(params.purchaseToken);
        main.post(() -> l.onConsumeResponse(result, params.purchaseToken));
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This does nothing; the library's build() throws when pending purchases were not enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * A null listener is accepted here, unlike the library's build(), which throws without
         * one.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
