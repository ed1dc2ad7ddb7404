/*
 * Holds one attendance reward row parsed from JSON: the day number, a type string, a reward value
 * and a count. It reads and writes a versioned Parcel. Absent numeric fields default to 0.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.JSONUtil;

import org.json.JSONObject;

public class AttReward implements Parcelable {
    protected int day;
    protected String type;
    protected String reward;
    protected int cnt;

    /**
     * "day" and "cnt" fall back to 0 when missing. type and reward come from JSONUtil's
     * getJsonString without a default.
     */
    public AttReward(JSONObject json) {
        day = JSONUtil.getJsonInt(json, "day", 0);
        type = JSONUtil.getJsonString(json, "type");
        reward = JSONUtil.getJsonString(json, "reward");
        cnt = JSONUtil.getJsonInt(json, "cnt", 0);
    }

    public int getDay() {
        return day;
    }

    public String getType() {
        return type;
    }

    public String getReward() {
        return reward;
    }

    public int getCnt() {
        return cnt;
    }

    /**************************************************************
     * Parcelable implements
     **************************************************************/
    protected AttReward(Parcel in) {
        // The version int is read so that the following fields line up. The read order after it
        // matches writeToParcel.
        int version = in.readInt();
        day = in.readInt();
        type = in.readString();
        reward = in.readString();
        cnt = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes layout version 1 ahead of day, type, reward and cnt.
        dest.writeInt(1);
        dest.writeInt(day);
        dest.writeString(type);
        dest.writeString(reward);
        dest.writeInt(cnt);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AttReward> CREATOR = new Creator<AttReward>() {
        @Override
        public AttReward createFromParcel(Parcel in) {
            return new AttReward(in);
        }

        @Override
        public AttReward[] newArray(int size) {
            return new AttReward[size];
        }
    };
}
