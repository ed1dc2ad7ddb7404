/*
 * Receives command broadcasts: a "uiCmd" extra goes straight to PetService.handleExCmd, and
 * otherwise every extra is copied into a "pet.action.test.cmd" intent that is started on
 * PetService.
 */
package com.qualavik.mylittlepet.ui.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.util.Logger;

import com.qualavik.mylittlepet.ui.home.PetService;

import java.util.Iterator;

public class CommandReceiver extends BroadcastReceiver {
	/**
	 * uiCmd가 있으면 바로 처리하고, 없으면 모든 extra를 PetService로 전달
	 */
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	if(intent == null) return;
    	Bundle b = intent.getExtras();
    	// A broadcast without extras is dropped before logging.
    	if(b==null) return;

		if(Logger.canLog) Logger.writeLog(Logger.TAG_CMD, "CommandReceiver : " + intent.toString());

    	String cmd = intent.getStringExtra("uiCmd");
    	if(cmd!=null) {
			PetService.handleExCmd(cmd);
    	} else {
			Iterator<String> iter = b.keySet().iterator();
			Intent newint = new Intent(context, PetService.class);
			newint.setAction("pet.action.test.cmd");
			while(iter.hasNext()) {
				String key = iter.next();
				// Each value becomes its String.valueOf text, so typed extras arrive as strings;
				// null values stay null.
				newint.putExtra(key, b.get(key) != null ? String.valueOf(b.get(key)) : null);
			}
			context.startService(newint);
    	}
    }
}
