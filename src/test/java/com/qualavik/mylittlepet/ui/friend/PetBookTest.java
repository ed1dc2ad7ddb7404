/*
 * Checks the pet book's badge counts and the hall of fame's ranking. A second member is registered
 * with the same kind of pet as mine, and both of us are given hearts and four more pets of that
 * kind over the server. Reopening the pet book then shows the grade-up popup and a count of five.
 * The grade 1 tab of the hall of fame lists both members, ordered by hearts. The badges helper
 * turns the grid's adapter into "petId:count" strings so whole grids compare in one assertion.
 */
package com.qualavik.mylittlepet.ui.friend;

import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.data.HonorFriend;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.ui.main.MainActivity;
import com.qualavik.mylittlepet.ui.popups.NewGradePopupView;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The pet book's badges, the grade-up popup and the hall of fame. */
public class PetBookTest extends FriendAppTest {
    @Test
    public void petBookAndHallOfFame() throws Exception {
        ActivityController<MainActivity> main = firstRun("Biscuit");
        // The kind is the pet id of the first entry in my pet list.
        String me = MyProfile.getInstance().getMemberUid(), kind = MyProfile.getPets().getMyPetInfos()[0].getPetId();
        PetBookActivity book = menu(main, "petbook", PetBookActivity.class);
        // The grid exists only once the book has loaded, so the badges are read after this wait.
        settleUntil(() -> book.badgeGrid != null, 3000);
        assertEquals("1001", kind); // the first pet of the first run
        assertEquals(List.of("1001:1", "1002:0", "1003:0", "1004:0", "1005:0"), badges(book));

        // The registration's reply carries the new member's uid.
        String leo = body(post("RegisterMember", "petId=" + kind + "&name=Rex")).getString("memberUid");
        post("SetProfile", "memberUid=" + leo + "&nickname=Leo");
        fiveOf(leo, kind, 90);
        fiveOf(me, kind, 60);
        // A new pet book activity is opened, and the grade-up popup appears in this one.
        PetBookActivity again = menu(main, "petbook", PetBookActivity.class);
        settleUntil(() -> popup(again) instanceof NewGradePopupView, 3000);
        screenshot(again, "pet_master");
        assertEquals("You are now a grade 1 pet master!", text(popup(again), R.id.text_message));
        // Five is the first pet plus the four that fiveOf adds.
        assertEquals(List.of("1001:5", "1002:0", "1003:0", "1004:0", "1005:0"), badges(again)); // the 1002 of the 30-heart reward has no name yet

        again.findViewById(R.id.btn_hall_of_fame).performClick();
        HallOfFameActivity fame = open(again, HallOfFameActivity.class);
        // The fifth tab header is the grade 1 tab.
        fame.tabContainer.getChildAt(4).findViewById(R.id.layer_tab_header).performClick(); // grade 1
        // Exactly two rows are expected: Leo and me.
        settleUntil(() -> fame.listView != null && fame.listView.getAdapter() != null && fame.listView.getAdapter().getCount() == 2, 3000);
        screenshot(fame, "hall_of_fame");
        ListAdapter honors = fame.listView.getAdapter();
        // With equal pet counts, the 90 hearts put Leo above my 60.
        assertEquals("Leo", ((HonorFriend) honors.getItem(0)).getNickname()); // as many pets, more hearts
        assertEquals(me, ((HonorFriend) honors.getItem(1)).getMemberUid());
        assertEquals("Rank 2 of 2", text(fame.tabContainer.getChildAt(4), R.id.tv_petmaster_count));
    }

    /** Four more pets of the kind kept, bought with the cookies the hearts bring, as the park and the room send it. */
    static void fiveOf(String uid, String kind, int hearts) throws Exception {
        // A single heart entry at index 0 carries the whole count.
        post("SetHeart", "memberUid=" + uid + "&heart[0]=" + hearts + "&time[0]=1");
        for (int i = 0; i < 4; i++) {
            // Each purchase replies with the member's pet list; the newest pet is taken as the
            // last element.
            JSONArray pets = body(post("SyncPurchaseInfo", "memberUid=" + uid + "&petId=" + kind + "&type=C"))
                    .getJSONObject("pets").getJSONArray("data");
            // Naming the pets P0 to P3 depends on the bought pet being last in the returned array.
            post("SetPetName", "memberUid=" + uid + "&petUid=" + pets.getJSONObject(pets.length() - 1).getString("petUid") + "&name=P" + i);
        }
    }

    static List<String> badges(PetBookActivity book) {
        List<String> l = new ArrayList<>();
        ListAdapter a = book.badgeGrid.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            PetBookActivity.PetItem item = (PetBookActivity.PetItem) a.getItem(i);
            l.add(item.petId + ":" + item.petCount);
        }
        return l;
    }
}
