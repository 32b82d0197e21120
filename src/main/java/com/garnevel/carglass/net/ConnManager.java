/*
 * Static helpers that read and change WiFi and portable-hotspot state on Android. Each public
 * method fetches the WifiManager through wifi() and turns a missing manager or a thrown exception
 * into a fallback value (false, null, -1 or an empty list), logging most failures through
 * CrashLog.step. Hotspot state, configuration and switching are reached by reflection on
 * WifiManager methods and may be absent. Scan results and saved networks are merged into WifiItem
 * rows. connect and forget match saved configurations by their quoted SSID. The settings openers
 * try a fixed list of intents in order until one starts.
 */
package com.garnevel.carglass.net;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.garnevel.carglass.util.CrashLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * 网络连接（WiFi / 热点）的小工具。
 */
public final class ConnManager {

    /** 没有可用热点配置时使用的默认密码与 SSID。 */
    private static final String DEFAULT_AP_PWD  = "12345678";
    /**
     * Used only by defaultApConfig, when apConfig cannot supply the hotspot's current
     * configuration.
     */
    private static final String DEFAULT_AP_SSID = "CarGlass-AP";

    // 热点状态广播与状态值
    public static final String AP_STATE_CHANGED_ACTION      = "android.net.wifi.WIFI_AP_STATE_CHANGED";
    /**
     * Public constants for callers that listen for AP_STATE_CHANGED_ACTION; inside this class only
     * AP_STATE_ENABLED is read, by isApOn.
     */
    public static final String EXTRA_AP_STATE               = "wifi_state";
    public static final String EXTRA_AP_STATE_ALT           = "wifi_ap_state";
    public static final int    AP_STATE_DISABLED            = 11;
    public static final int    AP_STATE_ENABLING            = 12;
    public static final int    AP_STATE_ENABLED             = 13;
    public static final int    AP_STATE_DISABLING           = 14;

    /**
     * No instances; every member is static.
     */
    private ConnManager() { }

    // ==== WifiManager 入口 ====

    /** 拿 WifiManager，任何异常都吞掉返回 null（由调用方做降级）。 */
    public static WifiManager wifi(Context ctx) {
        // A null context yields null before any service lookup, so every caller reaches its own
        // fallback branch.
        if (ctx == null) return null;
        try {
            return (WifiManager) ctx.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
        } catch (Throwable t) {
            CrashLog.step("!! 取 WifiManager 失败：" + t);
            return null;
        }
    }

    /** 热点当前是否在用。无厂商字段时就读不到 —— 返回 false 即可。 */
    public static boolean isApOn(Context ctx) {
        WifiManager wm = wifi(ctx);
        if (wm == null) return false;
        // 1. 优先 public 的 getWifiApState()
        try {
            // getMethod finds only public methods. If the call returns something other than an
            // Integer, control falls through to the isWifiApEnabled probe instead of returning.
            Method m = wm.getClass().getMethod("getWifiApState");
            Object r = m.invoke(wm);
            if (r instanceof Integer) return ((int) r == AP_STATE_ENABLED);
        } catch (Throwable ignore) { }
        // 2. 退回 isWifiApEnabled()
        try {
            Method m = wm.getClass().getMethod("isWifiApEnabled");
            Object r = m.invoke(wm);
            // Boolean.TRUE.equals also treats a null or non-Boolean result as "off".
            return Boolean.TRUE.equals(r);
        } catch (Throwable ignore) { }
        return false;
    }

    /** 热点当前的 WifiConfiguration；厂商隐藏，不可用时返回 null。 */
    public static WifiConfiguration apConfig(Context ctx) {
        WifiManager wm = wifi(ctx);
        if (wm == null) return null;
        try {
            // Any reflection failure, or a result that is not a WifiConfiguration, gives null.
            Method m = wm.getClass().getMethod("getWifiApConfiguration");
            Object r = m.invoke(wm);
            if (r instanceof WifiConfiguration) return (WifiConfiguration) r;
        } catch (Throwable ignore) { }
        return null;
    }

