/*
 * Books a recurring reminder for 8 PM that is shown through PushNotiManager with one of five
 * random messages. Preference "road_noti_time" holds a reference time stored once by init, and
 * "road_noti_alarm_time" holds the last booked alarm. scheduleNextPush picks a day two days ahead,
 * or five days ahead once more than six days have passed since the reference. It keeps a booked
 * time that is still in the future and sets an RTC_WAKEUP broadcast to HelloPetAlarmReceiver with
 * cmd "roadPush" under request code 32. handleRoadPushEvent shows the notice, dispatches event 99
 * and books the next alarm; logout cancels it.
 */
package com.qualavik.mylittlepet.global;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.Time;

import app.pattern.EventDispatcher;
import app.util.Logger;
import app.util.PrefUtil;
import app.util.TimeUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.gcm.PushNotiManager;
import com.qualavik.mylittlepet.ui.receivers.HelloPetAlarmReceiver;

public class RoadPushManager {
	static RoadPushManager instance;

	public static RoadPushManager getInstance() {
		if (instance == null)
			instance = new RoadPushManager();
		
		return instance;
	}
	
	public RoadPushManager() {
	}
	
	/**
	 * Intervals in milliseconds: one, two and five days.
	 */
	final long oneDayMillis = 24 * 3600 * 1000L;
	final long twoDaysMillis = 48 * 3600 * 1000L;
	final long fiveDaysMillis = 120 * 3600 * 1000L;
	
    boolean initialized;
	
    public void init() {
    	// The flag lives only in memory, while the stored reference time survives restarts.
    	if (initialized) // 이중 초기화 금지
    		return;

    	initialized = true;
    	
    	long now = System.currentTimeMillis();
    	
    	// Keeps an existing reference time, so a later init does not reset the six-day count.
    	if (PrefUtil.getLongValue(AppInfo.getInstance().getContext(), "road_noti_time", 0) == 0) // 저장된 시간이 없을 때만 초기화
    		PrefUtil.setLongValue(AppInfo.getInstance().getContext(), "road_noti_time", now);
    	
    	scheduleNextPush(now);
    }
	
    public void schedule() {
    	// Does nothing until init has stored a reference time at least once.
    	if (PrefUtil.getLongValue(AppInfo.getInstance().getContext(), "road_noti_time", 0) == 0) // 초기화되지 않은 경우
    		return;
    	
    	scheduleNextPush(System.currentTimeMillis());
    }
    
	public void logout() {
		// Returns early only when neither this process nor the preferences show an earlier init;
		// the preferences are left as they are.
		if (!initialized && PrefUtil.getLongValue(AppInfo.getInstance().getContext(), "road_noti_time", 0) == 0)
			return;
		
		initialized = false;
		
		Context context = AppInfo.getInstance().getContext();
		
		// Must match the component, extra and request code 32 used by scheduleNextPush for the
		// cancel to find that alarm.
		Intent intent = new Intent(context, HelloPetAlarmReceiver.class);
		intent.putExtra("cmd", "roadPush");
		
		try {
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 32, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			am.cancel(pendingIntent);
		} catch (Throwable e) {	}
	}
	
	void scheduleNextPush(long now) {
		long lastNotiTime = PrefUtil.getLongValue(AppInfo.getInstance().getContext(), "road_noti_time", 0);
		// E.g. seven days since the reference is more than six, so the next push is five days out;
		// three days gives two days.
		long duration = now - lastNotiTime;
		
		Time nowTime = new Time();
		nowTime.set(now);
		
		long nextTime = 0;
		
		if (duration > fiveDaysMillis + oneDayMillis) {
			nextTime = fiveDaysMillis;
		} else {
			nextTime = twoDaysMillis;
		}
		
		Time alarmTime = new Time();
		alarmTime.set(now + nextTime);
		
		long resLong = PrefUtil.getLongValue(AppInfo.getInstance().getContext(), "road_noti_alarm_time", 0);
		// 저장된 알람 시간이 아직 지나지 않았으면 그 시간을 사용
		if(resLong > 0 && System.currentTimeMillis() < resLong) {
			alarmTime.set(resLong);
		}
		
		
		Time reservedTime = new Time();
		// Keeps only the date and sets 20:00:00 in local time; e.g. a candidate of 09:30 two days
		// ahead becomes 20:00 on that day.
		reservedTime.set(0, 0, 20, alarmTime.monthDay, alarmTime.month, alarmTime.year); // 오후 8시로 setting
		
		if (Logger.canLog) {
			String log = "Road Push : " +	TimeUtil.getDateTimeString(reservedTime.toMillis(false)) + ", Now : " +	TimeUtil.getDateTimeString(System.currentTimeMillis());
			Logger.writeLog(Logger.TAG_ROAD, log);
		}
		
		Context context = AppInfo.getInstance().getContext();
		
		Intent intent = new Intent(context, HelloPetAlarmReceiver.class);
		intent.putExtra("cmd", "roadPush");
		
		try {
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 32, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			// Setting an equal PendingIntent replaces any earlier road alarm.
			am.set(AlarmManager.RTC_WAKEUP, reservedTime.toMillis(false), pendingIntent);
			
			// Saved so later calls reuse this time while it is still ahead.
			PrefUtil.setLongValue(AppInfo.getInstance().getContext(), "road_noti_alarm_time" ,reservedTime.toMillis(false));
			
		} catch (Throwable e) {	}
	}

	public void handleRoadPushEvent() {
		String msg = "";
		int type = Constants.getRandomInt(5);
		
		// Values 0 to 4 pick one of five strings; any other value leaves the message empty.
		switch (type) {
			case 0 : 
				msg = Constants.getResString(R.string.notice_road_master_1); 
				break;
				
			case 1 : 
				msg = Constants.getResString(R.string.notice_road_master_2); 
				break;
				
			case 2 : 
				msg = Constants.getResString(R.string.notice_road_master_3); 
				break;
				
			case 3 :
				msg = Constants.getResString(R.string.notice_road_master_4); 
				break;
			
			case 4 :
				msg = Constants.getResString(R.string.notice_road_master_5); 
				break;
		}
		
		sendRoadPushNoti(msg, null);
		
		EventDispatcher.getInstance().dispatchEvent(99, null);
		
		// The next alarm is worked out from server time rather than the device clock.
		scheduleNextPush(AppConfig.getCurrentServerTime());
		
	}
	
	/**
	 * Builds an intent shaped like a server push (type "YY", menu "masterroad", level "-4") so
	 * PushNotiManager shows it the same way.
	 */
	void sendRoadPushNoti(String msg, String url) {
			Context context = AppInfo.getInstance().getContext();
			
			// Push Noti Manager를 이용하도록 함. 
			Intent intent = new Intent();
            intent.putExtra("type", "YY");
            intent.putExtra("isNotification", "Y");
            intent.putExtra("menu", "masterroad");
            intent.putExtra("message", msg);
            intent.putExtra("level", "-4"); 
            
            PushNotiManager pushManager = new PushNotiManager(context);
            pushManager.newProcessPushNotiMessage(context, intent, null); 
	}	
}
