/*
 * Carries one item's master data on top of RawDataBase: an item count, a theme and a heart cost.
 * These three fields move through four channels that must stay in step with the base class:
 * Parcel, a prefixed Bundle for undo, a sale-info JSON object, and a copy from another instance.
 * Each channel handles the base part first, then these fields.
 */
package com.qualavik.mylittlepet.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.util.JSONUtil;

import org.json.JSONObject;

/**
* ItemMaster Information Class
*/
public class RawDataItem extends RawDataBase
{
    /**
     * Filled from the JSON key "count" and stored under the Bundle key prefix+"count", not
     * "itemCount".
     */
    int itemCount;      // itemCount
    String theme;
    int heartCost;      // HeartCost

    public RawDataItem(JSONObject jsObject) { super(jsObject); }
    public RawDataItem(Parcel parcel) { super(parcel); }
    public RawDataItem(Bundle undoInfo, String prefix) { super(undoInfo, prefix); }

    @Override
    public String getResType() { return "item"; }

    public String getTheme() { return theme; }

    @Override
    protected void readFromParcel(Parcel parcel)
    {
        super.readFromParcel(parcel);
        // Read order must match writeToParcel: itemCount, theme, heartCost, after the base fields.
        itemCount = parcel.readInt();
        theme = parcel.readString();
        heartCost = parcel.readInt();
    }

    @Override public void writeToParcel(Parcel out, int parcelableFlags)
    {
        super.writeToParcel(out, parcelableFlags);
        out.writeInt(itemCount);
        out.writeString(theme);
        out.writeInt(heartCost);
    }

    @Override public void saveInstanceState(Bundle undoInfo, String prefix)
    {
        super.saveInstanceState(undoInfo, prefix);
        undoInfo.putInt(prefix + "count", itemCount);
        undoInfo.putString(prefix + "theme", theme);
        undoInfo.putInt(prefix + "heartCost", heartCost);
    }

    @Override public void restoreInstanceState(Bundle undoInfo, String prefix)
    {
        super.restoreInstanceState(undoInfo, prefix);
        itemCount = undoInfo.getInt(prefix + "count");
        theme = undoInfo.getString(prefix + "theme");
        heartCost = undoInfo.getInt(prefix + "heartCost");
    }

    public int getItemCount() { return itemCount; }

    public int getHeartCost() { return heartCost; }

    @Override
    public void updateSaleInfo(JSONObject result)
    {
        super.updateSaleInfo(result);
        // Missing keys fall back to 0, null and 0, so a partial sale result overwrites values set
        // earlier with these defaults.
        itemCount = JSONUtil.getJsonInt(result, "count", 0);
        theme = JSONUtil.getJsonString(result, "theme", null);
        heartCost = JSONUtil.getJsonInt(result, "heartCost", 0);
    }

    @Override
    public void updateSaleInfo(RawDataBase info)
    {
        super.updateSaleInfo(info);
        // The argument must be a RawDataItem; any other RawDataBase subclass throws
        // ClassCastException here, after the base fields have already been copied.
        RawDataItem itemInfo = (RawDataItem)info;
        itemCount = itemInfo.itemCount;
        theme = itemInfo.theme;
        heartCost = itemInfo.heartCost;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public RawDataItem createFromParcel(Parcel in) {
            return new RawDataItem(in);
        }
        public RawDataItem[] newArray(int size) { return new RawDataItem[size]; }
    };
}
