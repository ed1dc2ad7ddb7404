/*
 * Plays the puzzle as a user does, from the room's game menu through its main popup, board, items,
 * results and ranking. The screens are checked against the game data the server returns through
 * post. Inherited helpers build rooms with two pets, clear levels, fix boards and swipe. idle lets
 * game time run, so the start sign, fever, poison, ice and time-outs can be reached. The tests
 * read the activity's fields directly, among them remainTime, score, totalTime and puzzleLayer.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;
import app.util.ImageUtil;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.GameDataManager;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.offerwall.OfferwallActivity;
import com.qualavik.mylittlepet.ui.common.JSONListView;
import com.qualavik.mylittlepet.ui.friend.UserProfileActivity;
import com.qualavik.mylittlepet.ui.main.MainActivity;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The puzzle and its ranking as a user reaches and plays them, against the game server stand-in. */
public class PuzzleGameTest extends PuzzleTest {
    @Test
    public void startOpensTheMainPopupThenTheBoardWhenTheProfileAllows() throws Exception {
        ActivityController<MainActivity> main = firstRun("Biscuit");
        // Activities the first run started are cleared, so the null check below sees only what the
        // game menu starts.
        shadowOf(main.get()).clearNextStartedActivities();
        main.newIntent(MainActivity.getMainMenuIntent(main.get(), "game"));
        settle(300);
        // With one pet, the menu shows the needs-more-hearts alert and starts nothing.
        assertEquals(main.get().getString(R.string.game_ui_need_more_heart), alert(main.get())); // one pet: not yet
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        pressAlertOk(main.get());

        adoptSecondPet();
        PuzzleGameActivity g = openGame(main);
        // Today's pet's info.json under the server's data supplies the name the greeting must
        // show.
        String pack = "stubs/server/data/res/pet_" + GameDataManager.getInstance().getTodayPetId() + "_i_1/info.json";
        assertEquals("Today's game pet is " + new JSONObject(Files.readString(Paths.get(pack))).getString("name") + ".", todaysPet);
        screenshot(g, "game_main");
        GameMainPopupView popup = find(g, GameMainPopupView.class);
        assertEquals("1", ((TextView) popup.findViewById(R.id.tv_current_level)).getText().toString());
        // None of the day's 5 plays are used yet.
        assertEquals("0/5", ((TextView) popup.findViewById(R.id.tv_today_avail)).getText().toString());
        challenge(g, GameMainPopupView.class);
        screenshot(g, "game_board");
        assertEquals(View.VISIBLE, g.findViewById(R.id.layer_game_board).getVisibility());
        // Opening the board counts one play on the server.
        assertEquals(1, body(post("GetGameData", "memberUid=" + uid())).getJSONObject("user").getInt("today"));
        assertNotNull(find(g, GameTutorialPopupView.class)); // level 1's page
        Instrumentation home = InstrumentationRegistry.getInstrumentation();
        home.callActivityOnPause(g); // away while the start sign runs: the clock starts on the way back
        startPlay(g);
        home.callActivityOnResume(g);
        // No pause flag is left once the activity has resumed after the start sign.
        assertEquals(0, g.pauseFlags);
        idle(3000);
        home.callActivityOnPause(g); // away again during play: the clock goes on from where it was
        home.callActivityOnResume(g);
        // 3 s of play with a pause in between: remainTime is the total less 3000, within 300 ms.
        assertEquals(g.totalTime - 3000, g.remainTime, 300);
    }

