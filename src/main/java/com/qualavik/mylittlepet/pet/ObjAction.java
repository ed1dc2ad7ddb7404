/*
 * Holds one animation action of an object or pet, parsed from a JSON resource entry or restored
 * from a Parcel. JSON indices and enum values are 1-based and converted to 0-based on parse, while
 * the Parcel form stores 0-based ordinals directly. Besides the main frames, an action can carry
 * named sub-frame sets looked up by getSubActionFrames, which falls back to the main frames.
 */
package com.qualavik.mylittlepet.pet;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.JSONUtil;
import app.util.TextUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

// 객체 (펫 포함 )의 Action 정보

public class ObjAction implements Parcelable {
	public ObjAction(String resName, JSONObject res) throws Throwable {
		actionId = res.getInt("actionId");
		try {
			// type is 1-based: 2 gives General and the default 1 gives Hidden. Any value outside
			// the enum, such as 0 or 5, throws and is caught, which also gives Hidden.
			actionType = ActionType.values()[JSONUtil.getJsonInt(res, "type", 1) - 1];
		} catch (Throwable t) {
			actionType = ActionType.Hidden;
		}
		name = JSONUtil.getJsonString(res, "name", "");
		category = JSONUtil.getJsonString(res, "category", "");
		repeatCount = JSONUtil.getJsonInt(res, "repeat", 0);
		// repeatFrame is 1-based in JSON and stored 0-based, so the default 1 becomes 0.
		returnFrame = JSONUtil.getJsonInt(res, "repeatFrame", 1) - 1;
		actionData = JSONUtil.getJsonString(res, "actionData", null);
		frameDuration = JSONUtil.getJsonLong(res, "frameDuration", 0);
		
		JSONArray frameArr = res.getJSONArray("frames");
		int frameCount = frameArr.length();
		frames = new ActionFrame[frameCount];
		for (int i=0; i<frameCount; i++) {
			JSONObject frameObj = frameArr.getJSONObject(i);
			// Each frame receives the action's frameDuration as its default interval.
			frames[i] = new ActionFrame(resName, frameObj, frameDuration);
		}
		
		// 서브액션이 있는 경우 별도 가져오기
		String subActions = JSONUtil.getJsonString(res, "subFrames");
		if (!TextUtil.isEmpty(subActions)) {
			// subFrames lists names, for example walk,run, whose frames are read from the keys
			// frames_walk and frames_run.
			subFrames = subActions.split(",");
			subFrameMap = new HashMap<String, ActionFrame[]>();
			
			for (int i=0; i<subFrames.length; i++) {
				// .. 서브액션의 이름을 갖고오고
				JSONArray subFrameArr = JSONUtil.getJsonArray(res, "frames_" + subFrames[i]);
				frameCount = subFrameArr.length();
				ActionFrame[] subFrames = new ActionFrame[frameCount];
				for (int j=0; j<frameCount; j++) {
					JSONObject frameObj = subFrameArr.getJSONObject(j);
					subFrames[j] = new ActionFrame(resName, frameObj, frameDuration);
				}

				// The local array shadows the field, so the map key is taken from this.subFrames,
				// the list of names.
				subFrameMap.put(this.subFrames[i], subFrames);
			}
		}
		
		try {
			// This uses the same 1-based scheme as type: 2 gives Breathing, while the default or
			// an out-of-range value gives None.
			animationType = AnimationType.values()[JSONUtil.getJsonInt(res, "animationType", 1) - 1];
		} catch (Throwable t) {
			animationType = AnimationType.None;
		}
		defaultFrameIndex = JSONUtil.getJsonInt(res, "defaultFrame", 1) - 1;
	}

	public int getActionId() {
		return actionId;
	}
	public ActionType getActionType() {
		return actionType;
	}

	public String getName() {
		return name;
	}

	public boolean isCategory(String categoryName) {
		return TextUtil.containsString(category, categoryName, 0);
	}

	public int getRepeatCount() {
		return repeatCount;
	}

	public int getReturnFrame() {
		return returnFrame;
	}

	public ActionFrame[] getFrames() {
		return frames;
	}
	public AnimationType getAnimationType() { return animationType; }

	public String[] getSubFrames() {
		return subFrames;
	}

	// 해당 서브액션을 가지고 있는지 여부
	public boolean hasSubFrames(String name) {
		if (subFrameMap == null)
			return false;				
		
		return subFrameMap.containsKey(name);
	}
	
	public int getDefaultFrameIndex() {
		return defaultFrameIndex;
	}
	
	public long getDefaultFrameDuration() {
		return frameDuration;
	}
	
	// 서브액션이 없는 경우 기본으로 전달됨
	public ActionFrame[] getSubActionFrames(String subActionName) {
		// Returns the main frames when the action has no sub-frame sets or the name is not among
		// them, so callers get the main animation instead of null.
		if (subFrameMap == null)
			return getFrames();

		ActionFrame[] subFrames = subFrameMap.get(subActionName);
		if (subFrames == null)
			return frames;
		
		return subFrames;
	}
	
	public String getActionData() {
		return actionData;
	}

	public float getActionSpeed() {
		// 액션 데이터에 기록된 속도를 사용하고, 읽을 수 없으면 기본값
		try {
			// actionData holds the speed as a number. Null or non-numeric data makes Float.valueOf
			// throw, and 50 is returned.
			return Float.valueOf(getActionData());
		} catch (Exception e) {
			return 50.f;
		}

	}