    /**
     * 热点配置翻译：返回 3 项文本（第 1 SSID / 第 2 安全类型 / 第 3 密码）。
     */
    public static String[] apDetail(Context ctx) {
        WifiConfiguration cfg = apConfig(ctx);
        if (cfg == null) return null;
        // String.valueOf turns a null SSID into the text "null"; unquote then removes one
        // surrounding pair of quotes, so "\"Car\"" becomes Car.
        String ssid = unquote(String.valueOf(cfg.SSID).trim());
        // 安全类型 + 密码，保守处理：先看 WPA 密钥材料，再退 WEP。
        String sec = "开放网络（无密码）";
        String pwd = "";
        try {
            BitSet wpa = cfg.allowedKeyManagement;
            // WPA is checked first, so a configuration with a WPA bit set is reported as WPA/WPA2
            // PSK even if it also carries WEP keys.
            if (wpa != null
                    && (wpa.get(WifiConfiguration.KeyMgmt.WPA_PSK)
                        || wpa.get(4))) {   // 4 = WPA2_PSK
                sec = "WPA/WPA2 PSK";
                pwd = cfg.preSharedKey != null ? cfg.preSharedKey : "";
            } else {
                String[] wep = cfg.wepKeys;
                if (wep != null && wep.length > 0) {
                    int idx = cfg.wepTxKeyIndex;
                    // An out-of-range wepTxKeyIndex gives no key, and the network stays labelled
                    // open with an empty password.
                    String k = (idx >= 0 && idx < wep.length) ? wep[idx] : null;
                    if (k != null && k.length() > 0) { sec = "WEP"; pwd = k; }
                }
            }
        } catch (Throwable ignore) { }
        // Whenever a configuration exists, the array has exactly three entries; an exception
        // inside the try keeps the open-network defaults.
        return new String[] { ssid, sec, pwd };
    }

    // ==== 写动作 ====

    /** 打开或关闭系统 WiFi 开关。 */
    public static boolean setWifi(Context ctx, boolean on) {
        WifiManager wm = wifi(ctx);
        if (wm == null) return false;
        try {
            @SuppressWarnings("deprecation")
            boolean ok = wm.setWifiEnabled(on);
            return ok;
        } catch (Throwable t) {
            CrashLog.step("!! WiFi 开关失败：" + t);
            return false;
        }
    }

    /** 打开或关闭便携热点（依赖厂商隐藏方法；不可用时返回 false）。 */
    public static boolean setAp(Context ctx, boolean on) {
        WifiManager wm = wifi(ctx);
        if (wm == null) return false;
        try {
            if (on) {
                // 没有热点方法（Android 8+）时直接拒绝，WiFi 保持原样
                Method m = findApMethod(wm, "setWifiApEnabled");
                // Returning here happens before any WiFi change, so a device without the method
                // keeps its WiFi state.
                if (m == null) return false;
                // 开热点前先关 WiFi
                if (wm.isWifiEnabled()) wm.setWifiEnabled(false);
                // 用当前配置（若为 null 自己建一份默认）
                WifiConfiguration cfg = apConfig(ctx);
                if (cfg == null) cfg = defaultApConfig();
                Object r = m.invoke(wm, cfg, Boolean.TRUE);
                // A non-Boolean result, such as the null that invoke returns for a void method, is
                // counted as success.
                return r instanceof Boolean ? (Boolean) r : true;
            } else {
                Method m = findApMethod(wm, "setWifiApEnabled");
                if (m == null) return false;
                // Disabling passes a null configuration; only the Boolean flag matters on this
                // path.
                Object r = m.invoke(wm, null, Boolean.FALSE);
                return r instanceof Boolean ? (Boolean) r : true;
            }
        } catch (Throwable t) {
            CrashLog.step("!! 热点开关失败：" + t);
            return false;
        }
    }

    /** 触发一次扫描（系统限流，不保证立刻返回新结果）；WiFi 关着时只负责打开它。 */
    public static boolean startScan(Context ctx) {
        WifiManager wm = wifi(ctx);
        if (wm == null) return false;
        try {
            if (!wm.isWifiEnabled()) {
                // When WiFi was off, this only requests enabling and reports true without
                // scanning, so a caller must call again once WiFi is up to get a scan.
                wm.setWifiEnabled(true);
                return true;
            }
            return wm.startScan();
        } catch (Throwable t) {
            CrashLog.step("!! 发起扫描失败：" + t);
            return false;
        }
    }

