/*
 * Shows Tapjoy placement content for VideoAdAdapter once the SDK has connected. init connects;
 * then the connect callback, or a later start, either schedules the showing of a placement already
 * held or requests new content. The request callbacks turn missing content or a failure into a
 * delayed error. onContentReady keeps the placement and shows it shortly afterwards if a result is
 * still pending. Dismissing content requests the next placement, so one is usually ready.
 */
package com.qualavik.mylittlepet.videoad;

import app.pattern.Command;
import app.pattern.DelayedCommand;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;

public class TapjoyVideoAdAdapter extends VideoAdAdapter implements TJPlacementListener {
	boolean connected;
	boolean connectFailed;
	boolean requesting;
	String placementName;
	TJPlacement placement;
	DelayedCommand delayedShowCommand;
	
	public TapjoyVideoAdAdapter(String placementName)
	{
		this.placementName = placementName;
	}

	@Override
	public void start(BaseActivity context, VideoAdAdapterListener listener) {
		super.start(context, listener);
		// While the connection is still pending neither flag is set, so start only arms the base
		// timeout and onConnectSuccess carries on later. After a failed connect, start retries
		// init with the stored extParam.
		if( connected )
			showOrRequest();
		else if( connectFailed )
			init(context, extParam);
	}
	
	@Override
	public void close() {
		super.close();
		cancelPendingShow();
	}

	void cancelPendingShow()
	{
		if( delayedShowCommand == null ) return;
		
		delayedShowCommand.cancel();
		delayedShowCommand = null;
	}
	
	void scheduleShow()
	{
		cancelPendingShow();
		
		delayedShowCommand = new DelayedCommand(10);
		delayedShowCommand.setOnCommandResult(new Command.OnCommandCompletedListener() {
			@Override
			public void onCommandCompleted(Command cmd) {
				delayedShowCommand = null;
				showContent();
			}
		});
		
		delayedShowCommand.execute();
	}
	
	boolean showContent() {
		// Once the adapter is active this returns true; if no placement is held it starts a
		// request instead of showing anything.
		if( !active ) return false;
		
		if( placement != null )
		{
			placement.showContent();
			// A placement is shown only once; dropping it makes the next showOrRequest ask for
			// fresh content.
			placement = null;
			handleAdResult(true, false);
		}
		else
			requestContent2();
		
		return true;
	}

	void showOrRequest() {
		if( placement != null )
		{
			if( active )
				scheduleShow();
		} else
			requestContent2();
	}

	void requestContent2() {
		if( requesting ) return;
		
		requesting = true;
		// This is set before each request so the user id reflects the current extParam.
		Tapjoy.setUserID(getAdUserId());

		// the placement is kept once onContentReady() delivers it
		new TJPlacement(AppInfo.getInstance().getContext(), placementName, this).requestContent();
	}
	
	@Override
	protected void handleAdResult(boolean success, boolean noFill) {
		requesting = false;
		super.handleAdResult(success, noFill);
	}
	
	@Override
	public void onRequestSuccess(TJPlacement placement) {
		if( !placement.isContentAvailable() )
		{
			// This is cleared even when the adapter is inactive, so a later start can request
			// again.
			requesting = false;
			if( !active || resultFired ) return;

			// Is there other event after onRequestSuccess() with available=false ??
			delayError(true);
		}
	}

	@Override
	public void onRequestFailure(TJPlacement placement, TJError error) {
		requesting = false;
		if( !active || resultFired ) return;

		delayError(false);
	}

	@Override
	public void onContentReady(TJPlacement placement) {
		requesting = false;
		this.placement = placement;
		// The placement is kept even when no show follows, so the next start can use it through
		// showOrRequest.
		if( resultFired || !active ) return;
		
		scheduleContentShow();
	}

	void scheduleContentShow() {
		DelayedCommand cmd = new DelayedCommand(1);
		cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
			@Override
			public void onCommandCompleted(Command cmd) {
				showContent();
			}
		});
		cmd.execute();
	}

	@Override
	public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
	}

	@Override
	public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
	}
	
	@Override
	public void onContentDismiss(TJPlacement placement) {
		requestContent2();
		notifyNeedRefresh();
	}

	@Override
	public void onContentShow(TJPlacement placement) {
	}

	@Override
	public void init(BaseActivity activity, String extParam) {
		this.extParam = extParam;
		
		Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
		Tapjoy.setDebugEnabled(!"release".equals("release"));
		Tapjoy.connect(activity, activity.getString(R.string.tapjoy_key), connectFlags, new TJConnectListener() {
			
			@Override
			public void onConnectSuccess() {
				connected = true;
				connectFailed = false;

				showOrRequest();
			}
			
			@Override
			public void onConnectFailure() {
				connectFailed = true;
				// connectFailed lets the next start retry init; when the adapter is inactive, no
				// error is raised now.
				if( active )
					delayError(false);
			}
		});
	}

	@Override
	public String getName() {
		return "Tapjoy";
	}
}
