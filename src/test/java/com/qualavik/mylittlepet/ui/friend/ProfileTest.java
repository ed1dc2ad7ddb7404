/*
 * Tests the profile screen in three ways. The first covers my own profile: renaming, the
 * heart-reward ladder, the room list, a new picture, and the badge that opens the pet book. The
 * second covers the nickname rules, and the third covers another member's profile with its friend
 * request, best-friend request and room visit. profileOf reaches another member's profile through
 * their row in my guest book, so that member must leave a note first. rename goes through the
 * nickname popup, and userData reads the server's record so the screen and the server can be
 * compared.
 */
package com.qualavik.mylittlepet.ui.friend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.ui.main.MainActivity;
import com.qualavik.mylittlepet.ui.main.NewMyRoomActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** My profile and another member's, from the room. */
public class ProfileTest extends FriendAppTest {
    @Test
    public void myProfile() throws Exception {
        MainActivity room = firstRun("Biscuit").get();
        String me = MyProfile.getInstance().getMemberUid();
        // One heart entry of 12.
        post("SetHeart", "memberUid=" + me + "&heart[0]=12&time[0]=1"); // hearts from taps, as the room sends them
        room.findViewById(R.id.iv_my_profile).performClick();
        UserProfileActivity profile = open(room, UserProfileActivity.class);
        // The profile has read the 12 hearts before the short settle lets the screen draw them.
        settleUntil(() -> MyProfile.getProfile().getHeart() == 12, 3000);
        settle(300);
        rename(profile, "Sunny");
        assertEquals("Sunny", text(profile, R.id.tv_nickname));
        // The server holds the new name too, so the rename was sent, not only shown.
        assertEquals("Sunny", userData(me).getString("nickname"));

        // the heart-reward ladder: 10 reached (10 cookies), 30 next, 60 after
        assertEquals("10 cookies", text(profile.findViewById(R.id.layer_reward_1), R.id.tv_reward_name));
        assertEquals("30", text(profile.findViewById(R.id.layer_reward_2), R.id.tv_need_heart));
        assertEquals("60", text(profile.findViewById(R.id.layer_reward_3), R.id.tv_need_heart));
        // At 12 hearts the next reward is at 30, and 30 − 12 = 18.
        assertEquals("18 more hearts until the next reward.", text(profile, R.id.tv_next_heart_reward));
        ViewGroup rooms = profile.findViewById(R.id.layer_room_container);
        assertEquals(14, rooms.getChildCount());
        // Only the first of the 14 room slots is at full opacity; the others are drawn at 0.15.
        assertEquals(1.0f, rooms.getChildAt(0).findViewById(R.id.iv_room).getAlpha(), 0); // the one room, colour 1
        assertEquals(0.15f, rooms.getChildAt(1).findViewById(R.id.iv_room).getAlpha(), 0);

        // The permissions are granted before the click, so the click starts the picker activity
        // that the next line takes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        profile.findViewById(R.id.btn_edit_profile_image).performClick();
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        // The picker's result carries the photo's file Uri in a one-element array under
        // PSA_Result.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("PSA_Result", new Uri[]{Uri.fromFile(photo())}));
        settleUntil(() -> MyProfile.getProfile().getProfileImage() != null, 5000);
        screenshot(profile, "my_profile");
        String url = userData(me).getString("profileImage");
        assertEquals(url, MyProfile.getProfile().getProfileImage());
        // The uploaded picture is downloaded from the stored URL; a width of 400 shows it is the
        // full picture and not the 160-wide thumb.
        try (InputStream in = new URL(url).openStream()) {
            Bitmap sent = BitmapFactory.decodeStream(in);
            assertEquals(400, sent.getWidth()); // the picture as chosen, with its 160×160 thumb beside it
        }
        // The name set earlier survives the picture upload.
        assertEquals("Sunny", userData(me).getString("nickname"));

        profile.findViewById(R.id.view_badge).performClick(); // the last badge opens the pet book
        open(profile, PetBookActivity.class);
    }

