/*
 * Holds an in-game item's per-level costs and effects, parsed from '/'-separated strings in JSON.
 * Levels start at 1. getCost gives 0 past the last level, while getEffect holds at the last
 * defined effect. The arrays go through a versioned Parcel, and a null array comes back as null.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.JSONUtil;
import app.util.TextUtil;

import org.json.JSONObject;

public class GameItemInfo implements Parcelable {
    String itemId;
    String costLevels[];
    String[] effectLevels;

    public GameItemInfo(JSONObject json) {
        itemId = JSONUtil.getJsonString(json, "id");
        String strCost = JSONUtil.getJsonString(json, "cost");
        // An empty or missing "cost" leaves costLevels null, which getMaxLevel reports as 0
        // levels. "10/20/30" gives three levels.
        if(!TextUtil.isEmpty(strCost))
            costLevels = strCost.split("/");
        else
            costLevels = null;

        String strEffect = JSONUtil.getJsonString(json, "effect");
        if(!TextUtil.isEmpty(strEffect))
            effectLevels = strEffect.split("/");
        else
            effectLevels = null;
    }

    public String getItemId() {
        return itemId;
    }

    public int getMaxLevel() {
        if(costLevels == null)
            return 0;
        return costLevels.length;
    }

    public int getCost(int level) {
        // Levels are 1-based. Level 0 or below is raised to the first entry, so getCost(0) equals
        // getCost(1).
        level--;
        if(level < 0)
            level = 0;
        // A level past the end costs 0. With "10/20/30", getCost(4) returns 0.
        if(costLevels == null || level >= costLevels.length)
            return 0;
        // Each entry must be a whole number, otherwise Integer.valueOf throws
        // NumberFormatException.
        return Integer.valueOf(costLevels[level]);
    }

    public float getEffect(int level) {
        level --;
        // Unlike getCost, a level of 0 or below gives no effect instead of the first one.
        if(level < 0)
            return 0;
        if(effectLevels == null || effectLevels.length == 0)
            return 0;
        // A level past the end uses the last effect. With "0.1/0.2/0.3", getEffect(5) returns 0.3.
        if(level >= effectLevels.length)
            level = effectLevels.length - 1;
        return Float.valueOf(effectLevels[level]);
    }

    /**************************************************************
     * Parcelable implements
     **************************************************************/
    protected GameItemInfo(Parcel in) {
        int version = in.readInt();
        itemId = in.readString();
        // createStringArray restores the null that writeStringArray writes for a missing array, so
        // items without costs or effects keep null arrays after unparcelling.
        costLevels = in.createStringArray();
        effectLevels = in.createStringArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(1);
        dest.writeString(itemId);
        dest.writeStringArray(costLevels);
        dest.writeStringArray(effectLevels);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GameItemInfo> CREATOR = new Creator<GameItemInfo>() {
        @Override
        public GameItemInfo createFromParcel(Parcel in) {
            return new GameItemInfo(in);
        }

        @Override
        public GameItemInfo[] newArray(int size) {
            return new GameItemInfo[size];
        }
    };
}
