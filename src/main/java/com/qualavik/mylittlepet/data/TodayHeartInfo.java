/*
 * Tracks how many hearts one pet earned for one heart type on a single day, using server time to
 * decide when the day has changed. The count is reset lazily: getTodayHeart compares the recorded
 * time with the current server time and zeroes the count on a new day. Parcels start with a format
 * version number.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.Logger;
import app.util.TimeUtil;

import com.qualavik.mylittlepet.global.AppConfig;

/**
 * Data class that handles today's Heart counts
 * save heart count for each pet/heart type
 */
public class TodayHeartInfo implements Parcelable
{
    String petUid;
    String heartType;
    int todayCount;    // heart count of the recorded day
    long recordTime;

    public TodayHeartInfo(String petUid, String heartType, int todayCount, long lastResetTime)
    {
        this.petUid = petUid;
        this.heartType = heartType;
        this.todayCount = todayCount;
        this.recordTime = lastResetTime;
    }

    protected TodayHeartInfo(Parcel in) {
        // The version is skipped, not checked; the fields follow in writeToParcel's order.
        in.readInt(); // parcel version
        petUid = in.readString();
        heartType = in.readString();
        todayCount = in.readInt();
        recordTime = in.readLong();
    }

    public String getPetUid() { return petUid; }
    public String getHeartType() { return heartType; }
    public int getTodayHeart()
    {
        long thisTime = AppConfig.getCurrentServerTime();
        if (TimeUtil.isSameDay(thisTime, recordTime))
            return todayCount;
        if (Logger.canLog)
            Logger.writeLog(Logger.TAG_HEART, "Heart Day Change : " + petUid + "_" + heartType);
        // Reading the count has a side effect: on a new day the record time moves to now and the
        // count becomes 0, e.g. a count of 5 recorded yesterday returns 0.
        recordTime = thisTime;
        return todayCount = 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // if defined new field, increase a number of VERSION
        int VERSION = 1;
        dest.writeInt(VERSION);
        dest.writeString(petUid);
        dest.writeString(heartType);
        dest.writeInt(todayCount);
        dest.writeLong(recordTime);
    }

    /**
     * No day check happens here; call getTodayHeart first so a stale count is reset before adding
     * to it.
     */
    public void addTodayCount(int count) { this.todayCount += count; }

    public static final Creator<TodayHeartInfo> CREATOR = new Creator<TodayHeartInfo>() {
        @Override
        public TodayHeartInfo createFromParcel(Parcel in) {
            return new TodayHeartInfo(in);
        }

        @Override
        public TodayHeartInfo[] newArray(int size) {
            return new TodayHeartInfo[size];
        }
    };
}
