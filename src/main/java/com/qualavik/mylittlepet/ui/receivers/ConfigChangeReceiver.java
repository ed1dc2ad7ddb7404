/*
 * Dispatches event 16 with no payload on each broadcast, without reading the intent.
 */
package com.qualavik.mylittlepet.ui.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.pattern.EventDispatcher;

public class ConfigChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
		// 이벤트 발생
    	EventDispatcher.getInstance().dispatchEvent(16, null);
    }
}
