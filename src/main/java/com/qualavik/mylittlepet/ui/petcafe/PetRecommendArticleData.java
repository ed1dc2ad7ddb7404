package com.qualavik.mylittlepet.ui.petcafe;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.JSONUtil;

import org.json.JSONObject;

/**
 * 추천 우리애 글
 */
public class PetRecommendArticleData extends BaseArticleData implements Parcelable {
    protected String petId;

    public PetRecommendArticleData(JSONObject json) {
        super(ArticleType.PetRecommend);
        // The uid is always the fixed value "-2", not read from the JSON, unlike
        // PetInfoArticleData's "-1".
        this.articleUid = "-2";
        this.text = JSONUtil.getJsonString(json, "text");
        this.petId = JSONUtil.getJsonString(json, "petId");
    }

    /**
     * Parcel Constructor
     * @param in
     */
    protected PetRecommendArticleData(Parcel in) {
        // The base fields are read first, mirroring writeToParcel, and petId is read last.
        // Reordering either side corrupts every field read after it.
        super(in);
        petId = in.readString();
    }

    public static final Creator<PetRecommendArticleData> CREATOR = new Creator<PetRecommendArticleData>() {
        @Override
        public PetRecommendArticleData createFromParcel(Parcel in) {
            return new PetRecommendArticleData(in);
        }

        @Override
        public PetRecommendArticleData[] newArray(int size) {
            return new PetRecommendArticleData[size];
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

        // Written after the base fields; the Parcel constructor reads petId in exactly this
        // position.
        dest.writeString(petId);
    }

    /**
     * 추천 우리애 펫아이디
     * @return
     */
    public String getPetId() {
        return petId;
    }
}
