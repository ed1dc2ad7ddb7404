/*
 * Receives Firebase token refreshes, reads the current token and hands it to a DelayedCommand
 * built with 1 instead of acting on it straight away. When that command completes, its callback
 * takes the token back from the command data, stores it in AppInfo and dispatches event 92 with
 * it, so listeners get the same value that was saved.
 */
package com.qualavik.mylittlepet.fcmhandler;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.pattern.EventDispatcher;
import app.util.Logger;

import com.qualavik.mylittlepet.global.AppInfo;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * FireBase 토큰 변경 수신기
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    public MyFirebaseInstanceIDService() {
        if(Logger.canLog) Logger.writeLog("MyFirebaseInstanceIDService Created");
    }

    @Override
    public void onTokenRefresh() {

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        if(Logger.canLog) Logger.writeLog("Refreshed token received");

        saveDeviceToken(refreshedToken);
    }

    private void saveDeviceToken(String token) {

        DelayedCommand cmd = new DelayedCommand(1);
        cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command sender) {
                // The token travels as command data, set just before execute, so the callback
                // reads the value captured at refresh time.
                String deviceToken = (String)sender.getData();
                AppInfo.getInstance().setDeviceToken(deviceToken);
                EventDispatcher.getInstance().dispatchEvent(92, deviceToken);
            }
        });
        cmd.setData(token);
        cmd.execute();
    }
}
