package com.android.billingclient.api;

/** Stand-in for Google Play Billing: a product of the store. */
public class SkuDetails {
    private final String sku;
    final String type;
    private final String title;
    private final String price;

    /**
     * Built from fields here; the real SkuDetails parses a JSON string.
     */
    SkuDetails(String sku, String type, String title, String price) {
        this.sku = sku;
        this.type = type;
        this.title = title;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }
}
