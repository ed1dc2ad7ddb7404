/*
 * Keeps one process-wide billing session: it picks an adapter for the market, tracks its state,
 * forwards purchase, consume and price calls to it, and turns adapter callbacks into
 * EventDispatcher events. The expected order is init, wait for Opened, requestPurchase, read
 * getPurchaseData after the purchase result, consumePurchase, then close. A session number given
 * to init lets close ignore requests from another session. Display prices are copied into a static
 * cache so the last known price can still be shown when the adapter cannot supply one.
 */
package com.qualavik.mylittlepet.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.pattern.EventDispatcher;
import app.util.Logger;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.Constants;
import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * InAppManager.java
 * 인앱 처리용 매니저 (init->결제요청->결제성공->컨슘처리->결제 종료)
 */

public class InAppManager implements InAppAdapter.InAppAdapterListener {
    // state
    public enum InAppState{
        Closed, Opening, NeedRetry, Opened, NotAvailable
    }
    // 마켓값 선언
    public enum InAppMarket {
        Google
    }

    /**
     * Lazily created on first getInstance call and then reused.
     */
    static InAppManager instance;
    public static InAppManager getInstance() {
        if(instance == null) instance = new InAppManager();
        return instance;
    }
    /**
     * Closed until init, Opening once the adapter has started, then Opened or NeedRetry from the
     * adapter, or NotAvailable if the adapter could not start.
     */
    InAppState state = InAppState.Closed;
    public InAppState getState() {
        return state;
    }

    InAppMarket market;
    /**
     * Set by init and reset to 0 by close.
     */
    int session;
    InAppAdapter adapter;

    // static variables
    static HashMap<String, String> priceCache = new HashMap<>();

    // open / close
    public void init(Context context, InAppMarket market, int session) {
        // Passing -1 force-closes any earlier adapter, which also clears that adapter's listener
        // before a new one is made.
        close(-1);

        this.market = market;
        this.session = session;

        // inapp adapter
        switch (market) {
            // Google is the only market, so every init creates a GoogleInAppAdapter.
            case Google:
                adapter = new GoogleInAppAdapter();
                break;
        }

        // A true result only means setup has started, hence Opening; the final state arrives later
        // through onInAppAdapterInitResult.
        if(adapter.init(context, this) == false) setState(InAppState.NotAvailable);
        else setState(InAppState.Opening);
    }

    // purchase / consume
    public boolean requestPurchase(Activity activity, String productId, String payload, int reqCode) {
        // Returns false only when there is no adapter; true means the flow was launched or its
        // failure was reported through the purchase result.
        if(adapter == null) return false;
        if(Logger.canLog) Logger.writeLog(Logger.TAG_IAB, "requestPurchase - productId : " + productId + ", reqCode : " + reqCode + ", extraData : " + payload);
        adapter.requestPurchase(activity, productId, payload, reqCode);
        return true;
    }

    public void consumePurchase(Activity activity) {
        if(adapter == null) return;
        if(Logger.canLog) Logger.writeLog(Logger.TAG_IAB, "consumePurchase");
        adapter.consumePurchase(activity);
    }

    // skus
    public void queryInventory(List<String> skus) {
        adapter.queryInventory(skus);
    }

    public String getItemPrice(String id) {
        // A live price is returned and remembered; without one the last remembered string is used,
        // else a localized "no price" text. For example, after "$1.99" has been seen once, a
        // closed session still shows "$1.99".
        if(hasItemPrice(id)) {
            String price = adapter.getItemPrice(id);
            if(price != null) priceCache.put(id, price);
            return price;
        }
        else {
            String price = priceCache.get(id);
            if(price == null) price = Constants.getResString(R.string.store_ui_no_price_info);
            return price;
        }
    }

    public double getItemPriceDouble(String id) {
        // Without an adapter the price is 0.
        if(adapter == null) return 0f;
        return adapter.getItemPriceDouble(id);
    }

    public String getItemPriceCurrency(String id) {
        if(adapter == null) return "";
        return adapter.getItemPriceCurrency(id);
    }

    public boolean hasItemPrice(String id) {
        if(adapter == null) return false;
        return adapter.hasItemPrice(id);
    }

    // handling result
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if(adapter == null) return false;
        return adapter.handleActivityResult(requestCode, resultCode, data);
    }

    // get purchase data
    public JSONObject getPurchaseData() {
        // Returns null with no adapter or no held purchase, which keeps adapter.getPurchaseData
        // from reading a missing purchase.
        if(adapter == null || !adapter.hasPurchase()) return null;
        return adapter.getPurchaseData();
    }

    // get current product id
    public String getCurrentProductId() {
        if(adapter == null) return null;
        return adapter.getCurrentProductId();
    }

    // close inapp
    public void close(int session) { // session : 세션 아이디(-1 이면 무조건 close)
        // With this.session 5, close(3) does nothing, while close(5) or close(-1) closes.
        if(session != -1 && session != this.session) return;

        this.session = 0;
        if(adapter != null){
            adapter.close();
            adapter = null;
            if(Logger.canLog) Logger.writeLog(Logger.TAG_IAB, "InAppState : Closed");
        }
        // State is assigned directly rather than through setState, so closing dispatches no
        // state-change event.
        this.state = InAppState.Closed; // 상태는 여기서 무조건 변경
    }

    // event handler
    void setState(InAppState state) {
        // Repeating the current state dispatches nothing.
        if(this.state == state) return; // 이미 같은 상태면 리턴
        this.state = state;
        if(Logger.canLog) Logger.writeLog(Logger.TAG_IAB, "InAppState : " + state.toString());

        // Event 2 carries the new InAppState to subscribers.
        EventDispatcher.getInstance().dispatchEvent(2, state); // state changed
    }

    // inapp adapter delegate
    @Override
    public void onInAppAdapterInitResult(InAppAdapter adapter, InAppState result) {
        setState(result);
    }

    @Override
    public void onInAppAdapterPurchaseResult(InAppAdapter adapter, boolean success) {
        if(Logger.canLog) Logger.writeLog(Logger.TAG_IAB, "Purchase Result : " + success);
        // The result event goes out first, then Facebook purchase tracking for the current
        // product; any throwable there, such as a null currency when no price is cached, is
        // swallowed so tracking cannot affect the purchase flow.
        EventDispatcher.getInstance().dispatchEvent(3, success); // purchase result
        try {
            // Facebook Tracking
            String currentProductId = adapter.getCurrentProductId();
            double dPrice = adapter.getItemPriceDouble(currentProductId);
            String curr = adapter.getItemPriceCurrency(currentProductId);
            AppEventsLogger logger = AppEventsLogger.newLogger(AppInfo.getInstance().getContext());
            logger.logPurchase(BigDecimal.valueOf(dPrice), Currency.getInstance(curr));
        }
        catch(Throwable e) {
        }
    }
    @Override
    public void onInAppAdapterConsumeResult(InAppAdapter adapter, boolean success) {
        if(Logger.canLog) Logger.writeLog(Logger.TAG_IAB, "Consume Result : " + success);
        // Event 4 carries the consume success flag.
        EventDispatcher.getInstance().dispatchEvent(4, success); // consume result
    }
    @Override
    public void onInAppAdapterInventoryResult(InAppAdapter adapter, boolean success) {
        if(Logger.canLog) Logger.writeLog(Logger.TAG_IAB, "Inventory Result : " + success);
        // Event 5 carries whether the product query returned an inventory.
        EventDispatcher.getInstance().dispatchEvent(5, success); // inventory result
    }
}
