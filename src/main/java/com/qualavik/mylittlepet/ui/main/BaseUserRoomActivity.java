package com.qualavik.mylittlepet.ui.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.pattern.EventDispatcher;
import app.util.ImageUtil;
import app.util.TextUtil;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.data.PlayingToy;
import com.qualavik.mylittlepet.data.RawDataItem;
import com.qualavik.mylittlepet.data.RoomItemInfo;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.data.UserRoomInfo;
import com.qualavik.mylittlepet.global.ChanceManager;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.ToyManager;
import com.qualavik.mylittlepet.global.UICommandIntf;
import com.qualavik.mylittlepet.offerwall.CookieChanceActivity;
import com.qualavik.mylittlepet.pet.ItemControl;
import com.qualavik.mylittlepet.pet.ObjAction;
import com.qualavik.mylittlepet.pet.ObjControl;
import com.qualavik.mylittlepet.pet.ObjControlBase;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.pet.ToyControl;
import com.qualavik.mylittlepet.ui.common.HorizontalScrollViewEx;
import com.qualavik.mylittlepet.ui.petpark.BaseCookieActivity;
import com.qualavik.mylittlepet.ui.popups.ShareWallpaperPopupView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The room NewMyRoomActivity builds on: a horizontally scrolling
 * room (root_view > scroll_view > container, sized bgWidth x bgHeight) holding the room's ItemControls,
 * PetControls and playing toys. The subclass adds the menus and modes.
 */
