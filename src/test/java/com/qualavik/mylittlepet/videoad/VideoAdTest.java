package com.qualavik.mylittlepet.videoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;
import com.adcolony.sdk.AdColony;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.offerwall.AdAppTest;
import com.qualavik.mylittlepet.ui.main.MainActivity;
import com.qualavik.mylittlepet.ui.petpark.MyCookieActivity;
import com.tapjoy.Tapjoy;
import org.junit.Test;

public class VideoAdTest extends AdAppTest {
    static String text(MyCookieActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void theCookieStoresVideosRewardThenCoolDown() throws Exception {
        MainActivity room = firstRun("Biscuit").get();
        Tapjoy.fill = AdColony.fill = false;
        room.findViewById(R.id.btn_main_cookie).performClick();
        MyCookieActivity store = follow(room, MyCookieActivity.class);
        settle(500);
        assertEquals("Watch a video for 5 cookies (10 a day)", text(store, R.id.tv_video_ad_desc));
        // no fill: the code's message, and no cooldown
        store.findViewById(R.id.btn_tapjoy_video_ad).performClick();
        settleUntil(() -> shows(store, store.getString(R.string.mycookie_alert_no_video_ad)), 2000);
        assertTrue(shows(store, store.getString(R.string.mycookie_alert_no_video_ad)));
        assertEquals(View.VISIBLE, store.findViewById(R.id.layer_video_ad_buttons).getVisibility());

        // AdColony's video: the reward path starts the cooldown, and event 83 refreshes the store with what the server holds
        Tapjoy.fill = AdColony.fill = true;
        post("SyncPurchaseInfo", "memberUid=" + MyProfile.getInstance().getMemberUid() + "&itemId=cookie_100");
        store.findViewById(R.id.btn_adcolony_video_ad).performClick();
        settleUntil(() -> text(store, R.id.btn_cookie_history).equals("200"), 3000);
        screenshot(store, "mycookie_video_cooldown");
        assertEquals("200", text(store, R.id.btn_cookie_history));
        assertEquals(View.GONE, store.findViewById(R.id.layer_video_ad_buttons).getVisibility());
        assertTrue(text(store, R.id.tv_video_ad_cooltime).matches("Next video in 4[45] s"));
    }
}
