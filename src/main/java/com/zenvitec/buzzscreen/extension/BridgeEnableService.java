/*
 * Runs a one-shot task when started: it asks BuzzScreenHost to enable the bridge components, then
 * stops itself. On Android O and above, onCreate first creates a minimum-importance notification
 * channel and puts the service in the foreground.
 */
package com.zenvitec.buzzscreen.extension;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class BridgeEnableService extends Service {

    /**
     * runs the service in the foreground on Android O and above
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // NotificationChannel exists only from API 26, so older versions skip the channel and
        // foreground notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "BuzzScreenBridgeService";

            NotificationChannel channel =
                    new NotificationChannel(
                            NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_MIN);

            channel.setDescription(NOTIFICATION_CHANNEL_ID);
            channel.setShowBadge(false);

            NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);

            Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID).build();
            // The notification id given to startForeground must be nonzero.
            startForeground(5002, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("BridgeEnableService", "BridgeEnableService onStartCommand");

        BuzzScreenHost.enableBridgeComponents(this);
        // The enable call returns before this, so the service ends after each start command.
        stopSelf();

        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }
}
