// Stand-in for Firebase Instance ID: the token is a local random id kept in preferences (in memory until a context is known).
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    static Context context;    // set by FirebaseInstanceIdService
    private String token;
    private boolean deleted;

    public static FirebaseInstanceId getInstance() { return INSTANCE; }

    public synchronized String getToken() {
        SharedPreferences p = prefs();
        if (token == null && p != null && !deleted) token = p.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            if (p != null) p.edit().putString("token", token).apply();
            deleted = false;
        }
        return token;
    }

    public synchronized void deleteInstanceId() throws IOException {
        token = null;
        deleted = true;
        SharedPreferences p = prefs();
        if (p != null) p.edit().remove("token").apply();
    }

    private static SharedPreferences prefs() {
        return context == null ? null : context.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
    }
}
