package com.qualavik.mylittlepet.ui.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.util.AppUtil;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.GameDataManager;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.ui.common.DialogPopupView;
import com.qualavik.mylittlepet.ui.main.AppTest;
import com.qualavik.mylittlepet.ui.main.MainActivity;
import java.time.Duration;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

/** What the puzzle's tests share: the way from the room to the game, the board's gestures, the popups. */
public abstract class PuzzleTest extends AppTest {
    @Before
    public void gameClock() {
        // Robolectric's MediaPlayer plays only what it is told of: each sound is a long silent clip (a looped short one never lets the looper idle)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // a fresh install's game data: the JVM keeps the app's singletons from test to test
        GameDataManager.getInstance().logout(RuntimeEnvironment.getApplication());
    }

    static String uid() {
        return MyProfile.getInstance().getMemberUid();
    }

    static JSONObject body(String response) throws Exception {
        return new JSONObject(response).getJSONObject("body");
    }

    /** The first run's room, and a second pet there, which lets the profile play the game (two pets). */
    ActivityController<MainActivity> roomWithTwoPets() throws Exception {
        ActivityController<MainActivity> main = firstRun("Biscuit");
        adoptSecondPet();
        return main;
    }

    /** A second pet, adopted and named as the pet park does; the app takes the answer's login data. */
    static void adoptSecondPet() throws Exception {
        JSONArray pets = body(post("SyncPurchaseInfo", "memberUid=" + uid() + "&petId=1002&type=C"))
                .getJSONObject("pets").getJSONArray("data");
        String petUid = pets.getJSONObject(pets.length() - 1).getString("petUid");
        MyProfile.getInstance().setLoginData(body(post("ReceivePet", "memberUid=" + uid() + "&petUid=" + petUid + "&name=Mochi")), false);
    }

    /** Today's game pet, one of the game's twelve (GameDataManager.petIds), whose pack the first run downloaded. */
    static void gamePetPack() {
        Context c = RuntimeEnvironment.getApplication();
        GameDataManager.getInstance().logout(c); // no game played yet on this install
        GameDataManager.getInstance().checkDayChange(); // as the room's start does: a new day, today's pet
    }

    /** What today's game pet popup said on the way to the game, or null if it didn't show. */
    static String todaysPet;

    /** The room's menu "game" (as the mound's game button): through today's game pet to the game's main popup. */
    PuzzleGameActivity openGame(ActivityController<MainActivity> main) throws Exception {
        gamePetPack();
        shadowOf(main.get()).clearNextStartedActivities();
        main.newIntent(MainActivity.getMainMenuIntent(main.get(), "game"));
        settle(300);
        TodayGamePetPopupView today = find(main.get(), TodayGamePetPopupView.class);
        todaysPet = null;
        if (today != null) { // once a day: its pet's name shows once the pet has loaded
            settleUntil(() -> today.findViewById(R.id.text_message).isShown(), 3000);
            todaysPet = ((TextView) today.findViewById(R.id.text_message)).getText().toString();
            today.findViewById(R.id.btn_ok).performClick();
        }
        Intent game = shadowOf(main.get()).getNextStartedActivity();
        assertNotNull(game);
        assertEquals(PuzzleGameActivity.class.getName(), game.getComponent().getClassName());
        PuzzleGameActivity g = Robolectric.buildActivity(PuzzleGameActivity.class, game).setup().get();
        settleUntil(() -> find(g, GameMainPopupView.class) != null, 5000);
        settle(300);
        // from here an animation's frames wait for the looper's time: run back to back, each would move the clock
        ShadowChoreographer.setPaused(true);
        return g;
    }

    /** The main popup's challenge: StartMission, then the board (a tutorial first on its levels). */
    static void challenge(PuzzleGameActivity g, Class<? extends BaseGameStartPopupView> popup) throws Exception {
        find(g, popup).findViewById(R.id.btn_challenge).performClick();
        settleUntil(() -> g.findViewById(R.id.layer_game_board).getVisibility() == View.VISIBLE, 5000);
    }

    static void startLevel(PuzzleGameActivity g) throws Exception {
        challenge(g, GameMainPopupView.class);
        startPlay(g);
    }

    /** Closes the tutorial if one shows, then waits out the start sign until the board takes moves. */
    static void startPlay(PuzzleGameActivity g) throws Exception {
        GameTutorialPopupView tutorial = find(g, GameTutorialPopupView.class);
        if (tutorial != null) tutorial.findViewById(R.id.btn_close).performClick();
        idle(2100);
    }

