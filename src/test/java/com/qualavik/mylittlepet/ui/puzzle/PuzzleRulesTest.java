/*
 * Checks the puzzle board's match, drop and score rules, and the level data the game reads. Most
 * tests build a 5 by 7 board from the no-match pattern with chosen cells overridden, attach a
 * recording layer, and call checkMatches and checkDrops directly instead of playing through the
 * activity. The last test registers a new member, loads that member's GetGameData answer into
 * GameDataManager, and reads it back through the level manager, the tutorial popup and GameConfig.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.qualavik.mylittlepet.global.GameConfig;
import com.qualavik.mylittlepet.global.GameDataManager;
import com.qualavik.mylittlepet.ui.puzzle.PuzzleCell.PuzzleColor;
import com.qualavik.mylittlepet.ui.puzzle.PuzzleCell.PuzzleState;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The puzzle's rules as its code holds them, on the stand-in's game data where a rule reads it. */
public class PuzzleRulesTest extends PuzzleTest {
    /** What the board reports of one cascade step: per group, its lines, crashed pieces and poison. */
    static class Crashes implements PuzzleBoard.PuzzleLayer {
        /**
         * One entry is added per onPuzzleCellMatches call, so the list size is the number of
         * separate groups found in one pass.
         */
        final List<int[]> groups = new ArrayList<>(); // combo, lines, pieces, poisoned
        /**
         * The other callbacks do nothing, because only the match report is checked.
         */
        public void movePuzzleCell(PuzzleCell cell, int x, int y, boolean animated) {}
        public void addPuzzleCell(PuzzleCell cell, int x, int y, boolean animated) {}
        public void clearAllPuzzleCells() {}
        public void crashPuzzleCell(PuzzleCell cell) {}
        public void onNeedCheckDrop() {}
        public void onPuzzleCellMatches(int combo, ArrayList<PuzzleMatch> matches, int count, int x, int y, boolean poison) {
            // The number of lines is matches.size(), and count is taken as the number of pieces
            // crashed in the group.
            groups.add(new int[]{combo, matches.size(), count, poison ? 1 : 0});
        }
        public void onPuzzleCellCrashEnd(int combo) {}
    }

    /** A board of the (colour, x, y) given on colour (x + 2y) % 5, without the clean-up a new board gets. */
    static PuzzleBoard rigged(int... cxy) {
        PuzzleBoard b = new PuzzleBoard(5, 7, 1);
        int[][] colors = board(cxy);
        for (int y = 0; y < 7; y++)
            for (int x = 0; x < 5; x++) b.cells[y][x] = new PuzzleCell(100 + y * 5 + x, PuzzleColor.values()[colors[y][x]]);
        return b;
    }

    static Crashes crash(PuzzleBoard b) {
        Crashes c = new Crashes();
        // The layer must be set before checkMatches, or the report would go to the board's
        // previous layer.
        b.puzzleLayer = c;
        b.checkMatches();
        return c;
    }

    @Test
    public void runsOfFourMatchInEachDirectionAndShorterOnesDoNot() {
        // Each run is four (x, y) pairs: row 3 across, column 2 up, (0,4) to (3,1) down-right, and
        // (4,5) to (1,2) down-left.
        int[][] runs = {{0, 3, 1, 3, 2, 3, 3, 3}, {2, 0, 2, 1, 2, 2, 2, 3}, {0, 4, 1, 3, 2, 2, 3, 1}, {4, 5, 3, 4, 2, 3, 1, 2}};
        for (int[] run : runs) { // across, up, and both diagonals
            // four holds (colour, x, y) triples; three copies only the first three triples, so it
            // is the same run one piece short.
            int[] four = new int[12], three = new int[9];
            for (int i = 0; i < 4; i++) {
                four[3 * i] = 1; // green
                four[3 * i + 1] = run[2 * i];
                four[3 * i + 2] = run[2 * i + 1];
                if (i < 3) System.arraycopy(four, 3 * i, three, 3 * i, 3);
            }
            Crashes c = crash(rigged(four));
            assertEquals(1, c.groups.size());
            assertEquals(4, c.groups.get(0)[2]);
            assertTrue(crash(rigged(three)).groups.isEmpty());
        }
        // With nothing overridden the base pattern has no run at all.
        assertTrue(crash(rigged()).groups.isEmpty());
    }

    @Test
    public void crossingRunsMergeIntoOneGroupThatCountsTheSharedPieceOnce() {
        // Colour 3 fills row 4 from x 1 to 4 and column 3 from y 3 to 6, sharing (3,4). Colour 4
        // at (0,4) replaces the base colour (0 + 8) % 5 = 3, which would otherwise stretch the row
        // to five. Colour 0 fills row 0 from x 0 to 3.
        PuzzleBoard b = rigged(3, 1, 4, 3, 2, 4, 3, 3, 4, 3, 4, 4, 3, 3, 3, 3, 3, 5, 3, 3, 6, 4, 0, 4, 0, 0, 0, 0, 1, 0, 0, 2, 0, 0, 3, 0);
        // The rotten piece sits in the colour 0 run only.
        b.cells[0][2].state = PuzzleState.PoisonFinal;
        Crashes c = crash(b);
        assertEquals(2, c.groups.size());
        // The group that reports two lines is the crossing one, and the other is the colour 0 run.
        int[] cross = c.groups.get(0)[1] == 2 ? c.groups.get(0) : c.groups.get(1), red = c.groups.get(0) == cross ? c.groups.get(1) : c.groups.get(0);
        assertEquals(7, cross[2]); // 4 across and 4 up, one shared
        assertEquals(0, cross[3]);
        assertEquals(1, red[3]); // a run with a rotten piece scores against
    }

