/*
 * Makes a row view that reveals a right-aligned menu when swiped left and hides it when swiped
 * right. Touches go to a GestureDetector: scrolls resize the menu container directly, while flings
 * and releases animate it fully open or shut. A static openMenu field records the menu left open,
 * so touching another row closes it. Fixed mode holds the menu at full width and ignores swipes.
 */
package com.qualavik.mylittlepet.ui.common;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.qualavik.mylittlepet.common.ControlUtil;

public class SlideMenuView extends FrameLayout implements GestureDetector.OnGestureListener {
    public interface OnClickCell {
        void onClickCell(SlideMenuView menuView);
    }

    public interface OnSlideCell {
        void onSlideCell(SlideMenuView menuView, boolean opened);
    }

    OnClickCell clickListener;
    OnSlideCell slideListener;

    GestureDetector gestureDetector;

    int layoutRes;
    int containerId;
    int maxWidth;
    int menuWidth;
    FrameLayout menuContainer;
    boolean fixed;
    /**
     * Shared by all instances; it is set by animateTo(true) and cleared when that menu closes or
     * detaches.
     */
    static SlideMenuView openMenu;

    public SlideMenuView(Context context, int layoutRes, int containerId) {
        super(context);
        // Both fields must be set before init, which inflates layoutRes and looks up containerId
        // inside it.
        this.layoutRes = layoutRes;
        this.containerId = containerId;
        init(context);
    }

    public SlideMenuView(Context context, AttributeSet attr) {
        super(context, attr);
        init(context);
    }

    public void setOnClickCell(OnClickCell listener) {
        this.clickListener = listener;
    }

    public void setOnSlideCell(OnSlideCell listener) {
        this.slideListener = listener;
    }

    @SuppressLint("InflateParams")
    void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        this.maxWidth = (int)(density * 66);
        View rootView = ControlUtil.safeInflate(getContext(), layoutRes, null);
        addView(rootView, new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        gestureDetector = new GestureDetector(context, this);

        menuContainer = (FrameLayout)rootView.findViewById(containerId);
        setMenuWidth(0);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // When the detector consumes the event, as it does for down, an effective scroll or a tap,
        // the snap below is skipped.
        boolean ret =  gestureDetector.onTouchEvent(event);
        if(ret) return true;

        int action = event.getAction();
        action &= MotionEvent.ACTION_MASK;
        switch(action) {
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            // A release that is left unhandled snaps to the nearer end: with maxWidth 132, a width
            // of 66 opens because 132 >= 132, while 65 closes.
            animateTo(menuWidth * 2 >= maxWidth);
            break;
        }

        return super.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Touching any other row closes the menu left open elsewhere, unless that one is fixed.
        if(openMenu != null && openMenu != this && !openMenu.fixed) {
            openMenu.animateTo(false);
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if(clickListener != null) clickListener.onClickCell(this);
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if(fixed) return false;
        if(distanceX == 0) return false;

        // distanceX is positive when the finger moves left, so a leftward drag widens the menu.
        int newWidth = menuWidth + (int)distanceX;

        // The width is clamped to 0..maxWidth, and a scroll at a bound already reached is reported
        // as unhandled. With maxWidth 132 and width 120, a distanceX of 20 gives 140, which is
        // clamped to 132.
        if(newWidth < 0) {
            if(menuWidth == 0) return false;
            newWidth = 0;
        } else if(newWidth > maxWidth) {
            if(menuWidth == maxWidth) return false;
            newWidth = maxWidth;
        }

        setMenuWidth(newWidth);
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if(fixed) return false;
        // Any horizontal fling faster than 10 pixels per second settles the end state: leftward
        // opens, rightward closes.
        if(Math.abs(velocityX) > 10) {
            if(velocityX < 0) {
                animateTo(true);
            } else {
                animateTo(false);
            }
            return true;
        }
        return false;
    }

    void setMenuWidth(int width) {
        // New params each call keep the container pinned to the right edge at full height; the
        // slide listener hears every change, including each animation frame.
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT);
        param.gravity = Gravity.RIGHT;
        menuContainer.setLayoutParams(param);
        this.menuWidth = width;
        if(slideListener != null) {
            slideListener.onSlideCell(this, this.menuWidth != 0);
        }
    }

    void animateTo(boolean open) {
        // The openMenu registry is updated before the early returns, so it stays correct even when
        // no animation is needed.
        if(open) {
            openMenu = this;
        } else {
            if(openMenu == this) {
                openMenu = null;
            }
        }
        if(menuWidth == 0 && !open) return;
        if(menuWidth == maxWidth && open) return;
        ValueAnimator animator = new ValueAnimator();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setMenuWidth((int)(maxWidth * ((Float)animation.getAnimatedValue())));
            }
        });
        animator.setDuration(100);
        // The animator runs a fraction of maxWidth from the current position: a width of 33 out of
        // 66 starts at 0.5 and reaches 0 or 1 in 100 ms.
        float startValue = ((float)menuWidth) / ((float)maxWidth);
        if(!open) {
            animator.setFloatValues(startValue, 0);
        } else {
            animator.setFloatValues(startValue, 1);
        }
        animator.start();
    }

    public void setFixedMode(boolean fixed, boolean open) {
        this.fixed = fixed;
        // Fixed mode forces full width whatever open is, and openMenu is left untouched.
        setMenuWidth(fixed || open ? maxWidth : 0);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A menu attached again while still open registers itself, but only when no other menu
        // holds the slot.
        if(menuWidth != 0 && !fixed && openMenu == null) openMenu = this;
    }

    @Override
    protected void onDetachedFromWindow() {
        if(openMenu == this) openMenu = null;
        super.onDetachedFromWindow();
    }

}
