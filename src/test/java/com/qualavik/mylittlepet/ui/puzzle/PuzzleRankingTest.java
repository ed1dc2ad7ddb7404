package com.qualavik.mylittlepet.ui.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.ui.common.JSONListView;
import com.qualavik.mylittlepet.ui.friend.UserProfileActivity;
import com.qualavik.mylittlepet.ui.main.MainActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The puzzle's ranking, from the start popup's button. */
public class PuzzleRankingTest extends PuzzleTest {
    @Test
    public void threeTabsFromTheRankListPagedAndARowOpensItsPlayer() throws Exception {
        ActivityController<MainActivity> main = firstRun("Biscuit");
        adoptSecondPet();
        clearLevels(3);
        String friend = player("Pal", 20);
        for (int k = 4; k < 14; k++) player("Rival" + k, k);
        post("RequestFriend", "memberUid=" + friend + "&friendUid=" + uid());
        post("ResponseFriend", "memberUid=" + uid() + "&friendUid=" + friend + "&accept=Y");
        PuzzleGameActivity g = openGame(main);
        find(g, GameMainPopupView.class).findViewById(R.id.btn_ranking).performClick();
        PuzzleRankingActivity ranking = Robolectric.buildActivity(PuzzleRankingActivity.class, shadowOf(g).getNextStartedActivity()).setup().get();
        RecyclerView list = ((JSONListView) ranking.findViewById(R.id.list_view)).getListView();
        settleUntil(() -> list.getAdapter().getItemCount() == 2, 5000);
        settle(300);
        screenshot(ranking, "ranking_friends");
        assertEquals("Pal", row(list, 0, R.id.tv_nickname));
        assertEquals(uid(), ((JSONObject) list.findViewHolderForAdapterPosition(1).itemView.getTag()).getString("memberUid"));
        assertEquals("2", row(list, 1, R.id.tv_rank));
        assertTrue(list.findViewHolderForAdapterPosition(1).itemView.isSelected()); // me
        assertEquals("Rank 2", ((TextView) ranking.findViewById(R.id.tv_my_rank)).getText().toString());

        ranking.findViewById(R.id.tv_score_tab).performClick();
        JSONObject all = body(post("GetGameRankList", "memberUid=" + uid() + "&type=2&page=2"));
        int ranked = 10 + all.getJSONArray("ranking").length(); // a page is 10
        settleUntil(() -> list.getAdapter().getItemCount() == ranked, 5000); // the second page as the first one's end shows
        assertEquals("Rank " + all.getInt("myRank"), ((TextView) ranking.findViewById(R.id.tv_my_rank)).getText().toString());

        ranking.findViewById(R.id.tv_level_tab).performClick();
        settleUntil(() -> "Pal".equals(row(list, 0, R.id.tv_nickname)), 5000);
        screenshot(ranking, "ranking_levels");
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent profile = shadowOf(ranking).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(friend, profile.getStringExtra("friendUid"));
    }

    static String row(RecyclerView list, int position, int view) {
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        return row == null ? null : ((TextView) row.itemView.findViewById(view)).getText().toString();
    }
}
