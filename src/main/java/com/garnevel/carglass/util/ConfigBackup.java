/*
 * Serializes two named SharedPreferences files and the layout files into one JSON snapshot, and
 * restores preferences and layouts from such a snapshot. buildJsonString assembles the snapshot.
 * exportNow writes it to the app files directory and, when available, to the external CarGlass
 * directory; exportToFile and exportToString send it to a given file or return it as a string.
 * importNow takes the external copy if it is non-empty, otherwise the internal one, and hands the
 * text to importJsonString, which rewrites preferences and layout files under LOCK. installAuto
 * registers change listeners that run exportNow 300 ms after the last change, and the shared
 * sImporting flag keeps those listeners from scheduling exports while an import is running.
 */
package com.garnevel.carglass.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Configuration persistence helper.
 *
 * Writes a JSON snapshot of the listed shared-prefs files (minus authorization keys) plus the
 * layout files to both `<external storage>/CarGlass/config.json` and `<internalDir>/config.json`,
 * and restores SharedPreferences and layout files from such a snapshot.
 *
 * installAuto() registers listeners that re-export the snapshot (debounced) whenever a setting
 * changes.
 */
public final class ConfigBackup {

    // --- SharedPreferences backup internals ---
    private static final String TAG = "ConfigBackup";
    /**
     * Written as "v" at the snapshot root; the import path never reads it back.
     */
    private static final int VERSION = 1;
    private static final String FILE_NAME = "config.json";
    /**
     * Names of the preference files exported and watched by installAuto; import restores whatever
     * store names the snapshot lists, not only these.
     */
    private static final String[] STORES = {"car_launcher", "glass_config"};
    /**
     * Keys skipped both when exporting and when importing, so a restore leaves their current
     * values in place.
     */
    private static final Set<String> EXCLUDE = new HashSet<String>();
    static {
        EXCLUDE.add("activated");
        EXCLUDE.add("device_code");
        EXCLUDE.add("activation_code");
        EXCLUDE.add("act_expire_at");
    }
    /**
     * Guards importNow and importJsonString; Java monitors are reentrant, so importNow can hold it
     * and still call importJsonString on the same thread.
     */
    private static final Object LOCK = new Object();
    /**
     * Volatile because listener callbacks may read it on a different thread from the import that
     * sets it.
     */
    private static volatile boolean sImporting = false;
    /**
     * Set only by installAuto; until then sExportTask does nothing.
     */
    private static Context sCtx;
    /**
     * Strong references to the registered listeners, because SharedPreferences holds its listeners
     * only weakly and they would otherwise be collected.
     */
    private static final Set<OnSharedPreferenceChangeListener> sListeners =
            new HashSet<OnSharedPreferenceChangeListener>();
    /**
     * Bound to the main looper, so the debounced export runs on the main thread.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    /**
     * A single shared instance, so removeCallbacks can cancel the export that is still pending
     * before a new one is posted.
     */
    private static final Runnable sExportTask = new Runnable() {
        @Override public void run() {
            if (sCtx != null) exportNow(sCtx);
        }
    };

    private ConfigBackup() {}

    // =========================================================================
    //  JSON snapshot to external + internal storage
    // =========================================================================

    private static File externalFile() {
        // Any failure in resolving or creating the directory yields null, and callers then skip
        // the external copy.
        try {
            // <external storage>/CarGlass/config.json
            File dir = new File(Environment.getExternalStorageDirectory(), "CarGlass");
            // exists() is checked first because mkdirs() returns false for a directory that is
            // already there.
            if (dir.exists() || dir.mkdirs()) {
                return new File(dir, FILE_NAME);
            }
        } catch (Throwable ignored) {}
        return null;
    }

    private static File internalFile(Context ctx) {
        return new File(ctx.getFilesDir(), FILE_NAME);
    }

