/*
 * Checks the notification list's two tabs and where each feed leads. Other members' actions are
 * posted to the server to create feeds, and then the list is opened from the main screen's "noti"
 * menu. Rows are read straight from the list's `RecyclerView`, and each row carries its feed's
 * JSON as its view tag. Feeds are therefore picked by their "type" field, and a tap's started
 * activity is checked along with its extras.
 */
package com.qualavik.mylittlepet.ui.noti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.ui.friend.FriendListActivity;
import com.qualavik.mylittlepet.ui.friend.UserLogActivity;
import com.qualavik.mylittlepet.ui.friend.FriendAppTest;
import com.qualavik.mylittlepet.ui.main.MainActivity;
import com.qualavik.mylittlepet.ui.main.NewMyRoomActivity;
import com.qualavik.mylittlepet.ui.main.PlayHelloActivity;
import com.qualavik.mylittlepet.ui.petcafe.ArticleDetailActivity;
import com.qualavik.mylittlepet.ui.petpark.PetParkActivity;
import com.qualavik.mylittlepet.ui.popups.HeartRewardPopupView;
import com.qualavik.mylittlepet.ui.popups.WaitingFriendPopupView;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The notification list: notices and my news, and where a tap on each feed leads. */
public class NotiTest extends FriendAppTest {
    @Test
    public void noticesAndMyNews() throws Exception {
        ActivityController<MainActivity> main = firstRun("Biscuit");
        String me = MyProfile.getInstance().getMemberUid(), leo = member("Leo"), mia = member("Mia");
        // Leo's friend request and Mia's guest-book note each become one of my news feeds.
        post("RequestFriend", "memberUid=" + leo + "&friendUid=" + me + "&friendMessage=Hi+from+Leo");
        post("SetComment", "memberUid=" + mia + "&targetUid=" + me + "&comment=Hello");
        NotiListActivity noti = menu(main, "noti", NotiListActivity.class);
        // The notices tab is shown first and holds two feeds, whatever the members have done.
        settleUntil(() -> titles(noti).size() == 2, 3000);
        assertEquals(List.of("New pets are waiting for you in the pet park!", "Walk the master road and meet new pets!"), titles(noti));
        noti.findViewById(R.id.tv_my_news_tab).performClick();
        // Both tabs hold two rows, so the size alone would pass while the notices were still
        // shown; the first title starting with "Mia" confirms the switch.
        settleUntil(() -> titles(noti).size() == 2 && titles(noti).get(0).startsWith("Mia"), 3000);
        screenshot(noti, "my_news");
        // The newest feed comes first, so Mia's note, posted after Leo's request, leads.
        assertEquals(List.of("Mia left a note in your guest book.", "Leo wants to be your friend."), titles(noti));

        row(noti, "FQ").performClick(); // the request, answered in the friend list
        FriendListActivity friends = open(noti, FriendListActivity.class);
        // Tapping the request feed opens the friend list, which shows the waiting request in a
        // popup with the message in quotes.
        settleUntil(() -> popup(friends) instanceof WaitingFriendPopupView, 3000);
        assertEquals("Leo sent you a friend request.", text(popup(friends), R.id.text_title));
        assertEquals("\"Hi from Leo\"", text(popup(friends), R.id.text_message));
    }

    @Test
    public void eachFeedTypeLeadsToItsScreen() throws Exception {
        ActivityController<MainActivity> main = firstRun("Biscuit");
        String me = MyProfile.getInstance().getMemberUid(), mia = member("Mia");
        post("SetComment", "memberUid=" + mia + "&targetUid=" + me + "&comment=Hello"); // GC
        // Mia accepting my request is what makes the FA feed; my own request creates nothing on my
        // list.
        post("RequestFriend", "memberUid=" + me + "&friendUid=" + mia);
        post("ResponseFriend", "memberUid=" + mia + "&friendUid=" + me + "&accept=Y"); // FA
        // Takes Mia's first pet so her visit names a pet she owns.
        String miaPet = body(post("GetUserData", "memberUid=" + mia)).getJSONObject("pets").getJSONArray("data").getJSONObject(0).getString("petUid");
        post("VisitFriend", "memberUid=" + mia + "&friendUid=" + me + "&petUid=" + miaPet + "&petMessage=Hi&actionId=1"); // FC
        String article = body(post("WriteArticle", "memberUid=" + me + "&publicType=A&text=Nap")).getString("articleUid");
        post("WriteArticleComment", "memberUid=" + mia + "&articleUid=" + article + "&comment=Cute"); // CW
        post("SetHeart", "memberUid=" + me + "&heart[0]=10&time[0]=1"); // HR
        NotiListActivity noti = menu(main, "noti", NotiListActivity.class);
        // Waits for the notices tab's two rows before tapping any of them.
        settleUntil(() -> titles(noti).size() == 2, 3000);
        assertLeadsTo(noti, "AP", PetParkActivity.class);
        row(noti, "MR").performClick();
        // The MR feed leads back to the main screen, which then opens the master road from its
        // menu extra.
        assertEquals("masterroad", next(noti, MainActivity.class).getStringExtra("menu"));
        noti.findViewById(R.id.tv_my_news_tab).performClick();
        // Five my news feeds in all: GC, FA, FC, CW and HR, one per post above.
        settleUntil(() -> titles(noti).size() == 5, 3000);
        assertLeadsTo(noti, "GC", UserLogActivity.class);
        assertEquals(mia, assertLeadsTo(noti, "FA", NewMyRoomActivity.class).getStringExtra("friendUid"));
        // The FC feed passes the visiting pet as a parcelable, whose message is the "Hi" sent with
        // the visit.
        assertEquals("Hi", assertLeadsTo(noti, "FC", PlayHelloActivity.class).<com.qualavik.mylittlepet.pet.VisitingPetInfo>getParcelableExtra("petInfo").getPetMessage());
        assertEquals(article, assertLeadsTo(noti, "CW", ArticleDetailActivity.class).getStringExtra("articleUid"));
        row(noti, "HR").performClick();
        // The HR feed opens a popup over the list rather than starting an activity.
        assertTrue(popup(noti) instanceof HeartRewardPopupView);
    }

    // ---- helpers ----

    static Intent assertLeadsTo(NotiListActivity noti, String type, Class<?> cls) throws Exception {
        // Returns the started intent so callers can also check its extras.
        row(noti, type).performClick();
        return next(noti, cls);
    }

    static Intent next(NotiListActivity noti, Class<?> cls) {
        // Pops the next activity started from this screen and fails unless it is of the expected
        // class.
        Intent next = shadowOf(noti).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return next;
    }

    static List<View> rows(NotiListActivity noti) {
        // A `RecyclerView` gets no layout pass by itself here. Measuring it and laying it out at
        // 1080 by 1920 lets the layout manager create a view for each position on screen.
        RecyclerView rv = noti.listView.getListView();
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 1920);
        List<View> l = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) l.add(rv.getLayoutManager().findViewByPosition(i).findViewById(R.id.item_root_view));
        return l;
    }

    static View row(NotiListActivity noti, String type) {
        // Each row's tag is its feed's `JSONObject`; a missing type reads as an empty string and
        // matches nothing. If no row matches, the error names the type.
        for (View v : rows(noti)) if (type.equals(((JSONObject) v.getTag()).optString("type"))) return v;
        throw new AssertionError("no " + type + " feed");
    }

    static List<String> titles(NotiListActivity noti) {
        List<String> l = new ArrayList<>();
        for (View v : rows(noti)) l.add(text(v, R.id.tv_row_title));
        return l;
    }
}
