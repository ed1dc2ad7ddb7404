/*
 * Holds an owned item's id, remaining count, total count and expiry time on top of the IdObject
 * base. It is built from JSON or a Parcel, and setCnt and setUsed adjust the count locally.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.JSONUtil;

import org.json.JSONObject;

public class MyItemInfo extends IdObject {
    String itemId;
    int cnt;
    int totalCnt;
    long expiredDate;

    public MyItemInfo(JSONObject json) {
        super(json);
        itemId = JSONUtil.getJsonString(json, "itemId");
        cnt = JSONUtil.getJsonInt(json, "cnt", 0);
        totalCnt = JSONUtil.getJsonInt(json, "totalCnt", 0);
        // The JSON value is in seconds and stored in milliseconds, e.g. 90 becomes 90000; an
        // absent key gives 0.
        expiredDate = JSONUtil.getJsonLong(json, "expiredDate", 0) * 1000;
    }

    public MyItemInfo(Parcel in) {
        super(in);
    }

    @Override
    protected String getIdName() {
        return "itemUid";
    }

    public String getItemId() {
        return itemId;
    }
    public int getCnt()
    {
        return cnt;
    }
    public int getTotalCnt() { return totalCnt; }
    public long getExpiredDate()
    {
        return expiredDate;
    }

    @Override
    protected void readFromParcel(Parcel src) {
        // Base fields come first in the parcel, so super must run before these reads, matching the
        // order in writeToParcel.
        super.readFromParcel(src);
        itemId = src.readString();
        cnt = src.readInt();
        totalCnt = src.readInt();
        expiredDate = src.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(itemId);
        dest.writeInt(cnt);
        dest.writeInt(totalCnt);
        dest.writeLong(expiredDate);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public MyItemInfo createFromParcel(Parcel in) {
            return new MyItemInfo(in);
        }

        @Override
        public MyItemInfo[] newArray(int size) {
            return new MyItemInfo[size];
        }
    };

    public void setCnt(int c)
    {
        cnt = c;
    }

    public void setUsed()
    {
        // Counts one use by lowering cnt by one; totalCnt is left as is.
        cnt--;
    }
}
