/*
 * Describes a toy a member has placed in a room, with its position and the play time it has left.
 * decreaseRemainTime counts that time down and asks ToyManager to remove the toy once it runs out.
 * The parcel layout starts with a version int, so a parcel without a room number still reads, with
 * the room defaulting to 1.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.qualavik.mylittlepet.global.ToyManager;

// 플레이중인 아이템 정보를 담고 있는 클래스
public class PlayingToy implements Parcelable {
    public String memberUid;        // 유저 UID
    public String itemId;           // 아이템 ID
    public long remainTime;         // 남은 시간
    public float x;
    public float y;
    public int roomNo;

    public PlayingToy(String memberUid, String itemId, long remainTime, float x, float y, int roomNo) {
        this.memberUid = memberUid;
        this.itemId = itemId;
        this.remainTime = remainTime;
        this.x = x;
        this.y = y;
        this.roomNo = roomNo;
    }

    protected PlayingToy(Parcel in) {
        int version = in.readInt();
        memberUid = in.readString();
        itemId = in.readString();
        remainTime = in.readLong();
        x = in.readFloat();
        y = in.readFloat();
        // Version 2 parcels carry roomNo last; lower versions keep this default of 1.
        this.roomNo = 1;
        if(version >=2){
            roomNo = in.readInt();
        }
    }

    public static final Creator<PlayingToy> CREATOR = new Creator<PlayingToy>() {
        @Override
        public PlayingToy createFromParcel(Parcel in) {
            return new PlayingToy(in);
        }

        @Override
        public PlayingToy[] newArray(int size) {
            return new PlayingToy[size];
        }
    };

    public int getRoomNo(){
        return roomNo;
    }

    /**
     * Returns true whenever the remaining time ends at zero or below, clamping it to 0 and asking
     * ToyManager to remove this toy each time. For example, 500 left minus 800 gives 0 and true,
     * and any later call returns true again.
     */
    public boolean decreaseRemainTime(long value) {
        remainTime -= value;
        if ( remainTime <= 0 ) {
            remainTime = 0;
            // 시간이 다 된 토이를 제거함
            ToyManager.getInstance().removeToyItem(this);
            return true;
        }
        return false;
    }

    public void updatePosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes must stay in the order the Parcel constructor reads them, with roomNo last as the
        // version 2 field.
        dest.writeInt(2); // version 값은 2
        dest.writeString(memberUid);
        dest.writeString(itemId);
        dest.writeLong(remainTime);
        dest.writeFloat(x);
        dest.writeFloat(y);
        dest.writeInt(this.roomNo); // version 2추가값.
    }
}