public abstract class BaseUserRoomActivity extends BaseCookieActivity implements EventDispatcher.OnEventDispatchedListener,
        UICommandIntf, ObjControlBase.OnObjControlEvent, ObjControlBase.OnObjResourceReadyEvent {
    // Room art is drawn for a 1280 px high room (the adoption layer scales pets by bgHeight / 1280), two 720 px
    // screens wide (ObjControl's 720 x 1280 positions).
    static final float ROOM_WIDTH = 1440f, ROOM_HEIGHT = 1280f;
    // A toy plays 30 s; ToyControl fades it over its last 10 s.
    static final long TOY_PLAY_TIME = 30000L;

    protected ViewGroup rootView;
    protected HorizontalScrollViewEx scrollView;
    protected FrameLayout container;
    protected UserRoomInfo currentRoomInfo;
    protected UserRoomInfo[] roomInfos;
    protected UserPetInfo[] petInfos;
    protected PetControl selectedPetControl;
    // itemControls keeps the stacking order of their views; splashControls are the playing toys
    protected ArrayList<ItemControl> itemControls = new ArrayList<>();
    protected ArrayList<PetControl> petControls = new ArrayList<>();
    protected ArrayList<ObjControl> splashControls = new ArrayList<>();
    protected ArrayList<ObjControl> overlapCheckControls = new ArrayList<>();
    protected int bgWidth, bgHeight;
    // share of the room height, from the bottom, that is floor (a floor item's extra sets it)
    protected float bottomRatio = 0.3f;

    protected boolean canPlayToy() { return true; }
    protected boolean isReadyOnly() { return false; }
    protected boolean isEditingMode() { return false; }
    protected float getExtBalloonPossibility() { return 1.0f; }
    protected boolean isPetInactive() { return false; }
    protected boolean canReceiveHeart() { return true; }
    protected String getInitialPlayScenario() { return "start"; }
    boolean isSelectedPet(String objId) { return false; }
    protected void startCaptureUI() {}
    protected void finishCaptureUI(boolean doReload) {}
    protected String getToyMemberUid() { return null; }

    protected abstract void reloadRoomControls();
    abstract void playHelloScenario();
    abstract void updateNewBadges();
    abstract void requestMovePet(UserPetInfo petInfo);

    @Override
    protected void handleOnCreate(Bundle savedInstanceState) {
        // 31: UI commands of the room's pets, 53: a toy ended, 65: pet cafe notice
        EventDispatcher.getInstance().registerObserver(31, this);
        EventDispatcher.getInstance().registerObserver(53, this);
        EventDispatcher.getInstance().registerObserver(65, this);
    }

    @Override
    protected void initControls() {
        rootView = (ViewGroup) findViewById(R.id.root_view);
        scrollView = (HorizontalScrollViewEx) findViewById(R.id.scroll_view);
        container = (FrameLayout) findViewById(R.id.container);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventDispatcher.getInstance().unregisterObserver(31, this);
        EventDispatcher.getInstance().unregisterObserver(53, this);
        EventDispatcher.getInstance().unregisterObserver(65, this);
    }

    // Rebuilds the room: items by z-order, then (outside edit mode) the room's visible pets and playing toys.
    protected void initRoomControls(UserRoomInfo room, UserPetInfo[] pets) {
        for (ArrayList<? extends View> list : Arrays.asList(itemControls, petControls, splashControls)) {
            for (View v : list) container.removeView(v);
            list.clear();
        }
        overlapCheckControls.clear();
        // editing works on a copy, so a cancelled edit leaves the stored room as it was
        currentRoomInfo = isEditingMode() ? room.copyRoomInfo() : room;
        bgHeight = scrollView.getHeight();
        bgWidth = Math.max(scrollView.getWidth(), (int) (ROOM_WIDTH * bgHeight / ROOM_HEIGHT));
        container.setLayoutParams(new FrameLayout.LayoutParams(bgWidth, bgHeight));
        // the scroll view measures its child by content, and wallpaper and floor take the container's width when they
        // load: the room's size is a minimum, and holds at once
        container.setMinimumWidth(bgWidth);
        container.setMinimumHeight(bgHeight);
        container.layout(0, 0, bgWidth, bgHeight);
        RoomItemInfo[] items = currentRoomInfo.getItemInfos().clone();
        Arrays.sort(items, (a, b) -> a.getZOrder() - b.getZOrder());
        for (RoomItemInfo item : items) addItem(item, new Point(), -1);
        if (isEditingMode() || pets == null) return;
        // the pet shown on the adoption layer (isSelectedPet) stays out of the room until that layer closes
        View adoptLayer = findViewById(R.id.layer_pet_action);
        boolean adopting = adoptLayer != null && adoptLayer.getVisibility() == View.VISIBLE;
        int roomNo = currentRoomInfo.getRoomNo();
        String selectedUid = selectedPetControl == null ? null : selectedPetControl.getUserPetInfo().getObjId();
        for (UserPetInfo pet : pets) {
            if (pet.getStatus() != 1 || pet.getRoomNo() != roomNo || adopting && isSelectedPet(pet.getObjId())) continue;
            PetControl control = addPet(pet, new Point());
            if (pet.getObjId().equals(selectedUid)) selectedPetControl = control;
        }
        if (!canPlayToy()) return;
        for (PlayingToy toy : ToyManager.getInstance().getPlayingToyItems(getToyMemberUid())) {
            if (toy.getRoomNo() == roomNo) addToy(toy);
        }
    }

    void placeControl(ObjControl control, Point pos, int viewIndex) {
        control.changeBaseImageScale(bgHeight / ROOM_HEIGHT);
        control.setSupportScrollContainer(true);
        control.setObjControlEvent(this);
        control.setObjResourceEvent(this);
        container.addView(control, viewIndex);
        control.moveObjPosition(pos, true);
    }

    // The item sits at its relative position (plus offset); viewIndex -1 adds it on top.
    protected ItemControl addItem(RoomItemInfo info, Point offset, int viewIndex) {
        ItemControl item = new ItemControl(this, false);
        boolean editing = isEditingMode();
        item.setEditingMode(editing);
        item.setDraggable(editing && !info.isWallpaper() && !info.isFloor());
        item.setPetDirection(info.getDirection());
        item.setUserItemInfo(info);
        int pos = itemControls.size();
        if (viewIndex >= 0) {
            pos = 0;
            while (pos < itemControls.size() && container.indexOfChild(itemControls.get(pos)) < viewIndex) pos++;
        }
        itemControls.add(pos, item);
        placeControl(item, new Point((int) (info.getPosX() * bgWidth) + offset.x, (int) (info.getPosY() * bgHeight) + offset.y), viewIndex);
        item.setResInfo("item", info.getItemId());
        return item;
    }

    // A pet walks in somewhere on the visible part of the floor (plus offset).
    protected PetControl addPet(UserPetInfo info, Point offset) {
        PetControl pet = new PetControl(this, false);
        pet.setUserPetInfo(info);
        pet.setCanMove(!isPetInactive());
        pet.setDraggable(!isReadyOnly());
        pet.setCanReceiveHeart(canReceiveHeart());
        pet.setExtBalloonPossibility(getExtBalloonPossibility());
        pet.setResetEvent(getInitialPlayScenario());
        petControls.add(pet);
        overlapCheckControls.add(pet);
        int floorTop = (int) (bgHeight * (1 - bottomRatio));
        placeControl(pet, new Point(scrollView.getScrollX() + Constants.getRandomInt(Math.max(1, scrollView.getWidth())) + offset.x,
                floorTop + Constants.getRandomInt(Math.max(1, bgHeight - floorTop)) + offset.y), -1);
        pet.setResInfo("pet", info.getPetId());
        return pet;
    }

    void addToy(PlayingToy toy) {
        ToyControl control = new ToyControl(this, false, toy);
        splashControls.add(control);
        overlapCheckControls.add(control);
        placeControl(control, new Point((int) (toy.x * bgWidth), (int) (toy.y * bgHeight)), -1);
        control.setResInfo("item", toy.itemId);
    }

    // A used toy starts playing in the middle of the visible floor (memberUid: whose room, null for mine).
    void addNewToy(RawDataItem item, String memberUid) {
        if (item == null || currentRoomInfo == null) return;
        PointF pt = getRelativePosition(scrollView.getScrollX() + scrollView.getWidth() / 2, (int) (bgHeight * (1 - bottomRatio / 2)));
        PlayingToy toy = new PlayingToy(memberUid, item.getObjId(), TOY_PLAY_TIME, pt.x, pt.y, currentRoomInfo.getRoomNo());
        ToyManager.getInstance().addToyItem(toy);
        if (canPlayToy()) addToy(toy);
    }

    void handlePlayToyFinished(PlayingToy toy) {
        for (ObjControl control : splashControls) {
            if (((ToyControl) control).getPlayingInfo() == toy) {
                splashControls.remove(control);
                overlapCheckControls.remove(control);
                container.removeView(control);
                return;
            }
        }
    }

    PointF getRelativePosition(int x, int y) {
        return new PointF((float) x / bgWidth, (float) y / bgHeight);
    }

    // Event 31 from one of this room's pets (desktop pets are PetService's): "addHeart?type=" and
    // "event?name=&target=&param=&force=" with target self, others or (anything else) all pets.
    void executePetUICommand(HashMap<?, ?> info) {
        Object src = info.get("srcObj");
        if (!petControls.contains(src)) return;
        PetControl pet = (PetControl) src;
        String cmd = (String) info.get("uiCmd");
        if ("addHeart".equals(cmd)) {
            pet.addHeart((String) info.get("type"));
        } else if ("event".equals(cmd)) {
            String target = (String) info.get("target"), param = (String) info.get("param");
            String[] params = TextUtil.isEmpty(param) ? null : param.split(",");
            boolean force = "1".equals(info.get("force"));
            for (PetControl pc : new ArrayList<>(petControls)) {
                if ("self".equals(target) ? pc == pet : !("others".equals(target) && pc == pet))
                    pc.playNewScenarioByEvent((String) info.get("name"), params, force, pet);
            }
        }
    }

    // Event 49: the pet that sent a hello greets when the room shows again.
    void greetSelectedPet() {
        playHelloScenario();
    }

    // Events 51/54/65 (new log, news, pet cafe notice) change the room's badges.
    void refreshMyPets() {
        updateNewBadges();
    }

    // Event 94: the room's pets play the room's scenario again.
    void processRoomEvent() {
        for (PetControl pc : petControls) pc.playNewScenarioByEvent(getInitialPlayScenario(), true);
    }

    // Event 99: the room changed elsewhere; rebuild it.
    void resetRoom() {
        reloadRoomControls();
    }

    // UI command 24 comes from MovePetPopupView: the tapped pet is called into this room.
    void showPetDetail(UserPetInfo petInfo) {
        requestMovePet(petInfo);
    }

    void showPetChancePopup() {
        if (ChanceManager.getInstance().getCurrentChanceType() == ChanceManager.ChanceType.PetChance)
            new PetChancePopupView(this, popupController, this, false).show();
        else if (MyProfile.getProfile().isPetChance2Avail())
            new PetChancePopupView(this, popupController, this, true).show();
        else
            showCookieChancePopup();
    }

    void showCookieChancePopup() {
        ChanceManager.getInstance().setNeedCookieChancePopup(false);
        startActivity(new Intent(this, CookieChanceActivity.class));
    }

    // Captures the visible part of the room (btn_include_pet passes true, btn_exclude_pet false) and offers it.
    protected void captureScreen(boolean withPets) {
        for (PetControl pc : petControls) pc.setVisibility(withPets ? View.VISIBLE : View.INVISIBLE);
        Bitmap bitmap = Bitmap.createBitmap(scrollView.getWidth(), scrollView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(-scrollView.getScrollX(), 0);
        container.draw(canvas);
        for (PetControl pc : petControls) pc.setVisibility(View.VISIBLE);
        String path = Constants.getNewExternalPhotoFilename(true);
        ImageUtil.saveBitmapToJpg(bitmap, path, 90);
        finishCaptureUI(false);
        new ShareWallpaperPopupView(this, popupController, this, bitmap, path).show();
    }

    @Override
    public void onUICommand(int command, Object result, int arg1, int arg2) {
        // 20: ShareWallpaperPopupView asks to capture again
        if (command == 20) startCaptureUI();
    }

    @Override
    public void onObjNeedLimitPosition(ObjControlBase control, ObjControlBase.PositionType positionType, ObjAction.PositionMode positionMode, Point pos, int maxWidth, int maxHeight) {
        // walking pets stay inside the room, and on the floor unless they fly; drags are free
        if (positionType == ObjControlBase.PositionType.Dragging || !(control instanceof PetControl)) return;
        int halfWidth = control.getImageViewWidth() / 2;
        pos.x = Math.max(halfWidth, Math.min(pos.x, maxWidth - halfWidth));
        if (!((PetControl) control).canFly())
            pos.y = Math.max((int) (maxHeight * (1 - bottomRatio)), Math.min(pos.y, maxHeight - control.getImageViewHeight() / 2));
    }

    @Override
    public void onObjStartDragging(ObjControlBase control, Point position) {
        if (control instanceof PetControl) control.bringToFront();
    }

    @Override
    public void onObjEndDragging(ObjControlBase control, Point position) {}

    @Override
    public void onObjMoved(ObjControlBase control, Point position) {
        // a moving or dragged pet or toy meets the others: the one met plays overlapIn (pickIn while dragged)
        if (!overlapCheckControls.contains(control) || !control.isDragging() && !((ObjControl) control).isMoveOrRunning()) return;
        for (ObjControl other : overlapCheckControls) {
            if (other != control) ((ObjControl) control).checkOverlappedControl(other, control.isDragging());
        }
    }

    @Override
    public void onObjStartPetting(ObjControlBase control, Point position) {}

    @Override
    public void onObjEndPetting(ObjControlBase control, Point position) {}

    @Override
    public void onObjDoubleTapped(ObjControlBase control, Point position) {}
}
