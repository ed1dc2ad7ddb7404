package com.qualavik.mylittlepet.ui.main;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.pattern.Command;
import app.pattern.JSONCommand;
import app.util.AlertUtil;
import app.util.Logger;
import app.util.TextUtil;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.data.RoadProc;
import com.qualavik.mylittlepet.data.RoomItemInfo;
import com.qualavik.mylittlepet.data.ThemeData;
import com.qualavik.mylittlepet.global.AppConfig;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.EditRoomManager;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.SpeechSessionMngr;
import com.qualavik.mylittlepet.pet.ItemControl;
import com.qualavik.mylittlepet.pet.ItemInfo;
import com.qualavik.mylittlepet.ui.common.HorizontalScrollViewEx;
import com.qualavik.mylittlepet.ui.masterroad.RoadActivity;
import com.qualavik.mylittlepet.ui.masterroad.RoadStartActivity;
import com.qualavik.mylittlepet.ui.petpark.MyCookieActivity;
import com.qualavik.mylittlepet.ui.petpark.ToyStoreActivity;
import com.qualavik.mylittlepet.ui.photo.LoadPhotoCommand;
import com.qualavik.mylittlepet.ui.photo.PhotoLibraryLoader;
import com.qualavik.mylittlepet.ui.photo.PhotoStateData;
import com.qualavik.mylittlepet.ui.popups.ConfirmSaveDecoPopupView;
import com.qualavik.mylittlepet.ui.popups.VoiceCommandPopupDialog;
import com.qualavik.mylittlepet.voice.BaseSpeechAdapter;
import java.util.ArrayList;

