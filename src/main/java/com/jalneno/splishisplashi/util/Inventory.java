/*
 * Holds the purchases and item details of one inventory query, each keyed by sku, so a second
 * entry for the same sku replaces the first and a missing sku gives null.
 */
package com.jalneno.splishisplashi.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Inventory {

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }

    public void erasePurchase(String sku) {
        mPurchaseMap.remove(sku);
    }

    void addSkuDetails(SkuDetails details) {
        mSkuMap.put(details.getSku(), details);
    }

    Collection<String> getOwnedSkus() {
        // A live view of the keys, not a copy.
        return mPurchaseMap.keySet();
    }


    private Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    private Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();
}
