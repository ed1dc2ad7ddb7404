/*
 * Shows an animated speech-playing image beside the control's left edge and hides it after five
 * seconds. initControls builds the image, records its size, starts its animation and starts the
 * hide timer, and contentSize from that step drives both onMeasure and calcDecoViewBounds.
 * finalizeControls cancels the timer so it cannot hide the view after teardown.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.util.DisplayUtil;

import com.qualavik.mylittlepet.R;

public class SpeechPlayDecoView extends BaseDecoView {
	ImageView imageView;
	Point contentSize;
	DelayedCommand hideTimer;

	public SpeechPlayDecoView(Context context, boolean isDesktopMode, IDecoControl decoControl) {
		super(context, isDesktopMode, decoControl);
	}

	@Override
	public DecoViewType getDecoViewType() {
		return DecoViewType.SpeechPlay;
	}

	@Override
	public Rect calcDecoViewBounds(int decoViewWidth, int decoViewHeight) {
		Rect target = decoControl.getDecoControlBounds();
		int left = target.left - contentSize.x / 2;
		int top  = target.centerY() - target.height() / 5 - contentSize.y / 2;
		bounds.set(left, top, left + contentSize.x, top + contentSize.y);

		return bounds;
	}

	@Override
	protected boolean initControls() {
		imageView = new ImageView(getContext());
		imageView.setImageResource(R.drawable.anim_speech_play);
		addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		contentSize = DisplayUtil.getViewSize(imageView);
		// If the drawable is not an AnimationDrawable the cast fails and the image stays static
		// without an error.
		try {
			AnimationDrawable anim = (AnimationDrawable) imageView.getDrawable();
			anim.start();
		} catch (Throwable t) {}
		startHideTimer();
		return true;
	}
	@Override
	public View getContentView() {
		return imageView;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(contentSize.x, contentSize.y);
	}

	@Override
	protected void finalizeControls() {
		super.finalizeControls();
		cancelHideTimer();
	}

	/**
	 * Cancelling first keeps at most one timer pending.
	 */
	void startHideTimer() {
		cancelHideTimer();
		hideTimer = new DelayedCommand(5000);
		hideTimer.setOnCommandResult(new Command.OnCommandCompletedListener() {
			@Override
			public void onCommandCompleted(Command command) {
				hide();
			}
		});
		hideTimer.execute();
	}
	void cancelHideTimer() {
		if (hideTimer == null) return;
		hideTimer.cancel();
		hideTimer = null;
	}

	@Override
	public boolean isClickable() {
		return false;
	}

	@Override
	public boolean isTouchable() {
		return false;
	}
}
