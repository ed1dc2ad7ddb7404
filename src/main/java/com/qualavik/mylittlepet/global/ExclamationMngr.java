/*
 * Runs one timer per ExclamationType to drive the "!" markers. init builds each timer from the
 * exclamation_info resource and then overlays the saved state from Exclamation.dat.
 * checkExclamation is the core: it resets expired timers, then either pushes a popup, dispatches
 * event 76 or schedules an 18:00 alarm, saves, and arms a broadcast alarm for the soonest
 * remaining timer. resetExclamation and test mark a visit and rerun the check, while
 * getActiveExclamations serves the UI. init must run first because exclamations is null until
 * then, and logout drops the instance so the next getInstance starts uninitialised.
 */
package com.qualavik.mylittlepet.global;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;

import app.pattern.EventDispatcher;
import app.util.FileUtil;
import app.util.Logger;
import app.util.PrefUtil;
import app.util.TimeUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.data.ExclamationData;
import com.qualavik.mylittlepet.data.ExclamationData.ExclamationType;
import com.qualavik.mylittlepet.gcm.PushNotiManager;
import com.qualavik.mylittlepet.ui.receivers.HelloPetAlarmReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/** 느낌표 표시를 관리하는 Manager */
public class ExclamationMngr {
	static ExclamationMngr instance;
	
	/**
	 * Indexed by ExclamationType ordinal; findExclamation and test depend on the enum order
	 * matching the order of the resource entries.
	 */
	ExclamationData exclamations[];
	/**
	 * Only getActiveExclamations hides markers when this is false; checkExclamation keeps
	 * resetting timers and setting alarms either way.
	 */
	boolean visible;
	/**
	 * Debug text naming the soonest timer and its alarm time; null when no timer falls within the
	 * 60-day cap.
	 */
	String snapshotInfo;
	
	public static ExclamationMngr getInstance() {
		if (instance == null) {
			instance = new ExclamationMngr();
		}
		return instance;
	}
	
	
	// 앱 시작 초기화 (느낌표 표시 정보를 불러오도록 처리)
	public void init(Context context) {
		visible = "1".equals(PrefUtil.getConfigString(context, "setting.home.show_exclamation", "1"));
		String infoList[] = context.getResources().getStringArray(R.array.exclamation_info);
		
		long currentTime = System.currentTimeMillis();
		ExclamationType types[] = ExclamationType.values();
		exclamations = new ExclamationData[types.length]; 
		// The resource array needs at least one pipe-separated entry per enum value, with the
		// interval in days as the sixth field.
		for (int i=0; i<exclamations.length; i++) {
			String info[] = infoList[i].split("\\|");
			float interval = Float.valueOf(info[5]); 		// day value
			// Days are truncated to whole minutes before the conversion to milliseconds. For
			// example, 0.5 days gives 720 minutes, which is 43,200,000 ms.
			long intervalMillisecond = (long)(interval * 24 * 60) * 60 * 1000L;

			exclamations[i] = new ExclamationData(types[i], intervalMillisecond, currentTime);
		}
	
		Bundle bundle = FileUtil.readBundleFromFile(ExclamationData.class.getClassLoader(), getFilePath(context));
		if (bundle != null) {
			// 불러오기에 실패한 데이터는 초기값 유지
			for (int i=0; i<exclamations.length; i++) {
				try {
					exclamations[i].loadFromBundle(bundle);
				} catch (Throwable tr) {					
				}
			}
		}
		
		// Checking at startup resets any timers that expired while the app was not running and
		// arms the next alarm.
		checkExclamation(currentTime);
	}

	// 로그아웃 처리 (모든 데이터 제거)
	public void logout(Context context) {
		FileUtil.deleteFile(getFilePath(context));
		// Also removes the "_"-suffixed file next to the data file.
		FileUtil.deleteFile(getFilePath(context)+"_");	// temp file 도 제거
		
		instance = null;
	}
	
	/** 느낌표 잔여시간 정보를 디스크에 저장 */
	public void saveToFile(Context context) {
		Bundle bundle = new Bundle();
		for (int i=0; i<exclamations.length; i++) {
			exclamations[i].saveToBundle(bundle);
		}
		FileUtil.saveBundleToFile(bundle, getFilePath(context));
	}
	
	public void setVisible(boolean visible) {
		this.visible = visible;
		// Only switching on triggers a recheck; switching off leaves scheduled alarms in place.
		if (this.visible) {	// 설정 변경에 따른 시간 재계산(UI 에서 표시)
			long currentTime = System.currentTimeMillis();
			checkExclamation(currentTime);
		}
	}
	
