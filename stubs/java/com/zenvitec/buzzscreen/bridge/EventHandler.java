// Stand-in for the bridge SDK's EventHandler: an event goes to the lock-screen app like a request, sealed, with no
// answer (MsgSender); the lock-screen app's events arrive through EventReceiver and reach the listeners added here.
package com.zenvitec.buzzscreen.bridge;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class EventHandler {
    public interface OnEventListener { void onEvent(Bundle data); }

    static final Map<String, OnEventListener> listeners = new HashMap<>();
    private final MsgSender sender;

    public static void init(Context context, String remotePackage) { }

    public static void addOnEventListener(String event, OnEventListener listener) { listeners.put(event, listener); }

    public EventHandler(Context context, String remotePackage) { sender = new MsgSender(context, remotePackage); }

    public void post(String event, Bundle data) { post(event, data, false); }

    public void post(String event, Bundle data, boolean force) {
        LogHelper.d("EventHandler", "post: " + event);
        sender.deliver(MsgSender.MSG_EVENT, event, data, force, null);
    }

    static void dispatch(String event, Bundle data) {
        OnEventListener listener = listeners.get(event);
        if (listener != null) listener.onEvent(data);
    }
}
