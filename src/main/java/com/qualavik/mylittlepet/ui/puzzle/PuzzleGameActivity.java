/*
 * Runs one timed match-puzzle round. It hosts the board view, counts down the remaining time,
 * keeps score, drives the fever and obstacle effects, and calls the server to load game data,
 * start and complete missions, and buy or use items. A bit mask of pause reasons controls the game
 * clock: adding the first reason stops the tick and the board, and clearing the last one restarts
 * both. The board reports back through the listener methods as turns start, matches score and
 * turns end, and popups reply through onUICommand. Score and time fields feed a XOR checksum that
 * must be refreshed after every change, because verifyState finishes the activity on any mismatch.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.pattern.EventDispatcher;
import app.pattern.JSONCommand;
import app.util.AlertUtil;
import app.util.AppUtil;
import app.util.DisplayUtil;
import app.util.ImageUtil;
import app.util.JSONUtil;
import app.util.Logger;
import app.util.TextUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.data.ExclamationData;
import com.qualavik.mylittlepet.data.GameItemInfo;
import com.qualavik.mylittlepet.data.GameMission;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.ExclamationMngr;
import com.qualavik.mylittlepet.global.GameConfig;
import com.qualavik.mylittlepet.global.GameDataManager;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.RawData;
import com.qualavik.mylittlepet.global.UICommandIntf;
import com.qualavik.mylittlepet.pet.ObjAction;
import com.qualavik.mylittlepet.pet.ObjControl;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.pet.Scenario;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.qualavik.mylittlepet.ui.common.SizeCheckFrameLayout;
import com.qualavik.mylittlepet.ui.petpark.MyCookieActivity;
import com.qualavik.mylittlepet.ui.popups.LightPopupView;
import com.qualavik.mylittlepet.videoad.AdColonyVideoAdAdapter;
import com.qualavik.mylittlepet.videoad.TapjoyVideoAdAdapter;
import com.qualavik.mylittlepet.videoad.VideoAdAdapter;
import com.facebook.appevents.AppEventsLogger;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the listener for the tick command, the event dispatcher, popup commands, root size
 * changes, the board view and the video ad adapter, so all of these callbacks arrive on this one
 * object.
 */
public class PuzzleGameActivity extends BaseActivity implements Command.OnCommandCompletedListener, EventDispatcher.OnEventDispatchedListener, UICommandIntf, SizeCheckFrameLayout.OnViewSizeChangedListener, PuzzleLayerView.PuzzleLayerViewListener, VideoAdAdapter.VideoAdAdapterListener
{
	/**
	 * Chosen once in initVideoAd. videoAdIdle is true while no ad session is open, so closeVideoAd
	 * only closes the adapter after startVideoAd has run.
	 */
	VideoAdAdapter videoAdAdapter;
	boolean videoAdIdle;

	/**
	 * Loaded into GameSoundPool in onCreate. Some sound names are built at runtime, pg_cross_2 to
	 * pg_cross_9 and pg_combo_1 to pg_combo_6, so those entries must stay in this list under
	 * exactly these names.
	 */
	String[] soundNames = new String[] {
			"pg_passive",
			"pg_fanfare",
			"pg_score_up",
			"pg_new_poison",
			"pg_plus_time",
			"pg_portion_particle",
			"pg_portion_effect",
			"pg_effect_pig",
			"pg_snow",
			"pg_level_clear",
			"pg_level_start",
			"pg_cross_2",
			"pg_success_popup",
			"pg_cross_3",
			"pg_cross_4",
			"pg_cross_5",
			"pg_cross_6",
			"pg_cross_7",
			"pg_cross_8",
			"pg_cross_9",
			"pg_combo_minus",
			"pg_combo_1",
			"pg_combo_2",
			"pg_combo_3",
			"pg_combo_4",
			"pg_combo_5",
			"pg_combo_6",
			"pg_drop",
			"pg_level_failed",
			"pg_warning",
			"pg_sound_fever",
			"pg_fever_voice",
			"pg_ice",
			"pg_no_select",
			"pg_select",
			"pg_swap",
			"pg_game_dog",
			"pg_game_cat"
	};

	/**
	 * GameSoundPool is filled before bindViews so that any later playSound call finds its names.
	 * bindViews loads resources and starts board setup. The observer for event 88 lets other
	 * screens open the item popup here. verifyCrc can finish the activity right away when the
	 * config check fails. Transition animations are turned off here and again in finish.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_time_mode);

		GameSoundPool.getInstance().init(soundNames);

		bindViews();

		initVideoAd();

		EventDispatcher.getInstance().registerObserver(88, this);

		verifyCrc();

		overridePendingTransition(0, 0);
	}

	/**
	 * The board view is destroyed before super. The observer for event 88 is removed so the event
	 * no longer reaches this activity. Any open ad session is closed, and the shared resource
	 * manager and sound pool are emptied, so the next onCreate has to load them again.
	 */
	@Override
	protected void onDestroy() {
		puzzleLayer.destroy();
		super.onDestroy();

		EventDispatcher.getInstance().unregisterObserver(88, this);

		closeVideoAd();

		GameResManager.getInstance().clearAll();
		GameSoundPool.getInstance().close();
	}

	/**
	 * Size reports with zero height are ignored, so the panels are only scaled once the root has a
	 * real height.
	 */
	@Override
	public void onViewSizeChanged(SizeCheckFrameLayout view, int width, int height, int oldWidth, int oldHeight) {
		if( height > 0 )
		{
			scaleGamePanels(width, height);
		}
	}

	/**
	 * The equals call is made on the literal, so a null ad name also falls through to the Tapjoy
	 * adapter. Every value other than "adcolony" picks Tapjoy.
	 */
	void initVideoAd()
	{
		String adName = RawData.getInstance().getGameAd();
		if( "adcolony".equals(adName) )
		{
			videoAdAdapter = new AdColonyVideoAdAdapter("YOUR_ADCOLONY_APP_ID", "YOUR_ADCOLONY_ZONE_ID");
		}
		else
		{
			videoAdAdapter = new TapjoyVideoAdAdapter("GameVideo");
		}

		videoAdAdapter.init(this, null);
		videoAdIdle = true;
	}

	/**
	 * Any earlier session is closed first, so only one ad runs at a time. The progress indicator
	 * stays up until onVideoAdResult hides it.
	 */
	void startVideoAd()
	{
		closeVideoAd();

		AlertUtil.showProgress(this);
		videoAdIdle = false;

		videoAdAdapter.start(this, this);
	}

	void closeVideoAd()
	{
		if( videoAdIdle == false )
		{
			videoAdAdapter.close();
			videoAdIdle = true;
		}
	}

