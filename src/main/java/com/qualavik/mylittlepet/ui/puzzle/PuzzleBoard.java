/*
 * Holds a grid of colored cells for a match game. It finds straight runs of at least four equal
 * colors in rows, columns and both diagonals, removes them, and refills the emptied slots by
 * sliding cells down and creating new random ones. checkMatches and checkDrops are meant to
 * alternate: checkMatches needs every slot filled and leaves holes, and checkDrops fills them.
 * Each change is mirrored to an optional PuzzleLayer; with no layer every step is silent, which
 * resetBoard and testBoard rely on. Cells are indexed cells[y][x], and cells fall toward row 0
 * while new ones enter past row rows-1.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.Random;

public class PuzzleBoard {

    /**
     * Shortest run that counts as a match; the diagonal finders also use it to skip diagonals too
     * short to hold one.
     */
    public static final int MIN_MATCH_CELL_COUNT = 4;

    /**
     * Receives board events and is null-checked at every call site: move and add report positions,
     * crashPuzzleCell fires per removed cell, onPuzzleCellMatches fires once per connected group,
     * onNeedCheckDrop fires after removal, and onPuzzleCellCrashEnd fires when a scan finds
     * nothing.
     */
    public interface PuzzleLayer {
        void movePuzzleCell(PuzzleCell cell, int x, int y, boolean animated);
        void addPuzzleCell(PuzzleCell cell, int x, int y, boolean animated);
        void clearAllPuzzleCells();

        void crashPuzzleCell(PuzzleCell cell);
        void onNeedCheckDrop();
        void onPuzzleCellMatches(int comboCount, ArrayList<PuzzleMatch> matchList, int crashCellCount, int centerX, int centerY, boolean hasPoison);
        void onPuzzleCellCrashEnd(int comboCount);
    }

    int columns, rows;
    PuzzleCell cells[][];
    Random random;
    PuzzleLayer puzzleLayer;

    /**
     * Number of matching checkMatches passes since the last swap, reset or startCrashColorMatch;
     * handed to the layer with each event.
     */
    int comboCount;
    /**
     * Set to zero by the reset methods and read by getTotalScore; nothing in this class adds to
     * it.
     */
    int totalScore;
    /**
     * Pre-incremented for every created cell, so ids start at 1 and keep growing across resets.
     */
    int cellIdCounter;

    /**
     * Scratch points shared by swapPuzzleCell, checkMatches and startCrashColorMatch; their
     * contents mean something only right after being filled.
     */
    Point firstPos = new Point();
    Point secondPos = new Point();

    /**
     * Allocates a rows by columns grid; resetBoard fills it and clears any starting matches.
     */
    public PuzzleBoard(int columns, int rows, int seed) {
        this.columns = columns;
        this.rows = rows;
        cells = new PuzzleCell[rows][columns];

        resetBoard(seed);
    }

    /**
     * Detaches the layer so generation and the clearing loop send no events, then reattaches it,
     * which redraws the settled board in one go.
     */
    public void resetBoard(int seed) {

        PuzzleLayer oldLayer = puzzleLayer;
        setPuzzleLayer(null);

        // A fresh Random seeded here makes the same seed give the same board, refills and random
        // picks, as long as calls come in the same order.
        random = new Random();
        random.setSeed(seed);
        PuzzleCell.PuzzleColor[] colors = PuzzleCell.PuzzleColor.values();
        int colorCount = colors.length;

        // Generate initial board using random seed
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                PuzzleCell cell = new PuzzleCell(++cellIdCounter, colors[random.nextInt(colorCount)]);
                cells[y][x] = cell;
            }
        }

        // If generated board has any matches, make drop cells
        while (checkMatches()) {
            // Repeated because refilled cells can form new runs; the combo built up by this loop
            // is discarded below.
            checkDrops();
        }

        // reset counter & score
        totalScore = 0;
        comboCount = 0;

        setPuzzleLayer(oldLayer);
    }

    /**
     * Like resetBoard, but colors come from data[y][x] as indices into PuzzleColor.values(); data
     * must cover rows by columns with valid indices or it throws. Runs already present in data are
     * cleared and refilled from the seed, so the final board can differ from data.
     */
    public void testBoard(int seed, int[][] data) {
        PuzzleLayer oldLayer = puzzleLayer;
        setPuzzleLayer(null);

        random = new Random();
        random.setSeed(seed);
        PuzzleCell.PuzzleColor[] colors = PuzzleCell.PuzzleColor.values();
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                PuzzleCell cell = new PuzzleCell(++cellIdCounter, colors[data[y][x]]);
                cells[y][x] = cell;
            }
        }

        while (checkMatches()) {
            checkDrops();
        }
        totalScore = 0;
        comboCount = 0;
        setPuzzleLayer(oldLayer);
    }

    /**
     * A non-null layer is cleared and then given every cell at its current slot; passing null only
     * detaches.
     */
    public void setPuzzleLayer(PuzzleLayer layer) {
        this.puzzleLayer = layer;
        if (this.puzzleLayer == null)
            return;

        // Put current status on layer
        this.puzzleLayer.clearAllPuzzleCells();
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                puzzleLayer.addPuzzleCell(cells[y][x], x, y, true);
            }
        }
    }

    /**
     * Both cells must be on the board: getPuzzleCellPos reports -1 for a missing cell, and
     * indexing with it throws. It checks neither adjacency nor whether the swap makes a match.
     */
    public void swapPuzzleCell(PuzzleCell cell1, PuzzleCell cell2) {
        getPuzzleCellPos(cell1, firstPos);
        getPuzzleCellPos(cell2, secondPos);

        cells[firstPos.y][firstPos.x] = cell2;
        cells[secondPos.y][secondPos.x] = cell1;

        if( puzzleLayer != null) {
            puzzleLayer.movePuzzleCell(cell1, secondPos.x, secondPos.y, true);
            puzzleLayer.movePuzzleCell(cell2, firstPos.x, firstPos.y, true);
        }

        // reset combo count whenever do swap tiles
        comboCount = 0;
    }

    /**
     * Arguments are x then y, while the array is indexed [y][x].
     */
    public PuzzleCell getPuzzleCell(int x, int y) {
        return cells[y][x];
    }

    /**
     * Linear scan by identity; writes -1,-1 into pt when the cell isn't on the board, so callers
     * must check before indexing with it.
     */
    public void getPuzzleCellPos(PuzzleCell cell, Point pt) {
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                if (cells[y][x] == cell) {
                    pt.x = x;
                    pt.y = y;
                    return;
                }
            }
        }
        pt.x = pt.y = -1;
    }

    /**
     * Every slot must hold a cell, since the finders read each color; run checkDrops before
     * scanning again. With no runs it reports the combo count and returns false; otherwise it
     * removes all matched cells, raises comboCount once for the whole pass and reports each
     * connected group separately.
     */
    public boolean checkMatches() {

        // Generate match list (not group)
        ArrayList<PuzzleMatch> matchList = new ArrayList<PuzzleMatch>();

        findHorizontalMatches(matchList);
        findVerticalMatches(matchList);
        findDiagonalLtRbMatches(matchList);
        findDiagonalRtLbMatches(matchList);

        if( matchList.size() == 0) {        // no more match!
            if (puzzleLayer != null) {
                puzzleLayer.onPuzzleCellCrashEnd(comboCount);
            }
            return false;
        }

        comboCount++;

        // Each pass pulls one match plus everything transitively crossing it, so an L or T of runs
        // is reported as a single group.
        while( !matchList.isEmpty() ){
            ArrayList<PuzzleMatch> group = new ArrayList<PuzzleMatch>();
            collectConnectedMatches(matchList, matchList.remove(0), group);

            // Bounds start inverted, start at the maximum and end at 0, so the first cell sets
            // both.
            int crashCellCount = 0;
            int startX = columns;
            int endX = 0;
            int startY = rows;
            int endY = 0;
            boolean hasPoison = false;
            for( PuzzleMatch match : group) {
                int cellCount = match.getCellCount();
                for(int n=0; n<cellCount; n++) {
                    match.getCellPos(n, firstPos);
                    if (firstPos.x < startX) {
                        startX = firstPos.x;
                    }
                    if( firstPos.x > endX){
                        endX = firstPos.x;
                    }
                    if (firstPos.y < startY) {
                        startY = firstPos.y;
                    }
                    if( firstPos.y > endY) {
                        endY = firstPos.y;
                    }
                    PuzzleCell cell = cells[firstPos.y][firstPos.x];
                    // A cell shared by two crossing runs is visited twice, but its slot is already
                    // null the second time, so a four-cell row crossing a four-cell column gives
                    // crashCellCount 7.
                    if( cell != null) {
                        // Once any removed cell in the group is PoisonFinal, hasPoison stays true
                        // for the rest of the group.
                        if( hasPoison || cell.getPuzzleSate() == PuzzleCell.PuzzleState.PoisonFinal)
                            hasPoison = true;
                        crashCellCount++;

                        if( puzzleLayer != null)
                            puzzleLayer.crashPuzzleCell(cell);
                        cells[firstPos.y][firstPos.x] = null;
                    }
                }
            }
            // Center of the group's bounding box, rounded down: cells spanning x 2..5 on row 3
            // give (3,3).
            int centerX = (endX + startX) / 2;
            int centerY = (endY + startY) / 2;

            if( puzzleLayer != null)
                puzzleLayer.onPuzzleCellMatches(comboCount, group, crashCellCount, centerX, centerY, hasPoison);
        }

        if( puzzleLayer != null)
            puzzleLayer.onNeedCheckDrop();

        return true;
    }

    /**
     * Removes every cell listed in a Custom match, such as one from getRandomColorMatch, without
     * scanning for runs. It reports the group with hasPoison false and then requests drops. Each
     * listed cell must still be on the board, or its -1 position makes the removal throw.
     */
    public void startCrashColorMatch(PuzzleMatch match) {
        ArrayList<PuzzleMatch> group = new ArrayList<PuzzleMatch>();
        group.add(match);

        // Combo restarts so this removal is always reported as combo 1.
        comboCount = 0;
        comboCount++;

        int startX = columns;
        int endX = 0;
        int startY = rows;
        int endY = 0;
        ArrayList<PuzzleCell> customCells = group.get(0).getCustomCells();
        for( PuzzleCell cell : customCells) {
            getPuzzleCellPos(cell, firstPos);
            if (firstPos.x < startX) {
                startX = firstPos.x;
            }
            if( firstPos.x > endX){
                endX = firstPos.x;
            }
            if (firstPos.y < startY) {
                startY = firstPos.y;
            }
            if( firstPos.y > endY) {
                endY = firstPos.y;
            }
            if( puzzleLayer != null)
                puzzleLayer.crashPuzzleCell(cell);
            cells[firstPos.y][firstPos.x] = null;
        }

        int centerX = (endX + startX) / 2;
        int centerY = (endY + startY) / 2;

        if( puzzleLayer != null)
            puzzleLayer.onPuzzleCellMatches(comboCount, group, customCells.size(), centerX, centerY, false);

        if( puzzleLayer != null)
            puzzleLayer.onNeedCheckDrop();
    }

    /**
     * Moves from matchList into group every match linked to firstMatch through a chain of
     * crossings, repeating passes until one adds nothing or matchList is empty. A pass walks only
     * the group entries present when it began: with A crossing B and B crossing C, starting from A
     * adds B in pass one and C in pass two. Backward indices let remove(k) run without skipping
     * entries.
     */
    void collectConnectedMatches(ArrayList<PuzzleMatch> matchList, PuzzleMatch firstMatch, ArrayList<PuzzleMatch> group) {
        group.add(firstMatch);
        if(matchList.isEmpty())
            return;

        boolean added = true;
        while(added) {
            added = false;

            for(int n=group.size()-1; n>=0; n--) {
                PuzzleMatch grouped = group.get(n);
                for( int k=matchList.size()-1; k >= 0; k--) {
                    if (matchList.get(k).isCross(grouped)) {
                        PuzzleMatch removed = matchList.remove(k);
                        group.add(removed);
                        if (matchList.isEmpty())
                            return;
                        added = true;
                    }
                }
            }
        }
    }

    /**
     * For each column it scans upward from row 0. An empty slot takes the nearest cell above it,
     * or a new random cell when none is left. New cells are added at rows, rows+1 and so on,
     * stacked above the board, then moved to their slot. Example with 6 rows and slots 1 and 2
     * emptied: slots 1 to 3 take the cells from 3 to 5, and slots 4 and 5 get new cells entering
     * at 6 and 7.
     */
    public void checkDrops() {

        // find empty cells and make the cells above drop (new cells are created when nothing is left above)
        for (int x = 0; x < columns; x++) {
            // Counts new cells in this column so each one gets its own entry row above the board.
            int count = 0;
            for (int y = 0; y < rows; y++) {
                PuzzleCell cell;

                if (cells[y][x] == null) {

                    // if cell is empty, try to pull tile from top
                    PuzzleCell upperCell = null;
                    int y2;
                    for (y2 = y + 1; y2 < rows; y2++) {
                        if (cells[y2][x] != null) {
                            upperCell = cells[y2][x];
                            break;
                        }
                    }

                    if (upperCell == null) {
                        // if top tile is also empty, create new cell
                        PuzzleCell.PuzzleColor[] colors = PuzzleCell.PuzzleColor.values();
                        int colorCount = colors.length;
                        cell = new PuzzleCell(++cellIdCounter, colors[random.nextInt(colorCount)]);
                        cells[y][x] = cell;

                        if( puzzleLayer != null) {
                            puzzleLayer.addPuzzleCell(cell, x, rows + count, false);
                            count++;
                        }
                    } else {
                        cells[y][x] = upperCell;
                        // Clearing the old slot lets the next empty slot find the following cell
                        // rather than this one again.
                        cells[y2][x] = null;
                        cell = upperCell;
                    }
                } else
                    continue;

                if( puzzleLayer != null) {
                    puzzleLayer.movePuzzleCell(cell, x, y, false);
                }
            }
        }
    }

    public int getTotalScore() {
        return totalScore;
    }

    /**
     * Draws random colors until one has cells, then returns a Custom match listing every cell of
     * that color. The board must be full because each slot's color is read, and the list only
     * grows on the draw that breaks the loop.
     */
    public PuzzleMatch getRandomColorMatch() {
        PuzzleCell.PuzzleColor[] colors = PuzzleCell.PuzzleColor.values();
        ArrayList<PuzzleCell> list = new ArrayList<PuzzleCell>();
        PuzzleCell cell;
        PuzzleCell.PuzzleColor selected = null;
        while (true) {
            // try to find random color which has any cell
            selected = colors[random.nextInt(colors.length)];
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < columns; x++) {
                    cell = cells[y][x];
                    if (cell.getPuzzleColor() == selected)
                        list.add(cell);
                }
            }
            if (list.size() > 0)
                break;
        }

        PuzzleMatch match = new PuzzleMatch(selected, PuzzleMatch.Direction.Custom, list);
        return match;
    }

    /**
     * Starts at a random slot and walks forward in row order, wrapping after the last slot,
     * returning the first Normal cell or null after all rows*columns slots. With a 7 by 7 board,
     * start 47 is (5,6), 48 is (6,6) and 49 wraps to (0,0).
     */
    public PuzzleCell getNormalPuzzleCell() {
        int totalCount = columns * rows;
        int num = random.nextInt(columns * rows);
        for (int n = 0; n < totalCount; n++) {
            int x = num % columns;
            int y = (num / columns) % rows;
            PuzzleCell cell = cells[y][x];
            if (cell.getPuzzleSate() == PuzzleCell.PuzzleState.Normal)
                return cell;
            num++;
        }
        return null;
    }

    /**
     * Collects every cell whose state is anything other than Normal, row by row from row 0.
     */
    public ArrayList<PuzzleCell> getObstacleCells() {
        ArrayList<PuzzleCell> list = new ArrayList<>();
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                PuzzleCell cell = cells[y][x];
                if( cell.getPuzzleSate() != PuzzleCell.PuzzleState.Normal)
                    list.add(cell);
            }
        }
        return list;
    }

    /**
     * Run-length scan per row: a run closes when the color changes and at the row end, and
     * addLineMatch drops runs under four. For the row R R G G G G B, x=2 closes R 0..1 (dropped),
     * x=6 closes G 2..5 (kept), and B at 6 is dropped.
     */
    void findHorizontalMatches(ArrayList<PuzzleMatch> matchList) {
        for (int y = 0; y < rows; y++) {
            PuzzleCell.PuzzleColor prevColor = cells[y][0].getPuzzleColor();

            int startX = 0, endX = 0;
            for (int x = 1; x < columns; x++) {
                PuzzleCell.PuzzleColor color = cells[y][x].getPuzzleColor();

                // if color is changed, add previous tiles group to match list
                if (color != prevColor) {
                    addLineMatch(prevColor, matchList, PuzzleMatch.Direction.L_R, startX, y, endX, y);
                    startX = x;
                    prevColor = color;
                }
                // Updated after the check so a run closed above ends at the previous column.
                endX = x;
            }
            addLineMatch(prevColor, matchList, PuzzleMatch.Direction.L_R,startX, y, endX, y);
        }
    }

    /**
     * Same scan along each column, giving T_B runs from lower to higher y.
     */
    void findVerticalMatches(ArrayList<PuzzleMatch> matchList) {
        for (int x = 0; x < columns; x++) {
            PuzzleCell.PuzzleColor prevColor = cells[0][x].getPuzzleColor();

            int startY = 0, endY = 0;
            for (int y = 1; y < rows; y++) {
                PuzzleCell.PuzzleColor color = cells[y][x].getPuzzleColor();

                // if color is changed, add previous tiles group to match list
                if (color != prevColor) {
                    addLineMatch(prevColor, matchList, PuzzleMatch.Direction.T_B, x, startY, x, endY);
                    startY = y;
                    prevColor = color;
                }
                endY = y;
            }
            addLineMatch(prevColor, matchList, PuzzleMatch.Direction.T_B,x, startY, x, endY);
        }
    }

    /**
     * Scans diagonals that step one column right and one row down, the LT_RB order of getCellPos.
     * The first loop starts at column 0 from row 3 up, since lower starts hold fewer than four
     * cells. The second loop starts on row rows-1 at columns 1 through columns-4, so each long
     * enough diagonal is scanned once.
     */
    void findDiagonalLtRbMatches(ArrayList<PuzzleMatch> matchList) {
        for (int by = MIN_MATCH_CELL_COUNT - 1; by < rows; by++) {
            PuzzleCell.PuzzleColor prevColor = cells[by][0].getPuzzleColor();

            int startX = 0, endX = 0, startY = by, endY = by;
            for (int bx = 1; bx < columns; bx++) {
                int x = bx;
                int y = by - bx;
                // The diagonal has passed row 0.
                if (y < 0)
                    break;
                PuzzleCell.PuzzleColor color = cells[y][x].getPuzzleColor();

                // if color is changed, add previous tiles group to match list
                if (color != prevColor) {
                    addLineMatch(prevColor, matchList, PuzzleMatch.Direction.LT_RB,startX, startY, endX, endY);
                    startX = x;
                    startY = y;
                    prevColor = color;
                }
                endX = x;
                endY = y;
            }
            addLineMatch(prevColor, matchList, PuzzleMatch.Direction.LT_RB,startX, startY, endX, endY);
        }

        // A start further right than columns-4 leaves fewer than four cells before the right edge.
        for (int bx = 1; bx <= columns - MIN_MATCH_CELL_COUNT; bx++) {
            int by = rows - 1;
            PuzzleCell.PuzzleColor prevColor = cells[by][bx].getPuzzleColor();

            int startX = bx, endX = bx, startY = by, endY = by;
            for (int d = 1; d < rows; d++) {
                int x = bx + d;
                int y = by - d;
                // The diagonal has passed the right edge; y cannot go negative here because d
                // stays below rows.
                if (x >= columns)
                    break;
                PuzzleCell.PuzzleColor color = cells[y][x].getPuzzleColor();

                // if color is changed, add previous tiles group to match list
                if (color != prevColor) {
                    addLineMatch(prevColor, matchList, PuzzleMatch.Direction.LT_RB,startX, startY, endX, endY);
                    startX = x;
                    startY = y;
                    prevColor = color;
                }
                endX = x;
                endY = y;
            }
            addLineMatch(prevColor, matchList, PuzzleMatch.Direction.LT_RB,startX, startY, endX, endY);
        }
    }

    /**
     * Mirror of the LT_RB scan, stepping one column left and one row down: first from column
     * columns-1 at rows 3 and up, then from row rows-1 at columns columns-2 down to 3.
     */
    void findDiagonalRtLbMatches(ArrayList<PuzzleMatch> matchList) {
        for (int by = MIN_MATCH_CELL_COUNT - 1; by < rows; by++) {
            int bx = columns - 1;
            PuzzleCell.PuzzleColor prevColor = cells[by][bx].getPuzzleColor();

            int startX = bx, endX = bx, startY = by, endY = by;
            for (int d = 1; d < columns; d++) {
                int x = columns - d - 1;
                int y = by - d;
                if (y < 0)
                    break;
                PuzzleCell.PuzzleColor color = cells[y][x].getPuzzleColor();

                // if color is changed, add previous tiles group to match list
                if (color != prevColor) {
                    addLineMatch(prevColor, matchList, PuzzleMatch.Direction.RT_LB,startX, startY, endX, endY);
                    startX = x;
                    startY = y;
                    prevColor = color;
                }
                endX = x;
                endY = y;
            }
            addLineMatch(prevColor, matchList, PuzzleMatch.Direction.RT_LB, startX, startY, endX, endY);
        }

        for (int bx = 1; bx <= columns - MIN_MATCH_CELL_COUNT; bx++) {
            int by = rows - 1;
            // Start column counts leftward from columns-2, since columns-1 was covered by the
            // first loop.
            int x = columns - bx - 1;
            int y = by;
            PuzzleCell.PuzzleColor prevColor = cells[by][x].getPuzzleColor();

            int startX = x, endX = x, startY = y, endY = y;
            for (int d = 1; d < rows; d++) {
                x = columns - bx - 1 - d;
                y = by - d;
                if (x < 0)
                    break;
                PuzzleCell.PuzzleColor color = cells[y][x].getPuzzleColor();

                // if color is changed, add previous tiles group to match list
                if (color != prevColor) {
                    addLineMatch(prevColor, matchList, PuzzleMatch.Direction.RT_LB,startX, startY, endX, endY);
                    startX = x;
                    startY = y;
                    prevColor = color;
                }
                endX = x;
                endY = y;
            }
            addLineMatch(prevColor, matchList, PuzzleMatch.Direction.RT_LB,startX, startY, endX, endY);
        }
    }

    /**
     * Length comes from the y span when start and end share a column, and from the x span
     * otherwise, which for diagonals equals the y span. A single cell gives size 0 and length 1; a
     * diagonal from (0,5) to (3,2) gives 3+1=4 and is kept.
     */
    void addLineMatch(PuzzleCell.PuzzleColor color, ArrayList<PuzzleMatch> matchList, PuzzleMatch.Direction dir,
                      int startX, int startY, int endX, int endY) {
        int size = (startX == endX ? endY - startY : endX - startX);
        int lineSize = Math.abs(size) + 1;
        if (lineSize < MIN_MATCH_CELL_COUNT)
            return;

        PuzzleMatch match = new PuzzleMatch(color, dir);
        match.setStartPos(startX, startY);
        match.setEndPos(endX, endY);
        matchList.add(match);
    }
}
