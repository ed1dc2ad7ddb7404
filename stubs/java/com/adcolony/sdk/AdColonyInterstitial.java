// Stand-in for AdColony SDK: placeholder interstitial; showing reports opened, then, once AdColony's server has reported
// the view, closed.
package com.adcolony.sdk;

public class AdColonyInterstitial {
    final AdColonyInterstitialListener listener;
    final String zoneId;

    AdColonyInterstitial(AdColonyInterstitialListener listener, String zoneId) {
        this.listener = listener;
        this.zoneId = zoneId;
    }

    public boolean show() {
        AdColony.post(new Runnable() {
            public void run() { listener.onOpened(AdColonyInterstitial.this); }
        });
        AdColony.reward(zoneId, new Runnable() {
            public void run() { listener.onClosed(AdColonyInterstitial.this); }
        });
        return true;
    }
}
