/*
 * Handles the app's alarm broadcasts by routing on the "cmd" extra to one manager or local
 * handler; a missing or unknown command does nothing. Two scheduling paths live here.
 * reserveZeroTimeEvent books a one-shot noon alarm whose "zero" command runs handleZeroTime, which
 * sends chance pushes and books the next noon. checkDailyReport records a report at most once per
 * 24 hours of server time and books its own next alarm. Synthetic pushes are built as intents with
 * push-style string extras and passed through PushNotiManager like received pushes.
 */
package com.qualavik.mylittlepet.ui.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.text.format.Time;

import app.pattern.EventDispatcher;
import app.util.Logger;
import app.util.PrefUtil;
import app.util.TimeUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.gcm.PushNotiManager;
import com.qualavik.mylittlepet.global.AppConfig;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.ChanceManager;
import com.qualavik.mylittlepet.global.ExclamationMngr;
import com.qualavik.mylittlepet.global.HeartManager;
import com.qualavik.mylittlepet.global.InteractiveBalloonMngr;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.NewsManager;
import com.qualavik.mylittlepet.global.PetAlarmManager;
import com.qualavik.mylittlepet.global.RoadPushManager;
import com.qualavik.mylittlepet.global.StreetPetManager;
import com.qualavik.mylittlepet.pet.ObjResManager;
import com.qualavik.mylittlepet.ui.home.GetDailyDataMngr;
import com.qualavik.mylittlepet.ui.home.PetService;