public class NewMyRoomActivity extends BaseUserRoomActivity implements View.OnClickListener, Command.OnCommandCompletedListener,
        HorizontalScrollViewEx.OnViewSizeChangedListener, PhotoLibraryLoader.OnPhotoLoaded
{
    enum OwnerRelation
    {
        Unknown,
        Me,
        BestFriend,
        Friend
    }

    enum UIMode
    {
        Init,
        Play,
        PetMenu,
        Edit, // 꾸미기 모드
        Empty,
    }

    UIMode uiMode;

    protected FrameLayout modePanel;
    protected FrameLayout mainMenuPanel;

    ItemInfo.ItemCategory selectedCategory;
    ItemControl focusedItemControl;
    PhotoLibraryLoader photoLoader;
    boolean roadPopupChecked;

    boolean loading;
    TextView recognizedTextView;
    ImageView micImage;

    boolean pendingReload;
    boolean decoReloadFlag;
    long lastActionTime;
    final int commandTagTen;

    /**
     * The checks run in order: a wallpaper and a floor are both required, then the room must be
     * modified, and only then is the cost compared. The first check that fails shows its alert and
     * stops.
     */
    protected void confirmSaveDeco()
    {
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

        // With nothing changed, confirming drops the edit state and returns to Play without a
        // forced rebuild. Leaving Edit still reloads the room.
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
            // A shortfall shows both the full cost and the missing amount. For example, if 120 is
            // needed and 80 is owned, it shows 120 and 40. Only the cookie version offers to open
            // the cookie screen.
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
                // Costs below 50 get a plain confirm. A cost of 50 or more opens the popup, which
                // can also notify friends.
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
                    // Tells the popup whether the room being edited is not the profile's default
                    // room.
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
                            // A cancelled popup sends nothing.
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
        // photoLoader may never have been created, so its state is saved only when it exists.
        if (photoLoader != null)
        {
           photoLoader.handleOnSaveInstanceState(outState);
        }
    }

    /**
     * Sends the decoration changes in one SetRoomDeco request, with result tag 1. When any added
     * item needs a picture, the request waits until those pictures have loaded and been attached.
     */
    protected void sendSetRoomDecoRequest(boolean sendToFriends)
    {
        // lastActionTime is set only while it is still zero, and nothing here clears it. So
        // repeated saves from this screen send the same orderId.
        if (lastActionTime == 0)
        {
            lastActionTime = AppConfig.getCurrentServerTime();
        }
        // Remembers whether this save also notifies friends, after the request has been issued.
        decoReloadFlag = sendToFriends;
        AlertUtil.showProgress(this);
        final JSONCommand cmd = new JSONCommand(this, Constants.getAPIUrl("SetRoomDeco"));
        cmd.setOnCommandResult(this);
        cmd.setTag(1);

        cmd.addPostBodyVariable("costType", EditRoomManager.getInstance().getCostMode() == EditRoomManager.CostMode.Heart ? "H" : "C");
        cmd.addPostBodyVariable("roomNo", "" + currentRoomInfo.getRoomNo());

        // send actionID
        cmd.addPostBodyVariable("orderId", "" + lastActionTime);

        if (sendToFriends)
        {
            cmd.addPostBodyVariable("isNotice", "Y");
        }

        // checkAddedItems runs before the item strings are built. addedItemList starts empty, and
        // getModifiedItemsString gets the same list only after getAddedItemsString has had it, so
        // these three calls must stay in this order.
        EditRoomManager.getInstance().checkAddedItems();
        ArrayList<RoomItemInfo> addedItemList = new ArrayList<RoomItemInfo>();
        String addedItems = EditRoomManager.getInstance().getAddedItemsString(addedItemList);
        String removedItems = EditRoomManager.getInstance().getRemovedItemsString();
        String movedItems = EditRoomManager.getInstance().getModifiedItemsString(addedItemList);

        // The cost is carried on the command itself, so the tag-1 result handler can read the
        // amount that was charged.
        cmd.setData(EditRoomManager.getInstance().getNeededCost());
        if (addedItems != null) cmd.addPostBodyVariable("itemsAdd", addedItems);
        if (removedItems != null) cmd.addPostBodyVariable("itemsDel", removedItems);
        if (movedItems != null) cmd.addPostBodyVariable("itemsMod", movedItems);

        // The size of addedItemList decides how many image and thumbnail pairs are uploaded. Zero
        // means the request goes out at once.
        int photoCount = addedItemList.size();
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
                // An item without an object id is labelled "img_" plus its 1-based position. For
                // example, with two items where only the second lacks an id, the labels are "<id
                // of first>" and "img_2".
                if (itemInfo.getObjId() == null)
                    photoDataList[i].setData("img_" + (i + 1));
                else
                    photoDataList[i].setData(itemInfo.getObjId());
            }
            LoadPhotoCommand photoCommand = new LoadPhotoCommand(photoDataList, 1024, 160, 160, false);
            // The pending JSON command rides on the photo command, so the callback can finish and
            // send it.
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
                        // One missing bitmap or thumbnail cancels the whole save. The progress
                        // shown earlier is hidden here, because no request will follow.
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
                        for (PhotoStateData photoData : photoDataList)
                        {
                            // Upload indexes are 0-based and follow the same order as the labels
                            // in imageInfo. Entry k of imageInfo describes image[k] and thumb[k].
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
        // A modified room asks before discarding. In that case the mode change is forced, so the
        // panel is rebuilt and the room reloaded.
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
        // The flag is set even when no road screen opens, so the check counts as done either way.
        roadPopupChecked = true;
        RoadProc proc = MyProfile.getProfile().getRoadProc();
        if (proc != null && proc.isActivated())
        {
            // An activated road that is neither started nor completed opens the start screen. Any
            // other activated state opens the road screen itself.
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
        // Before Android M, the permission is granted at install. From M on, a missing grant
        // triggers a request with code 26 and voice mode does not start.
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
        if (selectedPetControl.supportVoiceRecord())
        {
            // When the pet supports recording, each start picks the recognizer or the recorder
            // with even odds.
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
        // The loading field is the voice-mode flag. Setting the state it already holds does
        // nothing, which keeps the panel animations from running twice.
        if (isVoice == loading) return;
        loading = isVoice;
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
            // Leaving voice mode also stops the selected pet's speech session.
            SpeechSessionMngr.getInstance().stopSession(selectedPetControl, false);
        }
    }

    protected void showVoiceAnim(boolean show, boolean recognized)
    {
        if (show)
        {
            int resourceID = recognized ? R.drawable.mic_found_anim2 : R.drawable.mic_anim2;
            micImage.setImageResource(resourceID);
            AnimationDrawable anim = (AnimationDrawable) micImage.getDrawable();
            // The mic resource may not yield an AnimationDrawable. In that case the image is shown
            // without starting an animation.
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
        // Both the localized pet-name placeholder and the literal "[PET_NAME]" are replaced with
        // the selected pet's name.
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

        // force rebuilds the panel even when the mode does not change.
        if (!force && this.uiMode == newUIMode) return;
        // Voice mode is closed without animation, because its panel is about to be removed.
        if (loading) setVoiceMode(false, false);

        // The slide-in animation plays only when a panel was already showing, so the first call
        // places the panel without animating it.
        boolean startAnim = modePanel != null;
        // The room controls reload on every entry into or exit from Edit, or on a forced call.
        boolean needReload = force || (this.uiMode == UIMode.Edit && newUIMode != UIMode.Edit) || (this.uiMode != UIMode.Edit && newUIMode == UIMode.Edit);

        this.uiMode = newUIMode;
        if (modePanel != null)
        {
            modePanel.clearAnimation();
            rootView.removeView(modePanel);
            modePanel = null;
        }
        hideItemMenu();
        focusedItemControl = null;

        // The category selection survives only in Edit, and the pet selection survives only in
        // PetMenu.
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

        // Init and Empty have no layout, so modePanel stays null in those modes.
        if (panelResource != 0)
        {
            modePanel = (FrameLayout) safeInflate(panelResource);
            FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParam.gravity = Gravity.BOTTOM;
            rootView.addView(modePanel, layoutParam);
        }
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
        updateUserProfile();
        // If entering Edit focused nothing, the topmost item is selected under the theme built
        // with id "-1". An empty room falls back to the Wallpaper category.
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
        // Init mode hides every main-menu entry and the shared panels.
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
}
