/*
 * Holds the extra action ids of one pet as a single string, loaded from the JSON keys "petId" and
 * "actionIds" or from a Parcel. Only these two strings are parcelled; nothing from DataTagObject
 * is written or read.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.JSONUtil;

import org.json.JSONObject;

/**
 * Data class containing additional action ids of a pet
 */
public class UserPetActions extends DataTagObject implements Parcelable
{
    protected String petId;
    protected String actionIds;

    public UserPetActions(JSONObject result)
    {
        this.petId = JSONUtil.getJsonString(result, "petId");
        this.actionIds = JSONUtil.getJsonString(result, "actionIds");
    }

    protected UserPetActions() {}
    /**
     * Reads directly, not through a base constructor, in the order petId then actionIds used by
     * writeToParcel.
     */
    public UserPetActions(Parcel in) { readFromParcel(in); }

    public String getPetId() { return petId; }
    public String getActionIds() { return actionIds; }

    /**
     * Replaces the whole id string; it does not merge with the existing ids.
     */
    public void setActionIds(String actionIds) { this.actionIds = actionIds; }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public UserPetActions createFromParcel(Parcel in) {
            return new UserPetActions(in);
        }

        @Override
        public UserPetActions[] newArray(int size) { return new UserPetActions[size]; }
    };

    @Override public int describeContents() { return 0; }

    @Override public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(petId);
        dest.writeString(actionIds);
    }

    protected void readFromParcel(Parcel in)
    {
        petId = in.readString();
        actionIds = in.readString();
    }
}
