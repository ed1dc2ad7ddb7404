/*
 * Drives the cookie store from the room's cookie button. It checks the cookie and package rows and
 * that the package countdown ticks. A cookie purchase ends unpaid and leaves the balance
 * untouched. A video ad plays until the cooldown layer replaces the ad buttons, and the cookie
 * history button opens its screen.
 */
package com.qualavik.mylittlepet.ui.petpark;

import static com.qualavik.mylittlepet.ui.petpark.PetParkScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;
import app.util.AlertUtil;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.ui.main.MainActivity;
import org.junit.Test;

/** The cookie store, from the room's cookie button. */
public class MyCookieTest extends PetParkScreens {
    @Test
    public void theStoreSellsCookiesAndPackagesUnpaidAndPlaysVideoAdsWithACooldown() throws Exception {
        MainActivity room = firstRun("Biscuit").get();
        room.findViewById(R.id.btn_main_cookie).performClick();
        MyCookieActivity store = follow(room, MyCookieActivity.class);
        // The store's loading alert must be gone before the lists are read, or their rows may
        // still be empty.
        settleUntil(() -> !AlertUtil.isShowing(store), 5000);
        screenshot(store, "my_cookie");

        // first is the first cell of the cookie list; the second cell of the same list is read
        // below for its bonus label.
        View cookies = store.findViewById(R.id.cookie_list_view), first = cookies.findViewById(R.id.view_item_1);
        assertEquals("100", text(first, R.id.tv_cookie_count));
        assertEquals("$0.99", text(first, R.id.tv_cookie_price)); // the stand-in's SkuDetails
        assertEquals("+50 bonus", text(cookies.findViewById(R.id.view_item_2), R.id.tv_bonus_count));
        View packages = store.findViewById(R.id.package_list_view);
        assertEquals("Kitten package", text(packages, R.id.tv_package_name));
        assertEquals("$0.99", text(packages, R.id.tv_cookie_price));
        // Matching the seconds with \d+ lets the check pass however much time went by before the
        // read; the inequality after 1.5 s then proves the label is redrawn as time runs.
        String left = text(packages, R.id.tv_package_remain_time);
        assertTrue(left, left.matches("6d 23h 59m \\d+s left"));
        settle(1500);
        assertFalse(left.equals(text(packages, R.id.tv_package_remain_time))); // counting down

        // With no payment nothing changes: no alert or popup stays open and the balance is still
        // the 100 a first run starts with.
        first.performClick(); // the store's screen answers unpaid
        settle(1000);
        assertFalse(AlertUtil.isShowing(store));
        assertNull(popup(store));
        assertEquals(100, MyProfile.getProfile().getCookieCount());

        assertEquals("Watch a video for 5 cookies (10 a day)", text(store.getWindow().getDecorView(), R.id.tv_video_ad_desc));
        assertEquals(View.VISIBLE, store.findViewById(R.id.btn_adcolony_video_ad).getVisibility());
        // The Tapjoy button is the one clicked; the wait ends once the cooldown layer becomes
        // visible.
        store.findViewById(R.id.btn_tapjoy_video_ad).performClick();
        settleUntil(() -> store.findViewById(R.id.layer_video_cooletime).getVisibility() == View.VISIBLE, 5000);
        screenshot(store, "my_cookie_video_cooldown");
        assertNull(popup(store)); // the ad played to the end
        // While the cooldown shows, the ad buttons' layer is gone, so a second video can't be
        // started.
        assertEquals(View.GONE, store.findViewById(R.id.layer_video_ad_buttons).getVisibility());
        String wait = text(store.getWindow().getDecorView(), R.id.tv_video_ad_cooltime);
        // 4\d accepts 40 to 49, so the few seconds spent waiting for the layer still pass.
        assertTrue(wait, wait.matches("Next video in 4\\d s")); // the data's 45 s

        store.findViewById(R.id.btn_cookie_history).performClick();
        // follow also settles 300 ms, so the history screen is built and resumed before the test
        // ends.
        follow(store, CookieHistoryActivity.class);
    }

    /**
     * The found view is cast to TextView, so a missing id fails with a NullPointerException and a
     * non-text view with a ClassCastException.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
