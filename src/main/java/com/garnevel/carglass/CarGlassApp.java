/*
 * Sets up crash logging as early as the process allows, then at creation runs a boot guard and
 * registers automatic config export. The boot guard keeps a small preference file with the last
 * start time, a streak of quick restarts and a clean-exit flag. markCleanExit is the call that
 * lets the next start reset the streak. The memory callbacks log a snapshot and drop the settings
 * thumbnail and icon caches.
 */
package com.garnevel.carglass;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.garnevel.carglass.util.ConfigBackup;
import com.garnevel.carglass.util.CrashLog;
import com.garnevel.carglass.util.Prefs;
import com.garnevel.carglass.view.IconGlyph;

/**
 * 进程级 Application：最早期的 CrashLog 接入、启动守护与配置自动导出注册。
 * attachBaseContext 阶段不依赖 Activity，使兜底最早生效；任何失败都不影响 App 启动。
 *
 * 进程内存告警（onTrimMemory / onLowMemory）也在此集中感知：记录内存快照 + 释放可重建缓存。
 */
public class CarGlassApp extends Application {

    // ---- 崩溃保护（bootguard）：检测"快速重启循环"，疑似原生崩溃时自动开安全模式 ----
    private static final String BG_FILE = "bootguard";
    private static final String BG_LAST = "last_boot";
    private static final String BG_STREAK = "streak";
    private static final String BG_CLEAN = "clean_exit";
    // 距上次启动这么近算"紧接着又启动"，streak 才累加；否则重置。
    private static final long BOOT_WINDOW_MS = 120000L;
    // 连续这么多次"短启动"才判定疑似崩溃循环并开安全模式。
    private static final int BOOT_TRIGGER = 3;

    /**
     * 启动守护：统计连续快速重启次数。正常退出会打 clean_exit=true→下次重置；
     * 未打标记的快速重启→streak 累加；达阈值即判定崩溃循环，自动开安全模式并落盘到下次启动生效。
     * 全程 try/catch：守护本身绝不影响启动。
     */
    private void bootGuard() {
        try {
            SharedPreferences p = getSharedPreferences(BG_FILE, Context.MODE_PRIVATE);
            long now = System.currentTimeMillis();
            long last = p.getLong(BG_LAST, 0L);
            int streak = p.getInt(BG_STREAK, 0);
            // For example, starts at t, t+30 s and t+60 s with no clean exit between them give
            // streaks of 1, 2 and 3, and the third start enables safe mode. A gap of 120 s or
            // more, a clean exit, or the very first start (last is 0) resets the streak to 1.
            if (!p.getBoolean(BG_CLEAN, false) && last > 0 && (now - last) < BOOT_WINDOW_MS) {
                streak++;
            } else {
                streak = 1;
            }
            SharedPreferences.Editor ed = p.edit();
            ed.putLong(BG_LAST, now);
            ed.putInt(BG_STREAK, streak);
            ed.putBoolean(BG_CLEAN, false);   // 假定本次会被强杀，拿不到干净标记
            ed.apply();

            // Either safe-mode setting counts, so safe mode is never switched on twice. Once it is
            // on, only the extra log line at twice the threshold (6 quick starts) can follow.
            boolean alreadySafe = Prefs.isSafeModeFile(this) || Prefs.getSafeMode(this);
            if (streak >= BOOT_TRIGGER && !alreadySafe) {
                Prefs.setSafeModeFile(this, true);   // 落盘：下次启动即生效
                CrashLog.setSafeMode(true);
                CrashLog.step("!! 崩溃保护：检测到 " + streak + " 次/" + (BOOT_WINDOW_MS / 1000)
                        + "s 连续快速重启（疑似原生崩溃循环），已自动开启安全模式"
                        + "（软件渲染 + 关闭模糊）。下次启动即生效；稳定后可在设置页关闭。");
            } else if (streak >= BOOT_TRIGGER * 2 && alreadySafe) {
                // 安全模式下仍连续重启：已基本排除 GPU 驱动路径，问题在 native 库 / 引擎 JNI。
                CrashLog.step("!! 崩溃保护：安全模式下仍连续重启 " + streak
                        + " 次，已基本排除 GPU 驱动，疑似其它原生层问题（native 库 / 引擎 JNI）。");
            }
        } catch (Throwable ignore) { }
    }

    /** 标记本次为正常退出，下次启动 streak 会被重置。 */
    public static void markCleanExit(Context ctx) {
        if (ctx == null) return;
        try {
            SharedPreferences p = ctx.getSharedPreferences(BG_FILE, Context.MODE_PRIVATE);
            // The flag is written only when it is not already set, so repeated calls make no
            // redundant commit.
            if (!p.getBoolean(BG_CLEAN, false)) p.edit().putBoolean(BG_CLEAN, true).apply();
        } catch (Throwable ignore) { }
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // These steps run in attachBaseContext, before onCreate, so every later startup step is
        // already logged.
        CrashLog.markProcStart();   // 打本次进程启动标记
        CrashLog.init(this);
        CrashLog.install();
        CrashLog.step("Application.attachBaseContext");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CrashLog.step("Application.onCreate");
        // bootGuard runs after logging is set up, so its messages and its safe-mode switch reach
        // CrashLog.
        bootGuard();
        // 注册配置自动导出；失败只落崩溃日志，不影响启动。
        try { ConfigBackup.installAuto(this); }
        catch (Throwable t) { CrashLog.step("!! 配置自动导出注册失败（已忽略）：" + t); }
    }

    /** 系统内存告警的兜底入口。这里只做轻量缓存释放，重活不在回调干。 */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        CrashLog.stepMem("onLowMemory（系统内存告急）");
        releaseCaches();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        CrashLog.stepMem("onTrimMemory level=" + level);
        // level>=TRIM_MEMORY_RUNNING_LOW(10) 起释放缓存；20=UI_HIDDEN 同样释放。
        if (level >= TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_UI_HIDDEN) releaseCaches();
    }

    /** 释放可重建的进程级缓存：设置页缩略图缓存 + 图标 Bitmap 缓存。 */
    private void releaseCaches() {
        // Each cache is cleared in its own try, so a failure while clearing one still lets the
        // other be released.
        try { SettingsPanel.trimThumbCache(); }
        catch (Throwable t) { CrashLog.step("!! 清理缩略图缓存失败：" + t); }
        try { IconGlyph.trimCache(); }
        catch (Throwable t) { CrashLog.step("!! 清理图标缓存失败：" + t); }
    }
}
