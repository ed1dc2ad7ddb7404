/*
 * Holds one help entry (id, sequence number, title, link and registration time) read from JSON and
 * carried between components as a Parcelable.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.JSONUtil;
import app.util.TimeUtil;

import org.json.JSONObject;

public class HelpItem implements Parcelable
{
    protected String helpUid;
    protected int seq;
    protected String title;
    protected String link;
    protected long regDate;

    public HelpItem(JSONObject obj)
    {
        helpUid = JSONUtil.getJsonString(obj, "helpUid");
        seq = JSONUtil.getJsonInt(obj, "seq", 0);
        title = JSONUtil.getJsonString(obj, "title");
        link = JSONUtil.getJsonString(obj, "link");
        // regDate arrives in seconds and is stored in milliseconds, so 1000 becomes 1000000;
        // getRegDate and getRegDateStr both use the millisecond value.
        regDate = JSONUtil.getJsonLong(obj, "regDate", 0) * 1000;
    }

    public String getHelpUid() { return helpUid; }

    public int getSeq() { return seq; }

    public String getTitle() { return title; }

    public String getLink() { return link; }

    public long getRegDate() { return regDate; }

    /**
     * Turns the stored millisecond timestamp into a recent-time phrase through
     * TimeUtil.getRecentTimeString.
     */
    public String getRegDateStr()
    {
        return TimeUtil.getRecentTimeString(regDate);
    }

    /**
     * Parcelable interface implementation.
     */
    protected HelpItem(Parcel in) {
        // Reads fields in the order writeToParcel writes them; changing one side without the other
        // shifts every later field.
        helpUid = in.readString();
        seq = in.readInt();
        title = in.readString();
        link = in.readString();
        regDate = in.readLong();
    }

    public static final Creator<HelpItem> CREATOR = new Creator<HelpItem>() {
        @Override
        public HelpItem createFromParcel(Parcel in) {
            return new HelpItem(in);
        }

        @Override
        public HelpItem[] newArray(int size) {
            return new HelpItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(helpUid);
        dest.writeInt(seq);
        dest.writeString(title);
        dest.writeString(link);
        dest.writeLong(regDate);
    }
}
