/*
 * Hosts the projection overlay window. A start request puts the service in the foreground and adds
 * a ScrcpyCarOverlayView to the WindowManager, once. A stop request releases the view's session,
 * removes the window and stops the service. overlayView is set only after addView succeeds, so a
 * failed add leaves the service ready to try again on the next start.
 */
package com.jalbevo.link;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;

/**
 * 投屏悬浮窗的宿主服务：START_OVERLAY 建 ScrcpyCarOverlayView 并加到系统悬浮层，
 * STOP_OVERLAY 释放会话、移除窗口并结束自己。前台服务，免得车机把它杀掉。
 */
public class ScrcpyCarOverlayService extends Service {
    static final String ACTION_START = "com.jalbevo.link.action.START_OVERLAY";
    static final String ACTION_STOP = "com.jalbevo.link.action.STOP_OVERLAY";
    private static final String CHANNEL = "scrcpycar_overlay";
    /**
     * One id for every startForeground call, so repeated starts update a single notification.
     */
    private static final int NOTI_ID = 27183;

    private WindowManager windowManager;
    private ScrcpyCarOverlayView overlayView;

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound. It is driven only by start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts this sticky service, and that case counts as
        // a start.
        String action = intent != null ? intent.getAction() : null;
        // Stopping returns NOT_STICKY, so the system does not bring the service back.
        if (ACTION_STOP.equals(action)) {
            removeOverlay();
            stopSelf();
            return START_NOT_STICKY;
        }
        startInForeground();
        // Repeated start intents do not add a second window.
        if (overlayView == null) {
            addOverlay();
        }
        // If the process is killed, the system restarts the service with a null intent, which adds
        // the overlay again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        removeOverlay();
        super.onDestroy();
    }

    private void addOverlay() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                AndroidCompat.getOverlayWindowType(),
                // The view toggles FLAG_NOT_FOCUSABLE itself for its text input; the video view
                // is a TextureView, which needs a hardware-accelerated window.
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT);
        // With top-start gravity, the window's x and y are measured from the screen's top-left
        // corner.
        lp.gravity = Gravity.TOP | Gravity.START;
        ScrcpyCarOverlayView view = new ScrcpyCarOverlayView(this);
        try {
            windowManager.addView(view, lp);
        } catch (Throwable t) {
            // Without the overlay permission addView throws; the session is let go again.
            CrashLogger.log("OverlayService.addView", t);
            CrashLogger.toast(this, "无法显示投屏悬浮窗：" + t.getMessage());
            // overlayView stays null, so a later start tries adding the window again.
            view.releaseOverlay();
            return;
        }
        overlayView = view;
        // Called only after a successful addView, with the same params, so the view can update its
        // own window.
        view.attachToWindow(windowManager, lp);
    }

    private void removeOverlay() {
        ScrcpyCarOverlayView view = overlayView;
        // Cleared before releasing, so onDestroy after a stop finds nothing left to remove.
        overlayView = null;
        if (view == null) return;
        view.releaseOverlay();
        try {
            windowManager.removeView(view);
        } catch (Throwable t) {
            CrashLogger.log("OverlayService.removeView", t);
        }
    }

    private void startInForeground() {
        Notification.Builder b;
        // From API 26 a notification needs a channel. The channel is created once, at low
        // importance.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
                nm.createNotificationChannel(new NotificationChannel(CHANNEL, "手机投屏",
                        NotificationManager.IMPORTANCE_LOW));
            }
            b = new Notification.Builder(this, CHANNEL);
        } else {
            b = new Notification.Builder(this);
        }
        Notification n = b.setSmallIcon(android.R.drawable.ic_menu_view)
                .setContentTitle("小雪Link 投屏中")
                .setOngoing(true)
                .build();
        try {
            // From API 29 the foreground service type is passed explicitly.
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(NOTI_ID, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTI_ID, n);
            }
        } catch (Throwable t) {
            // A refused foreground start leaves an ordinary started service; the overlay still shows.
            CrashLogger.log("OverlayService.startForeground", t);
        }
    }
}
