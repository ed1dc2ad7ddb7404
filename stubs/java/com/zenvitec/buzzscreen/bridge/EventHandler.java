// Stand-in for the bridge SDK's EventHandler: plain; the lock-screen app isn't here, so posts go nowhere and no event arrives.
package com.zenvitec.buzzscreen.bridge;

import android.content.Context;
import android.os.Bundle;

public class EventHandler {
    public interface OnEventListener { void onEvent(Bundle data); }

    public static void init(Context context, String remotePackage) { }

    public static void addOnEventListener(String event, OnEventListener listener) { }

    public EventHandler(Context context, String remotePackage) { }

    public void post(String event, Bundle data) { post(event, data, false); }

    public void post(String event, Bundle data, boolean force) {
        LogHelper.d("EventHandler", "post (no host): " + event);
    }
}
