/*
 * Keeps one process-wide UploadServer in a static field that the Android service lifecycle
 * creates, starts and stops, while static helpers let other code query it. sync starts or stops
 * the service to match the stored preference; onCreate and onStartCommand both create the server
 * if absent and start it if not running, and onDestroy stops it and clears the field so the next
 * start builds a fresh server.
 */
package com.garnevel.carglass.net;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.garnevel.carglass.util.CrashLog;
import com.garnevel.carglass.util.Prefs;

/**
 * 局域网上传服务，持有并启停 {@link UploadServer}。
 * <p>
 * · 静态 {@link #isServing()} 返回上传服务器是否在运行。<br>
 * · 静态 {@link #sync(Context)} 根据 Prefs 开关启动或停止本服务。
 */
public class UploadService extends Service {

    /**
     * Static so isServing can answer without a service instance; written by lifecycle callbacks,
     * which Android runs on the main thread.
     */
    private static UploadServer sServer;

    public static boolean isServing() {
        // Reads the field once so a concurrent onDestroy clearing it cannot cause a null
        // dereference between the check and the call.
        UploadServer server = sServer;
        return server != null && server.isRunning();
    }

    /** 根据 Prefs 中的开关启动或停止上传服务。 */
    public static void sync(Context ctx) {
        if (ctx == null) return;
        try {
            if (Prefs.isUploadServerOn(ctx)) {
                ctx.startService(new Intent(ctx, UploadService.class));
            } else {
                ctx.stopService(new Intent(ctx, UploadService.class));
            }
        } catch (Throwable t) {
            CrashLog.step("!! 同步热点上传服务失败：" + t);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (sServer == null) sServer = new UploadServer(this);
        if (!sServer.isRunning()) sServer.start();
        CrashLog.step("UploadService onCreate，端口监听=" + sServer.isRunning());
    }

    @Override
    public void onDestroy() {
        UploadServer server = sServer;
        if (server != null) {
            server.stop();
            sServer = null;
        }
        CrashLog.step("UploadService onDestroy，端口已释放");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (sServer == null) sServer = new UploadServer(this);
        // Repeats onCreate's checks because every startService and every sticky restart arrives
        // here; an already running server is left as is, and a null restart intent is ignored.
        if (!sServer.isRunning()) sServer.start();
        return START_STICKY;
    }
}
