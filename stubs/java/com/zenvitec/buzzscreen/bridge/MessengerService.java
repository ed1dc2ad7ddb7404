// Stand-in for the bridge SDK's MessengerService: the lock-screen app's requests, sealed with the session key, go to
// the responders added to MsgRequestHandler, and each answer goes back sealed; what does not open with the key is refused.
package com.zenvitec.buzzscreen.bridge;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Pair;

public class MessengerService extends Service {
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), this::answer));

    @Override
    public IBinder onBind(Intent intent) { return messenger.getBinder(); }

    boolean answer(Message request) {
        CryptoContext crypto = CryptoContext.getInstance();
        try {
            Pair<String, Bundle> asked = crypto.decryptMessage((EncryptedBundle) request.getData().getSerializable(MsgSender.KEY_BUNDLE));
            MsgRequestHandler.Responder responder = MsgRequestHandler.responders.get(Integer.parseInt(asked.first));
            Message answer = Message.obtain(null, MsgSender.MSG_REQUEST);
            answer.getData().putSerializable(MsgSender.KEY_BUNDLE, crypto.encryptPlainBundle(responder == null ? new Bundle() : responder.respond(asked.second)));
            request.replyTo.send(answer);
        } catch (Exception e) {
            LogHelper.w("MessengerService", "request refused: " + e);
        }
        return true;
    }
}
