/*
 * Keeps the user's pets drawn as overlay windows above other apps and keeps them in step with the
 * screen. A self-rescheduling DelayedCommand calls onForegroundCheck every second while the screen
 * is on and every 30 minutes while it is off. Each tick reads screen, keyguard and
 * foreground-package state, then shows, hides or re-modes the pets and fires lock, unlock and
 * contact events. Each pet is a PetControl window kept in petControls, and its drag, tap and move
 * callbacks drive the dock overlay, block list and fence state. showPets and hidePets must stay
 * paired, since showPets sets petsShown and registers observers that hidePets removes.
 */
package com.qualavik.mylittlepet.ui.home;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.format.Time;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.pattern.EventDispatcher;
import app.pattern.JSONCommand;
import app.util.AlertUtil;
import app.util.AppUtil;
import app.util.DisplayUtil;
import app.util.Logger;
import app.util.PrefUtil;
import app.util.TextUtil;
import app.util.TimeUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.commands.BirthdayCheckCommand;
import com.qualavik.mylittlepet.commands.FindContactCommand;
import com.qualavik.mylittlepet.commands.PetContact;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.data.ExclamationData;
import com.qualavik.mylittlepet.data.InteractiveLog;
import com.qualavik.mylittlepet.data.Problem;
import com.qualavik.mylittlepet.data.ScenarioHistory;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.global.AppConfig;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.BalloonManager;
import com.qualavik.mylittlepet.global.ChanceManager;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.ExclamationMngr;
import com.qualavik.mylittlepet.global.GameConfig;
import com.qualavik.mylittlepet.global.GlobalStateManager;
import com.qualavik.mylittlepet.global.HeartManager;
import com.qualavik.mylittlepet.global.InteractiveBalloonMngr;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.PetAlarmManager;
import com.qualavik.mylittlepet.global.PetBitmapCache;
import com.qualavik.mylittlepet.global.ProblemManager;
import com.qualavik.mylittlepet.global.RawData;
import com.qualavik.mylittlepet.global.SoundManager;
import com.qualavik.mylittlepet.global.SpeechSessionMngr;
import com.qualavik.mylittlepet.global.StreetPetManager;
import com.qualavik.mylittlepet.global.VisitingPetManager;
import com.qualavik.mylittlepet.pet.ObjAction;
import com.qualavik.mylittlepet.pet.ObjControl;
import com.qualavik.mylittlepet.pet.ObjControlBase;
import com.qualavik.mylittlepet.pet.ObjResManager;
import com.qualavik.mylittlepet.pet.ObjResource;
import com.qualavik.mylittlepet.pet.ObjSpeechControl;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.pet.PetInfo;
import com.qualavik.mylittlepet.pet.Scenario;
import com.qualavik.mylittlepet.pet.ScenarioAction;
import com.qualavik.mylittlepet.pet.VisitingPetInfo;
import com.qualavik.mylittlepet.ui.main.MainActivity;
import com.qualavik.mylittlepet.ui.main.PlayHelloActivity;
import com.qualavik.mylittlepet.ui.popups.ExclamationPopupDialog;
import com.qualavik.mylittlepet.ui.popups.GuidePopupDialog;
import com.qualavik.mylittlepet.ui.receivers.PhoneCallReceiver;
import com.qualavik.mylittlepet.ui.sensor.PetSensorManager;
import com.qualavik.mylittlepet.voice.BaseSpeechAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Fills three listener roles: Command completion for checkTimer and dockTimer, EventDispatcher
 * delivery for the numeric event ids it registers, and ObjControlBase callbacks for each
 * PetControl, which addPetControl wires up with setObjControlEvent(this).
 */
public class PetService extends Service implements Command.OnCommandCompletedListener, EventDispatcher.OnEventDispatchedListener, ObjControlBase.OnObjControlEvent{

    /**
     * Intent actions read by onStartCommand; ACTION_BLOCK_TOUCH, ACTION_HIDE_PET and
     * ACTION_EXIT_APP are also bound to the buttons of the quick-menu notification built in
     * showNotification.
     */
    public static final String ACTION_BLOCK_TOUCH = "pet.action.block.touch";
    public static final String ACTION_HIDE_PET = "pet.action.hide.pet";

    public static final String ACTION_EXIT_APP = "pet.action.exit.app";
    public static final String ACTION_UPDATE_NOTIFICATION = "pet.action.update.notification";
    public static final String ACTION_FENCE_MODE = "pet.action.fence.mode";
    public static final String ACTION_UDPATE_BLOCKED = "pet.action.update.blocked";
    public static final String ACTION_QUICK_MENU = "pet.action.quick.menu";
    public static final String ACTION_PET_ALPHA = "pet.action.alpha";
    public static final String ACTION_PET_SCALE = "pet.action.scale";
    public static final String ACTION_MISSED_SOUND = "pet.action.missed.sound";
    public static final String ACTION_UPDATE_SENSOR = "pet.action.update.sensor";
    public static final String ACTION_TEST_CMD = "pet.action.test.cmd";
    public static final String ACTION_TRY_TO_HIDE = "pet.action.try.hide";
    public static final String ACTION_START_HELPER = "pet.action.start.helper";
    public static final String ACTION_SHOW_EXCLAMATION = "pet.action.show.exclamation";

    /**
     * How long a voice balloon stays up when shown through event 28 or showFirstSpeechMessage,
     * before scheduleVoiceBalloonHide removes it.
     */
    final long defaultBalloonMs = 5000;
    /**
     * String.hashCode is fixed by the Java language spec, so the id is the same on every run and
     * each startForeground call replaces the same notification.
     */
    final int notificationId = "PetService".hashCode();
    final long shortDelayMs = 1000;
    /**
     * Poll interval used by onForegroundCheck while the screen is off; shortDelayMs is used while
     * it is on.
     */
    final long longDelayMs = 1800000;        // 30 min
    /**
     * Once the persisted SpeechNotiCount reaches 3, speechNotiEnabled turns false and events 73
     * and 74 stop showing SpeechNotiView.
     */
    final int maxSpeechNotiCount = 3;

    // 테스터 모드
    boolean testerMode = false;

    /**
     * Armed only by hidePets(true, ...); when it fires after 4 seconds it clears petsSuppressed
     * and runs a foreground check.
     */
    DelayedCommand hideDelayTimer;

    // 서비스 상태 정보
    static boolean serviceStarted;
    /**
     * Static so startService can compare it with the mode it now needs; on a mismatch the running
     * service is stopped first and then started again in the other mode.
     */
    static boolean foregroundMode;
    /**
     * True while this app's own package is in front; toggleTouchBlock and toggleHidePet skip
     * rebuilding the pets then.
     */
    boolean ownAppForeground;
    boolean landscape;
    /**
     * Snapshot of isLimitedMode taken at drag start, so a drop on the bottom layer stashes or
     * sends back the pet to match the label the user saw.
     */
    boolean dragStartLimited;
    /**
     * True when the front package is neither a launcher nor this app; pets then move in Limited
     * mode, single taps are ignored and balloons are hidden.
     */
    static public boolean isLimitedMode;
    static public boolean isCurrentPackageIsLauncher;
    /**
     * Read once from the isExit preference in onCreate; when set, onStartCommand returns
     * START_NOT_STICKY without handling the intent.
     */
    boolean exitFlag;
    /**
     * Enables the left and right fence layers of the drag dock; it is reloaded from
     * setting.home.use.fence on ACTION_FENCE_MODE.
     */
    boolean fenceMode;
    boolean alwaysForeground;
    /**
     * Tracks whether startForeground was called without a matching stopForeground, so
     * updateNotification can skip work when nothing changed.
     */
    boolean notificationShown;

    // 서비스 개별 상태 정보
    Point displaySize = new Point();
    /**
     * Scratch rectangle reused by the drag hit tests, which run on every move event.
     */
    Rect tempRect = new Rect();

    // 앱 상태 정보
    boolean useSensor;
    /**
     * True between a successful showPets and the next hidePets; it keeps the pet windows from
     * being built twice.
     */
    boolean petsShown;
    /**
     * Pets currently attached to WindowManager. Order matters: index 0 receives guide balloons,
     * the notification balloon and clearSpecialNotiViews.
     */
    ArrayList<PetControl> petControls = new ArrayList<>();
    /**
     * Remembered because the double-tap guide dialog calls openPetRoomFromDoubleTap later, after
     * the tap callback has returned.
     */
    PetControl lastDoubleTapPet;
    /**
     * Pets dropped on the bottom dock while limited; restorePendingPets re-adds them on the next
     * foreground package change.
     */
    ArrayList<UserPetInfo> pendingPetInfos = new ArrayList<>();

    // 타이머 정보
    DelayedCommand checkTimer;
    /**
     * One-second watchdog that keeps the dock overlay alive only while dragPet is still being
     * dragged.
     */
    DelayedCommand dockTimer;

    // For Dragging State
    Point dragStartPoint = new Point();
    /**
     * Full-screen, non-touchable overlay holding the top, bottom, left and right drop layers; it
     * exists only during a drag and its closing animation.
     */
    View dockView;
    /**
     * The pet that onDockTimeout watches; cleared together with dockTimer by cancelDockTimer.
     */
    PetControl dragPet;

    // 차폐 정보
    int dockBottomMargin;
    /**
     * Set by hidePets(true, ...); while true, showPets does nothing unless it is called with
     * forceShow.
     */
    boolean petsSuppressed;
    /**
     * Only the keys matter; every value stored is true. Holds the user-blocked packages plus the
     * entries loadBlockedApps always adds.
     */
    HashMap<String, Boolean> blockedApps = new HashMap<>();

    // 타이머 상태
    boolean eventPaused;

    // 패키지 정보
    String currentPackage;
    /**
     * Compared with currentPackage to set ownAppForeground and, in isBlockedPackage, to keep pets
     * off this app's own screens.
     */
    String ownPackage;

    // event state
    long screenOffSince = 0;
    /**
     * Starts true, but updateScreenState resets it on every tick before it is read.
     */
    boolean justUnlocked = true;
    /**
     * Set when a missed-call event found no pet to play it; triggerUnlockEvent retries it at the
     * next unlock.
     */
    boolean missedCallPending = false;
    /**
     * Keyguard state seen by the previous check; comparing the new state with it detects the lock
     * screen appearing or going away.
     */
    static public boolean lastKeyguardOn = false;
    /**
     * Time of the last birthday check; checkBirthdays compares its day of month so the check runs
     * once per day.
     */
    Time lastBirthdayDate = null;
    /**
     * Filled asynchronously by BirthdayCheckCommand; triggerUnlockEvent consumes entries from the
     * front, one per unlock.
     */
    ArrayList<BirthdayCheckCommand.EventContact> birthdayContacts = null;

    // Display 정보
    static public Point lastDisplaySize = new Point();

    // for Interactive balloon
    ArrayList<DelayedCommand> pendingCommands = new ArrayList<>();

    // for scenario history
    FrameLayout historyLayout = null;
    /**
     * Whether the history panel is slid fully into view; flipped by the panel's toggle button.
     */
    boolean historyExpanded = false;
    ArrayAdapter<ScenarioHistory> historyAdapter = null;
    ListView historyListView = null;

    // pet menu
    FrameLayout petMenuLayout;
    /**
     * Set in onCreate only after every start check passes and cleared in onDestroy, so the static
     * helpers act only on a fully started service.
     */
    static PetService instance;
    /**
     * When non-null, getForegroundPackage returns it instead of the real foreground package or the
     * keyguard marker; set by the setPackage test command.
     */
    static String overridePackage;

    // speech state
    FrameLayout voiceBalloonLayout;
    /**
     * Pending hide of voiceBalloonLayout; scheduling a new hide cancels the previous timer.
     */
    DelayedCommand voiceHideTimer;
    /**
     * The pet showing the notification balloon, so hidePetBalloon can hide it and
     * onObjNeedLimitPosition can keep it centred.
     */
    PetControl balloonPet;
    /**
     * Pet id kept for openPetDetail, which runs from the adoption dialog's button after
     * onObjDoubleTapped has returned.
     */
    String adoptPetId;
    boolean speechNotiEnabled;
    /**
     * 0 puts the voice balloon at the top right with view_speech_balloon; any other value puts it
     * at the bottom centre with view_speech_balloon_2.
     */
    int speechBalloonPosition;

    /**
     * True only from the point onCreate sets instance until onDestroy clears it.
     */
    public static boolean isServiceRunning() {
        return instance != null;
    }

    /**
     * The quick-menu preference defaults to on ("1"); it decides both the notification and whether
     * startService uses a foreground start.
     */
    public static boolean isQuickMenuOn(Context context) {
        return "1".equals(PrefUtil.getConfigString(context, "setting.home.show_noti_control", "1"));
    }

    /**
     * Entry point used to start or restart the service from elsewhere. It refuses after the user
     * exited, picks a foreground start when the quick menu is on and the platform is O or newer,
     * and swallows any failure of the platform call.
     */
    public static void startService(Context context, String action) {
        // exitApp stores isExit, so every later start request is ignored until something clears
        // that flag.
        if(PrefUtil.getBoolValue(context, "isExit", false)) {
            if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "PetService : exit");
            return;
        }

