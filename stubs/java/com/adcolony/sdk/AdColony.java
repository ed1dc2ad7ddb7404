// Stand-in for AdColony SDK: configures at once; a request fills with one placeholder interstitial (none while fill is off);
// a shown one's view is reported as AdColony's server reports a completed view: to the game server at the app's ServerUrl
// (where its dashboard would point).
package com.adcolony.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import app.pattern.Command;
import app.pattern.SimpleHttpCommand;
import com.qualavik.mylittlepet.global.Constants;


public class AdColony {
    /** Whether a request is filled; a test turns it off to see no fill. */
    public static boolean fill = true;
    static String userId;

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static boolean configure(Activity activity, AdColonyAppOptions options, String appId, String... zoneIds) {
        userId = options.userId;
        return true;
    }

    /** AdColony's server reports the view for the configured user id and the zone, off the main thread; then closed runs. */
    static void reward(String zoneId, final Runnable closed) {
        SimpleHttpCommand report = new SimpleHttpCommand(Constants.getAPIUrl("VideoReward") + "?user=" + userId + "&zone=" + zoneId);
        report.setOnCommandResult(new Command.OnCommandCompletedListener() {
            public void onCommandCompleted(Command command) { closed.run(); } // out of reach, the view goes unrewarded
        });
        report.execute();
    }

    public static boolean requestInterstitial(final String zoneId, final AdColonyInterstitialListener listener, AdColonyAdOptions options) {
        post(new Runnable() {
            public void run() {
                if (fill) listener.onRequestFilled(new AdColonyInterstitial(listener, zoneId));
                else listener.onRequestNotFilled(new AdColonyZone());
            }
        });
        return true;
    }
}
