/*
 * Copies every entry of an incoming push payload map into an Intent as a string extra, then hands
 * that Intent to PushNotiManager with the context held by AppInfo; any Throwable raised after the
 * copy is caught and dropped.
 */
package com.qualavik.mylittlepet.notification;

import android.content.Context;
import android.content.Intent;

import com.qualavik.mylittlepet.gcm.PushNotiManager;
import com.qualavik.mylittlepet.global.AppInfo;

import java.util.Map;

public class FCMMessageHandler {
    public void handleFCMMessage(Map<String,String> messages) {
        Intent intent = new Intent();
        // The copy sits outside the try, so a null map throws here.
        for (String key : messages.keySet()) {
            intent.putExtra(key, messages.get(key));
        }
        try {
            Context cxt = AppInfo.getInstance().getContext();
            PushNotiManager pushNotiManager = new PushNotiManager(cxt);
            pushNotiManager.newProcessPushNotiMessage(cxt, intent, null);
        } catch (Throwable e) {
        }
    }

}
