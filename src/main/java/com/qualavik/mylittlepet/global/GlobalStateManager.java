/*
 * Decides when time-of-day states such as fortune, weather and news may fire, and keeps a set of
 * named global flags. Each state fires at most once per day in each of its hour windows, and only
 * if the user's balloon interest setting names it; last firing times are saved to TimeState.dat.
 * Global flags are either session-only or persistent, the persistent ones stored in
 * GlobalState.dat. init must run before the state checks, since it builds the name lookup.
 */
package com.qualavik.mylittlepet.global;

import android.content.Context;
import android.os.Bundle;
import android.text.format.Time;

import app.util.FileUtil;
import app.util.Logger;
import app.util.PrefUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * 글로벌 상태
 *   시간에 따라 변경되는 상태
 */
public class GlobalStateManager {

	static GlobalStateManager instance;
	
	/**
	 * Value true marks a persistent flag saved to file, false a session flag; getGlobalState looks
	 * only at key presence.
	 */
	HashMap<String, Boolean> globalStates = new HashMap<String, Boolean>();
	HashMap<String, StateInfo> statesByName = new HashMap<String, StateInfo>();
	/**
	 * Hour window with inclusive start and exclusive end, so 7 to 10 covers hours 7, 8 and 9.
	 */
	class TimeRange {
		public int startHour;
		public int endHour;
		public TimeRange(int startHour, int endHour) {
			this.startHour = startHour;
			this.endHour = endHour;
		}
	}
	class StateInfo {
		public boolean isEnabled;
		public String name;
		public int hashCode;
		public TimeRange[] timeRanges; 
		public String prefValueName;
		/**
		 * Time of the last firing, or null; isStateOn clears it when a check falls on another
		 * date.
		 */
		public Time tLastEvent;
		public StateInfo(String name, TimeRange[] timeRanges, String prefValueName) {
			this.name = name;
			this.hashCode = name.hashCode();
			this.timeRanges = timeRanges;
			this.prefValueName = prefValueName; 
		}
	}
	
	/**
	 * Array order sets priority in checkRealtimeState, where an earlier state that is on blocks
	 * every later one.
	 */
	StateInfo[] stateInfos = new StateInfo[] {
		new StateInfo("fortune", new TimeRange[] { new TimeRange(5, 24) }, "f"),
		new StateInfo("weather", new TimeRange[] { new TimeRange(7, 10), new TimeRange(21, 24) }, "w"),
		new StateInfo("news", new TimeRange[] { new TimeRange(8, 10), new TimeRange(12, 14), new TimeRange(20, 22) }, "n"),
		new StateInfo("saying", new TimeRange[] { new TimeRange(14, 17) }, "s"),
		new StateInfo("pet_info", new TimeRange[] { new TimeRange(17, 22) }, "p")
	};
	
	String getTimeStateFilePath(Context context) {
		return context.getFilesDir() + "/TimeState.dat";
	}
	String getGlobalStateFilePath(Context context) {
		return context.getFilesDir() + "/GlobalState.dat";
	}
	
	/**
	 * Builds the name lookup and enabled flags first, then restores saved firing times, skipping
	 * zero values; an unreadable time file leaves them null. Global flags are then reloaded from
	 * their own file.
	 */
	public void init(Context context) {
		Bundle bundle = FileUtil.readBundleFromFile(context.getClassLoader(), getTimeStateFilePath(context));
		for(int i=0;i<stateInfos.length; ++i) {
			StateInfo stateInfo = stateInfos[i];
			statesByName.put(stateInfo.name, stateInfo);
			stateInfo.isEnabled = isTimeStateEnabled(context, stateInfo);
		}
		if (bundle != null) try {
			for(int i=0; i<stateInfos.length; ++i) {
				StateInfo stateInfo = stateInfos[i];
				long time = bundle.getLong(stateInfo.name, 0);
				if (time != 0) {
					stateInfo.tLastEvent = new Time();
					stateInfo.tLastEvent.set(time);
				}
			}
		} catch(Throwable t) {}
		
		reloadGlobalStates(context);
	}
	
	/**
	 * A substring test on the comma-separated setting, which defaults to all five letters; with
	 * "w,n" only weather and news are enabled.
	 */
	boolean isTimeStateEnabled(Context context, StateInfo stateInfo) {
		return PrefUtil.getConfigString(context, "setting.balloon.interest", "f,w,n,s,p").contains(stateInfo.prefValueName);
	}
	
	/**
	 * Re-reads the setting after it changes; firing times stay as they were.
	 */
	public void updateTimeStateEnable() {
		Context context = AppInfo.getInstance().getContext();
		for(int i=0;i<stateInfos.length; ++i) {
			StateInfo stateInfo = stateInfos[i];
			stateInfo.isEnabled = isTimeStateEnabled(context, stateInfo);
		}		
	}
	
	
	/**
	 * Every key in the saved file comes back as a persistent flag, and the clear drops session
	 * flags.
	 */
	void reloadGlobalStates(Context context) {
		globalStates.clear();
		Bundle bundle = FileUtil.readBundleFromFile(context.getClassLoader(), getGlobalStateFilePath(context));
		if (bundle != null) try {
			Set<String> keys = bundle.keySet();
			for(String key : keys) {
				globalStates.put(key, true);
				if (Logger.canLog) Logger.writeLog(Logger.TAG_STATE, "Initial Global State : " + key);
			}
		} catch(Throwable t) {}
	}

