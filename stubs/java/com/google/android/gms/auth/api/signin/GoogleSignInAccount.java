// Stand-in for Google Play services auth: the local account; its id token carries id and name for Firebase Auth.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String id, name;

    public GoogleSignInAccount(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getIdToken() { return "local:" + id + ":" + name; }
    public String getServerAuthCode() { return "local-auth-code-" + id; }
}
