/*
 * Drives InAppManager through purchases whose outcome PaidStore sets on IabHelper's static hooks.
 * Before each test, billing opens on a Robolectric activity and a listener on event id 3 records
 * each purchase result. After each test, the listener is removed, billing is closed and PaidStore
 * is reset, because IabHelper's owned map and purchase hook are static and would carry over into
 * the next test. Store answers arrive as posted main-looper work, so each step idles the looper
 * before asserting.
 */
package com.qualavik.mylittlepet.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import app.pattern.EventDispatcher;
import com.qualavik.mylittlepet.global.Constants;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The billing chain's rules: InAppManager → GoogleInAppAdapter → the IabHelper stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InAppTest {
    /** Hands the store's result on as the app's screens do: (resultCode, requestCode, data). */
    public static class Screen extends Activity {
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // The Activity callback gives (requestCode, resultCode), and the manager takes them in
            // the opposite order, hence the swap.
            InAppManager.getInstance().handleActivityResult(resultCode, requestCode, data);
        }
    }

    /**
     * Results are appended in dispatch order, so List.of(false) asserts that exactly one unpaid
     * result arrived.
     */
    final List<Object> purchaseResults = new ArrayList<>();
    final EventDispatcher.OnEventDispatchedListener onPurchase = (id, result) -> purchaseResults.add(result);
    Activity screen;
    InAppManager billing = InAppManager.getInstance();

    @Before
    public void openBilling() {
        screen = Robolectric.buildActivity(Screen.class).setup().get();
        EventDispatcher.getInstance().registerObserver(3, onPurchase);
        billing.init(screen, InAppManager.InAppMarket.Google, 1);
        // init finishes on the main looper; the state reads Opened only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(InAppManager.InAppState.Opened, billing.getState());
    }

    @After
    public void closeBilling() {
        EventDispatcher.getInstance().unregisterObserver(3, onPurchase);
        billing.close(-1);
        // Without this, an owned purchase left by one test would be found by the next test's init.
        PaidStore.reset();
    }

    @Test
    public void theStoresResultReachesTheHelperUnderItsRequestCode() {
        billing.requestPurchase(screen, Constants.getProductId("1002"), null, 4);
        // the callers pass (resultCode, requestCode): a result for another request is not the purchase's
        assertFalse(billing.handleActivityResult(Activity.RESULT_OK, 5, null));
        shadowOf(Looper.getMainLooper()).idle(); // the store answers request 4, unpaid
        assertEquals(List.of(false), purchaseResults);
        assertNull(billing.getPurchaseData());
    }

    @Test
    public void aGiftsDevPayloadGivesTheFriendAndTheMessage() throws Exception {
        PaidStore.pay();
        // The payload splits at its first comma: "100005" becomes friendUid and "Hi, Rex" becomes
        // giftMessage, keeping its own comma.
        billing.requestPurchase(screen, Constants.getProductId("1002"), "100005,Hi, Rex", 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true), purchaseResults);
        JSONObject data = billing.getPurchaseData();
        assertEquals("pet_1002", data.getString("itemId"));
        // The product id is "pet_1002"; substring(4) drops "pet_".
        assertEquals("1002", billing.getCurrentProductId().substring(4)); // the pet id PetParkActivity syncs
        assertEquals("100005", data.getString("friendUid"));
        assertEquals("Hi, Rex", data.getString("giftMessage")); // split at the first comma only
        // PaidStore's orders are numbered "GPA.test-1", "GPA.test-2" and so on.
        assertTrue(data.getString("orderId").startsWith("GPA."));

        // Consuming removes the SKU from the owned map and clears the held purchase data.
        billing.consumePurchase(screen);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(billing.getPurchaseData());
        assertFalse(PaidStore.owns("pet_1002"));
    }

    @Test
    public void anOwnPurchaseHasNoGiftFieldsAndAPendingOneIsFoundOnOpening() throws Exception {
        // An empty payload is owned before this second init, so the opening query returns it as
        // pending with no gift fields.
        PaidStore.own("cookie_100", "");
        billing.init(screen, InAppManager.InAppMarket.Google, 1);
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject data = billing.getPurchaseData();
        assertEquals("cookie_100", data.getString("itemId"));
        assertFalse(data.has("friendUid"));
        assertFalse(data.has("giftMessage"));
    }
}
