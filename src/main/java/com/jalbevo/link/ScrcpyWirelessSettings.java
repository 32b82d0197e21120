/*
 * Keeps wireless connection settings in private SharedPreferences and mirrors them to a JSON file
 * on external storage. The constructor merges that file back but fills only keys the preferences
 * do not yet hold, so the preferences win over the file. Every setter stores its value with
 * apply(), then starts a background thread that rewrites the whole file from the current getters,
 * with writes serialized on the class lock. Read and write errors are swallowed, so a missing,
 * unmounted or corrupt file just leaves the preferences as they are.
 */
package com.jalbevo.link;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import org.json.JSONObject;

/** Stores wireless ADB target and selected app in SharedPreferences. */
final class ScrcpyWirelessSettings {
    /**
     * These keys are shared by the preferences and the JSON file, so renaming one orphans values
     * saved under the old name in both stores.
     */
    private static final String KEY_APP_LABEL = "app_label";
    private static final String KEY_APP_PACKAGE = "app_package";
    private static final String KEY_AUTO_CONNECT = "auto_connect";
    private static final String KEY_PAIRING_PORT = "pairing_port";
    private static final String KEY_TARGET = "target";
    private static final String KEY_VIDEO_QUALITY = "video_quality";
    private static final String KEY_WDB_DISCOVERED = "wdb_discovered";
    private static final String KEY_WDB_IP = "wdb_ip";
    private static final String KEY_WDB_PAIRED_IP = "wdb_paired_ip";
    private static final String KEY_WDB_PAIRED_PORT = "wdb_paired_port";
    private static final String KEY_WDB_PORT = "wdb_port";
    private static final String KEY_WIFI_TARGET = "wifi_target";

    private static final String PREFS_NAME = "scrcpycar_wireless";

    /** 持久化文件（外部存储，卸载 APP 不会删除）。 */
    private static final File EXTERNAL_FILE = new File(
            Environment.getExternalStorageDirectory(),
            "xiaoxue_desktop_wireless.dat");

    private final SharedPreferences preferences;

    public ScrcpyWirelessSettings(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Runs once per instance, so values from the file are already in the preferences before
        // any getter is called.
        loadFromExternal();
    }

