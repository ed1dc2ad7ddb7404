/*
 * Runs the master road from a fresh install to its end. The attendance check-in activates the
 * road, and its start screen begins the first of four stages. Each stage's goal is then met by
 * posting to the server or by tapping through the screens. After each stage, the `roadProc` string
 * that `GetUserData` returns is compared with the expected value. A second test feeds `roadProc`
 * strings straight into the profile and builds one `RoadFragment` per mission. This pins down how
 * each page's status follows from the current stage and its progress. The helpers find pager pages
 * by stage, walk a stage through its reward button and alert, and carry out one cookie adoption
 * with its naming popup.
 */
package com.qualavik.mylittlepet.ui.masterroad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.data.MissionData;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.RawData;
import com.qualavik.mylittlepet.ui.friend.FriendAppTest;
import com.qualavik.mylittlepet.ui.main.AttendanceCheckActivity;
import com.qualavik.mylittlepet.ui.main.MainActivity;
import com.qualavik.mylittlepet.ui.popups.NewBadgePopupView;
import com.qualavik.mylittlepet.ui.receivers.HelloPetAlarmReceiver;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The master road, from the room's road button. */
public class RoadTest extends FriendAppTest {
    @Test
    public void masterRoad() throws Exception {
        ActivityController<MainActivity> main = firstRun("Biscuit");
        String me = MyProfile.getInstance().getMemberUid();
        Intent attendance = null; // the room's attendance popup: the first check-in opens the road
        // Pops started activities one at a time, skipping the others a first run opens, until the
        // attendance check turns up. `settleUntil` is evaluated first, so the loop also ends once
        // no further activity starts within five seconds.
        while (settleUntil(() -> shadowOf(main.get()).peekNextStartedActivity() != null, 5000) && attendance == null) {
            Intent next = shadowOf(main.get()).getNextStartedActivity();
            if (next.getComponent().getClassName().endsWith("AttendanceCheckActivity")) attendance = next;
        }
        // Building the attendance screen from its own intent performs the check-in; the next line
        // waits until the profile reports the road as activated.
        Robolectric.buildActivity(AttendanceCheckActivity.class, attendance).setup();
        settleUntil(() -> MyProfile.getProfile().getRoadProc().isActivated(), 3000);
        main.get().findViewById(R.id.btn_road).performClick();
        // `open` asserts that the click started `RoadStartActivity` and hands back the built
        // screen.
        RoadStartActivity start = open(main.get(), RoadStartActivity.class);
        start.findViewById(R.id.btn_bm_start).performClick();
        settleUntil(start::isFinishing, 3000);
        // The road has four missions; `reward` relies on this count to expect -1 after the last
        // stage.
        assertEquals(4, RawData.getInstance().getMissions().length);
        RoadActivity road = open(main.get(), RoadActivity.class); // the room opens the road once it starts
        // The pager creates its pages lazily, so the first stage's view may not exist until the
        // looper has run.
        settleUntil(() -> page(road, 1) != null, 3000);
        screenshot(road, "road");
        assertEquals("0 / 10", text(page(road, 1), R.id.tv_bm_mission_progress)); // H: hearts
        page(road, 1).findViewById(R.id.btn_bm_challenge).performClick();
        // The first challenge tap brings up the tutorial layer over the road instead of leaving
        // it.
        assertEquals(View.VISIBLE, road.findViewById(R.id.layer_tutorial).getVisibility());

        // Ten hearts at time 1, posted on the server for this member, meet the first stage's "0 /
        // 10" goal without any play in the app.
        post("SetHeart", "memberUid=" + me + "&heart[0]=10&time[0]=1");
        reward(road, 1);
        // After the first reward the road is at stage 2, type A, listing pets 1001 and 1002 with
        // both adoption flags at 0.
        assertEquals("2/A/11/00/1001,1002/1", roadProc(me));
        JSONArray pets = body(post("GetUserData", "memberUid=" + me)).getJSONObject("pets").getJSONArray("data");
        // The stage's reward pet is appended to the member's pet list, so it is the last entry.
        JSONObject prize = pets.getJSONObject(pets.length() - 1);
        assertEquals("1002", prize.getString("petId")); // the stage's reward, to be named in the room
        post("SetPetName", "memberUid=" + me + "&petUid=" + prize.getString("petUid") + "&name=Prize");

        page(road, 2).findViewById(R.id.btn_bm_challenge).performClick(); // A: adopt the road's pets
        AdoptPopupActivity adopt = open(road, AdoptPopupActivity.class);
        settleUntil(() -> adoptPage(adopt, "1001") != null, 3000);
        adoptPage(adopt, "1001").findViewById(R.id.btn_money).performClick(); // in-app: the store stand-in answers unpaid
        settle(1000);
        // Unchanged flags show that an unpaid in-app answer adopts nothing.
        assertEquals("2/A/11/00/1001,1002/1", roadProc(me));
        adoptWithCookies(adopt, "1001", "Coco");
        adoptWithCookies(adopt, "1002", "Dot");
        // Each cookie adoption sets its own pet's flag, so "00" becomes "11" only after both pets.
        assertEquals("2/A/11/11/1001,1002/1", roadProc(me));
        adopt.finish();
        reward(road, 2);
        // Stage 3 is of type C, with 20 in the third field, 0 progress and an empty pet list.
        assertEquals("3/C/20/0//1", roadProc(me));
        page(road, 3).findViewById(R.id.btn_bm_challenge).performClick(); // C: earn cookies on the offerwall
        // Only the class of the started offerwall intent is checked; the offerwall screen itself
        // is never built.
        assertEquals("com.qualavik.mylittlepet.offerwall.OfferwallActivity", shadowOf(road).getNextStartedActivity().getComponent().getClassName());
        post("SetHeart", "memberUid=" + me + "&heart[0]=50&time[0]=2"); // 60 hearts: the ladder's 30 cookies
        reward(road, 3);
        // The last stage, type W, needs a count of 1.
        assertEquals("4/W/1/0//1", roadProc(me));
        // The topmost popup is taken before the video so it can be compared after the ad closes.
        View alert = popup(road);
        AtomicBoolean closed = adClosed();
        page(road, 4).findViewById(R.id.btn_bm_challenge).performClick(); // W: a video, whose count only the ad network's server reports
        assertTrue(settleUntil(closed::get, 3000));
        assertEquals(alert, popup(road)); // played: no error alert over the last one
        // This is the fourth of four stages, so `reward` expects the profile's stage to become -1.
        reward(road, 4);
        pets = body(post("GetUserData", "memberUid=" + me)).getJSONObject("pets").getJSONArray("data");
        // The final reward adds two pets, so they are the last two entries: 1001, then 1002.
        assertEquals("1001", pets.getJSONObject(pets.length() - 2).getString("petId")); // the last stage's two pets
        assertEquals("1002", pets.getJSONObject(pets.length() - 1).getString("petId"));

        // the road push: its notification brings the road back
        road.finish();
        // The receiver is called directly with the "roadPush" command; the short settle lets it
        // post its notification.
        new HelloPetAlarmReceiver().onReceive(road, new Intent().putExtra("cmd", "roadPush"));
        settle(300);
        NotificationManager nm = (NotificationManager) road.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        // Clearing the started list lets the later `open` see only what the tap on the
        // notification starts.
        shadowOf(road.getApplication()).clearNextStartedActivities();
        // A tap is played out by delivering the newest notification's saved content intent to the
        // paused main screen as a new intent, then resuming it.
        main.pause().newIntent(shadowOf(shown.get(shown.size() - 1).contentIntent).getSavedIntent()).resume(); // tapped
        open(main.get(), RoadActivity.class);
    }

