// Stand-in for Google Play services: a client that needs no connection.
package com.google.android.gms.common.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        public Builder(Context context) { }

        public <O> Builder addApi(Api<O> api, O options) { return this; }
        /**
         * Ignored, so no connection is managed and the failure listener never fires.
         */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) { return this; }
        public GoogleApiClient build() { return new GoogleApiClient(); }
    }
}
