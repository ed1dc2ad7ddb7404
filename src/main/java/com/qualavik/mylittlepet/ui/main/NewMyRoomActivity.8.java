package com.qualavik.mylittlepet.ui.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.AnimationDrawable;
import android.text.Html;
import android.text.format.Time;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.pattern.JSONCommand;
import app.util.AlertUtil;
import app.util.DisplayUtil;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.data.ExclamationData;
import com.qualavik.mylittlepet.data.RoomItemInfo;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.global.AchievementManager;
import com.qualavik.mylittlepet.global.AppConfig;
import com.qualavik.mylittlepet.global.ChanceManager;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.EditRoomManager;
import com.qualavik.mylittlepet.global.ExclamationMngr;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.RawData;
import com.qualavik.mylittlepet.global.UICommandIntf;
import com.qualavik.mylittlepet.global.VisitingPetManager;
import com.qualavik.mylittlepet.pet.ItemControl;
import com.qualavik.mylittlepet.pet.ObjAction;
import com.qualavik.mylittlepet.pet.ObjControl;
import com.qualavik.mylittlepet.pet.ObjControlBase;
import com.qualavik.mylittlepet.pet.ObjResManager;
import com.qualavik.mylittlepet.pet.ObjResource;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.pet.PetInfo;
import com.qualavik.mylittlepet.pet.Scenario;
import com.qualavik.mylittlepet.pet.VisitingPetInfo;
import com.qualavik.mylittlepet.ui.common.EditDialogPopupView;
import com.qualavik.mylittlepet.ui.common.HorizontalListView;
import com.qualavik.mylittlepet.ui.common.HorizontalScrollViewEx;
import com.qualavik.mylittlepet.ui.photo.PhotoLibraryLoader;
import com.qualavik.mylittlepet.ui.popups.NewBadgePopupView;
import java.util.HashMap;

public class NewMyRoomActivity extends BaseUserRoomActivity
        implements View.OnClickListener, Command.OnCommandCompletedListener, HorizontalScrollViewEx.OnViewSizeChangedListener
