/*
 * Base for info objects built from JSON or a Parcel, adding a description to the user-info fields.
 * Subclasses supply targetType, and the id key is "objId".
 */
package com.qualavik.mylittlepet.pet;

import android.os.Parcel;

import app.util.JSONUtil;

import com.qualavik.mylittlepet.data.UserInfoBase;

import org.json.JSONObject;

abstract public class ObjInfo extends UserInfoBase {
    String desc;

    public ObjInfo(JSONObject obj) {
        super(obj);
        desc = JSONUtil.getJsonString(obj, "desc");
    }

    public ObjInfo(Parcel in) {
        super(in);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        // desc is read after the base fields, the same order writeToParcel writes it, so the two
        // must change together.
        super.readFromParcel(in);
        desc = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(desc);
    }

    public String getDesc() { return desc; }

    abstract public String targetType();
    @Override
    protected String getIdName() {
        return "objId";
    }
}
