// Stand-in for the IAB v3 sample's IabHelper: setup succeeds, no purchases owned, every purchase flow ends user-cancelled.
package com.qualavik.mylittlepet.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    /** Test hook: a purchase flow asks it; a non-null Purchase ends the flow paid. Only tests set it. */
    public interface PurchaseProvider { Purchase purchase(String sku, String extraData); }
    public static PurchaseProvider fakePurchases;

    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
    public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }
    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) { super(message); }
    }

    final Handler handler = new Handler(Looper.getMainLooper());
    boolean disposed;

    public IabHelper(Context ctx, String base64PublicKey) { }

    public void enableDebugLogging(boolean enable) { }

    void post(Runnable r) {
        handler.post(() -> { if (!disposed) r.run(); });
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        post(() -> listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")));
    }

    public void dispose() { disposed = true; }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        launchPurchaseFlow(act, sku, requestCode, listener, "");
    }

    public void launchPurchaseFlow(Activity act, final String sku, int requestCode, final OnIabPurchaseFinishedListener listener, final String extraData) {
        post(() -> {
            PurchaseProvider p = fakePurchases;
            Purchase purchase = p == null ? null : p.purchase(sku, extraData);
            if (purchase == null) listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
            else listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        });
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) { return false; }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        post(() -> listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        try { queryInventoryAsync(false, null, listener); } catch (IabAsyncInProgressException e) { }
    }

    /** No purchases; with querySkuDetails, local placeholder details for each asked sku (the callers re-query until a price exists). */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        post(() -> {
            Inventory inv = new Inventory();
            if (querySkuDetails && moreSkus != null)
                for (String sku : moreSkus) inv.mSkuMap.put(sku, new SkuDetails(sku, sku, "$0.99", 990000L, "USD"));
            listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
        });
    }

    public static String getResponseDesc(int code) {
        String[] iab = "0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned".split("/");
        String[] helper = ("0:OK/-1001:Remote exception during initialization/-1002:Bad response received/-1003:Purchase signature verification failed/"
                + "-1004:Send intent failed/-1005:User cancelled/-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/"
                + "-1009:Subscriptions not available/-1010:Invalid consumption attempt").split("/");
        if (code <= -1000) {
            int index = -1000 - code;
            return index < helper.length ? helper[index] : code + ":Unknown IAB Helper Error";
        }
        return code < 0 || code >= iab.length ? code + ":Unknown" : iab[code];
    }
}
