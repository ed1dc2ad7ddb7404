// Stand-in for the bridge SDK's MsgSender: plain; with no lock-screen app to bind, a request fails as not connected.
package com.zenvitec.buzzscreen.bridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MsgSender {
    public static void init(Context context, String remotePackage) { }

    public MsgSender(Context context, String remotePackage) { }

    public void send(Request request) { send(request, false); }

    public void send(final Request request, boolean passError) {
        LogHelper.d("MsgSender", "send (no host): " + request.code);
        if (request.listener != null)
            new Handler(Looper.getMainLooper()).post(() -> request.listener.onFail(Request.FailReason.NOT_CONNECTED));
    }
}
