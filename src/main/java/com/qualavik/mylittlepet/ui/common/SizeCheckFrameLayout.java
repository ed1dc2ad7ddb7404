/*
 * Wraps FrameLayout so that a single registered listener is told when the size changes, with the
 * new and old width and height.
 */
package com.qualavik.mylittlepet.ui.common;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SizeCheckFrameLayout extends FrameLayout {
    public SizeCheckFrameLayout(@NonNull Context context) {
        super(context);
    }

    public SizeCheckFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnViewSizeChangedListener {
        void onViewSizeChanged(SizeCheckFrameLayout view, int w, int h, int ow, int oh);
    }

    protected OnViewSizeChangedListener onViewSizeListener;

    public void setOnViewSizeListener(OnViewSizeChangedListener listener) { onViewSizeListener = listener; }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dropping the listener on detach means a reattached view reports nothing until
        // setOnViewSizeListener is called again.
        onViewSizeListener = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // Only real changes are forwarded; the first layout from 0x0 to, say, 300x200 still
        // counts, since ow and oh are 0.
        if(ow != w || oh != h) {
            if(onViewSizeListener != null) {
                onViewSizeListener.onViewSizeChanged(this, w, h, ow, oh);
            }
        }
    }
}