	/**
	 * Returns at once after destruction so no dialog is attached to a dead window. When the ad
	 * fails, adExists selects the text: true gives the no-video-ad string and false gives the
	 * generic server error.
	 */
	@Override
	public void onVideoAdResult(boolean bSucceeded, boolean adExists) {
		if( isActivityDestroyed )
			return;

		AlertUtil.hideProgress(this);

		if( !bSucceeded )
		{
			AlertUtil.showAlertOK(this, getString((adExists)?R.string.mycookie_alert_no_video_ad:R.string.json_err_server_error));
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * Adding the activity flag stops the clock and the board. Music and the looping fever sound
	 * are stopped here directly, because pause flags do not touch sound.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		AppInfo.getInstance().setResumeImportantActivity(false);
		addPauseFlag(PAUSE_BY_ACTIVITY);

		if( videoAdAdapter != null )
			videoAdAdapter.onPause();

		if( puzzleLayer != null )
			puzzleLayer.stopBGM();

		GameSoundPool.getInstance().stopSound("pg_sound_fever");
	}

	/**
	 * Removing the activity flag restarts the clock only when no other reason remains.
	 * resumePending is set when resumeGame ran while the activity was paused, and resumeRequested
	 * is set when command 37 arrived while paused. Each deferred call is replayed here. The fever
	 * loop restarts if fever time is still left.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		AppInfo.getInstance().setResumeImportantActivity(true);
		removePauseFlag(PAUSE_BY_ACTIVITY);

		if( videoAdAdapter != null )
			videoAdAdapter.onResume();

		if( resumePending )
			resumeGame();

		if( puzzleLayer != null )
			puzzleLayer.startBGM();

		if( resumeRequested ) {
			resumeRequested = false;
			requestGameData(false);
		}

		if( isFeverMode() )
			GameSoundPool.getInstance().playSound("pg_sound_fever", 100, 0);
	}

	//
	// Pause/Resume
	final static int PAUSE_BY_ACTIVITY = 1;
	/**
	 * Each constant is a separate bit, so several reasons can be held at once in pauseFlags. The
	 * bits cover: activity in the background, a popup or a finished round locking the board, a
	 * turn, effect or bonus animation, a dialog, and a level start still waiting for resumeGame.
	 */
	final static int PAUSE_BY_POPUP = 2;
	final static int PAUSE_BY_GAME = 4;
	final static int PAUSE_BY_DIALOG = 8;
	final static int PAUSE_BY_LOADING = 16;

	/**
	 * Starts with the activity and popup bits set, so the clock stays stopped until onResume
	 * clears the first bit and a mission start clears the second.
	 */
	int pauseFlags = PAUSE_BY_ACTIVITY | PAUSE_BY_POPUP;
	/**
	 * Set when a "play level" command arrives while the activity is paused; onResume then issues
	 * the deferred requestGameData(false).
	 */
	boolean resumeRequested;

	/**
	 * Calls pauseGame only on the change from an empty mask to a non-empty one. For example, with
	 * the mask at 0, adding PAUSE_BY_GAME (4) pauses; adding PAUSE_BY_DIALOG next gives 12 and
	 * pauses nothing a second time. Adding a bit that is already set only records it again.
	 */
	void addPauseFlag(int nFlag)
	{
		boolean bWasIdle = (pauseFlags == 0);
		pauseFlags |= nFlag;

		if( bWasIdle )
			pauseGame();
	}

	/**
	 * Does nothing on an empty mask, and calls unpauseGame only when the last bit is cleared. For
	 * example, from 12, removing 4 leaves 8 and the game stays paused; removing 8 then reaches 0
	 * and unpauses. Removing a bit that is not set leaves the mask as it was.
	 */
	void removePauseFlag(int nFlag)
	{
		if( pauseFlags == 0 )
			return;

		pauseFlags &= ~nFlag;

		if( pauseFlags == 0 )
			unpauseGame();
	}

	/**
	 * The popup bit doubles as the end-of-round lock: handleTimeUp sets it. Turn-end completion
	 * checks, obstacle progress and poison smoke are all skipped while it is set.
	 */
	boolean isBoardLocked()
	{
		return (pauseFlags & PAUSE_BY_POPUP) != 0;
	}

	/**
	 * A mask holding only the game-animation bit counts as idle. For example, 4 returns true but 5
	 * (activity plus game) returns false. The back button and the tick callback both rely on this
	 * test.
	 */
	boolean isIdle()
	{
		return (pauseFlags == 0) || (pauseFlags == PAUSE_BY_GAME);
	}

	boolean isLoading()
	{
		return (pauseFlags & PAUSE_BY_LOADING) != 0;
	}

	//
	// Game Stuff
	GarbageViewManager garbageManager;
	/**
	 * Bitmap-font views that show the score, goal score and remaining seconds; they are given
	 * their fonts from GameResManager in bindViews.
	 */
	BMFontTextView goalScoreText;
	BMFontTextView remainTimeText;
	BMFontTextView myScoreText;
	TextView levelText;
	PuzzleLayerView puzzleLayer;
	FrameLayout effectLayer;
	DelayedCommand tickCommand;
	View redAlertView;
	GameItemView masterItemView;
	GameItemView timerItemView;
	GameItemView crossItemView;
	GameItemView comboItemView;
	/**
	 * Pixel point, from fixed dp values, that flying bonus numbers travel to and where the time
	 * bonus text is centred.
	 */
	Point scoreTargetPos;
	/**
	 * Used both as the ValueAnimator duration and as the divisor for the vertical progress of a
	 * flying bonus.
	 */
	final long animDuration = 400;
	/**
	 * Number of bonus views still in flight. The game-animation pause bit is cleared only when
	 * this is zero and the turn is idle, whichever of the two happens last.
	 */
	int pendingAnimations;
	PetControl petControl;
	ImageView startImage;
	TextView goalPuzzleText;
	/**
	 * Taken from the current level. It selects the obstacle rules used in startGame, at turn end
	 * and in onTick.
	 */
	PuzzleCell.PuzzleState obstacleType;

	PuzzleLevel currentLevel;
	/**
	 * True when the profile's master grade is above zero; it only sets the master item view's
	 * selected state.
	 */
	boolean masterActive;
	int score;
	int goalScore;
	int moveCount;
	/**
	 * Includes the fail bonus and is capped by maxRemainTime when that cap is non-zero.
	 * submitMission subtracts remainTime from it to get the elapsed seconds.
	 */
	long totalTime;		// total milliseconds to play (milli seconds)
	/**
	 * Can drop below zero between ticks, and bonus flights add to it, so it can end up above
	 * totalTime.
	 */
	long remainTime;	// remain milliseconds to play (milli seconds)

	/**
	 * Last SystemClock.elapsedRealtime reading. It is reset on unpause so time spent paused is
	 * never charged.
	 */
	long lastTickTime;
	/**
	 * Holds the last value of computeStateHash. Every change to a hashed field must be followed by
	 * updateStateChecksum before the next verifyState call.
	 */
	int stateChecksum;
	Bitmap timePlusBitmap;
	/**
	 * Red pieces cleared this round, compared against the level's goal puzzle count to start
	 * fever.
	 */
	int collectedPuzzles;  // goal puzzle count(fever)
	/**
	 * Fever milliseconds left. Any value above zero means fever mode is on, and zero stops the
	 * fever side animations at their next step.
	 */
	long feverRemain;
	/**
	 * Lets fever start at most once per round; startGame resets it.
	 */
	boolean feverStarted;

	View mammaProgress;
	View mammaProgress2;
	View magicPortionButton;
	View pigButton;
	Bitmap feverSideLeft;
	Bitmap feverSideRight;
	View feverBackView;

	int iconMargin;

	float timerEffect;
	float crossEffect;
	float comboEffect;

	GameDataManager.GameItemType selectedItemType;

	boolean resumePending;
	GameConfig gameConfig;
	/**
	 * Milliseconds until the next red flash. It is zero outside the alert window, so the first
	 * flash fires on the first tick inside the window.
	 */
	long redAlertTimer;
	/**
	 * Has two meanings. For poison it counts moves until new poison is needed. For the question
	 * obstacle it holds a remaining-time threshold in milliseconds.
	 */
	long poisonCountdown;
	/**
	 * Counts down in onTick and is set to zero when ice starts. From then on, iceCountdown drives
	 * further ice by moves.
	 */
	long iceStartTime;	// milliseconds, the effect will be started after iceStartTime ms
	/**
	 * Set from the level's ice span each time an ice obstacle is added; it is decremented per turn
	 * only after iceStartTime has reached zero.
	 */
	long iceCountdown;  // number of moves, the effect will be started after countdown moves

	/**
	 * False between onPuzzleTurnStarted and onPuzzleTurnEnded. Time-up is only acted on while it
	 * is true, so a running turn always finishes.
	 */
	boolean turnIdle;  // if false, game UI is in the middle of animation
	/**
	 * Server reply from CompleteMission. It stays held through the success pet animation and is
	 * then passed to submitCompleteResult.
	 */
	JSONObject completeResult;

	/**
	 * Tick delay in milliseconds. Time is charged from the elapsedRealtime difference rather than
	 * by this constant, so late ticks do not build up error.
	 */
	final static int TICK_INTERVAL = 100;

	/**
	 * resManager.loadAll must run before any getBMFontInfo call. currentLevel and obstacleType are
	 * filled here so they are valid before the first startGame. The item buttons start in fixed
	 * states, but updateItemButtons later resets both from the pause state. The method ends by
	 * starting board setup.
	 */
	void bindViews()
	{
		SizeCheckFrameLayout rootView = (SizeCheckFrameLayout) findViewById(R.id.root_view);
		rootView.setOnViewSizeListener(this);

		garbageManager = GarbageViewManager.getInstance();

		GameResManager resManager = GameResManager.getInstance();
		resManager.loadAll();
		scoreTargetPos = new Point(DisplayUtil.PixelFromDP(318), DisplayUtil.PixelFromDP(65));
		timePlusBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pg_time_plus);
		iconMargin = DisplayUtil.PixelFromDP(7);

		gameConfig = GameConfig.getInstance();

		currentLevel = PuzzleLevelManager.getInstance().getPuzzleLevel(MyProfile.getProfile().getNextGameLevel());
		obstacleType = currentLevel.getObstacle();
		feverSideLeft = BitmapFactory.decodeResource(getResources(), R.drawable.img_fever_side_l);
		feverSideRight = BitmapFactory.decodeResource(getResources(), R.drawable.img_fever_side_r);

		effectLayer = (FrameLayout) findViewById(R.id.layer_effects);
		feverBackView = findViewById(R.id.layer_ferver_back);

		levelText = (TextView) findViewById(R.id.tv_game_level);

		myScoreText = (BMFontTextView) findViewById(R.id.tv_my_score);
		myScoreText.setFontInfo(resManager.getBMFontInfo(GameResManager.BMFONT_NORMAL_SCORE));
		goalScoreText = (BMFontTextView) findViewById(R.id.tv_goal_score);
		goalScoreText.setFontInfo(resManager.getBMFontInfo(GameResManager.BMFONT_SMALL_SCORE));
		remainTimeText = (BMFontTextView) findViewById(R.id.tv_remain_spirit);
		remainTimeText.setFontInfo(resManager.getBMFontInfo(GameResManager.BMFONT_NORMAL_SCORE));

		puzzleLayer = (PuzzleLayerView) findViewById(R.id.view_puzzle_board);
		mammaProgress = findViewById(R.id.view_mamma_progress);
		mammaProgress2 = findViewById(R.id.view_mamma_progress_2);
		goalPuzzleText = (TextView) findViewById(R.id.tv_goal_puzzle_count);
		
		startImage = (ImageView) findViewById(R.id.tv_start_game);
		startImage.setVisibility(View.INVISIBLE);

		redAlertView = findViewById(R.id.iv_red_alert);
		redAlertView.setVisibility(View.INVISIBLE);

		BMFontInfo itemCountFontInfo = resManager.getBMFontInfo(GameResManager.BMFONT_NORMAL_SCORE);
		masterItemView = (GameItemView) findViewById(R.id.giv_master);
		masterItemView.init(this, GameDataManager.GameItemType.Master, itemCountFontInfo);
		timerItemView = (GameItemView) findViewById(R.id.giv_timer);
		timerItemView.init(this, GameDataManager.GameItemType.Timer, itemCountFontInfo);
		crossItemView = (GameItemView) findViewById(R.id.giv_cross);
		crossItemView.init(this, GameDataManager.GameItemType.Cross, itemCountFontInfo);
		comboItemView = (GameItemView) findViewById(R.id.giv_combo);
		comboItemView.init(this, GameDataManager.GameItemType.Combo, itemCountFontInfo);

		petControl = (PetControl) findViewById(R.id.game_pet_control);
		petControl.setCanMove(false);
		petControl.setTouchable(false);
		petControl.setDraggable(false);
		petControl.setViewScale(0.7f);
		petControl.setNeedCache(true);
		// The preview pet is fixed in place at 70% scale and ignores touch and drag. Its position
		// is given in pixels from dp values.
		petControl.moveObjPosition(new Point(DisplayUtil.PixelFromDP(100), DisplayUtil.PixelFromDP(100)), true);

		magicPortionButton = findViewById(R.id.btn_magic_portion);
		magicPortionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showItemPopup(GameDataManager.GameItemType.MagicPortion);
			}
		});
		magicPortionButton.setEnabled(false);
		pigButton = findViewById(R.id.btn_pig);
		pigButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showItemPopup(GameDataManager.GameItemType.Pig);
			}
		});
		pigButton.setEnabled(true);

		loadBoard();
	}

	/**
	 * The game panel caps its vertical scale at the horizontal one, while the horizontal factor is
	 * never reduced. For example, with 360dp at 720px and 640dp at 1280px, a 720x1500 view gives
	 * scaleX 1 and scaleY about 1.17, capped to 1.
	 */
	void scaleGamePanels(float viewWidth, float viewHeight)
	{
		int defWidth = DisplayUtil.PixelFromDP(360);
		int defHeight = DisplayUtil.PixelFromDP(640);
		float scaleX = viewWidth / defWidth;
		float scaleY = viewHeight / defHeight;
		if( scaleY > scaleX )
			scaleY = scaleX;

		View gamePanel = findViewById(R.id.layer_game_panel);
		gamePanel.setScaleX(scaleX);
		gamePanel.setScaleY(scaleY);

		// The background then gets independent factors (1 and about 1.17 in that example), so it
		// stretches to fill the whole view.
		scaleX = viewWidth / DisplayUtil.PixelFromDP(360);
    	scaleY = viewHeight / DisplayUtil.PixelFromDP(640);

		View bgPanel = findViewById(R.id.layer_bg);
		bgPanel.setScaleX(scaleX);
		bgPanel.setScaleY(scaleY);
	}

	/**
	 * The board needs its measured size. While the width or height is still zero, a 1 ms
	 * DelayedCommand calls this method again, repeating until layout has run.
	 */
	void loadBoard()
	{
		int w = puzzleLayer.getWidth();
		int h = puzzleLayer.getHeight();

		if( w == 0 || h == 0 )
		{
			DelayedCommand cmd = new DelayedCommand(1);
			cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
				@Override
				public void onCommandCompleted(Command cmd) {
					loadBoard();
				}
			});
			cmd.execute();

			return;
		}

		// Exactly five image names are read, so the list from GameDataManager must hold at least
		// five entries.
		String names[] = GameDataManager.getInstance().getPuzzleImageList();
		android.content.res.Resources res = getResources();
		Bitmap puzzleImages[] = new Bitmap[5];
		puzzleImages[0] = ImageUtil.loadBitmapFromResource(this, names[0]);
		puzzleImages[1] = ImageUtil.loadBitmapFromResource(this, names[1]);
		puzzleImages[2] = ImageUtil.loadBitmapFromResource(this, names[2]);
		puzzleImages[3] = ImageUtil.loadBitmapFromResource(this, names[3]);
		puzzleImages[4] = ImageUtil.loadBitmapFromResource(this, names[4]);

		Bitmap selectedBitmap = BitmapFactory.decodeResource(res, R.drawable.img_cell_selected);

		Rect rtMargin = new Rect(DisplayUtil.PixelFromDP(47.5f), DisplayUtil.PixelFromDP(166), DisplayUtil.PixelFromDP(47.5f), DisplayUtil.PixelFromDP(77));
		Rect rtShadow = new Rect(DisplayUtil.PixelFromDP(2), DisplayUtil.PixelFromDP(1), DisplayUtil.PixelFromDP(2), DisplayUtil.PixelFromDP(3));
		// The board is given its pixel size, the grid values 5 and 7, the five piece bitmaps, the
		// selection bitmap, and margin and shadow insets converted from dp.
		puzzleLayer.initControls(w, h, 5, 7, puzzleImages, selectedBitmap, rtMargin, rtShadow);
		puzzleLayer.setListener(this);

		// The popup bit is already set from the start and stays set. startGame with bFromMission
		// true only prepares a hidden board; it never begins play or clears the lock.
		addPauseFlag(PAUSE_BY_POPUP);
		startGame(MyProfile.getProfile().getNextGameLevel(), true, false);

		// Tag 1 marks this as the first load, so a successful reply opens the main popup.
		requestGameData(true);
	}

	/**
	 * Tag 1 means first load and 0 means a refresh. The cached update and rank dates are sent as
	 * text. The progress indicator is hidden in the callback, which does nothing once the activity
	 * is destroyed.
	 */
	void requestGameData(boolean bCreate)
	{
		AlertUtil.showProgress(this);

		JSONCommand cmd = new JSONCommand(this, Constants.getAPIUrl("GetGameData"));
		cmd.setTag((bCreate)?1:0);
		cmd.addPostBodyVariable("updateDate", "" + GameDataManager.getInstance().getUpdateDate());
		cmd.addPostBodyVariable("lastRankDate", "" + GameDataManager.getInstance().getLastRankDate());

		cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
			@Override
			public void onCommandCompleted(Command cmd) {
				if( isActivityDestroyed )
					return;

				AlertUtil.hideProgress(PuzzleGameActivity.this);

				onGameDataResult((JSONCommand)cmd);
			}
		});

		cmd.execute();
	}

	/**
	 * On error, a refresh (tag 0) fails silently, while a first load offers retry, which resends
	 * with tag 1, or cancel, which finishes the activity. On success the data is stored, and only
	 * a first load goes on to the main popup.
	 */
	void onGameDataResult(JSONCommand cmd)
	{
		if( cmd.getErrorCode() != 0 )
		{
			final int command = cmd.getTag();
			if( command == 0 )
				return;
			AlertUtil.showAlertConfirm(this, true, cmd.getErrorMsg(), R.string.common_button_retry, R.string.common_button_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					requestGameData(true);
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			return;
		}

		GameDataManager.getInstance().updateData(cmd.getBody());

		if( cmd.getTag() == 1 )
		{
			showMainPopup();
		}
	}

	/**
	 * The board layer is hidden while the main popup is up. Popups report back through
	 * onUICommand.
	 */
	void showMainPopup()
	{
		findViewById(R.id.layer_game_board).setVisibility(View.INVISIBLE);

		GameMainPopupView popup = new GameMainPopupView(this, popupController, this);
		popup.show();
	}

	/**
	 * Records the round as failed through applyCompleteResult(null, false) before the failure
	 * popup appears.
	 */
	void showFailPopup()
	{
		GameDataManager.getInstance().applyCompleteResult(null, false);
		findViewById(R.id.layer_game_board).setVisibility(View.INVISIBLE);
		GameSoundPool.getInstance().playSound("pg_level_failed", 0, 0);

		GameFailedPopupView popup = new GameFailedPopupView(this, popupController, currentLevel.getLevel(), this);
		popup.show();
	}

	void showSuccessPopup(JSONObject result)
	{
		findViewById(R.id.layer_game_board).setVisibility(View.INVISIBLE);

		GameSuccessPopupView popup = new GameSuccessPopupView(this, popupController, currentLevel.getLevel(), result, this);
		popup.show();
	}

	/**
	 * With bFromMission false this is a real mission start: the loading bit is added before the
	 * popup bit is removed, so the mask never passes through zero and never briefly unpauses. The
	 * method resets effects, per-round counters and item effects, and sets up the board and pet.
	 * Play then starts either directly or after the tutorial.
	 */
	void startGame(int nLevel, boolean bFromMission, boolean bShowLayer)
	{
		GameDataManager.getInstance().resetDayChanged();
		if( bFromMission == false )
		{
			addPauseFlag(PAUSE_BY_LOADING);
			removePauseFlag(PAUSE_BY_POPUP);
		}
		
		// A null tag stops every particle view from generating; removeAllViews then clears the
		// effect layer entirely.
		stopTaggedEffects(null);
		effectLayer.removeAllViews();
		redAlertView.setVisibility(View.INVISIBLE);
		findViewById(R.id.layer_success_pet_container).setVisibility(View.GONE);

		currentLevel = PuzzleLevelManager.getInstance().getPuzzleLevel(nLevel);
		obstacleType = currentLevel.getObstacle();
		pendingAnimations = 0;
		turnIdle = true;

		feverStarted = false;
		score = 0;
		moveCount = 0;
		collectedPuzzles = 0;
		feverRemain = 0;
		goalScore = currentLevel.getGoalScore();
		masterActive = (MyProfile.getProfile().getMasterGrade() > 0);
		timerEffect = GameDataManager.getInstance().getMyItemEffect(GameDataManager.GameItemType.Timer);
		crossEffect = GameDataManager.getInstance().getMyItemEffect(GameDataManager.GameItemType.Cross);
		comboEffect = GameDataManager.getInstance().getMyItemEffect(GameDataManager.GameItemType.Combo);
		totalTime = currentLevel.getTime();

		// For example, 3 consecutive failures add 3000 ms to the level time, unless the config cap
		// is lower.
		long failBonusMilli = getFailBonusTime();
		if( failBonusMilli > 0 )
		{
			totalTime += failBonusMilli;
			if( Logger.canLog )
				Logger.writeLog(Logger.TAG_GAME, "Fail Bonus Time : " + failBonusMilli + "ms");
		}

		// A maxRemainTime of zero means no cap.
		if( gameConfig.maxRemainTime != 0 && totalTime > gameConfig.maxRemainTime )
			totalTime = gameConfig.maxRemainTime;

		remainTime = totalTime;
		// The hashed fields are all set above this point, so the checksum refresh below covers
		// their final values.
		lastTickTime = SystemClock.elapsedRealtime();

		updateStateChecksum();

		levelText.setText("" + currentLevel.getLevel());
		updateScoreText();
		updateRemainTimeText();

		masterItemView.setSelected(masterActive);
		timerItemView.setSelected((timerEffect > 0));
		crossItemView.setSelected((crossEffect > 0));
		comboItemView.setSelected((comboEffect > 0));

		// The board is seeded with the current time cut to an int and is paused straight away,
		// because the clock is not running yet.
		puzzleLayer.startGame((int) System.currentTimeMillis());
		puzzleLayer.pauseGame();
		((ImageView)findViewById(R.id.iv_goal_puzzle)).setImageBitmap(puzzleLayer.getPuzzleBitmaps()[0]);

		petControl.setResetEvent("puzzle_ready");
		petControl.setResInfo("pet", GameDataManager.getInstance().getTodayPetId());

		goalPuzzleText.setText(collectedPuzzles + "/" + currentLevel.getGoalPuzzle());

		// Poison and question obstacles are placed at once. Ice is placed later, in onTick, once
		// iceStartTime runs out.
		switch(obstacleType)
		{
		case Poison1:
			puzzleLayer.addBoardDecoView(R.drawable.img_board_poison);
			puzzleLayer.makeObstaclePuzzle(PuzzleCell.PuzzleState.Poison1, false);
			break;
		case Question:
			puzzleLayer.addBoardDecoView(R.drawable.img_board_question);
			puzzleLayer.makeObstaclePuzzle(PuzzleCell.PuzzleState.Question, false);
			break;
		case Ice:
			break;
		default:
			break;
		}

		updateCollectedPuzzleCount();
		findViewById(R.id.layer_game_board).setVisibility((bShowLayer)?View.VISIBLE : View.INVISIBLE);

		// Only for a real mission start: event 86 is sent and the game exclamation is reset. Play
		// then begins either after the tutorial popup closes or immediately, and the level is
		// recorded as last played.
		if( bFromMission == false )
		{
			EventDispatcher.getInstance().dispatchEvent(86, 0);
			ExclamationMngr.getInstance().resetExclamation(ExclamationData.ExclamationType.Game);

			// The tutorial popup reports its close as command 7, and that close is what starts
			// play.
			if (GameTutorialPopupView.needShowPopup(nLevel) == true)
			{
				GameTutorialPopupView popupView = new GameTutorialPopupView(this, popupController, currentLevel.getLevel(), new UICommandIntf() {
					@Override
					public void onUICommand(int command, Object data, int intData1, int intData2) {
						if( command == 7 )	// popup closed
							beginPlay();
					}
				});
				popupView.show();
			}
			else
				beginPlay();

			GameDataManager.getInstance().setLastPlayedLevel(currentLevel.getLevel(), true);
		}
	}

	/**
	 * The start image slides in. After 2000 ms, resumeGame runs, which still holds back if the
	 * activity is paused at that moment. The start sound is delayed by 500 ms.
	 */
	void beginPlay()
	{
		startImage.setVisibility(View.VISIBLE);

		ControlUtil.moveAndHideView(true, startImage, -5, 0, 400, 200);

		DelayedCommand cmd = new DelayedCommand(2000);
		cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
			@Override
			public void onCommandCompleted(Command cmd) {
				resumeGame();
			}
		});

		cmd.execute();

		GameSoundPool.getInstance().playSound("pg_level_start", 0, 500);
	}

	/**
	 * If the activity is paused, the call is deferred to onResume through resumePending. Otherwise
	 * it verifies the checksum, resets the time, works out when ice starts, starts the timer
	 * item's bonus flight and clears the loading bit.
	 */
	void resumeGame()
	{
		if( isActivityPaused )
		{
			resumePending = true;
			return;
		}
		resumePending = false;

		if( verifyState() == false )
			return;

		remainTime = totalTime;

		// Ice is used only if the level is long enough. For example, a 60000 ms level with
		// iceStartTimePos 0.5 and iceMinTime 10000 gives overTime 40000, which is at most 60000,
		// so ice is used. With totalTime 60000 and timerEffect 5, iceTime is 65000 and ice starts
		// after 32500 ms of play.
		long overTime = (long) (currentLevel.getTime() * gameConfig.iceStartTimePos) + gameConfig.iceMinTime;
		boolean shouldAddIce = (overTime <= currentLevel.getTime());

		long bonusTime = (long)(timerEffect * 1000);
		long iceTime = totalTime + bonusTime;
		if( shouldAddIce )
		{
			iceStartTime = (long)(iceTime * gameConfig.iceStartTimePos);
		}
		else
		{
			// A year in milliseconds (31,536,000,000), so in practice ice never starts.
			iceStartTime = 365L * 24 * 60 * 60 * 1000;
		}

		updateStateChecksum();

		ControlUtil.moveAndHideView(false, startImage, 5, 0, 0, 200);

		// The game-animation bit holds the clock until the "+N" bonus lands. Loading is cleared
		// just below, so the mask reaches zero only when the flight ends. For example, timerEffect
		// 5.0 flies "+5" and adds 5000 ms on landing.
		if( timerEffect > 0 )
		{
			addPauseFlag(PAUSE_BY_GAME);

			// add time bonus
			int ptX = DisplayUtil.PixelFromDP(99);
			int ptY = DisplayUtil.PixelFromDP(577);
			showBonusText((int)timerEffect, ptX, ptY);

			timerItemView.setApplied("");
		}

		removePauseFlag(PAUSE_BY_LOADING);
	}

	/**
	 * The successive fail count times one second, capped by maxFailBonusTime. For example, 4 fails
	 * with a cap of 3000 gives 3000.
	 */
	long getFailBonusTime()
	{
		long ret = GameDataManager.getInstance().getSuccesiveFailCount() * 1000L;
		if( ret > gameConfig.maxFailBonusTime )
			return gameConfig.maxFailBonusTime;
		return ret;
	}

	/**
	 * The move count is hashed, so the checksum is refreshed right after the increment. The
	 * game-animation bit stops the clock for the whole turn.
	 */
	@Override
	public void onPuzzleTurnStarted() {
		turnIdle = false;
		moveCount++;
		updateStateChecksum();

		addPauseFlag(PAUSE_BY_GAME);
	}

	/**
	 * A random cat or dog voice plays when more than one piece type cleared. Completion and
	 * obstacle progress are checked only while the board is unlocked. The game-animation bit is
	 * cleared here only if no bonus is still flying; otherwise the last flight clears it.
	 */
	@Override
	public void onPuzzleTurnEnded(int nPuzzleTypeCount) {
		if( nPuzzleTypeCount > 1 )
			GameSoundPool.getInstance().playSound((Constants.getRandomInt(2) == 0)?"pg_game_cat":"pg_game_dog", 0, 0);

		turnIdle = true;
		if( isBoardLocked() == false && checkMissionComplete() == false )
		{
			switch(obstacleType)
			{
			case Poison1:
				// Poison advances once per move. When the countdown reaches exactly zero the board
				// is told new poison is needed, and rotting advances on every turn.
				poisonCountdown--;
				if( poisonCountdown == 0 )
					puzzleLayer.setNeedPoison(true);
				puzzleLayer.makeRotten();
				break;
			case Question:
				break;
			case Ice:
				break;
			default:
				break;
			}

			// Zero means the timed ice phase has begun. After that, iceCountdown spaces out
			// further ice pieces by number of moves.
			if( iceStartTime == 0 )
			{
				--iceCountdown;
				if( iceCountdown == 0 )
					puzzleLayer.makeObstaclePuzzle(PuzzleCell.PuzzleState.Ice, true);
			}
		}

		if( pendingAnimations == 0 )
			removePauseFlag(PAUSE_BY_GAME);
	}

	@Override
	public boolean isFeverMode() {
		return feverRemain > 0;
	}

	/**
	 * Both item bonuses are based on the original combo. For example, combo 3 with comboEffect 1.5
	 * and two piece types gives 3 + (int)(3 * 0.5) = 4; crossEffect 2.0 with two matches then adds
	 * (int)(3 * 1.0) = 3, for 7. An effect of 0 adds nothing.
	 */
	@Override
	public int onPuzzleCalcScore(int nPuzzleTypeCount, ArrayList<PuzzleMatch> alMatch, int nCombo, int nPattern) {
		int nBase = nCombo;

		if( comboEffect > 0 && nPuzzleTypeCount > 1 )
			nCombo += (int)(nBase * (comboEffect - 1));

		if( crossEffect > 0 && alMatch.size() > 1 )
			nCombo += (int)(nBase * (crossEffect - 1));

		return nCombo;
	}

	/**
	 * The bonus is in whole seconds and is stored in milliseconds. For example, 3 becomes 3000 ms,
	 * added to remainTime when the flight lands.
	 */
	void showBonusText(int nBonus, int nPtX, int nPtY)
	{
		FloatingScore scoreForAnim = new FloatingScore(nBonus * 1000, nPtX, nPtY);

		BMFontTextView scoreView = new BMFontTextView(this);
		scoreView.setFontInfo(GameResManager.getInstance().getBMFontInfo(GameResManager.BMFONT_ADD_TIME));
		scoreView.setText("+" + nBonus);
		scoreView.setTag(scoreForAnim);

		effectLayer.addView(scoreView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

		flyBonusView(scoreView);
	}

	/**
	 * Returns without effect if the checksum check fails. Otherwise it adds the score, awards
	 * cross bonus time, counts red pieces toward fever, and plays sound, pet and analytics
	 * reactions for the match.
	 */
	@Override
	public void onPuzzleFindMatches(int nCombo, ArrayList<PuzzleMatch> alMatch, int nScore, int nRedCount, PuzzleCell.PuzzleColor color, boolean bGetPoisoned, int nPtX, int nPtY) {
		if( verifyState() == false )
		{
			return;
		}

		score += nScore;
		updateStateChecksum();
		updateScoreText();

		int matchCount = alMatch.size();
		// More than one simultaneous match earns that many seconds of bonus time. For example, 3
		// matches fly "+3".
		boolean showCrossBonus = (matchCount > 1);
		if( showCrossBonus )
			showBonusText(matchCount, nPtX, nPtY);

		if( color == PuzzleCell.PuzzleColor.Red )
		{
			collectedPuzzles += nRedCount;
			updateStateChecksum();
			updateCollectedPuzzleCount();

			// Fever is started once per round, on the first time the red count reaches the goal.
			if( feverStarted == false )
			{
				if( collectedPuzzles >= currentLevel.getGoalPuzzle() )
					startFever();
			}

		}

		if( showCrossBonus )
		{
			if( crossEffect > 0 )
				crossItemView.setApplied(String.format("x%.1f", crossEffect));

			// The sound index follows the match count, capped at 9. For example, 11 matches play
			// pg_cross_9; the lowest possible value here is 2.
			int crossSound = matchCount;
			if( crossSound > 9 )
				crossSound = 9;
			GameSoundPool.getInstance().playSound("pg_cross_" + crossSound, 0, 0);
		}

		if( nCombo > 1 )
		{
			// Shows the combo times the effect to one decimal. For example, combo 3 with effect
			// 1.5 shows "x4.5".
			if( comboEffect > 0 )
				comboItemView.setApplied(String.format("x%.1f", nCombo * comboEffect));
		}


		// A negative score with a single combo plays the minus sound; any other case plays the
		// combo sound capped at 6.
		if( nScore < 0 && nCombo == 1 )
			GameSoundPool.getInstance().playSound("pg_combo_minus", 0, 0);
		else
		{
			int comboSound = nCombo;
			if( comboSound > 6 )
				comboSound = 6;
			GameSoundPool.getInstance().playSound("pg_combo_" + comboSound, 0, 0);
		}

		// The pet reaction depends on the points from this match: up to 400 is low, up to 1200 is
		// medium, and anything higher is high.
		if( nScore <= 400 )
			petControl.playNewScenarioByEvent("puzzle_l_score", true);
		else if( nScore <= 1200 )
			petControl.playNewScenarioByEvent("puzzle_m_score", true);
		else
			petControl.playNewScenarioByEvent("puzzle_h_score", true);

		GameSoundPool.getInstance().playSound("pg_drop", 0, 600);

		if( nCombo >= 7 )
			AppInfo.getInstance().trackScreenView("GameCombo" + nCombo);

		if( matchCount >= 8 )
			AppInfo.getInstance().trackScreenView("GameCross" + matchCount);
	}

	/**
	 * Each flight raises pendingAnimations and lowers it on landing. The view is centred on the
	 * tag's start point using its measured size, then moved toward scoreTargetPos over
	 * animDuration.
	 */
	void flyBonusView(final View bonusView)
	{
		pendingAnimations++;

		Point szBonus = DisplayUtil.getViewSize(bonusView);

		final FloatingScore sc = (FloatingScore) bonusView.getTag();

		bonusView.setPivotX(szBonus.x / 2);
		bonusView.setPivotY(szBonus.y / 2);
		bonusView.setX(sc.posX - szBonus.x / 2);
		bonusView.setY(sc.posY - szBonus.y / 2);

		ValueAnimator anim = new ValueAnimator();
		anim.addUpdateListener(new ControlUtil.SimpleValueAnimationUpdateListener(bonusView) {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				final View bonusView = (View)data;
				int w = bonusView.getWidth();
				int h = bonusView.getHeight();

				int targetX = scoreTargetPos.x;
				int targetY = scoreTargetPos.y;

				FloatingScore sc = (FloatingScore) bonusView.getTag();
				float rate = (Float) animation.getAnimatedValue();
				// Horizontal progress follows the accelerated animated value, while vertical
				// progress is the linear play-time fraction, so the path curves. Scale goes from 2
				// down to 1.
				float rateY = (float)animation.getCurrentPlayTime() / animDuration;
				float curX = sc.posX + (targetX - sc.posX)*rate;
				float curY = sc.posY + (rateY)*(targetY - sc.posY);
				bonusView.setX(curX - w / 2);
				bonusView.setY(curY - h / 2);
				float curScale = 2 - rate;
				bonusView.setScaleX(curScale);
				bonusView.setScaleY(curScale);
			}
		});
		// On landing, the bonus milliseconds are added and the checksum is refreshed. The
		// game-animation bit is cleared only if the turn has already ended, and a "+N" time text
		// is shown at the target.
		anim.addListener(new ControlUtil.SimpleValueAnimationListener(bonusView) {
			@Override
			public void onAnimationEnd(Animator animation) {
				final View bonusView = (View)data;

				pendingAnimations--;
				remainTime += ((FloatingScore)bonusView.getTag()).scoreBonus;
				updateStateChecksum();
				garbageManager.addGarbageView(bonusView);
				updateRemainTimeText();

				if( turnIdle )
					removePauseFlag(PAUSE_BY_GAME);

				showTimeBonus(((FloatingScore)bonusView.getTag()).scoreBonus);
			}
		});
		anim.setTarget(bonusView);
		anim.setInterpolator(new AccelerateInterpolator());
		anim.setDuration(animDuration);
		anim.setFloatValues(0f, 1f);
		anim.start();

		GameSoundPool.getInstance().playSound("pg_plus_time", 0, 0);
	}

	/**
	 * The text is measured before it is added, so its margins can centre it on the score target.
	 * It then rises by its own height while fading out over 2 s, and the alpha animation's end
	 * hands it to the garbage manager.
	 */
	void showTimeBonus(long timeMilli)
	{
		// Time Bonus View Control

		BMFontTextView scoreView = new BMFontTextView(this);
		scoreView.setFontInfo(GameResManager.getInstance().getBMFontInfo(GameResManager.BMFONT_ADD_TIME));
		// Milliseconds are cut to whole seconds. For example, 3000 shows "+3".
		scoreView.setText("+" + (int)(timeMilli/1000));

		Point szBonus = DisplayUtil.getViewSize(scoreView);
		int left = scoreTargetPos.x - szBonus.x / 2;
		int top = scoreTargetPos.y - szBonus.y / 2;

		FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		layoutParam.setMargins(left, top, 0, 0);

		effectLayer.addView(scoreView, layoutParam);

		AnimationSet as = new AnimationSet(true);
		as.setDuration(2000);

		TranslateAnimation animTrans = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
		as.addAnimation(animTrans);

		AlphaAnimation animAlpha = new AlphaAnimation(1.0f, 0.0f);
		animAlpha.setAnimationListener(new ControlUtil.SimpleAnimListener(scoreView) {
			@Override
			public void onAnimationEnd(Animation animation) {
				View vItem = (View)data;
				garbageManager.addGarbageView(vItem);
			}
		});

		as.addAnimation(animAlpha);

		scoreView.startAnimation(as);
	}

	/**
	 * Each new obstacle resets its countdown from the level's span. Poison smoke is shown only
	 * while the board is unlocked.
	 */
	@Override
	public void onPuzzleObstacleAdded(PuzzleCell.PuzzleState nObstacleType, PuzzleCell cell) {
		switch(nObstacleType)
		{
		case Poison1:
			poisonCountdown = gameConfig.getObstacleSpan(nObstacleType, currentLevel.getLevel());
			if( isBoardLocked() == false )
				showPoisonSmoke(cell);
			break;
		case Question:
			// Stores a remaining-time threshold instead of a move count. For example, with 50000
			// ms left and a span of 8000, the threshold is 42000, and onTick asks for a question
			// piece once less than 42 s remain.
			poisonCountdown = remainTime - gameConfig.getObstacleSpan(nObstacleType, currentLevel.getLevel());
			break;
		case Ice:
			iceCountdown = gameConfig.getObstacleSpan(PuzzleCell.PuzzleState.Ice, currentLevel.getLevel());
			break;
		default:
			break;
		}

	}

	//
	// Effect animation stuff
	@Override
	public void onPuzzleEffectStarted() {
		// this effect will run asynchronized
		// so, pause game until effect will be completed
		addPauseFlag(PAUSE_BY_GAME);
	}

	/**
	 * The bit removed here was added by onPuzzleEffectStarted. Magic portion particles are stopped
	 * because the effect they go with has ended.
	 */
	@Override
	public void onPuzzleEffectEnded() {
		removePauseFlag(PAUSE_BY_GAME);

		// stop portion particle (if still exists)
		stopTaggedEffects("portion");
	}

	/**
	 * The smoke starts at the cell centre. Its y is passed as the layer height minus the cell's y.
	 */
	void showPoisonSmoke(PuzzleCell nextCell)
	{
		Point pt = new Point();
		puzzleLayer.getPuzzleCellCenterPos(nextCell, pt);

		ParticleView particleView = new ParticleView(this);
		particleView.load(this, GameResManager.getInstance().getParticleInfo(GameResManager.PARTICLE_SMOG));
		effectLayer.addView(particleView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		particleView.start(pt.x, effectLayer.getHeight()-pt.y);
		particleView.setTag("smog");

		GameSoundPool.getInstance().playSound("pg_new_poison", 0, 0);
	}

	//
	//
	void updateScoreText()
	{
		// Only the score and goal are drawn here; the time text is drawn by updateRemainTimeText.
		myScoreText.setText(String.format("%d", score));
		goalScoreText.setText("/" + goalScore);
	}

	/**
	 * Rounds up to whole seconds. For example, 1001 ms shows 2, 1000 ms shows 1 and 0 ms shows 0.
	 * The check for negative values is needed because, for example, -2000 would give -1 through
	 * the formula.
	 */
	void updateRemainTimeText()
	{
		if( remainTime < 0 )
			remainTimeText.setText("0");
		else
			remainTimeText.setText("" + ((remainTime + 999) / 1000));
	}

	/**
	 * Any pending tick is cancelled first, so at most one tick command is outstanding.
	 */
	void scheduleTick()
	{
		cancelTick();

		tickCommand = new DelayedCommand(TICK_INTERVAL);

		tickCommand.setOnCommandResult(this);
		tickCommand.execute();
	}

	void cancelTick()
	{
		if( tickCommand == null )
			return;

		tickCommand.cancel();
		tickCommand = null;
	}

	/**
	 * Fired by the tick command. The time text is redrawn every time, but onTick runs and the next
	 * tick is scheduled only while isIdle holds; otherwise the chain stops until unpauseGame
	 * schedules it again.
	 */
	@Override
	public void onCommandCompleted(Command cmd) {
		// tick
		updateRemainTimeText();

		if( isIdle() )
		{
			onTick();
			scheduleTick();
		}

	}

	/**
	 * Called only when the mask gains its first bit. It stops the tick, pauses the board and
	 * disables the item buttons.
	 */
	void pauseGame()
	{
		cancelTick();
		puzzleLayer.pauseGame();
		updateItemButtons();
	}

	/**
	 * Called only when the mask empties. lastTickTime is reset so time spent paused is not
	 * charged. A failed checksum check finishes the activity without restarting anything.
	 */
	void unpauseGame()
	{
		if( verifyState() == false )
			return;

		lastTickTime = SystemClock.elapsedRealtime();
		updateStateChecksum();

		scheduleTick();
		puzzleLayer.resumeGame();
		updateItemButtons();
	}

	/**
	 * Charges the real elapsed time to the clock, the fever timer and the ice delay. It then
	 * handles red alerts, the question threshold and time-up. The checksum is refreshed after each
	 * hashed change.
	 */
	void onTick()
	{
		long oldTicks = lastTickTime;
		long curTicks = SystemClock.elapsedRealtime();
		long diffTicks = curTicks - oldTicks;
		remainTime -= diffTicks;
		lastTickTime = curTicks;

		updateStateChecksum();

		// 피버 상태 체크
		if( feverRemain > 0 )
		{
			// When fever time runs out, endFever sets it back to zero; otherwise the gauge
			// shrinks. For example, 3000 ms left of a feverTime of 10000 shows 30%.
			feverRemain -= diffTicks;
			updateStateChecksum();

			if( feverRemain <= 0 )
				endFever();
			else
				updateFeverGauge();
		}

		// The ice delay counts real play time. When it passes zero it is clamped to 0, which
		// switches turn-end handling to the move-based ice countdown.
		if( iceStartTime > 0 )
		{
			iceStartTime -= diffTicks;
			if( iceStartTime <= 0 )
			{
				iceStartTime = 0;
				addIceEffects();
				puzzleLayer.makeObstaclePuzzle(PuzzleCell.PuzzleState.Ice, true);
			}
		}

		// Inside the alert window the flash repeats every redAlertGap ms; leaving the window
		// resets the timer, so the next entry flashes immediately.
		if( remainTime < gameConfig.firstRedAlertTime )
		{
			// red alert
			redAlertTimer -= diffTicks;
			if( redAlertTimer <= 0 )
			{
				redAlertTimer = gameConfig.redAlertGap;
				showRedAlert();
			}
		}
		else
		{
			redAlertTimer = 0;
		}

		// For the question obstacle, poisonCountdown holds the time threshold set in
		// onPuzzleObstacleAdded.
		if( obstacleType == PuzzleCell.PuzzleState.Question )
		{
			if( remainTime < poisonCountdown )
				puzzleLayer.setNeedQuestion(true);
		}


		// Time-up is only acted on between turns. handleTimeUp returning false means a check
		// failed and the activity is already finishing.
		if( turnIdle )
		{
			if( remainTime <= 0 )
			{
				if( handleTimeUp() )
					showFailPopup();
				return;
			}
		}

	}

	void addIceEffects()
	{
		puzzleLayer.addBoardDecoView(R.drawable.img_board_ice);

		ParticleView particleView = new ParticleView(this);
		particleView.load(this, GameResManager.getInstance().getParticleInfo(GameResManager.PARTICLE_SLOW_SNOW));
		effectLayer.addView(particleView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		particleView.start(DisplayUtil.getDisplayWidth(false) * 2/3, DisplayUtil.getDisplayHeight(false));
		particleView.setTag("snow");

		particleView = new ParticleView(this);
		particleView.load(this, GameResManager.getInstance().getParticleInfo(GameResManager.PARTICLE_FAST_SNOW));
		effectLayer.addView(particleView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		particleView.start(DisplayUtil.getDisplayWidth(false), DisplayUtil.getDisplayHeight(false));
		particleView.setTag("snow");

		GameSoundPool.getInstance().playSound("pg_snow", 0, 0);
	}

	//
	//
	int computeStateHash()
	{
		// XOR of every tracked field. Long values are cut to int, and item effects are scaled by
		// 10 and truncated, so 1.5 counts as 15. A new tracked field must be added here and
		// refreshed wherever it changes.
		int v = 0;
		v = v ^ goalScore;
		v = v ^ score;
		v = v ^ (int)totalTime;
		v = v ^ (int)remainTime;
		v = v ^ moveCount;
		v = v ^ (int)lastTickTime;
		v = v ^ ((masterActive == true)?1:0);
		v = v ^ (int)(timerEffect * 10);
		v = v ^ (int)(crossEffect * 10);
		v = v ^ (int)(comboEffect * 10);
		v = v ^ collectedPuzzles;
		v = v ^ (int)feverRemain;

		return v;
	}

	/**
	 * Must be called after every change to a hashed field; a missed call makes the next
	 * verifyState end the activity.
	 */
	void updateStateChecksum()
	{
		stateChecksum = computeStateHash();
	}

	/**
	 * Finishes the activity and returns false when any hashed field changed without
	 * updateStateChecksum being called.
	 */
	boolean verifyState()
	{
		if( stateChecksum != computeStateHash() )
		{
			finish();
			return false;
		}

		return true;
	}

	/**
	 * Finishes the activity when GameConfig's CRC check fails.
	 */
	boolean verifyCrc()
	{
		if( GameConfig.getInstance().checkCRC() == false )
		{
			finish();
			return false;
		}

		return true;
	}

	/**
	 * Both checks already call finish on failure, so finish can be reached more than once here.
	 */
	boolean verifyAll()
	{
		if( verifyState() == false || verifyCrc() == false )
		{
			finish();
			return false;
		}
		return true;
	}

	/**
	 * Returns false while the score is below the goal. Otherwise it ends the round; if
	 * handleTimeUp fails verification, it returns true without submitting.
	 */
	boolean checkMissionComplete()
	{
		if( score < goalScore )
			return false;

		if( handleTimeUp() == false )
			return true;

		submitMission();
		return true;
	}

	/**
	 * Returns false only when verification fails. If the board is already locked, it returns true
	 * and does nothing more. Otherwise it stops snow, ends fever and sets the popup bit, which
	 * stops the clock and makes later turn ends skip completion.
	 */
	boolean handleTimeUp()
	{
		if( verifyAll() == false )
			return false;

		if( isBoardLocked() )
			return true;	// 이미 종료됨

		stopTaggedEffects("snow");
		endFever();

		addPauseFlag(PAUSE_BY_POPUP);
		return true;
	}

	/**
	 * Does nothing if there is no mission for the level, and finishes the activity if the mission
	 * or level CRC fails. Otherwise it posts the final score, counts, time, moves, items and grade
	 * with an MD5 signature.
	 */
	void submitMission()
	{
		GameMission mission = GameDataManager.getInstance().getGameMission(currentLevel.getLevel());
		if( mission == null )
			return;

		if( mission.checkCRC() == false || currentLevel.checkCRC() == false )
		{
			finish();
			return;
		}

		AlertUtil.showProgress(this);

		JSONCommand cmd = new JSONCommand(this, Constants.getAPIUrl("CompleteMission"));

		cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
			@Override
			public void onCommandCompleted(Command cmd) {
				if( isActivityDestroyed )
					return;

				AlertUtil.hideProgress(PuzzleGameActivity.this);

				onCompleteMissionResult((JSONCommand)cmd);
			}
		});

		// One hundred points per started second left. For example, 12300 ms rounds up to 13 s,
		// giving 1300 points.
		int timeBonus = (int) ((remainTime + 999) / 1000 * 100);
		int totalScore = score + timeBonus;

		String memberUid = MyProfile.getProfile().getMemberUid();
		String missionNo = "" + mission.getMissionNo();
		String newscore = "" + totalScore;
		String target = "" + collectedPuzzles;
		// Elapsed whole seconds. For example, totalTime 60000 and remainTime 12300 give 47.
		String second = "" + (int)((totalTime - remainTime) / 1000);
		String move = "" + moveCount;
		String items = buildItemIds();
		String grade = "" + MyProfile.getProfile().getMasterGrade();
		String time = "" + System.currentTimeMillis()/1000;
		// The digest covers the posted values joined in this exact order, followed by a constant
		// string; changing any value's text form or the order changes it.
		String signature = AppUtil.getMD5String(memberUid + missionNo + newscore + target + second + move + items + grade + time + "YOUR_SIGNATURE_SALT");

		// Compared with the stored high score before the server reply updates it.
		boolean isBest = (totalScore > GameDataManager.getInstance().getMyHighScore());

		cmd.addPostBodyVariable("missionNo", missionNo);
		cmd.addPostBodyVariable("score", newscore);
		cmd.addPostBodyVariable("target", target);
		cmd.addPostBodyVariable("second", second);
		cmd.addPostBodyVariable("move", move);
		cmd.addPostBodyVariable("item", items);
		cmd.addPostBodyVariable("grade", grade);
		cmd.addPostBodyVariable("time", time);
		cmd.addPostBodyVariable("signature", signature);
		cmd.addPostBodyVariable("isBest", (isBest)?"Y":"N");

		cmd.execute();
	}

	/**
	 * Joins the IDs of items in effect with commas, in the order timer, cross, combo. For example,
	 * timer and combo give "timerId,comboId", and no items give an empty string.
	 */
	String buildItemIds()
	{
		StringBuffer sb = new StringBuffer();

		if( timerEffect > 0 )
		{
			if( sb.length() > 0 )
				sb.append(",");
			sb.append(GameDataManager.getInstance().getItemId(GameDataManager.GameItemType.Timer));
		}

		if( crossEffect > 0 )
		{
			if( sb.length() > 0 )
				sb.append(",");
			sb.append(GameDataManager.getInstance().getItemId(GameDataManager.GameItemType.Cross));
		}

		if( comboEffect > 0 )
		{
			if( sb.length() > 0 )
				sb.append(",");
			sb.append(GameDataManager.getInstance().getItemId(GameDataManager.GameItemType.Combo));
		}

		return sb.toString();
	}

	/**
	 * On error the player can retry, which resubmits with the current state, or cancel, which
	 * finishes the activity. On success the success pet plays and a level-achieved app event is
	 * logged.
	 */
	void onCompleteMissionResult(JSONCommand cmd)
	{
		if( cmd.getErrorCode() != 0 )
		{
			AlertUtil.showAlertConfirm(this, true, cmd.getErrorMsg(), R.string.common_button_retry, R.string.common_button_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					submitMission();
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			return;
		}

		showSuccessPet(cmd.getBody());

		Bundle parameters = new Bundle();
		parameters.putString("fb_level", "" + MyProfile.getProfile().getGameLevel());
		AppEventsLogger logger = AppEventsLogger.newLogger(this);
		logger.logEvent("fb_mobile_level_achieved", parameters);
	}

	/**
	 * When there is time left, the score counts up by the time bonus and the time counts down to
	 * zero over 500 ms, and the result is submitted when the score animation ends; with no time
	 * left it submits at once.
	 */
	void animateScoreToResult()
	{
		int timeBonusScore = (int) ((remainTime + 999) / 1000 * 100);
		if( timeBonusScore > 0 )
		{
			GameSoundPool.getInstance().playSound("pg_score_up", 0, 0);
			myScoreText.setAnimatedScore(score + timeBonusScore, 0, 500, new ControlUtil.OnViewAnimationEnd() {
				@Override
				public void onViewAnimationEnd() {
					submitCompleteResult(completeResult);
				}
			});
			remainTimeText.setAnimatedScore(0, 0, 500, null);
		}
		else
		{
			remainTimeText.setText("0");
			submitCompleteResult(completeResult);
		}
	}

	/**
	 * Shows a full-screen pet celebrating the clear. The score animation starts only when the pet
	 * plays its second action, and only if completeResult is not null; with a null result the pet
	 * plays the fail reaction and never hands off.
	 */
	void showSuccessPet(JSONObject jsonResult)
	{
		GameSoundPool.getInstance().playSound("pg_level_clear", 0, 0);

		completeResult = jsonResult;
		boolean canApply = (completeResult != null);

		FrameLayout containerView = (FrameLayout)findViewById(R.id.layer_success_pet_container);
		containerView.setVisibility(View.VISIBLE);

		PetControl pet = new PetControl(this, false);
		containerView.addView(pet, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

		pet.setTouchable(false);
		pet.setCanMove(false);
		pet.setDraggable(false);
		pet.setNeedCache(false);

		if( canApply )
		{
			// Takes the "event" category action from the game pet's resources and fixes the
			// celebration pet on it.
			ObjAction act = petControl.getObjResource().getObjActionByCategory("event");
			pet.setFixedActionId(act.getActionId());
		}
		else
			pet.setResetEvent("puzzle_fail");

		int petSize = containerView.getHeight();
		if( petSize == 0 )
			petSize = DisplayUtil.getDisplayHeight(false) - DisplayUtil.getStatusBarHeight();

		// The pet is scaled against a base of 1230. If the container has not been laid out yet,
		// the display height minus the status bar is used instead.
		pet.changeBaseImageScale((float) petSize / 1230);

		int hei = containerView.getHeight();
		if( hei == 0 )
			hei = DisplayUtil.getDisplayHeight(false) - DisplayUtil.getStatusBarHeight();

		pet.moveObjPosition(new Point(DisplayUtil.getDisplayWidth(false)/2, hei / 2), true);
		pet.setObjScenarioEvent(new ObjControl.OnObjScenarioEvent() {
			// The first new action is the one that starts the pet and is skipped; the second marks
			// the end of the celebration.
			boolean firstAction = true;
			@Override
			public void onObjPlayNewAction(ObjControl objControl, final ObjAction action) {
				if( completeResult == null )
					return;

				if( firstAction == true )
					firstAction = false;
				else
				{
					removeSuccessPet();
					animateScoreToResult();
				}
			}

			@Override
			public void onObjHasNoScenario(ObjControl objControl, String actionId) {

			}

			@Override
			public void onObjPlayNewScenario(ObjControl objControl, Scenario newScn) {

			}
		});
		pet.setResInfo("pet", petControl.getObjId());
	}

	/**
	 * Every child is cast to PetControl, so the container must hold only pet controls. Each one is
	 * destroyed before the views are removed.
	 */
	void removeSuccessPet()
	{
		ViewGroup containerView = (ViewGroup)findViewById(R.id.layer_success_pet_container);
		int cnt = containerView.getChildCount();
		for(int i=0; i<cnt; i++)
		{
			PetControl childPet = (PetControl) containerView.getChildAt(i);
			childPet.destroy();
		}
		containerView.removeAllViews();
		containerView.setVisibility(View.GONE);
	}

	/**
	 * The rank and high score are read before applyCompleteResult so the differences can be
	 * computed afterwards. Score, collected count, fever success, any positive rank change and the
	 * high-score flag are then added to the reply for the success popup.
	 */
	void submitCompleteResult(JSONObject result)
	{
		int oldRank = GameDataManager.getInstance().getMyRank();
		int oldHighScore = GameDataManager.getInstance().getMyHighScore();

		GameDataManager.getInstance().applyCompleteResult(result, true);

		int diffRank = GameDataManager.getInstance().getMyRank() - oldRank;
		boolean bIsHighScore = (GameDataManager.getInstance().getMyHighScore() > oldHighScore);
		int timeBonusScore = (int) ((remainTime + 999) / 1000 * 100);
		try {
			result.put("score", (score + timeBonusScore));
			result.put("collected", collectedPuzzles);
			result.put("mammaSusccess", (collectedPuzzles >= currentLevel.getGoalPuzzle())?"Y":"N");
			if( diffRank > 0 )
				result.put("rankup", "" + diffRank);
			if( bIsHighScore )
				result.put("highscore", "Y");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		showSuccessPopup(result);

		if( bIsHighScore )
		{
			Bundle parameters = new Bundle();
			parameters.putString("fb_description", "" + (score+timeBonusScore));
			AppEventsLogger logger = AppEventsLogger.newLogger(this);
			logger.logEvent("fb_mobile_achievement_unlocked", parameters);
		}
	}

	/**
	 * Event 88, registered in onCreate, carries an item type and opens that item's popup.
	 */
	@Override
	public void onEventDispatched(int evtId, Object param) {
		if( evtId == 88 )
		{
			showItemPopup((GameDataManager.GameItemType) param);
		}
	}

	/**
	 * Fades in over 200 ms and out over 800 ms. clearAnimation is needed between steps because
	 * fadeView keeps the final alpha with fill-after.
	 */
	void showRedAlert()
	{
		redAlertView.setVisibility(View.VISIBLE);

		fadeView(redAlertView, true, 200, new ControlUtil.OnViewAnimationEnd() {
			@Override
			public void onViewAnimationEnd() {
				redAlertView.clearAnimation();

				fadeView(redAlertView, false, 800, new ControlUtil.OnViewAnimationEnd() {
					@Override
					public void onViewAnimationEnd() {
						redAlertView.clearAnimation();

						redAlertView.setVisibility(View.INVISIBLE);
					}
				});
			}
		});
		GameSoundPool.getInstance().playSound("pg_warning", 0, 0);
	}

	/**
	 * Fill-after keeps the end alpha once the animation stops. The end listener is optional: a
	 * null listener is simply skipped.
	 */
	void fadeView(View view, boolean bFadeIn, long duration, final ControlUtil.OnViewAnimationEnd listener)
	{
		AlphaAnimation animAlpha = new AlphaAnimation(bFadeIn?0f:1.0f, bFadeIn?1.0f:0.0f);
		animAlpha.setDuration(duration);
		animAlpha.setFillAfter(true);
		animAlpha.setAnimationListener(new ControlUtil.SimpleAnimListener(listener) {
			@Override
			public void onAnimationEnd(Animation animation) {
				if( data != null )
					((ControlUtil.OnViewAnimationEnd) data).onViewAnimationEnd();
			}
		});
		view.startAnimation(animAlpha);
	}


	/**
	 * The particle tag "portion" lets onPuzzleEffectEnded stop it. The particle y is the board
	 * height minus the board's centre y, and the effect sound is delayed 700 ms.
	 */
	void applyMagicPortion()
	{
		ParticleInfo pi = GameResManager.getInstance().getParticleInfo(GameResManager.PARTICLE_PORTION);
		ParticleView particleView = new ParticleView(this);
		particleView.load(this, pi);

		effectLayer.addView(particleView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		particleView.start(puzzleLayer.getWidth()/2, puzzleLayer.getHeight() - puzzleLayer.getPuzzleBoardCenterY());
		particleView.setTag("portion");

		puzzleLayer.applyMagicPortion();

        GameSoundPool.getInstance().playSound("pg_portion_particle", 0, 0);
        GameSoundPool.getInstance().playSound("pg_portion_effect", 0, 700);
	}

	/**
	 * The dialog bit stops the clock while the popup is up; onPopupClosed clears it. The
	 * description popup is shown when the player owns none of the item, and the use popup
	 * otherwise.
	 */
	void showItemPopup(GameDataManager.GameItemType itemType)
	{
		addPauseFlag(PAUSE_BY_DIALOG);

		if( GameDataManager.getInstance().getMyItemCount(itemType) <= 0 )
		{
			GameItemDescPopupView popup = new GameItemDescPopupView(this, popupController, itemType, this);
			popup.show();
		}
		else
		{
			GameItemUsePopupView popup = new GameItemUsePopupView(this, popupController, itemType, this);
			popup.show();
		}

	}

	/**
	 * The game-animation bit stops the clock while the board runs the crash.
	 */
	void triggerPigEffect()
	{
		addPauseFlag(PAUSE_BY_GAME);
		puzzleLayer.crashRandomPuzzleType();

		GameSoundPool.getInstance().playSound("pg_effect_pig", 0, 500);
	}

	/**
	 * Both item buttons are enabled only with an empty mask and an idle turn; this runs on every
	 * pause and unpause.
	 */
	void updateItemButtons()
	{
		boolean bEnabled = true;
		if( pauseFlags != 0 || turnIdle == false )
			bEnabled = false;
		magicPortionButton.setEnabled(bEnabled);
		pigButton.setEnabled(bEnabled);
	}

	/**
	 * The item type travels in the command's data so onUseItemResult knows which effect to apply.
	 */
	void useItem(final GameDataManager.GameItemType itemType)
	{
		AlertUtil.showProgress(this);

		JSONCommand cmd = new JSONCommand(this, Constants.getAPIUrl("UseGameItem"));
		cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
			@Override
			public void onCommandCompleted(Command cmd) {
				if( isActivityDestroyed )
					return;

				AlertUtil.hideProgress(PuzzleGameActivity.this);

				onUseItemResult((JSONCommand)cmd);
			}
		});
		cmd.addPostBodyVariable("itemId", GameDataManager.getInstance().getItemId(itemType));
		cmd.setData(itemType);
		cmd.execute();
	}

	/**
	 * On success, stored item counts are updated and event 87 is sent. Only the magic portion and
	 * pig types start an effect; other types just update counts and tracking.
	 */
	void onUseItemResult(JSONCommand cmd)
	{
		if( cmd.getErrorCode() != 0 )
		{
			AlertUtil.showAlertOK(this, cmd.getErrorMsg());
		}
		else
		{
			String items = JSONUtil.getJsonString(cmd.getBody(), "items");
			GameDataManager.getInstance().updateMyItems(items, true);
			EventDispatcher.getInstance().dispatchEvent(87, null);

			GameDataManager.GameItemType itemType = (GameDataManager.GameItemType) cmd.getData();
			switch(itemType)
			{
			case MagicPortion:
				applyMagicPortion();

				break;
			case Pig:
				triggerPigEffect();
				break;
			}

			AppInfo.getInstance().trackScreenView("GameUseItem_" + itemType.toString());
		}
	}

	/**
	 * Command codes not listed here are ignored.
	 */
	@Override
	public void onUICommand(int nCommand, Object param, int data1, int data2) {
		switch(nCommand)
		{
//
// Popups
//
		case 7:		// popup closed
			onPopupClosed((LightPopupView)param, data1);
			break;

		case 37:	// play level
			if( isActivityPaused )
				resumeRequested = true;
			else
				requestGameData(false);
			break;
		case 29:	// start mission
			startMission(data1);
			break;

//
// Item UI
//
		case 32:	// buy unlimited item
			confirmItemPurchase(GameDataManager.GameItemType.Unlimited);
			break;

		case 30:	// buy item
			confirmItemPurchase((GameDataManager.GameItemType)param);
			break;

		case 35:	// use item
			useItem((GameDataManager.GameItemType)param);
			break;

//
// Video Ad
//
		case 36:	// go to main popup
			showMainPopup();
			break;

		case 33:	// show video ad
			startVideoAd();
			break;

		case 34:	// how to get game cookies
			GameVideoPopupView videoPopup = new GameVideoPopupView(this, popupController, this);
			videoPopup.show();
			break;

//
// Gameplay
		case 31:	// finish activity
			finish();
			break;
		}
	}

	/**
	 * The level travels in the command tag so onStartMissionResult can start that level.
	 */
	void startMission(int nLevel)
	{
		AlertUtil.showProgress(this);

		JSONCommand cmd = new JSONCommand(this, Constants.getAPIUrl("StartMission"));
		cmd.setTag(nLevel);
		cmd.addPostBodyVariable("today", "" + GameDataManager.getInstance().getToday());

		cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
			@Override
			public void onCommandCompleted(Command cmd) {
				if( isActivityDestroyed )
					return;

				AlertUtil.hideProgress(PuzzleGameActivity.this);

				onStartMissionResult((JSONCommand)cmd);
			}
		});

		cmd.execute();
	}

	/**
	 * A failure shows the message and sends event 89. A success stores the start data and begins a
	 * real mission start with the board visible.
	 */
	void onStartMissionResult(JSONCommand cmd)
	{
		if( cmd.getErrorCode() != 0 )
		{
			AlertUtil.showAlertOK(this, cmd.getErrorMsg());

			EventDispatcher.getInstance().dispatchEvent(89, null);
		}
		else
		{
			GameDataManager.getInstance().updateStartMissionResult(cmd.getBody());
			startGame(cmd.getTag(), false, true);

			AppInfo.getInstance().trackScreenView("GameStart");
		}
	}

	/**
	 * The chosen type is stored in selectedItemType for sendItemPurchase and onPurchaseResult. The
	 * cost is the price of the next level. Not enough cookies offers the shop instead. The
	 * unlimited type gets no message below, so it is bought without confirmation.
	 */
	void confirmItemPurchase(GameDataManager.GameItemType itemType)
	{
		GameItemInfo itemInfo = GameDataManager.getInstance().getItemInfo(itemType);
		if( itemInfo == null )
			return;

		selectedItemType = itemType;

		// For example, an item at level 2 is priced at level 3.
		int nNextLevel = GameDataManager.getInstance().getMyItemLevel(selectedItemType) + 1;
		int cost = itemInfo.getCost(nNextLevel);
		int myCookie = MyProfile.getProfile().getCookieCount();
		if( cost > myCookie )
		{
			AlertUtil.showAlertConfirm(this, getString(R.string.menu_alert_no_cookie), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					openCookieShop();
				}
			}, null);
			return;
		}

		String strMessage = null;


		switch(selectedItemType)
		{
			case Combo:
			case Cross:
			case Timer:
				strMessage = String.format(getString(R.string.game_ui_confirm_buy_upgrade_item), TextUtil.getCommaNumber(cost));
				break;
			case MagicPortion:
			case Pig:
				strMessage = String.format(getString(R.string.game_ui_confirm_buy_ingame_item), TextUtil.getCommaNumber(cost));
				break;
		}

		if( strMessage == null )
			sendItemPurchase();
		else
			AlertUtil.showAlertConfirm(PuzzleGameActivity.this, true, strMessage, null,
					getString(R.string.common_button_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sendItemPurchase();
				}
			}, null);
	}

	/**
	 * The success message is built before the request and carried in the command data for
	 * onPurchaseResult to show.
	 */
	void sendItemPurchase()
	{
		GameItemInfo itemInfo = GameDataManager.getInstance().getItemInfo(selectedItemType);

		String itemName = buildPurchaseMessage(selectedItemType);

		AlertUtil.showProgress(this);
		JSONCommand cmd = new JSONCommand(this, Constants.getAPIUrl("BuyGameItem"));
		cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
			@Override
			public void onCommandCompleted(Command cmd) {
				if( isActivityDestroyed )
					return;

				AlertUtil.hideProgress(PuzzleGameActivity.this);

				onPurchaseResult((JSONCommand)cmd);
			}
		});
		cmd.addPostBodyVariable("itemId", itemInfo.getItemId());
		cmd.setData(itemName);
		cmd.execute();
	}

	/**
	 * The unlimited type returns the recharge text, using its level 1 effect as an int. Other
	 * types put the item name into the purchased text along with the suffix from
	 * TextUtil.getBottomLetterEulRul; a type outside the switch keeps the single space.
	 */
	String buildPurchaseMessage(GameDataManager.GameItemType itemType)
	{
		String strItemName = " ";
		switch(itemType)
		{
			case Unlimited:
				GameItemInfo itemInfo = GameDataManager.getInstance().getItemInfo(itemType);
				return String.format(getString(R.string.game_ui_game_recharged), (int)itemInfo.getEffect(1));
			case Combo:
				strItemName = getString(R.string.game_ui_item_name_combo);
				break;
			case Cross:
				strItemName = getString(R.string.game_ui_item_name_cross);
				break;
			case Timer:
				strItemName = getString(R.string.game_ui_item_name_timer);
				break;
			case MagicPortion:
				strItemName = getString(R.string.game_ui_item_name_magic_portion);
				break;
			case Pig:
				strItemName = getString(R.string.game_ui_item_name_pig);
				break;
		}

		return String.format(getString(R.string.game_ui_item_purchased), strItemName, TextUtil.getBottomLetterEulRul(strItemName));
	}

	/**
	 * On success, stored items, the cookie count (when present) and unlimited data are updated,
	 * then the prepared message is shown. Any Throwable from the tracking calls is swallowed, so a
	 * failed tracking call leaves the purchase result in place.
	 */
	void onPurchaseResult(JSONCommand cmd)
	{
		if( cmd.getErrorCode() != 0 )
		{
			AlertUtil.showAlertOK(this, cmd.getErrorMsg());
		}
		else
		{
			String items = JSONUtil.getJsonString(cmd.getBody(), "items");
			GameDataManager.getInstance().updateMyItems(items, true);

			if( cmd.getBody().has("cookie") )
				MyProfile.getProfile().setCookieCount(JSONUtil.getJsonInt(cmd.getBody(), "cookie", MyProfile.getProfile().getCookieCount()));

			if( selectedItemType == GameDataManager.GameItemType.Unlimited )
				GameDataManager.getInstance().addUnlimitedItem(cmd.getBody());

			AlertUtil.showAlertOK(this, (String) cmd.getData());

			try
			{
				AppInfo.getInstance().trackScreenView("GameBuyItem_" + selectedItemType.toString());

				GameItemInfo itemInfo = GameDataManager.getInstance().getItemInfo(selectedItemType);
				// Reads the item level after updateMyItems has applied the reply.
				int nNextLevel = GameDataManager.getInstance().getMyItemLevel(selectedItemType);
				AppInfo.getInstance().trackCookieEvent("game_item_"+selectedItemType.toString() , itemInfo.getCost(nNextLevel));
			}
			catch(Throwable e)
			{

			}
		}
	}

	void openCookieShop()
	{
		Intent intent = new Intent(this, MyCookieActivity.class);
		startActivity(intent);
	}

	/**
	 * Closing the use popup always clears the dialog bit. Closing the description popup clears it
	 * unless the result is -1.
	 */
	void onPopupClosed(LightPopupView popup, int popupResult)
	{
		if( popup instanceof GameItemUsePopupView )
		{
			removePauseFlag(PAUSE_BY_DIALOG);
		}
		else if( popup instanceof GameItemDescPopupView )
		{
			if( popupResult != -1 )
				removePauseFlag(PAUSE_BY_DIALOG);
		}
	}

	//
	// Mamma's Way stuff
	//
	class FloatingScore
	{
		/**
		 * Bonus amount in milliseconds, despite its name. posX and posY are the pixel centre where
		 * the flight starts.
		 */
		long scoreBonus;
		int posX;
		int posY;

		public FloatingScore(long score, int pX, int pY)
		{
			scoreBonus = score;
			posX = pX;
			posY = pY;
		}
	}

	/**
	 * Left alone during fever so the gauge keeps showing fever time. The two weights split the
	 * bar. For example, 6 of 10 collected gives 0.6 and 0.4, and counts above the goal cap at 1.
	 */
	public void updateCollectedPuzzleCount() {
		if( feverRemain != 0 )
			return;

		float percent = ((float)collectedPuzzles / currentLevel.getGoalPuzzle());

		if( percent > 1f)
			percent = 1;

		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) mammaProgress.getLayoutParams();
		param.weight = percent;

		mammaProgress.setLayoutParams(param);

		param = (LinearLayout.LayoutParams) mammaProgress2.getLayoutParams();
		param.weight = 1-percent;

		mammaProgress2.setLayoutParams(param);

		goalPuzzleText.setText(collectedPuzzles + "/" + currentLevel.getGoalPuzzle());
	}

	/**
	 * Same two-weight split as the collected gauge, using fever time left over the configured
	 * fever time.
	 */
	void updateFeverGauge()
	{
		float percent = ((float)feverRemain / gameConfig.feverTime);

		if( percent > 1f)
			percent = 1;

		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) mammaProgress.getLayoutParams();
		param.weight = percent;

		mammaProgress.setLayoutParams(param);

		param = (LinearLayout.LayoutParams) mammaProgress2.getLayoutParams();
		param.weight = 1-percent;

		mammaProgress2.setLayoutParams(param);

	}

	/**
	 * The fever text rises 3.8 times its own height in 200 ms, then dropFeverText continues from
	 * that offset.
	 */
	void popFeverText(View view) {
		AnimationSet as = new AnimationSet(true);
		as.setDuration(200);
		as.setInterpolator(new DecelerateInterpolator());

		TranslateAnimation animTrans = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -3.8f);
		animTrans.setAnimationListener(new ControlUtil.SimpleAnimListener(view){

			@Override
			public void onAnimationEnd(Animation animation) {
				View vItem = (View)data;
				dropFeverText(vItem);
			}
		});
		as.addAnimation(animTrans);

		view.startAnimation(as);

		GameSoundPool.getInstance().playSound("pg_fever_voice", 0, 0);
	}

	/**
	 * After a 500 ms hold, the text moves from -3.8 to -8.2 heights in 200 ms and is then handed
	 * to the garbage manager.
	 */
	void dropFeverText(View view)
	{
		AnimationSet as = new AnimationSet(true);
		as.setInterpolator(new AccelerateInterpolator());

		TranslateAnimation animTrans = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -3.8f, Animation.RELATIVE_TO_SELF, -8.2f);
		animTrans.setAnimationListener(new ControlUtil.SimpleAnimListener(view){
			@Override
			public void onAnimationEnd(Animation animation) {
				View vItem = (View)data;
				GarbageViewManager.getInstance().addGarbageView(vItem);
			}
		});
		animTrans.setStartOffset(500);
		animTrans.setDuration(200);
		as.addAnimation(animTrans);
		view.startAnimation(as);
	}

	/**
	 * Sets the fever time, refreshes the checksum and shows the fever text. It adds two swaying
	 * side images and two particle emitters, all tagged "fever" so endFever can remove them, then
	 * turns the gauge red and starts the looping fever sound.
	 */
	void startFever()
	{
		feverRemain = GameConfig.getInstance().feverTime;
		updateStateChecksum();

		feverStarted = true;
		feverBackView.setVisibility(View.VISIBLE);

		ImageView feverText = new ImageView(this);
		feverText.setImageResource(R.drawable.txt_fever);
		FrameLayout.LayoutParams feverStartLayoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// Right padding is added to the time text during fever; it is not removed in endFever.
		remainTimeText.setPadding(0, 0, DisplayUtil.PixelFromDP(20), 0);
		feverStartLayoutParam.gravity = Gravity.BOTTOM|Gravity.CENTER;

		effectLayer.addView(feverText, feverStartLayoutParam);
		popFeverText(feverText);

		ImageView side = new ImageView(this);
		side.setImageBitmap(feverSideLeft);
		side.setScaleType(ImageView.ScaleType.CENTER_CROP);
		FrameLayout.LayoutParams sideLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);

		side.setTag("fever");
		effectLayer.addView(side, sideLayout);
		shiftFeverLeft(side);


		side = new ImageView(this);
		side.setImageBitmap(feverSideRight);
		side.setScaleType(ImageView.ScaleType.CENTER_CROP);
		sideLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
		sideLayout.gravity = Gravity.RIGHT;

		side.setTag("fever");
		effectLayer.addView(side, sideLayout);

		shiftFeverRight(side);

		ParticleInfo pi = GameResManager.getInstance().getParticleInfo(GameResManager.PARTICLE_FEVER);
		ParticleView particleView = new ParticleView(this);
		particleView.load(this, pi);

		effectLayer.addView(particleView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		particleView.start(DisplayUtil.PixelFromDP(20), DisplayUtil.PixelFromDP(0));
		particleView.setTag("fever");

		particleView = new ParticleView(this);
		particleView.load(this, pi);

		effectLayer.addView(particleView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		particleView.start(DisplayUtil.PixelFromDP(340), DisplayUtil.PixelFromDP(0));
		particleView.setTag("fever");

		mammaProgress.setBackgroundResource(R.drawable.bg_game_progress_red);
		updateFeverGauge();

		GameSoundPool.getInstance().playSound("pg_sound_fever", 100, 0);

		petControl.playNewScenarioByEvent("startFever", true);
	}

	/**
	 * Each side image swings half its width out and back every 500 ms by chaining these four
	 * methods. The chain stops at the next step after feverRemain becomes zero.
	 */
	void shiftFeverLeft(View view)
	{
		if( feverRemain == 0 )
			return;
		TranslateAnimation animTrans = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -0.5f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		animTrans.setDuration(500);
		animTrans.setAnimationListener(new ControlUtil.SimpleAnimListener(view){
			@Override
			public void onAnimationEnd(Animation animation) {
				View vItem = (View)data;
				shiftFeverCenter(vItem);
			}
		});
		view.startAnimation(animTrans);
	}
	void shiftFeverRight(View view)
	{
		if( feverRemain == 0 )
			return;

		TranslateAnimation animTrans = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		animTrans.setDuration(500);
		animTrans.setAnimationListener(new ControlUtil.SimpleAnimListener(view){
			@Override
			public void onAnimationEnd(Animation animation) {
				View vItem = (View)data;
				shiftFeverBack(vItem);
			}
		});
		view.startAnimation(animTrans);
	}
	void shiftFeverCenter(View view)
	{
		if( feverRemain == 0 )
			return;
		TranslateAnimation animTrans = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.5f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		animTrans.setDuration(500);
		animTrans.setAnimationListener(new ControlUtil.SimpleAnimListener(view){
			@Override
			public void onAnimationEnd(Animation animation) {
				View vItem = (View)data;
				shiftFeverLeft(vItem);
			}
		});
		view.startAnimation(animTrans);
	}
	void shiftFeverBack(View view)
	{
		if( feverRemain == 0 )
			return;
		TranslateAnimation animTrans = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		animTrans.setDuration(500);
		animTrans.setAnimationListener(new ControlUtil.SimpleAnimListener(view){
			@Override
			public void onAnimationEnd(Animation animation) {
				View vItem = (View)data;
				shiftFeverRight(vItem);
			}
		});
		view.startAnimation(animTrans);
	}

	/**
	 * Sets the fever time to zero before updateCollectedPuzzleCount, so the gauge goes back to
	 * showing the collected count. The "fever" side images are sent to the garbage manager, the
	 * fever particles stop and the looping sound is cut.
	 */
	void endFever()
	{
		feverRemain = 0;
		updateStateChecksum();

		feverBackView.setVisibility(View.GONE);
		mammaProgress.setBackgroundResource(R.drawable.bg_game_progress);
		updateCollectedPuzzleCount();

		stopTaggedEffects("fever");

		GameSoundPool.getInstance().stopSound("pg_sound_fever");
	}

	/**
	 * A null tag stops generation on every particle view and removes nothing. A named tag stops
	 * matching particle views and hands matching non-particle views to the garbage manager;
	 * particle views stay in the layer.
	 */
	void stopTaggedEffects(String tagName)
	{
		int childCount = effectLayer.getChildCount();
		for(int i=0; i<childCount; i++)
		{
			View oneView = effectLayer.getChildAt(i);
			if( oneView instanceof ParticleView )
			{
				if( tagName == null || tagName.equals(oneView.getTag()) )
					((ParticleView)oneView).stopGenerate();
			}
			else if( tagName != null && tagName.equals(oneView.getTag()) )
				garbageManager.addGarbageView(oneView);
		}
	}

	//
	// Back button
	//
	@Override
	public void onBackPressed() {
		// An open popup takes the back press first. When the game is idle, the player is asked to
		// confirm leaving, or fever starts when the test flag is on. During loading the key is
		// ignored; otherwise the default back action runs.
		if( popupController.hasPopupView() )
		{
			super.onBackPressed();
			return;
		}

		if( isIdle() )
		{
			if( GameConfig.getInstance().isFeverTest )
			{
				startFever();
				return;
			}
			addPauseFlag(PAUSE_BY_DIALOG);

			AlertUtil.showAlertConfirm(this, true, getString(R.string.game_ui_exit_confirm), getString(R.string.common_button_exit), getString(R.string.common_button_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Leaving ends the round through handleTimeUp and records it as
							// failed. It then clears the dialog bit, which does not unpause
							// because the popup bit is now set, and returns to the main popup.
							handleTimeUp();
							GameDataManager.getInstance().applyCompleteResult(null, false);
							removePauseFlag(PAUSE_BY_DIALOG);
							PuzzleGameActivity.this.showMainPopup();
						}
					},
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							removePauseFlag(PAUSE_BY_DIALOG);
						}
					});

			return;
		}

		if( isLoading() )
			return;

		super.onBackPressed();
	}

	@Override
	protected String getScreenName() {
		return "퍼즐판";
	}
}
