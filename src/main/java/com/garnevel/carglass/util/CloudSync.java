/*
 * Restores a device's activation from a server backup when the local install is not yet activated.
 * sync starts a background thread. downloadAndApply fetches the backup for the stored device code,
 * checks it with Activation.verify and the expiry, and only then writes the activation into Prefs.
 * Success is reported on the main thread through Listener.
 */
package com.garnevel.carglass.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.garnevel.carglass.net.NetUtil;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 云端同步：本地未激活时，从市场服务器下载本设备的激活备份，校验通过后自动写回本地激活。
 */
public final class CloudSync {
    private static final String TAG = "CloudSync";
    private static final Handler sUi = new Handler(Looper.getMainLooper());

    public interface Listener { void onCloudActivated(boolean ok, String msg); }

    private CloudSync() {}

    /**
     * Returns this package's versionName, or "" if the lookup throws.
     */
    private static String appVer(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * 后台同步入口：若本地未激活 → 试从服务器下载并自动激活；成功时在主线程回调 onCloudActivated。
     */
    public static void sync(final Context ctx, final Listener cb) {
        if (ctx == null) return;
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Authorization is checked inside the thread. The listener fires only on
                    // success, so a skipped or failed sync calls nothing back.
                    if (Activation.isAuthorized(ctx)) return;
                    boolean got = downloadAndApply(ctx);
                    if (cb != null && got) {
                        sUi.post(new Runnable() {
                            public void run() { cb.onCloudActivated(true, "云端恢复激活成功"); }
                        });
                    }
                } catch (Throwable t) {
                    CrashLog.step("CloudSync 异常：" + t);
                }
            }
        }).start();
    }

    /** 下载服务器备份并自动激活（不恢复配置） */
    private static boolean downloadAndApply(Context ctx) {
        String device = Prefs.getDeviceCode(ctx);
        if (device == null) return false;
        if (Activation.isAuthorized(ctx)) {
            CrashLog.step("CloudSync 下载跳过：本地已激活");
            return false;
        }
        try {
            String host = Prefs.getMarketHost(ctx);
            String q = "api.php?action=backup_download&device=" + enc(device);
            // The same query is passed as an https URL and an http URL. Any reply that does not
            // start with "{" after trimming is treated as no answer.
            String resp = NetUtil.getText("https://" + host + "/" + q, "http://" + host + "/" + q);
            if (resp == null || !resp.trim().startsWith("{")) {
                CrashLog.step("CloudSync 下载：网络不可达或无响应");
                return false;
            }
            JSONObject r = new JSONObject(resp);
            boolean ok = r.optBoolean("ok", false);
            boolean found = r.optBoolean("found", false);
            if (!ok || !found) {
                CrashLog.step("CloudSync 下载：服务器无该设备备份（found=" + found + "）");
                return false;
            }
            String code = r.optString("code", "");
            long expireAt = r.optLong("expireAt", 0);
            // 校验卡密有效性（防伪造 + 到期）
            if (code == null || code.length() < 20) {
                CrashLog.step("CloudSync 下载：备份激活码为空");
                return false;
            }
            Activation.Result res = Activation.verify(code, device);
            if (!res.ok) {
                CrashLog.step("CloudSync 下载校验失败：" + res.message);
                return false;
            }
            // expireAt is 0 when absent. The device check and the expiry check both finish before
            // any preference is written, so a rejected backup leaves local state untouched.
            if (Activation.isExpired(expireAt)) {
                CrashLog.step("CloudSync 下载：备份已过期，不激活");
                return false;
            }
            // 写回本地激活
            Prefs.setActivated(ctx, true);
            Prefs.setActivationCode(ctx, code);
            Prefs.setActivationExpireAt(ctx, expireAt);
            Activation.saveBackup(code, device, expireAt);
            CrashLog.step("CloudSync 从服务器下载并自动激活成功 device=" + device
                    + "（未回灌布局/设置）");
            return true;
        } catch (Throwable t) {
            CrashLog.step("CloudSync 下载异常：" + t);
            return false;
        }
    }

    /** 在线校验一次激活码 */
    private static boolean verifyOnlineOnce(Context ctx, String device, String code) {
        try {
            String host = Prefs.getMarketHost(ctx);
            String q = "api.php?action=activate&device=" + enc(device) + "&code=" + enc(code);
            String resp = NetUtil.getText("https://" + host + "/" + q, "http://" + host + "/" + q);
            if (resp != null && resp.trim().startsWith("{")) {
                JSONObject r = new JSONObject(resp);
                // Returns true only when both ok and valid are true. Network failure, a non-JSON
                // reply or a parse error all give false.
                return r.optBoolean("ok", false) && r.optBoolean("valid", false);
            }
        } catch (Throwable ignore) {}
        return false;
    }

    private static String enc(String s) {
        // Encodes as UTF-8 form data, so "a b" becomes "a+b". If encoding fails, the raw string is
        // used.
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Throwable t) { return s; }
    }
}
