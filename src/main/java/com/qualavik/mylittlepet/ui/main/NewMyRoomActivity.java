/*
 * Runs the room screen for the user's own rooms and for visits to a friend's room, switching among
 * the Init, Play, PetMenu, Edit and Empty modes through setUIMode, which swaps the bottom panel
 * and adjusts the top menu. For a friend's room the relation stays Unknown until the GetUserInfo
 * reply fills friendBody and the room and pet arrays; for the own room they are read from
 * MyProfile. Most server requests are JSONCommands tagged with a number that onCommandCompleted
 * routes to a handler, and in-flight feed and toy commands wait in pendingCommands so their
 * buttons stay disabled until the reply. Decoration edits collect in the EditRoomManager singleton
 * and go out in one SetRoomDeco request, with new photos uploaded alongside. Observer codes
 * registered in handleOnCreate live until onDestroy, those registered in handleOnResume only until
 * handleOnPause, and two self-renewing timers redraw the chance layer and start hourly pet
 * scenarios.
 */
package com.qualavik.mylittlepet.ui.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.pattern.EventDispatcher;
import app.pattern.JSONCommand;
import app.util.AlertUtil;
import app.util.DisplayUtil;
import app.util.FileUtil;
import app.util.Logger;
import app.util.PrefUtil;
import app.util.TextUtil;
import app.util.TimeUtil;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.data.NotiPopupData;
import com.qualavik.mylittlepet.data.Problem;
import com.qualavik.mylittlepet.data.RawDataItem;
import com.qualavik.mylittlepet.data.RoadProc;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.ChanceManager;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.NotiPopupManager;
import com.qualavik.mylittlepet.global.ProblemManager;
import com.qualavik.mylittlepet.global.RawData;
import com.qualavik.mylittlepet.offerwall.CookieChanceActivity;
import com.qualavik.mylittlepet.pet.ItemControl;
import com.qualavik.mylittlepet.pet.ItemInfo;
import com.qualavik.mylittlepet.ui.common.EditDialogPopupView;
import com.qualavik.mylittlepet.ui.common.HorizontalListView;
import com.qualavik.mylittlepet.ui.common.HorizontalScrollViewEx;
import com.qualavik.mylittlepet.ui.photo.PhotoLibraryLoader;
import com.qualavik.mylittlepet.ui.popups.NoticePopupDialog;

import java.io.File;
import java.util.ArrayList;
import org.json.JSONObject;
import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.support.v7.app.AlertDialog;
import app.util.AppUtil;
import app.util.BranchUtil;
import com.qualavik.mylittlepet.data.HelloPetFriend;
import com.qualavik.mylittlepet.data.ThemeData;
import com.qualavik.mylittlepet.global.AchievementManager;
import com.qualavik.mylittlepet.global.HeartManager;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.ui.friend.FriendListActivity;
import com.qualavik.mylittlepet.ui.friend.UserLogActivity;
import com.qualavik.mylittlepet.ui.friend.UserProfileActivity;
import com.qualavik.mylittlepet.ui.petcafe.ArticleListActivity;
import com.qualavik.mylittlepet.ui.petpark.PetParkActivity;
import com.qualavik.mylittlepet.ui.popups.SendMyPetActionPopupView;
import android.os.Build;
import android.view.Gravity;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.data.RoomItemInfo;
import com.qualavik.mylittlepet.global.AppConfig;
import com.qualavik.mylittlepet.global.EditRoomManager;
import com.qualavik.mylittlepet.global.SpeechSessionMngr;
import com.qualavik.mylittlepet.ui.masterroad.RoadActivity;
import com.qualavik.mylittlepet.ui.masterroad.RoadStartActivity;
import com.qualavik.mylittlepet.ui.petpark.MyCookieActivity;
import com.qualavik.mylittlepet.ui.petpark.ToyStoreActivity;
import com.qualavik.mylittlepet.ui.photo.LoadPhotoCommand;
import com.qualavik.mylittlepet.ui.photo.PhotoStateData;
import com.qualavik.mylittlepet.ui.popups.ConfirmSaveDecoPopupView;
import com.qualavik.mylittlepet.ui.popups.VoiceCommandPopupDialog;
import com.qualavik.mylittlepet.voice.BaseSpeechAdapter;
import android.graphics.Bitmap;
import android.text.format.Time;
import android.view.LayoutInflater;
import com.qualavik.mylittlepet.data.MyItemInfo;
import com.qualavik.mylittlepet.pet.ObjResManager;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.ViewGroup;
import com.qualavik.mylittlepet.data.PlayingToy;
import com.qualavik.mylittlepet.data.UserRoomInfo;
import com.qualavik.mylittlepet.global.SoundManager;
import com.qualavik.mylittlepet.pet.ObjControlBase;
import com.qualavik.mylittlepet.ui.petcafe.ArticleMediaData;
import com.qualavik.mylittlepet.ui.petcafe.PhotoViewActivity;
import java.util.HashMap;
import org.json.JSONException;
import android.graphics.PointF;
import app.util.JSONUtil;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import com.qualavik.mylittlepet.commands.PetActionGifCommand;
import com.qualavik.mylittlepet.pet.ObjAction;
import com.facebook.drawee.view.SimpleDraweeView;
import org.json.JSONArray;
import com.qualavik.mylittlepet.data.ExclamationData;
import com.qualavik.mylittlepet.global.ExclamationMngr;
import com.qualavik.mylittlepet.global.UICommandIntf;
import com.qualavik.mylittlepet.global.VisitingPetManager;
import com.qualavik.mylittlepet.pet.ObjControl;
import com.qualavik.mylittlepet.pet.ObjResource;
import com.qualavik.mylittlepet.pet.PetInfo;
import com.qualavik.mylittlepet.pet.Scenario;
import com.qualavik.mylittlepet.pet.VisitingPetInfo;
import com.qualavik.mylittlepet.ui.popups.NewBadgePopupView;

