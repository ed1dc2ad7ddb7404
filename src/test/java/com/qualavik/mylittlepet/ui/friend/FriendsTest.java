/*
 * Tests the friend list against the test server, with other members registered through the server
 * as other installs would. Server posts act for those members (requests, accepts), and the list
 * picks them up by refresh or on opening, showing waiting requests as popups one at a time. row
 * lays the RecyclerView out by hand so rows can be read and touched; rows collects the names in
 * adapter order. The first test covers adding, accepting, swipe and mode deletion, opening a room
 * and an invite link; the second covers how a best-friend request is queued after plain ones.
 */
package com.qualavik.mylittlepet.ui.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.ui.main.MainActivity;
import com.qualavik.mylittlepet.ui.main.NewMyRoomActivity;
import com.qualavik.mylittlepet.ui.popups.AddFriendPopupView;
import com.qualavik.mylittlepet.ui.popups.WaitingFriendPopupView;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Friends and profiles from the room, against the stand-in with a second member registered as another install. */
public class FriendsTest extends FriendAppTest {
    @Test
    public void friends() throws Exception {
        ActivityController<MainActivity> main = firstRun("Biscuit");
        // The test user's own uid, plus a second member added through the server.
        String me = MyProfile.getInstance().getMemberUid(), mia = member("Mia");
        FriendListActivity list = menu(main, "friend", FriendListActivity.class);
        list.findViewById(R.id.btn_add_friend).performClick();
        AddFriendPopupView add = (AddFriendPopupView) popup(list);
        ((EditText) add.findViewById(R.id.edit_member_id)).setText(mia);
        add.findViewById(R.id.btn_add_friend).performClick();
        // The add popup is replaced by the "invitation sent" popup once the server replies.
        settleUntil(() -> !(popup(list) instanceof AddFriendPopupView), 3000);
        tap(list, R.id.btn_ok); // "invitation sent"
        // The request appears in Mia's waiting list with the test user as sender.
        JSONObject wait = body(post("GetFriendList", "memberUid=" + mia)).getJSONArray("waits").getJSONObject(0);
        assertEquals(me, wait.getString("memberUid"));

        // Mia accepts through the server, as her own phone would.
        post("ResponseFriend", "memberUid=" + mia + "&friendUid=" + me + "&accept=Y"); // Mia accepts on her phone
        String leo = member("Leo");
        // The message is URL-encoded because it travels in a form-style body.
        post("RequestFriend", "memberUid=" + leo + "&friendUid=" + me + "&friendMessage=" + URLEncoder.encode("Hi from Leo", "UTF-8"));
        // A refresh makes the list fetch Leo's waiting request and show it as a popup.
        list.checkOnRefresh();
        settleUntil(() -> popup(list) instanceof WaitingFriendPopupView, 3000);
        screenshot(list, "friend_request");
        assertEquals("Leo sent you a friend request.", text(popup(list), R.id.text_title));
        tap(list, R.id.btn_ok);
        settleUntil(() -> rows(list).size() == 2, 3000);
        screenshot(list, "friend_list");
        // Mia, accepted first, comes before Leo.
        assertEquals(List.of("Mia", "Leo"), rows(list));

        // A leftward drag opens that row's delete menu.
        swipeLeft(row(list, 1)); // Leo's row slides its delete button out
        settle(300);
        // A menu container wider than zero is taken as the menu shown.
        assertTrue(row(list, 1).findViewById(R.id.layout_menu_container).getWidth() > 0);
        row(list, 1).findViewById(R.id.btn_delete).performClick();
        tap(list, R.id.btn_ok);
        settleUntil(() -> rows(list).size() == 1, 3000);
        assertEquals(List.of("Mia"), rows(list));
        // Delete mode opens the menu on every row without a swipe.
        list.findViewById(R.id.btn_delete_friend).performClick(); // delete mode: every row shows its delete button
        assertTrue(row(list, 0).findViewById(R.id.layout_menu_container).getWidth() > 0);
        View done = list.findViewById(R.id.btn_finish_delete); // its Done button shows, can be pressed
        assertTrue(done.isEnabled());
        assertEquals(1f, done.getAlpha(), 0f);
        done.performClick();
        // Done closes the menus again, back to zero width.
        assertEquals(0, row(list, 0).findViewById(R.id.layout_menu_container).getWidth());

        row(list, 0).performClick(); // a row opens the friend's room
        Intent room = shadowOf(list).getNextStartedActivity();
        assertEquals(NewMyRoomActivity.class.getName(), room.getComponent().getClassName());
        // The friend's room is opened with their uid in the "friendUid" extra.
        assertEquals(mia, room.getStringExtra("friendUid"));

        // An invite link carrying a memberUid opens the friend list with that uid already typed in
        // the add popup.
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("hellopet://invite?memberUid=" + leo)));
        FriendListActivity invited = open(main.get(), FriendListActivity.class);
        settleUntil(() -> popup(invited) instanceof AddFriendPopupView, 3000);
        assertEquals(leo, text(popup(invited), R.id.edit_member_id));
    }

    @Test
    public void aBestFriendRequestIsAnsweredAsOneAfterThePlainRequests() throws Exception {
        ActivityController<MainActivity> main = firstRun("Biscuit");
        String me = MyProfile.getInstance().getMemberUid(), leo = member("Leo"), mia = member("Mia");
        // Leo becomes a friend first, so his later best-friend request comes from an existing
        // friend.
        post("RequestFriend", "memberUid=" + leo + "&friendUid=" + me);
        post("ResponseFriend", "memberUid=" + me + "&friendUid=" + leo + "&accept=Y");
        post("RequestFriend", "memberUid=" + leo + "&friendUid=" + me + "&isBF=Y");
        post("RequestFriend", "memberUid=" + mia + "&friendUid=" + me);
        FriendListActivity list = menu(main, "friend", FriendListActivity.class);
        settleUntil(() -> popup(list) instanceof WaitingFriendPopupView, 3000);
        // Mia's plain request is shown first, though Leo's best-friend request came in earlier.
        assertEquals("Mia sent you a friend request.", text(popup(list), R.id.text_title));
        tap(list, R.id.btn_cancel); // declined
        settleUntil(() -> popup(list) instanceof WaitingFriendPopupView, 3000);
        assertEquals("Leo wants to be your best friend.", text(popup(list), R.id.text_title));
        tap(list, R.id.btn_ok);
        // Accepting Leo's request makes him the best friend in the profile.
        settleUntil(() -> leo.equals(MyProfile.getProfile().getBestFriendUid()), 3000);
        assertEquals(List.of("Leo"), rows(list));
        // The best friend's row shows the couple icon.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.iv_couple).getVisibility());
        // Both answers cleared the user's waiting list on the server.
        assertEquals(0, body(post("GetFriendList", "memberUid=" + me)).getJSONArray("waits").length());
    }

    // ---- helpers ----

    static View row(FriendListActivity list, int i) {
        // Measuring and laying out at 1080 by 1920 gives the layout manager views to return
        // without a real window.
        RecyclerView rv = list.listView.getListView();
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 1920);
        // Returns null for a position outside what fits in that area.
        return rv.getLayoutManager().findViewByPosition(i);
    }

    /**
     * Down at x 600, then moves to 450 and 300 over 40 ms: a 300 pixel drag to the left on one
     * row.
     */
    static void swipeLeft(View row) {
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, 20, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 450, 20, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 300, 20, 0));
    }

    /** The friend names the list shows. */
    static List<String> rows(FriendListActivity list) {
        List<String> l = new ArrayList<>();
        // Each call to row lays the list out again, so the names follow the adapter's current
        // contents.
        for (int i = 0; i < list.listView.getListView().getAdapter().getItemCount(); i++) l.add(text(row(list, i), R.id.tv_row_title));
        return l;
    }
}
