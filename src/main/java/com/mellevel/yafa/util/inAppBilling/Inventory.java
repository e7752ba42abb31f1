package com.mellevel.yafa.util.inAppBilling;

import java.util.HashMap;
import java.util.Map;

/**
 * The items the user owns, by sku, as found by IabHelper.queryInventoryAsync; only purchases whose
 * signature was verified are in it.
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    /**
     * Returns the purchase of the sku, or null if it is not owned.
     */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