    @Test
    public void playSwapsMatchesCascadesFeverAndTheItemsLevels() throws Exception {
        PuzzleGameActivity g = openGame(roomWithTwoPets());
        // Each item is bought, then its description popup is dismissed before the next.
        for (int item : new int[]{R.id.btn_item_timer, R.id.btn_item_cross, R.id.btn_item_combo}) {
            buyItem(g, item);
            find(g, GameItemDescPopupView.class).findViewById(R.id.btn_ok).performClick();
            settle(300);
        }
        JSONObject user = body(post("GetGameData", "memberUid=" + uid())).getJSONObject("user");
        // The items string holds one each of the first three slots.
        assertEquals("1,1,1,0,0,0", user.getString("items"));
        // The three items cost 30 cookies in all, from the 70 the room starts with.
        assertEquals(70 - 30, MyProfile.getProfile().getCookieCount());
        challenge(g, GameMainPopupView.class);
        long start = SystemClock.elapsedRealtime();
        startPlay(g);
        idle(1000); // the start sign's 2 s and the Timer's 0.4 s flight stop the clock
        // Elapsed time less the 2400 ms when the clock is stopped is the time that ran; adding
        // remainTime back must give 43000.
        assertEquals(43000, g.remainTime + SystemClock.elapsedRealtime() - start - 2400, 300); // 40 s and the Timer's 3

        // a diagonal swipe: four goal pieces in the bottom row, then the drop lines up four greens (combo 2)
        g.puzzleLayer.testBoard(7, board(0, 0, 0, 0, 1, 0, 0, 2, 0, 0, 4, 1, 1, 1, 1, 1, 2, 1, 1, 3, 1, 1, 4, 0));
        swipe(g, 4, 1, 3, 0);
        idle(2000);
        assertEquals("550", g.myScoreText.text); // 100, then 300 + the Combo item's half
        // Four of the level's eight goal pieces are collected.
        assertEquals("4/8", ((TextView) g.findViewById(R.id.tv_goal_puzzle_count)).getText().toString());
        // A diagonal swipe counts as a single move.
        assertEquals(1, g.moveCount);

        // tap, tap: five goal pieces in a column start the fever
        g.puzzleLayer.testBoard(7, board(0, 2, 0, 0, 2, 1, 0, 2, 2, 0, 3, 3));
        // Same start and end makes each swipe a tap: the first selects (3,3), the second swaps it
        // with (2,3).
        swipe(g, 3, 3, 3, 3);
        swipe(g, 2, 3, 2, 3);
        idle(2000);
        // The score rises from 550 to 750 with the fever's start.
        assertEquals("750", g.myScoreText.text);
        assertTrue(g.isFeverMode());
        screenshot(g, "game_fever");

        // in the fever a swipe crosses two runs: 7 pieces, the Cross item's half, doubled; 2 seconds more
        g.puzzleLayer.testBoard(7, board(3, 1, 4, 3, 2, 4, 3, 4, 4, 3, 3, 3, 3, 3, 5, 3, 3, 6, 3, 4, 5, 4, 0, 4));
        // The time is captured just before the swipe, so the gain can be measured.
        long remain = g.remainTime;
        swipe(g, 4, 5, 3, 4);
        idle(1500);
        // The fever swipe adds 2400 to the 750.
        assertEquals(750 + 2400, g.score);
        assertEquals(remain + 2000, g.remainTime, 300);
    }

    @Test
    public void levelFiveBringsPoisonThatTheMagicPotionClearsAndThePigEats() throws Exception {
        ActivityController<MainActivity> main = roomWithTwoPets();
        // Four cleared levels make the main popup offer level 5.
        clearLevels(4);
        PuzzleGameActivity g = openGame(main);
        assertEquals("5", ((TextView) find(g, GameMainPopupView.class).findViewById(R.id.tv_current_level)).getText().toString());
        challenge(g, GameMainPopupView.class);
        assertNotNull(find(g, GameTutorialPopupView.class)); // level 5's page
        startPlay(g);
        List<PuzzleCell> poison = g.puzzleLayer.board.getObstacleCells();
        assertEquals(1, poison.size());
        assertEquals(PuzzleCell.PuzzleState.Poison1, poison.get(0).state);
        // Each turn without a match moves the poison on by one stage.
        for (int turn = 0; turn < 3; turn++) turnWithoutMatch(g);
        assertEquals(PuzzleCell.PuzzleState.PoisonFinal, poison.get(0).state); // Poison1 → 2 → 3 → final, a turn each
        screenshot(g, "game_poison");

        buyItem(g, R.id.btn_magic_portion);
        find(g, GameItemUsePopupView.class).findViewById(R.id.btn_use_item).performClick();
        settleUntil(() -> find(g, GameItemUsePopupView.class) == null, 5000);
        idle(4000); // the potion's 18 frames
        assertEquals(PuzzleCell.PuzzleState.Normal, poison.get(0).state);
        // The potion turns the poison back into a normal piece and leaves no obstacles.
        assertTrue(g.puzzleLayer.board.getObstacleCells().isEmpty());

        buyItem(g, R.id.btn_pig);
        find(g, GameItemUsePopupView.class).findViewById(R.id.btn_use_item).performClick();
        settleUntil(() -> find(g, GameItemUsePopupView.class) == null, 5000);
        idle(4000);
        // The pig's eating scores at least 100.
        assertTrue(g.score >= 100);
        // Both bought items were used, so every slot is back to zero.
        assertEquals("0,0,0,0,0,0", body(post("GetGameData", "memberUid=" + uid())).getJSONObject("user").getString("items"));
        // The potion and the pig cost 10 cookies together.
        assertEquals(70 - 10, MyProfile.getProfile().getCookieCount());
    }

