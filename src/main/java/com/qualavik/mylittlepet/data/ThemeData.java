/*
 * Pairs a theme id with its display name and moves the pair through JSON, Parcel and Bundle. The
 * Bundle form takes a caller-supplied key prefix so several themes can share one Bundle, and the
 * Bundle constructor reads back what saveInstanceState wrote.
 */
package com.qualavik.mylittlepet.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.util.JSONUtil;

import org.json.JSONObject;

public class ThemeData implements Parcelable
{
    protected String theme;
    protected String themeName;

    public ThemeData(JSONObject jsObject)
    {
        // The JSON key for the id is "themeId", not "theme"; the display name comes from "name".
        theme = JSONUtil.getJsonString(jsObject, "themeId");
        themeName = JSONUtil.getJsonString(jsObject, "name");
    }

    public ThemeData(String theme, String name)
    {
        this.theme = theme;
        this.themeName = name;
    }

    public String getTheme() { return theme; }
    public String getThemeName() { return themeName; }

    /**
     * Reads in writeToParcel's order: theme, then themeName.
     */
    protected ThemeData(Parcel in) {
        theme = in.readString();
        themeName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(theme);
        dest.writeString(themeName);
    }

    public void saveInstanceState(Bundle bundle, String prefix)
    {
        // Keys must match the Bundle constructor below: prefix+"theme" and prefix+"themeName".
        bundle.putString(prefix + "theme", theme);
        bundle.putString(prefix + "themeName", themeName);
    }

    public ThemeData(Bundle bundle, String prefix)
    {
        theme = bundle.getString(prefix + "theme");
        themeName = bundle.getString(prefix + "themeName");
    }

    public static final Creator<ThemeData> CREATOR = new Creator<ThemeData>() {
        @Override
        public ThemeData createFromParcel(Parcel in) {
            return new ThemeData(in);
        }

        @Override
        public ThemeData[] newArray(int size) {
            return new ThemeData[size];
        }
    };
}
