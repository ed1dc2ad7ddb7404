/*
 * Draws a match-puzzle board that a PuzzleBoard drives, and turns taps and swipes on it into cell
 * swaps. initControls must run first: it sizes the cells and stacks four layers, which are
 * decorations, piece views, the selection frame and floating score text. startGame then builds the
 * board, which calls back through the PuzzleLayer methods to add, move and crash piece views, kept
 * in puzzleViews by puzzle id. A swap disables input, and a static Handler then paces the turn:
 * matches are checked after the swap animation, drops after the crash fade and the next combo
 * after the drop. Results go out through PuzzleLayerViewListener, and input turns back on when the
 * board reports the crash has ended or when the potion effect finishes.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.util.DisplayUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Board cells use y = 0 for the bottom row, so every board-to-screen conversion here flips rows
 * with (boardRows - y - 1) or its equivalent, and toBoardPos flips touches back.
 */
public class PuzzleLayerView extends FrameLayout implements PuzzleBoard.PuzzleLayer
{
    /**
     * Callbacks to the host screen; every call site checks listener for null first, so a missing
     * listener only silences events.
     */
    public interface PuzzleLayerViewListener
    {
        void onPuzzleTurnStarted();
        void onPuzzleEffectStarted();
        void onPuzzleEffectEnded();
        /**
         * The caller passes the computed score in the third slot and totalRate in the fourth; the
         * returned value becomes the score, and its difference from the computed score is shown as
         * a bonus.
         */
        int onPuzzleCalcScore(int comboCount, ArrayList<PuzzleMatch> matches, int score, int rawScore);
        /**
         * Receives the score after any fever doubling, totalRate as matchCount, and the match's
         * cell centre in this view's pixels.
         */
        void onPuzzleFindMatches(int comboCount, ArrayList<PuzzleMatch> matches, int score, int matchCount, PuzzleCell.PuzzleColor pieceColor, boolean negative, int posx, int posy);
        /**
         * Receives the count that the board hands to onPuzzleCellCrashEnd.
         */
        void onPuzzleTurnEnded(int turnIndex);
        /**
         * Called for every state applied except Normal, including poison stages reached by
         * makeRotten.
         */
        void onPuzzleObstacleAdded(PuzzleCell.PuzzleState state, PuzzleCell cell);
        /**
         * Read once per match batch; true doubles both the base and bonus score.
         */
        boolean isFeverMode();
    }

    /**
     * destroy nulls this, so startGame saves it first and sets it again.
     */
    protected PuzzleLayerViewListener listener;

    /**
     * Set by startGame and never cleared in the code shown here; pauseGame and resumeGame do
     * nothing while it is false.
     */
    protected boolean gameStarted;

    /**
     * Container size minus the insets, i.e. the area the cells tile.
     */
    protected int boardWidth, boardHeight;
    /**
     * Taken from insetRect: left and top are offsets, while right and bottom are margin widths,
     * not coordinates.
     */
    protected int boardLeft, boardTop, boardRight, boardBottom;
    /**
     * A piece view is the cell size plus offsetRect on each side, so the art can spill past its
     * cell.
     */
    protected int cellViewWidth, cellViewHeight;
    /**
     * Used both as the fast-move duration and as the delay before matches are checked after a
     * swap.
     */
    public static final long SWAP_ANIM_TIME = 100;
    /**
     * Used both as the normal move duration and as the delay before the next combo check after
     * drops.
     */
    public static final long DROP_ANIM_TIME = 250;
    /**
     * How long floating score, combo and tuple texts fade and rise.
     */
    public static final long TEXT_SHOW_TIME = 2000;

    protected int boardColumns, boardRows;
    protected int cellWidth, cellHeight;
    protected int cellInset, portionInset;
    protected PuzzleBoard board;
    /**
     * Cleared when a swap, colour crash or potion starts; set again only by onPuzzleCellCrashEnd,
     * startGame or the end of the potion chain.
     */
    protected boolean inputEnabled;
    protected int shadowOffset;
    protected ImageView selectedRectView;
    /**
     * The highlighted cell for tap-to-swap; null means nothing is selected.
     */
    protected PuzzleCell selectedCell;
    /**
     * Indexed by PuzzleColor ordinal in addPuzzleCell, so it needs one entry per colour.
     */
    protected Bitmap[] puzzleBitmaps;
    protected Bitmap normalBitmap;
    protected Bitmap iceBitmap;
    protected Bitmap iceCoverBitmap;
    /**
     * Index 0, 1 and 2 hold the art for Poison1, Poison3 and PoisonFinal, in that order.
     */
    protected Bitmap[] poisonCoverBitmaps;
    protected Bitmap[] poisonBitmaps;
    protected Bitmap questionBitmap;
    protected Bitmap timePlusBitmap;
    protected Bitmap timeMinusBitmap;

    /**
     * insetRect may be null; offsetRect is dereferenced in initControls and movePuzzleCellView and
     * must not be.
     */
    protected Rect insetRect;
    protected Rect offsetRect;
    protected BMFontInfo scoreFont;
    protected BMFontInfo feverScoreFont;
    protected BMFontInfo comboFont;
    protected BMFontInfo tupleFont;

    /**
     * Gates only touch handling; queued handler messages and effect steps keep running while
     * paused.
     */
    protected boolean paused;
    protected FrameLayout puzzleContainer;
    protected FrameLayout scoreLayer;
    /**
     * Null whenever no music is playing; startBGM uses that to avoid a second player.
     */
    protected MediaPlayer bgmPlayer;

    /**
     * Holds images from addBoardDecoView; it is added first, so it draws beneath the board.
     */
    protected FrameLayout decoLayer;

    public PuzzleLayerView(@NonNull Context context) {
        super(context);
    }

    public PuzzleLayerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(PuzzleLayerViewListener listener)
    {
        this.listener = listener;
    }

    /**
     * Singleton that takes views once their exit animation ends, instead of them being removed
     * directly here.
     */
    GarbageViewManager garbageManager;