    /** Build the full JSON snapshot of every shared-prefs file and layout file. */
    private static org.json.JSONObject buildJsonString(Context ctx) throws org.json.JSONException {
        // Resulting shape:
        // {"v":1,"ts":millis,"stores":[{"name":..,"prefs":{key:{"t":tag,"v":value}}}],"layouts":[..]}.
        org.json.JSONObject root = new org.json.JSONObject();
        root.put("v", VERSION);
        root.put("ts", System.currentTimeMillis());

        org.json.JSONArray stores = new org.json.JSONArray();
        for (String name : STORES) {
            Map<String, ?> all = ctx.getSharedPreferences(name, Context.MODE_MULTI_PROCESS).getAll();
            org.json.JSONObject prefs = new org.json.JSONObject();
            for (Map.Entry<String, ?> e : all.entrySet()) {
                Object v = e.getValue();
                String k = e.getKey();
                if (EXCLUDE.contains(k)) {
                    continue; // skip authorization state
                }
                // Type tag that import switches on; for example, Integer 5 becomes {"t":"i","v":5}
                // and is read back with putInt.
                String t;
                if (v instanceof Boolean) {
                    t = "b";
                } else if (v instanceof Integer) {
                    t = "i";
                } else if (v instanceof Long) {
                    t = "l";
                } else if (v instanceof Float) {
                    t = "f";
                } else if (v instanceof String) {
                    t = "s";
                } else if (v instanceof java.util.Set) {
                    org.json.JSONArray a = new org.json.JSONArray();
                    for (Object o : (java.util.Set<?>) v) {
                        a.put(String.valueOf(o));
                    }
                    org.json.JSONObject sj = new org.json.JSONObject();
                    sj.put("t", "ss");
                    sj.put("v", a);
                    prefs.put(k, sj);
                    continue;
                } else {
                    // Values of any other type are left out of the snapshot.
                    continue;
                }
                prefs.put(k, wrap(t, v));
            }
            org.json.JSONObject store = new org.json.JSONObject();
            store.put("name", name);
            store.put("prefs", prefs);
            stores.put(store);
        }
        root.put("stores", stores);

        // 布局快照：layoutfiles/ 的 .zj 内容与元数据一起进 JSON。
        org.json.JSONArray layouts = new org.json.JSONArray();
        // Each layout entry holds id, name, ts, bound packages and the file text, and import looks
        // the text up by id.
        for (Prefs.LayoutMeta m : Prefs.getLayouts(ctx)) {
            try {
                if (m == null || m.id == null || m.id.length() == 0) continue;
                final File zj = Prefs.layoutFile(ctx, m.id);
                // zj 不存在或空的跳过：别把坏数据也备份了。
                if (!zj.exists() || zj.length() == 0L) continue;
                org.json.JSONObject lj = new org.json.JSONObject();
                lj.put("id", m.id);
                lj.put("name", m.name);
                lj.put("ts", m.ts);
                org.json.JSONArray pa = new org.json.JSONArray();
                if (m.boundPkgs != null) for (String p : m.boundPkgs) pa.put(p);
                lj.put("pkgs", pa);
                // 内容一律当 UTF-8 文本读出来进 JSON
                lj.put("content", readAll(zj));
                layouts.put(lj);
            } catch (Throwable e) {
                // 单个布局失败别中断整个导出。
                Log.w(TAG, "单个布局入备份失败（忽略）：" + m.id + " " + e);
            }
        }
        root.put("layouts", layouts);

        return root;
    }

    /** Synchronously write a fresh snapshot to BOTH external and internal files (atomic). */
    public static void exportNow(Context ctx) {
        // A null context writes nothing and logs nothing.
        if (ctx == null) return;
        try {
            String s = buildJsonString(ctx).toString();
            // The internal copy is written first; if that write throws, the shared catch means the
            // external copy is not attempted.
            atomicWrite(internalFile(ctx), s);
            File ext = externalFile();
            // Both files receive the same string, so the two copies match.
            if (ext != null) atomicWrite(ext, s);
        } catch (Throwable e) {
            Log.w(TAG, "导出配置失败：" + e);
        }
    }

    /**
     * 导出配置快照到指定文件（原子写）。
     * 文件：external/CarGlass/config.json 或任意 File。
     */
    public static boolean exportToFile(Context ctx, File out) {
        if (ctx == null || out == null) return false;
        try {
            String s = buildJsonString(ctx).toString();
            atomicWrite(out, s);
            // Success means a non-empty file exists afterwards, because atomicWrite can return
            // without writing when the parent directory cannot be created.
            return out.exists() && out.length() > 0;
        } catch (Throwable e) {
            Log.w(TAG, "导出配置到文件失败：" + e);
            return false;
        }
    }

    /** 内存快照（不写文件），返回 JSON 字符串；失败返回 null。 */
    public static String exportToString(Context ctx) {
        // A null context fails inside buildJsonString and is reported as null through the catch.
        try {
            return buildJsonString(ctx).toString();
        } catch (Throwable e) {
            Log.w(TAG, "导出配置字符串失败：" + e);
            return null;
        }
    }

    /**
     * 默认备份目录 external/CarGlass/。
     * 不存在则创建；返回 null 表示没外部存储可写。
     */
    public static File getBackupDir() {
        try {
            File dir = new File(Environment.getExternalStorageDirectory(), "CarGlass");
            if (dir.exists() || dir.mkdirs()) return dir;
        } catch (Throwable e) {
            Log.w(TAG, "取备份目录失败：" + e);
        }
        return null;
    }

