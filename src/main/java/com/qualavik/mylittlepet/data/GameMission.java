/*
 * Holds one mission's goals (number, stage, score, time limit and target) read from JSON and
 * passes them between components as a Parcelable. Both constructors end by storing an XOR checksum
 * of the fields, and checkCRC recomputes it so callers can tell whether any field changed after
 * construction.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.JSONUtil;

import org.json.JSONObject;

public class GameMission implements Parcelable
{
    int     missionNo;
    int     stage;
    int     score;
    /** Miliseconds */
    long    time;
    int     target;
    int     crc;

    public GameMission(JSONObject obj)
    {
        missionNo = JSONUtil.getJsonInt(obj, "missionNo", 0);
        stage = JSONUtil.getJsonInt(obj, "stage", 0);
        score = JSONUtil.getJsonInt(obj, "score", 0);
        // The JSON gives seconds; multiplying by 1000 stores milliseconds, so 90 becomes 90000.
        time = JSONUtil.getJsonLong(obj, "time", 0) * 1000;
        target = JSONUtil.getJsonInt(obj, "target", 0);
        crc = computeCrc();
    }

    /**
     * Parcelable interface implementation.
     */
    protected GameMission(Parcel in) {
        // Skips the leading marker int that writeToParcel writes as 1; the field order after it
        // must match writeToParcel exactly.
        in.readInt();
        missionNo = in.readInt();
        stage = in.readInt();
        score = in.readInt();
        time = in.readLong();
        target = in.readInt();

        crc = computeCrc();
    }

    /**
     * XORs all five fields together, keeping only the low 32 bits of time; for example missionNo 3
     * and stage 5 give 3 ^ 5 = 6 before the rest are folded in.
     */
    int computeCrc()
    {
        int crc = 0;
        crc ^= missionNo;
        crc ^= stage;
        crc ^= score;
        crc ^= (int) time;
        crc ^= target;
        return crc;
    }

    public int getMissionNo() { return missionNo; }
    public int getStage() { return stage; }
    public int getScore() { return score; }
    public int getTarget() { return target; }

    /**
     * @return  Miliseconds
     */
    public long getTime() { return time; }

    public static final Creator<GameMission> CREATOR = new Creator<GameMission>() {
        @Override
        public GameMission createFromParcel(Parcel in) {
            return new GameMission(in);
        }

        @Override
        public GameMission[] newArray(int size) {
            return new GameMission[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(1);
        dest.writeInt(missionNo);
        dest.writeInt(stage);
        dest.writeInt(score);
        dest.writeLong(time);
        dest.writeInt(target);
    }

    /**
     * True while no field has changed since a constructor stored crc.
     */
    public boolean checkCRC()
    {
        return (crc == computeCrc());
    }
}
