/*
 * Holds one entry in a friend list: member id, nickname, grade, profile image, pet count, heart
 * total and registration time. It is filled from JSON and carried between components through a
 * Parcel whose field order is fixed by writeToParcel and the Parcel constructor.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.JSONUtil;

import com.qualavik.mylittlepet.global.Constants;

import org.json.JSONObject;

public class HonorFriend implements Parcelable
{
    protected String memberUid;
    protected String nickname;
    /**
     * Kept as the JSON string, not converted to a number.
     */
    protected String masterGrade;
    protected String profileImage;
    protected int petCount;
    protected long heart;
    protected long regDate;

    public HonorFriend(JSONObject obj)
    {
        memberUid = JSONUtil.getJsonString(obj, "memberUid");
        nickname = JSONUtil.getJsonString(obj, "nickname");
        masterGrade = JSONUtil.getJsonString(obj, "masterGrade");
        profileImage = JSONUtil.getJsonString(obj, "profileImage");
        petCount = JSONUtil.getJsonInt(obj, "petCount", 0);
        heart = JSONUtil.getJsonLong(obj, "heart", 0);
        // Seconds from the JSON become milliseconds here.
        regDate = JSONUtil.getJsonLong(obj, "regDate", 0) * 1000;
    }

    public String getMemberUid() { return memberUid; }

    public String getNickname() { return nickname; }

    public String getMasterGrade() { return masterGrade; }

    /**
     * Returns the URL built by Constants.getPhotoUrl from the stored image value, not the stored
     * value itself.
     */
    public String getProfileImage() { return Constants.getPhotoUrl(profileImage); }

    public int getPetCount() { return petCount; }

    public long getHeart() { return heart; }

    public long getRegDate() { return regDate; }

    /**
     * Must read exactly the types and order that writeToParcel writes: four strings, an int, then
     * two longs.
     */
    protected HonorFriend(Parcel in) {
        memberUid = in.readString();
        nickname = in.readString();
        masterGrade = in.readString();
        profileImage = in.readString();
        petCount = in.readInt();
        heart = in.readLong();
        regDate = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(memberUid);
        dest.writeString(nickname);
        dest.writeString(masterGrade);
        dest.writeString(profileImage);
        dest.writeInt(petCount);
        dest.writeLong(heart);
        dest.writeLong(regDate);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<HonorFriend> CREATOR = new Creator<HonorFriend>() {
        @Override
        public HonorFriend createFromParcel(Parcel in) {
            return new HonorFriend(in);
        }

        @Override
        public HonorFriend[] newArray(int size) {
            return new HonorFriend[size];
        }
    };
}
