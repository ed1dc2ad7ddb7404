/*
 * Tracks the cooldown for one heart type. isAvailable compares the time since the last use with a
 * base cooldown scaled by ratio. updateCoolTime records a new use and raises or lowers ratio
 * depending on how soon after the previous use it came. The last use time and ratio survive a
 * Parcel round trip.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.Logger;

// 애완동물 쓰다듬기 쿨링 타임
public class PetHeartCoolTime implements Parcelable {
    String heartType;           // 하트 유형
    long lastTime;              // 마지막 사용 시간
    float ratio;                // 쓰다듬기 시도 간격에 따른 쿨링 타임 변화율

    public PetHeartCoolTime(String heartType, long lastTime) {
        this.heartType = heartType;
        this.lastTime = lastTime;
        this.ratio = 1.0f;
    }

    protected PetHeartCoolTime(Parcel in) {
        heartType = in.readString();
        lastTime = in.readLong();
        ratio = in.readFloat();
    }

    public String getHeartType() {
        return heartType;
    }

    /*
     * 쿨링 체크
     */
    public boolean isAvailable(long coolTime, long curTime) {
        // After updateCoolTime, ratio is at least 1, so the adjusted cooldown is never shorter
        // than coolTime; e.g. coolTime 1000 with ratio 1.5 gives 1500. Only a gap strictly longer
        // than that counts as available, so a gap of exactly 1500 returns false.
        long adjustedCoolTime = (long)(coolTime * ratio);
        boolean ret;
        long diffTime = curTime - lastTime;
        if ( Logger.canLog ) {
            Logger.writeLog(Logger.TAG_HEART, String.format("DiffTime : %dms, CoolTime : %dms, AdjCoolTime : %dms",
                    (int) diffTime, (int)coolTime, (int)adjustedCoolTime));
        }
        if ( diffTime > adjustedCoolTime ) {
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }

    /*
     * 쿨링 시간 업데이트
     *
     * 마지막 사용 이후 경과 시간이 coolTime의 6배보다 짧으면 비율을 높이고, 길면 낮춤 (최소 1)
     */
    public void updateCoolTime(long curTime, long coolTime) {
        // The gap is taken before lastTime is overwritten, so it measures the time since the
        // previous use.
        long diffTime = curTime - lastTime;
        lastTime = curTime;
        float correctTime = coolTime;
        // With coolTime 1000, a gap of 1000 adds 0.5, a gap of 6000 adds nothing, and a gap of
        // 11000 subtracts 0.5. The clamp below keeps ratio at 1 or above.
        ratio += (correctTime / 2 - (diffTime - coolTime)/10f) / (float)coolTime;
        if(ratio < 1){
            ratio = 1;
        }
    }

    public float getRatio() {
        return this.ratio;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(heartType);
        dest.writeLong(lastTime);
        dest.writeFloat(ratio);
    }

    public static final Creator<PetHeartCoolTime> CREATOR = new Creator<PetHeartCoolTime>() {
        @Override
        public PetHeartCoolTime createFromParcel(Parcel in) {
            return new PetHeartCoolTime(in);
        }

        @Override
        public PetHeartCoolTime[] newArray(int size) {
            return new PetHeartCoolTime[size];
        }
    };

}
