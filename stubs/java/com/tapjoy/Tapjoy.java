// Stand-in for Tapjoy SDK: connects at once, locally; a shown placement's view is reported as Tapjoy's server reports a
// completed view: to the game server at the app's ServerUrl (where its dashboard would point).
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.pattern.Command;
import app.pattern.SimpleHttpCommand;
import com.qualavik.mylittlepet.global.Constants;

import java.util.Hashtable;

public class Tapjoy {
    /** Whether a placement request finds content; a test turns it off to see no fill. */
    public static boolean fill = true;
    static String userId;

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static boolean connect(Context context, String sdkKey, Hashtable<String, ?> flags, final TJConnectListener listener) {
        if (listener != null) post(new Runnable() {
            public void run() { listener.onConnectSuccess(); }
        });
        return true;
    }

    public static void setUserID(String userId) {
        Tapjoy.userId = userId;
    }

    /** Tapjoy's server reports the view for the user id set and the placement, off the main thread; then closed runs. */
    static void reward(String placement, final Runnable closed) {
        SimpleHttpCommand report = new SimpleHttpCommand(Constants.getAPIUrl("VideoReward") + "?user=" + userId + "&placement=" + placement);
        report.setOnCommandResult(new Command.OnCommandCompletedListener() {
            public void onCommandCompleted(Command command) { closed.run(); } // out of reach, the view goes unrewarded
        });
        report.execute();
    }

    public static void setDebugEnabled(boolean enabled) {
    }

    public static void onActivityStart(Activity activity) {
    }

    public static void onActivityStop(Activity activity) {
    }
}
