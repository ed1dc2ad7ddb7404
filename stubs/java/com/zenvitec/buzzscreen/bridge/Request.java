// Stand-in for the bridge SDK's Request: a coded message to the lock-screen app with its response listener.
package com.zenvitec.buzzscreen.bridge;

import android.os.Bundle;

public class Request {
    public enum FailReason { NOT_CONNECTED, TIMEOUT, REMOTE_ERROR }

    public interface OnResponseListener {
        void onResponse(Bundle bundle);
        void onFail(FailReason reason);
    }

    final int code;
    final Bundle data;
    final OnResponseListener listener;

    public Request(int code, Bundle data, OnResponseListener listener) {
        this.code = code;
        this.data = data;
        this.listener = listener;
    }
}
