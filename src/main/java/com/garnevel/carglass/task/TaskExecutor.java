/*
 * Runs the action of one TaskItem and reports how it went as a string: null means the command was
 * issued, and any other value is a Chinese message saying why it could not run. run picks a
 * handler by t.action. Opening an app walks three launch paths in turn. System switches call the
 * WiFi and Bluetooth services, or WifiManager's setWifiApEnabled through reflection for the
 * hotspot. Desktop actions turn payA into arguments for DesktopActions. Phone apps go through
 * ProjectionController. Failures inside a handler become return values rather than exceptions.
 */
package com.garnevel.carglass.task;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.garnevel.carglass.util.CrashLog;
import com.jalbevo.link.ProjectionController;

import java.lang.reflect.Method;
import java.util.List;

/**
 * 执行一条 TaskItem 的动作。
 *
 * 返回 null 表示执行成功（至少已发出指令，系统是否采纳听它）；
 * 返回非 null 的中文描述表示本机器/前提不满足。
 *
 * 所有动作入口都做字符串空指针防护（为空/解析不出走默认值），绝不因 null 崩进程。
 */
public final class TaskExecutor {

    private TaskExecutor() {}

    /**
     * Dispatches on t.action and hands each handler only the fields it reads: payA for apps, sysOp
     * for switches, deskOp plus payA for the desktop, and payA plus payB for phone apps. An action
     * code outside the four known ones yields "未知动作". Any Throwable, including ones from unshown
     * helpers, is caught and returned as text, so a caller looping over many tasks keeps going.
     */
    public static String run(Context ctx, TaskItem t) {
        if (ctx == null || t == null) return "任务为空";
        try {
            switch (t.action) {
                case TaskItem.A_OPEN_APP:   return openApp(ctx, t.payA);
                case TaskItem.A_SYSTEM:     return systemOp(ctx, t.sysOp);
                case TaskItem.A_DESKTOP:    return desktopOp(ctx, t.deskOp, t.payA);
                case TaskItem.A_PHONE_APP:  return openPhoneApp(ctx, t.payA, t.payB);
                default:                    return "未知动作";
            }
        } catch (Throwable th) {
            // 单个任务炸不影响别的任务：异常转成描述返回
            return "执行异常：" + th;
        }
    }

    // -------- 打开应用 --------

    private static String openApp(Context ctx, String pkg) {
        // An empty package name fails at once, before any PackageManager lookup is made.
        if (pkg == null || pkg.length() == 0) return "未指定应用";
        PackageManager pm = ctx.getPackageManager();
        // 1) 默认启动入口
        try {
            // getLaunchIntentForPackage returns null when the package is missing or declares no
            // launcher entry. Either a null or an exception falls through to the next stage.
            Intent i = pm.getLaunchIntentForPackage(pkg);
            if (i != null) {
                // NEW_TASK is needed because ctx may not be an Activity context. Without it,
                // startActivity from a receiver or application context throws.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
                CrashLog.step("任务打开应用 | " + pkg + " | 走默认入口");
                return null;
            }
        } catch (Throwable th) {
            CrashLog.step("任务打开应用 | " + pkg + " | 默认入口失败：" + th);
        }
        // 2) LAUNCHER category 显式 component
        try {
            Intent query = new Intent(Intent.ACTION_MAIN);
            query.addCategory(Intent.CATEGORY_LAUNCHER);
            query.setPackage(pkg);
            // Asks for MAIN/LAUNCHER activities restricted to this package and launches the first
            // match by its explicit component. This still works when the default launch intent is
            // absent.
            List<ResolveInfo> ris = pm.queryIntentActivities(query, 0);
            if (ris != null && ris.size() > 0) {
                ResolveInfo ri = ris.get(0);
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                ActivityInfo ai = ri.activityInfo;
                i.setComponent(new ComponentName(ai.packageName, ai.name));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
                CrashLog.step("任务打开应用 | " + pkg + " | 走 LAUNCHER 查询入口");
                return null;
            }
        } catch (Throwable th) {
            CrashLog.step("任务打开应用 | " + pkg + " | LAUNCHER 查询失败：" + th);
        }
        // 3) 常见类名约定兜底
        String[] tries = new String[] {
            ".MainActivity",
            ".SplashActivity",
            ".LauncherActivity",
            ".ui.MainActivity",
            ".activity.MainActivity",
        };
        // Tries guessed class names in order. For pkg "com.a.b", the first try is
        // "com.a.b.MainActivity". startActivity throws when no such component exists, the catch
        // swallows it, and the next suffix is tried. The first one that starts returns success.
        for (String suffix : tries) {
            try {
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                i.setComponent(new ComponentName(pkg, pkg + suffix));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
                CrashLog.step("任务打开应用 | " + pkg + " | 走类名约定入口 " + suffix);
                return null;
            } catch (Throwable th) {
                // 试下一个
            }
        }
        // 全失败
        String state = "未安装";
        // getApplicationInfo throws when the package is not installed, so state stays "未安装". It
        // becomes "installed but no launcher entry" only when the lookup succeeds.
        try {
            pm.getApplicationInfo(pkg, 0);
            state = "已安装但没有桌面入口";
        } catch (Throwable th) {
            // 真没装
        }
        CrashLog.step("任务打开应用 | " + pkg + " | 三级回退全部落空（" + state + "）");
        return "打不开应用：" + pkg + "（" + state + "）";
    }

