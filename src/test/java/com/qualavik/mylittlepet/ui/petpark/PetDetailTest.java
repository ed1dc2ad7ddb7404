/*
 * Tests adoption from a pet's detail screen, which PetParkScreens.detail opens from the room
 * through the park. The cases are adoption with cookies, with too few cookies, with hearts, with
 * social points, at a price lowered by owned actions, and through billing for paid adoption and
 * gifts. Before the first run, each test edits the server's sale data for pet 1002 through
 * PetParkSale. The After hook resets that data so the next test sees the default sale. Popups are
 * read and pressed through popup, message, press and type, which always act on the top visible
 * popup.
 */
package com.qualavik.mylittlepet.ui.petpark;

import static com.qualavik.mylittlepet.ui.petpark.PetParkScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import app.util.AlertUtil;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.billing.PaidStore;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.ui.main.MainActivity;
import com.qualavik.mylittlepet.offerwall.OfferwallActivity;
import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import server.PetParkSale;

/** Adoption and actions in a pet's detail, reached from the room through the park. */
public class PetDetailTest extends PetParkScreens {
    /**
     * Sale changes go to the class's shared server, so without this reset a cookie cost or paid
     * flag from one test would carry into the next.
     */
    @After
    public void resetSale() {
        PetParkSale.reset(server);
    }

    @Test
    public void adoptingWithCookiesNamesThePetAndShowsItInTheRoom() throws Exception {
        // The controller is kept, not only the activity, so the intent the detail screen starts
        // can be handed back to the room with newIntent.
        ActivityController<MainActivity> main = firstRun("Biscuit");
        PetDetailActivity detail = detail(main.get(), true);
        screenshot(detail, "pet_detail");
        // A first run holds 100 cookies, so paying 30 leaves the 70 checked after adoption.
        assertEquals("30 cookies", text(detail, R.id.tv_cookie_count_after_sale));

        detail.findViewById(R.id.btn_buy_free_cookie).performClick();
        assertEquals("Adopt for 30 cookies?", message(detail));
        press(detail, R.id.btn_ok);
        // Naming happens in an edit popup; the wait looks for edit_input because the confirm popup
        // may still be on top for a moment.
        settleUntil(() -> popup(detail) != null && popup(detail).findViewById(R.id.edit_input) != null, 5000);
        type(detail, "Mochi");
        // The badge view marks the popup shown once the named pet is adopted.
        settleUntil(() -> popup(detail) != null && popup(detail).findViewById(R.id.view_badge) != null, 5000);
        screenshot(detail, "pet_detail_adopted");
        assertEquals("70", text(detail, R.id.tv_cookie_count));

        press(detail, R.id.btn_cancel); // "go see"
        // getNextStartedActivity removes the intent from the queue, so it is read once and reused
        // for both checks.
        Intent go = shadowOf(detail).getNextStartedActivity();
        assertEquals("myroom", go.getStringExtra("menu"));
        main.newIntent(go);
        // Two pets: the one from the first run and the one just adopted.
        settleUntil(() -> pets(main.get()).size() == 2, 5000);
        screenshot(main.get(), "room_new_pet");
        // The new pet is found by its catalogue id 1002, and its object id must match the
        // newPetUid extra the detail screen sent.
        PetControl mochi = pets(main.get()).stream().filter(p -> "1002".equals(p.getUserPetInfo().getPetId())).findFirst().get();
        assertEquals("Mochi", mochi.getUserPetInfo().getName());
        assertEquals(go.getStringExtra("newPetUid"), mochi.getUserPetInfo().getObjId());
    }