    @Test
    public void eachStageTakesItsStateFromRoadProc() throws Exception {
        MissionData[] missions = new MissionData[4];
        // The four missions differ only in their stage number, so each status depends only on the
        // stage's position relative to `roadProc`.
        for (int i = 0; i < 4; i++) missions[i] = new MissionData(new JSONObject().put("stage", i + 1).put("reward", "1001"));
        // At stage 2 with flags "10", earlier stages are FINISHED, stage 2 is still a challenge,
        // and later ones are LOCKED.
        assertEquals(List.of("FINISHED", "CHALLENGE", "LOCKED", "LOCKED"), states(missions, "2/A/11/10/1001,1002/1"));
        assertEquals(List.of("FINISHED", "REWARD", "LOCKED", "LOCKED"), states(missions, "2/A/11/11/1001,1002/1"));
        // For stage 3 the progress field decides between CHALLENGE and REWARD. 19 of 20 stays a
        // challenge, while 25 of 20 in the next case is ready for its reward.
        assertEquals(List.of("FINISHED", "FINISHED", "CHALLENGE", "LOCKED"), states(missions, "3/C/20/19//1"));
        assertEquals(List.of("FINISHED", "FINISHED", "REWARD", "LOCKED"), states(missions, "3/C/20/25//1"));
        assertEquals(List.of("LOCKED", "LOCKED", "LOCKED", "LOCKED"), states(missions, "0/H/10/0//1")); // open, not started
    }

