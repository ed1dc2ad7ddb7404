/*
 * Shows short-lived notice views in a system overlay window near the top of the screen, each with
 * a pet image and a message. showNotiMessage claims a free slot in the static notiViews table,
 * builds the view and adds it through WindowManager, and bindContent starts a fade animation
 * straight away. When the fade-out ends, the view is hidden, removed about 100 ms later and its
 * slot freed. At most MAX_NOTI_COUNT notices exist at once, and a call made while all slots are
 * taken shows nothing.
 */
package com.qualavik.mylittlepet.ui.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.util.DisplayUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.pet.ObjResManager;
import com.qualavik.mylittlepet.pet.ObjResource;

public class OnScreenNotiView extends FrameLayout {
	final static int MAX_NOTI_COUNT = 10;
	/**
	 * Slot table shared by all notices, allowing up to 10 on screen at once. A slot is freed in
	 * removeFromWindow, or at once when adding the window fails.
	 */
	static OnScreenNotiView[] notiViews = new OnScreenNotiView[MAX_NOTI_COUNT];
	View notiLayout;
	/**
	 * Slot this view holds in notiViews, set by showNotiMessage and freed by removeFromWindow.
	 */
	int index;

	public OnScreenNotiView(Context context) {
		super(context);
		notiLayout = ControlUtil.safeInflate(context, R.layout.view_friend_noti, null);
		
		// Content is 280 dp wide and wraps its height.
		int width = DisplayUtil.PixelFromDP(280);
		addView(notiLayout, new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT));
	}
	
	public static void showNotiMessage(Context context, String petName, String message) {
		AppInfo.getInstance().trackScreenView("온 스크린 알림");
		
		// -1 means all slots are in use, and the notice is dropped.
		int index = getAvailableIndex();
		if (index == -1)
			return;
		
		OnScreenNotiView newView = new OnScreenNotiView(context);
		newView.bindContent(petName, message);
		// The slot is claimed before addView. A failed addView frees the slot again.
		notiViews[index] = newView;
		newView.index = index;
		
		// Placed 65 dp from the top and centred horizontally.
		WindowManager.LayoutParams params = ControlUtil.getSystemWindowLayoutParams(0, DisplayUtil.PixelFromDP(65), true, true);
	    params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

	    WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	    try {
	    	wm.addView(newView, params);
	    }
	    catch (Throwable th) {
	    	notiViews[index] = null;
	    }
	}

	public static void showNotiMessage(Context context, String message) {
		AppInfo.getInstance().trackScreenView("온 스크린 알림");

		int index = getAvailableIndex();
		if (index == -1)
			return;
		
		OnScreenNotiView newView = new OnScreenNotiView(context);
		// No pet name is passed, so bindContent uses the default notice icon.
		newView.bindContent(null, message);
		notiViews[index] = newView;
		newView.index = index;

		WindowManager.LayoutParams params = ControlUtil.getSystemWindowLayoutParams(0, DisplayUtil.PixelFromDP(65), true, true);
	    params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

	    WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	    try {
	    	wm.addView(newView, params);
	    }
	    catch (Throwable th) {
	    	notiViews[index] = null;
	    }
	}

	static int getAvailableIndex()
	{
		// Returns the lowest free slot.
		for (int i = 0; i < MAX_NOTI_COUNT; i++) {
			if (notiViews[i] == null)
				return i;
		}
		return -1;
	}

	void bindContent(String petName, String message) {
		// 펫 이미지 처리
		ImageView ivPet = (ImageView)findViewById(R.id.pet_control);
		
		Bitmap petImage = null;
		// With a pet name, the pet's stand image is loaded; a missing resource or image leaves the
		// default icon.
		if (petName != null) {
			ObjResManager resManager = ObjResManager.getInstance();
			ObjResource petRes = resManager.loadObjResource(getContext(), "pet", petName);
			if (petRes != null)
				petImage = resManager.loadPetImage(getContext(), petRes, "stand", false);
		}
		if (petImage == null)
			petImage = BitmapFactory.decodeResource(getResources(), R.drawable.icon_noti_pet);
		
		ivPet.setImageBitmap(petImage);
		
		ControlUtil.setTextView(this, R.id.text_message, message);
		
		// The animation starts here, before the view is added to the window.
		start();
	}
	
	public void start(){
		// Timeline from the start: fade in over 0–1 s, stay fully opaque until 4 s, then fade out
		// from 4 s to 5 s. Fill-after keeps the final alpha of 0, so the content does not reappear
		// before it is hidden.
		AnimationSet animSet = new AnimationSet(true);
		AlphaAnimation inAnim = new AlphaAnimation(0.0f, 1.0f);
		inAnim.setDuration(1000);
		inAnim.setFillAfter(true);
		animSet.addAnimation(inAnim);
		
		AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.0f);
		alphaAnim.setStartOffset(4000);
		alphaAnim.setDuration(1000);
		alphaAnim.setFillAfter(true);
		animSet.addAnimation(alphaAnim);
		
		// The listener sits on the fade-out, so cleanup runs once the whole 5 s sequence has
		// ended.
		alphaAnim.setAnimationListener(new ControlUtil.SimpleAnimListener() {
			
			@Override
			public void onAnimationEnd(Animation animation) {
				notiLayout.clearAnimation();
				setVisibility(View.INVISIBLE);
				// Removal runs 100 ms after the view is hidden.
				DelayedCommand command = new DelayedCommand(100);
				command.setOnCommandResult(new Command.OnCommandCompletedListener() {
					
					@Override
					public void onCommandCompleted(Command command) {
						removeFromWindow();
					}
				});
				command.execute();
			}
		});
		notiLayout.startAnimation(animSet);
	}
	
	void removeFromWindow() {
		WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		try {
			wm.removeView(this);
		}
		catch (Throwable th) {}
		// The slot is freed even when removeView throws, so a failed removal never keeps a slot
		// taken.
		notiViews[index] = null;
	}
}
