package com.qualavik.mylittlepet.ui.main;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.util.DisplayUtil;
import app.util.Logger;
import app.util.TextUtil;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.data.PlayingToy;
import com.qualavik.mylittlepet.data.Problem;
import com.qualavik.mylittlepet.data.RawDataItem;
import com.qualavik.mylittlepet.data.RoomItemInfo;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.data.UserRoomInfo;
import com.qualavik.mylittlepet.global.EditRoomManager;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.ProblemManager;
import com.qualavik.mylittlepet.global.RawData;
import com.qualavik.mylittlepet.global.SoundManager;
import com.qualavik.mylittlepet.pet.ItemControl;
import com.qualavik.mylittlepet.pet.ItemInfo;
import com.qualavik.mylittlepet.pet.ObjControlBase;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.ui.common.HorizontalListView;
import com.qualavik.mylittlepet.ui.common.HorizontalScrollViewEx;
import com.qualavik.mylittlepet.ui.petcafe.ArticleMediaData;
import com.qualavik.mylittlepet.ui.petcafe.PhotoViewActivity;
import com.qualavik.mylittlepet.ui.photo.PhotoLibraryLoader;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONException;
import org.json.JSONObject;

public class NewMyRoomActivity extends BaseUserRoomActivity implements View.OnClickListener,
        Command.OnCommandCompletedListener, HorizontalScrollViewEx.OnViewSizeChangedListener, PhotoLibraryLoader.OnPhotoLoaded
{
    final int commandTag;

    protected FrameLayout mainMenuPanel;
    protected FrameLayout modePanel;
    HorizontalListView itemListView;
    ArrayAdapter<RawDataItem> itemAdapter;
    ItemInfo.ItemCategory selectedCategory;
    ItemControl focusedItemControl;
    protected View itemMenuView;
    Point itemMenuSize;
    PhotoLibraryLoader photoLoader;
    ItemControl itemControl; // need delayed focus
    View captureButton;
    protected boolean isCapturing;
    TextView recognizedTextView;
    UserPetInfo targetPetInfo;
    int extraValue;
    String userUid;
    ArrayList<Command> pendingCommands;
    boolean resetRequested;

    String pendingMessage;
    boolean pendingFlag;
    String lastMessage;
    boolean loading;
    boolean pendingReload;

    void showToast(String message) {
        TextView tv = (TextView) this.findViewById(R.id.tv_toast_message);
        tv.setText(message);
        tv.setVisibility(View.VISIBLE);

        ControlUtil.fadeOutAndHideView(tv,1000,1000);
    }

    /**
     * Skips while the activity is destroyed or the scroll view has not been laid out, so
     * needReloadObjs stays set and a later call can retry. Past that point the flag is cleared
     * even if the relation is Unknown and nothing loads.
     */
    protected void reloadRoomControls() {
        if(isActivityDestroyed) {
            return;
        }
        if(scrollView.getHeight() == 0) {
            return;
        }
        needReloadObjs = false;
        if(Logger.canLog) {
            Logger.writeLog(Logger.TAG_LIFECYCLE, "reloadRoomControls");
        }

        if(userRelation == RoomRelation.Unknown) {
            if(Logger.canLog) {
                Logger.writeLog(Logger.TAG_LIFECYCLE, "Unknown Type");
            }
            return ;
        }

        else if(userRelation == RoomRelation.Me) {
            roomInfos = MyProfile.getRooms().getMyRoomInfos();
            petInfos = MyProfile.getPets().getMyPetInfos();

            // 현재 방이 있는 경우에는 새 정보로 다시 읽어들인다.
            if(currentRoomInfo != null) {
                // The room is looked up again by number, so it becomes null if that room no longer
                // exists. The fallback below then chooses another room.
                currentRoomInfo = MyProfile.getRooms().findMyRoomByNo(currentRoomInfo.getRoomNo());
            }

        } else {
            if(friendBody == null) {
                return ;
            }
        }

        if(roomInfos != null && roomInfos.length != 0) {
            // show first room
            UserRoomInfo room = currentRoomInfo;
            // Room choice runs in order: the current room, then the room numbered by
            // getInitialRoomNo (0 means none), then the first default room, then roomInfos[0].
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

            if(uiMode == UIMode.Edit) {
                EditRoomManager.getInstance().startEdit(currentRoomInfo);
            }

            updateFeedButton();
            refreshRoomButton();

        } else {
            // With an empty room list only a problem is recorded, and the controls already shown
            // are left unchanged.
            ProblemManager.getInstance().writeProblem(new Problem("ROOM", "No RoomInfo!!"));
        }
    }

    /**
     * Returns the first room with a matching number, or null when there is no list or no match.
     */
    UserRoomInfo findRoomByNo(int roomNo) {
        if(roomInfos == null)
            return null;
        for(UserRoomInfo room : roomInfos) {
            if(roomNo == room.getRoomNo())
                return room;
        }
        return null;
    }

    String newPetUid;
    protected boolean needReloadObjs;

    /**
     * newPetUid is consumed on the first call even when no pet matches it, so the adoption
     * animation gets at most one chance per uid.
     */
    boolean checkNewPetPopup() {
        if(newPetUid != null) {
            // 새로운 Pet 정보를 가져온다.
            selectedPetInfo = MyProfile.getPets().findMyPetInfoFromPetUid(newPetUid);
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
        // helloPetInfo is cleared before the search, so the greeting plays at most once. It is
        // dropped if that pet has no control in the room.
        if(helloPetInfo != null) {
            String objId = helloPetInfo.getObjId();
            helloPetInfo = null;
            for(PetControl control : petControls) {
                if(objId.equals(control.getUserPetInfo().getObjId())) {
                    control.playNewScenarioByEvent("hello", true);
                    return;
                }
            }
        }
    }

    UserPetInfo selectedPetInfo;

    @Override
    boolean isSelectedPet(String objId) {
        return selectedPetInfo != null && selectedPetInfo.getObjId().equals(objId);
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
        Friend,
    };

    RoomRelation userRelation;
    JSONObject friendBody;
    String friendUid;

    enum UIMode {
        Init, Play, PetMenu, Edit, Empty
    };

    UIMode uiMode;
    boolean backgroundSet;

    @Override
    public void onObjStartDragging(ObjControlBase control, Point pt) {
        super.onObjStartDragging(control, pt);
        if (uiMode == UIMode.Edit && control instanceof ItemControl) {
            selectItem((ItemControl)control);
        }
    }
    @Override
    public void onObjEndDragging(ObjControlBase control, Point pt) {
        if (uiMode == UIMode.Edit && control instanceof ItemControl) {
            // The placement is saved before the base class finishes the drag, and the item stays
            // selected afterwards.
            savePlacedItem(control);
            selectItem((ItemControl)control);
        }
        super.onObjEndDragging(control, pt);
    }

    @Override
    public void onObjSingleTapped(ObjControlBase control, Point pt) {
        if (control instanceof ItemControl) {
            if(uiMode == UIMode.Edit) {
                selectItem((ItemControl) control);
            } else {
                ItemInfo.ItemCategory type = ((ItemControl)control).getItemCategory();
                // Outside edit mode, a tap on the wallpaper or floor shows or hides the menus,
                // except while capturing.
                if(!isCapturing && (type == ItemInfo.ItemCategory.Wallpaper || type == ItemInfo.ItemCategory.Floor))
                    toggleMenu();
            }
        } else if (control instanceof PetControl) {
            showPetMenu((PetControl)control);
        }
    }

    protected boolean menuVisible;
    @Override
    public void onObjDoubleTapped(ObjControlBase control, Point pt) {
        super.onObjDoubleTapped(control, pt);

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

            // A single photo entry built from the item's stored URL. JSONObject.put only throws
            // for a null key or a non-finite number, so these string puts do not reach the catch.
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
        menuVisible = !menuVisible;
        // Hiding the menus while pendingFlag is set also turns voice mode off.
        if(!menuVisible && pendingFlag)
            setVoiceMode(false, false);
        // Each panel slides off toward its own edge: the function menu goes left, the profile goes
        // right, the room button goes up and the mode panel goes down.
        ControlUtil.moveAndHideView(menuVisible, mainMenuPanel.findViewById(R.id.layer_func_menu), -0.5f, 0);
        ControlUtil.moveAndHideView(menuVisible, mainMenuPanel.findViewById(R.id.layer_profile_panel), 0.5f, 0);
        ControlUtil.moveAndHideView(menuVisible, mainMenuPanel.findViewById(R.id.layer_my_room_button), 0, -0.5f);

        if(modePanel != null)
            ControlUtil.moveAndHideView(menuVisible, modePanel, 0, 0.5f);
    }

    @Override
    public void onObjResourceReady(ObjControlBase control) {
        if(!isEditingMode()) {
            control.setSupportDoubleTap(control.getObjResource().hasDoubleTapScenario());
        }

        // The root background becomes black once, when the first object resource is ready.
        if(!backgroundSet) {
            backgroundSet = true;
            rootView.setBackgroundColor(Color.BLACK);
        }

        if (control instanceof ItemControl) {
            ItemControl itemControl = (ItemControl)control;

            if(!isEditingMode() && itemControl.hasPhotoConatiner()) {
                control.setSupportDoubleTap(true);
            }

            if(itemControl.getItemCategory() == ItemInfo.ItemCategory.Floor) {
                String strRatio = itemControl.getItemInfo().getExtra();
                // The floor item's extra string holds the bottom ratio. When it is absent,
                // bottomRatio keeps its previous value.
                if(strRatio != null)
                    bottomRatio = Float.valueOf(strRatio);
            }

            // Selection of the item stored in itemControl is deferred by 50 ms. The field is
            // checked and cleared in the callback, so the item is selected only once, and a field
            // cleared in the meantime cancels it.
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

            if(control == focusedItemControl) {
                updateItemMenuButtons();
            }
        }
    }

    DelayedCommand delayedCommand;


    void selectItem(ItemControl control) {
        // Reselecting the focused control does nothing. Items with no raw item data are ignored.
        if(focusedItemControl == control)
            return;

        String itemId = control.getUserItemInfo().getItemId();

        if(RawData.getInstance().findItemData(itemId) == null)
            return;

        ItemInfo.ItemCategory type = control.getItemCategory();
        // Wallpaper and floor have no item menu, so selecting one closes any open menu.
        if(type == ItemInfo.ItemCategory.Wallpaper || type == ItemInfo.ItemCategory.Floor) {
            hideItemMenu();

        } else {
            showItemMenu(control);
        }
    }

    @Override
    public void onPhotoLoaded(String[] photoFiles) {
        if (photoFiles == null || photoFiles.length == 0)
            return;
        // Only the first picked photo is used.
        String photoData = photoFiles[0];

        RoomItemInfo roomItemInfo = focusedItemControl.getUserItemInfo();
        roomItemInfo.setItemData(photoData);
        focusedItemControl.applyItemData();
        EditRoomManager.getInstance().modifyItem(roomItemInfo);
    }

    /**
     * Centers the menu on the object, and the menu size is measured once and cached. Example:
     * object at (300, 400) with a 200x100 menu gives margins left 200 and top 350.
     */
    void positionItemMenu() {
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
        // With no menu view this returns early, so focusedItemControl is not cleared.
        if(itemMenuView == null)
            return;

        container.removeView(itemMenuView);
        itemMenuView = null;
        focusedItemControl = null;
    }

    protected void showItemMenu(final ItemControl control) {
        focusedItemControl = control;

        // The menu is inflated once. Its listeners read focusedItemControl at click time, so the
        // same view always acts on the current focus.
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
                                // The move is incremental from the last raw point, and ptDown is
                                // reset after each step. Example: down at (100,100) then a move to
                                // (110,95) shifts the item by (+10,-5).
                                ptObj = new Point(ptObj.x + dWidth, ptObj.y + dHeight);
                                focusedItemControl.moveObjPosition(ptObj, true);

                                ptDown.set(x, y);
                            }
                            break;
                    }
                    // Events are consumed only while a drag is active.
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

        SoundManager.getInstance().playSound(null, "[item_tap.ogg]", 0);
    }

    void updateItemMenuButtons() {
        if(focusedItemControl == null || itemMenuView == null)
            return;
        boolean isPhotoType = focusedItemControl.hasPhotoConatiner();

        // Photo items offer "change photo" in place of "flip".
        itemMenuView.findViewById(R.id.btn_change_photo).setVisibility(isPhotoType ? View.VISIBLE : View.GONE);
        itemMenuView.findViewById(R.id.btn_flip_item).setVisibility(isPhotoType ? View.GONE : View.VISIBLE);

        ItemControl control = getTopZOrderItemControl();
        boolean isTop = control == focusedItemControl;
        itemMenuView.findViewById(R.id.btn_zorder_item).setSelected(isTop);
    }

    void changeItemPhoto() {
        if(focusedItemControl == null)
            return;

        photoLoader = new PhotoLibraryLoader();
        photoLoader.takeSinglePhotoFromAlbum(this, 3, this);
    }

    // for onActivityResult
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // The photo loader gets the first chance at the result, and the base class handles it
        // otherwise.
        if(photoLoader != null) {
            if(photoLoader.handleOnActivityResult(requestCode, resultCode, data))
                return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if(photoLoader != null)
        {
            if(photoLoader.handleOnRequestPermissionsResult(this,requestCode,
                    permissions, grantResults))
                return;
        }
        // Only the first grant result is checked. A grant for request 28 replays the capture
        // button click, and a grant for request 26 starts voice input.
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
        // itemControls mirrors the view stacking order, and its last entry is the top item.
        boolean isTopOrder = getTopZOrderItemControl() == itemControl;
        View btnZOrder = itemMenuView.findViewById(R.id.btn_zorder_item);
        btnZOrder.setSelected(!btnZOrder.isSelected());

        int zOrder;
        // For the top item, the wallpaper and floor are shifted down and the item takes the
        // wallpaper's old zOrder. Example: wallpaper at 5 becomes 4, floor becomes 3, item becomes
        // 5. In the view tree it is placed just above the wallpaper.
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

            // Marks the view as temporarily detached, so moving it between child positions is not
            // handled as a full detach.
            itemControl.setTemporaryDetach(true);
            container.removeView(itemControl);
            container.addView(itemControl, container.indexOfChild(wallpaper) + 1);

            itemControl.setTemporaryDetach(false);
            itemControls.remove(itemControl);
            itemControls.add(itemControls.indexOf(wallpaper) + 1, itemControl);

        } else {
            // save zOrder and send
            zOrder = getLastZOrder() + 1;

            // The item moves to the end of the list to stay in step with the views. showItemMenu
            // then brings the menu back above the raised item.
            itemControl.bringToFront();
            itemControls.remove(itemControl);
            itemControls.add(itemControl);
            showItemMenu(itemControl);
        }
        itemControl.getUserItemInfo().setZOrder(zOrder);
        EditRoomManager.getInstance().modifyItem(itemControl.getUserItemInfo());
    }

    protected ItemControl getTopZOrderItemControl() {
        int size = itemControls.size();
        // Returns null for an empty room.
        return size == 0 ? null : itemControls.get(size-1);
    }

    protected ItemControl findItemControlByItemType(ItemInfo.ItemCategory type) {
        // Returns the first control of the category, or null when there is none.
        for(ItemControl itemControl : itemControls) {
            if(type == itemControl.getItemCategory())
                return itemControl;
        }
        return null;
    }

    protected ArrayList<ItemControl> findItemControlsByItemType(ItemInfo.ItemCategory type) {
        ArrayList<ItemControl> list = new ArrayList<>();

        for(ItemControl itemControl : itemControls) {
            if(type == itemControl.getItemCategory())
                list.add(itemControl);
        }
        return list;
    }

    protected void removeCurrentItem() {
        container.removeView(focusedItemControl);
        itemControls.remove(focusedItemControl);

        EditRoomManager.getInstance().removeItem(focusedItemControl.getUserItemInfo());

        updateNeedCookieCount();

        // focusedItemControl is cleared before hideItemMenu runs, and any exception from hiding
        // the menu is swallowed.
        focusedItemControl = null;

        try {
            hideItemMenu();
        } catch (Throwable exc) {

        }
    }

    protected void flipCurrentItem() {
        // Any direction other than Left flips to Left.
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
        // When the activity is already destroyed, pause handling runs first, and the event is
        // still dispatched afterwards.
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
                if(userRelation == RoomRelation.Me) {
                    playHeartAnimation();
                    updateUserProfile();
                }
                break;

            case 49:
                setHelloPetInfo((UserPetInfo) eventData);
                break;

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
                // Only the first recognized phrase is shown.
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

            case 99:
                // The flag is set before resetRoom runs.
                resetRequested = true;
                resetRoom();
                break;
        }
    }

    void refreshRoomLists() {
        if(userRelation == RoomRelation.Me) {
            // In edit mode the lists are not replaced while the room is being edited.
            if (uiMode == UIMode.Edit)
                return;

            roomInfos = MyProfile.getRooms().getMyRoomInfos();
            petInfos = MyProfile.getPets().getMyPetInfos();
        }
    }

    void resetRoomViews() {
        // The reset runs only outside edit mode while the activity is not resumed. It marks the
        // objects for reload, and the controls are rebuilt by the next reloadRoomControls.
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
    UserPetInfo helloPetInfo;       // hello 시나리오를 재생할 펫
}
