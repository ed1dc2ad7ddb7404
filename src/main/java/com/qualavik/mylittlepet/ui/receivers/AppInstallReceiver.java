/*
 * Rebuilds the launcher app list each time this broadcast arrives by running a new
 * GetLauncherListCommand; the intent's contents are not read.
 */
package com.qualavik.mylittlepet.ui.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qualavik.mylittlepet.commands.GetLauncherListCommand;

public class AppInstallReceiver extends BroadcastReceiver {
	@Override
    public void onReceive(Context context, Intent intent) {
		// 런처 목록 다시 얻기
		new GetLauncherListCommand().execute();
    }
}
