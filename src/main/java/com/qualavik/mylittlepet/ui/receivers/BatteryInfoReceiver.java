/*
 * Turns battery broadcasts into two events: a drop into a lower ten-percent band, and ten or more
 * points used over a window of at least thirty minutes. Static fields carry the last level and the
 * window's start across broadcasts. Each event is dispatched from a DelayedCommand's completion
 * listener, with the rounded level carried in the command's tag.
 */
package com.qualavik.mylittlepet.ui.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.text.format.DateUtils;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.pattern.EventDispatcher;
import app.util.Logger;

public class BatteryInfoReceiver extends BroadcastReceiver {
	/**
	 * Last seen level; it starts at 0, so the first broadcast never produces a level event.
	 */
	public static int currentLevel;	// 이전 배터리 정보
	public static long last30MinuteTime;
	public static int last30MinuteLevel;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if (Intent.ACTION_BATTERY_CHANGED.equals(action) ) {
			// 충전중, 완충 등의 정보는 얻어오지 않고,
			// 10%씩 낮아질 때 마다 이벤트 발생
			int newLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			if(newLevel < currentLevel) {
				// From 43 to 39 the bands are 4 and 3, so an event for 30 is sent; from 43 to 41
				// nothing is sent.
				int level = newLevel / 10;
				int curLevel = currentLevel / 10;
				if(level != curLevel) {
					sendLevelEvent(level * 10);
				}
			}
			currentLevel = newLevel;
			if(Logger.canLog) Logger.writeLog(Logger.TAG_EVENT, "Battery Level : " + currentLevel);
			
			// 30분 마다 10% 이상 소비했으면 이벤트 발생
			long curTime = SystemClock.elapsedRealtime();
			if(last30MinuteTime == 0) {
				last30MinuteTime = curTime;
				last30MinuteLevel = currentLevel;
			} else {
				long diff = curTime - last30MinuteTime;
				if(diff >= 30 * DateUtils.MINUTE_IN_MILLIS) {
					// Example: 80 down to 65 is 15 used, which is sent as 10; the window restarts
					// even when less than 10 was used.
					int level = last30MinuteLevel - currentLevel;
					if(level >= 10) {
						sendUsageEvent((level / 10) * 10);
					}
					last30MinuteLevel = currentLevel;
					last30MinuteTime = curTime;
				}
			}
		}		
	}
	
	void sendLevelEvent(int level) {
		if (Logger.canLog) Logger.writeLog(Logger.TAG_EVENT, "Battery Level Event : " + level);

		DelayedCommand cmd = new DelayedCommand(0);
		cmd.setTag(level);
		cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
			@Override
			public void onCommandCompleted(Command cmd) {
				EventDispatcher.getInstance().dispatchEvent(14, cmd.getTag());
			}
		});
		cmd.execute();
	}

	void sendUsageEvent(int level) {
		if (Logger.canLog) Logger.writeLog(Logger.TAG_EVENT, "Battery Usage Event : " + level);

		DelayedCommand cmd = new DelayedCommand(0);
		cmd.setTag(level);
		cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
			@Override
			public void onCommandCompleted(Command cmd) {
				EventDispatcher.getInstance().dispatchEvent(13, cmd.getTag());
			}
		});
		cmd.execute();
	}
}
