/*
 * Fetches daily data from the server no earlier than the time DailyNewsMngr has scheduled, and
 * books each next check through PetAlarmManager. startCheck calls requestDailyData, which either
 * reschedules for a future time or sends one GetDailyData request. dailyDataCommand is the single
 * in-flight request shared by all callers and is cleared when its result arrives. Success stores
 * the news and chance data and schedules the next check from the returned time, while failure
 * retries with a growing delay.
 */
package com.qualavik.mylittlepet.ui.home;

import app.pattern.Command;
import app.pattern.JSONCommand;
import app.util.Logger;
import app.util.TimeUtil;

import com.qualavik.mylittlepet.data.Problem;
import com.qualavik.mylittlepet.global.AppConfig;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.ChanceManager;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.DailyNewsMngr;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.PetAlarmManager;
import com.qualavik.mylittlepet.global.ProblemManager;

public class GetDailyDataMngr {
	/**
	 * Count of consecutive failures, reset on success; it drives the backoff.
	 */
	static int retryCount;
	static JSONCommand dailyDataCommand;
	
	public static void startCheck() {
		if (!MyProfile.getInstance().hasAccount())
			return;
		
		requestDailyData();
	}
	
	
	static void requestDailyData() {
		if (dailyDataCommand != null) {
			if (Logger.canLog)
				Logger.writeLog(Logger.TAG_LIFECYCLE, "GetDailyDataMngr sendGetDailyDataRequest - duplicate reqeust");
			return;
		}
		
		if (!MyProfile.getInstance().hasAccount()) {
			if (Logger.canLog)
				Logger.writeLog(Logger.TAG_LIFECYCLE, "GetDailyDataMngr sendGetDailyDataRequest - no account");
			return;
		}
		
		long ct = AppConfig.getCurrentServerTime();
		long nt = DailyNewsMngr.getInstance().getNextDailyDataTime();
		if (Logger.canLog)
			Logger.writeLog("Reserved GetDailyData Time : " + TimeUtil.getDateTimeString(nt));
		// When it is too early, the server-time target is converted to device time before the
		// alarm is booked.
		if (ct < nt) {
			// 아직 GetDailyData를 하기에는 이른 시간이다.
			scheduleNextCheck(AppConfig.convertServerToDeviceTime(nt));
			return;
		}
		
		long updateDate = DailyNewsMngr.getInstance().getNewsTime();
		dailyDataCommand = new JSONCommand(AppInfo.getInstance().getContext(), Constants.getAPIUrl("GetDailyData"));
		// updateDate is sent only once news info has been stored.
		if (updateDate != 0)
			dailyDataCommand.addPostBodyVariable("updateDate", updateDate + "");
		if (ChanceManager.getInstance().getCurrentChanceType() == ChanceManager.ChanceType.Empty)
			dailyDataCommand.addPostBodyVariable("type", "chance");
		dailyDataCommand.setOnCommandResult(new Command.OnCommandCompletedListener() {
			
			@Override
			public void onCommandCompleted(Command command) {
				
				if (command.getErrorCode() == 0) {
					retryCount = 0;
					// updateNewsInfo returns the next check in server time, which is converted to
					// device time for the alarm.
					long nt = AppConfig.convertServerToDeviceTime(DailyNewsMngr.getInstance().updateNewsInfo(dailyDataCommand.getBody()));
					MyProfile.getProfile().updateChanceInfo(dailyDataCommand.getBody());
					scheduleNextCheck(nt);
					
					ProblemManager.getInstance().removeProblem("DAILY");
				}
				else {
					retryCount++;
					// The delay is 5 s times 2^retryCount, capped at 10 minutes: 10 s, 20 s, 40 s
					// and so on, until the seventh failure gives 640 s, which is capped to 600 s.
					long delta = (long)(Math.pow(2, retryCount) * 5 * 1000);
					final int gap_max = 1000 * 60 * 10;	// 10 min
					if (delta > gap_max)
						delta = gap_max;
					if (JSONCommand.isNeedAppUpdate())
						delta = 1000 * 60 * (60 * 12);	// 서버 버전이 높은 경우에는 12시간 후에 다시 시도한다.
					else if (JSONCommand.isMaintenanceAPI(Constants.getAPIUrl("GetDailyData")))
						delta = 1000 * 60 * (60 * 2);	// 점검 중인 경우는 2시간 후에 다시 시도한다.
					// The failure delay is added to device time, the same clock that the converted
					// success time uses.
					long nt = System.currentTimeMillis() + delta;
					
					scheduleNextCheck(nt);
					
					// A DAILY problem is recorded only while no news info is held; a success
					// removes it.
					if (!DailyNewsMngr.getInstance().hasNewsInfo()) {
						String params = String.format("code : %d, retry : %d", command.getErrorCode(), retryCount);
						ProblemManager.getInstance().writeProblem(new Problem("DAILY", params));
					}
				}
				// Cleared last, after scheduling, so that a new request can start.
				dailyDataCommand = null;
			}
		});
		dailyDataCommand.execute();
		if (Logger.canLog)
			Logger.writeLog(Logger.TAG_LIFECYCLE, "GetDailyDataMngr sendGetDailyDataRequest - request sent");
	}

	/** 다음 뉴스 체크할 값을 설정한다.
	 * @param nt : 다음 체크 시간.
	 */
	static void scheduleNextCheck(long nt) {
		PetAlarmManager.getInstance().reserveGetDailyData(AppInfo.getInstance().getContext(), nt);
		if (Logger.canLog)
			Logger.writeLog(Logger.TAG_LIFECYCLE, "GetDailyData finish");
	}

}