    // -------- 系统开关 --------

    private static String systemOp(Context ctx, int op) {
        // The return value of setWifiEnabled is not checked. A null result here only means the
        // request was sent, and the system may still ignore it.
        if (op == TaskItem.SYS_WIFI_ON || op == TaskItem.SYS_WIFI_OFF) {
            WifiManager wm = (WifiManager) ctx.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return "取不到 WiFi 服务";
            wm.setWifiEnabled(op == TaskItem.SYS_WIFI_ON);
            return null;
        }
        if (op == TaskItem.SYS_BT_ON || op == TaskItem.SYS_BT_OFF) {
            BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
            if (ad == null) return "本机无蓝牙";
            // enable() and disable() return false when the adapter refuses the request. Only that
            // case becomes an error string; true means the request was accepted, not that the
            // switch is done.
            boolean ok = (op == TaskItem.SYS_BT_ON) ? ad.enable() : ad.disable();
            return ok ? null : "蓝牙开关请求未受理";
        }
        if (op == TaskItem.SYS_HOTSPOT_ON || op == TaskItem.SYS_HOTSPOT_OFF) {
            return hotspot(ctx, op == TaskItem.SYS_HOTSPOT_ON);
        }
        return "未知系统开关";
    }

    /**
     * 任务里的热点开关：只用反射 setWifiApEnabled。
     * 反射抛异常时统一返回中文失败描述，绝不阻塞触发链。
     */
    @SuppressWarnings("deprecation")
    private static String hotspot(Context ctx, boolean on) {
        try {
            WifiManager wm = (WifiManager) ctx.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return "取不到 WiFi 服务";
            // getMethod throws on builds whose WifiManager lacks setWifiApEnabled. invoke wraps
            // any failure inside the call. Both cases land in the single catch and share one
            // message.
            Method m = wm.getClass().getMethod("setWifiApEnabled",
                    WifiConfiguration.class, boolean.class);
            m.invoke(wm, (WifiConfiguration) null, on);
            return null;
        } catch (Throwable t) {
            return "热点开关本机型不支持（需系统权限）";
        }
    }

    // -------- 桌面操作 --------

    private static String desktopOp(Context ctx, int op, String payA) {
        switch (op) {
            case TaskItem.DESK_THEME: {
                // The theme index comes from payA with a default of 0. " 3 " gives 3, while "abc"
                // or an empty string gives 0.
                return DesktopActions.theme(ctx, parseInt(payA, 0));
            }
            case TaskItem.DESK_WALLPAPER: {
                int cmd;
                String wallName = null;
                // Maps payA to a wallpaper command. Empty or "next" gives 0, "prev" gives 1, and
                // any other text gives 2 with payA passed on as the wallpaper name.
                // TaskItem.deskActionName applies the same mapping to its label, so the two must
                // change together.
                if (payA == null || payA.length() == 0 || "next".equals(payA)) {
                    cmd = 0;
                } else if ("prev".equals(payA)) {
                    cmd = 1;
                } else {
                    cmd = 2;
                    wallName = payA;
                }
                return DesktopActions.wallpaper(ctx, cmd, wallName);
            }
            case TaskItem.DESK_DAY_NIGHT: {
                // Only the exact string "night" selects night. "day", empty, null or any other
                // value selects day.
                boolean night = "night".equals(payA);
                return DesktopActions.dayNight(ctx, night);
            }
            default:                   return "未知桌面动作";
        }
    }

    // -------- 应用层支路：打开手机应用（手机投屏） --------

    /**
     * 拉起手机应用的投屏悬浮窗。
     *
     * label 为空时用包名作标题。
     */
    private static String openPhoneApp(Context ctx, String pkg, String label) {
        if (pkg == null || pkg.length() == 0) return "未指定手机应用";
        try {
            // start() is called before openAppFloating on the same controller obtained from
            // get(ctx). The failure reason and detail are then read back from that same object.
            ProjectionController pm = ProjectionController.get(ctx);
            pm.start();
            // A blank label falls back to the package name, so the floating window always gets a
            // non-empty title.
            String title = (label != null && label.length() > 0) ? label : pkg;
            boolean ok = pm.openAppFloating(pkg, title);
            if (ok) return null;
            // 失败按原因码给中文描述
            int reason = pm.getLastFailReason();
            String detail = pm.getLastFailDetail();
            if (reason == 3) {
                return "桌面还没起来，稍后自动重试一次";
            } else if (reason == 2) {
                return "没连上手机（" + detail + "）";
            } else if (reason == 1) {
                return "投屏窗口已满（" + detail + "）";
            } else {
                return "打开手机应用失败：" + detail;
            }
        } catch (Throwable t) {
            return "打开手机应用异常：" + t;
        }
    }

    /**
     * Trims before parsing, so " 12 " gives 12. Null, empty or non-numeric input returns def
     * instead of throwing.
     */
    private static int parseInt(String s, int def) {
        if (s == null || s.length() == 0) return def;
        try { return Integer.parseInt(s.trim()); } catch (Throwable t) { return def; }
    }
}
