/*
 * Keeps one shared view that shows an animated speech-on image centered below whichever control it
 * is bound to. getInstance creates it on the first call and later only rebinds it, hiding it from
 * the previous control first. The image is built once, and unlike the other speech views it has no
 * hide timer, so it stays until hidden.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.util.DisplayUtil;

import com.qualavik.mylittlepet.R;

public class SpeechStartDecoView extends BaseDecoView {
	static SpeechStartDecoView instance;

	/**
	 * On reuse the given context is not applied; only the mode and control are replaced.
	 */
	public static SpeechStartDecoView getInstance(Context context, boolean isDesktopMode, IDecoControl decoControl) {
		if (instance == null) {
			instance = new SpeechStartDecoView(context, isDesktopMode, decoControl);
		} else
			instance.setControl(isDesktopMode, decoControl);
		return instance;
	}
	
	ImageView imageView;
	int margin = DisplayUtil.PixelFromDP(5);
	Point contentSize;

	protected SpeechStartDecoView(Context context, boolean isDesktopMode, IDecoControl decoControl) {
		super(context, isDesktopMode, decoControl);
	}

	/**
	 * Hides before switching so the view is not left shown for the old control.
	 */
	void setControl(boolean isDesktopMode, IDecoControl decoControl) {
		if (this.decoControl != null) {
			hide();
		}
		this.isDesktopMode = isDesktopMode;
		this.decoControl = decoControl;
	}

	@Override
	public DecoViewType getDecoViewType() {
		return DecoViewType.SpeechOn;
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
		// The null check keeps repeated initialization from adding a second image to the shared
		// view.
		if (imageView == null) {
			imageView = new ImageView(getContext());
			imageView.setImageResource(R.drawable.anim_speech_on);
			addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			contentSize = DisplayUtil.getViewSize(imageView);
			try {
				AnimationDrawable anim = (AnimationDrawable) imageView.getDrawable();
				anim.start();
			} catch (Throwable t) {}
		}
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
