/*
 * Exercises the guest book through the app's screens and the server's endpoints together. A
 * friendship and a first note are set up over the server, then notes are written and one deleted
 * through the log screen, and the server's comment list is checked against the screen. The test
 * then opens the friend's room and writes in her guest book, checking the stored note and her
 * feed. Both helpers read the log screen's adapter, so every check waits on the list the activity
 * has loaded.
 */
package com.qualavik.mylittlepet.ui.friend;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.ui.main.MainActivity;
import com.qualavik.mylittlepet.ui.main.NewMyRoomActivity;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The guest book, mine from my room and a friend's from theirs. */
public class GuestBookTest extends FriendAppTest {
    @Test
    public void guestBooks() throws Exception {
        MainActivity room = firstRun("Biscuit").get();
        String me = MyProfile.getInstance().getMemberUid(), mia = member("Mia");
        post("RequestFriend", "memberUid=" + mia + "&friendUid=" + me);
        post("ResponseFriend", "memberUid=" + me + "&friendUid=" + mia + "&accept=Y");
        // The plus in the form body stands for a space, giving the "Hi Biscuit!" that the list
        // check expects.
        post("SetComment", "memberUid=" + mia + "&targetUid=" + me + "&comment=Hi+Biscuit!");
        room.findViewById(R.id.btn_log).performClick();
        UserLogActivity log = open(room, UserLogActivity.class);
        write(log, "Thanks Mia");
        write(log, "Come again");
        screenshot(log, "guest_book");
        assertEquals(List.of("Hi Biscuit!", "Thanks Mia", "Come again"), notes(log));
        // Index 1 is "Thanks Mia"; a freshly built row for it is long-pressed, and the OK tap on
        // the next line confirms the deletion.
        log.adapter.getView(1, null, log.listView).findViewById(R.id.tv_log_content).performLongClick();
        tap(log, R.id.btn_ok); // delete it
        assertEquals(List.of("Hi Biscuit!", "Come again"), notes(log));
        // Two notes left on the server shows the deletion reached it and not only the list.
        assertEquals(2, body(post("GetCommentList", "memberUid=" + me)).getJSONArray("commentList").length());

        // Mia's guest book, from her room
        NewMyRoomActivity hers = Robolectric.buildActivity(NewMyRoomActivity.class,
                new Intent(room, NewMyRoomActivity.class).putExtra("friendUid", mia)).setup().get();
        hers.findViewById(R.id.btn_log).performClick();
        UserLogActivity herLog = open(hers, UserLogActivity.class);
        assertEquals("Comments for Mia", text(herLog, R.id.tv_title));
        write(herLog, "Nice room");
        JSONArray feeds = body(post("GetFeedList", "memberUid=" + mia + "&filter=P")).getJSONArray("feedList");
        assertEquals("GC", feeds.getJSONObject(0).getString("type")); // the owner's news
        assertEquals("Nice room", body(post("GetCommentList", "memberUid=" + mia + "&targetUid=" + mia))
                .getJSONArray("commentList").getJSONObject(0).getString("comment"));
    }

    static void write(UserLogActivity log, String note) throws Exception {
        ((EditText) log.findViewById(R.id.et_comment)).setText(note);
        log.findViewById(R.id.btn_write_comment).performClick();
        // A note equal to one already listed satisfies the wait at once.
        settleUntil(() -> notes(log).contains(note), 3000);
    }

    /**
     * Items without a comment give an empty string, and a null adapter gives an empty list, so the
     * wait above can poll before the list loads.
     */
    static List<String> notes(UserLogActivity log) {
        List<String> l = new ArrayList<>();
        for (int i = 0; log.adapter != null && i < log.adapter.getCount(); i++) l.add(log.adapter.getItem(i).optString("comment"));
        return l;
    }
}
