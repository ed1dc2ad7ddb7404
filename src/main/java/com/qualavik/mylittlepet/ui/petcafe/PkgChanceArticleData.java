/*
 * Holds a package-chance entry for the pet café list: built from JSON with only its text, given
 * the Package type and the fixed articleUid "-5", and restored from a Parcel entirely by the base
 * class's constructor and writer.
 */
package com.qualavik.mylittlepet.ui.petcafe;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.JSONUtil;

import org.json.JSONObject;

/**
 * 패키지 찬스 글
 */
public class PkgChanceArticleData extends BaseArticleData implements Parcelable {

    public PkgChanceArticleData(JSONObject json) {
        super(ArticleType.Package);
        this.articleUid = "-5";
        this.text = JSONUtil.getJsonString(json, "text");
    }

    /**
     * Parcel Constructor
     * @param in
     */
    protected PkgChanceArticleData(Parcel in) {
        super(in);
    }

    public static final Creator<PkgChanceArticleData> CREATOR = new Creator<PkgChanceArticleData>() {
        @Override
        public PkgChanceArticleData createFromParcel(Parcel in) {
            return new PkgChanceArticleData(in);
        }

        @Override
        public PkgChanceArticleData[] newArray(int size) {
            return new PkgChanceArticleData[size];
        }
    };
}
