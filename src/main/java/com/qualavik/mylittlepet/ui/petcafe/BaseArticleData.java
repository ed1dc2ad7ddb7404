/*
 * Common base of every feed item: an ArticleType, an article uid and a text, with Parcel support.
 * Subclasses first write these three fields through super.writeToParcel and then append their own.
 * Their Parcel constructors call super(in) before reading their own fields, so the read order
 * mirrors the write order.
 */
package com.qualavik.mylittlepet.ui.petcafe;

import android.os.Parcel;
import android.os.Parcelable;

import com.qualavik.mylittlepet.data.DataTagObject;

public class BaseArticleData extends DataTagObject implements Parcelable {
    /**
     * The order of these constants matters: items are parcelled by ordinal, and
     * CommonInfoArticleData derives its uid from the ordinal (Info, ordinal 5, gives "-5").
     */
    public enum ArticleType {
        Article,
        PetInfo,
        PetRecommend,
        CookieChance,
        Event,
        Info,
        Ad,
        NativeAd,
        PetChance2,
        Package
    }

    protected ArticleType articleType;
    protected String articleUid;
    protected String text;

    public BaseArticleData(ArticleType atype){
        articleType = atype;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(articleType.ordinal());
        out.writeString(articleUid);
        out.writeString(text);
    }

    protected BaseArticleData(Parcel in) {
        // There is no range check here, so an ordinal past the end of the enum throws
        // ArrayIndexOutOfBoundsException.
        articleType = ArticleType.values()[in.readInt()];
        articleUid = in.readString();
        text = in.readString();
    }

    public static final Parcelable.Creator<BaseArticleData> CREATOR =
            new Parcelable.Creator<BaseArticleData>() {
                @Override
                public BaseArticleData createFromParcel(Parcel source) {
                    return new BaseArticleData(source);
                }
                @Override
                public BaseArticleData[] newArray(int size) {
                    return new BaseArticleData[size];
                }
            };

    public String getArticleUid() {
        return articleUid;
    }

    public ArticleType getArticleType() {
        return articleType;
    }

    public String getText() {
        return text;
    }
}
