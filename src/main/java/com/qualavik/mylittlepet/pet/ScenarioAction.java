package com.qualavik.mylittlepet.pet;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import app.util.JSONUtil;
import app.util.Logger;
import app.util.TextUtil;

import com.qualavik.mylittlepet.global.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class represent single action item of the scenario
 */
public class ScenarioAction implements Parcelable {
	/** 액션 id 배열 */
	String[] actionIds;
	/** 액션 카테고리 */
	String category;
	/** 액션 위치 모드 */
	ObjAction.PositionMode positionMode;
	/** 액션 위치 */
	Point position;
	/** 액션 대상 아이템 타입 */
	String targetItemType;
	/** 액션 효과 지속시간 */
	long duration;
	/** 액션시 표시할 대화 버블 배열 */
	PetBalloon[] balloons;
	/** scale value */
	float scaleX, scaleY;
	/** effect sound file */
	String sound;
	/** delay value before start playing sound */
	long soundDelay;
	/** state action (v1) */
	String stateAction;
	/** duration range (v2) */
	String durationRange;
	/** UI command */
	String uiCmd;
	/** direction */
	String direction;
	
	/**
	 * Parses one action. It needs a non-empty actionId (or actionNo) list or a category, otherwise
	 * it throws. The ObjBase and ScreenBase position modes also require "pos".
	 */
	public ScenarioAction(JSONObject json) throws JSONException {
		// read action id
		String actionId = JSONUtil.getJsonString(json, "actionId");
		if (actionId == null)
			actionId = JSONUtil.getJsonString(json, "actionNo");		// fallback key
		// "3,7" becomes {"3","7"}. A missing or empty id gives an empty array, never null.
		actionIds = TextUtil.isEmpty(actionId) ? new String[0] : actionId.split(",");
		category = JSONUtil.getJsonString(json, "category");
		if (actionIds.length == 0 && TextUtil.isEmpty(category))
			throw new JSONException("Invalid JSON Format!!");

		// read position mode
		try {
			// JSON posMode is 1-based, so 1 maps to ordinal 0, and a missing key defaults to
			// Random. Out-of-range values throw here and fall back to Random.
			positionMode = ObjAction.PositionMode.values()[JSONUtil.getJsonInt(json, "posMode", ObjAction.PositionMode.Random.ordinal() + 1) - 1];
		} catch (Throwable t) {
			positionMode = ObjAction.PositionMode.Random;
		}

		position = JSONUtil.getJsonPoint(json, "pos", null);
		// Anchored modes cannot work without coordinates. Other modes keep position null when
		// "pos" is absent.
		if (positionMode == ObjAction.PositionMode.ObjBase || positionMode == ObjAction.PositionMode.ScreenBase) {
			if (position == null)
				throw new JSONException("Invalid JSON Format!!");
		}

		// read target item type
		targetItemType = JSONUtil.getJsonString(json, "targetType");
		// read duration
		duration = JSONUtil.getJsonLong(json, "duration", 0);

		// read balloon array
		JSONArray array = JSONUtil.getJsonArray(json, "balloons");
		int len = array == null ? 0 : array.length();
		// balloons stays null when the array is missing or empty, so callers must null-check it.
		if (len > 0) {
			balloons = new PetBalloon[len];
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = JSONUtil.getJsonObject(array, i);
				balloons[i] = new PetBalloon(obj);
			}
		}
		
		// read scale
		scaleX = JSONUtil.getJsonFloat(json, "scaleX", 1f);
		scaleY = JSONUtil.getJsonFloat(json, "scaleY", 1f);
		// Runs after both axes are read. Restoring from a Parcel applies the same check.
		validateScale();

		// read sound
		sound = JSONUtil.getJsonString(json, "sound", null);
		soundDelay = JSONUtil.getJsonLong(json, "soundDelay", 0);

		// read state action
		stateAction = JSONUtil.getJsonString(json, "stateAction");
		// Empty strings are turned into null so callers only need to test for null.
		if (stateAction != null && stateAction.length() == 0) stateAction = null;
		// read duration range
		durationRange = JSONUtil.getJsonString(json, "durationRange", null);
		if (durationRange != null && durationRange.length() == 0) durationRange = null;