    /**
     * The nickname is cut to its first eight characters, so "Sunflower Seed" becomes "Sunflowe"; a
     * refused word leaves the server's name unchanged.
     */
    @Test
    public void nicknamesAreCutToEightAndBadWordsRefused() throws Exception {
        MainActivity room = firstRun("Biscuit").get();
        room.findViewById(R.id.iv_my_profile).performClick();
        UserProfileActivity profile = open(room, UserProfileActivity.class);
        rename(profile, "Sunflower Seed");
        assertEquals("Sunflowe", text(profile, R.id.tv_nickname));
        rename(profile, "stupid");
        // The refusal comes as a popup, which the OK tap dismisses.
        assertEquals("Please don't use offensive words.", text(popup(profile), R.id.text_message));
        tap(profile, R.id.btn_ok);
        assertEquals("Sunflowe", userData(MyProfile.getInstance().getMemberUid()).getString("nickname"));
    }

    /**
     * Mia's note in my guest book is what lets profileOf reach her profile.
     */
    @Test
    public void anotherMembersProfileAsksFriendshipThenBestFriendship() throws Exception {
        ActivityController<MainActivity> main = firstRun("Biscuit");
        String me = MyProfile.getInstance().getMemberUid(), mia = member("Mia");
        post("SetComment", "memberUid=" + mia + "&targetUid=" + me + "&comment=Hello");
        UserProfileActivity profile = profileOf(main.get(), mia);
        assertEquals("Mia", text(profile, R.id.tv_nickname));
        profile.findViewById(R.id.btn_request_friend).performClick();
        tap(profile, R.id.btn_ok); // "send a friend request?"
        // Two OK taps: one confirms the request and one dismisses the notice.
        tap(profile, R.id.btn_ok); // "sent"
        // My uid heads Mia's list of waiting requests.
        assertEquals(me, body(post("GetFriendList", "memberUid=" + mia)).getJSONArray("waits").getJSONObject(0).getString("memberUid"));

        post("ResponseFriend", "memberUid=" + mia + "&friendUid=" + me + "&accept=Y");
        // After Mia accepts, the profile is reopened so it reloads our friendship.
        profile = profileOf(main.get(), mia);
        assertEquals(View.GONE, profile.findViewById(R.id.btn_request_friend).getVisibility());
        profile.findViewById(R.id.btn_best_friend_on).performClick();
        tap(profile, R.id.btn_ok);
        tap(profile, R.id.btn_ok);
        // The best-friend request waits under bfWaits rather than waits.
        assertEquals(me, body(post("GetFriendList", "memberUid=" + mia)).getJSONArray("bfWaits").getJSONObject(0).getString("memberUid"));

        profile = profileOf(main.get(), mia);
        profile.findViewById(R.id.btn_visit_room).performClick();
        Intent visit = shadowOf(profile).getNextStartedActivity();
        assertEquals(NewMyRoomActivity.class.getName(), visit.getComponent().getClassName());
        // The visit starts Mia's room, passing her uid as friendUid.
        assertEquals(mia, visit.getStringExtra("friendUid"));
    }

    // ---- helpers ----

    /** A member's profile, from the row of their note in my guest book. */
    static UserProfileActivity profileOf(MainActivity room, String uid) throws Exception {
        room.findViewById(R.id.btn_log).performClick();
        UserLogActivity log = open(room, UserLogActivity.class);
        // At least one row must be loaded before the rows are searched.
        settleUntil(() -> log.adapter != null && log.adapter.getCount() > 0, 3000);
        // Every row whose regUid matches has its profile panel clicked; if none matches, no
        // profile screen is started.
        for (int i = 0; i < log.adapter.getCount(); i++)
            if (uid.equals(log.adapter.getItem(i).getString("regUid")))
                log.adapter.getView(i, null, log.listView).findViewById(R.id.layer_profile_panel).performClick();
        UserProfileActivity profile = open(log, UserProfileActivity.class);
        // userInfo is set once the member's data has loaded, so callers can read it at once.
        settleUntil(() -> profile.userInfo != null, 3000);
        return profile;
    }

    static void rename(UserProfileActivity profile, String name) throws Exception {
        profile.findViewById(R.id.layer_nickname).performClick();
        ((EditText) popup(profile).findViewById(R.id.edit_input)).setText(name);
        tap(profile, R.id.btn_ok);
        // Settles after the OK tap so the caller sees the rename's result on screen.
        settle(700);
    }

    static JSONObject userData(String uid) throws Exception {
        return body(post("GetUserData", "memberUid=" + uid));
    }

    /** A 400×300 picture in the gallery. */
    static File photo() throws Exception {
        // The name is fixed, so each call overwrites the same cache file.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.png");
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the 400×300 solid colour is kept as drawn.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }
}
