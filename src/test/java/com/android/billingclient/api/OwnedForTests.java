package com.android.billingclient.api;

/** Test code alone: makes the billing stand-in report items as owned, as after a purchase. */
public final class OwnedForTests {

    public static void own(String sku) {
        BillingClient.ownedSkus.add(sku);
    }

    public static void clear() {
        BillingClient.ownedSkus.clear();
    }
}
