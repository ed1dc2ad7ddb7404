/*
 * Holds a pet id and a pet name for a friend's pet. It is built either directly or from a
 * versioned Parcel, and the Parcel constructor delegates to readFromParcel.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

public class FriendPet extends DataTagObject implements Parcelable {
    String petId;
    String petName;

    public FriendPet(String petId, String petName) {
        this.petId = petId;
        this.petName = petName;
    }

    public FriendPet(Parcel in) {
        // Delegates to readFromParcel, so that method's read order must stay in step with
        // writeToParcel.
        readFromParcel(in);
    }

    public String getPetId() {
        return petId;
    }

    public String getPetName() {
        return petName;
    }

    /**************************************************************
     * Parcelable implements
     **************************************************************/
    protected void readFromParcel(Parcel in) {
        // The version int comes first and is consumed so that the two strings that follow line up.
        int version = in.readInt();
        petId = in.readString();
        petName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(1);
        dest.writeString(petId);
        dest.writeString(petName);
    }

    /**
     * The Creator here is declared with a raw type, but both methods still return FriendPet
     * instances.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public FriendPet createFromParcel(Parcel in) {
            return new FriendPet(in);
        }

        @Override
        public FriendPet[] newArray(int size) {
            return new FriendPet[size];
        }
    };
}
