/*
 * Abstract user profile base that adds a display name to the IdObject id; the name is read from
 * the JSON key "name" and parcelled after the base fields.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.JSONUtil;

import org.json.JSONObject;

/**
 * User profile information class
 */
public abstract class UserInfoBase extends IdObject implements Parcelable
{
    protected String name;

    public UserInfoBase(JSONObject result)
    {
        super(result);
        this.name = JSONUtil.getJsonString(result, "name");
    }

    protected UserInfoBase() {}
    public UserInfoBase(Parcel in) { super(in); }

    protected void readFromParcel(Parcel in)
    {
        super.readFromParcel(in);
        name = in.readString();
    }

    public String getName() { return name; }

    /**
     * Subclasses must write their own fields after name, in the order their readFromParcel reads
     * them.
     */
    @Override public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeString(name);
    }
}