	public boolean isVisible() {
		return visible;
	}
	
	String getFilePath(Context context) {
		return context.getFilesDir()+"/Exclamation.dat";
	}
	
	/** 현재 logic 에 따라서 다음 느낌표 표시 예정 시간 계산 => 등록된 AlarmManager 취소하고, 다시 재설정 */	
	public void checkExclamation(long currentTime) {
		if (Logger.canLog) {
			Logger.writeLog(Logger.TAG_DECO, "checkExclamation");
		}
		
		Context context = AppInfo.getInstance().getContext();
		// atHome is passed to resetAction, and when it is true no popup candidate is chosen.
		boolean atHome = !PrefUtil.getBoolValue(context, "isExit", false) &&  (MyProfile.getPets().getInteractiveHomePet() != null);
		// Caps the next check at 60 days. If no timer is sooner, nextData stays null and the alarm
		// fires 60 days from now.
		long minRemainTime = 60L * 24 * 60 * 60 * 1000;
		boolean needSave = false;
		
		ExclamationData selectedDataForExclamation = null;
		ExclamationData nextData = null;
		for (int i=0; i<exclamations.length; i++) {
			ExclamationData data = exclamations[i];
			long remainTime = data.getRemainTime(currentTime);
			
			// 시간이 경과된 경우, reset
			if (remainTime == 0) {
				data.resetAction(currentTime, atHome);
				needSave = true;
				
				// interval 이 가장 긴 데이터 선택
				if (!atHome && (selectedDataForExclamation == null || data.getInterval() > selectedDataForExclamation.getInterval())) {
					selectedDataForExclamation = data;
				}
				// The remaining time is re-read after the reset so the restarted timer competes
				// for the next alarm.
				remainTime = data.getRemainTime(currentTime);
			}
			
			if (remainTime < minRemainTime) {
				nextData = data;
				minRemainTime = remainTime;
			}
		}
		
		// 시간이 경과된 데이터가 있는 경우 처리
		if (needSave) {
			// notifyExclamation returns early before 18:00, and on this path no 18:00 alarm is
			// scheduled either.
			if (selectedDataForExclamation != null) {
				// 현재 시간이 18:00 이후인 경우에만 팝업 표시
				notifyExclamation(selectedDataForExclamation);
			} else {
				// 현재 시간이 18:00 이후면 바로 노티 표시, 18시 이전이면 AlarmManager 에서 18:00에 표시되도록 처리
				Time now = new Time();
				now.set(currentTime);
				
				if (now.hour >= 18) {
					EventDispatcher.getInstance().dispatchEvent(76, null);
				} else {
					// Time.set(second, minute, hour, ...) gives 18:00:00 local time on the same
					// day.
					now.set(0, 0, 18, now.monthDay, now.month, now.year);
					scheduleShowAlarm(now.toMillis(false));
				}
			}
			
			// 변경된 사항 저장
			saveToFile(context);
		}
		
		// For example, if the soonest timer has 2 hours left, the check alarm fires 2 hours from
		// currentTime.
		long alarmTime = currentTime + minRemainTime;
		if (Logger.canLog) {
			Logger.writeLog(Logger.TAG_DECO, "Exclamation Check Time : "+TimeUtil.getDateTimeString(alarmTime));
		}
		
		// 다음 경과 시간 후에 다시 체크하도록 Alarm Setting
		Intent intent = new Intent();
		intent.setAction("com.qualavik.mylittlepet.ALARM");
		intent.setPackage(context.getPackageName());
		intent.putExtra("cmd", "check!");
		// Request code 19 with FLAG_UPDATE_CURRENT identifies one check alarm, so cancel followed
		// by set replaces any earlier one. RTC does not wake a sleeping device.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 19, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
		alarmManager.set(AlarmManager.RTC, alarmTime, pendingIntent);
		
		if (nextData != null) {
			snapshotInfo = nextData.toString()+" : "+TimeUtil.getDateTimeString(alarmTime);
		} else {
			snapshotInfo = null;
		}
	}
	
	// 정해진 시간에 다시 한번 팝업 표시
	void scheduleShowAlarm(long alarmTime) {
		Intent intent = new Intent();
		intent.setAction("com.qualavik.mylittlepet.ALARM");
		// Relies on Logger.context being set rather than AppInfo's context.
		intent.setPackage(Logger.context.getPackageName());
		intent.putExtra("cmd", "show!");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(Logger.context, 20, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager)Logger.context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
		alarmManager.set(AlarmManager.RTC, alarmTime, pendingIntent);
	}

