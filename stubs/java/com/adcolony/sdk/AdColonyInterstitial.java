// Stand-in for AdColony SDK: placeholder interstitial; showing reports opened, then closed.
package com.adcolony.sdk;

public class AdColonyInterstitial {
    final AdColonyInterstitialListener listener;

    AdColonyInterstitial(AdColonyInterstitialListener listener) {
        this.listener = listener;
    }

    public boolean show() {
        AdColony.post(new Runnable() {
            public void run() { listener.onOpened(AdColonyInterstitial.this); }
        });
        AdColony.post(new Runnable() {
            public void run() { listener.onClosed(AdColonyInterstitial.this); }
        });
        return true;
    }
}
