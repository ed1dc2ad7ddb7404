/*
 * Runs a first game with the pet Biscuit, adopts a second pet named Mochi for cookies, buys 100
 * cookies in the cookie store and then opens the cookie history. It checks that the history shows
 * exactly those two entries, newest first. PaidStore.pay is called mid-test, and the After method
 * resets PaidStore after every test, even a failed one.
 */
package com.qualavik.mylittlepet.ui.petpark;

import static com.qualavik.mylittlepet.ui.petpark.PetParkScreens.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import app.util.AlertUtil;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.billing.PaidStore;
import com.qualavik.mylittlepet.ui.main.MainActivity;
import org.junit.After;
import org.junit.Test;

/** The cookie history, from the cookie store. */
public class CookieHistoryTest extends PetParkScreens {
    @After
    public void unpaid() {
        PaidStore.reset();
    }

    @Test
    public void theHistoryListsWhatWasSpentAndGained() throws Exception {
        MainActivity room = firstRun("Biscuit").get();
        PetDetailActivity detail = detail(room, true);
        detail.findViewById(R.id.btn_buy_free_cookie).performClick();
        press(detail, R.id.btn_ok); // adopt for 30 cookies
        // The adoption dialog is replaced by a naming prompt; the test waits up to five seconds
        // for its input field before typing.
        settleUntil(() -> popup(detail) != null && popup(detail).findViewById(R.id.edit_input) != null, 5000);
        type(detail, "Mochi");
        detail.finish();

        room.findViewById(R.id.btn_main_cookie).performClick();
        MyCookieActivity store = follow(room, MyCookieActivity.class);
        // The store's alert must be gone before paying and picking the first list item.
        settleUntil(() -> !AlertUtil.isShowing(store), 5000);
        PaidStore.pay();
        store.findViewById(R.id.cookie_list_view).findViewById(R.id.view_item_1).performClick();
        settleUntil(() -> message(store) != null, 5000);
        assertEquals("You got 100 cookies!", message(store));
        press(store, R.id.btn_ok);

        store.findViewById(R.id.btn_cookie_history).performClick();
        CookieHistoryActivity history = follow(store, CookieHistoryActivity.class);
        ListView list = history.findViewById(R.id.list_view);
        // History rows fill in after the screen opens, so the test waits until exactly two rows
        // exist.
        settleUntil(() -> list.getChildCount() == 2, 5000);
        screenshot(history, "cookie_history");
        assertEquals("Cookie purchase 100+", row(list.getChildAt(0))); // newest first
        assertEquals("Adoption 30-", row(list.getChildAt(1)));
    }

    static String row(View row) {
        // Joins title and count with one space, so "Adoption" and "30-" read "Adoption 30-".
        return ((TextView) row.findViewById(R.id.tv_row_title)).getText() + " " + ((TextView) row.findViewById(R.id.tv_cookie_count)).getText();
    }
}
