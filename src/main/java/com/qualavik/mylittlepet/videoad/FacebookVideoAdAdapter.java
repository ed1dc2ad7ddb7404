/*
 * Loads a rewarded video through the Facebook ads SDK and tags it with reward data built from
 * getAdUserId. pendingAd marks a load in flight, and readyAd holds a loaded ad. onAdLoaded shows
 * the ad at once when the adapter is active; otherwise start shows it after a short delay. loadAd
 * uses the activity saved by init, so init must run first.
 */
package com.qualavik.mylittlepet.videoad;

import app.pattern.Command;
import app.pattern.DelayedCommand;

import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardData;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

public class FacebookVideoAdAdapter extends VideoAdAdapter implements RewardedVideoAdListener {
	String placementId;
	RewardedVideoAd readyAd;
	RewardedVideoAd pendingAd;
	BaseActivity initActivity;
	
	public FacebookVideoAdAdapter(String placementId)
	{
		this.placementId = placementId;
	}
	
	@Override
	public void init(BaseActivity activity, String extParam) {
		this.extParam = extParam;
		this.initActivity = activity;
		loadAd();
	}

	@Override
	public void start(BaseActivity context, VideoAdAdapterListener listener) {
		super.start(context, listener);
		if( readyAd != null )
		{
			// This command is not kept, so close cannot cancel it; the active check in showReadyAd
			// covers that case.
			DelayedCommand cmd = new DelayedCommand(10);
			cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
				@Override
				public void onCommandCompleted(Command cmd) {
					showReadyAd();
				}
			});
			cmd.execute();
		}
		else
			loadAd();
	}

	void loadAd()
	{
		if( pendingAd != null )
			return;
		
		pendingAd = new RewardedVideoAd(initActivity, placementId);
		pendingAd.setAdListener(this);

		RewardData data = new RewardData(getAdUserId(), "1");
		pendingAd.setRewardData(data);
		pendingAd.loadAd();
	}

	@Override
	public void onRewardedVideoClosed() {
		notifyNeedRefresh();
	}

	@Override
	public void onRewardedVideoCompleted() {
	}

	@Override
	public void onError(Ad ad, AdError error) {
		pendingAd = null;
		// Only an error equal to NO_FILL counts as noFill, and the base class ignores the result
		// while the adapter is inactive.
		handleAdResult(false, AdError.NO_FILL.equals(error));
	}

	@Override
	public void onAdLoaded(Ad ad) {
		readyAd = (RewardedVideoAd)ad;
		// Cleared before showReadyAd, so its loadAd() call can start the next load.
		pendingAd = null;
		showReadyAd();
	}

	@Override
	public void onAdClicked(Ad ad) {
	}

	@Override
	public void onLoggingImpression(Ad ad) {
	}

	void showReadyAd()
	{
		if( !active || readyAd == null ) return;
		
		readyAd.show();
		readyAd = null;
		handleAdResult(true, false);

		// The adapter is closed by now, so the next loaded ad waits in readyAd for a later start.
		loadAd();
	}

	@Override
	public String getName() {
		return "Facebook";
	}
}
