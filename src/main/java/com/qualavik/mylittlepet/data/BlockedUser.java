/*
 * Records a blocked member uid together with the time its block ends, set seven days after the
 * block object is created. The id name that IdObject uses for this type is "blockUid". The Parcel
 * form holds the uid followed by the end time.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;

public class BlockedUser extends IdObject {
    String memberUid;
    long endBlockDate;

    public BlockedUser(String memberUid) {
        this.memberUid = memberUid;
        // 1000*60*60*24*7 is 604,800,000 ms, or seven days, which still fits in an int before it
        // is added to the long clock value.
        endBlockDate = System.currentTimeMillis() + 1000 * 60 * 60 * 24 * 7;
    }

    public String getMemberUid() {
        return memberUid;
    }

    public long getEndBlockDate() {
        return endBlockDate;
    }


    /**************************************************************
     * Parcelable implements
     **************************************************************/
    protected BlockedUser(Parcel in) {
        memberUid = in.readString();
        endBlockDate = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(memberUid);
        dest.writeLong(endBlockDate);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        memberUid = in.readString();
        endBlockDate = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BlockedUser> CREATOR = new Creator<BlockedUser>() {
        @Override
        public BlockedUser createFromParcel(Parcel in) {
            return new BlockedUser(in);
        }

        @Override
        public BlockedUser[] newArray(int size) {
            return new BlockedUser[size];
        }
    };

    /**
     * Supplies the key name that IdObject uses for this object's id.
     */
    @Override
    protected String getIdName() {
        return "blockUid";
    }
}
