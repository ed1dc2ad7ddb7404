// Stand-in for the Persona.ly SDK's Logger2: logs to android.util.Log while enabled.
package ly.persona.sdk;

import android.util.Log;

final class Logger2 {
    private static final String TAG = "Personaly";
    private static boolean enabled, verbose;

    static void setVerbose(boolean v) { verbose = v; }
    static void setEnabled(boolean e) { enabled = e; }
    static void info(String msg) { log(TAG, msg); }
    static void warn(String msg) { if (enabled) Log.w(TAG, msg); }
    static void debug(String msg) { log(TAG, msg); }
    static void debug(String tag, String msg) { log(tag, msg); }
    static void log(String tag, String msg) { if (enabled || verbose) Log.d(tag, msg); }
    static void error(String msg) { if (enabled) Log.e(TAG, msg); }
    static void error(Throwable t) { error("error", t); }
    static void error(String msg, Throwable t) { if (enabled) Log.e(TAG, msg, t); }
    static void logIfEnabled(boolean on, String msg) { if (on) Log.d(TAG, msg); }
}
