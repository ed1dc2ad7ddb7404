/*
 * Holds one pet's state, built either from a server JSON object or from a Parcel, with the last
 * feed time and a newly-adopted flag also kept in preferences under keys ending in objId. The
 * parcel layout is versioned: writeToParcel always writes the tag "v8" and then every field, while
 * readFromParcel also accepts older layouts, including one with no tag, and reads only the fields
 * that version carries. Heart cooldowns are kept per heart type in lastHeartDates. canReceiveHeart
 * checks that map, setHeartReceived records a received heart, and updateLastHeartTimes merges
 * records from outside.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Time;

import app.util.JSONUtil;
import app.util.Logger;
import app.util.PrefUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.Constants;

import java.util.HashMap;

import org.json.JSONObject;

/** User Pet Info Class */
public class UserPetInfo extends UserInfoBase {
	// 펫 하트 마지막 사용시간 - map<String, PetHeartCoolTime>
	protected HashMap<String, PetHeartCoolTime> lastHeartDates = new HashMap<String, PetHeartCoolTime>();

	protected UserPetInfo() {
	}
	
	public UserPetInfo(Parcel p) {
		super(p);
	}
	
	public UserPetInfo(JSONObject obj) {
		super(obj);
		petId = JSONUtil.getJsonString(obj, "petId");
		point = JSONUtil.getJsonInt(obj, "point", 0);
		day = JSONUtil.getJsonInt(obj, "day", 0);
		status = JSONUtil.getJsonInt(obj, "status", 1);
		friendUid = JSONUtil.getJsonString(obj, "friendUid");
		// When "friendUid" is absent, the "visitUid" key is used instead, so either key fills
		// friendUid.
		if ( friendUid == null ) friendUid = JSONUtil.getJsonString(obj, "visitUid");
		giftMessage = JSONUtil.getJsonString(obj,  "giftMessage", null);
		
		alterName = JSONUtil.getJsonInt(obj, "alterName", 0);
		
        // The feed time comes from preferences, not from JSON, so it depends on objId as it stands
        // after super(obj).
        lastFeedTime = PrefUtil.getLongValue(AppInfo.getInstance().getContext(), "lastFeedTime" + objId, 0);		// lastFeedTime 저장된 값 확인
        // A zero means nothing is stored yet, so the current time is saved and later objects built
        // for the same objId reuse it.
        if ( lastFeedTime == 0 ) {						// 저장된 값이 없으면 로컬 데이터 생성
        	lastFeedTime = System.currentTimeMillis();
        	PrefUtil.setLongValue(AppInfo.getInstance().getContext(), "lastFeedTime" + objId, lastFeedTime);
        }
		adopt = JSONUtil.getJsonString(obj, "adopt");
		roomNo = JSONUtil.getJsonInt(obj, "roomNo", 1);
		// A missing roomNo and a stored 0 both end up as room 1.
		if ( roomNo == 0 ) roomNo = 1;
		friendName = JSONUtil.getJsonString(obj, "friendName");
		if ( friendName == null ) friendName = JSONUtil.getJsonString(obj, "nickname");
		// The JSON value is multiplied by 1000, so 1500 becomes 1,500,000 ms.
		regDate = JSONUtil.getJsonLong(obj, "regDate", 0) * 1000;
	}

	public String getPetId() { return petId; }
	public int getDay() { return day; }
	public int getStatus() { return status; }
	public String getFriendUid() { return friendUid; }
	public String getFriendName() {
	    // With no name stored, the localized string for a generic friend is returned instead of
	    // null.
	    if ( friendName == null ) return Constants.getResString(R.string.common_ui_friend);
	    return friendName;
	}
	public String getGiftMessage() { return giftMessage; }
	public long getLastFeedTime() { return lastFeedTime; }
	public String getAdopt() { return adopt; }

	public void setFriendUid(String uid) { friendUid = uid; }

	protected int point;	    // 포인트
	protected int day;
	protected int status;	    // 상태
	protected String friendUid;	// 친구 uid
	protected String  friendName;
	protected String petId;
	protected long inDate;
	protected String giftMessage;
	protected long lastFeedTime;
	protected int alterName;
	protected String adopt;
	/**
	 * Writes to the same preference key the JSON constructor reads, so a pet rebuilt later from
	 * JSON keeps this feed time.
	 */
	public void updateFeedTime(long feedTime) {
	    lastFeedTime = feedTime;

	    // 로컬에 저장
		PrefUtil.setLongValue(AppInfo.getInstance().getContext(), "lastFeedTime" + objId, lastFeedTime);
		// The Time object is only built when logging is on.
		if ( Logger.canLog ) {
		    Time tm = new Time();
		    tm.set(feedTime);
		    Logger.writeLog(Logger.TAG_LIFECYCLE, String.format("Update Feed Time - %02d:%02d:%02d", tm.hour, tm.minute, tm.second));
		}
	}

	public void setInDate(long _inDate) { inDate = _inDate; }
	public long getIndate() { return inDate; }
	public long getRoomNo() { return roomNo; }
	public void setRoomNo(int no) { roomNo = no; }
	public long getRegDate() { return regDate; }

	protected int roomNo;	// 방 번호
	protected long regDate;
	
	public void updateLastHeartTimes(PetHeartCoolTime[] heartTimes) {
		if ( heartTimes == null ) return;	// ignore if null
		// Records replace any existing one of the same heart type; if the array repeats a type,
		// the later element wins.
		for(PetHeartCoolTime time:heartTimes) {
			lastHeartDates.put(time.getHeartType(), time);		// update to map
		}
	}
	