    /**
     * Writes all twelve keys from the getters, so the file is always a full snapshot. Getters
     * apply their defaults, so an unset video quality is saved as the normalized form of 2.
     */
    private void doSyncToExternal() {
        if (!isExternalMounted()) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put(KEY_TARGET, getTarget());
            json.put(KEY_AUTO_CONNECT, isAutoConnectEnabled());
            json.put(KEY_APP_PACKAGE, getSelectedAppPackage());
            json.put(KEY_APP_LABEL, getSelectedAppLabel());
            json.put(KEY_VIDEO_QUALITY, getVideoQuality());
            json.put(KEY_WIFI_TARGET, getWifiTarget());
            json.put(KEY_WDB_IP, getWdbIp());
            json.put(KEY_WDB_PORT, getWdbPort());
            json.put(KEY_PAIRING_PORT, getPairingPort());
            json.put(KEY_WDB_DISCOVERED, isWdbDiscovered());
            json.put(KEY_WDB_PAIRED_IP, getWdbPairedIp());
            json.put(KEY_WDB_PAIRED_PORT, getWdbPairedPort());
            writeFile(EXTERNAL_FILE, json.toString());
        } catch (Throwable ignored) {
        }
    }

    private static boolean isExternalMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** 启动时从外部存储恢复配置（仅在 SP 无数据时覆盖） */
    private void loadFromExternal() {
        try {
            String content = readFile(EXTERNAL_FILE);
            if (TextUtils.isEmpty(content)) {
                return;
            }
            // The restore helpers queue changes into one editor, and a single apply() commits them
            // together; a JSON parse error skips the whole restore.
            JSONObject json = new JSONObject(content);
            SharedPreferences.Editor e = preferences.edit();
            // Each key is restored with the same type its getter reads (string, boolean or int),
            // so the getters can read restored values without a type mismatch.
            restoreString(KEY_TARGET, json, e);
            restoreBool(KEY_AUTO_CONNECT, json, e);
            restoreString(KEY_APP_PACKAGE, json, e);
            restoreString(KEY_APP_LABEL, json, e);
            restoreInt(KEY_VIDEO_QUALITY, json, e);
            restoreString(KEY_WIFI_TARGET, json, e);
            restoreString(KEY_WDB_IP, json, e);
            restoreInt(KEY_WDB_PORT, json, e);
            restoreInt(KEY_PAIRING_PORT, json, e);
            restoreBool(KEY_WDB_DISCOVERED, json, e);
            restoreString(KEY_WDB_PAIRED_IP, json, e);
            restoreInt(KEY_WDB_PAIRED_PORT, json, e);
            e.apply();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Lines are joined without separators, which suits the single-line JSON that
     * JSONObject.toString() produces. A missing file or a read error yields null, which the caller
     * treats as empty.
     */
    private static String readFile(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        try (BufferedReader r = new BufferedReader(new FileReader(file))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } catch (Throwable e) {
            return null;
        }
    }

    private void restoreBool(String key, JSONObject json, SharedPreferences.Editor e) {
        // Only fills a key that the preferences lack. For example, a stored target "a" and a file
        // target "b" keeps "a".
        if (!preferences.contains(key) && json.has(key)) {
            e.putBoolean(key, json.optBoolean(key, false));
        }
    }

    private void restoreInt(String key, JSONObject json, SharedPreferences.Editor e) {
        // A non-numeric JSON value is stored as 0 through optInt's default.
        if (!preferences.contains(key) && json.has(key)) {
            e.putInt(key, json.optInt(key, 0));
        }
    }

    private void restoreString(String key, JSONObject json, SharedPreferences.Editor e) {
        if (!preferences.contains(key) && json.has(key)) {
            e.putString(key, json.optString(key, ""));
        }
    }

    /** 在后台线程将当前配置写入外部存储文件 */
    private void syncToExternal() {
        try {
            // One thread is started per change. The class-wide lock makes concurrent syncs, even
            // from different instances, write the file one at a time. Each thread reads the
            // preferences when it runs, so it saves the latest values.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (ScrcpyWirelessSettings.class) {
                        doSyncToExternal();
                    }
                }
            }).start();
        } catch (Throwable ignored) {
        }
    }

    private static void writeFile(File file, String data) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // If the directory cannot be created, the write is silently skipped.
            if (!parent.mkdirs()) {
                return;
            }
        }
        // FileWriter truncates the file, so each write replaces the previous snapshot rather than
        // appending to it.
        try (BufferedWriter w = new BufferedWriter(new FileWriter(file))) {
            w.write(data);
        } catch (Throwable ignored) {
        }
    }

    public int getPairingPort() {
        return preferences.getInt(KEY_PAIRING_PORT, 0);
    }

    public void setPairingPort(int port) {
        preferences.edit().putInt(KEY_PAIRING_PORT, port).apply();
        syncToExternal();
    }

    public String getSelectedAppLabel() {
        return preferences.getString(KEY_APP_LABEL, "");
    }

    public String getSelectedAppPackage() {
        return preferences.getString(KEY_APP_PACKAGE, "");
    }

    public String getTarget() {
        return preferences.getString(KEY_TARGET, "");
    }

    public int getVideoQuality() {
        // The value passes through normalizeQuality on read as well as on write, so values
        // restored from the file are normalized too.
        return ScrcpyServerConfig.normalizeQuality(preferences.getInt(KEY_VIDEO_QUALITY, 2));
    }

    public void setVideoQuality(int quality) {
        preferences.edit().putInt(KEY_VIDEO_QUALITY, ScrcpyServerConfig.normalizeQuality(quality)).apply();
        syncToExternal();
    }

    public boolean hasSelectedApp() {
        return !TextUtils.isEmpty(getSelectedAppPackage());
    }

    public boolean hasWirelessTarget() {
        return !TextUtils.isEmpty(getTarget());
    }

    public boolean isAutoConnectEnabled() {
        return preferences.getBoolean(KEY_AUTO_CONNECT, false);
    }

    public void setAutoConnectEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_AUTO_CONNECT, enabled).apply();
        syncToExternal();
    }

    public void setSelectedApp(String packageName, String label) {
        // Both values go into one editor so package and label change together; null becomes empty,
        // which hasSelectedApp reads as no selection.
        preferences.edit()
                .putString(KEY_APP_PACKAGE, packageName != null ? packageName.trim() : "")
                .putString(KEY_APP_LABEL, label != null ? label.trim() : "")
                .apply();
        syncToExternal();
    }

    public void setTarget(String target) {
        // Trimmed so a blank entry such as " " is stored as empty and hasWirelessTarget returns
        // false for it.
        preferences.edit().putString(KEY_TARGET, target != null ? target.trim() : "").apply();
        syncToExternal();
    }

    public String getWifiTarget() {
        return preferences.getString(KEY_WIFI_TARGET, "");
    }

    public void setWifiTarget(String target) {
        preferences.edit().putString(KEY_WIFI_TARGET, target != null ? target.trim() : "").apply();
        syncToExternal();
    }

    /** 已发现的 WDB 地址（host） */
    public String getWdbIp() {
        return preferences.getString(KEY_WDB_IP, "");
    }

    public int getWdbPort() {
        return preferences.getInt(KEY_WDB_PORT, 0);
    }

    public void setWdbIp(String ip) {
        preferences.edit().putString(KEY_WDB_IP, ip != null ? ip.trim() : "").apply();
        syncToExternal();
    }

    public void setWdbPort(int port) {
        preferences.edit().putInt(KEY_WDB_PORT, port).apply();
        syncToExternal();
    }

    public boolean isWdbDiscovered() {
        return preferences.getBoolean(KEY_WDB_DISCOVERED, false);
    }

    public void setWdbDiscovered(boolean discovered) {
        preferences.edit().putBoolean(KEY_WDB_DISCOVERED, discovered).apply();
        syncToExternal();
    }

    /** 已配对的 WDB ip 与端口 */
    public String getWdbPairedIp() {
        return preferences.getString(KEY_WDB_PAIRED_IP, "");
    }
    public int getWdbPairedPort() {
        return preferences.getInt(KEY_WDB_PAIRED_PORT, 0);
    }
    public void setWdbPaired(String ip, int port) {
        // The ip and the port are written in one apply() so the pair is updated together.
        preferences.edit()
                .putString(KEY_WDB_PAIRED_IP, ip != null ? ip.trim() : "")
                .putInt(KEY_WDB_PAIRED_PORT, port)
                .apply();
        syncToExternal();
    }
}
