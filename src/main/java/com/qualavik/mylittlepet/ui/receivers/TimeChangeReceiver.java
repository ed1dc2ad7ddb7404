/*
 * Reacts to time broadcasts by updating the app's current hour at once, then, after a
 * DelayedCommand(1000), reloading chance missions and checking the time offset. checkLocalChange
 * compares JSONCommand's current offset with the one kept in preferences. The first offset seen is
 * only stored, and a different one sends a SetLocale request. The stored offset is replaced only
 * when that request succeeds, so after a failure the old value stays and the next check sends the
 * request again.
 */
package com.qualavik.mylittlepet.ui.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.Time;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.pattern.JSONCommand;
import app.util.Logger;
import app.util.PrefUtil;

import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.ChanceManager;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.MyProfile;

public class TimeChangeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "TimeChangeReceiver!!");

		// 현재 시간(hour) 갱신
		Time now = new Time();
		now.setToNow();

		// The hour is updated before the delay, so it is current as soon as the broadcast is
		// handled.
		AppInfo.getInstance().updateCurrentHour(now);

		DelayedCommand cmd = new DelayedCommand(1000);
		cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
			@Override
			public void onCommandCompleted(Command cmd) {
				// 찬스미션 리로드
				ChanceManager.getInstance().reload();

				// Locale 변경 체크
				checkLocalChange(false);
			}
		});
		cmd.execute();
    }

	/**
	 * Time Offset에 변경사항이 있는지 체크
	 */
	public static void checkLocalChange(boolean bTest) {
		// bTest이면 3초 뒤에 다시 체크
		if(bTest) {
			// A true argument only re-runs the check with false after a DelayedCommand(3000).
			DelayedCommand cmd = new DelayedCommand(3000);
			cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
				@Override
				public void onCommandCompleted(Command cmd) {
					checkLocalChange(false);
				}
			});
			cmd.execute();
			return;
		}

		// 1. 로그인 전일 때는 무시
		if(!MyProfile.getInstance().hasAccount()) return;

		if(Logger.canLog) Logger.writeLog(Logger.TAG_CHANCE, "CheckLocaleChange");

		// 2. Time Offset 변경 사항이 있는지 체크
		String cur = JSONCommand.getTimeOffset();
		String prev = PrefUtil.getStrValue(AppInfo.getInstance().getContext(), "app.locale.timeoffset", null);
		if(prev == null) {
			// 첫번째 저장한 상태
			if(Logger.canLog) Logger.writeLog(Logger.TAG_CHANCE, "First Time Offset : " + cur);
			PrefUtil.setStrValue(AppInfo.getInstance().getContext(), "app.locale.timeoffset", cur);
			return;
		}
		if(!cur.equals(prev)) {	// offset이 변경되었으면 SetLocale 명령 전송
			sendSetLocaleRequest();
		}
	}

	static void sendSetLocaleRequest() {
		if(Logger.canLog) Logger.writeLog(Logger.TAG_CHANCE, "sendSetLocaleRequest");
		JSONCommand cmd = new JSONCommand(AppInfo.getInstance().getContext(), Constants.getAPIUrl("SetLocale"));
		cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
			@Override
			public void onCommandCompleted(Command cmd) {
				// Error code 0 is the success case here; the response body then also updates the
				// profile.
				if(cmd.getErrorCode() == 0) {
					String localeTimeOffset = JSONCommand.getTimeOffset();
					PrefUtil.setStrValue(AppInfo.getInstance().getContext(), "app.locale.timeoffset", localeTimeOffset);

					MyProfile.getProfile().updateCcInfo(((JSONCommand)cmd).getBody());
				}
			}
		});
		cmd.execute();
	}
}
