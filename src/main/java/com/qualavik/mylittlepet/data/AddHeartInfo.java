/*
 * Records one pending heart grant: the amount, a type string, the target id and uid, and an
 * optional friend uid. It is stamped with a time value from HeartManager when it is created. The
 * Parcel form starts with a version number so that older parcels without a friend uid can still be
 * read. An expiry time can be attached afterwards but is kept only in memory.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.qualavik.mylittlepet.global.HeartManager;

public class AddHeartInfo implements Parcelable {
    protected int heart;
    protected long time;
    protected String type;
    protected String targetId;
    protected String targetUid;
    protected String friendUid;
    /**
     * Set only through setExprieTime and never written to the Parcel, so it is 0 on new and
     * unparcelled objects until it is set.
     */
    protected long expireTime;

    public AddHeartInfo(int heart, String type, String petId, String targetUid, String friendUid) {
        this.heart = heart;
        this.type = type;
        this.targetId = petId;
        this.targetUid = targetUid;
        // Each new instance calls HeartManager's increaseCurrentHeartTime and keeps the value it
        // returns, so building an instance also changes HeartManager state.
        time = HeartManager.getInstance().increaseCurrentHeartTime();
        this.friendUid = friendUid;
    }

    @Override
    public String toString() {
        return new StringBuffer()
                .append("type:").append(type).append(", time:").append(time)
                .append(", targetId:").append(targetId).append(", targetUid:").append(targetUid)
                .toString();
    }

    public int getHeart() {
        return heart;
    }

    public String getType() {
        return type;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getTargetUid() {
        return targetUid;
    }

    public long getTime() {
        return time;
    }

    public String getFriendUid() { return friendUid; }
    /**************************************************************
     * Parcelable implements
     **************************************************************/
    protected AddHeartInfo(Parcel in) {
        // The leading version number decides which fields follow.
        int version = in.readInt();
        heart = in.readInt();
        type = in.readString();
        targetId = in.readString();
        targetUid = in.readString();
        time = in.readLong();
        // Version 1 parcels end after time, so friendUid stays null for them. Version 2 and later
        // append friendUid.
        if(version >= 2) {
            friendUid = in.readString();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes version 2, which tells the reader that friendUid follows time. The field order
        // here must match the constructor above.
        dest.writeInt(2);
        dest.writeInt(heart);
        dest.writeString(type);
        dest.writeString(targetId);
        dest.writeString(targetUid);
        dest.writeLong(time);
        dest.writeString(friendUid);
    }

    public static final Creator<AddHeartInfo> CREATOR = new Creator<AddHeartInfo>() {
        @Override
        public AddHeartInfo createFromParcel(Parcel in) {
            return new AddHeartInfo(in);
        }

        @Override
        public AddHeartInfo[] newArray(int size) {
            return new AddHeartInfo[size];
        }
    };


    public long getExpireTime() { return expireTime; }
    /**
     * Overwrites the expiry time that getExpireTime returns.
     */
    public void setExprieTime(long time) {
        expireTime = time;
    }

}