	public PetHeartCoolTime[] getLastHeartTimes() {
		// Order follows HashMap iteration and is not guaranteed.
		return lastHeartDates.values().toArray(new PetHeartCoolTime[0]);
	}
	
	protected String version;

	@Override
	protected void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		
		int v = 0;
		// In the versioned layout this string is a tag such as "v8"; in the older layout it is
		// already the petId.
		version = in.readString();
		
		if ( version.startsWith("v")==false ) {
			// old format without a version field: the first string is the petId
			petId = version;
			version = null;
		} else petId = in.readString();

		point = in.readInt();
		day = in.readInt();

		status = in.readInt();
		friendUid = in.readString();
		// Skips the slot that writeToParcel fills with null, so the fields after it stay aligned.
		in.readString();	// unused field

		inDate = in.readLong();

		if ( version != null ) {
			// Strips the leading "v", so "v8" gives 8.
			String str = version.substring(1);
			v = Integer.valueOf(str);
			
			giftMessage = in.readString();
			
			// Each level reads one more field, and fields a version lacks keep their defaults.
			// Version 4 adds nothing here and reads like version 3.
			if ( v>=2 ) {
				alterName = in.readInt();
				if ( v>=3 ) {
					lastFeedTime = in.readLong();
					if ( v>=5 ) {
						adopt = in.readString();
						if ( v>=6 ) {
							roomNo = in.readInt();
							if ( v>=7 ) {
								friendName = in.readString();
								if ( v>=8 ) {
									regDate = in.readLong();
								}
							}
						}
					}
				}
			}
		}
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		
		// The write order must match readFromParcel exactly. Because the tag is "v8", every nested
		// branch there is taken.
		out.writeString("v8");
		out.writeString(petId);

		out.writeInt(point);
		out.writeInt(day);
		out.writeInt(status);
		out.writeString(friendUid);
		// Placeholder for the slot readFromParcel reads and discards.
		out.writeString(null);

		out.writeLong(inDate);

		out.writeString(giftMessage);
		out.writeInt(alterName);
		out.writeLong(lastFeedTime);
		out.writeString(adopt);
		out.writeInt(roomNo);
		out.writeString(friendName);
		out.writeLong(regDate);
	}
	
	public void setHeartReceived(String heartType, long curTime, long coolTime) {
		// 마지막 하트 받은 기록 업데이트
		PetHeartCoolTime coolTimeInfo = lastHeartDates.get(heartType);
		
		// The first heart of a type only stores curTime. Later hearts go through updateCoolTime
		// with the given cooldown.
		if ( coolTimeInfo == null ) {			// 정보가 없으면 새 정보를 만든다
			coolTimeInfo = new PetHeartCoolTime(heartType, curTime);
			lastHeartDates.put(heartType, coolTimeInfo);
		} else {								// 정보가 있으면 받은 시간 등록
		
			// Both branches call updateCoolTime exactly once; the logging branch also reads the
			// ratio before and after.
			if ( Logger.canLog ) {
                float ratio = coolTimeInfo.getRatio();
			    coolTimeInfo.updateCoolTime(curTime, coolTime);
                float newRatio = coolTimeInfo.getRatio();
                Logger.writeLog(Logger.TAG_HEART, String.format("Update Heart Ratio - objId : %s, heartType : %s, CoolTime : %dms, OldRatio : %.1f, NewRatio : %.1f, New Time : %dms", objId, heartType, coolTime, ratio, newRatio, (int)(coolTime * newRatio)));
			} else coolTimeInfo.updateCoolTime(curTime, coolTime);
		}
	}

	public boolean canReceiveHeart(String heartType, long curTime, long coolTime) {
		PetHeartCoolTime coolTimeInfo = lastHeartDates.get(heartType);
		// A heart type with no record is always reported as available.
		if ( coolTimeInfo == null ) {
		    if ( Logger.canLog ) Logger.writeLog(Logger.TAG_HEART, String.format("Heart Avail(No Record) - objId : %s, heartType : %s, CoolTime : %dms", objId, heartType, curTime));
		    return true;
		}
		
		return coolTimeInfo.isAvailable(curTime, coolTime);
	}
	
	public void setNewAdopted(boolean isNew) {
		// Passing false removes the key rather than storing false; isNewAdopted's default of false
		// makes both read the same.
		if ( isNew ) {
			PrefUtil.setBoolValue(AppInfo.getInstance().getContext(), "newAdopted_" + objId, true);
		} else {
			PrefUtil.removeValue(AppInfo.getInstance().getContext(), "newAdopted_" + objId);
		}
	}
	
	public boolean isNewAdopted() {
		return PrefUtil.getBoolValue(AppInfo.getInstance().getContext(), "newAdopted_" + objId, false);
	}
	
	public HelloPetFriend getFriendInfo() {
		return new HelloPetFriend(this);
	}
	
	public void renamePet(String name) {
		this.name = name;
	}
	
	public int getAlterName() { return 1; }
	
	@Override
	protected String getIdName() { return "petUid"; }
	
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public UserPetInfo createFromParcel(Parcel p) {
            return new UserPetInfo(p);
        }
        
        public UserPetInfo[] newArray(int size) {
            return new UserPetInfo[size];
        }            
    };
}
