// Stand-in for AdColony SDK: configures at once; a request fills with one placeholder interstitial (none while fill is off).
package com.adcolony.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class AdColony {
    /** Whether a request is filled; a test turns it off to see no fill. */
    public static boolean fill = true;

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static boolean configure(Activity activity, AdColonyAppOptions options, String appId, String... zoneIds) {
        return true;
    }

    public static boolean requestInterstitial(String zoneId, final AdColonyInterstitialListener listener, AdColonyAdOptions options) {
        post(new Runnable() {
            public void run() {
                if (fill) listener.onRequestFilled(new AdColonyInterstitial(listener));
                else listener.onRequestNotFilled(new AdColonyZone());
            }
        });
        return true;
    }
}
