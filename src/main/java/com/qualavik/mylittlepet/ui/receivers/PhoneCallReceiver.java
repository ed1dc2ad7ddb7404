/*
 * Tracks the phone call state across broadcasts in static fields. It dispatches event 11 with true
 * while a call rings or is active, and with false when the line goes idle. A ringing that ends
 * without being answered counts as a missed call and runs sendAbsentNotification. That method
 * looks up the caller's contact, waits 2 seconds and dispatches event 12 with the contact if the
 * absent-call setting is still on.
 */
package com.qualavik.mylittlepet.ui.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.pattern.EventDispatcher;
import app.util.Logger;
import app.util.PrefUtil;

import com.qualavik.mylittlepet.commands.FindContactCommand;
import com.qualavik.mylittlepet.commands.PetContact;
import com.qualavik.mylittlepet.global.AppInfo;

public class PhoneCallReceiver extends BroadcastReceiver {
	/**
	 * Static so the number and ringing flag survive from the ringing broadcast to the later
	 * off-hook or idle one.
	 */
	static String callerNumber = null;
	static boolean ringing = false;
	
	/**
	 * Drives the same paths by hand: with alert set, the missed-call notification runs for the
	 * given phone; otherwise event 11 is dispatched as true.
	 */
	public static void simulate(String phone, boolean alert) {
		callerNumber = phone;
		if(alert) {
			sendAbsentNotification();
		} else {
			EventDispatcher.getInstance().dispatchEvent(11, true);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		TelephonyManager manager =  (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		switch (manager.getCallState()) {
	    case TelephonyManager.CALL_STATE_RINGING:
	    	ringing = true;
	    	if(Logger.canLog) Logger.writeLog(Logger.TAG_EVENT, "Incoming Call Ringing~~");
	    	callerNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
	    	EventDispatcher.getInstance().dispatchEvent(11, true);
	        break;
	    case TelephonyManager.CALL_STATE_OFFHOOK:
	    	// Off-hook after ringing means an answered call, already announced at ringing;
	    	// off-hook without a prior ringing is announced here.
	    	if(ringing) {
	    		ringing = false;
	        	if(Logger.canLog) Logger.writeLog(Logger.TAG_EVENT, "Incoming Call Accepted!!");
	    	} else {
		    	EventDispatcher.getInstance().dispatchEvent(11, true);
	    	}
	        break;
	    case TelephonyManager.CALL_STATE_IDLE:
	    	if(ringing) {
	    		ringing = false;
	        	if(Logger.canLog) Logger.writeLog(Logger.TAG_EVENT, "Missed Call!!");
	    		sendAbsentNotification();
	    	}
	    	EventDispatcher.getInstance().dispatchEvent(11, false);
	        break;
	    }
	}
	
	static void sendAbsentNotification() {
		String val = PrefUtil.getConfigString(AppInfo.getInstance().getContext(), "setting.noti.absent_noti", "0");
		if(!"1".equals(val)) return;

		// 연락처 찾기
		FindContactCommand cmd = new FindContactCommand(callerNumber);
		cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
			@Override
			public void onCommandCompleted(Command cmd) {
				PetContact c = ((FindContactCommand)cmd).getContact();
				FindContactCommand.setLastCallContact(c);
				
				// 2초 뒤 설정을 다시 확인하고 부재중 이벤트 발생
				DelayedCommand c2 = new DelayedCommand(2000);
				c2.setData(c);
				c2.setOnCommandResult(new Command.OnCommandCompletedListener() {
					@Override
					public void onCommandCompleted(Command cmd) {
						// The setting is read again after the delay, so turning it off during the
						// wait suppresses the event.
						String val = PrefUtil.getConfigString(AppInfo.getInstance().getContext(), "setting.noti.absent_noti", "0");
						if("1".equals(val)) {
							EventDispatcher.getInstance().dispatchEvent(12, cmd.getData());
						}
					}
				});
				c2.execute();
			}
		});
		cmd.execute();
	}
}
