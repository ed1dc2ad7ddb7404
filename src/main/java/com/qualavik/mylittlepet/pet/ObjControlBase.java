/*
 * Shows one pet object on screen and turns raw touches into taps, double taps, long-tap dragging
 * and petting. It loads an ObjResource through ObjResManager and draws frames in an ObjImageView
 * placed by a center point. Touch events go through onTouchEvent to handleTouchDown,
 * handleTouchMove, handleTouchUp and handleTouchCancel, which start DelayedCommand timers; these
 * come back through onCommandCompleted to the long-tap, single-tap and bounds-release handlers.
 * Positions pass through moveObjPosition, which adds frame offsets and drag limits, then through
 * updateObjPosition, which writes FrameLayout margins or, in desktop mode, WindowManager params
 * for this view and a separate image window. Subclasses supply the scenario hooks and call
 * applyCurrentFrame, and the state map plus GlobalStateManager answer getObjState.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.pattern.EventDispatcher;
import app.util.DisplayUtil;
import app.util.Logger;
import app.util.PrefUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.global.AppConfig;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.GlobalStateManager;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.ui.home.PetService;

import java.util.HashMap;

// View 기본 설정하는 클래스
// 드래그 및 Touch/Long Touch 응답 구현
// ObjResource 를 받아 이미지 설정, 화면상의 위치 설정 등을 구현
//  - 단, 액션 변경에 따른 반응을 구현하지는 않음
// 더블 탭 지원
// 드래그 영역을 제한하고 싶은 경우 Movable Rect를 지정할 수 있게한다.

public abstract class ObjControlBase extends FrameLayout implements Command.OnCommandCompletedListener, EventDispatcher.OnEventDispatchedListener, ObjImageView.OnNeedObjImageBitmap, ObjResManager.ObjResRequestListener {
	// ignoreFirstFrame 은 기본적으로 데스크탑 모드와 동일하게 설정됨
	protected boolean ignoreFirstFrame;
	/**
	 * When true, touches use screen coordinates, placement goes through WindowManager, and the
	 * image view lives in its own window instead of being a child of this layout.
	 */
	protected boolean isDesktopMode;	// 데스크탑 위젯의 펫 > true

	public boolean isDesktopMode() {
		return isDesktopMode;
	}

	/**
	 * When true, background and floor controls are sized and placed like ordinary objects instead
	 * of being pinned to the background edges.
	 */
	protected boolean isPreview;

	public void setIsPreview(boolean isPreview) {
		this.isPreview = isPreview;
	}

	/**
	 * When set, a first tap waits for the double-tap timeout and is reported as a single tap only
	 * if no second tap arrives.
	 */
	protected boolean supportDoubleTap;
	/**
	 * Read only in the ScreenBase position mode, where it centers on the screen instead of on the
	 * parent.
	 */
	protected boolean supportScrollContainer;
	/**
	 * In non-desktop mode, keeps the old margins and gravity so that position updates change only
	 * the size.
	 */
	protected boolean isFixedPosition;
	/**
	 * Read only in createViews, so it must be set before a control is built to tint that control's
	 * background.
	 */
	public static boolean SHOW_TOUCH_REGION = false;

	// 외부에서 값을 결정하는 값들
	protected String resType;
	protected String objId;
	/**
	 * Multiplied into computeScaleX/Y only when neither isEventAction nor ignoreExternalScale is
	 * set.
	 */
	protected float viewScale = 1.0f;
	protected float viewAlpha = 1.0f;
	/**
	 * Starts as display density / 2 in createViews, so density 3.0 gives 1.5 and density 2.0 gives
	 * 1.0.
	 */
	protected float baseImageScale;		// 기본 스케일 설정값

	public float getBaseImageScale() {
		return baseImageScale;
	}

	/**
	 * Extra per-axis scale that computeScaleX/Y skip for event actions.
	 */
	protected float etcScaleX = 1.0f;
	protected float etcScaleY = 1.0f;
	/**
	 * Last factor in the full scale product, also skipped for event actions and when external
	 * scale is ignored.
	 */
	protected float distanceScale = 1.0f;
	/**
	 * The long-tap timer that starts dragging is armed on touch down only when this is true and
	 * immediate dragging is off.
	 */
	protected boolean isDraggable;
	/**
	 * When true, the first move while not dragging tries to start a drag at once, and touch up
	 * skips tap and petting detection.
	 */
	protected boolean immediateDraggingEnabled;

	/**
	 * Changing the mode also resets the initial-center request through setPetMoveMode.
	 */
	protected PetMoveMode petMoveMode = PetMoveMode.Free;
	/**
	 * Requested center before frame offsets; finalObjPosition holds the center after offsets and
	 * drag limits.
	 */
	protected Point objPosition = new Point();
	protected ObjResource objResource;
	protected boolean isTouchable = true;

	// 드래깅 관련
	protected Point ptDragging = new Point();
	/**
	 * Last raw screen position of the touch; relative dragging moves by its difference from each
	 * new event.
	 */
	protected Point ptAbsDragging = new Point();
	/**
	 * Smallest touch box side in pixels, 50dp, so tiny images stay easy to hit.
	 */
	protected int minTouchSize;
	/**
	 * Limit for ptDragging while dragging; null means no limit, and the getMovable* helpers then
	 * fall back to 0 and the background size.
	 */
	protected Rect movableRect;
	/**
	 * Delay given to a DelayedCommand that clears movableRect; a value of 0 or less starts no
	 * timer.
	 */
	protected long setBoundsTime;
	/**
	 * When true, a single tap, double tap or drag start drops movableRect.
	 */
	protected boolean releaseBoundsOnTouch;
	/**
	 * Passed to ControlUtil for every desktop window update of this control.
	 */
	protected boolean blockTouch;
	/**
	 * When true, dragging moves the object by finger deltas from its current center instead of
	 * jumping to the finger.
	 */
	protected boolean relativeDrag;
	/**
	 * Size of the desktop touch window while no finger is down: the image size, but at least
	 * minTouchSize unless hiding.
	 */
	protected int touchWidth, touchHeight;
	protected boolean noTapSound;
	protected boolean noTouchSound;
	/**
	 * A new Point is made for each tap; it is null until the first single or double tap.
	 */
	protected Point ptTapPoint;
	protected Rect rtHit = new Rect();

	// 이벤트 처리
	protected WindowManager windowManager;
	/**
	 * Every callback to it is null-checked, so a control with no listener still runs all gestures.
	 */
	protected OnObjControlEvent controlEvent;
	protected OnObjResourceReadyEvent resourceEvent;
	/**
	 * Non-null only while a long press is pending; onCommandCompleted compares by identity to pick
	 * the handler.
	 */
	protected DelayedCommand longTapCommand;
	/**
	 * Non-null while a first tap waits; a second tap in that window becomes a double tap.
	 */
	protected DelayedCommand doubleTapCommand;

	public void setBlockTouch(boolean blockTouch) {
		this.blockTouch = blockTouch;
	}

	public boolean getBlockTouch() {
		return blockTouch;
	}

	// View의 컨트롤 관련
	protected boolean isControlInitialized;		// Control이 초기화되었는지 여부
	/**
	 * Set by handleLongTapAction and cleared on touch up; moves then drive the object instead of
	 * petting detection.
	 */
	protected boolean isDragging;
	/**
	 * Together with isTouchDown, decides whether onTouchEvent consumes the event.
	 */
	protected boolean eventIntercepted;
	/**
	 * Guards the move, up and cancel handlers; in desktop mode it also makes the control's window
	 * cover the whole background.
	 */
	protected boolean isTouchDown;
	/**
	 * When true, touch down does not intercept, and any recognized petting gesture cancels the
	 * touch.
	 */
	protected boolean blockPetting;

	protected boolean isPetting;
	/**
	 * When true at drop, the object snaps to the nearer side edge; while dragging, moveObjPosition
	 * already pins x to that edge.
	 */
	protected boolean isInDockingArea;

	public boolean getInDockingArea() {
		return isInDockingArea;
	}

	public void setBlockPetting(boolean blockPetting) {
		this.blockPetting = blockPetting;
	}

	/**
	 * Scaled bitmap size from setImageViewSize; background and floor controls outside preview use
	 * the full background width.
	 */
	protected int imageViewWidth, imageViewHeight;
	protected boolean isResourceRequesting;		// ObjResource Request 중인 경우 true

	public int getImageViewHeight() {
		return imageViewHeight;
	}

	public int getImageViewWidth() {
		return imageViewWidth;
	}

	public String getResType() {
		return resType;
	}

	/**
	 * Added to the background center when onLayout places the object for the first time.
	 */
	protected int initialOffsetX, initialOffsetY;

	public void setInitialCenter(boolean isInitialCenter, int offsetX, int offsetY) {
		this.isInitialCenter = isInitialCenter;
		this.initialOffsetX = offsetX;
		this.initialOffsetY = offsetY;
	}

	/**
	 * Consumed once by onLayout, which clears it after centering.
	 */
	protected boolean isInitialCenter;
	protected TouchRecognizer touchRecognizer = new TouchRecognizer();

	// 보여질 이미지 영역
	protected ObjImageView objImageView;
	protected FrameLayout objImageContainer;    // 이미지 뷰를 담을 컨테이너 (데스크탑 전용)
	protected boolean objImageViewAttached;        // ObjImageView 가 윈도우에 부착되어 있는 상태인 경우 true
	/**
	 * lastObjPosition is the last center written out, so moveObjPosition can skip repeated
	 * identical updates.
	 */
	protected Point finalObjPosition = new Point(), lastObjPosition = new Point();

	// 캐릭터 상태 체크 관련 변수들 (프라이빗)
	protected HashMap<String, Boolean> state = new HashMap<String, Boolean>();
	/**
	 * Keys starting with "g_" go to GlobalStateManager; other keys are stored locally as
	 * non-persistent (false), and turning a key off removes it whether or not it was persistent.
	 */
	public void setObjState(String key, boolean on) {
		if (key.startsWith("g_")) {
			// 글로벌 변수 관리
			GlobalStateManager.getInstance().setGlobalState(key, on);
		}
		else if (on) {
			state.put(key, false);
			if (Logger.canLog) Logger.writeLog(Logger.TAG_STATE, "State Added : " + key);
		}
		else {
			state.remove(key);
			if (Logger.canLog) Logger.writeLog(Logger.TAG_STATE, "State Removed : " + key);
		}
	}

	/**
	 * Any local key present counts as on, whatever its stored value; for example "touch" reads
	 * true while a finger is down. Keys not in the map fall back to checkRealtimeState, where null
	 * means false.
	 */
	public boolean getObjState(String key) {
		if (key.startsWith("g_")) {
			return GlobalStateManager.getInstance().getGlobalState(key);
		}
		else {
			int hashCode = key.hashCode();
			if (state.containsKey(key))
				return true;

			Boolean retVal = checkRealtimeState(hashCode);
			return retVal == null ? false : retVal.booleanValue();
		}
	}

	/**
	 * Only the hash equal to Constants.STATE_HASH_NO_TOUCH gets an answer here, taken from today's
	 * user action data; any other hash yields null.
	 */
	protected Boolean checkRealtimeState(int hash) {
		Boolean retVal = null;

		if (hash == Constants.STATE_HASH_NO_TOUCH)
			retVal = MyProfile.getUserActionData().hasNoPetTouchToday();

		return retVal;
	}

	/**
	 * Same routing as setObjState, but local keys are stored with true to mark them persistent.
	 */
	public void setObjPersistentState(String key, boolean on) {
		if (key.startsWith("g_")) {
			GlobalStateManager.getInstance().setGlobalPersistentState(key, on);
		}
		else if (on) {
			state.put(key, true);
			if (Logger.canLog) Logger.writeLog(Logger.TAG_STATE, "Persistent State Added : " + key);
		}
		else {
			state.remove(key);
			if (Logger.canLog) Logger.writeLog(Logger.TAG_STATE, "Persistent State Removed : " + key);
		}
	}

	/**
	 * Reads the flee preference (default "1") and keeps exactly one of "stay" and "not_stay" as a
	 * persistent local state. It runs at control init and on dispatched event 23.
	 */
	public void checkFleeState() {
		String fleeString = PrefUtil.getConfigString(getContext(), "setting.home.flee", "1");
		if ("1".equals(fleeString)) {        // flee
			state.remove("stay");
			state.put("not_stay", true);
		}
		else {
			state.put("stay", true);
			state.remove("not_stay");
		}
	}


	/**
	 * Set by subclasses as animation plays; read by moveObjPosition, recalcImageViewSize and
	 * onNeedObjImageBitmap.
	 */
	protected ObjAction currentAction;
	protected ActionFrame currentFrame;
	protected Bitmap currentBitmap;
	/**
	 * Set in initControls: the AppConfig rate in desktop mode, otherwise 0.
	 */
	protected float frameSkipRate;		// 프레임 Drop rate
	protected int playedFrameCount;
	protected int skippedFrameCount;

	/**
	 * Layout-inflated controls keep isDesktopMode false, so the image view becomes a child.
	 */
	public ObjControlBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		createViews();
	}

	public ObjControlBase(Context context, boolean useOverlayMode) {
		super(context);
		// Both flags must be set before createViews, which checks isDesktopMode to decide whether
		// to add the image view as a child.
		this.isDesktopMode = useOverlayMode;
		this.ignoreFirstFrame = useOverlayMode;
		createViews();
	}

	// 컨트롤 생성시 불리는 함수. 생성자에서 호출
	protected void createViews() {
		minTouchSize = DisplayUtil.PixelFromDP(50);
		windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

		// Half the display density, so images drawn at a 2.0 density show at 1:1 there.
		baseImageScale = getResources().getDisplayMetrics().density / 2.0f;
		// 기본 이미지 생성
		objImageView = new ObjImageView(getContext());
		objImageView.setListener(this);
		// In desktop mode the image view is not added here; attachObjImageView later puts it in
		// its own window container.
		if (isDesktopMode == false) {
			this.addView(objImageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		if (SHOW_TOUCH_REGION) {
			this.setBackgroundColor(0x4000FF00);
		}
	}

	/**
	 * Cancels all three timers, marks controls uninitialized, releases any held resource, drops
	 * both listeners and stops intercepting, leaving the control idle until a new resource
	 * arrives.
	 */
	public void clearAll(boolean bUnregisterEvent) {
		clearLongTapCommand();
		clearDoubleTapCommand();
		clearSetBoundsTimer();
		clearControls();
		clearObjResource();
		if (Logger.canLog) Logger.writeLog(Logger.TAG_STATE, "Clear All");
		this.controlEvent = null;
		this.resourceEvent = null;
		interceptTouchEvent(false);
	}

	// 컨트롤 소멸 시 호출해서 이미지와 자원을 해제한다.
	public void destroy() {
		// Clears the shown bitmap before clearAll releases the resource it came from.
		objImageView.setImageBitmap(null, false, false, false);
		clearAll(true);
	}

	// Control Properties 설정, 값을 멤버변수에 저장만 하는 함수들
	public void setObjControlEvent(OnObjControlEvent s) {
		this.controlEvent = s;
	}

	public void setViewScale(float fScale) {
		viewScale = fScale;
	}

	public float getViewScale() {
		return viewScale;
	}

	public void setViewAlpha(float alpha) {
		this.viewAlpha = alpha;
	}

	public void setObjResourceEvent(OnObjResourceReadyEvent event) {
		resourceEvent = event;
	}

	public void setPetMoveMode(PetMoveMode moveMode, boolean setInitialCenter) {
		// Setting the same mode again does nothing, so the initial-center request is not reset.
		if (petMoveMode == moveMode) return;
		petMoveMode = moveMode;
		setInitialCenter(setInitialCenter);
	}

	public PetMoveMode getPetMoveMode() {
		return petMoveMode;
	}

	protected boolean canMove;

	public void setCanMove(boolean canMove) {
		this.canMove = canMove;
	}

	public String getObjId() {
		return objId;
	}

	public ObjResource getObjResource() {
		return this.objResource;
	}

	public Point getObjPosition() {
		return objPosition;
	}

	public Point getFinalObjPosition() {
		return finalObjPosition;
	}


	public boolean isDragging() {
		return isDragging;
	}

	public void stopDragging() {
		// handleTouchUp never reads its event argument, so null ends a drag or touch like a
		// release; it does nothing when no touch is down.
		this.handleTouchUp(null);
	}

	protected boolean isTypePhone;

	public void setIsTypePhone(boolean overlayWindow) {
		this.isTypePhone = overlayWindow;
	}

	protected Rect lastUpdateRect = new Rect();

	/**
	 * Stores the bounds and restarts the expiry timer. A null rect or a time of 0 or less leaves
	 * no timer running. Tap, drag and timer paths call it with null to remove the limit.
	 */
	public void setMovableRect(Rect movableRect, long setBoundsTime, boolean releaseBoundsOnTouch) {
		this.movableRect = movableRect;
		this.setBoundsTime = setBoundsTime;
		this.releaseBoundsOnTouch = releaseBoundsOnTouch;

		clearSetBoundsTimer();
		if (this.movableRect != null && setBoundsTime > 0) {
			startSetBoundsTimer();
		}
	}

	/**
	 * While true, attach and detach callbacks skip resource and observer work;
	 * handleOverlayModeChange sets it around re-attaching the image window.
	 */
	protected boolean isTemporaryDetach;

	public void setTemporaryDetach(boolean isTemporaryDetach) {
		this.isTemporaryDetach = isTemporaryDetach;
	}

	// ObjResource 요청 및 해제
	protected void clearObjResource() {
		// isResourceRequesting stays true after the result arrives, so it means "requested or
		// held"; release happens only in that case.
		if (isResourceRequesting == false)
			return;

		ObjResManager.getInstance().releaseObjResource(resType, objId, this);
		objResource = null;
		isResourceRequesting = false;
		currentBitmap = null;
	}

	protected void requestObjResource(String resType, String objId) {
		// A second request is ignored until clearObjResource resets the flag, so changing resType
		// or objId via setResInfo while one is held does not reload. The result comes back in
		// onObjResourceResult.
		if (isResourceRequesting == true)
			return;

		isResourceRequesting = true;
		ObjResManager.getInstance().requestObjResource(getContext(), resType, objId, this);
	}

	public void setResInfo(String resType, String objId) {
		this.resType = resType;
		this.objId = objId;

		requestObjResource(resType, objId);
	}

	protected boolean needCache = true;    // 컨트롤 종류에 따라 설정됨

	public void setNeedCache(boolean needCache) {
		this.needCache = needCache;
	}

	protected void setObjResource(ObjResource objResource) {
		// Clears first so that initControls' once-only guard does not skip the new resource.
		this.objResource = objResource;
		clearControls();
		initControls();
	}

	public void setInitialCenter(boolean setInitialCenter) {
		// Unlike the three-argument overload, this resets both offsets to 0.
		this.isInitialCenter = setInitialCenter;
		initialOffsetX = initialOffsetY = 0;
	}

	// 초기 중앙 배치 처리 및 자식 뷰 레이아웃
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// In desktop mode placement goes through WindowManager params, so no child layout or
		// initial centering happens here.
		if (isDesktopMode == true)
			return;

		if (isInitialCenter) {
			isInitialCenter = false;
			// With a 1080x1920 parent and zero offsets, the object is centered at (540, 960).
			moveObjPosition(new Point(initialOffsetX + getBGWidth() / 2, initialOffsetY + getBGHeight() / 2), false);
		}

		final int count = getChildCount();
		for (int index = 0; index < count; index++) {
			final View child = getChildAt(index);
			// Each child fills the whole control, so the image view matches the size set in
			// updateObjPosition.
			child.layout(0, 0, right - left, bottom - top);
		}
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					handleTouchDown(event);
					break;

				case MotionEvent.ACTION_MOVE:
					handleTouchMove(event);
					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_OUTSIDE:
					handleTouchUp(event);
					break;

				case MotionEvent.ACTION_CANCEL:
					handleTouchCancel(event);
					break;
			}
		}
		catch (Throwable e) {
		}
		if (eventIntercepted == false && isTouchDown == false) {
			return isTouchable ? false : super.onTouchEvent(event);
		}
		return true;
	}

	protected void startPetting(TouchRecognizer.TouchType type) {
		// Runs at most once per petting session; when petting is blocked it cancels the whole
		// touch instead.
		if (isPetting == true)
			return;

		if (blockPetting == true) {
			handleTouchCancel(null);
			return;
		}

		if (Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Start Petting!!");
		// Pending long and double taps are dropped so a petting gesture can't also turn into a
		// drag or tap.
		clearLongTapCommand();
		clearDoubleTapCommand();
		isPetting = true;
		handleStartPettingScenario();

		if (controlEvent != null) controlEvent.onObjStartPetting(this, ptDragging);
	}

	protected void stopPetting() {
		// Reports the end of petting only if it had started, so calling it again is harmless.
		if (isPetting == false)
			return;

		if (Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Stop Petting!!");

		isPetting = false;
		if (controlEvent != null) controlEvent.onObjEndPetting(this, ptDragging);
	}

	protected abstract void handleStartPettingScenario();

	/////////////////////////////////////////////////////////////////////
	// Touch 이벤트 핸들러. 드래그 및 롱 클릭 이벤트 인터셉트를 통한 처리를 제어한다.
	// OverlayMode 인 경우 화면 좌표를 사용


	protected float getEventPosX(MotionEvent event, boolean toScreen) {
		// Gives screen coordinates, or view-local x turned into parent coordinates by adding the
		// view's left edge.
		return (toScreen == true) ? event.getRawX() : event.getX() + getLeft();
	}

	protected float getEventPosY(MotionEvent event, boolean toScreen) {
		return (toScreen == true) ? event.getRawY() : event.getY() + getTop();
	}

	protected void handleTouchDown(MotionEvent event) {
		if (isTouchable == false) {
			return;
		}

		// Put before any early gesture decision, so getObjState("touch") is true for the whole
		// touch.
		state.put("touch", true);
		// Ends petting left from an earlier gesture before the new one starts.
		stopPetting();

		float fx = getEventPosX(event, isDesktopMode), fy = getEventPosY(event, isDesktopMode);
		if (blockPetting == false) {
			interceptTouchEvent(true);
		}

		isTouchDown = true;
		// The recognizer always gets raw screen coordinates, whatever the mode.
		touchRecognizer.touchStart((int) event.getRawX(), (int) event.getRawY(), event.getEventTime());
		// Keeps the screen position even outside desktop mode, for relative drag deltas.
		ptAbsDragging.set((int) getEventPosX(event, true), (int) getEventPosY(event, true));

		if (relativeDrag) {
			// 상대 드래그인 경우 현재 오브젝트 위치에서 시작
			ptDragging.set(objPosition.x, objPosition.y);
		}
		else {
			ptDragging.set((int) fx, (int) fy);
		}

		if (isDraggable == true && immediateDraggingEnabled == false) {
			// 즉시 드래그가 불가능한 경우 롱탭 타이머 시작
			startLongTapCommand();
		}


		// Now that isTouchDown is true, a forced update makes the desktop window cover the whole
		// background so moves outside the pet still arrive.
		updateObjPosition(finalObjPosition.x, finalObjPosition.y, true);
		requestLayout();
	}


	protected void handleSingleTapAction() {
		// Records the tap point and drops any pending double tap before subclasses react.
		setTapPoint(ptDragging.x, ptDragging.y);
		clearDoubleTapCommand();

		if (releaseBoundsOnTouch) {
			setMovableRect(null, 0, false);
		}

		if (Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Single Tap!!");
		handleSingleTapScenario();

		if (controlEvent != null) controlEvent.onObjSingleTapped(this, ptDragging);
	}

	/**
	 * When true, only the base and frame scales apply in computeScaleX/Y.
	 */
	protected boolean isEventAction;
	/**
	 * Tracks whether the current action has id 0; changes trigger hidingChanged.
	 */
	protected boolean isHidingAction;

	// when single tap is occurred, react.
	// handleSingleTapAction 여기서 setTapPoint를 호출한다.
	protected abstract void handleSingleTapScenario();

	// 클릭된 이후 dragging 을 시작한다.
	protected abstract void handleLongTapScenario();

	// 더블탭 시나리오를 구현한다.
	protected abstract void handleDoubleTapScenario();

	// 드래그 후 손을 떼었을 때 응답한다.
	protected abstract void handleDropScenario();

	/////////////////////////////////////////////////////////////////////
	// Intercept Touch Event 제어
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Takes every ACTION_DOWN and all later events while a touch is down, so children never
		// handle touches themselves.
		if (((event.getAction() & event.ACTION_MASK)) == MotionEvent.ACTION_DOWN || isTouchDown == true) {
			return true;
		}
		else
			return super.onInterceptTouchEvent(event);

	}

	protected void interceptTouchEvent(boolean bIntercept) {
		// Also asks ancestors not to steal the gesture while intercepting.
		requestDisallowInterceptTouchEvent(bIntercept);
		eventIntercepted = bIntercept;
	}

	protected void handleLongTapAction() {
		// Starts dragging only if the recognizer still reads the touch as a tap, so a finger that
		// has already moved into a gesture cancels the long tap instead. It is reached from the
		// long-tap timer or, in immediate mode, from moves.
		if (touchRecognizer.analyzeTouchList(true, false) == TouchRecognizer.TouchType.Tap) {
			if (Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Start Dragging!!");
			isDragging = true;

			clearLongTapCommand();
			handleLongTapScenario();
			if (releaseBoundsOnTouch) {
				setMovableRect(null, 0, false);
			}

			interceptTouchEvent(true);

			if (controlEvent != null)
				controlEvent.onObjStartDragging(this, objPosition);

			// Jumps the object to the finger, or to its own center for relative drags.
			moveObjPosition(ptDragging, false);
		}
		else {
			// 탭이 아닌 경우 롱탭 취소
			clearLongTapCommand();
		}
	}


	protected void handleDoubleTapAction() {
		// Records the tap point before subclasses react, as the single-tap path does.
		setTapPoint(ptDragging.x, ptDragging.y);

		if (Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Double Tap!!");
		clearDoubleTapCommand();
		if (releaseBoundsOnTouch) {
			setMovableRect(null, 0, false);
		}
		handleDoubleTapScenario();
		if (controlEvent != null) controlEvent.onObjDoubleTapped(this, ptDragging);
	}

	protected void handleTouchMove(MotionEvent event) {
		if (isTouchDown == false)
			return;

		// Without dragging, moves either try to start an immediate drag or feed petting detection.
		if (isDragging == true) {
			handleTouchMoveDragging(event);
		}
		else {
			if (immediateDraggingEnabled == true) {
				handleLongTapAction();
			}
			else
				checkPettingGesture(event);
		}
	}

	void checkPettingGesture(MotionEvent event) {
		if (isPetting == false) {
			// Petting starts once the recognizer returns any type other than None.
			TouchRecognizer.TouchType type = touchRecognizer.touchMove((int) event.getRawX(), (int) event.getRawY(), event.getEventTime());
			if (type != TouchRecognizer.TouchType.None) {
				startPetting(type);
			}
		}
	}

	// 드래그 중 터치 이동 처리
	protected void handleTouchMoveDragging(MotionEvent event) {
		// Example: with ptAbsDragging at (100, 200) and the event at (130, 190), ptDragging shifts
		// by (30, -10).
		if (relativeDrag == true) {
			final int eventX = (int) getEventPosX(event, true), eventY = (int) getEventPosY(event, true);

			// 이동좌표를 상대좌표로 계산
			int deltaX = eventX - ptAbsDragging.x, deltaY = eventY - ptAbsDragging.y;
			ptDragging.offset(deltaX, deltaY);
			ptAbsDragging.set(eventX, eventY);

		}
		else {
			final int eventX = (int) getEventPosX(event, isDesktopMode), eventY = (int) getEventPosY(event, isDesktopMode);
			ptDragging.set(eventX, eventY);
		}

		// 이동 영역 Limit에서 벗어나지 않도록 수정
		if (movableRect != null) {
			// Clamps each axis separately; with left 0 and right 500, an x of 620 becomes 500.
			if (ptDragging.x < movableRect.left) {
				ptDragging.x = movableRect.left;
			}
			else if (ptDragging.x > movableRect.right) {
				ptDragging.x = movableRect.right;
			}
			if (ptDragging.y < movableRect.top) {
				ptDragging.y = movableRect.top;
			}
			else if (ptDragging.y > movableRect.bottom) {
				ptDragging.y = movableRect.bottom;
			}
		}

		if (controlEvent != null) {
			// The listener gets ptDragging itself, so any change it makes to the point is what
			// moveObjPosition uses.
			controlEvent.onObjNeedLimitPosition(this, PositionType.Dragging, ObjAction.PositionMode.ObjBase, ptDragging, getBGWidth(), getBGHeight());
		}
		moveObjPosition(ptDragging, false);
	}

	protected void handleTouchCancel(MotionEvent event) {
		// A cancel during a drag is treated as a drop; otherwise the touch state is reset with no
		// tap or petting outcome.
		if (isDragging == true) {
			handleTouchUp(event);
		}
		else {
			if (isTouchDown == false)
				return;

			isTouchDown = false;

			state.remove("touch");
			clearLongTapCommand();
			clearDoubleTapCommand();

			interceptTouchEvent(false);

			updateObjPosition(finalObjPosition.x, finalObjPosition.y, true);
			requestLayout();
		}
	}

	protected void handleTouchUp(MotionEvent event) {
		if (isTouchDown == false)
			return;

		isTouchDown = false;

		// A forced move after clearing isTouchDown shrinks the desktop window back to the touch
		// box.
		moveObjPosition(objPosition, true);
		requestLayout();

		interceptTouchEvent(false);
		state.remove("touch");
		clearLongTapCommand();

		// Tap or petting is decided only when the touch was neither a drag nor in immediate-drag
		// mode.
		if (isDragging == false && immediateDraggingEnabled == false) {
			if (isPetting == true) {
				stopPetting();
			}
			else {
				TouchRecognizer.TouchType retVal = touchRecognizer.touchEnd();
				if (retVal == TouchRecognizer.TouchType.Tap) {
					// single tap
					if (doubleTapCommand != null) {
						// A pending double-tap timer means this is the second tap.
						handleDoubleTapAction();
					}
					else if (supportDoubleTap == true) {
						startDoubleTapCommand();
					}
					else {
						handleSingleTapAction();
					}
				}
				else {
					// A non-tap gesture on release reports a petting start and end together.
					startPetting(retVal);
					stopPetting();
				}
			}
		}
		else {
			if (Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Eng Dragging!!");
			isDragging = false;
			// 도킹 영역에 있으면 좌우 가장자리로 붙인다.
			if (isInDockingArea) {
				// With a background 1080 wide and an image 200 wide, x 400 snaps to 100 and x 700
				// snaps to 980.
				if (objPosition.x < getBGWidth() / 2) {
					moveObjPosition(new Point(imageViewWidth / 2, objPosition.y), true);
				}
				else {
					moveObjPosition(new Point(getBGWidth() - imageViewWidth / 2, objPosition.y), true);
				}
				isInDockingArea = false;
			}

			handleDropScenario();

			if (controlEvent != null) {
				controlEvent.onObjEndDragging(this, ptDragging);
			}

		}
	}

	protected void startLongTapCommand() {
		clearLongTapCommand();

		// Uses the system long-press timeout, so dragging starts when Android would report a long
		// press.
		int longTapTime = ViewConfiguration.getLongPressTimeout();
		longTapCommand = new DelayedCommand(longTapTime);
		longTapCommand.setOnCommandResult(this);
		longTapCommand.execute();
	}


	protected void clearLongTapCommand() {
		if (longTapCommand != null) {
			longTapCommand.cancel();
			longTapCommand = null;
		}
	}

	protected void startDoubleTapCommand() {
		clearDoubleTapCommand();

		// Waits the system double-tap timeout before turning the tap into a single tap.
		int doubleTapTime = ViewConfiguration.getDoubleTapTimeout();
		doubleTapCommand = new DelayedCommand(doubleTapTime);
		doubleTapCommand.setOnCommandResult(this);
		doubleTapCommand.execute();
	}

	protected void clearDoubleTapCommand() {
		if (doubleTapCommand != null) {
			doubleTapCommand.cancel();
			doubleTapCommand = null;
		}
	}

	public void changeBaseImageScale(float newScale) {
		// Takes effect on the next applyCurrentFrame or recalcImageViewSize.
		baseImageScale = newScale;
	}

	protected boolean isAttached;

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// A temporary detach keeps the resource and observer registration, so re-attaching does
		// nothing here.
		if (isTemporaryDetach == true) {
			return;
		}

		isAttached = true;
		// Re-requests the resource, which a normal detach released through clearAll.
		if (objId != null) {
			requestObjResource(resType, objId);
		}
		// 23 : 도망 설정 변경 이벤트
		EventDispatcher.getInstance().registerObserver(23, this);
	}

	protected boolean ignoreExternalScale;

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		cleanupOnDetach();
	}

	void cleanupOnDetach() {
		// Full cleanup removes the image window, releases everything and unregisters event 23; a
		// later attach requests the resource again.
		if (isTemporaryDetach) {
			return;
		}
		detachObjImageView();
		isAttached = false;
		clearAll(false);
		EventDispatcher.getInstance().unregisterObserver(23, this);
	}

	protected void initControls() {
		// Runs once per resource; without a resource the control stays uninitialized and a later
		// setObjResource retries.
		if (isControlInitialized == true) {
			return;
		}
		if (objResource != null) {
			checkFleeState();
			isControlInitialized = true;

			// 20dp converted to pixels for the current display.
			minPettingDistance = DisplayUtil.PixelFromDP(MIN_PETTING_DISTANCE);
			frameSkipRate = isDesktopMode ? AppConfig.getFrameSkipRate() : 0.0f;
		}
	}

	protected void clearControls() {
		isControlInitialized = false;
	}

	protected int getMovableLeft() {
		// These fall back to the full background area when no movable rect is set.
		if (movableRect != null)
			return movableRect.left;
		return 0;
	}

	protected int getMovableTop() {
		if (movableRect != null)
			return movableRect.top;
		return 0;
	}

	protected int getMovableRight() {
		if (movableRect != null)
			return movableRect.right;
		return getBGWidth();
	}

	protected int getMovableBottom() {
		if (movableRect != null)
			return movableRect.bottom;
		return getBGHeight();
	}

	protected int getBGWidth() {
		// Desktop mode uses the display size saved by PetService; otherwise the parent's width, or
		// 0 with no parent.
		if (isDesktopMode)
			return PetService.lastDisplaySize.x;

		ViewParent parent = this.getParent();
		if (parent == null)
			return 0;
		return ((View) parent).getWidth();
	}

	protected int getBGHeight() {
		if (isDesktopMode)
			return PetService.lastDisplaySize.y;

		ViewParent parent = this.getParent();
		if (parent == null)
			return 0;
		return ((View) parent).getHeight();
	}

	// 배경 컨트롤인지 여부 리턴 함수.
	protected boolean isBGControl() {
		return false;
	}

	// 화면 하단에 고정된 컨트롤인지 여부 리턴 함수.
	protected boolean isFloorControl() {
		return false;
	}


	/**
	 * Stores the requested center, adds the current frame's position mode and scaled offset, then
	 * applies drag limits. It writes through updateObjPosition only if the result changed, the
	 * move is immediate or the size changed.
	 */
	public void moveObjPosition(Point pos, boolean immediateMove) {
		objPosition.set(pos.x, pos.y);
		finalObjPosition.set(pos.x, pos.y);

		int offsetX = 0, offsetY = 0;

		if (ignorePositionOffset == false && currentFrame != null) {
			switch (currentFrame.getPositionMode()) {
				case ScreenBase:
					// Centers on the parent horizontally; with a scroll container the screen
					// center is turned into container coordinates, e.g. screen 1080 wide and
					// container at x -2000 gives 2540.
					int apicturePos = getBGWidth() / 2;

					if (supportScrollContainer == true) {
						View container = (View) getParent();
						if (container != null) {
							int[] loca = {0, 0};
							container.getLocationInWindow(loca);
							final int screenWidth = DisplayUtil.getDisplayWidth(false);
							apicturePos = (screenWidth / 2) - loca[0];
						}
					}

					finalObjPosition.x = apicturePos;
					finalObjPosition.y = getBGHeight() / 2;
					break;

				case Random:
					// Picks a point with Constants.getRandomInt bounded by the background size.
					finalObjPosition.x = Constants.getRandomInt(getBGWidth());
					finalObjPosition.y = Constants.getRandomInt(getBGHeight());
					break;
			}

			PointF framePos = currentFrame.getPosition();

			if (framePos != null) {
				// The offset is scaled like the image, so it stays in step with the frame's drawn
				// size.
				offsetX = (int) (framePos.x * computeScaleX(currentFrame.getScaleX()));
				offsetY = (int) (framePos.y * computeScaleY(currentFrame.getScaleY()));
			}

			// The flip rule matches applyCurrentFrame: without needTurnSubFrames, facing Right
			// flips, so the x offset is subtracted.
			boolean flipX = (needTurnSubFrames ? (petDirection == PetDirection.Left) : (petDirection == PetDirection.Right));
			if (flipX == false) {
				finalObjPosition.x += offsetX;
			}
			else {
				finalObjPosition.x -= offsetX;
			}
			finalObjPosition.y += offsetY;
		}

		if (isDragging) {
			if (isInDockingArea) {
				// Edge사이즈만큼 가로사이즈 제한!!
				if (objPosition.x < getBGWidth() / 2) {
					finalObjPosition.x = imageViewWidth / 2;
				}
				else {
					finalObjPosition.x = getBGWidth() - imageViewWidth / 2;
				}
			}

			// Keeps the top half of the image on screen while dragging: with an image 300 high, y
			// never goes below 150.
			if (finalObjPosition.y < imageViewHeight / 2) {
				// 상단 영역 이동 제한
				finalObjPosition.y = imageViewHeight / 2;
			}

		}

		boolean canUpdateLocation = immediateMove ||
				petSizeChanged ||
				finalObjPosition.x != lastObjPosition.x ||
				finalObjPosition.y != lastObjPosition.y;

		if (canUpdateLocation == false) {
			return;
		}

		updateObjPosition(finalObjPosition.x, finalObjPosition.y, true);

		if (petSizeChanged) {
			requestLayout();
		}

		petSizeChanged = false;
		lastObjPosition.set(finalObjPosition.x, finalObjPosition.y);
		// Listeners get the requested point, not finalObjPosition.
		if (controlEvent != null) controlEvent.onObjMoved(this, pos);
	}

	public void getObjHitRect(Rect rtRet) {
		// Example: center (540, 960) with a 200x300 image gives the rectangle (440, 810)–(640,
		// 1110).
		int left = finalObjPosition.x - imageViewWidth / 2, top = finalObjPosition.y - imageViewHeight / 2;
		rtRet.set(left, top, left + imageViewWidth, top + imageViewHeight);
	}

	protected boolean petSizeChanged;

	protected void applyCurrentFrame(ObjAction animAction, ActionFrame frameInfo) {
		boolean isSingleImage = animAction.getFrames().length == 1;
		// Single-frame actions and the "event" category bypass the bitmap cache.
		boolean useCache = needCache && !isSingleImage && !animAction.isCategory("event");

		boolean initialLoad = false;
		Bitmap newImage = objResource.getBitmapForFrame(frameInfo, useCache);

		// If the frame bitmap can't be loaded, the previous bitmap stays on screen; only with no
		// bitmap at all does the frame get skipped.
		if (newImage == null)
			newImage = currentBitmap;
		if (newImage == null) {
			Logger.writeLog(Logger.TAG_RES, "Can't load bitmap : actionId-" + animAction.getActionId() + ", Filename : " + frameInfo.getFilename());
			return;
		}
		else if (currentBitmap == null) {
			initialLoad = true;
		}

		currentBitmap = newImage;


		boolean flipX = (needTurnSubFrames ? (petDirection == PetDirection.Left) : (petDirection == PetDirection.Right));
		// Background and floor controls ask for exact positioning, except in preview.
		boolean exactPos = (isPreview == false && (isFloorControl() || isBGControl()));
		objImageView.setPatternScale(baseImageScale);
		objImageView.setImageBitmap(newImage, flipX, exactPos, useCache == false);

		// Example: a 300x200 bitmap at scale 1.5 gives a 450x300 image view.
		int newWidth = (int) (newImage.getWidth() * computeScaleX(frameInfo.getScaleX())), newHeight = (int) (newImage.getHeight() * computeScaleY(frameInfo.getScaleY()));
		petSizeChanged = (newWidth != imageViewWidth || newHeight != imageViewHeight);

		/////////////////////////////////////////////////////
		// HIDING 액션 구현 (액션 ID 0)
		boolean hidingAction = animAction.getActionId() == 0;
		// hidingChanged runs only when the hiding state flips, not on every frame.
		if (hidingAction != isHidingAction) {
			isHidingAction = hidingAction;
			hidingChanged();
		}
		setImageViewSize(newWidth, newHeight, isHidingAction);


		// The first bitmap ever shown forces a placement even if the center has not changed.
		moveObjPosition(objPosition, initialLoad);

	}

	protected void hidingChanged() {
		// Only desktop mode with an attached image window resizes that window, passing one of two
		// sizes to ControlUtil depending on hiding.
		if (isDesktopMode == false)
			return;

		if (objImageContainer != null && objImageViewAttached) {
			int size = isHidingAction ? 1 : -1;
			WindowManager.LayoutParams params = ControlUtil.getSystemWindowLayoutParams(0, 0, size, size, true, isTypePhone);
			params.gravity = Gravity.TOP | Gravity.LEFT;
			windowManager.updateViewLayout(objImageContainer, params);
		}
	}

	// 이미지 뷰 크기와 최소 터치 크기를 결정하는 함수
	void setImageViewSize(final int newWidth, final int newHeight, final boolean isHidingAction) {

		// Background and floor controls outside preview span the full background width.
		this.imageViewWidth = (isPreview == true || (!isBGControl() && !isFloorControl())) ? newWidth : getBGWidth();
		this.imageViewHeight = newHeight;

		if (isHidingAction == true) {
			touchWidth = imageViewWidth;
			touchHeight = imageViewHeight;
		}
		else {
			// Example: a 30px image with a 150px minimum gets a 150px touch box; hiding actions
			// keep the exact image size.
			touchWidth = imageViewWidth < minTouchSize ? minTouchSize : imageViewWidth;
			touchHeight = imageViewHeight < minTouchSize ? minTouchSize : imageViewHeight;
		}
	}

	public void recalcImageViewSize() {
		// Needs currentFrame set whenever a bitmap exists; it re-applies the current scales and
		// forces a move.
		if (currentBitmap == null) {
			return;
		}

		int newWidth = (int) (currentBitmap.getWidth() * computeScaleX(this.currentFrame.getScaleX())), newHeight = (int) (currentBitmap.getHeight() * computeScaleY(this.currentFrame.getScaleY()));
		setImageViewSize(newWidth, newHeight, isHidingAction);
		moveObjPosition(objPosition, true);
	}

	/**
	 * Receives the outcome of each ObjResManager request, with failure meaning a null resource.
	 */
	public interface OnObjResourceReadyEvent {
		void onObjResourceReady(ObjControlBase control);
		void onObjResourceFailed(ObjControlBase control);
	}

	/**
	 * Gesture and movement callbacks; the Point passed to onObjNeedLimitPosition may be changed in
	 * place.
	 */
	public interface OnObjControlEvent {
		void onObjNeedLimitPosition(ObjControlBase control, PositionType positionType, ObjAction.PositionMode positionMode, Point pos, int maxWidth, int maxHeight);
		void onObjStartDragging(ObjControlBase control, Point position);
		void onObjEndDragging(ObjControlBase control, Point position);
		void onObjMoved(ObjControlBase control, Point position);
		void onObjStartPetting(ObjControlBase control, Point position);
		void onObjEndPetting(ObjControlBase control, Point position);
		void onObjSingleTapped(ObjControlBase control, Point position);
		void onObjDoubleTapped(ObjControlBase control, Point position);
	}


	public enum PositionType {
		Dragging,
		Move
	}

	public enum PetDirection {
		Left,
		Right
	}

	public enum PetMoveMode {
		Free,
		Limited
	}

	public void setDistanceScale(float scale) {
		distanceScale = scale;
	}

	protected boolean needTurnSubFrames;    // true이면 좌우 반전 기준 방향이 바뀐다
	/**
	 * The starting facing is picked at random for each instance.
	 */
	protected PetDirection petDirection = Constants.getRandomInt(2) == 0 ? PetDirection.Left : PetDirection.Right;

	public void setPetDirection(PetDirection direction) {
		petDirection = direction;
		if (Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Change Pet Direction : " + direction);
	}

	public PetDirection getPetDirection() {
		return petDirection;
	}


	protected boolean ignorePositionOffset;
	protected boolean ignoreFrameScale;

	public void setIgnorePositionOffset(boolean ignore) {
		ignorePositionOffset = ignore;
	}

	public void setFixedPosition(boolean isFixedPosition) {
		this.isFixedPosition = isFixedPosition;
	}

	public void setIgnoreFrameScale(boolean ignore) {
		ignoreFrameScale = ignore;
	}

	float computeScaleX(float frameScaleX) {
		if (ignoreFrameScale) frameScaleX = 1.0f;
		// Example: base 1.5, etc 1.0, frame 1.2, view 0.8, distance 1.0 gives 1.44; an event
		// action would use 1.8.
		return (isEventAction == true) ? baseImageScale * frameScaleX : (ignoreExternalScale) ? baseImageScale * etcScaleX * frameScaleX : baseImageScale * etcScaleX * frameScaleX * viewScale * distanceScale;
	}

	float computeScaleY(float frameScaleY) {
		if (ignoreFrameScale) frameScaleY = 1.0f;
		return (isEventAction == true) ? baseImageScale * frameScaleY : (ignoreExternalScale) ? baseImageScale * etcScaleY * frameScaleY : baseImageScale * etcScaleY * frameScaleY * viewScale * distanceScale;
	}

	/**
	 * Set in initControls from MIN_PETTING_DISTANCE in dp.
	 */
	protected float minPettingDistance;
	protected final float MIN_PETTING_DISTANCE = 20;

	public void setNoTouchSound(boolean value) {
		noTouchSound = value;
	}

	public void setNoTapSound(boolean value) {
		noTapSound = value;
	}

	public boolean isTouchable() {
		return isTouchable;
	}

	public void setTouchable(boolean enable) {
		isTouchable = enable;
	}

	public void setTapPoint(int x, int y) {
		this.ptTapPoint = new Point(x, y);
	}

	public Point getTapPoint() {
		return ptTapPoint;
	}

	public void setRelativeDrag(boolean enable) {
		relativeDrag = enable;
	}

	public void setImmediateDraggingEnabled(boolean enabled) {
		immediateDraggingEnabled = enabled;
	}

	public void setSupportDoubleTap(boolean enabled) {
		supportDoubleTap = enabled;
	}

	public void setSupportScrollContainer(boolean isSupportScrollContainer) {
		supportScrollContainer = isSupportScrollContainer;
	}

	public void setDraggable(boolean draggable) {
		isDraggable = draggable;
	}

	protected void handleOverlayModeChange() {
		// Moves the image view into a new window of the right type, with the temporary-detach flag
		// keeping lifecycle cleanup from running in between.
		if (Logger.canLog) Logger.writeLog(Logger.TAG_PET, "handleOverlayModeChange");
		// 상태가 변할 시점에 detach 한 후 다시 attach 해 준다.
		isTemporaryDetach = true;
		detachObjImageView();
		attachObjImageView();
		isTemporaryDetach = false;
	}

	protected boolean updateObjPosition(int center_x, int center_y) {
		// Skips the update when nothing has changed.
		return updateObjPosition(center_x, center_y, false);
	}

	protected boolean updateObjPosition(int x, int y, boolean requestLayout) {
		// Overlay Mode가 바뀌었으면 이미지뷰 갱신해야 함!
		boolean useOverlayMode = !PetService.lastKeyguardOn;
		if (isDesktopMode && objImageViewAttached && isTypePhone != useOverlayMode) {
			isTypePhone = useOverlayMode;
			handleOverlayModeChange();
			requestLayout = true;
		}

		// Turns the center into a top-left corner: center (540, 960) with 200x300 gives (440,
		// 810).
		int left = x - (imageViewWidth / 2), top = y - (imageViewHeight / 2);
		if (isPreview == false) {
			if (isBGControl() == true) {
				left = top = 0;
			}
			if (isFloorControl() == true) {
				left = 0;
				// Floor controls sit on the bottom edge at left 0.
				top = getBGHeight() - imageViewHeight;
			}
		}

		// Identical placement is skipped unless the caller forces it.
		if (!requestLayout && lastUpdateRect.left == left && lastUpdateRect.top == top && lastUpdateRect.width() == imageViewWidth && lastUpdateRect.height() == imageViewHeight)
			return false;
		else {
			this.lastUpdateRect.set(left, top, left + imageViewWidth, top + imageViewHeight);


			LayoutParams layoutParams = new LayoutParams(imageViewWidth, imageViewHeight);
			layoutParams.setMargins(left, top, 0, 0);

			if (isDesktopMode) {
				if (objImageViewAttached == false) {
					attachObjImageView();
				}
				objImageView.setLayoutParams(layoutParams);
				WindowManager.LayoutParams params;

				// While touched, the control window covers the whole background; otherwise it is a
				// touch box centered on the object.
				if (isTouchDown) {
					params = ControlUtil.getSystemWindowLayoutParams(
							0,
							0,
							getBGWidth(),
							getBGHeight(),
							blockTouch, true);
				}
				else {
					params = ControlUtil.getSystemWindowLayoutParams(
							x - touchWidth / 2,
							y - touchHeight / 2,
							touchWidth,
							touchHeight,
							blockTouch, true);
				}

				try {
					windowManager.updateViewLayout(this, params);
				}
				catch (Throwable e) {
				}
			}
			else {
				if (isFixedPosition) {
					// Fixed controls keep their old margins and gravity, so only the new size
					// applies.
					LayoutParams oldLayoutParams = (LayoutParams) this.getLayoutParams();
					if (oldLayoutParams != null) {
						layoutParams.setMargins(oldLayoutParams.leftMargin, oldLayoutParams.topMargin, oldLayoutParams.rightMargin, oldLayoutParams.bottomMargin);
						layoutParams.gravity = oldLayoutParams.gravity;
					}
				}
				setLayoutParams(layoutParams);
			}
			return true;
		}
	}

	protected void startSetBoundsTimer() {
		// Restarts the bounds expiry with the current setBoundsTime.
		clearSetBoundsTimer();


		setBoundsCommand = new DelayedCommand(setBoundsTime);
		setBoundsCommand.setOnCommandResult(this);
		setBoundsCommand.execute();
	}

	protected void clearSetBoundsTimer() {
		if (setBoundsCommand != null) {
			setBoundsCommand.cancel();
			setBoundsCommand = null;
		}
	}

	protected DelayedCommand setBoundsCommand;

	@Override
	public void onCommandCompleted(Command command) {
		if (command == longTapCommand) {
			handleLongTapAction();
		}
		else if (command == doubleTapCommand) {
			handleSingleTapAction();
		}
		else if (command == setBoundsCommand) {
			setMovableRect(null, 0, false);
		}
	}

	@Override
	public void onObjResourceResult(ObjResource resource) {
		if (resource != null) {
			if (Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Object Resource Ready - resType : " + resource.getResType() + ", objId : " + resource.getObjInfo().getObjId());
			setObjResource(resource);
			if (resourceEvent != null) resourceEvent.onObjResourceReady(this);
			moveObjPosition(objPosition, false);
		}
		else {
			if (Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Object Resource Load Failed - resType : " + resType + ", objId : " + objId);
			if (resourceEvent != null) resourceEvent.onObjResourceFailed(this);
		}
	}

	// 데스크탑 모드에서 터치 중에는 화면 전체, 그 외에는 터치 영역 크기로 측정
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (isTouchDown && isDesktopMode) {
			setMeasuredDimension(getBGWidth(), getBGHeight());
		}
		else if (isDesktopMode) {
			setMeasuredDimension(touchWidth, touchHeight);
		}
		else {
			setMeasuredDimension(imageViewWidth, imageViewHeight);
		}
	}

	////////////////////////////////////////////////////////
	// EventDispatcher
	@Override
	public void onEventDispatched(int eventId, Object eventData) {
		switch (eventId) {
			case 23:
				checkFleeState();
				break;
		}
	}

	@Override
	public Bitmap onNeedObjImageBitmap() {
		if (currentFrame == null || currentAction == null || objResource == null) return null;
		boolean useCache = needCache && !currentAction.isCategory("event");
		return objResource.getBitmapForFrame(currentFrame, useCache);
	}

	/**
	 * Empty sound hooks in this base that subclasses can override.
	 */
	protected void playDoubleTapSound() {

	}

	protected void playTapSound() {

	}

	protected void playStartPettingSound() {
	}

	protected void playDropSound() {
	}

	protected void playPickSound() {
	}

	protected void attachObjImageView() {
		WindowManager.LayoutParams params = ControlUtil.getSystemWindowLayoutParams(0, 0, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true, isTypePhone);
		// The resulting window type decides isTypePhone, so a system-overlay fallback is recorded
		// as not phone-type.
		isTypePhone = params.type != WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
		params.gravity = Gravity.TOP | Gravity.LEFT;
		// The flag is set only once addView succeeds.
		// A view can have only one parent, so the image view is taken out of the old container
		// before it goes into the new one.
		if (objImageContainer != null) {
			objImageContainer.removeView(objImageView);
		}

		objImageContainer = new FrameLayout(getContext());
		// The new container holds the image view with zero size until updateObjPosition sets real
		// layout params.
		objImageContainer.addView(objImageView, new FrameLayout.LayoutParams(0, 0));

		try {
			windowManager.addView(objImageContainer, params);
			objImageViewAttached = true;
		}
		catch (Throwable e) {
		}

		if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "attachObjImageView - isTypePhone : " + isTypePhone);
	}

	protected void detachObjImageView() {
		// Only desktop mode with an attached window has anything to remove.
		if (!isDesktopMode) {
			return;
		}

		if (!objImageViewAttached) {
			return;
		}

		try {
			windowManager.removeView(objImageContainer);
		}
		catch (Throwable e) {
			e.printStackTrace();
			if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "detachObjImageView - Exception : " + e.toString());
		}

		// The flag is cleared even if removeView throws, so a later update attaches a fresh
		// container.
		objImageViewAttached = false;
		if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "detachObjImageView - Detached");
	}

}
