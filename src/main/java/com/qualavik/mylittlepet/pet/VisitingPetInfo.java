/*
 * Builds a visiting-pet record from Intent extras, a JSON object or a Parcel. It fixes point, day
 * and status to 0, 0 and 1 and fills defaults for a missing uid, action id or message. It appends
 * the action id, message, image URL and street-pet flag to the parent's parcel format. Parcels
 * with a null version carry none of the extra fields beyond the message, and versions below "v4"
 * have no flag.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import app.util.JSONUtil;
import app.util.TextUtil;

import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.global.Constants;

import org.json.JSONObject;

public class VisitingPetInfo extends UserPetInfo {
    protected String actionId;
    protected String petMessage;        // 펫 대화 데이터
    protected String imageUrl;
    protected boolean isStreetPet;      // 거리에서 우연히 만난 펫

    public VisitingPetInfo(Intent intent) {
        objId = intent.getStringExtra("petUid");
        // A missing or empty pet uid becomes "-1"; the JSON constructor applies the same default.
        if (TextUtil.isEmpty(objId)) objId = "-1";
        name = intent.getStringExtra("petName");
        petId = intent.getStringExtra("petId");
        point = 0;
        day = 0;
        status = 1;

        friendUid = intent.getStringExtra("friendUid");
        friendName = intent.getStringExtra("friendName");

        actionId = intent.getStringExtra("actionId");
        if (TextUtil.isEmpty(actionId)) actionId = "1";
        petMessage = intent.getStringExtra("petMessage");
        if (TextUtil.isEmpty(petMessage)) petMessage = "Hello!!";
        imageUrl = intent.getStringExtra("imageUrl");

        String homeType = intent.getStringExtra("type");
        // From an Intent, any type other than "FC", including a missing one, marks a street pet.
        // The JSON constructor instead treats only "SC" as a street pet, so a missing type there
        // means not a street pet.
        isStreetPet = !"FC".equals(homeType);
    }

    public VisitingPetInfo(JSONObject json) {
        objId = JSONUtil.getJsonString(json, "petUid");
        if (TextUtil.isEmpty(objId)) objId = "-1";
        name = JSONUtil.getJsonString(json, "petName");
        petId = JSONUtil.getJsonString(json, "petId");
        point = 0;
        day = 0;
        status = 1;

        String homeType = JSONUtil.getJsonString(json, "type");
        isStreetPet = "SC".equals(homeType);

        friendUid = JSONUtil.getJsonString(json, "friendUid");
        friendName = JSONUtil.getJsonString(json, "friendName");

        actionId = JSONUtil.getJsonString(json, "actionId");
        if (TextUtil.isEmpty(actionId)) actionId = "1";
        petMessage = JSONUtil.getJsonString(json, "petMessage");
        if (TextUtil.isEmpty(petMessage)) petMessage = "Hello!!";
        imageUrl = JSONUtil.getJsonString(json, "imageUrl");
    }

    /**
     * Equality here covers only the uid, pet id and message; name, friend, action and image URL
     * are not compared.
     */
    public boolean isSameInfo(VisitingPetInfo info) {
        if (!objId.equals(info.getObjId())) return false;
        if (!petId.equals(info.getPetId())) return false;
        if (TextUtil.isEmpty(petMessage) != TextUtil.isEmpty(info.getPetMessage())) return false;
        if (!petMessage.equals(info.getPetMessage())) return false;
        return true;
    }

    public boolean isStreetPet() { return isStreetPet; }
    public String getActionId() {
        return actionId;
    }
    public String getPetMessage() {
        return petMessage;
    }

    public String getImageUrl() { return (imageUrl != null) ? imageUrl : null; }

    @Override
    public String getFriendName() {
        // Without a friend name, a parent name is derived from this pet's id and name.
        if (!TextUtil.isEmpty(friendName)) return friendName;
        return Constants.getPetParentName(petId, name, false);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        actionId = in.readString();
        petMessage = in.readString();

        // With a null version, reading stops after the message, so imageUrl stays null and
        // isStreetPet stays false.
        if (version != null) {
            imageUrl = in.readString();
            // Skips the placeholder string that writeToParcel writes as null, keeping later reads
            // aligned.
            in.readString();      // 사용하지 않음

            // compareTo is a plain string comparison, so "v4" and "v5" read the flag while "v3"
            // does not.
            if (version.compareTo("v4") >= 0) {
                isStreetPet = (in.readInt() == 1);
            } else {
                isStreetPet = false;
            }
        }

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // This write order (action, message, image URL, null placeholder, flag int) must match
        // readFromParcel exactly.
        dest.writeString(actionId);
        dest.writeString(petMessage);
        dest.writeString(imageUrl);
        dest.writeString(null);     // 사용하지 않는 항목
        dest.writeInt(isStreetPet ? 1 : 0);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public VisitingPetInfo createFromParcel(Parcel in) {
            return new VisitingPetInfo(in);
        }

        @Override
        public VisitingPetInfo[] newArray(int size) {
            return new VisitingPetInfo[size];
        }
    };

    public VisitingPetInfo(Parcel in) {
        super(in);
    }
}