        boolean needForeground = isQuickMenuOn(context) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
        if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "PetService : startService - " + action + ", needForeground : " + needForeground);
        // Example: running with foregroundMode false, the user turns the quick menu on under API
        // 26, so needForeground is true and differs; the old instance is stopped before the
        // foreground start.
        if(serviceStarted && (needForeground != foregroundMode)) stopService(context);

        // The flags are written before the start call, so they stay set even if the call below
        // throws.
        serviceStarted = true;
        foregroundMode = needForeground;

        Intent newIntent = new Intent(context, PetService.class);
        if(action != null) newIntent.setAction(action);
        try {
            if (needForeground) {
                if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "PetService : startForegroundService");
                // needForeground already implies API 26 or later; the inner check keeps the
                // startForegroundService call behind an explicit version test.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(newIntent);
            } else {
                if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "PetService : startService");
                context.startService(newIntent);
            }
        } catch(Throwable t) {
            // Failures are only printed; serviceStarted stays true even if no service was started.
            t.printStackTrace();
        }
    }

    /**
     * Clears the static mode flags first so the next startService treats the service as not
     * running.
     */
    public static void stopService(Context context) {
        serviceStarted = false;
        foregroundMode = false;
        Intent newIntent = new Intent(context, PetService.class);
        context.stopService(newIntent);
        if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "PetService : stopService");
    }

    /**
     * Wraps the command into the same map shape as pet UI commands and hands it to event 31; does
     * nothing when no instance exists.
     */
    public static void handleExCmd(String cmd) {
        if(instance == null) return;

        instance.dispatchUiCommand(cmd);
    }

    public static void hideAllPets(boolean hideForever) {
        if(instance == null) return;

        instance.hidePets(hideForever, false);
    }

    /**
     * Linear search by obj id; uid must be non-null because it is the receiver of equals. Returns
     * null when there is no instance or no match.
     */
    public static PetControl findPetControlFromUid(String uid) {
        if(instance == null) return null;

        for(PetControl petControl : instance.petControls) {
            if(uid.equals(petControl.getUserPetInfo().getObjId())) return petControl;
        }
        return null;
    }

    // 펫을 잠시 치워두고 나중에 다시 표시하도록 보관
    void stashPet(PetControl petControl) {
        // The info is read before removal because removePetControl destroys the control.
        UserPetInfo petInfo = petControl.getUserPetInfo();
        // Saves the pet's settings in cached form and may reassign the balloon target, but the
        // profile still lists the pet as at home, unlike sendPetBack.
        removePetControl(petControl, false, true, true);
        pendingPetInfos.add(petInfo);
    }

    // 보관해 둔 펫을 다시 표시
    void restorePendingPets() {
        // While pets are hidden the stash is dropped; the next showPets rebuilds the full set from
        // the profile anyway.
        if(!petsShown) {
            pendingPetInfos.clear();
            return;
        }
        if(pendingPetInfos.isEmpty()) return;

        // Same preference keys and defaults as showPets, so restored pets match the others on
        // screen.
        float scale = PrefUtil.getConfigFloat(getApplicationContext(), "setting.home.pet.scale", 1.0f);
        float alpha = PrefUtil.getConfigFloat(getApplicationContext(), "setting.home.pet.alpha", 1.0f);
        for(UserPetInfo info : pendingPetInfos) {
            addPetControl(info.getPetId(), info, scale, alpha);
        }
        pendingPetInfos.clear();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; the service is driven only by start intents, events and the
        // static helpers.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "PetService : onCreate");

        // Runs before every early return so that, after a startForegroundService call,
        // startForeground is reached promptly as the platform requires, even when the service then
        // stops itself.
        updateNotification(false);

        ownPackage = getPackageName();

        // Without overlay permission no pet window can be added, so the service stops at once.
        if(!AppUtil.checkCanDrawOverlays(this)) {
            if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "No Permission : SYSTEM_ALERT_WINDOW");
            stopService(this);
            return;
        }

        // Stored as a long preference and narrowed to int; see speechBalloonPosition for the
        // meaning of 0.
        speechBalloonPosition = (int)PrefUtil.getConfigLong(this, "SpeechBalloonPosition", 0);
        exitFlag = PrefUtil.getBoolValue(this, "isExit", false);
        if(exitFlag) {
            stopService(this);
            return;
        }

        // The checks run in order: exit flag, account, then login data; only the last one opens
        // the main menu before stopping.
        if(!MyProfile.getInstance().hasAccount()) {
            stopService(this);
            return;
        }

        // 로그인 데이터가 준비되지 않았으면 메인으로 이동.
        if(!MyProfile.getInstance().isLoginDataReady()) {
            MainActivity.startMainMenu(this, null);
            stopService(this);
            return;
        }

        // Bottom band in pixels that onObjNeedLimitPosition keeps pets out of, leaving room for
        // the bottom drop layer.
        dockBottomMargin = DisplayUtil.PixelFromDP(150);
        fenceMode = "1".equals(PrefUtil.getConfigString(this, "setting.home.use.fence", "1"));

        // From here on the static helpers see this instance, so the code below may already receive
        // calls through them.
        instance = this;

        // Forced true below Lollipop; otherwise read from setting.home.noti_always, default "0".
        alwaysForeground = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || "1".equals(PrefUtil.getConfigString(this, "setting.home.noti_always", "0"));

        // Seeds lastDisplaySize and the orientation flag that onDisplayRotated compares against.
        DisplayUtil.getDisplaySize(lastDisplaySize);
        landscape = lastDisplaySize.x > lastDisplaySize.y;
        useSensor = "1".equals(PrefUtil.getConfigString(this, "setting.sensor.use_sensor", "0"));

        AppInfo.getInstance().trackScreenView("펫 서비스");

        // Example: a stored count of 2 leaves the hint enabled; the next event 74 raises it to 3
        // and disables it.
        speechNotiEnabled = PrefUtil.getIntValue(this, "SpeechNotiCount", 0) < maxSpeechNotiCount;

        // 1초 간격으로 화면 상태 체크
        scheduleCheck(shortDelayMs);

        // This list must match the unregister list in onDestroy; ids 28, 55 and 75 to 77 are
        // registered per showPets and 37 per showScenarioHistory instead.
        EventDispatcher.getInstance().registerObserver(11, this);
        EventDispatcher.getInstance().registerObserver(12, this);
        EventDispatcher.getInstance().registerObserver(13, this);
        EventDispatcher.getInstance().registerObserver(14, this);
        EventDispatcher.getInstance().registerObserver(15, this);
        EventDispatcher.getInstance().registerObserver(16, this);
        EventDispatcher.getInstance().registerObserver(17, this);
        EventDispatcher.getInstance().registerObserver(27, this);
        EventDispatcher.getInstance().registerObserver(19, this);
        EventDispatcher.getInstance().registerObserver(26, this);
        EventDispatcher.getInstance().registerObserver(29, this);
        EventDispatcher.getInstance().registerObserver(21, this);
        EventDispatcher.getInstance().registerObserver(31, this);
        EventDispatcher.getInstance().registerObserver(34, this);
        EventDispatcher.getInstance().registerObserver(24, this);
        EventDispatcher.getInstance().registerObserver(40, this);
        EventDispatcher.getInstance().registerObserver(41, this);
        EventDispatcher.getInstance().registerObserver(44, this);
        EventDispatcher.getInstance().registerObserver(45, this);
        EventDispatcher.getInstance().registerObserver(46, this);
        EventDispatcher.getInstance().registerObserver(73, this);
        EventDispatcher.getInstance().registerObserver(74, this);

        // Seeded so the first check does not read a stale value as a lock-screen transition.
        lastKeyguardOn = AppUtil.isKeyguardOn(this);
        // Passing true loads the block list and starts StreetPetManager without showing pets; the
        // one-second check loop shows them.
        restartHomeState(true);

        sendStartBroadcast();
    }

    void sendStartBroadcast() {
        // Announces the start with a fixed action so other components can react.
        Intent intent = new Intent();
        intent.setAction("com.qualavik.mylittlepet.START_PET_SERVICE");
        sendBroadcast(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "onLowMemory!!");

        // Drops cached pet bitmaps; pets reload what they need later.
        PetBitmapCache.getInstance().clearCache();
    }

    /**
     * 홈 상태 재시작
     * @param hasMyCookie   true 이면 펫을 다시 표시하지 않음
     */
    void restartHomeState(boolean hasMyCookie) {
        // Zeroing it makes the next screen-on check count as a fresh screen-on unlock.
        screenOffSince = 0;
        loadBlockedApps();
        StreetPetManager.getInstance().start();
        // true skips the rebuild; event 15 passes false, which hides every pet and shows them
        // again.
        if(hasMyCookie) return;

        hidePets(false, false);
        showPets(false, System.currentTimeMillis());
    }

    void loadBlockedApps() {
        // Rebuilt from scratch, so packages removed from the preference stop being blocked.
        blockedApps.clear();
        String blockedAppList = PrefUtil.getConfigString(this, "setting.home.block_apps", "");
        if(!TextUtil.isEmpty(blockedAppList)) {
            // Example: "a.x,b.y" yields keys a.x and b.y; an empty or missing preference skips
            // straight to the forced entries.
            String[] blockedArr = blockedAppList.split(",");
            for(int i=0; i<blockedArr.length; i++) blockedApps.put(blockedArr[i], true);
        }

        // 강제로 추가해주는 차폐 플래그
        blockedApps.put("com.android.settings", true);
        blockedApps.put("com.android.packageinstaller", true);
        blockedApps.put("com.google.android.packageinstaller", true);
    }

    @Override
    public void onDestroy() {
        // Timers are cancelled first so no pending check or dock timeout runs while the pets are
        // being torn down.
        cancelCheckTimer();
        cancelDockTimer();
        PetSensorManager.getInstance().stop(this);

        // needSave is true here, so each pet's home settings are written before its window is
        // removed.
        hidePets(false, true);
        hidePetMenu();

        // Must mirror the registrations in onCreate.
        EventDispatcher.getInstance().unregisterObserver(11, this);
        EventDispatcher.getInstance().unregisterObserver(12, this);
        EventDispatcher.getInstance().unregisterObserver(13, this);
        EventDispatcher.getInstance().unregisterObserver(14, this);
        EventDispatcher.getInstance().unregisterObserver(15, this);
        EventDispatcher.getInstance().unregisterObserver(16, this);
        EventDispatcher.getInstance().unregisterObserver(17, this);
        EventDispatcher.getInstance().unregisterObserver(27, this);
        EventDispatcher.getInstance().unregisterObserver(19, this);
        EventDispatcher.getInstance().unregisterObserver(26, this);
        EventDispatcher.getInstance().unregisterObserver(29, this);
        EventDispatcher.getInstance().unregisterObserver(21, this);
        EventDispatcher.getInstance().unregisterObserver(31, this);
        EventDispatcher.getInstance().unregisterObserver(34, this);
        EventDispatcher.getInstance().unregisterObserver(24, this);
        EventDispatcher.getInstance().unregisterObserver(40, this);
        EventDispatcher.getInstance().unregisterObserver(41, this);
        EventDispatcher.getInstance().unregisterObserver(44, this);
        EventDispatcher.getInstance().unregisterObserver(45, this);
        EventDispatcher.getInstance().unregisterObserver(46, this);
        EventDispatcher.getInstance().unregisterObserver(73, this);
        EventDispatcher.getInstance().unregisterObserver(74, this);

        // The static fields are reset as well, since other classes read them and they outlive the
        // service object.
        currentPackage = null;
        isCurrentPackageIsLauncher = false;
        ownAppForeground = false;

        displaySize = new Point();
        // Reset to the current full display size so the next instance starts from fresh geometry.
        lastDisplaySize.set(DisplayUtil.getDisplayWidth(true), DisplayUtil.getDisplayHeight(true));
        tempRect = new Rect();

        petsShown = false;
        petControls = new ArrayList<>();

        petsSuppressed = false;
        dragStartPoint = new Point();

        justUnlocked = true;
        missedCallPending = false;
        screenOffSince = 0;
        lastBirthdayDate = null;
        birthdayContacts = null;

        blockedApps = new HashMap<>();

        if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "PetService : onDestroy");

        super.onDestroy();

        // Cleared only if it still points at this object, so a newer instance created meanwhile is
        // left in place.
        if(instance == this) instance = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After exit the platform is told not to recreate the service.
        if(exitFlag) return START_NOT_STICKY;
        // A null intent comes from the platform restarting a sticky service; there is no action to
        // handle, so it just stays sticky.
        if(intent == null) return START_STICKY;
        if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "PetService : onStartCommand - " + intent);

        String action = intent.getAction();
        if(ACTION_BLOCK_TOUCH.equals(action)) {
            toggleTouchBlock();
        } else if(ACTION_HIDE_PET.equals(action)) {
            toggleHidePet();
        } else if(ACTION_EXIT_APP.equals(action)) {
            // exitApp supplies its own START_NOT_STICKY result.
            return exitApp();
        } else if(ACTION_QUICK_MENU.equals(action)) {
            toggleQuickMenu();
        } else if(ACTION_UPDATE_NOTIFICATION.equals(action)) {
            updateNotification(true);
         } else if(ACTION_PET_SCALE.equals(action)) {
            // Missing extras fall back to 1.0 for both scale and alpha.
            setPetScale(intent.getFloatExtra("scale", 1.0f));
        } else if(ACTION_FENCE_MODE.equals(action)) {
            fenceMode = "1".equals(PrefUtil.getConfigString(this, "setting.home.use.fence", "1"));
        } else if(ACTION_PET_ALPHA.equals(action)) {
            setPetAlpha(intent.getFloatExtra("alpha", 1.0f));
        } else if(ACTION_UDPATE_BLOCKED.equals(action)) {
            loadBlockedApps();
        } else if(ACTION_MISSED_SOUND.equals(action)) {
            playMissedSound();
        } else if(ACTION_UPDATE_SENSOR.equals(action)) {
            updateSensorUse();
        } else if(ACTION_TEST_CMD.equals(action)) {
            handleTestCommand(intent);
        } else if(ACTION_TRY_TO_HIDE.equals(action)) {
            hidePets(false, false);
        } else if(ACTION_START_HELPER.equals(action)) {
            openUsageAccessSettings();
        } else if(ACTION_SHOW_EXCLAMATION.equals(action)) {
            // A given ExclamationData opens a popup dialog; see showExclamation.
            showExclamation((ExclamationData)intent.getParcelableExtra("data"));
        }
        // Every other handled or unknown action keeps the service sticky.
        return START_STICKY;
    }

    void openUsageAccessSettings() {
        try {
            // Any failure to open the settings screen is ignored.
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            AppInfo.getInstance().startMainActivity(intent);
        } catch(Throwable ignore) {
        }
    }

    int exitApp() {
        // Persisted before stopping, so startService and onCreate refuse later starts.
        PrefUtil.setBoolValue(this, "isExit", true);
        stopService(this);
        try {
            // Opens the main activity in a cleared new task with the exitApp extra set; failures
            // are ignored since the service is already stopping.
            Intent newIntent = MainActivity.getIntentFromNoti(this, null);
            newIntent.putExtra("exitApp", true);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(newIntent);
        } catch (Throwable ignored) {
        }
        return START_NOT_STICKY;
    }

    void dispatchUiCommand(String cmd) {
        // Same map key that handleUiCommand reads back as the command name.
        HashMap<String, Object> info = new HashMap<>();
        info.put("uiCmd", cmd);
        EventDispatcher.getInstance().dispatchEvent(31, info);
    }

    void handleTestCommand(Intent intent) {
        // Debug commands delivered through ACTION_TEST_CMD; those that reply broadcast to the
        // action named in the intent's own "action" extra.
        String cmd = intent.getStringExtra("cmd");
        if("event".equals(cmd)) {
            String params = intent.getStringExtra("eventName");
            String param = intent.getStringExtra("eventParams");
            // Without eventParams every pet plays the plain event; otherwise the values are split
            // on commas, so "a,b" becomes two values.
            if(param == null) broadcastEvent(params);
            else playEventOnAllPets(params, param.split(","), null, false);
        } else if("scenario".equals(cmd)) {
            playScenarioByIdOnAllPets(intent.getStringExtra("scenarioId"));
        } else if("logOn".equals(cmd)) {
            PrefUtil.setConfigBool(this, "Logger_OnOff", true);
            Logger.init(AppInfo.getInstance().getContext(), true);
            Toast.makeText(this, "LOG On", Toast.LENGTH_SHORT).show();
        } else if("logOff".equals(cmd)) {
            PrefUtil.setConfigBool(this, "Logger_OnOff", false);
            Logger.init(AppInfo.getInstance().getContext(), false);
            Toast.makeText(this, "LOG Off", Toast.LENGTH_SHORT).show();
        } else if("touchOn".equals(cmd)) {
            PrefUtil.setConfigBool(this, "ShowTouchRegion", true);
            ObjControlBase.SHOW_TOUCH_REGION = true;
            Toast.makeText(this, "Touch On", Toast.LENGTH_SHORT).show();
        } else if("touchOff".equals(cmd)) {
            PrefUtil.setConfigBool(this, "ShowTouchRegion", false);
            ObjControlBase.SHOW_TOUCH_REGION = false;
            Toast.makeText(this, "Touch Off", Toast.LENGTH_SHORT).show();
        } else if("logBroadcast".equals(cmd)) {
            Logger.setBroadCastIntent(intent.getStringExtra("action"));
        } else if("snapshot".equals(cmd)) {
            sendSnapshot(intent.getStringExtra("action"));
        } else if("call".equals(cmd)) {
            PhoneCallReceiver.simulate(intent.getStringExtra("number"), "1".equals(intent.getStringExtra("isBusy")));
        } else if("trackEvent".equals(cmd)) {
            String action = intent.getStringExtra("action");
            if(action == null || action.length() == 0) {
                ObjControl.setTrackIntent(null);
            } else {
                Intent newIntent = new Intent();
                newIntent.setAction(action);
                ObjControl.setTrackIntent(newIntent);
            }
        } else if("searchScenario".equals(cmd)) {
            searchScenarioReply(intent);
        } else if("setPackage".equals(cmd)) {
            // A setPackage intent without the extra yields null, which switches the override off.
            overridePackage = intent.getStringExtra("package");
        } else if("streetPet".equals(cmd)) {
            StreetPetManager.getInstance().tryVisitPet(true, null);
        } else if("showBalloon".equals(cmd)) {
            showBalloonFromIntent(intent);
        } else if("clearNoTouch".equals(cmd)) {
            clearNoTouchTime();
        } else if("hungryTest".equals(cmd)) {
            updateFeedTime2(intent);
        } else if("scenarioHistory".equals(cmd)) {
            toggleScenarioHistory(intent);
        } else if("getState".equals(cmd)) {
            replyObjState(intent);
        } else if("setState".equals(cmd)) {
            changeObjState(intent);
        } else if("logout".equals(cmd)) {
            logoutAll();
        } else if("chance".equals(cmd)) {
            setTestCookieBeginTime(intent);
        } else if("chanceSchedule".equals(cmd)) {
            replyChanceSchedule(intent);
        } else if("heartTest".equals(cmd)) {
            HeartManager.getInstance().setNetworkTesting("1".equals(intent.getStringExtra("on")));
        } else if("speechVolumeType".equals(cmd)) {
            // The value extras in these branches must parse as decimal numbers; Integer.valueOf
            // and Long.valueOf are called directly.
            Constants.SPEECH_VOLUME_TYPE = Integer.valueOf(intent.getStringExtra("value"));
            PrefUtil.setConfigLong(this, "SpeechVolumeType", Constants.SPEECH_VOLUME_TYPE);
            Toast.makeText(this, "Volume Type : " + Constants.SPEECH_VOLUME_TYPE, Toast.LENGTH_SHORT).show();
        } else if("errorRetryDelay".equals(cmd)) {
            long value = Long.valueOf(intent.getStringExtra("value"));
            SpeechSessionMngr.getInstance().setErrorRetryDelay(value);
            PrefUtil.setConfigLong(this, "SpeechErrorRetryDelay", value);
            Toast.makeText(this, "Retry Delay : " + value + "ms", Toast.LENGTH_SHORT).show();
        } else if("speechBalloonPosition".equals(cmd)) {
            speechBalloonPosition = Integer.valueOf(intent.getStringExtra("value"));
            PrefUtil.setConfigLong(this, "SpeechBalloonPosition", speechBalloonPosition);
            Toast.makeText(this, "Balloon Position : " + speechBalloonPosition, Toast.LENGTH_SHORT).show();
        } else if("callCondExclamation".equals(cmd)) {
            // 조건 발화 호출
            ExclamationMngr.getInstance().test(intent);
        } else if("callTimeExclamation".equals(cmd)) {
            // 시간 발화 호출
            InteractiveBalloonMngr.getInstance().test(intent);
        } else if("maintenance".equals(cmd)) {
            JSONCommand.setTestMainTenance("1".equals(intent.getStringExtra("value")));
        } else if("update".equals(cmd)) {
            JSONCommand.setTestUpdate("1".equals(intent.getStringExtra("value")));
        } else if("gameConfig".equals(cmd)) {
            // Hands every extra of the intent to the config, so the bundle keys are the config
            // keys.
            GameConfig.getInstance().updateConfig(intent.getExtras(), true);
        } else if("mngrMode".equals(cmd)) {
            boolean mngrMode = "1".equals(intent.getStringExtra("value"));
            MyProfile.getUserActionData().updateMngrMode(mngrMode);
            Toast.makeText(this, "MngrMode : " + (mngrMode ? "ON" : "OFF"), Toast.LENGTH_LONG).show();
        } else if("gameLevel".equals(cmd)) {
            int level = Integer.valueOf(intent.getStringExtra("value"));
            // Example: "3" is shown as level 3 and stored as 2.
            MyProfile.getProfile().setTestGameLevel(level - 1);
            Toast.makeText(this, "Game Level : " + level, Toast.LENGTH_LONG).show();
        }
    }

    void setTestCookieBeginTime(Intent intent) {
        // The time extra is parsed as a long and used both for logging and as the test begin date.
        long cbt = Long.valueOf(intent.getStringExtra("time"));
        if(Logger.canLog) Logger.writeLog(Logger.TAG_CHANCE, "Test CookieBeginTime : " + TimeUtil.getDateTimeString(cbt));
        MyProfile.getProfile().setTestBeginDate(cbt);
    }

    void logoutAll() {
        // hideForever is false, so pets are hidden without suppression before the profile logs
        // out.
        hideAllPets(false);
        MyProfile.getInstance().logout();
    }

    void replyObjState(Intent intent) {
        String pid = intent.getStringExtra("petId");
        int i, l = petControls.size();
        for (i=0; i<l; i++) {
            PetControl petControl = petControls.get(i);
            UserPetInfo m = petControl.getUserPetInfo();
            // Entries with no user info are skipped; only the first pet with a matching obj id
            // answers.
            if(m == null || !m.getObjId().equals(pid)) continue;

            // No broadcast is sent when no pet matches.
            boolean result = petControl.getObjState(intent.getStringExtra("stateName"));
            Intent resultIntent = new Intent();
            resultIntent.setAction(intent.getStringExtra("action"));
            // Encoded as "1" or "0" like the other replies.
            resultIntent.putExtra("result", result ? "1" : "0");
            sendBroadcast(resultIntent);
            return;
        }
    }

    void replyChanceSchedule(Intent intent) {
        // Both values are sent as strings.
        String scheduledType = ChanceManager.getInstance().getScheduledType().toString();
        String scheduledTime = "" + ChanceManager.getInstance().getScheduledTime();

        Intent resultIntent = new Intent();
        resultIntent.setAction(intent.getStringExtra("action"));
        resultIntent.putExtra("scheduledType", scheduledType);
        resultIntent.putExtra("scheduledTime", scheduledTime);
        sendBroadcast(resultIntent);
    }

    void changeObjState(Intent intent) {
        String pid = intent.getStringExtra("petId");
        String stateName = intent.getStringExtra("stateName");
        String operator = intent.getStringExtra("operator");
        int i, l = petControls.size();
        for (i=0; i<l; i++) {
            PetControl petControl = petControls.get(i);
            UserPetInfo m = petControl.getUserPetInfo();
            if(m == null || !m.getObjId().equals(pid)) continue;
            // Operators: "+" and "-" set or clear a state, "*" and "/" set or clear a persistent
            // state; any other operator changes nothing but still stops at the first matching pet.
            if("+".equals(operator)) petControl.setObjState(stateName, true);
            else if("-".equals(operator)) petControl.setObjState(stateName, false);
            else if("*".equals(operator)) petControl.setObjPersistentState(stateName, true);
            else if("/".equals(operator)) petControl.setObjPersistentState(stateName, false);
            return;
        }
    }

    void toggleScenarioHistory(Intent intent) {
        // Saved as a preference and mirrored in Constants, so showPets reopens the panel after
        // every rebuild.
        boolean isOn = "1".equals(intent.getStringExtra("isOn"));
        PrefUtil.setConfigBool(this, "scenarioHistory", isOn);
        Constants.IS_SCENARIO_HISTORY_ON = isOn;
        if(isOn) showScenarioHistory();
        else hideScenarioHistory();
    }

    void showScenarioHistory() {
        // Only one panel at a time; a second call does nothing.
        if(historyLayout != null) return;

        // add history layout
        historyLayout = (FrameLayout)ControlUtil.safeInflate(this, R.layout.view_scenario_history, null);

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        WindowManager.LayoutParams params = buildHistoryLayoutParams(historyExpanded);
        // Starts collapsed or expanded according to historyExpanded, so the panel keeps its last
        // state across rebuilds.
        wm.addView(historyLayout, params);

        // add button handler
        historyLayout.findViewById(R.id.sh_toggle_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the state and re-applies layout params; the window itself stays attached.
                historyExpanded = !historyExpanded;
                WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
                wm.updateViewLayout(historyLayout, buildHistoryLayoutParams(historyExpanded));
            }
        });

        // setup listview
        historyAdapter = new ArrayAdapter<ScenarioHistory>(this, 0) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                if(view == null) {
                    view = ControlUtil.safeInflate(PetService.this, R.layout.row_scenario_history, null);
                }

                // The adapter field is null after hideScenarioHistory, so a late getView returns
                // the row unbound instead of reading from it.
                if(historyAdapter != null) {
                    ScenarioHistory item = historyAdapter.getItem(position);
                    bindHistoryRow(view, item);
                }
                return view;
            }
        };

        historyListView = historyLayout.findViewById(R.id.sh_list_view);
        historyListView.setAdapter(historyAdapter);

        // History events arrive only while the panel exists; hideScenarioHistory unregisters them.
        EventDispatcher.getInstance().registerObserver(37, this);
    }

    void addScenarioHistoryItem(ScenarioHistory history) {
        if(historyAdapter == null) return;
        // The scroll decision is made before adding. Example: 10 rows with last visible index 9
        // gives lastPos 10 >= 10, so the list scrolls to the new row; with index 5 visible, 6 < 10
        // and the user's position is kept.
        int lastPos = historyListView.getLastVisiblePosition() + 1;
        boolean needScroll = lastPos >= historyAdapter.getCount();
        historyAdapter.add(history);
        historyAdapter.notifyDataSetChanged();

        // auto scroll to last line
        if(needScroll) {
            historyListView.setSelection(lastPos);
        }
    }

    void bindHistoryRow(View view, ScenarioHistory history) {
        Time now = new Time();
        now.set(history.time);
        String info = (history.petInfo != null) ? history.petInfo.getObjId() : "??";
        // Example row: "[09:05:03, ??] id.name" when the history carries no pet info.
        String title = String.format("[%02d:%02d:%02d, %s] %s.%s", now.hour, now.minute, now.second, info, history.scenario.getScenarioId(), history.scenario.getName());
        TextView textView = view.findViewById(R.id.tv_row_title);
        textView.setText(title);
    }

    WindowManager.LayoutParams buildHistoryLayoutParams(boolean visible) {
        // Collapsed example: width 250dp and visibleWidth 25dp give x = -225dp; with right gravity
        // that pushes all but a 25dp strip past the right edge.
        final int width = DisplayUtil.PixelFromDP(250);
        final int visibleWidth = DisplayUtil.PixelFromDP(25);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, WindowManager.LayoutParams.MATCH_PARENT,
                ControlUtil.getLayoutFlag(true),
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.x = (visible) ? 0 : visibleWidth - width;
        params.y = 0;
        params.gravity = Gravity.RIGHT | Gravity.FILL_VERTICAL;
        return params;
    }

    void hideScenarioHistory() {
        if(historyLayout == null) return;

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        // Removal errors are ignored; the fields are cleared regardless so the panel can be shown
        // again.
        try {
            wm.removeView(historyLayout);
        } catch(Throwable ignored) {
        }
        historyLayout = null;
        historyAdapter = null;
        historyListView = null;
        EventDispatcher.getInstance().unregisterObserver(37, this);
    }

    void updateFeedTime2(Intent intent) {
        // 테스트용 먹이 시간 설정.
        long feedHour = Long.valueOf(intent.getStringExtra("time"));
        // Applies the test feed time to every pet the profile owns, not only those on screen.
        UserPetInfo[] infos = MyProfile.getPets().getMyPetInfos();
        for(int i=0; i<infos.length; i++) {
            infos[i].updateFeedTime(feedHour);
        }
    }

    void clearNoTouchTime() {
        // Test hook forwarding a fixed negative value to updateTouchPetTime.
        MyProfile.getUserActionData().updateTouchPetTime(-86400000L);
    }

    void showBalloonFromIntent(Intent intent) {
        // actionIndex and balloonIndex must parse as integers; every pet on screen is asked to
        // show that balloon.
        String id = intent.getStringExtra("scenarioId");
        int ri = Integer.valueOf(intent.getStringExtra("actionIndex"));
        int bi = Integer.valueOf(intent.getStringExtra("balloonIndex"));

        for(int i=0; i<petControls.size(); i++) {
            PetControl petControl = petControls.get(i);
            petControl.showBalloon(id, ri, bi);
        }
    }

    void searchScenarioReply(Intent intent) {
        String petId = intent.getStringExtra("petId");
        String no = intent.getStringExtra("no");
        String event = intent.getStringExtra("event");
        // Loads the resource by pet id whether or not such a pet is on screen.
        ObjResource objResource = ObjResManager.getInstance().loadObjResource(this, "pet", petId);

        Scenario[] found;
        // A comma list in "no" selects scenarios by id; otherwise scenarios are searched by the
        // event name.
        if(!TextUtil.isEmpty(no)) {
            String[] vn = no.split(",");
            found = new Scenario[vn.length];
            for (int i=0; i<found.length; i++) {
                found[i] = objResource.getScenarioById(vn[i]);
            }
        } else {
            found = objResource.searchScenario(event);
        }

        // A null search result becomes an empty array, so an empty reply is still broadcast.
        String[] result = new String[(found == null) ? 0 : found.length];
        for(int i=0; i<result.length; i++) {
            // Each result is the scenario's text followed by one "[j] details" line per action,
            // numbered from 0.
            StringBuilder sb = new StringBuilder(found[i].toString());
            ScenarioAction[] actions = found[i].getActions();
            if(actions != null) {
                for (int j = 0; j < actions.length; j++) {
                    sb.append("\n[").append(j).append("] ").append(actions[j].getDetails(objResource));
                }
            }
            result[i] = sb.toString();
        }

        // make result data
        Intent resultIntent = new Intent();
        resultIntent.setAction(intent.getStringExtra("action"));
        resultIntent.putExtra("result", result);
        sendBroadcast(resultIntent);
    }

    void sendSnapshot(String action) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(action);

        // Boolean states are sent as "1" or "0" strings.
        resultIntent.putExtra("logOn", (Logger.canLog) ? "1" : "0");
        resultIntent.putExtra("broadcastOn", (Logger.canBroadcast()) ? "1" : "0");
        resultIntent.putExtra("speechVolumeType", "" + Constants.SPEECH_VOLUME_TYPE);
        resultIntent.putExtra("rawDataSerial", "" + RawData.getInstance().getDataVersion());
        resultIntent.putExtra("lastPackageName", currentPackage);
        resultIntent.putExtra("currentMode", currentMoveMode().toString());
        resultIntent.putExtra("hasMissedCallEvent", missedCallPending ? "1" : "0");

        // Contacts are joined with ", " into one string; the extra is omitted when the list is
        // null or empty.
        if(birthdayContacts != null && birthdayContacts.size() > 0) {
            String contactInfo = "";
            int i, l = birthdayContacts.size();
            for(i=0; i<l; i++) {
                BirthdayCheckCommand.EventContact contact = birthdayContacts.get(i);
                if(i == 0) contactInfo = contact.toString();
                else contactInfo += ", " + contact.toString();
            }
            resultIntent.putExtra("eventContacts", contactInfo);
        }

        resultIntent.putExtra("useSensor", (useSensor) ? "1" : "0");
        resultIntent.putExtra("nextPetDate", "" + StreetPetManager.getInstance().getReservedTime());

        // Always sent empty.
        resultIntent.putExtra("reservedPet", "");

        resultIntent.putExtra("nextCondExclamation", ExclamationMngr.getInstance().getSnapshotInfo());
        resultIntent.putExtra("nextTimeExclamation", InteractiveBalloonMngr.getInstance().getSnapshotInfo());

        int i, l = petControls.size();
        for(i=0; i<l; i++) {
            PetControl petControl = petControls.get(i);
            // One extra per pet, keyed pet_0, pet_1 and so on in list order.
            resultIntent.putExtra("pet_" + i, petControl.getSnapshot());
        }

        resultIntent.putExtra("gameConfig", GameConfig.getInstance().getConfigBundle());

        sendBroadcast(resultIntent);
    }

    void updateSensorUse() {
        // Turning the sensor off stops it at once; turning it on starts it only if a launcher is
        // in front and pets are shown, otherwise the next check decides.
        useSensor = "1".equals(PrefUtil.getConfigString(this, "setting.sensor.use_sensor", "0"));
        if(!useSensor) PetSensorManager.getInstance().stop(this);
        else if(isCurrentPackageIsLauncher && petsShown) PetSensorManager.getInstance().start(this);
    }

    void playMissedSound() {
        // Only plays while the screen is off.
        if(AppUtil.isScreenOn(this)) return;
        UserPetInfo info = MyProfile.getPets().getFirstHomePetInfo(true);
        if(info != null) {
            SoundManager.getInstance().playPetSoundWithInfo(info);
            // Re-reserves the missed-sound alarm; onForegroundCheck clears it at the next
            // screen-on.
            PetAlarmManager.getInstance().reserveMissedSoundAlarm(0);
        }
    }

    void setPetScale(float scale) {
        // Persisted first so pets added later pick up the same value.
        PrefUtil.setConfigFloat(getApplicationContext(), "setting.home.pet.scale", scale);

        int i, l = petControls.size();
        for(i=0; i<l; i++) {
            PetControl petControl = petControls.get(i);
            petControl.setViewScale(scale);
        }
        // force is true, so this also reruns a foreground check.
        updateNotification(true);
    }

    void setPetAlpha(float alpha) {
        PrefUtil.setConfigFloat(getApplicationContext(), "setting.home.pet.alpha", alpha);

        int i, l = petControls.size();
        for(i=0; i<l; i++) {
            PetControl petControl = petControls.get(i);
            petControl.setViewAlpha(alpha);
        }
        updateNotification(true);
    }

    void removePetControl(PetControl petControl, boolean keepBalloonControl, boolean needSave, boolean cached) {
        // A pet removed mid-drag would leave the dock overlay up, so the dock is closed first.
        if(petControl.isDragging()) hideDockLayers();
        // Fenced pets are not saved here; their settings were saved when the fence state was set.
        if(needSave && !petControl.getObjState("fence"))
            petControl.saveHomePetSetting(cached, false);
        // Destroyed before its window is removed.
        petControl.destroy();

        int i;
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        try {
            wm.removeView(petControl);
            // The list entry is removed only after removeView returns normally.
            petControls.remove(petControl);
        } catch (Throwable ignore) {
        }

        // When the removed pet was the balloon target, the first remaining pet with no user info
        // or that is the user's own pet takes over. If none qualifies, or keepBalloonControl is
        // set, the target is cleared below; removing any other pet leaves it as it is.
        if(!keepBalloonControl && BalloonManager.getInstance().getCurrentPetControl() == petControl) {
            int size = petControls.size();
            for (i = 0; i < size; i++) {
                PetControl petControl2 = petControls.get(i);
                if (petControl2.getUserPetInfo() == null || petControl2.isMyPet()) {
                    BalloonManager.getInstance().setCurrentPetControl(petControl2);
                    return;
                }
            }
        } else if(!keepBalloonControl) {
            return;
        }

        // 후보 펫을 찾지 못하면 풍선(전구) 대상을 해제.
        BalloonManager.getInstance().setCurrentPetControl(null);
    }

    // 화면 상태 업데이트
    boolean updateScreenState(long currentTime) {
        // screenOffSince actually holds the time the screen was seen turning on; it stays 0 while
        // the screen is off.
        boolean isScreenOn = AppUtil.isScreenOn(this);
        justUnlocked = false;

        if(!isScreenOn) {
            screenOffSince = 0;
        } else {
            if(screenOffSince == 0) {
                // 화면이 새로 켜졌으니 잠금화면 해제로 간주.
                screenOffSince = currentTime;
                // Example: ticks while off keep 0; the first tick with the screen on stores now
                // and sets justUnlocked; the next tick sees a non-zero value and leaves
                // justUnlocked false.
                justUnlocked = true;
            }
        }
        return isScreenOn;
    }

    void applyMoveModeChange() {
        // Only pets whose mode differs from the current one are changed.
        ObjControlBase.PetMoveMode curMoveMode = currentMoveMode();
        int size = petControls.size();
        if(Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Try to change move mode : " + size);
        long delay = 0;
        for (int i=0; i<size; i++) {
            PetControl petControl2 = petControls.get(i);
            ObjControlBase.PetMoveMode old = petControl2.getPetMoveMode();
            if (old != curMoveMode) {
                petControl2.setPetMoveMode(curMoveMode, false);
                // The event value is the old and new mode joined with "_", both taken from
                // Constants.getModeString.
                petControl2.playNewScenarioByEvent("modeChange", new String[]{Constants.getModeString(old, true) + "_" + Constants.getModeString(curMoveMode, true)}, true, delay, null);
                // Staggers the scenarios: three changing pets start after 0, 500 and 1000 ms.
                delay += 500;
            }
        }
    }

    // 펫들을 Limited 모드로 변경
    void setLimitedModeForPets() {
        int size = petControls.size();
        long delay = 0;
        for (int i=0; i<size; i++) {
            PetControl petControl2 = petControls.get(i);
            petControl2.getPetMoveMode();

            // Applied to every pet whatever its current mode, and the event always reports a
            // Free-to-Limited change.
            petControl2.setPetMoveMode(ObjControlBase.PetMoveMode.Limited, false);

            petControl2.playNewScenarioByEvent("modeChange", new String[]{Constants.getModeString(ObjControlBase.PetMoveMode.Free, true) + "_" + Constants.getModeString(ObjControlBase.PetMoveMode.Limited, true)}, true, delay, null);
            delay += 500;
        }
    }

    // 잠금해제 이벤트 실행.
    void triggerUnlockEvent(long now, Time currentTime) {
        // Order of precedence: a pending birthday or anniversary contact, then a missed call, then
        // a new notification, then noTouch or the plain unlock event; only one of them runs per
        // unlock.
        if(birthdayContacts != null && birthdayContacts.size() > 0) {
            BirthdayCheckCommand.EventContact contact = birthdayContacts.get(0);
            PetControl.currentContactName = contact.name;
            // eventType 3 plays "birthday"; every other type plays "anniversary".
            if(contact.eventType == 3) {
                // The contact is dropped only if a pet played the event, so with no pets on screen
                // it is retried at the next unlock.
                if(playRandomPetEvent("birthday", false)) birthdayContacts.remove(0);
            } else {
                if(playRandomPetEvent("anniversary", false)) birthdayContacts.remove(0);
            }
        } else if(missedCallPending) {
            // Cleared before the lookup, so the missed call is dropped if no contact is found.
            missedCallPending = false;
            PetContact missedContact = FindContactCommand.getLastCallContact();
            if(missedContact == null) return;

            // A contact without a display name plays "missedCall"; a named one plays
            // "friendMissedCall".
            playRandomPetEvent((missedContact.displayName == null) ? "missedCall" : "friendMissedCall", false);
        } else if(MyProfile.getUserActionData().hasNewNotification()) {
            playRandomPetEvent(MyProfile.getUserActionData().isNewNotificationGift() ? "gift" : "noti", false);
        } else {
            // When justUnlocked came from the screen turning on, screenOffSince equals now and
            // this test fails; it passes only for a keyguard dismissal more than 60 s after the
            // screen came on.
            if((now - screenOffSince) > 60000L && MyProfile.getUserActionData().needNoTouchEvent(now, currentTime)) {
                playRandomPetEvent("noTouch", false);
            } else {
                broadcastEvent("unlock");
            }
        }
    }

    // 생일과 결혼기념일 체크.
    void checkBirthdays(long nowTime, Time currentTime) {
        // Compares only the day of month, so the check reruns whenever that number differs from
        // the last run.
        if(lastBirthdayDate == null || lastBirthdayDate.monthDay != currentTime.monthDay) {
            // Set before the command runs, so a failing command is not retried until the day
            // changes.
            lastBirthdayDate = currentTime;
            BirthdayCheckCommand cmd = new BirthdayCheckCommand();
            cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
                @Override
                public void onCommandCompleted(Command command) {
                    BirthdayCheckCommand cmd = (BirthdayCheckCommand)command;
                    // Replaces any earlier list wholesale.
                    birthdayContacts = cmd.getEventContacts();
                }
            });
            cmd.execute();
        }
    }

    String getForegroundPackage(long now) {
        // Priority: the test override, then the "KG" marker while the keyguard is on, then the
        // real foreground package.
        return (overridePackage != null) ? overridePackage : (AppUtil.isKeyguardOn(this)) ? "KG" : AppUtil.getForegroundAppPackagename(this, now);
    }

    /**
     * The main tick. It updates screen and keyguard state, reacts to a change of front package,
     * shows or hides pets, fires lock or unlock handling and reschedules itself, so every caller
     * also restarts the poll interval.
     */
    void onForegroundCheck(boolean forceKeyguard) {
        long now = System.currentTimeMillis();
        boolean isScreenOn = updateScreenState(now);

        if(justUnlocked) {
            // 스크린이 켜졌으니 사운드 예약 알람 해제.
            PetAlarmManager.getInstance().clearMissedSoundAlarm();
        }

        String newForeground = getForegroundPackage(now);
        // forceKeyguard, passed by the event 24 handler, treats the keyguard as off even when the
        // marker is returned.
        boolean isKeyguardOn = !forceKeyguard && "KG".equals(newForeground);

        boolean needPetRoomShow = false;
        // Example: the screen turns on at the lock screen, so justUnlocked and keyguard give lock
        // handling; later the user unlocks with the screen still on, lastKeyguardOn is true and
        // the keyguard is off, so justUnlocked becomes true and unlock handling runs.
        if((justUnlocked && isKeyguardOn) || (!lastKeyguardOn && isKeyguardOn)) needPetRoomShow = true;
        else if(isScreenOn && !justUnlocked && lastKeyguardOn && !isKeyguardOn) justUnlocked = true;

        lastKeyguardOn = isKeyguardOn;
        boolean needDisplayUpdate = false;

        // The block below runs only when the front package changes.
        if(!newForeground.equals(currentPackage)) {
            currentPackage = newForeground;

            boolean isLauncher = AppUtil.isLauncherComponent(this, currentPackage, now);
            // needDisplayUpdate marks a launcher/non-launcher switch, which changes the move mode.
            if(isCurrentPackageIsLauncher != isLauncher) needDisplayUpdate = true;

            // && binds tighter than ||, so a fixed tester package counts as a launcher only when
            // testerMode is on.
            isCurrentPackageIsLauncher = isLauncher || testerMode && "applepie4.com.hellopettester".equals(currentPackage);

            ownAppForeground = ownPackage.equals(currentPackage);
            isLimitedMode = !(isCurrentPackageIsLauncher || ownAppForeground);
            if(Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Current Package : " + currentPackage);

            if(needDisplayUpdate) {
                // Listeners receive the new limited flag; the balloon and voice session follow it
                // below.
                EventDispatcher.getInstance().dispatchEvent(35, isLimitedMode);
                if(Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Pet Move Mode Changed : " + currentMoveMode());
                if(isLimitedMode) {
                    hidePetBalloon();
                    stopVoiceSession();
                } else
                    showPetBalloon(MyProfile.getUserActionData().getLastNotiIntent());
            }
            // Stashed pets come back on any package change, not only on returning to the launcher.
            restorePendingPets();
        }

        // Pets are saved only when they are hidden because the screen went off.
        if(eventPaused || isBlockedPackage(currentPackage, false) || !isScreenOn) {
            hidePets(false, !isScreenOn);
            PetSensorManager.getInstance().stop(this);
        } else {
            Time myCurrentTime = new Time();
            myCurrentTime.set(now);
            // Updated only on ticks where pets may be shown.
            AppInfo.getInstance().updateCurrentHour(myCurrentTime);

            // 펫의 자유/제한 모드 변경 반영
            if (!showPets(false, now) && needDisplayUpdate) {
                applyMoveModeChange();
            }

            // On a lock-screen transition the lock event and first-heart check run instead of
            // unlock handling and the birthday check.
            if (needPetRoomShow) {
                broadcastEvent("lock");
                checkFirstHeart();
            } else {
                if (justUnlocked) triggerUnlockEvent(now, myCurrentTime);
                checkBirthdays(now, myCurrentTime);
            }

            // The sensor runs only with the option on and a launcher in front.
            if(useSensor) {
                if(isCurrentPackageIsLauncher) PetSensorManager.getInstance().start(this);
                else PetSensorManager.getInstance().stop(this);
            } else {
                PetSensorManager.getInstance().stop(this);
            }
        }

        // Example: screen on, next check in 1 s; screen off, next check in 30 min.
        long delay = (isScreenOn) ? shortDelayMs : longDelayMs;
        scheduleCheck(delay);
    }

    boolean playRandomPetEvent(String eventType, boolean canInterrupt) {
        return playEventOnRandomPet(eventType, null, null, canInterrupt);
    }

    boolean playEventOnRandomPet(String eventType, String[] eventValues, PetControl ownerPet, boolean canInterrupt) {
        int petSize = petControls.size();
        if(petSize == 0) return false;
        // Returns false only when there are no pets; the chosen pet may still not play anything.
        PetControl pet = petControls.get(Constants.getRandomInt(petSize));
        pet.playNewScenarioByEvent(eventType, eventValues, canInterrupt, ownerPet);
        return true;
    }

    public boolean playScenarioOverlapPet(PetControl ownerPet, String eventType, String[] eventValues, boolean canInterrupt) {
        // Returns true if at least one overlapping control was asked to play.
        if(ownerPet == null) return false;

        boolean result = false;
        int overlapCount = ownerPet.getOverlappedControlCount();
        for(int i=0; i<overlapCount; i++) {
            ObjControl overlappedPet = ownerPet.getOverlappedControl(i);
            overlappedPet.playNewScenarioByEvent(eventType, eventValues, canInterrupt, ownerPet);
            result = true;
        }

        return result;
    }

    public boolean playScenarioOthersPet(PetControl ownerPet, String eventType, String[] eventValues, boolean canInterrupt) {
        // Fewer than two pets means there is no other pet; otherwise it returns true.
        int petSize = petControls.size();
        if(petSize < 2) return false;

        int i, test;
        // The random start rotates the order. Example: 3 pets and startPos 2 visit 2, 0, 1,
        // skipping ownerPet.
        int startPos = Constants.getRandomInt(petSize);
        for(i=0; i<petSize; i++) {
            test = (i + startPos) % petSize;
            PetControl pet = petControls.get(test);
            if(pet != ownerPet) pet.playNewScenarioByEvent(eventType, eventValues, canInterrupt, ownerPet);
        }
        return true;
    }

    // 첫 하트 체크
    void checkFirstHeart() {
        // Gives one "first" heart per day to a random owned pet when the lock screen appears.
        if(Logger.canLog) Logger.writeLog(Logger.TAG_HEART, "checkFirstHeart : Start");
        int petSize = petControls.size();
        if(petSize == 0) {
            if(Logger.canLog) Logger.writeLog(Logger.TAG_HEART, "checkFirstHeart : No Pets");
            return;
        }

        long serverTime = AppConfig.getCurrentServerTime();
        Time st = new Time();
        st.set(serverTime);
        // Only between 05:00 and 22:59 of server time.
        if(st.hour < 5 || st.hour >= 23) {
            if(Logger.canLog) Logger.writeLog(Logger.TAG_HEART, "checkFirstHeart : Not Service Time");
            return;
        }

        // If any owned pet already received today's first heart, no pet gets another.
        UserPetInfo myPets[] = MyProfile.getPets().getMyPetInfos();
        for(UserPetInfo pet : myPets) {
            if(HeartManager.getInstance().getTodayHeartInfo(pet.getObjId(), "first").getTodayHeart() > 0) {
                if(Logger.canLog) Logger.writeLog(Logger.TAG_HEART, "checkFirstHeart : Already Received");
                return;
            }
        }

        int startPos = Constants.getRandomInt(petSize);
        for(int i=0; i<petSize; i++) {
            int test = (i + startPos) % petSize;
            PetControl pet = petControls.get(test);
            // Visiting pets are skipped; if no pet on screen is owned, nothing is given.
            if(!pet.isMyPet()) continue;

            if(Logger.canLog) Logger.writeLog(Logger.TAG_HEART, "checkFirstHeart : Heart Added");
            pet.addHeart("first");        // 첫 하트를 줍니다.
            return;
        }
        if(Logger.canLog) Logger.writeLog(Logger.TAG_HEART, "checkFirstHeart : No Avail Pets");
    }

    boolean playEventOnPetIds(String eventType, String petIds, String[] eventValues, PetControl ownerPet, boolean canInterrupt) {
        // petIds is a comma list of obj ids; a pet matching several entries plays once per entry.
        if(petIds == null || petIds.length() == 0) return false;
        int petSize = petControls.size();
        if(petSize == 0) return false;

        boolean result = false;
        String[] ids = petIds.split(",");
        for(String id : ids) {
            for (int i=0; i<petSize; i++) {
                PetControl p = petControls.get(i);
                if(id.equals(p.getObjId())) {
                    p.playNewScenarioByEvent(eventType, eventValues, canInterrupt, ownerPet);
                    result = true;
                }
            }
        }
        return result;
    }

    void broadcastEvent(String eventType) {
        playEventOnAllPets(eventType, null, null, false);
    }

    void playEventOnAllPets(String eventType, String[] eventValues, PetControl ownerPet, boolean canInterrupt) {
        int petSize = petControls.size();
        if(petSize == 0) return;

        int i, test;
        // Random start order, so no pet always reacts first.
        int startPos = Constants.getRandomInt(petSize);
        for(i=0; i<petSize; i++) {
            test = (i + startPos) % petSize;
            PetControl p = petControls.get(test);
            p.playNewScenarioByEvent(eventType, eventValues, canInterrupt, ownerPet);
        }
    }

    void playScenarioByIdOnAllPets(String scenarioId) {
        int petSize = petControls.size();
        if(petSize == 0) return;

        int i, test;
        int startPos = Constants.getRandomInt(petSize);
        for(i=0; i<petSize; i++) {
            test = (i + startPos) % petSize;
            PetControl p = petControls.get(test);
            // Same rotation as playEventOnAllPets, but plays a scenario by id.
            p.playScenarioById(scenarioId);
        }
    }

    boolean isBlockedPackage(String pkgName, boolean isKeyguard) {
        // This app's own package counts as blocked unless isKeyguard is true.
        if(!isKeyguard && pkgName.equals(ownPackage)) return true;
        boolean isBlocked = blockedApps.containsKey(pkgName);

        if(isBlocked) {
            // A listed package that is also a launcher component is not blocked, so pets stay on a
            // listed launcher.
            return !AppUtil.isLauncherComponent(this, pkgName, AppConfig.getCurrentServerTime());
        }

        return isBlocked;
    }

    // 앱 체크 스케쥴 시작 / 종료
    void scheduleCheck(long delay) {
        // Cancelling first keeps at most one pending check.
        cancelCheckTimer();
        checkTimer = new DelayedCommand(delay);
        checkTimer.setOnCommandResult(this);
        checkTimer.execute();
    }
    void cancelCheckTimer() {
        if(checkTimer != null) {
            checkTimer.cancel();
            checkTimer = null;
        }
    }

    // 펫 표시
    boolean showPets(boolean forceShow, long currentTime) {
        // forceShow lifts a suppression set by hidePets(true, ...).
        if(forceShow) petsSuppressed = false;

        // Already shown: only a pending hello is handled, and false lets onForegroundCheck re-mode
        // the existing pets instead.
        if(petsShown) {
            showPendingHello();
            return false;
        }

        if(petsSuppressed) return false;
        if(!AppUtil.checkCanDrawOverlays(this)) return false;

        // Controls left over while petsShown was false are torn down without saving before the
        // rebuild.
        if(petControls.size() >0) {
            WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
            for(PetControl petControl : petControls) {
                try { petControl.destroy(); } catch(Throwable ignore) { }

                // Hide first
                try { petControl.setVisibility(View.GONE); } catch(Throwable ignore) { }

                try { wm.removeView(petControl); } catch (Throwable ignore) { }
            }
            petControls.clear();
        }

        // Each early false below leaves petsShown false, so a later check tries again.
        if(!AppConfig.isHomePetVisible()) return false;

        // 로그인이 되어있는지 검사
        if(!MyProfile.getInstance().hasAccount()) return false;

        UserPetInfo[] pets = MyProfile.getPets().getMyPetInfos();
        if(pets == null) return false;

        hidePets(false, false);
        if(Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Show Pet");
        // Set before adding pets so helpers called below see the shown state.
        petsShown = true;

        // Reopens the history panel, which hidePets closes on every hide.
        if(Constants.IS_SCENARIO_HISTORY_ON) showScenarioHistory();

        float scale = PrefUtil.getConfigFloat(getApplicationContext(), "setting.home.pet.scale", 1.0f);
        float alpha = PrefUtil.getConfigFloat(getApplicationContext(), "setting.home.pet.alpha", 1.0f);

        // 펫 정보 만들기.
        StringBuffer petStatus = new StringBuffer();
        int i, l = pets.length;
        int j, k;
        // Rotating start: with 3 pets and j = 1 they are added in order 1, 2, 0, which changes
        // which pet sits at index 0.
        j = (l > 1) ? Constants.getRandomInt(l) : 0;

        for (i = 0; i < l; i++) {
            k = (i + j) % l;
            UserPetInfo pet = pets[k];
            int state = pet.getStatus();
            boolean atHome = MyProfile.getPets().isPetAtHome(pet.getObjId());
            // Status entries look like "m11, m20" (category, state, at-home flag); visiting pets
            // add "v11". The string is reported when no pet ends up shown.
            appendPetStatus(petStatus, 'm', state, atHome);

            // 집에 있는 정상 상태의 펫만 보여줌.
            if (state == 1 && atHome) {
                // Only pets with status 1 that are at home get a window.
                addPetControl(pet.getPetId(), pet, scale, alpha);
            }
        }

        // Every playable visiting pet is added, also in rotated order.
        VisitingPetInfo[] playingPets = VisitingPetManager.getInstance().getPlayablePets();
        if (playingPets != null) {
            i = -1;
            l = playingPets.length;
            j = Constants.getRandomInt(l);
            while (++i < l) {
                k = (i + j) % l;
                UserPetInfo pet = playingPets[k];
                appendPetStatus(petStatus, 'v', 1, true);
                addPetControl(pet.getPetId(), pet, scale, alpha);
            }
        }

        if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "Show Pet");

        DisplayUtil.getDisplaySize(lastDisplaySize);


        // Guides appear only with an account, at least one pet, a launcher in front and no lock
        // screen at the last check.
        if(MyProfile.getInstance().hasAccount() && petControls.size() > 0 && isCurrentPackageIsLauncher && lastKeyguardOn == false) {
            // 표시 가능한 첫 가이드 풍선을 보여줍니다.
            for(i=0; i<BalloonManager.GuideType.values().length; i++) {
                BalloonManager.GuideType guideType = BalloonManager.GuideType.values()[i];
                if(BalloonManager.getInstance().canShowGuideBalloon(this, guideType)) {
                    // The first guide type in enum order that can show goes to the pet at index 0;
                    // at most one per call.
                    BalloonManager.getInstance().showGuideBalloon(petControls.get(0), guideType);
                    break;
                }
            }
        }

        // Re-shows the last notification balloon, subject to showPetBalloon's own checks.
        showPetBalloon(MyProfile.getUserActionData().getLastNotiIntent());
        showPendingHello();

        // New pets start in the mode set by addPetControl; this switches them all to Limited when
        // needed.
        if(isLimitedMode) setLimitedModeForPets();
        // A "SHOW" problem is written when no pet was added and removed once pets appear.
        if(petControls.size() == 0) {
            ProblemManager.getInstance().writeProblem(new Problem("SHOW", "No Pet : " + petStatus.toString()));
        } else {
            ProblemManager.getInstance().removeProblem("SHOW");
        }
        AppInfo.getInstance().checkReportDAU();
        // These are unregistered in hidePets, so they are active only while pets are shown.
        EventDispatcher.getInstance().registerObserver(28, this);
        EventDispatcher.getInstance().registerObserver(55, this);
        EventDispatcher.getInstance().registerObserver(75, this);
        EventDispatcher.getInstance().registerObserver(76, this);
        EventDispatcher.getInstance().registerObserver(77, this);

        Time myCurrentTime = new Time();
        myCurrentTime.set(currentTime);
        // From hour 18 of the given time onwards, each show also tries to show active
        // exclamations.
        if(myCurrentTime.hour >= 18) showExclamation((ExclamationData)null);

        showInteractiveBalloon(-1);

        // true means a new set of pets was built.
        return true;
    }

    void showInteractiveBalloon(int willTestResDay) {
        // 먼저 표시가 되어야 하는 시간 콜백 발화 상태를 찾는다.
        try {
            // -1 asks the manager for the pet's resource index; any other value is used directly,
            // as event 77 does.
            InteractiveLog bi = InteractiveBalloonMngr.getInstance().getCurrentBalloon();
            if(bi == null) {
                if(Logger.canLog) Logger.writeLog(Logger.TAG_DECO, "No Avail Info");
                return;
            }

            // 이미 띄워진 조건 발화가 있으면 취소
            if(anyPetHasExclamation(false)) {
                // A condition exclamation already on screen wins: the time balloon is cancelled
                // rather than postponed.
                if(Logger.canLog) Logger.writeLog(Logger.TAG_DECO, "Exists Condition Exclamation!!");
                InteractiveBalloonMngr.getInstance().cancelCurrentLog();
                return;
            }

            // 말풍선이 표시 가능한 펫을 찾는다.
            PetControl s = findPetForExclamation();
            // No pet with exclamation resources: nothing is shown and the current log stays
            // active.
            if(s == null) {
                if(Logger.canLog) Logger.writeLog(Logger.TAG_DECO, "No Avail Pet");
                return;
            }

            // Clears the first pet's special noti views unless that pet has exclamation resources.
            clearSpecialNotiViews();
            UserPetInfo info = s.getUserPetInfo();

            // 리소스 내 말풍선 Res Index를 찾아야함.

            int resIndex = willTestResDay;
            if(willTestResDay == -1)
                resIndex = InteractiveBalloonMngr.getInstance().getResIndex(info.getPetId());

            // A resource index of -1 means no balloon resource for this pet, so nothing is shown.
            if(resIndex != -1) {
                bi.updateInfo(info.getObjId(), info.getPetId(), resIndex);
                s.showInteractiveBalloon(bi);
            }
        } catch(Throwable ignored) {
        }
    }

    void appendPetStatus(StringBuffer petStatus, char category, int state, boolean atHome) {
        // Entries are comma-separated.
        if(petStatus.length() > 0) petStatus.append(", ");
        petStatus.append(category);
        petStatus.append(state);
        petStatus.append((atHome) ? 1 : 0);
    }

    void hidePetMenu() {
        if(petMenuLayout == null) return;
        if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "hidePetMenu");

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        // Removal errors are ignored; the field is cleared regardless.
        try { wm.removeView(petMenuLayout); } catch(Throwable ignore) {}
        petMenuLayout = null;
    }

    void showPendingHello() {
        // Hellos are handled only with a launcher in front and the hello screen not already open.
        if(!isCurrentPackageIsLauncher) return;
        if(PlayHelloActivity.isShowing()) return;
        VisitingPetInfo unReceived = VisitingPetManager.getInstance().getRemainReceivedHello();
        if(unReceived == null) return;
        // A street pet's hello is consumed here even when pets are not shown.
        if(unReceived.isStreetPet()) {
            VisitingPetManager.getInstance().removeReceivedHello(unReceived);
            if (!petsShown) return;
            // 방문 펫을 새로 추가.
            float scale = PrefUtil.getConfigFloat(getApplicationContext(), "setting.home.pet.scale", 1.0f);
            float alpha = PrefUtil.getConfigFloat(getApplicationContext(), "setting.home.pet.alpha", 1.0f);
            // Adds a window for every playable visiting pet, in rotated order.
            VisitingPetInfo[] petInfos = VisitingPetManager.getInstance().getPlayablePets();
            if(petInfos != null) {
                int i, test, petSize = petInfos.length;
                int startPos = Constants.getRandomInt(petSize);
                for(i=0; i<petSize; i++) {
                    test = (i + startPos) % petSize;
                    UserPetInfo p = petInfos[test];
                    addPetControl(p.getPetId(), p, scale, alpha);
                }
            }
        } else {
            // Other hellos open the hello screen through the main activity, carrying the visiting
            // pet.
            Intent intent = MainActivity.getMainMenuIntent(this, "playHello");
            intent.putExtra("petInfo", unReceived);
            AppInfo.getInstance().startMainActivity(intent);
        }
    }

    void openMainMenu(String mode) {
        try {
            MainActivity.startMainMenu(this, mode);
        } catch(Throwable ignore) {
            // If starting with the mode fails, the main menu opens without one.
            MainActivity.startMainMenu(this, null);
        }
        // hideForever is true, so pets stay suppressed for 4 s and then the check loop decides
        // again.
        hideAllPets(true);
    }

    PetControl addPetControl(String petId, UserPetInfo m, float scale, float alpha) {
        if(Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Add Pet : " + petId);

        // The preference stores whether touch is enabled; "0" means blocked. It is read only here,
        // when a pet is created.
        boolean blockTouch = PrefUtil.getConfigString(this, "setting.home.enable_touch_pet", "1").equals("0");

        // 잠금 상태 판별.
        boolean isPhone = !lastKeyguardOn;

        PetControl petControl = new PetControl(getApplicationContext(), true);
        // Images are scaled relative to a 720-pixel width; a 1080-pixel-wide display gives 1.5.
        petControl.changeBaseImageScale(DisplayUtil.getDisplayWidth(false) / 720.0f);
        petControl.setCanMove(true);
        petControl.setViewScale(scale);
        petControl.setViewAlpha(alpha);
        petControl.setUserPetInfo(m);
        petControl.setBlockTouch(blockTouch);
        petControl.setDraggable(true);
        petControl.setObjControlEvent(this);
        // isPhone is the inverse of lastKeyguardOn, so a pet created while the lock screen was
        // last seen gets false.
        petControl.setIsTypePhone(isPhone);
        petControl.setSupportDoubleTap(true);
        petControl.setDistanceScale(0.84f);

        // Loads the saved position and state before the position is read below.
        petControl.loadHomePetSetting();
        // Only owned pets can receive hearts.
        petControl.setCanReceiveHeart(petControl.isMyPet());
        if(m != null && m instanceof VisitingPetInfo) {
            petControl.showInDateView(true);
        } else {
            // Each owned pet becomes the balloon target as it is added, replacing the previous
            // one.
            BalloonManager.getInstance().setCurrentPetControl(petControl);
        }

        Point p = petControl.getObjPosition();

        // 화면 중앙 기준으로 펫의 방향을 정함.
        if(p.x < (lastDisplaySize.x / 2)) {
            // Example: on a 1080-wide display a pet at x = 300 faces right and one at x = 800
            // faces left.
            petControl.setPetDirection(ObjControlBase.PetDirection.Right);
        } else {
            petControl.setPetDirection(ObjControlBase.PetDirection.Left);
        }

        WindowManager.LayoutParams params = ControlUtil.getSystemWindowLayoutParams(p.x, p.y, petControl.getBlockTouch(), true);
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The window is added before the pet is tracked, so if addView throws the control is never
        // listed.
        wm.addView(petControl, params);
        petControls.add(petControl);
        // Resources are attached after the window exists, then the pet is moved to its saved
        // position.
        petControl.setResInfo("pet", petId);
        petControl.moveObjPosition(p, true);

        return petControl;
    }

    void onDisplayRotated() {
        // Only a portrait/landscape flip is handled; size changes within one orientation are
        // ignored.
        DisplayUtil.getDisplaySize(displaySize);

        boolean changed = displaySize.x > displaySize.y;
        if(changed != landscape) {
            landscape = changed;
            int i, l = petControls.size();
            Point p = new Point();
            for(i=0; i<l; i++) {
                PetControl petControl = petControls.get(i);
                Point pp = petControl.getObjPosition();
                // Example: a pet at (540, 1600) on 1080x1920 has ratios 0.5 and 0.833; on
                // 1920x1080 it is given (960, 900).
                float rx = ((float)pp.x) / lastDisplaySize.x;
                float ry = ((float)pp.y) / lastDisplaySize.y;
                p.set((int)(rx * displaySize.x), (int)(ry * displaySize.y));
                petControl.updateRotation(p, lastDisplaySize, displaySize);

                // 모든 펫의 드래깅 정지.
                if(petControl.isDragging()) petControl.stopDragging();
            }
            // Updated after the loop because the ratios above need the old size.
            lastDisplaySize.set(displaySize.x, displaySize.y);
        }
    }

    // 펫 숨기기
    void hidePets(boolean hideForever, boolean needSave) {
        // A normal hide lifts an earlier suppression and cancels its timer.
        if(!hideForever && petsSuppressed) {
            petsSuppressed = false;
            if(hideDelayTimer != null) hideDelayTimer.cancel();
        }

        // Nothing else to undo when no pets are shown.
        if(!petsShown) return;

        // The stash belongs to the shown set and is dropped with it.
        pendingPetInfos.clear();

        petsSuppressed = hideForever;
        balloonPet = null;
        petsShown = false;

        if(petControls != null) {
            if(Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Hide Pet");
            int i;
            // Iterates backwards because removePetControl removes entries from this list.
            for (i = petControls.size()-1; i >= 0; i--) {
                PetControl petControl = petControls.get(i);
                // keepBalloonControl is true so the balloon target is not handed to pets that are
                // about to be removed as well.
                removePetControl(petControl, true, true, needSave);
            }
        }

        // stop all pending commands..
        while(pendingCommands.size() > 0) {
            // Delayed UI commands are cancelled so none fires after the hide.
            DelayedCommand cmd = pendingCommands.get(0);
            pendingCommands.remove(0);
            cmd.cancel();
        }

        // stop scenario history
        hideScenarioHistory();

        GlobalStateManager.getInstance().removeAllTempState();
        hideVoiceBalloon();

        // A forever hide lasts 4 s: the timer clears the flag and reruns the check, which shows
        // pets again unless something else keeps them hidden.
        if(hideForever) {
            if(hideDelayTimer != null) hideDelayTimer.cancel();
            hideDelayTimer = new DelayedCommand(4000L);      // 4초 뒤에 다시 상태 체크.
            hideDelayTimer.setOnCommandResult(new Command.OnCommandCompletedListener() {
                @Override
                public void onCommandCompleted(Command command) {
                    petsSuppressed = false;
                    hideDelayTimer = null;
                    onForegroundCheck(false);
                }
            });
            hideDelayTimer.execute();
        }

        // Mirrors the registrations at the end of showPets.
        EventDispatcher.getInstance().unregisterObserver(28, this);
        EventDispatcher.getInstance().unregisterObserver(55, this);
        EventDispatcher.getInstance().unregisterObserver(75, this);
        EventDispatcher.getInstance().unregisterObserver(76, this);
        EventDispatcher.getInstance().unregisterObserver(77, this);
    }

    @Override
    public void onCommandCompleted(Command command) {
        // Compared by identity, since both timers report through this listener.
        if(command == checkTimer) {
            onForegroundCheck(false);
        } else if(command == dockTimer) {
            onDockTimeout();
        }
    }

    void removeDockView(WindowManager wm) {
        // Removing the dock also cancels its watchdog timer.
        if(dockView != null) {
            try { wm.removeView(dockView); } catch(Throwable ignore) {}
            dockView = null;
            cancelDockTimer();
        }
    }

    @Override
    public void onObjStartDragging(ObjControlBase src, Point p) {
        if(!AppUtil.checkCanDrawOverlays(this)) return;

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        // Discards a dock left from an earlier drag.
        removeDockView(wm);

        // Remembered so a drop on the top layer can put the pet back.
        dragStartPoint.set(p.x, p.y);

        if(MyProfile.getInstance().hasAccount() && BalloonManager.getInstance().canShowGuide(this, BalloonManager.GuideType.Dragging))
            (new GuidePopupDialog(this, null, BalloonManager.GuideType.Dragging)).show();


        try {
            // On an inflate failure there is no dock for this drag, and onObjEndDragging stops
            // before any drop handling.
            dockView = ControlUtil.safeInflate(this, R.layout.popup_home_dock, null);
        } catch(Throwable t) {
            System.gc();        // 인플레이트 실패 시 메모리 정리.
            return;
        }

        // FLAG_NOT_TOUCHABLE lets the drag gestures keep reaching the pet window beneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                ControlUtil.getLayoutFlag(true),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
        params.x = 0;
        params.y = 0;
        params.gravity = Gravity.TOP | Gravity.LEFT;
        wm.addView(dockView, params);

        // Refreshes isCurrentPackageIsLauncher and isLimitedMode before the layers are labelled.
        onForegroundCheck(false);

        View topLayer = dockView.findViewById(R.id.layer_top_dock);
        // The top layer blocks the front app, so it is hidden over a launcher.
        topLayer.setVisibility((isCurrentPackageIsLauncher) ? View.INVISIBLE : View.VISIBLE);

        if(!isCurrentPackageIsLauncher) {
            Drawable icon = null;
            try {
                // The front app's icon, 24dp square, becomes the top label's left drawable; on any
                // failure the label stays without an icon.
                icon = getPackageManager().getApplicationIcon(currentPackage);
                icon.setBounds(0, 0, DisplayUtil.PixelFromDP(24), DisplayUtil.PixelFromDP(24));
            } catch (Throwable t) {
                t.printStackTrace();
            }
            if(icon != null) {
                FrameLayout frameLayout = (FrameLayout) topLayer;
                TextView textView = (TextView) frameLayout.getChildAt(0);
                textView.setCompoundDrawables(icon, null, null, null);
            }
        }

        View bottomLayer = dockView.findViewById(R.id.layer_bottom_dock);
        // Without an account the bottom layer is removed from layout and cannot be dropped on.
        if(!MyProfile.getInstance().hasAccount()) {
            bottomLayer.setVisibility(View.GONE);
        } else {
            dragStartLimited = isLimitedMode;
            // Label choice: limited gives a temporary hide, an owned pet goes to its room, a wild
            // pet is sent back, anything else is a friend's pet sent back.
            if (dragStartLimited) {
                TextView tv = (TextView) ((FrameLayout) bottomLayer).getChildAt(0);
                tv.setText(getString(R.string.home_ui_hide_pet_temporary));
            } else {
                PetControl objControlBase = (PetControl) src;
                if (objControlBase.isMyPet()) {
                    TextView tv = (TextView) ((FrameLayout) bottomLayer).getChildAt(0);
                    tv.setText(getString(R.string.home_ui_send_to_my_room));
                } else if (objControlBase.isWildPet()) {
                    TextView tv = (TextView) ((FrameLayout) bottomLayer).getChildAt(0);
                    tv.setText(getString(R.string.home_ui_send_back_pet));
                } else {
                    TextView tv = (TextView) ((FrameLayout) bottomLayer).getChildAt(0);
                    tv.setText(getString(R.string.home_ui_send_back_friend_pet));
                }
            }
            // Slides the bottom layer in.
            ControlUtil.moveAndHideView(true, bottomLayer, 0, 1.0f);
        }

        // Side fence layers are visible only in fence mode.
        dockView.findViewById(R.id.layer_left_dock).setVisibility((fenceMode) ? View.VISIBLE : View.INVISIBLE);
        dockView.findViewById(R.id.layer_right_dock).setVisibility((fenceMode) ? View.VISIBLE : View.INVISIBLE);

        // The watchdog closes the dock if the drag ends without a drop being handled.
        startDockTimer((PetControl)src);
    }

    // 화면 세로 위치에 따른 거리 스케일 (최대 1.1)
    float computeDockScale(int y) {
        // Example with a 2000-pixel tall display: y = 0 gives 0.7, y = 1000 gives 1.0, and from
        // two thirds of the height down the result is capped at 1.1.
        float sc = y * 0.6f / lastDisplaySize.y + 0.7f;
        return (sc > 1.1f) ? 1.1f : sc;
    }

    @Override
    public void onObjEndDragging(ObjControlBase src, Point p) {
        PetControl gameObjectControl = (PetControl)src;
        // Same 0.84 base as in addPetControl, scaled by the height on screen.
        gameObjectControl.setDistanceScale(computeDockScale(p.y) * 0.84f);
        gameObjectControl.recalcImageViewSize();
        // A pet dropped with its centre above half its height is moved down so its image is not
        // cut off at the top.
        if (p.y < gameObjectControl.getImageViewHeight()/2) {
            gameObjectControl.moveObjPosition(new Point(p.x, gameObjectControl.getImageViewHeight()/2), true);
        }

        if(dockView == null) return;

        View topLayer = dockView.findViewById(R.id.layer_top_dock);
        // A hidden top layer is treated as absent.
        if(topLayer.getVisibility() == View.INVISIBLE) topLayer = null;

        View bottomLayer = null;
        if(MyProfile.getInstance().hasAccount()) {
            bottomLayer = dockView.findViewById(R.id.layer_bottom_dock);
        }

        View leftLayer = dockView.findViewById(R.id.layer_left_dock);
        View rightLayer = dockView.findViewById(R.id.layer_right_dock);

        // Layers are tested in order top, bottom, left, right; the first hit wins.
        View selectedLayer = null;
        if(topLayer != null) {
            topLayer.getHitRect(tempRect);
            // Zero-width layers are skipped; the top layer wins when the drop is above its bottom
            // edge.
            if(tempRect.width() > 0 && p.y < tempRect.bottom) selectedLayer = topLayer;
        }

        if(selectedLayer == null && bottomLayer != null) {
            bottomLayer.getHitRect(tempRect);
            if(tempRect.width() > 0 && p.y >= tempRect.top) selectedLayer = bottomLayer;
        }

        // Side layers take part only in fence mode.
        if(fenceMode) {
            if (selectedLayer == null) {
                leftLayer.getHitRect(tempRect);
                if (p.x < tempRect.right) selectedLayer = leftLayer;
            }

            if (selectedLayer == null) {
                rightLayer.getHitRect(tempRect);
                if (p.x > tempRect.left) selectedLayer = rightLayer;
            }
        }

        if(selectedLayer != null) {
            if (selectedLayer == bottomLayer) {
                // Uses the mode captured at drag start: limited drops are stashed, others are sent
                // back.
                if(dragStartLimited) {
                    stashPet(gameObjectControl);
                } else {
                    sendPetBack(gameObjectControl);
                }
            } else if (selectedLayer == topLayer) {
                // 차폐 리스트에 추가.
                gameObjectControl.moveObjPosition(dragStartPoint, true);
                // Top drop: the pet returns to its start point, the front package is added to the
                // block list and saved, and pets are hidden; later checks keep them hidden because
                // the package is now blocked.
                blockedApps.put(getCurrentPackagename(), true);
                saveBlockedApps();
                hidePets(false, false);
            } else if (selectedLayer == leftLayer || selectedLayer == rightLayer) {
                // 펫의 펜스 상태 변경.
                gameObjectControl.setObjPersistentState("fence", true);
                // The fence state is persistent and saved at once with the second flag set.
                gameObjectControl.saveHomePetSetting(false, true);
            }

            // Layers not chosen slide out; the chosen one fades over 1 s and then the dock is
            // removed.
            if (topLayer != null && topLayer != selectedLayer) ControlUtil.moveAndHideView(false, topLayer, 0, -1.0f);
            if (bottomLayer != null && bottomLayer != selectedLayer)
                ControlUtil.moveAndHideView(false, bottomLayer, 0, 1.0f);
            if (fenceMode && leftLayer != selectedLayer)
                ControlUtil.moveAndHideView(false, leftLayer, -1.0f, 0);
            if (fenceMode && rightLayer != selectedLayer)
                ControlUtil.moveAndHideView(false, rightLayer, 1.0f, 0);

            if (selectedLayer != null) {
                ControlUtil.fadeOutView(selectedLayer, 1000L, new ControlUtil.OnViewAnimationEnd() {
                    @Override
                    public void onViewAnimationEnd() {
                        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                        removeDockView(wm);
                    }
                });
            }
        } else {
            // A drop outside every layer closes the dock and releases the pet from the fence.
            hideDockLayers();
            gameObjectControl.setObjPersistentState("fence", false);
        }
    }

    @Override
    public void onObjMoved(ObjControlBase src, Point p) {
        // Called for every position update, dragged or not.
        PetControl gameObjectControl = (PetControl)src;
        // 1.0 while dragging and the height-based scale otherwise, both times the 0.84 base.
        gameObjectControl.setDistanceScale(((src.isDragging()) ? 1.0f : computeDockScale(p.y)) * 0.84f);
        // Outside a drag only moving or running pets check overlaps, passing false.
        if(dockView == null || !gameObjectControl.isDragging()) {
            if (gameObjectControl.isMoveOrRunning()) {
                int i, l = petControls.size();
                for (i = 0; i < l; i++) {
                    PetControl petControl = petControls.get(i);
                    if (petControl == src) continue;

                    gameObjectControl.checkOverlappedControl(petControl, false);
                }
            }
            return;
        }

        // show dock layers

        View topLayer = dockView.findViewById(R.id.layer_top_dock);
        View bottomLayer = dockView.findViewById(R.id.layer_bottom_dock);
        View leftLayer = dockView.findViewById(R.id.layer_left_dock);
        View rightLayer = dockView.findViewById(R.id.layer_right_dock);

        // change alpha
        topLayer.getHitRect(tempRect);
        // Layers under the pointer show at full opacity; top and bottom dim to 0.7, the sides to
        // 0.4.
        topLayer.setAlpha((p.y <= tempRect.bottom) ? 1.0f : 0.7f);

        bottomLayer.getHitRect(tempRect);
        bottomLayer.setAlpha((p.y >= tempRect.top) ? 1.0f : 0.7f);

        if(fenceMode) {
            leftLayer.getHitRect(tempRect);
            // Skipped while the left layer has no width yet.
            if (tempRect.width() > 0) {
                boolean onLeft = p.x <= tempRect.right;
                leftLayer.setAlpha((onLeft) ? 1.0f : 0.4f);

                rightLayer.getHitRect(tempRect);
                boolean onRight = p.x >= tempRect.left;
                rightLayer.setAlpha((p.x < tempRect.left) ? 0.4f : 1.0f);

                // Tells the pet whether it is over either fence layer.
                gameObjectControl.setInDockingArea(onLeft || onRight);
            }
        }

        // During a drag the dragged pet checks overlap with every other pet, passing true.
        int i, l = petControls.size();
        for (i = 0; i < l; i++) {
            PetControl petControl = petControls.get(i);
            if (petControl == src) continue;
            gameObjectControl.checkOverlappedControl(petControl, true);
        }
    }

    void sendPetBack(PetControl petControl) {
        // Owned pets are marked as away so the next showPets skips them; others go through
        // sendVisitingPetAway.
        if(petControl.isMyPet()) {
            // 집에 보냄, 메모리에서도 제거.
            UserPetInfo petInfo = petControl.getUserPetInfo();
            MyProfile.getPets().setIsPetAtHome(petInfo.getObjId(), false);
            // Not saved, since the pet is leaving the home screen.
            removePetControl(petControl, false, false, false);
            // Dispatched after removal with the removed control as data.
            EventDispatcher.getInstance().dispatchEvent(42, petControl);
            if(petControls.size() == 0) showNoPetGuide(); // 남은 펫이 없을 때만 가이드 표시
        } else {
            // 외부 펫 날려보냄
            sendVisitingPetAway(petControl);
        }
    }

    void startDockTimer(PetControl s) {
        // Cancelling first clears any earlier dragPet, which is then set again.
        cancelDockTimer();

        dragPet = s;

        // Checks once per second.
        dockTimer = new DelayedCommand(1000L);
        dockTimer.setOnCommandResult(this);
        dockTimer.execute();
    }

    void cancelDockTimer() {
        if(dockTimer == null) return;
        dockTimer.cancel();
        dockTimer = null;
        dragPet = null;
    }

    void onDockTimeout() {
        // Cleared first because this timer has already fired.
        dockTimer = null;
        if(dockView == null) return;

        // The dock closes when the pet's play is stopped or it is no longer dragged; otherwise the
        // watchdog is re-armed.
        if(dragPet == null || dragPet.isPlayStopped() || !dragPet.isDragging()) {
            hideDockLayers();
        } else {
            if(dragPet != null) startDockTimer(dragPet);
        }
    }

    ObjControlBase.PetMoveMode currentMoveMode() {
        // Limited when isLimitedMode is set, Free otherwise.
        return (isLimitedMode) ? ObjControlBase.PetMoveMode.Limited : ObjControlBase.PetMoveMode.Free;
    }

    void showNoPetGuide() {
        if(!BalloonManager.getInstance().canShowGuide(this, BalloonManager.GuideType.NoPet)) return;
        (new GuidePopupDialog(this, null, BalloonManager.GuideType.NoPet)).show();
    }

    void saveBlockedApps() {
        // Joined with commas in HashMap iteration order, which is not insertion order; an empty
        // map stores null.
        Iterator<String> keys = blockedApps.keySet().iterator();
        String blockedAppList = null;
        while(keys.hasNext()) {
            if(blockedAppList == null) blockedAppList = keys.next();
            else blockedAppList += "," + keys.next();
        }
        PrefUtil.setConfigString(this, "setting.home.block_apps", blockedAppList);
    }

    void hideDockLayers() {
        if(dockView == null) return;
        // The tag marks a close already in progress so the animations are not started twice; the
        // view is dropped after closing, so the tag is never reset.
        if(dockView.getTag() != null) return;
        dockView.setTag(true);

        View topLayer = dockView.findViewById(R.id.layer_top_dock);
        View bottomLayer = dockView.findViewById(R.id.layer_bottom_dock);

        if(fenceMode) {
            View leftLayer = dockView.findViewById(R.id.layer_left_dock);
            View rightLayer = dockView.findViewById(R.id.layer_right_dock);
            ControlUtil.moveAndHideView(false, leftLayer, -1.0f, 0, null);
            ControlUtil.moveAndHideView(false, rightLayer, 1.0f, 0, null);
        }

        // Only a visible top layer is animated out.
        if(topLayer.getVisibility() == View.VISIBLE)
            ControlUtil.moveAndHideView(false, topLayer, 0, -1.0f, null);
        // The bottom layer's animation end removes the whole dock.
        ControlUtil.moveAndHideView(false, bottomLayer, 0, 1.0f, new ControlUtil.OnViewAnimationEnd() {
            @Override
            public void onViewAnimationEnd() {
                WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
                removeDockView(wm);
            }
        });
    }

    @Override
    public void onObjStartPetting(ObjControlBase src, Point cursorPos) {
    }

    @Override
    public void onObjSingleTapped(final ObjControlBase src, Point cursorPos) {
        // The touch time is recorded even when the tap is then ignored in limited mode.
        MyProfile.getUserActionData().updateTouchPetTime();
        if(isLimitedMode) return;

        // When the single-tap guide can show, the tap is handled only after it is dismissed.
        if(BalloonManager.getInstance().canShowGuide(getApplicationContext(), BalloonManager.GuideType.SingleTap)) {
            GuidePopupDialog dialog = new GuidePopupDialog(getApplicationContext(), null, BalloonManager.GuideType.SingleTap);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    handlePetTap(src);
                }
            });
            dialog.show();
        } else {
            handlePetTap(src);
        }
    }

    @Override
    public void onObjDoubleTapped(final ObjControlBase src, Point cursorPos) {
        MyProfile.getUserActionData().updateTouchPetTime();

        final PetControl petControl = (PetControl)src;
        // Stored for openPetRoomFromDoubleTap, which may run later from a guide dialog.
        lastDoubleTapPet = petControl;

        // A pet whose obj id is "-1" offers adoption instead of opening a room, only outside
        // limited mode and with overlay permission.
        if ("-1".equals(petControl.getUserPetInfo().getObjId())) {
            if(isLimitedMode) return;
            if(!AppUtil.checkCanDrawOverlays(this)) return;

            adoptPetId = petControl.getUserPetInfo().getPetId();
            try {
                String petName = ((PetInfo) petControl.getObjResource().getObjInfo()).getName();
                // The suffix from TextUtil.getBottomLetterIGA goes after the name in the format
                // string.
                String iga = TextUtil.getBottomLetterIGA(petName);
                // Any failure while building or showing the dialog is ignored.
                AlertUtil.showSystemConfirm(this,
                        String.format(getString(R.string.hello_ui_recommend_adopt),
                                petName, iga),
                        getString(R.string.mycookie_button_pet_park), getString(R.string.common_button_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openPetDetail();
                            }
                        },
                        null);
            } catch(Throwable ignore) {
            }
        } else {
            // Same guide-then-act pattern as the single tap.
            if(BalloonManager.getInstance().canShowGuide(getApplicationContext(), BalloonManager.GuideType.DoubleTap)) {
                GuidePopupDialog dialog = new GuidePopupDialog(getApplicationContext(), null, BalloonManager.GuideType.DoubleTap);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        openPetRoomFromDoubleTap();
                    }
                });
                dialog.show();
            } else {
                openPetRoomFromDoubleTap();
            }
        }
    }

    void openPetRoomFromDoubleTap() {
        if(lastDoubleTapPet == null) return;

        // Owned pets open the main menu; other pets open their owner's room through friendUid.
        if(lastDoubleTapPet.isMyPet()) {
            openMainMenu(null);
        } else {
            Intent intent = MainActivity.getMainMenuIntent(this, "myroom");
            intent.putExtra("friendUid", lastDoubleTapPet.getUserPetInfo().getFriendUid());
            AppInfo.getInstance().startMainActivity(intent);
        }
    }

    void stopVoiceSession() {
        SpeechSessionMngr.getInstance().stopSession(null, false);
    }

    void handlePetTap(ObjControlBase src) {
        PetControl petControl = (PetControl)src;

        // 이미 음성 대화중일 때 대화를 종료시켜줌.
        ObjSpeechControl recordingPet = SpeechSessionMngr.getInstance().getRecordingPet();
        // Tapping the pet already in a voice session ends that session.
        if(recordingPet == src) {
            stopVoiceSession();
            return;
        }

        // 터치 시 음성 대화 설정이 꺼져 있으면
        if(!"1".equals(PrefUtil.getConfigString(this, "setting.home.touch_voice", "0"))) {
            // 펫 메뉴를 보여주자.
            if(!isLimitedMode) showPetMenu();
        } else {
            // 음성대화 혹은 녹음으로 대화하게 만들자.

            // 음성 인식 중이면 대화 펫만 변경.
            if(recordingPet != null && SpeechSessionMngr.getInstance().getSpeechType() == BaseSpeechAdapter.SpeechType.Recognizer) {
                // While a recognizer session runs, the tap only moves the conversation to this
                // pet.
                SpeechSessionMngr.getInstance().changePet(petControl);
            } else {
                boolean doVoice;
                // A pet that supports recording uses recognition when getRandomInt(2) returns 0
                // and recording otherwise; other pets always use recognition.
                if(petControl.supportVoiceRecord()) doVoice = Constants.getRandomInt(2) == 0;
                else doVoice = true;

                if(doVoice) {
                    SpeechSessionMngr.getInstance().startSession(null, petControl, BaseSpeechAdapter.SpeechType.Recognizer, true);
                } else {
                    SpeechSessionMngr.getInstance().startSession(null, petControl, BaseSpeechAdapter.SpeechType.Recorder, true);
                }
            }
        }
    }

    void openPetDetail() {
        MainActivity.startPetDetail(this, adoptPetId);
    }

    void showPetMenu() {
        if(!AppUtil.checkCanDrawOverlays(this)) return;
        if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "showPetMenu");
        // A tap while the menu is open only restarts its close timer.
        if(petMenuLayout != null) {
            PetMenuPopupView petMenuPopupView = (PetMenuPopupView)petMenuLayout.getChildAt(0);
            petMenuPopupView.upateCloseTimer();
            return;
        }

        PetMenuPopupView petMenuPopupView = new PetMenuPopupView(this);
        petMenuPopupView.init();

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        petMenuLayout = new FrameLayout(this);
        petMenuLayout.addView(petMenuPopupView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                ControlUtil.getLayoutFlag(true),
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.RIGHT | Gravity.TOP;
        params.x = 0;
        // Placed 111dp below the top, flush with the right edge.
        params.y = DisplayUtil.PixelFromDP(111);
        try {
            wm.addView(petMenuLayout, params);
        } catch(Throwable ignore) {
            // If the window cannot be added the field is cleared, so the next tap tries again.
            petMenuLayout = null;
        }
    }

    @Override
    public void onObjEndPetting(ObjControlBase src, Point cursorPos) {
        // The petting guide shows only for an account holder.
        if(MyProfile.getInstance().hasAccount() && BalloonManager.getInstance().canShowGuide(this, BalloonManager.GuideType.Petting))
            (new GuidePopupDialog(this, null, BalloonManager.GuideType.Petting)).show();
    }

    @Override
    public void onObjNeedLimitPosition(ObjControlBase srcObj, ObjControlBase.PositionType posType, ObjAction.PositionMode posMode, Point p, int parentWidth, int parentHeight) {
        // Adjusts p in place; drag positions are left alone.
        if(posType == ObjControlBase.PositionType.Dragging) return;
        // The pet showing the notification balloon is pinned to the centre.
        if(srcObj == balloonPet) {
            p.x = parentWidth / 2;
            p.y = parentHeight / 2;
            return;
        }

        PetControl petControl = (PetControl)srcObj;
        if(petControl.getObjState("fence")) {
            // 펜스에 붙어있는 상태
            if(posMode == ObjAction.PositionMode.ScreenEdge) {
                // Fenced pets keep their y ratio from the fence; ScreenEdge snaps x to 0 or
                // parentWidth according to which half the pet is in.
                p.x = srcObj.getObjPosition().x;
                p.y = (int)(petControl.getLastFenceRY() * parentHeight);
                if(p.x < (parentWidth /2)) p.x = 0;
                else p.x = parentWidth;
            } else {
                p.x = srcObj.getObjPosition().x;
                p.y = (int)(petControl.getLastFenceRY() * parentHeight);
                if (p.x < (parentWidth / 2)) {
                    // Other modes place a fenced pet near its edge. Example: parentWidth 1000
                    // gives k = 50, so x = 50 + getRandomInt(50) on the left or 950 -
                    // getRandomInt(50) on the right.
                    int k = parentWidth / 20;
                    p.x = k + Constants.getRandomInt(k);
                } else {
                    int k = parentWidth / 20;
                    p.x = parentWidth - k - Constants.getRandomInt(k);
                }
            }
            return;
        }

        // Keeps pets above the bottom band reserved by dockBottomMargin.
        if(p.y > (lastDisplaySize.y - dockBottomMargin)) p.y = lastDisplaySize.y - dockBottomMargin;
        // Edge modes may reach the edges; every other mode keeps the whole image on screen.
        // Example: image width 200 clamps x to [100, parentWidth - 100].
        if(posMode != ObjAction.PositionMode.ScreenEdge && posMode != ObjAction.PositionMode.ScreenEdgePlus && posMode != ObjAction.PositionMode.NearEdge) {
            int centerX = petControl.getImageViewWidth() / 2;
            if (p.x < centerX) {
                p.x = centerX;
            } else if (p.x > (parentWidth - centerX)) {
                p.x = parentWidth - centerX;
            }
        }
    }

    void toggleTouchBlock() {
        // Flips between "1" and "0"; touch blocking is read when a pet is created, so the pets are
        // rebuilt.
        PrefUtil.setConfigString(this, "setting.home.enable_touch_pet", ("1".equals(PrefUtil.getConfigString(this, "setting.home.enable_touch_pet", "1"))) ? "0" : "1");
        // Not rebuilt while this app is in front.
        if(!ownAppForeground) {
            hidePets(false, false);
            showPets(false, System.currentTimeMillis());
        }

        // Refreshes the button icons and reruns a foreground check.
        updateNotification(true);
    }

    void toggleHidePet() {
        // The rebuild honours the new value because showPets reads isHomePetVisible.
        AppConfig.setHomePetVisible(!AppConfig.isHomePetVisible());
        if(!ownAppForeground) {
            hidePets(false, false);
            showPets(false, System.currentTimeMillis());
        }

        updateNotification(true);
    }

    void toggleQuickMenu() {
        // Only flips the preference and the notification; the start mode chosen by startService is
        // not changed here.
        PrefUtil.setConfigString(this, "setting.home.show_noti_control", (isQuickMenuOn(this)) ? "0" : "1");
        updateNotification(true);
    }

    static public String getCurrentPackagename() {
        // null when no instance exists.
        return (instance == null) ? null : instance.currentPackage;
    }

    @Override
    public void onEventDispatched(int eventType, Object data) {
        // Ids come from the registrations in onCreate, showPets and showScenarioHistory; ids
        // without a case are ignored.
        switch (eventType) {
            case 11:
                // Data must be a Boolean; the check applies it at once.
                eventPaused = (Boolean)data;
                onForegroundCheck(false);
                break;

            case 12:
                onMissedCall();
                break;

            case 13:
                // Data must be an Integer for events 13 and 14.
                sendBatteryUsage((Integer)data);
                break;

            case 14:
                sendBatteryLevel((Integer)data);
                break;

            case 15:
                restartHomeState(false);
                break;

            case 16:
                onDisplayRotated();
                break;

            case 17:
                // After the check, event 24 is dispatched when not on the lock screen, which runs
                // a second check with forceKeyguard.
                onForegroundCheck(false);

                if(!lastKeyguardOn)
                    EventDispatcher.getInstance().dispatchEvent(24, null);
                break;

            case 26:
            case 27:
                onForegroundCheck(false);
                break;

            case 28:
                showVoiceBalloon((String)data, defaultBalloonMs);
                break;

            case 29:
                showPetBalloon((Intent)data);
                break;

            case 40:
                onHourChanged((Time)data);
                break;

            case 41:
                sendVisitingPetAway((PetControl)data);
                break;

            case 73:
                AppInfo.getInstance().trackScreenView("홈음성인식");
                // Shows the speech hint only while pets are shown and the count limit has not been
                // reached.
                if(petsShown && speechNotiEnabled) SpeechNotiView.show(true);
                break;

            case 74:
                if(petsShown && speechNotiEnabled) {
                    // Each event 74 counts toward maxSpeechNotiCount.
                    int c = PrefUtil.getIntValue(this, "SpeechNotiCount", 0) + 1;
                    PrefUtil.setIntValue(this, "SpeechNotiCount", c);
                    speechNotiEnabled = c < maxSpeechNotiCount;
                    SpeechNotiView.show(false);
                }
                break;

            case 75:
                retrySpeechError();
                break;

            case 76:
                showExclamation((ExclamationData)data);
                break;

            case 77:
                // null data means the resource index is looked up for the chosen pet.
                showInteractiveBalloon((data == null) ? -1 : (Integer)data);
                break;

            case 19:
                broadcastEvent("shake");
                break;

            case 21:
                showPendingHello();
                break;

            case 24:
                onForegroundCheck(true);
                break;

            case 31:
                // The map comes from dispatchUiCommand or from pet scenarios, with keys such as
                // uiCmd, srcObj, mode and delay.
                HashMap<String, Object> info = (HashMap<String, Object>)data;
                handleUiCommand(info);
                break;

            case 34:
                showPetBalloon(null);
                break;

            case 37:
                // Only registered while the history panel exists.
                addScenarioHistoryItem((ScenarioHistory)data);
                break;

            case 46:
                hidePetMenu();
                break;

            case 55:
                // Only the first string of the list is shown.
                showFirstSpeechMessage((ArrayList<String>)data);
                break;

            default:
                break;
        }
    }

    PetControl findPetForExclamation() {
        // Only the first pet with special noti views is considered here, and it wins only if it
        // has exclamation resources.
        PetControl s = null;
        for(PetControl p : petControls) {
            if(!p.hasSpecialNotiViews()) continue;
            s = p;
            break;
        }

        if(s != null && s.hasExclamationRes()) {
            // 특수 알림 뷰가 있는 펫이 발화 리소스를 가지고 있으면 그 펫이 말하게 함.
            return s;
        }

        // Otherwise a random owned pet with exclamation resources is chosen; visiting pets and
        // pets without info are skipped, and null means none qualifies.
        int i, test, petSize = petControls.size();
        int startPos = Constants.getRandomInt(petSize);
        for (i=0; i<petSize; i++) {
            test = (i + startPos) % petSize;
            PetControl petControl = petControls.get(test);
            UserPetInfo info = petControl.getUserPetInfo();
            if(info == null || info instanceof VisitingPetInfo) continue;

            if(petControl.hasExclamationRes()) return petControl;
        }

        return null;
    }

    void clearSpecialNotiViews() {
        if(petControls.size() == 0) return;

        // 첫 펫이 발화 리소스를 가지고 있을 경우 clear 하지 않음
        PetControl s = petControls.get(0);
        // The first pet keeps its views when it can speak the exclamation itself.
        if(s.hasExclamationRes()) return;

        s.clearAllSpecialNotiViews();
    }

    void showExclamation(ExclamationData exMngr) {
        try {
            // null pulls active exclamations from the manager and shows only the first on a chosen
            // pet; a given one opens a popup instead.
            if(exMngr == null) {
                ExclamationData[] activeExclamations = ExclamationMngr.getInstance().getActiveExclamations();
                if(activeExclamations.length == 0) {
                    if(Logger.canLog) Logger.writeLog(Logger.TAG_DECO, "No Available Active Exclamations");
                    return;
                }

                PetControl s = findPetForExclamation();
                if(s != null) {
                    clearSpecialNotiViews();

                    s.showExclamation(activeExclamations[0]);
                    // 나머진 고려대상에서 제외
                    for(int i=1; i<activeExclamations.length; i++) {
                        // The rest are cleared, then the manager state is saved and any time
                        // balloon is cancelled.
                        activeExclamations[i].clearExclamation();
                    }
                    ExclamationMngr.getInstance().saveToFile(this);

                    InteractiveBalloonMngr.getInstance().cancelCurrentLog();        // 현재 시간 발화는 취소.
                } else {
                    if(Logger.canLog) Logger.writeLog(Logger.TAG_DECO, "No Available Exclamation Pets");
                }
            } else {
                (new ExclamationPopupDialog(AppInfo.getInstance().getContext(), exMngr, findPetForExclamation())).show();
                AppInfo.getInstance().trackScreenView("느낌표(조건)");
            }
        } catch(Throwable ignore) {
        }
    }

    // 외부 펫이 집으로 돌아갔음을 알리고 객체 제거.
    void sendVisitingPetAway(PetControl petControl) {
        VisitingPetInfo pet = (VisitingPetInfo)petControl.getUserPetInfo();
        // The cast needs the control's info to be a VisitingPetInfo; null info returns early.
        if(pet == null) return;

        // 화면이 켜져 있을 때만 알림 표시.
        if(AppUtil.isScreenOn(this)) {
            String name = pet.getName();
            // The suffix after the name is chosen by TextUtil.hasLetterBottom.
            String message = name + (TextUtil.hasLetterBottom(name) ? "이" : "가") + " 집으로 돌아갔습니다.";
            OnScreenNotiView.showNotiMessage(this, petControl.getObjId(), message);
        }

        // Removed without saving, then its saved data and its manager entry are removed too.
        removePetControl(petControl, false, false, false);
        petControl.removeSavedData();
        VisitingPetManager.getInstance().removePlayingPet(pet);
    }

    void sendBatteryLevel(int batteryLevel) {
        // The level is passed as the single event value, e.g. "57".
        playEventOnRandomPet("batteryLevel", new String[]{"" + batteryLevel}, null, false);
    }

    void sendBatteryUsage(int batteryUsage) {
        playEventOnRandomPet("batteryUsage", new String[]{"" + batteryUsage}, null, false);
    }

    boolean anyPetHasExclamation(boolean mustCallNoti) {
        // Returns at the first pet that has one.
        for(PetControl p : petControls) {
            if(p.hasExclamation(mustCallNoti)) return true;
        }
        return false;
    }

    void onHourChanged(Time currentTime) {
        // Ignored while pets are hidden.
        if(!petsShown) return;
        // The event value is weekday and hour joined with "_", e.g. "3_14".
        playEventOnRandomPet("hourChange", new String[]{currentTime.weekDay + "_" + currentTime.hour}, null, false);
    }

    void onMissedCall() {
        // 부재중 이벤트 발생
        PetContact c = FindContactCommand.getLastCallContact();
        if(c == null) return;

        // Stays pending if no pet could play it, for triggerUnlockEvent to retry; the missed-sound
        // alarm is reserved either way.
        missedCallPending = !playRandomPetEvent((c.displayName == null) ? "missedCall" : "friendMissedCall", false);
        PetAlarmManager.getInstance().reserveMissedSoundAlarm(0);
    }

    void showPetBalloon(Intent data) {
        if(petControls.size() == 0) return;

        // null hides the balloon; an intent shows it on the pet at index 0 only when not limited
        // and no pet shows an exclamation of either kind.
        if(data == null) hidePetBalloon();
        else if(!isLimitedMode && !anyPetHasExclamation(true) && !anyPetHasExclamation(false)) {
            balloonPet = petControls.get(0);
            balloonPet.showBalloon(data);
        }
    }

    void hidePetBalloon() {
        if(balloonPet == null) return;
        balloonPet.hideBalloon(null, false);
        balloonPet = null;
    }

    // 화면 내 펫에서 보내는 커맨드들 전처리.
    void handleUiCommand(HashMap<String, Object> info) {
        // srcObj must be present; commands from objects not in desktop mode are ignored.
        ObjControl srcObj = (ObjControl)info.get("srcObj");

        // UI 커맨드를 수신할 수 있는 객체가 아니면 바이패스.
        if(!srcObj.isDesktopMode()) return;

        String uiCmd = (String)info.get("uiCmd");

        // 진행 중 커맨드 취소 부분
        if(!"multi".equals(info.get("mode"))) {
            // Unless mode is "multi", a new command replaces a pending one: events by matching
            // name, other commands by matching uiCmd.
            if("event".equals(uiCmd)) {
                cancelPendingCommandByName((String)info.get("name"));
            } else {
                // 같은 명령어가 대기 중이면 취소시킵니다.
                for(DelayedCommand cmd : pendingCommands) {
                    HashMap<String, Object> cmdInfo = (HashMap<String, Object>)cmd.getData();
                    String pendingUiCmd = (String)cmdInfo.get("uiCmd");
                    if(pendingUiCmd != null && pendingUiCmd.equals(uiCmd)) {
                        pendingCommands.remove(cmd);
                        cmd.cancel();
                        break;
                    }
                }
            }

        }

        // 딜레이가 적용된 명령의 경우
        String elapsedStr = (String)info.get("delay");
        if(elapsedStr != null) {
            // Example: delay "1000" with delayRange "500" runs after 1000 + getRandomInt(500) ms;
            // without delayRange it runs after exactly 1000 ms.
            long elapsed = Long.valueOf(elapsedStr);
            String rangedStr = (String)info.get("delayRange");
            long ranged = (rangedStr == null) ? 0 : Long.valueOf(rangedStr);
            if(ranged > 0) ranged = Constants.getRandomInt((int)ranged);


            DelayedCommand cmd = new DelayedCommand(elapsed + ranged);
            // Tracked so hidePets and later replacements can cancel it.
            pendingCommands.add(cmd);
            cmd.setData(info);
            cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
                @Override
                public void onCommandCompleted(Command command) {
                    // Removes itself before running, so it can no longer be cancelled.
                    pendingCommands.remove(command);
                    HashMap<String, Object> cmdInfo = (HashMap<String, Object>)command.getData();
                    dispatchCommand((String)cmdInfo.get("uiCmd"), (ObjControl)cmdInfo.get("srcObj"), cmdInfo);
                }
            });
            cmd.execute();
        } else {
            // Without a delay the command runs immediately.
            dispatchCommand(uiCmd, srcObj, info);
        }
    }

    void dispatchCommand(String uiCmd, ObjControl srcObj, HashMap<String, Object> info) {
        // Menu commands open the main activity on the named screen and suppress the pets; the rest
        // act on srcObj or other pets.
        if("menu".equals(uiCmd)) {
            openMainMenu(null);
        } else if("myroom".equals(uiCmd)) {
            openMainMenu("myroom");
        } else if("noti".equals(uiCmd)) {
            openMainMenu("noti");
        } else if("photo".equals(uiCmd)) {
            openMainMenu("photo");
        } else if("setting".equals(uiCmd)) {
            openMainMenu("setting");
        } else if("petpark".equals(uiCmd)) {
            openMainMenu("petpark");
        } else if("friend".equals(uiCmd)) {
            openMainMenu("friend");
        } else if("cookie".equals(uiCmd)) {
            openMainMenu("cookie");
        } else if("record".equals(uiCmd)) {
            SpeechSessionMngr.getInstance().startSession(null, (ObjSpeechControl) srcObj, BaseSpeechAdapter.SpeechType.Recorder, false);
        } else if("addHeart".equals(uiCmd)) {
            addHeartFromMap(srcObj, info);
        } else if("event".equals(uiCmd)) {
            playEventFromMap(info);
        } else if("speech".equals(uiCmd)) {
            startSpeechSession(info);
        } else if("voice".equals(uiCmd)) {
            startVoiceSession(info);
        }
    }

    void startVoiceSession(HashMap<String, Object> info) {
        // force "1" both skips the in-session check and makes the new session quiet.
        boolean quiet = "1".equals(info.get("force"));
        if(!quiet) {
            // 강제가 아니면 대화 중일 때만 진행
            if(SpeechSessionMngr.getInstance().getRecordingPet() == null) return;
        }

        PetControl srcObj = (PetControl)info.get("srcObj");

        // 음성인식 확률 설정..
        boolean doVoice = false;
        String percentStr = (String)info.get("percent");
        // Example: percent "30" starts recognition when the random value is below 30, else
        // recording; without percent it is 100, so recognition is chosen.
        float percent = (percentStr != null) ? Float.valueOf(percentStr) : 100;
        int range = Constants.getRandomInt(100);

        if(range < percent) doVoice = true;
        if(doVoice) {
            SpeechSessionMngr.getInstance().startSession(null, srcObj, BaseSpeechAdapter.SpeechType.Recognizer, quiet);
        } else {
            SpeechSessionMngr.getInstance().startSession(null, srcObj, BaseSpeechAdapter.SpeechType.Recorder, quiet);
        }
    }

    void startSpeechSession(HashMap<String, Object> info) {
        boolean quiet = "1".equals(info.get("force"));
        if(!quiet) {
            // 강제가 아니면 대화 중일 때만 진행
            if(SpeechSessionMngr.getInstance().getRecordingPet() == null) return;
        }
        PetControl srcObj = (PetControl)info.get("srcObj");
        // Always a recognition session.
        SpeechSessionMngr.getInstance().startSession(null, srcObj, BaseSpeechAdapter.SpeechType.Recognizer, quiet);
    }

    void addHeartFromMap(ObjControl obj, HashMap<String, Object> info) {
        // The heart type comes from the command's "type" entry; srcObj must be a PetControl.
        String type = (String)info.get("type");
        PetControl petControl = (PetControl)obj;
        petControl.addHeart(type);
    }

    void cancelPendingCommandByName(String name) {
        // Cancels only the first pending command with that name.
        for(DelayedCommand cmd : pendingCommands) {
            HashMap<String, Object> info = (HashMap<String, Object>)cmd.getData();
            String cmdName = (String)info.get("name");
            if(name.equals(cmdName)) {
                cmd.cancel();
                pendingCommands.remove(cmd);
                return;
            }
        }
    }

    void playEventFromMap(HashMap<String, Object> info) {
        String name = (String)info.get("name");
        String mode = (String)info.get("target");
        String paramStr = (String)info.get("param");
        // force "1" lets the event interrupt a running scenario.
        boolean canInterrupt = "1".equals((String)info.get("force"));
        String[] params = null;
        if(paramStr != null && paramStr.length() > 0) params = paramStr.split(",");

        PetControl petControl = (PetControl)info.get("srcObj");
        // Targets: "self" the sender, null or "all" every pet, "one" a random pet, "recent" the
        // sender's recent control, "overlap" its overlapped controls, "others" everyone but the
        // sender; any other string is read as a comma list of obj ids.
        if("self".equals(mode)) {
            if(petControl != null && !petControl.isPlayStopped())
                petControl.playNewScenarioByEvent(name, params, canInterrupt, null);
        } else if(mode == null || "all".equals(mode)) {
            playEventOnAllPets(name, params, petControl, canInterrupt);
        } else if("one".equals(mode)) {
            playEventOnRandomPet(name, params, petControl, canInterrupt);
        } else if("recent".equals(mode)) {
            if(petControl != null) {
                ObjControl recentControl = petControl.getRecentControl();
                if(recentControl != null) recentControl.playNewScenarioByEvent(name, params, canInterrupt, petControl);
            }
        } else if("overlap".equals(mode)) {
            playScenarioOverlapPet(petControl, name, params, canInterrupt);
        } else if("others".equals(mode)) {
            playScenarioOthersPet(petControl, name, params, canInterrupt);
        } else {
            playEventOnPetIds(name, mode, params, petControl, canInterrupt);
        }
    }

    void updateNotification(boolean force) {
        // Non-forced calls return early when the notification already matches the setting; forced
        // calls rebuild it and rerun a foreground check.
        boolean showNoti = isQuickMenuOn(this);
        if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "PetService : updateNotification - showNoti : " + showNoti + ", keyguard : " + lastKeyguardOn);
        if(showNoti) {
            if(!notificationShown || force) {
                showNotification();
            } else {
                if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "Already Notification Showing");
                return;
            }
        } else {
            if(notificationShown) {
                hideNotification();
            } else {
                if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "Already Notification Hidden");
                return;
            }
        }

        if(force) onForegroundCheck(false);
    }

    void hideNotification() {
        if(!notificationShown) return;

        notificationShown = false;
        if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "PetService : Hide Notification");
        // Leaves foreground state and removes the notification.
        stopForeground(true);
    }

    void showNotification() {
        // Set before building, so updateNotification treats it as shown even if startForeground
        // fails below.
        notificationShown = true;
        if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "PetService : Show Notification");
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.view_notification);
        remoteViews.setImageViewResource(R.id.iv_app_icon, R.mipmap.ic_white_cat);
        remoteViews.setTextViewText(R.id.tv_title, getString(R.string.home_ui_quick_menu_title));

        // setting button
        remoteViews.setImageViewResource(R.id.btn_block_touch, (PrefUtil.getConfigString(this, "setting.home.enable_touch_pet", "1").equals("1")) ? R.drawable.btn_block_touch_on : R.drawable.btn_block_touch_off);
        // Each button is a service PendingIntent back to this service with its own action and
        // request code.
        Intent blockIntent = new Intent(this, PetService.class);
        blockIntent.setAction(PetService.ACTION_BLOCK_TOUCH);
        remoteViews.setOnClickPendingIntent(R.id.btn_block_touch, PendingIntent.getService(this, 0, blockIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // Button icons mirror the current touch and visibility settings.
        remoteViews.setImageViewResource(R.id.btn_hide_pet, (AppConfig.isHomePetVisible()) ? R.drawable.btn_hide_pet_on : R.drawable.btn_hide_pet_off);
        Intent hideIntent = new Intent(this, PetService.class);
        hideIntent.setAction(ACTION_HIDE_PET);
        remoteViews.setOnClickPendingIntent(R.id.btn_hide_pet, PendingIntent.getService(this, 1, hideIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        remoteViews.setImageViewResource(R.id.btn_exit, R.drawable.btn_turn_off);
        Intent exitIntent = new Intent(this, PetService.class);
        exitIntent.setAction(ACTION_EXIT_APP);
        remoteViews.setOnClickPendingIntent(R.id.btn_exit, PendingIntent.getService(this, 2, exitIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // The channel id is read from resources.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.quickmenu_notification_channel_id));
        builder.setSmallIcon(R.mipmap.ic_white_cat);
        builder.setContent(remoteViews);
        // Minimum priority keeps the ongoing notification low in the shade.
        builder.setPriority(NotificationCompat.PRIORITY_MIN);
        // Tapping the body opens the main menu.
        builder.setContentIntent(PendingIntent.getActivity(this, 8, MainActivity.getMainMenuIntent(this, null), PendingIntent.FLAG_UPDATE_CURRENT));

        try {
            // Failures are only printed.
            startForeground(notificationId, builder.build());
        } catch(Throwable t) {
            t.printStackTrace();
        }

        if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "PetService : startForeground");
    }

    void showVoiceBalloon(String message, long delayToHide) {
        if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "showVoiceBalloon");
        if(!AppUtil.checkCanDrawOverlays(this)) return;

        PetControl petControl = (PetControl)SpeechSessionMngr.getInstance().getRecordingPet();
        if(petControl != null) {
            String petName = petControl.getUserPetInfo().getName();
            // Replaces both the localized pet-name placeholder and "[PET_NAME]" with the recording
            // pet's name.
            message = message.replace(getString(R.string.etc_voice_scenario_pet_name), petName).replace("[PET_NAME]", petName);
        }

        // With a balloon already up only its text changes and the hide timer is not restarted;
        // without a recording pet no new balloon is created.
        if(petControl == null || voiceBalloonLayout != null) {
            if(voiceBalloonLayout != null) {
                TextView speechText = voiceBalloonLayout.findViewById(R.id.tv_speech_text);
                speechText.setText(message);
            }
            return;
        }

        final boolean top = speechBalloonPosition == 0;

        // Top balloons are 157dp wide; bottom balloons span the display width minus 30dp.
        int maxWidth = top ? DisplayUtil.PixelFromDP(157) : DisplayUtil.getDisplayWidth(false) - DisplayUtil.PixelFromDP(30);
        int exceedHeight = DisplayUtil.PixelFromDP(top ? 85 : 70);     // height + margin

        // 말풍선을 감싸는 FrameLayout
        voiceBalloonLayout = new FrameLayout(this);

        FrameLayout balloonLayout = (FrameLayout)ControlUtil.safeInflate(this, (top) ? R.layout.view_speech_balloon : R.layout.view_speech_balloon_2, voiceBalloonLayout);
        balloonLayout.setAlpha(0.96f);
        TextView speechText = balloonLayout.findViewById(R.id.tv_speech_text);
        speechText.setText(message);
        speechText.setMaxWidth(maxWidth);

        FrameLayout.LayoutParams voiceLayerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        voiceLayerParams.gravity = (top) ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        voiceBalloonLayout.addView(balloonLayout, voiceLayerParams);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(maxWidth, exceedHeight,
                ControlUtil.getLayoutFlag(false),
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = top ? Gravity.RIGHT | Gravity.TOP : Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        params.x = top ? DisplayUtil.PixelFromDP(2) : 0;
        // Top balloons sit one fifth of the display height down; bottom ones 2dp above the bottom
        // edge.
        params.y = top ? DisplayUtil.getDisplayHeight(false) / 5 : DisplayUtil.PixelFromDP(2);

        try {
            wm.addView(voiceBalloonLayout, params);
        } catch(Throwable t) {
            // A failed addView leaves no balloon and no hide timer.
            voiceBalloonLayout = null;
        }

        if(voiceBalloonLayout != null) scheduleVoiceBalloonHide(delayToHide);
    }

    void scheduleVoiceBalloonHide(long delayToHide) {
        cancelVoiceHideTimer();
        voiceHideTimer = new DelayedCommand(delayToHide);
        voiceHideTimer.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command command) {
                // Cleared first so the hide does not find its own finished timer.
                voiceHideTimer = null;
                hideVoiceBalloon();
            }
        });
        voiceHideTimer.execute();
    }

    void cancelVoiceHideTimer() {
        if(voiceHideTimer == null) return;
        voiceHideTimer.cancel();
        voiceHideTimer = null;
    }
    
    void hideVoiceBalloon() {
        if(voiceBalloonLayout == null) return;
        if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "hideVoiceBalloon");
        // Slides out sideways for the top position and downwards for the bottom one.
        final boolean top = speechBalloonPosition == 0;
        ControlUtil.moveAndHideView(false, voiceBalloonLayout.getChildAt(0), top ? 0.5f : 0, (top) ? 0 : 0.5f,
                new ControlUtil.SimpleOnViewAnimationEnd(voiceBalloonLayout) {
                    @Override
                    public void onViewAnimationEnd() {
                        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
                        // The layout to remove is carried in the callback's data, since the field
                        // is already cleared.
                        try { wm.removeView((View)data); } catch (Throwable ignore) {}
                    }
                });
        // Cleared immediately so a new balloon can be created while the old one animates out.
        voiceBalloonLayout = null;
    }

    void showFirstSpeechMessage(ArrayList<String> data) {
        // Expects a non-empty list.
        showVoiceBalloon(data.get(0), defaultBalloonMs);
    }
    
    void retrySpeechError() {
        // With a positive retry delay, shows "..." for exactly that delay.
        if(SpeechSessionMngr.getInstance().getErrorRetryDelay() > 0)
            showVoiceBalloon("...", SpeechSessionMngr.getInstance().getErrorRetryDelay());
    }
}