    /** 读当前已扫描到的网络，去掉重复 SSID、排除自己热点，按信号降序。 */
    public static List<ScanResult> scanResults(Context ctx) {
        List<ScanResult> out = new ArrayList<>();
        WifiManager wm = wifi(ctx);
        if (wm == null) return out;
        try {
            List<ScanResult> all = wm.getScanResults();
            if (all == null) return out;
            // 拿自己热点 SSID，若有就排除
            String apSsid = null;
            // Our own hotspot SSID comes from apDetail and is compared by exact string equality
            // with each scan SSID.
            String[] apd = apDetail(ctx);
            if (apd != null) apSsid = apd[0];

            List<String> seen = new ArrayList<>();
            for (int i = 0; i < all.size(); i++) {
                ScanResult r = all.get(i);
                if (r == null || r.SSID == null || r.SSID.length() == 0) continue;
                if (apSsid != null && apSsid.length() > 0 && apSsid.equals(r.SSID)) continue;
                // Keeps the first result seen for each SSID in getScanResults order, even if a
                // later duplicate has a stronger signal.
                if (seen.contains(r.SSID)) continue;
                seen.add(r.SSID);
                out.add(r);
            }
            // 按 level 降序
            Collections.sort(out, new Comparator<ScanResult>() {
                @Override public int compare(ScanResult a, ScanResult b) {
                    // Compares 0..4 buckets, not raw dBm, so networks in the same bucket tie;
                    // Collections.sort is stable, so tied entries keep their first-seen order.
                    int sa = WifiManager.calculateSignalLevel(a.level, 5);
                    int sb = WifiManager.calculateSignalLevel(b.level, 5);
                    if (sa == sb) return 0;
                    return sa > sb ? -1 : 1;
                }
            });
        } catch (Throwable t) {
            // After an exception, out may already hold some entries and may be unsorted; it is
            // returned as is.
            CrashLog.step("!! 读扫描结果失败：" + t);
        }
        return out;
    }

