/*
 * Feed item of type CookieChance that carries only a text from the JSON and a uid fixed for the
 * type. It adds no fields, so its Parcel form is exactly the base class's type, uid and text,
 * written by the inherited writeToParcel and restored through super(in).
 */
package com.qualavik.mylittlepet.ui.petcafe;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.JSONUtil;

import org.json.JSONObject;

public class CookieChanceArticleData extends BaseArticleData implements Parcelable {
    public CookieChanceArticleData(JSONObject json){
        super(ArticleType.CookieChance);
        articleUid = "-3"; // 이 항목 유형에 고정된 uid
        this.text = JSONUtil.getJsonString(json, "text");
    }

    protected CookieChanceArticleData(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<CookieChanceArticleData> CREATOR =
            new Parcelable.Creator<CookieChanceArticleData>() {
                @Override
                public CookieChanceArticleData createFromParcel(Parcel source) {
                    return new CookieChanceArticleData(source);
                }
                @Override
                public CookieChanceArticleData[] newArray(int size) {
                    return new CookieChanceArticleData[size];
                }
            };
}
