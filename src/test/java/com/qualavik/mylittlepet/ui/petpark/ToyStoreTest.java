/*
 * Buys a toy with cookies and checks that the room's toy count follows. The room starts at x 0,
 * and the store lists one toy, three of it for 5 cookies. The footer bonuses open settings and a
 * Tapjoy placement. After the purchase, the room is paused and resumed and shows x 3, with the
 * profile at 95 cookies.
 */
package com.qualavik.mylittlepet.ui.petpark;

import static com.qualavik.mylittlepet.ui.petpark.PetParkScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import app.util.AlertUtil;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.ui.etc.SettingActivity;
import com.qualavik.mylittlepet.ui.main.MainActivity;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The toy store, from the room's Toys button. */
public class ToyStoreTest extends PetParkScreens {
    @Test
    public void toysBoughtWithCookiesShowInTheRoom() throws Exception {
        // The controller is kept so the room can be paused and resumed after the store closes.
        ActivityController<MainActivity> main = firstRun("Biscuit");
        // The room's toy layer is held across the store visit and read again at the end.
        View roomToys = main.get().findViewById(R.id.layer_toy_list);
        assertEquals("x 0", text(roomToys, R.id.tv_remain_toy_count));
        main.get().findViewById(R.id.btn_toy_store).performClick();
        ToyStoreActivity store = follow(main.get(), ToyStoreActivity.class);
        ListView list = store.findViewById(R.id.list_view);
        // More than two rows means the toy row and the footer rows are laid out, not only a
        // header.
        settleUntil(() -> !AlertUtil.isShowing(store) && list.getChildCount() > 2, 5000);
        settle(500);
        screenshot(store, "toy_store");
        View toy = list.findViewById(R.id.layer_item_1);
        assertEquals("5", text(toy, R.id.tv_cookie_price));
        assertEquals("x3", text(toy, R.id.tv_toy_count));
        assertEquals(View.INVISIBLE, list.findViewById(R.id.layer_item_2).getVisibility()); // one toy: the row's second cell stays empty

        View account = list.findViewById(R.id.layer_bonus_account); // the footer bonuses: the data's rewards
        assertEquals("Cookies", text(account, R.id.tv_item_name));
        assertEquals("x1", text(list.findViewById(R.id.layer_bonus_video1), R.id.tv_item_count));
        assertEquals("Hearts", text(list.findViewById(R.id.layer_bonus_video2), R.id.tv_item_name));
        account.performClick();
        // The cookie bonus in the footer opens the settings screen.
        assertEquals(SettingActivity.class.getName(), shadowOf(store).getNextStartedActivity().getComponent().getClassName());

        list.findViewById(R.id.layer_bonus_video1).performClick(); // the video bonus opens its Tapjoy placement
        settle(500);
        // The placement name the store asked for tells which video bonus was opened.
        assertEquals("ToyStore1", store.getTapjoyPlacement());
        assertNull(popup(store)); // no "no video" alert

        toy.performClick();
        // The confirm text is built from the toy's own name label.
        assertEquals("Buy " + text(toy, R.id.tv_toy_name) + " for 5 cookies?", message(store));
        press(store, R.id.btn_ok);
        settleUntil(() -> message(store) != null, 5000);
        // The purchase is confirmed only after the server answers, hence the wait for a new
        // message.
        assertEquals("Bought!", message(store));
        press(store, R.id.btn_ok);
        // 100 less the toy's 5 cookies.
        assertEquals("95", text(store.getWindow().getDecorView(), R.id.tv_cookie_count));

        store.finish();
        // The room is paused and resumed as it would be on returning from the store; the count is
        // then awaited, not read at once.
        main.pause().resume();
        settleUntil(() -> "x 3".equals(text(roomToys, R.id.tv_remain_toy_count)), 5000);
        assertEquals(95, MyProfile.getProfile().getCookieCount());
    }

    /**
     * Reads a text view under the given parent, so cell and footer views with the same id can be
     * told apart.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
