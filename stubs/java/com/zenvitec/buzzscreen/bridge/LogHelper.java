// Stand-in for the bridge SDK's LogHelper: forwards to android.util.Log.
package com.zenvitec.buzzscreen.bridge;

import android.util.Log;

public class LogHelper {
    public static void d(String tag, String msg) { Log.d(tag, msg); }

    public static void w(String tag, String msg) { Log.w(tag, msg); }
}
