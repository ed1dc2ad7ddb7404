package com.qualavik.mylittlepet.ui.noti;

import static org.junit.Assert.assertEquals;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.ui.friend.FriendAppTest;
import org.junit.Test;

/** The gift box, from MainActivity's menu. */
public class GiftBoxTest extends FriendAppTest {
    @Test
    public void theGiftBoxOpensOnItsReward() throws Exception {
        ReceiveGiftActivity gift = menu(firstRun("Biscuit"), "gift", ReceiveGiftActivity.class);
        settleUntil(() -> gift.findViewById(R.id.tv_cookie_reward_count) != null, 5000);
        settle(600);
        screenshot(gift, "gift_box");
        assertEquals("5 cookies", text(gift, R.id.tv_cookie_reward_count));
        assertEquals("You now have 105 cookies.", text(gift, R.id.tv_cookie_current_count));
        assertEquals(105, MyProfile.getProfile().getCookieCount());
    }
}
