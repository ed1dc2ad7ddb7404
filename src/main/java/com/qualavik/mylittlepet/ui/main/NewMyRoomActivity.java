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

public class NewMyRoomActivity extends BaseUserRoomActivity implements View.OnClickListener,
        Command.OnCommandCompletedListener, HorizontalScrollViewEx.OnViewSizeChangedListener,
	PhotoLibraryLoader.OnPhotoLoaded
{
	enum ChancePopupType {
		None,
		MainPetChance,
		MainPetChance2,
		MainCookieChance
	}

    enum RoomRelation
    {
        Unknown,
        Me,
        BestFriend,
        Friend
    }

	enum UIMode
    {
        Init,
        Play, 		// play with pets
        PetMenu,	// select menu to do for pet
        Edit,		// edit room
		/**
		 * Empty is the default mode in a plain friend's room; Play is used elsewhere.
		 */
		Empty
    }

    // set once the free storage space has been checked in this process
    static boolean storageChecked;

    ItemControl draggingItemControl;
    ItemInfo.ItemCategory selectedCategory;
	Point itemMenuSize;
    ArrayAdapter<RawDataItem> itemAdapter;
	int balloonMaxWidth;
	int itemCellSize;
	boolean voiceMode;
	ImageView micImage;
	TextView recognizedTextView;
    JSONObject friendBody;
	String friendUid;
	UserPetInfo targetPetInfo;
	int selectedIndex;
    String pendingMessage;
	String pendingText;
	boolean profileRequested;
	UserPetInfo selectedPetInfo;
	boolean waitingResult;
	DelayedCommand delayedCommand;
	String lastMemberUid;
    boolean backgroundSet;
	long lastActionTime;
	DelayedCommand chanceTimer;
	boolean balloonShown;
	View captureButton;
	boolean roomLoaded;
    String newPetUid;
	UserPetInfo helloPetInfo;
	PhotoLibraryLoader photoLoader;
    DelayedCommand heartAnimCommand;
	boolean notiPopupChecked;
	boolean attendanceShown;
	boolean roadPopupShown;
    protected LinearLayout capturePanel;
    protected boolean isCapturing;
    protected View itemMenuView;
    protected FrameLayout mainMenuPanel;
    protected FrameLayout modePanel;
    protected boolean needEditMode;
    protected boolean needMasterRoadPopup;
    protected boolean needReloadObjs;
    protected boolean needUpdateProfile;
    protected boolean resDownloadChecked;
	UIMode uiMode;
	boolean editModified;
	String myUid;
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
    protected boolean menuVisible;
	RoomRelation roomRelation;
	ArrayList<Command> pendingCommands;
	String lastLogId;
	ChancePopupType chancePopupType;
	EditDialogPopupView nameEditPopup;
	EditDialogPopupView messageEditPopup;
	boolean roadBlinkRequested;
	Command.OnCommandCompletedListener refreshAfterCommandListener;

	public NewMyRoomActivity()
	{
		// Tags 1 to 12 label commands; tagItemInfo is 9 and matches the tag set in
		// requestItemInfo.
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
		roomRelation = RoomRelation.Unknown;
		pendingCommands = new ArrayList<>();
		// The last log id starts at "0".
		lastLogId = "0";
		chancePopupType = ChancePopupType.None;
		nameEditPopup = null;
		messageEditPopup = null;
		roadBlinkRequested = false;
		refreshAfterCommandListener = new Command.OnCommandCompletedListener() {
			@Override
			public void onCommandCompleted(Command command) {
				NewMyRoomActivity.this.refreshAfterCommand();
			}
		};
	}

	protected String getFriendUid()
	{
		// MainActivity always shows my own room, so it never has a friend uid.
		if (this instanceof MainActivity) {
			return null;
		}
		return getIntent().getStringExtra("friendUid");
	}

	protected int getInitialRoomNo()
	{
		// A MainActivity started with a friendUid extra always opens room 0 and ignores roomNo.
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
		if (PhotoLibraryLoader.isCapturing(bundle)) {
			photoLoader = new PhotoLibraryLoader();
			photoLoader.handleOnCreate(bundle, this);
		}
		newPetUid = getIntent().getStringExtra("newPetUid");
		friendUid = getFriendUid();
		// An empty friend uid is normalized to null; from here on friendUid == null means my own
		// room.
		if (TextUtil.isEmpty(friendUid)) {
			myUid = MyProfile.getInstance().getMemberUid();
			friendUid = null;
		}
		balloonMaxWidth = DisplayUtil.PixelFromDP(180.0F);
		itemCellSize = (int) AppInfo.getInstance().VpToPixel(50.0F);
		// These observers live until onDestroy; keep this list matched with the unregister calls
		// there.
		EventDispatcher.getInstance().registerObserver(49, this);
		EventDispatcher.getInstance().registerObserver(27, this);
		EventDispatcher.getInstance().registerObserver(60, this);
		EventDispatcher.getInstance().registerObserver(74, this);
		EventDispatcher.getInstance().registerObserver(90, this);
		EventDispatcher.getInstance().registerObserver(93, this);
		EventDispatcher.getInstance().registerObserver(94, this);
		EventDispatcher.getInstance().registerObserver(99, this);
		lastMemberUid = MyProfile.getInstance().getMemberUid();
		checkStorageSpace();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// A reused instance gets the new pet uid here and checks the new pet popup again.
		newPetUid = intent.getStringExtra("newPetUid");
		checkNewPetPopup();
	}

	// Tries to reserve 30 MB once to warn the user when the device storage is almost full
	void checkStorageSpace()
	{
		if (storageChecked) {
			return;
		}
		// The flag is set before the probe, so a failed probe is not retried within the same
		// process.
		storageChecked = true;
		String path = getFilesDir() + "/SPC.dat";
		// 31457280 bytes is 30 × 1024 × 1024, so the check succeeds only if 30 MB can actually be
		// written right now.
		if (!FileUtil.createEmptyFile(path, 31457280L)) {
			Toast.makeText(this, getString(R.string.etc_toast_insufficient_storage), Toast.LENGTH_LONG).show();
			ProblemManager.getInstance().writeProblem(new Problem("NO_SPACE", "Insufficient Storage"));
		}
		// The probe file is deleted whether or not creation succeeded, so a full or partial file
		// never stays on disk.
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
		capturePanel.setVisibility(View.GONE);
		capturePanel.findViewById(R.id.btn_include_pet).setOnClickListener(this);
		capturePanel.findViewById(R.id.btn_exclude_pet).setOnClickListener(this);
		findViewById(R.id.tv_minus_n).setVisibility(View.GONE);
		mainMenuPanel.findViewById(R.id.layer_like).setVisibility(View.GONE);
		setUIMode(UIMode.Init, true);
		// In a friend's room the relation stays Unknown until requestFriendInfo returns, so the
		// default mode is not applied yet.
		if (roomRelation == RoomRelation.Unknown) {
			if (friendUid != null) {
				requestFriendInfo();
				return;
			}
			roomRelation = RoomRelation.Me;
			setUIMode(getDefaultMode(), true);
			updateUserProfile();
			updateNewBadges();
		}
		scrollView.setListener(this);
	}

	@Override
	public void onViewSizeChanged(HorizontalScrollViewEx view, int w, int h, int oldw, int oldh)
	{
		// Only a real height triggers a reload; the reload goes through a DelayedCommand so it
		// runs after this size callback returns.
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

	@Override
	protected boolean canPlayToy()
	{
		// Toys are usable only in my own or my best friend's room, and never while editing.
		if (roomRelation != RoomRelation.Me && roomRelation != RoomRelation.BestFriend) {
			return false;
		}
		return !isEditingMode();
	}

	@Override
	protected boolean isReadyOnly()
	{
		// Only a plain friend's room is read-only; a best friend's room stays interactive.
		return roomRelation == RoomRelation.Friend;
	}

	protected UIMode getDefaultMode()
	{
		if (roomRelation == RoomRelation.Friend) {
			return UIMode.Empty;
		}
		return UIMode.Play;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (itemListView != null) {
			itemListView.destroy();
		}
		EventDispatcher.getInstance().unregisterObserver(49, this);
		EventDispatcher.getInstance().unregisterObserver(27, this);
		EventDispatcher.getInstance().unregisterObserver(60, this);
		EventDispatcher.getInstance().unregisterObserver(74, this);
		EventDispatcher.getInstance().unregisterObserver(90, this);
		EventDispatcher.getInstance().unregisterObserver(93, this);
		EventDispatcher.getInstance().unregisterObserver(94, this);
		EventDispatcher.getInstance().unregisterObserver(99, this);
		cancelHourlyTimer();
	}

	@Override
	protected boolean isEditingMode()
	{
		return uiMode == UIMode.Edit;
	}

	@Override
	protected float getExtBalloonPossibility()
	{
		// Extra balloons never appear in a plain friend's room.
		if (roomRelation == RoomRelation.Friend) {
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
		// The flag only latches to true here; handleOnResume clears it when it requests the full
		// user data.
		if (!needUpdateProfile && MyProfile.getProfile().needUpdate()) {
			needUpdateProfile = true;
		}
		handleOnResume();
		updateRoadButton();
	}

	// Shows the "new" mark and animation on the road button when the road stage needs attention
	private void updateRoadButton()
	{
		// Skipped while a name or message edit popup is open; onPause clears both so the next
		// resume can update the button.
		if (messageEditPopup == null && nameEditPopup == null) {
			RoadProc roadProc = MyProfile.getProfile().getRoadProc();
			if (!roadProc.isActivated()) {
				setPanelVisibility(View.GONE);
				return;
			}
			boolean goalReached;
			// Stage 0 never counts as goal reached.
			if (roadProc.getStage() > 0) {
				// Type "A" compares state and goal as exact strings; other types parse both as
				// integers, so they must hold decimal numbers.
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
				// The mark stays hidden only if the button was clicked before, the goal is not
				// reached and no blink was requested.
				if (PrefUtil.getBoolValue(this, "road_btn_clicked", false) && !goalReached && !roadBlinkRequested) {
					mainMenuPanel.findViewById(R.id.iv_new_road).setVisibility(View.GONE);
				} else {
					// If the button drawable is not an AnimationDrawable the cast throws and the
					// mark is left unchanged.
					try {
						// The blink request is consumed here, so it shows once per request.
						roadBlinkRequested = false;
						((AnimationDrawable) ((ImageView) mainMenuPanel.findViewById(R.id.btn_road))
								.getDrawable()).start();
						mainMenuPanel.findViewById(R.id.iv_new_road).setVisibility(View.VISIBLE);
					} catch (Throwable e) {}
				}
			}
		}
	}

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
		// These observers live only while resumed; keep this list matched with handleOnPause.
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
		boolean needCheckPopups = false;
		// Init means controls are still being set up, so the refresh is skipped and only popups
		// are checked.
		if (uiMode != UIMode.Init) {
			updateUserProfile();
			loadRoomData();
			updateNewBadges();
			// A different member uid means the account changed while paused, so the mode is reset
			// to the default.
			if (friendUid == null && !lastMemberUid.equals(MyProfile.getInstance().getMemberUid())) {
				setUIMode(getDefaultMode(), true);
				needCheckPopups = true;
			} else if (uiMode != UIMode.Edit) {
				boolean isMe = roomRelation == RoomRelation.Me;
				// True when no room is loaded yet or the number of pet controls differs from the
				// visible pets of the current room.
				boolean petCountChanged = !(currentRoomInfo != null && petControls.size()
						== MyProfile.getPets().getVisiblePetInfos(currentRoomInfo.getRoomNo()).length);
				// A changed pet count forces a reload only in my own room; needReloadObjs forces
				// it in any room.
				if (needReloadObjs || isMe && petCountChanged) {
					reloadRoomControls();
				}
				// The full user data request replaces the greeting and popups here;
				// handleOnUserDataReady runs checkPopups once the data arrives.
				if (needUpdateProfile) {
					needUpdateProfile = false;
					requestAllUserData(true, -1);
				} else {
					greetSelectedPet();
					updateRoomRelation();
					needCheckPopups = true;
				}
			} else {
				needCheckPopups = true;
			}
		} else {
			needCheckPopups = true;
		}
		checkNewPetState();
		if (needCheckPopups) {
			checkPopups();
		}
	}

	void updateRoomRelation()
	{
		// My own room has no relation to re-derive.
		if (friendUid == null) {
			return;
		}
		RoomRelation relation;
		if (friendUid.equals(MyProfile.getProfile().getBestFriendUid())) {
			relation = RoomRelation.BestFriend;
		} else {
			relation = RoomRelation.Friend;
		}
		// The mode is reset only when the relation actually changes, so an unchanged room keeps
		// its current mode.
		if (relation != roomRelation) {
			roomRelation = relation;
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
		// Edit popups are dismissed and dropped so they do not outlive the pause and
		// updateRoadButton can run on the next resume.
		if (nameEditPopup != null) {
			nameEditPopup.dismiss();
			nameEditPopup = null;
		}
		if (messageEditPopup != null) {
			messageEditPopup.dismiss();
			messageEditPopup = null;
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
		if (voiceMode) {
			setVoiceMode(false, false);
		}
		cancelChanceTimer();
	}

	@Override
	public void onBackPressed()
	{
		// Back closes, in order: an open popup, capture mode, edit mode, voice mode, and only then
		// the activity.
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
		updateMyProfile();
	}

	@Override
	protected void handleOnUserDataReady(boolean fromServer)
	{
		super.handleOnUserDataReady(fromServer);
		updateUserProfile();
		reloadRoomControls();
		updateNewBadges();
		checkPopups();
	}

	@Override
	protected boolean isPetInactive()
	{
		return roomRelation == RoomRelation.Friend;
	}

	@Override
	protected boolean canReceiveHeart()
	{
		return roomRelation != RoomRelation.Friend;
	}

	void requestItemInfo()
	{
		AlertUtil.showProgress(this);
		JSONCommand command = new JSONCommand(this, Constants.getAPIUrl("GetItemInfo"));
		// Tag 9 equals tagItemInfo, which lets the result handler tell this reply apart.
		command.setTag(9);
		// The local raw data date is sent, presumably so the server can tell how current the local
		// item data is.
		command.addPostBodyVariable("updateDate", "" + RawData.getInstance().getRawDataItemsDate());
		command.setOnCommandResult(this);
		command.execute();
	}

	// Shows at most one pending popup in my own room; returns true when one was shown
	protected boolean checkPopups()
	{
		if (roomRelation != RoomRelation.Me) {
			return false;
		}
		if (checkRecoveryAlert()) {
			return true;
		}
		if (needMasterRoadPopup) {
			// Cleared before showing so the forced road popup is tried only once; if it shows
			// nothing the chain continues.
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
		// The first pet chance popup appears once per install, guarded by this preference.
		if (ChanceManager.getInstance().getCurrentChanceType() == ChanceManager.ChanceType.PetChance
				&& PrefUtil.getBoolValue(this, "chance.pet.first", true)) {
			PrefUtil.setBoolValue(this, "chance.pet.first", false);
			showChancePopup();
			return true;
		}
		if (ChanceManager.getInstance().checkNeedMyRoomPopup()) {
			showChancePopup();
			return true;
		}
		if (MyProfile.getProfile().isShowPackage()) {
			// The package popup appears once per package end date; the date is stored before
			// showing.
			long shownEndDate = PrefUtil.getLongValue(this, "chance.package.discount", 0L);
			if (MyProfile.getProfile().getPackageEndDate() != shownEndDate) {
				PrefUtil.setLongValue(this, "chance.package.discount", MyProfile.getProfile().getPackageEndDate());
				showPackageChancePopup();
				return true;
			}
		}
		if (MyProfile.getProfile().isPetChance2Avail()) {
			// The second pet chance popup appears once per begin date of that offer.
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
		// The cookie chance flag is cleared even when there is no account and nothing is shown.
		ChanceManager.getInstance().setNeedCookieChancePopup(false);
		if (!MyProfile.getInstance().hasAccount()) {
			return;
		}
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
		// Shown at most once per activity instance even if the reward is still pending.
		if (attendanceShown) {
			return false;
		}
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
		// The run count grows once per activity instance, on the first popup check only.
		PrefUtil.setConfigLong(this, "app.info.run_count", PrefUtil.getConfigLong(this, "app.info.run_count", 0L) + 1L);
		notiPopupChecked = true;
		NotiPopupData[] availNotiPopup = NotiPopupManager.getInstance().getAvailNotiPopup();
		if (availNotiPopup.length == 0) {
			return false;
		}
		NoticePopupDialog dialog = new NoticePopupDialog(this, availNotiPopup);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				// Dismissing the notice restarts the chain so the next pending popup can show;
				// notiPopupChecked keeps this one from repeating.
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
		if (roadPopupShown) {
			return false;
		}
		long hideRoadDate = PrefUtil.getLongValue(this, "hideRoadDate", 0L);
		// A hide date of today suppresses the road popup until the day changes; 0 means never
		// hidden.
		if (hideRoadDate != 0L && DateUtils.isToday(hideRoadDate)) {
			return false;
		}
		showRoadPopup();
		return true;
	}
}
