/*
 * Checks native ads in the pet cafe's article list. The first test reopens the list until an ad
 * card of each of the three kinds has shown; the kind is read from the row's view type. The second
 * test places an ad ready in the pool before the list opens. It then dispatches event 84 and
 * checks each new ad's row against the last visible row and a three-row gap. Posts are written
 * first so that the list has rows to put ads between.
 */
package com.qualavik.mylittlepet.nativead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.qualavik.mylittlepet.R;
import app.pattern.EventDispatcher;
import com.qualavik.mylittlepet.global.AdPoolManager;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.offerwall.AdAppTest;
import com.qualavik.mylittlepet.ui.main.MainActivity;
import com.qualavik.mylittlepet.ui.petcafe.ArticleListActivity;
import com.qualavik.mylittlepet.ui.petcafe.ArticleListView;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/**
 * Shares AdAppTest's setup, which readies the ad SDKs and the open helper.
 */
public class NativeAdTest extends AdAppTest {
    static RecyclerView list(ArticleListActivity cafe) {
        // The cafe's list view wraps a RecyclerView, and positions and view types are read from
        // that inner list.
        return ((ArticleListView) cafe.findViewById(R.id.list_view)).getRawListView();
    }

    /** The row of the first native ad (view types 7 to 10), or -1. */
    static int adRow(RecyclerView list) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) if (list.getAdapter().getItemViewType(i) >= 7) return i;
        return -1;
    }

    static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void theCafeListShowsEachKindOfNativeAdAsACard() throws Exception {
        MainActivity room = firstRun("Biscuit").get();
        // Eight public posts, so that the list has rows around the ad.
        for (int i = 1; i <= 8; i++) post("WriteArticle", "memberUid=" + MyProfile.getInstance().getMemberUid() + "&text=Post+" + i + "&publicType=A");
        Set<String> seen = new HashSet<>();
        // the pool picks the kind at random: open the list until each kind has shown
        for (int round = 0; round < 25 && seen.size() < 3; round++) {
            room.findViewById(R.id.btn_pet_cafe).performClick();
            // Fails unless the cafe button started an ArticleListActivity.
            ActivityController<ArticleListActivity> c = open(room, ArticleListActivity.class);
            RecyclerView list = list(c.get());
            assertTrue(settleUntil(() -> adRow(list) >= 0, 3000));
            int row = adRow(list), type = list.getAdapter().getItemViewType(row);
            // The row is scrolled into view first; off screen it has no view holder and the lookup
            // below would give null.
            list.scrollToPosition(row);
            settle(300);
            View card = list.findViewHolderForAdapterPosition(row).itemView;
            // Type 7 is checked as the audience card, 8 as the dable card with a media image, and
            // 9 and 10 as the admob cards, whose headline id depends on the type.
            if (type == 7) {
                assertEquals("Advertiser", text(card, R.id.native_ad_title));
                seen.add("audience");
            } else if (type == 8) {
                assertTrue(Arrays.asList("Soft toys for every pet", "Fresh food, delivered weekly").contains(text(card, R.id.native_ad_title)));
                assertNotNull(((ImageView) card.findViewById(R.id.native_ad_media)).getDrawable());
                seen.add("dable");
            } else {
                assertEquals("Ad", text(card, type == 9 ? R.id.contentad_headline : R.id.appinstall_headline));
                seen.add("admob");
            }
            if (seen.size() == 3) screenshot(c.get(), "cafe_native_ad");
            // Destroyed so that each round works on a freshly opened list.
            c.pause().stop().destroy();
        }
        assertEquals(3, seen.size());
    }

    static int adRowAfter(RecyclerView list, int from) {
        // The scan starts past from, so the ad at from is not found again.
        for (int i = from + 1; i < list.getAdapter().getItemCount(); i++) if (list.getAdapter().getItemViewType(i) >= 7) return i;
        return -1;
    }

    @Test
    public void adsComeAtTheFirstRowThenAtLeastTheIntervalApartAndNeverAboveTheBottomEdge() throws Exception {
        MainActivity room = firstRun("Biscuit").get();
        // Fourteen posts give enough rows to scroll past more than one ad.
        for (int i = 1; i <= 14; i++) post("WriteArticle", "memberUid=" + MyProfile.getInstance().getMemberUid() + "&text=Post+" + i + "&publicType=A");
        AdPoolManager pool = AdPoolManager.getInstance();
        pool.prepare(1, true); // as an earlier visit to the list leaves it: an ad ready
        settleUntil(pool::hasAvailableAd, 3000);
        room.findViewById(R.id.btn_pet_cafe).performClick();
        ArticleListActivity cafe = follow(room, ArticleListActivity.class);
        RecyclerView list = list(cafe);
        ArticleListView rows = cafe.findViewById(R.id.list_view);
        settleUntil(() -> adRow(list) >= 0 && pool.hasAvailableAd(), 3000);
        int first = adRow(list);
        assertEquals(1, first); // petCafeAdSeq "2/3": the second row
        // scrolled on till it is above the bottom edge, the next ad the pool announces: the interval on, below the rows shown
        list.scrollToPosition(first + 2);
        settle(300);
        int lastVisible = rows.getLastVisiblePosition();
        assertTrue(lastVisible > first);
        // Event 84 is dispatched with no payload, as the pool would; the ad it places is read back
        // below.
        EventDispatcher.getInstance().dispatchEvent(84, null);
        int second = adRowAfter(list, first);
        // The new ad goes at least three rows after the last, and below the bottom edge. With
        // first 1 and last visible 5 it goes to row 6; with last visible 2 it goes to row 4.
        assertEquals(Math.max(first + 3, lastVisible + 1), second);
        // none while that one is still at or below the bottom edge
        settleUntil(pool::hasAvailableAd, 3000);
        EventDispatcher.getInstance().dispatchEvent(84, null);
        // The second ad is still at or below the edge, so the event adds nothing after it.
        assertEquals(-1, adRowAfter(list, second));
        // scrolled past that one, the next
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        settle(300);
        lastVisible = rows.getLastVisiblePosition();
        EventDispatcher.getInstance().dispatchEvent(84, null);
        assertEquals(Math.max(second + 3, lastVisible + 1), adRowAfter(list, second));
    }
}
