/*
 * Drives one on-screen pet through scripted scenarios. An event comes in from a touch gesture,
 * voice playback, an overlap with another pet, a fence change or another caller. The loaded
 * resource maps that event to a Scenario, whose ScenarioActions are then played in order. Each
 * action resolves to an ObjAction by id or by category, and its frames are stepped by a
 * DelayedCommand timer while the pet walks toward a destination picked by the action's position
 * mode. A second timer ends actions that have a fixed duration. Events or scenarios that arrive
 * before the resource exists are parked and later replayed by resetScenario.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.pattern.EventDispatcher;
import app.util.DisplayUtil;
import app.util.Logger;
import app.util.TextUtil;

import com.qualavik.mylittlepet.data.Problem;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.ProblemManager;
import com.qualavik.mylittlepet.global.SoundManager;
import com.qualavik.mylittlepet.voice.VoicePlayer;
import com.qualavik.mylittlepet.voice.VoiceRecodMngr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Besides the scenario engine, the class is a VoicePlayer listener, so the voice clips it starts
 * report back to it as playStart, playEnd and playError events.
 */
public class ObjControl extends ObjControlBase implements VoicePlayer.VoicePlayerListener {
	/**
	 * Callbacks for whoever hosts the pet. setObjScenarioEvent installs the listener and clearAll
	 * drops it, so no callbacks fire after a clear.
	 */
	public interface OnObjScenarioEvent {
		// 새로운 Scenario 실행 바로 직전에 호출
		public void onObjPlayNewScenario(ObjControl objControl, Scenario scn);
		// 새로운 Action 실행 바로 직전에 호출
		public void onObjPlayNewAction(ObjControl objControl, ObjAction action);
		// no scenario 일 때 호출
		public void onObjHasNoScenario(ObjControl objControl, String event);
	}

	/**
	 * Shared by every instance. When it is non-null, broadcastEvent overwrites its extras and
	 * sends it for each scenario event. The last setTrackIntent call wins for all pets.
	 */
	static Intent trackIntent;

	protected OnObjScenarioEvent scenarioEvent;
	protected Scenario initialScenario;
	protected Scenario currentScenario;
	protected ObjControl bindControl;
	protected ObjControl bindTargetControl;
	/**
	 * Drives frame stepping. onCommandCompleted tells it apart from scenarioActionCommand by
	 * reference, so a replaced command never advances frames.
	 */
	protected DelayedCommand frameCommand;
	/**
	 * Fires when a scenario action with a non-zero duration runs out and moves on to the next
	 * action. It is null when the current action has no duration.
	 */
	protected DelayedCommand scenarioActionCommand;
	/**
	 * Set only when stopPlay was caused by the window going GONE. Because of this, becoming
	 * VISIBLE restarts play only after that kind of pause, not after an explicit stopPlay.
	 */
	protected boolean visiblePause;
	protected boolean isEditingMode;
	
	/**
	 * Wall-clock start of currentScenario. The elapsed time is handed to handleScenarioEnd when
	 * the scenario is replaced or play stops.
	 */
	protected long scenarioStartTime;

	/**
	 * A value of -1 means no fixed action. Any other value makes resetScenario play this action
	 * directly, lets canPlayAction accept move and run actions, and keeps ptDest pinned to the
	 * current position in getRandomPosition and moveObjPosition.
	 */
	protected int fixedActionId = -1;
	/**
	 * When non-empty, onObjResourceResult looks up an action in this category and stores its id in
	 * fixedActionId before the base class handles the resource.
	 */
	protected String fixedActionCategory = "";
	
	/**
	 * Parsed with Integer.valueOf by playActionByIds. If the text is not an integer, that entry
	 * becomes -2.
	 */
	protected String placeholderActionId;	// actionId 가 -1 일 경우 대신 사용할 Action
	protected String placeholderPetMessage;	// 메시지를 사용할 경우에 여기에 지정

	public void setObjScenarioEvent(OnObjScenarioEvent scenarioEvent) {
		this.scenarioEvent = scenarioEvent;
	}
	
	public void setFixedActionId(int actionId) { fixedActionId = actionId; }
	public void setFixedActionCategory(String category) { 
		this.fixedActionCategory = category;
	}
	public int getFixedActionId() { return fixedActionId; }

	public static void setTrackIntent(Intent intent) {
		trackIntent = intent;
	}
	
	/**
	 * Counts consecutive resetScenario(true) calls. playNewScenario sets it back to 0 as soon as a
	 * real scenario starts.
	 */
	int resetFailCount;
	/**
	 * Stays true only while every scenario played so far applies to the "start" or "lock" event.
	 * Once false it never turns true again, and checkOverlappedControl ignores overlaps until
	 * then.
	 */
	protected boolean isStartScenario = true;
	/**
	 * Recorded only while resetFailCount is 0, so a problem report names the event that began the
	 * failure chain rather than a retry.
	 */
	String lastEvent;
	/**
	 * Event that resetScenario falls back on. The second consecutive failure forces it to "start",
	 * and it is not restored afterwards.
	 */
	protected String resetEvent = "start";
	
	public ObjControl(Context context, boolean shadow) {
		super(context, shadow);
	}

	public ObjControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public boolean isMoveOrRunning() { return isMoveOrRunning; }
	
	public void setEditingMode(boolean editingMode) {
		this.isEditingMode = editingMode;
	}
	
	public void setResetEvent(String resetEvent) { this.resetEvent = resetEvent; }

	protected boolean overWall;
	public boolean isOverWall() {
		return overWall;
	}
	public void setOverWall(boolean v) {
		overWall = v;
	}
	
	/**
	 * stopPlay runs after the base teardown so that the current scenario's states are switched off
	 * and both timers are cancelled.
	 */
	@Override
	public void destroy() {
		super.destroy();
		stopPlay();
	}

	/**
	 * Ends the scenario's states but leaves currentScenario assigned. Cancelling both timers
	 * freezes the pet on its current frame until startPlay.
	 */
	public void stopPlay() {
		if (currentScenario != null) {
			long nowTime = System.currentTimeMillis();
			handleScenarioEnd(currentScenario, nowTime-scenarioStartTime);
		}

		isPlayStopped = true;
		clearFrameCommand();
		cancelScenarioActionTimer();
	}
	
	/**
	 * Does nothing unless play is stopped. ptDest is reset to the current position so that a move
	 * action does not continue toward an old target. Play restarts from resetScenario instead of
	 * resuming the interrupted scenario.
	 */
	public void startPlay() {
		if (!isPlayStopped) return;
		
		visiblePause = false;
		isPlayStopped = false;
		ptDest.set(objPosition.x, objPosition.y);
		resetScenario(false);
	}

	public void setPlaceholderAction(String actionId, String petMessage) {
		this.placeholderActionId = actionId;
		this.placeholderPetMessage = petMessage;
	}
	
	/**
	 * Chooses what to play when nothing else applies. The order is: the fixed action, then a
	 * parked custom scenario, then a parked event, then resetEvent. With checkError, the first
	 * failure retries resetEvent, the second retries "start", and the third logs a Problem and
	 * returns false without playing anything. Any other path returns true even if the attempt
	 * itself later fails.
	 */
	public boolean resetScenario(boolean checkError) {
		if (checkError) {
			resetFailCount++;
			if (resetFailCount == 2) {	// 두번째만은 기본이벤트로 하여 처리 시도
				resetEvent = "start";
			}
			else if (resetFailCount >= 3) {
				// 이제는 둘 다 안되네... 문제기록
				ProblemManager.getInstance().writeProblem(new Problem("No Scenario", String.format("PetId - %s, Event - %s", objResource.getObjInfo().getObjId(), lastEvent)));
				return false;
			}
		}
		if (Logger.canLog) Logger.writeLog(Logger.TAG_PET,  "resetScenario");
		
		// Without a resource nothing can play. playNewScenario treats the false result as a reason
		// to stop.
		if (objResource == null) return false;
		
		if (fixedActionId != -1) {
			// A null ScenarioAction makes playAction skip direction, scale, sound and event
			// handling and clear ignoreExternalScale.
			playActionById(null, fixedActionId, 0);
		}
		else if (initialScenario != null) {
			Scenario scn = initialScenario;
			// The parked scenario is cleared before it plays, so a failure inside it cannot replay
			// it.
			initialScenario = null;
			playNewCustomScenario(scn);
		}
		else if (initialEvent != null) {
			// initialEvent and initialEventParams are consumed together. The parameters travel
			// with the event that playNewScenarioByEvent parked while the resource was missing.
			String event = initialEvent;
			String[] eventParams = initialEventParams;
			initialEvent = null;
			initialEventParams = null;
			playNewScenarioByEvent(event, eventParams, true, null);
		}
		else {
			playNewScenarioByEvent(resetEvent, true, null);
		}
		return true;
	}
	
	public Scenario getCurrentScenario() { return currentScenario; }
	
	/**
	 * Taps are sent as the "tap2" event and marked as user input. The tap sound is skipped if
	 * either noTouchSound or noTapSound is set.
	 */
	@Override
	protected void handleSingleTapScenario() {
		if (isEditingMode) return;
		
		playNewScenarioByEvent("tap2", true, null);
		if (!this.noTouchSound && !noTapSound) {		// Sound가 OFF 가 아닐 때에만
			playTapSound();
		}
	}

