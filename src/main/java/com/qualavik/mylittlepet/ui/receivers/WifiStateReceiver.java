/*
 * Dispatches event 22 with true when NetUtil does not report a missing Wi-Fi connection and with
 * false otherwise. It then asks TimeChangeReceiver for a deferred time-offset check, which runs
 * three seconds later.
 */
package com.qualavik.mylittlepet.ui.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.pattern.EventDispatcher;
import app.util.Logger;
import app.util.NetUtil;

public class WifiStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
		if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "WifiStateReceiver!! : " + intent.toString());

		if(!NetUtil.hasNoWifi(context)) {
			EventDispatcher.getInstance().dispatchEvent(22, true);
		} else {
			EventDispatcher.getInstance().dispatchEvent(22, false);
		}

		// Wifi 접속/이탈 시 Locale 변경 체크
		TimeChangeReceiver.checkLocalChange(true);
    }
}
