/*
 * Keeps the activation web server running inside an Android started Service while the app is not
 * activated. sync reads the activation flag and starts or stops the service. onCreate and
 * onStartCommand both call start on one shared static server, and onDestroy stops it and clears
 * the static, so a later start creates a new one.
 */
package com.garnevel.carglass.net;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.garnevel.carglass.util.CrashLog;
import com.garnevel.carglass.util.Prefs;

/**
 * 授权激活服务：{@link android.app.Service} 持有 {@link ActivationServer} 单例。
 *
 * <p>{@link #sync}：未激活 → 启动服务（拉起监听）；已激活 → 停服务。
 * 这样授权激活网页服务（端口 8901）只在需要时运行。
 */
public class ActivationService extends Service {

    /** 单例，避免重复绑定端口。 */
    private static ActivationServer sServer;

    /**
     * Creating the server lazily, only once, stops onCreate and onStartCommand from making two
     * servers that compete for the same port.
     */
    private synchronized ActivationServer ensureServer() {
        if (sServer == null) {
            sServer = new ActivationServer(this);
        }
        return sServer;
    }

    public static boolean isServing() {
        ActivationServer server = sServer;
        return server != null && server.isRunning();
    }

    /** 停止服务（无论是否激活都停）。 */
    public static void stop(Context ctx) {
        if (ctx == null) return;
        try {
            ctx.stopService(new Intent(ctx, ActivationService.class));
        } catch (Throwable ignored) {
        }
    }

    /**
     * 根据当前激活状态同步本服务：未激活 → start（暴露网页输入框）；已激活 → stop。
     */
    public static void sync(Context ctx) {
        if (ctx == null) return;
        try {
            // Starting a service that is already running only calls onStartCommand again, where
            // start returns at once.
            if (!Prefs.isActivated(ctx)) {
                ctx.startService(new Intent(ctx, ActivationService.class));
            } else {
                ctx.stopService(new Intent(ctx, ActivationService.class));
            }
        } catch (Throwable e) {
            CrashLog.step("!! 同步激活服务失败：" + e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ensureServer().start();
        CrashLog.step("ActivationService onCreate，端口监听=" + isServing());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 已在运行则不重复启动；确保网页服务随服务存活。
        ensureServer().start();
        // START_STICKY asks the system to recreate the service after it is killed, and that
        // restarts listening.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        ActivationServer server = sServer;
        if (server != null) {
            server.stop();
            sServer = null;
        }
        CrashLog.step("ActivationService onDestroy，端口已释放");
        super.onDestroy();
    }
}