    @Test
    public void dropsPullPiecesDownAndRefillsCascadeUntilNoRunIsLeft() {
        PuzzleBoard b = rigged(0, 0, 0, 0, 1, 0, 0, 2, 0, 0, 3, 0);
        // This is the cell directly above the middle of the colour 0 run, which is used to follow
        // the drop.
        PuzzleCell above = b.cells[1][2];
        Crashes c = crash(b);
        b.checkDrops();
        assertSame(above, b.cells[0][2]);
        assertNotSame(above, b.cells[1][2]);
        // The first checkMatches inside crash counts as combo 1, and every later pass that still
        // finds a run adds one.
        int combo = 1;
        while (b.checkMatches()) {
            b.checkDrops();
            combo++;
        }
        for (PuzzleCell[] row : b.cells) for (PuzzleCell cell : row) assertNotNull(cell);
        assertFalse(b.checkMatches());
        // The last group reported carries the board's combo, which must equal the number of passes
        // that matched.
        assertEquals(combo, c.groups.get(c.groups.size() - 1)[0]);
    }

    @Test
    public void aGroupScoresByItsPiecesAndCombo() {
        // calcScore is called on a view built on the test application, without any board.
        PuzzleLayerView layer = new PuzzleLayerView(RuntimeEnvironment.getApplication());
        ArrayList<PuzzleMatch> line = new ArrayList<>();
        line.add(new PuzzleMatch(PuzzleColor.Red, PuzzleMatch.Direction.L_R));
        int[] byPieces = {100, 200, 400, 800, 1200, 1600}; // 4 … 9 pieces
        for (int n = 4; n <= 9; n++) assertEquals(byPieces[n - 4], layer.calcScore(line, 1, n, false));
        // Five pieces give 200, and combo 3 adds 4 × 100, which makes 600.
        assertEquals((2 + 4) * 100, layer.calcScore(line, 3, 5, false)); // combo 3 adds 2^2
        assertEquals(-100, layer.calcScore(line, 1, 4, true)); // a rotten piece
        ArrayList<PuzzleMatch> pig = new ArrayList<>();
        pig.add(new PuzzleMatch(PuzzleColor.Blue, PuzzleMatch.Direction.Custom, new ArrayList<>()));
        // At seven pieces the table would give 400, so a Custom match scores differently from a
        // line.
        assertEquals(700, layer.calcScore(pig, 1, 7, false)); // the pig: 100 a piece
    }

    @Test
    public void theLevelsBringTheirObstaclesTutorialsAndPlaysOnTheStandInsData() throws Exception {
        // A fresh member's GetGameData answer is what GameDataManager, the level manager and
        // GameConfig read in the rest of this test.
        String member = body(post("RegisterMember", "petId=1001&name=Rex")).getString("memberUid");
        JSONObject data = body(post("GetGameData", "memberUid=" + member));
        GameDataManager.getInstance().updateData(data);
        PuzzleLevelManager levels = PuzzleLevelManager.getInstance();
        PuzzleState[] obstacles = {PuzzleState.Poison1, PuzzleState.Question, PuzzleState.Poison1, PuzzleState.Question};
        // Levels 5, 10, 15 and 20 carry an obstacle, and the level just before each carries none.
        for (int k = 1; k <= 4; k++) { // every 5th level, poison and question box in turn
            assertEquals(obstacles[k - 1], levels.getPuzzleLevel(5 * k).getObstacle());
            assertEquals(PuzzleState.Normal, levels.getPuzzleLevel(5 * k - 1).getObstacle());
        }
        assertFalse(GameTutorialPopupView.isIceLevel(49));
        assertTrue(GameTutorialPopupView.isIceLevel(50)); // 90 s: 0.75 × 90 + 20 ≤ 90
        for (int level = 1; level <= 60; level++) {
            // Only these levels open the tutorial on a first play.
            boolean page = level == 1 || level == 5 || level == 10 || level == 13 || level == 17 || level == 50;
            assertEquals("level " + level, page, GameTutorialPopupView.needShowPopup(level));
        }
        // Marking level 5 as the last one played makes the next opening of level 5 a retry.
        GameDataManager.getInstance().setLastPlayedLevel(5, false);
        assertFalse(GameTutorialPopupView.needShowPopup(5)); // a retry
        GameConfig config = GameConfig.getInstance();
        assertEquals(10, config.getObstacleSpan(PuzzleState.Poison1, 5)); // turns until the next poison
        assertEquals(5, config.getObstacleSpan(PuzzleState.Poison1, 200));
        assertEquals(8000, config.getObstacleSpan(PuzzleState.Question, 50)); // ms until new pieces hide
        // The loaded config passes its own checksum.
        assertTrue(config.checkCRC());

        assertTrue(GameDataManager.getInstance().canPlayGame()); // 0 of 5
        // Setting today to 5 uses up all five plays.
        data.getJSONObject("user").put("today", 5);
        GameDataManager.getInstance().updateData(data);
        assertFalse(GameDataManager.getInstance().canPlayGame());
        data.getJSONObject("user").put("totalToday", -1); // unlimited
        GameDataManager.getInstance().updateData(data);
        assertTrue(GameDataManager.getInstance().canPlayGame());
    }
}
