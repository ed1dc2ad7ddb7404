package com.qualavik.mylittlepet.ui.main;

import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.pattern.EventDispatcher;
import app.pattern.JSONCommand;
import app.util.AlertUtil;
import app.util.DisplayUtil;
import app.util.JSONUtil;
import app.util.PrefUtil;
import app.util.TextUtil;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.data.HelloPetFriend;
import com.qualavik.mylittlepet.data.MyItemInfo;
import com.qualavik.mylittlepet.data.RawDataItem;
import com.qualavik.mylittlepet.data.RoomItemInfo;
import com.qualavik.mylittlepet.data.ThemeData;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.global.AppConfig;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.EditRoomManager;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.RawData;
import com.qualavik.mylittlepet.global.SoundManager;
import com.qualavik.mylittlepet.pet.ItemControl;
import com.qualavik.mylittlepet.pet.ItemInfo;
import com.qualavik.mylittlepet.ui.common.HorizontalListView;
import com.qualavik.mylittlepet.ui.common.HorizontalScrollViewEx;
import com.qualavik.mylittlepet.ui.photo.PhotoLibraryLoader;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONException;
import org.json.JSONObject;

public class NewMyRoomActivity extends BaseUserRoomActivity
        implements View.OnClickListener, Command.OnCommandCompletedListener, HorizontalScrollViewEx.OnViewSizeChangedListener, PhotoLibraryLoader.OnPhotoLoaded {

    enum UIMode {
        Init,
        Play,
        PetMenu,
        Edit,
        Empty
    }

    enum ChancePopupType {
        None,
        MainPetChance,
        MainPetChance2,
        MainCookieChance
    }

    enum RoomRelation {
        Unknown,
        Me,
        BestFriend,
        Friend
    }

    static boolean needsRefresh;

    final int commandTagThree;
    final int commandTagOne;

    protected FrameLayout mainMenuPanel;
    protected FrameLayout modePanel;

    // 현재 UI 모드
    UIMode uiMode;
    boolean initDone;

    boolean isUsingItem;
    protected boolean needUpdateProfile;

    UserPetInfo selectedPetInfo;
    ItemControl itemControl;

    // 편집모드 - 아이템 종류 목록
    HorizontalListView itemListView;
    ArrayAdapter<RawDataItem> itemAdapter;
    ItemInfo.ItemCategory selectedCategory;
    UserPetInfo helloPetInfo;
    boolean isBlogPet;

    Point itemMenuSize;
    long lastActionTime;
    boolean balloonShown;

    String lastMessage;

    String friendUid;
    JSONObject friendBody;
    String badgeKey;

    View captureButton;

    RoomRelation userRelation;

    ArrayList<Command> pendingCommands;

    protected void addItemToMyRoom(RawDataItem itemInfo) {

        ItemInfo.ItemCategory itemType = ItemInfo.getItemCategoryFromUid(itemInfo.getObjId());
        // A floor must exist before any other item is placed, and a wallpaper must exist before
        // anything other than a floor or wallpaper; otherwise the add is silently ignored.
        if ((itemType != ItemInfo.ItemCategory.Floor) && (findItemControlByItemType(ItemInfo.ItemCategory.Floor) == null))
            return;      // 그라운드 없음
        if ((itemType != ItemInfo.ItemCategory.Wallpaper) && (itemType != ItemInfo.ItemCategory.Floor) && (findItemControlByItemType(ItemInfo.ItemCategory.Wallpaper) == null))
            return;      // 백그라운드 없음

        // Items of theme "00" are limited to the owned count, so the editor can never place more
        // copies than getMyItemCount reports.
        if ("00".equals(itemInfo.getTheme())) {
            // 기본테마 - 개수 제한
            int itemCount = EditRoomManager.getInstance().getMyItemCount(itemInfo.getObjId());
            int editCount = EditRoomManager.getInstance().getEditingItemCount(itemInfo.getObjId());
            if (editCount >= itemCount) return;
        }

        // 주의 : 중앙 부근 한 점에 아이템이 추가된다. - 아이템이 겹쳐지지 않게.
        PointF pt = getUnoverlappedPosition((scrollView.getScrollX() + scrollView.getWidth()/2.0f) / bgWidth, 0.5f);
        Integer zOrder = null;
        int viewIndex = -1;

        // 배경종류 아이템 : 이미 있던 것들은 제거하고 추가한다.
        if ((itemType == ItemInfo.ItemCategory.Wallpaper) || (itemType == ItemInfo.ItemCategory.Floor)) {
            ArrayList<ItemControl> controls = findItemControlsByItemType(itemType);
            // No control of this category at this point means the room state is inconsistent; the
            // alert reloads the room instead of adding.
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
        // viewIndex stays -1 for ordinary items and is the old background's child index for
        // replacements.
        itemControl = addItem(roomItemInfo, dt, viewIndex);

        EditRoomManager.getInstance().addItem(roomItemInfo);
        EditRoomManager.getInstance().checkAddedItems();
        updateNeedCookieCount();
    }


    /**
     * Clamps both coordinates to 0..1, then nudges the point while it exactly equals another
     * item's position, so stacked items stay separately touchable.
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

    /**
     * Takes the zOrder of the last control in itemControls as the top one; an empty room yields 0,
     * so the first added item gets 1.
     */
    protected int getLastZOrder() {
        int len = this.itemControls.size();
        if (len == 0) return 0;

        ItemControl lastControl = this.itemControls.get(len-1);
        return lastControl.getUserItemInfo().getZOrder();
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // 메인메뉴 버튼 클릭 처리
    protected void toggleConfirmHomePet() {
        UserPetInfo petInfo = selectedPetControl.getUserPetInfo();
        String petUid = petInfo.getObjId();

        if (! MyProfile.getPets().isPetAtHome(petUid)) {
            // Sending a pet home is capped at 3 home pets; bringing one back to the room has no
            // limit.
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
        UserPetInfo petInfo = selectedPetControl.getUserPetInfo();
        String petUid = petInfo.getObjId();

        boolean isAtHome = MyProfile.getPets().isPetAtHome(petUid);
        // Flips the stored flag, so this must run only once per confirmation.
        MyProfile.getPets().setIsPetAtHome(petUid, !isAtHome);
        updateHomePetButton();
    }

    protected void updateHomePetButton() {
        UserPetInfo petInfo = selectedPetControl.getUserPetInfo();
        String petUid = petInfo.getObjId();

        boolean atHome = MyProfile.getPets().isPetAtHome(petUid);
        if (modePanel != null) {
            View v = modePanel.findViewById(R.id.iv_home_toggle);
            v.setSelected(atHome);

            View btn = modePanel.findViewById(R.id.btn_home_toggle);
            // Only the room owner may toggle; for friends the button stays visible but disabled at
            // half opacity.
            btn.setEnabled(userRelation == RoomRelation.Me);
            btn.setAlpha((userRelation == RoomRelation.Me)?1.0f:0.5f);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // 편집 모드
    protected void selectTheme(ThemeData themeInfo) {
        this.badgeKey = themeInfo.getTheme();

        // 0 -> 기본
        if ("0".equals(badgeKey)) {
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
            if ("-1".equals(badgeKey)) {
                MyItemInfo[] userItems = MyProfile.getItems().getMyItemInfos();
                for (MyItemInfo userItemInfo : userItems) {
                    String itemID = userItemInfo.getItemId();
                    RawDataItem rawData = RawData.getInstance().findItemData(itemID);
                    // Owned items may repeat the same item id, so the map keeps one entry per id;
                    // ids with no raw data are skipped.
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
            // About 5.5 cells per screen width, e.g. 1080 px / 5.5 = 196 px per cell.
            int width = (int)(DisplayUtil.getDisplayWidth(false) / 5.5f);

            itemListView.setAdapter(itemAdapter, width);
        }
    }

    protected void selectItemCategory(ItemInfo.ItemCategory category) {
        // Re-selecting the current category does not rebuild the adapter.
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
        boolean heartMode = (EditRoomManager.getInstance().getCostMode() == EditRoomManager.CostMode.Heart);
        int cost = EditRoomManager.getInstance().getNeededCost();

        // The label depends on the cost mode; when the edit panel with that label is absent,
        // nothing is updated.
        TextView tvCookieCount = (TextView)findViewById(heartMode ? R.id.tv_heart_cost : R.id.tv_cookie_cost);
        if (tvCookieCount == null) return;

        tvCookieCount.setText(TextUtil.getCommaNumber(cost));
        // The adapter is invalidated so the cells redraw with the new counts.
        if (itemAdapter != null) itemAdapter.notifyDataSetInvalidated();
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // 각종 응답 처리
    @Override
    public void onCommandCompleted(Command command) {
        // Results that arrive after the activity is destroyed are dropped before any UI is
        // touched.
        if (isActivityDestroyed) return;

        // The progress dialog is hidden for every tag, including ones that never showed it.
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
        AlertUtil.showProgress(this);

        JSONCommand moveCommand = new JSONCommand(this, Constants.getAPIUrl("MovePet"));
        MyProfile.getInstance().addUserDataSerial(moveCommand, 33, false);

        // Parameters
        moveCommand.addPostBodyVariable("petUids", petInfo.getObjId());
        moveCommand.addPostBodyVariable("roomNo", ""+currentRoomInfo.getRoomNo());
        // The pet travels with the command so handleMovePetCommand can update it.
        moveCommand.setData(petInfo);

        moveCommand.setTag(12);
        moveCommand.setOnCommandResult(this);
        moveCommand.execute();
    }

    void handleMovePetCommand(JSONCommand cmd) {
        if (cmd.getErrorCode() != 0) {
            AlertUtil.showAlertOK(this, cmd.getErrorMsg());
            return;
        }

        UserPetInfo petInfo = (UserPetInfo)cmd.getData();
        JSONObject body = cmd.getBody();
        // When the server returns a "pets" object it becomes the source of truth; otherwise only
        // the local room number is changed and saved.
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
        // In edit mode the pet is not placed into the room view, only the data and the event are
        // updated.
        if (uiMode != UIMode.Edit) {
            addPet(petInfo, new Point());
            updateFeedButton();
        }
    }

    void onJsonResult(JSONCommand cmd) {
        if (cmd.getErrorCode() != 0) {
            AlertUtil.showAlertOK(this, cmd.getErrorMsg());
        }
        else {
            JSONObject body = cmd.getBody();
            long myHeart = JSONUtil.getJsonLong(body, "myHeart", 0);
            long friendHeart = JSONUtil.getJsonLong(body, "friendHeart", 0);

            MyProfile.getProfile().updateHeart(myHeart);
            try {
                // Copying roomNoticeDate into likeDate makes likeTime no longer older than
                // roomNoticeTime, which is what hides the like layer in updateLikeLayer.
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

            // The 1.3 s delay lets the heart animation play before the layer is re-evaluated;
            // pendingCommands holds the command until it completes.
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

        // The layer is shown only for a loaded friend's room.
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

        // All four conditions are needed: not yet liked since the notice, within the window, the
        // noticed room is the one shown, and that room is the default.
        enableHeartRequest = ((likeTime < roomNoticeTime) && (todayTime < expireTime) && (roomNo == currentRoomInfo.getRoomNo()) && currentRoomInfo.isDefault());
        heartLayer.setVisibility(enableHeartRequest?View.VISIBLE:View.GONE);

        // 설명 : 처음 한번만
        if (enableHeartRequest) {
            ImageView ivLike = (ImageView) heartLayer.findViewById(R.id.iv_like);
            AnimationDrawable heartAnim = (AnimationDrawable) ivLike.getDrawable();
            heartAnim.start();

            final String DESC_KEY = "can.show.like.desc";
            boolean likeDesc = PrefUtil.getBoolValue(this, DESC_KEY, true);
            View layerDesc = heartLayer.findViewById(R.id.layer_like_balloon);
            layerDesc.setVisibility(likeDesc ? View.VISIBLE : View.INVISIBLE);

            if (likeDesc) {
                // The flag is cleared before the balloon is shown, so the description appears only
                // once per install even if the balloon is interrupted.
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
                    // After the reward alert, tapping OK reopens decoration mode.
                    onDecoClicked();
                }
            });
        }
    }

    @Override
    protected void showOfferWall(int style) {
        // The flag is set before the offer wall opens, so it is already set when control returns.
        needUpdateProfile = true;
        super.showOfferWall(style);
    }

    void handleItemSaleInfoCommand(JSONCommand cmd) {
        if (cmd.getErrorCode() == 0) {
            // balloonShown marks that sale info was loaded.
            balloonShown = true;            // 처리 완료되었음을 알린다.
            RawData.getInstance().updateItemSaleInfo(cmd.getBody());
        }
        else {
            // A failed sale-info request blocks edit mode only when no item data has ever been
            // loaded; with cached data, editing continues with it.
            if (RawData.getInstance().getRawDataItemsDate() == 0) {
                AlertUtil.showAlertOK(this, cmd.getErrorMsg());
                return;
            }
        }

        enterEditMode();
    }

    void handleRecoverMemberCommand(JSONCommand cmd) {
        if (cmd.getErrorCode() == 0) {
            // The member uid is switched before the login data is applied, so the profile is
            // stored under the recovered member.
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
            if (JSONUtil.getJsonObject(body, "pets") == null) {
                // cmd.getData() holds the new name sent with the request; it is applied locally
                // only when the server did not return the pets.
                selectedPetControl.getUserPetInfo().renamePet((String)cmd.getData());
                MyProfile.getPets().saveToFile(this, true);
            }
            else MyProfile.getInstance().setLoginData(body, false);
            updateUserProfile();
            refreshPetNameLabels();
            AlertUtil.showAlertOK(this, getString(R.string.myroom_renamed));
        }
    }

    void handleNameNewPetCommand(JSONCommand cmd) {
        if (cmd.getErrorCode() != 0) AlertUtil.showAlertOK(this, cmd.getErrorMsg());
        else {
            JSONObject body = cmd.getBody();
            if ((body != null) && (JSONUtil.getJsonObject(body, "pets") != null)) {
                MyProfile.getInstance().setLoginData(body, false);

                // 오브젝트 교체하고
                selectedPetInfo = MyProfile.getPets().findMyPetInfoFromPetUid(selectedPetInfo.getObjId());
            }
            else {
                // Without server pet data, the name is changed locally and persisted instead.
                selectedPetInfo.renamePet((String) cmd.getData());
                MyProfile.getPets().saveToFile(this, true);
            }

            updateUserProfile();
            onPetAdopted(selectedPetInfo.getPetId(), selectedPetInfo.getObjId());
        }
    }

    void handleNamePetCommand(JSONCommand cmd) {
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

}
