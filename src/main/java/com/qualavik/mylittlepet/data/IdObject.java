/*
 * Base for data objects identified by a single string id, where each subclass names the JSON key
 * the id is read from and the Parcel form carries the id.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.JSONUtil;

import org.json.JSONObject;

public abstract class IdObject extends DataTagObject implements Parcelable
{
    protected String objId;

    public IdObject(JSONObject obj)
    {
        objId = JSONUtil.getJsonString(obj, getIdName());
    }

    protected IdObject() {}

    /**
     * Called from the JSON constructor before subclass fields are initialized, so overrides must
     * not depend on subclass instance fields.
     */
    protected abstract String getIdName();

    public IdObject(Parcel source) {
        readFromParcel(source);
    }

    public String getObjId() { return objId; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(objId);
    }

    protected void readFromParcel(Parcel in) {
        objId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
