/*
 * A started service that puts itself in the foreground with one ongoing notification and asks to
 * be recreated if killed. It holds no state and has no binding; each start builds and posts the
 * same notification again.
 */
package com.yw.bbt.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.yw.bbt.R;

/**
 * Keeps the app running in the foreground while a user is signed in, with one notification.
 * Home starts it and logout or exit stops it.
 */
public class Alert extends Service {
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "alert";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder;
        // Notification channels exist only from Android 8 on; creating the same channel id again
        // on a later start does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.alert_running))
                .setOngoing(true)
                .build();
        // The same id on every start replaces the notification instead of adding another.
        startForeground(NOTIFICATION_ID, notification);
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // unused here, so a redelivered null intent does no harm.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
