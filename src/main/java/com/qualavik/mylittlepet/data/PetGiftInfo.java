/*
 * Carries the friend a pet is given to, plus a message and an order id that are set after
 * construction, and passes them between components as a Parcelable.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

// 애완동물 선물시 사용되는 데이터
public class PetGiftInfo implements Parcelable {
    String friendUid;
    String friendName;
    String giftMessage;
    String orderId;

    /**
     * giftMessage and orderId stay null until their setters are called, and writeToParcel writes
     * them even when null.
     */
    public PetGiftInfo(String friendUid, String friendName) {
        this.friendUid = friendUid;
        this.friendName = friendName;
    }

    public void setGiftMessage(String giftMessage) {
        this.giftMessage = giftMessage;
    }
    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getFriendUid() {
        return friendUid;
    }
    public String getFriendName() {
        return friendName;
    }
    public String getGiftMessage() { return giftMessage; }

    public String getOrderId() {
        return orderId;
    }

    /**
     * Reads the four strings in the same order writeToParcel writes them: uid, name, message,
     * order id. Changing one order without the other shifts every field.
     */
    protected PetGiftInfo(Parcel in) {
        friendUid = in.readString();
        friendName = in.readString();
        giftMessage = in.readString();
        orderId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(friendUid);
        dest.writeString(friendName);
        dest.writeString(giftMessage);
        dest.writeString(orderId);
    }

    public static final Creator<PetGiftInfo> CREATOR = new Creator<PetGiftInfo>() {
        @Override
        public PetGiftInfo createFromParcel(Parcel in) {
            return new PetGiftInfo(in);
        }

        @Override
        public PetGiftInfo[] newArray(int size) {
            return new PetGiftInfo[size];
        }
    };
}
