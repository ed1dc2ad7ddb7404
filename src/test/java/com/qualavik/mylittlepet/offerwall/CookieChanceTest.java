/*
 * Checks the cookie chance screen after one cookie purchase. The best-buyer line counts 1 of 5
 * purchases, with its 300-cookie and 5-ticket reward, and the pet line counts 1 of 5 pets. The
 * offerwall button must start OfferwallActivity with the clear-top flag.
 */
package com.qualavik.mylittlepet.offerwall;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.ui.main.MainActivity;
import org.junit.Test;

public class CookieChanceTest extends AdAppTest {
    static String text(CookieChanceActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void theRoomsChanceOpensTheTwoProgramsAndTheOfferwall() throws Exception {
        MainActivity room = firstRun("Biscuit").get();
        // One synced purchase is what turns the best-buyer count to "1/5".
        post("SyncPurchaseInfo", "memberUid=" + MyProfile.getInstance().getMemberUid() + "&itemId=cookie_100");
        room.findViewById(R.id.layer_chance).performClick();
        CookieChanceActivity chance = follow(room, CookieChanceActivity.class);
        // The counts fill in after the screen opens, so the texts are read only once the count has
        // arrived.
        settleUntil(() -> text(chance, R.id.tv_best_count).equals("1/5"), 3000);
        screenshot(chance, "cookie_chance");
        assertEquals("Buy cookies 5 times to get 300 bonus cookies and 5 tickets.", text(chance, R.id.tv_best_desc));
        assertEquals("300", text(chance, R.id.tv_best_reward_cookie));
        assertEquals("5", text(chance, R.id.tv_best_reward_ticket));
        assertEquals("1/5", text(chance, R.id.tv_best_count));
        assertEquals("Collect 5 pets to get a bonus pet.", text(chance, R.id.tv_pet_desc)); // the park's five, not the game's pets
        assertEquals("1/5", text(chance, R.id.tv_pet_count)); // the member has one of them

        chance.findViewById(R.id.btn_offerwall).performClick();
        Intent next = shadowOf(chance).getNextStartedActivity();
        assertEquals(OfferwallActivity.class.getName(), next.getComponent().getClassName());
        // Masking the flags checks that clear-top is set, whatever other flags come with it.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}
