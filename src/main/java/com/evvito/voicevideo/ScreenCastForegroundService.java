/*
 * Runs the foreground service that screen capture needs, showing an ongoing, low-importance
 * "Screen capture" notification. Each start command builds that notification, through its own
 * channel on Android 8 and later, and promotes the service with the media-projection type from
 * Android 10. The started instance is kept in a static field so that the static closeNotification
 * can stop it. onDestroy clears that field only when it still holds the same instance.
 */
package com.evvito.voicevideo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * Since Android 10 a MediaProjection may only be made while a foreground service of type
 * mediaProjection runs. VoiceVideoPermission restarts this one each time a screen capture is
 * granted.
 */
public class ScreenCastForegroundService extends Service {
    private static final String TAG = "ScreenCastForegroundService";
    private static final String CHANNEL_ID = "screen_cast";
    private static final int NOTIFICATION_ID = 0x5CA57;

    /**
     * Null when no instance is in the foreground. Because onDestroy checks identity, a stale
     * instance being destroyed leaves a newer one in place.
     */
    private static ScreenCastForegroundService running;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "Screen capture", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder
            .setSmallIcon(android.R.drawable.presence_video_online)
            .setContentTitle("Screen capture")
            .setOngoing(true)
            .build();
        // The three-argument form of startForeground exists only from Android 10 (Q).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        running = this;
        Log.i(TAG, "started in the foreground");
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Takes the notification down and stops the service. Does nothing when no service runs.
     */
    public static void closeNotification() {
        ScreenCastForegroundService service = running;
        if (service == null) {
            return;
        }
        // Cleared before stopping, so a repeat call returns early instead of stopping the same
        // service twice.
        running = null;
        service.stopForeground(true);
        service.stopSelf();
        Log.i(TAG, "closeNotification()");
    }
}
