package com.qualavik.mylittlepet.ui.main;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.pattern.Command;
import app.pattern.JSONCommand;
import app.util.AlertUtil;
import app.util.AppUtil;
import app.util.BranchUtil;
import app.util.PrefUtil;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.data.HelloPetFriend;
import com.qualavik.mylittlepet.data.RawDataItem;
import com.qualavik.mylittlepet.data.ThemeData;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.global.AchievementManager;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.HeartManager;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.RawData;
import com.qualavik.mylittlepet.pet.ItemControl;
import com.qualavik.mylittlepet.pet.ItemInfo;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.ui.common.HorizontalListView;
import com.qualavik.mylittlepet.ui.common.HorizontalScrollViewEx;
import com.qualavik.mylittlepet.ui.friend.FriendListActivity;
import com.qualavik.mylittlepet.ui.friend.UserLogActivity;
import com.qualavik.mylittlepet.ui.friend.UserProfileActivity;
import com.qualavik.mylittlepet.ui.petcafe.ArticleListActivity;
import com.qualavik.mylittlepet.ui.petpark.PetParkActivity;
import com.qualavik.mylittlepet.ui.photo.PhotoLibraryLoader;
import com.qualavik.mylittlepet.ui.popups.SendMyPetActionPopupView;
import java.util.ArrayList;
import org.json.JSONObject;

/**
 * Room screen shown for the user's own room and for friends' rooms. Server requests are tagged and
 * report back to this activity.
 */
public class NewMyRoomActivity extends BaseUserRoomActivity implements View.OnClickListener, Command.OnCommandCompletedListener, HorizontalScrollViewEx.OnViewSizeChangedListener, PhotoLibraryLoader.OnPhotoLoaded {
    ImageView micImage;

    protected boolean needEditMode; // 다운로드 이후 에디트 모드로 진입할 경우
    protected boolean resDownloadChecked; // 에디트 모드 진입 시, 리소스 다운로드가 필요한지 체크하였는가?

    /** 방 주인과의 관계 */
    enum RoomRelation { Unknown, Me, BestFriend, Friend }

    /** myroom 모드 - 현재 모드 */
    enum UIMode { Init, Play, PetMenu, Edit, Empty }
    UIMode uiMode;
    boolean initDone;
    ItemControl focusedItemControl;

