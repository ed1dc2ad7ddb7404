// Stand-in for Firebase Auth: signs in locally with the account named in the credential's local id token.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private FirebaseUser user;

    public static FirebaseAuth getInstance() { return INSTANCE; }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String t = credential.idToken;
        String[] p = t != null && t.startsWith("local:") ? t.split(":", 3) : null;
        user = p != null && p.length == 3 ? new FirebaseUser(p[1], p[2]) : new FirebaseUser("tester@localhost", "Local Tester");
        return new Task<>(true);
    }

    public FirebaseUser getCurrentUser() { return user; }
}
