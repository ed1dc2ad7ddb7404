package com.qualavik.mylittlepet.ui.petcafe;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.JSONUtil;

import org.json.JSONObject;

/**
 * 우리애 정보 등록 글
 */
public class PetInfoArticleData extends BaseArticleData implements Parcelable {

    String petId;

    public PetInfoArticleData(JSONObject json) {
        super(ArticleType.PetInfo);
        // The uid is always the fixed value "-1", not read from the JSON, so this entry can be
        // told apart from the other fixed-uid entries ("-2", "-5").
        this.articleUid = "-1";
        this.petId = JSONUtil.getJsonString(json, "petId");
        this.text = JSONUtil.getJsonString(json, "text");
    }

    /**
     * Parcel Constructor
     * @param in
     */
    protected PetInfoArticleData(Parcel in) {
        // The base fields must be read first, in the same order the base writeToParcel wrote them;
        // petId follows.
        super(in);

        this.petId = in.readString();
    }

    public String getPetId() {
        return petId;
    }

    public static final Creator<PetInfoArticleData> CREATOR = new Creator<PetInfoArticleData>() {
        @Override
        public PetInfoArticleData createFromParcel(Parcel in) {
            return new PetInfoArticleData(in);
        }

        @Override
        public PetInfoArticleData[] newArray(int size) {
            return new PetInfoArticleData[size];
        }
    };

    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     *              May be 0 or {@link #PARCELABLE_WRITE_RETURN_VALUE}.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // Must stay after super.writeToParcel so it matches the read order in the Parcel
        // constructor.
        dest.writeString(petId);
    }
}
