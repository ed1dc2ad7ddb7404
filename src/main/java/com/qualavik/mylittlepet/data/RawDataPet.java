/*
 * Pet master data that reuses RawDataBase unchanged except for its resource type and its icon URL
 * fallback.
 */
package com.qualavik.mylittlepet.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
* Pet Information Class
*/
public class RawDataPet extends RawDataBase
{
    public RawDataPet(JSONObject jsObject) { super(jsObject); }
    public RawDataPet(Parcel parcel) { super(parcel); }
    public RawDataPet(Bundle undoInfo, String prefix) { super(undoInfo, prefix); }

    @Override public String getResType() { return "pet"; }

    @Override public String getIconUrl()
    {
        // When the base class has no icon URL, a fixed URL pattern built around objId is returned
        // instead, so this method never returns null.
        String url = super.getIconUrl();
        if (url == null)
            return "http://xxx.com/icon_" + objId + "_1500000000.zip";
        else
            return url;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public RawDataPet createFromParcel(Parcel in) {
            return new RawDataPet(in);
        }
        public RawDataPet[] newArray(int size) {
            return new RawDataPet[size];
        }
    };
}
