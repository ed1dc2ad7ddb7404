/*
 * Schedules one-time alarms through the system AlarmManager. The daily report, app recovery, daily
 * data and push alarms are broadcasts with action "com.qualavik.mylittlepet.ALARM" and a "cmd"
 * extra that names the job. The missed-sound alarm starts PetService directly instead. Each job
 * except push has a fixed request code (13, 12, 15, 7), so booking it again replaces its earlier
 * pending intent. Push alarms use their trigger time as the request code, so several can wait at
 * once. The lazily created instance keeps no state, and the Context comes from the caller or from
 * AppInfo.
 */
package com.qualavik.mylittlepet.global;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import app.util.Logger;
import app.util.PrefUtil;
import app.util.TimeUtil;

import com.qualavik.mylittlepet.ui.home.PetService;

import java.util.Set;

public class PetAlarmManager {
	static PetAlarmManager instance;
	
	/**
	 * Creates the instance on first call; all callers share it.
	 */
	public static PetAlarmManager getInstance() {
		if (instance == null)
			instance = new PetAlarmManager();
		
		return instance;
	}
	
	/* 데일리 리포트 알람 시간 설정 */
	public void reserveDailyReport(Context context, long reservedTime) {
		// Taken as an absolute wall-clock time in milliseconds, with no offset from now.
		long nextdayTime = reservedTime;
		
		Intent intent = new Intent();
		intent.setAction("com.qualavik.mylittlepet.ALARM");
		intent.setPackage(context.getPackageName()); // API 26+ hands a manifest receiver no implicit broadcast
		intent.putExtra("cmd", "dailyReport");
		
		// Extras are not part of PendingIntent matching, and all four broadcast jobs share the
		// same action and package, so only the request code keeps these alarms apart;
		// FLAG_UPDATE_CURRENT swaps in the new extras.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 13, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// Drops any earlier daily report alarm so at most one stays booked.
		am.cancel(pendingIntent);
		// RTC does not wake the device; if asleep at the trigger time, delivery waits until it
		// next wakes.
		am.set(AlarmManager.RTC, nextdayTime, pendingIntent);		
	}
	
	/* APP 복구 알람 설정 */
	public void reserveAppRecovery(Context context, long duration) {
		// Without an account there is nothing to recover, so no alarm is booked.
		if (false == MyProfile.getInstance().hasAccount())
			return;
		
		// The "isExit" flag is read from preferences; this method never sets it.
		boolean blIsExit = PrefUtil.getBoolValue(context, "isExit", false);
		
		if (blIsExit) // 종료 플래그가 설정된 경우 State 복구를 안함. 
			return;
		
		// Zero asks for the default delay; any other value is used as given.
		if (duration == 0) {
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)	// SDK 21 이하는 5분, 그 이상은 1분
				duration = 5 * 60 * 1000L;				
			else
				duration = 60 * 1000L;
		}
		
		// Converts the relative delay to a trigger time, e.g. a duration of 60000 fires one minute
		// after this call.
		long nextdayTime = System.currentTimeMillis() + duration;
		
		if (Logger.canLog) {
			String log = "Reserve Recover App Alarm : " + TimeUtil.getDateTimeString(nextdayTime);
			Logger.writeLog(Logger.TAG_LIFECYCLE, log);
		}
		
		Intent intent = new Intent();
		intent.setAction("com.qualavik.mylittlepet.ALARM");
		intent.setPackage(context.getPackageName());
		intent.putExtra("cmd", "recoverApp");
		
