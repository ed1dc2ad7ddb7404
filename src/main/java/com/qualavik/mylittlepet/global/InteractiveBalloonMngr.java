/*
 * Decides when an interactive balloon may appear and sets the alarm for the next chance. Each day
 * has three windows starting at 8, 12 and 17 o'clock, each opening after a per-user, per-day
 * pseudo-random offset of up to two hours. reschedule sets an RTC alarm for the next opening, and
 * handleInteractiveSchedule dispatches event 77 and reschedules. getCurrentBalloon creates at most
 * one balloon per window and keeps it for BALLOON_DURATION. expireCurrentBalloon retires it,
 * optionally into a two-entry history that getResIndex uses to avoid repeating recent picks.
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
import app.util.TimeUtil;

import com.qualavik.mylittlepet.data.InteractiveLog;

import java.util.ArrayList;
import java.util.Random;

public class InteractiveBalloonMngr {
	static InteractiveBalloonMngr instance;
	
	public final static long BALLOON_DURATION = 10 * 60 * 1000;			// 풍선 유효 시간(10min)
	
	/**
	 * Window start hours; nightHour only closes the evening window inside getCurrentBalloon.
	 */
	final int morningHour = 8;
	final int noonHour = 12;
	final int eveningHour = 17;
	final int nightHour = 22;
	
	/**
	 * Formatted time of the last alarm set by reschedule.
	 */
	String snapshotInfo;
	
	InteractiveLog currentBalloon;
	ArrayList<InteractiveLog> balloonLogs = new ArrayList<InteractiveLog>();			// 최대 2개만 저장한다.
	
	public static InteractiveBalloonMngr getInstance() {
		if ( instance == null ) {
			instance = new InteractiveBalloonMngr();
		}
		return instance;
	}
	
	/**
	 * Replaces the history and the current balloon from the file when it exists, then recomputes
	 * the alarm.
	 */
	public void init(Context context) {
		Bundle data = FileUtil.readBundleFromFile(InteractiveLog.class.getClassLoader(), getBalloonFilePath(context));
		if ( data != null ) {
			balloonLogs = data.getParcelableArrayList("logs");
			currentBalloon = data.getParcelable("currentBalloon");
		}
		reschedule();
	}
	
	/**
	 * Dropping the instance makes the next getInstance start empty; the pending alarm is left in
	 * place.
	 */
	public void logout(Context context) {
		FileUtil.deleteFile(getBalloonFilePath(context));
		FileUtil.deleteFile(getBalloonFilePath(context) + "_");
		instance = null;
	}
	
	public void saveToFile(Context context) {
		Bundle data = new Bundle();
		data.putParcelableArrayList("logs", balloonLogs);
		data.putParcelable("currentBalloon", currentBalloon);
		FileUtil.saveBundleToFile(data, getBalloonFilePath(context));
	}
	
	/**
	 * Goes through getCurrentBalloon, so it can act on a balloon that the call itself just
	 * created. The balloon is blanked and appended to history so this window still counts as used.
	 */
	public void cancelCurrentLog() {
		if ( getCurrentBalloon() == null ) return;
		
		if ( Logger.canLog ) {
			Logger.writeLog(Logger.TAG_DECO, "Cancel Current Interactive Log");
		}
		
		currentBalloon.updateInfo("", "", -1);
		expireCurrentBalloon(currentBalloon, true);
	}
	
	String getBalloonFilePath(Context context) {
		return context.getFilesDir() + "/Interactive.dat";
	}
	
	/**
	 * The seed comes from the date fields plus the member uid hash, so a user gets one fixed
	 * offset per day. The result is 0 to 7199 seconds, returned in milliseconds.
	 */
	long getDailyOffset(Time dayTime) {
		int seed = dayTime.year * 11 + dayTime.month * 31 + dayTime.monthDay * 13;
		String memberUid = MyProfile.getInstance().getMemberUid();
		if ( memberUid != null ) {
			seed += memberUid.hashCode();
		}
		Random rnd = new Random();
		rnd.setSeed(seed);
		return 1000L * rnd.nextInt(7200);
	}
	
	long toSeconds(long millisec) {
		long seconds = millisec / 1000L;
		return seconds;
	}
	
	/**
	 * Example: with a 30 min offset at 12:10, morning (8:30) has passed and noon (12:30) is still
	 * ahead, so the alarm is set for 12:30. After 17:30 the target becomes 8:00 the next day plus
	 * that day's own offset.
	 */
	public void reschedule() {
		Time now = new Time();
		now.setToNow();
		long nowMillis = now.toMillis(false);
		
		// 유효기간이 지난 로그 제거
		expireIfOld(nowMillis);
		
		// Arguments are second, minute, hour, day, month, year.
		now.set(0, 0, 0, now.monthDay, now.month, now.year);		// 날짜를 00시로 세팅
		long time = now.toMillis(false);
		long dailyOffset = getDailyOffset(now);
		
		long morningTime = time + morningHour * 60*60*1000 + dailyOffset;
		long noonTime = time + noonHour * 60*60*1000 + dailyOffset;
		long eveningTime = time + eveningHour * 60*60*1000 + dailyOffset;
		
		long targetTime = morningTime;
		if ( nowMillis >= targetTime ) {
			if ( nowMillis < noonTime ) {
				targetTime = noonTime;
			} else if ( nowMillis < eveningTime ) {
				targetTime = eveningTime;
			} else {
				// 다음 날의 8시 이후 랜덤 시간
				now.set(now.toMillis(false) + 1000L*60*60*24);
				time = now.toMillis(false);
				dailyOffset = getDailyOffset(now);
				morningTime = time + morningHour * 60*60*1000 + dailyOffset;
				targetTime = morningTime;
			}
		}
		if ( Logger.canLog ) {
			Logger.writeLog(Logger.TAG_DECO, "Interactive Alarm Date : " + TimeUtil.getDateTimeString(targetTime) + ", Offset : " + toSeconds(dailyOffset));
		}
		
		Context context = AppInfo.getInstance().getContext();
		Intent alarmIntent = new Intent();
		alarmIntent.setAction("com.qualavik.mylittlepet.ALARM");
		alarmIntent.setPackage(context.getPackageName());
		alarmIntent.putExtra("cmd", "interactive");
		
		PendingIntent p = PendingIntent.getBroadcast(context, 21, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager m = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// Cancelling with the same request code 21 first keeps only one interactive alarm.
		m.cancel(p);
		m.set(AlarmManager.RTC, targetTime, p);
		
		snapshotInfo = TimeUtil.getDateTimeString(targetTime);
	}
	
	/**
	 * Returns null while the exclamation mark is hidden and on the registration day. A balloon is
	 * created only between a window's start plus offset and the next start, with 22:00 ending the
	 * evening window. The offset is taken before d is reset to midnight, which gives the same
	 * value because only the date fields feed the seed.
	 */
	public InteractiveLog getCurrentBalloon() {
		if ( Logger.canLog ) {
			Logger.writeLog(Logger.TAG_DECO, "getCurrentBalloon");
		}
		
		if ( !ExclamationMngr.getInstance().isVisible() ) {
			return null;
		}
		Time d = new Time();
		d.setToNow();
		long crtTime = d.toMillis(false);
		
		// 유효기간이 지난 로그 제거
		expireIfOld(crtTime);
		
		if ( currentBalloon != null ) {
			return currentBalloon;
		} else {
			// 가입한 날에는 이벤트가 발생하지 않는다
			if ( TimeUtil.isSameDay(crtTime, MyProfile.getProfile().getRegDate()) ) {
				if ( Logger.canLog ) {
					Logger.writeLog(Logger.TAG_DECO, "Same day with RegDate");
				}
				return null;
			}
			
			long dailyOffset = getDailyOffset(d);
			d.set(0, 0, 0, d.monthDay, d.month, d.year);
			long time = d.toMillis(false);
			
			long morningTime = time + morningHour * 60*60*1000;
			long noonTime = time + noonHour * 60*60*1000;
			long eveningTime = time + eveningHour * 60*60*1000;
			long nightTime = time + nightHour * 60*60*1000;
			
			boolean canTrigger = 
					(crtTime >= morningTime + dailyOffset && crtTime < noonTime)
					|| (crtTime >= noonTime + dailyOffset && crtTime < eveningTime)
					|| (crtTime >= eveningTime + dailyOffset && crtTime < nightTime);
			
			if ( canTrigger ) {
				// 같은 시간대에 이미 보여준 풍선이 있는지 확인
				boolean alreadyExist = false;
				InteractiveLog lastLog = getLastLog();
				if ( lastLog != null && TimeUtil.isSameDay(crtTime, lastLog.getTime()) ) {
					// Hours since midnight grouped by (h-7)/5: 8–11 gives 0, 12–16 gives 1 and
					// 17–21 gives 2. A log at 9:40 and a request at 11:50 both give 0, so no new
					// balloon is made.
					int tTimePoint = (int)((crtTime - time) / (1000 * 60 * 60));
					int tPetTimePoint = (int)((lastLog.getTime() - time) / (1000 * 60 * 60));
					if ( (tTimePoint - 7) / 5 == (tPetTimePoint-7) / 5 ) {
						alreadyExist = true;
					}
				}
				
				if ( !alreadyExist ) {
					// Kept in memory only; it reaches the file and the history only through
					// expireCurrentBalloon.
					currentBalloon = new InteractiveLog(null, null, crtTime, -1);
					if ( Logger.canLog ) {
						Logger.writeLog(Logger.TAG_DECO, "New Interactive Balloon : " + currentBalloon);
					}
					return currentBalloon;
				} else {
					// 이미 보여준 풍선이 있으므로 새로 만들지 않는다.
					if ( Logger.canLog ) {
						Logger.writeLog(Logger.TAG_DECO, "Already Interactive Balloon Shown");
					}
				}
			} else {
				if ( Logger.canLog ) {
					Logger.writeLog(Logger.TAG_DECO, "Not Interactive Balloon Time");
				}
				return null;
			}
		}
		return null;
	}
	
	InteractiveLog getLastLog() {
		// The newest entry is last; the list can be null after init if the file lacked "logs".
		if ( balloonLogs == null || balloonLogs.isEmpty() ) return null;
		InteractiveLog log = balloonLogs.get(balloonLogs.size() - 1);
		return log;
	}
	
	/**
	 * Picks a random start and walks circularly to the first entry that starts with petTypeId and
	 * isn't one of the two stored indices; returns -1 when no entry qualifies.
	 */
	public int getResIndex(String petTypeId) {
		int lastLogResIndex1 = -1;
		int lastLogResIndex2 = -1;
		if ( balloonLogs.size() > 0 ) {
			InteractiveLog log1 = balloonLogs.get(0);
			lastLogResIndex1 = log1.getResIndex();
			if ( balloonLogs.size() > 1 ) {
				InteractiveLog log2 = balloonLogs.get(1);
				lastLogResIndex2 = log2.getResIndex();
			}
		}
		
		String[] infos = InteractiveLog.getInfoStringArray(petTypeId);
		if ( infos == null ) return -1;
		
		int count = infos.length;
		int startIndex = Constants.getRandomInt(count);
		for(int i = 0; i < count; i++) {
			int index = (i + startIndex) % count;
			if ( infos[index].startsWith(petTypeId) && index != lastLogResIndex1 && index != lastLogResIndex2 ) {
				return index;
			}
		}
		return -1;
	}
	
	void expireIfOld(long crtTime) {
		if (currentBalloon == null) return;
		
		if ( Logger.canLog ) {
			Logger.writeLog(Logger.TAG_DECO, "checkCurrentExpired : " + currentBalloon);
		}
		
		long balloonTime = currentBalloon.getTime();
		// Also expires when the clock is earlier than the creation time. Expiry here skips the
		// history, so the same window can produce another balloon.
		if ( crtTime < balloonTime || crtTime > balloonTime + BALLOON_DURATION ) {
			expireCurrentBalloon(currentBalloon, false);
		}
	}
	
	/**
	 * Acts only on the current balloon, so a stale reference is ignored. Appending trims the
	 * oldest entries to keep two, and the file is saved on every expiry.
	 */
	public void expireCurrentBalloon(InteractiveLog balloon, boolean appendToList) {
		if ( currentBalloon != balloon ) return;
		
		if ( appendToList ) {
			balloonLogs.add(currentBalloon);
			while(balloonLogs.size() > 2) {
				balloonLogs.remove(0);
			}
		}
		if ( Logger.canLog ) {
			Logger.writeLog(Logger.TAG_DECO, "expireCurrentBalloon : " + currentBalloon + (appendToList ? "(Saved)" : ""));
		}
		currentBalloon = null;
		
		saveToFile(AppInfo.getInstance().getContext());
	}
	
	public void handleInteractiveSchedule() {
		if ( Logger.canLog ) {
			Logger.writeLog(Logger.TAG_DECO, "handleInteractiveSchedule");
		}
		EventDispatcher.getInstance().dispatchEvent(77, null);
		reschedule();
	}

	public String getSnapshotInfo() {
		return snapshotInfo;
	}

	/**
	 * The "value" extra becomes the test type, defaulting to 0 when missing or not numeric. The
	 * balloon is dated 2 s ago so it is inside BALLOON_DURATION.
	 */
	public void test(Intent cmdIntent) {
		int testType = 0;
		try {
			String type = cmdIntent.getStringExtra("value");
			testType = Integer.valueOf(type);
		} catch(Throwable t) {
		}
		balloonLogs.clear();
		currentBalloon = new InteractiveLog(null, null, System.currentTimeMillis() - 2000, -1);
		
		EventDispatcher.getInstance().dispatchEvent(77, testType);
		reschedule();
	}

}