, PhotoLibraryLoader.OnPhotoLoaded
{
    PhotoLibraryLoader photoLoader;
    enum UIMode {
        Init, Play, PetMenu, Edit, Empty
    }

    enum RoomRelation {
        Unknown, Me, BestFriend, Friend
    }

    enum ChancePopupType {
        None, MainPetChance, MainPetChance2, MainCookieChance
    }



    UIMode uiMode;

    RoomRelation userRelation;

    static boolean sharedFlag;
    int columnCount;
    int balloonMaxWidth;
    String myUid;
    String lastRoomNo;
    View popupView;
    boolean pendingUpdate;
    String newPetUid;
    UserPetInfo selectedPetInfo;
    protected FrameLayout mainMenuPanel;
    protected FrameLayout modePanel;
    String currentRoomNo;
    String selectedItemUid;
    EditDialogPopupView editDialogPopup;

    protected boolean checkNeedDownloadResource() {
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

        // Falls back to a generic pet label when the pet resource cannot be loaded.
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

    /**
     * The pet is flagged as newly adopted before the request is sent. The name is kept in
     * pendingMessage and as the command data.
     */
    void adoptPetWithName(String name)
    {
        pendingMessage = name;
        selectedPetInfo.setNewAdopted(true);
        AlertUtil.showProgress(this);
        JSONCommand cmd;
        cmd = new JSONCommand(this, Constants.getAPIUrl("ReceivePet"));
        MyProfile.getInstance().addUserDataSerial(cmd, 1, false);
        cmd.addPostBodyVariable("petUid", selectedPetInfo.getObjId());
        cmd.addPostBodyVariable("name", name);
        // The tag lets onCommandCompleted on this activity tell this request apart from the others
        // it listens to.
        cmd.setTag(4);
        cmd.setData(name);
        cmd.setOnCommandResult(this);
        cmd.execute();
    }

    void renamePet2(String newName)
    {
        pendingMessage = newName;
        AlertUtil.showProgress(this);
        JSONCommand cmd = new JSONCommand(this, Constants.getAPIUrl("SetPetName"));
        MyProfile.getInstance().addUserDataSerial(cmd, 1, false);
        cmd.addPostBodyVariable("petUid", selectedPetInfo.getObjId());
        cmd.addPostBodyVariable("name", newName);
        cmd.setData(newName);
        cmd.setTag(5);
        cmd.setOnCommandResult(this);
        cmd.execute();
    }


    void recoverMember()
    {
        AlertUtil.showProgress(this);
        JSONCommand cmd = new JSONCommand(this, Constants.getAPIUrl("RecoveryMember"));
        cmd.setTag(7);
        cmd.setOnCommandResult(this);
        cmd.addPostBodyVariable("recoveryUid", MyProfile.getProfile().getRecoveryUid());
        cmd.execute();
    }

    void onPetAdopted(String petId, String petUid)
    {
        setAtHomePet();
        int petCount = MyProfile.getPets().getMyBadgeCount(petId);
        // The badge popup is shown only while this pet's badge count is 5 or less. Beyond that, a
        // plain alert replaces it.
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
            // In the default room the animation plays here. Otherwise the alert offers a switch to
            // the default room first.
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
                                // The room is changed before the animation so it plays in the
                                // default room.
                                changeRoom(MyProfile.getRooms().getDefaultRoomInfo().getRoomNo());
                                playAdoptionAnimation();
                            }
                        });
            }
        }
    }

    void refreshPetNameLabels()
    {
        // Labels exist only in the pet menu. Outside it there is nothing to refresh.
        if(uiMode != UIMode.PetMenu)
            return;

        String petUid = this.selectedPetControl.getUserPetInfo().getObjId();
        // The pet is re-read by uid so the labels and the control pick up the stored name, e.g.
        // after a rename.
        UserPetInfo petInfo = MyProfile.getPets().findMyPetInfoFromPetUid(petUid);
        this.selectedPetControl.setUserPetInfo(petInfo);

        View testirePanel = modePanel.findViewById(R.id.layer_button_panel);
        View voicePanel = modePanel.findViewById(R.id.layer_voice_panel);

        ControlUtil.setTextView(testirePanel, R.id.tv_pet_name, petInfo.getName());
        ControlUtil.setTextView(voicePanel, R.id.tv_voice_pet_name, petInfo.getName());
    }

    void setAtHomePet()
    {
        // At most three pets stay at home. With three or more, the pet from
        // getFirstHomePetInfo(true) is sent away before the adopted one is added.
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
        // Each missing piece (pet, id, resource, action) ends the animation silently. The pet
        // stays in the room in that case.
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
        // Chicks use a fixed action id. Other pets use the action in the "event" category.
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
        // Removing from petControls inside a for-each only works because the loop breaks right
        // after. The iterator is never advanced after the collection changed.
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

            PetControl peControl = new PetControl(this, false);
            actionLayer.addView(peControl);
            peControl.setTouchable(false);
            int height = scrollView.getHeight();
            // The scroll view reports 0 before layout. In that case the display height minus 25dp
            // stands in.
            if(height == 0) {
                height = DisplayUtil.getDisplayHeight(false) - DisplayUtil.PixelFromDP(25.0f);
            }

            // Scale is relative to a 1280-high background. For example, bgHeight 1920 gives 1.5
            // and bgHeight 640 gives 0.5.
            peControl.changeBaseImageScale(this.bgHeight / 1280f);
            peControl.moveObjPosition(new Point(DisplayUtil.getDisplayWidth(false) / 2, height / 2), true);
            peControl.setFixedActionId(action.getActionId());
            peControl.setObjScenarioEvent(new ObjControl.OnObjScenarioEvent() {
                // The first new-action event is the fixed adoption action starting. Any later one
                // means it has finished, and the overlay is torn down.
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

            // A chick starts in its "egg" state. That state is registered under the pet uid before
            // setResInfo loads the pet.
            if(PetInfo.isChick(selectedPetInfo.getPetId())) {
                HashMap<String, Boolean> attrState = new HashMap<String, Boolean>();
                attrState.put("egg", true);
                PetControl.setInitialState(selectedPetInfo.getObjId(), attrState);
            }

            peControl.setResInfo("pet", selectedPetInfo.getPetId());

        } catch (Throwable ex) {
            if(this.scrollView != null) {
                clearPetAction();
            }
        }
    }

    void clearPetAction()
    {
        // Clears the selection so later calls, such as playAdoptionAnimation, see no pet.
        selectedPetInfo = null;

        FrameLayout layout = (FrameLayout)findViewById(R.id.layer_pet_action);
        if(layout != null) {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
        // Drops the extra so a later read of this intent no longer sees the new pet.
        getIntent().removeExtra("newPetUid");

        reloadRoomControls();
        updateNewBadges();
        checkTutorialPopup();
    }
    void updateNewBadges() {
        // new log
        boolean hasNewLog = MyProfile.getUserActionData().hasNewLog();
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
            MyProfile.getUserActionData().checkLastPetCafeArticle();
        }
    }

    @Override
    protected void captureScreen(final boolean applyBackground)
    {
        // The capture panel is hidden first so it does not appear in the captured image.
        capturePanel.setVisibility(View.GONE);
        super.captureScreen(applyBackground);
    }


    boolean checkEventPopup()
    {
        // Hello visits are handled only in the user's own room and never while editing.
        if(userRelation != RoomRelation.Me || uiMode == UIMode.Edit)
            return false;

        VisitingPetManager mngr = VisitingPetManager.getInstance();
        VisitingPetInfo petInfo = mngr.getRemainReceivedHello();
        if(petInfo == null)
            return false;

        // Street pets are discarded without a popup. Only other pets open PlayHelloActivity, and
        // only that case returns true.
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
        // Clamping applies only to item controls while editing. Everything else goes through the
        // base handling.
        if(isEditingMode() == false ||(control instanceof ItemControl) == false) {
            super.onObjMoved(control, newPos);
            return ;
        } else {
            int posX = (int)newPos.x;
            int posY = (int)newPos.y;

            // X stays within [columnCount, bgWidth - columnCount]. For example, columnCount 40 and
            // bgWidth 720 give 40..680.
            if(posX < this.columnCount) {
                posX = this.columnCount;
            }
            else if(posX > this.bgWidth - this.columnCount) {
                posX = this.bgWidth - this.columnCount;
            }

            int heightOffset = control.getImageViewHeight() / 2;
            // The vertical clamp is skipped when the image is under 2 px tall, since half of its
            // height rounds to 0.
            if(heightOffset != 0) {
                if(posY < this.columnCount) {
                    posY = this.columnCount;
                } else if((posY - heightOffset) > (this.bgHeight - this.balloonMaxWidth)) {
                    posY = this.bgHeight - this.balloonMaxWidth + heightOffset;
                }
            }

            // The control is moved again only when a coordinate was actually clamped.
            if(posX != newPos.x || posY != newPos.y) {
                newPos = new Point(posX, posY);
                control.moveObjPosition(newPos, true);
            }

            // Runs on every item move so the item menu follows the item.
            positionItemMenu();
        }
    }

    void savePlacedItem(ObjControlBase control)
    {
        ItemControl item = (ItemControl)control;
        RoomItemInfo userItemInfo = item.getUserItemInfo();
        Point pos = item.getObjPosition();
        // Stored as a position relative to the background rather than in pixels.
        PointF relPos = getRelativePosition(pos.x, pos.y);
        userItemInfo.setPosXY(relPos.x, relPos.y);
        EditRoomManager.getInstance().modifyItem(userItemInfo);
    }

    DelayedCommand delayedCommand;
    /**
     * Arms a one-shot timer that fires one second after the next full hour. For example, at
     * 14:37:20 the time is cut back to 14:00:00, an hour is added to get 15:00:00, and the delay
     * is 1,360,000 + 1,000 = 1,361,000 ms.
     */
    void checkNewPetState()
    {
        // Cancels any pending timer first, because onHourChanged re-enters here. Without this,
        // every hour would add one more live timer.
        cancelHourlyTimer();

        Time now = new Time();
        now.setToNow();
        long nowTime = now.toMillis(true);

        // next hour
        now.set(0, 0, now.hour, now.monthDay, now.month, now.year);
        now.set(now.toMillis(true) + 3600000L);


        long nextHourTime = now.toMillis(true);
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
        if(container != null) {
            Time now = new Time();
            now.setToNow();

            String[] events = new String[1];
            // Event key is weekday and hour, e.g. "3_15" for Wednesday at 15:00 (Time.weekDay
            // counts from Sunday = 0).
            events[0] = now.weekDay + "_" + now.hour;

            int childCount = container.getChildCount();
            for(int i = 0 ; i < childCount; i++) {
                View child = container.getChildAt(i);
                if(child instanceof ObjControl) {
                    ObjControl oc = (ObjControl) child;
                    // Stopped controls are not woken by the hourly event.
                    if(oc.isPlayStopped())
                        continue;

                    oc.playNewScenarioByEvent("hourChange", events, true, null);
                }
            }
        }

        // Rescheduled even when there is no container, so the hourly chain keeps running.
        checkNewPetState();
    }

    DelayedCommand chanceTimer;
    Command.OnCommandCompletedListener chanceTimerListener;

    String pendingMessage;
    boolean backgroundSet;
    long lastActionTime;

    boolean balloonShown;
    HorizontalListView itemListView;
    final int commandTagSix;
    final int commandTagTen;


    EditDialogPopupView menuPopup;

    protected LinearLayout capturePanel;


    void scheduleChanceTimer(long delayMillis)
    {
        // Only one chance timer is ever pending; scheduling replaces the previous one.
        cancelChanceTimer();
        chanceTimer = new DelayedCommand(delayMillis);
        chanceTimer.setOnCommandResult(chanceTimerListener);
        chanceTimer.execute();
    }

    void cancelChanceTimer()
    {
        if(chanceTimer != null) {
            chanceTimer.cancel();
            chanceTimer = null;
        }
    }

    ChancePopupType chancePopupType;
    void showPetChanceInfo(boolean playAnim)
    {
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
        // Whole hours only: the remaining milliseconds are truncated. For example, 50.9 hours
        // shows as 2d2h.
        int remainTime = (int)(ChanceManager.getInstance().getRemainChanceTime(AppConfig.getCurrentServerTime()) / 3600000L);

        int day = remainTime / 24;
        int hour = remainTime - day * 24;

        if(petProc == null)
            petProc = "";

        // The proc text is HTML markup rendered in orange after the day/hour count, e.g.
        // "2d2h(proc)".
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
        // The second pet chance lasts 24 hours from its begin date. For example, begun 10 hours
        // ago gives 14 hours, shown as 0d14h.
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
        chanceInfo.setVisibility(isEditingMode() ? View.GONE : View.VISIBLE);
        if(playAnim) {
            ImageView anim = (ImageView)chanceInfo.findViewById(R.id.iv_chance_anim);
            anim.setImageResource(RawData.getInstance().getCookieChanceRewardAnimResId());

            ((AnimationDrawable)anim.getDrawable()).start();
        }

        TextView text = (TextView)chanceInfo.findViewById(R.id.tv_chance_name);
        text.setText(getString(R.string.myroom_ui_title_cookie_chance));

        String remainTime = MyProfile.getProfile().getC2Proc();
        // The value must be non-null and contain at least one "/". Otherwise the split or the
        // splitted[1] access throws.
        String[] splitted = remainTime.split("/");

        TextView remainTimeText = (TextView) chanceInfo.findViewById(R.id.tv_chance_remain_time);
        remainTimeText.setText(String.format("%s/%s", splitted[0], splitted[1]));
    }

    /**
     * Priority order is pet chance, then second pet chance, then cookie chance. Only one panel is
     * shown.
     */
    void refreshAfterCommand()
    {
        cancelChanceTimer();
        ChanceManager.ChanceType type = ChanceManager.getInstance().getCurrentChanceType();
        if(type == ChanceManager.ChanceType.PetChance) {
            // The animation restarts only when the panel type changes, not on every refresh.
            boolean playAnim = (chancePopupType != ChancePopupType.MainPetChance);
            chancePopupType = ChancePopupType.MainPetChance;
            showPetChanceInfo(playAnim);
            // The countdown panels refresh every second. The cookie panel refreshes every 5
            // seconds.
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
