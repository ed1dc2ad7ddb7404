/*
 * Base class for the video ad adapters. start marks the adapter active, clears resultFired and
 * arms a 10*1000 timeout that reports failure. Subclasses report outcomes through handleAdResult,
 * which delivers at most one result per start and then calls close. close clears the activity and
 * listener, marks the adapter inactive, and cancels the timeout and any pending delayed error, so
 * late callbacks are ignored until the next start.
 */
package com.qualavik.mylittlepet.videoad;

import android.content.Context;
import android.content.Intent;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.pattern.EventDispatcher;
import app.pattern.JSONCommand;
import app.util.NetUtil;

import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.ui.common.BaseActivity;

public abstract class VideoAdAdapter  {
	public interface VideoAdAdapterListener
	{
		void onVideoAdResult(boolean result, boolean noFill);
	}

	protected BaseActivity activity;
	protected VideoAdAdapterListener listener;
	protected DelayedCommand timerCommand;
	protected boolean resultFired;
	protected DelayedCommand errorCommand;
	protected String extParam;
	boolean active;
	
	public VideoAdAdapter()
	{
	}

	public abstract void init(BaseActivity activity, String extParam);

	public void start(BaseActivity activity, VideoAdAdapterListener listener) {
		this.activity = activity;
		this.listener = listener;
		this.active = true;

		this.resultFired = false;
		startTimer();
	}
	
	public void start(BaseActivity activity, VideoAdAdapterListener listener, String extParam) {
		this.extParam = extParam;
		start(activity, listener);
	}
	
	public void close()
	{
		this.activity = null;
		this.listener = null;
		this.active = false;
		
		cancelTimer();
		cancelErrorCommand();
	}
	
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
	
	public void onPause() {
	}
	
	public void onResume() {
	}
	
	public void notifyNeedRefresh() {
		EventDispatcher.getInstance().dispatchEvent(83, null);
	}
	
	void deliverResult(boolean success, boolean noFill) {
		// A plain failure is reported as noFill when the device has internet and as a real failure
		// otherwise; for example, a timeout while offline reaches the listener as (false, false).
		if( !success && !noFill )
		{
			Context ctx = AppInfo.getInstance().getContext();
			noFill = NetUtil.isInternetConnected(ctx);
		}
		
		// This is set before the listener call and reset only by start, so handleAdResult drops
		// any later outcome.
		resultFired = true;
		if( listener != null )
			listener.onVideoAdResult(success, noFill);
	}
	
	/**
	 * The id is built as memberUid_timeOffset, with _extParam appended when one is set.
	 */
	public String getAdUserId() {
		if( extParam == null )
			return MyProfile.getInstance().getMemberUid() + "_" + JSONCommand.getTimeOffset();
		else
			return MyProfile.getInstance().getMemberUid() + "_" + JSONCommand.getTimeOffset() +"_" + extParam;
	}
	
	public abstract String getName();
	
	protected void delayError(boolean noFill) {
		cancelErrorCommand();
		
		errorCommand = new DelayedCommand(1);
		// The tag carries noFill into the callback as 1 or 0, and a new call replaces any pending
		// error.
		errorCommand.setTag(noFill ? 1: 0);
		errorCommand.setOnCommandResult(new Command.OnCommandCompletedListener() {
			
			@Override
			public void onCommandCompleted(Command cmd) {
				errorCommand = null;
				handleAdResult(false, cmd.getTag() == 1);
			}
		});
		
		errorCommand.execute();
	}
	
	protected void startTimer() {
		cancelTimer();

		timerCommand = new DelayedCommand(10*1000);
		timerCommand.setOnCommandResult(new Command.OnCommandCompletedListener() {
			@Override
			public void onCommandCompleted(Command cmd) {
				handleAdResult(false, false);
			}
		});
		
		timerCommand.execute();
	}
	
	protected void cancelTimer() {
		if( timerCommand == null ) return;

		timerCommand.cancel();
		timerCommand = null;
	}

	protected void cancelErrorCommand() {
		if( errorCommand == null ) return;
		
		errorCommand.cancel();
		errorCommand = null;
	}

	protected void handleAdResult(boolean success, boolean noFill) {
		if( !active || resultFired )
			return;

		deliverResult(success, noFill);
		if( success )
		{
			MyProfile.getUserActionData().setVideoAdPlayResult(true);
			AppInfo.getInstance().trackScreenView("동영상광고");
		}

		// This runs after every delivered result, so any subclass override of close also runs
		// here.
		close();
	}
}