    /**
     * 从 backup 目录列出可用的配置快照 JSON，按 LastModified 降序。
     */
    public static File[] listBackups() {
        File dir = getBackupDir();
        if (dir == null || !dir.isDirectory()) return new File[0];
        File[] arr = dir.listFiles(new java.io.FilenameFilter() {
            public boolean accept(File d, String n) {
                // The match ignores case, so "Backup.JSON" is listed, while temp files such as
                // "config.json.tmp.1234" are not.
                return n != null && n.toLowerCase().endsWith(".json");
            }
        });
        if (arr == null) return new File[0];
        Arrays.sort(arr, new Comparator<File>() {
            public int compare(File a, File b) {
                // Arguments are reversed for newest-first order: with a at 100 and b at 200, the
                // result is positive, so b comes first.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        return arr;
    }

    /** 从自定义 File 导入（读文件 → importJsonString）。 */
    public static boolean importFromFile(Context ctx, File src) {
        // Missing or empty files are rejected before any reading or locking.
        if (ctx == null || src == null || !src.exists() || src.length() == 0) return false;
        try {
            String content = readAll(src);
            return importJsonString(ctx, content);
        } catch (Throwable e) {
            Log.w(TAG, "从文件导入配置失败：" + e);
            return false;
        }
    }

    /**
     * 从 JSON 字符串直接导入（不读文件），供 importFromFile 内部复用。
     */
    public static boolean importJsonString(Context ctx, String content) {
        synchronized (LOCK) {
            if (ctx == null || content == null || content.length() == 0) return false;
            try {
                org.json.JSONObject root = new org.json.JSONObject(content);
                org.json.JSONArray stores = root.optJSONArray("stores");
                // A snapshot without "stores" is rejected as a whole, and its layouts are not
                // restored either.
                if (stores == null) return false;
                // Set before the first commit; the finally block clears it on every exit,
                // including early returns and exceptions.
                sImporting = true;
                int written = 0;
                try {
                    for (int i = 0; i < stores.length(); i++) {
                        org.json.JSONObject store = stores.optJSONObject(i);
                        if (store == null) continue;
                        String name = store.optString("name");
                        org.json.JSONObject prefs = store.optJSONObject("prefs");
                        if (name == null || prefs == null) continue;
                        SharedPreferences sp =
                                ctx.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
                        SharedPreferences.Editor ed = sp.edit();
                        // The editor never calls clear, so keys absent from the snapshot keep
                        // their current values, and import merges rather than replaces.
                        Iterator<String> it = prefs.keys();
                        while (it.hasNext()) {
                            String k = it.next();
                            if (EXCLUDE.contains(k)) continue;
                            org.json.JSONObject wrapped = prefs.optJSONObject(k);
                            // Entries that are not wrapped objects are skipped and not counted.
                            if (wrapped == null) continue;
                            String t = wrapped.optString("t");
                            if ("b".equals(t)) {
                                ed.putBoolean(k, wrapped.optBoolean("v"));
                            } else if ("i".equals(t)) {
                                ed.putInt(k, wrapped.optInt("v"));
                            } else if ("l".equals(t)) {
                                ed.putLong(k, wrapped.optLong("v"));
                            } else if ("f".equals(t)) {
                                // JSON numbers come back as double and are narrowed to float,
                                // matching the "f" tag written on export.
                                ed.putFloat(k, (float) wrapped.optDouble("v"));
                            } else if ("s".equals(t)) {
                                ed.putString(k, wrapped.optString("v"));
                            } else if ("ss".equals(t)) {
                                org.json.JSONArray a = wrapped.optJSONArray("v");
                                java.util.HashSet<String> set = new java.util.HashSet<String>();
                                if (a != null) {
                                    for (int j = 0; j < a.length(); j++) set.add(a.optString(j));
                                }
                                ed.putStringSet(k, set);
                            }
                            // Counts each wrapped entry that reaches this point, whatever its tag.
                            written++;
                        }
                        // commit writes each store synchronously before the next one is processed.
                        ed.commit();
                    }
                    // 布局快照回灌：按 id 把 JSON 里的 content 写回布局文件。
                    org.json.JSONArray layouts = root.optJSONArray("layouts");
                    if (layouts != null) {
                        int restored = 0;
                        for (int i = 0; i < layouts.length(); i++) {
                            org.json.JSONObject lj = layouts.optJSONObject(i);
                            if (lj == null) continue;
                            try {
                                String id = lj.optString("id");
                                String content2 = lj.optString("content");
                                // Entries missing an id or content are skipped, and layouts not
                                // named in the snapshot are left as they are.
                                if (id.length() == 0 || content2.length() == 0) continue;
                                if (Prefs.writeLayoutFile(ctx, id, content2)) restored++;
                            } catch (Throwable e) {
                                Log.w(TAG, "单个布局快照回灌失败（忽略）：" + e);
                            }
                        }
                        if (restored > 0) {
                            Log.i(TAG, "布局快照已回灌：" + restored + " 个");
                        }
                    }
                    Log.i(TAG, "配置已回灌：" + written + " 项");
                    // The result depends only on preference entries, so a snapshot holding layouts
                    // but no preferences returns false even when layouts were restored.
                    return written > 0;
                } finally {
                    sImporting = false;
                }
            } catch (Throwable e) {
                Log.w(TAG, "配置字符串回灌失败（已忽略）：" + e);
                return false;
            }
        }
    }

    private static void atomicWrite(File f, String content) throws Exception {
        File dir = f.getParentFile();
        // If the parent directory cannot be created, the method returns without writing and
        // without throwing.
        if (dir != null && !dir.exists() && !dir.mkdirs()) return;
        // The temp file sits in the same directory as the target, for example
        // config.json.tmp.1234, so the rename stays within one directory.
        File tmp = new File(dir, f.getName() + ".tmp." + android.os.Process.myPid());
        // FileWriter uses the platform default charset, which is UTF-8 on Android and matches how
        // readAll decodes.
        java.io.FileWriter w = new java.io.FileWriter(tmp);
        try {
            w.write(content);
            w.close();
        } catch (Exception e) {
            // On a write failure the temp file is removed and the exception is rethrown, so the
            // target file is untouched.
            try { w.close(); } catch (Exception ignored) {}
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
            throw e;
        }
        // 替换（rename 在同目录内是原子的；先删旧以防某些 fs 不允许覆盖）
        if (f.exists()) //noinspection ResultOfMethodCallIgnored
            f.delete();
        // If the rename fails, the content is written straight into the target and the temp file
        // is then removed.
        if (!tmp.renameTo(f)) {
            java.io.FileWriter w2 = new java.io.FileWriter(f);
            try {
                w2.write(content);
            } finally {
                w2.close();
            }
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
        }
    }

    // =========================================================================
    //  Import from JSON snapshot
    // =========================================================================

    /**
     * 启动回灌入口：读取备份并回灌 SharedPreferences。
     * 优先外部文件，其次内部文件；都不存在 / 空则返回 false。
     * synchronized(LOCK) 锁住整个回灌块（读文件 → 解析 JSON → 写 SP），与 importJsonString 互斥。
     */
    public static boolean importNow(Context ctx) {
        synchronized (LOCK) {
            if (ctx == null) return false;
            File ext = externalFile();
            // The external copy is preferred when present and non-empty; for example, if the
            // external file is missing, the internal one is used.
            File src = (ext != null && ext.exists() && ext.length() != 0) ? ext : internalFile(ctx);
            // When neither copy has content, no preferences are touched.
            if (!src.exists() || src.length() == 0) return false;
            try {
                String raw = readAll(src);
                // importJsonString takes LOCK again on this same thread, which Java's reentrant
                // monitors allow.
                return importJsonString(ctx, raw);
            } catch (Throwable e) {
                Log.w(TAG, "配置回灌失败（已忽略）：" + e);
                return false;
            }
        }
    }

    // =========================================================================
    //  Listen for SharedPreferences writes and re-export (debounced)
    // =========================================================================

    /** After every shared-prefs change, debounce-export the whole snapshot on the main handler. */
    public static void installAuto(Context ctx) {
        try {
            // The application context is stored so the static field does not hold on to an
            // Activity.
            sCtx = ctx.getApplicationContext();
            synchronized (sListeners) {
                // The set is emptied before fresh listeners are created for each store below.
                sListeners.clear();
            }
            for (final String name : STORES) {
                SharedPreferences sp =
                        sCtx.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
                final OnSharedPreferenceChangeListener l = new OnSharedPreferenceChangeListener() {
                    @Override public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                        // Changes made by an import do not schedule an export.
                        if (sImporting) return;
                        // Debounce: each change cancels the pending task and reposts it, so five
                        // changes 100 ms apart produce one export, 300 ms after the last change.
                        sHandler.removeCallbacks(sExportTask);
                        sHandler.postDelayed(sExportTask, 300);
                    }
                };
                sp.registerOnSharedPreferenceChangeListener(l);
                synchronized (sListeners) {
                    sListeners.add(l);
                }
            }
        } catch (Throwable e) {
            Log.w(TAG, "注册配置自动导出失败：" + e);
        }
    }

    // --- JSON helpers ---

    private static org.json.JSONObject wrap(String type, Object v) throws org.json.JSONException {
        // Builds the {"t":type,"v":value} pair that importJsonString unpacks.
        org.json.JSONObject o = new org.json.JSONObject();
        o.put("t", type);
        o.put("v", v);
        return o;
    }

    private static String readAll(File f) throws Exception {
        FileInputStream in = new FileInputStream(f);
        BufferedReader br = new BufferedReader(
                new InputStreamReader(in, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        int n;
        while ((n = br.read(buf)) > 0) sb.append(buf, 0, n);
        br.close();
        return sb.toString();
    }
}
