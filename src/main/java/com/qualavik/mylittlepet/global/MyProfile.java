/*
 * Holds the signed-in user's data as one lazily created singleton and moves it between storage,
 * login replies and request parameters. init builds each data object from its own storage,
 * converts three older combined files when they are present, and sends the member id to the
 * external user-profile host. setLoginData passes each section of a login JSON reply to the
 * matching object and then notifies the other managers. addUserDataSerial writes each object's
 * serial, and optionally a list of requested sections, into a command. The getters return null
 * fields until init has run.
 */
package com.qualavik.mylittlepet.global;

import android.content.Context;
import android.os.Bundle;
import android.text.format.Time;

import app.pattern.EventDispatcher;
import app.pattern.JSONCommand;
import app.util.FileUtil;
import app.util.JSONUtil;
import app.util.Logger;
import app.util.PrefUtil;
import app.util.TextUtil;

import com.qualavik.mylittlepet.data.profile.MPActions;
import com.qualavik.mylittlepet.data.profile.MPBlockUser;
import com.qualavik.mylittlepet.data.profile.MPItems;
import com.qualavik.mylittlepet.data.profile.MPPets;
import com.qualavik.mylittlepet.data.profile.MPProfile;
import com.qualavik.mylittlepet.data.profile.MPRooms;
import com.qualavik.mylittlepet.data.profile.MPToys;
import com.qualavik.mylittlepet.data.profile.MPUserActionData;
import com.zenvitec.buzzscreen.extension.BuzzScreenHost;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyProfile {
	/**
	 * Bit flags for addUserDataSerial's typeFlags. Each one is a distinct power of two, so they
	 * can be combined with bitwise OR.
	 */
	public static final int FLAG_USER_DATA_PETS = 1; // 펫 정보
	public static final int FLAG_USER_DATA_ACTIONS = 2; // 유저 행동 정보
	public static final int FLAG_USER_DATA_ACHIEVEMENTS = 4; // 업적 정보
	public static final int FLAG_USER_DATA_ITEMS = 8; // 아이템 정보
	public static final int FLAG_USER_DATA_TOYS = 16; // 장난감 정보
	public static final int FLAG_USER_DATA_ROOMS = 32; // 방 정보
	public static final int FLAG_USER_DATA_NOTICE_LIST = 64; // 공지 목록
	public static final int FLAG_USER_DATA_BLOCK_USER = 128; // Block 유저 목록
	/**
	 * -1 has every bit set, so addUserDataSerial treats it as all eight sections.
	 */
	public static final int FLAG_USER_DATA_ALL = -1;

	/**
	 * 191 is the sum of every flag except FLAG_USER_DATA_NOTICE_LIST (1+2+4+8+16+32+128), which
	 * means all sections but the notice list.
	 */
	public static final int FLAG_USER_EXCEPT_NOTICE_LIST = 191;

	MPProfile profile;
	MPPets pets;
	MPActions actions;
	MPRooms rooms;
	MPItems items;
	MPToys toys;
	MPBlockUser blockUser;
	MPUserActionData userActionData;

	static MyProfile instance;

	/**
	 * Creates the instance lazily, with no locking. Creation alone leaves every data field null
	 * until init is called.
	 */
	public static MyProfile getInstance() {
		if (instance == null)
			instance = new MyProfile();
		return instance;
	}
	
	/**
	 * True only when a registration date is set, at least one pet exists and at least one room
	 * exists. init must already have built profile, pets and rooms.
	 */
	public boolean isLoginDataReady() {
		return profile.getRegDate() != 0L && 
				pets.getMyPetInfos() != null && 
				pets.getMyPetInfos().length != 0 &&
				rooms.getMyRoomCount() > 0;
	}
	
	public static MPProfile getProfile() { return getInstance().profile; }
	public static MPPets getPets() { return getInstance().pets; }
	public static MPActions getActions() { return getInstance().actions; }
	public static MPRooms getRooms() { return getInstance().rooms; }
	public static MPItems getItems() { return getInstance().items; }
	public static MPToys getToys() { return getInstance().toys; }
	public static MPBlockUser getBlockUser() { return getInstance().blockUser; }
	public static MPUserActionData getUserActionData() { return getInstance().userActionData; }

	/**
	 * Prefers the id in the loaded profile. Falls back to the "memberUid" preference when there is
	 * no profile or the profile has no id, and may return null.
	 */
	public String getMemberUid() {
		String memberUid = profile == null ? null : profile.getMemberUid();
		return (memberUid == null) ? PrefUtil.getStrValue(AppInfo.getInstance().getContext(), "memberUid", null) : memberUid;
	}
	
	public boolean hasAccount() {
		return !TextUtil.isEmpty(getMemberUid());
	}

	/**
	 * Profile, pets and actions share one combined bundle, and rooms, items and toys share a
	 * second. The block list has a third bundle. The user action data has none and always loads
	 * with null.
	 */
	public void init(Context context) {
		String filename1 = context.getFilesDir() + "/login2.dat";
		Bundle bundle1 = FileUtil.readBundleFromFile(MyProfile.class.getClassLoader(), filename1);

		profile = new MPProfile();
		profile.loadFromFile(context, bundle1);
			
		pets = new MPPets();
		pets.loadFromFile(context, bundle1);
			
		actions = new MPActions();
		actions.loadFromFile(context, bundle1);
			
		String filename2 = context.getFilesDir() + "/myRoomInfo2.dat";
		Bundle bundle2 = FileUtil.readBundleFromFile(MyProfile.class.getClassLoader(), filename2);
		
		rooms = new MPRooms();
		rooms.loadFromFile(context, bundle2);
			
		items = new MPItems();
		items.loadFromFile(context, bundle2);
			
		toys = new MPToys();
		toys.loadFromFile(context, bundle2);

		userActionData = new MPUserActionData();
		userActionData.loadFromFile(context, null);

		String filename5 = context.getFilesDir() + "/BlockList.dat";
		Bundle bundle5 = FileUtil.readBundleFromFile(MyProfile.class.getClassLoader(), filename5);

		blockUser = new MPBlockUser();
		blockUser.loadFromFile(context, bundle5);
		
		// update new file
		if (bundle5 != null) {
			blockUser.saveToFile(context);	
			FileUtil.deleteFileWthBackup(filename5);
		}

		// The two other groups keep the same order, saving every object before deleting. Deleting
		// first would lose the only copy of the data.
		if (bundle1 != null) {
			profile.saveToFile(context);
			pets.saveToFile(context);
			actions.saveToFile(context);
			FileUtil.deleteFileWthBackup(filename1);
		}

		if (bundle2 != null) {
			rooms.saveToFile(context);
			items.saveToFile(context);
			toys.saveToFile(context);
			FileUtil.deleteFileWthBackup(filename2);
		}
		
		Logger.writeLog(Logger.TAG_LIFECYCLE, "MyProfile Init - memberUid : " + getMemberUid());
		Logger.writeLog(Logger.TAG_LIFECYCLE, "MyProfile Init - isLoginDataReady : " + isLoginDataReady());
		
		// Runs only when an account exists. The external profile gets the member id, a fixed
		// gender "F" and a birth year 15 years before the current year, so year Y gives Y - 15.
		if (hasAccount()) {
			Time time = new Time();
			time.setToNow();
			int birthYear = time.year - 15;
			
			BuzzScreenHost
			.getUserProfile()
			.setUserId(getProfile().getMemberUid())
			.setGender("F")
			.setBirthYear(birthYear)
			.sync();
		}		
	}
	
	/**
	 * Clears preferences and every data object, drops the singleton and calls init on a new one.
	 * This object is discarded, so callers must call getInstance() again afterwards. The other
	 * managers and the external profile are reset after that.
	 */
	public void logout() {
		Context context = AppInfo.getInstance().getContext();
		PrefUtil.clearAll(context);
		profile.clear(context);
		pets.clear(context);
		actions.clear(context);
		rooms.clear(context);
		items.clear(context);
		toys.clear(context);
		blockUser.clear(context);
		userActionData.clear(context);
		instance = null;
		
		// 기본 파일 생성,
		getInstance().init(context);

		// 또는 update() 메쏘드에서 처리되는게 아닌 다른 데이터들
		AchievementManager.getInstance().clear();
		HeartManager.getInstance().logout();
		NotiPopupManager.getInstance().logout();
		ToyManager.getInstance().logout();
		ServiceLogManager.getInstance().logout();
		ChanceManager.getInstance().logout();
		ExclamationMngr.getInstance().logout(context);
		InteractiveBalloonMngr.getInstance().logout(context);
		NewsCountMngr.getInstance().logout(context);
		DailyNewsMngr.getInstance().logout(context);
		GameDataManager.getInstance().logout(context);

		// reset BuzzScreen Profile info.
		BuzzScreenHost.logout();
	}

	public void setLoginData(JSONObject loginData, boolean checkHomePet) {
		setLoginData(loginData, checkHomePet, false);
	}
	/*
	 * JSON 데이터로 로그인 데이터 설정
	 * @param loginData
	 * @param checkHomePet
	 *   true 이면 휴면펫 상태를 검사
	 * @param isLogin
	 *   각 데이터의 update() 에 전달
	 */
	public void setLoginData(JSONObject loginData, boolean checkHomePet, boolean isLogin) {
		// Null input is ignored, which leaves all state and all managers untouched.
		if (loginData == null)
			return;
		
		// Captured before anything is updated. It is true when no member id was known yet, which
		// limits the external profile sync at the end to a reply that arrives while no account
		// exists.
		boolean prevMember = !hasAccount();
		
		Context context = AppInfo.getInstance().getContext();
		/* Server Date */
		if (loginData.has("serverDate")) {
			// The value is multiplied by 1000 before it is stored, so 100 becomes 100000.
			long serverDate = JSONUtil.getJsonLong(loginData, "serverDate", 0L);
			AppConfig.setServerDate(serverDate * 1000);
		}

		// The profile always reads the whole reply. Other sections are updated only when their key
		// is present, so missing sections keep their current data.
		profile.update(context, loginData, isLogin);
		
		JSONObject jo = JSONUtil.getJsonObject(loginData, "pets");
		if (jo != null) {
			pets.update(context, jo, isLogin);
			// checkNoHomePetsState runs only when the caller asks for it. Duplicate pets are
			// checked after every pets update.
			if (checkHomePet) {
				pets.checkNoHomePetsState();
			}
			pets.checkDuplicated();
		}

		jo = JSONUtil.getJsonObject(loginData, "actions");
		if (jo != null)
			actions.update(context, jo, isLogin);

		jo = JSONUtil.getJsonObject(loginData, "rooms");
		if (jo != null)
			rooms.update(context, jo, isLogin);

		jo = JSONUtil.getJsonObject(loginData, "items");
		if (jo != null) {
			items.update(context, jo, isLogin);
			items.checkDuplicated();
		}

		jo = JSONUtil.getJsonObject(loginData, "toys");

		if (jo != null) {
			toys.update(context, jo, isLogin);
			toys.checkDuplicated();
		}

		jo = JSONUtil.getJsonObject(loginData, "blocks");
		if (jo != null)
			blockUser.update(context, jo, isLogin);
		
		// heart - 공통기능
		HeartManager.getInstance().updateHeartTimeInfo(loginData);
		
		// achievements - 공통기능
		AchievementManager.getInstance().updateAcheivementInfo(JSONUtil.getJsonObject(loginData, "achievements"));

		// noticeList - 공통기능
		JSONArray ja = JSONUtil.getJsonArray(loginData, "noticeList");
		// A present notice list replaces the popup manager's list, always with serial 0. A missing
		// one leaves that list unchanged.
		if (ja != null)
			NotiPopupManager.getInstance().updateNotiList(ja, 0);

		// 프로필 데이터 갱신 알림
		EventDispatcher.getInstance().dispatchEvent(25, null);
		
		// 항상 업데이트 후 timerCommands Reload
		ChanceManager.getInstance().reload();
		
		// Runs the same profile sync as init, but only when prevMember was true.
		if (prevMember) {
			Time time = new Time();
			time.setToNow();
			int birthYear = time.year - 15;
			
			BuzzScreenHost
			.getUserProfile()
			.setUserId(getProfile().getMemberUid())
			.setGender("F")
			.setBirthYear(birthYear)
			.sync();
		}		
	}
	
	/**
	 * Always writes all six serials, and adds the type field only when bReset is true. Each set
	 * flag appends ",name" in a fixed order, and the leading comma is cut off. For example, 33
	 * (PETS|ROOMS) gives "pets,rooms", 0 gives "none", and FLAG_USER_DATA_ALL lists all eight.
	 * Achievements and the notice list can be requested but have no serial.
	 */
	public void addUserDataSerial(JSONCommand cmd, int typeFlags, boolean bReset) {
		String type = "";
		cmd.addPostBodyVariable("txnoPets", "" + pets.getSerial());
		cmd.addPostBodyVariable("txnoActions", "" + actions.getSerial());
		cmd.addPostBodyVariable("txnoItems", "" + items.getSerial());
		cmd.addPostBodyVariable("txnoToys", "" + toys.getSerial());
		cmd.addPostBodyVariable("txnoRooms", "" + rooms.getSerial());
		cmd.addPostBodyVariable("txnoBlocks", "" + blockUser.getSerial());
		
		if (bReset == true) {
			if ((typeFlags & MyProfile.FLAG_USER_DATA_PETS) != 0)
				type += ",pets";
			if ((typeFlags & MyProfile.FLAG_USER_DATA_ACTIONS) != 0)
				type += ",actions";
			if ((typeFlags & MyProfile.FLAG_USER_DATA_ACHIEVEMENTS) != 0)
				type += ",achievements";
			if ((typeFlags & MyProfile.FLAG_USER_DATA_ITEMS) != 0)
				type += ",items";
			if ((typeFlags & MyProfile.FLAG_USER_DATA_TOYS) != 0)
				type += ",toys";
			if ((typeFlags & MyProfile.FLAG_USER_DATA_ROOMS) != 0)
				type += ",rooms";
			if ((typeFlags & MyProfile.FLAG_USER_DATA_NOTICE_LIST) != 0)
				type += ",noticeList";
			if ((typeFlags & MyProfile.FLAG_USER_DATA_BLOCK_USER) != 0)
				type += ",blocks";
			
			cmd.addPostBodyVariable("type", type.length() > 0 ? type.substring(1) : "none");
		}
	}
}
