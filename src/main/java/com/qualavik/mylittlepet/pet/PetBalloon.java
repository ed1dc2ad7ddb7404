/*
 * Holds one speech-balloon definition for the pet: its type, text, display duration and delay,
 * plus optional filters on modes, hours and target actions. It can be built from direct arguments,
 * from JSON or from a Parcel. isDataText flags texts that begin with one of six "[DATA_" prefixes,
 * and each constructor, directly or through restoreFromParcel, recomputes that flag from the text.
 * The canApply, has and isDefault methods let callers test the mode and time-range filters before
 * showing the balloon. setShowTime and setHideTime record timestamps, and getShowDuration reports
 * their difference.
 */
package com.qualavik.mylittlepet.pet;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import app.util.JSONUtil;
import app.util.TextUtil;

import com.qualavik.mylittlepet.data.DataTagObject;

import org.json.JSONObject;

public class PetBalloon extends DataTagObject implements Parcelable {
	public enum BalloonType {
		None, General, Noti;
	}
	
	public static final int TAG_GUIDE = 1;
	
	BalloonType balloonType;
	
	String balloonText;
	long duration;
	float percent;
	String actionIds;
	
	/**
	 * Mode list searched by canApplyMode. When it is null or empty, canApplyMode rejects every
	 * mode, while isDefaultApplyModes reports the same list as the default.
	 */
	String modes;
	/**
	 * Comma-separated hour entries read by canApplyTimeRanges; null or empty makes that check pass
	 * for any hour.
	 */
	String timeRanges;
	long delay;
	/**
	 * Cached result of isDataText for balloonText, so isDataBalloon does not rescan the text.
	 */
	boolean dataBalloon;
	
	/**
	 * Leaves percent, actionIds, modes and timeRanges at 0 and null, because only the JSON and
	 * Parcel paths fill them.
	 */
	public PetBalloon(BalloonType balloonType, String balloonText, long duration, long delay)
	{
		this.balloonType = balloonType;
		this.balloonText = balloonText;
		this.duration = duration;
		this.delay = delay;
		dataBalloon = isDataText(balloonText);
	}

	/**
	 * Same as the four-argument form, but also sets the tag and data fields inherited from
	 * DataTagObject.
	 */
	public PetBalloon(BalloonType balloonType, String balloonText, long duration, long delay, int tag, Object data) {
		this.balloonType = balloonType;
		this.balloonText = balloonText;
		this.duration = duration;
		this.delay = delay;
		this.tag = tag;
		this.data = data;
		dataBalloon = isDataText(balloonText);
	}
	
	public PetBalloon(JSONObject balloonJson)
	{
		try {
			// A missing key yields index 0, which is None. An out-of-range ordinal throws
			// ArrayIndexOutOfBoundsException and falls back to General, and the Throwable catch
			// also covers any failure inside JSONUtil.
			balloonType = BalloonType.values()[JSONUtil.getJsonInt(balloonJson, "balloonType", 0)];
		} catch (Throwable t) {
			balloonType = BalloonType.General;
		}
		balloonText = JSONUtil.getJsonString(balloonJson, "balloon");
		dataBalloon = isDataText(balloonText);
		
		duration = JSONUtil.getJsonLong(balloonJson, "balloonDuration", 0);
		delay = JSONUtil.getJsonLong(balloonJson, "balloonDelay", 0);
		percent = JSONUtil.getJsonFloat(balloonJson, "balloonPercent", 0);
		actionIds = JSONUtil.getJsonString(balloonJson, "targetActions");
		modes = JSONUtil.getJsonString(balloonJson, "balloonModes");
		timeRanges = JSONUtil.getJsonString(balloonJson, "balloonTimes");
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("BalloonType : ").append(balloonType.toString());
		buf.append(", Text : ").append(balloonText);
		buf.append(", Duration : ").append(duration);
		buf.append(", Delay : ").append(delay);
		buf.append(", Actions : ").append(actionIds);
		buf.append(", Modes : ").append(modes);
		buf.append(", TimeRanges : ").append(timeRanges);
		return buf.toString();
	}
	
	public boolean isDataBalloon()
	{
		return dataBalloon;
	}
	
	/**
	 * Only the prefix is compared, and the comparison is case-sensitive. "[DATA_NEWS" followed by
	 * anything, or by nothing, counts as data, and null never does.
	 */
	boolean isDataText(String txt)
	{
		if (txt == null)
			return false;
		if (txt.startsWith("[DATA_NEWS"))
			return true;
		if (txt.startsWith("[DATA_WEATHER"))
			return true;
		if (txt.startsWith("[DATA_PET"))
			return true;
		if (txt.startsWith("[DATA_HELP"))
			return true;
		if (txt.startsWith("[DATA_FORTUNE"))
			return true;
		if (txt.startsWith("[DATA_SAYING"))
			return true;
		return false;
	}
	
	public BalloonType getBalloonType()
	{
		return balloonType;
	}

    @Override
    public int describeContents() {
        return 0;
    }

