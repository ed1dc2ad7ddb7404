/*
 * Keeps the player's game data in one shared instance: rank and high score, item levels, item
 * definitions, missions, daily play counts, the failure streak and the pet of the day. init loads
 * these fields from MyGameData.dat in the app files directory. Server JSON replies reach them
 * through updateData, applyCompleteResult, addUnlimitedItem and updateStartMissionResult. Changes
 * are mostly written back at once by saveToFile, and many also dispatch event 85 through
 * EventDispatcher. The pet of the day and its puzzle image ids come from a random generator seeded
 * by member uid and date, so they stay fixed for one user over one day.
 */
package com.qualavik.mylittlepet.global;

import android.content.Context;
import android.os.Bundle;
import android.text.format.Time;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.pattern.EventDispatcher;
import app.pattern.JSONCommand;
import app.util.FileUtil;
import app.util.JSONUtil;
import app.util.TimeUtil;

import com.qualavik.mylittlepet.data.GameItemInfo;
import com.qualavik.mylittlepet.data.GameMission;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameDataManager {

	/**
	 * Single shared instance, created lazily by getInstance and dropped by logout.
	 */
	static GameDataManager instance = null;
	
	public static GameDataManager getInstance() {
		if (instance == null) instance = new GameDataManager();
		return instance;
	}

	/**
	 * Server time in milliseconds of the last pet pick; checkDayChange compares it against the
	 * current time to detect a new day.
	 */
	long lastDay;
	String todayPetId;
	String[] puzzleIds;
	/**
	 * Set by checkDayChange and kept, also across restarts, until resetDayChanged clears it.
	 */
	boolean dayChanged;
	
	/**
	 * Candidates for the pet of the day; every id here appears in at least one of petGroups, so
	 * buildPuzzleIds finds a group for each.
	 */
	String[] petIds = new String[] { "1004", "1005", "1010", "1013", "1015", "1016", "1017",
		"1021", "2002", "2003", "2004", "2005" };
	
	/**
	 * Each group must hold exactly five distinct ids because buildPuzzleIds fills a five-slot
	 * array. A pet listed in several groups, such as 1015, uses the first group that lists it.
	 */
	String[][] petGroups = new String[][] {
		{ "1004", "1010", "1015", "1017", "2002" },
		{ "1005", "1013", "1015", "1016", "2004" },
		{ "1004", "1017", "1021", "2002", "2005" },
		{ "1010", "1013", "1015", "1016", "2003" }
	};

	/**
	 * True while a heart reward still has to be reported to the ProcHeartReward API; persisted
	 * with the other fields.
	 */
	boolean procHeartReward;
	/**
	 * Restores every persisted field from the bundle file, and a missing file leaves the defaults.
	 * The keys must match those in saveToFile, including "clear" for clearCount and "isDayChanged"
	 * for dayChanged. Any throwable while reading deletes the data files and drops the singleton,
	 * so getInstance then builds a fresh, empty manager.
	 */
	public void init(Context context) {
		try {
			Bundle bundle = FileUtil.readBundleFromFile(GameDataManager.class.getClassLoader(), getDataFilePath(context));
			if (bundle != null) {
				lastRankDate = bundle.getInt("lastRankDate");
				myHighScore = bundle.getInt("myHighScore");
				myRank = bundle.getInt("myRank");
				myItemCounts = bundle.getIntArray("myItemCounts");
				itemInfos = bundle.getParcelableArrayList("itemInfos");
				missions = bundle.getParcelableArrayList("missions");
				today = bundle.getInt("today");
				clearCount = bundle.getInt("clear");
				totalToday = bundle.getInt("totalToday");
				totalClear = bundle.getInt("totalClear");
				successiveFailCount = bundle.getInt("successiveFailCount");
				lastDay = bundle.getLong("lastDay");
				todayPetId = bundle.getString("todayPetId");
				puzzleIds = bundle.getStringArray("puzzleIds");
				dayChanged = bundle.getBoolean("isDayChanged");
				procHeartReward = bundle.getBoolean("procHeartReward");
				lastPlayedLevel = bundle.getInt("lastPlayedLevel");
				defaultTotal = bundle.getInt("defaultTotal");
			}
		} catch(Throwable t) {
			// 파일 삭제
			logout(context);
			getInstance();
		}
	}

	/**
	 * Deletes the data file and the file at the same path with a trailing underscore, then clears
	 * the singleton. This object keeps its fields, but getInstance will build a new one.
	 */
	public void logout(Context context) {
		FileUtil.deleteFile(getDataFilePath(context));
		FileUtil.deleteFile(getDataFilePath(context) + "_");
		instance = null;
	}
	
	
	/**
	 * Any new persisted field needs a key here and the matching read in init.
	 */
	public void saveToFile(Context context) {
		Bundle bundle = new Bundle();
		bundle.putInt("lastRankDate", lastRankDate);
		bundle.putInt("myHighScore", myHighScore);
		bundle.putInt("myRank", myRank);
		bundle.putIntArray("myItemCounts", myItemCounts);
		bundle.putParcelableArrayList("itemInfos", itemInfos);
		bundle.putParcelableArrayList("missions", missions);
		bundle.putInt("today", today);
		bundle.putInt("clear", clearCount);
		bundle.putInt("totalToday", totalToday);
		bundle.putInt("totalClear", totalClear);
		bundle.putInt("successiveFailCount", successiveFailCount);
		bundle.putLong("lastDay", lastDay);
		bundle.putString("todayPetId", todayPetId);
		bundle.putStringArray("puzzleIds", puzzleIds);
		bundle.putBoolean("isDayChanged", dayChanged);
		bundle.putBoolean("procHeartReward", procHeartReward);
		bundle.putInt("lastPlayedLevel", lastPlayedLevel);
		bundle.putInt("defaultTotal", defaultTotal);
		FileUtil.saveBundleToFile(bundle, getDataFilePath(context));
	}

	String getDataFilePath(Context context) {
		return context.getFilesDir() + "/MyGameData.dat";
	}
	
	int lastRankDate;
	public int getUpdateDate() {
		return GameConfig.getInstance().getUpdateDate();
	}

	/**
	 * A mission result resets the failure streak and any other result adds one; three failures
	 * then one success give 1, 2, 3, 0. With no server reply the counter is saved here; with a
	 * reply, updateData saves it.
	 */
	public void applyCompleteResult(JSONObject result, boolean isMissionResult) {
		if (isMissionResult) successiveFailCount = 0;
		else ++successiveFailCount;
		if (result != null) updateData(result);
		else saveToFile(AppInfo.getInstance().getContext());
	}	
	
	/**
	 * Scalar fields change only when their key is present, while the item and mission lists are
	 * replaced as a whole when their arrays are present. Afterwards config goes to GameConfig with
	 * updateDate, 0 if absent, then everything is saved and event 85 is dispatched.
	 */
	public void updateData(JSONObject result) {
		int updateDate = JSONUtil.getJsonInt(result, "updateDate", 0);
		if (result.has("lastRankDate")) lastRankDate = JSONUtil.getJsonInt(result, "lastRankDate", 0);
		JSONObject myItem = JSONUtil.getJsonObject(result, "user");
		if (myItem != null) {
			if (myItem.has("rank")) myRank = JSONUtil.getJsonInt(myItem, "rank", myRank);
			if (myItem.has("score")) myHighScore = JSONUtil.getJsonInt(myItem, "score", myHighScore);
			if (myItem.has("level")) MyProfile.getProfile().setGameLevel(JSONUtil.getJsonInt(myItem, "level", MyProfile.getProfile().getGameLevel()));
			if (myItem.has("heart")) MyProfile.getProfile().setHeart(JSONUtil.getJsonLong(myItem, "heart", MyProfile.getProfile().getHeart()));
			// Runs even without an items key, so the counts follow whatever getJsonString returns,
			// and a null clears them. No save or event happens here, since the end of this method
			// does both.
			updateMyItems(JSONUtil.getJsonString(myItem, "items"), false);
			if (myItem.has("today")) today = JSONUtil.getJsonInt(myItem, "today", 0);
			if (myItem.has("clear")) clearCount = JSONUtil.getJsonInt(myItem, "clear", 0);
			if (myItem.has("totalToday")) totalToday = JSONUtil.getJsonInt(myItem, "totalToday", 0);
			if (myItem.has("totalClear")) totalClear = JSONUtil.getJsonInt(myItem, "totalClear", 0);
		}
		if (result.has("defaultTotal")) defaultTotal = JSONUtil.getJsonInt(result, "defaultTotal", 0);
		
		JSONArray itemArray = JSONUtil.getJsonArray(result, "items");
		if (itemArray != null) {
			int length = itemArray.length();
			itemInfos.clear();
			for(int i=0; i<length; ++i) {
				JSONObject itemJO = JSONUtil.getJsonObject(itemArray, i);
				itemInfos.add(new GameItemInfo(itemJO));
			}
		}
		
		JSONArray missionArray = JSONUtil.getJsonArray(result, "missions");
		if (missionArray != null) {
			int length = missionArray.length();
			missions.clear();
			for(int i=0; i<length; ++i) {
				JSONObject missionJO = JSONUtil.getJsonObject(missionArray, i);
				missions.add(new GameMission(missionJO));
			}			
		}
		
		// Any present value, Y or not, calls sendProcHeartReward, which sends only when the flag
		// ended up true.
		String str = JSONUtil.getJsonString(result, "procHeartReward");
		if (str != null) {
			procHeartReward = "Y".equals(str);
			sendProcHeartReward(false);
		}
			
		GameConfig.getInstance().updateConfig(JSONUtil.getJsonObject(result, "config"), updateDate);
		saveToFile(AppInfo.getInstance().getContext());
		EventDispatcher.getInstance().dispatchEvent(85, null);
	}
	
	
	/**
	 * Reports a pending heart reward while the flag is set. Success clears the flag and saves, so
	 * later calls send nothing.
	 */
	void sendProcHeartReward(final boolean dontSendAgain) {
		if (procHeartReward) {
			JSONCommand cmd = new JSONCommand(AppInfo.getInstance().getContext(), Constants.getAPIUrl("ProcHeartReward"));
			cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
				@Override
				public void onCommandCompleted(Command cmd) {
					if (cmd.getErrorCode() == 0) {
						procHeartReward = false;
						saveToFile(AppInfo.getInstance().getContext());
						return;
					}
					// Starting with dontSendAgain false, one call makes at most two requests: the
					// first one and a single delayed retry.
					switch((Integer)cmd.getTag()) {
					case 0: /* dont resubmit automatically */ break;
					default:  {
						DelayedCommand delayedCommand = new DelayedCommand(10000);
						delayedCommand.setOnCommandResult(new Command.OnCommandCompletedListener() {
							@Override
							public void onCommandCompleted(Command delayedCmd) {
								sendProcHeartReward(true);
							}
						});
						delayedCommand.execute();
						break;
					}
					}
				}
			});
			// Tag 0 means a failure is not retried. Tag 1 makes a failure schedule one more
			// attempt after 10000 ms, which is sent with tag 0.
			cmd.setTag(dontSendAgain ? 0 : 1);
			cmd.execute();			
		}
	}


	
	/**
	 * Item definitions from the server, searched by two-letter id in getItemInfo.
	 */
	ArrayList<GameItemInfo> itemInfos = new ArrayList<GameItemInfo>();
	ArrayList<GameMission> missions = new ArrayList<GameMission>();
	/**
	 * Daily play counters from the server; canPlayGame compares today against totalToday, where -1
	 * means no limit.
	 */
	int today;
	int clearCount;
	int totalToday;
	int totalClear;
	int defaultTotal;
	int lastPlayedLevel;
	
	public int getLastRankDate() { return lastRankDate; }
	public int getMyHighScore() { return myHighScore; }
	public int getMyRank() { return myRank; }
	/**
	 * Counts and levels are the same stored value.
	 */
	public int getMyItemCount(GameItemType type) { return getMyItemLevel(type); }
	
	/**
	 * Returns 0 when there is no definition for the item, which always holds for Master.
	 */
	public float getMyItemEffect(GameItemType type) {
		GameItemInfo item = getItemInfo(type);
		if (item == null) return 0.f;
		return item.getEffect(getMyItemLevel(type));
	}
	
	/**
	 * Master comes from the profile's master grade. Other types index myItemCounts by enum
	 * ordinal: with "3,0,1", Timer is 3, Cross 0 and Combo 1, while MagicPortion, Pig and
	 * Unlimited fall past the end and read 0.
	 */
	public int getMyItemLevel(GameItemType type) {
		if (type == GameItemType.Master) 
			return MyProfile.getProfile().getMasterGrade();
		if (myItemCounts == null) return 0;
		int idx = type.ordinal();
		if (idx >= myItemCounts.length) return 0;
		return myItemCounts[idx];
	}
	
	/**
	 * True only when a definition exists with a max level above 1, never for Master.
	 */
	public boolean hasItemLevel(GameItemType type) {
		if (type == GameItemType.Master) return false;
		GameItemInfo itemInfo = getItemInfo(type);
		if (itemInfo == null) return false;
		return itemInfo.getMaxLevel() > 1;
	}
	
	public boolean isMyItemMaxLevel(GameItemType type) {
		return getMyItemLevel(type) >= getItemInfo(type).getMaxLevel();
	}
	
	public ArrayList<GameMission> getGameMissions() {
		return missions;
	}
	
	/**
	 * Mission numbers start at 1: no 1 returns the first mission, and 0 or anything above the list
	 * size returns null.
	 */
	public GameMission getGameMission(int no) {
		--no;
		if (no >= 0 && no < missions.size()) return missions.get(no);
		return null;
	}
	
	/**
	 * Order matters, since each ordinal is a position in the server's comma-separated item string.
	 */
	public enum GameItemType {
		Timer, Cross, Combo, MagicPortion, Pig, Master, Unlimited
	};
	
	/**
	 * Linear search by id where the first matching definition wins; a type without an id gets
	 * null.
	 */
	public GameItemInfo getItemInfo(GameItemType type) {
		if (type == GameItemType.Master) return null;
		String id = getItemId(type);
		if (id == null) return null;
		for(GameItemInfo item : itemInfos) {
			if (id.equals(item.getItemId())) return item;
		}
		return null;
	}
	
	public String getItemId(GameItemType type) {
		switch(type) {
		case Timer: return "TM";
		case Cross: return "CR";
		case Combo: return "CB";
		case MagicPortion: return "MP";
		case Pig: return "KK";
		case Unlimited: return "UN";
		case Master: return null;
		}
		return null;
	}

	public int getTotalToday() { return totalToday; }
	public int getToday() { return today; }
	public int getTotalClear() { return totalClear; }
	public int getClear() { return clearCount; }
	public int getDefaultTotal() { return defaultTotal; }
	
	/**
	 * For example, today 3 of 5 allows play, and 5 of 5 does not.
	 */
	public boolean canPlayGame() { 
		if (totalToday == -1) return true;	// unlimited
		return (today < totalToday);
	}
	
	/**
	 * Per-type item levels indexed by GameItemType ordinal; null when the server sent none.
	 */
	int[] myItemCounts;
	int myHighScore;
	int myRank;
	/**
	 * Replaces all counts from the string, so "2,0" gives [2, 0]. Each piece must parse as an int,
	 * since Integer.valueOf throws otherwise. Only dispatchEv true saves and dispatches event 85;
	 * updateData passes false and does both itself.
	 */
	public void updateMyItems(String itemStr, boolean dispatchEv) {
		if (itemStr == null) myItemCounts = null;
		else {
			String[] values = itemStr.split(",");
			myItemCounts = new int[values.length];
			for(int i=0; i<values.length; ++i) {
				String itemStr2 = values[i];
				myItemCounts[i] = Integer.valueOf(itemStr2);
			}
		}
		if (dispatchEv) {
			saveToFile(AppInfo.getInstance().getContext());
			EventDispatcher.getInstance().dispatchEvent(85, null);
		}
	}

	public void updateMyRank(int rank) {
		myRank = rank;
		saveToFile(AppInfo.getInstance().getContext());
		EventDispatcher.getInstance().dispatchEvent(85, null);
	}
	
	int successiveFailCount;
	public int getSuccesiveFailCount() { return successiveFailCount; }
	
	/**
	 * A new day per TimeUtil.isSameDay sets the flag and picks a new pet, which also moves lastDay
	 * to now and saves.
	 */
	public void checkDayChange() {
		long now = AppConfig.getCurrentServerTime();
		if (TimeUtil.isSameDay(now, lastDay)) return;
		// day changed !
		dayChanged = true;
		pickTodayPet(now);
	}
	
	/**
	 * The seed is the hash of the member uid followed by year, 0-based month and day of month,
	 * joined as text, so the same user and date always yield the same pet.
	 */
	void pickTodayPet(long now) {
		lastDay = now;
		Time t2 = new Time();
		t2.set(lastDay);
		Random r = new Random();
		r.setSeed((MyProfile.getInstance().getMemberUid() + t2.year + t2.month + t2.monthDay).hashCode());
		int nextValue = r.nextInt(petIds.length);
		todayPetId = petIds[nextValue];
		puzzleIds = buildPuzzleIds(todayPetId);
		
		saveToFile(AppInfo.getInstance().getContext());
	}
	
	/**
	 * Takes the first group containing petId, puts the pet first, then the group's other members
	 * in order: 1013 gives g_1013, g_1005, g_1015, g_1016, g_2004. Returns null if no group holds
	 * the id.
	 */
	String[] buildPuzzleIds(String petId) {
		String[] result = null;
		for(int i=0; i<petGroups.length; ++i) {
			String sameGroup[] = petGroups[i];
			int count = sameGroup.length;
			boolean found = false;
			for(int j=0; j<count; ++j) {
				if (petId.equals(sameGroup[j])) {
					found = true;
					break;
				}
			}
			if (found) {
				result = new String[5];
				result[0] = "g_" + petId;
				int idx = 1;
				for(int j=0; j<count; ++j) {
					if (sameGroup[j].equals(petId)) continue;
					result[idx++] = "g_" + sameGroup[j];
				}
				break;
			}
		}
		
		return result;
	}
	
	
	/**
	 * Picks lazily when nothing is stored yet; this sets lastDay and saves but leaves dayChanged
	 * alone.
	 */
	public String getTodayPetId() {
		if (todayPetId == null) {
			pickTodayPet(AppConfig.getCurrentServerTime());
		}
		return todayPetId;
	}
	
	/**
	 * Same lazy pick as getTodayPetId, which sets the pet and its images together.
	 */
	public String[] getPuzzleImageList() {
		if (puzzleIds == null) {
			pickTodayPet(AppConfig.getCurrentServerTime());
		}
		return puzzleIds;
	}
	
	public boolean isDayChanged() { return dayChanged; }
	/**
	 * Saved at once, so the flag stays cleared after a restart.
	 */
	public void resetDayChanged() { 
		dayChanged = false;
		saveToFile(AppInfo.getInstance().getContext());
	}
	
	/**
	 * Keeps the old totalToday when the reply lacks it.
	 */
	public void addUnlimitedItem(JSONObject result) {
		totalToday = JSONUtil.getJsonInt(result, "totalToday", totalToday);
		saveToFile(AppInfo.getInstance().getContext());
		EventDispatcher.getInstance().dispatchEvent(85, null);
	}

	/**
	 * The today count is saved and announced only through updateMyItems, so only when the reply
	 * carries items.
	 */
	public void updateStartMissionResult(JSONObject result) {
		today = JSONUtil.getJsonInt(result, "today", today);
		String items = JSONUtil.getJsonString(result, "items");
		if (items != null) updateMyItems(items, true);
	}
	
	
	public int getLastPlayedLevel() { return lastPlayedLevel; }
	/**
	 * Does nothing when the level is unchanged; the caller chooses whether to write the file.
	 */
	public void setLastPlayedLevel(int lastPlayedLevel, boolean save) { 
		if (this.lastPlayedLevel == lastPlayedLevel) return;
		this.lastPlayedLevel = lastPlayedLevel;
		if (save) saveToFile(AppInfo.getInstance().getContext());
	}
	
	
}
