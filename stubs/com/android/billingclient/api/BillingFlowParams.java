/*
 * Stand-in for the Play billing client, which is not served here: only the members this app calls.
 * It answers as a store where nothing was bought: setup succeeds, no purchase is owned, no product
 * is offered and a purchase flow never completes.
 */
package com.android.billingclient.api;

public class BillingFlowParams {
    private String sku;
    private String type;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSku(String sku) {
            params.sku = sku;
            return this;
        }

        public Builder setType(String type) {
            params.type = type;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