    /** save object in parcel */
    public void writeToParcel(Parcel out, int flags) {
    	// Writes fields in the exact order restoreFromParcel reads them, with the type stored as
    	// its ordinal. dataBalloon is not written because restoreFromParcel recomputes it from the
    	// text.
    	out.writeInt(balloonType.ordinal());
    	out.writeString(balloonText);
    	out.writeLong(duration);
    	out.writeFloat(percent);
    	out.writeString(actionIds);
    	out.writeString(modes);
    	out.writeString(timeRanges);
    	out.writeLong(delay);
    }

    public static final Parcelable.Creator<PetBalloon> CREATOR
            = new Parcelable.Creator<PetBalloon>() {
        public PetBalloon createFromParcel(Parcel in) {
            return new PetBalloon(in);
        }

        public PetBalloon[] newArray(int size) {
            return new PetBalloon[size];
        }
    };

    /** recreate object from parcel */
    public PetBalloon(Parcel in) {
        restoreFromParcel(in);
    }
    
    public String getBalloonText()
    {
    	return balloonText;
    }
    
    public long getDuration()
    {
    	return duration;
    }
    
    public float getPercent()
    {
    	return percent;
    }
    
    public String getActionIds()
    {
    	// Returns true when no ranges are set. Each comma-separated entry is "start-end" or a
    	// single hour, with both ends inclusive: "9-11" matches 9, 10 and 11. When start is
    	// greater than end, 24 is added to end, so "22-3" becomes 22..27. Hour 23 then passes, and
    	// hour 1 passes too, because myHours is also tried with 24 added. A non-numeric entry, or one with
    	// spaces, makes Integer.valueOf throw NumberFormatException.
    	return actionIds;
    }
    
    public boolean canApplyMode(String mode)
    {
    	if (TextUtil.isEmpty(modes))
    		return false;
    	return TextUtil.containsString(modes, mode, 0);
    }
    
    public boolean canApplyTimeRanges(int myHours)
    {
    	if (TextUtil.isEmpty(timeRanges))
    		return true;
    	
    	String[] ranges = timeRanges.split(",");
    	
    	for (int i=0; i<ranges.length; i++)
    	{
    		// Java's split drops trailing empty strings, so an entry such as "5-" yields just
    		// ["5"] and covers only hour 5.
    		String[] times = ranges[i].split("-");
    		int startTime = Integer.valueOf(times[0]);
    		int endTime = startTime;
    		if (times.length > 1)
    			endTime = Integer.valueOf(times[1]);
    		if (startTime > endTime)
    			endTime += 24;
    		if ((myHours >= startTime && myHours <= endTime) || (myHours + 24 >= startTime && myHours + 24 <= endTime))
    			return true;
    	}
    	return false;
    }
    
    public long getDelay()
    {
    	return delay;
    }
    
    public boolean hasModesConstraints()
    {
    	return !TextUtil.isEmpty(modes);
    }
    
    public boolean hasTimeRangesConstraints()
    {
    	return !TextUtil.isEmpty(timeRanges);
    }
    
    /**
     * Unlike canApplyMode, this check also treats the literal value "all" as the default.
     */
    public boolean isDefaultApplyModes()
    {
    	if (TextUtil.isEmpty(modes) || modes.equals("all"))
    		return true;
    	return false;
    }
    
    public boolean isDefaultApplyTimeRanges()
    {
    	if (TextUtil.isEmpty(timeRanges))
    		return true;
    	return false;
    }
    
    /** recreate object from parcel */
    void restoreFromParcel(Parcel in) {
    	try {
    		// Uses the same fallback as the JSON constructor: an ordinal read from the parcel that
    		// is outside the enum becomes General.
    		balloonType = BalloonType.values()[in.readInt()];
    	} catch (Throwable t) {
    		balloonType = BalloonType.General;
    	}
    	
        balloonText = in.readString();
        duration = in.readLong();
        percent = in.readFloat();
        actionIds = in.readString();
        modes = in.readString();
        timeRanges = in.readString();
        delay = in.readLong();
        
       	dataBalloon = isDataText(balloonText); 
    }
    
    /**
     * Both timestamps start at 0. getShowDuration is therefore 0 until either is set, and negative
     * if only showTime has been set, e.g. 0 - 500 = -500.
     */
    long showTime;
    long hideTime;
    
    public void setShowTime(long time)
    {
    	showTime = time;
    }
    
    public void setHideTime(long time)
    {
    	hideTime = time;
    }
    
    public long getShowDuration()
    {
    	return hideTime - showTime;
    }
    
    /**
     * Callers reach a balloon's view through this interface: its View, the scenario states it
     * lists, lock-screen mode updates, and flags for direction support, touch and cancellation.
     */
    public interface IBallonView {
		void getBalloonSize(Point scrnSize);
		View getView();
		
		String[] getScenarioStates();
		
		void updateLockScreenMode(boolean bLockScrn);
		
		boolean supportDirection();
		boolean touchEnabled();
		boolean cancelBalloon();
	}
}
