/*
 * Shows a short speech bubble as a system overlay window, plus a separate touchable square that
 * opens the voice command dialog. show does nothing without overlay permission. Otherwise it
 * reuses the single live instance: it adds the two windows only on first use and on later calls
 * just refreshes the text, then restarts a fade-in/fade-out animation. When that animation ends,
 * both windows are removed and the static instance is cleared, so the next show builds fresh
 * windows.
 */
package com.qualavik.mylittlepet.ui.home;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;

import app.util.AppUtil;
import app.util.DisplayUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.ui.popups.VoiceCommandPopupDialog;

public class SpeechNotiView {
	/**
	 * The single live bubble; null whenever no overlay windows are attached.
	 */
	static SpeechNotiView instance;

	View bubbleView, tapArea;
	/**
	 * True selects the start text with the guide button and tap square shown; false selects the
	 * finish text with both hidden.
	 */
	boolean startMessage;


	public static void show(boolean startMessage) {
		// check overlay permission
		Context context = AppInfo.getInstance().getContext();
		if (!AppUtil.checkCanDrawOverlays(context)) {
			return;
		}

		if (instance == null)
			instance = new SpeechNotiView();

		instance.applyMode(startMessage);
	}

	void applyMode(boolean startMessage) {
		this.startMessage = startMessage;

		if (bubbleView == null)
			createViews();
		else {
			// Reusing the attached windows means a second call while the bubble is up only swaps
			// the text and restarts the fade, instead of stacking windows.
			updateContent();
		}
		startAnimation();
	}

	void createViews() {
		instance = this;

		Context context = AppInfo.getInstance().getContext();

		bubbleView = ControlUtil.safeInflate(context, R.layout.view_speech_noti, null);

		// Sizes are converted from dp, so the bubble and tap square keep their physical size
		// across screen densities.
		int bubbleWidth = DisplayUtil.PixelFromDP(320);
		int yPos = DisplayUtil.PixelFromDP(65);

		// add layout to windows
		WindowManager.LayoutParams   layoutParams = new WindowManager.LayoutParams   (
				bubbleWidth,
				WindowManager.LayoutParams.WRAP_CONTENT,
				ControlUtil.getLayoutFlag(true),
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
						| WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
				PixelFormat.TRANSLUCENT
				);
		// FLAG_NOT_TOUCHABLE lets touches on the bubble pass through to whatever lies beneath;
		// clicks are taken by the tap square window, which lacks that flag.
		layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		layoutParams.x = 0;
		layoutParams.y = yPos;
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.addView(bubbleView, layoutParams);

		// create tap area
		tapArea = new View(context);
		int tapSize = DisplayUtil.PixelFromDP(65);
		// With CENTER_HORIZONTAL gravity, x is an offset from the centred position. At 1 px per
		// dp, (320 - 65) / 2 = 127, which spans the 65-wide square from 94.5 to 159.5 right of
		// screen centre, flush with the bubble's right end at 160.
		int xPos = (bubbleWidth - tapSize) / 2;
		layoutParams = new WindowManager.LayoutParams   (
				tapSize,
				tapSize,
				ControlUtil.getLayoutFlag(true),
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
						| WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
				PixelFormat.TRANSLUCENT
		);
		layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		layoutParams.x = xPos;
		layoutParams.y = yPos;
		wm.addView(tapArea, layoutParams);

		tapArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openVoiceCommands();
			}
		});

		// Both views exist by this point, so updateContent can set text and visibility on each.
		updateContent();
	}

	void updateContent() {
		if (startMessage) {
			ControlUtil.setTextView(bubbleView, R.id.text_message, bubbleView.getContext().getString(R.string.home_ui_start_voice));
		}
		else {
			ControlUtil.setTextView(bubbleView, R.id.text_message, bubbleView.getContext().getString(R.string.home_ui_finish_voice));
		}
		bubbleView.findViewById(R.id.btn_voice_guide).setVisibility(startMessage ? View.VISIBLE : View.GONE);
		// In finish mode the square is hidden rather than removed, so a later start call can show
		// the same window again.
		tapArea.setVisibility(startMessage ? View.VISIBLE : View.INVISIBLE);
	}

	public void startAnimation() {
		// Animates the layout's first child, not the window root, so the window stays attached
		// while its content fades.
		View v = ((FrameLayout)bubbleView).getChildAt(0);
		v.clearAnimation();
		// Fades in over 200 ms, holds, then fades out from 1500 ms to 1700 ms; both alphas sit in
		// one set, so the end callback fires once, after about 1700 ms.
		AnimationSet animSet = new AnimationSet(true);
		AlphaAnimation alphaAnim;

		alphaAnim = new AlphaAnimation(0.0f, 1.0f);
		alphaAnim.setDuration(200);
		alphaAnim.setFillAfter(true);
		animSet.addAnimation(alphaAnim);

		alphaAnim = new AlphaAnimation(1.0f, 0.0f);
		alphaAnim.setStartOffset(1500);
		alphaAnim.setDuration(200);
		alphaAnim.setFillAfter(true);
		animSet.addAnimation(alphaAnim);

		animListener = new ControlUtil.SimpleAnimListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// Restarting the animation replaces animListener, so an older animation's end
				// callback returns here instead of removing windows that the newer animation is
				// still showing.
				if (animListener != this)
					return;

				WindowManager wm = (WindowManager) bubbleView.getContext().getSystemService(Context.WINDOW_SERVICE);
				// Removal errors are swallowed and the fields below are still cleared, so the next
				// show rebuilds from scratch.
				try {
					wm.removeView(bubbleView);
					wm.removeView(tapArea);
				}
				catch (Throwable e) {
				}
				bubbleView = null;
				tapArea = null;
				instance = null;
			}
		};

		animSet.setAnimationListener(animListener);
		v.startAnimation(animSet);
	}

	ControlUtil.SimpleAnimListener animListener;


	void openVoiceCommands() {
		// The dialog is built on the same app context that created the overlay windows.
		Context context = AppInfo.getInstance().getContext();
		new VoiceCommandPopupDialog(context).show();
	}
}
