/*
 * Builds a list of third-party apps on a phone reached over ADB, each with a generated letter
 * icon. load may first wake a service on the phone, then runs two shell commands, one listing
 * launcher activities and one listing third-party packages, and parsePackages keeps packages
 * present in both and filters out skipped, junk and generically labelled ones. Every shell call
 * goes through execShell, which polls output until it settles or times out and turns failures into
 * an empty string. LAST_WAKE_AT is shared across calls and threads to limit wake attempts per
 * target.
 */
package com.jalbevo.link;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 通过 ADB 拉取手机端已安装的第三方 App 列表。
 */
final class PhoneAppsByAdb {

    /**
     * Keyed by ADB target; the time is stored before the wake commands run, so failed wakes also
     * start the cooldown.
     */
    private static final ConcurrentHashMap<String, Long> LAST_WAKE_AT = new ConcurrentHashMap<String, Long>();

    private static final long WAKE_COOLDOWN_MS = 30_000L;

    public interface Callback {
        void onLoaded(List<CarBridgeClient.AppEntry> apps);
    }

    private PhoneAppsByAdb() {
    }

    /**
     * load runs on a new daemon thread and the callback is invoked on that thread, not the
     * caller's; a null callback just discards the result.
     */
    public static void loadAsync(final Context appContext, final String adbTarget, final boolean tls,
                                 final Callback callback) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                List<CarBridgeClient.AppEntry> apps = load(appContext, adbTarget, tls);
                if (callback != null) {
                    callback.onLoaded(apps);
                }
            }
        }, "phone-apps-adb");
        t.setDaemon(true);
        t.start();
    }

    public static List<CarBridgeClient.AppEntry> load(Context appContext, String adbTarget, boolean tls) {
        List<CarBridgeClient.AppEntry> out = new ArrayList<CarBridgeClient.AppEntry>();
        // A missing context or target returns an empty list without touching ADB.
        if (appContext == null || TextUtils.isEmpty(adbTarget)) {
            return out;
        }
        try {
            ScrcpyServerConfig cfg = ScrcpyServerConfig.createDefault()
                    .withAdbTarget(adbTarget)
                    .withTlsTransport(tls);
            // 拉列表前先静默唤醒手机端桥服务（同一目标有冷却时间）
            boolean woke = wakePhoneApp(appContext, cfg, adbTarget);
            if (woke) {
                // 唤醒后给手机端服务留出启动时间
                sleepQuietly(2200);
            }
            // Timeouts are longer after a wake: 5000 vs 3500 ms here and 4500 vs 3000 ms for the
            // package list.
            String launchersOut = execShell(appContext, cfg,
                    "cmd package query-activities --brief "
                            + "-a android.intent.action.MAIN -c android.intent.category.LAUNCHER 2>/dev/null",
                    woke ? 5000 : 3500);
            String pkgOut = execShell(appContext, cfg, "pm list packages -3", woke ? 4500 : 3000);
            parsePackages(appContext, pkgOut, launchersOut, out);
            Log.i("PhoneAppsAdb", "ADB 拉到手机应用 " + out.size() + " 个（唤醒桥=" + woke + "）");
            LinkLog.stage("ADB 应用列表", "pm list packages -3 → " + out.size() + " 个"
                    + (woke ? "（已尝试唤醒手机端 App，等桥接管）" : "（手机端 App 未唤醒）"));
        } catch (Throwable t) {
            // Any throwable is caught and logged, and entries already added to out are still
            // returned.
            Log.w("PhoneAppsAdb", "ADB 拉应用列表失败: " + t.getMessage());
            LinkLog.stage("ADB 应用列表失败", adbTarget + " → "
                    + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
        return out;
    }

    private static void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restoring the interrupt flag lets later code still see the interruption; the sleep
            // just ends early.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 构造一个"首字母 + 主题色"的圆形 Bitmap，用作占位图标。
     */
    private static Bitmap buildLetterIcon(Context appCtx, String label, String seed, int sizePx) {
        try {
            // Sizes below 24 px are raised to 24.
            int size = Math.max(sizePx, 24);
            Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
            bg.setColor(placeholderColor(seed));
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, bg);
            // A null or empty label draws "?".
            String letter = TextUtils.isEmpty(label) ? "?" : label.substring(0, 1).toUpperCase();
            Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
            text.setColor(0xFFFFFFFF);
            text.setTextSize(size * 0.46f);
            text.setTextAlign(Paint.Align.CENTER);
            // Ascent is negative, so subtracting half of ascent plus descent from the midline
            // centres the glyph vertically.
            float baseline = size / 2f - (text.getFontMetrics().ascent + text.getFontMetrics().descent) / 2f;
            canvas.drawText(letter, size / 2f, baseline, text);
            return bmp;
        } catch (Throwable ignored) {
            // Any failure yields null, so an entry may carry no icon.
            return null;
        }
    }

    /** 执行一条 shell 命令并等待输出稳定；失败时返回空串。 */
    private static String execShell(Context appCtx, ScrcpyServerConfig cfg, String cmd, long timeoutMs) {
        // The session is closed in every path, including a normal return.
        AdbShellSession session = null;
        try {
            session = ScrcpyTunnelAdb.openShell(appCtx, cfg, cmd);
            return waitForOutput(session, timeoutMs);
        } catch (Throwable t) {
            Log.w("PhoneAppsAdb", "shell 执行失败: " + cmd + " → " + t.getMessage());
            return "";
        } finally {
            if (session != null) {
                try {
                    session.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * 轮询 shell 输出直到稳定或者超时：每 150ms 采样一次，
     * 非空输出连续两次与上次相同即视为稳定；超时返回最后一次采样的输出。
     */
    private static String waitForOutput(AdbShellSession session, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        String last = "";
        int stableTicks = 0;
        // Example: samples "a", "ab", "ab", "ab" return on the fourth, about 300 ms after "ab"
        // first appeared; empty output never counts as stable, so a silent command waits the full
        // timeout and returns "".
        while (System.currentTimeMillis() < deadline) {
            String now = session.getEarlyOutput();
            if (now == null) {
                now = "";
            }
            if (now.length() > 0 && now.equals(last)) {
                stableTicks++;
                if (stableTicks >= 2) {
                    return now;
                }
            } else {
                stableTicks = 0;
            }
            last = now;
            try {
                Thread.sleep(150);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
                // An interrupt stops polling and returns the last sample.
                break;
            }
        }
        return last;
    }

    /** 检查 shell 输出里是否包含典型失败关键字（error/exception/not allowed 等）。 */
    private static boolean looksFailed(String out) {
        // Empty or null output returns true, so it counts as failure for the callers below.
        if (TextUtils.isEmpty(out)) {
            return true;
        }
        // Matching is case-insensitive substring search, so output containing, for example,
        // "Unknown" anywhere counts as failed.
        String lower = out.toLowerCase();
        return lower.contains("error") || lower.contains("exception") || lower.contains("not allowed")
                || lower.contains("does not exist") || lower.contains("unknown")
                || lower.contains("denied");
    }

    /** 静默唤醒手机端桥服务；同一目标在冷却时间内只尝试一次。 */
    private static boolean wakePhoneApp(Context appCtx, ScrcpyServerConfig cfg, String adbTarget) {
        long now = System.currentTimeMillis();
        Long last = LAST_WAKE_AT.get(adbTarget);
        // Example: a second call for the same target 10 s after the first returns false without
        // running any command, since 10 000 ms is under the 30 000 ms cooldown.
        if (last != null && now - last < WAKE_COOLDOWN_MS) {
            return false;
        }
        LAST_WAKE_AT.put(adbTarget, Long.valueOf(now));
        // 依次尝试：前台服务启动、普通 startservice、广播；都不弹手机界面
        if (!looksFailed(execShell(appCtx, cfg,
                "am start-foreground-service -n com.jalbevo.touping/.PhoneDiscoveryService", 2500))) {
            LinkLog.stage("已静默唤醒手机端桥服务", "am start-foreground-service（不弹界面）");
            return true;
        }
        // Each fallback runs only when the previous output was empty or looked failed, so up to
        // three commands with 2500 ms timeouts may run.
        if (!looksFailed(execShell(appCtx, cfg,
                "am startservice -n com.jalbevo.touping/.PhoneDiscoveryService", 2500))) {
            LinkLog.stage("已静默唤醒手机端桥服务", "am startservice（不弹界面）");
            return true;
        }
        if (!looksFailed(execShell(appCtx, cfg,
                "am broadcast -a com.jalbevo.touping.action.WAKE "
                        + "-n com.jalbevo.touping/.WakeReceiver -f 32", 2500))) {
            LinkLog.stage("已广播唤醒手机端桥服务", "am broadcast（穿透 force-stop，不弹界面）");
            return true;
        }
        // Returning false makes load skip the post-wake delay and use the shorter timeouts.
        LinkLog.stage("手机端桥未唤醒", "已改为静默兜底列表（不会拉起手机界面）");
        return false;
    }

    private static void parsePackages(Context appCtx, String out,
                                      String launchersOut,
                                      List<CarBridgeClient.AppEntry> out0) {
        // Empty package output adds nothing, even when the launcher list is non-empty.
        if (TextUtils.isEmpty(out)) {
            return;
        }
        // 提取有 LAUNCHER 入口的包名白名单
        Set<String> launchable = new HashSet<String>();
        if (!TextUtils.isEmpty(launchersOut)) {
            String[] lines = launchersOut.split("\\r?\\n");
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();
                String pkg = parseLauncherLine(line);
                if (pkg != null && pkg.length() > 0) {
                    launchable.add(pkg);
                }
            }
        }
        // An empty launcher set disables the whitelist, so every third-party package passing the
        // other filters is kept.
        boolean hasWhitelist = !launchable.isEmpty();

        String[] lines = out.split("\\r?\\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (!line.startsWith("package:")) {
                continue;
            }
            // Example: "package:com.example.app" becomes "com.example.app"; 8 is the length of the
            // "package:" prefix.
            String pkg = line.substring(8).trim();
            if (pkg.length() == 0 || shouldSkip(pkg)) {
                continue;
            }
            // 白名单存在时才过滤；拿不到 query-activities 结果时退化为全部保留
            if (hasWhitelist && !launchable.contains(pkg)) {
                continue;
            }
            if (AppLabelMap.isJunkPackage(pkg)) {
                continue;
            }
            String label = AppLabelMap.labelOf(pkg);
            if (AppLabelMap.isGenericLabel(label)) {
                continue;
            }
            // Entries are added in the order pm prints them; the icon colour is chosen from the
            // package name.
            Bitmap icon = buildLetterIcon(appCtx, label, pkg, 96);
            out0.add(new CarBridgeClient.AppEntry(pkg, label, false, icon));
        }
    }

    /**
     * 从 `cmd package query-activities --brief` 的某一行提取包名：
     * 支持 `packageName=` 形式，以及 `包名/Activity` 形式（可带 `package:` 前缀）。
     */
    private static String parseLauncherLine(String line) {
        if (TextUtils.isEmpty(line)) {
            return null;
        }
        // Example: "packageName=com.a.b flags=0" gives "com.a.b"; without a following space the
        // value runs to the end of the line.
        int idx = line.indexOf("packageName=");
        if (idx >= 0) {
            String remain = line.substring(idx + "packageName=".length());
            int slash = remain.indexOf(' ');
            if (slash > 0) {
                remain = remain.substring(0, slash);
            }
            return remain.trim();
        }
        // Example: "package:com.a.b/.Main" gives "com.a.b"; a line with neither form, or starting
        // with '/', gives null.
        int slash = line.indexOf('/');
        if (slash > 0) {
            String pkg = line.substring(0, slash).trim();
            if (pkg.startsWith("package:")) {
                pkg = pkg.substring("package:".length()).trim();
            }
            return pkg;
        }
        return null;
    }

    private static int placeholderColor(String seed) {
        int h = seed == null ? 0 : seed.hashCode();
        int[] palette = new int[]{
                0xFF3B82F6, 0xFF10B981, 0xFFF59E0B, 0xFFEF4444,
                0xFF8B5CF6, 0xFF06B6D4, 0xFFEC4899, 0xFF84CC16
        };
        // hashCode may be negative, so adding the length before the second modulo keeps the index
        // between 0 and 7; e.g. -3 % 8 = -3, then (-3 + 8) % 8 = 5. A null seed picks the first
        // colour.
        return palette[(h % palette.length + palette.length) % palette.length];
    }

    private static boolean shouldSkip(String pkg) {
        // Excludes the package that the wake commands target, plus a fixed set of system packages,
        // with prefix matches for the providers and the package installer.
        if (pkg.equals("com.jalbevo.touping")) {
            return true;
        }
        if (pkg.equals("com.android.settings")
                || pkg.equals("com.android.systemui")
                || pkg.equals("com.android.launcher")
                || pkg.equals("com.android.launcher3")
                || pkg.startsWith("com.android.providers")
                || pkg.startsWith("com.android.packageinstaller")) {
            return true;
        }
        return false;
    }
}