    // ---- helpers ----

    static List<String> states(MissionData[] missions, String roadProc) throws Exception {
        // Writes the string into the profile so that `RoadFragment` gets its stage and state from
        // the same source the app uses.
        MyProfile.getProfile().updateRoadProc(roadProc);
        List<String> l = new ArrayList<>();
        for (MissionData m : missions) {
            // `newInstance` only packs the arguments; calling `loadArguments` directly computes
            // `status` without attaching the fragment to an activity.
            RoadFragment f = RoadFragment.newInstance(m, MyProfile.getProfile().getRoadProc().getStage(), MyProfile.getProfile().getRoadProc().getState());
            f.loadArguments();
            l.add(f.status.name());
        }
        return l;
    }

    static String roadProc(String uid) throws Exception {
        return body(post("GetUserData", "memberUid=" + uid)).getString("roadProc");
    }

    /** The road page of a stage, once the pager has made it. */
    static View page(RoadActivity road, int stage) {
        // Looks only at fragments the manager currently holds; returns null until the pager has
        // created the stage's fragment and its view.
        for (Fragment f : road.getSupportFragmentManager().getFragments())
            if (f instanceof RoadFragment && ((RoadFragment) f).stage == stage && f.getView() != null) return f.getView();
        return null;
    }

    /** Back on the road, the stage's reward button, and the reward's alert. */
    static void reward(RoadActivity road, int stage) throws Exception {
        // A pause followed by a resume makes the road reload its state, as it does when another
        // screen closes over it.
        road.onPause();
        road.onResume();
        // The stage's button label changes to "Reward" once the road has loaded progress that
        // meets the goal.
        settleUntil(() -> page(road, stage) != null && "Reward".equals(text(page(road, stage), R.id.tv_bm_challenge)), 3000);
        page(road, stage).findViewById(R.id.btn_bm_challenge).performClick();
        settleUntil(() -> popup(road) != null && popup(road).findViewById(R.id.btn_ok) != null, 3000);
        // The profile's stage moves to the next one, or to -1 after the last. With four missions,
        // a reward at stage 3 expects 4 and at stage 4 expects -1.
        assertEquals(stage < RawData.getInstance().getMissions().length ? stage + 1 : -1, MyProfile.getProfile().getRoadProc().getStage());
        popup(road).findViewById(R.id.btn_ok).setOnClickListener(null); // the alert's OK would close the road
    }

    /** The pet's cookie button on the adoption popup, its confirmation and the new pet's name. */
    static void adoptWithCookies(AdoptPopupActivity adopt, String petId, String name) throws Exception {
        settleUntil(() -> adoptPage(adopt, petId) != null, 3000);
        // The cookie button first asks for confirmation, and the naming input appears only after
        // that is accepted.
        adoptPage(adopt, petId).findViewById(R.id.btn_cookie).performClick();
        tap(adopt, R.id.btn_ok); // "adopt for N cookies?"
        settleUntil(() -> popup(adopt) != null && popup(adopt).findViewById(R.id.edit_input) != null, 3000);
        ((EditText) popup(adopt).findViewById(R.id.edit_input)).setText(name);
        tap(adopt, R.id.btn_ok);
        // The new-badge popup shows once the adoption has gone through on the server.
        settleUntil(() -> popup(adopt) instanceof NewBadgePopupView, 3000);
        // Clears every popup so the next adoption or the activity's finish starts with none on
        // top.
        adopt.popupController.dismissAllPopupView();
    }

    static View adoptPage(AdoptPopupActivity adopt, String petId) {
        // Returns the page view of the pet's `AdoptFragment`, or null while the pager has not yet
        // created it.
        for (Fragment f : adopt.getSupportFragmentManager().getFragments())
            if (f instanceof AdoptFragment && petId.equals(((AdoptFragment) f).petId) && f.getView() != null) return f.getView();
        return null;
    }
}
