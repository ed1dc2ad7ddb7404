/*
 * On boot, starts PetService, but only when MyProfile reports an account, so nothing starts on a
 * device without one; the intent itself is only logged.
 */
package com.qualavik.mylittlepet.ui.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.pattern.Command;
import app.util.Logger;

import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.ui.home.PetService;

public class BootCompletedReceiver extends BroadcastReceiver implements Command.OnCommandCompletedListener {
    @Override
    public void onReceive(Context context, Intent intent) {
    	if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "BootCompletedReceiver onReceive : " + intent.toString());
        if(MyProfile.getInstance().hasAccount() ) {
			PetService.startService(context, null);
        }
    }

	/**
	 * Listener method required by the implemented interface; it has an empty body.
	 */
	@Override
	public void onCommandCompleted(Command cmd) {
	}
}
