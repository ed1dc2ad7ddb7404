// Stand-in for Google Play services auth: sign-in options, all ignored.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    public static final class Builder {
        public Builder(GoogleSignInOptions options) { }

        /**
         * Ignored; the local id token never depends on this server client id.
         */
        public Builder requestIdToken(String serverClientId) { return this; }
        public Builder requestServerAuthCode(String serverClientId) { return this; }
        public Builder requestEmail() { return this; }
        public Builder requestProfile() { return this; }
        public GoogleSignInOptions build() { return new GoogleSignInOptions(); }
    }
}