	/**
	 * Makes a two-way link. The bound control's bindTargetControl points back here, and that is
	 * what STATE_HASH_BIND reports on the bound control.
	 */
	public void setBindControl(ObjControl control) {
		bindControl = control;
		bindControl.bindTargetControl = this;
	}
	
	public ObjControl getBindControl() {
		return bindControl;
	}

	/**
	 * The "unbind" event is sent while the link still exists, then both directions are cleared.
	 * The call does nothing when nothing is bound.
	 */
	public void releaseBindControl() {
		if (bindControl == null) return;
		
		bindControl.playNewScenarioByEvent("unbind", true);	// bindControl은 자신이 종속될 ObjControl에 대해 unbind 이벤트를 받음
		bindControl.bindTargetControl = null;
		bindControl = null;
	}
	
	@Override
	protected void hidingChanged() {
		super.hidingChanged();

		// A binding lasts only while the hiding action is in effect. When hiding turns off, the
		// bound control is released.
		if (!isHidingAction) {
			releaseBindControl();
		}
	}

	/**
	 * Offset, relative to finalObjPosition, of the last swipe that had its own scenario. The
	 * SwipePoint position mode walks the pet there.
	 */
	protected Point swipePoint = new Point();
	// 인식된 Touch Type 에 따라 Petting 처리
	@Override
	protected void handleStartPettingScenario() {
		if (isEditingMode) return;
		
		TouchRecognizer.TouchType type = touchRecognizer.getTouchType();
		switch (type) {
		case Petting:
			playPettingScenario("startPetting",(Point)null);
			break;
		case FastPetting:
			playPettingScenario("fastPetting",(Point)null);
			break;
		case SlowSwipe:
			playPettingScenario("swipe", touchRecognizer.getSwipePoint());
			break;
		case FastSwipe:
			playPettingScenario("fastSwipe", touchRecognizer.getSwipePoint());
			break;
		case FastestSwipe:
			playPettingScenario("fastestSwipe", touchRecognizer.getSwipePoint());
			break;
		case Tap:
			handleSingleTapScenario();
			break;
		case Circle:
		case Circle2:
		case Circle3:
			playPettingScenario("circle", (Point)null);
			break;
		default:
			break;
		}
	}

	/**
	 * If the resource has no scenario for the specific gesture, it falls back to "startPetting"
	 * and swipePoint is left unchanged. The petting sound plays in both cases.
	 */
	void playPettingScenario(String event, Point p) {
		if (objResource.hasScenario(event)) {
			if (p != null) 
				swipePoint.set(p.x, p.y);
			playNewScenarioByEvent(event, true, null);	// swipe 동작 시도
		}
		else {
			playNewScenarioByEvent("startPetting", true, null);
		}
		
		playStartPettingSound();
	}

	@Override
	protected void handleLongTapScenario() {
		if (!isEditingMode) {
			playNewScenarioByEvent("pick", true, null);
		}
		playPickSound();
	}

	@Override
	protected void handleDoubleTapScenario() {
		if (isEditingMode || !canPlayDoubleTap()) {
			return;
		}
		
		playNewScenarioByEvent("doubleTap", true, null);
		
		if (!noTouchSound) {
			playDoubleTapSound();
		}
	}

	@Override
	protected void handleDropScenario() {
		if (!isEditingMode) {
			playNewScenarioByEvent("drop", true, null);
		}
		playDropSound();
		
		// 화면 윗쪽 부분에 있는 object는 아래쪽으로 이동
		int ptTop = finalObjPosition.y - imageViewHeight / 2;
		if (ptTop < 0) {
			moveObjPosition(new Point(objPosition.x, objPosition.y-ptTop), true);
		}
	}
	
	@Override
	public void clearAll(boolean recursiveClear) {
		super.clearAll(recursiveClear);
		removeAllOverlappedControls();
		clearFrameCommand();
		cancelScenarioActionTimer();
		cancelDelayedEvent();
		
		recentControl = null;
		scenarioEvent = null;
	}
	
	@Override
	protected void initControls() {
		super.initControls();
		
		isPlayStopped = false;
		resetScenario(false);
	}
	
	protected boolean isPlayStopped;
	public boolean isPlayStopped() { return isPlayStopped; }

	// Start scenario 수행 후 다음 scenario를 Event로 수행하기 위한 내부 변수
	protected String initialEvent;
	protected String[] initialEventParams;
	
	// 가장 최근에 이벤트를 보낸 object
	ObjControl recentControl = null;
	public ObjControl getRecentControl() { 
		if (recentControl == null)
			return null;
		if (recentControl.isPlayStopped()) {
			recentControl = null;
		}
		
		return recentControl; 
	}

	/**
	 * While non-null, events that are not user input are dropped. It is cleared when the scenario
	 * completes or when a non-user-input scenario replaces it.
	 */
	protected Scenario currentInputEventScenario;
	
	public void playNewScenarioByEvent(String event, boolean fromUserInput) {
		playNewScenarioByEvent(event, fromUserInput, null);
	}
	/**
	 * "modeChange" is dropped when nothing is playing, or when the current scenario responds to
	 * "calling" or "friendCall".
	 */
	public void playNewScenarioByEvent(String event, boolean fromUserInput, ObjControl sender) {
		if ("modeChange".equals(event)) {		// modeChange 의 경우 일정 이벤트에 해당할 경우만 무시하도록 한다.
			if (currentScenario == null || 
					currentScenario.canApplyEvent("calling") || currentScenario.canApplyEvent("friendCall")) {
				return;
			}
		}
		
		if (resetFailCount == 0) {
			lastEvent = event;
		}
		
		playNewScenarioByEvent(event, null, fromUserInput, sender);
	}
	public void playNewScenarioByEvent(String event, String[] params, boolean fromUserInput, ObjControl sender) {
		playNewScenarioByEvent(event, params, fromUserInput, 0, sender);
	}
	
	/**
	 * Holds one deferred event together with its timer. Only one can be pending, because
	 * scheduleDelayedEvent cancels the previous one.
	 */
	class DelayedEvent {
		String eventName;
		String[] eventParams;
		boolean isUserInput;
		ObjControl control;
		
		public DelayedEvent(String eventName, String[] eventParams, boolean isUserInput, ObjControl control) {
			this.eventName = eventName;
			this.eventParams = eventParams;
			this.isUserInput = isUserInput;
			this.control = control;
 		}
		
		DelayedCommand command;
	}

	protected DelayedEvent delayedEvent;
	
	/**
	 * The callback reads the delayedEvent field when it fires and replays it with zero delay. It
	 * then clears the field, which also cancels the command that has just completed.
	 */
	void scheduleDelayedEvent(DelayedEvent dEvent, long delayTime) {
		cancelDelayedEvent();
		
		delayedEvent = dEvent;
		delayedEvent.command = new DelayedCommand(delayTime);
		delayedEvent.command.setOnCommandResult(new Command.OnCommandCompletedListener() {
			@Override
			public void onCommandCompleted(Command command) {
				playNewScenarioByEvent(delayedEvent.eventName, delayedEvent.eventParams, delayedEvent.isUserInput, 0, delayedEvent.control);
				cancelDelayedEvent();
			}
		});
		delayedEvent.command.execute();
	}
	
	/**
	 * Cancels the pending deferred event, if any, and forgets it.
	 */
	void cancelDelayedEvent() {
		if (delayedEvent == null) return;
		delayedEvent.command.cancel();
		delayedEvent = null;
	}
	
