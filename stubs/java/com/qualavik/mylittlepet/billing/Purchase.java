// Stand-in for the IAB v3 sample's Purchase: an in-app purchase parsed from its JSON.
package com.qualavik.mylittlepet.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the purchase JSON as the sample does but keeps no package name, purchase time or
 * auto-renew flag, all of which the sample's Purchase also exposes.
 */
public class Purchase {
    String mItemType, mOrderId, mSku, mDeveloperPayload, mToken, mOriginalJson, mSignature;
    int mPurchaseState;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("token", o.optString("purchaseToken"));
        mSignature = signature;
    }

    public String getItemType() { return mItemType; }
    public String getOrderId() { return mOrderId; }
    public String getSku() { return mSku; }
    public int getPurchaseState() { return mPurchaseState; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getToken() { return mToken; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }

    @Override
    public String toString() { return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson; }
}
