/*
 * Owned purchases keyed by SKU, filled by IabHelper through addPurchase; a later purchase with the
 * same SKU replaces the earlier one, and unknown SKUs give false or null.
 */
package com.beltarel.romin.purchase;

import java.util.HashMap;
import java.util.Map;

/**
 * The items and subscriptions the user owns, by SKU.
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