	/**
	 * Main event entry point. Overlapping events are filtered out, the resource resolves the event
	 * to a scenario, missing or ignorable scenarios fall through to the error path, and the
	 * user-input guard is updated for the scenario that starts.
	 */
	public void playNewScenarioByEvent(String event, String[] params, boolean fromUserInput, long delayTime, ObjControl sender) {
		// A positive delay only schedules the event. Logging, broadcasting and scenario lookup all
		// happen when the timer fires.
		if (delayTime > 0) {
			scheduleDelayedEvent(new DelayedEvent(event, params, fromUserInput, sender), delayTime);
			return;
		}
		
		if (Logger.canLog) {
			if (params == null) {
				Logger.writeLog(Logger.TAG_PET, "playNewScenarioByEvent : " + event);
			}
			else {
				String log;
				log = "playNewScenarioByEvent : " + event + ", params : ";
				for (int i=0; i<params.length; i++) {
					log += (i==0? params[i] : "," + params[i]);
				}
				Logger.writeLog(Logger.TAG_PET, log);
			}
		}
		
		// Before the resource loads, only the first event is kept and broadcast. Later ones are
		// discarded until resetScenario replays the parked event.
		if (objResource == null) {
			if (initialEvent == null) {
				initialEvent = event;
				initialEventParams = params;
				
				broadcastEvent(event, params);
			}
			return;			
		}
		
		broadcastEvent(event, params);
		
		// 사용자 입력 관련 이벤트일 경우 처리
		boolean isUserInputEvent = fromUserInput || "tap".equals(event) || "startPetting".equals(event) || "feed".equals(event) || "pick".equals(event)
				|| "drop".equals(event);
		if (!isUserInputEvent) {	// 현재 scenario가 user input scenario일 경우 무시
			if (currentInputEventScenario != null) {
				if (Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Event ignored by current user input event scenario : " + event);
				return;
			}
		}
		
		// The lookup is given the current action id as text, or null when no action has played
		// yet, plus the parameters and this control.
		Scenario scenario = objResource.getScenarioByEvent(getCurrentActionId(), event, params, this);
		// If "eventError" itself has no scenario, the listener is told and the chain stops here.
		// This ends the recursion started by playNewScenario. A miss for any other event falls
		// through to playNewScenario with null.
		if (scenario == null) {	// eventError도 없으면 아무것도 할 수 없다. -> 상위로 전파해서 필요 시 무동작으로 처리하도록 한다.
			if ("eventError".equals(event)) {
				if (Logger.canLog) Logger.writeLog(Logger.TAG_PET, "No eventError Scenario!!");
				if (scenarioEvent != null)
					scenarioEvent.onObjHasNoScenario(this, event);
				return;
			}
		}
		else if (scenario.canIgnore(this)) {
			if (currentScenario == null) {
				ProblemManager.getInstance().writeProblem(new Problem("IGNORE", String.format("PetId - %s, SN - %s", objResource.getObjInfo().getObjId(), scenario.getScenarioId())));
			}
			scenario = null;
		}
		
		// A null scenario here either retries through resetScenario or triggers "eventError". The
		// listener then also hears about the original event below.
		playNewScenario(scenario, fromUserInput, sender);
		
		if (scenario == null) {
			if (scenarioEvent != null)
				scenarioEvent.onObjHasNoScenario(this, event);
			return;
		}
		
		// 현재 scenario를 USER INPUT scenario로 설정
		if (isUserInputEvent) {
			currentInputEventScenario = scenario;
			if (Logger.canLog) Logger.writeLog(Logger.TAG_PET, "User input scenario applied : " + scenario);
		}
		else {
			if (Logger.canLog) Logger.writeLog(Logger.TAG_PET, "User input scenario cleared!! (1)");
			currentInputEventScenario = null;
		}
	}

	/**
	 * The shared intent is reused, and its extras are overwritten on every call. petName is empty
	 * while no resource is loaded.
	 */
	void broadcastEvent(String event, String[] eventParams) {
		if (trackIntent == null) return;
		
		trackIntent.putExtra("event", event);
		trackIntent.putExtra("eventParams", eventParams);
		if (objResource != null) {
			trackIntent.putExtra("petName", objResource.getObjInfo().getName());
		}
		else {
			trackIntent.putExtra("petName", "");
		}
    	getContext().sendBroadcast(trackIntent);
	}
	
	/**
	 * Before the resource exists the scenario is parked for resetScenario. Otherwise it plays
	 * immediately as user input.
	 */
	public void playNewCustomScenario(Scenario scenario) {
		if (objResource == null) {
			initialScenario = scenario;
		}
		else {
			playNewScenario(scenario, true, null);
		}
	}
	
	/**
	 * Plays the scenario with this id as non-user input. Unknown ids are only logged.
	 */
	public void playScenarioById(String scenarioId) {
		if (objResource == null) return;
		
		Scenario scenario = objResource.getScenarioById(scenarioId);
		if (scenario == null) {
			if (Logger.canLog) Logger.writeLog(Logger.TAG_PET, "playScenarioById : Empty");
			return;
		}
		
		playNewScenario(scenario, false, null);
	}
	
	/**
	 * An index of -1 makes the next step land on 0, which triggers handleScenarioStart before the
	 * first action.
	 */
	protected void startPlayCurrentScenario() {
		currentScenarioActionIndex = -1;
		playNextScenarioAction();
	}
	
	protected boolean isUserActionEvent;
	/**
	 * Starts the given scenario. When it is null and nothing has played yet, resetScenario(true)
	 * retries with escalating fallbacks. When something is already playing, the "eventError" event
	 * is sent instead, attributed to the same sender.
	 */
	protected void playNewScenario(Scenario scenario, boolean fromUserInput, ObjControl sender) {
		isUserActionEvent = fromUserInput;
		
		if (scenario == null) {
			if (Logger.canLog) Logger.writeLog(Logger.TAG_PET, "playNewScenario : Empty");
			if (currentScenario == null) {	// 아직 Scenario를 하나도 실행하지 못한 상태면 error 상황이라 default scenario 실행			
				if (!resetScenario(true)) {
					return;
				}
			}
			else {	// 이벤트에 해당하는 Scenario가 없는 경우 처리
				playNewScenarioByEvent("eventError", false, sender);				
			}
			return;
		}

		// A scenario was found, so the failure chain ends.
		resetFailCount = 0;
		if (isStartScenario) {
			isStartScenario = scenario.canApplyEvent("start") || scenario.canApplyEvent("lock");
		}
		
		// Records the sender and the point on it that was tapped, relative to its centre. For
		// example, a tap at (120,300) on a sender centred at (100,250) gives a chasing offset of
		// (20,50).
		if (sender != null && sender != this) {
			recentControl = sender;
			Point senderTap = recentControl.getTapPoint();
			Point senderPos = recentControl.getObjPosition();
			if (senderTap != null)
				chasingOffset.set(senderTap.x - senderPos.x, senderTap.y - senderPos.y);
			else
				chasingOffset.set(0, 0);
		}

		// 이전 Scenario가 존재하면, Mode 해제
		long nowTime = System.currentTimeMillis();
		// The old scenario's states must be switched off before currentScenario is replaced,
		// because handleScenarioEnd reads currentScenario.
		if (currentScenario != null) {
			handleScenarioEnd(currentScenario, nowTime - scenarioStartTime);
		}
		scenarioStartTime = nowTime;
		
		currentScenario = scenario;
		if (Logger.canLog) Logger.writeLog(Logger.TAG_PET, "New Scenario - " + scenario.toString());
		
		// Bind scenarios attach the sender to this control, and the sender's bindTargetControl is
		// set to this control.
		if (sender != null && scenario.isBindScenario()) {
			setBindControl(sender);
		}
		
		startPlayCurrentScenario();

	}
	
	/**
	 * Scenario states are switched on before the listener runs, so the listener sees them. The
	 * state action and the UI command run only while play is not stopped.
	 */
	protected void handleScenarioStart(Scenario scenario) {
		// mode 설정
		String[] modes = scenario.getScenarioStates();
		for (String mode : modes) {
			setObjState(mode, true);
		}
		
		if (scenarioEvent != null) {	// 호출 시점 : 새로운 Scenario 실행 바로 직전
			scenarioEvent.onObjPlayNewScenario(this, currentScenario);
		}
		
		if (isPlayStopped) return;
		
		playScenarioStateAction(scenario.getStateAction());
		executeUICommand(scenario.getUICmd());
	}
	
	/**
	 * Switches off the states of currentScenario. Both callers pass currentScenario as the
	 * argument, before it is replaced.
	 */
	protected void handleScenarioEnd(Scenario scenario, long scenarioLength) {
		String[] modes = currentScenario.getScenarioStates();
		for (String mode : modes) {
			setObjState(mode, false);
		}
	}
	
	/**
	 * Applies a comma list of state changes. The first character picks the kind: "+" on, "-" off,
	 * "*" persistent on, "/" persistent off. For example, "+a,-b" turns a on and b off. Empty
	 * entries and other prefixes are ignored.
	 */
	protected void playScenarioStateAction(String action) {
		if (action == null) return;
		
		String[] actions = action.split(",");
		for (String act : actions) {
			if (act.length() == 0) continue;
			
			switch (act.charAt(0)) {
			case '+':	// 상태 ON
				setObjState(act.substring(1), true);
				break;
			case '-':	// 상태 OFF
				setObjState(act.substring(1), false);
				break;
			case '*':	// 영구적 상태 ON
				setObjPersistentState(act.substring(1), true);
				break;
			case '/':	// 영구적 상태 OFF
				setObjPersistentState(act.substring(1), false);
				break;
			}
		}
	}

	/**
	 * Plays the action's sound, then applies its state changes and UI command. Bracketed voice
	 * tokens play recorded clips through VoicePlayer, which reports back as playStart, playEnd and
	 * playError events. Any other name is played from the resource's media zip by SoundManager.
	 */
	protected void playScenarioActionBehavior(ScenarioAction scenarioAction, ObjAction action) {
		// scenarioAction에 sound 정보가 있다면 해당 sound를 play
		String soundFile = scenarioAction.getSound();
		if (!TextUtil.isEmpty(soundFile)) {
			long soundDelay = scenarioAction.getSoundDelay();
			
			if ("[VOICE_RECENT]".equals(soundFile)) {
				String[] voiceFiles = VoiceRecodMngr.getInstance().getRecentFiles();
				if (voiceFiles.length > 0) {
					VoicePlayer.getInstance().playFile(voiceFiles[0], soundDelay, this);				
				}
			}
			else if ("[VOICE_RANDOM]".equals(soundFile)) {
				String[] voiceFiles = VoiceRecodMngr.getInstance().getRecentFiles();
				if (voiceFiles.length > 0) {
					int idx = Constants.getRandomInt(voiceFiles.length);
					VoicePlayer.getInstance().playFile(voiceFiles[idx], soundDelay, this);									
				}
			}
			else if (soundFile.startsWith("[VOICE_0")) {
				try {
					int idx = Integer.valueOf(soundFile.substring("[VOICE_0".length()));
					String[] voiceFiles = VoiceRecodMngr.getInstance().getRecentFiles();
					if (idx < voiceFiles.length) {
						VoicePlayer.getInstance().playFile(voiceFiles[idx], soundDelay, this);									
					}									
				}
				catch (Throwable ex) {}
			}	
			else {
				SoundManager.getInstance().playSound(objResource.getMediaZipFile(), soundFile, soundDelay);
			}
		}
		
		playScenarioStateAction(scenarioAction.getStateAction());
		executeUICommand(scenarioAction.getUiCmd());
	}
	
	protected ScenarioAction currentScenarioAction;
	protected int currentScenarioActionIndex;
	/**
	 * Advances to the next ScenarioAction. At the end of the scenario it chains to the goNext
	 * scenario, or resets when there is none. Otherwise it plays the action by id and, failing
	 * that, by category.
	 */
	protected void playNextScenarioAction() {
		if (currentScenario == null) {
			resetScenario(true);
			return;
		}

		// ScreenEdge move는 새로운 scenario action이 시작될 때마다 기준 선정
		if (currentScenarioAction != null && currentScenarioAction.getPositionMode() == ObjAction.PositionMode.ScreenEdge) {
			if (objPosition.x < getBGWidth() / 2) {
				setPetDirection(PetDirection.Right);
			}
			else {
				setPetDirection(PetDirection.Left);
			}
		}
		
		currentScenarioActionIndex++;
		if (currentScenarioActionIndex == 0) {	// start action
			currentScenario.setCompleted(false);
			handleScenarioStart(currentScenario);
		}
		
		// In desktop mode a stop takes effect after the start hook, so states and the listener
		// still update.
		if (isDesktopMode && isPlayStopped) return;
		
		ScenarioAction actions[] = currentScenario.getActions();
		int len = actions.length;
		if (currentScenarioActionIndex >= len) {	// end of scenario
			if (Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Scenario Completed!!");
			if (currentInputEventScenario != null) {
				currentInputEventScenario = null;
				if (Logger.canLog) Logger.writeLog(Logger.TAG_PET, "User input scenario cleared!! (2)");
			}
			
			currentScenario.setCompleted(true);
			if (Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Go to next scenario");
			String[] goNextScenarios = currentScenario.getGoNext();
			// A goNext list holding exactly "-1" means there is no follow-up, so play restarts
			// from resetScenario.
			if (goNextScenarios.length == 1 && goNextScenarios[0].equals("-1")) {
				// 다음 시나리오 설정이 없으면 초기 이벤트로 다시 시작
				resetScenario(false);
			}
			else {
				// The resource picks among the listed ids. If it returns null, playNewScenario
				// turns that into "eventError".
				Scenario nextScn = objResource.getScenarioByIds(getCurrentActionId(), goNextScenarios, this);
				playNewScenario(nextScn, false, null);
			}
			
			return;
		}
	
		currentScenarioAction = actions[currentScenarioActionIndex];
		if (Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Play Scenario Action Index : " + currentScenarioActionIndex + "(" + currentScenarioAction.toString() +")");
		
		long scenarioDuration = currentScenarioAction.getDuration();
		
		String[] actionIds = currentScenarioAction.getActionIds();
		// A true result also covers the case where play stopped during the attempt, so nothing
		// more is tried.
		if (playActionByIds(currentScenarioAction, actionIds, scenarioDuration))		// actionId 목록으로 먼저 시도
			return;
		
		if (isPlayStopped) return;

		// With no category either, no new action starts for this step.
		if (TextUtil.isEmpty(currentScenarioAction.getCategory())) {
			if (Logger.canLog) Logger.writeLog(Logger.TAG_PET, "No matching actionId or category : " + currentScenarioAction.toString());
			return;
		}
		
		if (!playActionByCategories(currentScenarioAction, currentScenarioAction.getCategory(), scenarioDuration)) {
			if (Logger.canLog) Logger.writeLog(Logger.TAG_PET, "No Action Categories : " + currentScenarioAction.getCategory());
		}
	}
	
	protected String getCurrentActionId() {
		return currentAction != null? ""+currentAction.getActionId() : null;
	}
	
	/**
	 * Tries the ids starting at a random position and wrapping around. For example, with three ids
	 * and a start of 1, the order is 1, 2, 0. An id of -1 is replaced by placeholderActionId when
	 * one is set.
	 */
	protected boolean playActionByIds(ScenarioAction scenarioAction, String actionIds[], long scenarioDuration) {
		if (Logger.canLog) {
			Point pt = scenarioAction.getPosition();
			if (pt != null) {
				Logger.writeLog(Logger.TAG_PET,  "playActionByIds : " + scenarioAction.toString() + 
						", posMode : " + scenarioAction.getPositionMode().toString() + ", x : " + pt.x + ", y : " + pt.y);				
			}
			else {
				Logger.writeLog(Logger.TAG_PET,  "playActionByIds : " + scenarioAction.toString() + 
						", posMode : " + scenarioAction.getPositionMode().toString());
			}
		}
		int len = actionIds.length;
		int idx = Constants.getRandomInt(len);	// 랜덤한 위치부터 순서대로 시도한다.
		for (int i=0; i<len; i++) {
			String actId = actionIds[(i + idx) % len];
			int actionId;
			try {
				actionId = Integer.valueOf(actId);
				if (actionId == -1 && placeholderActionId != null) {
					actionId = Integer.valueOf(placeholderActionId);
				}
			}
			catch (Throwable ex) {
				actionId = -2;
			}
			if (playActionById(scenarioAction, actionId, scenarioDuration))
				return true;
			
			// Returning true here tells the caller to stop rather than fall back to categories.
			if (isPlayStopped) return true;
		}
		
		return false;
	}

	/**
	 * Returns true when no resource is loaded, so callers treat the attempt as handled.
	 */
	protected boolean playActionById(ScenarioAction scenarioAction, int actionId, long scenarioDuration) {
		if (objResource == null) return true;
		
		ObjAction action =  objResource.getObjActionById(actionId);
		if (action != null) {
			playAction(scenarioAction, action, scenarioDuration);
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * The comma-separated categories are tried in the same random wrap-around order as ids. The
	 * first category that yields an action wins.
	 */
	protected boolean playActionByCategories(ScenarioAction scenarioAction, String categories, long scenarioDuration) {
		if (Logger.canLog) Logger.writeLog(Logger.TAG_PET,  "playActionByCategories : " + categories);
		String[] categoryArray = categories.split(",");
		int len = categoryArray.length;
		int idx = Constants.getRandomInt(len); 
		for (int i=0; i<len; i++) {
			if (playActionByCategory(scenarioAction, categoryArray[(i + idx) % len], scenarioDuration))
				return true;
		}
		
		return false;
	}

	protected boolean playActionByCategory(ScenarioAction scenarioAction, String category, long scenarioDuration) {
		if (Logger.canLog) Logger.writeLog(Logger.TAG_PET,  "playActionByCategory : " + category);
		ObjAction action =  objResource.getObjActionByCategory(category);
		if (action != null) {
			playAction(scenarioAction, action, scenarioDuration);
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Without canMove and without a fixed action, any action in the "move" or "run" category is
	 * rejected, and playAction skips straight to the next scenario action.
	 */
	protected boolean canPlayAction(ObjAction action) {
		if (canMove) return true;			// 이동 모드가 있으면 모든 동작이 허용된다
		if (fixedActionId != -1) return true;			// 고정 action일 경우에도 계속 수행되도록 해야 한다.
		
		// 이동 모드가 없는 경우에는 다음 동작이 아닐 때만 허용된다.
		return !action.isCategory("move") && !action.isCategory("run");
	}
	
	@Override
	public void setPetMoveMode(PetMoveMode moveMode, boolean resetPosition) {
		super.setPetMoveMode(moveMode, resetPosition);
		
		if (Logger.canLog) Logger.writeLog(Logger.TAG_PET,  "setPetMoveMode : " + moveMode + ", " + currentAction);
	}
	
	protected int remainRepeatCount;
	protected String subFrame;	// 이동 시 방향 전환 및 상하 이동 구분
	protected float moveSpeed;
	protected long currentScenarioActionDuration;
	protected boolean isLastActionRun;
	/**
	 * Installs the action as currentAction and applies the scenario action's direction, scale,
	 * sound and states. For moves it sets the speed, the destination and the facing. It then shows
	 * the first frame, tells the listener and starts the duration timer.
	 */
	protected void playAction(ScenarioAction scenarioAction, ObjAction action, long scenarioDuration) {
		currentScenarioActionDuration = scenarioDuration;
		currentAction = action;
		// Cleared first, because a turn is requested only below, when a move changes direction.
		needTurnSubFrames = false;
		
		if (Logger.canLog) Logger.writeLog(Logger.TAG_PET,  "New Action : " + currentAction.toString());
		
		if (!canPlayAction(action)) {
			if (Logger.canLog) Logger.writeLog(Logger.TAG_PET,  "Ignore Action : " + action.toString());
			playNextScenarioAction();
			return;
		}
		
		if (scenarioAction != null) {
			// direction 지정
			String direction = scenarioAction.getDirection();
			if (direction != null) {
				if ("l".compareToIgnoreCase(direction) == 0) {
					setPetDirection(PetDirection.Left);
				}
				else if ("r".compareToIgnoreCase(direction) == 0) {
					setPetDirection(PetDirection.Right);
				}
			}
			
			// scale 조정
			etcScaleX = scenarioAction.getScaleX();
			etcScaleY = scenarioAction.getScaleY();
				
			// event 관련
			isEventAction = currentAction.isCategory("event");
			// Event actions and scenarios that respond to "visit" ignore external scaling.
			ignoreExternalScale = isEventAction || this.currentScenario.canApplyEvent("visit");
			// An event action makes its scenario the user-input scenario, so other events are
			// ignored until it completes.
			if (isEventAction && currentInputEventScenario == null) {
				currentInputEventScenario = currentScenario;
				if (Logger.canLog) Logger.writeLog(Logger.TAG_PET,  "User input scenario applied(2) : " + currentScenario);
			}

			playScenarioActionBehavior(scenarioAction, action);
			// The sound or state handling may have stopped play. In that case no frames are shown.
			if (isPlayStopped) return;
		}
		else {
			ignoreExternalScale = false;
			isEventAction = false;
		}
			
		isMoveOrRunning = currentAction.isCategory("move") || currentAction.isCategory("run");
		if (isMoveOrRunning) {
			// Action 속도의 2배를 이동속도로 지정
			moveSpeed = currentAction.getActionSpeed() * 2;
			
			// 이동 방향 수정
			setMoveSideDestination();
			// Direction follows the horizontal sign of the trip. A turn animation is requested
			// only when the previous action also moved and this action has "t" sub-frames.
			if (ptDest.x != objPosition.x) {
				PetDirection newDir;
				if (ptDest.x > objPosition.x) {
					newDir = PetDirection.Right;
				}
				else {
					newDir = PetDirection.Left;
				}
				if (newDir != this.petDirection) {
					if (isLastActionRun && currentAction.hasSubFrames("t")) {
						needTurnSubFrames = true;
					}
					setPetDirection(newDir);
				}
			}
		}
		// Remembers whether this action moves, so the next move can decide whether to play turn
		// frames.
		isLastActionRun = isMoveOrRunning;

		// The repeat count is consumed by playNextFrame. A value of -1 repeats until a timer or an
		// event moves on.
		remainRepeatCount = currentAction.getRepeatCount();
		currentFrameIndex = -1;
		playNextFrame();
		
		ObjAction.AnimationType aniType = currentAction.getAnimationType();
		aniType.ordinal();
		
		// The listener runs after the first frame has already been applied.
		if (scenarioEvent != null) {	// 호출 시점 : 새로운 Action 실행 바로 직전
			scenarioEvent.onObjPlayNewAction(this, currentAction);
		}
		if (isPlayStopped) return;
		
		startScenarioActionTimer();
		
		// A bitmap 1 pixel wide counts as a hidden image. The hook runs only when that flag
		// changes.
		boolean hiddenImage = currentBitmap != null && currentBitmap.getWidth() == 1;
		if (hiddenImage != hiddenImageApplied) {
			hiddenImageApplied = hiddenImage;
			handleApplyHiddenImage(isHidingAction);
		}
	}
	
	boolean hiddenImageApplied;
	/**
	 * Empty hook here. It is called with isHidingAction whenever the hidden-image flag flips.
	 */
	protected void handleApplyHiddenImage(boolean isHiding) {
	}
	
	public void reloadCurrentFrame() {
		if (currentAction == null || currentFrame == null) return;
		applyCurrentFrame(currentAction, currentFrame);
	}
	
	/**
	 * A duration of 0 means the action ends through its frames and repeats instead of through this
	 * timer.
	 */
	void startScenarioActionTimer() {
		cancelScenarioActionTimer();
		
		if (currentScenarioActionDuration == 0) return;
		if (Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Start Action Scenario Timer : " + currentScenarioActionDuration);
		
		scenarioActionCommand = new DelayedCommand(currentScenarioActionDuration);
		scenarioActionCommand.setOnCommandResult(this);
		scenarioActionCommand.execute();
	}
	
	void cancelScenarioActionTimer() {
		if (scenarioActionCommand == null) return;
		
		scenarioActionCommand.cancel();
		scenarioActionCommand = null;
	}
		
	/**
	 * Fills ptDest according to the current action's position mode, then clamps it to movableRect
	 * and lets controlEvent limit it, unless the Event mode chose to ignore walls. It returns
	 * early if the background size is unknown.
	 */
	protected void setMoveSideDestination() {
		int bgWidth = getBGWidth();
		int bgHeight = getBGHeight();
		if (bgWidth == 0 || bgHeight == 0) return;	// 크기를 측정할 수 없는 경우 destination을 변경하지 않음

		ignoreWall = false;
		
		// Random is the default mode when no scenario is playing. It is also the mode passed to
		// the limit callback in that case.
		ObjAction.PositionMode posMode = ObjAction.PositionMode.Random;
		if (currentScenario == null) {
			getRandomPosition(ptDest);
		} 
		else {
			posMode = currentScenarioAction.getPositionMode();
			switch (posMode) {
			case ObjBase:
				getObjBasePosition(ptDest, currentScenarioAction);
				break;
			case ScreenBase:
				getScreenBasePosition(ptDest, bgWidth, bgHeight, currentScenarioAction);
				break;
			case Random:
				getRandomPosition(ptDest);
				break;
			case ScreenEdge:
				getScreenEdgePosition(ptDest, bgWidth, bgHeight, currentScenarioAction, false);
				break;
			case ScreenEdgePlus:
				getScreenEdgePosition(ptDest, bgWidth, bgHeight, currentScenarioAction, true);
				break;
			case Side:
				getSidePosition(ptDest, bgWidth, bgHeight);
				break;
			case Near:
				getNearPosition(ptDest, bgWidth, bgHeight, currentScenarioAction, 0);
				break;
			case NearEdge:
				getNearEdgePosition(ptDest, bgWidth, bgHeight);
				break;
			case Top:
			case Bottom:
			case Left:
			case Right:
				getScreenSidePosition(ptDest, bgWidth, bgHeight, posMode);
				break;
			case Inner:
				getInnerPosition(ptDest, bgWidth, bgHeight, currentScenarioAction);
				break;
			case Event:
				getEventPosition(ptDest, currentScenarioAction);
				break;
			case SwipePoint:
				getSwipePointPosition(ptDest);
				break;
			}
		}
		
		if (!ignoreWall) {
			// 금지영역/가능영역 고려		 
			if (movableRect != null) {
				if (ptDest.x < movableRect.left)
					ptDest.x = movableRect.left;
				else if (ptDest.x > movableRect.right)
					ptDest.x = movableRect.right;
				if (ptDest.y < movableRect.top)
					ptDest.y = movableRect.top;
				else if (ptDest.y > movableRect.bottom)
					ptDest.y = movableRect.bottom;
			}
			
			// Screen 밖에 위치하면 안됨
			if (controlEvent != null) {
				controlEvent.onObjNeedLimitPosition(this, PositionType.Move, posMode, ptDest, bgWidth, bgHeight);
			}
		}

		if (Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Final Destination : " + ptDest.x + "," + ptDest.y);
	}

	/**
	 * Changes only y, based on the previous destination's half of the screen. For example, with
	 * bgHeight 1000 and a destination in the top half, y becomes 550 plus getRandomInt(250). In
	 * the bottom half it becomes 200 plus getRandomInt(250).
	 */
	protected void getNearEdgePosition(Point ptDest2, int bgWidth, int bgHeight) {
		if (ptDest2.y < bgHeight/2) {	// 상단
			ptDest2.y = (int)(bgHeight*0.55f + Constants.getRandomInt((int)(bgHeight*0.25f)));
		}
		else {	// 하단
			ptDest2.y = (int)(bgHeight*0.2f + Constants.getRandomInt((int)(bgHeight*0.25f)));
		}
	}

	protected void getSwipePointPosition(Point pt) {
		pt.set(finalObjPosition.x + swipePoint.x, finalObjPosition.y + swipePoint.y);
	}

	protected Point chasingOffset = new Point();
	/**
	 * Targets the sender's position plus chasingOffset. The offset is then jittered by up to half
	 * of the action's x and y values for later updates. For example, with x 40 the offset shifts
	 * by getRandomInt(40) minus 20.
	 */
	protected void getEventPosition(Point pt, ScenarioAction action) {
		if (recentControl == null) {
			pt.set(this.objPosition.x, this.objPosition.y);
		}
		else {
			// Walls are ignored if the chased pet is over the wall, so the chaser can follow it.
			ignoreWall = recentControl.isOverWall();
			Point relativePos = recentControl.getObjPosition();
			pt.set(relativePos.x + chasingOffset.x, relativePos.y + chasingOffset.y);
			int ox = action.getPosition().x; 
			int oy = action.getPosition().y; 
			if (ox > 0) {
				int rx = Constants.getRandomInt(ox);
				chasingOffset.x += (rx - ox/2);
			}
			if (oy > 0) {
				int ry = Constants.getRandomInt(oy);
				chasingOffset.y += (ry - oy/2);
			}
		}
	}
	
	/**
	 * Picks the centre of the upper quarter band on the pet's current side. For example, with a
	 * width of 800 and x 500, the target x is 600 and y is a quarter of the height. Both are then
	 * jittered by the action's position values.
	 */
	protected void getInnerPosition(Point pt, int bgWidth, int bgHeight,
			ScenarioAction action) {
		if (objPosition.x < bgWidth/2) {
			pt.x = bgWidth / 4;
		}
		else {
			pt.x = bgWidth * 3 / 4;
		}
		pt.y = bgHeight / 4;
		
		int vx = action.getPosition().x;
		int vy = action.getPosition().y;
		if (vx > 0)
			pt.x += (Constants.getRandomInt(vx) - vx/2);
		if (vy > 0)
			pt.y += (Constants.getRandomInt(vy) - vy/2);
	}

	/**
	 * Uses the area inside a 1/8 margin, narrowed to the named half. For example, on 800x1600 the
	 * area is 100..700 by 200..1400, and Bottom gives y as 800 plus getRandomInt(600).
	 */
	protected void getScreenSidePosition(Point pt, int bgWidth, int bgHeight, ObjAction.PositionMode mode) {
		int left = bgWidth / 8;			// 가장자리 1/8 을 제외한 영역에서 랜덤하게 발생
		int top = bgHeight / 8;
		int width = bgWidth - left * 2;
		int height = bgHeight - top * 2;
		
		switch (mode) {
		case Top:
			height /= 2;
			break;
		case Bottom:
			top += (height / 2);
			height /= 2;
			break;
		case Left:
			width /= 2;
			break;
		case Right:
			left += (width / 2);
			width /= 2;
			break;
		}
		
		pt.x = left + Constants.getRandomInt(width);
		pt.y = top + Constants.getRandomInt(height);
	}
	
	/**
	 * For example, with a width of 800 (half 400), a pet on the left moves right by 133 plus
	 * getRandomInt(200). It drifts vertically toward the centre by getRandomInt of a sixth of that
	 * distance plus 1.
	 */
	protected void getSidePosition(Point pt, int bgWidth, int bgHeight) {
		// 반대쪽 방향으로 destination을 셋팅한다. 좌측에 위치하고 있으면 우측으로 이동, 반대는 반대로
		int half = bgWidth / 2;
		int offset;
		if (objPosition.x < half) {				// 오른쪽으로 이동
			offset = half/3 + Constants.getRandomInt(half/2);
		}
		else {								// 왼쪽으로 이동
			offset = -(half/3 + Constants.getRandomInt(half/2));
		}
		
		int offy = Constants.getRandomInt(Math.abs(offset)/6 + 1);
		pt.x = objPosition.x + offset; 
		if (objPosition.y < bgHeight/2) {		// 화면의 상단 부분이면 아래로 이동
			pt.y = objPosition.y + offy; 
		}
		else {								// 화면의 하단 부분이면 위로 이동
			pt.y = objPosition.y - offy; 
		}
	}

	@Override
	protected Boolean checkRealtimeState(int hashCode) {
		if (hashCode == Constants.STATE_HASH_LEFT) {
			int half = getBGWidth() / 2;
			return (finalObjPosition.x < half)?
					true : false;
		}
		else if (hashCode == Constants.STATE_HASH_RIGHT) {
			int half = getBGWidth() / 2;
			return (finalObjPosition.x >= half)?
					true : false;
		}
		else if (hashCode == Constants.STATE_HASH_TOP) {
			int half = getBGHeight() / 2;
			return (finalObjPosition.y < half)?
					true : false;
		}
		else if (hashCode == Constants.STATE_HASH_BOTTOM) {
			int half = getBGHeight() / 2;
			return (finalObjPosition.y >= half)?
					true : false;
		}
		else if (hashCode == Constants.STATE_HASH_TURN_LEFT) {
			return (petDirection == PetDirection.Left);
		}
		else if (hashCode == Constants.STATE_HASH_TURN_RIGHT) {
			return (petDirection == PetDirection.Right);
		}
		else if (hashCode == Constants.STATE_HASH_OVERLAP) {
			return (overlappedControls.size() > 0);
		}
		else if (hashCode == Constants.STATE_HASH_BIND) {
			return bindTargetControl != null? true : false;
		}
		else if (hashCode == Constants.STATE_HASH_DAY) {
			return isDay();
		}
		else if (hashCode == Constants.STATE_HASH_NIGHT) {
			return !isDay();
		}
		else {
			return super.checkRealtimeState(hashCode);
		}
	}

	/**
	 * Daytime runs from 06:00 up to, but not including, 18:00 in the device's local time.
	 */
	protected boolean isDay() {
		Time t= new Time();
		t.setToNow();
		return t.hour >= 6 && t.hour < 18;
	}
	
	/**
	 * The action's position is an offset from the pet's centre, scaled by baseImageScale.
	 */
	protected void getObjBasePosition(Point pt, ScenarioAction action) {
		// 객체 중심에서 수정 이동량 적용
		pt.x = (int)(objPosition.x + action.getPosition().x * baseImageScale);
		pt.y = (int)(objPosition.y + action.getPosition().y * baseImageScale);
	}
	
	/**
	 * Same scaled offset, measured from the centre of the background.
	 */
	protected void getScreenBasePosition(Point pt, int bgWidth, int bgHeight,
			ScenarioAction action) {
		// 화면 중심에서 수정 이동량 적용
		pt.x = (int)(bgWidth / 2 + action.getPosition().x * baseImageScale);
		pt.y = (int)(bgHeight / 2 + action.getPosition().y * baseImageScale);
	}

	/**
	 * Picks the left or right screen edge at random, optionally inset by the scaled action x. The
	 * vertical change is at most a fifth of the horizontal distance. For example, a pet at x 300
	 * heading to x 0 gives dy from getRandomInt(60). y is then kept between 75dp and bgHeight
	 * minus 100dp.
	 */
	protected void getScreenEdgePosition(Point pt, int bgWidth, int bgHeight,
			ScenarioAction action, boolean addPosOffset) {
		// 좌우 가장자리 범위 내 destination을 설정한다. 수정 이동량 적용
		if (Constants.getRandomInt(2) == 0) {		// 좌측
			pt.x = 0;
			if (addPosOffset)
				pt.x += (int)(action.getPosition().x * baseImageScale);
		}
		else {										// 우측
			pt.x = bgWidth;
			if (addPosOffset)
				pt.x -= (int)(action.getPosition().x * baseImageScale);
		}
		
		int diffX = Math.abs(objPosition.x - pt.x) / 5;
		int dy = diffX;
		if (diffX > 0) {
			dy = Constants.getRandomInt(diffX);
		}

		
		if (Constants.getRandomInt(2) == 0) {		// 아래쪽
			pt.y = objPosition.y + dy;
		}
		else {										// 윗쪽	 
			pt.y = objPosition.y - dy;
		}
		if (addPosOffset) {
			pt.y += (int)(action.getPosition().y * baseImageScale);
		}

		int objTop = DisplayUtil.PixelFromDP(75);
		int objBottom = DisplayUtil.PixelFromDP(100);
		
		// 상하 제한 영역에 맞춰 주어야 플레이가 가능하므로 이를 재고려 할 필요가 있다
		if (pt.y < objTop)
			pt.y = objTop;
		else if (pt.y > bgHeight - objBottom)
			pt.y = bgHeight - objBottom;
	}

	/**
	 * A ring of the last three Near destinations. It is static, so all pets share it and spread
	 * out from each other.
	 */
	static int recentPositionIndex = 0;
	static Point[] recentPositions = new Point[3];
	/**
	 * Picks a point in a box around the scaled screen-centre offset that lies only above that
	 * centre line. It clamps the point to margins and rerolls up to five times while it is within
	 * the horizontal margin of a stored point. Empty ring slots are filled before any slot is
	 * overwritten.
	 */
	protected void getNearPosition(Point pt, int bgWidth, int bgHeight,
			ScenarioAction action, int depth) {
		// 화면의 중심점 주변 일정 범위 내에서 임의 이동
		int bx = bgWidth * 500 / 720;
		int by = bgHeight * 426 / 1280;
		int x = Constants.getRandomInt(bx) - bx/2;
		int y = Constants.getRandomInt(by);
		pt.x = (int)(bgWidth / 2 + action.getPosition().x * baseImageScale) + x;
		pt.y = (int)(bgHeight / 2 + action.getPosition().y * baseImageScale) - y;

		int left = (int)(80 * baseImageScale);
		int right = bgWidth - left;
		int top = (int)(100 * baseImageScale);
		int bottom = bgHeight - top;
	
		if (pt.x < left) 
			pt.x = left;
		else if (pt.x > right)
			pt.x = right;
		
		if (pt.y < top)
			pt.y = top;
		else if (pt.y > bottom)
			pt.y = bottom;
		
		if (depth < 5) {	// 재시도 5회 이내에서만 체크하도록 한다.
			// 최근 사용된 3개의 좌표와 너무 가까우면 다시 생성
			for (int i=0; i<3; i++) {
				Point pt1 = recentPositions[i];
				if (pt1 == null) {
					recentPositions[i] = new Point(pt.x, pt.y);
					// After filling an empty slot, the ring index moves to the slot after it.
					recentPositionIndex = ++i % 3;
					return;
				}
				int dx = pt.x - pt1.x;
				int dy = pt.y - pt1.y;
				int dd = dx * dx + dy * dy;
				if (dd < left * left) {
					getNearPosition(pt, bgWidth, bgHeight, action, depth+1);
					return;
				}
			}
		}
		
		Point pt2 = recentPositions[recentPositionIndex];
		if (pt2 != null) {
			pt2.set(pt.x, pt.y);
		}
		recentPositionIndex = ++recentPositionIndex % 3;
	}

	/**
	 * A fixed action stays where it is. Otherwise the pet moves between a third and the full
	 * movable width, and up to half that distance vertically. Each axis direction comes from
	 * comparing a random value with the current coordinate, so a pet near the left edge more often
	 * goes right.
	 */
	protected void getRandomPosition(Point pt) {
		if (fixedActionId != -1) {
			pt.set(objPosition.x, objPosition.y);
			return;
		}

		boolean isLimitedMove = petMoveMode == PetMoveMode.Limited;
		
		// Screen 내 랜덤한 위치로 이동. 현재 좌표에서 랜덤한 방향으로 일정 거리 떨어진 좌표
		int w = getMovableRight() - getMovableLeft();
		int h = getMovableBottom() - getMovableTop();
		// Limited 모드일 경우 Y 범위를 절반으로 제한한다
		int hh = isLimitedMove? h/2 : h;
		
		// For example, with w 900, rx is 300 plus getRandomInt(600) and ry is getRandomInt(rx/2).
		int rx = Constants.getRandomInt(w*2/3) + w/3;
		int ry = Constants.getRandomInt(rx/2);
		int ox = Constants.getRandomInt(w) > objPosition.x? 1 : -1;
		int oy = Constants.getRandomInt(hh) > objPosition.y? 1 : -1;
		pt.x = objPosition.x;
		pt.y = objPosition.y;
		pt.x += rx * ox;
		pt.y += ry * oy;
		
		// The margins are a full image width and height from the movable edges. The Limited mode
		// also caps the bottom at half of the movable bottom.
		if (pt.x < getMovableLeft() + imageViewWidth) {
			pt.x = getMovableLeft() + imageViewWidth;
		}
		else if (pt.x > getMovableRight() - imageViewWidth) {
			pt.x = getMovableRight() - imageViewWidth;
		}
		if (pt.y < getMovableTop() + imageViewHeight) {
			pt.y = getMovableTop() + imageViewHeight;
		}
		else {
			// 상하 제한 영역에 맞춰 주어야 플레이가 가능하므로 이를 재고려 할 필요가 있다
			int my = getMovableBottom();
			if (isLimitedMove) {
				my = my / 2;
			}
			
			if (pt.y > my - imageViewHeight) {
				pt.y = my - imageViewHeight;
			}
		}
	}

	protected int currentFrameIndex;
	protected boolean isMoveOrRunning;	// move 또는 run 동작류 Action에서 사용
	protected Point ptDest = new Point();	// 이동 destination 좌표
	/**
	 * Shows the next frame and schedules the one after. For move actions it decides when the trip
	 * ends and which directional sub-frames to use, and it handles repeats and the end of the
	 * frame list.
	 */
	protected void playNextFrame() {
		// 이동정보 업데이트
		if (isMoveOrRunning) {		// 현재 동작이 이동 또는 달리기일 경우
			if (currentFrameIndex != -1) {
				// After the first frame, a move ends on arriving at ptDest or when the speed is 0.
				// A fixed action never ends here, because its ptDest tracks its own position.
				if (fixedActionId != -1 || 
						(objPosition.x != ptDest.x || objPosition.y != ptDest.y) && moveSpeed != 0) {
					;	// keep going
				}
				else {
					if (Logger.canLog) Logger.writeLog(Logger.TAG_PET, String.format("Move Finished : %d,%d(%d,%d) - %.1f", 
							objPosition.x, objPosition.y, ptDest.x, ptDest.y, moveSpeed));
					playNextScenarioAction();
					return;
				}
			}
			else {
				// 방향 전환 subframe이 필요하면 우선 재생, 아니면 이동 방향에 따라 subframe 선택
				if (needTurnSubFrames) {
					if (Logger.canLog) Logger.writeLog(Logger.TAG_PET, String.format("Play Turn Action"));
					subFrame = "t";
				}
				else {
					// When chasing, the destination is refreshed from the target's current
					// position at the start of the action.
					if (currentScenarioAction != null && currentScenarioAction.getPositionMode() == ObjAction.PositionMode.Event
							&& recentControl != null) {
						Point pt = recentControl.getObjPosition();
						ptDest.set(pt.x + chasingOffset.x, pt.y + chasingOffset.y);
						if (controlEvent != null && !ignoreWall) {
							controlEvent.onObjNeedLimitPosition(this, PositionType.Move, ObjAction.PositionMode.Event, ptDest, getBGWidth(), getBGHeight());
						}
					}
					
					int dx = Math.abs(ptDest.x - objPosition.x);
					int dy = Math.abs(ptDest.y - objPosition.y);
					// Mostly vertical trips use "d" or "u" frames. For example, dx 50 and dy 20
					// gives 50 < 60, so a vertical sub-frame is chosen. A null sub-frame selects
					// the default frames.
					if (dx == 0 || dx < dy * 3) {
						// 아래쪽 방향 이동
						if (ptDest.y > objPosition.y) {
							subFrame = "d";
						}
						// 윗쪽 방향 이동
						else {
							subFrame = "u";
						}
					} else {
						subFrame = null;
					}
				}
			}
		}
		
		ActionFrame[] frames = currentAction.getSubActionFrames(subFrame);
		++currentFrameIndex;
		
		// Past the last frame with no repeats left, a zero-duration action hands over at once.
		// Otherwise the last frame is held until the scenario action timer fires.
		if (currentFrameIndex >= frames.length) {
			if (remainRepeatCount == 0) {
				if (currentScenarioActionDuration == 0)	// Scenario Action Duration 이 0일 경우에만 바로 다음 액션을 플레이시킨다
					playNextScenarioAction();
				else {
					currentFrameIndex--;	// 마지막 프레임을 유지하고 Scenario Action 타이머를 기다린다
					if (Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Wait Scenario Action Timer");
				}
				return;
			}
			else if (remainRepeatCount != -1)
				--remainRepeatCount;
			// When turn frames finish, the index restarts at -1, so the first-frame logic picks
			// the real movement sub-frame. Normal repeats resume at the action's return frame.
			if (needTurnSubFrames) {
				needTurnSubFrames = false;
				currentFrameIndex = -1;
			}
			else {
				// frame count를 return frame index에서 실행하도록 하자.
				currentFrameIndex = currentAction.getReturnFrame()-1;
			}

			playNextFrame();
		}
		else {
			currentFrame = frames[currentFrameIndex];
			boolean skipFrame = checkSkipFrame();
			// 마지막 프레임은 Skip 하지 않는다.
			if (skipFrame) { ++skippedFrameCount; if (currentFrameIndex == frames.length - 1) skipFrame = false; }
			if (!skipFrame) 
			{
				++playedFrameCount;
				
				// The first frame after ignoreFirstFrame is set is drawn fully transparent, and
				// the flag is consumed.
				if (ignoreFirstFrame) {
					ignoreFirstFrame = false;
					objImageView.setAlpha(0);
				}
				else {
					objImageView.setAlpha(currentFrame.getAlpha() * this.viewAlpha);
				}
				
				objImageView.setPivotX(imageViewWidth * currentFrame.getPivot().x);
				objImageView.setPivotY(imageViewHeight * currentFrame.getPivot().y);
				objImageView.setRotation(currentFrame.getRotateAngle());
				applyCurrentFrame(currentAction, currentFrame);
				// Turn frames keep the pet in place. Other move frames step toward ptDest.
				if (isMoveOrRunning && !needTurnSubFrames) {
					Point nextPos = getNextMovePosition();
					moveObjPosition(nextPos, true);
				}
				else {
					moveObjPosition(objPosition, false);
				}
			}

			if (isPlayStopped) return;
			// Each frame's own duration sets the delay before the next frame.
			startFrameCommand(currentFrame.getDuration());
		}
	}

	/**
	 * Frame alpha is multiplied by the view alpha, matching what playNextFrame applies.
	 */
	public void refreshViewAlpha() {
		if (objImageView == null || currentFrame == null) return;
		
		objImageView.setAlpha(currentFrame.getAlpha() * this.viewAlpha);
	}
	
	/**
	 * Recomputes the view size from the current bitmap and frame scale, then repositions so that
	 * the new size takes effect.
	 */
	public void refreshViewScale() {
		if (currentBitmap == null || currentFrame == null) return;
		
		imageViewWidth = (int)(currentBitmap.getWidth() * this.computeScaleX(currentFrame.getScaleX()));
		imageViewHeight = (int)(currentBitmap.getHeight() * this.computeScaleY(currentFrame.getScaleY()));
		
		moveObjPosition(objPosition, true);
	}
	
	/**
	 * Skips while the skipped share is below frameSkipRate percent. For example, with a rate of
	 * 20, nine frames played and one skipped, the share is 10%, so the next frame is skipped.
	 * Nothing is skipped before the first frame is counted.
	 */
	protected boolean checkSkipFrame() {
		if (frameSkipRate > 0) {
			int t = playedFrameCount + skippedFrameCount;
			if (t > 0 && skippedFrameCount * 100.0f / t < frameSkipRate) {
				return true;		// Frame Skip Rate 설정 값보다 현재 빈도가 낮으면 계속 처리
			}
		}
		return false;
	}
	
	/**
	 * Converts speed in pixels per second into a step along the straight line to ptDest. For
	 * example, a speed of 200 over a 50 ms frame at scale 1 gives 10 px. A target 30,40 away then
	 * moves the pet by 6,8.
	 */
	protected Point getNextMovePosition() {
		long duration = currentFrame.getDuration();
		float ptMove = moveSpeed * this.computeScaleX(currentFrame.getScaleX())* duration / 1000;		// 단위 pixel/sec 결과를 pixel 거리로 수정
		float ptMove2 = ptMove * ptMove;				// 루트 연산이 최대한 덜 나오도록 하기 위해 ^2 처리
		int ddx = ptDest.x - objPosition.x;
		int ddy = ptDest.y - objPosition.y;
		float dd = ddx * ddx + ddy * ddy;
		// When the step would reach or pass the target, ptDest itself is returned rather than a
		// copy.
		if (ptMove2 >= dd) {		// 목적지보다 펫이 이동하려는 거리가 길면 목적지로 강제 조정
			return ptDest;
		}
		// Reached only with a positive distance remaining, so at least a 1 px step is attempted.
		// Integer truncation can still produce 0.
		if (ptMove2 == 0) ptMove2 = 1;
		float moveDist = (float)Math.sqrt(ptMove2);
		float destDist = (float)Math.sqrt(dd);
		
		Point pt = new Point(objPosition);
		pt.x += (int)(ddx * moveDist / destDist);
		pt.y += (int)(ddy * moveDist / destDist);
		
		return pt;
	}
	
	/**
	 * Any pending frame timer is cancelled first, so only one frame chain runs at a time.
	 */
	protected void startFrameCommand(long delay) {
		clearFrameCommand();
		
		frameCommand = new DelayedCommand(delay);
		frameCommand.setOnCommandResult(this);
		frameCommand.execute();
	}
	
	protected void clearFrameCommand() {
		if (frameCommand != null) {
			frameCommand.cancel();
			frameCommand = null;
		}
	}
	
	@Override
	public void onCommandCompleted(Command command) {
		// Frame Timer
		if (command == frameCommand) {
			handleFrameCommand();
		}
		else if (command == scenarioActionCommand) {
			handleScenarioActionTimer();
		}
		
		super.onCommandCompleted(command);
	}
	
	/**
	 * A timer that fires after the view has been detached tears everything down instead of
	 * drawing.
	 */
	protected void handleFrameCommand() {
		if (!isAttached) {	// 이미 detach 된 상태면 정리
			clearAll(true);
			return;
		}
		
		playNextFrame();
	}
	
	/**
	 * The action's duration has expired, so the next scenario action starts even if the frames are
	 * still looping.
	 */
	protected void handleScenarioActionTimer() {
		if (Logger.canLog) Logger.writeLog(Logger.TAG_PET, "handleScenarioActionTimer!!");
		playNextScenarioAction();
	}
	
	public boolean isLeftSide() {
		return finalObjPosition.x < getBGWidth()/2;
	}

	public boolean isTopSide() {
		return finalObjPosition.y < getBGHeight()/2;
	}

	@Override
	public void moveObjPosition(Point ptWindow, boolean resetPos) {
		super.moveObjPosition(ptWindow, resetPos);
		
		if (fixedActionId != -1) {
			ptDest.set(objPosition.x, objPosition.y);
		}
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		
		if (visibility == View.GONE) {
			if (!isPlayStopped) {
				stopPlay();
				visiblePause = true;
			}
		}
		else if (visibility == View.VISIBLE) {
			if (visiblePause && isPlayStopped) {
				startPlay();
			}
		}
	}

	@Override
	public void onVoicePlayStarted() {
		playNewScenarioByEvent("playStart", true);
	}

	@Override
	public void onVoicePlayFinished() {
		playNewScenarioByEvent("playEnd", true);
	}

	@Override
	public void onVoicePlayFailed() {
		playNewScenarioByEvent("playError", true);
	}

	/**
	 * Events are sent only when the flag actually changes: "fenceIn" on entering the area and
	 * "fenceOut" on leaving it.
	 */
	public void setInDockingArea(boolean inDockingArea) {
		if (isInDockingArea == inDockingArea) return;
		
		isInDockingArea = inDockingArea;
		if (isInDockingArea) {
			playNewScenarioByEvent("fenceIn", true);
		}
		else {
			playNewScenarioByEvent("fenceOut", true);
		}
	}

	// ui의 특정 동작 수행에 대한 통일처리..
	public void executeUICommand(String uiCmd) {
		if (TextUtil.isEmpty(uiCmd)) return;
		
		Map<String,Object> data = new HashMap<String,Object>();
		int pos = uiCmd.indexOf('?');
		if (pos == -1) {
			data.put("uiCmd", uiCmd);
		}
		else {
			data.put("uiCmd", uiCmd.substring(0,pos));
			String[] params = uiCmd.substring(pos+1).split("&");
			if (params == null) return;
			for (int i=0; i<params.length; i++) {
				String[] param = params[i].split("=");				
				if (param != null && param.length == 2) {
					data.put(param[0], param[1]);
				}
			}
		}
		
		data.put("srcObj", this);
		EventDispatcher.getInstance().dispatchEvent(31, data);	// UI command 이벤트
	}

	protected boolean ignoreWall;
	/**
	 * Kept symmetric by checkOverlappedControl and removeAllOverlappedControls: when one pet lists
	 * another, the other lists it back.
	 */
	ArrayList<ObjControl> overlappedControls = new ArrayList<ObjControl>();
	/**
	 * Box test on centre-based rectangles. otherLeft actually holds the other pet's right edge,
	 * and otherTop its bottom edge. Touching edges count as overlapping.
	 */
	public boolean isOverlappedControl(ObjControl control) {
		int leftTop = finalObjPosition.x - this.imageViewWidth/2;
		Point otherPos = control.getFinalObjPosition();
		int otherWidth = control.getImageViewWidth();
		int otherLeft = otherPos.x + otherWidth/2;
		
		if (leftTop > otherLeft) return false;
		if (leftTop + this.imageViewWidth < otherLeft - otherWidth) return false;
		
		leftTop = finalObjPosition.y - this.imageViewHeight/2;
		int otherHeight = control.getImageViewHeight();
		int otherTop = otherPos.y + otherHeight/2;
		
		if (leftTop > otherTop) return false;
		if (leftTop + this.imageViewHeight < otherTop - otherHeight) return false;
		
		return true;
	}
	
	/**
	 * Only the other pet receives overlapIn or pickIn, with this pet as sender and its id as the
	 * parameter. This side records the overlap silently. Overlaps are ignored until a non-start
	 * scenario has played.
	 */
	public void checkOverlappedControl(ObjControl other, boolean checkPick) {
		// 첫 이벤트 이전에는 무시, editing 중에도 무시
		if (currentScenario == null || isStartScenario || isEditingMode) return;
		
		if (isOverlappedControl(other)) {
			if (overlappedControls.indexOf(other) == -1) {
				// 양쪽 다 추가
				addOverlappedControl(other, false, checkPick);
				other.addOverlappedControl(this, true, checkPick);
			}
		}
		else {
			if (overlappedControls.indexOf(other) != -1) {
				// 양쪽 다 삭제
				removeOverlappedControl(other, false);
				other.removeOverlappedControl(this, true);
			}
		}
	}
	
	/**
	 * In editing mode the overlap is not even recorded. This method does not check for duplicates.
	 * It relies on its caller to do so.
	 */
	public void addOverlappedControl(ObjControl other, boolean fromOtherPet, boolean isPick) {
		if (isEditingMode) return;	// edit 중에는 이벤트가 발생되지 않는다.
		
		overlappedControls.add(other);
		if (fromOtherPet) {
			playNewScenarioByEvent(isPick? "pickIn" : "overlapIn", new String[] {other.getObjId()}, false, other);
		}
	}
	
	public void removeOverlappedControl(ObjControl other, boolean fromOtherPet) {
		if (isEditingMode) return;	// edit 중에는 이벤트가 발생되지 않는다.
		
		overlappedControls.remove(other);
		if (fromOtherPet) {
			// overlapOut is marked as user input so that it gets past the guard on the user-input
			// scenario.
			playNewScenarioByEvent("overlapOut", new String[] {other.getObjId()}, true, other);
		}
	}
	
	public int getOverlappedControlCount() {
		return overlappedControls.size();
	}
	
	public ObjControl getOverlappedControl(int index) {
		return overlappedControls.get(index);
	}
	
	/**
	 * Each pass removes the first entry on both sides, so the other pet gets overlapOut. The loop
	 * ends when the list is empty.
	 */
	void removeAllOverlappedControls() {
		while (overlappedControls.size() > 0) {
			ObjControl control = overlappedControls.get(0);
			removeOverlappedControl(control, false);
			control.removeOverlappedControl(this, true);
		}
	}

	@Override
	public void onObjResourceResult(ObjResource objRes) {
		if (objRes != null && !isDesktopMode && getBGWidth() == 0) {
			// 배경 크기를 아직 알 수 없으면 잠시 후 다시 처리
			DelayedCommand delayedCommand = new DelayedCommand(2);
			delayedCommand.setOnCommandResult(new Command.OnCommandCompletedListener() {
				@Override
				public void onCommandCompleted(Command command) {
					if (isPlayStopped) return;
					
					ObjResource objRes = (ObjResource)command.getData();
					onObjResourceResult(objRes);
				}
			});
			delayedCommand.setData(objRes);
			delayedCommand.execute();
			return;
		}
		
		if (objRes != null && !this.fixedActionCategory.equals("")) {
			ObjAction action = objRes.getObjActionByCategory(fixedActionCategory);
			if (action != null) {
				setFixedActionId(action.getActionId());
			}
		}
		
		super.onObjResourceResult(objRes);
	}
	
	/**
	 * Gate for double taps. It is always false in this class.
	 */
	public boolean canPlayDoubleTap() { 
		return false;
	}
}
