/*
 * Runs the settings screen: a list of preference rows backed by ConfigItemAdapter, plus custom
 * rows for the profile, linked social accounts and pet-cafe notices. When a toggle changes,
 * handleConfigItemChanged reacts by notifying PetService, a manager or the server. Button rows are
 * dispatched by key in onItemClick. Each server call is a JSONCommand marked with one of the tag
 * constants; all of them end in onCommandCompleted, which hides the progress dialog opened before
 * the request and routes the reply by tag. Permission and activity results go to the
 * PhotoLibraryLoader first, then to request codes 26 and 27, which finish the voice and
 * absence-notice permission requests.
 */
package com.qualavik.mylittlepet.ui.etc;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.pattern.Command;
import app.pattern.EventDispatcher;
import app.pattern.JSONCommand;
import app.pattern.ThreadCommand;
import app.util.AlertUtil;
import app.util.AppUtil;
import app.util.DisplayUtil;
import app.util.ImageUtil;
import app.util.JSONUtil;
import app.util.PrefUtil;
import app.util.TextUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ConfigItemAdapter;
import com.qualavik.mylittlepet.common.ConfigListItem;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.gcm.PushNotiManager;
import com.qualavik.mylittlepet.global.AppConfig;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.ExclamationMngr;
import com.qualavik.mylittlepet.global.GlobalStateManager;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.RawData;
import com.qualavik.mylittlepet.global.SoundManager;
import com.qualavik.mylittlepet.global.WordManager;
import com.qualavik.mylittlepet.sns.SNSAccountActivity;
import com.qualavik.mylittlepet.sns.SNSFriend;
import com.qualavik.mylittlepet.ui.common.DialogPopupView;
import com.qualavik.mylittlepet.ui.common.EditDialogPopupView;
import com.qualavik.mylittlepet.ui.home.PetService;
import com.qualavik.mylittlepet.ui.main.MainActivity;
import com.qualavik.mylittlepet.ui.photo.LoadPhotoCommand;
import com.qualavik.mylittlepet.ui.photo.PhotoLibraryLoader;
import com.qualavik.mylittlepet.ui.photo.PhotoStateData;
import com.qualavik.mylittlepet.ui.popups.PetControlPopupView;
import com.zenvitec.buzzscreen.extension.BuzzScreenHost;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SettingActivity extends SNSAccountActivity implements View.OnClickListener, AdapterView.OnItemClickListener, Command.OnCommandCompletedListener, PhotoLibraryLoader.OnPhotoLoaded {
    /**
     * Tags that mark each JSONCommand so onCommandCompleted can route its reply. As final ints
     * with constant initializers they are compile-time constants, which is what lets them serve as
     * case labels in that switch. Each value must stay distinct.
     */
    final int tagSyncAuth = 1;
    final int tagDeregister = 2;
    final int tagDisconnect = 3;
    final int tagPromotion = 4;
    final int tagSetProfile = 5;
    final int tagSetNotification = 6;

    PhotoLibraryLoader photoLoader;
    /**
     * True until the first onResume, which follows onCreate directly and so skips redrawing the
     * adapter that was just built. Later resumes, such as after returning from the bug report
     * screen or a browser, redraw every row.
     */
    boolean skipNextResume = true;
    /**
     * Set only from the overwrite confirmation in onSyncResult, just before reconnecting, so the
     * next syncSNSAccount sends overWrite=Y. signoutSNSAccount clears it, so each sync attempt
     * ends back in the default mode.
     */
    boolean overwriteProfile;
    /**
     * True while the use-existing-or-overwrite dialog from onSyncResult is on screen; each of its
     * two buttons resets it.
     */
    boolean overwriteConfirmPending;

    ConfigItemAdapter configAdapter;
    ListView listView;

    /**
     * Filled when AppListCommand completes, as parallel arrays of launchable apps:
     * blockedAppPackages[i] and blockedAppNames[i] describe the same app. Both stay null until
     * then, and getBlockAppsList turns that into an empty list.
     */
    String[] blockedAppPackages;
    String[] blockedAppNames;
    /**
     * Single-entry array holding the app version. getListItemStrings returns it for the version
     * row, and onCreate also writes it into that row's value.
     */
    String[] versionStrings;
    /********************************************************
     * 설정 화면용 아이템 설정
     *******************************************************/
    ConfigListItem[] configItems = new ConfigListItem[] {
            new ConfigListItem(ConfigListItem.ConfigItemType.Custom, "account", R.string.setting_section_my_profile, 0, null),
            new ConfigListItem(ConfigListItem.ConfigItemType.Custom, "userAuth", R.string.setting_section_user_auth, 0, null),

            new ConfigListItem(R.string.setting_section_home),

            new ConfigListItem(ConfigListItem.ConfigItemType.CheckBox, "setting.home.show_noti_control", R.string.setting_item_quick_menu, R.string.setting_item_quick_menu_desc, "1", null, null, true),

            new ConfigListItem(ConfigListItem.ConfigItemType.CheckBox, "setting.home.enable_touch_pet", R.string.setting_item_touch_pet, R.string.setting_item_touch_pet_desc, "1", null, null, true),
            new ConfigListItem(ConfigListItem.ConfigItemType.CheckBox, "setting.home.visible_pet", R.string.setting_item_show_pet, R.string.setting_item_show_pet_desc, "1", null, null, true),
            new ConfigListItem(ConfigListItem.ConfigItemType.Button, "petControl", R.string.setting_item_pet_control, R.string.setting_item_pet_control_desc, "", null, null, false),
            new ConfigListItem(ConfigListItem.ConfigItemType.CheckBox, "setting.home.flee", R.string.setting_item_flee_on_app, R.string.setting_item_flee_on_app_desc, "1", null, null, true, true),
            new ConfigListItem(ConfigListItem.ConfigItemType.Button, "setting.app.accessibility", R.string.setting_item_usage_access, R.string.setting_item_usage_access_desc, "", null, null, false),
            new ConfigListItem(ConfigListItem.ConfigItemType.MultiList, "setting.home.block_apps", R.string.setting_item_hide_app, R.string.setting_item_hide_app_desc, "", "xxx", "xxx", true, true),

            new ConfigListItem(ConfigListItem.ConfigItemType.List, "setting.home.battery.rate", R.string.setting_item_save_mode, R.string.setting_item_save_mode_desc, "0", "battery_usage", "battery_usage_value", true),

            new ConfigListItem(ConfigListItem.ConfigItemType.CheckBox, "setting.home.use.fence", R.string.setting_item_use_fence, R.string.setting_item_use_fence_desc, "1", null, null, true),

            new ConfigListItem(ConfigListItem.ConfigItemType.MultiList, "setting.balloon.interest", R.string.setting_item_balloon_interest, R.string.setting_item_balloon_interest_desc, "f,w,n,s,p", "balloon_interest", "balloon_interest_value", true),
            new ConfigListItem(ConfigListItem.ConfigItemType.CheckBox, "setting.home.touch_voice", R.string.setting_item_touch_voice, R.string.setting_item_touch_voice_desc, "0", null, null, true),
            new ConfigListItem(ConfigListItem.ConfigItemType.CheckBox, "setting.home.show_exclamation", R.string.setting_item_show_exclamation, R.string.setting_item_show_exclamation_desc, "1", null, null, true),

            new ConfigListItem(ConfigListItem.ConfigItemType.Button, "setting.home.buzzvill", R.string.setting_item_buzzvill, R.string.setting_item_buzzvill_desc, null, null, null, false),

            new ConfigListItem(R.string.setting_section_notice),

            new ConfigListItem(ConfigListItem.ConfigItemType.CheckBox, "setting.noti.use_status_noti", R.string.setting_item_use_push_noti, R.string.setting_item_use_push_noti_desc, "1", null, null, true),
            new ConfigListItem(ConfigListItem.ConfigItemType.Custom, "petcafe", R.string.setting_item_use_petcafe_noti, 0, null),
            new ConfigListItem(ConfigListItem.ConfigItemType.CheckBox, "setting.noti.absent_noti", R.string.setting_item_use_away_noti, R.string.setting_item_use_away_noti_desc, "0", null, null, true),
            new ConfigListItem(ConfigListItem.ConfigItemType.CheckBox, "setting.noti.comment.noti", R.string.setting_item_use_comment_noti, R.string.setting_item_use_comment_noti_desc, "1", null, null, true),
            new ConfigListItem(ConfigListItem.ConfigItemType.CheckBox, "setting.noti.use_friend_noti", R.string.setting_item_use_friend_noti, R.string.setting_item_use_friend_noti_desc, "", null, null, false),

            new ConfigListItem(R.string.setting_section_sound),

            new ConfigListItem(ConfigListItem.ConfigItemType.CheckBox, "setting.noti.pet_sound", R.string.setting_item_use_sound, R.string.setting_item_use_sound_desc, "1", null, null, true),

            new ConfigListItem(R.string.setting_section_sensor),

            new ConfigListItem(ConfigListItem.ConfigItemType.CheckBox, "setting.sensor.use_sensor", R.string.setting_item_use_sensor, R.string.setting_item_use_sensor_desc, "0", null, null, true),

            new ConfigListItem(R.string.setting_section_etc),
            new ConfigListItem(ConfigListItem.ConfigItemType.Button, "setting.deregister", R.string.setting_item_deregister, R.string.setting_item_deregister_desc, "", null, null, false),
            new ConfigListItem(ConfigListItem.ConfigItemType.Button, "setting.app.report.bug", R.string.setting_item_report_bug, R.string.setting_item_report_bug_desc, "", null, null, false),
            new ConfigListItem(ConfigListItem.ConfigItemType.Button, "setting.app.coupon", R.string.setting_item_promotion, R.string.setting_item_promotion_desc, "", null, null, false),
            new ConfigListItem(ConfigListItem.ConfigItemType.Button, "setting.app.agreement", R.string.setting_item_agreement, 0, "", null, null, false),
            new ConfigListItem(ConfigListItem.ConfigItemType.Button, "setting.app.privacy", R.string.setting_item_privacy, 0, "", null, null, false),
            new ConfigListItem(ConfigListItem.ConfigItemType.List, "setting.app.version", R.string.setting_item_version, 0, "", null, null, false),
    };

    /**
     * Rows actually handed to the adapter. On Lollipop and later it is the same array object as
     * configItems, so value changes reach both. Below Lollipop onCreate replaces it with a
     * filtered copy that lacks the usage-access row. The order of configItems is the on-screen
     * order: single-argument items are section headers, and Custom items are drawn by the getView
     * override. The version item must stay last, because onCreate writes the version into the last
     * element.
     */
    ConfigListItem[] visibleConfigItems = configItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 사진 선택 도중 액티비티가 다시 생성된 경우 로더 상태를 복원함
        if( PhotoLibraryLoader.isCapturing(savedInstanceState) ) {
            // Runs only when the saved state shows a photo pick in progress. Recreating the loader
            // and handing it that state gives onActivityResult and onRequestPermissionsResult a
            // loader to pass the pending result to.
            photoLoader = new PhotoLibraryLoader();
            photoLoader.handleOnCreate(savedInstanceState, this);
        }

        // The usage-access row is dropped below Lollipop; createMaskView also returns no overlay
        // on those versions.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            List<ConfigListItem> tmpItems = new ArrayList<>();
            for (ConfigListItem item : configItems) {
                if (!"setting.app.accessibility".equals(item.key))
                    tmpItems.add(item);
            }
            // Passing an empty array lets toArray allocate one of the exact size.
            visibleConfigItems = tmpItems.toArray(new ConfigListItem[0]);
        }

        setContentView(R.layout.activity_setting);

        // Display the installed app version in the last item.
        versionStrings = new String[] {AppUtil.getAppVersion(this)};
        // Must run after the filtering above, so the last index is the version row in whichever
        // array is shown. For example, with N visible rows it writes versionStrings[0] into
        // element N-1.
        visibleConfigItems[visibleConfigItems.length - 1].value = versionStrings[0];

        ConfigListItem friendNotiConfig = findConfigItem("setting.noti.use_friend_noti");
        // The friend-notification row's value comes from the profile rather than preferences: "0"
        // when isFriendNoti() is true and "1" otherwise. refreshFriendNotiItem applies the same
        // mapping after each server reply.
        friendNotiConfig.value = MyProfile.getProfile().isFriendNoti() ? "0" : "1";

        // Must come before the app-list command starts, because that command's completion listener
        // calls notifyDataSetChanged on configAdapter.
        setupListView();

        // 차단앱 목록을 읽어오기 위해 명령 하나 실행
        AppListCommand commandListApp = new AppListCommand();
        // The listener stores both arrays and redraws, so the block-apps row and its multi-select
        // dialog can show the scanned apps.
        commandListApp.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command command) {
                AppListCommand cmdApp = (AppListCommand)command;
                blockedAppPackages = cmdApp.getPackageNames();
                blockedAppNames = cmdApp.getAppNames();

                // 앱 아이템이 갱신되었음을 알리려면 어댑터의  notifyDataSetChanged 명령을 호출
                configAdapter.notifyDataSetChanged();
            }
        });
        // Starts the launcher-app scan. Until its listener fires, getBlockAppsList returns an
        // empty array.
        commandListApp.execute();
    }

    @Override
    public void handleSNSConnected(SNSRequestResult result) {
        // Each SNS connection result is forwarded to the server sync. This includes the reconnect
        // made from the overwrite dialog, which then carries overWrite=Y.
        syncSNSAccount(result);
    }

    /**
     * Works in two phases. With set=true (the user just ticked the absence notice), it checks the
     * contacts and phone-state permissions; if any is missing it first stores "0", so the setting
     * stays off unless permission is granted, then requests them with code 27. With set=false
     * (called from onRequestPermissionsResult for code 27), it stores "1" when both are now
     * granted, or sets the row back to "0" and redraws. Below Marshmallow there are no runtime
     * permissions and nothing happens.
     */
    void requestAbsentNotiPermission(boolean set) {
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M )
            return;

        final ArrayList<String> denied = new ArrayList<>();

        // Only permissions not yet granted are collected, so the request asks just for what is
        // missing.
        if( checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            denied.add(Manifest.permission.READ_CONTACTS);

        if( checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            denied.add(Manifest.permission.READ_PHONE_STATE);

        // True only when both permissions are already granted.
        boolean enabled = (denied.size() == 0);

        if( set ) {
            // 설정을 켜려고 함
            if (enabled) {
                // 어차피 권한이 허가상태이므로 아무 일도 할 필요 없음
                return;
            }

            // 권한이 없으므로 기본적으로 OFF 상태로 저장한다.
            PrefUtil.setConfigString(SettingActivity.this, "setting.noti.absent_noti", "0");

            // If the system says a rationale should be shown for any denied permission, an
            // explanation dialog comes first and the request is made from its OK button; otherwise
            // the request is made at once.
            boolean needAlert = false;
            for (String permission : denied) {
                if (shouldShowRequestPermissionRationale(permission)) {
                    needAlert = true;
                }
            }

            if (needAlert) {
                AlertUtil.showAlertOK(this, getString(R.string.etc_permission_absent), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Repeats the API check inside the callback, so requestPermissions is
                        // reached only on Marshmallow and later.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                            return;

                        String[] permissions = denied.toArray(new String[0]);

                        // Request code 27 routes the answer back to this method with set=false.
                        requestPermissions(permissions, 27);
                    }
                });
            } else {
                String[] permissions = denied.toArray(new String[0]);
                requestPermissions(permissions, 27);
            }
        }
        else {
            if( enabled )
                // 권한이 허가되었으므로 ON으로 저장
                PrefUtil.setConfigString(SettingActivity.this, "setting.noti.absent_noti", "1");
            else {
                // 아이템 상태를 OFF로 바꿈
                ConfigListItem item = findConfigItem("setting.noti.absent_noti");
                // The row still holds the "1" it got when ticked. Resetting the in-memory value
                // and redrawing unticks it after the permission was refused.
                item.value = "0";
                configAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Linear search by key over the rows being shown. It returns null when the key is absent,
     * which includes the usage-access key below Lollipop. Callers dereference the result, so they
     * must only pass keys present in visibleConfigItems.
     */
    ConfigListItem findConfigItem(String key) {
        for(int i=0;i<visibleConfigItems.length;i++) {
            if( key.equals(visibleConfigItems[i].key) )
                return visibleConfigItems[i];
        }
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 최초 진입 시에는 갱신을 생략한다
        if( skipNextResume ) {
            skipNextResume = false;
        }
        else
            configAdapter.notifyDataSetChanged();
    }


    /**
     * Receives the chosen file paths from PhotoLibraryLoader. Only the first path is used, and a
     * null or empty array does nothing.
     */
    @Override
    public void onPhotoLoaded(String[] paths) {

        if( paths == null || paths.length == 0 )
            return;

        // Wraps the single path for LoadPhotoCommand. The progress dialog shown next stays up
        // until the command's listener runs.
        final PhotoStateData[] photos = new PhotoStateData[] { new PhotoStateData(paths[0]) };

        AlertUtil.showProgress(this);

        // Resize photo and create thumbnail

        LoadPhotoCommand cmdPhoto = new LoadPhotoCommand(photos, 1024, 160, 160, false);
        // The progress dialog is hidden first in every case. A missing list, an empty list or a
        // null bitmap is reported with the low-memory alert. Otherwise the profile is sent with
        // the current nickname plus the new image and its thumbnail.
        cmdPhoto.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command command) {
                AlertUtil.hideProgress(SettingActivity.this);
                LoadPhotoCommand commandPhoto = (LoadPhotoCommand)command;

                PhotoStateData[] photos = commandPhoto.getPhotoList();
                PhotoStateData data = (photos != null && photos.length > 0 && photos[0].getBitmap() != null) ? photos[0] : null;

                if( data == null ) {
                    AlertUtil.showAlertOK(SettingActivity.this, getString(R.string.photo_alert_low_memory));
                    return;
                }

                updateProfile(MyProfile.getProfile().getNickname(true), data.getBitmap(), data.getThumbnail());
            }
        });
        cmdPhoto.execute();
    }

    @Override
    protected void handleOnUserDataReady(boolean isNetworkdata) {
        super.handleOnUserDataReady(isNetworkdata);
        // Guarded in case user data arrives before setupListView has built the adapter.
        if( configAdapter != null )
            configAdapter.notifyDataSetChanged();
    }

    /********************************************************
     * 설정 화면의 리스트뷰 처리 관련
     *******************************************************/
    void setupListView() {
        findViewById(R.id.btn_close).setOnClickListener(this);

        // 설정 아이템을 화면에 표시하기 위한 어댑터
        // XML에서 정의한 레이아웃을 사용하려면 XML을 로딩하여 sub view를 가져오는 작업을 해 줘야 함
        configAdapter = new ConfigItemAdapter(this, visibleConfigItems) {

            // The three Custom rows are inflated fresh on every call, ignoring convertView, and
            // bound from MyProfile and preferences, so each redraw shows the current profile and
            // account state. Every other row is drawn by ConfigItemAdapter.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                ConfigListItem item = getItem(position);

                if( "account".equals(item.key) ) {
                    View row = safeInflate(R.layout.row_config_account, parent);
                    bindAccountRow(row);
                    return row;
                }
                else if( "userAuth".equals(item.key) ) {
                    View row = safeInflate(R.layout.row_config_user_auth, parent);
                    bindUserAuthRow(row);
                    return row;
                }
                else if( "petcafe".equals(item.key) ) {
                    View row = safeInflate(R.layout.row_config_petcafe, parent);
                    bindPetcafeRow(row);
                    return row;
                }
                return super.getView(position, convertView, parent);
            }

            // Called after a row's value changes; the code reads item.value as the new value. Each
            // key notifies the part of the app that depends on it: several go to PetService as
            // action strings, while sound, exclamation marks, battery usage and balloon interest
            // update their managers directly. The touch-voice and absence toggles act only when
            // switched on, since only switching on needs runtime permissions.
            @Override
            protected void handleConfigItemChanged(ConfigListItem item) {
                String key = item.key;

                if( "setting.home.visible_pet".equals(key) ||
                         "setting.home.enable_touch_pet".equals(key) ||
                         "setting.home.show_noti_control".equals(key) ) {
                    // "홈화면에 펫 보기"를 켜도록 설정한 경우
                    // 펫 표시 상태를 On으로 바꿈
                    if( "setting.home.visible_pet".equals(key) && "1".equals(item.value) )
                        AppConfig.setHomePetVisible(true);

                    // Any of the three home-pet switches triggers a notification update in the
                    // service. Only turning visibility on also forces the home pet visible.
                    PetService.startService(SettingActivity.this, "pet.action.update.notification");
                }
                else if( "setting.home.block_apps".equals(key) ) {
                    PetService.startService(SettingActivity.this, "pet.action.update.blocked");
                }
                else if( "setting.noti.pet_sound".equals(key) ) {
                    SoundManager.getInstance().updateSoundSetting("1".equals(item.value));
                }
                else if( "setting.sensor.use_sensor".equals(key) ) {
                    PetService.startService(SettingActivity.this, "pet.action.update.sensor");
                }
                else if( "setting.home.flee".equals(key) ) {
                    EventDispatcher.getInstance().dispatchEvent(23, null);
                }
                else if( "setting.home.battery.rate".equals(key) ) {
                    AppConfig.updateBatteryUsage();
                }
                else if( "setting.home.use.fence".equals(key) ) {
                    PetService.startService(SettingActivity.this, "pet.action.fence.mode");
                }
                else if( "setting.balloon.interest".equals(key) ) {
                    GlobalStateManager.getInstance().updateTimeStateEnable();
                }
                else if( "setting.noti.use_friend_noti".equals(key) ) {
                    // Sends the opposite of the profile's current flag rather than item.value. The
                    // profile flag itself flips only after the server accepts, in
                    // onFriendNotiResult.
                    setFriendNoti2(!MyProfile.getProfile().isFriendNoti());
                }
                else if( "setting.home.touch_voice".equals(key) && "1".equals(item.value) ) {
                    // Turning touch voice on starts the microphone permission check; turning it
                    // off needs nothing here.
                    requestTouchVoicePermission(true);
                }
                else if( "setting.noti.absent_noti".equals(key) && "1".equals(item.value) ) {
                    requestAbsentNotiPermission(true);
                }
                else if( "setting.home.show_exclamation".equals(key) ) {
                    ExclamationMngr.getInstance().setVisible("1".equals(item.value));
                }
            }

            // Supplies list entries for rows whose strings are not static resources. The version
            // row always gets the single version string. The block-apps row gets package names
            // when getValue is true and display labels otherwise; both are empty until the app
            // scan finishes.
            @Override
            public String[] getListItemStrings(ConfigListItem item, boolean getValue) {

                if( item.key.equals("setting.app.version") )
                    return versionStrings;

                if( item.key.equals("setting.home.block_apps") ) {
                    return getBlockAppsList(getValue);
                }
                return super.getListItemStrings(item, getValue);
            }

            // Builds the overlay ConfigItemAdapter asks for on a row. It returns null, meaning no
            // overlay, below Lollipop or once usage-statistics access is on. The flee row gets the
            // arrow below the guide text and every other row gets it above. Tapping the overlay
            // opens the accessibility helper.
            @Override
            protected View createMaskView(ConfigListItem item) {

                // Lollipop 이상인 경우에만 사용량 확인 권한 관련 설정이 필요함
                if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP )
                    return null;

                if( AppUtil.checkUsageStatOn(SettingActivity.this) )
                    return null;

                boolean topArrow = !"setting.home.flee".equals(item.key);
                View view = safeInflate(R.layout.view_helper_mask);
                TextView txt = (TextView)view.findViewById(R.id.tv_helper_guide);
                Drawable arrow = ImageUtil.getDrawable(getContext(), topArrow ? R.drawable.img_guide_arrow_up : R.drawable.img_guide_arrow);

                // setCompoundDrawables draws a drawable at its bounds, so the intrinsic size must
                // be set first; otherwise the arrow would have zero size.
                arrow.setBounds(0, 0, arrow.getIntrinsicWidth(), arrow.getIntrinsicHeight());
                if( topArrow )
                    txt.setCompoundDrawables(null, arrow, null, null);
                else
                    txt.setCompoundDrawables(null, null, null, arrow);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openAccessibilityHelper();
                    }
                });

                return view;
            }
        };

        listView = (ListView)findViewById(R.id.list_view);
        listView.setAdapter(configAdapter);
        listView.setOnItemClickListener(this);

        int padding = DisplayUtil.PixelFromDP(10);
        TextView footerView = new TextView(this);
        footerView.setText(R.string.app_copyright);
        footerView.setTextColor(0xFF808080);
        footerView.setTextSize(11);
        footerView.setPadding(padding, padding, padding, padding);
        listView.addFooterView(footerView);
    }

    /**
     * Same two-phase pattern as requestAbsentNotiPermission, but for the microphone. With
     * set=true, when permission is missing it stores "0" and requests it with code 26. With
     * set=false, called from onRequestPermissionsResult, it stores "1" if granted or unticks the
     * row. Does nothing below Marshmallow.
     */
    void requestTouchVoicePermission(boolean set) {
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M )
            return;

        boolean enabled = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;

        if( set ) {
            // 설정을 켜려고 함
            if (enabled) {
                // 어차피 권한이 있으므로 아무 일 안해도 됨
                return;
            }

            // 권한이 없으므로 기본적으로 OFF 상태로 저장한다.
            PrefUtil.setConfigString(SettingActivity.this, "setting.home.touch_voice", "0");

            // Request code 26 brings the answer back to this method with set=false.
            requestPermission(Manifest.permission.RECORD_AUDIO, R.string.etc_permission_audio, 26);
        }
        else {
            if( enabled )
                PrefUtil.setConfigString(SettingActivity.this, "setting.home.touch_voice", "1");
            else {
                // OFF로 변경
                ConfigListItem item = findConfigItem("setting.home.touch_voice");
                item.value = "0";
                configAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Posts the wanted friend-notification state as Y or N to SetNotification. The reply reaches
     * onFriendNotiResult through tagSetNotification, and onCommandCompleted hides the progress
     * dialog.
     */
    void setFriendNoti2(boolean on) {
        AlertUtil.showProgress(this);

        JSONCommand cmd = new JSONCommand(this, Constants.getAPIUrl("SetNotification"));
        cmd.addPostBodyVariable("friendNoti", on ? "Y" : "N");
        cmd.setOnCommandResult(this);
        cmd.setTag(tagSetNotification);
        cmd.execute();
    }

    /**
     * On failure the row is recomputed from the unchanged profile, which undoes the toggle the
     * user made on screen, and the server message is shown. On success the local profile flag is
     * flipped to match what was sent, then the row is recomputed.
     */
    void onFriendNotiResult(JSONCommand command) {
        if( command.getErrorCode() != 0 ) {
            refreshFriendNotiItem();

            // 실패 처리
            AlertUtil.showAlertOK(this, command.getErrorMsg());
            return;
        }

        // 성공 처리
        MyProfile.getProfile().setFriendNoti(!MyProfile.getProfile().isFriendNoti());

        refreshFriendNotiItem();
    }

    void refreshFriendNotiItem() {
        ConfigListItem friendNotiConfig = findConfigItem("setting.noti.use_friend_noti");
        // Same inverted mapping as onCreate: "0" when the profile reports friend notifications on.
        friendNotiConfig.value = MyProfile.getProfile().isFriendNoti() ? "0" : "1";

        configAdapter.notifyDataSetChanged();
    }


    /**********************************************************************
     * 설정항목을 설정값별로 하나씩 표시하기 위한 데이터 기록용 함수들
     *********************************************************************/
    void bindPetcafeRow(View row) {

        // Each pet-cafe checkbox reads its own preference, defaulting to "1" when unset, and
        // writes "1" or "0" back as soon as it changes. The listener is attached after setChecked,
        // so the initial binding does not write the preference.
        CheckBox cbComment = (CheckBox)row.findViewById(R.id.check_value_comment);
        String comment = PrefUtil.getConfigString(this, "setting.noti.petcafe.comment", "1");
        cbComment.setChecked("1".equals(comment));
        cbComment.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefUtil.setConfigString(getApplicationContext(), "setting.noti.petcafe.comment", isChecked ? "1" : "0");
            }
        });

        CheckBox cbFriend = (CheckBox)row.findViewById(R.id.check_value_friend);
        String friend = PrefUtil.getConfigString(this, "setting.noti.petcafe.friend", "1");
        cbFriend.setChecked("1".equals(friend));
        cbFriend.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefUtil.setConfigString(getApplicationContext(), "setting.noti.petcafe.friend", isChecked ? "1" : "0");
            }
        });
    }

    /**
     * Returns package names when first is true and app labels otherwise, index-aligned, or an
     * empty array before the scan completes. Only blockedAppPackages is checked because both
     * arrays are set together.
     */
    String[] getBlockAppsList(boolean first) {
        if( blockedAppPackages == null )
            return new String[0];

        return first ? blockedAppPackages : blockedAppNames;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Button-type rows are dispatched by key below. Any other row falls to the switch, where
        // List and MultiList rows open the adapter's choice dialogs and other item types do
        // nothing here.
        ConfigListItem item = configAdapter.getItem(position);


        if( item.key.equals("setting.app.version") ) {
            // 버전 항목은 선택해도 아무 동작 없음
        }
        else if( item.key.equals("setting.app.report.bug") )
            openBugReport();
        else if( item.key.equals("setting.app.coupon") )
            inputCoupon("");
        else if( item.key.equals("setting.app.agreement") )
            openAgreement();
        else if( item.key.equals("setting.app.privacy") )
            openPrivacy();
        else if( item.key.equals("setting.app.accessibility") ) {
            openAccessibilityHelper();
        }
        else if( item.key.equals("petControl") )
            openPetControl();
        else if( item.key.equals("setting.home.buzzvill") )
            launchBuzzvill();
        else if( item.key.equals("setting.deregister") )
            confirmDeregister(false);
        else {
            switch (item.itemType) {
                case List:
                    configAdapter.showListItemDialog(this, item);
                    break;
                case MultiList:
                    configAdapter.showMultiListItemDialog(this, item);
                    break;
            }
        }
    }

    /**
     * Asks PetService to start its usage-access helper. Both the usage-access row and the overlay
     * from createMaskView call this.
     */
    void openAccessibilityHelper() {
        PetService.startService(getApplicationContext(), "pet.action.start.helper");
    }

    /**
     * A two-step confirmation. Called with false, it shows the first warning, and that dialog's OK
     * calls this method again with true to show the second warning. Only OK on the second dialog
     * sends the deregister request.
     */
    void confirmDeregister(final boolean confirm) {
        AlertUtil.showAlertConfirm(this, true,
                confirm ?
                    Constants.getResString(R.string.setting_alert_deregister_2) :
                    Constants.getResString(R.string.setting_alert_deregister),
                R.string.setting_button_deregister, R.string.common_button_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if( !confirm )
                            confirmDeregister(true);
                        else
                            requestDeregister();
                    }
                }, null);
    }

    /**
     * The reply goes through tagDeregister to onDeregisterResult, which logs out and restarts on
     * success.
     */
    void requestDeregister() {
        AlertUtil.showProgress(this);
        JSONCommand cmd = new JSONCommand(this, Constants.getAPIUrl("Deregister"));
        cmd.setTag(tagDeregister);
        cmd.setOnCommandResult(this);
        cmd.execute();
    }

    void openPetControl() {
        // 펫 컨트롤 팝업을 띄움
        new PetControlPopupView(this, popupController).show();
    }

    /**
     * Fills the account row: the nickname (tap to edit), the member uid formatted into the
     * account-number string, and the profile image. Tapping either the image or the edit button
     * starts a photo pick. Clicks are handled in onClick.
     */
    void bindAccountRow(View view) {

        String nickname = MyProfile.getProfile().getNickname(false);

        TextView tv = (TextView)view.findViewById(R.id.text_acccount_nickname);
        tv.setText(nickname);
        tv.setOnClickListener(this);

        ControlUtil.setTextView(view, R.id.text_acccount_id, String.format(Constants.getResString(R.string.setting_ui_account_no),
                MyProfile.getInstance().getMemberUid()));
        ControlUtil.setPhotoImageView(view, R.id.image_user_profile, MyProfile.getProfile().getProfileImage());
        view.findViewById(R.id.image_user_profile).setOnClickListener(this);
        view.findViewById(R.id.btn_edit_profile_image).setOnClickListener(this);
    }

    /**
     * Shows which social accounts are linked. Each button is selected when its account is
     * connected, and the warning text depends on whether any SNS account is linked. Tapping a
     * button toggles that account through onClick.
     */
    void bindUserAuthRow(View view) {

        boolean isSNSUser = MyProfile.getProfile().isSNSConnected();

        TextView tvWarning = (TextView)view.findViewById(R.id.tv_sns_warning);
        tvWarning.setText(isSNSUser ? R.string.setting_item_connect_account_warning_on : R.string.setting_item_connect_account_warning_off);

        boolean isFacebook = MyProfile.getProfile().isFacebookConnected();
        view.findViewById(R.id.btn_setting_facebook).setSelected(isFacebook);
        view.findViewById(R.id.btn_setting_facebook).setOnClickListener(this);

        boolean isGoogle = MyProfile.getProfile().isGoogleConnected();
        view.findViewById(R.id.btn_setting_google).setSelected(isGoogle);
        view.findViewById(R.id.btn_setting_google).setOnClickListener(this);
    }

    /**
     * Shared click handler for the close button and the views bound in the custom rows; ids not
     * listed are ignored.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        if( id == R.id.btn_close ) {
            finish();
        }

        else if( id == R.id.btn_setting_facebook ) {
            toggleFacebook();
        }

        else if( id == R.id.btn_setting_google ) {
            toggleGoogle();
        }

        else if( id == R.id.text_acccount_nickname ) {
            editNickname();
        }

        else if( id == R.id.btn_edit_profile_image || id == R.id.image_user_profile ) {
            pickProfilePhoto();
        }
    }

    void editNickname() {
        // Prompts for a nickname. The entered text is trimmed and sent without an image, so
        // updateProfile truncates and word-checks it before any request.
        AlertUtil.showAlertEdit(this,
                getString(R.string.setting_alert_edit_nickname),
                getString(R.string.setting_alert_edit_nickname_desc),
                "", "", new AlertUtil.OnAlertEditResult(){

                    @Override
                    public void onAlertEditResult(int tag, Object data, String result) {
                        updateProfile(result.trim(), null, null);
                    }

                    @Override
                    public void onAlertEditCancelled(int tag, Object data) {

                    }
                });
    }

    /**
     * Validates and sends a profile change. The nickname is cut to its first 8 characters; for
     * example, a 10-character name keeps characters 0 to 7. It is then checked with WordManager,
     * and a non-null message is shown instead of sending. Otherwise SetProfile is posted with the
     * nickname, which is also stored on the command for onProfileUpdateResult. When a full image
     * is given, it is attached together with the thumbnail as JPEG parts.
     */
    void updateProfile(String nickname, Bitmap fullImage, Bitmap thumb) {

        if(nickname != null && nickname.length() > 8 ) {
            nickname = nickname.substring(0, 8);
        }

        String msg = WordManager.getInstance().checkBadWords(nickname);

        if (msg != null)
            AlertUtil.showAlertOK(this, msg);
        else {
            AlertUtil.showProgress(this);

            JSONCommand cmd = new JSONCommand(this, Constants.getAPIUrl("SetProfile"));
            MyProfile.getInstance().addUserDataSerial(cmd, 0, false);
            cmd.setTag(tagSetProfile);
            cmd.setData(nickname);
            cmd.setOnCommandResult(this);
            cmd.addPostBodyVariable("nickname", nickname);
            if( fullImage != null ) {
                cmd.addJPGBitmapVariable("image", fullImage);
                cmd.addJPGBitmapVariable("thumb", thumb);
            }
            cmd.execute();
        }
    }

    /**
     * A null body is treated as a nickname-only change, so the profile just takes the nickname
     * stored on the command. A non-null body is loaded as fresh login data. The redraw then
     * refreshes the account row.
     */
    void onProfileUpdateResult(JSONCommand command) {
        if( command.getErrorCode() != 0 ) {
            AlertUtil.showAlertOK(this, command.getErrorMsg());
            return;
        }

        // 성공처리
        if( command.getBody() == null ) {
            // 닉네임만 변경된 경우
            String nickname = (String)command.getData();
            MyProfile.getProfile().changeNickname(nickname);
        }
        else {
            // 이미지도 변경된 경우 처리함
            MyProfile.getInstance().setLoginData(command.getBody(), false);
        }

        if( configAdapter != null )
            configAdapter.notifyDataSetChanged();
    }


    /***********************************************************************
     * 사진 선택에 의한 프로필 사진 변경 기능 처리
     **********************************************************************/
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The loader saves its own state when one exists, which is what lets onCreate restore a
        // pick in progress through isCapturing.
        if( photoLoader != null )
            photoLoader.handleOnSaveInstanceState(outState);
    }

    /***********************************************************************
     * 사진 선택에 의한 프로필 사진 변경 기능 처리
     **********************************************************************/
    void pickProfilePhoto() {
        // A new loader is created for each pick and kept in photoLoader, because onActivityResult,
        // onRequestPermissionsResult and onSaveInstanceState pass their calls to it. The chosen
        // paths arrive in onPhotoLoaded.
        photoLoader = new PhotoLibraryLoader();
        photoLoader.takeSinglePhotoFromAlbum(this, 3, this);
    }


    /***********************************************************************
     * 버그 리포팅 / 약관 / 프로모션 코드 등 처리
     **********************************************************************/
    void openBugReport() {
        Intent intent = new Intent(this, BugReportActivity.class);
        startActivity(intent);
    }

    void openAgreement() {
        // Opens the terms page whose URL is held in string resources.
        AppUtil.executeUrl(this, getString(R.string.etc_url_agreement));
    }

    void openPrivacy() {
        AppUtil.executeUrl(this, getString(R.string.etc_url_privacy));
    }

    void inputCoupon(final String initialText) {

        // The static EditDialogPopupView settings cap input at 19 characters with numeric keys.
        // The watcher inserts a dash after every four digits, so 16 digits fill the field exactly
        // as four dashed groups.
        final int maxTextLength = 19;

        EditDialogPopupView.setMaxTextLength(maxTextLength);
        EditDialogPopupView.setInputType(InputType.TYPE_CLASS_NUMBER);

        EditDialogPopupView.setTextWatcher(new TextWatcher() {
            // Guards against recursion, because setText inside afterTextChanged fires this watcher
            // again.
            boolean reentry = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s2) {

                if( reentry )
                    return;

                reentry = true;

                EditText editText = EditDialogPopupView.getEditText();

                int cursorPos = editText.getSelectionStart();

                String oldText = editText.getText().toString();
                int oldLength = oldText.length();

                String newText = "";
                // Strips existing dashes and regroups from scratch, so typing, deleting or pasting
                // anywhere gives the same layout. Example: for "12345678", the loop takes "1234"
                // and leaves "5678", which is not longer than four, so the loop stops and the tail
                // is appended to give "1234-5678".
                String src = oldText.replace("-", "");

                // Uses > 4 rather than >= 4, so an exact group of four is left for the tail step
                // and no trailing dash appears; "1234" stays "1234".
                while(src.length() > 4) {
                    if( newText.length() > 0 )
                        newText += "-";
                    newText += src.substring(0, 4);
                    src = src.substring(4);
                }
                if( src.length() > 0 ) {
                    if( newText.length() > 0 )
                        newText += "-";
                    newText += src.substring(0, src.length());
                }

                int newLength = newText.length();

                // Rewrites only when the layout changed. The cursor moves by the change in length:
                // typing a fifth digit after "1234" gives old text "12345" (length 5, cursor 5)
                // and new text "1234-5" (length 6), so the cursor goes to 5 + 6 - 5 = 6, after the
                // last digit. Math.max keeps the position from going negative.
                if( !oldText.equals(newText) ) {
                    editText.setText(newText);
                    editText.setSelection(Math.max(0, cursorPos + newLength - oldLength));
                }

                reentry = false;
            }
        });
        AlertUtil.showAlertEdit(this,
                getString(R.string.setting_alert_coupon),
                "",
                initialText,
                "XXXX-XXXX-XXXX-XXXX", new AlertUtil.OnAlertEditResult(){

                    @Override
                    public void onAlertEditResult(int tag, Object data, String result) {
                        // The formatted text goes to submitCoupon, which checks its length.
                        submitCoupon(result);
                    }

                    @Override
                    public void onAlertEditCancelled(int tag, Object data) {

                    }
                });
    }

    void submitCoupon(final String code) {

        // Requires exactly 19 characters, the length of four dashed groups of four. Anything else,
        // such as "1234-5678" (9 characters), shows an alert whose OK reopens the dialog with the
        // same code so the user can finish it. A valid code is posted as pCode and answered
        // through tagPromotion.
        if( code.length() != 19 ) {
            AlertUtil.showAlertOK(this, getString(R.string.setting_alert_coupon_length), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    inputCoupon(code);
                }
            });
            return;
        }

        AlertUtil.showProgress(this);

        JSONCommand cmd = new JSONCommand(this, Constants.getAPIUrl("SetPromotionCode"));
        cmd.addPostBodyVariable("pCode", code);
        cmd.setTag(tagPromotion);
        cmd.setOnCommandResult(this);
        cmd.execute();
    }

    void onCouponResult(JSONCommand command) {
        if( command.getErrorCode() != 0 ) {
            AlertUtil.showAlertOK(this, command.getErrorMsg());
            return;
        }

        // 성공 처리
        JSONObject result = command.getBody();
        MyProfile.getInstance().setLoginData(result, false);
        AlertUtil.showAlertOK(this, command.getErrorMsg());
    }


    /***********************************************************************
     * SNS 계정 연동/해제/등록
     **********************************************************************/
    void toggleFacebook() {
        // When Facebook is not linked, this starts an SNS connect whose result comes back through
        // handleSNSConnected. When it is linked, the user must confirm before disconnecting, and
        // an extra warning is added when Google is not linked either, since no SNS account would
        // then remain.
        if( !MyProfile.getProfile().isFacebookConnected() ) {
            connectSNS(SNSAccountType.Facebook, false);
        }
        else {
            String alertMsg = Constants.getResString(R.string.setting_alert_disconnect_facebook);

            if( !MyProfile.getProfile().isGoogleConnected() ) {
                alertMsg += Constants.getResString(R.string.setting_alert_warning_disconnect);
            }

            AlertUtil.showAlertConfirm(this, alertMsg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    disconnectSNS(SNSAccountType.Facebook);
                }
            }, null);
        }
    }

    void toggleGoogle() {
        // Mirror of toggleFacebook with the two services swapped.
        if( !MyProfile.getProfile().isGoogleConnected() ) {
            connectSNS(SNSAccountType.Google, false);
        }
        else {
            String alertMsg = Constants.getResString(R.string.setting_alert_disconnect_google);

            if( !MyProfile.getProfile().isFacebookConnected() ) {
                alertMsg += Constants.getResString(R.string.setting_alert_warning_disconnect);
            }

            AlertUtil.showAlertConfirm(this, alertMsg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    disconnectSNS(SNSAccountType.Google);
                }
            }, null);
        }
    }

    void disconnectSNS(SNSAccountType type) {
        AlertUtil.showProgress(this);

        JSONCommand cmd = new JSONCommand(this, Constants.getAPIUrl("DisconnectExternalAuth"));
        // Posts G for Google and F for Facebook; onDisconnectResult then refetches all user data.
        cmd.addPostBodyVariable("type", type == SNSAccountType.Google ? "G" : "F");
        cmd.setTag(tagDisconnect);
        cmd.setOnCommandResult(this);
        cmd.execute();
    }

    void onDisconnectResult(JSONCommand command) {
        // Both paths end in requestAllUserData(true, 0), so the linked-account buttons follow the
        // server's state. On error the refetch waits until the alert is dismissed.
        if( command.getErrorCode() != 0 ) {
            AlertUtil.showAlertOK(this, command.getErrorMsg(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 에러가 난 경우에도 사용자 데이터를 다시 받아옴
                    requestAllUserData(true, 0);
                }
            });
            return;
        }

        // 성공 처리
        requestAllUserData(true, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The photo loader gets the first chance at the result and returns true when it handled
        // it; anything else goes to the superclass.
        if( photoLoader != null && photoLoader.handleOnActivityResult(requestCode, resultCode, data) )
            return;

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Order matters: the photo loader is asked first. Codes 26 and 27 then finish the
        // touch-voice and absence-notice requests, and any other code goes to the superclass.
        if( photoLoader != null && photoLoader.handleOnRequestPermissionsResult(this, requestCode, permissions, grantResults) )
            return;

        if( requestCode == 26 )
            requestTouchVoicePermission(false);
        else if( requestCode == 27 )
            requestAbsentNotiPermission(false);
        else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Links the signed-in SNS account to the server account. It posts the SNS user id, its auth
     * token and the account type string. Google logins add loginType S, and overWrite Y is sent
     * only while overwriteProfile is set. The reply goes through tagSyncAuth to onSyncResult.
     */
    void syncSNSAccount(SNSRequestResult result) {
        AlertUtil.showProgress(this);
        JSONCommand cmd = new JSONCommand(this, Constants.getAPIUrl("SyncExternalAuth"));
        MyProfile.getInstance().addUserDataSerial(cmd, MyProfile.FLAG_USER_EXCEPT_NOTICE_LIST, false);
        cmd.addPostBodyVariable("userId", result.getMyProfile().getUid());
        cmd.addPostBodyVariable("token", result.getAuthToken());
        cmd.addPostBodyVariable("type", result.getSNSAccountTypeStr());
        if(result.getSnsAccountType() == SNSAccountType.Google)
            // google 인 경우 loginType을 달리한다.
            cmd.addPostBodyVariable("loginType", "S");
        if( overwriteProfile )
            cmd.addPostBodyVariable("overWrite", "Y");
        cmd.setTag(tagSyncAuth);
        cmd.setOnCommandResult(this);
        cmd.execute();
    }

    @Override
    public void onCommandCompleted(Command command) {
        // The single completion point for every JSONCommand made here, since each one registers
        // this activity. The progress dialog opened by the request is hidden first. If
        // checkNeedUpdate handles the reply, routing stops there. Tags without a case are ignored.
        AlertUtil.hideProgress(this);
        JSONCommand cmd = (JSONCommand)command;

        if( checkNeedUpdate(cmd) )
            return;

        switch( command.getTag() ) {
            case tagSyncAuth:
                onSyncResult(cmd);
                break;
            case tagDeregister:
                onDeregisterResult(cmd);
                break;
            case tagDisconnect:
                onDisconnectResult(cmd);
                break;
            case tagPromotion:
                onCouponResult(cmd);
                break;
            case tagSetProfile:
                onProfileUpdateResult(cmd);
                break;
            case tagSetNotification:
                onFriendNotiResult(cmd);
                break;
        }
    }

    @Override
    public void signoutSNSAccount() {
        // Resets overwriteProfile before the base sign-out, so an overwrite request never carries
        // over into a later sync.
        overwriteProfile = false;
        super.signoutSNSAccount();
    }

    void onSyncResult(final JSONCommand command) {
        // On error the SNS session is signed out and all user data is refetched once the alert is
        // dismissed.
        if( command.getErrorCode() != 0 ) {
            signoutSNSAccount();

            AlertUtil.showAlertOK(this, command.getErrorMsg(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 에러가 난 경우 사용자 데이터를 다시 받아옴
                    requestAllUserData(true, MyProfile.FLAG_USER_DATA_ALL);
                }
            });

            return;
        }

        // 성공 처리
        String externalMemberUid = JSONUtil.getJsonString(command.getBody(), "memberUid");
        final JSONObject body = command.getBody();

        // An equal memberUid means the SNS account already belongs to this user (the else branch).
        // A different uid while already SNS-linked is reported as a duplicate. Otherwise the user
        // chooses between switching to the other account and overwriting it with this one.
        if( !externalMemberUid.equals(MyProfile.getInstance().getMemberUid()) ) {
            // UID가 달라진 경우
            // 1) 새 계정으로 전환 - ID만 바꾸고 계정정보 갱신
            // 2) 기존 계정을 SNS 계정으로 덮어쓰기 = 다시 sync 요청
            if( MyProfile.getProfile().isSNSConnected() ) {
                // 이미 SNS 연동된 상태이면 중복 계정 안내만 표시
                AlertUtil.showAlertOK(this, Constants.getResString(R.string.setting_alert_duplicate_account));
                configAdapter.notifyDataSetChanged();
                return;
            }

            overwriteConfirmPending = true;
            DialogPopupView.temporaryOkButtonLeftAlign = true;
            AlertUtil.showAlertConfirm(this, false, Constants.getResString(R.string.setting_alert_overwrite_account),
                    R.string.setting_button_use_existing, R.string.setting_button_overwrite,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            overwriteConfirmPending = false;

                            // 1번 선택: 외부계정으로 접속 (기존 계정에서는 로그아웃)
                            PrefUtil.removeValue(SettingActivity.this, PushNotiManager.getLastGCMDateKey());   //GCM data는 삭제 처리
                            // Switching accounts: the stored GCM date is removed, and the member
                            // uid and login data are replaced from the reply. Event 15 is then
                            // dispatched, and the SNS profile import is offered before the SNS
                            // session is signed out.
                            MyProfile.getProfile().changeMemberUid(JSONUtil.getJsonString(body, "memberUid"));  // 새로운 계정 값으로 변경
                            MyProfile.getInstance().setLoginData(body, true, true);                             // 받아온 정보로 로그인 처리

                            EventDispatcher.getInstance().dispatchEvent(15, null);

                            configAdapter.notifyDataSetChanged();

                            importSNSProfile(true);

                            signoutSNSAccount();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            overwriteConfirmPending = false;
                            // 2번 선택: 기존 계정을 외부 계정으로 덮어쓰기
                            AlertUtil.showAlertConfirm(SettingActivity.this, false, Constants.getResString(R.string.setting_alert_warning_overwrite),
                                    R.string.common_button_yes, R.string.common_button_no,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // 덮어쓰기 옵션을 켜고 SNS 로그인을 다시 진행함
                                            overwriteProfile = true;
                                            // Reconnects with the same service that produced the
                                            // current result. The new sync includes overWrite=Y
                                            // because overwriteProfile is now set.
                                            connectSNS(requestResult.getSnsAccountType(), true);
                                            // 그러면 handleSNSConnected에서 sync 재호출됨
                                        }
                                    },
                                    new DialogInterface.OnClickListener() {
                                        // Calling onSyncResult again with the same command shows
                                        // the first choice again, since the uid comparison gives
                                        // the same outcome.
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // 취소 처리시 다시 1번 물어보게 함
                                            onSyncResult(command);
                                        }
                                    });
                        }
                    });
        } else {
            // Same member: the login data is applied, the SNS name and photo import is offered,
            // and the SNS session is signed out.
            MyProfile.getInstance().setLoginData(command.getBody(), false);

            importSNSProfile(true);

            signoutSNSAccount();
        }

        // Runs after every successful branch except the duplicate case, which redraws and returns
        // early.
        configAdapter.notifyDataSetChanged();
    }

    /**
     * Offers to copy the SNS name and photo into the profile. It stops when the local profile was
     * already modified or when no successful SNS result is kept. With confirm=true it only asks,
     * and the OK button calls it again with false. With false it sends the name alone when the SNS
     * profile has no picture URL; otherwise it downloads the picture first.
     */
    void importSNSProfile(boolean confirm) {
        // 로컬 프로필이 변경된 상태라면 복원 요청하지 않음
        if( MyProfile.getProfile().isProfileModified() )
            return;

        // 정상 상태의 SNS 데이터가 없는 경우 무시
        if( requestResult == null || !requestResult.isSucceeded() )
            return;

        // 필요한 경우 복원여부를 묻고 다시 이 함수 호출함
        if( confirm ) {
            AlertUtil.showAlertConfirm(this, getString(R.string.setting_alert_confirm_import_profile), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    importSNSProfile(false);
                }
            }, null);
            return;
        }

        // profile 이미지가 있으면 다운로드한 후 복원처리, 아니면 닉네임만 복원한다.
        SNSFriend snsProfile = requestResult.getMyProfile();
        if( TextUtil.isEmpty(snsProfile.getProfileUrl()) ) {
            updateProfile(snsProfile.getName(), null, null);
        }
        else
            downloadProfileImage(snsProfile.getProfileUrl());
    }

    void downloadProfileImage(String url) {
        // 백그라운드 스레드에서 프로필 사진을 다운로드하고 썸네일을 만듦
        AlertUtil.showProgress(this);
        // The download and thumbnail run in doInBackground, off the UI thread. Fields of the
        // anonymous task carry the bitmaps to onPostExecute on the UI thread.
        new AsyncTask<String, Long, Void>() {
            Bitmap fullImage;
            Bitmap thumbnail;

            @Override
            protected Void doInBackground(String... params) {
                String filePath = Constants.getNewPhotoFilename(true);
                fullImage = ImageUtil.downloadImageFromUrl(params[0], filePath, false);

                // A thumbnail is made only when the download returned a bitmap, so a non-null
                // thumbnail means both images exist.
                if( fullImage != null )
                    thumbnail = ImageUtil.createThumbnail(fullImage, 160);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                showResult(aVoid);
            }

            protected void showResult(Void aVoid) {
                AlertUtil.hideProgress(SettingActivity.this);

                // Any failure falls back to updating the SNS name without an image.
                if( thumbnail != null ) {
                    SNSFriend snsProfile = requestResult.getMyProfile();
                    updateProfile(snsProfile.getName(), fullImage, thumbnail);
                }
                else {
                    // 실패시 이미지 없이 닉네임만 업데이트
                    SNSFriend snsProfile = requestResult.getMyProfile();
                    updateProfile(snsProfile.getName(), null, null);
                }
            }
        }.execute(url);
    }

    void logoutAndRestart() {

        // Clears mission data and the login, then stops PetService and starts it again with the
        // notification-update action. It then opens the main menu and closes this screen.
        RawData.getInstance().delteMissionData();
        MyProfile.getInstance().logout();

        PetService.stopService(this);
        PetService.startService(this, "pet.action.update.notification");

        // 메인 메뉴로 이동
        MainActivity.startMainMenu(this, null);

        // 내 액티비티는 삭제!!
        finish();
    }

    void onDeregisterResult(final JSONCommand command) {
        // Only success leads to logout; on failure the server message is shown and nothing else
        // changes.
        if( command.getErrorCode() != 0 ) {
            AlertUtil.showAlertOK(this, command.getErrorMsg());
            return;
        }

        // 성공 처리
        logoutAndRestart();
    }

    void launchBuzzvill() {
        BuzzScreenHost.launchClient();
    }

    /********************************************************
     * 차단앱 목록 불러오도록 만든 명령 클래스
     *******************************************************/
    class AppListCommand extends ThreadCommand {

        /**
         * Parallel arrays, index-aligned: packageNames[i] is the package of the launcher activity
         * labelled appNames[i]. Both are null until handleCommand runs.
         */
        String[] packageNames;
        String[] appNames;

        @Override
        public void handleCommand() {
            // Records the package and label of every activity that answers ACTION_MAIN with
            // CATEGORY_LAUNCHER. An app with several launcher activities appears once per
            // activity, so package names can repeat.
            ArrayList<String> fakePackages = new ArrayList<String>();
            ArrayList<String> fakeAppNames = new ArrayList<String>();

            final PackageManager pm = getPackageManager();
            //get a list of launchable apps.
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            ArrayList<ResolveInfo> list = new ArrayList<ResolveInfo>(pm.queryIntentActivities(mainIntent, 0));

            final int count = list.size();
            for (int i=0; i < count; i++) {
                ResolveInfo item = list.get(i);

                String appName = item.activityInfo.packageName;
                if( appName.equals(null) )
                    continue;

                // loadLabel falls back to less specific labels, ending with the package name, when
                // the activity has no label of its own.
                String first = item.loadLabel(pm).toString();

                fakePackages.add(appName);
                fakeAppNames.add(first);
            }

            packageNames = fakePackages.toArray(new String[0]);
            appNames = fakeAppNames.toArray(new String[0]);
        }

        public String[] getPackageNames() {
            return packageNames;
        }

        public String[] getAppNames() {
            return appNames;
        }
    }

    @Override
    protected String getScreenName() {
        // A fixed label that the base activity uses as this screen's name.
        return "설정";
    }
}
