// Stand-in for Facebook Audience Network: a rewarded video that loads one placeholder.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class RewardedVideoAd implements Ad {
    RewardedVideoAdListener listener;

    public RewardedVideoAd(Context context, String placementId) {
    }

    public void setAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void setRewardData(RewardData data) {
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public void loadAd() {
        post(new Runnable() {
            public void run() { listener.onAdLoaded(RewardedVideoAd.this); }
        });
    }

    /**
     * Reports impression, completion and close at once, with no video played, where the SDK waits
     * for the viewer.
     */
    public boolean show() {
        post(new Runnable() {
            public void run() { listener.onLoggingImpression(RewardedVideoAd.this); }
        });
        post(new Runnable() {
            public void run() { listener.onRewardedVideoCompleted(); }
        });
        post(new Runnable() {
            public void run() { listener.onRewardedVideoClosed(); }
        });
        return true;
    }
}
