/*
 * Queues heart grants, saves them to a file, and sends them to the server's SetHeart API in
 * batches, while also keeping per-pet, per-type daily heart counts. addHeart appends to
 * pendingHearts and arms a delayed sync. sendHeartSync posts every queued entry under indexed
 * field names and attaches the sent list to the request. onCommandCompleted removes those entries
 * and re-arms on success, or schedules an alarm retry with exponential backoff on failure.
 * myHeartTime only moves forward, raised to the times the server reports. init must run before
 * use, and logout deletes both files and then re-runs it.
 */
package com.qualavik.mylittlepet.global;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.Toast;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.pattern.EventDispatcher;
import app.pattern.JSONCommand;
import app.util.FileUtil;
import app.util.JSONUtil;
import app.util.Logger;
import app.util.TextUtil;
import app.util.TimeUtil;

import com.qualavik.mylittlepet.data.AddHeartInfo;
import com.qualavik.mylittlepet.data.TodayHeartInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class HeartManager implements Command.OnCommandCompletedListener {
	
	/**
	 * Lazily created single instance; every caller shares its pending queue, daily counts and
	 * timers.
	 */
	static HeartManager instance;
	public static HeartManager getInstance() {
		if ( instance == null ) {
			instance = new HeartManager();
		}
		return instance;
	}
	
	/**
	 * minuteMillis is both the starting retry interval and the backoff base, and hourMillis caps
	 * the backoff.
	 */
	final long minuteMillis = 1 * 60 * 1000;
	final long hourMillis = 60 * minuteMillis; 
	
	long myHeartTime;				// 사용자가 클라이언트에 전달한(서버에 반영되었음을 알고 있는) heart 의 시간
	/**
	 * Non-null while a SetHeart request is in flight, which makes syncCount return without doing
	 * anything.
	 */
	JSONCommand syncRequest;
	long retryInterval;				// 다음 번 재시도할 간격(millisec)
	/**
	 * The armed deferred send; syncCount cancels and replaces it, and its callback clears it
	 * before sending.
	 */
	DelayedCommand delayedSync;
	/**
	 * Consecutive sync failures; success resets it to 0, and it is the exponent of the retry
	 * backoff.
	 */
	int failCount;
	/**
	 * When true, every completed sync takes the failure path.
	 */
	boolean networkTesting;
	
	/**
	 * Order matters: value k of a server "heartCnt" string is stored under heartTypes[k], so the
	 * 15 entries must match the server's field order.
	 */
	final String[] heartTypes = {"lock", "emotion", "tap", "drop", "pet", "voice", "toy1", "toy2", "toy3", "deco1", "deco2", "feed", "adopt", "hello", "first"};
	final int heartTypeCount = heartTypes.length;
	
	ArrayList<AddHeartInfo> pendingHearts = new ArrayList<AddHeartInfo>();
	/**
	 * Keyed by petUid + "_" + heartType, the same format used by init and getTodayHeartInfo.
	 */
	HashMap<String, TodayHeartInfo> todayHearts = new HashMap<String, TodayHeartInfo>();
	
	String getPendingHeartPath(Context context) {
		return context.getFilesDir() + "/AddHeartInfos.dat";
	}
	
	String getTodayHeartPath(Context context) {
		return context.getFilesDir() + "/TDHeartInfo.dat";
	}
	
	/**
	 * Cancels the in-flight request and the armed timer, deletes both files and their
	 * underscore-suffixed companions, then calls init, which finds no files and leaves both
	 * collections empty with counters reset.
	 */
	public void logout() {
		if ( syncRequest != null ) {
			syncRequest.cancel();
			syncRequest = null;
		}
		if ( delayedSync != null ) {
			delayedSync.cancel();
			delayedSync = null;
		}
		
		Context context = AppInfo.getInstance().getContext();
		String path = getPendingHeartPath(context);
		FileUtil.deleteFile(path);
		FileUtil.deleteFile(path+"_");
		path = getTodayHeartPath(context);
		FileUtil.deleteFile(path);
		FileUtil.deleteFile(path+"_");
		
		init();
	}
	
	/**
	 * Clears state before loading so repeated calls don't duplicate entries; a read error is
	 * swallowed and keeps whatever loaded before it. The closing syncCount(false) sends any
	 * restored hearts after the configured delay.
	 */
	public void init() {
		pendingHearts.clear();
		todayHearts.clear();
		retryInterval = minuteMillis;
		myHeartTime = 0;
		failCount = 0;
		
		Context context = AppInfo.getInstance().getContext();
		
		Bundle bundle = FileUtil.readBundleFromFile(AddHeartInfo.class.getClassLoader(), getPendingHeartPath(context));
		if ( bundle != null ) {
			try {
				Parcelable[] infos = bundle.getParcelableArray("pendingInfo");
				if ( infos != null ) {
					for(Parcelable info : infos) {
						pendingHearts.add((AddHeartInfo)info);
						if ( Logger.canLog ) {
							Logger.writeLog(Logger.TAG_HEART, "Loaded Heart : " + info.toString());
						}
					}
				}
				// A missing key yields 0.
				myHeartTime = bundle.getLong("myHeartTime", 0);
			} catch(Throwable t) {
			}
		}
		
		bundle = FileUtil.readBundleFromFile(TodayHeartInfo.class.getClassLoader(), getTodayHeartPath(context));
		if ( bundle != null ) {
			try {
				Parcelable[] infos = bundle.getParcelableArray("todayHeartInfo");
				if ( infos != null ) {
					for(Parcelable info0 : infos) {
						TodayHeartInfo info = (TodayHeartInfo)info0;
						todayHearts.put(info.getPetUid() + "_" + info.getHeartType(), info);
					}
				}
			} catch(Throwable t) {
			}
		}
		
		syncCount(false);
	}
	
	/**
	 * The new value reaches disk only at the next savePendingHearts.
	 */
	public long increaseCurrentHeartTime() {
		// 하트 시간을 1씩 증가시킴
		myHeartTime++;
		return myHeartTime;
	}
	
	/**
	 * myHeartTime is stored in the same bundle as the queue so the counter and the entries are
	 * restored together.
	 */
	void savePendingHearts() {
		Context context = AppInfo.getInstance().getContext();
		Bundle bundle = new Bundle();
		bundle.putParcelableArray("pendingInfo", pendingHearts.toArray(new AddHeartInfo[0]));
		bundle.putLong("myHeartTime", myHeartTime);
		FileUtil.saveBundleToFile(bundle, getPendingHeartPath(context));
		if ( Logger.canLog ) {
			Logger.writeLog(Logger.TAG_HEART, "Save Heart Time : " + myHeartTime);
			for(AddHeartInfo info : pendingHearts) {
				Logger.writeLog(Logger.TAG_HEART, "Save Heart Info : " + info.toString());
			}
		}
	}
	
	void saveTodayHearts() {
		Context context = AppInfo.getInstance().getContext();
		Bundle bundle = new Bundle();
		bundle.putParcelableArray("todayHeartInfo", todayHearts.values().toArray(new TodayHeartInfo[0]));
		FileUtil.saveBundleToFile(bundle, getTodayHeartPath(context));
	}
	
	/**
	 * Also adds the heart to today's count for the target and type, creating a zero entry if
	 * needed; that count isn't saved here. With needSave false the heart stays in memory only and
	 * no sync is armed, but event 48 is still dispatched.
	 */
	public void addHeart(AddHeartInfo info, boolean needSave) {
		pendingHearts.add(info);

		TodayHeartInfo todaysInfo = getTodayHeartInfo(info.getTargetUid(), info.getType());
		if ( todaysInfo != null ) {
			todaysInfo.addTodayCount(info.getHeart());
		}
		
		if ( needSave ) {
			savePendingHearts();
			syncCount(false);
		}
		EventDispatcher.getInstance().dispatchEvent(48, info);
		if ( Logger.canLog ) {
			Logger.writeLog(Logger.TAG_HEART, "Heart Added : " + info.toString());
		}
	}
	
	/**
	 * Each call replaces the armed timer, so calls in quick succession push the send back: with
	 * interval T, hearts added at t and t+1 go out once at t+1+T.
	 */
	public void syncCount(boolean immedaite) {
		if ( syncRequest != null || pendingHearts.size() == 0 ) {
			return;
		}
		
		if ( delayedSync != null ) {
			delayedSync.cancel();
			delayedSync = null;
		}
		
		if ( immedaite ) {
			sendHeartSync();
		} else {
			delayedSync = new DelayedCommand(RawData.getInstance().getHeartReqInterval());
			delayedSync.setOnCommandResult(new Command.OnCommandCompletedListener() {
				
				@Override
				public void onCommandCompleted(Command request) {
					delayedSync = null;
					sendHeartSync();
				}
			});
			delayedSync.execute();
		}
	}

	/**
	 * Returns without scheduling a retry when the queue is empty or an app update is required. It
	 * posts the profile's heart total and user serial, then five fields per entry, e.g. heart[0],
	 * type[0], targetId[0], targetUid[0] and time[0].
	 */
	void sendHeartSync() {
		if ( pendingHearts.size() == 0 ) {
			return;
		}
		if ( JSONCommand.isNeedAppUpdate() ) {
			return;
		}
		
		syncRequest = new JSONCommand(AppInfo.getInstance().getContext(), Constants.getAPIUrl("SetHeart"));
		syncRequest.addPostBodyVariable("total", "" + MyProfile.getProfile().getHeart());
		MyProfile.getInstance().addUserDataSerial(syncRequest, MyProfile.FLAG_USER_EXCEPT_NOTICE_LIST, false);
		if ( Logger.canLog ) {
			Logger.writeLog(Logger.TAG_HEART, "Sync Heart");
		}
		
		// A snapshot of what was sent, so on success only these entries are removed and hearts
		// added during the request wait for the next round.
		ArrayList<AddHeartInfo> sendingList = new ArrayList<AddHeartInfo>();
		
		int heartCount = pendingHearts.size();
		for(int i = 0; i < heartCount; i++) {
			AddHeartInfo info = pendingHearts.get(i);
			
			String name = "heart[" + i + "]";
			syncRequest.addPostBodyVariable(name, ""+info.getHeart());
			
			name = "type[" + i + "]";
			syncRequest.addPostBodyVariable(name, info.getType());
			
			name = "targetId[" + i + "]";
			syncRequest.addPostBodyVariable(name, info.getTargetId());
			
			name = "targetUid[" + i + "]";
			syncRequest.addPostBodyVariable(name, info.getTargetUid());
			
			name = "time[" + i + "]";
			syncRequest.addPostBodyVariable(name, ""+info.getTime());
			
			if ( Logger.canLog ) {
				Logger.writeLog(Logger.TAG_HEART, "Send Heart : " + info.toString());
			}
			
			sendingList.add(info);
		}
		syncRequest.setOnCommandResult(this);
		syncRequest.setData(sendingList);
		syncRequest.execute();
	}
	
	/**
	 * Never returns null: on a miss it stores a zero-count entry dated at the current server time,
	 * without saving the file.
	 */
	public TodayHeartInfo getTodayHeartInfo(String petUid, String heartType) {
		String key = petUid + "_" + heartType;
		TodayHeartInfo info = todayHearts.get(key);
		if ( info == null ) {
			info = new TodayHeartInfo(petUid, heartType, 0, AppConfig.getCurrentServerTime());
			todayHearts.put(key, info);
		}
		return info;
	}
	
	/**
	 * Example: pending times 5, 6, 7 and heartTime 6 remove 5 and 6 and keep 7, then myHeartTime
	 * becomes at least 6 and is saved. A missing heartTime reads as 0 and removes nothing. The
	 * loop runs backwards so removals don't shift entries it has not visited yet.
	 */
	public void updateHeartTimeInfo(JSONObject body) {
		long recvMyHeartTime = JSONUtil.getJsonLong(body, "heartTime", 0);
		
		boolean changedPending = false;
		
		// heartTime 이하의 시간에 저장된 하트는 이미 반영된 것이므로 삭제
		int sendingCount = pendingHearts.size();
		for(int i = sendingCount-1; i >= 0; i--) {
			AddHeartInfo sendingHeart = pendingHearts.get(i);
			if ( sendingHeart.getTime() <= recvMyHeartTime ) {
				pendingHearts.remove(i);
				if ( Logger.canLog ) {
					Logger.writeLog(Logger.TAG_HEART, "Ignore already applied heart : " + sendingHeart.toString());
				}
				
				changedPending = true;
			}
		}
		
		if ( changedPending || myHeartTime < recvMyHeartTime ) {
			myHeartTime = Math.max(myHeartTime, recvMyHeartTime);
			if ( Logger.canLog ) {
				Logger.writeLog(Logger.TAG_HEART, "New Heart Time : " + myHeartTime);
			}
			savePendingHearts();
		}
	}
	
	/**
	 * Example: "3/0/1" sets lock=3, emotion=0 and tap=1 for that pet and leaves its other types as
	 * they were. Values past the 15th are ignored, and an empty string writes 15 zeros.
	 * lastModDate is in seconds and becomes milliseconds; a missing one gives 0. A non-numeric
	 * value throws NumberFormatException out of the method. The file is always saved.
	 */
	public void updatePetHeartInfo(JSONArray pets) {
		int len = pets.length();
		long now = 0;
		
		for(int i = 0; i < len; i++) {
			JSONObject petObj = JSONUtil.getJsonObject(pets, i);
			
			String petUid = JSONUtil.getJsonString(petObj, "petUid");
			String hearts = JSONUtil.getJsonString(petObj, "heartCnt");
			// 하트정보가 없으면 초기화시킴
			if ( TextUtil.isEmpty(hearts) ) {
				hearts = "0";
				for(int k = 0; k < heartTypeCount-1; k++) {
					hearts += "/0";
				}
			}
			String[] heartVals = hearts.split("\\/");
			int heartCount = heartVals.length;
			
			long updatedDate = JSONUtil.getJsonLong(petObj, "lastModDate", now) * 1000;
			
			for(int k = 0; k < heartCount; k++) {
				if ( k >= heartTypeCount ) break;
				
				String heartType = heartTypes[k];
				int heartVal = Integer.valueOf(heartVals[k]);
				TodayHeartInfo info = new TodayHeartInfo(petUid, heartType, heartVal, updatedDate);
				todayHearts.put(petUid + "_" + heartType, info);
			}
		}
		saveTodayHearts();
	}
	
	/**
	 * Parses the same way as updatePetHeartInfo, reading from the body's "pets" array, and saves
	 * only when needSave is set.
	 */
	public void updateBestFriendTodayHeartInfo(JSONObject body, boolean needSave) {
		JSONArray pets = JSONUtil.getJsonArray(body, "pets");
		int petCount = pets.length();
		
		for(int petIndex = 0; petIndex < petCount; petIndex++) {
			JSONObject pet = JSONUtil.getJsonObject(pets, petIndex);
			String petUid = JSONUtil.getJsonString(pet, "petUid");
			String hearts = JSONUtil.getJsonString(pet, "heartCnt");
			// 하트정보가 없으면 초기화시킴
			if ( TextUtil.isEmpty(hearts) ) {
				hearts = "0";
				for(int k = 0; k < heartTypeCount-1; k++) {
					hearts += "/0";
				}
			}
			String[] heartVals = hearts.split("\\/");
			int heartCount = heartVals.length;
			
			long updatedDate = JSONUtil.getJsonLong(pet, "lastModDate", 0) * 1000;
			
			for(int k = 0; k < heartCount; k++) {
				if ( k >= heartTypeCount ) break;
				
				String heartType = heartTypes[k];
				int heartVal = Integer.valueOf(heartVals[k]);
				TodayHeartInfo info = new TodayHeartInfo(petUid, heartType, heartVal, updatedDate);
				todayHearts.put(petUid + "_" + heartType, info);
			}
			
		}
		if ( needSave ) {
			saveTodayHearts();
		}
	}
	
	@Override
	public void onCommandCompleted(Command request) {
		syncRequest = null;
		
		JSONCommand apiCommand = (JSONCommand)request;
		JSONObject body = apiCommand.getBody();
		if ( !networkTesting && request.getErrorCode() == 0 && body != null ) {
			JSONObject resultBody = apiCommand.getBody();
			long oldHeartCount = MyProfile.getProfile().getHeart();
			long myHeart = JSONUtil.getJsonLong(resultBody, "myHeart", MyProfile.getProfile().getHeart());
			
			// 성공시에...
			failCount = 0;
			retryInterval = minuteMillis;
			// 서버에 전송했던 하트는 대기 목록에서 삭제함
			ArrayList<AddHeartInfo> sendingList = (ArrayList<AddHeartInfo>)apiCommand.getData();
			// Removal uses List.remove(Object), so entries must match the snapshot by equals.
			for(AddHeartInfo info : sendingList) {
				pendingHearts.remove(info);
			}
			MyProfile.getProfile().updateHeart(myHeart);
			myHeartTime = Math.max(myHeartTime, JSONUtil.getJsonLong(body, "myTime", myHeartTime));
			
			// 사용자 데이터 일부 갱신
			MyProfile.getInstance().setLoginData(resultBody, false);
			
			savePendingHearts();
			
			long newHeartCount = MyProfile.getProfile().getHeart();
			if ( Logger.canLog ) {
				Logger.writeLog(Logger.TAG_HEART, "Sync Succeeded - OldCount : " + oldHeartCount + ", New Count : " + newHeartCount);
			}
			
			// 하트를 다시 보낼 게 있으면 전송함
			syncCount(false);
			
		} else {
			if ( Logger.canLog ) {
				Logger.writeLog(Logger.TAG_HEART, "Sync Failed");
			}
			scheduleRetry();
		}
	}
	
	/**
	 * The alarm uses the current interval before doubling: the first failure retries in 1 min,
	 * then 2, 4 and so on, with 64 capped to 60. During SetHeart maintenance both the alarm and
	 * the next interval are 2 h.
	 */
	void scheduleRetry() {
		long nextRetryTime = System.currentTimeMillis() + retryInterval;
		if ( Logger.canLog ) {
			Logger.writeLog(Logger.TAG_HEART, "Sync Reserved Time : " + TimeUtil.getDateTimeString(nextRetryTime));
		}
		failCount++;
		retryInterval = (int)(minuteMillis * Math.pow(2.0, failCount));
		if ( retryInterval > (1 * hourMillis)) {
			retryInterval = (1 * hourMillis);
		}
		
		if (JSONCommand.isMaintenanceAPI(Constants.getAPIUrl("SetHeart"))) {
			retryInterval = hourMillis * 2;
			nextRetryTime = System.currentTimeMillis() + retryInterval;
		}
		
		Context context = AppInfo.getInstance().getContext();
		Intent alarmIntent = new Intent();
		alarmIntent.setAction("com.qualavik.mylittlepet.ALARM");
		alarmIntent.setPackage(context.getPackageName());
		alarmIntent.putExtra("cmd", "syncHeart");
		// Request code 16 with FLAG_UPDATE_CURRENT makes a newer retry replace the pending one,
		// and RTC fires without waking the device.
		PendingIntent p = PendingIntent.getBroadcast(context, 16, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager m = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		m.set(AlarmManager.RTC, nextRetryTime, p);
	}

	/**
	 * Sums each entry's heart value, so it counts hearts, not queued entries.
	 */
	public int getPendingHeartCount() {
		int heartCount = 0;
		for(AddHeartInfo info : pendingHearts) {
			heartCount += info.getHeart();
		}
		return heartCount;
	}
	
	public void setNetworkTesting(boolean flag) {
		networkTesting = flag;
		Context context = AppInfo.getInstance().getContext();
		Toast.makeText(context, "Heart Test : " + (flag ? "ON" : "OFF"), Toast.LENGTH_SHORT).show();
	}

}
