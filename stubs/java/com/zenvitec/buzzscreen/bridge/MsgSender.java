// Stand-in for the bridge SDK's MsgSender: binds the lock-screen app's MessengerService, agrees a session key with it on
// each connection (HandshakeBundle; X25519 through CryptoContext), then hands over a request or an event sealed in an EncryptedBundle
// (ChaCha20-Poly1305 through CryptoContext); a request's answer comes back sealed. Without the lock-screen app a request
// fails as not connected; an answer that does not open with the key fails as a remote error.
package com.zenvitec.buzzscreen.bridge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public class MsgSender {
    static final int MSG_HANDSHAKE = 1, MSG_REQUEST = 2, MSG_EVENT = 3;
    static final String KEY_BUNDLE = "bundle";

    private final Context context;
    private final String remotePackage;

    public static void init(Context context, String remotePackage) { }

    public MsgSender(Context context, String remotePackage) {
        this.context = context.getApplicationContext();
        this.remotePackage = remotePackage;
    }

    public void send(Request request) { send(request, false); }

    public void send(Request request, boolean passError) {
        LogHelper.d("MsgSender", "send: " + request.code);
        deliver(MSG_REQUEST, String.valueOf(request.code), request.data, passError, request.listener);
    }

    /** A message: its kind, its name (request code or event) in the sealed part, its data, the caller's flag as arg1. */
    static Message sealed(int what, String name, Bundle data, boolean flag) throws CryptoContext.EncryptException {
        Message m = Message.obtain(null, what, flag ? 1 : 0, 0);
        m.getData().putSerializable(KEY_BUNDLE, CryptoContext.getInstance().encryptString(name, data == null ? new Bundle() : data));
        return m;
    }

    void deliver(final int what, final String name, final Bundle data, final boolean flag, final Request.OnResponseListener listener) {
        final CryptoContext crypto = CryptoContext.getInstance();
        context.bindService(new Intent().setClassName(remotePackage, "com.zenvitec.buzzscreen.bridge.MessengerService"), new ServiceConnection() {
            Messenger remote;

            @Override
            public void onServiceConnected(ComponentName component, IBinder binder) {
                if (binder == null) {
                    finish(Request.FailReason.NOT_CONNECTED, null);
                    return;
                }
                remote = new Messenger(binder);
                crypto.reset(); // a new key pair and epoch for each connection
                Message hello = Message.obtain(null, MSG_HANDSHAKE);
                hello.getData().putSerializable(KEY_BUNDLE, crypto.getHandshakeBundle());
                hand(hello);
            }

            @Override
            public void onServiceDisconnected(ComponentName component) { }

            void send() {
                try {
                    hand(sealed(what, name, data, flag));
                    if (listener == null) finish(null, null);
                } catch (CryptoContext.EncryptException e) {
                    finish(Request.FailReason.REMOTE_ERROR, null);
                }
            }

            void hand(Message m) {
                m.replyTo = new Messenger(new Handler(Looper.getMainLooper(), this::reply));
                try {
                    remote.send(m);
                } catch (Exception e) {
                    finish(Request.FailReason.NOT_CONNECTED, null);
                }
            }

            boolean reply(Message m) {
                Object sent = m.getData().getSerializable(KEY_BUNDLE);
                if (m.what == MSG_HANDSHAKE) { // the peer's key, with ours echoed back for the epoch we sent
                    HandshakeBundle peer = (HandshakeBundle) sent;
                    if (crypto.getEpochDelta(peer) != 0 || crypto.differsFromPublicKey(peer.getPeerPublicKey())) {
                        finish(Request.FailReason.REMOTE_ERROR, null);
                        return true;
                    }
                    crypto.setPeerKey(peer.getPublicKey());
                    crypto.deriveSessionKey();
                    send();
                } else try {
                    finish(null, crypto.decryptToBundle((EncryptedBundle) sent));
                } catch (CryptoContext.DecryptException | RuntimeException e) {
                    LogHelper.w("MsgSender", "answer refused: " + e);
                    finish(Request.FailReason.REMOTE_ERROR, null);
                }
                return true;
            }

            void finish(Request.FailReason failed, Bundle answer) {
                if (remote != null) context.unbindService(this);
                remote = null;
                if (listener == null) return;
                if (failed != null) listener.onFail(failed);
                else if (answer != null) listener.onResponse(answer);
            }
        }, Context.BIND_AUTO_CREATE);
    }
}
