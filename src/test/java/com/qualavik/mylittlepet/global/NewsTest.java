/*
 * Runs the home screen for a pet and checks that the trending feed and the daily texts are loaded.
 * It then moves the clock one hour and checks that the pet tells the next story in the feed.
 * Tapping the balloon's link must open that story's URL, and the day's saying must appear on
 * screen.
 */
package com.qualavik.mylittlepet.global;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.data.NewsFeed;
import com.qualavik.mylittlepet.ui.home.HomeTest;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystem;

/** The news: the feeds NewsServerUrl names and the day's texts from GetDailyData, told by the pet as the hour turns. */
public class NewsTest extends HomeTest {
    @Test
    public void theNextHourThePetTellsTheNewsAndTheDaysSaying() throws Exception {
        home("Mocha");
        // Each item's link ends in its index in the feed, which is what the later link check
        // relies on.
        NewsFeed trending = NewsManager.getInstance().getNewsFeed("NEWS_TREND");
        assertEquals("Cats nap 16 hours a day", trending.feedItems.get(0).title); // the stand-in's feed
        assertEquals(server.getBaseUrl() + "news/trending/0", trending.feedItems.get(0).link);
        assertTrue(DailyNewsMngr.getInstance().hasNewsInfo());

        SystemClock.setCurrentTimeMillis(ShadowSystem.currentTimeMillis() + 3600000L); // an hour later
        // The clock jump alone is not seen by the app; the time-change broadcast is what prompts
        // it to act on the new hour.
        application.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        // With three items and currentIndex 2, the next index is (2+1)%3 = 0.
        int nextIndex = (trending.currentIndex + 1) % trending.feedItems.size(); // the feed goes round its stories
        String next = trending.feedItems.get(nextIndex).title;
        assertTrue(runUntil(() -> screenText().contains(next), 3));
        // Cleared so that the activity read below is the one started by the link tap.
        shadowOf(application).clearNextStartedActivities();
        // The balloon may sit in any window, and only a link that is shown is tapped.
        for (View w : windows()) {
            View link = w.findViewById(R.id.btn_balloon_link);
            if (link != null && link.isShown()) link.performClick(); // "more": the story opens
        }
        assertEquals(server.getBaseUrl() + "news/trending/" + nextIndex, shadowOf(application).getNextStartedActivity().getDataString());

        assertTrue(runUntil(() -> screenText().contains("A pet a day keeps the blues away.") || screenText().contains("Every dog has its day."), 5));
    }
}
