/*
 * A loading overlay: a dimmed, touch-absorbing full-size frame with a centered text badge that
 * rocks back and forth. startSwingForward and startSwingBackward each run a 500 ms rotation and
 * start the other when it ends, forming an endless loop. dismiss clears the animation and nulls
 * contentTextView, which both swing methods check before starting, so the loop ends with the
 * popup.
 */
package com.qualavik.mylittlepet.ui.common;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;

import app.util.DisplayUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.ui.popups.LightPopupView;
import com.qualavik.mylittlepet.ui.popups.LightPopupViewController;

public class LoadingPopupView extends LightPopupView {
    View contentTextView;
    /**
     * Text used when the constructor without a message is called.
     */
    String message = "Loading...";

    public LoadingPopupView(Context context, LightPopupViewController parent, boolean cancelable) {
        super(context, parent);
        setCancellable(cancelable);
    }

    public LoadingPopupView(Context context, LightPopupViewController parent, boolean cancelable, String message) {
        super(context, parent);
        setCancellable(cancelable);
        this.message = message;
    }

    @Override
    protected View getContentView() {
        FrameLayout layout = new FrameLayout(getContext());
        // Alpha 102 of 255 is 40% black; making the frame clickable keeps taps from reaching views
        // beneath.
        layout.setBackgroundColor(Color.argb(102, 0, 0, 0));
        layout.setClickable(true);

        CustomFontTextView tv = new CustomFontTextView(getContext());
        tv.setText(message);
        tv.setBackgroundResource(R.drawable.bg_menu_logo);
        tv.setTextColor(Color.parseColor("#ffffff"));
        tv.setTextSize(9.0f);
        tv.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
        // With bottom gravity, the 12 dp bottom padding lifts the text off the lower edge of the
        // badge background.
        tv.setPadding(0, 0, 0, DisplayUtil.PixelFromDP(12));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        layout.addView(tv, params);
        // Must be set before startSwingForward, which does nothing while contentTextView is null.
        contentTextView = tv;
        startSwingForward(tv);

        return layout;
    }

    /**
     * A no-op, so showing the loading popup leaves the soft keyboard as it is.
     */
    @Override
    protected void hideIME() {
        // for loading not need to hide IME
    }

    void startSwingForward(View tv) {
        if (contentTextView == null)
            return;

        // Rotates from -10 to +10 degrees about the view's center; the backward half reverses
        // this.
        RotateAnimation anim = new RotateAnimation(-10, 10, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(500);
        anim.setAnimationListener(new ControlUtil.SimpleAnimListener(tv) {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The view reaches the next half through the listener's data field, as handed to
                // SimpleAnimListener's constructor.
                startSwingBackward((View)data);
            }
        });
        tv.startAnimation(anim);
    }

    void startSwingBackward(View tv) {
        if (contentTextView == null)
            return;

        RotateAnimation anim = new RotateAnimation(10, -10, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(500);
        anim.setAnimationListener(new ControlUtil.SimpleAnimListener(tv) {
            @Override
            public void onAnimationEnd(Animation animation) {
                startSwingForward((View)data);
            }
        });
        tv.startAnimation(anim);
    }

    @Override
    public void dismiss() {
        // Clearing the animation and the field stops the swing chain before the popup goes away.
        if (contentTextView != null) {
            contentTextView.clearAnimation();
            contentTextView = null;
        }
        super.dismiss();
    }
}