	public static GlobalStateManager getInstance() {
		if (instance == null) instance = new GlobalStateManager();
		return instance;
	}

	/**
	 * Uses only the first window that holds the hour. For news at 13:00, a firing at 9:00 the same
	 * day lies in another window, so the state is on; a firing at 12:30 keeps it off.
	 */
	boolean isStateOn(String name, Time period) {
		// 활성화되어 있나?
		StateInfo stateInfo = statesByName.get(name);
		if (stateInfo == null) return false;
		if (stateInfo.isEnabled == false) return false;
		
		// 날짜가 변경되었으면 마지막 실행 시간을 초기화
		if (stateInfo.tLastEvent != null && (stateInfo.tLastEvent.monthDay != period.monthDay
				|| stateInfo.tLastEvent.month != period.month || stateInfo.tLastEvent.year != period.year)) {
			if (Logger.canLog) Logger.writeLog(Logger.TAG_STATE, "State - DailyReset : " + name);
			stateInfo.tLastEvent = null;
		}
		
		boolean result = false;
		
		for(int i=0; i<stateInfo.timeRanges.length; ++i) {
			TimeRange range = stateInfo.timeRanges[i];
			if (period.hour < range.startHour || period.hour >= range.endHour) continue;
			
			result = true;
			// 이미 실행된 경우면 발동하지 않음 
			if (stateInfo.tLastEvent != null 
					&& stateInfo.tLastEvent.monthDay == period.monthDay 
					&& stateInfo.tLastEvent.hour >= range.startHour 
					&& stateInfo.tLastEvent.hour < range.endHour) {
				result = false;
			}
			break;
		}
		
		if (Logger.canLog && result == true) Logger.writeLog(Logger.TAG_STATE, "State - OnState : " + name);

		return result;
	}
	
	// 발동한 State의 시간을 업데이트한다.
	public void updateTimeStates(Context context, String[] names, Time tTime) {
		if (Logger.canLog) Logger.writeLog(Logger.TAG_STATE, "State - updateTimeStates");
		if (names == null) return;
		boolean updated = false;
		for(int i=0; i<names.length; ++i) {
			StateInfo stateInfo = statesByName.get(names[i]);
			if (stateInfo != null) {
				stateInfo.tLastEvent  = tTime;
				if (Logger.canLog) Logger.writeLog(Logger.TAG_STATE, "State - Updated : " + stateInfo.name);
				updated = true;
			}
		}
		
		if (updated) {
			// 저장
			Bundle bundle = new Bundle();
			for(int i=0; i<stateInfos.length; ++i) {
				StateInfo stateInfo = stateInfos[i];
				if (stateInfo.tLastEvent == null) continue;
				bundle.putLong(stateInfo.name, stateInfo.tLastEvent.toMillis(true));
			}
			FileUtil.saveBundleToFile(bundle, getTimeStateFilePath(context));
		}
	}
	
	// 실시간으로 변경될 수 있는 State
	public Boolean checkRealtimeState(int hashCode) {
		Time now = AppInfo.getInstance().getCurrentHourTime();
		StateInfo stateInfo;
		for(int i=0; i<stateInfos.length; ++i) {
			stateInfo = stateInfos[i];
			if (stateInfo.hashCode == hashCode) return isStateOn(stateInfo.name, now);
			if (isStateOn(stateInfo.name, now)) return false;
		}
		return null;
	}
	
	
	public boolean getGlobalState(String eventType) {
		return globalStates.containsKey(eventType);
	}	
	
	// 게임 종료 시까지만 유지
	public void setGlobalState(String eventType, boolean on) {
		if (on) globalStates.put(eventType, false);
		else globalStates.remove(eventType);
	}
	
	/**
	 * Writes only persistent flags, so session flags are never saved.
	 */
	public void setGlobalPersistentState(String eventType, boolean on) {
		if (on) globalStates.put(eventType, true);
		else globalStates.remove(eventType);
		
		Bundle bundle = new Bundle();
		Iterator<String> keys = globalStates.keySet().iterator();
		while(keys.hasNext()) {
			String key = keys.next();
			boolean persistent = globalStates.get(key); 
			if (persistent) bundle.putBoolean(key, true);
		}
		FileUtil.saveBundleToFile(bundle, getGlobalStateFilePath(AppInfo.getInstance().getContext()));
	}

	/**
	 * Rebuilds the flags from the file, keeping only persistent ones.
	 */
	public void removeAllTempState() {
		reloadGlobalStates(AppInfo.getInstance().getContext());
	}
}
