/*
 * Holds one feed entry as three strings and can be passed through a Parcel. writeToParcel and the
 * Parcel constructor must use the same order: title, updated, link.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

// One news-feed entry (Atom <entry>): title, updated time text and link URL.
public class FeedItem implements Parcelable {
    public String title;
    public String updated;
    public String link;

    public FeedItem(String title, String updated, String link) {
        this.title = title;
        this.updated = updated;
        this.link = link;
    }

    /**
     * Reads in the order writeToParcel wrote; reordering either breaks the other.
     */
    protected FeedItem(Parcel in) {
        this(in.readString(), in.readString(), in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(updated);
        dest.writeString(link);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by Parcelable; rebuilds items through the Parcel constructor.
     */
    public static final Creator<FeedItem> CREATOR = new Creator<FeedItem>() {
        @Override
        public FeedItem createFromParcel(Parcel in) {
            return new FeedItem(in);
        }

        @Override
        public FeedItem[] newArray(int size) {
            return new FeedItem[size];
        }
    };

    @Override
    public String toString() {
        // Null fields print as "null".
        return title + " (" + updated + ") " + link;
    }
}
