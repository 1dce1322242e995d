/*
 * Stand-in for the Play billing client, which is not served here: only the members this app calls.
 * It answers as a store where nothing was bought: setup succeeds, no purchase is owned, no product
 * is offered and a purchase flow never completes.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