		// read UI command
		uiCmd = JSONUtil.getJsonString(json, "uiCmd", null);
		// read direction
		direction = JSONUtil.getJsonString(json, "direction", null);
		if (direction != null && direction.length() == 0) direction = null;
	}
	
	/**
	 * Each axis must be within 0..10 inclusive. Any other value logs and then throws
	 * ArithmeticException from the division.
	 */
	void validateScale() {
		if (scaleX < 0 || scaleX > 10 || scaleY < 0 || scaleY > 10) {
			Logger.writeLog(Logger.TAG_LIFECYCLE, "Scale Error!!");
			// deliberately crash on an invalid scale
			int x = 10 / 0;
			Logger.writeLog(Logger.TAG_LIFECYCLE, ""+x);
		}
	}

	public ScenarioAction(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * returns comma delimited action id string
	 */
	@Override
	public String toString() {
		// Joins ids with commas, e.g. {"3","7"} gives "3,7". writeToParcel stores this string and
		// readFromParcel splits it back.
		StringBuffer sb = new StringBuffer();
		for(int i=0; i<actionIds.length; i++) {
			if (i != 0) sb.append(',');
			sb.append(actionIds[i]);
		}
		return sb.toString();
	}
	
	/**
	 * returns detailed description of this object
	 */
	public String getDetails(ObjResource rinfo) {
		StringBuilder sb = new StringBuilder();
		// Action ids
		sb.append("actionIds-");
		if (actionIds != null && actionIds.length > 0) {
			for (int i=0; i<actionIds.length; i++) {
				// Each id must parse as an integer and resolve to an action in rinfo.
				ObjAction act = rinfo.getObjActionById(Integer.valueOf(actionIds[i]));
				if (i>0) sb.append(',');
				sb.append(actionIds[i]).append('(').append(act.getName()).append(')');
			}
		}
		// Category
		sb.append(", category-").append(category);
		// Position mode
		sb.append(", posMode-").append(positionMode.ordinal() + "(" + positionMode.toString() + ")");
		// Scale
		sb.append(", scale-").append(scaleX + "x" + scaleY);
		// Duration
		sb.append(", duration-").append(duration);
		// duration range
		sb.append(", range-").append(durationRange);
		// Sound name
		sb.append(", sound-").append(sound);
		// balloons
		sb.append(", balloons-[");
		if (balloons != null) {
			for (int i=0; i<balloons.length; i++) {
				sb.append("\n--[").append(i).append("] ");
				sb.append(balloons[i].toString());
			}
		}
		sb.append(']');
		// state
		sb.append(", stateAction-").append(stateAction);
		// ui command
		sb.append(", uiCmd-").append(uiCmd);
		// direction
		sb.append(", direction-").append(direction);
		return sb.toString();
	}

	/**
	 * gets array of action ids
	 */
	public String[] getActionIds() {
		return actionIds;
	}

	/**
	 * gets category of this action
	 */
	public String getCategory() {
		return category;
	}

	/**
	 * gets positioning mode of this action
	 */
	public ObjAction.PositionMode getPositionMode() {
		return positionMode;
	}

	/**
	 * gets position of this action
	 */
	public Point getPosition() {
		return position;
	}
	
	/**
	 * gets target item's type of this action
	 */
	public String getTargetItemType() {
		return targetItemType;
	}

	/**
	 * gets duration of this action
	 */
	public long getDuration() {
		// durationRange is "min-max" or a single "min", and when set it overrides duration.
		// "1000-3000" gives 1000 plus Constants.getRandomInt(2000).
		if (durationRange != null) {
			String[] element = durationRange.split("-");
			long min = Long.valueOf(element[0]);
			long max = element.length == 1 ? min : Long.valueOf(element[1]);
			return min + Constants.getRandomInt((int) (max - min));
		}
		return duration;
	}

	/**
	 * gets array of PetBalloon of this action
	 */
	public PetBalloon[] getBalloons() {
		return balloons;
	}

	/**
	 * gets x scale value
	 */
	public float getScaleX() {
		return scaleX;
	}

	/**
	 * gets y scale value
	 */
	public float getScaleY() {
		return scaleY;
	}

	public String getSound() {
		return sound;
	}
	public long getSoundDelay() {
		return soundDelay;
	}
	public String getStateAction() {
		return stateAction;
	}
	/**
	 * gets ui command
	 */
	public String getUiCmd() {
		return uiCmd;
	}

	/**
	 * gets direction
	 */
	public String getDirection() {
		return direction;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Field order here must match readFromParcel exactly. The version marker goes first so the
		// reader can tell which optional strings follow.
		out.writeString("v2");
		out.writeString(this.toString());
		out.writeString(category);
		out.writeInt(positionMode.ordinal());
		if (position == null)
			out.writeByte((byte)0);
		else {
			out.writeByte((byte)1);
			out.writeInt(position.x); out.writeInt(position.y);
		}
		out.writeString(targetItemType);
		out.writeLong(duration);
		int len = balloons == null ? 0 : balloons.length; 
		out.writeInt(len);
		// The count is written even when zero, so the reader knows whether a typed array follows.
		if (len > 0) {
			out.writeTypedArray(balloons, 0);
		}
		out.writeFloat(scaleX);
		out.writeFloat(scaleY);
		out.writeString(sound);
		out.writeLong(soundDelay);
		// v1
		out.writeString(stateAction);
		// v2
		out.writeString(durationRange);
		// ui
		out.writeString(uiCmd);
		// direction
		out.writeString(direction);
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public ScenarioAction createFromParcel(Parcel in) {
            return new ScenarioAction(in);
        }
        @Override
        public ScenarioAction[] newArray(int size) {
            return new ScenarioAction[size];
        }
    };
    
    void readFromParcel(Parcel in) {
    	String ver = null;
    	String st = in.readString();
    	// A parcel without a marker starts directly with the id string. This relies on the id
    	// string never starting with "v".
    	if (st != null && st.startsWith("v")) {
    		ver = st;
    		st = in.readString();
    	}
    	actionIds = TextUtil.isEmpty(st) ? new String[0] : st.split(",");
    	category = in.readString();
    	try {
    		// Ordinal here is 0-based, unlike the 1-based posMode in JSON.
    		positionMode = ObjAction.PositionMode.values()[in.readInt()];
    	} catch (Throwable t) {
    		positionMode = ObjAction.PositionMode.Random;
    	}
    	if (in.readByte() == 0)
    		position = null;
    	else {
    		position = new Point();
    		position.x = in.readInt(); position.y = in.readInt();
    	}
    	targetItemType = in.readString();
		duration = in.readLong();
    	int len = in.readInt();
    	if (len > 0) {
    		balloons = new PetBalloon[len];
    		in.readTypedArray(balloons, PetBalloon.CREATOR);
    	}
		scaleX = in.readFloat();
		scaleY = in.readFloat();
		// A parcel carrying an out-of-range scale is rejected the same way as JSON input.
		validateScale();
		sound = in.readString();
		soundDelay = in.readLong();
		// v1
		if (ver != null) {
			stateAction = in.readString();
			if (Integer.valueOf(ver.substring(1)) >= 2) {
				// v2
				durationRange = in.readString();
			}
		}
		// UI command
		uiCmd = in.readString();
		// direction
		direction = in.readString();
    }
}