    /**
     * Decides the scenario, the room selector and whether the owner-only actions are allowed.
     */
    RoomRelation userRelation;
    ArrayList<Command> pendingCommands;
    void loadRoomData() {
        // Toy counts are refreshed only in Play mode. Rows without an item control are skipped.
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
    HorizontalListView itemListView;

    /* ===================================================================================================
    아이템 부착 모드 관리 로직
   =================================================================================================== */
    ArrayAdapter<RawDataItem> itemAdapter;
    ItemInfo.ItemCategory selectedCategory;
    protected FrameLayout mainMenuPanel;
    protected FrameLayout modePanel;
    final int commandTagSix;
    final int commandTagSeven;
    final int commandTagTen;
    UserPetInfo selectedPetInfo;

    JSONObject friendBody;
    String friendUid;
    UserPetInfo targetPetInfo;
    boolean itemMenuVisible;
    boolean voiceModeOn;
    View captureButton;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_main_cookie: showMainCookie(); break;
            case R.id.btn_toy_store: showToyStore(); break;
            case R.id.btn_road: {
                // The flag is only ever set to true, so it records that the road button was
                // pressed at least once.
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

            case R.id.layer_pet_name: case R.id.layer_voice_pet_name: renamePet(); break;
            case R.id.iv_my_profile: case R.id.layer_my_heart_panel: this.openUserProfile(); break;
            case R.id.btn_log: this.openUserLog(); break;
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

    boolean balloonShown;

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
                switch (which) {
                    // "0" stands for all themes and "-1" for the user's own items.
                    case 0: selectTheme(new ThemeData("0", NewMyRoomActivity.this.getString(R.string.myroom_ui_theme_all))); break;
                    case 1: selectTheme(new ThemeData("-1", NewMyRoomActivity.this.getString(R.string.myroom_ui_theme_my_items))); break;
                    // The dialog puts two fixed entries before the themes, so row n is theme n - 2
                    // of the same RawData list that built the dialog.
                    default: selectTheme(RawData.getInstance().getThemes()[which - 2]); break;
                }
            }
        });
        dlg.show();
    }

    ItemControl itemControl;
    Point itemMenuSize;

    void closePetMenu() {
        // Closing has an effect only while the pet menu is open.
        if (uiMode != UIMode.PetMenu) return;
        this.setUIMode(this.getDefaultMode(), false);
    }

    void sendLike() {
        // The like balloon is hidden before the request so it cannot be tapped twice.
        View heartBalloon = mainMenuPanel.findViewById(R.id.layer_like_balloon);
        if (heartBalloon != null) {
            heartBalloon.clearAnimation();
            heartBalloon.setVisibility(View.INVISIBLE);
        }
        AlertUtil.showProgress(this);

        JSONCommand command = new JSONCommand(this, Constants.getAPIUrl("SetLike"));
        command.setOnCommandResult(this);
        command.addPostBodyVariable("friendUid", friendUid);
        // The tag tells this result apart from the other requests that report to this activity.
        // Here 11 is SetLike, 10 is SetAchievement, 6 is SetPetName, 3 is FeedingPet and 2 is
        // GetUserInfo.
        command.setTag(11);
        command.execute();
    }

    @Override
    protected String getInitialPlayScenario() {
        // The play scenario depends on whose room this is, with any other friend using "froom".
        if (this.userRelation == RoomRelation.Me) return "myroom";
        else if (this.userRelation == RoomRelation.BestFriend) return "bffroom";
        return "froom";
    }
    void showRoomSelector() {
        if (this.userRelation == RoomRelation.Me) {
            new SelectMyRoomPopupView(this, popupController, this, this.currentRoomInfo.getColor()).show();
        }
        else {
            // A friend's room selector needs the friend's name, which is read from friendBody.
            String friendName = new HelloPetFriend(this.friendBody).getName();
            new SelectFriendRoomPopupView(this, popupController, this, this.roomInfos, this.currentRoomInfo, this.petInfos, friendName).show();
        }
    }

    void refreshRoomButton() {
        if (currentRoomInfo == null) return;
        if (userRelation == RoomRelation.Me) {
            // For the owner's room the entry is looked up again by room number, so the button
            // shows the current name and colour from MyProfile.
            currentRoomInfo = MyProfile.getRooms().findMyRoomByNo(currentRoomInfo.getRoomNo());
        }
        ((TextView)mainMenuPanel.findViewById(R.id.tv_my_room_name)).setText(currentRoomInfo.getRoomName());
        boolean isDefaultRoom = currentRoomInfo.isDefault();
        mainMenuPanel.findViewById(R.id.iv_default_room).setVisibility(isDefaultRoom ? View.VISIBLE : View.GONE);

        // Maps any room colour onto the seven button backgrounds 1..7, e.g. colour 8 gives 1 and
        // colour 14 gives 7. Colour 0 gives 0 because Java's remainder keeps the sign, so it falls
        // to the default background 1.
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
        // The "deco" achievement, if it has a reward and is not yet achieved, is unlocked on the
        // server first. Otherwise the item info is requested until the balloon has been shown, and
        // only then does edit mode open.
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
        HeartManager.getInstance().syncCount(true);

        // 리소스 다운로드가 필요하면 다운로드 이후에 에디트 모드로 진입한다
        this.resDownloadChecked = false;
        // The flag is cleared before the check so the check runs again for this entry.
        if (checkNeedDownloadResource() == false) {
            setUIMode(UIMode.Edit, false);
        }
        else {
            needEditMode = true;
            return;
        }
    }

    void unlockDecoAchievement() {
        AlertUtil.showProgress(this);
        JSONCommand cmd = new JSONCommand(this, Constants.getAPIUrl("SetAchievement"));
        cmd.setOnCommandResult(this);
        cmd.setTag(10);
        cmd.addPostBodyVariable("type", "deco");
        cmd.execute();
    }

    void renamePet() {
        // Only the owner can rename, and only with a pet selected.
        if (this.selectedPetControl == null || this.userRelation != RoomRelation.Me) return;
        final UserPetInfo pet = this.selectedPetControl.getUserPetInfo();
        // An alter-name value of 0 means the pet was already renamed, so no rename is offered.
        if (pet.getAlterName() == 0) {
            AlertUtil.showAlertOK(this, this.getString(R.string.myroom_already_renamed));
        }
        else {
            AlertUtil.OnAlertEditResult listener = new AlertUtil.OnAlertEditResult() {
                @Override
                public void onAlertEditResult(int tag, Object data, String text) {
                    // The pet comes back through the alert's data argument, not from the enclosing
                    // method.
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
        // The command's data holds only the new name, so the pet is kept in selectedPetInfo for
        // the result.
        this.selectedPetInfo = pet;

        AlertUtil.showProgress(this);

        JSONCommand command = new JSONCommand(this, Constants.getAPIUrl("SetPetName"));
        MyProfile.getInstance().addUserDataSerial(command, 1, false);
        command.setOnCommandResult(this);
        command.setData(newPetName);
        command.setTag(6);
        command.addPostBodyVariable("petUid", pet.getObjId());
        command.addPostBodyVariable("name", newPetName);
        command.execute();
    }

    void openUserLog() {
        // Banned users get a message instead of the log; the same check guards hello and the pet
        // cafe.
        if (MyProfile.getProfile().showBannedMessage(this)) return;

        Intent intent = new Intent(this, UserLogActivity.class);
        // Friend details are added only for someone else's room; without them the log is the
        // user's own.
        if (this.userRelation != RoomRelation.Me) {
            intent.putExtra("friendUid", this.friendUid);
            intent.putExtra("friendName", new HelloPetFriend(this.friendBody).getName());
        }
        startActivity(intent);
    }

    void openUserProfile() {
        Intent intent = new Intent(this, UserProfileActivity.class);
        if (this.userRelation != RoomRelation.Me) {
            intent.putExtra("friendUid", this.friendUid);
            // Visiting a friend's profile from their room hides the visit option.
            intent.putExtra("hideVisit", true);
        }
        startActivity(intent);
    }

    protected void onClickBtnHello() {
        if (MyProfile.getProfile().showBannedMessage(this)) return;
        // With no friends there is nobody to greet, so the friend list opens instead.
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
        // Sharing needs the KakaoTalk app, found by its package name.
        if (!AppUtil.isAppInstalled(this, "com.kakao.talk")) {
            AlertUtil.showAlertOK(this, String.format(this.getString(R.string.myroom_alert_need_install_app), this.getString(R.string.home_ui_app_kakao_talk)));
            return;
        }

        // From Android 6 storage needs a runtime grant. The pressed view is kept in captureButton
        // while permission request 28 is pending.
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

        // Feeding all costs one cookie per pet; for example, three pets with two cookies leads to
        // the offer to get more cookies.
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
        // Without pets there is nothing to feed, so no request is sent. Feeding all with zero pets
        // ends here as well.
        if (this.petControls.size() == 0) return;
        JSONCommand command = new JSONCommand(this, Constants.getAPIUrl("FeedingPet"));
        MyProfile.getInstance().addUserDataSerial(command, 191, false);
        // The command is queued in pendingCommands before it runs, and updateFeedButton is called
        // only after that.
        pendingCommands.add(command);
        if (selectedPet != null) {
            command.addPostBodyVariable("petUid", selectedPet.getUserPetInfo().getObjId());
        }
        else {
            // When feeding all, the request names the first pet and the cookie count says how many
            // are fed.
            command.addPostBodyVariable("petUid", this.petControls.get(0).getUserPetInfo().getObjId());
        }
        command.addPostBodyVariable("cookie", count + "");
        command.setTag(3);
        // Only a single-pet feed attaches its pet as data. Feeding all with exactly one pet also
        // sends count 1, but the data is then null.
        if (count == 1) command.setData(selectedPet);

        command.setOnCommandResult(this);
        command.execute();

        updateFeedButton();
    }

    protected void requestFriendInfo() {
        AlertUtil.showProgress(this);
        JSONCommand cmd = new JSONCommand(this, Constants.getAPIUrl("GetUserInfo"));
        cmd.setOnCommandResult(this);
        cmd.setTag(2);
        cmd.addPostBodyVariable("targetUid", friendUid);
        cmd.execute();
    }

    protected void showFriendList() { startActivity(new Intent(this, FriendListActivity.class)); }

    protected void showPetCafe() {
        if (MyProfile.getProfile().showBannedMessage(this)) return;
        startActivity(new Intent(this, ArticleListActivity.class));
    }
    protected void showPetPark() {
        startActivity(new Intent(this, PetParkActivity.class));
    }
    protected void showMound() {
        startActivity(new Intent(this, MoundActivity.class));
    }


}
