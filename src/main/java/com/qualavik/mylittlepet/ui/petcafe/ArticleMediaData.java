/*
 * Holds one media attachment of an article, read from JSON and passed between components through
 * Parcel. The JSON constructor maps the one-letter media type code and builds the URL from the
 * given path with Constants.getPhotoUrl. writeToParcel and the Parcel constructor must list the
 * fields in the same order: a version number, uid, type ordinal, URL, caption.
 */
package com.qualavik.mylittlepet.ui.petcafe;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.JSONUtil;

import com.qualavik.mylittlepet.data.DataTagObject;
import com.qualavik.mylittlepet.global.Constants;

import org.json.JSONObject;

public class ArticleMediaData extends DataTagObject implements Parcelable {
    public enum MediaType {
        Unknown,
        Photo,
        WebLink
    };

    protected String mediaUid;
    protected MediaType mediaType;
    protected String url;
    protected String mediaCaption;

    public ArticleMediaData(JSONObject json) {
        mediaUid = JSONUtil.getJsonString(json, "mediaUid");
        String strMediaType = JSONUtil.getJsonString(json, "mediaType");
        // "P" gives Photo and "W" gives WebLink; any other code, or none, gives Unknown.
        if( "P".equals(strMediaType) )
            mediaType = MediaType.Photo;
        else if( "W".equals(strMediaType) )
            mediaType = MediaType.WebLink;
        else
            mediaType = MediaType.Unknown;
        url = Constants.getPhotoUrl(JSONUtil.getJsonString(json, "mediaUrl"));
        mediaCaption = JSONUtil.getJsonString(json, "mediaCaption");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private static final int _P_VERSION = 1;
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The version number is written first; the reader reads it and discards it.
        out.writeInt(_P_VERSION);
        out.writeString(mediaUid);
        // The type is stored by ordinal, so reordering MediaType changes the meaning of values
        // already parcelled.
        out.writeInt(mediaType.ordinal());
        out.writeString(url);
        out.writeString(mediaCaption);
    }

    protected ArticleMediaData(Parcel in) {
        in.readInt();
        mediaUid = in.readString();
        try {
            // An out-of-range ordinal throws ArrayIndexOutOfBoundsException, which is caught here
            // so the item falls back to Unknown instead of failing.
            mediaType = MediaType.values()[in.readInt()];
        }
        catch(Throwable t){
            mediaType = MediaType.Unknown;
        }
        url = in.readString();
        mediaCaption = in.readString();
    }

    public static final Parcelable.Creator<ArticleMediaData> CREATOR =
            new Parcelable.Creator<ArticleMediaData>() {
        @Override
        public ArticleMediaData createFromParcel(Parcel source) {
            return new ArticleMediaData(source);
        }
        @Override
        public ArticleMediaData[] newArray(int size) {
            return new ArticleMediaData[size];
        }
    };

    public String getMediaUid() {
        return mediaUid;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public String getUrl() {
        return url;
    }

    public String getMediaCaption() {
        return mediaCaption;
    }
}
