/*
 * Receives Firebase messages and passes their data payload, as a string map, to a new
 * FCMMessageHandler. The handling runs in the completion callback of a DelayedCommand built with
 * 1, not inside onMessageReceived itself. Messages without a data map are dropped before any
 * command is created.
 */
package com.qualavik.mylittlepet.fcmhandler;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.util.Logger;

import com.qualavik.mylittlepet.notification.FCMMessageHandler;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public MyFirebaseMessagingService() {
        if(Logger.canLog) Logger.writeLog("MyFirebaseMessagingService Created");
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String,String> data = message.getData();
        if(data == null) return;

        DelayedCommand cmd = new DelayedCommand(1);
        // The map rides along as command data and is cast back to a string map in the callback.
        cmd.setData(data);
        cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command sender) {
                @SuppressWarnings("unchecked")
                Map<String, String> messageMap = (Map<String, String>)sender.getData();
                // A fresh handler is built for each message, so no handler state carries over
                // between messages.
                FCMMessageHandler m = new FCMMessageHandler();
                m.handleFCMMessage(messageMap);
            }
        });
        cmd.execute();
    }
}
