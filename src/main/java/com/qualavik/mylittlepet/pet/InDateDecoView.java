/*
 * Shows a countdown of the pet's remaining stay below the pet control, using a friend layout with
 * a profile picture when the pet is not the user's own. initControls inflates and measures the
 * view and starts a 200 ms timer. Each tick runs updateRemainTime, which subtracts the elapsed
 * time from the pet info, rewrites the text and repositions the view. It then either rearms the
 * timer or, at zero, dispatches event 41 with the control. finalizeControls stops the timer.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.pattern.EventDispatcher;
import app.util.DisplayUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.data.UserPetInfo;

public class InDateDecoView extends BaseDecoView implements Command.OnCommandCompletedListener {
	View dateView;
	DelayedCommand updateTimer;
	UserPetInfo petInfo;
	boolean isOwnPet;
	int gap;
	Point viewSize;
	
	long lastUpdateTime;
	int anchorX;
	int anchorY;
	
	public InDateDecoView(Context context, boolean isDesktopMode, IDecoControl parent, UserPetInfo petInfo, boolean isOwnPet) {
		super(context, isDesktopMode, parent);
		this.petInfo = petInfo;
		this.isOwnPet = isOwnPet;
		gap = DisplayUtil.PixelFromDP(5f);
	}
	
	@Override
	public DecoViewType getDecoViewType() {
		return DecoViewType.InDate;
	}

	@Override
	public Rect calcDecoViewBounds(int containerWidth, int containerHeight) {
		// The container size is kept so updateRemainTime can reposition the view with the same
		// size after the text width changes.
		anchorX = containerWidth;
		anchorY = containerHeight;
		
		Rect mainControl = decoControl.getDecoControlBounds();
		// Centered under the control with a 5 dp gap.
		int x = mainControl.centerX() - viewSize.x / 2;
		int y = mainControl.bottom + gap;
		
		bounds.set(x, y, x + viewSize.x, y + viewSize.y);
		return bounds;
	}
	
	@Override
	protected boolean initControls()
	{
        if (isOwnPet) {
            dateView = safeInflate(R.layout.view_in_date);
        } else {
            dateView = safeInflate(R.layout.view_in_date_friend);
            if (petInfo != null) {
                // The pet info is cast to VisitingPetInfo here. A failed cast or image load is
                // swallowed and leaves the profile image unset.
                try {
                    String url = ((VisitingPetInfo)petInfo).getImageUrl();
                    if (url != null) {
                        ControlUtil.setPhotoImageView(dateView, R.id.iv_profile, url);
                    }
                } catch (Throwable ignored) {}
            }
        }
        addView(dateView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Placeholder text is set before measuring so the first size already includes the text's
		// width.
		ControlUtil.setTextView(dateView, R.id.text_remain_time, "00:00");
		
		viewSize = DisplayUtil.getViewSize(dateView);
		lastUpdateTime = SystemClock.elapsedRealtime();
		startUpdateTimer();
		return true;
	}
	
	@Override
	protected void finalizeControls()
	{
		super.finalizeControls();
		cancelUpdateTimer();
	}
	
	@Override
	public View getContentView() {
		return dateView;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(viewSize.x, viewSize.y);
	}
	
	@Override
	public boolean isClickable() {
		return false;
	}
	
	@Override
	public boolean isTouchable() {
		return false;
	}
	
	void startUpdateTimer() {
		cancelUpdateTimer();
		updateTimer = new DelayedCommand(200);
		updateTimer.setOnCommandResult(this);
		updateTimer.execute();
	}
	
	void cancelUpdateTimer() {
		if (updateTimer == null) return;
		updateTimer.cancel();
		updateTimer = null;
	}
	
	void updateRemainTime() {
		if (dateView == null) return;

		boolean isPause = decoControl.isDecoControlHidingAction();
		long inDate = petInfo.getIndate();
		long timeNow = SystemClock.elapsedRealtime();
		// While the control is in its hiding action the countdown pauses. lastUpdateTime still
		// advances, so the paused span is never subtracted later.
		if (isPause == false) {
			inDate -= timeNow - lastUpdateTime;
			if (inDate < 0) inDate = 0;
		}
		lastUpdateTime = timeNow;
		
		petInfo.setInDate(inDate);
		ControlUtil.setTextView(dateView, R.id.text_remain_time, formatTime(inDate));
		
		// Re-measured on every tick because the text width can change, for example from 99:59 to
		// 100:00.
		viewSize = DisplayUtil.getViewSize(dateView);
		try {
			updatePosition(anchorX, anchorY);
		} catch (Throwable ignored) {}
		
		if (inDate <= 0) {
			EventDispatcher.getInstance().dispatchEvent(41, decoControl);
		} else {
			startUpdateTimer();
		}
	}
	
	String formatTime(long timeMillis) {
		// Minutes are not capped at 59: 125000 ms gives "02:05" and 6000000 ms gives "100:00".
		long remainSec = timeMillis < 0 ? 0 : timeMillis / 1000;
		long min = remainSec / 60;
		long sec = remainSec - min * 60;
		return String.format("%02d:%02d", min, sec);
	}
	
	@Override
	public void onCommandCompleted(Command command) {
		updateRemainTime();
	}


}