    /** 信号等级 0~4（与系统 WiFi 图标同量级），文本展示用。*/
    public static String levelText(int level) {
        // A negative level, such as -1 from wifiLevel, gives an empty string. Otherwise level 2
        // gives two filled and two hollow dots, and 4 or more gives four filled dots.
        if (level < 0) return "";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            out.append(i < level ? '\u25CF' : '\u25CB');   // ● / ○
        }
        return out.toString();
    }

    // ===== 打开系统设置页 =====
    //
    // 实现：逐个候选 action 尝试 startActivity；厂商裁掉的就跳过。最后兜底 WIRELESS_SETTINGS。

    /** 打开系统 WiFi 设置页。返回 true 即处理进入了系统 UI。 */
    public static boolean openWifiSettings(Context c) {
        // Tries the generic WiFi action, then the explicit Settings activity, then the wireless
        // page; false only when all three fail to start.
        if (start(c, new Intent(Settings.ACTION_WIFI_SETTINGS))) return true;
        if (start(c, settingsAct("com.android.settings.Settings$WifiSettingsActivity")))
            return true;
        if (start(c, new Intent(Settings.ACTION_WIRELESS_SETTINGS))) return true;
        return false;
    }

    /** 打开“便携式 WLAN 热点”设置页（若 ROM 给了跳转目标）。 */
    public static boolean openApSettings(Context c) {
        // Candidates are tried in the order written; the first one that starts wins.
        if (start(c, settingsAct(
                "com.android.settings.Settings$TetherSettingsActivity"))) return true;
        if (start(c, new Intent("android.settings.WIFI_AP_SETTINGS")))  return true;
        if (start(c, new Intent("com.android.settings.TETHER_SETTINGS"))) return true;
        if (start(c, settingsAct("com.android.settings.TetherSettings"))) return true;
        // 都不行就退到无线设置
        if (start(c, new Intent(Settings.ACTION_WIRELESS_SETTINGS)))     return true;
        return false;
    }

    /**
     * Builds an explicit ACTION_MAIN intent for a named class inside the com.android.settings
     * package.
     */
    private static Intent settingsAct(String cls) {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.setClassName("com.android.settings", cls);
        return i;
    }

    private static boolean start(Context c, Intent in) {
        if (c == null || in == null) return false;
        try {
            // NEW_TASK is needed because the context may not be an Activity. The flag is added to
            // the caller's intent object itself.
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // If no activity matches, the exception is caught and false is returned, so the opener
            // moves on to its next candidate.
            c.startActivity(in);
            return true;
        } catch (Throwable t) {
            CrashLog.step("!! 打开系统设置页失败 " + in + "：" + t);
            return false;
        }
    }

    // ==== 已保存 / 已连接 ====

    /** 当前已连接的 SSID；无 WiFi / 未连接返回 null。 */
    public static String wifiSsid(Context ctx) {
        WifiManager wm = wifi(ctx);
        if (wm == null) return null;
        try {
            // Returns null while WiFi is disabled, without reading connection info.
            if (!wm.isWifiEnabled()) return null;
            WifiInfo info = wm.getConnectionInfo();
            if (info == null) return null;
            String s = unquote(String.valueOf(info.getSSID()).trim());
            // "<unknown ssid>" is the placeholder the platform reports when no SSID is available,
            // so it is treated as "not connected".
            if (s.length() == 0 || "<unknown ssid>".equals(s)) return null;
            return s;
        } catch (Throwable t) {
            CrashLog.step("!! 读当前 WiFi 失败：" + t);
            return null;
        }
    }

    /** 当前已连接 WiFi 的 0~4 信号等级；读不到返回 -1。 */
    public static int wifiLevel(Context ctx) {
        WifiManager wm = wifi(ctx);
        if (wm == null) return -1;
        try {
            WifiInfo info = wm.getConnectionInfo();
            if (info == null) return -1;
            int rssi = info.getRssi();
            // Maps RSSI into 0..4. Unlike wifiSsid, this does not check whether WiFi is enabled
            // first.
            return WifiManager.calculateSignalLevel(rssi, 5);
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * 已连接的 WiFi 的 IPv4 地址（点分十进制），未连接 / 读不到返回 null。
     */
    public static String wifiIp(Context ctx) {
        WifiManager wm = wifi(ctx);
        if (wm == null) return null;
        try {
            WifiInfo info = wm.getConnectionInfo();
            if (info == null) return null;
            int ip = info.getIpAddress();
            if (ip == 0) return null;
            // getIpAddress packs the address with the first octet in the lowest byte, so
            // 0x0A01A8C0 prints as 192.168.1.10. A value of 0 means no address.
            return String.format(java.util.Locale.US, "%d.%d.%d.%d",
                    ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
        } catch (Throwable t) {
            CrashLog.step("!! 读 WiFi IP 失败：" + t);
            return null;
        }
    }

    /** 已保存网络数；解不出来返回 -1（不是 0，以便调用方区分）。 */
    public static int wifiSavedCount(Context ctx) {
        WifiManager wm = wifi(ctx);
        if (wm == null) return -1;
        try {
            List<WifiConfiguration> saved = wm.getConfiguredNetworks();
            // A null list counts as 0 saved networks; only an exception yields -1.
            return saved == null ? 0 : saved.size();
        } catch (Throwable t) {
            CrashLog.step("!! 读已保存网络失败：" + t);
            return -1;
        }
    }

    /**
     * “扫描结果 + 已保存网络”合并列表。
     */
    public static List<WifiItem> wifiItems(Context ctx) {
        List<WifiItem> out = new ArrayList<>();
        WifiManager wm = wifi(ctx);
        if (wm == null) return out;
        // With WiFi off, the list is empty even if saved networks exist.
        boolean wifiOn = isWifiOn(ctx);
        if (!wifiOn) return out;

        String currentSsid = wifiSsid(ctx);
        List<String> saved = new ArrayList<>();
        try {
            List<WifiConfiguration> list = wm.getConfiguredNetworks();
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    WifiConfiguration c = list.get(i);
                    if (c == null || c.SSID == null) continue;
                    // Saved SSIDs are stored unquoted so they compare directly with
                    // ScanResult.SSID and wifiSsid.
                    String s = unquote(c.SSID);
                    if (s.length() > 0 && !saved.contains(s)) saved.add(s);
                }
            }
        } catch (Throwable t) {
            CrashLog.step("!! 读已保存网络列表失败：" + t);
        }

        // 1) 先放扫描到的
        List<ScanResult> scan = scanResults(ctx);
        for (int i = 0; i < scan.size(); i++) {
            ScanResult r = scan.get(i);
            boolean secured = isSecured(r);
            // Connected means an exact match with the unquoted current SSID.
            boolean connected = currentSsid != null && currentSsid.equals(r.SSID);
            boolean isSaved = saved.contains(r.SSID);
            out.add(new WifiItem(r.SSID,
                    WifiManager.calculateSignalLevel(r.level, 5),
                    secured, connected, isSaved));
        }
        // 2) 再补上“已保存且已连接，但没扫到”的那一条
        for (int i = 0; i < saved.size(); i++) {
            String ssid = saved.get(i);
            boolean dup = false;
            for (int j = 0; j < out.size(); j++) {
                if (ssid.equals(out.get(j).ssid)) { dup = true; break; }
            }
            if (dup) continue;
            // Only the saved network we are connected to is added when it is missing from the
            // scan, with level -1 and secured set. Other unscanned saved networks are left out.
            if (currentSsid != null && currentSsid.equals(ssid)) {
                out.add(new WifiItem(ssid, -1, true, true, true));
            }
        }

        // 排序：已连接 > 已保存 > 其它，同类按信号降序
        Collections.sort(out, new Comparator<WifiItem>() {
            @Override public int compare(WifiItem a, WifiItem b) {
                // Order is connected first, then saved, then higher level, so a level of -1 sorts
                // last within its group.
                if (a.connected != b.connected) return a.connected ? -1 : 1;
                if (a.saved != b.saved) return a.saved ? -1 : 1;
                if (a.level != b.level) return a.level > b.level ? -1 : 1;
                return 0;
            }
        });
        return out;
    }

    public static boolean isWifiOn(Context ctx) {
        WifiManager wm = wifi(ctx);
        if (wm == null) return false;
        try { return wm.isWifiEnabled(); }
        catch (Throwable t) { CrashLog.step("!! 读 WiFi 状态失败：" + t); return false; }
    }

    public static boolean isSecured(ScanResult r) {
        // Keyword check on the capabilities text, so "[ESS]" is unsecured and
        // "[WPA2-PSK-CCMP][ESS]" is secured.
        if (r == null || r.capabilities == null) return false;
        String c = r.capabilities.toUpperCase(java.util.Locale.US);
        return c.contains("WPA") || c.contains("WEP")
            || c.contains("PSK") || c.contains("EAP") || c.contains("SAE");
    }

    public static boolean connectOpen(Context ctx, String ssid) {
        // A null password takes the open-network path in connect.
        return connect(ctx, ssid, null);
    }

    public static boolean connect(Context ctx, String ssid, String password) {
        WifiManager wm = wifi(ctx);
        if (wm == null || ssid == null || ssid.length() == 0) return false;
        try {
            // Enabling is only requested, not awaited, before the configuration lookups below.
            if (!wm.isWifiEnabled()) wm.setWifiEnabled(true);

            // 同一 SSID 已有配置时复用它，不再新建
            String quoted = quote(ssid);
            boolean open = (password == null || password.length() == 0);
            int netId = -1;

            try {
                List<WifiConfiguration> saved = wm.getConfiguredNetworks();
                if (saved != null) {
                    for (int i = 0; i < saved.size(); i++) {
                        WifiConfiguration c = saved.get(i);
                        // Only the first matching configuration is used. With no password, it is
                        // reused unchanged.
                        if (c == null || c.SSID == null || !c.SSID.equals(quoted)) continue;
                        netId = c.networkId;
                        if (!open) {
                            // 密码可能改过——原地更新，别再 addNetwork
                            c.preSharedKey = quote(password);
                            c.allowedKeyManagement = new BitSet();
                            c.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                            wm.updateNetwork(c);
                        }
                        break;
                    }
                }
            } catch (Throwable t) {
                CrashLog.step("!! 查已有 WiFi 配置失败：" + t);
            }

            // A new configuration is built only when no saved one matched.
            if (netId < 0) {
                WifiConfiguration cfg = new WifiConfiguration();
                cfg.SSID = quoted;
                if (open) {
                    cfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    cfg.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                } else {
                    cfg.preSharedKey = quote(password);
                    cfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    cfg.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                }
                // addNetwork returns -1 on failure. That triggers a second lookup, in case a
                // matching configuration now exists.
                netId = wm.addNetwork(cfg);
                // addNetwork 失败时再查一次是否已有同 SSID 的配置
                if (netId < 0) {
                    try {
                        List<WifiConfiguration> saved = wm.getConfiguredNetworks();
                        if (saved != null) {
                            for (int i = 0; i < saved.size(); i++) {
                                WifiConfiguration c = saved.get(i);
                                if (c != null && c.SSID != null && c.SSID.equals(quoted)) {
                                    netId = c.networkId; break;
                                }
                            }
                        }
                    } catch (Throwable ignore) { }
                }
            }

            if (netId < 0) {
                CrashLog.step("!! 无法为该网络建立配置：" + ssid);
                return false;
            }

            // 先断开当前连接，再只启用目标网络（disableOthers=true）并重连
            try { wm.disconnect(); } catch (Throwable ignore) { }
            boolean ok = wm.enableNetwork(netId, true);
            try { wm.reconnect(); } catch (Throwable ignore) { }
            try { wm.saveConfiguration(); } catch (Throwable ignore) { }
            CrashLog.step("WiFi 连接请求：" + ssid + " netId=" + netId + " 受理=" + ok);
            return ok;
        } catch (Throwable t) {
            CrashLog.step("!! 连接 WiFi 失败：" + t);
            return false;
        }
    }

    /** 删除系统里匹配 SSID 的已保存网络。 */
    public static boolean forget(Context ctx, String ssid) {
        WifiManager wm = wifi(ctx);
        if (wm == null || ssid == null || ssid.length() == 0) return false;
        try {
            String quoted = quote(ssid);
            // A null saved list gives false.
            List<WifiConfiguration> saved = wm.getConfiguredNetworks();
            if (saved == null) return false;
            for (int i = 0; i < saved.size(); i++) {
                WifiConfiguration c = saved.get(i);
                if (c == null || c.SSID == null || !c.SSID.equals(quoted)) continue;
                // Only the first matching configuration is removed. saveConfiguration runs even
                // when removal fails, and its result is not checked.
                boolean ok = wm.removeNetwork(c.networkId);
                wm.saveConfiguration();
                return ok;
            }
        } catch (Throwable t) {
            CrashLog.step("!! 忘记网络失败：" + t);
        }
        // Reached when nothing matched or an exception occurred.
        return false;
    }

    /** 展示条目：SSID + 信号等级 + 状态。 */
    public static final class WifiItem {
        /**
         * SSID text without surrounding quotes, as it appears in scan results.
         */
        public final String ssid;
        /**
         * 0..4 from calculateSignalLevel, or -1 for the connected saved network that was missing
         * from the scan.
         */
        public final int level;
        public final boolean secured;
        public final boolean connected;
        public final boolean saved;

        public WifiItem(String ssid, int level, boolean secured, boolean connected, boolean saved) {
            this.ssid = ssid;
            this.level = level;
            this.secured = secured;
            this.connected = connected;
            this.saved = saved;
        }
    }

    private static String quote(String s) {
        // null becomes two quote characters. Input is not trimmed, so " home " becomes
        // "\" home \"".
        if (s == null) return "\"\"";
        // A string already wrapped in quotes is returned unchanged, so quoting twice is harmless:
        // "\"Home\"" stays as it is.
        if (s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"') return s;
        return "\"" + s + "\"";
    }

    private static String unquote(String s) {
        if (s == null) return "";
        // Only one outer pair is removed. Strings shorter than two characters, such as a lone
        // quote, come back unchanged.
        if (s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"') {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    // ==== 反射小助手 ====

    private static Method findApMethod(WifiManager wm, String name) {
        try {
            // Tries the exact (WifiConfiguration, boolean) signature first.
            return wm.getClass().getMethod(name, WifiConfiguration.class, boolean.class);
        } catch (Throwable ignore) { }
        try {
            for (Method m : wm.getClass().getMethods()) {
                if (m != null && name.equals(m.getName())) {
                    Class[] ps = m.getParameterTypes();
                    // The fallback takes the first public method with that name and two
                    // parameters, without checking their types.
                    if (ps != null && ps.length == 2) return m;
                }
            }
        } catch (Throwable ignore) { }
        return null;
    }

    /**
     * A WPA-PSK configuration with a visible SSID, built from the class's default SSID and
     * password constants.
     */
    private static WifiConfiguration defaultApConfig() {
        WifiConfiguration c = new WifiConfiguration();
        c.SSID = DEFAULT_AP_SSID;
        c.preSharedKey = DEFAULT_AP_PWD;
        c.hiddenSSID = false;
        c.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        c.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        return c;
    }
}
