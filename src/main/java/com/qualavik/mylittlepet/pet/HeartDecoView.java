/*
 * Shows a bouncing heart above the pet control that the user can tap to collect, and that fades
 * and then hides itself when its lifetime ends. setHeartCount stores the payload and deadline and
 * starts a 500 ms polling timer. The timer's callback, onCommandCompleted, fades the heart during
 * its last five seconds and hides it once the deadline passes. A tap disables the view, hands the
 * payload to HeartManager, and swaps in a touch animation that hides the view one second later.
 * Attached instances are kept in a static list so getShowingHeart can count the visible hearts of
 * a type.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.util.DisplayUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.data.AddHeartInfo;
import com.qualavik.mylittlepet.global.HeartManager;
import com.qualavik.mylittlepet.global.SoundManager;

import java.util.ArrayList;

public class HeartDecoView extends BaseDecoView implements Command.OnCommandCompletedListener {
	/**
	 * Deadline on the SystemClock.elapsedRealtime clock; each poll compares against it.
	 */
	protected long hideTime;
	protected Point ptSize;
	protected int heartCount;
	protected float heartAlpha = 1.0f;
	AddHeartInfo heartInfo = null;
		
	protected ImageView heartView;
	protected DelayedCommand hideTimer;
	protected DelayedCommand tapTimer;
	
	/**
	 * Shared by all instances and filled between attach and detach, so it holds only hearts that
	 * are currently in a window.
	 */
	static ArrayList<HeartDecoView> activeHearts = new ArrayList<HeartDecoView>();
			
	public HeartDecoView(Context context, boolean isDesktopMode, IDecoControl parent) {
		super(context, isDesktopMode, parent);
	}
	
	@Override
	public DecoViewType getDecoViewType() {
		return DecoViewType.Heart;
	}
	
	@Override
	public Rect calcDecoViewBounds(int containerWidth, int containerHeight) {
		// Centers the heart horizontally over the control and puts its bottom edge on the
		// control's top. A control with centerX 200 and a 60x60 heart gives x 170 and y = top -
		// 60. ptSize is set in initControls, so this must run after it.
		Rect mainControl = decoControl.getDecoControlBounds();
		int x = mainControl.centerX() - ptSize.x / 2;
		int y = mainControl.top - ptSize.y;
		
		bounds.set(x, y, x + ptSize.x, y + ptSize.y);
		return bounds;
	}

	protected boolean initControls()
	{
        heartView = new ImageView(getContext());
		addView(heartView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        heartView.setImageResource(R.drawable.heart_bounce_anim);
		((AnimationDrawable) heartView.getDrawable()).start();
        // The size is measured once from the bounce animation and reused by onMeasure and
        // calcDecoViewBounds.
        ptSize = DisplayUtil.getViewSize(heartView);
        if (isDesktopMode == false) {
            SoundManager.getInstance().playSound(null, "[heart_show.ogg]", 0L);
        }
        heartView.setSoundEffectsEnabled(false);
        heartView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling the view first means a second tap cannot add the same heart again.
                heartView.setEnabled(false);
                if (isDesktopMode == false) {
                    SoundManager.getInstance().playSound(null, "[heart_vanish.ogg]", 0L);
                }
                HeartManager.getInstance().addHeart(heartInfo, true);
                startTapAnimation();
            }
        });
		return true;
	}
	
	@Override
	public boolean isTouchable()
	{
		return true;
	}
	
	@Override
	public View getContentView() {
		return heartView;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(ptSize.x, ptSize.y);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		activeHearts.add(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		activeHearts.remove(this);
	}
	
	@Override
	public void hide() {
		cancelHideTimer();
		// The tap timer is cancelled too, so its callback cannot call hide a second time later.
		if (tapTimer != null) {
			tapTimer.cancel();
			tapTimer = null;
		}
		super.hide();
	}
	
	public void setHeartCount(String itemName, int count, String senderId, String receiverId, long info1, long info2, String info3) {
		heartCount = count;
		heartInfo = new AddHeartInfo(count, itemName, senderId, receiverId, info3);
		// A nonzero info2 is used as an absolute deadline. Otherwise info1 is a lifetime in
		// milliseconds counted from now, and it becomes 30000 when zero.
		if (info2 == 0) {
			if (info1 == 0) info1 = 30000;		// 기본 30초 생존시간
			hideTime = SystemClock.elapsedRealtime() + info1;
		} else {
			hideTime = info2;
		}
		startHideTimer();
	}
	
	public AddHeartInfo getHeartInfo() {
		return heartInfo;
	}
	
	void startHideTimer() {
		cancelHideTimer();
		hideTimer = new DelayedCommand(500);
		hideTimer.setOnCommandResult(this);
		hideTimer.execute();
	}
	
	void cancelHideTimer() {
		if (hideTimer == null) return;
		hideTimer.cancel();
		hideTimer = null;
	}
	
	@Override
	public void onCommandCompleted(Command command) {
		cancelHideTimer();
		// The fade applies only in the last five seconds and starts at half opacity: 4000 ms left
		// gives 0.4 and 1000 ms gives 0.1. With more than five seconds left, the alpha is left
		// unchanged.
		long remainMillis = hideTime - SystemClock.elapsedRealtime();
		if (remainMillis <= 0) {
			hide();
			return;
		} 
		
		if (remainMillis < 5000) {
			heartAlpha = (remainMillis * 0.5f) / 5000f;
			heartView.setAlpha(getContentAlpha());
		}
		
		startHideTimer();
	}
	
	void startTapAnimation() {
		// Stopping the hide poll keeps the fade and expiry from hiding the heart mid-animation,
		// and the alpha is reset to full for the touch animation.
		cancelHideTimer();
		heartAlpha = 1.0f;
		heartView.setAlpha(getContentAlpha());
        heartView.setImageResource(R.drawable.heart_touch_anim);
        ((AnimationDrawable) heartView.getDrawable()).start();
		
		tapTimer = new DelayedCommand(1000);
		tapTimer.setOnCommandResult(new Command.OnCommandCompletedListener() {
			public void onCommandCompleted(Command command) {
				hide();
			}
		});
		tapTimer.execute();
	}
	
	@Override
	protected float getContentAlpha() {
		return isControlHidden ? 0.0f : heartAlpha;
	}
	
	public long getExpireTime() {
		return hideTime;
	}
	
	public static int getShowingHeart(String infoType) {
		int count = 0;
		for (HeartDecoView view : activeHearts) {
			// infoType must be non-null, and every active heart needs heartInfo set through
			// setHeartCount first.
			if (infoType.equals(view.getHeartInfo().getType())) count++;
		}
		return count;
	}
}
