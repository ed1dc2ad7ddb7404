/*
 * Adapts the AdColony interstitial SDK to VideoAdAdapter. init configures the SDK and requests an
 * ad. A filled ad is shown at once while the adapter is active; otherwise it is kept in readyAd
 * for the next start, which shows it after a short DelayedCommand. Showing reports success, which
 * closes the adapter through the base class, and then requests the next ad. The requesting flag
 * keeps only one request in flight.
 */
package com.qualavik.mylittlepet.videoad;

import app.pattern.Command;
import app.pattern.DelayedCommand;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdOptions;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyZone;
import com.qualavik.mylittlepet.ui.common.BaseActivity;

public class AdColonyVideoAdAdapter extends VideoAdAdapter {
	String appId;
	String zoneId;
	boolean requesting;
	AdColonyInterstitial readyAd;
	DelayedCommand delayedShowCommand;
	AdColonyInterstitialListener adListener = new AdColonyInterstitialListener() {
		@Override
		public void onRequestFilled(AdColonyInterstitial ad) {
			requesting = false;
			readyAd = ad;
			showReadyAd();
		}
		
		@Override
		public void onRequestNotFilled(AdColonyZone zone) {
			super.onRequestNotFilled(zone);
			requesting = false;
			// A no-fill that arrives after close is dropped; only an active adapter reports it, as
			// noFill.
			if( !active ) return;
			
			handleAdResult(false, true);
		}
		
		@Override
		public void onClosed(AdColonyInterstitial ad) {
			super.onClosed(ad);
			notifyNeedRefresh();
		}
	};
	
	public AdColonyVideoAdAdapter(String appId, String videoZoneId)
	{
		this.appId = appId;
		this.zoneId = videoZoneId;
	}
	
	@Override
	protected void handleAdResult(boolean success, boolean noFill) {
		// This is cleared on every outcome, including the base timeout, so the next requestAd is
		// not blocked.
		requesting = false;
		super.handleAdResult(success, noFill);
	}
	
	@Override
	public void start(BaseActivity context, VideoAdAdapterListener listener) {
		super.start(context, listener);
		if( readyAd != null )
			scheduleShow();
		else
			requestAd();
	}

	@Override
	public void init(BaseActivity activity, String extParam) {
		this.extParam = extParam;
		AdColony.configure(activity, new AdColonyAppOptions().setUserID(getAdUserId()), appId, zoneId);
		requestAd();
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
		
		// If close runs first it cancels this, and showReadyAd still returns false if the adapter
		// has gone inactive.
		delayedShowCommand = new DelayedCommand(10);
		delayedShowCommand.setOnCommandResult(new Command.OnCommandCompletedListener() {
			@Override
			public void onCommandCompleted(Command cmd) {
				delayedShowCommand = null;
				showReadyAd();
			}
		});
		
		delayedShowCommand.execute();
	}

	void requestAd()
	{
		if( requesting ) return;
		
		AdColonyAdOptions options = new AdColonyAdOptions().enableConfirmationDialog(false).enableResultsDialog(false);
		// The flag takes the SDK's return value, so a request the SDK does not accept leaves
		// requesting false.
		requesting = AdColony.requestInterstitial(zoneId, adListener, options);
	}
	
	boolean showReadyAd() {
		if( !active || readyAd == null) return false;
		
		readyAd.show();
		readyAd = null;
		handleAdResult(true, false);

		// handleAdResult has already closed the adapter, so the ad this loads is stored in readyAd
		// by onRequestFilled rather than shown.
		requestAd();
		return true;
	}

	@Override
	public String getName() {
		return "AdColony";
	}
}
