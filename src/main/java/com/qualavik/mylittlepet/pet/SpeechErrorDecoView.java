/*
 * Shows a small microphone-error image centered just below the control's bounds and hides it by
 * itself after five seconds. initControls creates the image, records its size and starts the
 * timer; contentSize is set only there, so onMeasure and calcDecoViewBounds rely on it having run
 * first. finalizeControls cancels the timer so no hide fires after teardown.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.util.DisplayUtil;

import com.qualavik.mylittlepet.R;

public class SpeechErrorDecoView extends BaseDecoView {
	ImageView imageView;
	/**
	 * Gap in pixels between the control's bottom edge and the image.
	 */
	int margin = DisplayUtil.PixelFromDP(5);
	Point contentSize;
	DelayedCommand hideTimer;

	public SpeechErrorDecoView(Context context, boolean isDesktopMode, IDecoControl decoControl) {
		super(context, isDesktopMode, decoControl);
	}

	@Override
	public DecoViewType getDecoViewType() {
		return DecoViewType.SpeechError;
	}

	@Override
	public Rect calcDecoViewBounds(int decoViewWidth, int decoViewHeight) {
		Rect target = decoControl.getDecoControlBounds();
		int left = target.centerX() - contentSize.x / 2;
		int top  = target.bottom + margin;
		bounds.set(left, top, left + contentSize.x, top + contentSize.y);

		return bounds;
	}

	@Override
	protected boolean initControls() {
		imageView = new ImageView(getContext());
		imageView.setImageResource(R.drawable.small_mic_error);
		addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		contentSize = DisplayUtil.getViewSize(imageView);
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
	 * Any running timer is cancelled first, so only one hide is ever pending.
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
