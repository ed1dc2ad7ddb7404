/*
 * Feed item for native ads, holding only the type passed in by the caller and a uid taken from the
 * JSON "serial" field; its text is never set. It adds no fields, so parcelling is handled entirely
 * by the base class and restored through super(in).
 */
package com.qualavik.mylittlepet.ui.petcafe;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.JSONUtil;

import org.json.JSONObject;

public class NativeAdArticleData extends BaseArticleData implements Parcelable {
    public NativeAdArticleData(JSONObject json, ArticleType atype){
        super(atype);
        articleUid = JSONUtil.getJsonString(json, "serial");
    }

    protected NativeAdArticleData(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<NativeAdArticleData> CREATOR =
            new Parcelable.Creator<NativeAdArticleData>() {
                @Override
                public NativeAdArticleData createFromParcel(Parcel source) {
                    return new NativeAdArticleData(source);
                }
                @Override
                public NativeAdArticleData[] newArray(int size) {
                    return new NativeAdArticleData[size];
                }
            };
}
