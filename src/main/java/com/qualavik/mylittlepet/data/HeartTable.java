/*
 * Holds one heart type's per-level settings: maximum hearts, heart count, rate, duration and cool
 * time. Each JSON field is a slash-separated string with one value per level, parsed into a
 * parallel array, and each getter takes a zero-based level index into its array. The table can
 * also be carried in a Parcel or a saved Bundle, which keep the arrays as they are.
 */
package com.qualavik.mylittlepet.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.util.JSONUtil;

import org.json.JSONObject;

public class HeartTable implements Parcelable
{
    String      heartType;
    int[]       maxHeart;
    int[]       heartCount;
    float[]     rate;
    long[]      duration;
    long[]      coolTime;

    public HeartTable(JSONObject obj)
    {
        heartType = JSONUtil.getJsonString(obj, "type");
        // For example max "10/20/30" gives {10, 20, 30}, so getMaxHeart(1) returns 20; a
        // non-numeric entry throws NumberFormatException from Integer.valueOf.
        String[] arr = JSONUtil.getJsonString(obj, "max").split("\\/");
        int len = arr.length;
        maxHeart = new int[len];
        for (int i = 0; i < len; i++)
        {
            maxHeart[i] = Integer.valueOf(arr[i]);
        }

        // The arrays are parsed independently, so their lengths can differ if the JSON strings
        // hold different numbers of levels.
        arr = JSONUtil.getJsonString(obj, "cnt").split("\\/");
        len = arr.length;
        heartCount = new int[len];
        for (int i = 0; i < len; i++)
        {
            heartCount[i] = Integer.valueOf(arr[i]);
        }

        arr = JSONUtil.getJsonString(obj, "rate").split("\\/");
        len = arr.length;
        rate = new float[len];
        for (int i = 0; i < len; i++)
        {
            rate[i] = Float.valueOf(arr[i]);
        }

        arr = JSONUtil.getJsonString(obj, "dur").split("\\/");
        len = arr.length;
        duration = new long[len];
        for (int i = 0; i < len; i++)
        {
            // Durations arrive in seconds and are stored in milliseconds: "5" becomes 5000.
            duration[i] = Long.valueOf(arr[i]) * 1000;
        }

        arr = JSONUtil.getJsonString(obj, "cool").split("\\/");
        len = arr.length;
        coolTime = new long[len];
        for (int i = 0; i < len; i++)
        {
            // Cool time is converted to milliseconds the same way as duration.
            coolTime[i] = Long.valueOf(arr[i]) * 1000;
        }
    }

    public String getHeartType() { return heartType; }

    /**
     * A level outside the parsed array throws ArrayIndexOutOfBoundsException; the same holds for
     * every per-level getter.
     */
    public int getMaxHeart(int level) { return maxHeart[level]; }

    public int getHeartCount(int level) { return heartCount[level]; }

    public float getRate(int level) { return rate[level]; }

    public long getDuration(int level) { return duration[level]; }

    public long getCoolTime(int level) { return coolTime[level]; }

    /**
     * Parcelable interface implementation.
     */
    protected HeartTable(Parcel in) {
        // Order must match writeToParcel.
        heartType = in.readString();
        maxHeart = in.createIntArray();
        heartCount = in.createIntArray();
        rate = in.createFloatArray();
        duration = in.createLongArray();
        coolTime = in.createLongArray();
    }

    public static final Creator<HeartTable> CREATOR = new Creator<HeartTable>() {
        @Override
        public HeartTable createFromParcel(Parcel in) {
            return new HeartTable(in);
        }

        @Override
        public HeartTable[] newArray(int size) {
            return new HeartTable[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(heartType);
        dest.writeIntArray(maxHeart);
        dest.writeIntArray(heartCount);
        dest.writeFloatArray(rate);
        dest.writeLongArray(duration);
        dest.writeLongArray(coolTime);
    }

    /**
     * Bundle keys reuse the JSON key names behind the prefix; HeartTable(Bundle, String) reads
     * them back with the same prefix.
     */
    public void saveInstanceState(Bundle outstate, String prefix)
    {
        outstate.putString(prefix + "type", heartType);
        outstate.putIntArray(prefix + "max", maxHeart);
        outstate.putIntArray(prefix + "cnt", heartCount);
        outstate.putFloatArray(prefix + "rate", rate);
        outstate.putLongArray(prefix + "dur", duration);
        outstate.putLongArray(prefix + "cool", coolTime);
    }

    public HeartTable(Bundle inState, String prefix)
    {
        heartType = inState.getString(prefix + "type");
        maxHeart = inState.getIntArray(prefix + "max");
        heartCount = inState.getIntArray(prefix + "cnt");
        rate = inState.getFloatArray(prefix + "rate");
        duration = inState.getLongArray(prefix + "dur");
        coolTime = inState.getLongArray(prefix + "cool");
    }
}
