/*
 * Keeps a fixed set of keyed news feeds, restores their state from one shared file and
 * periodically asks each feed to refresh. checkReload starts requests for the feeds that allow one
 * and re-arms an hourly broadcast alarm. saveToFile writes every feed back into that same bundle.
 */
package com.qualavik.mylittlepet.global;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.util.FileUtil;
import app.util.Logger;

import com.qualavik.mylittlepet.data.NewsFeed;
import com.qualavik.mylittlepet.data.Problem;

public class NewsManager {
	NewsFeed feeds[] = {
			new NewsFeed("NEWS_TREND", "http://1boon.kakao.com/feed-trending.atom"),
			new NewsFeed("NEWS_ISSUE", "http://1boon.kakao.com/feed-issue.atom"),
			new NewsFeed("NEWS_ENTER", "http://1boon.kakao.com/feed-enter.atom"),
			new NewsFeed("NEWS_LIBRARY", "http://1boon.kakao.com/feed-library.atom"),
			new NewsFeed("NEWS_SPORTS", "http://1boon.kakao.com/feed-sports.atom"),
			
			new NewsFeed("NEWS_QUIZ", "http://1boon.kakao.com/feed-quiz.atom"),
			new NewsFeed("NEWS_ESPORTS", "http://1boon.kakao.com/feed-esports.atom")

	};
	
	/**
	 * Instance를 반환한다.
	 */
	static NewsManager instance;
	public static NewsManager getInstance() {
		if (instance == null) {
			instance = new NewsManager();
		}
		return instance;
	}
	
	/**
	 * 뉴스 데이터 파일 이름 반환
	 */
	String getFilename(Context context) {
		return context.getFilesDir() + "/NewsData.dat";
	}
	
	/**
	 * Linear, case-insensitive match on the feed key. Returns null when no feed matches.
	 */
	public NewsFeed getNewsFeed(String key) {
		for (int i=0; i<feeds.length; i++) {
			NewsFeed nf = feeds[i];
			if (nf.key.compareToIgnoreCase(key) == 0)
				return nf;
		}
		return null;
	}
	
	/**
	 * Feed state is loaded only when the file exists. The reload check runs either way, without
	 * forcing.
	 */
	public void init(Context context) {
		Bundle bundle = FileUtil.readBundleFromFile(context.getClassLoader(), getFilename(context));
		if (bundle != null) {
			for (int i=0; i<feeds.length; i++) {
				feeds[i].loadFromBundle(bundle);
			}
		}
		
		checkReload(false);
	}
	
	public void saveToFile() {
		Context context = AppInfo.getInstance().getContext();
		Bundle data = new Bundle();

		for (int i=0; i<feeds.length; i ++) {
			feeds[i].saveToBundle(data);
		}
		
		FileUtil.saveBundleToFile(data, getFilename(context));
	}

	public Problem getLastProblem() {
		return null;
	}

	/**
	 * bForced starts every feed's request whether or not canRequest allows it.
	 */
	public void checkReload(boolean bForced) {
		if (Logger.canLog) {
			Logger.writeLog(Logger.TAG_LIFECYCLE, "NewsManager - CheckReload");
		}
		long now = System.currentTimeMillis();
		
		for (int i=0; i<feeds.length; i++) {
			NewsFeed nf = feeds[i];
			if (bForced || nf.canRequest(now)) {
				nf.startReqeust();
			}
		}
		
		Context context = AppInfo.getInstance().getContext();

		Intent intent = new Intent();
		intent.setAction("com.qualavik.mylittlepet.ALARM");
		intent.setPackage(context.getPackageName());
		intent.putExtra("cmd", "newCheck");
		PendingIntent sender = PendingIntent.getBroadcast(context, 14, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Cancelling first and then setting with the same request code, action and package keeps a
		// single pending alarm. It fires one hour later (60 * 60 * 1000 = 3,600,000 ms) with cmd
		// "newCheck". The RTC type does not wake the device.
		am.cancel(sender);
		am.set(AlarmManager.RTC, now + 60 * 60 * 1000, sender);
	}
}