    @Test
    public void tooFewCookiesOffersTheStoresAndHeartsOrSocialPointsAdopt() throws Exception {
        // 500 cookies is more than the 100 a first run holds, so the cookie button opens the
        // not-enough popup with store links instead of the confirm.
        PetParkSale.set(server, "1002", "cookieCost", 500);
        MainActivity room = firstRun("Biscuit").get();
        PetDetailActivity detail = detail(room, true);
        detail.findViewById(R.id.btn_buy_free_cookie).performClick();
        settle(300);
        screenshot(detail, "pet_detail_no_cookies");
        press(detail, R.id.btn_cookie_store);
        assertEquals(MyCookieActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        // The popup is opened again before its offerwall button is pressed.
        detail.findViewById(R.id.btn_buy_free_cookie).performClick();
        press(detail, R.id.btn_show_offerwall);
        assertEquals(OfferwallActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        // The first detail is finished so the next detail call opens a fresh screen.
        detail.finish();

        String me = MyProfile.getInstance().getMemberUid();
        // The profile gets 7 hearts; at a cost of 5, adoption leaves the 2 that GetUserData is
        // checked for.
        post("SetHeart", "memberUid=" + me + "&heart[0]=7&time[0]=1");
        PetParkSale.set(server, "1002", "heartCnt", 5);
        PetDetailActivity hearts = detail(room, true);
        screenshot(hearts, "pet_detail_hearts");
        hearts.findViewById(R.id.btn_adopt_with_heart).performClick();
        // Heart adoption goes straight to the naming popup, with no confirm to press.
        settleUntil(() -> popup(hearts).findViewById(R.id.edit_input) != null, 5000);
        type(hearts, "Cherry");
        assertTrue(post("GetUserData", "memberUid=" + me).contains("\"heart\":2,"));
        hearts.finish();

        // Hearts drop to 0 and one social point is required; with Rex made a friend, the count
        // reads one of one.
        PetParkSale.set(server, "1002", "heartCnt", 0, "socialPoint", 1);
        friend("Rex");
        PetDetailActivity social = detail(room, true);
        assertEquals("( 1 / 1 )", text(social, R.id.tv_recommend_count));
        social.findViewById(R.id.btn_buy_free_recommend).performClick();
        press(social, R.id.btn_ok);
        settleUntil(() -> popup(social) != null && popup(social).findViewById(R.id.edit_input) != null, 5000);
        type(social, "Pip");
        settle(500);
        // The names are sorted so the check doesn't depend on the order in which the profile keeps
        // pets.
        String[] names = java.util.Arrays.stream(MyProfile.getPets().getMyPetInfos()).map(UserPetInfo::getName).sorted().toArray(String[]::new);
        assertEquals("[Biscuit, Cherry, Pip]", java.util.Arrays.toString(names));
    }

    @Test
    public void buyingAnActionMarksItOwnedAndOwnedActionsLowerTheAdoptionPrice() throws Exception {
        // A cost of 25 with three actions makes the discount's integer division visible: 25 less
        // the 16 charged saves 9.
        PetParkSale.set(server, "1002", "cookieCost", 25);
        MainActivity room = firstRun("Biscuit").get();
        PetDetailActivity detail = detail(room, true);
        // Row 1 of the detail's list holds the actions, and pet_action_2 is Hello.
        View hello = ((ListView) detail.findViewById(R.id.list_view)).getChildAt(1).findViewById(R.id.pet_action_2);
        assertTrue(hello.isSelected()); // not owned
        hello.performClick();
        settle(300);
        screenshot(detail, "pet_action_popup");
        press(detail, R.id.btn_receive_action);
        // Hello costs 5 cookies, which the last check of this test subtracts.
        settleUntil(() -> "Used 5 cookies to get Hello!".equals(message(detail)), 5000);
        press(detail, R.id.btn_ok);
        screenshot(detail, "pet_action_owned");
        assertFalse(((ListView) detail.findViewById(R.id.list_view)).getChildAt(1).findViewById(R.id.pet_action_2).isSelected());
        // The owned count is what the discounted price is computed from.
        assertEquals("1", text(detail, R.id.tv_my_action_count));

        // one of three actions owned: 25 * (3 - 1) / 3 = 16 cookies, the full 25 crossed out
        assertEquals("16 cookies", text(detail, R.id.tv_cookie_count_after_sale));
        assertEquals("25 cookies", text(detail, R.id.tv_cookie_count_before_sale));
        detail.findViewById(R.id.btn_buy_free_cookie).performClick();
        assertEquals("You own 1 actions, which save 9 cookies. Adopt for 16 cookies?", message(detail));
        press(detail, R.id.btn_ok);
        settleUntil(() -> popup(detail) != null && popup(detail).findViewById(R.id.edit_input) != null, 5000);
        // 100 at the first run, less 5 for Hello, less 16 for adoption: 79.
        assertEquals(100 - 5 - 16, MyProfile.getProfile().getCookieCount()); // the stand-in charged what the screen showed
    }

    @Test
    public void paidAdoptionAndGiftsGoThroughBillingWhichEndsUnpaidUnlessATestPays() throws Exception {
        // A paid sale shows a price label and routes adoption and gifts through billing.
        PetParkSale.set(server, "1002", "paid", "Y");
        MainActivity room = firstRun("Biscuit").get();
        String rex = friend("Rex");
        PetDetailActivity detail = detail(room, true);
        assertEquals("$0.99", text(detail, R.id.tv_paid_price)); // the stand-in's SkuDetails
        detail.findViewById(R.id.btn_adopt_paid).performClick();
        settle(1000);
        assertFalse(AlertUtil.isShowing(detail)); // the purchase ended unpaid: the screen only stops waiting
        assertNull(popup(detail));
        // Still one pet, the first run's, since the unpaid purchase adopted nothing.
        assertEquals(1, MyProfile.getPets().getMyPetInfos().length);

        // The first gift also ends unpaid, so no popup follows it.
        sendGift(detail, "Hi, Rex");
        assertNull(popup(detail));
        // pay lets the next purchase succeed; the finally block resets billing so later tests end
        // unpaid again.
        PaidStore.pay();
        try {
            sendGift(detail, "Hi, Rex");
            settleUntil(() -> message(detail) != null, 5000);
            screenshot(detail, "pet_detail_gift_sent");
            assertEquals("You sent Kitten to Rex!", message(detail));
            String friendsData = post("GetUserData", "memberUid=" + rex);
            // The friend's server data must hold both the pet id and the typed message.
            assertTrue(friendsData, friendsData.contains("\"petId\":\"1002\"") && friendsData.contains("\"giftMessage\":\"Hi, Rex\""));
            assertFalse(PaidStore.owns("pet_1002")); // consumed
        } finally {
            PaidStore.reset();
        }
    }

    /**
     * Opens the gift flow, picks the first friend row, types the message and presses OK, then
     * waits 1.5 s for billing and the server; the caller checks the outcome.
     */
    void sendGift(PetDetailActivity detail, String message) throws Exception {
        detail.findViewById(R.id.btn_send_gift).performClick();
        settleUntil(() -> popup(detail).findViewById(R.id.item_root_view) != null, 5000);
        screenshot(detail, "pet_detail_select_friend");
        popup(detail).findViewById(R.id.item_root_view).performClick();
        settle(300);
        type(detail, message);
        settle(1500);
    }

    /**
     * Reads a text view anywhere in the activity, so ids must be unique on the screen.
     */
    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
