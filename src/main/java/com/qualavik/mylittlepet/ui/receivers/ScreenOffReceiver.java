/*
 * Passes the system's screen-off broadcast on to the app's event bus as event 27, logging it first
 * when logging is on.
 */
package com.qualavik.mylittlepet.ui.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.pattern.EventDispatcher;
import app.util.Logger;

// Screen turned off: event 27 (the counterpart of ScreenOnReceiver's 17).
public class ScreenOffReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "ScreenOffReceiver!!");
		// Listeners registered for 27 receive null as data.
		EventDispatcher.getInstance().dispatchEvent(27, null);
	}
}
