// Stand-in for the bridge SDK's ProfileStorage: a SharedPreferences wrapper.
package com.zenvitec.buzzscreen.extension;

import android.content.Context;
import android.content.SharedPreferences;

class ProfileStorage {
    private static SharedPreferences prefs;

    static void init(Context context, String name) { prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE); }

    static void putString(String key, String value) { prefs.edit().putString(key, value).apply(); }

    static void putInt(String key, int value) { prefs.edit().putInt(key, value).apply(); }

    static String getString(String key, String def) { return prefs.getString(key, def); }

    static int getInt(String key, int def) { return prefs.getInt(key, def); }

    static void clear() { prefs.edit().clear().apply(); }
}
