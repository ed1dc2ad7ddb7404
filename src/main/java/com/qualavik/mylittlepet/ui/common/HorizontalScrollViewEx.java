/*
 * Adds a size-change callback to HorizontalScrollView and makes touch interception fail quietly.
 * The listener set with setListener hears only about real size changes and is dropped when the
 * view leaves the window.
 */
package com.qualavik.mylittlepet.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView 처리 관련하여 필요한 부분을 확장
 *
 */
public class HorizontalScrollViewEx extends HorizontalScrollView {
	protected OnViewSizeChangedListener onViewSizeListener;

	public HorizontalScrollViewEx(Context context) {
		super(context);
	}

	public HorizontalScrollViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setListener(OnViewSizeChangedListener listener) {
		onViewSizeListener = listener;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			// Any Throwable from the framework is swallowed and reported as not intercepting,
			// which leaves the touch to the children.
			return super.onInterceptTouchEvent(ev);
			
		} catch ( Throwable e ) {
		}
		return false;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if ((oldw != w || oldh != h)&& onViewSizeListener != null) {
			onViewSizeListener.onViewSizeChanged(this, w, h, oldw, oldh);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Clearing the listener on detach means a view added back to a window needs setListener
		// again to report sizes.
		onViewSizeListener = null;
	}
	
	public interface OnViewSizeChangedListener {
		void onViewSizeChanged(HorizontalScrollViewEx view, int w, int h, int oldw, int oldh);
	}
}