public class HelloPetAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    	if(intent == null) return;

    	String cmd = intent.getStringExtra("cmd");
    	if("dailyReport".equals(cmd)) {
			checkDailyReport(context);
    	} else if("recoverApp".equals(cmd)) {
			PetAlarmManager.getInstance().reserveAppRecovery(context, 0);
    	} else if("newCheck".equals(cmd)) {
    		reloadNews();
    	} else if("push".equals(cmd)) {
    		processPushIntent(intent);
    	} else if("dailyData".equals(cmd)) {
			GetDailyDataMngr.startCheck();
		} else if("street".equals(cmd)) {
			StreetPetManager.getInstance().tryVisitPet(false, null);
		} else if("syncHeart".equals(cmd)) {
			HeartManager.getInstance().syncCount(true);
		} else if("chance".equals(cmd)) {
			ChanceManager.getInstance().handleChanceEvent(intent);
		} else if("roadPush".equals(cmd)) {
			RoadPushManager.getInstance().handleRoadPushEvent();
		} else if("zero".equals(cmd)) {
			handleZeroTime();
		} else if("check!".equals(cmd)) {
			if(Logger.canLog) Logger.writeLog(Logger.TAG_DECO, "handleConditionSchedule");
			ExclamationMngr.getInstance().checkExclamation(System.currentTimeMillis());
		} else if("show!".equals(cmd)) {
			if(Logger.canLog) Logger.writeLog(Logger.TAG_DECO, "handleConditionNotiSchedule");
			Time now = new Time();
			now.setToNow();
			// "show!" dispatches event 76 only at or after 18:00 device-local time; earlier alarms
			// are only logged.
			if(now.hour >= 18) {
				EventDispatcher.getInstance().dispatchEvent(76, null);
			} else {
				if(Logger.canLog) Logger.writeLog(Logger.TAG_DECO, "Time Error : " + now.hour);
			}
		} else if("interactive".equals(cmd)) {
			InteractiveBalloonMngr.getInstance().handleInteractiveSchedule();
		} else if("popup".equals(cmd)) {
			// When the stored isExit flag is set, the flag is cleared and the data goes to
			// PetService as a show-exclamation action; otherwise event 76 carries the data
			// directly.
			if(PrefUtil.getBoolValue(context, "isExit", false)) {
				PrefUtil.setBoolValue(context, "isExit", false);
				Intent serviceIntent = new Intent(context, PetService.class);
				serviceIntent.setAction("pet.action.show.exclamation");
				serviceIntent.putExtra("data", (Parcelable)intent.getParcelableExtra("data"));
				context.startService(serviceIntent);
			} else {
				EventDispatcher.getInstance().dispatchEvent(76, intent.getParcelableExtra("data"));
			}
		}
    }
    
    /**
     * Hands the whole alarm intent, with all its extras, to push message processing.
     */
    void processPushIntent(Intent intent) {
    	Context context = AppInfo.getInstance().getContext();
    	PushNotiManager push = new PushNotiManager(context);
    	push.newProcessPushNotiMessage(context, intent, null);
    }
    
    void reloadNews() {
    	NewsManager mng = NewsManager.getInstance();
    	mng.checkReload(false);
    }
    
    public static void reserveZeroTimeEvent(Context context) {
    	long now = System.currentTimeMillis();
    	Time ct = new Time();
    	ct.set(now);
    	
    	// Time.set takes second, minute, hour, day, month and year, so this is noon on today's
    	// local date.
    	ct.set(0, 0, 12, ct.monthDay, ct.month, ct.year); // 정오로 설정
    	
    	long time = ct.toMillis(false);
    	// Example: at 15:00 today's noon has passed, so the alarm moves to noon tomorrow; at 09:00
    	// it stays today.
    	if(time < now) time += DateUtils.DAY_IN_MILLIS;

        Intent intent = new Intent();
        intent.setAction("com.qualavik.mylittlepet.ALARM");
        intent.setPackage(context.getPackageName());
        intent.putExtra("cmd", "zero");

        // Request code 31 with FLAG_UPDATE_CURRENT, plus the explicit cancel, keeps a single
        // pending zero alarm; RTC does not wake the device.
        PendingIntent sender = PendingIntent.getBroadcast(context, 31,
        		intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);

		am.set(AlarmManager.RTC, time,  sender);
    }
    
    public static void checkDailyReport(Context context) {
    	if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "checkDailyReport");

		// 기준 시간은 현재 서버 시간
		long now = AppConfig.getCurrentServerTime();

    	// 마지막 리포트 후 24시간이 지났으면 daily report 기능 수행
    	long lastTime = PrefUtil.getConfigLong(context, "LastDailyReportTime", 0);
    	// A stored time of 0 means no report yet, so the first check always reports.
    	if(now >= lastTime + DateUtils.DAY_IN_MILLIS) {
			AppInfo.getInstance().trackScreenView("DailyReport");
			PrefUtil.setConfigLong(context, "LastDailyReportTime", now);
			if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "Daily Report!!");
		}

		if(lastTime == 0) lastTime = now;

    	// 다음 체크타임은 마지막 시간(현재 시간이거나 config값) + 24시간
    	long nextTime = lastTime + DateUtils.DAY_IN_MILLIS;
    	// Example: a report 2 hours ago gives a check 22 hours from now; a report 30 hours ago
    	// (just re-stored above, but lastTime keeps the old value) gives nextTime 6 hours past, so
    	// it becomes now plus one minute.
    	if(nextTime < now) nextTime = now + DateUtils.MINUTE_IN_MILLIS;

    	// 체크 시간을 1분 뒤로 설정하고, serverTime을 deviceTime으로 변환
		long deviceTime = AppConfig.convertServerToDeviceTime(nextTime + DateUtils.MINUTE_IN_MILLIS);
    	
    	PetAlarmManager.getInstance().reserveDailyReport(context, deviceTime);
    	
    	if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "Next Daily Report Time : " + TimeUtil.getDateTimeString(nextTime));
    }
    
    void handleZeroTime() {
    	// Without an account this returns before reserving, so no further noon alarm is booked.
    	if(!MyProfile.getInstance().hasAccount()) return;
    	
    	long now = AppConfig.getCurrentServerTime();
    	if(MyProfile.getProfile().isShowPackage()) {
    		long pkgTime = MyProfile.getProfile().getPackageBeginDate();
    		// 패키지 시작 후 24시간 이내
    		if(now >= pkgTime && now < pkgTime + DateUtils.DAY_IN_MILLIS) {
    			sendPackageChancePush();
    		}
    	}
    	if(MyProfile.getProfile().isPetChance2Avail()) {
    		sendPetChance2Push();
    	}
    	
    	// Books the next noon so the daily chain continues.
    	reserveZeroTimeEvent(AppInfo.getInstance().getContext());
    }
    
    /**
     * Builds a push-style intent whose message fills the chance-package string with the user's
     * nickname, then processes it as a received push.
     */
    void sendPackageChancePush() {
    	Context context = AppInfo.getInstance().getContext();
		Intent intent = new Intent();
		intent.putExtra("type", "XP");
		intent.putExtra("level", "3");
		intent.putExtra("notiType", "GCM");
		intent.putExtra("target", "5");
		intent.putExtra("menu", "cookie");
		intent.putExtra("isNotification", "Y");
		String name = MyProfile.getProfile().getNickname(false);
		intent.putExtra("message", String.format(context.getString(R.string.mycookie_ui_chance_package), name));
		
		PushNotiManager push = new PushNotiManager(context);
		push.newProcessPushNotiMessage(context, intent, null);
    }
    
    /**
     * Works like the package push, but the message names the pet that ObjResManager gives for the
     * profile's pc2 reward.
     */
    void sendPetChance2Push() {
    	Context context = AppInfo.getInstance().getContext();
		Intent intent = new Intent();
		intent.putExtra("type", "XC");
		intent.putExtra("level", "4");
		intent.putExtra("notiType", "GCM");
		intent.putExtra("isNotification", "Y");
		String name = ObjResManager.getInstance().getPetName(MyProfile.getProfile().getPc2Reward());
		intent.putExtra("message", String.format(context.getString(R.string.mycookie_ui_chance_pet_chance_2), name));
		PushNotiManager push = new PushNotiManager(context);
		push.newProcessPushNotiMessage(context, intent, null);
    }
}
