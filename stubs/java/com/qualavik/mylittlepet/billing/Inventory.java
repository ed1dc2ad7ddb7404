// Stand-in for the IAB v3 sample's Inventory: SKU details and owned purchases.
package com.qualavik.mylittlepet.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    Map<String, SkuDetails> mSkuMap = new HashMap<>();
    Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }

    public List<Purchase> getAllPurchases() { return new ArrayList<>(mPurchaseMap.values()); }
}
