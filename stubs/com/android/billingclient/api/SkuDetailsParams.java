/*
 * Holds a product list and a product type, and build() checks neither, unlike Play Billing, which
 * throws when either is missing.
 */
package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Google Play Billing: which products of which type to look up. */
public class SkuDetailsParams {
    final List<String> skus;
    final String type;

    private SkuDetailsParams(Builder b) {
        skus = b.skus;
        type = b.type;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private List<String> skus;
        private String type;

        public Builder setSkusList(List<String> skus) {
            this.skus = skus;
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(this);
        }
    }
}
