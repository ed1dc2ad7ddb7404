/*
 * Holds one chosen photo's URI string, user comment and a free data string, plus the full bitmap
 * and thumbnail that LoadPhotoCommand decodes into it. Only the three strings go through Parcel,
 * read in the same order writeToParcel writes them, so an unparcelled instance has no bitmaps
 * until they are loaded again.
 */
package com.qualavik.mylittlepet.ui.photo;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class PhotoStateData implements Parcelable {
    String uri;
    String comment;
    String data;

    Bitmap bitmap;
    Bitmap thumbnail;

    protected PhotoStateData(Parcel in) {
        uri = in.readString();
        comment = in.readString();
        data = in.readString();
    }

    public PhotoStateData(String uri) { this.uri = uri; }

    public void updateComment(String comment) {
        this.comment = comment;
    }

    public String getUri() { return uri; }
    public String getComment() { return comment; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }

    public static final Creator<PhotoStateData> CREATOR = new Creator<PhotoStateData>() {
        @Override
        public PhotoStateData createFromParcel(Parcel in) {
            return new PhotoStateData(in);
        }

        @Override
        public PhotoStateData[] newArray(int size) {
            return new PhotoStateData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(comment);
        dest.writeString(data);
    }

    /**
     * LoadPhotoCommand passes a null thumbnail when it was given no target width.
     */
    public void updateBitmaps(Bitmap bitmap, Bitmap thumbnail) {
        this.bitmap = bitmap;
        this.thumbnail = thumbnail;
    }

    public Bitmap getBitmap() { return bitmap; }
    public Bitmap getThumbnail() { return thumbnail; }

    /**
     * Drops both bitmap references so they can be garbage-collected; the strings are kept.
     */
    public void recycle() {
        if (bitmap != null) {
            bitmap = null;
        }
        if (thumbnail!= null) {
            thumbnail = null;
        }
    }
}