public class NewMyRoomActivity extends BaseUserRoomActivity implements View.OnClickListener,
        Command.OnCommandCompletedListener, HorizontalScrollViewEx.OnViewSizeChangedListener,
	PhotoLibraryLoader.OnPhotoLoaded
{
	/**
	 * Records which chance layer refreshAfterCommand last drew; a refresh starts that layer's
	 * frame animation only when the type differs from this value, so the first refresh after
	 * construction (None) animates and the repeated timer refreshes of the same type only update
	 * the text.
	 */
	enum ChancePopupType {
		None,
		MainPetChance,
		MainPetChance2,
		MainCookieChance
	}

    /**
     * Who owns the shown room. It stays Unknown until resolved: initControls sets Me when no
     * friendUid was given, and BestFriend or Friend come from comparing friendUid with the
     * profile's best friend uid, first in handleGetUserInfoCommand and again on resume in
     * updateRoomRelation. Friend makes the room read-only, marks pets inactive and blocks
     * receiving hearts.
     */
    enum RoomRelation
    {
        Unknown,
        Me,
        BestFriend,
        Friend
    }

	/**
	 * Screen modes, changed only through setUIMode. PetMenu, Edit and Play each inflate their own
	 * bottom panel into rootView; Init and Empty inflate none and only change which top-menu
	 * buttons show. Init hides the menu while the owner is unknown, and Empty is the default in a
	 * Friend room.
	 */
	enum UIMode
    {
        Init,
        Play, 		// play with pets
        PetMenu,	// select menu to do for pet
        Edit,		// edit room
		Empty
    }

    // set once the free storage space has been checked in this process
    static boolean storageChecked;

    ItemControl draggingItemControl;
    /**
     * Edit-mode item category last listed; setUIMode clears it whenever the new mode is not Edit.
     */
    ItemInfo.ItemCategory selectedCategory;
	/**
	 * Size of the floating item menu, measured once in positionItemMenu and reused for every later
	 * item, so all menus are centered using the first measurement.
	 */
	Point itemMenuSize;
    ArrayAdapter<RawDataItem> itemAdapter;
	/**
	 * 180 dp in pixels, computed in handleOnCreate; onObjMoved also uses it as the limit that
	 * keeps the top of a dragged edit item this far above the bottom of the background.
	 */
	int balloonMaxWidth;
	int itemCellSize;
	/**
	 * True while the pet menu shows the voice panel; setVoiceMode sets it together with loading.
	 */
	boolean voiceMode;
	/**
	 * Set when handleOnPause had to end voice mode, so handleOnResume can start listening again if
	 * the pet menu with a selected pet is still open.
	 */
	boolean voiceOnResume;
	ImageView micImage;
	TextView recognizedTextView;
    /**
     * GetUserInfo reply for the visited friend, the source of the friend's name, hearts, rooms and
     * like dates; onJsonResult writes the new heart count and like date back into it. Null in the
     * own room.
     */
    JSONObject friendBody;
	/**
	 * Uid of the visited friend; null in the own room, which is how most checks here tell the two
	 * apart.
	 */
	String friendUid;
	UserPetInfo targetPetInfo;
	int selectedIndex;
    String pendingMessage;
	String pendingText;
	boolean profileRequested;
	/**
	 * Pet whose naming, renaming or adoption animation is in progress; reply handlers read it when
	 * the server answers, isSelectedPet compares against it, and clearPetAction clears it.
	 */
	UserPetInfo selectedPetInfo;
	boolean waitingResult;
	/**
	 * Timer for the next full hour, replaced by each checkNewPetState and cancelled in onDestroy.
	 */
	DelayedCommand delayedCommand;
	/**
	 * Member uid seen at creation or at the last detected account change; handleOnResume compares
	 * it with the profile to notice that the profile now holds a different member.
	 */
	String lastMemberUid;
    /**
     * Lets onObjResourceReady paint the root view black only once, for the first object whose
     * resources are ready.
     */
    boolean backgroundSet;
	/**
	 * Order id for SetRoomDeco, taken from server time on the first attempt and kept through
	 * retries so a retried save sends the same id; handleSetRoomDecoCommand resets it to 0 after
	 * success.
	 */
	long lastActionTime;
	/**
	 * Pending chance-layer refresh; scheduleChanceTimer cancels the old one before creating a new
	 * one, so at most one is pending.
	 */
	DelayedCommand chanceTimer;
	/**
	 * Becomes true once GetItemInfo succeeds; onDecoClicked then opens edit mode without asking
	 * for sale info again during this activity's life.
	 */
	boolean balloonShown;
	/**
	 * View whose click is replayed through onClick once the storage permission (request 28) is
	 * granted.
	 */
	View captureButton;
	boolean roomLoaded;
    /**
     * Uid of a just-adopted pet taken from the intent; checkNewPetPopup consumes it and sets it
     * back to null.
     */
    String newPetUid;
	/**
	 * Pet handed over with observer code 49; playHelloScenario consumes it once.
	 */
	UserPetInfo helloPetInfo;
	/**
	 * Album loader kept between the pick request and its result so onActivityResult,
	 * onRequestPermissionsResult and onSaveInstanceState can pass it the callbacks.
	 */
	PhotoLibraryLoader photoLoader;
    /**
     * Timer that puts the static heart image back after the heart animation; playHeartAnimation
     * cancels it before starting a new run.
     */
    DelayedCommand heartAnimCommand;
	/**
	 * Makes checkNotiPopup, and the run counter it bumps, act only once per activity instance.
	 */
	boolean notiPopupChecked;
	/**
	 * Makes checkAttendancePopup open the attendance screen at most once per activity instance.
	 */
	boolean attendanceShown;
	boolean roadPopupShown;
    protected LinearLayout capturePanel;
    protected boolean isCapturing;
    /**
     * Floating menu with remove, flip, z-order, photo and move buttons over the focused item;
     * added to container on demand and removed by hideItemMenu.
     */
    protected View itemMenuView;
    /**
     * Top menu bar; most of its buttons are shown or hidden per mode and relation by the
     * init*Controls methods.
     */
    protected FrameLayout mainMenuPanel;
    /**
     * Bottom panel of the current mode, replaced on every setUIMode; null in Init and Empty, which
     * is why several methods check it before use.
     */
    protected FrameLayout modePanel;
    /**
     * Set instead of entering edit when checkNeedDownloadResource reports that resources must be
     * downloaded first.
     */
    protected boolean needEditMode;
    /**
     * Asks checkPopups to open the road screen before the other popups on its next run; cleared as
     * soon as it is read.
     */
    protected boolean needMasterRoadPopup;
    /**
     * Makes the next resume, popup close (UI command 7) or explicit reload rebuild the room
     * objects; reloadRoomControls clears it.
     */
    protected boolean needReloadObjs;
    /**
     * Requests a full user-data refresh on the next resume; raised by onResume when the profile
     * reports it needs an update and by showOfferWall, cleared when handleOnResume sends the
     * request.
     */
    protected boolean needUpdateProfile;
    protected boolean resDownloadChecked;
	/**
	 * Current screen mode, changed only by setUIMode.
	 */
	UIMode uiMode;
	boolean editModified;
	/**
	 * Own member uid, filled only when the room is the user's own.
	 */
	String myUid;
    /**
     * Horizontal list of items for the edit panel, found by initEditControls; selectTheme and
     * selectItemCategory replace its adapter.
     */
    HorizontalListView itemListView;
	ItemControl selectedItemControl;
	final int tagOne;
	final int tagTwo;
	final int tagThree;
	final int tagFour;
	final int tagFive;
	final int tagSix;
	final int tagSeven;
	final int tagEight;
	final int tagItemInfo;
	final int tagTen;
	final int tagEleven;
	final int tagTwelve;
    /**
     * Whether the top menu and mode panel are slid in; toggleMenu flips it, and capture and
     * pet-menu entry use it to put the menu back.
     */
    protected boolean menuVisible;
	RoomRelation userRelation;
	/**
	 * In-flight work whose completion changes button state: FeedingPet (tag 3) and UseItem (tag
	 * CMD_USE_ITEM) requests plus the like and heart-animation delays. isInFeeding and
	 * isInRequestingItemUse scan it, and each completion handler removes its own entry.
	 */
	ArrayList<Command> pendingCommands;
	String lastLogId;
	ChancePopupType chancePopupType;
	/**
	 * Pet-naming dialog opened by selectPet; non-null while open, which makes checkTutorialPopup
	 * report a popup as already shown. onPause dismisses it and clears the field.
	 */
	EditDialogPopupView menuPopup;
	/**
	 * Naming dialog opened by showUnnamedPetDialog, handled the same way as menuPopup.
	 */
	EditDialogPopupView editDialogPopup;
	/**
	 * Forces the road button to blink on the next updateRoadButton even after it was clicked;
	 * cleared when the blink starts.
	 */
	boolean roadBlinkRequested;
	/**
	 * Shared listener for chanceTimer: each firing calls refreshAfterCommand, which schedules the
	 * timer again with this same listener, so the chance layer keeps refreshing until
	 * cancelChanceTimer runs in handleOnPause or onDestroy.
	 */
	Command.OnCommandCompletedListener refreshAfterCommandListener;

	public NewMyRoomActivity()
	{
		tagOne = 1;
		tagTwo = 2;
		tagThree = 3;
		tagFour = 4;
		tagFive = 5;
		tagSix = 6;
		tagSeven = 7;
		tagEight = 8;
		tagItemInfo = 9;
		tagTen = 10;
		tagEleven = 11;
		tagTwelve = 12;
		menuVisible = true;
		userRelation = RoomRelation.Unknown;
		pendingCommands = new ArrayList<>();
		lastLogId = "0";
		chancePopupType = ChancePopupType.None;
		menuPopup = null;
		editDialogPopup = null;
		roadBlinkRequested = false;
		refreshAfterCommandListener = new Command.OnCommandCompletedListener() {
			@Override
			public void onCommandCompleted(Command command) {
				NewMyRoomActivity.this.refreshAfterCommand();
			}
		};
	}

	/**
	 * The MainActivity subclass always shows the own room, so a friendUid extra is ignored there;
	 * other instances read it from the launching intent.
	 */
	protected String getFriendUid()
	{
		if (this instanceof MainActivity) {
			return null;
		}
		return getIntent().getStringExtra("friendUid");
	}

	/**
	 * In MainActivity an intent carrying a friendUid has its roomNo ignored: 0 is returned and
	 * reloadRoomControls then falls back to the default room.
	 */
	protected int getInitialRoomNo()
	{
		if (this instanceof MainActivity && getIntent().getStringExtra("friendUid") != null) {
			return 0;
		}
		return getIntent().getIntExtra("roomNo", 0);
	}

	@Override
	protected void handleOnCreate(Bundle bundle)
	{
		if (Logger.canLog) {
			Logger.writeLog(Logger.TAG_LIFECYCLE, "handleOnCreate");
		}
		setContentView(R.layout.activity_new_my_room);
		super.handleOnCreate(bundle);
		// When the activity is recreated during an album pick, a new loader restores its state
		// from the bundle written in onSaveInstanceState, so the pick result can still be
		// delivered.
		if (PhotoLibraryLoader.isCapturing(bundle)) {
			photoLoader = new PhotoLibraryLoader();
			photoLoader.handleOnCreate(bundle, this);
		}
		// Read once here; onNewIntent reads it again when the running activity is reused.
		newPetUid = getIntent().getStringExtra("newPetUid");
		friendUid = getFriendUid();
		// An empty friend uid means the own room: friendUid is forced to null so later code needs
		// only a null test.
		if (TextUtil.isEmpty(friendUid)) {
			myUid = MyProfile.getInstance().getMemberUid();
			friendUid = null;
		}
		// Pixel sizes are computed once per creation from the current display metrics.
		balloonMaxWidth = DisplayUtil.PixelFromDP(180.0F);
		itemCellSize = (int) AppInfo.getInstance().VpToPixel(50.0F);
		// These eight observer codes stay registered until onDestroy, unlike the ones in
		// handleOnResume, which only live while the screen is resumed.
		EventDispatcher.getInstance().registerObserver(49, this);
		EventDispatcher.getInstance().registerObserver(27, this);
		EventDispatcher.getInstance().registerObserver(60, this);
		EventDispatcher.getInstance().registerObserver(74, this);
		EventDispatcher.getInstance().registerObserver(90, this);
		EventDispatcher.getInstance().registerObserver(93, this);
		EventDispatcher.getInstance().registerObserver(94, this);
		EventDispatcher.getInstance().registerObserver(99, this);
		// Baseline for the member-change test in handleOnResume.
		lastMemberUid = MyProfile.getInstance().getMemberUid();
		// Runs at most once per process because of the static storageChecked flag.
		checkStorageSpace();
	}

	/**
	 * A reused activity may receive a new adopted pet; the uid is taken from the new intent and
	 * the adoption check runs at once instead of waiting for the popup chain.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		newPetUid = intent.getStringExtra("newPetUid");
		checkNewPetPopup();
	}

	// Tries to reserve 30 MB once to warn the user when the device storage is almost full
	void checkStorageSpace()
	{
		if (storageChecked) {
			return;
		}
		// The flag is set before the attempt, so a failed check is not repeated on the next
		// creation in this process.
		storageChecked = true;
		String path = getFilesDir() + "/SPC.dat";
		// Creating a file of 31457280 bytes fails when that much space is not free; the user then
		// gets a toast and a problem record is written.
		if (!FileUtil.createEmptyFile(path, 31457280L)) {
			Toast.makeText(this, getString(R.string.etc_toast_insufficient_storage), Toast.LENGTH_LONG).show();
			ProblemManager.getInstance().writeProblem(new Problem("NO_SPACE", "Insufficient Storage"));
		}
		// The probe file is deleted whether creation worked or not, so the space is handed back.
		new File(path).delete();
	}

	@Override
	protected void initControls()
	{
		super.initControls();
		if (Logger.canLog) {
			Logger.writeLog(Logger.TAG_LIFECYCLE, "handleOnCreate");
		}
		mainMenuPanel = (FrameLayout) findViewById(R.id.layer_menu_panel);
		mainMenuPanel.findViewById(R.id.btn_deco).setOnClickListener(this);
		mainMenuPanel.findViewById(R.id.btn_main_cookie).setOnClickListener(this);
		mainMenuPanel.findViewById(R.id.layer_my_heart_panel).setOnClickListener(this);
		mainMenuPanel.findViewById(R.id.btn_log).setOnClickListener(this);
		mainMenuPanel.findViewById(R.id.btn_capture).setOnClickListener(this);
		mainMenuPanel.findViewById(R.id.btn_like).setOnClickListener(this);
		mainMenuPanel.findViewById(R.id.layer_my_room_button).setOnClickListener(this);
		mainMenuPanel.findViewById(R.id.btn_pet_park).setOnClickListener(this);
		mainMenuPanel.findViewById(R.id.btn_pet_cafe).setOnClickListener(this);
		mainMenuPanel.findViewById(R.id.btn_mound).setOnClickListener(this);
		mainMenuPanel.findViewById(R.id.layer_chance).setOnClickListener(this);
		mainMenuPanel.findViewById(R.id.btn_branch).setOnClickListener(this);
		mainMenuPanel.findViewById(R.id.btn_road).setOnClickListener(this);
		capturePanel = (LinearLayout) findViewById(R.id.layer_capture_panel);
		// Capture choices stay hidden until startCaptureUI slides them in.
		capturePanel.setVisibility(View.GONE);
		capturePanel.findViewById(R.id.btn_include_pet).setOnClickListener(this);
		capturePanel.findViewById(R.id.btn_exclude_pet).setOnClickListener(this);
		// The feed counter and the like layer start hidden; showMinusOneAnimation and
		// updateLikeLayer reveal them.
		findViewById(R.id.tv_minus_n).setVisibility(View.GONE);
		mainMenuPanel.findViewById(R.id.layer_like).setVisibility(View.GONE);
		// Init hides the owner-dependent parts of the top menu; force makes it apply regardless of
		// the previous mode.
		setUIMode(UIMode.Init, true);
		// For a friend room the relation is only known when the GetUserInfo reply arrives (tag 2),
		// so setup stops here; otherwise the room is the user's own and its default Play mode,
		// profile and badges are applied right away.
		if (userRelation == RoomRelation.Unknown) {
			if (friendUid != null) {
				requestFriendInfo();
				return;
			}
			userRelation = RoomRelation.Me;
			setUIMode(getDefaultMode(), true);
			updateUserProfile();
			updateNewBadges();
		}
		// Listens for size changes so the room is built once the scroll view has a height.
		scrollView.setListener(this);
	}

	/**
	 * A non-zero height means the scroll view has been measured; the room reload is deferred
	 * through a 1 ms DelayedCommand instead of running inside the size callback. Zero heights are
	 * ignored because reloadRoomControls would return early anyway.
	 */
	@Override
	public void onViewSizeChanged(HorizontalScrollViewEx view, int w, int h, int oldw, int oldh)
	{
		if (h > 0) {
			DelayedCommand command = new DelayedCommand(1L);
			command.setOnCommandResult(new Command.OnCommandCompletedListener() {
				@Override
				public void onCommandCompleted(Command command) {
					NewMyRoomActivity.this.reloadRoomControls();
				}
			});
			command.execute();
		}
	}

	/**
	 * Toys can be played only in the own or best friend's room, and never while editing.
	 */
	@Override
	protected boolean canPlayToy()
	{
		if (userRelation != RoomRelation.Me && userRelation != RoomRelation.BestFriend) {
			return false;
		}
		return !isEditingMode();
	}

	/**
	 * Only a plain Friend room is read-only; the best friend's room is not.
	 */
	@Override
	protected boolean isReadyOnly()
	{
		return userRelation == RoomRelation.Friend;
	}

	/**
	 * Friend rooms start in Empty, which has no bottom panel; the own and best friend's rooms
	 * start in Play.
	 */
	protected UIMode getDefaultMode()
	{
		if (userRelation == RoomRelation.Friend) {
			return UIMode.Empty;
		}
		return UIMode.Play;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The item list exists only if edit mode was entered at least once.
		if (itemListView != null) {
			itemListView.destroy();
		}
		// Mirrors the registrations made in handleOnCreate; the hourly and chance timers are
		// cancelled here as well.
		EventDispatcher.getInstance().unregisterObserver(49, this);
		EventDispatcher.getInstance().unregisterObserver(27, this);
		EventDispatcher.getInstance().unregisterObserver(60, this);
		EventDispatcher.getInstance().unregisterObserver(74, this);
		EventDispatcher.getInstance().unregisterObserver(90, this);
		EventDispatcher.getInstance().unregisterObserver(93, this);
		EventDispatcher.getInstance().unregisterObserver(94, this);
		EventDispatcher.getInstance().unregisterObserver(99, this);
		cancelHourlyTimer();
		cancelChanceTimer();
	}

	@Override
	protected boolean isEditingMode()
	{
		return uiMode == UIMode.Edit;
	}

	/**
	 * Friend rooms use 0 for the extra balloon possibility, all other rooms 1.
	 */
	@Override
	protected float getExtBalloonPossibility()
	{
		if (userRelation == RoomRelation.Friend) {
			return 0.0F;
		}
		return 1.0F;
	}

	@Override
	protected void onResume()
	{
		if (Logger.canLog) {
			Logger.writeLog(Logger.TAG_LIFECYCLE, "onResume");
		}
		super.onResume();
		// Only raised here; handleOnResume clears it when it requests the full user data, so a
		// needed update is not lost between resumes.
		if (!needUpdateProfile && MyProfile.getProfile().needUpdate()) {
			needUpdateProfile = true;
		}
		handleOnResume();
		// The road button is re-evaluated on every resume, after the room state is updated.
		updateRoadButton();
	}

	// Shows the "new" mark and animation on the road button when the road stage needs attention
	private void updateRoadButton()
	{
		// Left untouched while a pet-naming dialog is open.
		if (editDialogPopup == null && menuPopup == null) {
			RoadProc roadProc = MyProfile.getProfile().getRoadProc();
			// An inactive road hides the button together with its "new" mark.
			if (!roadProc.isActivated()) {
				setPanelVisibility(View.GONE);
				return;
			}
			boolean goalReached;
			// Stage 0 never counts as reached. Type "A" compares state and goal as strings; other
			// types parse both as integers, so state "7" with goal "5" counts as reached and state
			// "4" with goal "5" does not.
			if (roadProc.getStage() > 0) {
				if ("A".equalsIgnoreCase(roadProc.getType())) {
					goalReached = roadProc.getState().equals(roadProc.getGoal());
				} else if (Integer.parseInt(roadProc.getState()) >= Integer.parseInt(roadProc.getGoal())) {
					goalReached = true;
				} else {
					goalReached = false;
				}
			} else {
				goalReached = false;
			}
			if (mainMenuPanel != null) {
				// The mark is hidden only when the button was clicked before, the goal is not
				// reached and no blink was requested; in every other case the button animates and
				// shows the mark.
				if (PrefUtil.getBoolValue(this, "road_btn_clicked", false) && !goalReached && !roadBlinkRequested) {
					mainMenuPanel.findViewById(R.id.iv_new_road).setVisibility(View.GONE);
				} else {
					// Any failure while starting the drawable animation is swallowed, leaving the
					// button still.
					try {
						roadBlinkRequested = false;
						((AnimationDrawable) ((ImageView) mainMenuPanel.findViewById(R.id.btn_road))
								.getDrawable()).start();
						mainMenuPanel.findViewById(R.id.iv_new_road).setVisibility(View.VISIBLE);
					} catch (Throwable e) {}
				}
			}
		}
	}

	/**
	 * Called when the road button is clicked; failures are swallowed as in updateRoadButton.
	 */
	private void stopRoadButtonAnimation()
	{
		if (mainMenuPanel == null) {
			return;
		}
		try {
			((AnimationDrawable) ((ImageView) mainMenuPanel.findViewById(R.id.btn_road))
					.getDrawable()).stop();
			mainMenuPanel.findViewById(R.id.iv_new_road).setVisibility(View.GONE);
		} catch (Throwable e) {}
	}

	protected void handleOnResume()
	{
		// These eleven codes are unregistered in handleOnPause, so their events reach the activity
		// only while resumed.
		EventDispatcher.getInstance().registerObserver(47, this);
		EventDispatcher.getInstance().registerObserver(28, this);
		EventDispatcher.getInstance().registerObserver(32, this);
		EventDispatcher.getInstance().registerObserver(33, this);
		EventDispatcher.getInstance().registerObserver(25, this);
		EventDispatcher.getInstance().registerObserver(48, this);
		EventDispatcher.getInstance().registerObserver(51, this);
		EventDispatcher.getInstance().registerObserver(21, this);
		EventDispatcher.getInstance().registerObserver(55, this);
		EventDispatcher.getInstance().registerObserver(54, this);
		EventDispatcher.getInstance().registerObserver(57, this);
		// Decides whether checkPopups runs at the end; it stays false only on the path that calls
		// requestAllUserData.
		boolean needCheckPopups = false;
		// In Init the owner is not known yet, so nothing is reloaded and only popups are checked.
		if (uiMode != UIMode.Init) {
			updateUserProfile();
			loadRoomData();
			updateNewBadges();
			// In the own room a different member uid in the profile means the account changed: the
			// baseline is updated and the default mode is rebuilt with force.
			if (friendUid == null && !lastMemberUid.equals(MyProfile.getInstance().getMemberUid())) {
				lastMemberUid = MyProfile.getInstance().getMemberUid();
				setUIMode(getDefaultMode(), true);
				needCheckPopups = true;
			} else if (uiMode != UIMode.Edit) {
				boolean isMe = userRelation == RoomRelation.Me;
				// Outside edit mode the room is rebuilt when a reload was flagged, or in the own
				// room when the pet controls no longer match the current room's visible pets, for
				// example 2 controls against 3 visible pets, or when no room is current.
				boolean petCountChanged = !(currentRoomInfo != null && petControls.size()
						== MyProfile.getPets().getVisiblePetInfos(currentRoomInfo.getRoomNo()).length);
				if (needReloadObjs || isMe && petCountChanged) {
					reloadRoomControls();
				}
				// A pending profile update fetches all user data instead of greeting the pet and
				// re-checking the relation.
				if (needUpdateProfile) {
					needUpdateProfile = false;
					requestAllUserData(true, MyProfile.FLAG_USER_DATA_ALL);
				} else {
					greetSelectedPet();
					updateRoomRelation();
					needCheckPopups = true;
				}
			} else {
				// In edit mode nothing is reloaded, so unsaved edits stay on screen.
				needCheckPopups = true;
			}
		} else {
			needCheckPopups = true;
		}
		// Restarts the hourly timer on every resume.
		checkNewPetState();
		if (needCheckPopups) {
			checkPopups();
		}
		// Voice mode left by handleOnPause starts again while the pet menu is still up.
		if (voiceOnResume) {
			voiceOnResume = false;
			// Listening needs the pet of the still-open menu; otherwise the remembered request is
			// dropped.
			if (uiMode == UIMode.PetMenu && selectedPetControl != null) startVoice();
		}
	}

	/**
	 * A visited friend can become or stop being the best friend while the screen was away; on a
	 * change the default mode is applied with force, which also reloads the room.
	 */
	void updateRoomRelation()
	{
		if (friendUid == null) {
			return;
		}
		RoomRelation relation;
		if (friendUid.equals(MyProfile.getProfile().getBestFriendUid())) {
			relation = RoomRelation.BestFriend;
		} else {
			relation = RoomRelation.Friend;
		}
		if (relation != userRelation) {
			userRelation = relation;
			setUIMode(getDefaultMode(), true);
		}
	}

	@Override
	protected void onPause()
	{
		if (Logger.canLog) {
			Logger.writeLog(Logger.TAG_LIFECYCLE, "onPause");
		}
		super.onPause();
		handleOnPause();
		// Naming dialogs are dismissed on pause and their fields cleared, so checkTutorialPopup no
		// longer treats them as open and can show them again when needed.
		if (menuPopup != null) {
			menuPopup.dismiss();
			menuPopup = null;
		}
		if (editDialogPopup != null) {
			editDialogPopup.dismiss();
			editDialogPopup = null;
		}
	}

	protected void handleOnPause()
	{
		EventDispatcher.getInstance().unregisterObserver(47, this);
		EventDispatcher.getInstance().unregisterObserver(28, this);
		EventDispatcher.getInstance().unregisterObserver(32, this);
		EventDispatcher.getInstance().unregisterObserver(33, this);
		EventDispatcher.getInstance().unregisterObserver(25, this);
		EventDispatcher.getInstance().unregisterObserver(48, this);
		EventDispatcher.getInstance().unregisterObserver(51, this);
		EventDispatcher.getInstance().unregisterObserver(21, this);
		EventDispatcher.getInstance().unregisterObserver(55, this);
		EventDispatcher.getInstance().unregisterObserver(54, this);
		EventDispatcher.getInstance().unregisterObserver(57, this);
		// Voice mode is ended without animation and remembered in voiceOnResume; the chance timer
		// stays stopped until the next refreshAfterCommand.
		if (voiceMode) {
			setVoiceMode(false, false);
			voiceOnResume = true;
		}
		cancelChanceTimer();
	}

	@Override
	public void onBackPressed()
	{
		// Back closes, in this order, an open popup, the capture panel, edit mode (asking first
		// when there are changes) and voice mode; only when none applies does the activity handle
		// it normally.
		if (tryDismissPopupView()) {
			return;
		}
		if (isCapturing) {
			finishCaptureUI(false);
		} else if (uiMode == UIMode.Edit) {
			confirmCancelEdit();
		} else if (voiceMode) {
			setVoiceMode(false, true);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void updateCookieCount()
	{
		// A cookie change redraws the whole own profile bar.
		updateMyProfile();
	}

	@Override
	protected void handleOnUserDataReady(boolean fromServer)
	{
		// After user data arrives the profile, room objects and badges are redrawn and the popup
		// chain runs.
		super.handleOnUserDataReady(fromServer);
		updateUserProfile();
		reloadRoomControls();
		updateNewBadges();
		checkPopups();
	}

	@Override
	protected boolean isPetInactive()
	{
		// Pets in a plain Friend room are inactive.
		return userRelation == RoomRelation.Friend;
	}

	@Override
	protected boolean canReceiveHeart()
	{
		// Hearts can be received in the own and best friend's rooms only.
		return userRelation != RoomRelation.Friend;
	}

	void requestItemInfo()
	{
		// Posts the date of the cached raw item data as updateDate; tag 9 routes the reply to
		// handleItemSaleInfoCommand, which then enters edit mode.
		AlertUtil.showProgress(this);
		JSONCommand command = new JSONCommand(this, Constants.getAPIUrl("GetItemInfo"));
		command.setTag(9);
		command.addPostBodyVariable("updateDate", "" + RawData.getInstance().getRawDataItemsDate());
		command.setOnCommandResult(this);
		command.execute();
	}

	// Shows at most one pending popup in my own room; returns true when one was shown
	protected boolean checkPopups()
	{
		// The popup chain applies only to the own room.
		if (userRelation != RoomRelation.Me) {
			return false;
		}
		// Order matters: each check returns true once it has opened something, so the later checks
		// wait for the next call, such as the notice dialog's dismiss listener, a closed chance
		// popup (UI command 7) or the next resume.
		if (checkRecoveryAlert()) {
			return true;
		}
		// A requested road screen comes right after the recovery alert; the flag is cleared even
		// when the road is not active and nothing opens.
		if (needMasterRoadPopup) {
			needMasterRoadPopup = false;
			if (showRoadPopup()) {
				return true;
			}
		}
		if (checkAttendancePopup()) {
			return true;
		}
		if (checkNotiPopup()) {
			return true;
		}
		if (checkChancePopup()) {
			return true;
		}
		if (checkEventPopup()) {
			return true;
		}
		if (checkTutorialPopup()) {
			return true;
		}
		if (checkNewPetPopup()) {
			return true;
		}
		if (checkRoadPopup()) {
			return true;
		}
		return false;
	}

	boolean checkChancePopup()
	{
		// The very first time a pet chance is current the popup opens, and the preference flag is
		// set to false so this branch fires only once on the device.
		if (ChanceManager.getInstance().getCurrentChanceType() == ChanceManager.ChanceType.PetChance
				&& PrefUtil.getBoolValue(this, "chance.pet.first", true)) {
			PrefUtil.setBoolValue(this, "chance.pet.first", false);
			showChancePopup();
			return true;
		}
		// ChanceManager can request the popup by itself through checkNeedMyRoomPopup.
		if (ChanceManager.getInstance().checkNeedMyRoomPopup()) {
			showChancePopup();
			return true;
		}
		// The stored end date records which package offer was already shown, so each new end date
		// shows the popup once: stored 0 with end date D shows it and stores D, and the next call
		// with D skips it.
		if (MyProfile.getProfile().isShowPackage()) {
			long shownEndDate = PrefUtil.getLongValue(this, "chance.package.discount", 0L);
			if (MyProfile.getProfile().getPackageEndDate() != shownEndDate) {
				PrefUtil.setLongValue(this, "chance.package.discount", MyProfile.getProfile().getPackageEndDate());
				showPackageChancePopup();
				return true;
			}
		}
		// The second pet chance is handled the same way, keyed on its begin date.
		if (MyProfile.getProfile().isPetChance2Avail()) {
			long shownBeginDate = PrefUtil.getLongValue(this, "chance.pet.vip", 0L);
			if (MyProfile.getProfile().getPc2BeginDate() != shownBeginDate) {
				PrefUtil.setLongValue(this, "chance.pet.vip", MyProfile.getProfile().getPc2BeginDate());
				showChancePopup();
				return true;
			}
		}
		return false;
	}

	void showPackageChancePopup()
	{
		new PackageChancePopupView(this, popupController, this).show();
	}

	void showChancePopup()
	{
		// The cookie-chance request is cleared first, even when no popup follows.
		ChanceManager.getInstance().setNeedCookieChancePopup(false);
		// Nothing opens for a user without an account.
		if (!MyProfile.getInstance().hasAccount()) {
			return;
		}
		// A running pet chance wins over the second pet chance; with neither, the cookie chance
		// screen is opened instead of a popup.
		if (ChanceManager.getInstance().getCurrentChanceType() == ChanceManager.ChanceType.PetChance) {
			new PetChancePopupView(this, popupController, this, false).show();
		} else if (MyProfile.getProfile().isPetChance2Avail()) {
			new PetChancePopupView(this, popupController, this, true).show();
		} else {
			startActivity(new Intent(this, CookieChanceActivity.class));
		}
	}

	boolean checkAttendancePopup()
	{
		if (attendanceShown) {
			return false;
		}
		// Opens only when a reward for today is waiting.
		if (!MyProfile.getProfile().hasTodayAttReward()) {
			return false;
		}
		attendanceShown = true;
		startActivity(new Intent(this, AttendanceCheckActivity.class));
		return true;
	}

	boolean checkNotiPopup()
	{
		if (notiPopupChecked) {
			return false;
		}
		// The stored run counter grows by one per activity instance, because notiPopupChecked
		// stops any later call.
		PrefUtil.setConfigLong(this, "app.info.run_count", PrefUtil.getConfigLong(this, "app.info.run_count", 0L) + 1L);
		notiPopupChecked = true;
		NotiPopupData[] availNotiPopup = NotiPopupManager.getInstance().getAvailNotiPopup();
		if (availNotiPopup.length == 0) {
			return false;
		}
		NoticePopupDialog dialog = new NoticePopupDialog(this, availNotiPopup);
		// Dismissing the notice dialog runs checkPopups again so the next pending popup in the
		// chain can appear.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				NewMyRoomActivity.this.checkPopups();
			}
		});
		dialog.show();
		return true;
	}

	boolean checkRoadPopup()
	{
		if (!MyProfile.getProfile().getRoadProc().isActivated()) {
			return false;
		}
		// showRoadPopup sets roadPopupChecked, so the road screen is offered at most once per
		// instance through this check.
		if (roadPopupChecked) {
			return false;
		}
		// A hide date falling on today suppresses the popup until the date changes; 0 means it was
		// never hidden.
		long hideRoadDate = PrefUtil.getLongValue(this, "hideRoadDate", 0L);
		if (hideRoadDate != 0L && DateUtils.isToday(hideRoadDate)) {
			return false;
		}
		showRoadPopup();
		return true;
	}




    /**
     * Set from the friend reply's isFriend value, true only for "Y"; gates the like layer and the
     * log button in Empty mode.
     */
    boolean initDone;
    /**
     * Item currently showing the floating menu; hideItemMenu, setUIMode and removeCurrentItem
     * clear it.
     */
    ItemControl focusedItemControl;

    /**
     * Only refreshes the toy counters of the Play panel, since other modes have no toy list; each
     * cell's ItemControl goes to updateToyCount, which also disables cells with a UseItem in
     * flight.
     */
    void loadRoomData() {
        if (uiMode == UIMode.Play && modePanel != null) {
            LinearLayout toyList = (LinearLayout)this.modePanel.findViewById(R.id.layer_toy_list);
            if (toyList == null) return;
            int count = toyList.getChildCount();
            for (int i=0; i<count; i++) {
                ItemControl itemControl = (ItemControl)toyList.getChildAt(i).findViewById(R.id.item_control);
                if (itemControl == null) continue;
                updateToyCount(itemControl);
            }
        }
    }

    String lastMessage;


    boolean itemMenuVisible;
    boolean voiceModeOn;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_main_cookie: showMainCookie(); break;
            case R.id.btn_toy_store: showToyStore(); break;
            case R.id.btn_road: {
                // The first click is stored in preferences, after which updateRoadButton hides the
                // mark unless the goal is reached or a blink is requested; the animation stops at
                // once.
                if (!PrefUtil.getBoolValue(this, "road_btn_clicked", false)) {
                    PrefUtil.setBoolValue(this, "road_btn_clicked", true);
                }
                stopRoadButtonAnimation();
                showRoadPopup();
            } break;
            case R.id.btn_category_floor: selectItemCategory(ItemInfo.ItemCategory.Floor); break;
            case R.id.btn_category_floor_deco: selectItemCategory(ItemInfo.ItemCategory.FloorDeco); break;
            case R.id.btn_category_wall_deco: selectItemCategory(ItemInfo.ItemCategory.WallDeco); break;
            case R.id.btn_category_pet_item: selectItemCategory(ItemInfo.ItemCategory.PetItem); break;
            case R.id.btn_category_wallpaper: selectItemCategory(ItemInfo.ItemCategory.Wallpaper); break;
            case R.id.btn_exclude_pet: captureScreen(false); break;
            case R.id.btn_include_pet: captureScreen(true); break;
            case R.id.btn_capture: this.startCaptureUI(); break;
            case R.id.btn_change_theme: showThemeDialog(); break;
            case R.id.layer_chance: showPetChancePopup(); break;
            case R.id.btn_home_toggle: toggleConfirmHomePet(); break;
            case R.id.btn_deco: onDecoClicked(); break;

            case R.id.btn_like: sendLike(); break;
            case R.id.btn_branch: BranchUtil.openBranchApplication(this, null); break;

            case R.id.layer_my_room_button: showRoomSelector(); break;

            // Both name areas start a rename, which renamePet ignores outside the own room.
            case R.id.layer_pet_name: case R.id.layer_voice_pet_name: renamePet(); break;
            case R.id.iv_my_profile: case R.id.layer_my_heart_panel: this.openUserProfile(); break;
            case R.id.btn_log: this.openUserLog(); break;
            // Mic and voice buttons share startVoice, which asks for the audio permission first
            // where needed.
            case R.id.btn_voice: case R.id.btn_voice_mic: startVoice(); break;
            case R.id.btn_voice_pet_menu_close: setVoiceMode(false, true); break;
            case R.id.btn_voice_guide: showVoiceGuide(); break;

            case R.id.btn_hello: this.onClickBtnHello(); break;
            case R.id.btn_pet_menu_close: closePetMenu(); break;
            case R.id.btn_kakao: onClickBtnKakao(v); break;

            case R.id.btn_feed_all: onClickFeedAll(); break;
            case R.id.btn_feeding: onClickFeeding(); break;

            case R.id.btn_pet_cafe: showPetCafe(); break;
            case R.id.btn_pet_park: showPetPark(); break;
            case R.id.btn_mound: showMound(); break;

            case R.id.btn_edit_save: this.confirmSaveDeco(); break;
            case R.id.btn_edit_close: this.confirmCancelEdit(); break;
        }
    }


    void showThemeDialog() {
        ArrayList<String> themes = new ArrayList<>();
        themes.add(this.getString(R.string.myroom_ui_theme_all));
        themes.add(this.getString(R.string.myroom_ui_theme_my_items));
        for (ThemeData theme : RawData.getInstance().getThemes()) {
            themes.add(theme.getThemeName());
        }
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setItems(themes.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Rows 0 and 1 are built here with the fixed theme keys "0" (all items, category
                // tabs) and "-1" (owned items); later rows map to the RawData themes shifted by
                // two, so row 3 selects themes[1].
                switch (which) {
                    case 0: selectTheme(new ThemeData("0", NewMyRoomActivity.this.getString(R.string.myroom_ui_theme_all))); break;
                    case 1: selectTheme(new ThemeData("-1", NewMyRoomActivity.this.getString(R.string.myroom_ui_theme_my_items))); break;
                    default: selectTheme(RawData.getInstance().getThemes()[which - 2]); break;
                }
            }
        });
        dlg.show();
    }

    ItemControl itemControl;

    void closePetMenu() {
        // Only leaves PetMenu; the default mode is applied without force.
        if (uiMode != UIMode.PetMenu) return;
        this.setUIMode(this.getDefaultMode(), false);
    }

    void sendLike() {
        // The like balloon is hidden right away; tag 11 sends the SetLike reply to onJsonResult.
        View heartBalloon = mainMenuPanel.findViewById(R.id.layer_like_balloon);
        if (heartBalloon != null) {
            heartBalloon.clearAnimation();
            heartBalloon.setVisibility(View.INVISIBLE);
        }
        AlertUtil.showProgress(this);

        JSONCommand command = new JSONCommand(this, Constants.getAPIUrl("SetLike"));
        command.setOnCommandResult(this);
        command.addPostBodyVariable("friendUid", friendUid);
        command.setTag(11);
        command.execute();
    }

    @Override
    protected String getInitialPlayScenario() {
        // Scenario chosen by relation: "myroom" for the own room, "bffroom" for the best friend's,
        // "froom" otherwise.
        if (this.userRelation == RoomRelation.Me) return "myroom";
        else if (this.userRelation == RoomRelation.BestFriend) return "bffroom";
        return "froom";
    }
    void showRoomSelector() {
        // The own room offers its room list keyed by the current room's color; a friend's room
        // lists the friend's rooms and pets loaded from GetUserInfo together with the friend's
        // name.
        if (this.userRelation == RoomRelation.Me) {
            new SelectMyRoomPopupView(this, popupController, this, this.currentRoomInfo.getColor()).show();
        }
        else {
            String friendName = new HelloPetFriend(this.friendBody).getName();
            new SelectFriendRoomPopupView(this, popupController, this, this.roomInfos, this.currentRoomInfo, this.petInfos, friendName).show();
        }
    }

    void refreshRoomButton() {
        if (currentRoomInfo == null) return;
        if (userRelation == RoomRelation.Me) {
            // In the own room the room is re-read from the profile, so a renamed or recolored room
            // shows its current data.
            currentRoomInfo = MyProfile.getRooms().findMyRoomByNo(currentRoomInfo.getRoomNo());
        }
        ((TextView)mainMenuPanel.findViewById(R.id.tv_my_room_name)).setText(currentRoomInfo.getRoomName());
        boolean isDefaultRoom = currentRoomInfo.isDefault();
        mainMenuPanel.findViewById(R.id.iv_default_room).setVisibility(isDefaultRoom ? View.VISIBLE : View.GONE);

        // Colors wrap into 1 to 7: color 9 gives (8 % 7) + 1 = 2 and bg_btn_room_2, color 7 gives
        // 7, and color 0 gives 0, which falls to the default bg_btn_room_1.
        int colorControl = (currentRoomInfo.getColor() - 1) % 7 + 1;
        int bgRes = R.drawable.bg_btn_room_1;
        switch (colorControl) {
            case 2: bgRes = R.drawable.bg_btn_room_2; break;
            case 3: bgRes = R.drawable.bg_btn_room_3; break;
            case 4: bgRes = R.drawable.bg_btn_room_4; break;
            case 5: bgRes = R.drawable.bg_btn_room_5; break;
            case 6: bgRes = R.drawable.bg_btn_room_6; break;
            case 7: bgRes = R.drawable.bg_btn_room_7; break;
        }
        mainMenuPanel.findViewById(R.id.view_bg_my_room_button).setBackgroundResource(bgRes);
    }

    void onDecoClicked() {
        // Three stages per click: an unclaimed deco achievement is unlocked first (its reply calls
        // this method again after OK), then sale info is fetched once (its reply enters edit
        // mode), and after that edit mode opens directly.
        boolean needUnlockAchievement = AchievementManager.getInstance().getAchievementReward("deco") != null && !AchievementManager.getInstance().isAchieved("deco");
        if (needUnlockAchievement) {
            unlockDecoAchievement();
        }
        else if (balloonShown == false) {
            requestItemInfo();
        }
        else {
            this.enterEditMode();
        }
    }

    void enterEditMode() {
        // Hearts are synced before editing starts. checkNeedDownloadResource returns false in this
        // class, so Edit is set at once; an override that needs a download leaves needEditMode set
        // instead.
        HeartManager.getInstance().syncCount(true);

        // 리소스 다운로드가 필요하면 다운로드 이후에 에디트 모드로 진입한다
        this.resDownloadChecked = false;
        if (checkNeedDownloadResource() == false) {
            setUIMode(UIMode.Edit, false);
        }
        else {
            needEditMode = true;
            return;
        }
    }

    void unlockDecoAchievement() {
        // Tag 10 routes the reply to handleEditRewardCommand.
        AlertUtil.showProgress(this);
        JSONCommand cmd = new JSONCommand(this, Constants.getAPIUrl("SetAchievement"));
        cmd.setOnCommandResult(this);
        cmd.setTag(10);
        cmd.addPostBodyVariable("type", "deco");
        cmd.execute();
    }

    void renamePet() {
        // Works only for a selected pet in the own room. An alter-name value of 0 only shows the
        // already-renamed alert; otherwise an edit dialog carries the pet as its data and hands
        // the typed text to requestPetRename.
        if (this.selectedPetControl == null || this.userRelation != RoomRelation.Me) return;
        final UserPetInfo pet = this.selectedPetControl.getUserPetInfo();
        if (pet.getAlterName() == 0) {
            AlertUtil.showAlertOK(this, this.getString(R.string.myroom_already_renamed));
        }
        else {
            AlertUtil.OnAlertEditResult listener = new AlertUtil.OnAlertEditResult() {
                @Override
                public void onAlertEditResult(int tag, Object data, String text) {
                    UserPetInfo pet = (UserPetInfo) data;
                    requestPetRename(pet, text);
                }

                @Override
                public void onAlertEditCancelled(int tag, Object data) {

                }
            };
            AlertUtil.showAlertEdit(this, String.format(this.getString(R.string.myroom_alert_input_new_name), pet.getName()), "", "", this.getString(R.string.myroom_ui_pet_name), listener, 0, pet, this.getString(R.string.common_button_modify), this.getString(R.string.common_button_cancel));
        }
    }

    void requestPetRename(UserPetInfo pet, String newPetName) {
        // The pet is kept in selectedPetInfo because handleRenamePetCommand renames it locally
        // when the server sends no pet list; the new name travels as the command data and tag 6
        // routes the reply.
        this.selectedPetInfo = pet;

        AlertUtil.showProgress(this);

        JSONCommand command = new JSONCommand(this, Constants.getAPIUrl("SetPetName"));
        MyProfile.getInstance().addUserDataSerial(command, MyProfile.FLAG_USER_DATA_PETS, false);
        command.setOnCommandResult(this);
        command.setData(newPetName);
        command.setTag(6);
        command.addPostBodyVariable("petUid", pet.getObjId());
        command.addPostBodyVariable("name", newPetName);
        command.execute();
    }

    void openUserLog() {
        // A banned user gets the ban message instead. For a friend the log screen also receives
        // the friend's uid and name.
        if (MyProfile.getProfile().showBannedMessage(this)) return;

        Intent intent = new Intent(this, UserLogActivity.class);
        if (this.userRelation != RoomRelation.Me) {
            intent.putExtra("friendUid", this.friendUid);
            intent.putExtra("friendName", new HelloPetFriend(this.friendBody).getName());
        }
        startActivity(intent);
    }

    void openUserProfile() {
        Intent intent = new Intent(this, UserProfileActivity.class);
        // For a friend the profile screen gets the friend's uid and a hideVisit flag.
        if (this.userRelation != RoomRelation.Me) {
            intent.putExtra("friendUid", this.friendUid);
            intent.putExtra("hideVisit", true);
        }
        startActivity(intent);
    }

    protected void onClickBtnHello() {
        // Banned users are stopped first; with no friends the friend list opens instead, and
        // otherwise the hello screen receives the selected pet.
        if (MyProfile.getProfile().showBannedMessage(this)) return;
        if (MyProfile.getProfile().getFriendCount() == 0) {
            showFriendList();
            return;
        }

        Intent intent = new Intent(this, SendHelloActivity.class);
        // pet 선택 정보
        intent.putExtra("petInfo", this.selectedPetControl.getUserPetInfo());
        startActivity(intent);
    }

    UserPetInfo actionPet;
    int cntPets;
    int cntItems;
    protected void onClickBtnKakao(View v) {
        // The target app must be installed, else an alert names the app to install.
        if (!AppUtil.isAppInstalled(this, "com.kakao.talk")) {
            AlertUtil.showAlertOK(this, String.format(this.getString(R.string.myroom_alert_need_install_app), this.getString(R.string.home_ui_app_kakao_talk)));
            return;
        }

        // On Android M and later without storage permission the clicked view is saved and request
        // 28 is made; onRequestPermissionsResult replays onClick on it once granted. Otherwise the
        // pet is kept in actionPet for handleSelectedAction and the action popup opens.
        if (VERSION.SDK_INT >= VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            this.captureButton = v;
            requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.etc_permission_storage, 28);
            return;
        }

        this.actionPet = this.selectedPetControl.getUserPetInfo();
        new SendMyPetActionPopupView(this, popupController, this, this.selectedPetControl.getUserPetInfo()).show();
    }

    protected void onClickFeedAll() {
        int cookieCount = MyProfile.getProfile().getCookieCount();
        int petCount = this.petControls.size();

        // Feeding every pet costs one cookie each: 2 cookies with 3 pets leads to the
        // cookie-screen offer, while 3 or more sends one request for all three.
        if (cookieCount < petCount) {
            AlertUtil.showAlertConfirm(this, true, Constants.getResString(R.string.menu_alert_no_cookie), Constants.getResString(R.string.common_button_ok), Constants.getResString(R.string.common_button_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showMainCookie();
                }
            }, null);
            return;
        }

        sendFeedingPetRequest(petCount, null);
    }

    protected void onClickFeeding() {
        // Needs a selected pet and at least one cookie.
        if (this.selectedPetControl == null) return;
        if (MyProfile.getProfile().getCookieCount() < 1) {
            AlertUtil.showAlertConfirm(this, true, Constants.getResString(R.string.menu_alert_no_cookie), Constants.getResString(R.string.common_button_ok), Constants.getResString(R.string.common_button_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showMainCookie();
                }
            }, null);
            return;
        }
        sendFeedingPetRequest(1, this.selectedPetControl);
    }

    protected void sendFeedingPetRequest(int count, PetControl selectedPet) {
        // One FeedingPet request covers both cases: cookie carries the count and petUid names the
        // chosen pet or, when feeding all, the first pet. The command joins pendingCommands before
        // it runs so updateFeedButton below can disable the button at once.
        if (this.petControls.size() == 0) return;
        JSONCommand command = new JSONCommand(this, Constants.getAPIUrl("FeedingPet"));
        MyProfile.getInstance().addUserDataSerial(command, MyProfile.FLAG_USER_EXCEPT_NOTICE_LIST, false);
        pendingCommands.add(command);
        if (selectedPet != null) {
            command.addPostBodyVariable("petUid", selectedPet.getUserPetInfo().getObjId());
        }
        else {
            command.addPostBodyVariable("petUid", this.petControls.get(0).getUserPetInfo().getObjId());
        }
        command.addPostBodyVariable("cookie", count + "");
        command.setTag(3);
        // Data holds the pet only when count is 1, so null data means feeding all, which
        // isInFeeding treats as busy for every pet; feeding all with a single pet also passes a
        // null pet here.
        if (count == 1) command.setData(selectedPet);

        command.setOnCommandResult(this);
        command.execute();

        updateFeedButton();
    }

    protected void requestFriendInfo() {
        // Tag 2 routes the reply to handleGetUserInfoCommand, which resolves the relation and
        // loads the friend's rooms and pets.
        AlertUtil.showProgress(this);
        JSONCommand cmd = new JSONCommand(this, Constants.getAPIUrl("GetUserInfo"));
        cmd.setOnCommandResult(this);
        cmd.setTag(2);
        cmd.addPostBodyVariable("targetUid", friendUid);
        cmd.execute();
    }

    protected void showFriendList() { startActivity(new Intent(this, FriendListActivity.class)); }

    protected void showPetCafe() {
        // Banned users get the ban message instead of the pet cafe.
        if (MyProfile.getProfile().showBannedMessage(this)) return;
        startActivity(new Intent(this, ArticleListActivity.class));
    }
    protected void showPetPark() {
        startActivity(new Intent(this, PetParkActivity.class));
    }
    protected void showMound() {
        startActivity(new Intent(this, MoundActivity.class));
    }







    /**
     * Set by showRoadPopup so checkRoadPopup does not offer the road again during this instance.
     */
    boolean roadPopupChecked;

    /**
     * Mirrors voiceMode; setVoiceMode uses it as its guard, and setUIMode and showPetMenu read it
     * to learn whether voice was running.
     */
    boolean loading;

    boolean pendingReload;
    /**
     * Friends flag of the last SetRoomDeco request, reused by the retry in
     * handleSetRoomDecoCommand.
     */
    boolean decoReloadFlag;

    protected void confirmSaveDeco()
    {
        // A room must keep a wallpaper and a floor; saving is refused while either is missing.
        if (!EditRoomManager.getInstance().hasItemCategory(ItemInfo.ItemCategory.Wallpaper))
        {
            AlertUtil.showAlertOK(this, getString(R.string.myroom_ui_edit_no_wallpaper));
            return;
        }

        if (!EditRoomManager.getInstance().hasItemCategory(ItemInfo.ItemCategory.Floor))
        {
            AlertUtil.showAlertOK(this, getString(R.string.myroom_ui_edit_no_floor));
            return;
        }

        EditRoomManager.CostMode costMode = EditRoomManager.getInstance().getCostMode();
        boolean withHeart = costMode == EditRoomManager.CostMode.Heart;

        // Nothing changed: confirming only drops the edit session and returns to Play.
        if (!EditRoomManager.getInstance().isModified())
        {
            AlertUtil.showAlertConfirm(this, getString(R.string.myroom_alert_no_change), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    EditRoomManager.getInstance().clear();
                    setUIMode(UIMode.Play, false);
                }
            }, null);
            return;
        }

        // Changes that cost nothing get a plain confirmation.
        int neededCount = EditRoomManager.getInstance().getNeededCost();
        if (neededCount == 0)
        {
            AlertUtil.showAlertConfirm(this, getString(R.string.myroom_alert_save_changes), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    sendSetRoomDecoRequest(false);
                }
            }, null);
        }
        else
        {
            int myCount = MyProfile.getProfile().getMyCost();
            // Too little currency: in heart mode only an alert shows, in cookie mode the alert
            // offers the cookie screen. Needing 120 with 100 owned formats 120 and the missing 20.
            if (myCount < neededCount)
            {
                String format2;
                if (withHeart)
                {
                    format2 = getString(R.string.myroom_alert_save_need_more_heart);
                    AlertUtil.showAlertOK(this, String.format(format2, TextUtil.getCommaNumber(neededCount), TextUtil.getCommaNumber(neededCount - myCount)));
                }
                else
                {
                    format2 = getString(R.string.myroom_alert_save_need_more_cookie);
                    AlertUtil.showAlertConfirm(this, String.format(format2, TextUtil.getCommaNumber(neededCount), TextUtil.getCommaNumber(neededCount - myCount)),
                                               new DialogInterface.OnClickListener()
                                               {
                                                   @Override
                                                   public void onClick(DialogInterface dialog, int which)
                                                   {
                                                       showMainCookie();
                                                   }
                                               }, null);
                }
            }
            else
            {
                String title;
                // Below 50 a simple confirmation is enough; 50 or more opens
                // ConfirmSaveDecoPopupView, which is told whether the user has friends and whether
                // this is a non-default room, and whose forFriends answer becomes sendToFriends.
                if (neededCount < 50)
                {
                    if (!withHeart)
                        title = getString(R.string.myroom_alert_save_changes_some_cookie);
                    else
                        title = getString(R.string.myroom_alert_save_changes_some_heart);
                    AlertUtil.showAlertConfirm(this, String.format(title, TextUtil.getCommaNumber(neededCount)), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            sendSetRoomDecoRequest(false);
                        }
                    }, null);
                }
                else
                {
                    boolean hasFriends = MyProfile.getProfile().getFriendCount() > 0;
                    boolean otherRoom = MyProfile.getRooms().getDefaultRoomInfo().getRoomNo() != currentRoomInfo.getRoomNo();
                    if (!withHeart)
                        title = getString(R.string.myroom_alert_save_confirm_many_cookie);
                    else
                        title = getString(R.string.myroom_alert_save_changes_some_heart);
                    ConfirmSaveDecoPopupView confirmView = new ConfirmSaveDecoPopupView(this, popupController, hasFriends, otherRoom, String.format(title, TextUtil.getCommaNumber(neededCount)), new ConfirmSaveDecoPopupView.OnSaveDecoResultListener()
                    {
                        @Override
                        public void onSaveDecoResult(boolean result, boolean forFriends)
                        {
                            if (!result) return;

                            sendSetRoomDecoRequest(forFriends);
                        }
                    });
                    confirmView.show();
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves the loader's state so handleOnCreate can rebuild it after recreation.
        if (photoLoader != null)
        {
           photoLoader.handleOnSaveInstanceState(outState);
        }
    }

    protected void sendSetRoomDecoRequest(boolean sendToFriends)
    {
        if (lastActionTime == 0)
        {
            lastActionTime = AppConfig.getCurrentServerTime();
        }
        decoReloadFlag = sendToFriends;
        AlertUtil.showProgress(this);
        final JSONCommand cmd = new JSONCommand(this, Constants.getAPIUrl("SetRoomDeco"));
        cmd.setOnCommandResult(this);
        cmd.setTag(1);

        // Cost type H or C follows the session's cost mode; roomNo and the order id identify the
        // save.
        cmd.addPostBodyVariable("costType", EditRoomManager.getInstance().getCostMode() == EditRoomManager.CostMode.Heart ? "H" : "C");
        cmd.addPostBodyVariable("roomNo", "" + currentRoomInfo.getRoomNo());

        // send actionID
        cmd.addPostBodyVariable("orderId", "" + lastActionTime);

        // Only a save meant for friends adds isNotice=Y.
        if (sendToFriends)
        {
            cmd.addPostBodyVariable("isNotice", "Y");
        }

        // checkAddedItems runs before the item strings are built; getAddedItemsString also fills
        // addedItemList, whose size is then used as the number of photos to upload, and the same
        // list goes to getModifiedItemsString.
        EditRoomManager.getInstance().checkAddedItems();
        ArrayList<RoomItemInfo> addedItemList = new ArrayList<RoomItemInfo>();
        String addedItems = EditRoomManager.getInstance().getAddedItemsString(addedItemList);
        String removedItems = EditRoomManager.getInstance().getRemovedItemsString();
        String movedItems = EditRoomManager.getInstance().getModifiedItemsString(addedItemList);

        // The needed cost is the command data, read by handleSetRoomDecoCommand to choose the
        // scenario and to track the event.
        cmd.setData(EditRoomManager.getInstance().getNeededCost());
        if (addedItems != null) cmd.addPostBodyVariable("itemsAdd", addedItems);
        if (removedItems != null) cmd.addPostBodyVariable("itemsDel", removedItems);
        if (movedItems != null) cmd.addPostBodyVariable("itemsMod", movedItems);

        int photoCount = addedItemList.size();
        // Without photos the request is sent now; otherwise LoadPhotoCommand loads every photo
        // first and this request, kept as its data, is sent from the listener.
        if (photoCount == 0)
        {
            cmd.execute();
        }
        else
        {
            PhotoStateData[] photoDataList = new PhotoStateData[photoCount];
            for (int i = 0; i < photoCount; i++)
            {
                RoomItemInfo itemInfo = addedItemList.get(i);
                photoDataList[i] = new PhotoStateData(itemInfo.getItemData());
                // Each photo gets a label: the item's own object id, or "img_" plus its 1-based
                // position when it has none, so two new photos get img_1 and img_2.
                if (itemInfo.getObjId() == null)
                    photoDataList[i].setData("img_" + (i + 1));
                else
                    photoDataList[i].setData(itemInfo.getObjId());
            }
            LoadPhotoCommand photoCommand = new LoadPhotoCommand(photoDataList, 1024, 160, 160, false);
            photoCommand.setData(cmd);
            photoCommand.setOnCommandResult(new Command.OnCommandCompletedListener()
            {
                @Override
                public void onCommandCompleted(Command command)
                {
                    PhotoStateData[] photoDataList = ((LoadPhotoCommand)command).getPhotoList();
                    boolean ok = true;
                    for (PhotoStateData photoData : photoDataList)
                    {
                        // One missing image or thumbnail cancels the whole save with a low-memory
                        // alert; the progress spinner is hidden here because no reply will arrive.
                        if (photoData.getBitmap() == null || photoData.getThumbnail() == null)
                        {
                            ok = false;
                            break;
                        }
                    }

                    if (!ok)
                    {
                        AlertUtil.hideProgress(NewMyRoomActivity.this);
                        AlertUtil.showAlertOK(NewMyRoomActivity.this, getString(R.string.photo_alert_low_memory));
                    }
                    else
                    {
                        StringBuffer imageInfo = new StringBuffer();
                        JSONCommand cmd = (JSONCommand)command.getData();
                        int idx = 0;
                        // Images and thumbnails are numbered from 0 and imageInfo lists the labels
                        // in the same order separated by commas, so image[0] and image[1] pair
                        // with "img_1,img_2".
                        for (PhotoStateData photoData : photoDataList)
                        {
                            cmd.addJPGBitmapVariable("image[" + idx + "]", photoData.getBitmap());
                            cmd.addJPGBitmapVariable("thumb[" + idx + "]", photoData.getThumbnail());
                            if (idx > 0) imageInfo.append(",");
                            imageInfo.append(photoData.getData());
                            idx++;
                        }
                        cmd.addPostBodyVariable("imageInfo", imageInfo.toString());
                        cmd.execute();
                    }
                }
            });
            photoCommand.execute();
        }
    }

    protected void confirmCancelEdit()
    {
        // Unsaved changes need a confirmation first; either way the session is cleared before
        // returning to Play.
        if (EditRoomManager.getInstance().isModified())
        {
            AlertUtil.showAlertConfirm(this, getString(R.string.myroom_alert_cancel_deco), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    EditRoomManager.getInstance().clear();
                    setUIMode(UIMode.Play, true);
                }
            }, null);
        }
        else
        {
            EditRoomManager.getInstance().clear();
            setUIMode(UIMode.Play, false);
        }
    }

    protected void showToyStore()
    {
        startActivity(new Intent(this, ToyStoreActivity.class));
    }

    protected void showMainCookie()
    {
        startActivity(new Intent(this, MyCookieActivity.class));
    }

    // return true if a road screen was opened
    protected boolean showRoadPopup()
    {
        boolean rc = false;
        // Marked as checked even when the road is inactive, so checkRoadPopup does not try again
        // in this instance.
        roadPopupChecked = true;
        RoadProc proc = MyProfile.getProfile().getRoadProc();
        if (proc != null && proc.isActivated())
        {
            // A road neither started nor completed opens the start screen; every other active
            // state opens the road screen.
            if (!proc.isStarted() && !proc.isCompleted())
            {
                startRoadStartActivity();
            }
            else
            {
                startRoadActivity();
            }
            rc = true;
        }
        return rc;
    }

    protected void startRoadActivity()
    {
        startActivity(new Intent(this, RoadActivity.class));
    }

    protected void startRoadStartActivity()
    {
        startActivity(new Intent(this, RoadStartActivity.class));
    }

    protected void startVoice()
    {
        // Without the audio permission, request 26 is made and onRequestPermissionsResult calls
        // this method again once it is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            {
                requestPermission(Manifest.permission.RECORD_AUDIO, R.string.etc_permission_audio, 26);
                return;
            }
        }

        AppInfo.getInstance().trackScreenView("마이룸음성인식");
        setVoiceMode(true, true);
        // Pets that support voice recording get one of two session types by a random draw, 0
        // choosing the recognizer and anything else the recorder; other pets use the recognizer.
        if (selectedPetControl.supportVoiceRecord())
        {
            if (Constants.getRandomInt(2) == 0)
            {
                SpeechSessionMngr.getInstance().startSession(this, selectedPetControl, BaseSpeechAdapter.SpeechType.Recognizer, true);
            }
            else
            {
                SpeechSessionMngr.getInstance().startSession(this, selectedPetControl, BaseSpeechAdapter.SpeechType.Recorder, true);
            }
        }
        else
        {
            SpeechSessionMngr.getInstance().startSession(this, selectedPetControl, BaseSpeechAdapter.SpeechType.Recognizer, true);
        }
    }

    protected void setVoiceMode(boolean isVoice, boolean animate)
    {
        // A call matching the current state does nothing, because loading already equals isVoice.
        // Turning voice on swaps the pet's button panel for the voice panel; turning it off swaps
        // back and stops the pet's speech session. With animate false the panels switch without
        // sliding, as used on pause and mode changes.
        if (isVoice == loading) return;
        loading = isVoice;
        voiceMode = isVoice;
        if (loading)
        {
            if (animate)
                ControlUtil.moveAndHideView(false, modePanel.findViewById(R.id.layer_button_panel), 0, 0.5f);
            else
                modePanel.findViewById(R.id.layer_button_panel).setVisibility(View.INVISIBLE);
            if (animate)
                ControlUtil.moveAndHideView(true, modePanel.findViewById(R.id.layer_voice_panel), 0, 0.5f);
            else
                modePanel.findViewById(R.id.layer_voice_panel).setVisibility(View.VISIBLE);
        }
        else
        {
            if (animate)
                ControlUtil.moveAndHideView(true, modePanel.findViewById(R.id.layer_button_panel), 0, 0.5f);
            else
                modePanel.findViewById(R.id.layer_button_panel).setVisibility(View.VISIBLE);
            if (animate)
                ControlUtil.moveAndHideView(false, modePanel.findViewById(R.id.layer_voice_panel), 0, 0.5f);
            else
                modePanel.findViewById(R.id.layer_voice_panel).setVisibility(View.INVISIBLE);
            SpeechSessionMngr.getInstance().stopSession(selectedPetControl, false);
        }
    }

    protected void showVoiceAnim(boolean show, boolean recognized)
    {
        // Recognized speech shows a different mic animation from plain listening; hiding resets
        // the image to its first still frame.
        if (show)
        {
            int resourceID = recognized ? R.drawable.mic_found_anim2 : R.drawable.mic_anim2;
            micImage.setImageResource(resourceID);
            AnimationDrawable anim = (AnimationDrawable) micImage.getDrawable();
            if (anim == null) return;
            if (show)
                anim.start();
        }
        else
        {
            micImage.setImageResource(R.drawable.img_mic_anim2_1);
        }
    }

    protected void showRecognizedText(String text)
    {
        String petName = selectedPetControl.getUserPetInfo().getName();
        // Both the localized pet-name placeholder and "[PET_NAME]" are replaced with the selected
        // pet's name.
        text = text.replace(getString(R.string.etc_voice_scenario_pet_name), petName).replace("[PET_NAME]", petName);
        recognizedTextView.setText(text);
        recognizedTextView.setVisibility(View.VISIBLE);
    }

    protected void showVoiceGuide()
    {
        VoiceCommandPopupDialog commandDialog = new VoiceCommandPopupDialog(this);
        commandDialog.show();
    }

    protected void setUIMode(UIMode newUIMode, boolean force)
    {
        if (Logger.canLog)
        {
            Logger.writeLog(Logger.TAG_LIFECYCLE, "SetUIMode : " + newUIMode.toString() + ", force : " + force);
        }

        // Without force, setting the current mode again does nothing.
        if (!force && this.uiMode == newUIMode) return;
        // Voice mode is ended quietly before the panel that holds it is removed.
        if (loading) setVoiceMode(false, false);

        // The slide-in runs only when a panel was on screen before, so the very first panel
        // appears without animation.
        boolean startAnim = modePanel != null;
        // Room objects are rebuilt on force and whenever Edit is entered or left: PetMenu to Play
        // keeps them, Play to Edit rebuilds them.
        boolean needReload = force || (this.uiMode == UIMode.Edit && newUIMode != UIMode.Edit) || (this.uiMode != UIMode.Edit && newUIMode == UIMode.Edit);

        this.uiMode = newUIMode;
        if (modePanel != null)
        {
            modePanel.clearAnimation();
            rootView.removeView(modePanel);
            modePanel = null;
        }
        // hideItemMenu also clears focusedItemControl, which is cleared again for the case where
        // no menu view existed.
        hideItemMenu();
        focusedItemControl = null;

        // Leaving Edit forgets the item category and leaving PetMenu forgets the selected pet.
        if (uiMode != UIMode.Edit)
            selectedCategory = null;
        if (uiMode != UIMode.PetMenu)
            selectedPetControl = null;
        int panelResource = 0;
        if (uiMode == UIMode.PetMenu)
            panelResource = R.layout.activity_new_my_room_pet_menu;
        else if (uiMode == UIMode.Edit)
            panelResource = R.layout.activity_new_my_room_edit;
        else if (uiMode == UIMode.Play)
            panelResource = R.layout.activity_new_my_room_play;

        if (panelResource != 0)
        {
            modePanel = (FrameLayout) safeInflate(panelResource);
            FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParam.gravity = Gravity.BOTTOM;
            rootView.addView(modePanel, layoutParam);
        }
        // Each mode sets up the top menu and wires the panel just inflated.
        switch (uiMode)
        {
            case Play:
                initPlayControls();
                break;
            case Init:
                initInitControls();
                break;
            case Empty:
                initEmptyControls();
                break;
            case PetMenu:
                initPetMenuControls();
                break;
            case Edit:
                initEditControls();
                break;
        }

        if (needReload)
            reloadRoomControls();
        if (startAnim && modePanel != null)
            ControlUtil.moveAndHideView(true, modePanel, 0, 0.5f);
        // Redrawing the profile also restarts the chance-layer refresh.
        updateUserProfile();
        // On entering Edit the top-most item is focused with the owned-items theme listed; a room
        // without items opens the wallpaper list instead.
        if (uiMode == UIMode.Edit && focusedItemControl == null)
        {
            ItemControl ic = getTopZOrderItemControl();
            if (ic == null)
                selectItemCategory(ItemInfo.ItemCategory.Wallpaper);
            else
            {
                selectTheme(new ThemeData("-1", getString(R.string.myroom_ui_theme_my_items)));
                selectItem(ic);
                updateNeedCookieCount();
            }
        }
    }

    protected void initInitControls()
    {
        // Hides every top-menu part that depends on a known owner.
        mainMenuPanel.findViewById(R.id.btn_main_cookie).setVisibility(View.GONE);
        mainMenuPanel.findViewById(R.id.tv_edit_heart).setVisibility(View.GONE);
        mainMenuPanel.findViewById(R.id.layer_profile_panel).setVisibility(View.GONE);
        mainMenuPanel.findViewById(R.id.btn_deco).setVisibility(View.GONE);
        mainMenuPanel.findViewById(R.id.layer_my_room_button).setVisibility(View.GONE);
        mainMenuPanel.findViewById(R.id.btn_pet_park).setVisibility(View.GONE);
        mainMenuPanel.findViewById(R.id.btn_mound).setVisibility(View.GONE);
        mainMenuPanel.findViewById(R.id.btn_pet_cafe).setVisibility(View.GONE);
        mainMenuPanel.findViewById(R.id.btn_branch).setVisibility(View.GONE);
        setPanelVisibility(View.GONE);
    }

	/**
	 * Tag of UseItem commands; isInRequestingItemUse looks for it in pendingCommands.
	 */
	static final int CMD_USE_ITEM = 8;




	/**
	 * Blocks a second toy use until handleToyCommand clears it.
	 */
	boolean isUsingItem;	// 아이템 사용 중..
	
	
	boolean pendingRefresh;

	protected void initPlayControls() {
		// top menu 설정
		mainMenuPanel.findViewById(R.id.btn_main_cookie).setVisibility(userRelation == RoomRelation.Friend? View.GONE : View.VISIBLE);
		mainMenuPanel.findViewById(R.id.tv_edit_heart).setVisibility(View.GONE);
		
		mainMenuPanel.findViewById(R.id.layer_profile_panel).setVisibility(View.VISIBLE);
		// The cookie button is hidden only in Friend rooms; deco, park, mound, cafe and branch
		// show only in the own room, and the road button only when the own room's road is active.
		mainMenuPanel.findViewById(R.id.btn_deco).setVisibility(userRelation != RoomRelation.Me? View.GONE : View.VISIBLE); 
		mainMenuPanel.findViewById(R.id.layer_my_room_button).setVisibility(View.VISIBLE);

		mainMenuPanel.findViewById(R.id.btn_pet_park).setVisibility(userRelation != RoomRelation.Me? View.GONE : View.VISIBLE);
		mainMenuPanel.findViewById(R.id.btn_mound).setVisibility(userRelation != RoomRelation.Me? View.GONE : View.VISIBLE);
		mainMenuPanel.findViewById(R.id.btn_pet_cafe).setVisibility(userRelation != RoomRelation.Me? View.GONE : View.VISIBLE);
		mainMenuPanel.findViewById(R.id.btn_branch).setVisibility(userRelation != RoomRelation.Me ? View.GONE : View.VISIBLE);
		setPanelVisibility((userRelation == RoomRelation.Me && MyProfile.getProfile().getRoadProc().isActivated()) ? View.VISIBLE : View.GONE);
		
		// 장난감 가게 버튼
		int availWidth = DisplayUtil.getDisplayWidth(false) - DisplayUtil.PixelFromDP(50);
		// Width left for the toys: display width minus 50 dp, the store button and the feed-all
		// button.
		View view = modePanel.findViewById(R.id.btn_toy_store);
		view.setOnClickListener(this);
		availWidth -= DisplayUtil.getViewSize(view).x;
		
		// 모두 챙겨주기 버튼
		view = modePanel.findViewById(R.id.btn_feed_all);
		view.setOnClickListener(this);
		availWidth -= DisplayUtil.getViewSize(view).x;
		
		// 장난감 리스트 처리(최대 3개까지만 표시한다)
		LinearLayout layerToyList = (LinearLayout)modePanel.findViewById(R.id.layer_toy_list);
		// At most the first three toy entries from RawData are listed.
		RawDataItem[] toys = RawData.getInstance().getItemInfos(ItemInfo.ItemCategory.Toy, null);
		RawDataItem[] showToys = new RawDataItem[toys.length < 3? toys.length : 3];	// 3개까지만 표시한다.  
		for(int i = 0; i < showToys.length; i++) showToys[i] = toys[i];
		
		LayoutInflater inflater = getLayoutInflater();
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.weight = 1.0f;		// 3개를 하나의 패널에 동일하게 보이도록 한다.
		int count = showToys.length; 
		int centerPosY = DisplayUtil.PixelFromDP(16);
		// Each toy gets an equal share of the width and its item is drawn at half that share
		// across and 16 dp down, so 600 px for 3 toys gives 200 px cells with x 100; no toys gives
		// 0.
		int centerPosX = count > 0? availWidth / count : 0;
		
		for(RawDataItem info : showToys) {
			View itemView = ControlUtil.safeInflate(inflater, R.layout.view_toy_item, null);
			
			ItemControl item = (ItemControl)itemView.findViewById(R.id.item_control);
			item.setViewScale(0.5f);
			item.setTouchable(false);
			item.moveObjPosition(new Point(centerPosX / 2, centerPosY), false);
			// Toy previews are half size, untouchable and in editing mode; a tap on the cell uses
			// the toy stored in the cell's tag.
			item.setEditingMode(true);
			item.setResetEvent("preview");
			item.setResInfo("item", info.getObjId());
			item.setObjResourceEvent(this);
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					RawDataItem rawInfo = (RawDataItem)view.getTag();
					useToy(rawInfo);
				}
			});
			itemView.setTag(info);
			updateToyCount(item);

			layerToyList.addView(itemView, lp);
		}		
	}
	
	private void setPanelVisibility(int visibility) {
		// Hiding the road button also hides its "new" mark; showing it leaves the mark to
		// updateRoadButton.
		if(mainMenuPanel != null) {
			mainMenuPanel.findViewById(R.id.btn_road).setVisibility(visibility);
			if(visibility == View.GONE) mainMenuPanel.findViewById(R.id.iv_new_road).setVisibility(View.GONE);
		}
	}
	
	void useToy(final RawDataItem rawInfo) {
		// Ignored while another toy use is in flight.
		if(this.isUsingItem) return;
		
		final String itemId = rawInfo.getObjId();
		MyItemInfo[] myToys = MyProfile.getToys().findMyToyInfos(itemId);
		
		// 소진되어 제일 먼저 사라져버릴 장난감 찾기..
		// expired 값이 0 이하이면 기간 제한이 없는 것으로 본다.
		MyItemInfo selectedItem = null;
		int cnt = 0;
		// Among entries with a non-zero count, the one with the earliest positive expiry is used
		// first, and an entry with expiry 0 or less never replaces a dated one. With A (count 2,
		// no expiry), B (1, expiry 100) and C (1, expiry 50), B replaces A, C replaces B, C is
		// used and cnt becomes 4.
		for(MyItemInfo toy : myToys) {
			int itemCnt = toy.getCnt();
			if(itemCnt != 0) {
				cnt += itemCnt;
				if(selectedItem == null) {
					selectedItem = toy;
					continue;
				}
				
				long expired = toy.getExpiredDate();
				if((expired > 0) && (selectedItem.getExpiredDate() <= 0 || expired < selectedItem.getExpiredDate())) selectedItem = toy;
			}
		}

		// No toys left: the toy's name and the getBottomLetterIGA result fill an alert that offers
		// the toy store.
		if(cnt == 0) {		// 개수가 0이면-> 장난감이 하나도 없다는 얘기. 장난감 가게로 보내준다. 
			String name = ObjResManager.getInstance().loadObjResource(this, "item", itemId).getObjInfo().getName(); 
			String msg = getString(R.string.myroom_alert_no_toys);
			String josa = TextUtil.getBottomLetterIGA(name);
			msg = String.format(msg, name, josa);
			
			AlertUtil.showAlertConfirm(this, msg, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showToyStore();					
				}
			}, null);
			return;
		}

		// The command joins pendingCommands before it runs, and loadRoomData afterwards disables
		// this toy's cell until handleToyCommand removes it.
		this.isUsingItem = true;
		JSONCommand cmd = new JSONCommand(this, Constants.getAPIUrl("UseItem"));
		MyProfile.getInstance().addUserDataSerial(cmd, MyProfile.FLAG_USER_DATA_TOYS, false);
		pendingCommands.add(cmd);
		cmd.setTag(CMD_USE_ITEM);
		cmd.setData(selectedItem);
		cmd.setOnCommandResult(this);
		cmd.addPostBodyVariable("itemId", itemId);
		cmd.addPostBodyVariable("itemUid", selectedItem.getObjId());
		cmd.execute();
		
		loadRoomData();
	}
	
	protected boolean isInRequestingItemUse(String itemId) {
		// True while a UseItem for the given item id is in flight; such commands carry the chosen
		// MyItemInfo as data.
		for(Command cmd : pendingCommands) {
			if(cmd.getTag() != CMD_USE_ITEM) continue;

			MyItemInfo itemInfo = (MyItemInfo)cmd.getData();
			if(itemInfo.getItemId().equals(itemId)) return true;
		}
		return false;
	}
	
	protected void updateToyCount(ItemControl item) {
		String itemId = item.getObjId();
		// The count label lives in the cell view two levels above the ItemControl; it shows "x "
		// plus the comma-formatted total of all entries.
		View parent = (View)item.getParent().getParent(); 
		TextView toyCount = (TextView)parent.findViewById(R.id.tv_remain_toy_count);
		
		MyItemInfo[] myToys = MyProfile.getToys().findMyToyInfos(itemId);
		int cnt = 0;
		for(MyItemInfo toy : myToys) cnt += toy.getCnt();
		String strCount = "x " + TextUtil.getCommaNumber(cnt);
		toyCount.setText(strCount);

		// A cell whose item has a use in flight is half transparent and disabled.
		boolean disabled = isInRequestingItemUse(itemId);
		parent.setAlpha(disabled? 0.5f : 1.0f);
		parent.setEnabled(!disabled);
	}

    protected void initPetMenuControls() {
        mainMenuPanel.findViewById(R.id.btn_main_cookie).setVisibility(userRelation == RoomRelation.Friend? View.GONE : View.VISIBLE);
        mainMenuPanel.findViewById(R.id.tv_edit_heart).setVisibility(View.GONE);

        mainMenuPanel.findViewById(R.id.btn_deco).setVisibility(userRelation != RoomRelation.Me? View.GONE : View.VISIBLE);
		mainMenuPanel.findViewById(R.id.layer_my_room_button).setVisibility(View.VISIBLE);
		mainMenuPanel.findViewById(R.id.layer_profile_panel).setVisibility(View.VISIBLE);
		mainMenuPanel.findViewById(R.id.btn_pet_park).setVisibility(userRelation != RoomRelation.Me? View.GONE : View.VISIBLE);
		mainMenuPanel.findViewById(R.id.btn_mound).setVisibility(userRelation != RoomRelation.Me? View.GONE : View.VISIBLE);
		mainMenuPanel.findViewById(R.id.btn_pet_cafe).setVisibility(userRelation != RoomRelation.Me ? View.GONE : View.VISIBLE);
		mainMenuPanel.findViewById(R.id.btn_branch).setVisibility(userRelation != RoomRelation.Me ? View.GONE : View.VISIBLE);
		setPanelVisibility((userRelation == RoomRelation.Me && MyProfile.getProfile().getRoadProc().isActivated()) ? View.VISIBLE : View.GONE);
        
        LinearLayout layerButtonPanel = (LinearLayout)modePanel.findViewById(R.id.layer_button_panel);
        layerButtonPanel.findViewById(R.id.btn_pet_menu_close).setOnClickListener(this);
        
        View layerBottomMenu = layerButtonPanel.findViewById(R.id.layer_bottom_menu);
        layerBottomMenu.setVisibility(View.VISIBLE);
        View btnHomeToggle = layerBottomMenu.findViewById(R.id.btn_home_toggle);
        btnHomeToggle.setOnClickListener(this);
        View btnFeeding = layerBottomMenu.findViewById(R.id.btn_feeding);
        btnFeeding.setOnClickListener(this);
        View btnVoice = layerBottomMenu.findViewById(R.id.btn_voice);
        btnVoice.setOnClickListener(this);
        View btnHello = layerBottomMenu.findViewById(R.id.btn_hello);
        btnHello.setOnClickListener(this);
        View btnKakao = layerBottomMenu.findViewById(R.id.btn_kakao);
        btnKakao.setOnClickListener(this);
        
        // In a plain Friend room all five pet actions are dimmed and disabled; the best friend's
        // room disables only hello.
        if (userRelation == RoomRelation.Friend) {
        	btnHomeToggle.setEnabled(false);
        	btnHomeToggle.setAlpha(0.5f);
        	btnFeeding.setEnabled(false);
        	btnFeeding.setAlpha(0.5f);
        	btnVoice.setEnabled(false);
        	btnVoice.setAlpha(0.5f);
        	btnKakao.setEnabled(false);
        	btnKakao.setAlpha(0.5f);
            btnHello.setEnabled(false);
            btnHello.setAlpha(0.5f);
        } else if (userRelation == RoomRelation.BestFriend) {
            btnHello.setEnabled(false);
        	btnHello.setAlpha(0.5f);
        }
        
        // The voice panel starts invisible; its text and mic views are cached for
        // showRecognizedText and showVoiceAnim.
        View layerVoicePanel = modePanel.findViewById(R.id.layer_voice_panel);
        layerVoicePanel.setVisibility(View.INVISIBLE);
        recognizedTextView = (TextView)layerVoicePanel.findViewById(R.id.tv_recognized_text);
        layerVoicePanel.findViewById(R.id.btn_voice_guide).setOnClickListener(this);
        micImage = (ImageView)layerVoicePanel.findViewById(R.id.btn_voice_mic);
        micImage.setOnClickListener(this);
        layerVoicePanel.findViewById(R.id.btn_voice_pet_menu_close).setOnClickListener(this);
    }

    protected void initEditControls() {
        // Edit mode hides the chance layer, navigation and road buttons.
        mainMenuPanel.findViewById(R.id.layer_chance).setVisibility(View.GONE);
        mainMenuPanel.findViewById(R.id.btn_deco).setVisibility(View.GONE);
		mainMenuPanel.findViewById(R.id.layer_my_room_button).setVisibility(View.GONE);
		mainMenuPanel.findViewById(R.id.layer_profile_panel).setVisibility(View.GONE);
		mainMenuPanel.findViewById(R.id.btn_pet_park).setVisibility(View.GONE);
		mainMenuPanel.findViewById(R.id.btn_mound).setVisibility(View.GONE);
		mainMenuPanel.findViewById(R.id.btn_pet_cafe).setVisibility(View.GONE);
		mainMenuPanel.findViewById(R.id.btn_branch).setVisibility(View.GONE);
		setPanelVisibility(View.GONE);
        
        FrameLayout layerEditPanel = (FrameLayout)findViewById(R.id.layer_edit_panel);
        layerEditPanel.findViewById(R.id.btn_edit_save).setOnClickListener(this);
        layerEditPanel.findViewById(R.id.btn_category_wallpaper).setOnClickListener(this);
        layerEditPanel.findViewById(R.id.btn_category_floor).setOnClickListener(this);
        layerEditPanel.findViewById(R.id.btn_category_wall_deco).setOnClickListener(this);
        layerEditPanel.findViewById(R.id.btn_category_floor_deco).setOnClickListener(this);
        layerEditPanel.findViewById(R.id.btn_category_pet_item).setOnClickListener(this);
        layerEditPanel.findViewById(R.id.btn_edit_close).setOnClickListener(this);
        layerEditPanel.findViewById(R.id.btn_change_theme).setOnClickListener(this);

        // These buttons only change the cost mode in EditRoomManager; the views are redrawn by
        // updateCostModeViews, which this class calls when observer code 90 arrives.
        layerEditPanel.findViewById(R.id.btn_to_cookie_mode).setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		EditRoomManager.getInstance().setCostMode(EditRoomManager.CostMode.Cookie);
        	}
        });

        layerEditPanel.findViewById(R.id.btn_to_heart_mode).setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		EditRoomManager.getInstance().setCostMode(EditRoomManager.CostMode.Heart);
        	}
        });
        updateCostModeViews();
        
        itemListView = (HorizontalListView)layerEditPanel.findViewById(R.id.item_list_view);
        
        // The toggle hint shows during the first three edit sessions: a counter of 3 shows it and
        // stores 2, and once the counter reaches 0 it stays hidden.
        int counter = PrefUtil.getIntValue(this, "ToggleBalloonCounter", 3);
        if(counter > 0) {
        	PrefUtil.setIntValue(this, "ToggleBalloonCounter", --counter);
            View v = layerEditPanel.findViewById(R.id.tv_toggle_balloon);
            v.setVisibility(View.VISIBLE);
            ControlUtil.fadeOutAndHideView(v, 1000L, 3000L);
        }
    }
    
    void updateCostModeViews() {
    	// Heart mode shows the heart panel and heart count in place of the cookie panel and
    	// button; the needed cost is then redrawn for the new mode.
    	final boolean isHeartMode = (EditRoomManager.getInstance().getCostMode() == EditRoomManager.CostMode.Heart);
        FrameLayout layerEditPanel = (FrameLayout)findViewById(R.id.layer_edit_panel);
        layerEditPanel.findViewById(R.id.layer_heart_mode).setVisibility(isHeartMode? View.VISIBLE : View.GONE);
        layerEditPanel.findViewById(R.id.layer_cookie_mode).setVisibility(isHeartMode? View.GONE : View.VISIBLE);
        mainMenuPanel.findViewById(R.id.tv_edit_heart).setVisibility(isHeartMode? View.VISIBLE : View.GONE);
        mainMenuPanel.findViewById(R.id.btn_main_cookie).setVisibility(isHeartMode? View.GONE : View.VISIBLE);
        updateNeedCookieCount();
    }

    protected void initEmptyControls() {
        mainMenuPanel.findViewById(R.id.btn_main_cookie).setVisibility(View.GONE);
        mainMenuPanel.findViewById(R.id.btn_deco).setVisibility(View.GONE);
		mainMenuPanel.findViewById(R.id.layer_my_room_button).setVisibility(View.VISIBLE);
		mainMenuPanel.findViewById(R.id.layer_profile_panel).setVisibility(View.VISIBLE);
        // Empty mode keeps only the room button and profile; the log button shows in manager mode
        // or when initDone is set.
        boolean mngrMode = MyProfile.getUserActionData().isMngrMode();
        View logButton = mainMenuPanel.findViewById(R.id.btn_log); 
        logButton.setVisibility((mngrMode || initDone) ? View.VISIBLE : View.GONE);
		mainMenuPanel.findViewById(R.id.btn_pet_park).setVisibility(View.GONE);
		mainMenuPanel.findViewById(R.id.btn_mound).setVisibility(View.GONE);
		mainMenuPanel.findViewById(R.id.btn_pet_cafe).setVisibility(View.GONE);
		mainMenuPanel.findViewById(R.id.btn_branch).setVisibility(View.GONE);
		setPanelVisibility(View.GONE);
    }

	protected void showPetMenu(PetControl selectedPet) {
		// No pet menu while the capture panel is up.
		if(this.isCapturing) return;
		
		// A friend's room shows a toast but still opens the menu, whose action buttons
		// initPetMenuControls disables.
		if (userRelation == RoomRelation.Friend) {
			showToast(getString(R.string.myroom_ui_cant_play));
		}

		// 펫메뉴로 들어왔을 때 원래부터 Loading이 걸려 있었던 상태였는지 저장한다.
		boolean isLoading = loading;

		// The top menu is slid back in if it was hidden.
		if(!menuVisible) this.toggleMenu();
        setUIMode(UIMode.PetMenu, false);

		// Read after setUIMode so the previous pet's speech session is stopped before the new pet
		// is taken.
		if(this.selectedPetControl!=null) {
			SpeechSessionMngr.getInstance().stopSession(this.selectedPetControl, false);
		}
		this.selectedPetControl = selectedPet;
		
		LinearLayout layerButtonPanel = (LinearLayout)modePanel.findViewById(R.id.layer_button_panel);
		View layerVoicePanel = modePanel.findViewById(R.id.layer_voice_panel);

		UserPetInfo petInfo = selectedPetControl.getUserPetInfo(); 
		long regDate = petInfo.getRegDate();
		Time tmStart = new Time();
		tmStart.set(regDate);
		// Counts calendar days from the registration day to today, plus one: a pet registered
		// yesterday gives days = 2.
		int days = TimeUtil.getDiffDay(System.currentTimeMillis(), regDate) + 1;
    	
		String petDetails = getString(R.string.myroom_ui_pet_detail);
		// The registration date becomes a two-digit year and a one-based month, so 5 March 2019
		// prints 19, 3 and 5 followed by the day count.
		petDetails = String.format(petDetails, tmStart.year % 100, tmStart.month + 1, tmStart.monthDay, TextUtil.getCommaNumber(days));
		
		// Outside the own room the rename icon is hidden; in the own room an unnamed pet's icon is
		// dimmed.
		boolean readOnly = userRelation != RoomRelation.Me;
		boolean notRegisted = (petInfo.getAlterName() == 0); 
		boolean grayPetName = !readOnly && notRegisted;
		
		ControlUtil.setTextView(layerButtonPanel, R.id.tv_pet_name, petInfo.getName());
		ControlUtil.setTextView(layerButtonPanel, R.id.tv_pet_detail, petDetails);
		layerButtonPanel.findViewById(R.id.iv_pet_name).setAlpha(grayPetName? 0.5f : 1.0f);
		layerButtonPanel.findViewById(R.id.iv_pet_name).setVisibility(readOnly? View.GONE : View.VISIBLE);

		ControlUtil.setTextView(layerVoicePanel, R.id.tv_voice_pet_name, petInfo.getName());
		ControlUtil.setTextView(layerVoicePanel, R.id.tv_voice_pet_detail, petDetails);
        layerVoicePanel.findViewById(R.id.iv_voice_pet_name).setAlpha(grayPetName? 0.5f : 1.0f);
		layerVoicePanel.findViewById(R.id.iv_voice_pet_name).setVisibility(readOnly? View.GONE : View.VISIBLE);
		
		layerButtonPanel.findViewById(R.id.layer_pet_name).setOnClickListener(this);
		layerVoicePanel.findViewById(R.id.layer_voice_pet_name).setOnClickListener(this);
		
		String petId = selectedPetControl == null?  null : selectedPetControl.getObjId();
        // The icon is loaded with pet_small_default passed as the fallback resource and shown in
        // both the button and voice panels.
        Bitmap orgBitmap = ObjResManager.getInstance().loadPetIconBitmap(petId, "pet_small_" + petId + ".png", R.drawable.pet_small_default);

        ImageView iv = (ImageView)layerButtonPanel.findViewById(R.id.iv_pet_face); 
        iv.setImageBitmap(orgBitmap);
        iv = (ImageView)layerVoicePanel.findViewById(R.id.iv_voice_pet_face); 
        iv.setImageBitmap(orgBitmap);

		updateHomePetButton();
		updateFeedButton();
		
		// 이전 상태가 Loading 상태였다면 음성 인식을 다시 시작한다.
		if (isLoading) startVoice();
	}


    int extraValue;
    String userUid;
    boolean resetRequested;

    boolean pendingFlag;

    /**
     * Shows the message and lets fadeOutAndHideView fade it out with 1000 ms timings.
     */
    void showToast(String message) {
        TextView tv = (TextView) this.findViewById(R.id.tv_toast_message);
        tv.setText(message);
        tv.setVisibility(View.VISIBLE);

        ControlUtil.fadeOutAndHideView(tv,1000,1000);
    }

    protected void reloadRoomControls() {
        if(isActivityDestroyed) {
            return;
        }
        // A zero height means the scroll view is not laid out yet; onViewSizeChanged calls back
        // once it has a height.
        if(scrollView.getHeight() == 0) {
            return;
        }
        // The reload flag is cleared before the remaining early returns, so a reload blocked by an
        // unknown owner or missing friend data is not retried from the flag.
        needReloadObjs = false;
        if(Logger.canLog) {
            Logger.writeLog(Logger.TAG_LIFECYCLE, "reloadRoomControls");
        }

        // Nothing can be loaded while the owner is unknown.
        if(userRelation == RoomRelation.Unknown) {
            if(Logger.canLog) {
                Logger.writeLog(Logger.TAG_LIFECYCLE, "Unknown Type");
            }
            return ;
        }

        else if(userRelation == RoomRelation.Me) {
            // Own-room lists are re-read from the profile on every reload.
            roomInfos = MyProfile.getRooms().getMyRoomInfos();
            petInfos = MyProfile.getPets().getMyPetInfos();

            // 현재 방이 있는 경우에는 새 정보로 다시 읽어들인다.
            if(currentRoomInfo != null) {
                currentRoomInfo = MyProfile.getRooms().findMyRoomByNo(currentRoomInfo.getRoomNo());
            }

        } else {
            // A friend's room waits for the GetUserInfo reply.
            if(friendBody == null) {
                return ;
            }
        }

        if(roomInfos != null && roomInfos.length != 0) {
            // show first room
            UserRoomInfo room = currentRoomInfo;
            // Room choice: the current room, else the intent's non-zero roomNo, else the default
            // room, else the first room; a roomNo of 3 missing from the list falls through to the
            // default.
            if(room == null) {

                int roomNo = getInitialRoomNo();
                if(roomNo != 0)
                    room = findRoomByNo(roomNo);
                if(room == null) {
                    for(UserRoomInfo _room : roomInfos) {
                        if(_room.isDefault()) {
                            room = _room;
                            break;
                        }
                    }
                }
            }

            initRoomControls(room != null ? room : roomInfos[0], petInfos);

            // An open edit session is restarted for the reloaded room.
            if(uiMode == UIMode.Edit) {
                EditRoomManager.getInstance().startEdit(currentRoomInfo);
            }

            updateFeedButton();
            refreshRoomButton();
            // a friend's room offers the like once its shown room is known
            updateLikeLayer();

        } else {
            // No rooms at all is recorded as a problem and nothing is drawn.
            ProblemManager.getInstance().writeProblem(new Problem("ROOM", "No RoomInfo!!"));
        }
    }

    UserRoomInfo findRoomByNo(int roomNo) {
        // Linear search; null when no list is loaded or the number is absent.
        if(roomInfos == null)
            return null;
        for(UserRoomInfo room : roomInfos) {
            if(roomNo == room.getRoomNo())
                return room;
        }
        return null;
    }


    boolean checkNewPetPopup() {
        if(newPetUid != null) {
            // 새로운 Pet 정보를 가져온다.
            selectedPetInfo = MyProfile.getPets().findMyPetInfoFromPetUid(newPetUid);
            // The uid is consumed even when the pet is not found; only a found pet starts the
            // adoption animation.
            newPetUid = null;;

            if(selectedPetInfo != null)
            {
                playAdoptionAnimation();
                return true;
            }
        }

        return false;
    }

    // 인사할 펫이 방에 있으면 hello 시나리오를 재생한다.
    void playHelloScenario() {
        if(helloPetInfo != null) {
            String objId = helloPetInfo.getObjId();
            // The pet is consumed before the search, so the scenario is tried once even when the
            // pet is not in this room.
            helloPetInfo = null;
            for(PetControl control : petControls) {
                if(objId.equals(control.getUserPetInfo().getObjId())) {
                    control.playNewScenarioByEvent("hello", true);
                    return;
                }
            }
        }
    }


    @Override
    boolean isSelectedPet(String objId) {
        // Compares by object id against selectedPetInfo.
        return selectedPetInfo != null && selectedPetInfo.getObjId().equals(objId);
    }






    @Override
    public void onObjStartDragging(ObjControlBase control, Point pt) {
        super.onObjStartDragging(control, pt);
        // In Edit, starting to drag an item focuses it.
        if (uiMode == UIMode.Edit && control instanceof ItemControl) {
            selectItem((ItemControl)control);
        }
    }
    @Override
    public void onObjEndDragging(ObjControlBase control, Point pt) {
        // In Edit the new position is stored before focusing and before the base class handles the
        // drop.
        if (uiMode == UIMode.Edit && control instanceof ItemControl) {
            savePlacedItem(control);
            selectItem((ItemControl)control);
        }
        super.onObjEndDragging(control, pt);
    }

    @Override
    public void onObjSingleTapped(ObjControlBase control, Point pt) {
        // In Edit a tap focuses the item; elsewhere a tap on the wallpaper or floor toggles the
        // menus unless capturing, and a tap on a pet opens the pet menu in any mode.
        if (control instanceof ItemControl) {
            if(uiMode == UIMode.Edit) {
                selectItem((ItemControl) control);
            } else {
                ItemInfo.ItemCategory type = ((ItemControl)control).getItemCategory();
                if(!isCapturing && (type == ItemInfo.ItemCategory.Wallpaper || type == ItemInfo.ItemCategory.Floor))
                    toggleMenu();
            }
        } else if (control instanceof PetControl) {
            showPetMenu((PetControl)control);
        }
    }

    @Override
    public void onObjDoubleTapped(ObjControlBase control, Point pt) {
        super.onObjDoubleTapped(control, pt);

        // Outside Edit, double-tapping a photo item that has image data opens it in the photo
        // viewer as a one-item list; myContent is true only in the own room.
        if(isEditingMode())
            return;

        if(control instanceof ItemControl) {
            ItemControl itemControl = (ItemControl) control;
            if(!itemControl.hasPhotoConatiner())
                return;
            RoomItemInfo roomItem = itemControl.getUserItemInfo();
            if(roomItem == null)
                return;

            String imageUrl = roomItem.getItemData();
            if(TextUtil.isEmpty(imageUrl))
                return;

            JSONObject jo = new JSONObject();
            try {
                jo.put("mediaUid", "0");
                jo.put("mediaType", "P");
                jo.put("mediaUrl", imageUrl);
                jo.put("mediaCaption", "");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            boolean myContent = userRelation == RoomRelation.Me;
            ArticleMediaData data = new ArticleMediaData(jo);
            Intent intent = new Intent(this, PhotoViewActivity.class);
            intent.putExtra("myContent", myContent);

            ArrayList<ArticleMediaData> mediaList = new ArrayList<>();
            mediaList.add(data);
            intent.putExtra("photoList", mediaList);
            startActivity(intent);
        }
    }

    void toggleMenu() {
        // Menus slide out in three directions and the mode panel downward; hiding also ends voice
        // mode when pendingFlag is set.
        menuVisible = !menuVisible;
        if(!menuVisible && pendingFlag)
            setVoiceMode(false, false);
        ControlUtil.moveAndHideView(menuVisible, mainMenuPanel.findViewById(R.id.layer_func_menu), -0.5f, 0);
        ControlUtil.moveAndHideView(menuVisible, mainMenuPanel.findViewById(R.id.layer_profile_panel), 0.5f, 0);
        ControlUtil.moveAndHideView(menuVisible, mainMenuPanel.findViewById(R.id.layer_my_room_button), 0, -0.5f);

        if(modePanel != null)
            ControlUtil.moveAndHideView(menuVisible, modePanel, 0, 0.5f);
    }

    @Override
    public void onObjResourceReady(ObjControlBase control) {
        // Outside Edit, double tap follows the object's scenario, and photo items enable it as
        // well below.
        if(!isEditingMode()) {
            control.setSupportDoubleTap(control.getObjResource().hasDoubleTapScenario());
        }

        if(!backgroundSet) {
            backgroundSet = true;
            rootView.setBackgroundColor(Color.BLACK);
        }

        if (control instanceof ItemControl) {
            ItemControl itemControl = (ItemControl)control;

            if(!isEditingMode() && itemControl.hasPhotoConatiner()) {
                control.setSupportDoubleTap(true);
            }

            // A floor item's extra string, when present, is parsed into bottomRatio.
            if(itemControl.getItemCategory() == ItemInfo.ItemCategory.Floor) {
                String strRatio = itemControl.getItemInfo().getExtra();
                if(strRatio != null)
                    bottomRatio = Float.valueOf(strRatio);
            }

            // A newly added item, stored in itemControl by addItemToMyRoom, is focused 50 ms after
            // its resources are ready and the field is then cleared.
            if(control == this.itemControl) {
                // 50ms 뒤에 처리하도록 한다.
                DelayedCommand cmd = new DelayedCommand(50);
                cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
                    @Override
                    public void onCommandCompleted(Command command) {
                        if (NewMyRoomActivity.this.itemControl != null) {
                            selectItem(NewMyRoomActivity.this.itemControl);
                            NewMyRoomActivity.this.itemControl = null;
                        }
                    }
                });
                cmd.execute();
            }

            // The focused item's menu buttons depend on its resource, so they are refreshed once
            // it is ready.
            if(control == focusedItemControl) {
                updateItemMenuButtons();
            }
        }
    }



    void selectItem(ItemControl control) {
        // Already-focused items are ignored, and so are items whose id is missing from RawData;
        // wallpaper and floor get no floating menu.
        if(focusedItemControl == control)
            return;

        String itemId = control.getUserItemInfo().getItemId();

        if(RawData.getInstance().findItemData(itemId) == null)
            return;

        ItemInfo.ItemCategory type = control.getItemCategory();
        if(type == ItemInfo.ItemCategory.Wallpaper || type == ItemInfo.ItemCategory.Floor) {
            hideItemMenu();

        } else {
            showItemMenu(control);
        }
    }

    @Override
    public void onPhotoLoaded(String[] photoFiles) {
        // Only the first picked file is used; it replaces the focused item's photo data, is
        // applied to the view and recorded for saving.
        if (photoFiles == null || photoFiles.length == 0)
            return;
        String photoData = photoFiles[0];

        RoomItemInfo roomItemInfo = focusedItemControl.getUserItemInfo();
        roomItemInfo.setItemData(photoData);
        focusedItemControl.applyItemData();
        EditRoomManager.getInstance().modifyItem(roomItemInfo);
    }

    void positionItemMenu() {
        // Centers the menu on the item: an item at (300, 400) with a 120 x 80 menu gives left and
        // top margins of 240 and 360.
        if(focusedItemControl == null)
            return;

        Point pt = focusedItemControl.getObjPosition();
        if(itemMenuSize == null)
            itemMenuSize = DisplayUtil.getViewSize(itemMenuView);
        int left = pt.x - itemMenuSize.x/2;
        int top = pt.y - itemMenuSize.y/2;

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(left, top, 0, 0);
        itemMenuView.setLayoutParams(lp);
    }

    protected void hideItemMenu() {
        // Removing the menu also drops the focus.
        if(itemMenuView == null)
            return;

        container.removeView(itemMenuView);
        itemMenuView = null;
        focusedItemControl = null;
    }

    protected void showItemMenu(final ItemControl control) {
        focusedItemControl = control;

        // The menu is inflated once and reused; for later items it is only brought to front.
        if(itemMenuView == null) {
            itemMenuView = safeInflate(R.layout.view_item_menu);
            container.addView(itemMenuView);

            itemMenuView.findViewById(R.id.btn_remove_item).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    removeCurrentItem();
                }
            });

            itemMenuView.findViewById(R.id.btn_flip_item).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    flipCurrentItem();
                }
            });

            itemMenuView.findViewById(R.id.btn_zorder_item).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if(focusedItemControl != null) {
                        changeZOrder(focusedItemControl);
                    }
                }
            });

            itemMenuView.findViewById(R.id.btn_change_photo).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    changeItemPhoto();
                }
            });

            // Move handle: DOWN keeps the raw touch point and stops the parents intercepting; each
            // MOVE shifts the item by the raw change since the last event, so going from (100,
            // 200) to (110, 195) moves it 10 right and 5 up; UP or CANCEL stores the new position.
            // Returning dragging consumes events only during a drag.
            itemMenuView.findViewById(R.id.btn_move_item).setOnTouchListener(new View.OnTouchListener() {
                boolean dragging;
                Point ptDown;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            dragging = true;
                            ptDown = new Point((int) event.getRawX(), (int) event.getRawY());
                            ((ViewGroup) v.getParent()).requestDisallowInterceptTouchEvent(true);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            dragging = false;
                            ((ViewGroup) v.getParent()).requestDisallowInterceptTouchEvent(false);
                            savePlacedItem(focusedItemControl);
                            break;

                        case MotionEvent.ACTION_MOVE:
                            if (dragging && focusedItemControl != null) {
                                int x = (int) event.getRawX();
                                int y = (int) event.getRawY();
                                int dWidth = x - ptDown.x;
                                int dHeight = y - ptDown.y;

                                Point ptObj = focusedItemControl.getObjPosition();
                                ptObj = new Point(ptObj.x + dWidth, ptObj.y + dHeight);
                                focusedItemControl.moveObjPosition(ptObj, true);

                                ptDown.set(x, y);
                            }
                            break;
                    }
                    return dragging;
                }
            });
        }
        else
        {
            // 이미 menu 가 생성되어 있는 경우는 다시 생성할 필요 없이 foreground 로만 가져오면 된다.
            itemMenuView.bringToFront();
        }

        updateItemMenuButtons();
        positionItemMenu();

        // Focusing an item plays the tap sound.
        SoundManager.getInstance().playSound(null, "[item_tap.ogg]", 0);
    }

    void updateItemMenuButtons() {
        if(focusedItemControl == null || itemMenuView == null)
            return;
        // Photo items show the change-photo button instead of flip; the z-order button is selected
        // while the item is top-most.
        boolean isPhotoType = focusedItemControl.hasPhotoConatiner();

        itemMenuView.findViewById(R.id.btn_change_photo).setVisibility(isPhotoType ? View.VISIBLE : View.GONE);
        itemMenuView.findViewById(R.id.btn_flip_item).setVisibility(isPhotoType ? View.GONE : View.VISIBLE);

        ItemControl control = getTopZOrderItemControl();
        boolean isTop = control == focusedItemControl;
        itemMenuView.findViewById(R.id.btn_zorder_item).setSelected(isTop);
    }

    void changeItemPhoto() {
        // Needs a focused item; request code 3 identifies the album pick to the loader.
        if(focusedItemControl == null)
            return;

        photoLoader = new PhotoLibraryLoader();
        photoLoader.takeSinglePhotoFromAlbum(this, 3, this);
    }

    // for onActivityResult
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // The loader gets the result first; anything it does not handle goes to the base class.
        if(photoLoader != null) {
            if(photoLoader.handleOnActivityResult(requestCode, resultCode, data))
                return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // The loader gets permission results first.
        if(photoLoader != null)
        {
            if(photoLoader.handleOnRequestPermissionsResult(this,requestCode,
                    permissions, grantResults))
                return;
        }
        // Code 28 replays the saved button click and 26 restarts voice, each only when the first
        // result is granted.
        if (requestCode == 28) {
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onClick(captureButton);
            }
            return;
        }
        if (requestCode == 26) {
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startVoice();
            }
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected void changeZOrder(ItemControl itemControl) {
        // The button state is flipped to match the item's new position.
        boolean isTopOrder = getTopZOrderItemControl() == itemControl;
        View btnZOrder = itemMenuView.findViewById(R.id.btn_zorder_item);
        btnZOrder.setSelected(!btnZOrder.isSelected());

        int zOrder;
        // The top item drops to just above the wallpaper: a wallpaper at z 5 becomes 4, the floor
        // 3, the item takes 5, and both view and list place it right after the wallpaper. Any
        // other item takes the last z plus one and moves to the end of the list and view.
        if(isTopOrder) {
            // wallpaper 바로 위로 내린다.
            ItemControl wallpaper = findItemControlByItemType(ItemInfo.ItemCategory.Wallpaper);
            RoomItemInfo itemInfo = wallpaper.getUserItemInfo();
            zOrder = itemInfo.getZOrder();

            itemInfo.setZOrder(zOrder - 1);
            EditRoomManager.getInstance().modifyItem(itemInfo);

            itemInfo = findItemControlByItemType(ItemInfo.ItemCategory.Floor).getUserItemInfo();
            itemInfo.setZOrder(zOrder - 2);
            EditRoomManager.getInstance().modifyItem(itemInfo);

            itemControl.setTemporaryDetach(true);
            container.removeView(itemControl);
            container.addView(itemControl, container.indexOfChild(wallpaper) + 1);

            itemControl.setTemporaryDetach(false);
            itemControls.remove(itemControl);
            itemControls.add(itemControls.indexOf(wallpaper) + 1, itemControl);

        } else {
            // save zOrder and send
            zOrder = getLastZOrder() + 1;

            itemControl.bringToFront();
            itemControls.remove(itemControl);
            itemControls.add(itemControl);
            showItemMenu(itemControl);
        }
        itemControl.getUserItemInfo().setZOrder(zOrder);
        EditRoomManager.getInstance().modifyItem(itemControl.getUserItemInfo());
    }

    protected ItemControl getTopZOrderItemControl() {
        // itemControls is kept in z order, so its last entry is the top item; null for an empty
        // room.
        int size = itemControls.size();
        return size == 0 ? null : itemControls.get(size-1);
    }

    protected ItemControl findItemControlByItemType(ItemInfo.ItemCategory type) {
        // First control of the given category, or null.
        for(ItemControl itemControl : itemControls) {
            if(type == itemControl.getItemCategory())
                return itemControl;
        }
        return null;
    }

    protected ArrayList<ItemControl> findItemControlsByItemType(ItemInfo.ItemCategory type) {
        // All controls of the given category in list order; empty when none.
        ArrayList<ItemControl> list = new ArrayList<>();

        for(ItemControl itemControl : itemControls) {
            if(type == itemControl.getItemCategory())
                list.add(itemControl);
        }
        return list;
    }

    protected void removeCurrentItem() {
        // The item leaves the view, the list and the edit session before the cost is redrawn;
        // focus is cleared before hideItemMenu, and failures while hiding are ignored.
        container.removeView(focusedItemControl);
        itemControls.remove(focusedItemControl);

        EditRoomManager.getInstance().removeItem(focusedItemControl.getUserItemInfo());

        updateNeedCookieCount();

        focusedItemControl = null;

        try {
            hideItemMenu();
        } catch (Throwable exc) {

        }
    }

    protected void flipCurrentItem() {
        // Left becomes Right and any other direction becomes Left; the new direction is stored in
        // the item info and recorded as a change.
        if(focusedItemControl.getPetDirection() == ObjControlBase.PetDirection.Left)
            focusedItemControl.setPetDirection(ObjControlBase.PetDirection.Right);
        else
            focusedItemControl.setPetDirection(ObjControlBase.PetDirection.Left);
        focusedItemControl.reloadCurrentFrame();

        focusedItemControl.getUserItemInfo().setDirection(focusedItemControl.getPetDirection());
        EditRoomManager.getInstance().modifyItem(focusedItemControl.getUserItemInfo());
    }

    @Override
    public void onEventDispatched(int eventCode, Object eventData) {
        // A destroyed activity drops its resume-time observers; the event is still handled below.
        if(isActivityDestroyed) {
            handleOnPause();
        }

        switch (eventCode) {
            case 21:
                checkEventPopup();
                break;

            case 25:
                updateUserProfile();
                break;

            case 27:
                resetRoomViews();
                break;

            case 28:
                showRecognizedText((String) eventData);
                break;

            case 31:
                HashMap hashMap = (HashMap) eventData;
                executePetUICommand(hashMap);
                break;

            case 32:
                if(recognizedTextView != null) {
                    recognizedTextView.clearAnimation();
                    recognizedTextView.setVisibility(View.INVISIBLE);
                }
                showVoiceAnim(true, false);
                break;

            case 33:
                showVoiceAnim(false, false);
                break;

            case 47:
                addItemToMyRoom((RawDataItem)eventData);
                break;

            case 48:
                // Hearts animate only in the own room.
                if(userRelation == RoomRelation.Me) {
                    playHeartAnimation();
                    updateUserProfile();
                }
                break;

            case 49:
                setHelloPetInfo((UserPetInfo) eventData);
                break;

            // These three codes all refresh the pets.
            case 51:
            case 54:
            case 65:
                refreshMyPets();
                break;

            case 53:
                PlayingToy playingToy = (PlayingToy) eventData;
                handlePlayToyFinished(playingToy);
                break;

            case 55:
                ArrayList voices = (ArrayList) eventData;
                showVoiceAnim(true, true);
                showRecognizedText((String) voices.get(0));
                break;

            case 57:
                showToast((String) eventData);
                break;

            case 60:
                refreshRoomLists();
                break;

            case 74:
                setVoiceMode(false, true);
                break;

            // Cost-mode redraws only matter while editing.
            case 90:
                if(uiMode == UIMode.Edit)
                {
                    updateCostModeViews();
                    itemAdapter.notifyDataSetChanged();
                }
                break;

            case 93:
                startRoadActivity();
                break;

            case 94:
                processRoomEvent();
                break;

            // The reset request is marked before resetRoom runs.
            case 99:
                resetRequested = true;
                resetRoom();
                break;
        }
    }

    void refreshRoomLists() {
        // In the own room the lists are re-read from the profile, but left alone while editing.
        if(userRelation == RoomRelation.Me) {
            if (uiMode == UIMode.Edit)
                return;

            roomInfos = MyProfile.getRooms().getMyRoomInfos();
            petInfos = MyProfile.getPets().getMyPetInfos();
        }
    }

    void resetRoomViews() {
        // Skipped while editing or resumed. An open pet menu is closed, then the views are cleared
        // and needReloadObjs set so the next resume rebuilds the room.
        if(uiMode == UIMode.Edit || isActivityResumed) {
            return;
        }
        if(selectedPetControl != null) {
            setUIMode(getDefaultMode(), true);
        }
        needReloadObjs = true;

        container.removeAllViews();
        petControls.clear();
        itemControls.clear();
        splashControls.clear();
    }

    void setHelloPetInfo(UserPetInfo petInfo) {
        helloPetInfo = petInfo;
    }





    static boolean needsRefresh;






    boolean isBlogPet;



    String badgeKey;




    protected void addItemToMyRoom(RawDataItem itemInfo) {

        // A room needs a floor before anything else and a wallpaper before any non-background
        // item. New items are placed near the visible center as a fraction of the background
        // width.
        ItemInfo.ItemCategory itemType = ItemInfo.getItemCategoryFromUid(itemInfo.getObjId());
        if ((itemType != ItemInfo.ItemCategory.Floor) && (findItemControlByItemType(ItemInfo.ItemCategory.Floor) == null))
            return;      // 그라운드 없음
        if ((itemType != ItemInfo.ItemCategory.Wallpaper) && (itemType != ItemInfo.ItemCategory.Floor) && (findItemControlByItemType(ItemInfo.ItemCategory.Wallpaper) == null))
            return;      // 백그라운드 없음

        // Items of theme "00" are capped at the count owned: owning 2 with 2 already placed
        // refuses a third.
        if ("00".equals(itemInfo.getTheme())) {
            // 기본테마 - 개수 제한
            int itemCount = EditRoomManager.getInstance().getMyItemCount(itemInfo.getObjId());
            int editCount = EditRoomManager.getInstance().getEditingItemCount(itemInfo.getObjId());
            if (editCount >= itemCount) return;
        }

        // 주의 : 중앙 부근 한 점에 아이템이 추가된다. - 아이템이 겹쳐지지 않게.
        PointF pt = getUnoverlappedPosition((scrollView.getScrollX() + scrollView.getWidth()/2.0f) / bgWidth, 0.5f);
        // zOrder stays null and viewIndex -1 unless a replaced background supplies them.
        Integer zOrder = null;
        int viewIndex = -1;

        // 배경종류 아이템 : 이미 있던 것들은 제거하고 추가한다.
        if ((itemType == ItemInfo.ItemCategory.Wallpaper) || (itemType == ItemInfo.ItemCategory.Floor)) {
            // Adding a wallpaper or floor replaces every existing one, taking the first one's
            // z-order and view slot and placing the new one at 0, 0; adding the single item
            // already in place changes nothing. An empty list means the room is inconsistent, and
            // OK reloads it.
            ArrayList<ItemControl> controls = findItemControlsByItemType(itemType);
            if (controls.size() == 0) {
                AlertUtil.showAlertOK(this, getString(R.string.myroom_ui_edit_room_error), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlgInterface, int i) {
                        reloadRoomControls();
                    }
                 });
                return;
            }
            for (ItemControl bgControl : controls) {
                RoomItemInfo bgItemInfo = bgControl.getUserItemInfo();
                // 이미 설정된 것과 같다.
                if (bgItemInfo.getItemId().equals(itemInfo.getObjId()) && controls.size() == 1) return;
                // 위치는 탑 레프트로 고정
                pt.x = 0;
                pt.y = 0;

                // 새 배경 처리는 기존 것들 제거한다.
                if (zOrder == null) {
                    zOrder = bgItemInfo.getZOrder();
                    viewIndex = container.indexOfChild(bgControl);
                }
                EditRoomManager.getInstance().removeItem(bgControl.getUserItemInfo());
                container.removeView(bgControl);
                itemControls.remove(bgControl);
            }
        }
        else {
            // 새로 아이템 추가한다.
            zOrder = getLastZOrder()+1;
        }

        Point dt = new Point();
        RoomItemInfo roomItemInfo = new RoomItemInfo(currentRoomInfo.getRoomNo(), itemInfo.getObjId(), pt.x, pt.y, zOrder);
        // The new control is kept in itemControl so onObjResourceReady can focus it once loaded.
        itemControl = addItem(roomItemInfo, dt, viewIndex);

        EditRoomManager.getInstance().addItem(roomItemInfo);
        EditRoomManager.getInstance().checkAddedItems();
        updateNeedCookieCount();
    }


    /**
     * Positions are fractions clamped to 0..1. An exact match with an existing item shifts both
     * values by (getRandomInt(144) - 72) / 1440, so a draw of 0 moves by -0.05 and a draw of 72
     * not at all, and the result is checked again.
     */
    protected PointF getUnoverlappedPosition(float x, float y) {
        if (x < 0) x = 0;
        else if (x > 1) x = 1;
        if (y < 0) y = 0;
        else if (y > 1) y = 1;

        for (ItemControl control : itemControls) {
            RoomItemInfo controlItemInfo = control.getUserItemInfo();
            if ((controlItemInfo.getPosX() == x) && (controlItemInfo.getPosY() == y)) {
                // 완전 동일하다.
                x += ((Constants.getRandomInt(144) - 72) / 1440f);
                y += ((Constants.getRandomInt(144) - 72) / 1440f);
                return getUnoverlappedPosition(x, y);
            }
        }

        return new PointF(x, y);
    }

    protected int getLastZOrder() {
        // z-order of the last control, or 0 for an empty room.
        int len = this.itemControls.size();
        if (len == 0) return 0;

        ItemControl lastControl = this.itemControls.get(len-1);
        return lastControl.getUserItemInfo().getZOrder();
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // 메인메뉴 버튼 클릭 처리
    protected void toggleConfirmHomePet() {
        // At most three pets can be at home, so moving in a fourth is refused. Either direction
        // asks for confirmation, with getBottomLetterEulRul applied to the name, before
        // toggleHomePet.
        UserPetInfo petInfo = selectedPetControl.getUserPetInfo();
        String petUid = petInfo.getObjId();

        if (! MyProfile.getPets().isPetAtHome(petUid)) {
            if (MyProfile.getPets().getHomePetCount() >= 3) {
                AlertUtil.showAlertOK(this, getString(R.string.myroom_alert_max_home_pet));
                return;
            }
            String petName = petInfo.getName();
            String confirm = TextUtil.getBottomLetterEulRul(petName);
            AlertUtil.showAlertConfirm(this, String.format(getString(R.string.myroom_alert_confirm_home_pet), petName, confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlgInterface, int i) {
                    toggleHomePet();
                }
            }, null);
        }
        else {
            String petName = petInfo.getName();
            String confirm = TextUtil.getBottomLetterEulRul(petName);
            AlertUtil.showAlertConfirm(this, String.format(getString(R.string.myroom_alert_confirm_myroom_pet), petName, confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlgInterface, int i) {
                    toggleHomePet();
                }
            }, null);
        }
    }

    protected void toggleHomePet() {
        // Flips the pet's home flag in the profile and redraws the toggle.
        UserPetInfo petInfo = selectedPetControl.getUserPetInfo();
        String petUid = petInfo.getObjId();

        boolean isAtHome = MyProfile.getPets().isPetAtHome(petUid);
        MyProfile.getPets().setIsPetAtHome(petUid, !isAtHome);
        updateHomePetButton();
    }

    protected void updateHomePetButton() {
        // The toggle reflects the home flag and can be used only in the own room.
        UserPetInfo petInfo = selectedPetControl.getUserPetInfo();
        String petUid = petInfo.getObjId();

        boolean atHome = MyProfile.getPets().isPetAtHome(petUid);
        if (modePanel != null) {
            View v = modePanel.findViewById(R.id.iv_home_toggle);
            v.setSelected(atHome);

            View btn = modePanel.findViewById(R.id.btn_home_toggle);
            btn.setEnabled(userRelation == RoomRelation.Me);
            btn.setAlpha((userRelation == RoomRelation.Me)?1.0f:0.5f);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // 편집 모드
    protected void selectTheme(ThemeData themeInfo) {
        // The theme key is kept in badgeKey.
        this.badgeKey = themeInfo.getTheme();

        // 0 -> 기본
        if ("0".equals(badgeKey)) {
            // "0" shows the category tabs starting with wallpaper; any other key hides the tabs
            // and shows the theme name.
            modePanel.findViewById(R.id.layer_category_panel).setVisibility(View.VISIBLE);
            modePanel.findViewById(R.id.tv_theme_name).setVisibility(View.GONE);
            selectItemCategory(ItemInfo.ItemCategory.Wallpaper);
        }
        else {
            modePanel.findViewById(R.id.layer_category_panel).setVisibility(View.GONE);
            TextView tvThemeName = (TextView)modePanel.findViewById(R.id.tv_theme_name);
            tvThemeName.setVisibility(View.VISIBLE);
            tvThemeName.setText(themeInfo.getThemeName());

            HashMap<String, Boolean> addedItems = new HashMap<>();
            ArrayList<RawDataItem> items = new ArrayList<>();
            // "-1" lists each owned item once, skipping ids missing from RawData; any other key
            // lists the raw items of that theme.
            if ("-1".equals(badgeKey)) {
                MyItemInfo[] userItems = MyProfile.getItems().getMyItemInfos();
                for (MyItemInfo userItemInfo : userItems) {
                    String itemID = userItemInfo.getItemId();
                    RawDataItem rawData = RawData.getInstance().findItemData(itemID);
                    if ((rawData != null) && (! addedItems.containsKey(itemID))) {
                        addedItems.put(itemID, true);
                        items.add(rawData);
                    }
                }
            }
            else {
                for (RawDataItem itemInfo : RawData.getInstance().getItemRawData()) {
                    if (badgeKey.equals(itemInfo.getTheme())) {
                        items.add(itemInfo);
                    }
                }
            }
            itemAdapter = new BGItemAdapter(this, items.toArray(new RawDataItem[0]));
            // About 5.5 cells fit across: a 1080 px display gives 196 px per cell.
            int width = (int)(DisplayUtil.getDisplayWidth(false) / 5.5f);

            itemListView.setAdapter(itemAdapter, width);
        }
    }

    protected void selectItemCategory(ItemInfo.ItemCategory category) {
        // Only basic-theme "00" items are listed per category; the tab buttons mark the chosen
        // category.
        if (selectedCategory == category) return;
        RawDataItem[] iteminfos = RawData.getInstance().getItemInfos(category, "00");
        this.itemAdapter = new BGItemAdapter(this, iteminfos);

        int width = (int)(DisplayUtil.getDisplayWidth(false) / 5.5f);
        itemListView.setAdapter(itemAdapter, width);

        findViewById(R.id.btn_category_wallpaper).setSelected(category == ItemInfo.ItemCategory.Wallpaper);
        findViewById(R.id.btn_category_floor).setSelected(category == ItemInfo.ItemCategory.Floor);
        findViewById(R.id.btn_category_wall_deco).setSelected(category == ItemInfo.ItemCategory.WallDeco);
        findViewById(R.id.btn_category_floor_deco).setSelected(category == ItemInfo.ItemCategory.FloorDeco);
        findViewById(R.id.btn_category_pet_item).setSelected(category == ItemInfo.ItemCategory.PetItem);
    }


    protected void updateNeedCookieCount() {
        // The label of the active cost mode shows the needed cost; without that label the edit
        // panel is absent and nothing is done. The adapter is invalidated so item cells redraw.
        boolean heartMode = (EditRoomManager.getInstance().getCostMode() == EditRoomManager.CostMode.Heart);
        int cost = EditRoomManager.getInstance().getNeededCost();

        TextView tvCookieCount = (TextView)findViewById(heartMode ? R.id.tv_heart_cost : R.id.tv_cookie_cost);
        if (tvCookieCount == null) return;

        tvCookieCount.setText(TextUtil.getCommaNumber(cost));
        if (itemAdapter != null) itemAdapter.notifyDataSetInvalidated();
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // 각종 응답 처리
    @Override
    public void onCommandCompleted(Command command) {
        // Ignored after destruction; every reply hides the progress spinner before its tag picks
        // the handler.
        if (isActivityDestroyed) return;

        AlertUtil.hideProgress(this);
        switch (command.getTag()) {
            case 1:
                handleSetRoomDecoCommand((JSONCommand)command);
                break;
            case 2:
                handleGetUserInfoCommand((JSONCommand) command);
                break;
            case 3:
                handleFeedCommand((JSONCommand) command);
                break;
            case 4:
                handleNamePetCommand((JSONCommand) command);
                break;
            case 5:
                handleNameNewPetCommand((JSONCommand) command);
                break;
            case 6:
                handleRenamePetCommand((JSONCommand) command);
                break;
            case 7:
                handleRecoverMemberCommand((JSONCommand) command);
                break;
            case 8:
                handleToyCommand((JSONCommand)command);
                break;
            case 9:
                handleItemSaleInfoCommand((JSONCommand) command);
                break;
            case 10:
                handleEditRewardCommand((JSONCommand) command);
                break;
            case 11:
                onJsonResult((JSONCommand) command);
                break;
            case 12:
                handleMovePetCommand((JSONCommand) command);
                break;
        }
    }

    void requestMovePet(UserPetInfo petInfo) {
        // Tag 12; the pet travels as command data so the handler can update it locally.
        AlertUtil.showProgress(this);

        JSONCommand moveCommand = new JSONCommand(this, Constants.getAPIUrl("MovePet"));
        MyProfile.getInstance().addUserDataSerial(moveCommand, 33, false);

        // Parameters
        moveCommand.addPostBodyVariable("petUids", petInfo.getObjId());
        moveCommand.addPostBodyVariable("roomNo", ""+currentRoomInfo.getRoomNo());
        moveCommand.setData(petInfo);

        moveCommand.setTag(12);
        moveCommand.setOnCommandResult(this);
        moveCommand.execute();
    }

    void handleMovePetCommand(JSONCommand cmd) {
        // A server pet list replaces the profile; otherwise the pet gets the current room locally
        // and is saved. Code 59 then announces the moved pet, and outside Edit it is added to the
        // room at once.
        if (cmd.getErrorCode() != 0) {
            AlertUtil.showAlertOK(this, cmd.getErrorMsg());
            return;
        }

        UserPetInfo petInfo = (UserPetInfo)cmd.getData();
        JSONObject body = cmd.getBody();
        if ((body != null) && (JSONUtil.getJsonObject(body, "pets") != null)) {
            // 서버에서 펫정보를 보내주었다.
            MyProfile.getInstance().setLoginData(cmd.getBody(), false);
        }
        else {
            // 펫정보 수정 처리 - 보내주지 않을 경우
            petInfo.setRoomNo(currentRoomInfo.getRoomNo());
            MyProfile.getPets().saveToFile(this, true);
        }
        EventDispatcher.getInstance().dispatchEvent(59, petInfo);
        if (uiMode != UIMode.Edit) {
            addPet(petInfo, new Point());
            updateFeedButton();
        }
    }

    void onJsonResult(JSONCommand cmd) {
        // After a like the heart counts are stored and likeDate is set to roomNoticeDate, so
        // likeTime is no longer below roomNoticeTime and updateLikeLayer hides the layer when the
        // 1300 ms delay after the heart animation ends.
        if (cmd.getErrorCode() != 0) {
            AlertUtil.showAlertOK(this, cmd.getErrorMsg());
        }
        else {
            JSONObject body = cmd.getBody();
            long myHeart = JSONUtil.getJsonLong(body, "myHeart", 0);
            long friendHeart = JSONUtil.getJsonLong(body, "friendHeart", 0);

            MyProfile.getProfile().updateHeart(myHeart);
            try {
                friendBody.put("heart", friendHeart);
                long roomNoticeDate = JSONUtil.getJsonLong(friendBody, "roomNoticeDate", 0);
                friendBody.put("likeDate", roomNoticeDate);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            updateUserProfile();
            playHeartAnimation();
            SoundManager.getInstance().playSound(null, "[heart_vanish.ogg]", 0);

            mainMenuPanel.findViewById(R.id.tv_like_friend).setVisibility(View.INVISIBLE);
            ImageView ivLike = (ImageView)mainMenuPanel.findViewById(R.id.iv_like);
            ivLike.setImageResource(R.drawable.heart_touch_anim);
            AnimationDrawable heartAnim = (AnimationDrawable)ivLike.getDrawable();
            heartAnim.start();

            DelayedCommand d = new DelayedCommand(1300);
            pendingCommands.add(d);
            d.setOnCommandResult(new Command.OnCommandCompletedListener() {
                @Override
                public void onCommandCompleted(Command command) {
                    pendingCommands.remove(command);
                    updateLikeLayer();
                }
            });
            d.execute();
        }
    }

    // 친구 좋아요 요청 UI 처리
    void updateLikeLayer() {
        boolean enableHeartRequest;
        View heartLayer = mainMenuPanel.findViewById(R.id.layer_like);

        // Needs a visited friend, the isFriend flag and the friend reply.
        if ((friendUid == null) || (! initDone) || (friendBody == null)) {
            heartLayer.setVisibility(View.GONE);
            return;
        }

        // 하루에 한번 : 시간을 비교한다.
        long roomNoticeTime = 1000L * JSONUtil.getJsonLong(friendBody, "roomNoticeDate", 0);
        long likeTime = 1000L * JSONUtil.getJsonLong(friendBody, "likeDate", 0);
        int roomNo = JSONUtil.getJsonInt(friendBody, "roomNotice", 0);
        long expireTime = roomNoticeTime + 24 * 60 * 60 * 1000L;
        long todayTime = AppConfig.getCurrentServerTime();

        // Dates arrive in seconds and are turned into milliseconds. The like is offered when the
        // last like predates the notice, the notice is under 24 h old, and it names the current
        // room, which must be the default one: a notice at T with no like shows it at T + 3 h and
        // hides it at T + 25 h.
        enableHeartRequest = ((likeTime < roomNoticeTime) && (todayTime < expireTime) && (roomNo == currentRoomInfo.getRoomNo()) && currentRoomInfo.isDefault());
        heartLayer.setVisibility(enableHeartRequest?View.VISIBLE:View.GONE);

        // 설명 : 처음 한번만
        if (enableHeartRequest) {
            ImageView ivLike = (ImageView) heartLayer.findViewById(R.id.iv_like);
            AnimationDrawable heartAnim = (AnimationDrawable) ivLike.getDrawable();
            heartAnim.start();

            // The explanation balloon shows only the first time on this device, then fades after
            // the given delays.
            final String DESC_KEY = "can.show.like.desc";
            boolean likeDesc = PrefUtil.getBoolValue(this, DESC_KEY, true);
            View layerDesc = heartLayer.findViewById(R.id.layer_like_balloon);
            layerDesc.setVisibility(likeDesc ? View.VISIBLE : View.INVISIBLE);

            if (likeDesc) {
                PrefUtil.setBoolValue(this, DESC_KEY, false);
                HelloPetFriend friendData = new HelloPetFriend(friendBody);
                String desc = String.format(getString(R.string.myroom_ui_like_room_desc), friendData.getName());
                TextView tvLikeDesc = (TextView) layerDesc.findViewById(R.id.tv_like_desc);
                tvLikeDesc.setText(desc);

                ControlUtil.fadeOutAndHideView(layerDesc, 2000, 5000);
            }
        }
    }

    void handleEditRewardCommand(JSONCommand cmd) {
        // After the achievement reply the profile and badges update, and OK runs onDecoClicked
        // again, which now moves on to fetching sale info.
        if (cmd.getErrorCode() != 0) {
            AlertUtil.showAlertOK(this, cmd.getErrorMsg());
        }
        else {
            JSONObject body = cmd.getBody();
            MyProfile.getInstance().setLoginData(body, false);
            updateNewBadges();

            AlertUtil.showAlertOK(this, getString(R.string.achievement_alert_edit_reward), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onDecoClicked();
                }
            });
        }
    }

    @Override
    protected void showOfferWall(int style) {
        // The offer wall can change the profile, so a full data refresh is requested for the next
        // resume.
        needUpdateProfile = true;
        super.showOfferWall(style);
    }

    void handleItemSaleInfoCommand(JSONCommand cmd) {
        // Success marks sale info as loaded. A failure still enters edit mode when cached raw item
        // data exists (its date is not 0); with none, only the error alert shows.
        if (cmd.getErrorCode() == 0) {
            balloonShown = true;            // 처리 완료되었음을 알린다.
            RawData.getInstance().updateItemSaleInfo(cmd.getBody());
        }
        else {
            if (RawData.getInstance().getRawDataItemsDate() == 0) {
                AlertUtil.showAlertOK(this, cmd.getErrorMsg());
                return;
            }
        }

        enterEditMode();
    }

    void handleRecoverMemberCommand(JSONCommand cmd) {
        // Success switches the member uid, stores the login data, dispatches code 15 and restarts
        // the main menu on the room; failure offers a retry.
        if (cmd.getErrorCode() == 0) {
            MyProfile.getProfile().changeMemberUid(JSONUtil.getJsonString(cmd.getBody(), "memberUid"));
            MyProfile.getInstance().setLoginData(cmd.getBody(), true);
            EventDispatcher.getInstance().dispatchEvent(15, null);
            MainActivity.startMainMenu(this, "myroom");
        }
        else {
            AlertUtil.showAlertConfirm(this, true, cmd.getErrorMsg(),
                    R.string.common_button_retry, R.string.common_button_cancel,
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    recoverMember();
                }
            }, null);
        }
    }

    // 이름변경 : 펫 데이터가 서버에서 내려올 수 있다.
    void handleRenamePetCommand(JSONCommand cmd) {
        if (cmd.getErrorCode() != 0) AlertUtil.showAlertOK(this, cmd.getErrorMsg());
        else {
            JSONObject body = cmd.getBody();
            // Without a server pet list the selected pet is renamed locally and saved; either way
            // the profile and pet labels are redrawn.
            if (JSONUtil.getJsonObject(body, "pets") == null) {
                selectedPetInfo.renamePet((String)cmd.getData());
                MyProfile.getPets().saveToFile(this, true);
            }
            else MyProfile.getInstance().setLoginData(body, false);
            updateUserProfile();
            refreshPetNameLabels();
            AlertUtil.showAlertOK(this, getString(R.string.myroom_renamed));
        }
    }

    void handleNameNewPetCommand(JSONCommand cmd) {
        // Reply to renamePet2 (tag 5). A server pet list replaces the profile objects, so
        // selectedPetInfo is looked up again; otherwise the pet is renamed locally. onPetAdopted
        // then places it and shows the follow-up.
        if (cmd.getErrorCode() != 0) AlertUtil.showAlertOK(this, cmd.getErrorMsg());
        else {
            JSONObject body = cmd.getBody();
            if ((body != null) && (JSONUtil.getJsonObject(body, "pets") != null)) {
                MyProfile.getInstance().setLoginData(body, false);

                // 오브젝트 교체하고
                selectedPetInfo = MyProfile.getPets().findMyPetInfoFromPetUid(selectedPetInfo.getObjId());
            }
            else {
                selectedPetInfo.renamePet((String) cmd.getData());
                MyProfile.getPets().saveToFile(this, true);
            }

            updateUserProfile();
            onPetAdopted(selectedPetInfo.getPetId(), selectedPetInfo.getObjId());
        }
    }

    void handleNamePetCommand(JSONCommand cmd) {
        // Reply to adoptPetWithName (tag 4), handled the same way as the tag 5 reply.
        if (cmd.getErrorCode() != 0) AlertUtil.showAlertOK(this, cmd.getErrorMsg());
        else {
            JSONObject body = cmd.getBody();
            if ((body != null) && (JSONUtil.getJsonObject(body, "pets") != null)) {
                MyProfile.getInstance().setLoginData(body, false);

                // 오브젝트 교체하고
                selectedPetInfo = MyProfile.getPets().findMyPetInfoFromPetUid(selectedPetInfo.getObjId());
            }
            else {
                selectedPetInfo.renamePet((String) cmd.getData());
                MyProfile.getPets().saveToFile(this, true);
            }

            updateUserProfile();
            onPetAdopted(selectedPetInfo.getPetId(), selectedPetInfo.getObjId());
        }
    }


	UserPetInfo pendingPetInfo;
    /**
     * Makes checkRecoveryAlert show at most once per instance.
     */
    boolean recoveryAlertShown;			// 회원복구 여부 alert.
	void handleToyCommand(JSONCommand cmd) {
		// The busy flag and pending entry are cleared first, so a failure re-enables the cell. On
		// success the server toy list or a local setUsed lowers the count, then the toy is placed,
		// tied to the best friend's uid in the best friend's room.
		isUsingItem = false;
		pendingCommands.remove(cmd);
		if(cmd.getErrorCode() != 0) {
			loadRoomData();
			AlertUtil.showAlertOK(this, cmd.getErrorMsg());
		} else {
			MyItemInfo itemInfo = (MyItemInfo) cmd.getData();
			
			// 서버가 toys 정보를 보내주면 그대로 반영, 아니면 로컬에서 사용 처리
			JSONObject body = cmd.getBody();
			if(body != null && JSONUtil.getJsonObject(body, "toys") != null) {
				MyProfile.getInstance().setLoginData(body, false);
			} else {
				itemInfo.setUsed();
				MyProfile.getToys().saveToFile(this, true);
			}

			loadRoomData();
			// 베프 방이면 베프 uid로 토이를 추가
			if(userRelation == RoomRelation.BestFriend) {
				addNewToy(RawData.getInstance().findItemData(itemInfo.getItemId()), MyProfile.getProfile().getBestFriendUid());
			} else {
				addNewToy(RawData.getInstance().findItemData(itemInfo.getItemId()), null);
			}
		}
	}
	protected void handleFeedCommand(JSONCommand cmd) {
		pendingCommands.remove(cmd);
		int errCode = cmd.getErrorCode();
		// picCount is the cookie count shown: 1 for one pet, or the number of pets, whose feed
		// scenarios start 500 ms apart, so three pets start at 0, 500 and 1000 ms and show "-3".
		int picCount = 1;
		PetControl targetPet = (PetControl) cmd.getData();
		if(errCode == 0) {
			MyProfile.getInstance().setLoginData(cmd.getBody(), false);
			if(targetPet != null) {
				targetPet.playNewScenarioByEvent("feed", true);
				targetPet.getUserPetInfo().updateFeedTime(AppConfig.getCurrentServerTime());
			} else {
				picCount = 0;
				long delay = 0;
				for(PetControl pet : petControls) {
					pet.playNewScenarioByEvent("feed", null, true, delay, null);
					pet.getUserPetInfo().updateFeedTime(AppConfig.getCurrentServerTime());
					delay += 500;					// 0.5 초 간격으로 플레이  
					picCount++;
				}
			}
			updateUserProfile();
			showMinusOneAnimation(picCount);
			AppInfo.getInstance().trackCookieEvent("feed", picCount);
		} else {
			AlertUtil.showAlertOK(this, cmd.getErrorMsg());
		}
		updateFeedButton();
	}
	protected void showMinusOneAnimation(int count) {
		// The text fades from 1.0 to 0.2 while rising 1.5 times its own height over one second,
		// then hides.
		TextView tv = (TextView) findViewById(R.id.tv_minus_n);
		tv.setText("-" + count);
		tv.setVisibility(View.VISIBLE);
		AnimationSet as = new AnimationSet(true);
		as.setDuration(1000);
		as.setInterpolator(new DecelerateInterpolator());
		AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.2f);
		alpha.setDuration(1000);
		as.addAnimation(alpha);
		alpha.setAnimationListener(new ControlUtil.SimpleAnimListener(tv) {
			@Override
			public void onAnimationEnd(Animation anim) {
				View v = (View) data;
				v.clearAnimation();
				v.setVisibility(View.INVISIBLE);
			}
		});
		TranslateAnimation trans = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.5f);
		trans.setDuration(1000);
		as.addAnimation(trans);

		tv.startAnimation(as);
		SoundManager.getInstance().playSound(null, "[use_cookie.ogg]", 0);
	}
	void updateFeedButton() {					// 먹이 주기 버튼 업데이트 
		// Play mode updates feed-all, PetMenu single feeding. The button is disabled with no pets
		// or while a feed covering the selected pet is pending; Play has no selected pet, so only
		// a pending feed-all disables it there.
		if(modePanel == null || userRelation == RoomRelation.Friend)		// 친구 방에서는 갱신하지 않음 
			return;
		View b = null;
		if(uiMode == UIMode.Play) {
			b = modePanel.findViewById(R.id.btn_feed_all);
		} else if(uiMode == UIMode.PetMenu) {
			b = modePanel.findViewById(R.id.btn_feeding);
		}
		
		if(b != null) {
			boolean enabled = !petControls.isEmpty() && !isInFeeding(selectedPetControl);
			b.setEnabled(enabled);
			b.setAlpha(enabled ? 1.0f : 0.5f);
		}
	}
	protected boolean isInFeeding(PetControl pc) {			// 먹이 주는 중이면 true 
		// The empty id used for a null pet matches no single-pet command, so only feed-all
		// commands count then.
		String petId = (pc == null) ? "" : pc.getUserPetInfo().getObjId();
		for(Command cmd : pendingCommands) {
			if(cmd.getTag() != 3) 			// 먹이 주기 명령만 확인 
				continue;
			PetControl targetPet = (PetControl) cmd.getData();
			if(targetPet == null)			// 전체 먹이 주기 중이면 true  
				return true;
			if(petId.equals(targetPet.getUserPetInfo().getObjId()))
				return true;
		}
		return false;
	}
	protected void handleGetUserInfoCommand(JSONCommand cmd) {
		// Failure offers a retry or closes the screen. Success sets the relation, keeps the reply
		// as friendBody, builds the room and pet arrays with the friend's uid on each pet, syncs
		// the best friend's heart info, and forces the default mode, which reloads the room.
		if(cmd.getErrorCode() != 0) {
			AlertUtil.showAlertConfirm(this, true, cmd.getErrorMsg(), getString(R.string.common_button_retry), getString(R.string.common_button_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {				// 다시 시도.
					requestFriendInfo();
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {			// 그만한다 
					finish();
				}
			});
		} else {
			// 친구 정보를 받았다. 
			if(friendUid.equals(MyProfile.getProfile().getBestFriendUid()))
				userRelation = RoomRelation.BestFriend;
			else
				userRelation = RoomRelation.Friend;
			friendBody = cmd.getBody();
			initDone = "Y".equals(JSONUtil.getJsonString(friendBody, "isFriend", "N"));
			
			// 방과 펫 정보 추출 
			JSONArray arr = JSONUtil.getJsonArray(friendBody, "rooms");
			int cnt = arr.length();
			roomInfos = new UserRoomInfo[cnt];
			for(int i = 0; i < cnt; i++) {
				roomInfos[i] = new UserRoomInfo(JSONUtil.getJsonObject(arr, i));
			}
			
			arr = JSONUtil.getJsonArray(friendBody, "pets");
			cnt = arr.length();
			petInfos = new UserPetInfo[cnt];
			for(int i = 0; i < cnt; i++) {
				petInfos[i] = new UserPetInfo(JSONUtil.getJsonObject(arr, i));
				if(friendUid != null)
					petInfos[i].setFriendUid(friendUid);
			}
			// Only the best friend's daily heart info is synced.
			if(userRelation == RoomRelation.BestFriend)
				HeartManager.getInstance().updateBestFriendTodayHeartInfo(friendBody, true);				// 베프이면 오늘 받은 하트 횟수를 서버 값으로 변경 

			setUIMode(getDefaultMode(), true);

			refreshRoomLists();
		}
	}
	protected void handleSetRoomDecoCommand(JSONCommand cmd) {
		// Failure offers a retry with the same friends flag and order id, or drops the edits,
		// returns to Play and reloads all user data.
		if(cmd.getErrorCode() != 0) {
			AlertUtil.showAlertConfirm(this, true, cmd.getErrorMsg(), getString(R.string.common_button_retry), getString(R.string.common_button_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {		// 다시 시도 
					sendSetRoomDecoRequest(decoReloadFlag);
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {			// 그냥 플레이 모드로 ( 편집 시도한 방 정보는 없어짐 )
					EditRoomManager.getInstance().clear();
					setUIMode(UIMode.Play, false);
					requestAllUserData(true, MyProfile.FLAG_USER_DATA_ALL);
				}
			});
		} else {
		    // Success clears the order id and session, re-reads the lists and stays on the same
		    // room number.
		    lastActionTime = 0;
			int roomNo = currentRoomInfo.getRoomNo();
			MyProfile.getInstance().setLoginData(cmd.getBody(), false);
			int useCookie = 0;
			EditRoomManager.getInstance().clear();
			roomInfos = MyProfile.getRooms().getMyRoomInfos();
			petInfos = MyProfile.getPets().getMyPetInfos();
			currentRoomInfo = findRoomByNo(roomNo);
			setUIMode(UIMode.Play, false);
			// A cost above 10 plays deco2 and the cookie sound: cost 10 plays deco1, cost 11 plays
			// deco2.
			if((Integer) cmd.getData() > 10)
				useCookie = 1;
			String scenarioName = (useCookie != 0) ? "deco2" : "deco1";
			for(PetControl pc : petControls) {
				pc.playNewScenarioByEvent(scenarioName, true);
			}
			if(useCookie != 0)
				SoundManager.getInstance().playSound(null, "[use_cookie.ogg]", 0);
			else
				SoundManager.getInstance().playSound(null, "[deco_complete.ogg]", 0);
			AppInfo.getInstance().trackCookieEvent("deco", (Integer) cmd.getData());
		}
	}
	protected void updateUserProfile() {
		// Nothing is drawn until the owner is known.
		if(userRelation == RoomRelation.Unknown)
			return;
		if(userRelation != RoomRelation.Me) {
			updateFriendProfile();
		} else {
			updateMyProfile();
		}
		refreshRoomButton();	
	}
	protected void updateMyProfile() {
		// Own profile bar only; it ends with refreshAfterCommand, which redraws the chance layer
		// and restarts its timer.
		if(mainMenuPanel == null || userRelation != RoomRelation.Me)
			return;

		((TextView) mainMenuPanel.findViewById(R.id.tv_my_nickname)).setText(MyProfile.getProfile().getNickname(false));
        ControlUtil.setMasterGrade((ImageView) mainMenuPanel.findViewById(R.id.iv_master_grade), MyProfile.getProfile().getMasterGrade());
		((TextView) mainMenuPanel.findViewById(R.id.tv_heart_count)).setText(MyProfile.getProfile().getHeartCountString());
		((TextView) mainMenuPanel.findViewById(R.id.tv_edit_heart)).setText(MyProfile.getProfile().getHeartCountString());
		((TextView) mainMenuPanel.findViewById(R.id.btn_main_cookie)).setText(TextUtil.getCommaNumber(MyProfile.getProfile().getCookieCount()));

		SimpleDraweeView profileView = (SimpleDraweeView) mainMenuPanel.findViewById(R.id.iv_my_profile);
		profileView.setOnClickListener(this);
		String profile = MyProfile.getProfile().getProfileImage();
		if(TextUtil.isEmpty(profile)) {
			profileView.setImageURI((Uri) null);
		} else {
			profileView.setImageURI(Uri.parse(profile));
		}

		refreshAfterCommand();
    }
	void playHeartAnimation() {
		// The animation lasts the sum of its frame durations, so five 100 ms frames give 500 ms
		// before the still image returns.
		ImageView iv = (ImageView) mainMenuPanel.findViewById(R.id.iv_heart_ani);
		iv.setImageResource(R.drawable.heart_add_anim);
		AnimationDrawable ad = (AnimationDrawable) iv.getDrawable();
		if(ad == null)
			return;
		// A running reset timer is cancelled so an earlier one cannot cut a new run short.
		if(heartAnimCommand != null)		// 중복 실행 될 수 있으므로,  
			heartAnimCommand.cancel();
		int n = ad.getNumberOfFrames();
		long delay = 0;
		for(int i = 0; i < n; i++) {
			delay += ad.getDuration(i);
		}
		ad.start();

		// 애니메이션 길이만큼 지난 후 기본 하트 이미지로 되돌림 
		heartAnimCommand = new DelayedCommand(delay);
		pendingCommands.add(heartAnimCommand);
		heartAnimCommand.setOnCommandResult(new Command.OnCommandCompletedListener() {
			@Override
			public void onCommandCompleted(Command command) {
				pendingCommands.remove(command);
				heartAnimCommand = null;
				if(mainMenuPanel != null) {
					ImageView iv = (ImageView) mainMenuPanel.findViewById(R.id.iv_heart_ani);
					if(iv != null)
						iv.setImageResource(R.drawable.heart_add_1);
				}
			}
		});
		heartAnimCommand.execute();
	}
	protected void updateFriendProfile() {
		// The friend bar shows the friend's name, grade, hearts and image but the user's own
		// cookie count.
		if(friendBody == null)
			return;

		HelloPetFriend friend = new HelloPetFriend(friendBody);
		TextView tv = (TextView) mainMenuPanel.findViewById(R.id.tv_my_nickname);
		String nickName = friend.getName();
		// A best friend's name gets a gray suffix through HTML.
		tv.setText(Html.fromHtml((userRelation == RoomRelation.BestFriend) ? nickName + "<FONT color='#858585'> | " + getString(R.string.friend_btn_couple) + "</FONT>" : nickName));

        ControlUtil.setMasterGrade((ImageView) mainMenuPanel.findViewById(R.id.iv_master_grade), friend.getMasterGrade());
		((TextView) mainMenuPanel.findViewById(R.id.tv_heart_count)).setText(friend.getHeartCountString());
		((TextView) mainMenuPanel.findViewById(R.id.btn_main_cookie)).setText(TextUtil.getCommaNumber(MyProfile.getProfile().getCookieCount()));		// 내 간식량을 보여준다. 
		
		SimpleDraweeView profileView = (SimpleDraweeView) mainMenuPanel.findViewById(R.id.iv_my_profile);
		profileView.setOnClickListener(this);
        String imgUrl = friend.getImageUrl();
        if(TextUtil.isEmpty(imgUrl)) {
			profileView.setImageURI((Uri) null);
        } else {
			profileView.setImageURI(Uri.parse(imgUrl));
        }
    }
	@Override
	public void onUICommand(int id, Object data, int param1, int param2) {
		// Popup commands are handled here; unknown ids go to the base class.
		switch(id) {
		case 5:				// 액션 선택 
			handleSelectedAction(param1, (String) data);
			break;

		case 7:				// 팝업 닫힘 
			if(needReloadObjs) {
				reloadRoomControls();
			}
			refreshRoomButton();
			// Closing a chance or package popup continues the popup chain.
			if(data != null && (data instanceof PetChancePopupView || data instanceof PackageChancePopupView))
				checkPopups();
			break;

		case 12:
			showFreeOfferWall();
			break;

		case 18:
			showMainCookie();
			break;

		case 22:			// 방 변경 
			changeRoom(param1);
			break;

		case 23:
			showMovePetPopup();
			break;

		case 24:
			showPetDetail((UserPetInfo) data);
			break;

		case 25:
			needReloadObjs = true;
			break;

		case 26:
			selectTheme((ThemeData) data);
			break;

		case 27:
			currentRoomInfo = MyProfile.getRooms().findMyRoomByNo(currentRoomInfo.getRoomNo());
			refreshRoomButton();
			break;

		default:
			super.onUICommand(id, data, param1, param2);
		}
	}

	void showMovePetPopup() {
		// Lists pets that can move into the current room.
		MovePetPopupView popup = new MovePetPopupView(this, popupController, this, currentRoomInfo.getRoomNo());
		popup.show();
	}

	// 방 선택 : 편집 모드이면서 방 deco 가 변경되었으면 확인 alert 를 띄움 
	void changeRoom(final int roomNo) {
		// In Edit, unsaved changes need a confirmation before switching.
		if(uiMode == UIMode.Edit) {
			if(EditRoomManager.getInstance().isModified()) {
				AlertUtil.showAlertConfirm(this, getString(R.string.myroom_alert_change_room_deco), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						changeRoomInEditMode(roomNo);
					}
				}, null);
			} else {
				changeRoomInEditMode(roomNo);
			}
		} else {
			// Outside Edit the room is switched directly, the pet menu closed and the room
			// reloaded.
			currentRoomInfo = findRoomByNo(roomNo);
			closePetMenu();
			reloadRoomControls();
			refreshRoomButton();
			refreshRoomLists();
		}
	}
	void changeRoomInEditMode(int roomNo) {
		// Forced Edit restarts the edit session on the new room, dropping the old room's unsaved
		// changes.
		currentRoomInfo = findRoomByNo(roomNo);
		setUIMode(UIMode.Edit, true);			// 편집 모드를 새 방으로 다시 설정 
		refreshRoomButton();
	}
	@Override
	protected void startCaptureUI() {
		// Without storage permission on M and later, the capture button is saved for a replay
		// after request 28; otherwise the menus hide and the capture panel slides in.
		boolean doCapture = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {			// 권한 설정을 확인해야 함
			if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				doCapture = false;
			} 
		}
		if(!doCapture) {
			captureButton = mainMenuPanel.findViewById(R.id.btn_capture);
			requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.etc_permission_storage, 28);
		} else {
			isCapturing = true;
			if(menuVisible)
				toggleMenu();
			ControlUtil.moveAndHideView(true, capturePanel, 0, 0.5f);
		}
	}
	@Override
	protected void finishCaptureUI(boolean doReload) {
		// Acts only while capturing; restores the menus and may reload the room.
		if( !isCapturing )
			return;
		isCapturing = false;

		ControlUtil.moveAndHideView(false, capturePanel, 0, 0.5f);
		if(!menuVisible)
			toggleMenu();
		if(doReload)
			reloadRoomControls();
	}
	
	// 함께하기 토이 멤버 uid
	@Override
	protected String getToyMemberUid() {
		// Only the best friend's room shares toys with another member.
		String memberUid = null;
		if(userRelation == RoomRelation.BestFriend) {
			memberUid = friendUid;
		}
		return memberUid;
	}
	
	// 메뉴 선택  
	int actionIndex;
	String actionParam;
	protected void handleSelectedAction(int index, String param) {
		// The chosen action of actionPet is rendered into a GIF; a failed render reports low
		// storage, and success shares the file with the package checked in onClickBtnKakao.
		actionIndex = index;
		actionParam = param;
		String petId = actionPet.getPetId();
		
		// gif 생성 중 진행 표시 
		AlertUtil.showProgress(this);
		ObjResManager resMgr = ObjResManager.getInstance();
		ObjAction action = resMgr.loadObjResource(this, "pet", petId).getObjActionById(actionIndex);
		PetActionGifCommand cmd = new PetActionGifCommand(petId, action, actionParam);
		cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
			@Override
			public void onCommandCompleted(Command command) {
				AlertUtil.hideProgress(NewMyRoomActivity.this);
				if(command.getErrorCode() != 0) {
					AlertUtil.showAlertOK(NewMyRoomActivity.this, getString(R.string.myroom_alert_insufficient_storage));
					return;
				}
				String filename = ((PetActionGifCommand) command).getFilename();
				shareWithPackage(filename, "com.kakao.talk", getString(R.string.home_ui_app_kakao_talk));
			}
		});
		cmd.execute();
	}
	protected void shareWithPackage(String filePath, String packName, String appName) {
		try {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("image/gif");
			// Before Android N the file goes out as a file Uri; from N on through the app's
			// FileProvider with authority "<package>.provider", as file Uris may not be passed to
			// other apps there.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
			} else {
				share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(filePath)));
			}
			share.setPackage(packName);
			startActivity(share);
		} catch(Throwable t) {		// 앱이 설치되어 있지 않으면 안내
			// Any failure, such as the target app being absent, shows the install alert.
			AlertUtil.showAlertOK(this, String.format(getString(R.string.myroom_alert_need_install_app), appName));
		}
	}

	boolean checkTutorialPopup() {
		// An open naming dialog counts as shown, so none is stacked.
		if(menuPopup != null || editDialogPopup != null)
			return true;
		// A gifted pet gets the naming dialog that adopts it; otherwise an unnamed own pet gets
		// the plain naming dialog.
		UserPetInfo ued = MyProfile.getPets().getFriendGiftPet();
		if(ued != null) {
			showUnnamedPetDialog(ued);
			return true;
		}
		UserPetInfo unnamed = MyProfile.getPets().getUnnamedPetInfo();
		if(unnamed != null) {
			selectPet(unnamed);
			return true;
		}
		return false;
	}
	boolean checkRecoveryAlert() {
		// Shown once per instance when the profile holds a recovery uid.
		if(!TextUtil.isEmpty(MyProfile.getProfile().getRecoveryUid()) && !recoveryAlertShown) {
			recoveryAlertShown = true;
			AlertUtil.showAlertConfirm(this, true, getString(R.string.etc_alert_recovery), R.string.etc_button_recovery, R.string.common_button_later, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					recoverMember();
				}
			}, null);
			return true;
		}
		return false;
	}








    static boolean sharedFlag;
    int columnCount;
    String lastRoomNo;
    View popupView;
    boolean pendingUpdate;
    String currentRoomNo;
    String selectedItemUid;

    protected boolean checkNeedDownloadResource() {
        // Returns false in this class; see enterEditMode.
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_new_my_room;
    }

    @Override
    protected String getScreenName() {
        return "뉴 마이룸";
    }

    @Override
    public void onObjResourceFailed(ObjControlBase control) {
    }

    void selectPet(UserPetInfo objInfo)
    {
        selectedPetInfo = objInfo;
        ObjResource objRes = ObjResManager.getInstance().loadObjResource(this, "pet", objInfo.getPetId());
        String petName;

        // The prompt uses the pet type's name, or a generic word when its resource is missing. The
        // dialog is kept in menuPopup until answered, and a result goes to renamePet2.
        if(objRes == null) {
            petName = getString(R.string.common_ui_pet);
        } else {
            petName = objRes.getObjInfo().getName();
        }

        String msg = String.format(getString(R.string.myroom_alert_input_pet_name), petName);
        menuPopup = AlertUtil.showAlertEdit(this, msg, "", "", getString(R.string.myroom_ui_pet_name),
                new AlertUtil.OnAlertEditResult() {
                    @Override
                    public void onAlertEditResult(int which, Object data, String result) {
                        selectedPetInfo = (UserPetInfo)data;
                        renamePet2(result);
                        menuPopup = null;
                    }

                    @Override
                    public void onAlertEditCancelled(int which, Object data) {
                        menuPopup = null;
                    }
                },
                0, objInfo, null, null);
    }

    void showUnnamedPetDialog(UserPetInfo objInfo)
    {
        // Naming from this dialog adopts the pet through adoptPetWithName.
        selectedPetInfo = objInfo;
        String msg = Constants.getUnnamedPetAlertMessage(objInfo);
        editDialogPopup = AlertUtil.showAlertEdit(this, msg, "", "", getString(R.string.myroom_ui_pet_name),
                new AlertUtil.OnAlertEditResult() {
                    @Override
                    public void onAlertEditResult(int which, Object data, String result) {
                        selectedPetInfo = (UserPetInfo)data;
                        adoptPetWithName(result);
                        editDialogPopup = null;
                    }

                    @Override
                    public void onAlertEditCancelled(int which, Object data) {
                        editDialogPopup = null;
                    }
                },
                0, objInfo, null, null);
    }

    void adoptPetWithName(String name)
    {
        // The pet is flagged as newly adopted before ReceivePet; tag 4 and the name as data route
        // the reply to handleNamePetCommand.
        pendingMessage = name;
        selectedPetInfo.setNewAdopted(true);
        AlertUtil.showProgress(this);
        JSONCommand cmd;
        cmd = new JSONCommand(this, Constants.getAPIUrl("ReceivePet"));
        MyProfile.getInstance().addUserDataSerial(cmd, MyProfile.FLAG_USER_DATA_PETS, false);
        cmd.addPostBodyVariable("petUid", selectedPetInfo.getObjId());
        cmd.addPostBodyVariable("name", name);
        cmd.setTag(4);
        cmd.setData(name);
        cmd.setOnCommandResult(this);
        cmd.execute();
    }

    void renamePet2(String newName)
    {
        // Tag 5 and the name as data route the reply to handleNameNewPetCommand.
        pendingMessage = newName;
        AlertUtil.showProgress(this);
        JSONCommand cmd = new JSONCommand(this, Constants.getAPIUrl("SetPetName"));
        MyProfile.getInstance().addUserDataSerial(cmd, MyProfile.FLAG_USER_DATA_PETS, false);
        cmd.addPostBodyVariable("petUid", selectedPetInfo.getObjId());
        cmd.addPostBodyVariable("name", newName);
        cmd.setData(newName);
        cmd.setTag(5);
        cmd.setOnCommandResult(this);
        cmd.execute();
    }


    void recoverMember()
    {
        // Tag 7 routes the reply to handleRecoverMemberCommand.
        AlertUtil.showProgress(this);
        JSONCommand cmd = new JSONCommand(this, Constants.getAPIUrl("RecoveryMember"));
        cmd.setTag(7);
        cmd.setOnCommandResult(this);
        cmd.addPostBodyVariable("recoveryUid", MyProfile.getProfile().getRecoveryUid());
        cmd.execute();
    }

    void onPetAdopted(String petId, String petUid)
    {
        // The pet is placed at home first.
        setAtHomePet();
        int petCount = MyProfile.getPets().getMyBadgeCount(petId);
        // With a badge count of 5 or less the badge popup shows and its close (command 7) re-runs
        // checkTutorialPopup; otherwise an alert leads to the adoption animation.
        if(petCount <= 5) {
            NewBadgePopupView popup = new NewBadgePopupView(this, popupController, petId, petUid, true);
            popup.setUiCommandListener(new UICommandIntf() {
                @Override
                public void onUICommand(int i, Object o, int i2, int i3) {
                    if(i == 7)
                        checkTutorialPopup();
                }
            });
            popup.show();
        }
        else {
            // In another room the alert offers to switch to the default room before the animation
            // plays.
            if(this.currentRoomInfo.isDefault())
                AlertUtil.showAlertOK(this, getString(R.string.park_alert_adopt_completed),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                playAdoptionAnimation();
                            }
                        });
            else {
                String msg = String.format(getString(R.string.park_alert_adopt_completed_defaultroom), MyProfile.getRooms().getDefaultRoomInfo().getRoomName());
                AlertUtil.showAlertOK(this, true,
                        msg, getString(R.string.popup_ui_goto_see),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                newPetUid = selectedPetInfo.getObjId();
                                newPetUid = null;
                                changeRoom(MyProfile.getRooms().getDefaultRoomInfo().getRoomNo());
                                playAdoptionAnimation();
                            }
                        });
            }
        }
    }

    void refreshPetNameLabels()
    {
        // Only in PetMenu; the pet info is re-read from the profile so the control and both name
        // labels show the new name.
        if(uiMode != UIMode.PetMenu)
            return;

        String petUid = this.selectedPetControl.getUserPetInfo().getObjId();
        UserPetInfo petInfo = MyProfile.getPets().findMyPetInfoFromPetUid(petUid);
        this.selectedPetControl.setUserPetInfo(petInfo);

        View testirePanel = modePanel.findViewById(R.id.layer_button_panel);
        View voicePanel = modePanel.findViewById(R.id.layer_voice_panel);

        ControlUtil.setTextView(testirePanel, R.id.tv_pet_name, petInfo.getName());
        ControlUtil.setTextView(voicePanel, R.id.tv_voice_pet_name, petInfo.getName());
    }

    void setAtHomePet()
    {
        // At most three pets at home: with three there, the one getFirstHomePetInfo returns moves
        // out before the selected pet moves in.
        if(MyProfile.getPets().getHomePetCount() >= 3) {
            UserPetInfo petInfo = MyProfile.getPets().getFirstHomePetInfo(true);
            if(petInfo != null) {
                MyProfile.getPets().setIsPetAtHome(petInfo.getObjId(), false);
            }
        }
        MyProfile.getPets().setIsPetAtHome(selectedPetInfo.getObjId(), true);
    }

    void playAdoptionAnimation()
    {
        // Stops quietly when there is no pet, id, resource or action.
        if(selectedPetInfo == null) {
            return;
        }
        String petId = selectedPetInfo.getPetId();
        if(petId == null) {
            return;
        }

        ObjResManager mngr = ObjResManager.getInstance();
        ObjResource objRes = mngr.loadObjResource(this, "pet", petId);
        if(objRes == null) {
            return;
        }

        ObjAction action;
        // Chicks play the action with id 6; other pets play their "event" category action.
        if(PetInfo.isChick(petId)) {
            action = objRes.getObjActionById(6);
        } else
            action = objRes.getObjActionByCategory("event");
        if(action == null) {
            return;
        }
        ExclamationMngr.getInstance().resetExclamation(ExclamationData.ExclamationType.Adoption);

        // remove the adopted pet's control from the room
        String petUid = selectedPetInfo.getObjId();
        // The pet's room control is removed so it does not show twice during the animation.
        for(PetControl control  : petControls) {
            if(petUid.equals(control.getUserPetInfo().getObjId())) {
                petControls.remove(control);
                overlapCheckControls.remove(control);
                container.removeView(control);
                break;
            }
        }

        try {
            final FrameLayout actionLayer = (FrameLayout)findViewById(R.id.layer_pet_action);
            actionLayer.removeAllViews();
            actionLayer.setVisibility(View.VISIBLE);

            // A separate untouchable PetControl plays the action in its own layer at the screen
            // center, scaled like the room.
            PetControl peControl = new PetControl(this, false);
            actionLayer.addView(peControl);
            peControl.setTouchable(false);
            // Without a measured scroll view the display height less 25 dp is used.
            int height = scrollView.getHeight();
            if(height == 0) {
                height = DisplayUtil.getDisplayHeight(false) - DisplayUtil.PixelFromDP(25.0f);
            }

            peControl.changeBaseImageScale(this.bgHeight / ROOM_HEIGHT);
            peControl.moveObjPosition(new Point(DisplayUtil.getDisplayWidth(false) / 2, height / 2), true);
            peControl.setFixedActionId(action.getActionId());
            // The first action event is the fixed action starting; the next one means it moved on,
            // so the layer is cleared.
            peControl.setObjScenarioEvent(new ObjControl.OnObjScenarioEvent() {
                boolean firstEvent = true;
                @Override
                public void onObjPlayNewScenario(ObjControl control, Scenario scenario) {
                }

                @Override
                public void onObjPlayNewAction(ObjControl control, ObjAction action) {
                    if(firstEvent) {
                        firstEvent = false;
                    } else if(scrollView != null) {
                        clearPetAction();
                    }
                }

                @Override
                public void onObjHasNoScenario(ObjControl control, String scenarioName) {
                }
            });

            // A chick starts in its egg state.
            if(PetInfo.isChick(selectedPetInfo.getPetId())) {
                HashMap<String, Boolean> attrState = new HashMap<String, Boolean>();
                attrState.put("egg", true);
                PetControl.setInitialState(selectedPetInfo.getObjId(), attrState);
            }

            peControl.setResInfo("pet", selectedPetInfo.getPetId());

        } catch (Throwable ex) {
            // Any failure clears the layer at once.
            if(this.scrollView != null) {
                clearPetAction();
            }
        }
    }

    void clearPetAction()
    {
        // Ends the adoption animation: the layer is emptied and the newPetUid extra removed so a
        // recreation does not replay it.
        selectedPetInfo = null;

        FrameLayout layout = (FrameLayout)findViewById(R.id.layer_pet_action);
        if(layout != null) {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
        getIntent().removeExtra("newPetUid");

        // Rebuilding the room brings the adopted pet back into it, then more naming is checked.
        reloadRoomControls();
        updateNewBadges();
        checkTutorialPopup();
    }
    void updateNewBadges() {
        // new log
        boolean hasNewLog = MyProfile.getUserActionData().hasNewLog();
        // Marks for new log entries, an unclaimed deco achievement and pet cafe news.
        mainMenuPanel.findViewById(R.id.tv_new_log).setVisibility(hasNewLog ? View.VISIBLE : View.GONE);
        // deco badge
        boolean hasNewBadge = !AchievementManager.getInstance().isAchieved("deco");
        mainMenuPanel.findViewById(R.id.tv_new_deco).setVisibility(hasNewBadge ? View.VISIBLE : View.GONE);
        // pet cafe
        boolean hasPetCafeNoti = MyProfile.getUserActionData().hasPetCafeNoti();
        mainMenuPanel.findViewById(R.id.iv_new_pet_cafe).setVisibility(hasPetCafeNoti ? View.VISIBLE : View.GONE);

        // shown only in my own room while the road event is active
        boolean showCaptureButton = (userRelation == RoomRelation.Me && MyProfile.getProfile().getRoadProc().isActivated()) ? true : false;
        setPanelVisibility(showCaptureButton ? View.VISIBLE : View.GONE);

        // get pet cafe notification status
        if(hasPetCafeNoti == false) {
            // Without a pet cafe mark the last article is checked so a later call can show one.
            MyProfile.getUserActionData().checkLastPetCafeArticle();
        }
    }

    @Override
    protected void captureScreen(final boolean applyBackground)
    {
        // The capture panel is hidden before the base capture runs.
        capturePanel.setVisibility(View.GONE);
        super.captureScreen(applyBackground);
    }


    boolean checkEventPopup()
    {
        // Only the own room outside Edit.
        if(userRelation != RoomRelation.Me || uiMode == UIMode.Edit)
            return false;

        VisitingPetManager mngr = VisitingPetManager.getInstance();
        VisitingPetInfo petInfo = mngr.getRemainReceivedHello();
        if(petInfo == null)
            return false;

        // A street pet's hello is removed without showing and false is returned, so the next call
        // looks at the next hello.
        if(petInfo.isStreetPet()) {
            mngr.removeReceivedHello(petInfo);
        } else {
            Intent intent = new Intent(this, PlayHelloActivity.class);
            intent.putExtra("petInfo", petInfo);
            startActivity(intent);
            return true;
        }
        return false;
    }

    @Override
    public void onObjMoved(ObjControlBase control, Point newPos)
    {
        // Outside Edit, or for non-items, the base class moves the object.
        if(isEditingMode() == false ||(control instanceof ItemControl) == false) {
            super.onObjMoved(control, newPos);
            return ;
        } else {
            int posX = (int)newPos.x;
            int posY = (int)newPos.y;

            // Items are clamped: x stays within columnCount and bgWidth - columnCount, y not above
            // columnCount and its top not below bgHeight - balloonMaxWidth. With bgHeight 1000,
            // balloonMaxWidth 300 and half height 50, y 800 becomes 750. The item menu follows.
            if(posX < this.columnCount) {
                posX = this.columnCount;
            }
            else if(posX > this.bgWidth - this.columnCount) {
                posX = this.bgWidth - this.columnCount;
            }

            int heightOffset = control.getImageViewHeight() / 2;
            if(heightOffset != 0) {
                if(posY < this.columnCount) {
                    posY = this.columnCount;
                } else if((posY - heightOffset) > (this.bgHeight - this.balloonMaxWidth)) {
                    posY = this.bgHeight - this.balloonMaxWidth + heightOffset;
                }
            }

            if(posX != newPos.x || posY != newPos.y) {
                newPos = new Point(posX, posY);
                control.moveObjPosition(newPos, true);
            }

            positionItemMenu();
        }
    }

    void savePlacedItem(ObjControlBase control)
    {
        // Turns the pixel position into a relative one through getRelativePosition, stores it and
        // records the change.
        ItemControl item = (ItemControl)control;
        RoomItemInfo userItemInfo = item.getUserItemInfo();
        Point pos = item.getObjPosition();
        PointF relPos = getRelativePosition(pos.x, pos.y);
        userItemInfo.setPosXY(relPos.x, relPos.y);
        EditRoomManager.getInstance().modifyItem(userItemInfo);
    }

    void checkNewPetState()
    {
        // Schedules onHourChanged one second after the next full hour, replacing any earlier
        // timer.
        cancelHourlyTimer();

        Time now = new Time();
        now.setToNow();
        long nowTime = now.toMillis(true);

        // next hour
        now.set(0, 0, now.hour, now.monthDay, now.month, now.year);
        now.set(now.toMillis(true) + 3600000L);


        long nextHourTime = now.toMillis(true);
        // At 14:37:20 the time is cut to 14:00:00 and one hour added, giving 15:00:00 and a delay
        // of 22 min 40 s plus 1 s, so the timer fires after the hour has turned.
        long delayTime = nextHourTime - nowTime + 1000;

        delayedCommand = new DelayedCommand(delayTime);
        delayedCommand.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command command) {
                onHourChanged();    // this will also call checkNewPetState()
            }
        });
        delayedCommand.execute();
    }

    void cancelHourlyTimer() {
        if(delayedCommand != null) {
            delayedCommand.cancel();
            delayedCommand = null;
        }
    }

    void onHourChanged()
    {
        // Every playing object gets an "hourChange" scenario.
        if(container != null) {
            Time now = new Time();
            now.setToNow();

            String[] events = new String[1];
            // The event name is weekDay_hour, with weekDay counted from Sunday as 0, so Tuesday at
            // 15:00 gives "2_15".
            events[0] = now.weekDay + "_" + now.hour;

            int childCount = container.getChildCount();
            for(int i = 0 ; i < childCount; i++) {
                View child = container.getChildAt(i);
                if(child instanceof ObjControl) {
                    ObjControl oc = (ObjControl) child;
                    if(oc.isPlayStopped())
                        continue;

                    oc.playNewScenarioByEvent("hourChange", events, true, null);
                }
            }
        }

        checkNewPetState();
    }

    Command.OnCommandCompletedListener chanceTimerListener;







    void scheduleChanceTimer(long delayMillis)
    {
        // Only one chance timer exists at a time; a new schedule replaces the old one.
        cancelChanceTimer();
        chanceTimer = new DelayedCommand(delayMillis);
        // the timer refreshes the chance layer (refreshAfterCommandListener, set in the constructor; chanceTimerListener
        // is assigned nowhere)
        chanceTimer.setOnCommandResult(refreshAfterCommandListener);
        chanceTimer.execute();
    }

    void cancelChanceTimer()
    {
        if(chanceTimer != null) {
            chanceTimer.cancel();
            chanceTimer = null;
        }
    }

    void showPetChanceInfo(boolean playAnim)
    {
        // The layer is hidden in Edit.
        View chanceInfo = findViewById(R.id.layer_chance);
        chanceInfo.setVisibility(isEditingMode() ? View.GONE : View.VISIBLE);
        if(playAnim) {
            ImageView anim = (ImageView)chanceInfo.findViewById(R.id.iv_chance_anim);
            TextView text = (TextView)chanceInfo.findViewById(R.id.tv_chance_name);
            anim.setImageResource(R.drawable.anim_pet_chance);
            text.setText(getString(R.string.myroom_ui_title_pet_chance));
            ((AnimationDrawable)anim.getDrawable()).start();
        }

        String petProc = MyProfile.getProfile().getPcProc();
        // Remaining chance time in whole hours is split into days and hours: 50 h prints 2d2h
        // followed by the progress text in orange.
        int remainTime = (int)(ChanceManager.getInstance().getRemainChanceTime(AppConfig.getCurrentServerTime()) / 3600000L);

        int day = remainTime / 24;
        int hour = remainTime - day * 24;

        if(petProc == null)
            petProc = "";

        String text = String.format("%1$dd%2$dh<FONT color='#ff6f28'>(%3$s)</font>", day, hour, petProc);
        TextView remainTimeText = (TextView) chanceInfo.findViewById(R.id.tv_chance_remain_time);
        remainTimeText.setText(Html.fromHtml(text));
    }

    void showPetChance2Info(boolean playAnim)
    {
        View chanceInfo = findViewById(R.id.layer_chance);
        chanceInfo.setVisibility(isEditingMode() ? View.GONE : View.VISIBLE);
        if(playAnim) {
            ImageView anim = (ImageView)chanceInfo.findViewById(R.id.iv_chance_anim);
            TextView text = (TextView)chanceInfo.findViewById(R.id.tv_chance_name);
            anim.setImageResource(R.drawable.anim_pet_chance_2);
            text.setText(getString(R.string.myroom_ui_title_pet_chance_2));
            ((AnimationDrawable)anim.getDrawable()).start();
        }

        String petProc = MyProfile.getProfile().getPc2Proc();
        // The second pet chance lasts 24 h from its begin date: begun 5 h ago leaves 19 h, printed
        // 0d19h.
        long expireTime = 86400000L + MyProfile.getProfile().getPc2BeginDate() - AppConfig.getCurrentServerTime();
        int expireHours = (int)(expireTime / 3600000L);

        int day = expireHours / 24;
        int hour = expireHours - day * 24;

        if(petProc == null)
            petProc = "";

        String text = String.format("%1$dd%2$dh<FONT color='#ff6f28'>(%3$s)</font>", day, hour, petProc);
        TextView remainTimeText = (TextView) chanceInfo.findViewById(R.id.tv_chance_remain_time);
        remainTimeText.setText(Html.fromHtml(text));
    }

    void setEditFlag(boolean playAnim)
    {
        View chanceInfo = findViewById(R.id.layer_chance);
        // The cookie chance layer is hidden in Edit; its animation comes from RawData.
        chanceInfo.setVisibility(isEditingMode() ? View.GONE : View.VISIBLE);
        if(playAnim) {
            ImageView anim = (ImageView)chanceInfo.findViewById(R.id.iv_chance_anim);
            anim.setImageResource(RawData.getInstance().getCookieChanceRewardAnimResId());

            ((AnimationDrawable)anim.getDrawable()).start();
        }

        TextView text = (TextView)chanceInfo.findViewById(R.id.tv_chance_name);
        text.setText(getString(R.string.myroom_ui_title_cookie_chance));

        String remainTime = MyProfile.getProfile().getC2Proc();
        // The progress string is split at "/" and its first two parts shown, so "3/10" prints
        // 3/10.
        String[] splitted = remainTime.split("/");

        TextView remainTimeText = (TextView) chanceInfo.findViewById(R.id.tv_chance_remain_time);
        remainTimeText.setText(String.format("%s/%s", splitted[0], splitted[1]));
    }

    void refreshAfterCommand()
    {
        // Draws one layer per call in priority order: pet chance, second pet chance, cookie
        // chance.
        cancelChanceTimer();
        ChanceManager.ChanceType type = ChanceManager.getInstance().getCurrentChanceType();
        if(type == ChanceManager.ChanceType.PetChance) {
            // The animation starts only when the layer type changes; pet chances refresh again
            // after 1000 ms and the cookie layer after 5000 ms.
            boolean playAnim = (chancePopupType != ChancePopupType.MainPetChance);
            chancePopupType = ChancePopupType.MainPetChance;
            showPetChanceInfo(playAnim);
            scheduleChanceTimer(1000);
        } else if(MyProfile.getProfile().isPetChance2Avail()) {
            boolean playAnim = (chancePopupType != ChancePopupType.MainPetChance2);
            chancePopupType = ChancePopupType.MainPetChance2;
            showPetChance2Info(playAnim);
            scheduleChanceTimer(1000);
        } else {
            boolean playAnim = (chancePopupType != ChancePopupType.MainCookieChance);
            chancePopupType = ChancePopupType.MainCookieChance;
            setEditFlag(playAnim);
            scheduleChanceTimer(5000);
        }
    }

}
