/*
 * Opens the gift box through `MainActivity`'s "gift" menu intent on a fresh install. It checks
 * that recreating the screen after the cookie reward shows the same reward again rather than
 * granting a second one. It then closes the box and opens it again from the menu, where the next
 * gift is a pet action recorded in the profile.
 */
package com.qualavik.mylittlepet.ui.noti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.offerwall.AdAppTest;
import com.qualavik.mylittlepet.ui.friend.FriendAppTest;
import com.qualavik.mylittlepet.ui.main.MainActivity;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The gift box, from MainActivity's menu. */
public class GiftBoxTest extends FriendAppTest {
    @Test
    public void theGiftBoxOpensOnItsReward() throws Exception {
        ActivityController<MainActivity> main = firstRun("Biscuit");
        main.newIntent(MainActivity.getMainMenuIntent(main.get(), "gift"));
        // The menu intent makes the main screen start the gift activity, which arrives
        // asynchronously.
        settleUntil(() -> shadowOf(main.get()).peekNextStartedActivity() != null, 3000);
        ActivityController<ReceiveGiftActivity> box = AdAppTest.open(main.get(), ReceiveGiftActivity.class);
        // The reward view exists only after the gift has been fetched and shown.
        settleUntil(() -> box.get().findViewById(R.id.tv_cookie_reward_count) != null, 5000);
        settle(600);
        screenshot(box.get(), "gift_box");
        box.recreate(); // turned after the reward showed: the same reward again, not a second one
        settle(3000);
        ReceiveGiftActivity gift = box.get();
        assertNotNull("the reward is gone", gift.findViewById(R.id.tv_cookie_reward_count));
        assertEquals("5 cookies", text(gift, R.id.tv_cookie_reward_count));
        // The screen and the profile both show 105, one five-cookie reward; a second grant on
        // recreate would have made 110.
        assertEquals("You now have 105 cookies.", text(gift, R.id.tv_cookie_current_count));
        assertEquals(105, MyProfile.getProfile().getCookieCount());

        gift.findViewById(R.id.btn_close).performClick();
        // Closing the box and opening it again from the menu fetches the next gift.
        ReceiveGiftActivity next = menu(main, "gift", ReceiveGiftActivity.class); // the stand-in's next gift: a pet's action
        settleUntil(() -> next.findViewById(R.id.tv_pet_action_no) != null, 5000);
        settle(600);
        screenshot(next, "gift_box_action");
        assertEquals("Kitten action #2: Hello", text(next, R.id.tv_pet_action_no));
        // The action is stored in the profile under pet 1002 with number 2, matching the text the
        // screen shows.
        assertTrue(MyProfile.getActions().hasPetAction("1002", 2));
    }
}
