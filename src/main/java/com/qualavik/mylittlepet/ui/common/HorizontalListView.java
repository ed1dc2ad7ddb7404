/*
 * Turns a HorizontalScrollView into a recycling list of fixed-width items fed by a BaseAdapter. An
 * inner FrameLayout is sized to itemWidth times the item count. Each item view is placed by its
 * left margin, pos * itemWidth, so a child's position can be read back from that margin.
 * layoutItems runs on adapter set, size change, scroll and data change. It moves far off-screen
 * views into recycledViews and creates views only for positions near the viewport, reusing pooled
 * views as convertView.
 */
package com.qualavik.mylittlepet.ui.common;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import app.pattern.Command;
import app.pattern.DelayedCommand;

import java.util.ArrayList;

public class HorizontalListView extends HorizontalScrollView {
	FrameLayout innerContainer;	
	BaseAdapter adapter;
	int itemWidth;
	
	/**
	 * onChanged moves every child into the pool and rebuilds, so added or removed items are placed
	 * afresh; onInvalidated rebinds the existing children where they are.
	 */
	DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// recycle all views
			int n = innerContainer.getChildCount();
			for (int i=0; i<n; ++i) {
				View v = innerContainer.getChildAt(i);
				recycledViews.add(v);
			}
			innerContainer.removeAllViews();
			
			// re-create all views
			layoutItems();
		}
		
		@Override
		public void onInvalidated() {
			int n = innerContainer.getChildCount();
			for (int i=0; i<n; ++i) {
				View v = innerContainer.getChildAt(i);
				int pos = (int) (v.getX() / itemWidth);
				// The returned view is ignored, so only changes the adapter makes to the passed
				// view show up.
				adapter.getView(pos, v, innerContainer);
			}
		}
	};
	
	ArrayList<View> recycledViews = new ArrayList<View>();

	public HorizontalListView(Context context) {
		super(context);
		setupContainers();
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupContainers();
	}

	void setupContainers() {
		FrameLayout wrapLayout = new FrameLayout(getContext());
		
		innerContainer = new FrameLayout(getContext());
		// Width starts at 0; layoutItems sets the real width once the item count is known.
		wrapLayout.addView(innerContainer, new FrameLayout.LayoutParams(
				0, LayoutParams.MATCH_PARENT));
		
		addView(wrapLayout, new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));		
	}
	
	public void setAdapter(BaseAdapter adapter, int itemWidth) {
		// Drops the old adapter's observer and pooled views first so the previous adapter stops
		// driving this view.
		destroy();
		
		this.itemWidth = itemWidth;
		this.adapter = adapter;
		scrollTo(0, 0);
		adapter.registerDataSetObserver(dataObserver);
		layoutItems();
	}
	
	public void destroy() {
		if (adapter == null) return;
		adapter.unregisterDataSetObserver(dataObserver);
		adapter = null;
		recycledViews.clear();
		innerContainer.removeAllViews();
	}
	
	void layoutItems() {
		if (adapter == null) return;
		int w = getWidth();
		// Before the first layout the view has no width, so nothing can be placed yet.
		if (w == 0) return;
		
		int nCount = adapter.getCount();
		int containerWidth = itemWidth * nCount;
		int currentContainerWidth = innerContainer.getWidth();
		// The container has not been laid out at a real width yet, so the width is set and
		// layoutItems retries through a DelayedCommand of 10 instead of placing items now.
		if (currentContainerWidth == 0) {
			innerContainer.setLayoutParams(new FrameLayout.LayoutParams(containerWidth, LayoutParams.MATCH_PARENT));

			DelayedCommand cmd = new DelayedCommand(10);
			cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
				@Override
				public void onCommandCompleted(Command command) {
					layoutItems();
				}
			});
			cmd.execute();
			
			return;
		}
		
		if (containerWidth != currentContainerWidth) {
			innerContainer.setLayoutParams(new FrameLayout.LayoutParams(containerWidth, LayoutParams.MATCH_PARENT));
		}
		
		recycleOffscreenViews();
		
		// scroll viewport와 교차하는 영역의 item들을 child로 추가
		int startX = getScrollX() - itemWidth;
		int endX = startX + w + itemWidth*2;
		// One extra item on each side is filled: with itemWidth 100, scrollX 250 and width 300, x
		// runs 150 to 550 and positions 1 to 5 are made. Java division truncates toward zero, so
		// an x of -50 maps to pos 0, and findViewAtPosition keeps that position from being added
		// twice.
		for (int x = startX; x < endX; x += itemWidth) {
			int pos = x / itemWidth;
			if (pos < 0 || pos >= nCount) continue;
			
			View foundView = findViewAtPosition(pos);
			if (foundView != null) continue;
			
			View itemView = recycledViews.isEmpty() ? null : recycledViews.remove(0);
			View recycledView = adapter.getView(pos, itemView, innerContainer);
			FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(itemWidth, LayoutParams.MATCH_PARENT);
			param.setMargins(pos*itemWidth, 0, 0, 0);
			innerContainer.addView(recycledView, param);
		}
	}
	
	// 화면에서 벗어난 view를 찾아서 child에서 삭제
	void recycleOffscreenViews() {
		int animEndX = getScrollX();
		int n = innerContainer.getChildCount();
		int w = getWidth();
		
		// Walks backward so removing a child does not shift the indices still to visit; a view is
		// kept while it lies within one item beyond either side of the viewport, matching the
		// range layoutItems fills.
		for (int i=n-1; i>=0; i--) {
			View v = innerContainer.getChildAt(i);
			FrameLayout.LayoutParams p = (LayoutParams) v.getLayoutParams();
			if (p.leftMargin > animEndX + w+itemWidth || p.leftMargin+itemWidth < animEndX - itemWidth) {
				innerContainer.removeView(v);
				recycledViews.add(v);
			}
		}
	}
	
	// pos에 해당한 horizontal item view가 만들어졌는지 확인
	View findViewAtPosition(int pos) {
		int n = innerContainer.getChildCount();
		for (int i=0; i<n; ++i) {
			View v = innerContainer.getChildAt(i);
			FrameLayout.LayoutParams p = (LayoutParams) v.getLayoutParams();
			// Position is recovered from the left margin that layoutItems set.
			if (pos == p.leftMargin / itemWidth) return v;
		}
		return null;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		layoutItems();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		layoutItems();
	}
}
