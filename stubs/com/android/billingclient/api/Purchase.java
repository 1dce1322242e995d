/*
 * Stand-in for the Play billing client, which is not served here: only the members this app calls.
 * It answers as a store where nothing was bought: setup succeeds, no purchase is owned, no product
 * is offered and a purchase flow never completes.
 */
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
