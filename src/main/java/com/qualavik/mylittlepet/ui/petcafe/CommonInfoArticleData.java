/*
 * Feed item for the event, info and ad types, which share one shape: a text, a link and an org
 * text read from JSON, with the type passed in by the caller. Its Parcel form is the base fields
 * followed by link and orgText.
 */
package com.qualavik.mylittlepet.ui.petcafe;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.JSONUtil;

import org.json.JSONObject;

public class CommonInfoArticleData extends BaseArticleData implements Parcelable {
    protected String link;
    protected String orgText;

    public CommonInfoArticleData(JSONObject json, ArticleType atype){
        super(atype);
        // The uid is the negated type ordinal, so each type has one fixed uid: Info (ordinal 5)
        // gives "-5", and Ad (ordinal 6) gives "-6".
        articleUid = ""+(-atype.ordinal());
        this.text = JSONUtil.getJsonString(json, "text");
        this.link = JSONUtil.getJsonString(json, "link");
        this.orgText = JSONUtil.getJsonString(json, "org");
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Base fields go first; the Parcel constructor reads link and orgText after super(in), in
        // this same order.
        super.writeToParcel(out, flags);
        out.writeString(link);
        out.writeString(orgText);
    }

    protected CommonInfoArticleData(Parcel in) {
        super(in);
        link = in.readString();
        orgText = in.readString();
    }

    public static final Parcelable.Creator<CommonInfoArticleData> CREATOR =
            new Parcelable.Creator<CommonInfoArticleData>() {
                @Override
                public CommonInfoArticleData createFromParcel(Parcel source) {
                    return new CommonInfoArticleData(source);
                }
                @Override
                public CommonInfoArticleData[] newArray(int size) {
                    return new CommonInfoArticleData[size];
                }
            };

    public String getLink() {
        return link;
    }

    public String getOrgText() {
        return orgText;
    }

}