    /**
     * Must run before startGame. Cell size is the board size divided by the grid, with integer
     * division. For example, width 700 with insets 20 and 20 gives boardWidth 660; 6 columns give
     * cellWidth 110; offsets 5 and 5 give cellViewWidth 120.
     */
    public void initControls(int width, int height, int columns, int rows, Bitmap[] puzzleBitmaps, Bitmap selectedRectBitmap, Rect insetRect, Rect offsetRect)
    {
        garbageManager = GarbageViewManager.getInstance();

        Resources res = getResources();
        timePlusBitmap = BitmapFactory.decodeResource(res, R.drawable.pg_time_plus);
        timeMinusBitmap = BitmapFactory.decodeResource(res, R.drawable.pg_time_minus);
        normalBitmap = BitmapFactory.decodeResource(res, R.drawable.pg_puzzle_normal);
        iceBitmap = BitmapFactory.decodeResource(res, R.drawable.pg_puzzle_ice);

        iceCoverBitmap = BitmapFactory.decodeResource(res, R.drawable.pg_ice_cover);
        questionBitmap = BitmapFactory.decodeResource(res, R.drawable.pg_question_box);
        // Poison art is kept per stage so applyObstacleState can index it directly.
        poisonCoverBitmaps = new Bitmap[3];
        poisonCoverBitmaps[0] =  BitmapFactory.decodeResource(res, R.drawable.pg_poison_1_cover);
        poisonCoverBitmaps[1] =  BitmapFactory.decodeResource(res, R.drawable.pg_poison_2_cover);
        poisonCoverBitmaps[2] =  BitmapFactory.decodeResource(res, R.drawable.pg_poison_3_cover);

        poisonBitmaps = new Bitmap[3];
        poisonBitmaps[0] =  BitmapFactory.decodeResource(res, R.drawable.pg_puzzle_poison_1);
        poisonBitmaps[1] =  BitmapFactory.decodeResource(res, R.drawable.pg_puzzle_poison_2);
        poisonBitmaps[2] =  BitmapFactory.decodeResource(res, R.drawable.pg_puzzle_poison_3);

        loadScoreFonts();
        loadPigDrawables(res);
        loadPortionDrawables(res);

        this.cellInset = DisplayUtil.PixelFromDP(8);
        this.portionInset = DisplayUtil.PixelFromDP(2);

        this.shadowOffset = DisplayUtil.PixelFromDP(7);

        // With a null insetRect the four bounds keep their current values, which are 0 on a first
        // call.
        if (insetRect != null) {
            boardLeft = insetRect.left;
            boardRight = insetRect.right;
            boardTop = insetRect.top;
            boardBottom = insetRect.bottom;
        }

        boardWidth = width - boardLeft - boardRight;
        boardHeight = height - boardTop - boardBottom;

        this.boardColumns = columns;
        this.boardRows = rows;

        // Any remainder of the division is left over; movePuzzleCellView and
        // getPuzzleCellCenterPos compute boardWidth * x / boardColumns instead of x * cellWidth,
        // and the two can differ by a few pixels when the width does not divide evenly.
        this.cellWidth = boardWidth / columns;
        this.cellViewWidth = (cellWidth + offsetRect.left + offsetRect.right);

        this.cellHeight = boardHeight / rows;
        this.cellViewHeight = (cellHeight + offsetRect.top + offsetRect.bottom);
        this.puzzleBitmaps = puzzleBitmaps;
        this.insetRect = insetRect;
        this.offsetRect = offsetRect;

        // The decoration layer has a fixed dp size and offset that do not depend on width or
        // height.
        decoLayer = new FrameLayout(getContext());
        FrameLayout.LayoutParams lpDeco = new FrameLayout.LayoutParams(DisplayUtil.PixelFromDP(321), DisplayUtil.PixelFromDP(428));
        lpDeco.setMargins(DisplayUtil.PixelFromDP(25), DisplayUtil.PixelFromDP(137), 0, 0);
        addView(decoLayer, lpDeco);

        // 보드 컨테이너 생성
        puzzleContainer = new FrameLayout(getContext());
        // Touch coordinates arrive relative to puzzleContainer, which the board bounds are
        // measured against.
        puzzleContainer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return handleContainerTouch(event);
            }
        });
        // The same params are reused for scoreLayer below, so floating text shares the container's
        // size and centring.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
        lp.gravity = Gravity.CENTER;
        addView(puzzleContainer,lp);

        selectedRectView = new ImageView(getContext());
        selectedRectView.setImageBitmap(selectedRectBitmap);
        selectedRectView.setScaleType(ImageView.ScaleType.FIT_XY);
        selectedRectView.setVisibility(View.INVISIBLE);
        // The frame is one cell in size; showSelectedRect moves it with setX and setY.
        addView(selectedRectView, new FrameLayout.LayoutParams(cellWidth, cellHeight));

        scoreLayer = new FrameLayout(getContext());
        // Added last so floating text draws above pieces and the selection frame; destroy swaps in
        // a fresh layer with these same params.
        addView(scoreLayer, lp);
    }

    /**
     * Set by crashRandomPuzzleType; when it is null, playCrashColorStep stops at its next call.
     */
    PuzzleMatch randomColorMatch;
    /**
     * Index of the pig frame being shown; it starts at -1 so the first step shows frame 0.
     */
    int crashColorIndex;
    Drawable[] pigDrawables;
    /**
     * One delay per pig frame, 28 in all, matching pigDrawables; the whole sequence takes 2310 ms
     * before the board crash starts.
     */
    long[] crashDelays = {500, 50, 50, 100, 100, 50, 100, 50, 50, 30, 50, 100, 30, 100, 50, 100, 100, 50, 100, 100, 50, 100, 50, 50, 50, 50, 50, 50};

    /**
     * Eighteen frames paired one-to-one with portionDelays; the full sequence takes 2780 ms.
     */
    Drawable[] portionDrawables;
    int portionIndex;
    long[] portionDelays = {700, 70, 50, 70, 70, 70, 70, 30, 70, 70, 70, 70, 70, 200, 200, 200, 200, 500};
    /**
     * Snapshot of obstacle cells taken when the potion starts; null whenever no potion chain is
     * running.
     */
    ArrayList<PuzzleCell> obstacleCells;

    /**
     * Seventeen distinct frames; the eighteenth slot reuses the first so the effect ends on its
     * opening image.
     */
    void loadPortionDrawables(Resources res)
    {
        portionDrawables = new Drawable[18];
        portionDrawables[0] = res.getDrawable(R.drawable.effect_portion_00);
        portionDrawables[1] = res.getDrawable(R.drawable.effect_portion_01);
        portionDrawables[2] = res.getDrawable(R.drawable.effect_portion_02);
        portionDrawables[3] = res.getDrawable(R.drawable.effect_portion_03);
        portionDrawables[4] = res.getDrawable(R.drawable.effect_portion_04);
        portionDrawables[5] = res.getDrawable(R.drawable.effect_portion_05);
        portionDrawables[6] = res.getDrawable(R.drawable.effect_portion_06);
        portionDrawables[7] = res.getDrawable(R.drawable.effect_portion_07);
        portionDrawables[8] = res.getDrawable(R.drawable.effect_portion_08);
        portionDrawables[9] = res.getDrawable(R.drawable.effect_portion_09);
        portionDrawables[10] = res.getDrawable(R.drawable.effect_portion_10);
        portionDrawables[11] = res.getDrawable(R.drawable.effect_portion_11);
        portionDrawables[12] = res.getDrawable(R.drawable.effect_portion_12);
        portionDrawables[13] = res.getDrawable(R.drawable.effect_portion_13);
        portionDrawables[14] = res.getDrawable(R.drawable.effect_portion_14);
        portionDrawables[15] = res.getDrawable(R.drawable.effect_portion_15);
        portionDrawables[16] = res.getDrawable(R.drawable.effect_portion_16);
        portionDrawables[17] = portionDrawables[0];
    }

    /**
     * Frame order here is the play order used by playCrashColorStep.
     */
    void loadPigDrawables(Resources res)
    {
        pigDrawables = new Drawable[28];
        pigDrawables[0] = res.getDrawable(R.drawable.effect_pig_01);
        pigDrawables[1] = res.getDrawable(R.drawable.effect_pig_02);
        pigDrawables[2] = res.getDrawable(R.drawable.effect_pig_03);
        pigDrawables[3] = res.getDrawable(R.drawable.effect_pig_04);
        pigDrawables[4] = res.getDrawable(R.drawable.effect_pig_05);
        pigDrawables[5] = res.getDrawable(R.drawable.effect_pig_06);
        pigDrawables[6] = res.getDrawable(R.drawable.effect_pig_07);
        pigDrawables[7] = res.getDrawable(R.drawable.effect_pig_08);
        pigDrawables[8] = res.getDrawable(R.drawable.effect_pig_09);
        pigDrawables[9] = res.getDrawable(R.drawable.effect_pig_10);
        pigDrawables[10] = res.getDrawable(R.drawable.effect_pig_11);
        pigDrawables[11] = res.getDrawable(R.drawable.effect_pig_12);
        pigDrawables[12] = res.getDrawable(R.drawable.effect_pig_13);
        pigDrawables[13] = res.getDrawable(R.drawable.effect_pig_14);
        pigDrawables[14] = res.getDrawable(R.drawable.effect_pig_15);
        pigDrawables[15] = res.getDrawable(R.drawable.effect_pig_16);
        pigDrawables[16] = res.getDrawable(R.drawable.effect_pig_17);
        pigDrawables[17] = res.getDrawable(R.drawable.effect_pig_18);
        pigDrawables[18] = res.getDrawable(R.drawable.effect_pig_19);
        pigDrawables[19] = res.getDrawable(R.drawable.effect_pig_20);
        pigDrawables[20] = res.getDrawable(R.drawable.effect_pig_21);
        pigDrawables[21] = res.getDrawable(R.drawable.effect_pig_22);
        pigDrawables[22] = res.getDrawable(R.drawable.effect_pig_23);
        pigDrawables[23] = res.getDrawable(R.drawable.effect_pig_24);
        pigDrawables[24] = res.getDrawable(R.drawable.effect_pig_25);
        pigDrawables[25] = res.getDrawable(R.drawable.effect_pig_26);
        pigDrawables[26] = res.getDrawable(R.drawable.effect_pig_27);
        pigDrawables[27] = res.getDrawable(R.drawable.effect_pig_28);
    }

    /**
     * Fonts come from the GameResManager singleton and are picked per text: fever or normal score,
     * combo and tuple.
     */
    void loadScoreFonts()
    {
        scoreFont = GameResManager.getInstance().getBMFontInfo(GameResManager.BMFONT_MATCH);
        feverScoreFont = GameResManager.getInstance().getBMFontInfo(GameResManager.BMFONT_MATCH_FEVER);
        comboFont = GameResManager.getInstance().getBMFontInfo(GameResManager.BMFONT_COMBO);
        tupleFont = GameResManager.getInstance().getBMFontInfo(GameResManager.BMFONT_CROSS);
    }

    /**
     * Maps puzzle id to its view; an entry disappears when its cell crashes or the board is
     * cleared, so lookups must allow null.
     */
    HashMap<Integer, PuzzleView> puzzleViews = new HashMap<Integer, PuzzleView>();
    /**
     * Cells currently poisoned: added only on Poison1, removed on Normal or crash, and advanced by
     * makeRotten.
     */
    ArrayList<PuzzleCell> poisonCells = new ArrayList<PuzzleCell>();
    /**
     * One-shot flags consumed by the next addPuzzleCell; if both are set, poison is applied and
     * question stays pending.
     */
    boolean needPoison;
    boolean needQuestion;

    /**
     * On the first call board is null, so destroy returns at once. Later calls tear down the
     * previous game before a new board is created and wired to this layer.
     */
    public void startGame(int level)
    {
        PuzzleLayerViewListener l = listener;
        destroy();
        setListener(l);

        // Clears any highlight left from the previous game before the new board fills in.
        showSelectedRect(null);

        gameStarted = true;
        inputEnabled = true;
        paused = false;

        board = new PuzzleBoard(boardColumns, boardRows, level);
        board.setPuzzleLayer(this);
    }

    /**
     * Creates a looping player only when none exists, so repeated calls keep one stream.
     */
    public void startBGM()
    {
        if (bgmPlayer != null)
            return;

        bgmPlayer = MediaPlayer.create(getContext(), R.raw.pg_silence);
        bgmPlayer.setLooping(true);
        bgmPlayer.start();
    }

    /**
     * Releases the player and nulls it so a later startBGM can create a new one.
     */
    public void stopBGM()
    {
        if (bgmPlayer != null) {
            bgmPlayer.stop();
            bgmPlayer.release();
            bgmPlayer = null;
        }
    }

    /**
     * Passes straight to the board, so startGame must have run.
     */
    public void testBoard(int level, int[][] data)
    {
        board.testBoard(level, data);
    }

    /**
     * Does nothing when no game is running. Otherwise it drops this view's pending messages,
     * clears pieces and floating text, and nulls the board, listener and effect state.
     */
    public void destroy()
    {
        if (board == null)
            return;

        // Messages carry this view as obj, so only this instance's pending steps are removed from
        // the shared handler.
        messageHandler.removeMessages(MSG_CHECK_DROP, this);
        messageHandler.removeMessages(MSG_CHECK_COMBO, this);
        messageHandler.removeMessages(MSG_SWAPPED, this);

        clearAllPuzzleCells();
        // The old layer, texts still fading included, goes to the garbage manager; its params are
        // read first so the replacement takes the same place.
        ViewGroup.LayoutParams params = scoreLayer.getLayoutParams();
        GarbageViewManager.getInstance().addGarbageView(scoreLayer);
        scoreLayer = new FrameLayout(getContext());
        addView(scoreLayer, params);

        poisonCells.clear();
        obstacleCells = null;

        board.setPuzzleLayer(null);
        // Detaching first means any late call on the old board no longer reaches this view.
        board = null;

        listener = null;

        decoLayer.removeAllViews();

        // Nulling this stops a running colour-crash chain at its next step, the same way
        // obstacleCells stops the potion chain.
        randomColorMatch = null;
        needQuestion = false;
        needPoison = false;
    }

    @Override
    public void clearAllPuzzleCells() {
        puzzleContainer.removeAllViews();
        puzzleViews.clear();
    }

    public Bitmap[] getPuzzleBitmaps()
    {
        return puzzleBitmaps;
    }

    @Override
    public void addPuzzleCell(PuzzleCell cell, int x, int y, boolean fast)
    {
        Integer key = cell.getPuzzleId();
        PuzzleView puzzleView = new PuzzleView(getContext(), cell, puzzleBitmaps[cell.getPuzzleColor().ordinal()], normalBitmap, cellInset);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(cellViewWidth, cellViewHeight);
        puzzleContainer.addView(puzzleView, params);
        puzzleViews.put(key, puzzleView);

        movePuzzleCellView(puzzleView, x, y, 0);
        if (needPoison) {
            applyObstacleState(cell, puzzleView, PuzzleCell.PuzzleState.Poison1);
            needPoison = false;
        } else if (needQuestion) {
            applyObstacleState(cell, puzzleView, PuzzleCell.PuzzleState.Question);
            needQuestion = false;
        }
    }

    @Override
    public void movePuzzleCell(PuzzleCell cell, int x, int y, boolean fast)
    {
        Integer key = cell.getPuzzleId();
        PuzzleView puzzleView = puzzleViews.get(key);
        if (puzzleView == null)
            return;

        long duration = fast ? SWAP_ANIM_TIME : DROP_ANIM_TIME;
        movePuzzleCellView(puzzleView, x, y, duration);
    }

    @Override
    public void crashPuzzleCell(PuzzleCell cell)
    {
        Integer key = cell.getPuzzleId();
        PuzzleView puzzleView = puzzleViews.get(key);
        if (puzzleView == null)
            return;

        poisonCells.remove(cell);
        puzzleViews.remove(key);

        // Stops any running move so the fade starts from the view's current position.
        puzzleView.clearAnimation();
        fadeOutCrashedView(puzzleView);
    }

    void fadeOutCrashedView(PuzzleView view)
    {
        long animTime = CRASH_ANIM_TIME;

        AnimationSet animSet = new AnimationSet(true);
        animSet.setFillAfter(true);
        animSet.setInterpolator(new AccelerateInterpolator());

        AlphaAnimation alphaOut = new AlphaAnimation(1, 0.2f);
        animSet.addAnimation(alphaOut);
        alphaOut.setDuration(animTime);
        alphaOut.setAnimationListener(new ControlUtil.SimpleAnimListener(view)
        {
            @Override
            public void onAnimationEnd(Animation animation) {
                FrameLayout pView = (FrameLayout)data;
                garbageManager.addGarbageView(pView);
            }
        });

        ScaleAnimation scaleOut = new ScaleAnimation(0.95f, 1.25f, 0.95f, 1.25f,
                Animation.ABSOLUTE, view.getWidth()/2,
                Animation.ABSOLUTE, view.getHeight()/2);
        animSet.addAnimation(scaleOut);
        scaleOut.setDuration(animTime);

        view.startAnimation(animSet);
    }

    /**
     * Also the delay before drops are checked, so pieces fall only after the crash fade ends.
     */
    public static final long CRASH_ANIM_TIME = 350;

    protected int calcScore(ArrayList<PuzzleMatch> matchList, int comboIndex, int totalRate, boolean minus)
    {
        int rate = 0;
        PuzzleMatch firstMatch = matchList.get(0);
        if (firstMatch.direction == PuzzleMatch.Direction.Custom) {
            return totalRate * 100;
        } else {
            if (totalRate < 4) {
                rate = 1;
            } else if (totalRate < 8) {
                // Math.pow returns a double; compound += narrows it back to int.
                rate += Math.pow(2, totalRate - 4);
            } else {
                rate += (totalRate - 7) * 4 + 8 ;
            }

            if (comboIndex > 1) {
                rate += Math.pow(2, comboIndex -1);
            }

            rate = rate * 100;
        }

        // minus negates the whole amount, combo part included, so 600 becomes -600.
        if (minus)
            rate = rate * -1;

        return rate;
    }

    @Override
    public void onNeedCheckDrop() {
        sendMessage(MSG_CHECK_DROP, CRASH_ANIM_TIME);
    }

    @Override
    public void onPuzzleCellMatches(int comboIndex, ArrayList<PuzzleMatch> matchList, int totalRate, int posx, int posy, boolean minus)
    {
        int rawScore = calcScore(matchList, comboIndex, totalRate, minus);
        int score = rawScore;

        boolean fever = false;
        if (listener != null) {
            score = listener.onPuzzleCalcScore(comboIndex, matchList, rawScore, totalRate);
            fever = listener.isFeverMode();
        }
        // The bonus is taken before fever doubling so both parts scale the same way.
        int bonus = score - rawScore;
        if (fever) {
            rawScore *= 2;
            bonus *= 2;
            score = rawScore + bonus;
        }
        showScoreView(posx, posy, rawScore, bonus, comboIndex, fever);

        if (comboIndex > 1)
            showComboView(posx, posy, comboIndex);

        // A tuple label appears only when one turn produced more than one match.
        int totalCount = matchList.size();
        if (totalCount > 1) {
            showTupleView(posx, posy, totalCount);
        }

        if (listener != null) {
            // Converts board cell posx, posy to the cell's centre in view pixels, flipping the
            // row.
            int px = boardLeft + posx * cellWidth + cellWidth/2;
            int py = boardTop + (boardRows - posy - 1) * cellHeight + cellHeight/2;
            listener.onPuzzleFindMatches(comboIndex, matchList, score, totalRate, matchList.get(0).getPuzzleColor(), minus, px, py);
        }
    }

    public int getPuzzleBoardCenterY()
    {
        return boardTop + (boardRows - 4) * cellHeight + cellHeight / 2;
    }

    @Override
    public void onPuzzleCellCrashEnd(int totalCount)
    {
        inputEnabled = true;
        if (listener != null)
            listener.onPuzzleTurnEnded(totalCount);
    }

    protected void movePuzzleCellView(PuzzleView puzzleView, int x, int y, long duration)
    {
        float dx = boardLeft + boardWidth * x / boardColumns - offsetRect.left;
        float dy = boardTop + boardHeight - (y+1) * boardHeight / boardRows - offsetRect.top;

        if (duration == 0) {
            puzzleView.setTranslationX(dx);
            puzzleView.setTranslationY(dy);
        } else {
            float sx = puzzleView.getTranslationX();
            float sy = puzzleView.getTranslationY();
            puzzleView.setTranslationX(dx);
            puzzleView.setTranslationY(dy);
            TranslateAnimation anim = new TranslateAnimation(TranslateAnimation.ABSOLUTE, sx - dx, TranslateAnimation.RELATIVE_TO_SELF, 0,
                    TranslateAnimation.ABSOLUTE, sy - dy, TranslateAnimation.RELATIVE_TO_SELF, 0);
            anim.setDuration(duration);
            puzzleView.startAnimation(anim);
        }
    }

    /**
     * Steps of a turn: after a swap, after drops are due, and after drops have animated.
     */
    protected static final int MSG_SWAPPED = 1;
    protected static final int MSG_CHECK_COMBO = 2;
    protected static final int MSG_CHECK_DROP = 3;

    /**
     * One handler is shared by every instance and bound to the looper of the thread that
     * initialises the class; each message names its target view in obj.
     */
    static Handler messageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            PuzzleLayerView layerView = (PuzzleLayerView) msg.obj;
            layerView.handleMessage(msg);
        }
    };

    protected void sendMessage(int what, long delay)
    {
        Message msg = messageHandler.obtainMessage(what, this);
        messageHandler.sendMessageDelayed(msg, delay);
    }

    protected void handleMessage(Message msg)
    {
        switch (msg.what) {
            case MSG_SWAPPED:
                handleMsgSwapped();
                break;
            case MSG_CHECK_COMBO:
                handleMsgCheckNextCombo();
                break;
            case MSG_CHECK_DROP:
                handleMsgCheckDrop();
                break;
        }
    }

    protected void swapPuzzleCell(PuzzleCell cell1, PuzzleCell cell2)
    {
        if (cell1 == null || cell2 == null)
            return;

        if (cell1.getPuzzleSate() == PuzzleCell.PuzzleState.Ice
                || cell2.getPuzzleSate() == PuzzleCell.PuzzleState.Ice)
            return;

        GameSoundPool.getInstance().playSound("pg_swap", 0, 0);

        inputEnabled = false;
        if (listener != null)
            listener.onPuzzleTurnStarted();

        board.swapPuzzleCell(cell1, cell2);
        sendMessage(MSG_SWAPPED, SWAP_ANIM_TIME);
    }

    protected void handleMsgSwapped()
    {
        board.checkMatches();
    }

    protected void handleMsgCheckDrop()
    {
        board.checkDrops();
        sendMessage(MSG_CHECK_COMBO, DROP_ANIM_TIME);
    }

    protected void handleMsgCheckNextCombo()
    {
        board.checkMatches();
    }

    /**
     * touchDownCell is the board cell under the finger at press time; selectPuzzleCell and
     * showSelectedRect also reuse it and dragTargetPos as scratch points once a gesture ends.
     */
    Point touchDownCell = new Point();
    Point dragTargetPos = new Point();
    Point touchDownPoint = new Point();
    boolean touchActive;
    boolean touchMoved;

    protected boolean handleContainerTouch(MotionEvent event)
    {
        if (!inputEnabled || paused)
            return false;

        // The mask strips the pointer index so only the action type is compared.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (!isOutsideBoard(event)) {
                    touchActive = true;
                    touchMoved = false;
                    touchDownPoint.set((int) event.getX(), (int) event.getY());
                    toBoardPos(event, touchDownCell);
                    dragTargetPos.set(touchDownCell.x, touchDownCell.y);
                }
                break;
            // An outside event is treated like a release and still resolves the swipe.
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_UP:
                touchActive = false;
                handleSwipe(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // touchMoved only records that the finger left its start cell at some point; it
                // stays set until the next press.
                if (touchActive && !touchMoved) {
                    toBoardPos(event, dragTargetPos);
                    if (!touchDownCell.equals(dragTargetPos)) {
                        touchMoved = true;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                touchActive = false;
                break;
        }

        return touchActive;
    }

    boolean isOutsideBoard(MotionEvent event)
    {
        if (event.getX() < boardLeft)
            return true;
        if (event.getX() > boardLeft + boardWidth)
            return true;
        if (event.getY() < boardTop)
            return true;
        if (event.getY() > boardTop + boardHeight)
            return true;
        return false;
    }

    void toBoardPos(MotionEvent event, Point pos)
    {
        int x = (int) (event.getX() - boardLeft);
        int y = (int) (boardTop + boardHeight + boardBottom - event.getY()) - boardBottom;

        int px = x * boardColumns / boardWidth;
        if (px < 0)
            px = 0;
        else if (px > boardColumns - 1)
            px = boardColumns - 1;

        int py = y * boardRows / boardHeight;
        if (py < 0)
            py = 0;
        else if (py > boardRows -1)
            py = boardRows -1;

        pos.set(px, py);
    }

    void handleSwipe(MotionEvent event)
    {
        int dx = (int)event.getX() - touchDownPoint.x;
        // Screen y grows downward, so it is inverted to match board rows counting up.
        int dy = touchDownPoint.y - (int)event.getY();
        int xrate = (int)(cellWidth * 0.5f);
        int yrate = (int)(cellHeight * 0.5f);
        int px = dx / xrate;
        if (px < 0)
            px = -1;
        else if (px > 0)
            px = 1;

        int py = dy / yrate;
        if (py < 0)
            py = -1;
        else if (py > 0)
            py = 1;

        dragTargetPos.set(touchDownCell.x + px, touchDownCell.y + py);

        // Clamping turns a swipe off the edge into the start cell, which then counts as no swap.
        if (dragTargetPos.x < 0)
            dragTargetPos.x = 0;
        else if (dragTargetPos.x > boardColumns - 1)
            dragTargetPos.x = boardColumns - 1;
        if (dragTargetPos.y < 0)
            dragTargetPos.y = 0;
        else if (dragTargetPos.y > boardRows - 1)
            dragTargetPos.y = boardRows - 1;

        // Same cell: a press that never left its cell is a tap and goes to selection; a drag that
        // came back does nothing.
        if (touchDownCell.equals(dragTargetPos)) {
            if (!touchMoved) {
                // 터치만 한경우 선택 처리
                PuzzleCell cell1 = board.getPuzzleCell(touchDownCell.x, touchDownCell.y);
                selectPuzzleCell(cell1);
            }
            return;
        }

        // A real swipe swaps directly and clears any tap selection.
        PuzzleCell cell1 = board.getPuzzleCell(touchDownCell.x, touchDownCell.y);
        PuzzleCell cell2 = board.getPuzzleCell(dragTargetPos.x, dragTargetPos.y);
        if (cell1==null || cell2==null)
            return;

        swapPuzzleCell(cell1, cell2);
        selectPuzzleCell(null);
    }

    protected void selectPuzzleCell(PuzzleCell cell) {
        // First tap selects; tapping the selection again clears it; a tap on any of the eight
        // neighbours, diagonals included, swaps and clears; a farther tap moves the selection
        // there.
        if (selectedCell == null) {
            showSelectedRect(cell);
        } else if (selectedCell == cell) {
            showSelectedRect(null);
        } else {
            board.getPuzzleCellPos(selectedCell, touchDownCell);
            board.getPuzzleCellPos(cell, dragTargetPos);

            int dx = Math.abs(touchDownCell.x - dragTargetPos.x);
            int dy = Math.abs(touchDownCell.y - dragTargetPos.y);
            if (dx <= 1 && dy <= 1) {
                swapPuzzleCell(selectedCell, cell);
                showSelectedRect(null);
            } else {
                showSelectedRect(cell);
            }
        }
    }

    protected void showSelectedRect(PuzzleCell cell)
    {
        if (cell != null && cell.getPuzzleSate() == PuzzleCell.PuzzleState.Ice)
            cell = null;

        if (selectedCell != null && selectedCell != cell) {
            PuzzleView pieceView = puzzleViews.get(selectedCell.getPuzzleId());
            setPuzzleScale(pieceView, 1.2f, 1.0f);

            // The deselect sound plays only when clearing, not when the selection moves to another
            // cell.
            if (cell == null) {
                // 셀렉트 처리가 아닌 경우에만 선택처리 해제 소리 발생
                GameSoundPool.getInstance().playSound("pg_no_select", 0, 0);
            }
        }

        selectedCell = cell;
        selectedRectView.setVisibility(cell == null ? View.INVISIBLE : View.VISIBLE);
        if (cell != null) {
            board.getPuzzleCellPos(cell, touchDownCell);
            // Frame placement uses the same row flip as the piece views.
            selectedRectView.setX(boardLeft + touchDownCell.x * cellWidth);
            selectedRectView.setY(boardTop + (boardRows - touchDownCell.y-1) * cellHeight);

            PuzzleView pieceView = puzzleViews.get(selectedCell.getPuzzleId());
            setPuzzleScale(pieceView, 1.0f, 1.2f);

            GameSoundPool.getInstance().playSound("pg_select", 0, 0);
        }
    }

    protected void setPuzzleScale(PuzzleView view, float fs, float ts)
    {
        if (view == null)
            return;

        view.setPuzzleScale(ts);
    }

    /**
     * Score text grows 0.2 per combo up to 2.0: combo 4 gives 1.6, and combo 7 would give 2.2 but
     * is capped at 2.0.
     */
    final float baseScale = 1.0f;
    final float scaleStep = 0.2f;
    final float maxScale = 2.0f;
    protected void showScoreView(int x, int y, int rawScore, int bonusScore, int comboCnt, boolean fever)
    {
        float scale = baseScale + (comboCnt-1) * scaleStep;
        if (scale > maxScale)
            scale = maxScale;

        int score = rawScore;
        BMFontInfo font = (fever) ? feverScoreFont : scoreFont;

        Context context = getContext();

        if (bonusScore == 0) {
            BMFontTextView scoreText = new BMFontTextView(context);
            scoreText.setFontInfo(font);
            scoreText.setText("" + score);
            scoreLayer.addView(scoreText, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

            Point size = DisplayUtil.getViewSize(scoreText);
            // Centres the scaled text on the cell, then clamps it to keep it inside scoreLayer's
            // width.
            int px = (int) (boardLeft + x * cellWidth + (cellWidth - size.x * scale) / 2);
            if (px < 0)
                px = 0;
            else if (px + size.x * scale > scoreLayer.getWidth())
                px = (int) (scoreLayer.getWidth() - size.x * scale);

            int py = boardTop + (boardRows - y - 1) * cellHeight;

            scoreText.setScaleX(scale);
            scoreText.setScaleY(scale);

            scoreText.setX(px);
            scoreText.setY(py);

            fadeOutScoreView(scoreText, TEXT_SHOW_TIME);
        } else {
            LinearLayout containerLayer = new LinearLayout(context);
            containerLayer.setOrientation(LinearLayout.VERTICAL);
            scoreLayer.addView(containerLayer, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

            BMFontTextView scoreText = new BMFontTextView(context);
            scoreText.setFontInfo(font);
            scoreText.setText("" + score);
            containerLayer.addView(scoreText, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

            BMFontTextView bonusText = new BMFontTextView(context);
            bonusText.setFontScale(0.7f);
            bonusText.setFontInfo(font);
            // A zero bonus takes the single-line branch, so this line always has a non-zero sign.
            bonusText.setText((bonusScore < 0 ? "-" : "+") + Math.abs(bonusScore));
            containerLayer.addView(bonusText, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            Point size = DisplayUtil.getViewSize(containerLayer);
            int px = (int) (boardLeft + x * cellWidth + (cellWidth - size.x * scale) / 2);
            if (px < 0)
                px = 0;
            else if (px + size.x * scale > scoreLayer.getWidth())
                px = (int) (scoreLayer.getWidth() - size.x * scale);

            int py = boardTop + (boardRows - y - 1) * cellHeight;

            containerLayer.setScaleX(scale);
            containerLayer.setScaleY(scale);

            containerLayer.setX(px);
            containerLayer.setY(py);

            fadeOutScoreView(containerLayer, TEXT_SHOW_TIME);
        }
    }

    protected void showComboView(int x, int y, int comboCnt)
    {
        BMFontTextView comboText = new BMFontTextView(getContext());
        comboText.setFontInfo(comboFont);
        comboText.setText(comboCnt + "COMBO");
        scoreLayer.addView(comboText, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        Point size = DisplayUtil.getViewSize(comboText);
        int px = boardLeft + x * cellWidth + (cellWidth - size.x) / 2;
        int py = boardTop + (boardRows - y - 1) * cellHeight + size.y*3/2;
        comboText.setX(px);
        comboText.setY(py);

        fadeOutScoreView(comboText, TEXT_SHOW_TIME);
    }

    protected void showTupleView(int x, int y, int total)
    {
        BMFontTextView tupleText = new BMFontTextView(getContext());
        tupleText.setFontInfo(tupleFont);
        tupleText.setText(getTupleString(total));
        scoreLayer.addView(tupleText, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        Point size = DisplayUtil.getViewSize(tupleText);
        int px = boardLeft + x * cellWidth + (cellWidth - size.x) / 2;
        int py = boardTop + (boardRows - y - 1) * cellHeight - size.y;
        tupleText.setX(px);
        tupleText.setY(py);

        fadeOutScoreView(tupleText, TEXT_SHOW_TIME);
    }

    protected void fadeOutScoreView(View view, long lifeTime)
    {
        AnimationSet animSet = new AnimationSet(true);

        AlphaAnimation alphaOut = new AlphaAnimation(1, 0);
        alphaOut.setDuration(lifeTime);
        alphaOut.setAnimationListener(new ControlUtil.SimpleAnimListener(view)
        {
            @Override
            public void onAnimationEnd(Animation animation) {
                View pView = (View)data;
                garbageManager.addGarbageView(pView);
            }
        });
        animSet.addAnimation(alphaOut);

        int yoffset = DisplayUtil.PixelFromDP(30);
        view.setTranslationY((int)view.getY() - yoffset);
        TranslateAnimation moveUp = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.ABSOLUTE, yoffset, TranslateAnimation.RELATIVE_TO_SELF, 0);
        moveUp.setDuration(lifeTime);
        animSet.addAnimation(moveUp);
        view.startAnimation(animSet);
    }

    public void pauseGame()
    {
        if (!gameStarted)
            return;

        paused = true;
    }

    public void resumeGame()
    {
        if (!gameStarted)
            return;

        paused = false;
    }

    public void makeObstaclePuzzle(PuzzleCell.PuzzleState state, boolean playSound)
    {
        PuzzleCell cell = board.getNormalPuzzleCell();
        if (cell == null)
            return;

        Integer key = cell.getPuzzleId();
        PuzzleView puzzleView = puzzleViews.get(key);
        if (puzzleView == null)
            return;

        applyObstacleState(cell, puzzleView, state);

        if (playSound) {
            GameSoundPool.getInstance().playSound("pg_ice", 0, 0);
        }
    }

    void applyObstacleState(PuzzleCell cell, PuzzleView puzzleView, PuzzleCell.PuzzleState state) {
        // The cell's state is set before the view changes. Poison1 adds the cell to poisonCells,
        // later poison stages only change art, and Normal removes it; states not named below
        // change only the cell's state.
        cell.setPuzzleState(state);
        switch (state) {
            case Poison1:
                poisonCells.add(cell);
                puzzleView.makePoison(poisonCoverBitmaps[0], poisonBitmaps[0]);
                break;
            case Poison3:
                puzzleView.makePoison(poisonCoverBitmaps[1], poisonBitmaps[1]);
                break;
            case PoisonFinal:
                puzzleView.makePoison(poisonCoverBitmaps[2], poisonBitmaps[2]);
                break;
            case Ice:
                puzzleView.makeIce(iceCoverBitmap, iceBitmap);
                break;
            case Question:
                puzzleView.makeQuestion(questionBitmap);
                break;
            case Normal:
                poisonCells.remove(cell);
                puzzleView.makeNormal(normalBitmap);
                break;
        }

        if (state != PuzzleCell.PuzzleState.Normal && listener != null) {
            listener.onPuzzleObstacleAdded(state, cell);
        }
    }

    public void setNeedPoison(boolean needPoison)
    {
        this.needPoison = needPoison;
    }

    public void setNeedQuestion(boolean needQuestion)
    {
        this.needQuestion = needQuestion;
    }

    public void makeRotten()
    {
        for (PuzzleCell cell : poisonCells) {
            PuzzleCell.PuzzleState state = cell.getPuzzleSate();
            if (state == PuzzleCell.PuzzleState.PoisonFinal)
                continue;

            Integer key = cell.getPuzzleId();
            PuzzleView puzzleView = puzzleViews.get(key);
            if (puzzleView == null)
                continue;

            state = PuzzleCell.PuzzleState.values()[state.ordinal()+1];
            applyObstacleState(cell, puzzleView, state);
        }
    }

    void restoreNormalCells()
    {
        if (obstacleCells == null)
            return;

        for (PuzzleCell cell : obstacleCells) {
            PuzzleView puzzleView = puzzleViews.get(cell.getPuzzleId());
            applyObstacleState(cell, puzzleView, PuzzleCell.PuzzleState.Normal);
        }
    }

    public void applyMagicPortion()
    {
        inputEnabled = false;
        if (listener != null)
            listener.onPuzzleEffectStarted();

        obstacleCells = board.getObstacleCells();
        portionIndex = -1;

        playPortionStep();
    }

    public void crashRandomPuzzleType()
    {
        inputEnabled = false;
        if (listener != null)
            listener.onPuzzleTurnStarted();

        randomColorMatch = board.getRandomColorMatch();
        crashColorIndex = -1;

        playCrashColorStep();
    }

    void playCrashColorStep()
    {
        if (randomColorMatch == null)
            return;

        crashColorIndex++;
        if (crashColorIndex >= pigDrawables.length) {
            board.startCrashColorMatch(randomColorMatch);
            return;
        }

        for (PuzzleCell cell : randomColorMatch.getCustomCells()) {
            PuzzleView puzzleView = puzzleViews.get(cell.getPuzzleId());
            if (puzzleView == null)
                return;

            puzzleView.setPigImageDrawable(pigDrawables[crashColorIndex]);
        }

        // The command is built with this frame's delay, and its completion callback runs the next
        // step.
        DelayedCommand command = new DelayedCommand(crashDelays[crashColorIndex]);
        command.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command command) {
                playCrashColorStep();
            }
        });
        command.execute();
    }

    void playPortionStep()
    {
        // destroy() nulls obstacleCells, which stops a running chain at its next step.
        if (obstacleCells == null)
            return;

        portionIndex ++;
        if (portionIndex >= portionDrawables.length) {
            restoreNormalCells();

            if (listener != null)
                listener.onPuzzleEffectEnded();

            inputEnabled = true;
            return;
        }

        // At frame 6, 1030 ms in, the covers are swapped for the normal piece art; the cell states
        // themselves change only at the end.
        boolean applyCover = (portionIndex == 6);

        for (PuzzleCell cell : obstacleCells) {
            PuzzleView puzzleView = puzzleViews.get(cell.getPuzzleId());
            if (puzzleView == null)
                return;

            puzzleView.setPortionImageDrawable(portionDrawables[portionIndex], portionInset);
            if (applyCover) {
                puzzleView.applyPortion(normalBitmap);
            }
        }

        // The delay indexed here is the one that follows this frame.
        DelayedCommand command = new DelayedCommand(portionDelays[portionIndex]);
        command.setOnCommandResult(new Command.OnCommandCompletedListener(){
            @Override
            public void onCommandCompleted(Command command) {
                playPortionStep();
            }
        });
        command.execute();
    }

    public void addBoardDecoView(int resId) {
        // Inserted at index 0, so each new decoration draws beneath those added before it; destroy
        // removes them all.
        ImageView imageView = new ImageView(getContext());
        imageView.setImageResource(resId);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        decoLayer.addView(imageView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public void getPuzzleCellCenterPos(PuzzleCell cell, Point out)
    {
        board.getPuzzleCellPos(cell, out);
        out.set(boardLeft + out.x * boardWidth / boardColumns + cellWidth / 2,
                boardTop + boardHeight - (out.y + 1) * boardHeight / boardRows + cellHeight / 2);
    }

    protected String getTupleString(int cnt)
    {
        switch (cnt) {
            case 2: return "DOUBLE";
            case 3: return "TRIPLE";
            case 4: return "QUADRUPLE";
            case 5: return "QUINTPLE";
            case 6: return "SEXTUPLE";
            case 7: return "SEPTUPLE";
            case 8: return "OCTUPLE";
            default: return "EXCELLENT";
        }
    }
}
