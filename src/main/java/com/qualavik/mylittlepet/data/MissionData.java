/*
 * Carries a mission's stage number, reward and reward description. They are filled from JSON, a
 * Parcel or a Bundle, and written back to the latter two. The JSON path uses stage 0 when the key
 * is absent, and updateData refreshes an existing instance with the same keys.
 */
package com.qualavik.mylittlepet.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.util.JSONUtil;

import org.json.JSONObject;

public class MissionData implements Parcelable {
    protected int stage;
    protected String reward;
    protected String rewardDesc;

    public MissionData(JSONObject json) {
        stage = JSONUtil.getJsonInt(json, "stage", 0);
        reward = JSONUtil.getJsonString(json, "reward");
        rewardDesc = JSONUtil.getJsonString(json, "rewardDesc");
    }

    public void updateData(JSONObject json){
        stage = JSONUtil.getJsonInt(json, "stage", 0);
        reward = JSONUtil.getJsonString(json, "reward");
        rewardDesc = JSONUtil.getJsonString(json, "rewardDesc");
    }

    /**
     * Read order must match writeToParcel: stage, then reward, then rewardDesc.
     */
    protected MissionData(Parcel in) {
        stage = in.readInt();
        reward = in.readString();
        rewardDesc = in.readString();
    }


    public int getStage() {
        return stage;
    }

    public String getReward() {
        return reward;
    }

    public String getRewardDesc() {
        return rewardDesc;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(stage);
        dest.writeString(reward);
        dest.writeString(rewardDesc);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The prefix namespaces the keys so several missions can share one Bundle; the Bundle
     * constructor must be given the same prefix to find them.
     */
    public void saveInstanceState(Bundle outState, String prefix) {
        outState.putInt(prefix + "stage", stage);
        outState.putString(prefix + "reward", reward);
        outState.putString(prefix + "rewardDesc", rewardDesc);
    }

    public MissionData(Bundle savedInstanceState, String prefix) {
        // The fallbacks are the fields' own values, which at this point are still the Java
        // defaults 0 and null, so a missing key leaves stage 0 and the strings null.
        stage = savedInstanceState.getInt(prefix + "stage", stage);
        reward = savedInstanceState.getString(prefix + "reward", reward);
        rewardDesc = savedInstanceState.getString(prefix + "rewardDesc", rewardDesc);
    }

    public static final Creator<MissionData> CREATOR = new Creator<MissionData>() {
        @Override
        public MissionData createFromParcel(Parcel source) {
            return new MissionData(source);
        }

        @Override
        public MissionData[] newArray(int size) {
            return new MissionData[size];
        }
    };
}
