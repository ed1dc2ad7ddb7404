/*
 * Defines what a store-specific billing adapter must provide to InAppManager: setup and teardown,
 * purchase and consumption, and product price lookups. Outcomes go back through
 * InAppAdapterListener, often asynchronously. init stores the context and listener before calling
 * the subclass setup hook, and close runs the subclass teardown before clearing them.
 */
package com.qualavik.mylittlepet.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.json.JSONObject;

/**
 * InAppAdapter.java
 * 인앱어댑터 - 각 마켓별 인앱 부분에 해당하는 인앱어댑터 추상 클래스
 */

public abstract class InAppAdapter {
    Context context;
    InAppAdapterListener listener;

    /**
     * The init callback carries a state such as Opened or NeedRetry; the other three carry only a
     * success flag.
     */
    public interface InAppAdapterListener {
        void onInAppAdapterInitResult(InAppAdapter adapter, InAppManager.InAppState state);
        void onInAppAdapterConsumeResult(InAppAdapter adapter, boolean success);
        void onInAppAdapterPurchaseResult(InAppAdapter adapter, boolean success);
        void onInAppAdapterInventoryResult(InAppAdapter adapter, boolean success);
    }

    // initialize / close
    public boolean init(Context context, InAppAdapterListener listener) {
        // Both are set before initAdapterModule because subclass setup uses the context and may
        // call the listener.
        this.context = context;
        this.listener = listener;
        return initAdapterModule();
    }

    public abstract boolean initAdapterModule(); // open 성공하면 true 리턴

    public void close() {
        // Teardown runs while context and listener are still set, and both are cleared after it.
        closeAdapterModule();
        this.context = null;
        this.listener = null;
    }
    public abstract void closeAdapterModule();

    // purchase / consume
    public abstract boolean hasPurchase(); // running purchase가 있는지 여부
    public abstract String getCurrentProductId(); // 현재 결제중인 product id 알아냄
    public abstract void requestPurchase(Activity activity, String productId, String payload, int reqCode); // popup billing view
    public abstract void consumePurchase(Activity activity);
    public abstract boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    public abstract JSONObject getPurchaseData(); // 결제 완료 정보 얻기

    // skus
    public abstract void queryInventory(List<String> skus);
    public abstract String getItemPrice(String id);
    public abstract double getItemPriceDouble(String id);
    public abstract String getItemPriceCurrency(String id);
    public abstract boolean hasItemPrice(String id);
}