    /** Game time: the main looper runs its delayed work, the clock moving on (by frames: a drawing holds the rest). */
    static void idle(long millis) {
        for (long t = 0; t < millis; t += 100) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - t)));
    }

    /** A finger on the board from cell (x0, y0) to cell (x1, y1) (row 0 at the bottom); the same cell is a tap. */
    static void swipe(PuzzleGameActivity g, int x0, int y0, int x1, int y1) {
        PuzzleLayerView l = g.puzzleLayer;
        long t = SystemClock.uptimeMillis();
        float[] from = cellCenter(l, x0, y0), to = cellCenter(l, x1, y1);
        l.puzzleContainer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
        l.puzzleContainer.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, to[0], to[1], 0));
        l.puzzleContainer.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to[0], to[1], 0));
    }

    static float[] cellCenter(PuzzleLayerView l, int x, int y) {
        return new float[]{l.boardLeft + l.cellWidth * x + l.cellWidth / 2f, l.boardTop + l.boardHeight - l.cellHeight * y - l.cellHeight / 2f};
    }

    /** The text of the alert (DialogPopupView) the activity shows, or null. */
    static String alert(Activity a) {
        DialogPopupView d = find(a, DialogPopupView.class);
        return d == null ? null : ((TextView) d.findViewById(R.id.text_message)).getText().toString();
    }

    static void pressAlertOk(Activity a) throws Exception {
        find(a, DialogPopupView.class).findViewById(R.id.btn_ok).performClick();
        settle(200);
    }

    static <T extends View> T find(Activity a, Class<T> cls) {
        return find(a.getWindow().getDecorView(), cls);
    }

    static <T extends View> T find(View v, Class<T> cls) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup)
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                T t = find(((ViewGroup) v).getChildAt(i), cls);
                if (t != null) return t;
            }
        return null;
    }

    /** A board (rows from the bottom) of colour (x + 2y) % 5, no two alike in a line, but for the (colour, x, y) given. */
    static int[][] board(int... cxy) {
        int[][] b = new int[7][5];
        for (int y = 0; y < 7; y++) for (int x = 0; x < 5; x++) b[y][x] = (x + 2 * y) % 5;
        for (int i = 0; i < cxy.length; i += 3) b[cxy[i + 2]][cxy[i + 1]] = cxy[i];
        return b;
    }

    /** A turn that lines nothing up: two alike neighbours (no ice) swap places. */
    static void turnWithoutMatch(PuzzleGameActivity g) {
        PuzzleBoard b = g.puzzleLayer.board;
        for (int y = 0; y < 6; y++)
            for (int x = 0; x < 5; x++)
                for (int dx = -1; dx <= 1; dx++) {
                    if (x + dx < 0 || x + dx > 4) continue;
                    PuzzleCell c = b.cells[y][x], d = b.cells[y + 1][x + dx];
                    if (c.color == d.color && c.state != PuzzleCell.PuzzleState.Ice && d.state != PuzzleCell.PuzzleState.Ice) {
                        swipe(g, x, y, x + dx, y + 1);
                        idle(1000);
                        return;
                    }
                }
        throw new AssertionError("no two alike neighbours");
    }

    /** An item's popup from the start popup's item button (or the board's), its button, and the purchase's confirm. */
    static void buyItem(PuzzleGameActivity g, int button) throws Exception {
        g.findViewById(button).performClick();
        find(g, GameItemDescPopupView.class).findViewById(R.id.btn_recharge).performClick();
        pressAlertOk(g);
        settleUntil(() -> alert(g) != null, 5000);
        pressAlertOk(g); // "You bought …"
    }

    /** The signed CompleteMission of missions 1..n, as another install of the app would send them. */
    static void clearLevels(int n) throws Exception {
        clearLevels(uid(), n);
    }

    static void clearLevels(String member, int n) throws Exception {
        JSONArray missions = body(post("GetGameData", "memberUid=" + member)).getJSONArray("missions");
        for (int no = 1; no <= n; no++) {
            String score = missions.getJSONObject(no - 1).getString("score"), time = "" + System.currentTimeMillis() / 1000;
            String sig = AppUtil.getMD5String(member + no + score + "0" + "30" + "20" + "" + "0" + time + "YOUR_SIGNATURE_SALT");
            post("CompleteMission", "memberUid=" + member + "&missionNo=" + no + "&score=" + score + "&target=0&second=30&move=20&item="
                    + "&grade=0&time=" + time + "&signature=" + sig);
        }
    }

    /** Another player, registered and named on another install, who has cleared the first n levels. */
    static String player(String nickname, int levels) throws Exception {
        String member = body(post("RegisterMember", "petId=1001&name=Rex")).getString("memberUid");
        post("SetProfile", "memberUid=" + member + "&nickname=" + nickname);
        clearLevels(member, levels);
        return member;
    }
}
