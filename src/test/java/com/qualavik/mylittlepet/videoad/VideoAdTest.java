package com.qualavik.mylittlepet.videoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;
import com.adcolony.sdk.AdColony;
import com.qualavik.mylittlepet.R;
import app.pattern.JSONCommand;
import com.qualavik.mylittlepet.data.profile.MPUserActionData;
import com.qualavik.mylittlepet.global.AchievementManager;
import com.qualavik.mylittlepet.global.MyProfile;
import org.json.JSONObject;
import com.qualavik.mylittlepet.global.RawData;
import com.qualavik.mylittlepet.offerwall.AdAppTest;
import com.qualavik.mylittlepet.ui.main.MainActivity;
import com.qualavik.mylittlepet.ui.petpark.MyCookieActivity;
import com.tapjoy.Tapjoy;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import com.qualavik.mylittlepet.ui.petpark.PetDetailActivity;
import com.qualavik.mylittlepet.ui.petpark.FortuneWheelActivity;
import org.robolectric.shadows.ShadowChoreographer;
import com.qualavik.mylittlepet.ui.petpark.ToyStoreActivity;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import org.junit.Test;

public class VideoAdTest extends AdAppTest {
    static String text(android.app.Activity a, int id) {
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

        // AdColony's video: the reward path starts the cooldown; AdColony's server reports the view, whose 5 cookies the
        // store shows as the video closes (event 83 refreshes it with what the server holds)
        Tapjoy.fill = AdColony.fill = true;
        store.findViewById(R.id.btn_adcolony_video_ad).performClick();
        settleUntil(() -> text(store, R.id.btn_cookie_history).equals("105"), 3000);
        screenshot(store, "mycookie_video_cooldown");
        assertEquals("105", text(store, R.id.btn_cookie_history));
        assertEquals(View.GONE, store.findViewById(R.id.layer_video_ad_buttons).getVisibility());
        assertTrue(text(store, R.id.tv_video_ad_cooltime).matches("Next video in 4[45] s"));
    }

    @Test
    public void thePetsActionVideoAndTheToyStoresVideoBonusesPlayTapjoyPlacements() throws Exception {
        ActivityController<MainActivity> main = firstRun("Biscuit");
        main.newIntent(new Intent(main.get(), MainActivity.class).putExtra("menu", "petDetail").putExtra("petId", "1002"));
        ActivityController<PetDetailActivity> detail = open(main.get(), PetDetailActivity.class);
        PetDetailActivity pet = detail.get();
        settleUntil(() -> pet.findViewById(R.id.tv_action_video_desc) != null, 3000);
        TextView desc = pet.findViewById(R.id.tv_action_video_desc);
        assertEquals("Watch 3 videos to get this action.", desc.getText().toString());
        View adCell = (View) desc.getParent().getParent();
        for (int watched = 1; watched <= 3; watched++) { // Tapjoy's server reports each view; the third gives an action
            AtomicBoolean closed = adClosed();
            adCell.performClick();
            detail.pause().stop(); // the video covers the screen until it closes
            assertTrue(settleUntil(closed::get, 3000));
            detail.restart().resume();
            String progress = watched % 3 + "/3";
            settleUntil(() -> !adCell.isEnabled() && progress.equals(text(pet, R.id.tv_action_video_progress)), 3000);
            screenshot(pet, "pet_action_video");
            assertEquals(progress, text(pet, R.id.tv_action_video_progress));
            assertTrue(((TextView) pet.findViewById(R.id.tv_action_play_video)).getText().toString().matches("Next video in 4[45] s"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46)); // the cooldown
        }
        assertFalse(shows(pet, pet.getString(R.string.mycookie_alert_no_video_ad)));
        assertEquals("1", text(pet, R.id.tv_my_action_count));
        // the rule the ad networks reward by: the video's user id is the member and the time offset, then the pet
        String user = MyProfile.getInstance().getMemberUid() + "_" + JSONCommand.getTimeOffset();
        VideoAdAdapter video = new TapjoyVideoAdAdapter("PetActionVideo");
        assertEquals(user, video.getAdUserId());
        video.start(pet, (shown, noFill) -> { }, "1002");
        assertEquals(user + "_1002", video.getAdUserId());
        video.close();
        detail.pause().stop().destroy();

        // the toy store's bonuses: no fill ends in the store's message after its timeout; a fill shows the video
        // the raw data a new install fetched (the app of an earlier test class in this JVM kept its version, not its rewards)
        AchievementManager.getInstance().updateRawData(new JSONObject(post("GetRawData", "")).getJSONObject("body"));
        main.get().findViewById(R.id.btn_toy_store).performClick();
        ToyStoreActivity toys = follow(main.get(), ToyStoreActivity.class);
        settle(500);
        Tapjoy.fill = false;
        toys.findViewById(R.id.layer_bonus_video1).performClick();
        settle(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        settle(200);
        assertTrue(shows(toys, toys.getString(R.string.mycookie_alert_no_tapjoy_ad)));
        toys.findViewById(R.id.btn_ok).performClick();
        settle(300);
        Tapjoy.fill = true;
        toys.findViewById(R.id.layer_bonus_video2).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // loading, until the placement's content shows
        settle(500);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(shows(toys, toys.getString(R.string.mycookie_alert_no_tapjoy_ad)));
    }

    @Test
    public void theWheelsVideoHasNoFillThenPlaysAndCoolsDown() throws Exception {
        ActivityController<MainActivity> main = firstRun("Biscuit");
        // the wheel's AdColony video: no fill, then a video and the cooldown on its button
        ShadowChoreographer.setPaused(true); // the wheel's start button blinks for ever: frames wait for the test's clock
        AdColony.fill = false;
        main.newIntent(new Intent(main.get(), MainActivity.class).putExtra("menu", "petspin"));
        ActivityController<FortuneWheelActivity> spin = open(main.get(), FortuneWheelActivity.class);
        FortuneWheelActivity wheel = spin.get();
        settle(300);
        assertEquals(View.VISIBLE, wheel.findViewById(R.id.layer_video_ad).getVisibility());
        wheel.findViewById(R.id.btn_play_petspin_video).performClick();
        assertTrue(settleUntil(() -> shows(wheel, wheel.getString(R.string.mycookie_alert_no_video_ad)), 2000));
        wheel.findViewById(R.id.btn_ok).performClick();
        AdColony.fill = true;
        wheel.findViewById(R.id.btn_play_petspin_video).performClick();
        settle(300);
        spin.pause().stop(); // the video covers the screen, then closes
        spin.restart().resume();
        assertTrue(settleUntil(() -> !wheel.findViewById(R.id.btn_play_petspin_video).isEnabled(), 2000));
        assertTrue(((TextView) wheel.findViewById(R.id.tv_play_petspin_video)).getText().toString().matches("Next video in 4[45] s"));
    }

    @Test
    public void onlyAShownVideoStartsTheCooldownTheRawDataGives() {
        MPUserActionData actions = MyProfile.getUserActionData();
        long now = System.currentTimeMillis();
        actions.setVideoAdPlayResult(false);
        assertEquals(0, actions.getVideoAdCoolTime(now));
        actions.setVideoAdPlayResult(true);
        long end = actions.getVideoAdCoolTime(now);
        assertEquals(RawData.getInstance().getVideoAdCoolSeconds() * 1000L, end - now, 1000);
        assertEquals(end, actions.getVideoAdCoolTime(end));
        assertEquals(0, actions.getVideoAdCoolTime(end + 1));
    }
}
