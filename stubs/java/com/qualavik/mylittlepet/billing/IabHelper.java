// Stand-in for the IAB v3 sample's IabHelper: setup succeeds; the store's purchase screen answers at once through the
// activity's onActivityResult, as the real one does, and ends user-cancelled (unpaid) unless a test set it paid; a paid
// purchase stays owned, in the inventory, until it is consumed.
package com.qualavik.mylittlepet.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    /** Test hook: a purchase flow asks it; a non-null Purchase ends the flow paid. Only tests set it. */
    public interface PurchaseProvider { Purchase purchase(String sku, String extraData); }
    public static PurchaseProvider fakePurchases;
    /** What this device's account owns and has not consumed, by sku, as the store keeps it. */
    static final Map<String, Purchase> owned = new LinkedHashMap<>();

    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
    public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }
    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) { super(message); }
    }

    final Handler handler = new Handler(Looper.getMainLooper());
    boolean disposed;
    int purchaseRequestCode = -1;
    OnIabPurchaseFinishedListener purchaseListener;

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

    public void launchPurchaseFlow(final Activity act, final String sku, final int requestCode, final OnIabPurchaseFinishedListener listener, final String extraData) {
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
        post(() -> { // the store's screen closes: paid only when a test's provider pays
            PurchaseProvider p = fakePurchases;
            Purchase purchase = p == null ? null : p.purchase(sku, extraData);
            Intent data = new Intent();
            if (purchase != null) {
                owned.put(sku, purchase);
                data.putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
                data.putExtra("INAPP_PURCHASE_DATA", purchase.getOriginalJson());
                data.putExtra("INAPP_DATA_SIGNATURE", purchase.getSignature());
            }
            try {
                Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                result.setAccessible(true);
                result.invoke(act, requestCode, purchase == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The store screen's result: true when it answers this helper's purchase flow (requestCode first, as in the sample). */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != purchaseRequestCode || purchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        String json = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        Purchase purchase = null;
        try {
            if (resultCode == Activity.RESULT_OK && json != null) purchase = new Purchase("inapp", json, data.getStringExtra("INAPP_DATA_SIGNATURE"));
        } catch (org.json.JSONException e) { }
        if (purchase == null) listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        else listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        post(() -> {
            owned.remove(purchase.getSku());
            listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
        });
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        try { queryInventoryAsync(false, null, listener); } catch (IabAsyncInProgressException e) { }
    }

    /** The owned purchases; with querySkuDetails, local placeholder details for each asked sku (the callers re-query until a price exists). */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        post(() -> {
            Inventory inv = new Inventory();
            inv.mPurchaseMap.putAll(owned);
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
