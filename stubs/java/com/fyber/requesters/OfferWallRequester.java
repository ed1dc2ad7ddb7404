// Stand-in for Fyber SDK: an offer wall request that answers with the local wall's intent.
package com.fyber.requesters;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.fyber.ads.ofw.OfferWallActivity;

public class OfferWallRequester {
    final RequestCallback callback;

    OfferWallRequester(RequestCallback callback) {
        this.callback = callback;
    }

    public static OfferWallRequester create(RequestCallback callback) {
        return new OfferWallRequester(callback);
    }

    public OfferWallRequester closeOnRedirect(boolean close) {
        return this;
    }

    /**
     * Always posts onAdAvailable with the blank wall's intent, never Fyber's no-ad or error
     * callbacks.
     */
    public void request(Context context) {
        final Intent intent = new Intent(context, OfferWallActivity.class);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() { callback.onAdAvailable(intent); }
        });
    }
}