    @Test
    public void aWinIsSignedAndRewardedThenALossRetriesTheLevel() throws Exception {
        PuzzleGameActivity g = openGame(roomWithTwoPets());
        // startLevel opens the board at level 1 so the fixed board can be played.
        startLevel(g);
        g.puzzleLayer.testBoard(7, board(3, 1, 4, 3, 2, 4, 3, 4, 4, 3, 3, 3, 3, 3, 5, 3, 3, 6, 3, 4, 5));
        swipe(g, 4, 5, 3, 4); // a cross of 8: 1,200 of the 1,000 to reach
        // The 10 s bound covers the clearing animation and the signed result reaching the server.
        settleUntil(() -> find(g, GameSuccessPopupView.class) != null, 10000);
        GameSuccessPopupView success = find(g, GameSuccessPopupView.class);
        JSONObject user = body(post("GetGameData", "memberUid=" + uid())).getJSONObject("user");
        assertEquals(1, user.getInt("level"));
        // Remaining time is rounded up to whole seconds by (remainTime + 999) / 1000; at 29,500 ms
        // that is 30, for 1200 + 3000 = 4200.
        assertEquals(1200 + (g.remainTime + 999) / 1000 * 100, user.getInt("score")); // with the time left as 100 a second
        assertEquals(1 + 3, user.getInt("heart")); // the basic heart and the best score's; no fever's
        assertEquals("" + user.getInt("rank"), ((TextView) success.findViewById(R.id.tv_rank_up)).getText().toString()); // from unranked (0)
        settleUntil(() -> find(g, HighScorePopupView.class) != null, 3000);
        find(g, HighScorePopupView.class).findViewById(R.id.btn_ok).performClick();
        // The bonus label is read only once the success effects have finished.
        settleUntil(() -> success.state == GameSuccessPopupView.EffectState.EffectDone, 5000);
        // 4 matches the 1 + 3 hearts the server recorded.
        assertEquals("4", g.<BMFontTextView>findViewById(R.id.tv_bonus_heart).text);
        screenshot(g, "game_success");
        // Challenging from the success popup goes back to the main popup, now at level 2.
        challenge(g, GameSuccessPopupView.class);
        settleUntil(() -> find(g, GameMainPopupView.class) != null, 3000);
        assertEquals("2", ((TextView) find(g, GameMainPopupView.class).findViewById(R.id.tv_current_level)).getText().toString());

        challenge(g, GameMainPopupView.class); // level 2: no tutorial, and the time runs out
        assertNull(find(g, GameTutorialPopupView.class));
        // 2 s of start sign plus 36 s of the level's 40 leaves 4 s.
        idle(2000 + 36000);
        assertEquals(View.VISIBLE, g.findViewById(R.id.iv_red_alert).getVisibility()); // under 5 s
        // 5 s more runs the clock out, and the failed popup shows.
        idle(5000);
        GameFailedPopupView failed = find(g, GameFailedPopupView.class);
        assertNotNull(failed);
        screenshot(g, "game_failed");
        assertEquals("2", ((TextView) failed.findViewById(R.id.tv_current_level)).getText().toString());
        challenge(g, GameFailedPopupView.class);
        assertNull(find(g, GameTutorialPopupView.class));
        assertEquals(2, g.currentLevel.getLevel());
        assertEquals(41000, g.totalTime); // a second more after a failure
        // Three plays are counted: level 1, level 2 and its retry.
        assertEquals(3, body(post("GetGameData", "memberUid=" + uid())).getJSONObject("user").getInt("today"));
    }

