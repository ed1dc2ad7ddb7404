/*
 * Drives Google Play in-app billing through an IabHelper and reports each outcome to the listener
 * inherited from InAppAdapter. Setup is asynchronous: initAdapterModule starts it,
 * onIabSetupFinished asks for owned purchases, and onQueryInventoryFinished keeps a pending
 * purchase before reporting Opened or NeedRetry. A purchase from requestPurchase is stored by
 * onIabPurchaseFinished, turned into JSON by getPurchaseData, and cleared by onConsumeFinished,
 * which also sends a Google Analytics purchase hit. Product details fetched by queryInventory go
 * into a static cache that the price getters and the analytics hit read.
 */
package com.qualavik.mylittlepet.billing;

import android.app.Activity;
import android.content.Intent;

import app.util.AlertUtil;
import app.util.Logger;
import app.util.PrefUtil;
import app.util.TextUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GoogleInAppAdapter.java
 * 구글 결제 처리 루틴 (안드로이드 결제시 사용)
 */
public class GoogleInAppAdapter extends InAppAdapter implements IabHelper.OnConsumeFinishedListener, IabHelper.OnIabPurchaseFinishedListener, IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener {
    /**
     * Created in initAdapterModule and set back to null by closeAdapterModule or a failed init;
     * every billing call in this class goes through it.
     */
    IabHelper helper;
    /**
     * The single purchase held between purchase success and consumption; it is set from the owned
     * inventory at setup or from a finished purchase, and cleared only after a successful consume.
     */
    Purchase purchase; // 현재 purchase 정보
    /**
     * Static, so cached details outlive adapter instances and a close/init cycle; it is filled
     * only by the queryInventory callback and keyed by product id.
     */
    static HashMap<String, SkuDetails> skuDetailsCache = new HashMap<>();

    /* inapp */
    public boolean initAdapterModule() {
        // Returns true as soon as setup has been started; whether setup worked arrives later in
        // onIabSetupFinished. Any throwable from construction or startSetup leaves helper null and
        // returns false, which InAppManager turns into NotAvailable.
        try {
            helper = new IabHelper(context, Constants.PUBLIC_KEY);
            helper.enableDebugLogging(Constants.IS_DEV_MODE);
            helper.startSetup(this);
        }
        catch(Throwable e) {
            helper = null;
            return false;
        }
        return true;
    }

    public void closeAdapterModule() {
        if(helper == null) return;
        try {
            // Errors from dispose are ignored so the helper reference is still cleared afterwards.
            helper.dispose();
        }
        catch(Throwable e) {
            // do nothing
        }
        this.helper = null;
    }

    public boolean hasPurchase() {
        return (purchase != null);
    }

    public String getCurrentProductId() {
        if(purchase == null) return null;
        return purchase.getSku();
    }

