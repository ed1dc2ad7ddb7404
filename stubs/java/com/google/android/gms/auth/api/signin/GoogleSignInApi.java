// Stand-in for Google Play services auth: local sign-in; the result intent's extras "id" and "name" name the account.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    /**
     * Any non-null intent succeeds, with defaults for missing extras; Google reports canceled or
     * failed sign-ins as failures.
     */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) return null;
        String id = data.hasExtra("id") ? data.getStringExtra("id") : "tester@localhost";
        String name = data.hasExtra("name") ? data.getStringExtra("name") : "Local Tester";
        return new GoogleSignInResult(new GoogleSignInAccount(id, name));
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<>(new Status());
    }
}