    @Test
    public void withNoPlaysLeftTheVideoPopupOffersTheOfferwallAVideoAndTheTicket() throws Exception {
        ActivityController<MainActivity> main = roomWithTwoPets();
        // Five StartMission calls use the day's plays before the game opens.
        for (int play = 0; play < 5; play++) post("StartMission", "memberUid=" + uid()); // today's five, on another device
        PuzzleGameActivity g = openGame(main);
        GameMainPopupView popup = find(g, GameMainPopupView.class);
        assertEquals("5/5", ((TextView) popup.findViewById(R.id.tv_today_avail)).getText().toString());
        popup.findViewById(R.id.btn_challenge).performClick();
        GameVideoPopupView video = find(g, GameVideoPopupView.class);
        // With no plays left, challenging opens the video popup instead of the board.
        assertEquals("You can play 5 times a day.", ((TextView) video.findViewById(R.id.text_message)).getText().toString());
        settle(300);
        screenshot(g, "game_video");

        video.findViewById(R.id.btn_free_cookie).performClick();
        assertEquals(OfferwallActivity.class.getName(), shadowOf(g).getNextStartedActivity().getComponent().getClassName());
        video.findViewById(R.id.btn_show_video).performClick(); // the ad stand-in's video
        // videoAdIdle is false while the video is playing.
        assertFalse(g.videoAdIdle);
        settle(500);
        assertNull(alert(g)); // shown, no failure

        popup.findViewById(R.id.btn_challenge).performClick();
        find(g, GameVideoPopupView.class).findViewById(R.id.btn_buy_ticket).performClick();
        // Buying a ticket asks for confirmation first.
        pressAlertOk(g);
        settleUntil(() -> alert(g) != null, 5000);
        assertEquals("10 plays recharged!", alert(g));
        pressAlertOk(g);
        // 5 used of 15: the ticket adds 10 to the daily 5.
        assertEquals("5/15", ((TextView) popup.findViewById(R.id.tv_today_avail)).getText().toString());
        // The ticket cost 30 cookies.
        assertEquals(70 - 30, MyProfile.getProfile().getCookieCount());
        challenge(g, GameMainPopupView.class);
        // The next challenge counts as play 6.
        assertEquals(6, body(post("GetGameData", "memberUid=" + uid())).getJSONObject("user").getInt("today"));
    }

    @Test
    public void theFirstIceLevelTeachesIceThenFreezesAPieceBesideTheQuestionBox() throws Exception {
        ActivityController<MainActivity> main = roomWithTwoPets();
        // 49 cleared levels make the next challenge level 50.
        clearLevels(49);
        PuzzleGameActivity g = openGame(main);
        challenge(g, GameMainPopupView.class);
        GameTutorialPopupView tutorial = find(g, GameTutorialPopupView.class);
        assertEquals(R.drawable.pg_tutorial_21, tutorial.getItem().imageResId); // level 50: ice, 90 s
        startPlay(g);
        List<PuzzleCell> obstacles = g.puzzleLayer.board.getObstacleCells();
        assertEquals(1, obstacles.size());
        // The one obstacle at the start is the question box.
        assertEquals(PuzzleCell.PuzzleState.Question, obstacles.get(0).state);

        // 68000 ms is 67.5 s rounded up, three quarters of 90 s.
        idle(68000); // the ice comes at three quarters of the time
        obstacles = g.puzzleLayer.board.getObstacleCells();
        assertEquals(2, obstacles.size());
        // The ice cell is picked whichever order getObstacleCells returns the two in.
        PuzzleCell ice = obstacles.get(obstacles.get(0).state == PuzzleCell.PuzzleState.Ice ? 0 : 1);
        assertEquals(PuzzleCell.PuzzleState.Ice, ice.state);
        // The snow particle view in the effects layer marks the ice's arrival.
        assertEquals("snow", find(g.findViewById(R.id.layer_effects), ParticleView.class).getTag());
        screenshot(g, "game_ice");
        Point at = new Point();
        // getPuzzleCellPos fills the point with the ice cell's board position, which the tap below
        // uses.
        g.puzzleLayer.board.getPuzzleCellPos(ice, at);
        swipe(g, at.x, at.y, at.x, at.y);
        assertNull(g.puzzleLayer.selectedCell); // ice can't be picked
    }

