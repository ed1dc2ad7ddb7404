/*
 * Shows, times and hides speech balloons over the pet as deco views, picks them from scenario
 * actions, and fills in the tags in their text. A request goes through showBalloon, which may
 * first park the balloon in a delayed command. It then checks the block flag, the
 * one-balloon-at-a-time rule and the balloon right, and builds a BalloonDecoView, or an
 * InfoBalloonDecoView for data balloons. startHideTimer arms a second delayed command whose
 * completion reaches onCommandCompleted and then hideBalloon. In desktop mode the right to show a
 * balloon is a static owner shared by all instances, so one pet holds it at a time unless a data
 * balloon forces it over.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.content.Intent;
import android.text.format.Time;
import android.util.AttributeSet;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.pattern.EventDispatcher;
import app.util.Logger;
import app.util.TextUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.commands.FindContactCommand;
import com.qualavik.mylittlepet.commands.PetContact;
import com.qualavik.mylittlepet.global.AppConfig;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.GlobalStateManager;
import com.qualavik.mylittlepet.global.SpeechSessionMngr;
import com.qualavik.mylittlepet.global.VisitingPetManager;
import com.qualavik.mylittlepet.ui.receivers.BatteryInfoReceiver;

import java.util.ArrayList;

abstract public class ObjBalloonControl extends ObjSpeechControl
    implements BalloonContentView.IBalloonTagDecoder
{
    protected PetBalloon currentBalloon;
    protected BaseBalloonDecoView balloonDecoView;

    /**
     * Multiplier on each balloon's chance in playScenarioActionBalloon; 1.0 keeps the balloon's
     * own percent and 0 makes the threshold 0.
     */
    protected float extBalloonPossibility = 1.0f;

    protected DelayedCommand pendingBalloonCommand;
    protected DelayedCommand hideBalloonCommnad;
    /**
     * Set while a notification balloon from showBalloon(Intent) is up. It turns other balloons
     * away, makes requestBalloonRight refuse, and keeps the balloon when the pet image is hidden;
     * hideBalloon clears it.
     */
    protected boolean blockPetBalloon;
    protected boolean hasBalloonRight;
    /**
     * Static, so in desktop mode one owner holds the right across every instance in the process;
     * null means the right is free.
     */
    static ObjBalloonControl balloonRightOwner;

    public ObjBalloonControl(Context context, boolean isDesktopMode) {
        super(context, isDesktopMode);
    }

    public ObjBalloonControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean hasBalloonView() { return balloonDecoView != null; }
    public BaseDecoView getCurrentBalloonDecoView() { return balloonDecoView; }

    public PetBalloon getCurrentBalloon() { return currentBalloon; }

    public void setExtBalloonPossibility(float extPossibility) { extBalloonPossibility = extPossibility; }

    @Override
    public void clearAll(boolean keepState) {
        super.clearAll(keepState);
        releaseBalloonRight();
        balloonDecoView = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(isDesktopMode) {
            // In desktop mode this control registers for event 39, which showBalloon dispatches
            // when a data balloon opens; onDetachedFromWindow unregisters it.
            EventDispatcher.getInstance().registerObserver(39, this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(isDesktopMode) {
            EventDispatcher.getInstance().unregisterObserver(39, this);
        }
        // A temporary detach keeps the balloon; a real detach hides it and cancels any balloon
        // still waiting on its delay.
        if(isTemporaryDetach)
            return;
        hideBalloon(null, false);
    }

    @Override
    public void onObjResourceResult(ObjResource currentResource) {
        super.onObjResourceResult(currentResource);
        if(currentResource != null && currentBalloon != null) {
            // Retries the balloon that showBalloon stored before returning for lack of a resource;
            // isFirstTime is false so its delay is not applied again.
            showBalloon(currentBalloon, false, false);
        }
    }

    @Override
    protected void handleApplyHiddenImage(boolean hidden) {
        super.handleApplyHiddenImage(hidden);
        // A notification balloon (blockPetBalloon) stays up while the pet image is hidden; other
        // balloons are hidden with the image.
        if(hidden && balloonDecoView != null && !blockPetBalloon)
            hideBalloon(null, false);
    }

    @Override
    public void notifyEventDecoView(BaseDecoView decoView, String event, int eventValue) {
        super.notifyEventDecoView(decoView, event, eventValue);
        if("hideBalloon".equals(event)) {
            // A deco view can close the balloon through this event, with states updated as on a
            // normal timeout.
            hideBalloon(currentBalloon, true);
        }
    }

    /**
     * Always clears this instance's flag, but clears the static owner only when this instance
     * holds it, so releasing never frees another pet's right.
     */
    protected void releaseBalloonRight() {
        hasBalloonRight = false;
        if(balloonRightOwner != this)
            return;
        balloonRightOwner = null;
    }

    /**
     * Outside desktop mode the right is always granted. In desktop mode the request fails while a
     * notification balloon blocks, or while another owner holds the right and force is not set;
     * with force, this instance takes the right over.
     */
    protected boolean requestBalloonRight(boolean force) {
        if(!isDesktopMode) {
            hasBalloonRight = true;
            return true;
        }
        if(blockPetBalloon || (balloonRightOwner != null && !force)) {
            return false;
        }
        balloonRightOwner = this;
        hasBalloonRight = true;
        return true;
    }

    /**
     * Defers a balloon by its delay. The callback clears the field before calling showBalloon with
     * isFirstTime false, so the delay is not applied twice and showBalloon's own
     * clearPendingBalloon finds nothing to cancel.
     */
    protected void setPendingBallon(PetBalloon balloon) {
        pendingBalloonCommand = new DelayedCommand(balloon.getDelay());
        pendingBalloonCommand.setData(balloon);
        pendingBalloonCommand.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command command) {
                pendingBalloonCommand = null;
                showBalloon((PetBalloon) command.getData(), false, false);
            }
        });
        pendingBalloonCommand.execute();
    }

    /**
     * A null balloon cancels whatever is pending; otherwise only a pending command that holds that
     * same balloon instance is cancelled.
     */
    protected void clearPendingBalloon(PetBalloon balloon) {
        if(pendingBalloonCommand == null)
            return;
        if(balloon == null || balloon == pendingBalloonCommand.getData()) {
            pendingBalloonCommand.cancel();
            pendingBalloonCommand = null;
        }
    }

    public void showBalloon(PetBalloon balloon, boolean force)
    {
        // A fresh request: isFirstTime true means a balloon with a delay above 0 is deferred
        // first.
        showBalloon(balloon, force, true);
    }

    public void showBalloon(PetBalloon balloon, boolean force, boolean isFirstTime)
    {
        // Any request replaces a balloon still waiting on its delay.
        clearPendingBalloon(null);

        if(isFirstTime && balloon.getDelay() > 0) {
            setPendingBallon(balloon);
            return;
        }
        if(blockPetBalloon)
            return;
        boolean isDataBalloon = balloon.isDataBalloon();
        // 이미 Balloon이 있으면 무시하지만 data_balloon은 새로 표시 가능
        if(!force && balloonDecoView != null && !isDataBalloon)
        {
            if(Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Balloon Ignored(2) : " + balloon.toString());
            return;
        }

        // Data balloons pass force to requestBalloonRight, so in desktop mode they take the right
        // from another pet; ordinary balloons wait until it is free.
        if(!hasBalloonRight && !requestBalloonRight(isDataBalloon))
            return;

        if(objImageView.getVisibility() != VISIBLE)
            return;

        // Stored before the resource check so onObjResourceResult can show this balloon once the
        // resource arrives.
        currentBalloon = balloon;
        if (objResource == null) {
            if (Logger.canLog)
                Logger.writeLog(Logger.TAG_PET, "Pending " + balloon.toString());
            return;
        }

        if(balloonDecoView != null) {
            // A forced or data balloon replaces the one on screen. The old view is hidden
            // directly, with no event 8 and no hide time; startHideTimer cancels its timer.
            balloonDecoView.hide();
        }
        if(isDataBalloon) {
            balloonDecoView = new InfoBalloonDecoView(getContext(), isDesktopMode, this, balloon, this);
            if(currentScenario != null) {
                balloonDecoView.setScenarioStates(currentScenario.getStates());
            }
        }
        else
            balloonDecoView = new BalloonDecoView(getContext(), isDesktopMode, this, balloon, this);
        balloonDecoView.show(getBGWidth(), getBGHeight());
        // If the view reports an invalid balloon, the reference is dropped and no timer, show time
        // or event follows, while currentBalloon still holds the balloon.
        if(!balloonDecoView.isValidBaloon()) {
            balloonDecoView = null;
            return;
        }

        // Arms the auto-hide after balloon.getDuration(); startHideTimer cancels any earlier timer
        // first.
        startHideTimer(balloon);

        balloon.setShowTime(AppConfig.getCurrentServerTime());

        // Balloon이 열린걸 알린다.
        EventDispatcher.getInstance().dispatchEvent(7, this);

        if(Logger.canLog)
            Logger.writeLog(Logger.TAG_PET, balloon.toString());

        if(isDataBalloon) {
            // Data Balloon이 열린걸 알린다.
            EventDispatcher.getInstance().dispatchEvent(39, this);
        }
    }

    /**
     * Replaces any balloon with a notification built from the Intent, then blocks other balloons
     * and starts the "newNoti" state and scenario. No hide timer is armed here.
     */
    public void showBalloon(Intent intent) {
        hideBalloon(null, false);
        balloonDecoView = new InfoBalloonDecoView(getContext(), isDesktopMode, this, intent, this);
        balloonDecoView.show(getBGWidth(), getBGHeight());
        if(!balloonDecoView.isValidBaloon()) {
            balloonDecoView = null;
            return;
        }
        blockPetBalloon = true;
        setObjState("newNoti", true);
        playNewScenarioByEvent("newNoti", true, null);
    }

    /**
     * Looks a balloon up by scenario id, action index and balloon index, and shows it with force.
     * An index past the end returns quietly.
     */
    public void showBalloon(String scenarioId, int actionIndex, int balloonIndex) {
        Scenario scenario = objResource.getScenarioById(scenarioId);
        if(scenario == null)
            return;
        ScenarioAction[] actions = scenario.getActions();
        if(actionIndex >= actions.length)
            return;
        ScenarioAction action = actions[actionIndex];
        PetBalloon[] balloons = action.getBalloons();
        if(balloonIndex >= balloons.length)
            return;
        showBalloon(balloons[balloonIndex], true);
    }

    /**
     * Passing a balloon cancels only that pending balloon; null cancels any. Without a deco view
     * the method stops there and leaves currentBalloon as it is. Otherwise it lifts the
     * notification block, in Free move mode with updateStates pushes the view's scenario states to
     * GlobalStateManager for the current hour, stops the timer, stamps the hide time and
     * dispatches event 8.
     */
    public void hideBalloon(PetBalloon balloon, boolean updateStates) {

        clearPendingBalloon(balloon);

        if(balloonDecoView == null)
            return;

        if(blockPetBalloon) {
            setObjState("newNoti", false);
            blockPetBalloon = false;
        }

        // Free 모드이면 Balloon의 state update
        if(updateStates && petMoveMode == PetMoveMode.Free) {
            String[] states = balloonDecoView.getScenarioStates();
            if(states != null) {
                GlobalStateManager.getInstance()
                        .updateTimeStates(getContext(), states, AppInfo.getInstance().getCurrentHourTime());
            }
        }
        balloonDecoView.hide();

        stopHideTimer();

        if(currentBalloon != null)
            currentBalloon.setHideTime(AppConfig.getCurrentServerTime());
        EventDispatcher.getInstance().dispatchEvent(8, this);

        currentBalloon = null;
    }

    void startHideTimer(PetBalloon balloon) {
        stopHideTimer();

        // Each balloon gets its own DelayedCommand that carries the balloon, with this control as
        // listener, so completion arrives in onCommandCompleted.
        hideBalloonCommnad = new DelayedCommand(balloon.getDuration());
        hideBalloonCommnad.setOnCommandResult(this);
        hideBalloonCommnad.setData(balloon);
        hideBalloonCommnad.execute();
    }

    void stopHideTimer()
    {
        if(hideBalloonCommnad == null)
            return;
        hideBalloonCommnad.cancel();
        hideBalloonCommnad = null;
    }

    @Override
    public void onCommandCompleted(Command cmd) {

        // Only the live hide timer counts, and it hides only if the same balloon is still current;
        // other commands go to the superclass.
        if(hideBalloonCommnad == cmd) {
            PetBalloon balloon = (PetBalloon) hideBalloonCommnad.getData();
            if(currentBalloon == balloon) {
                hideBalloon(balloon, true);
            }
        }
        else {
            super.onCommandCompleted(cmd);
        }
    }

    /**
     * Picks at most one balloon for an action and shows it only if a random draw passes.
     */
    protected void playScenarioActionBalloon(ScenarioAction action, ObjAction objAction)
    {
        PetBalloon[] balloons = action.getBalloons();
        if(balloons == null)
            return;

        ArrayList<PetBalloon> selections = new ArrayList<>();

        String actionIdStr = "" + objAction.getActionId();
        boolean hasModeCheck = false;
        boolean hasTimeCheck = false;
        for(PetBalloon balloon : balloons)
        {
            String actionIds = balloon.getActionIds();
            // An empty actionIds fits every action. "-1" is swapped for placeholderActionId before
            // matching; any other value must contain this action's id.
            if ("-1".equals(actionIds))
                actionIds = placeholderActionId;
            boolean canSelect = false;
            if(TextUtil.isEmpty(actionIds))
                canSelect = true;
            else if(TextUtil.containsString(actionIds, actionIdStr, 0)) {
                canSelect = true;
            }
            if(!canSelect)
                continue;

            selections.add(balloon);
            if(!hasModeCheck && balloon.hasModesConstraints())
                hasModeCheck = true;
            if(!hasTimeCheck && balloon.hasTimeRangesConstraints())
                hasTimeCheck = true;
        }

        // The mode and time filters run only when at least one candidate declares such
        // constraints, so lists without constraints skip them.
        if(hasModeCheck) {
            String modeStr = Constants.getModeString(petMoveMode, canMove);
            selections = filterByMode(selections, modeStr);
        }
        if(hasTimeCheck) {
            int hour = AppInfo.getInstance().getCurrentHourTime().hour;
            selections = filterByTimeRanges(selections, hour);
        }

        int count = selections.size();
        if(count == 0)
            return;

        int index = Constants.getRandomInt(count);
        PetBalloon balloon = selections.get(index);

        if(Logger.canLog)
            Logger.writeLog(Logger.TAG_PET, "Selected Balloon : " + balloon.toString());

        // getPercent is scaled so a draw from getRandomInt(10000) decides. For example, a percent
        // of 25 with extBalloonPossibility 0.5 gives 1250. The chosen balloon is forced when the
        // action came from the user (isUserActionEvent).
        int percent = (int)(balloon.getPercent() * 100 * extBalloonPossibility);
        if(Constants.getRandomInt(10000) < percent) {
            showBalloon(balloon, isUserActionEvent);
        }
    }

    /**
     * Balloons that accept modeStr win, and default-apply balloons are used only when none does;
     * with neither, the result is empty and no balloon shows. Example: candidates A (mode match)
     * and B (default) give [A], and B alone gives [B].
     */
    ArrayList<PetBalloon> filterByMode(ArrayList<PetBalloon> src, String modeStr) {
        ArrayList<PetBalloon> result = new ArrayList<>();
        ArrayList<PetBalloon> defaultResult = new ArrayList<>();

        for(PetBalloon balloon : src) {
            if(balloon.canApplyMode(modeStr)) {
                result.add(balloon);
                if(Logger.canLog) {
                    Logger.writeLog(Logger.TAG_PET, "Select by Mode " + modeStr + " - balloon : " + balloon.toString());
                }
            }
            else if(balloon.isDefaultApplyModes()) {
                defaultResult.add(balloon);
            }
        }
        if(result.size() == 0) {
            if(defaultResult.size() == 0) {
                if(Logger.canLog)
                    Logger.writeLog(Logger.TAG_PET, "No Default Balloon");
            }
            else {
                if(Logger.canLog)
                    Logger.writeLog(Logger.TAG_PET, "Apply Default Balloon");
                result = defaultResult;
            }
        }
        return result;
    }

    /**
     * Same rule as filterByMode, keyed on the hour: matching balloons first, and default-apply
     * balloons only as a fallback.
     */
    ArrayList<PetBalloon> filterByTimeRanges(ArrayList<PetBalloon> src, int hour) {
        ArrayList<PetBalloon> result = new ArrayList<>();
        ArrayList<PetBalloon> defaultResult = new ArrayList<>();

        for(PetBalloon balloon : src) {
            if(balloon.canApplyTimeRanges(hour)) {
                result.add(balloon);
                if(Logger.canLog) {
                    Logger.writeLog(Logger.TAG_PET, "Select by timeRanges " + hour + " - balloon : " + balloon.toString());
                }
            }
            else if(balloon.isDefaultApplyTimeRanges()) {
                defaultResult.add(balloon);
            }
        }
        if(result.size() == 0) {
            if(defaultResult.size() == 0) {
                if(Logger.canLog)
                    Logger.writeLog(Logger.TAG_PET, "No Default Balloon");
            }
            else {
                if(Logger.canLog)
                    Logger.writeLog(Logger.TAG_PET, "Apply Default Balloon");
                result = defaultResult;
            }
        }
        return result;
    }

    @Override
    protected void playScenarioActionBehavior(ScenarioAction currentAction, ObjAction objAction)
    {
        super.playScenarioActionBehavior(currentAction, objAction);
        playScenarioActionBalloon(currentAction, objAction);
    }

    // BalloonContentView.IBalloonTagDecoder

    @Override
    public String decodeBalloonTag(String tag) {
        if("sms_name".equals(tag)) {
            PetContact contact = FindContactCommand.getLastSMSContact();
            if(contact == null)
                return null;
            return contact.displayName;
        }
        else if("call_name".equals(tag)) {
            PetContact contact = FindContactCommand.getLastCallContact();
            if(contact == null)
                return null;
            return contact.displayName;
        }
        else if(tag.equals("pet_message")) {
            return placeholderPetMessage;
        }
        else if(tag.startsWith("friend_")) {
            VisitingPetInfo petInfo = VisitingPetManager.getInstance().getLastVisitedPetInfo();
            if(petInfo == null)
                return null;
            String petName = petInfo.getName();
            if(tag.equals("friend_pet"))
                return petName;
            String friendName = petInfo.getFriendName();
            if(tag.equals("friend_name"))
                return friendName;
        }
        else if(tag.equals("contact")) {
            return currentContactName;
        }
        else if(tag.equals("battery")) {
            return BatteryInfoReceiver.currentLevel + "%";
        }
        else if(tag.equals("speech")) {
            String[] texts = SpeechSessionMngr.getInstance().getLastRecognizedTexts();
            if(texts == null || texts.length == 0)
                return null;
            return texts[0];
        }
        else if(tag.equals("date")) {
            Time dateTime = new Time();
            dateTime.set(AppConfig.getCurrentServerTime());
            String dateFormat = Constants.getResString(R.string.pet_ui_date_format);
            // The date format resource takes the month string and the day number, both as strings.
            return String.format(dateFormat, TextUtil.getMonthStr(dateTime.month), "" + dateTime.monthDay);
        }
        else if(tag.equals("time")) {
            Time dateTime = new Time();
            dateTime.set(AppConfig.getCurrentServerTime());
            // 12-hour clock: hours 0 and 12 both show 12, and 13 shows 1.
            int hour = dateTime.hour % 12;
            if(hour == 0) hour = 12;
            String dateFormat = Constants.getResString(R.string.pet_ui_time_format);
            return String.format(dateFormat, hour, dateTime.minute);
        }
        else if(tag.equals("weekday")) {
            Time dateTime = new Time();
            dateTime.set(AppConfig.getCurrentServerTime());
            // Time.weekDay runs from 0 for Sunday to 6, so the resource list needs seven names
            // starting with Sunday.
            return weekdayNames[dateTime.weekDay];
        }
        return null;
    }

    @Override
    protected void handleSingleTapScenario() {
        super.handleSingleTapScenario();
        if(hasBalloonView()) {
            getCurrentBalloonDecoView().handlePetClick();
        }
    }

    /**
     * Read once per instance at construction from a comma-separated resource.
     */
    String[] weekdayNames = Constants.getResString(R.string.pet_ui_weekdays).split(",");

    // BaseDecoView.IDecoControl

    @Override
    public void notifyRemoveDecoView(BaseDecoView decoView) {
        super.notifyRemoveDecoView(decoView);
        // Drops the reference when the balloon view removes itself, so hasBalloonView turns false.
        if(balloonDecoView == decoView)
            balloonDecoView = null;
    }
}
