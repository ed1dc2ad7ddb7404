/*
 * Tests the pet park reached from the room. It checks the catalogue rows, tags and banner link. It
 * completes a paid adoption left pending in the store when the park is asked to. It grants an
 * event gift that shows once and then reads as received in my news. Sale data set through
 * PetParkSale on the shared server is reset after each test.
 */
package com.qualavik.mylittlepet.ui.petpark;

import static com.qualavik.mylittlepet.ui.petpark.PetParkScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.billing.PaidStore;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.ui.main.MainActivity;
import com.qualavik.mylittlepet.ui.noti.NotiListActivity;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import server.PetParkSale;

/** The pet park, from the room's button. */
public class PetParkTest extends PetParkScreens {
    @After
    public void resetSale() {
        // Without this reset, the hot, new and event gift settings would carry into the class's
        // next test.
        PetParkSale.reset(server);
    }

    @Test
    public void theParkShowsTheCatalogueTwoARowAndOpensAPetsDetail() throws Exception {
        // Only 1002 is flagged, so the tags can be seen both shown on Kitten and gone on Puppy.
        PetParkSale.set(server, "1002", "hot", "Y", "new", "Y");
        MainActivity room = firstRun("Biscuit").get();
        room.findViewById(R.id.btn_pet_park).performClick();
        PetParkActivity park = follow(room, PetParkActivity.class);
        ListView list = park.findViewById(R.id.list_view);
        // Waiting for Kitten's title, not only for rows, ensures the catalogue data has been
        // bound.
        settleUntil(() -> list.getChildCount() > 1 && "Kitten".equals(text(list.getChildAt(1).findViewById(R.id.fl_right_container), R.id.tv_row_title)), 5000);
        // settleUntil's result is asserted, so a banner image that never loads fails here rather
        // than in the screenshot.
        assertTrue(settleUntil(() -> park.bannerView.getHierarchy().hasImage(), 3000)); // the banner, fetched from the server
        screenshot(park, "petpark");

        // One banner row plus five pets at two a row: 5 / 2 rounded up is 3, for 4 rows.
        assertEquals(4, list.getAdapter().getCount()); // the banner row, then the five pets two a row
        // Row 1 holds the first two pets, Puppy on the left and Kitten on the right.
        View puppy = list.getChildAt(1).findViewById(R.id.fl_left_container), kitten = list.getChildAt(1).findViewById(R.id.fl_right_container);
        assertEquals("Puppy", text(puppy, R.id.tv_row_title));
        assertEquals("30 cookies", text(puppy, R.id.tv_cookie_cost));
        assertEquals(View.GONE, puppy.findViewById(R.id.tv_pet_tag_new).getVisibility());
        assertEquals(View.VISIBLE, kitten.findViewById(R.id.tv_pet_tag_new).getVisibility());
        assertEquals(View.VISIBLE, kitten.findViewById(R.id.iv_pet_tag_hot).getVisibility());
        assertNotNull(((PetControl) kitten.findViewById(R.id.pet_control)).getObjResource()); // the live pet

        ((ViewGroup) list.getChildAt(0)).getChildAt(0).performClick(); // the banner, linked to "pet:1002"
        // The banner's link names pet 1002 in the started intent's petId extra.
        assertEquals("1002", shadowOf(park).getNextStartedActivity().getStringExtra("petId"));
        puppy.performClick();
        // Clicking a pet's cell opens its detail with its own id.
        Intent detail = shadowOf(park).getNextStartedActivity();
        assertEquals(PetDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1001", detail.getStringExtra("petId"));
    }

    @Test
    public void theParkCompletesAPendingPurchaseWhenAskedTo() throws Exception {
        ActivityController<MainActivity> main = firstRun("Biscuit");
        // The finally block resets billing so the owned item doesn't leak into other tests.
        PaidStore.own("pet_1002", ""); // paid in the store, never synced nor consumed
        try {
            // The petpark menu intent with complete set goes to the room, which starts the park;
            // the park then finishes the pending purchase.
            main.newIntent(MainActivity.getMainMenuIntent(main.get(), "petpark").putExtra("complete", true));
            settle(300);
            PetParkActivity park = follow(main.get(), PetParkActivity.class);
            // Completion asks for the pet's name in an edit popup, like an adoption.
            settleUntil(() -> popup(park) != null && popup(park).findViewById(R.id.edit_input) != null, 5000);
            screenshot(park, "petpark_complete");
            type(park, "Nori");
            settleUntil(() -> message(park) != null, 5000);
            assertEquals("Adoption complete!", message(park));
            // The item is consumed once the adoption is recorded, so it can't be completed twice.
            assertFalse(PaidStore.owns("pet_1002"));
            String member = post("GetUserData", "memberUid=" + MyProfile.getInstance().getMemberUid());
            // The server stores the pet with the typed name.
            assertTrue(member, member.contains("\"petId\":\"1002\",\"name\":\"Nori\""));
        } finally {
            PaidStore.reset();
        }
    }

    @Test
    public void theEventGiftShowsItsActionOnceAndReadsAsReceivedInMyNews() throws Exception {
        // Event 9001 grants action 2 of pet 1002 when the park opens.
        PetParkSale.set(server, null, "eventGift", Map.of("eventUid", "9001", "petId", "1002", "actionId", 2));
        ActivityController<MainActivity> main = firstRun("Biscuit");
        main.get().findViewById(R.id.btn_pet_park).performClick();
        PetParkActivity park = follow(main.get(), PetParkActivity.class);
        // The popup shows the granted action's name, Hello.
        settleUntil(() -> popup(park) != null && "Hello".equals(text(popup(park), R.id.text_pet_action)), 5000);
        screenshot(park, "petpark_event_gift");
        // The action is already in the profile while the popup is open, before any button is
        // pressed.
        assertTrue(MyProfile.getActions().hasPetAction("1002", 2));
        press(park, R.id.btn_action); // "see the action"
        Intent seeIt = shadowOf(park).getNextStartedActivity();
        assertEquals(PetDetailActivity.class.getName(), seeIt.getComponent().getClassName());
        assertEquals("1002", seeIt.getStringExtra("petId"));
        // The park is finished so the room's button opens a new one.
        park.finish();

        main.get().findViewById(R.id.btn_pet_park).performClick();
        PetParkActivity again = follow(main.get(), PetParkActivity.class);
        // 1.5 s lets the new park check for gifts; no popup afterwards means the event is not
        // granted twice.
        settle(1500);
        assertNull(popup(again)); // one gift per event

        // The noti menu intent makes the room open the notice list.
        main.newIntent(MainActivity.getMainMenuIntent(main.get(), "noti"));
        settle(300);
        NotiListActivity news = follow(main.get(), NotiListActivity.class);
        news.findViewById(R.id.tv_my_news_tab).performClick();
        // the notices' rows show until my news has loaded
        assertTrue(settleUntil(() -> news.findViewById(R.id.tv_row_status) != null
                && "Received".equals(text(news.getWindow().getDecorView(), R.id.tv_row_status)), 5000));
        screenshot(news, "my_news_event_gift");
    }

    /**
     * Reads a text view under the given parent, so the same id can be read in different cells.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
