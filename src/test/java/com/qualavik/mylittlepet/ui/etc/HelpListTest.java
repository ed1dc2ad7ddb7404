/*
 * Checks the help list: its rows, the new-item dot, the link an item opens, and what a second
 * visit shows. openHelp sends MainActivity the "help" menu extra, builds the activity it started
 * and waits for list rows. The test opens the list twice from the same MainActivity; the first
 * visit marks items as seen, so the second shows no dots.
 */
package com.qualavik.mylittlepet.ui.etc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.ui.main.MainActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The help list (HelpListActivity), opened by MainActivity's "menu" extra. */
public class HelpListTest extends EtcTest {
    /**
     * Each call consumes the next started activity of main, so calls must follow one another with
     * nothing else started in between.
     */
    static ActivityController<HelpListActivity> openHelp(ActivityController<MainActivity> main) throws Exception {
        main.newIntent(new Intent(main.get(), MainActivity.class).putExtra("menu", "help"));
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(HelpListActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<HelpListActivity> help = Robolectric.buildActivity(HelpListActivity.class, next).setup();
        ListView list = help.get().findViewById(R.id.list_view);
        // The wait's result is not asserted; on timeout the list stays empty and the caller's
        // count check fails.
        settleUntil(() -> list.getChildCount() > 0, 3000);
        return help;
    }

    @Test
    public void theListIsCachedWithItsDatesAndAnItemOpensItsLink() throws Exception {
        ActivityController<MainActivity> main = firstRun("Biscuit");
        ActivityController<HelpListActivity> first = openHelp(main);
        screenshot(first.get(), "help_list");
        ListView list = first.get().findViewById(R.id.list_view);
        assertEquals(3, list.getCount());
        View row = list.getChildAt(0);
        assertEquals("How do I feed my pet?", ((TextView) row.findViewById(R.id.tv_row_title)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.tv_row_regdate)).getText().length() > 0);
        // The dot shows because this is the first visit to the list.
        assertEquals(View.VISIBLE, row.findViewById(R.id.view_new_dot).getVisibility()); // new since no visit
        // The second row (position 1) opens its page as a VIEW intent under the server's base URL.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent open = shadowOf(first.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(server.getBaseUrl() + "help_cookie.html", open.getDataString());
        // The first screen is torn down so the second visit builds a fresh activity that has to
        // read its data again.
        first.pause().stop().destroy();
        // the next visit: the list has not changed, so the stand-in sends none and the cache shows, read
        ListView again = openHelp(main).get().findViewById(R.id.list_view);
        assertEquals(3, again.getCount());
        // After one visit the first item no longer counts as new, so its dot is gone.
        assertEquals(View.GONE, again.getChildAt(0).findViewById(R.id.view_new_dot).getVisibility());
    }
}
