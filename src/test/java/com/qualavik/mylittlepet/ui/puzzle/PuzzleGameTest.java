package com.qualavik.mylittlepet.ui.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.ui.main.MainActivity;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The puzzle as a user reaches and plays it, against the game server stand-in. */
public class PuzzleGameTest extends PuzzleTest {
    @Test
    public void startOpensTheMainPopupThenTheBoardWhenTheProfileAllows() throws Exception {
        ActivityController<MainActivity> main = firstRun("Biscuit");
        shadowOf(main.get()).clearNextStartedActivities();
        main.newIntent(MainActivity.getMainMenuIntent(main.get(), "game"));
        settle(300);
        assertEquals(main.get().getString(R.string.game_ui_need_more_heart), alert(main.get())); // one pet: not yet
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        pressAlertOk(main.get());

        adoptSecondPet();
        PuzzleGameActivity g = openGame(main);
        screenshot(g, "game_main");
        GameMainPopupView popup = find(g, GameMainPopupView.class);
        assertEquals("1", ((TextView) popup.findViewById(R.id.tv_current_level)).getText().toString());
        assertEquals("0/5", ((TextView) popup.findViewById(R.id.tv_today_avail)).getText().toString());
        challenge(g, GameMainPopupView.class);
        screenshot(g, "game_board");
        assertEquals(View.VISIBLE, g.findViewById(R.id.layer_game_board).getVisibility());
        assertEquals(1, body(post("GetGameData", "memberUid=" + uid())).getJSONObject("user").getInt("today"));
        startPlay(g);
        assertEquals(0, g.pauseFlags);
    }
}
