/*
 * Builds the persistent notification for the relay service, creates its silent low-importance
 * channel, and promotes a service to the foreground with that notification. startForegroundSafe
 * creates the channel before calling startForeground, because on API 26+ the notification's
 * channel must exist; build can run first since it only references the channel id. Channel
 * creation and foreground start both catch and log any Throwable, so a failure there is logged
 * instead of propagating to the caller.
 */
package com.garnevel.carglass.amap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.garnevel.carglass.MainActivity;

/**
 * 前台通知，设置为常驻且不可清除。
 */
public final class AmapRelayNoti {

    /**
     * The channel id is shared by build and createChannel; ONGOING_ID is the notification id
     * handed to startForeground.
     */
    public static final String CHANNEL_ID = "amap_relay";
    public static final int ONGOING_ID    = 2001;

    private AmapRelayNoti() {}

    /**
     * Tapping the notification opens MainActivity, and SINGLE_TOP reuses an instance already on
     * top instead of stacking a new one. Request code 0 with FLAG_UPDATE_CURRENT means repeated
     * calls share one PendingIntent that is updated in place.
     */
    public static Notification build(Context ctx, String text) {
        // 点击通知 → 唤起 MainActivity
        Intent launch = new Intent(ctx, MainActivity.class);
        launch.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, launch, piFlags);

        Notification n;
        // On API 26+ the builder needs the channel id; older versions use the channel-less
        // constructor and getNotification.
        if (Build.VERSION.SDK_INT >= 26) {
            Notification.Builder b = new Notification.Builder(ctx, CHANNEL_ID);
            b.setContentTitle("高德领航中转")
             .setContentText(text)
             .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
             .setContentIntent(pi);
            b.setOngoing(true);
            b.setCategory(Notification.CATEGORY_SERVICE);
            n = b.build();
        } else {
            Notification.Builder b = new Notification.Builder(ctx);
            b.setContentTitle("高德领航中转")
             .setContentText(text)
             .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
             .setContentIntent(pi);
            b.setOngoing(true);
            n = b.getNotification();
        }
        // Added after either branch builds, so the notification survives "clear all" on every API
        // level.
        n.flags |= Notification.FLAG_NO_CLEAR;
        return n;
    }

    /**
     * Returns early below API 26, when the service lookup fails, or when the channel already
     * exists, so repeated calls leave an existing channel untouched. The channel has no sound and
     * no vibration.
     */
    public static void createChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < 26) return;
        try {
            NotificationManager nm =
                    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            if (nm.getNotificationChannel(CHANNEL_ID) != null) return;

            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID, "高德领航中转", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("中转连接服务");
            ch.setSound(null, null);
            ch.enableVibration(false);
            nm.createNotificationChannel(ch);
        } catch (Throwable t) {
            Log.e("AmapRelayNoti", "createChannel", t);
        }
    }

    /**
     * Creates the channel first so it exists before startForeground posts a notification on it.
     */
    public static void startForegroundSafe(Service svc, Notification n) {
        try {
            createChannel(svc);
            svc.startForeground(ONGOING_ID, n);
        } catch (Throwable t) {
            Log.e("AmapRelayNoti", "startForeground", t);
        }
    }
}