		// Request code 12 is distinct from the daily report (13) and daily data (15) alarms.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 12, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pendingIntent);
		am.set(AlarmManager.RTC, nextdayTime, pendingIntent);		
	}

    /* 데이터 갱신 알람 설정 */
    public void reserveGetDailyData(Context context, long nextdayTime) {
        if (false == MyProfile.getInstance().hasAccount())
            return;

        if (Logger.canLog) {
            String log = "Reserve GetDailyData Alarm : " + TimeUtil.getDateTimeString(nextdayTime);
            Logger.writeLog(Logger.TAG_LIFECYCLE, log);
        }

        Intent intent = new Intent();
        intent.setAction("com.qualavik.mylittlepet.ALARM");
        intent.setPackage(context.getPackageName());
        intent.putExtra("cmd", "dailyData");

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 15, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
        am.set(AlarmManager.RTC, nextdayTime, pendingIntent);
    }
	
	/* Pending 되었던 사운드 재생 Alarm 설정 */
	public void reserveMissedSoundAlarm(long duration) {
		// Zero means the default of five minutes (300000 ms).
		if (duration == 0)
			duration = 5 * 60 * 1000L;
		
		if (Logger.canLog)
			Logger.writeLog(Logger.TAG_LIFECYCLE, "reserveMissedSoundAlarm");
		
		long reserveTime = System.currentTimeMillis() + duration;
		
		Context context = AppInfo.getInstance().getContext();
		// An explicit PetService component, so the alarm starts the service rather than sending a
		// broadcast.
		Intent intent = new Intent(context, PetService.class);
		intent.setAction("pet.action.missed.sound");
		// No cancel is done here; AlarmManager.set with an equal PendingIntent replaces the alarm
		// already booked under code 7.
		PendingIntent pendingIntent = PendingIntent.getService(context, 7, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC, reserveTime, pendingIntent);		
	}
	
	/* Missed Sound Alarm 제거  */
	public void clearMissedSoundAlarm() {
		if (Logger.canLog)
			Logger.writeLog(Logger.TAG_LIFECYCLE, "clearMissedSoundAlarm");
		
		Context context = AppInfo.getInstance().getContext();
		Intent intent = new Intent(context, PetService.class);
		intent.setAction("pet.action.missed.sound");
		// Must build the same component, action and request code 7 as reserveMissedSoundAlarm, or
		// the cancel would not match its alarm.
		PendingIntent pendingIntent = PendingIntent.getService(context, 7, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pendingIntent);		
	}
	
	/* Push 알람을 설정 */
	public void reservePushNoti(Intent intent, long reserveTime) {
		if (Logger.canLog) {
			String log = "Reserved Push Alarm Time : " + TimeUtil.getDateTimeString(reserveTime);
			Logger.writeLog(Logger.TAG_LIFECYCLE, log); 
		}
		
		Context context = AppInfo.getInstance().getContext();
		
		// Alarm 시간이 되었을 때 전달할 Intent setting
		Intent pushIntent = new Intent();
		pushIntent.setAction("com.qualavik.mylittlepet.ALARM");
		pushIntent.setPackage(context.getPackageName());
		pushIntent.putExtra("cmd", "push");
		
		// Copies the incoming push extras onto the alarm intent as strings and leaves out
		// "localTime".
		Bundle bundle = intent.getExtras();
		Set<String> keys = bundle.keySet();
		
		for (String key : keys) {
			// Each value is turned into its string form, so the receiver reads every copied extra
			// as a String.
			String value = bundle.get(key).toString();

			if (Logger.canLog)
				Logger.writeLog(Logger.TAG_LIFECYCLE, "Push Noti Data - " + key + " : " + value);

			if ("localTime".equals(key))
				continue;
			
			pushIntent.putExtra(key, value);
		}
		
		// The trigger time cut to an int is the request code, so alarms booked for different times
		// get separate pending intents, while one for the same time replaces the earlier one.
		// FLAG_ONE_SHOT allows the pending intent to be sent only once.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int)reserveTime, pushIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
		
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pendingIntent);
		// RTC_WAKEUP, unlike the other alarms here, wakes the device at the trigger time.
		am.set(AlarmManager.RTC_WAKEUP, reserveTime, pendingIntent);
	}	
}