	@Override
	public String toString() {
		return new StringBuffer().append("id : ").append(actionId).append(", name : ").append(name)
				.append(", category : ").append(category).append(", repeat : ").append(repeatCount)
				.append(", data : ").append(actionData).toString();
	}
	
	int actionId;
	ActionType actionType;		// Hidden, General
	String name;
	String category;			// 카테고리명..
	int repeatCount;			// 반복횟수
	ActionFrame[] frames;

	int returnFrame;			// default 0.. 반복 시작 위치 (이미지셋 기준.. 즉 0부터)
	String actionData;			// 액션 상세 데이터
	String[] subFrames;			// 서브 액션명들 
	HashMap<String, ActionFrame[]> subFrameMap;
	long frameDuration;			// 프레임 간격
	AnimationType animationType;	// 액션 연출 타입 : None, Breathing
	int defaultFrameIndex; 		// default 프레임 시작 offset, start 0

	public static enum ActionType {
		Hidden,		// 숨김 액션
		General,	// 일반
	}
	
	public enum AnimationType {
		None,
		Breathing 	// 호흡..
	}

	public enum PositionMode {
		ObjBase,		// 기준위치에 오브젝트 기준으로 전달
		ScreenBase,		// 기준위치에 화면 기준으로 전달
		Random,			// 랜덤 위치로 이동
		ScreenEdge,		// 화면 가장자리로 이동
		Side,			// 좌우 가장자리로 이동
		Near,			// 앞
		Top,			// 가장 위쪽
		Bottom,			// 가장 아래
		Left,			// 가장 좌측
		Right,			// 가장 우측
		Inner,			// 내부 가장자리
		Event,			// 이벤트에 따른 위치 이동
		ScreenEdgePlus, // 화면 외곽으로 이동
		SwipePoint,		// 터치했던곳으로 이동
		NearEdge		// 앞과 인접하지 않은 가장자리
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeInt(actionId);
		dest.writeInt(actionType.ordinal());
		dest.writeString(category);
		dest.writeInt(repeatCount);
		dest.writeInt(returnFrame);
		dest.writeString(actionData);

		// Each array is preceded by its length so the reader can allocate it before readTypedArray
		// or readStringArray fills it. A null array is written as count 0.
		int cnt = frames == null ? 0 : frames.length;
		dest.writeInt(cnt);
		if (cnt > 0) {
			dest.writeTypedArray(frames, 0);
		}

		cnt = subFrames == null ? 0 : subFrames.length;
		dest.writeInt(cnt);
		if (cnt > 0) {
			dest.writeStringArray(subFrames);
		}
		dest.writeLong(frameDuration);
		dest.writeInt(animationType.ordinal());

		cnt = subFrameMap == null ? 0 : subFrameMap.size();
		dest.writeInt(cnt);
		if (cnt > 0) {
			// Each entry is written as key, length, then frames, and readFromParcel rebuilds the
			// map in the same sequence.
			for (String key: subFrameMap.keySet()) {
				dest.writeString(key);
				ActionFrame[] subArr = subFrameMap.get(key);
				dest.writeInt(subArr.length);
				dest.writeTypedArray(subArr, 0);
			}
		}
		dest.writeInt(defaultFrameIndex);
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. Enum values here are 0-based
	 * ordinals, and an unknown ordinal falls back to Hidden or None.
	 */
	void readFromParcel(Parcel src) {
		name = src.readString();
		actionId = src.readInt();
		try {
			actionType = ActionType.values()[src.readInt()];
		} catch (Throwable t) {
			actionType = ActionType.Hidden;
		}
		category = src.readString();
		repeatCount = src.readInt();
		returnFrame = src.readInt();
		actionData = src.readString();

		int cnt = src.readInt();
		// frames is always allocated, and is empty when the count is 0. subFrames and subFrameMap
		// stay null for a zero count, matching an action parsed without sub-frames.
		frames = new ActionFrame[cnt];
		if (cnt > 0) {
			src.readTypedArray(frames, ActionFrame.CREATOR);
		}

		cnt = src.readInt();
		if (cnt > 0) {
			subFrames = new String[cnt];
			src.readStringArray(subFrames);
		}

		frameDuration = src.readLong();

		try {
			animationType = AnimationType.values()[src.readInt()];
		} catch (Throwable t) {
			animationType = AnimationType.None;
		}

		cnt = src.readInt();
		if (cnt > 0) {
			subFrameMap = new HashMap<String, ActionFrame[]>();
			for (int i=0; i<cnt; i++) {
				String key = src.readString();
				ActionFrame[] subArr = new ActionFrame[src.readInt()];
				src.readTypedArray(subArr, ActionFrame.CREATOR);
				subFrameMap.put(key, subArr);

			}
		}
		defaultFrameIndex = src.readInt();
	}

	public ObjAction(Parcel src) {
		readFromParcel(src);
	}

	public static final Parcelable.Creator CREATOR
	= new Parcelable.Creator() {
		public ObjAction createFromParcel(Parcel in) {
			return new ObjAction(in);
		}

		public ObjAction[] newArray(int size) {
			return new ObjAction[size];
		}
	};
}
