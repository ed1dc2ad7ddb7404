/*
 * Shows a speech balloon holding a food picture, up and to the left of the pet control, that
 * ignores clicks and touches. The constructor resolves the drawable for the food, initControls
 * inflates and measures the balloon once, and that size drives both onMeasure and
 * calcDecoViewBounds.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.util.DisplayUtil;

import com.qualavik.mylittlepet.R;

public class HungryBallonDecoView extends BaseDecoView {
	FrameLayout balloonView;
	Point balloonSize;
	int foodImageResId;
	int leftMargin = DisplayUtil.PixelFromDP(24f);
	int topMargin = DisplayUtil.PixelFromDP(40f);
	
	public HungryBallonDecoView(Context context, boolean isDesktopMode, IDecoControl parent, String foodName) {
		super(context, isDesktopMode, parent);
		// Looks up a drawable named "g_" plus the food name; getIdentifier returns 0 when no such
		// drawable exists.
		foodImageResId = context.getResources().getIdentifier("g_" + foodName, "drawable", context.getPackageName());
	}
	
	@Override
	public DecoViewType getDecoViewType() {
		return DecoViewType.SpeechOn;
	}
	
	@Override
	public Rect calcDecoViewBounds(int containerWidth, int containerHeight) {
		Rect mainControl = decoControl.getDecoControlBounds();
		// Offsets the balloon from the control's top-left corner by 24 dp to the left and 40 dp
		// up, converted to pixels.
		int x = mainControl.left - leftMargin;
		int y = mainControl.top - topMargin;
		
		bounds.set(x, y, x + balloonSize.x, y + balloonSize.y);
		return bounds;
	}

	protected boolean initControls()
	{
		// The null check stops a repeated call from inflating and adding a second balloon.
		if (balloonView == null) {
			balloonView = (FrameLayout) safeInflate(R.layout.view_hungry_balloon);
			addView(balloonView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
			ImageView foodTypeView = (ImageView)balloonView.findViewById(R.id.iv_pet_food);
			foodTypeView.setImageResource(foodImageResId);
			balloonSize = DisplayUtil.getViewSize(balloonView);
		}
		return true;
	}
	
	@Override
	public View getContentView() {
		return balloonView;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(balloonSize.x, balloonSize.y);
	}
	
	// 클릭되지 않음!
	@Override
	public boolean isClickable() { return false; }

	@Override
	public boolean isTouchable() { return false; }


}
