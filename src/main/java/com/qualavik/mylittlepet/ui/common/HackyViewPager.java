/*
 * Subclasses the support ViewPager only to guard onInterceptTouchEvent; both constructors pass
 * straight through.
 */
package com.qualavik.mylittlepet.ui.common;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that ignores IllegalArgumentException thrown while intercepting touch events.
 */

public class HackyViewPager extends ViewPager {

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            switch (ev.getAction()) {
            default:
                break;
            }
            return super.onInterceptTouchEvent(ev);
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
            // Returning false leaves the event uninterrupted, so it goes on to the child views
            // instead of starting a page swipe.
            return false;
        }
    }
}