	// 푸시 노티이벤트로 팝업 표시 처리
	void notifyExclamation(ExclamationData exclamation) {
		Time today = new Time();
		today.setToNow();
		if (today.hour < 18) {
			return;
		}
		
		Context context = AppInfo.getInstance().getContext();
		Intent intent = new Intent(context, HelloPetAlarmReceiver.class);
		intent.putExtra("type", "ZZ");
		intent.putExtra("cmd", "popup");
		// The ExclamationData itself travels as an extra, so it has to be Parcelable or
		// Serializable.
		intent.putExtra("data", exclamation);
		intent.putExtra("message", exclamation.getMessage());
		intent.putExtra("notiType", "GCM");
		intent.putExtra("isNotification", "Y");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 20, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		PushNotiManager pushMngr = new PushNotiManager(context);
		pushMngr.newProcessPushNotiMessage(context, intent, pendingIntent);
	}
	
	/** 현재 등록된(표시중인) 느낌표 데이터 중에서 간격이 긴 순서로 표시 */
	public ExclamationData[] getActiveExclamations() {
		// Returns an empty array rather than null when hidden or not yet initialised.
		if (exclamations == null || !visible) {
			return new ExclamationData[0];
		}
		
		ArrayList<ExclamationData> activeList = new ArrayList<ExclamationData>();
		for (ExclamationData item:exclamations) {
			if (item.hasExclamation()) {
				activeList.add(item);				
			}
		}
		
		// interval 이 긴 순서부터 sort
		Collections.sort(activeList, new Comparator<ExclamationData>() {
			@Override
			public int compare(ExclamationData lhs, ExclamationData rhs) {
				long lhsInter = lhs.getInterval();
				long rhsInter = rhs.getInterval();
				
				if (lhsInter > rhsInter) {
					return -1;
				} else if (lhsInter < rhsInter) {
					return 1;
				}
				
				return 0;
			}
			
		});
		
		return activeList.toArray(new ExclamationData[0]);
	}
	
	/** 특정 컨텐츠 방문 처리 */
	public void resetExclamation(ExclamationType type) {
		ExclamationData exclamation = findExclamation(type);
		if (exclamation == null) {
			return;
		}
		
		long currentTime = System.currentTimeMillis();
		exclamation.resetAction(currentTime, false);
		saveToFile(AppInfo.getInstance().getContext());
		// The visit is saved first. The recheck then re-arms the alarm from the reset timer and
		// may save again if others have expired.
		checkExclamation(currentTime);
		if (Logger.canLog) {
			Logger.writeLog(Logger.TAG_DECO, "Reset Exclamation : "+type.toString());
		}
	}
	
	ExclamationData findExclamation(ExclamationType type) {
		if (exclamations == null)	return null;
		return exclamations[type.ordinal()];
	}

	public String getSnapshotInfo() {
		return snapshotInfo;
	}
	
	/**
	 * Debug hook that maps the "value" extra to one timer, calls its test, and always reruns the
	 * check; an unknown value only reruns the check.
	 */
	public void test(Intent intent) {
		String itemName = intent.getStringExtra("value");
		long currentTime = System.currentTimeMillis();
		if ("cookie".equals(itemName)) {
			ExclamationData exclamation = exclamations[ExclamationType.CookieCharge.ordinal()];
			exclamation.test(currentTime);
		}
		
		if ("friend".equals(itemName)) {
			ExclamationData exclamation = exclamations[ExclamationType.Adoption.ordinal()];
			exclamation.test(currentTime);
		}
		
		if ("cafe".equals(itemName)) {
			ExclamationData exclamation = exclamations[ExclamationType.PetCafe.ordinal()];
			exclamation.test(currentTime);
		}
		
		if ("play".equals(itemName)) {
			ExclamationData exclamation = exclamations[ExclamationType.PlayPet.ordinal()];
			exclamation.test(currentTime);
		}
		
		if ("heart".equals(itemName)) {
			ExclamationData exclamation = exclamations[ExclamationType.MasterRoad.ordinal()];
			exclamation.test(currentTime);
		}

		if ("game".equals(itemName)) {
			ExclamationData exclamation = exclamations[ExclamationType.Game.ordinal()];
			exclamation.test(currentTime);
		}
		
		checkExclamation(currentTime);
	}

}
