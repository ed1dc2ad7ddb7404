/*
 * Removes discarded views from their parents in batches. addGarbageView hides a view at once,
 * moves it off screen and restarts a 100 ms timer. When the timer fires, each collected view that
 * still has a parent is detached and the list is emptied.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.view.View;
import android.view.ViewGroup;

import app.pattern.Command;
import app.pattern.DelayedCommand;

import java.util.ArrayList;

public class GarbageViewManager implements Command.OnCommandCompletedListener {
	static GarbageViewManager instance;
	public static GarbageViewManager getInstance() {
		if ( instance == null )
			instance = new GarbageViewManager();
		return instance;
	}

	ArrayList<View> garbageViews = new ArrayList<>();
	DelayedCommand pendingCommand;

	public void addGarbageView(View view) {
		view.clearAnimation();
		view.setX(-1000);
		view.setAlpha(0.0f);
		view.setVisibility(View.GONE);
		garbageViews.add(view);

		// 100ms 후에 처리
		if ( pendingCommand != null )
			pendingCommand.cancel();
		// Each new view cancels the pending timer, so views added less than 100 ms apart are all
		// removed together 100 ms after the last one.
		pendingCommand = new DelayedCommand(100);
		pendingCommand.setOnCommandResult(this);
		pendingCommand.execute();
	}

	@Override
	public void onCommandCompleted(Command cmd) {
		pendingCommand = null;
		for ( View view : garbageViews ) {
			view.clearAnimation();
			ViewGroup parent = (ViewGroup)view.getParent();
			// Views already detached are skipped here but still dropped by clear.
			if ( parent == null )
				continue;

			parent.removeView(view);
		}
		garbageViews.clear();
	}
}
