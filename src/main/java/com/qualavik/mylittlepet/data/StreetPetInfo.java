/*
 * Holds what the server reports about one pet visiting the street: a name, messages, an action id,
 * an image URL, and visit and stay times, all as strings. It is built from a JSON object or from a
 * Parcel, while the IdObject base handles the id, which this type names "petId". Parcel reads and
 * writes put these seven fields after the base fields in one fixed order.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.JSONUtil;

import org.json.JSONObject;

/**
 * Street My Mate information class
 */
public class StreetPetInfo extends IdObject
{
    protected String petName;
    protected String message;
    protected String petMessage;
    protected String actionId;
    protected String imageUrl;
    protected String visitTime;
    protected String stayTime;

    protected String getIdName() { return "petId"; }

    public StreetPetInfo(JSONObject res)
    {
        // The base constructor runs first, then each field is read by its own JSON key; visitTime
        // and stayTime are kept as raw strings, without parsing.
        super(res);
        this.petName = JSONUtil.getJsonString(res, "petName");
        this.message = JSONUtil.getJsonString(res, "message");
        this.petMessage = JSONUtil.getJsonString(res, "petMessage");
        this.actionId = JSONUtil.getJsonString(res, "actionId");
        this.imageUrl = JSONUtil.getJsonString(res, "imageUrl");
        this.visitTime = JSONUtil.getJsonString(res, "visitTime");
        this.stayTime = JSONUtil.getJsonString(res, "stayTime");
    }

    public String toString()
    {
        // Null fields appear as the text "null" in the result.
        return "id : " + objId + ", name :" + petName + ", actionId :" + actionId
                + ", message :" + message + ", petMessage :" + petMessage
                + ", imageUrl :" + imageUrl + ", visitTime :" + visitTime + ", stayTime :" + stayTime;
    }

    public String getPetName() { return petName; }
    public String getMessage() { return message; }
    public String getPetMessage() { return petMessage; }
    public String getActionId() { return actionId; }
    public String getImageUrl() { return imageUrl; }
    public String getVisitTime() { return visitTime; }
    public String getStayTime() { return stayTime; }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public StreetPetInfo createFromParcel(Parcel in) {
            return new StreetPetInfo(in);
        }

        public StreetPetInfo[] newArray(int size) {
            return new StreetPetInfo[size];
        }
    };

    public StreetPetInfo(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected void readFromParcel(Parcel parcel)
    {
        // Base fields come first, then the seven strings in the same order writeToParcel writes
        // them; changing one side without the other shifts every later field.
        super.readFromParcel(parcel);
        petName = parcel.readString();
        message = parcel.readString();
        petMessage = parcel.readString();
        actionId = parcel.readString();
        imageUrl = parcel.readString();
        visitTime = parcel.readString();
        stayTime = parcel.readString();
    }

    public void writeToParcel(Parcel parcel, int flags)
    {
        super.writeToParcel(parcel, flags);
        parcel.writeString(petName);
        parcel.writeString(message);
        parcel.writeString(petMessage);
        parcel.writeString(actionId);
        parcel.writeString(imageUrl);
        parcel.writeString(visitTime);
        parcel.writeString(stayTime);
    }
}
