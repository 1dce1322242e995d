/*
 * Stand-in for the Play billing client, which is not served here: only the members this app calls.
 * It answers as a store where nothing was bought: setup succeeds, no purchase is owned, no product
 * is offered and a purchase flow never completes.
 */
package com.android.billingclient.api;

/** A product offered by the store; this stand-in offers none, so nothing creates one. */
public class SkuDetails {
    private String sku, title, description, price;

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }
}
