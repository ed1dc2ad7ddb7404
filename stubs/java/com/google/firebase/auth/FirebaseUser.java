// Stand-in for Firebase Auth: the local signed-in user.
package com.google.firebase.auth;

import android.net.Uri;

public class FirebaseUser {
    private final String email, name;

    FirebaseUser(String email, String name) {
        this.email = email;
        this.name = name;
    }

    public String getEmail() { return email; }
    public String getDisplayName() { return name; }
    public Uri getPhotoUrl() { return null; }
}
