package com.qualavik.mylittlepet.billing;

import org.json.JSONObject;

/** Test side: sets the billing stand-in to paid (and puts it back); the stand-in itself always answers unpaid. */
public class PaidStore {
    static int orders;

    /** Every purchase flow from now on ends paid, as the store would report it. */
    public static void pay() {
        IabHelper.fakePurchases = (sku, payload) -> purchase(sku, payload);
    }

    /** The account owns an unconsumed purchase, as when the app stopped between payment and consumption. */
    public static void own(String sku, String payload) {
        IabHelper.owned.put(sku, purchase(sku, payload));
    }

    public static boolean owns(String sku) {
        return IabHelper.owned.containsKey(sku);
    }

    public static void reset() {
        IabHelper.fakePurchases = null;
        IabHelper.owned.clear();
    }

    static Purchase purchase(String sku, String payload) {
        try {
            String json = new JSONObject().put("orderId", "GPA.test-" + (++orders)).put("productId", sku).put("purchaseState", 0)
                    .put("developerPayload", payload == null ? "" : payload).put("purchaseToken", "token-" + orders).toString();
            return new Purchase("inapp", json, "signature");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
