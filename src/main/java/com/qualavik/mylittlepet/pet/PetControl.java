/*
 * Adds pet behaviour to a balloon-capable object control: it saves and restores the pet's home
 * position and persistent state flags, runs heart and daily-gift rewards, tracks feeding, and
 * shows speech and notice decorations. Position is stored as fractions of the background size, and
 * state flags plus heart cool times are stored in per-pet files in the app's files directory.
 * setUserPetInfo must come first, because the load and save methods return early while userPetInfo
 * is null. A heart that is on screen is also recorded in a static map keyed by pet uid. A later
 * control for the same pet can then show it again until it expires.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;

import app.pattern.EventDispatcher;
import app.util.FileUtil;
import app.util.Logger;
import app.util.NetUtil;
import app.util.TextUtil;
import app.util.TimeUtil;

import com.qualavik.mylittlepet.data.AddHeartInfo;
import com.qualavik.mylittlepet.data.ExclamationData;
import com.qualavik.mylittlepet.data.HeartTable;
import com.qualavik.mylittlepet.data.InteractiveLog;
import com.qualavik.mylittlepet.data.PetHeartCoolTime;
import com.qualavik.mylittlepet.data.ScenarioHistory;
import com.qualavik.mylittlepet.data.TodayHeartInfo;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.global.AppConfig;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.ExclamationMngr;
import com.qualavik.mylittlepet.global.GlobalStateManager;
import com.qualavik.mylittlepet.global.HeartManager;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.RawData;
import com.qualavik.mylittlepet.global.SoundManager;
import com.qualavik.mylittlepet.global.SpeechSessionMngr;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class PetControl extends ObjBalloonControl {
	public PetControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public PetControl(Context context, boolean isDesktopMode) {
		super(context, isDesktopMode);
	}
	/**
	 * Gates addHeart and the restoring of pending hearts in onObjResourceResult; it starts false,
	 * so no heart appears until a caller enables it.
	 */
	public void setCanReceiveHeart(boolean canReceive) 
	{
		canReceiveHeart = canReceive;
	}
	
	@Override
	public void clearAll(boolean clearView) 
	{
		// The feed time is settled before the scenario is ended, so a hungry scenario that has
		// already run past feedDelayMillis still counts as a feeding when the control is cleared.
		applyHungryFeedTime();
		
		if ( currentScenario != null )
		{
			// The scenario is reported with its elapsed wall-clock duration before super.clearAll
			// runs.
			handleScenarioEnd(currentScenario, System.currentTimeMillis() - scenarioStartTime);
		}
		
		super.clearAll(clearView);
		
		inDateView = null;
		
		if ( heartDecoView != null )
		{
			heartDecoView = null;
			// State is saved when a heart deco is dropped so that the cool times held in
			// userPetInfo are written out.
			savePetState();
		}
		if ( giftDecoView != null )
		{
			giftDecoView = null;
		}
		
		hideMicDecoView();
	}
	/**
	 * Minimum time, 3000 ms, that a hungry scenario must have been playing before
	 * applyHungryFeedTime records a feeding.
	 */
	final long feedDelayMillis = 1000 * 3;	// 3sec
	/**
	 * Wall-clock start of the running hungry scenario, or 0 when none is pending;
	 * applyHungryFeedTime resets it to 0.
	 */
	protected long hungryScenarioTime;
	
	public float getLastFenceRY()
	{
		return lastFenceRY;
	}
	
	/// 펫의 실제 데이터와 관련된 UserPet모델 객체
	protected UserPetInfo userPetInfo;
	
	public void setUserPetInfo(UserPetInfo petInfo)
	{
		userPetInfo = petInfo;
		
		loadPetState();
	}
	
	public UserPetInfo getUserPetInfo()
	{
		return userPetInfo;
	}
	
	/// PET이 날수 있는지 여부
	protected Boolean canFly;
	public boolean canFly()
	{
		// Worked out on the first call and cached in the Boolean for later calls; it is true only
		// for four fixed object ids.
		if ( canFly == null )
		{
			canFly = "1014".equals(objId) || "1021".equals(objId) || "1023".equals(objId) || "1024".equals(objId);
		}
		return canFly;
	}
	
	protected String getHomeSettingDataFilename()
	{
		// One file per pet uid; removeSavedData also deletes a sibling file with a "_" suffix.
		return getContext().getFilesDir() + "/Pet_" + userPetInfo.getObjId() + ".dat";
	}
	protected String getPetStateDataFilename()
	{
		return getContext().getFilesDir() + "/PetState_" + userPetInfo.getObjId() + ".dat";
	}
	// 홈펫의 경우 위치브 BG 크기에 대한 비율로 저장함으로써 해상도가 바뀌었을때도 같은 위치에 오도록 함.
	protected float lastFenceRY;
	
	/// 홈펫 위치 설정
	public void loadHomePetSetting()
	{
		// Positions are restored only in desktop mode and only once pet info is set.
		if ( !isDesktopMode || userPetInfo == null )
			return;
		
		Bundle data = FileUtil.readBundleFromFile(getContext().getClassLoader(), getHomeSettingDataFilename());
		if (data != null )
		{
			int bgWidth = getBGWidth();
			int bgHeight = getBGHeight();
			
			// A missing key falls back to a random fraction; for example, draws of 300 and 250
			// give rx 0.5 and ry 0.5, which is (540, 960) on a 1080x1920 background.
			float rx = data.getFloat("x", ((float)Constants.getRandomInt(600) + 200)/1000);
			float ry = data.getFloat("y", ((float)Constants.getRandomInt(500) + 250)/1000);
			// x is clamped to [0,1] and y to [0.1,0.9]; the clamped y is kept in lastFenceRY for
			// saveHomePetSetting to reuse while the pet is fenced.
			if ( rx < 0 ) rx = 0; else if ( rx > 1) rx = 1;
			
			{
				if ( ry < 0.1f ) ry = 0.1f; else if ( ry > 0.9f) ry = 0.9f;
				lastFenceRY = ry;
			}
			objPosition.x = (int) (bgWidth*rx);
			objPosition.y = (int) (bgHeight*ry);
		}
		else
		{
			// With no saved file, the pet gets the same random placement as for missing keys, and
			// it is not written back here.
			int bgWidth = getBGWidth();
			int bgHeight = getBGHeight();
			
			/// 펫 x,y 초기값 설정
			float rx = ((float)Constants.getRandomInt(600) + 200)/1000;
			float ry = ((float)Constants.getRandomInt(500) + 250)/1000;
			if ( rx < 0 ) rx = 0; else if ( rx > 1) rx = 1;
			if ( ry < 0.1f ) ry = 0.1f; else if ( ry > 0.9f) ry = 0.9f;
			objPosition.x = (int) (bgWidth*rx);
			objPosition.y = (int) (bgHeight*ry);
			
			lastFenceRY = ry;
		}
	}
	
	/// 최초 시작 펫 state 지정
	static public void setInitialState(String objId, HashMap<String, Boolean> states)
	{
		// Writes a state file for an object before any control exists; only entries set to true
		// are stored, and if none are true the "state" bundle is null.
		Bundle data = new Bundle();
		
		Iterator<String> it = states.keySet().iterator();
		
		Bundle stateBundle = null;
		if ( Logger.canLog ) Logger.writeLog(Logger.TAG_STATE, "Save Initial States");
		while ( it.hasNext() )
		{
			String key = it.next();
			Boolean value = states.get(key);
			if ( !value ) continue;
	
			if ( stateBundle == null ) stateBundle = new Bundle();
			if ( Logger.canLog ) Logger.writeLog(Logger.TAG_STATE, "Save Initial State : key - " + key);
			stateBundle.putBoolean(key, value);
		}
		data.putBundle("state", stateBundle);
		
		// The path follows the getPetStateDataFilename pattern, so objId must equal the uid later
		// returned by userPetInfo.getObjId() for loadPetState to find this file.
		FileUtil.saveBundleToFile(data, AppInfo.getInstance().getContext().getFilesDir() + "/PetState_" + objId + ".dat");
	}
	
	public void loadPetState()
	{
		if ( userPetInfo == null ) return;
		
		// Flags are cleared and checkFleeState is run first; the flags from the file are then
		// added on top.
		state.clear();
		checkFleeState();
		
		Bundle data = FileUtil.readBundleFromFile(getContext().getClassLoader(), getPetStateDataFilename());
		if ( data != null )
		{
			if ( Logger.canLog ) Logger.writeLog(Logger.TAG_STATE, "Load States");
			Bundle stateBundle = data.getBundle("state");
			if ( stateBundle != null )
			{
				Set<String> keys = stateBundle.keySet();
				for ( String key : keys )
				{
					// Presence of a key means true, because the save methods only write flags
					// whose value is true.
					state.put(key, true);
					if ( Logger.canLog ) Logger.writeLog(Logger.TAG_STATE, "Load State : key - " + key);
				}
			}
			// The Parcelable array is cast element by element to PetHeartCoolTime; if it is
			// missing, null is passed on to userPetInfo.
			Parcelable[] coolTimes = data.getParcelableArray("coolTimes");
			PetHeartCoolTime[] castCoolTimes = null;
			if ( coolTimes != null )
			{
				int len = coolTimes.length;
				castCoolTimes = new PetHeartCoolTime[len];
				
				for ( int i = 0; i < len; ++ i )
					castCoolTimes[i] = (PetHeartCoolTime) coolTimes[i];
			}
			userPetInfo.updateLastHeartTimes(castCoolTimes);
		}
		{
			// Chick-type pets always end with one stage flag: with neither flag set "chick" is
			// added, and with both set "egg" is removed. This runs even when no file exists.
			if ( PetInfo.isChick(objId) ) {
				boolean isChick = state.containsKey("chick");
				boolean isEgg = state.containsKey("egg");
				
				if ( ! isChick && ! isEgg ) 
				{
					state.put("chick", true);
				}
				if ( isChick ) 
				{
					state.remove("egg");
				}
			}
		}
	}
	
	public void saveHomePetSetting(boolean isSnapShot, boolean keepLastY)
	{
		if ( !isDesktopMode || userPetInfo == null ) return;
		
		Bundle data = new Bundle();
		int bgWidth = getBGWidth();
		int bgHeight = getBGHeight();
		
		// Position is saved as fractions of the background; for example, x 270 on a width of 1080
		// gives 0.25.
		float rx = (float) objPosition.x/bgWidth;
		float ry = (float) objPosition.y/bgHeight;
		
		if ( isSnapShot ) 
		{
			// 현재 snapshot 비율은 가로비율만 
			if ( rx < 0.5 ) rx = 0; else rx = 1.0f;
		}
		
		// When y is 0, neither key is written and an empty bundle is saved, so the next load falls
		// back to random defaults.
		if ( ry != 0) 
		{
			data.putFloat("x", rx);
			// While the "fence" state is set and keepLastY is false, the stored y stays at
			// lastFenceRY instead of the current position.
			if ( !keepLastY && getObjState("fence") )
			{
				data.putFloat("y", lastFenceRY);
			}
			else
			{
				data.putFloat("y", ry);
				lastFenceRY = ry;
			}
		}
		
		FileUtil.saveBundleToFile(data, getHomeSettingDataFilename());
	}

	public void savePetState()
	{
		if ( userPetInfo == null ) return;
		
		Bundle data = new Bundle();
		
		// Only true flags are written, and the heart cool times are written beside them;
		// loadPetState reads both back.
		Iterator<String> it = state.keySet().iterator();
		
		Bundle stateBundle = null;
		if ( Logger.canLog ) Logger.writeLog(Logger.TAG_STATE, "Save States");
		while ( it.hasNext() )
		{
			String key = it.next();
			Boolean value = state.get(key);
			if ( !value ) continue;
			
			if ( stateBundle == null ) stateBundle = new Bundle();
			if ( Logger.canLog ) Logger.writeLog(Logger.TAG_STATE, "Save State : key - " + key);
			stateBundle.putBoolean(key, value);
		}
		data.putBundle("state", stateBundle);
		data.putParcelableArray("coolTimes", userPetInfo.getLastHeartTimes());
		
		FileUtil.saveBundleToFile(data, getPetStateDataFilename());
	}
	
	public void removeSavedData()
	{
		// Each data file is deleted together with a "_"-suffixed sibling.
		String saveFilename = getHomeSettingDataFilename();
		FileUtil.deleteFile(saveFilename);
		FileUtil.deleteFile(saveFilename + "_");
		
		saveFilename = getPetStateDataFilename();
		FileUtil.deleteFile(saveFilename);
		FileUtil.deleteFile(saveFilename + "_");
	}
	
	public String getSnapshot()
	{
		// Builds a one-line debug description such as
		// "id:<objId>-name:<name>-pos:10,20-...-state:a|b", with the state keys joined by "|".
		StringBuilder sb = new StringBuilder();
		
		sb.append("id:"); sb.append(objId);
		if ( userPetInfo != null )
		{
			sb.append("-name:"); sb.append(userPetInfo.getName());
			sb.append("-uid:"); sb.append(userPetInfo.getObjId());
		}
		sb.append("-pos:"); sb.append(objPosition.x);sb.append(',');sb.append(objPosition.y);
		
		if ( currentScenario != null )
		{
			sb.append("-ScAction:");sb.append(currentScenario.getScenarioId());
		}
		if ( currentAction != null )
		{
			sb.append("-Act:");sb.append(currentAction.getActionId()); sb.append("."); sb.append(currentAction.getName());
		}
		sb.append("-viewScale:");sb.append(viewScale);
		sb.append("-viewAlpha:");sb.append(viewAlpha);
		sb.append("-actScaleX:");sb.append(etcScaleX);
		sb.append("-actScaleY:");sb.append(etcScaleY);
		sb.append("-distScale:");sb.append(distanceScale);

		String states = "";
		
		Iterator<String> it = state.keySet().iterator();
		while ( it.hasNext() )
		{
			if ( states.length() == 0 ) states = it.next();
			else
				states += "|" + it.next();
		}
		sb.append("-state:"); sb.append(states);
		
		return sb.toString();
	}
	
	void applyHungryFeedTime()
	{
		// Returns without effect when no hungry scenario is pending or no pet is set.
		if ( hungryScenarioTime == 0 || userPetInfo == null ) return;

		// Hungry scenario ran longer than the delay, then feed done
		long curTime = System.currentTimeMillis();
		// Example: a hungry scenario started at t and settled at t+5000 updates the feed time; at
		// t+2000 nothing is recorded, but the timer is still reset.
		if ( curTime - hungryScenarioTime > feedDelayMillis )
		{
			userPetInfo.updateFeedTime(curTime);
		}
		hungryScenarioTime = 0;
	}
	
	@Override
	public void normalizeRecognizedTexts(String[] texts) {
		int count = texts.length;
		
		for ( int i= 0; i < count; i++ )
		{
			// Texts are lowercased in place so the comparison with the lowercased pet name ignores
			// case.
			texts[i] = texts[i].toLowerCase();
		}

		// 펫 이름 변경
		UserPetInfo pet = userPetInfo;
		if ( pet != null )
		{
			String formalName = Constants.formalizePetName(pet.getName()).toLowerCase();
			if ( formalName.length() > 0 )
			{
				for ( int i = 0; i < count; i++ )
				{
					// Only the first text that starts with the name is rewritten, but replace
					// swaps every occurrence of the name inside that text for the placeholder.
					if ( texts[i].startsWith(formalName) )
					{
						texts[i] = texts[i].replace(formalName, "[PET_NAME]");
						break;
					}
				}
			}
		}
	}
	
	@Override
	protected Boolean checkRealtimeState(int stateHash)
	{
		// Hunger is decided here from server time: the pet is hungry once more than 21,600,000 ms
		// (6 hours) have passed since its last feed.
		if ( stateHash == Constants.STATE_HASH_HUNGRY )
		{
			if ( userPetInfo == null ) return false;
			long diff = AppConfig.getCurrentServerTime() - userPetInfo.getLastFeedTime();
			// 6 hours
			return diff > 1000 * 60 * 60 * 6;
		}
		
		Boolean ret = super.checkRealtimeState(stateHash);
		// A null from the parent means it does not know this hash, so the global state manager
		// decides.
		if ( ret == null )
		{
			ret = GlobalStateManager.getInstance().checkRealtimeState(stateHash);
		}
		return ret;
	}
	
	public boolean isMyPet()
	{
		if ( userPetInfo == null ) return false;
		
		// A pet counts as mine when its uid is found in the profile's pet list.
		if ( MyProfile.getPets().findMyPetInfoFromPetUid(userPetInfo.getObjId()) != null )
			return true;
		
		return false;
	}
	
	public boolean isWildPet()
	{
		if ( userPetInfo == null ) return false;
		
		// Only visiting pets can be street pets; any other info type gives false.
		if ( userPetInfo instanceof VisitingPetInfo )
		{
			VisitingPetInfo visitPetInfo = (VisitingPetInfo) userPetInfo;
			
			return visitPetInfo.isStreetPet();
		}
		return false;
	}
	
	@Override
	public void setObjPersistentState(String key, boolean value) 
	{
		super.setObjPersistentState(key, value);
		
		// Each persistent flag change is written to the state file at once.
		savePetState();
	}
	
	@Override
	protected void playNewScenario(Scenario scenario, boolean force, ObjControl sourceObj)
	{
		if ( Constants.IS_SCENARIO_HISTORY_ON && scenario != null )
		{
			ScenarioHistory history = new ScenarioHistory();
			history.scenario = scenario;
			history.time = System.currentTimeMillis();
			history.petInfo = objResource != null ? (PetInfo)objResource.getObjInfo() : null;
			// When scenario history is on, each new scenario is broadcast as event 37 with its
			// start time and pet info.
			EventDispatcher.getInstance().dispatchEvent(37, history);
		}
		
		// The balloon right is always released, then taken again only outside desktop mode or when
		// the scenario is forced.
		releaseBalloonRight();
		
		if ( !isDesktopMode || force )
			requestBalloonRight(true);
		
		// Any non-hungry or null scenario settles a pending hungry timer; a hungry scenario
		// restarts the timer without settling the previous one.
		if ( scenario == null || !scenario.getName().startsWith("hungry") )
			applyHungryFeedTime();
		else
			hungryScenarioTime = System.currentTimeMillis();
		
		super.playNewScenario(scenario, force, sourceObj);
	}
	
	@Override
	protected void onAttachedToWindow() 
	{
		super.onAttachedToWindow();
		// Event 24 is watched only in desktop mode; it is registered on attach and removed on
		// detach, so the dispatcher keeps no detached control.
		if ( isDesktopMode )
			EventDispatcher.getInstance().registerObserver(24, this);
	}

	@Override
	protected void onDetachedFromWindow() 
	{
		super.onDetachedFromWindow();
		if ( isDesktopMode )
			EventDispatcher.getInstance().unregisterObserver(24, this);
	}
	
	@Override
	public void onEventDispatched(int eventId, Object data) 
	{
		switch( eventId )
		{
			case 24:
				// Event 24 re-applies the final position to the view.
				updateObjPosition(finalObjPosition.x, finalObjPosition.y, true);
				break;
				
			default:
				super.onEventDispatched(eventId, data);
				break;
		}
	}
	
	// 회전 이후 새로운 위치로 보정
	public void updateRotation(Point rotBackCenter, Point prevBackSize, Point curBackSize) 
	{
		// The destination keeps its fractional position across background sizes; for example,
		// (300,600) on 600x1200 becomes (600,300) on 1200x600.
		float rx = (float)ptDest.x / prevBackSize.x;
		float ry = (float)ptDest.y / prevBackSize.y;
		
		int curX = (int)(rx*curBackSize.x);
		int curY = (int)(ry*curBackSize.y);
		
		ptDest.x = curX;
		ptDest.y = curY;
		
		moveObjPosition(rotBackCenter, true);
	}
	
	@Override
	public String decodeBalloonTag(String tag) {
		// pet_name falls back to the object info's name when no user pet is set.
		if ( tag.equals("pet_name")) 
		{
			UserPetInfo pet = getUserPetInfo();
			if ( pet == null ) 
			{
				ObjInfo objInfo = objResource.getObjInfo();
				return ( objInfo !=null ) ? objInfo.getName() : null;
			}
			else
				return pet.getName();
		}
		else if ( tag.equals("nickname")) 
		{
			return MyProfile.getProfile().getNickname(false);
		}
		else if ( tag.equals("pet_date")) 
		{
			UserPetInfo pet = getUserPetInfo();
			// The day count is formatted with comma grouping; without a pet the tag resolves to
			// null.
			if ( pet != null )
				return TextUtil.getCommaNumber(pet.getDay());
			return null;
		}
		else if ( tag.equals("pet_type"))
		{
			PetInfo petInfo = (PetInfo) objResource.getObjInfo();
			
			return petInfo.getName();
		}
		// Tags not handled here go to the parent class.
		return super.decodeBalloonTag(tag);
	}
	
	// 선물 받기 - Heart -----------------------
	protected DailyGiftBalloonDecoView giftDecoView;
	
	public void clearDailyGiftBalloon()
	{
		// Acts only when the current balloon is a daily gift; clearing it also unblocks pet
		// balloons.
		if ( balloonDecoView == null ) return;
		if ( !(balloonDecoView instanceof DailyGiftBalloonDecoView) )
			return;
		
		balloonDecoView.hide();
		blockPetBalloon = false;
		balloonDecoView = null;
	}
	
	/**
	 * Static and shared by every PetControl, keyed by pet uid. It holds a heart that is shown but
	 * not yet removed, so a new control for the same pet can show it again.
	 */
	static HashMap<String, AddHeartInfo> pendingHeartInfos = new HashMap<String, AddHeartInfo>();
	
	protected HeartDecoView heartDecoView;
	protected boolean canReceiveHeart = false;
	
	@Override
	public void onObjResourceResult(ObjResource resource) {
		super.onObjResourceResult(resource);
		
		checkShowInDateView();
		
		if ( !canReceiveHeart ) return;
		if ( userPetInfo == null || heartDecoView != null ) return;
		if ( getParent() == null ) return;
		
		// A pending heart is taken out of the map once and is shown again only if elapsedRealtime
		// is still below its stored expiry.
		AddHeartInfo prevHeart = pendingHeartInfos.get(userPetInfo.getObjId());
		if ( prevHeart == null ) return;
		
		pendingHeartInfos.remove(userPetInfo.getObjId());
		
		long expire = prevHeart.getExpireTime();
		if ( SystemClock.elapsedRealtime() < expire )
		{
			heartDecoView = new HeartDecoView(getContext(), isDesktopMode, PetControl.this);
			// A restored heart passes duration 0 with the absolute expiry, while addHeart passes a
			// duration and expiry 0.
			heartDecoView.setHeartCount(prevHeart.getType(), prevHeart.getHeart(), objId, userPetInfo.getObjId(), 0, prevHeart.getExpireTime(), userPetInfo.getFriendUid());
			heartDecoView.show(getBGWidth(), getBGHeight());
		}
	}
	
	@Override
	public void notifyAddDecoView(BaseDecoView decoView) {
		super.notifyAddDecoView(decoView);
		
		if ( decoView == heartDecoView )
		{
			// The heart's expiry is copied into its info before storing, so a restore can compare
			// against it.
			AddHeartInfo heartInfo = heartDecoView.getHeartInfo();
			heartInfo.setExprieTime(heartDecoView.getExpireTime());
			
			pendingHeartInfos.put(userPetInfo.getObjId(), heartInfo);
		}
	}
	
	@Override
	public void notifyRemoveDecoView(BaseDecoView decoView) 
	{
		super.notifyRemoveDecoView(decoView);
		
		// Removing the exclamation also lifts the balloon block set by showExclamation and
		// showInteractiveBalloon.
		if ( exclamationDecoView == decoView )
		{
			exclamationDecoView = null;
			blockPetBalloon = false;
		}
		else if ( micDecoView == decoView )
		{
			micDecoView =null;
		}
		else if (decoView == inDateView) 
		{
			inDateView = null;
		}
		else if ( decoView == heartDecoView )
		{
			// When a heart is removed, its receipt time and the cool time for the pet's grade are
			// recorded, and then saved so the cool time survives restarts.
			pendingHeartInfos.remove(userPetInfo.getObjId());
			
			String heartType = heartDecoView.getHeartInfo().getType();
			HeartTable heartTable = RawData.getInstance().getHeartTable(heartType);
			int gradeIndex = RawData.getInstance().getPetGradeIndex(objId);
			userPetInfo.setHeartReceived(heartDecoView.getHeartInfo().getType(), System.currentTimeMillis(), heartTable.getCoolTime(gradeIndex));
			heartDecoView = null;
			savePetState();
		}
		else if ( decoView == giftDecoView )
		{
			giftDecoView = null;
		}
	}
	
	public void addHeart(String type)
	{
		if ( !canReceiveHeart ) return;
		// Only one reward or exclamation deco is allowed at a time.
		if ( userPetInfo == null || heartDecoView != null || giftDecoView != null || exclamationDecoView != null ) return;
		
		HeartTable table = RawData.getInstance().getHeartTable(type);
		if ( table == null )
		{
			if ( Logger.canLog ) Logger.writeLog(Logger.TAG_HEART, String.format("No Heart Table!! : %s", type));
			return;
		}
		int gradeIndex = RawData.getInstance().getPetGradeIndex(objId);
		
		float chance = table.getRate(gradeIndex);
		int count = table.getHeartCount(gradeIndex);
		int rand = Constants.getRandomInt(100);
		long expDuration = table.getDuration(gradeIndex);
		
		// The rate acts as a percentage: with rate 30, a draw of 45 gives no heart and a draw of
		// 30 passes, since only a draw above the rate rejects.
		if ( count == 0 || rand > chance ) return;

		// Check one day heart limit
		final HeartManager manager = HeartManager.getInstance();
		TodayHeartInfo heartInfo = manager.getTodayHeartInfo(userPetInfo.getObjId(), type);
		if ( heartInfo == null ) 
		{
			if ( Logger.canLog ) Logger.writeLog(Logger.TAG_HEART, String.format("No Today Heart Info"));
			return;
		}
		
		long coolTime = table.getCoolTime(gradeIndex);
		int todayHeart = heartInfo.getTodayHeart();
		int showingHeart = HeartDecoView.getShowingHeart(type);
		long curTime = System.currentTimeMillis();
		{
			// The pet must be past its cool time for this heart type.
			if ( !userPetInfo.canReceiveHeart(type, coolTime, curTime) ) return;
		}
		
		int todayCount = table.getMaxHeart(gradeIndex);
		if ( Logger.canLog ) Logger.writeLog(Logger.TAG_HEART, String.format("Today Heart Count : %d / %d", todayHeart, todayCount));
		// A maximum of -1 means no daily limit.
		if ( todayCount != -1 ) 
		{
			// 오늘 받은 하트와 표시 중인 하트를 합쳐 최대치를 넘지 않도록 하트 수를 조정
			if ( todayHeart + count + showingHeart > todayCount )
			{
				// Example: max 10, 6 received today, 2 on screen and 5 offered gives 13, so count
				// becomes 2; with 9 received it becomes -1 and the method returns.
				count = todayCount - todayHeart - showingHeart;
			}
			if ( count <= 0 ) {
				if ( Logger.canLog ) Logger.writeLog(Logger.TAG_HEART, String.format("Max Reached!!"));
				return;
			}
		}
		
		// Granting an "adopt" heart clears the pet's newly-adopted flag.
		if ( "adopt".equals(type) )
			userPetInfo.setNewAdopted(false);
		
		// make DecoView
		hideBalloon(null, false);
		// A daily gift, when chosen, is shown in place of the heart, and no heart is shown that
		// time.
		if ( shouldShowDailyGift() ) 
		{
			giftDecoView = new DailyGiftBalloonDecoView(getContext(), isDesktopMode, PetControl.this, userPetInfo);
			giftDecoView.show(getBGWidth(), getBGHeight());
		}
		else 
		{
			heartDecoView = new HeartDecoView(getContext(), isDesktopMode, PetControl.this);
			heartDecoView.setHeartCount(type, count, objId, userPetInfo.getObjId(), expDuration, 0l, userPetInfo.getFriendUid());
			heartDecoView.show(getBGWidth(), getBGHeight());
		}
	}
	
	boolean shouldShowDailyGift()
	{
		// Only one gift balloon may exist, and at most one small gift is given per server day.
		if ( DailyGiftBalloonDecoView.hasInstance() ) return false;
		
		long lastDate = MyProfile.getProfile().getLastSmallGiftDate();
		if ( TimeUtil.isSameDay(lastDate, AppConfig.getCurrentServerTime()) ) return false;
		
		int rand = Constants.getRandomInt(1000);
		// The rate is scaled to per-mille against a draw from 1000; for example, rate 2.0 gives
		// chance 20.
		int chance = (int) 
				(RawData.getInstance().getHeartRewardRate()*10);
		
		// 내 펫의 경우는 작은 선물 확률이 높음.
		if ( MyProfile.getPets().findMyPetInfoFromPetUid(userPetInfo.getObjId()) != null )
		{
			// For my own pets the chance is raised: times 5 with one pet (20 becomes 100), and
			// times 2.5 with two pets (20 becomes 50, cast back to int).
			switch ( MyProfile.getPets().getMyPetInfos().length)
			{
				case 1: chance *= 5; break;
				case 2: chance *= 2.5; break;
			}
		}
		if ( rand >= chance ) return false;
		
		// The network is checked last, after the cheaper random checks.
		if ( !NetUtil.isInternetConnected(getContext()) ) return false;
		
		return true;
	}
	
	// 입력 관련 -------------------------------
	
	@Override
	protected void playTapSound() {
		// Tap, pick, drop and petting sounds play only outside desktop mode.
		if ( !isDesktopMode )
			SoundManager.getInstance().playSound(null, "[pet_tap.ogg]", 0);
	}
	
	@Override
	protected void playDoubleTapSound() {
		if ( !isDesktopMode )
			SoundManager.getInstance().playSound(null, "[pet_tap.ogg]", 0);
	}
	
	@Override
	protected void playPickSound() {
		if ( !isDesktopMode )
			SoundManager.getInstance().playSound(null, "[pet_pick.ogg]", 0);
	}

	@Override
	protected void playDropSound() {
		if ( !isDesktopMode )
			SoundManager.getInstance().playSound(null, "[pet_drop.ogg]", 0);
	}
	
	@Override
	protected void playStartPettingSound() {
		if ( !isDesktopMode )
			SoundManager.getInstance().playSound(null, "[pet_petting.ogg]", 0);
	}
	
	@Override
	protected void handleSingleTapAction() {
		
		// With the hidden image applied, taps do nothing; while an exclamation is shown, a tap
		// opens its popup instead of the normal action.
		if ( hiddenImageApplied) return;
		if ( exclamationDecoView != null )
		{
			exclamationDecoView.showPopup();
		}
		else
		{
			super.handleSingleTapAction();
		}
	}

	@Override
	protected void handleStartPettingScenario() {
		if ( hiddenImageApplied) return;
		
		if ( exclamationDecoView != null )
		{
			exclamationDecoView.showPopup();
		}
		else
		{
			super.handleStartPettingScenario();
			// After normal petting, the PlayPet exclamation is reset.
			ExclamationMngr.getInstance().resetExclamation(ExclamationData.ExclamationType.PlayPet);
		}
	}
	
	@Override
	protected void handleDoubleTapAction() {
		if ( hiddenImageApplied) return;
		
		if ( exclamationDecoView != null )
		{
			exclamationDecoView.showPopup();
		}
		else
		{
			super.handleDoubleTapAction();
		}
	}
	
	//  음성 인식 -----------------------
	
	protected BaseDecoView micDecoView;
	@Override
	public void showSpeechStartUI()
	{
		if ( !isDesktopMode ) return;
		
		// An existing start UI is kept; any other mic deco is hidden first, so only one mic deco
		// is shown at a time.
		if ( micDecoView != null && micDecoView instanceof SpeechStartDecoView) return;
		
		// Show Voice message
		hideMicDecoView();
		
		micDecoView = SpeechStartDecoView.getInstance(getContext(), isDesktopMode, PetControl.this);
		micDecoView.show(getBGWidth(), getBGHeight());
	}
	
	@Override
	public void showSpeechPlayUI()
	{
		if ( !isDesktopMode ) return;
		
		// Show Play icon
		hideMicDecoView();
		
		micDecoView = new SpeechPlayDecoView(getContext(), isDesktopMode, PetControl.this);
		micDecoView.show(getBGWidth(), getBGHeight());
	}
	
	@Override
	public void hideSpeechUI()
	{
		if ( !isDesktopMode ) return;

		hideMicDecoView();
	}

	@Override
	public void showSpeechErrorUI()
	{
		// Unlike the other speech UIs, the error UI shows in any mode; it is skipped only once
		// playback has stopped.
		if ( isPlayStopped ) return;
		
		// Show error message
		hideMicDecoView();
		
		micDecoView = new SpeechErrorDecoView(getContext(), isDesktopMode, PetControl.this);
		micDecoView.show(getBGWidth(), getBGHeight());
	}
	
	void hideMicDecoView()
	{
		if ( micDecoView != null )
		{
			micDecoView.hide();
			micDecoView = null;
		}
	}
	
	
	// 알림 -----------------------
	
	protected ExclamationDecoView exclamationDecoView;
	protected InDateDecoView inDateView;
	
	protected boolean showInDateView;
	public boolean isDecoClickBlocked;
	public void showInDateView(boolean show) 
	{
		// The flag is kept, so if the resource is not ready yet, onObjResourceResult shows the
		// view later.
		showInDateView = show;
		
		if ( showInDateView )
			checkShowInDateView();
		else {
			if ( inDateView != null )
				inDateView.hide();
		}
	}
	
	protected void checkShowInDateView() 
	{
		if ( !showInDateView ) return;
		// The view needs a loaded resource and an initialized control, and it is never created
		// twice.
		if ( objResource == null || !isControlInitialized || inDateView != null ) return;
		
		inDateView = new InDateDecoView(getContext(), isDesktopMode, PetControl.this, getUserPetInfo(), isMyPet());
		inDateView.show(getBGWidth(), getBGHeight());
	}
	
	public boolean isShowingExclamation()
	{
		return exclamationDecoView != null;
	}
	public boolean hasSpecialNotiViews()
	{
		if ( exclamationDecoView != null ) return true;
		if ( balloonDecoView == null ) return false;
		// A daily gift balloon counts as a special notice along with an exclamation.
		return balloonDecoView instanceof DailyGiftBalloonDecoView;
	}
	
	public boolean hasExclamation(boolean interactive)
	{
		if ( exclamationDecoView == null ) return false;
		
		// True only when the shown exclamation is of the requested interactive kind.
		return interactive == exclamationDecoView.isInteractive();
	}
	
	public void clearAllSpecialNotiViews()
	{
		if ( Logger.canLog ) Logger.writeLog(Logger.TAG_DECO, "clearAllSpecialNotiViews : " + objId);
		if ( exclamationDecoView != null )
		{
			exclamationDecoView.hide();
		}
		clearDailyGiftBalloon();
	}
	
	public void showExclamation(ExclamationData exclamation)
	{
		if ( exclamation == null ) return;
		
		if ( Logger.canLog ) Logger.writeLog(Logger.TAG_DECO, "showExclamation : " + exclamation.toString());
		
		// stop current popup
		if ( exclamationDecoView != null )
			exclamationDecoView.finishBalloon(true);
		
		// stop other session
		SpeechSessionMngr.getInstance().stopSession(this, false);
		
		// This loop needs each hide() to remove that view from decoViews, or it would not end.
		while ( decoViews.size() > 0 )
			decoViews.get(0).hide();
		// Pet balloons are blocked until the exclamation is removed in notifyRemoveDecoView.
		blockPetBalloon = true;
		exclamationDecoView = new ExclamationDecoView(getContext(), isDesktopMode, PetControl.this, exclamation, objId);
		exclamationDecoView.show(getBGWidth(), getBGHeight());
		playNewScenarioByEvent("exclamation", true);
	}
	
	public void showInteractiveBalloon(InteractiveLog log)
	{
		if ( log == null ) return;
		// Unlike showExclamation, an existing exclamation is kept and the new log is dropped.
		if ( exclamationDecoView != null )
		{
			if ( Logger.canLog ) Logger.writeLog(Logger.TAG_DECO, "Already have interactive balloon");
			return;
		}
		
		if ( Logger.canLog ) Logger.writeLog(Logger.TAG_DECO, "showInteractiveBalloon : " + log.toString());
		
		// stop other session
		SpeechSessionMngr.getInstance().stopSession(this, false);
		
		while ( decoViews.size() > 0 )
			decoViews.get(0).hide();
		blockPetBalloon = true;
		exclamationDecoView = new ExclamationDecoView(getContext(), isDesktopMode, PetControl.this, log);
		exclamationDecoView.show(getBGWidth(), getBGHeight());
		playNewScenarioByEvent("exclamation", true);
	}

	public boolean hasExclamationRes()
	{
		// False only for one fixed object id.
		return !("1021".equals(objId));
	}
	
	public void setBlockPetBalloon(boolean block)
	{
		// Lets callers block or unblock pet balloons directly; the exclamation and gift paths also
		// set this flag.
		blockPetBalloon = block;
	}
}
