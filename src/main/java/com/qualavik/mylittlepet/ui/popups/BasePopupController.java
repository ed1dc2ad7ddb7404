/*
 * Base for controllers that stack LightPopupViews on the activity's content as full-screen layers,
 * with the last entry in popupViews as the top popup. Back handling goes through isCancellable and
 * dismissTopPopupView, which look only at that top entry. dismissPopupView hands the view to
 * GarbageViewManager as it drops it from the list.
 */
package com.qualavik.mylittlepet.ui.popups;

import android.widget.FrameLayout;

import com.qualavik.mylittlepet.ui.common.LoadingPopupView;
import com.qualavik.mylittlepet.ui.puzzle.GarbageViewManager;

import java.util.ArrayList;

public abstract class BasePopupController implements LightPopupViewController 
{

	protected ArrayList<LightPopupView> popupViews = new ArrayList<LightPopupView>();

	@Override
	public void addPopupView(LightPopupView popupView) {
		popupView.setFitsSystemWindows(true);
		getActivity().addContentView(popupView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		popupViews.add(popupView);
	}

	@Override
	public void dismissAllPopupView() {
		// Cancels from the top popup down, then empties the list whatever each cancel did.
		for(int i = popupViews.size() - 1; i >= 0; i--) {
			LightPopupView v = popupViews.get(i);
			v.handleBackgroundCancel();
		}
		popupViews.clear();
	}
	
	@Override
	public void dismissPopupView(LightPopupView popupView) {
		GarbageViewManager.getInstance().addGarbageView(popupView);
		popupViews.remove(popupView);
	}

	@Override
	public boolean hasPopupView() {
		return popupViews.size() > 0;
	}
	
	public boolean isCancellable()
	{
		int n = popupViews.size();
		if(n == 0) return false;
		return popupViews.get(n - 1).isCancellable();
	}
	
	@Override
	public boolean dismissTopPopupView() {
		int n = popupViews.size();
		// False means no popup was open; true only says the top one was asked to cancel.
		if(n == 0) return false;
		popupViews.get(n - 1).handleBackgroundCancel();
		return true;
	}
	
	@Override
	public LightPopupView getLoadingPopupView()
	{
		for(LightPopupView v : popupViews)
		{
			if(v instanceof LoadingPopupView)
				return v;
		}
		return null;
	}

}