    @Test
    public void theBoardDrawsTodaysPiecesWithTheRawFontsParticlesAndSounds() throws Exception {
        PuzzleGameActivity g = openGame(roomWithTwoPets());
        startLevel(g);
        screenshot(g, "game_play");
        // The image list starts with the goal piece, followed by the others.
        String[] pieces = GameDataManager.getInstance().getPuzzleImageList();
        assertEquals("g_" + GameDataManager.getInstance().getTodayPetId(), pieces[0]); // the goal piece: today's pet
        PuzzleCell cell = g.puzzleLayer.board.cells[0][0];
        Bitmap drawn = ((BitmapDrawable) g.puzzleLayer.puzzleViews.get(cell.id).pieceImage.getDrawable()).getBitmap();
        // A cell's colour ordinal indexes the image list, so the drawn bitmap must equal that
        // image loaded from resources.
        assertTrue(drawn.sameAs(ImageUtil.loadBitmapFromResource(g, pieces[cell.color.ordinal()])));
        // Every font must have its atlas and a glyph for '7'.
        for (int font = 0; font < GameResManager.BMFONT_COUNT; font++) {
            BMFontInfo info = GameResManager.getInstance().getBMFontInfo(font);
            assertNotNull(info.getAtlasBitmap());
            assertNotNull(info.getFontMap().get('7'));
        }
        for (int particle = 0; particle < GameResManager.PARTICLE_COUNT; particle++)
            assertNotNull(GameResManager.getInstance().getParticleInfo(particle).textureImageData);
        // One sound is loaded for each sound name.
        assertEquals(g.soundNames.length, GameSoundPool.getInstance().sounds.size());
        assertTrue(g.puzzleLayer.bgmPlayer.isPlaying());
    }

    @Test
    public void theRankingShowsThreeTabsFromTheRankListPagedAndARowOpensItsPlayer() throws Exception {
        ActivityController<MainActivity> main = roomWithTwoPets();
        clearLevels(3);
        String friend = player("Pal", 60); // every level: first on the level tab
        // Ten rivals at levels 4 to 13 fill the overall list past one page.
        for (int k = 4; k < 14; k++) player("Rival" + k, k);
        post("RequestFriend", "memberUid=" + friend + "&friendUid=" + uid());
        // The accepted request makes Pal and the user the friends tab's two rows.
        post("ResponseFriend", "memberUid=" + uid() + "&friendUid=" + friend + "&accept=Y");
        PuzzleGameActivity g = openGame(main);
        find(g, GameMainPopupView.class).findViewById(R.id.btn_ranking).performClick();
        // The ranking is built from the intent the game started, as the system would build it.
        PuzzleRankingActivity ranking = Robolectric.buildActivity(PuzzleRankingActivity.class, shadowOf(g).getNextStartedActivity()).setup().get();
        RecyclerView list = ((JSONListView) ranking.findViewById(R.id.list_view)).getListView();
        settleUntil(() -> list.getAdapter().getItemCount() == 2, 5000);
        settle(300);
        screenshot(ranking, "ranking_friends");
        assertEquals("Pal", row(list, 0, R.id.tv_nickname));
        assertEquals(uid(), ((JSONObject) list.findViewHolderForAdapterPosition(1).itemView.getTag()).getString("memberUid"));
        assertEquals("2", row(list, 1, R.id.tv_rank));
        // A selected row marks the user's own entry.
        assertTrue(list.findViewHolderForAdapterPosition(1).itemView.isSelected()); // me
        assertEquals("Rank 2", ((TextView) ranking.findViewById(R.id.tv_my_rank)).getText().toString());

        ranking.findViewById(R.id.tv_score_tab).performClick();
        // Page 2 is read from the server to learn how many rows the list must hold once both pages
        // have loaded.
        JSONObject all = body(post("GetGameRankList", "memberUid=" + uid() + "&type=2&page=2"));
        int ranked = 10 + all.getJSONArray("ranking").length(); // a page is 10
        settleUntil(() -> list.getAdapter().getItemCount() == ranked, 5000); // the second page as the first one's end shows
        assertEquals("Rank " + all.getInt("myRank"), ((TextView) ranking.findViewById(R.id.tv_my_rank)).getText().toString());

        ranking.findViewById(R.id.tv_level_tab).performClick();
        // Pal has cleared every level, so tops the level tab.
        settleUntil(() -> "Pal".equals(row(list, 0, R.id.tv_nickname)), 5000);
        screenshot(ranking, "ranking_levels");
        // Clicking a row opens that player's profile with their uid.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent profile = shadowOf(ranking).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(friend, profile.getStringExtra("friendUid"));
    }

    /**
     * Returns null when the position has no laid-out row, so a wait can poll until it appears.
     */
    static String row(RecyclerView list, int position, int view) {
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        return row == null ? null : ((TextView) row.itemView.findViewById(view)).getText().toString();
    }
}
