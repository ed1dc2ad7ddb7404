/*
 * Feed item of type PetChance2 with a text from the JSON and a uid fixed for the type. It adds no
 * fields, so its Parcel form is the base class's type, uid and text, written by the inherited
 * writeToParcel and read back by super(in).
 */
package com.qualavik.mylittlepet.ui.petcafe;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.JSONUtil;

import org.json.JSONObject;

public class PetChance2ArticleData extends BaseArticleData implements Parcelable {
    public PetChance2ArticleData(JSONObject json){
        super(ArticleType.PetChance2);
        articleUid = "-4"; // 이 항목 유형에 고정된 uid
        this.text = JSONUtil.getJsonString(json, "text");
    }

    protected PetChance2ArticleData(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<PetChance2ArticleData> CREATOR =
            new Parcelable.Creator<PetChance2ArticleData>() {
                @Override
                public PetChance2ArticleData createFromParcel(Parcel source) {
                    return new PetChance2ArticleData(source);
                }
                @Override
                public PetChance2ArticleData[] newArray(int size) {
                    return new PetChance2ArticleData[size];
                }
            };
}
