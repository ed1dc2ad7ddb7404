/*
 * Pairs a text label with a count that can be updated, and passes both between components as a
 * Parcelable.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

public class NewsCountInfo implements Parcelable {
    String text;
    int count;

    /**
     * Reads text then count, the order writeToParcel uses.
     */
    protected NewsCountInfo(Parcel in) {
        text = in.readString();
        count = in.readInt();
    }

    public String getText() {
        return text;
    }

    public int getCount() {
        return count;
    }

    public NewsCountInfo(String text, int count) {
        this.text = text;
        this.count = count;
    }

    /**
     * Only the count can change after construction; the text stays fixed.
     */
    public void setCount(int count)
    {
        this.count = count;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeInt(count);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Android rebuild instances from a Parcel through the protected constructor.
     */
    public static final Creator<NewsCountInfo> CREATOR = new Creator<NewsCountInfo>() {
        @Override
        public NewsCountInfo createFromParcel(Parcel in) {
            return new NewsCountInfo(in);
        }

        @Override
        public NewsCountInfo[] newArray(int size) {
            return new NewsCountInfo[size];
        }
    };
}
