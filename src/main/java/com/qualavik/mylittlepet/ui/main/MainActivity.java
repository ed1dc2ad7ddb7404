/*
 * Acts as the app's entry screen. It holds startup until overlay permission, a device OpenUDID,
 * raw game data, a login account and resource downloads are in place, then routes what the
 * launching intent asks for: shared text, app links, menu names or push notifications. Startup is
 * a chain of callbacks: handleOnResume starts checkOverlayPermission, then checkOpenUdid,
 * checkRawData, handleRawDataResult and checkLoginState, which leads to recoverApp or
 * showRegisterPopup and then refreshMainMenu, processPendingIntent and initMainMenu. The parent's
 * lifecycle hooks are held back by coreInitialized until initMainMenu runs them once, and
 * mainMenuReady lets later resumes and new intents skip straight to the login check and routing.
 * Static helpers build intents that carry a menu name or notification extras back into this
 * activity.
 */
package com.qualavik.mylittlepet.ui.main;

import OpenUDID.OpenUDID_manager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.pattern.EventDispatcher;
import app.pattern.JSONCommand;
import app.util.AlertUtil;
import app.util.AppUtil;
import app.util.JSONUtil;
import app.util.Logger;
import app.util.PrefUtil;
import app.util.TextUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.data.ExclamationData;
import com.qualavik.mylittlepet.data.RawDataBase;
import com.qualavik.mylittlepet.gcm.PushNotiManager;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.ChanceManager;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.GameDataManager;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.RawData;
import com.qualavik.mylittlepet.global.UICommandIntf;
import com.qualavik.mylittlepet.offerwall.OfferwallActivity;
import com.qualavik.mylittlepet.pet.ObjResManager;
import com.qualavik.mylittlepet.ui.etc.HelpListActivity;
import com.qualavik.mylittlepet.ui.etc.SettingActivity;
import com.qualavik.mylittlepet.ui.friend.FriendListActivity;
import com.qualavik.mylittlepet.ui.friend.PetBookActivity;
import com.qualavik.mylittlepet.ui.friend.UserLogActivity;
import com.qualavik.mylittlepet.ui.home.PetService;
import com.qualavik.mylittlepet.ui.noti.NotiListActivity;
import com.qualavik.mylittlepet.ui.noti.ReceiveGiftActivity;
import com.qualavik.mylittlepet.ui.petcafe.ArticleDetailActivity;
import com.qualavik.mylittlepet.ui.petcafe.ArticleListActivity;
import com.qualavik.mylittlepet.ui.petcafe.WriteArticleActivity;
import com.qualavik.mylittlepet.ui.petpark.CookieHistoryActivity;
import com.qualavik.mylittlepet.ui.petpark.FortuneWheelActivity;
import com.qualavik.mylittlepet.ui.petpark.MyCookieActivity;
import com.qualavik.mylittlepet.ui.petpark.PetDetailActivity;
import com.qualavik.mylittlepet.ui.petpark.PetParkActivity;
import com.qualavik.mylittlepet.ui.popups.DownloadResPopupView;
import com.qualavik.mylittlepet.ui.puzzle.PuzzleGameActivity;
import com.qualavik.mylittlepet.ui.puzzle.TodayGamePetPopupView;

import java.util.ArrayList;

import org.json.JSONObject;

/*

    처리영역
    1. KAKAO Link 처리 : handleHelloPetLink

    2. GCM Noti명령 처리 : processPendingIntent에서 NotiType값 처리

 */

public class MainActivity extends NewMyRoomActivity {

    /**
     * Set once by refreshMainMenu after the resource check passes. Until then, resumes and UI
     * command 7 restart the full chain from checkOpenUdid; afterwards they only recheck login, and
     * onNewIntent routes at once instead of waiting.
     */
    boolean mainMenuReady;

    Intent pendingIntent;
    // 실제 동작 시작된 후에는 다른 Intent로 교체될 수 있음
    // 이때, handleOnCreate는 한번만 호출되므로 해당하는 처리는 handleOnCreate에서 하면 안됌 (상태를 갖는것 등)

    boolean overlayPermissionAsking;
    /**
     * While true, checkOverlayPermission returns false at once and startup does not advance;
     * overlayPermissionAsking has the same effect while the permission alert is on screen.
     */
    boolean blocked;