    /**
     * Reads the held purchase directly, so it relies on purchase being set; InAppManager calls it
     * only after hasPurchase returns true.
     */
    public JSONObject getPurchaseData() {
        JSONObject json = new JSONObject();
        try {
            json.put("itemId", purchase.getSku());
            json.put("signedData", purchase.getOriginalJson());
            json.put("signature", purchase.getSignature());
            // When Google gives no order id, one is generated as "test_" plus the current
            // milliseconds and saved in preferences, so repeated calls before consumption send the
            // same id; onConsumeFinished removes the saved id after a successful consume.
            if(TextUtil.isEmpty(purchase.getOrderId())) {
                String orderId = PrefUtil.getStrValue(AppInfo.getInstance().getContext(), "IAPOrderId", null);
                if(orderId == null) {
                    orderId = "test_" + System.currentTimeMillis();
                    PrefUtil.setStrValue(AppInfo.getInstance().getContext(), "IAPOrderId", orderId);
                }
                json.put("orderId", orderId);
            }
            else {
                json.put("orderId", purchase.getOrderId());
            }

            // check developer payload
            String sData = purchase.getDeveloperPayload();
            // The payload is split at its first comma only, so "u1,Hi, there" gives friendUid "u1"
            // and giftMessage "Hi, there"; a payload without a comma adds neither key.
            if(sData != null && sData.contains(",")) {
                int delPos = sData.indexOf(',');
                String friendUid = sData.substring(0, delPos);
                String giftMessage = sData.substring(delPos+1);

                json.put("friendUid", friendUid);
                json.put("giftMessage", giftMessage);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public void requestPurchase(Activity activity, String productId, String payload, int reqCode) {
        try {
            // A null payload selects the launch overload that takes no developer payload.
            if(payload == null) {
                helper.launchPurchaseFlow(activity, productId, reqCode, this);
            }
            else {
                helper.launchPurchaseFlow(activity, productId, reqCode, this, payload);
            }
        }
        catch(Throwable e) {
            // On any error the caller is first told the purchase failed, then only the helper is
            // rebuilt, keeping context and listener, and an alert is shown; the activity must be a
            // BaseActivity for the cast.
            listener.onInAppAdapterPurchaseResult(this, false);
            closeAdapterModule(); // retry
            initAdapterModule();
            AlertUtil.showAlertOK((BaseActivity)activity, Constants.getResString(R.string.etc_alert_error_billing));
        }
    }

    public void consumePurchase(Activity activity) {
        // With no held purchase this returns without any callback to the listener.
        if(purchase == null) return;

        try {
            helper.consumeAsync(purchase, this);
        }
        catch(Throwable e) {
            // Uses the same recovery as requestPurchase: report failure, rebuild the helper, then
            // alert.
            listener.onInAppAdapterConsumeResult(this, false);
            closeAdapterModule(); // retry
            initAdapterModule();
            AlertUtil.showAlertOK((BaseActivity)activity, Constants.getResString(R.string.etc_alert_error_billing));
        }
    }


    /* events */
    @Override // implements OnIabSetupFinishedListener
    public void onIabSetupFinished(IabResult result) {
        // if SetupFinished success, call queryInventoryAsync
        if(result.isFailure()) {
            // A failed setup reports NeedRetry; a successful one reports nothing here and leaves
            // the Opened report to the inventory callback.
            if(listener != null) listener.onInAppAdapterInitResult(this, InAppManager.InAppState.NeedRetry);
            return;
        }
        try {
            helper.queryInventoryAsync(this);
        }
        catch(Throwable e) {

        }
    }

    @Override // implements QueryInventoryFinishedListener
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        if(Logger.canLog) Logger.writeLog(Logger.TAG_IAB, "onQueryInventoryFinished : " + result);

        // set current purchase data
        if(result.isFailure()) {
            if(listener != null) listener.onInAppAdapterInitResult(this, InAppManager.InAppState.NeedRetry);
            return;
        }
        // Only the first purchase whose state equals 0 is kept; if none qualifies, the previously
        // held purchase is left as it was, and Opened is reported in either case.
        List<Purchase> list = inventory.getAllPurchases();
        for(Purchase purchase : list) {
            if(purchase.getPurchaseState() != 0) {
                continue;
            }
            if(Logger.canLog) Logger.writeLog(Logger.TAG_IAB, "currentPurchase : " + purchase);
            this.purchase = purchase;
            break;
        }

        if(listener != null) listener.onInAppAdapterInitResult(this, InAppManager.InAppState.Opened);
    }

    @Override // implements OnIabPurchaseFinishedListener
    public void onIabPurchaseFinished(IabResult result, Purchase info) {
        if(result.isFailure()) {
            // A failed purchase leaves any held purchase untouched.
            if(listener != null) listener.onInAppAdapterPurchaseResult(this, false);
            return;
        }
        // purchase success
        purchase = info;
        // The purchase is stored before the listener runs so the listener can read its product id
        // and price.
        if(listener != null) listener.onInAppAdapterPurchaseResult(this, true);
    }

    @Override
    public boolean handleActivityResult(int requestCode, int responseCode, Intent data) {
        return helper.handleActivityResult(responseCode, requestCode, data);
    }

    @Override // implements OnConsumeFinishedListener
    public void onConsumeFinished(Purchase purchase, IabResult result) {
        boolean success = result.isSuccess();
        // The listener runs before the purchase is cleared, so during that callback hasPurchase
        // and getPurchaseData still see the consumed purchase. On success the saved generated
        // order id is removed and the purchase from the callback argument is tracked.
        if(listener != null) listener.onInAppAdapterConsumeResult(this, success);

        if(success) {
            PrefUtil.removeValue(AppInfo.getInstance().getContext(),"IAPOrderId");
            this.purchase = null;
            if(purchase != null) trackPurchase(purchase);
        }
    }

    /* Skus */
    @Override
    public void queryInventory(final List<String> skus) {
        try {
            // Passing true asks for product details of the listed ids. The callback caches details
            // per id, leaving ids without details unchanged, and reports success as "inventory is
            // not null". If another async operation is running, the exception is printed and no
            // inventory result is reported.
            helper.queryInventoryAsync(
                true,
                skus, // product id list
                new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                        if(inventory != null) {
                            for(String id : skus) {
                                SkuDetails details = inventory.getSkuDetails(id);
                                if(details != null) skuDetailsCache.put(id, details);
                            }
                        }

                        if(listener != null) listener.onInAppAdapterInventoryResult(
                            GoogleInAppAdapter.this, inventory != null);
                    }
                }
            );
        }
        catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }

    }

    @Override
    public String getItemPrice(String id) {
        if(skuDetailsCache == null) return null;
        SkuDetails details = skuDetailsCache.get(id);
        if(details == null) return null;
        return details.getPrice();
    }

    @Override
    public double getItemPriceDouble(String id) {
        if(skuDetailsCache == null) return 0f;
        SkuDetails details = skuDetailsCache.get(id);
        if(details == null) return 0f;
        // Micros are divided by one million, so 2,500,000 micros gives 2.5; an id with no cached
        // details gives 0.
        return details.getPriceAmountMicros() / 1000000f;
    }

    @Override
    public String getItemPriceCurrency(String id) {
        if(skuDetailsCache == null) return null;
        SkuDetails details = skuDetailsCache.get(id);
        if(details == null) return null;
        return details.getPriceCurrencyCode();
    }

    @Override
    public boolean hasItemPrice(String id) {
        if(skuDetailsCache == null) return false;
        // True only after queryInventory has cached details for this id.
        return (skuDetailsCache.get(id) != null);
    }

    // in app purchase tracking
    void trackPurchase(Purchase purchase) {
        // Tracking is skipped when the consumed product has no cached details, since both name and
        // price come from them.
        if(skuDetailsCache == null) return;
        String sku = purchase.getSku();
        SkuDetails details = skuDetailsCache.get(sku);
        if(details == null) return;

        double price = details.getPriceAmountMicros() / 1000000.0;
        String transactionId = purchase.getOrderId();
        Double revenue = Double.valueOf(price);
        // Tax is a tenth of revenue, so a price of 2.5 is sent with tax 0.25.
        Double tax = revenue * 0.1;

        // product
        Product product = new Product()
                .setId(sku)
                .setName(details.getTitle())
                .setPrice(price)
                .setQuantity(1);

        // Google Analytics Product Action - purchase
        ProductAction pa = new ProductAction(ProductAction.ACTION_PURCHASE)
                .setTransactionId(transactionId)
                .setTransactionAffiliation("Google Play")
                .setTransactionRevenue(revenue)
                .setTransactionTax(tax)
                .setTransactionShipping(0);

        // Google Analytics tracking
        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
                .addProduct(product)
                .set("&cu", details.getPriceCurrencyCode())
                .setProductAction(pa);

        // The screen name is set before sending so the purchase hit is tied to that screen.
        Tracker tracker = AppInfo.getInstance().getTracker(AppInfo.TrackerName.APP_TRACKER);
        tracker.setScreenName("결제");
        tracker.send(builder.build());
    }
}
