/*
 * Scroller whose scrolls all take the same time: both startScroll overloads ignore any duration
 * the caller gives and pass the stored one instead. The stored duration is 1000 ms unless a
 * constructor sets another. The interpolator and flywheel arguments are passed on to Scroller
 * unchanged.
 */
package com.qualavik.mylittlepet.ui.petcafe;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class FixedSpeedScroller extends Scroller
{
    private int duration = 1000;

    public FixedSpeedScroller(Context context) {
        super(context);
    }

    public FixedSpeedScroller(Context context, int duration) {
        super(context);
        this.duration = duration;
    }

    public FixedSpeedScroller(Context context, Interpolator interpolator, int duration) {
        super(context, interpolator);
        this.duration = duration;
    }

    public FixedSpeedScroller(Context context, Interpolator interpolator, boolean flywheel, int duration) {
        super(context, interpolator, flywheel);
        this.duration = duration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The caller's duration argument is ignored here and the stored duration is used instead.
        super.startScroll(startX, startY, dx, dy, this.duration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
       super.startScroll(startX, startY, dx, dy, this.duration);
    }
}