    /**
     * Non-null while the resource download popup is open; refreshMainMenu returns early in that
     * state so the menu is not marked ready underneath it.
     */
    DownloadResPopupView resDownloadPopup;
    /**
     * The pending overlay-permission retry, kept so cancelDelayedCommand can stop it before a new
     * check starts or when the screen is destroyed.
     */
    DelayedCommand delayedCommand;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Logger.canLog) Logger.writeLog(String.format("MainActivity Flags : %x", getIntent().getFlags()));

        // An exit request finishes before the layout is set, so nothing else runs for this launch.
        if (getIntent().getBooleanExtra("exitApp", false)) {
            finish();
            return;
        }

        // Only a fresh launch keeps its intent for routing; after a recreation the saved state is
        // non-null, so the launching link or menu command is not acted on a second time.
        if (savedInstanceState == null) pendingIntent = getIntent();

        if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "MainActivity onCreate : " + pendingIntent);

        setContentView(R.layout.activity_main);

        resetExitFlag();

        PetService.hideAllPets(true);
    }

    /**
     * Gates the inherited setup: handleOnCreate, initControls, handleOnResume, handleOnPause and
     * handleOnUserDataReady only pass through to the parent once initMainMenu has set this flag,
     * so the parent's room setup waits until resources and login are ready.
     */
    boolean coreInitialized;

    @Override
    protected void handleOnCreate(Bundle savedInstanceState) {
        // 자식에서는 외부 리소스를 쓰는 부분은 initMainMenu로 넘김
        if (coreInitialized) super.handleOnCreate(savedInstanceState);
    }

    @Override
    protected void initControls() {
        // Same gate as handleOnCreate; the first initMainMenu calls this directly, right after
        // handleOnCreate.
        if (coreInitialized) super.initControls();
    }

    @Override
    protected void onResume() {
        // Marked before super.onResume so the flag is already set while the parent's resume work
        // runs; onPause clears it in the same position.
        AppInfo.getInstance().setResumeImportantActivity(true);
        super.onResume();

        // Event 92 is only observed while resumed; onEventDispatched answers it by sending the
        // push token.
        EventDispatcher.getInstance().registerObserver(92, this);
        // A destroyed activity skips the badge reset.
        if (isActivityDestroyed) return;

        PushNotiManager.setBadgeCount(0);
    }

    @Override
    protected void handleOnResume() {
        if (coreInitialized)
            super.handleOnResume();
        else {
            // Before core setup, each resume restarts startup from the overlay check with a 3000
            // ms grace window on elapsedRealtime; for example, a resume at 10000 gives a deadline
            // of 13000.
            checkOverlayPermission(SystemClock.elapsedRealtime() + 3000L);
        }
    }

    @Override
    protected void onPause() {
        AppInfo.getInstance().setResumeImportantActivity(false);
        super.onPause();
        EventDispatcher.getInstance().unregisterObserver(92, this);
    }

    @Override
    protected void handleOnPause() {
        if (coreInitialized) super.handleOnPause();
    }

    /**
     * Cancels and forgets the overlay retry; it does nothing when no retry is pending.
     */
    void cancelDelayedCommand() {
        if (delayedCommand != null) {
            delayedCommand.cancel();
            delayedCommand = null;
        }
    }

    /**
     * Polls the overlay permission until the deadline. If granted, it returns true and moves
     * startup on: to checkOpenUdid before the menu is ready, otherwise to checkLoginState. If not
     * yet granted, it schedules another check through a DelayedCommand of 50 and returns false.
     * Once past the deadline, it shows one alert whose OK opens the system overlay settings under
     * request code 15. Each call first cancels any pending retry, so only one poll chain runs at a
     * time.
     */
    boolean checkOverlayPermission(final long deadline) {
        cancelDelayedCommand();

        // No new retry or alert starts while the alert is up or the screen is blocked; tapping the
        // alert's OK clears the asking flag.
        if (overlayPermissionAsking || blocked) return false;

        if (AppUtil.checkCanDrawOverlays(this)) {
            if (!mainMenuReady)
                checkOpenUdid();
            else
                checkLoginState();
            return true;
        } else {
            if (SystemClock.elapsedRealtime() > deadline) {
                overlayPermissionAsking = true;
                AlertUtil.showAlertOK(this, true, getString(R.string.etc_alert_permission_window), getString(R.string.common_button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        overlayPermissionAsking = false;
                        // The settings screen opens only if the permission is still missing when
                        // OK is tapped. Any error while starting it is swallowed, which leaves
                        // startup waiting for the next resume.
                        try {
                            if (!AppUtil.checkCanDrawOverlays(MainActivity.this)) {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 15);
                            }
                        } catch (Throwable ex) {
                        }
                    }
                });
            } else {
                // The callback captures the same deadline, so every retry in the chain compares
                // against the same point in time.
                DelayedCommand retryCommand = new DelayedCommand(50);
                delayedCommand = retryCommand;
                retryCommand.setOnCommandResult(new Command.OnCommandCompletedListener() {
                    @Override
                    public void onCommandCompleted(Command cmd) {
                        checkOverlayPermission(deadline);
                    }
                });
                retryCommand.execute();
            }
        }
        return false;
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "onNewIntent");
        // Replaces any intent not yet routed; before mainMenuReady it waits for refreshMainMenu to
        // pick it up.
        pendingIntent = newIntent;
        if (mainMenuReady) processPendingIntent();
    }

    void resetExitFlag() {
        // Clears a stored isExit preference so this launch starts without it.
        if (PrefUtil.getBoolValue(this, "isExit", false)) {
            PrefUtil.setBoolValue(this, "isExit", false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        switch(requestCode)
        {
            // Request 28: an empty result array means the request was cancelled and is ignored,
            // while an explicit denial closes the screen.
            case 28:
                // If request is cancelled, the result arrays are empty.
                if (grantResults == null || grantResults.length == 0) {
                }
                else if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // 권한을 부여받지 못하면 종료
                    finish();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            // Back from the overlay settings screen: if the permission is still missing the screen
            // closes; if granted, the resume that follows passes the overlay check and startup
            // continues.
            case 15:
                if (AppUtil.checkCanDrawOverlays(this) == false) {
                    finish();
                    return;
                }
                break;

            case 22:
                // Result from the registration screen opened by showRegisterPopup; anything other
                // than RESULT_OK closes this screen, otherwise the following resume reruns the
                // startup checks.
                if (resultCode != RESULT_OK) {
                    if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "Cancel Register");
                    finish();
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // HelloPet.link로 실행된 URL 열기
    boolean handleHelloPetLink(Uri uri) {
        if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "handleHelloPetLink : " + uri);
        Class launchTo = null;
        // The URI host is the command. A kakaolink host carries the real command in its cmd query
        // parameter, so host kakaolink with cmd=invite opens the friend list with the URI
        // attached.
        String command = uri.getHost();

        if ("kakaolink".equals(command)) {
            command = uri.getQueryParameter("cmd");
        }

        if ("invite".equals(command)) {
            launchTo = FriendListActivity.class;
        }

        if (launchTo != null) {
            Intent intent = new Intent(this, launchTo);
            intent.setData(uri);
            startActivity(intent);
            return true;
        }
        else if ("menu".equals(command)) {
            command = uri.getQueryParameter("cmd");
            return handleMenuCommand(command, null);
        }
        return false;
    }

    // 해당 메뉴명령 실행
    boolean handleMenuCommand(String menu, Intent intent) {

        // Without an account nothing opens and false is returned, so processPendingIntent falls
        // through to notification handling and main menu setup.
        if (!MyProfile.getInstance().hasAccount()) return false;

        if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "handleHelloPetLink : " + menu);

        // go stays null for unknown names and for branches that show a message or popup instead.
        // Only a started activity returns true, which tells processPendingIntent to skip main menu
        // setup.
        Intent go = null;
        if ("cookie".equals(menu)) {
            go = new Intent(this, MyCookieActivity.class);
        }
        else if ("playHello".equals(menu)) {
            go = new Intent(this, PlayHelloActivity.class);
            // Pet info is copied only when a source intent is given; a link passes none, so the
            // target opens without it.
            if (intent != null) go.putExtra("petInfo", (Parcelable) intent.getParcelableExtra("petInfo"));
        }
        else if ("hello".equals(menu)) {
            // A true result from showBannedMessage leaves go null, so no screen opens; the cafe
            // branch below works the same way.
            if (!MyProfile.getProfile().showBannedMessage(MainActivity.this)) {
                go = new Intent(this, SendHelloActivity.class);
                if (intent != null) go.putExtra("petInfo", (Parcelable) intent.getParcelableExtra("petInfo"));
            }
        }
        else if ("myroom".equals(menu)) {
            // Opening a room needs a friendUid extra; roomNo defaults to 0 when absent.
            if (intent != null && intent.getStringExtra("friendUid") != null) {
                go = new Intent(this, NewMyRoomActivity.class);
                go.putExtra("friendUid", intent.getStringExtra("friendUid"));
                go.putExtra("roomNo", intent.getIntExtra("roomNo", 0));
            }
        }
        else if ("noti".equals(menu)) {
            go = new Intent(this, NotiListActivity.class);
        }
        else if ("petpark".equals(menu)) {
            go = new Intent(this, PetParkActivity.class);
            if (intent != null) go.putExtra("complete", intent.getBooleanExtra("complete", false));
        }
        else if ("friend".equals(menu)) {
            go = new Intent(this, FriendListActivity.class);
        }
        else if ("setting".equals(menu)) {
            go = new Intent(this, SettingActivity.class);
        }
        else if ("history".equals(menu)) {
            go = new Intent(this, CookieHistoryActivity.class);
        }
        else if ("gift".equals(menu)) {
            go = new Intent(this, ReceiveGiftActivity.class);
            if (intent != null) go.putExtra("petInfo", (Parcelable) intent.getParcelableExtra("petInfo"));
        }
        else if ("petDetail".equals(menu)) {
            go = new Intent(this, PetDetailActivity.class);
            if (intent != null) go.putExtra("petId", intent.getStringExtra("petId"));
        }
        else if ("offerwall".equals(menu)) {
            go = new Intent(this, OfferwallActivity.class);
        }
        else if ("masterroad".equals(menu)) {
            // Only sets the needMasterRoadPopup flag and returns false, so routing falls through
            // and main menu setup still runs.
            needMasterRoadPopup = true;
            return false;
        }
        else if ("petcafe".equals(menu)) {
            if (!MyProfile.getProfile().showBannedMessage(MainActivity.this)) {
                go = new Intent(this, ArticleListActivity.class);
            }
        }
        else if ("petspin".equals(menu)) {
            go = new Intent(this, FortuneWheelActivity.class);
        }
        else if ("attendance".equals(menu)) {
            go = new Intent(this, AttendanceCheckActivity.class);
        }
        else if ("help".equals(menu)) {
            go = new Intent(this, HelpListActivity.class);
        }
        else if ("petbook".equals(menu)) {
            go = new Intent(this, PetBookActivity.class);
        }
        else if ("game".equals(menu)) {
            // Without isAllowHungry, the need-more-heart alert shows instead. When the today-pet
            // popup is shown, go stays null and false is returned, so main menu setup continues
            // behind the popup.
            if (MyProfile.getProfile().isAllowHungry()) {
                // a new day's first game begins with today's game pet (the popup's OK starts it)
                if (GameDataManager.getInstance().isDayChanged())
                    new TodayGamePetPopupView(this, popupController, GameDataManager.getInstance().getTodayPetId()).show();
                else
                    go = new Intent(this, PuzzleGameActivity.class);
            }
            else {
                AlertUtil.showAlertOK(this, getString(R.string.game_ui_need_more_heart));
            }
        }

        if (go != null) {
            startActivity(go);
            return true;
        }

        return false;
    }

    // Noti Intent로 강제로 열린 경우의 처리
    boolean handleNotiIntent(Intent intent) {
        // The notification's own kind comes from the type extra; the notiType extra only tells
        // processPendingIntent to call this method.
        String notiType = intent.getStringExtra("type");
        if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "handleNotiCommand : " + notiType);

        Intent go = null;

        // 직접적으로 목적지 지정되어 있는 것
        String target = intent.getStringExtra("target");
        // An explicit target takes priority over the type: 1 opens the notification list, 2 the
        // pet park, 3 a URL, 4 pet detail, and 5 a menu command from the menu extra. Targets 3 to
        // 5 return true even when nothing opens, and unknown target values fall through to type
        // handling.
        if (target != null) {
            if ("1".equals(target)) {
                go = new Intent(this, NotiListActivity.class);
                go.putExtra("isGift", "SG".equals(notiType));
                String filter = intent.getStringExtra("filter");
                // The filter defaults to P when absent, and SG marks the list as gifts.
                go.putExtra("filter", filter != null ? filter : "P");
            }
            else if ("2".equals(target))
                go = new Intent(this, PetParkActivity.class);
            else if ("3".equals(target)) {
                executeUrl(intent.getStringExtra("url"));
                return true;
            }
            else if ("4".equals(target)) {
                go = new Intent(this, PetDetailActivity.class).putExtra("petId", intent.getStringExtra("petId"));
                startActivity(go);
                return true;
            }
            else if ("5".equals(target)) {
                handleMenuCommand(intent.getStringExtra("menu"), intent);
                return true;
            }
        }

        // Two chains run in turn: the first sets go for cafe, user log and HA types, and the
        // second can overwrite it or return directly. SC returns false so routing continues to
        // main menu setup.
        if (go == null) {
            // 별도 목적지가 지정되지 않은 경우
            if ("SC".equals(notiType)) return false;
            else if ("CR".equals(notiType) || "CW".equals(notiType) || "CL".equals(notiType) || "CM".equals(notiType)) {
                // 애완동물 카페관련
                if (!MyProfile.getProfile().showBannedMessage(MainActivity.this)) {
                    String articleUid = intent.getStringExtra("param");
                    go = new Intent(this, ArticleDetailActivity.class);
                    go.putExtra("articleUid", articleUid);
                }
            }
            else if ("GC".equals(notiType)) {
                if (!MyProfile.getProfile().showBannedMessage(MainActivity.this)) {
                    go = new Intent(this, UserLogActivity.class);
                }
            }
            else if ("HA".equals(notiType)) {
                go = new Intent(this, PetDetailActivity.class);
                go.putExtra("petId", intent.getStringExtra("petId"));
            }

            if ("FQ".equals(notiType) || "BQ".equals(notiType)) {
                go = new Intent(this, FriendListActivity.class);
                go.putExtra("type", notiType);
                // Each extra is copied with getStringExtra, so non-string extras arrive as null;
                // intents built by getIntentFromNoti already hold only strings.
                for (String key : intent.getExtras().keySet()) {
                    go.putExtra(key, intent.getStringExtra(key));
                }
            }
            else if ("FN".equals(notiType) || "GR".equals(notiType) || "FJ".equals(notiType)  || "FW".equals(notiType) || "FA".equals(notiType)
                    || "BW".equals(notiType) || "BA".equals(notiType) || "FD".equals(notiType) || "PC".equals(notiType)) {
                // roomNo may arrive as text, as getIntentFromNoti stores it, or as an int. Text is
                // trimmed and parsed, so " 3" gives 3. True is returned whether or not
                // openMyRoomMenu opened a room.
                String roomNoText = intent.getStringExtra("roomNo");
                openMyRoomMenu(intent.getStringExtra("friendUid"), roomNoText != null ? TextUtil.parseInt(roomNoText.trim()) : intent.getIntExtra("roomNo", 0));
                return true;
            }
            else if ("FG".equals(notiType)) {
                return handleMenuCommand("myroom", null);
            }
            else if ("FC".equals(notiType) || "SG".equals(notiType) || "NT".equals(notiType) || "AP".equals(notiType) || "HQ".equals(notiType) || "HR".equals(notiType)
                    || "FL".equals(notiType)) {
                go = new Intent(this, NotiListActivity.class);
                go.putExtra("isGift", "SG".equals(notiType));
                String filter = intent.getStringExtra("filter");
                go.putExtra("filter", filter != null ? filter : "P");
            } else if ("FM".equals(notiType) || "PM".equals(notiType)) {
                go = new Intent(this, PetBookActivity.class);
                if ("FM".equals(notiType)) go.putExtra("friendUid", intent.getStringExtra("friendUid"));
            }
            else if ("ZZ".equals(notiType)) {
                // A ZZ alert counts as handled only when its data is present and yesAction returns
                // true; otherwise nothing opens and false is returned.
                ExclamationData alertData = intent.getParcelableExtra("data");
                if (alertData != null && alertData.yesAction()) {
                    return true;
                }
            }
        }

        if (go != null) {
            startActivity(go);
            return true;
        }
        else
            return false;
    }

    /**
     * Consumes the pending intent once and routes it in order: share, exit, link, menu name, then
     * notification. It returns false when a link, menu or notification handler started something
     * or the exit request finished the activity. It returns true when main menu setup should go
     * on, which includes after a share has opened the article writer.
     */
    boolean processPendingIntent() {
        if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "checkIntent : " + pendingIntent);

        // Nothing pending means nothing to route.
        if (pendingIntent==null) return true;

        Intent intent = pendingIntent;
        // Cleared before routing so a repeated refresh does not reopen the same screen. When
        // routing returns false and initMainMenu is skipped, the next resume's refresh finds the
        // field null and completes setup.
        pendingIntent = null;

        String action = intent.getAction();
        if (Intent.ACTION_SEND.equals(action)) {
            sendTextArticle(intent);
            return true;
        }

        if (intent.getBooleanExtra("exitApp", false)) {
            if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "Exit App");
            finish();
            return false;
        }

        Uri uri = intent.getData();
        if (uri != null && handleHelloPetLink(uri)) return false;

        String menu = intent.getStringExtra("menu");
        if (menu != null && handleMenuCommand(menu, intent)) return false;

        String notiType = intent != null ? intent.getStringExtra("notiType") : null;
        if (notiType != null && handleNotiIntent(intent)) return false;

        if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "No Menu Command");
        return true;
    }

    void sendTextArticle(Intent intent) {
        // Needs an account; the shared text is passed on only when non-empty, otherwise the writer
        // opens blank.
        if (!MyProfile.getInstance().hasAccount()) return;

        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        Intent go = new Intent(this, WriteArticleActivity.class);
        if (text != null && text.length()>0) go.putExtra("text", text);
        startActivity(go);
        return;
    }

    void refreshMainMenu() {
        if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "refreshMainMenu : " + mainMenuReady);

        // Before the menu is ready, an open download popup or a download just started stops here,
        // and the popup's result later calls back in. Once ready, each call ensures the pet
        // service, routes the pending intent and may show the cookie chance popup before
        // initMainMenu.
        if (!mainMenuReady) {
            if (resDownloadPopup != null) return;
            if (!resDownloadChecked && checkNeedDownloadResource()) return;
            mainMenuReady = true;
        }

        ensurePetService();
        if (!processPendingIntent()) return;

        // The cookie chance popup is only shown while the screen is resumed, and showing it
        // returns before initMainMenu.
        if (!isActivityPaused) {
            if (ChanceManager.getInstance().needShowCookieChancePopup()) {
                showCookieChancePopup();
                return;
            }
        }

        initMainMenu();
    }

    @Override
    protected boolean checkNeedDownloadResource() {
        // resDownloadChecked limits the check to one run; the retry button clears it to check
        // again.
        if (resDownloadChecked) return false;
        resDownloadChecked = true;  // 반복 방지

        ArrayList<RawDataBase> needToDownload = ObjResManager.getInstance().getUpdateNeededFiles();
        // With nothing to update it returns false, and refreshMainMenu marks the menu ready at
        // once.
        if (needToDownload.size() == 0) return  false;

        // 리소스 다운로드 팝업 표시
        resDownloadPopup = new DownloadResPopupView(this, popupController, needToDownload);
        resDownloadPopup.setUiCommandListener(new UICommandIntf() {
            @Override
            public void onUICommand(int commandType, Object value, int intValue, int intValue2) {
                // Command 7 finishes the screen only while the popup is still recorded, so a 7
                // arriving after a result does nothing.
                if (commandType == 7) {
                    if (resDownloadPopup != null) {
                        resDownloadPopup = null;
                        finish();
                    }
                }
                else if (commandType == 38) {
                    // Command 38 carries the download result in intValue. A value of 0 reruns
                    // refreshMainMenu, which now marks the menu ready, and enters edit mode if it
                    // was waiting; any other value asks whether to retry or give up.
                    resDownloadPopup = null;
                    int result = intValue;
                    if (result == 0) {
                        refreshMainMenu();
                        if (needEditMode) {
                            needEditMode = false;
                            setUIMode(UIMode.Edit, false);
                        }
                    }
                    else {
                        AlertUtil.showAlertConfirm(MainActivity.this, getString(R.string.etc_alert_download_res_failed), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 재시도
                                resDownloadChecked = false;
                                // Retry reruns the check, and if nothing is left to download the
                                // menu refreshes directly.
                                if (!checkNeedDownloadResource()) refreshMainMenu();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Giving up while edit mode is pending only drops the edit
                                // request; otherwise the screen closes.
                                if (needEditMode) {
                                    needEditMode = false;
                                }
                                else finish();  // 종료
                            }
                        });
                    }
                }
            }
        });
        resDownloadPopup.show();
        // True tells refreshMainMenu to wait for the popup.
        return true;
    }

    void initMainMenu() {
        // The first call sets coreInitialized before running the parent's deferred hooks, because
        // those overrides only pass through once it is set. They run in order: handleOnCreate with
        // no saved state, initControls, then handleOnResume. Later calls only run the checks
        // below.
        if (!coreInitialized) {
            coreInitialized = true;
            // 메인메뉴가 처음 시작될때 리소스가 설정된 후에 core쪽 초기화
            handleOnCreate(null);
            initControls();
            handleOnResume();
        }

        // These checks run on every main menu init, including after returning from a routed
        // screen.
        GameDataManager.getInstance().checkDayChange();
        MyProfile.getUserActionData().checkLastPetCafeArticle();
        AppInfo.getInstance().checkReportDAU();
    }

    void ensurePetService() {
        // Starts PetService only when it is not already running, so repeated refreshes do not
        // start it again.
        if (PetService.isServiceRunning()) return;
        PetService.startService(this, null);
    }

    boolean openMyRoomMenu(String friendUid, int roomNo) {
        // Needs an account and a non-empty friendUid, otherwise it returns false without opening
        // anything; a roomNo of 0 is left out of the intent.
        if (!MyProfile.getInstance().hasAccount()) return false;

        Intent intent = new Intent(this, NewMyRoomActivity.class);
        if (roomNo != 0) intent.putExtra("roomNo", roomNo);

        if (!TextUtil.isEmpty(friendUid)) {
            intent.putExtra("friendUid", friendUid);
            startActivity(intent);
            return true;
        }
        return false;
    }

    void recoverApp() {
        if (Logger.canLog) Logger.writeLog(Logger.TAG_RECOVER, "Recover App");
        // Requests all user data again; this is used both when login data is missing and from the
        // retry button in handleOnUserDataReady.
        requestAllUserData(true, MyProfile.FLAG_USER_DATA_ALL);
    }

    @Override
    protected void handleOnUserDataReady(boolean success) {
        if (coreInitialized)
            super.handleOnUserDataReady(success);
        else {
            if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "handleOnUserDataReady : " + success);
            // 사용자 정보를 받지 못하면 재시도 유도멘트
            if (success || MyProfile.getInstance().isLoginDataReady()) {
                refreshMainMenu();
            }
            else AlertUtil.showAlertConfirm(this, getString(R.string.common_alert_error_userinfo),
                    new DialogInterface.OnClickListener() {
                        // 재시도 선택시
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            recoverApp();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        // 종료 선택시
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }
            );
        }
    }

    void checkOpenUdid() {
        // Polls for the OpenUDID with a DelayedCommand of 10 under a progress indicator until it
        // is non-null, then moves on to the raw data check.
        String udid = OpenUDID_manager.getOpenUDID();
        if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "checkUdid : " + udid);

        if (udid == null) {
            AlertUtil.showProgress(this);
            // This local command shadows the field, so cancelDelayedCommand cannot stop it; that
            // is why its callback checks isActivityDestroyed itself.
            DelayedCommand delayedCommand = new DelayedCommand(10);
            delayedCommand.setOnCommandResult(new Command.OnCommandCompletedListener() {
                @Override
                public void onCommandCompleted(Command cmd) {
                    if (isActivityDestroyed) return;
                    AlertUtil.hideProgress(MainActivity.this);
                    checkOpenUdid();
                }
            });
            delayedCommand.execute();
        }
        else
            checkRawData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters observer 22 and cancels any overlay retry so no retry callback reaches a
        // destroyed screen.
        EventDispatcher.getInstance().unregisterObserver(22, this);
        cancelDelayedCommand();
    }

    void checkRawData() {
            if (Logger.canLog) Logger.writeLog("checkRawData");

            // Raw data is fetched when the launch intent has needUpdate "1" or the stored version
            // is 0 or less; otherwise login is checked straight away.
            int versionLatest = RawData.getInstance().getDataVersion();
            boolean needUpdate = "1".equals(getIntent().getStringExtra("needUpdate"));

            if (!needUpdate && versionLatest > 0) {
                checkLoginState();
                return;
            }

            AlertUtil.showProgress(this);

            // The command carries a prepared reply with errorCode 0, an empty body and version
            // 1.(stored+1), for example 1.1 when the stored version is 0.
            JSONObject testRawDataJson = JSONUtil.parseJSONString("{\"errorCode\" : 0,\"errorMsg\" : \"OK\", \"version\" : \"1." + (versionLatest+1) + "\", \"body\" : {}}");
            JSONCommand cmd	= new JSONCommand(this, Constants.getAPIUrl("VirtualRawData"));
            cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
                @Override
                public void onCommandCompleted(Command command) {
                    // The result is ignored after destroy; otherwise the progress indicator is
                    // hidden before the result is handled.
                    if (isActivityDestroyed) return;
                    AlertUtil.hideProgress(MainActivity.this);
                    handleRawDataResult((JSONCommand)command);
                }
            });
            cmd.setTestResultData(testRawDataJson);
            cmd.execute();
        }

    void checkLoginState() {
        if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "checkLoginState");
        // 기기에 등록된 로그인 계정이 있는지 여부 확인

        if (MyProfile.getInstance().hasAccount()) {
            // 이미 정보가 있는 경우엔 상태정보만 받아오고 진행
            if ( !MyProfile.getInstance().isLoginDataReady())
            {
                recoverApp();
            } else {
                refreshMainMenu();
            }
        }
        else
            showRegisterPopup();
    }

    void showRegisterPopup() {
        // Returns when StartPetActivity.hasInstance() is true, so repeated resumes do not stack
        // registration screens.
        if (StartPetActivity.hasInstance()) return;

        if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "showRegisterPopup");
        Intent intent = new Intent(this, StartPetActivity.class);
        startActivityForResult(intent, 22);
    }

    void handleRawDataResult(JSONCommand cmd) {
        // 업데이트 필요 오류메시지면 처리하고 끝냄
        if (checkNeedUpdate(cmd)) return;

        // checkNeedUpdate handles update-required replies on its own. errorCode 0 continues to the
        // login check, and any other code shows the server message with retry, which reruns
        // checkRawData, and exit.
        if (cmd.getErrorCode() == 0) {
            checkLoginState();
            return;
        }

        AlertUtil.showAlertConfirm(this, true, cmd.getErrorMsg(), R.string.common_button_retry, R.string.common_button_exit,
                new DialogInterface.OnClickListener() {
                    // 재시도 선택시
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkRawData();
                    }
                },
                new DialogInterface.OnClickListener() {
                    // 종료 선택시
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }
        );
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open popup view; the normal back handling runs only when none is
        // open.
        if (tryDismissPopupView()) return;

        super.onBackPressed();
    }

    @Override
    public void onEventDispatched(int eventType, Object value) {
        switch(eventType) {
            case 92:
                PushNotiManager.sendGCMToken();
                break;
            default:
                super.onEventDispatched(eventType, value);
        }
    }

    public static void startMainMenu(Context context, String menu) {
        // A null context falls back to the context from AppInfo; processPendingIntent reads the
        // menu extra.
        if (context == null) context = AppInfo.getInstance().getContext();
        Intent go = new Intent(context, MainActivity.class);

        if (menu != null) go.putExtra("menu", menu);
        AppInfo.getInstance().startMainActivity(go);
    }

    public static void startPetDetail(Context context, String petId) {
        if (context == null) context = AppInfo.getInstance().getContext();
        Intent go = new Intent(context, MainActivity.class);
        go.putExtra("menu", "petDetail");
        go.putExtra("petId", petId);
        AppInfo.getInstance().startMainActivity(go);
    }

    public static Intent getIntentFromNoti(Context context, Intent intent) {
        // Copies every push extra as a string via toString and adds notiType GCM, which makes
        // processPendingIntent call handleNotiIntent. CLEAR_TOP with SINGLE_TOP lets a running
        // instance receive the intent through onNewIntent.
        Intent go = new Intent(context, MainActivity.class);
        go.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if (intent != null) {
            Bundle bundle = intent.getExtras();
            for (String key : bundle.keySet()) {
                String value = bundle.get(key).toString();
                if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "Push Noti Data - " + key + " : " + value);
                go.putExtra(key, value);
            }
            go.putExtra("notiType", "GCM");
        }
        return go;
    }

    public static Intent getMainMenuIntent(Context context, String menu) {
        // Uses the same flags as getIntentFromNoti, with an optional menu name for
        // handleMenuCommand.
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (menu != null) intent.putExtra("menu", menu);
        return intent;
    }

    @Override
    public void onUICommand(int commandType, Object value, int num1, int num2) {
        switch(commandType) {
            // Command 7 restarts startup: before the menu is ready it starts from the OpenUDID
            // check, afterwards from the login check, and then the parent handles the command too.
            case 7:
                if (!mainMenuReady) {
                    checkOpenUdid();
                }
                else {
                    checkLoginState();
                    super.onUICommand(commandType, value, num1, num2);
                }
                break;
            default:
                super.onUICommand(commandType, value, num1, num2);
        }
    }

    @Override
    protected String getScreenName() {
        return "MainActivity";
    }
}
