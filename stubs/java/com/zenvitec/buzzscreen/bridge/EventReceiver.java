// Stand-in for the bridge SDK's EventReceiver: an event the lock-screen app sends, sealed with the session key, reaches
// the listeners added to EventHandler; what does not open with the key is refused.
package com.zenvitec.buzzscreen.bridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;

public class EventReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Pair<String, Bundle> event = CryptoContext.getInstance().decryptMessage((EncryptedBundle) intent.getSerializableExtra(MsgSender.KEY_BUNDLE));
            EventHandler.dispatch(event.first, event.second);
        } catch (CryptoContext.DecryptException | RuntimeException e) {
            LogHelper.w("EventReceiver", "event refused: " + e);
        }
    }
}
