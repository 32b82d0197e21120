/*
 * Stores every launcher setting in one private SharedPreferences file, and keeps wallpapers,
 * videos, dock icons, layout contents and the safe-mode flag as files under filesDir. Scalar
 * settings pass through small typed get/put helpers that reopen the preferences on each call.
 * Lists such as galleries, dock order, tasks and layout metadata are saved as JSON array strings
 * and parsed into new lists on each read. Updates that touch several keys, like adding an uploaded
 * wallpaper or a video, go into a single editor commit. Read-modify-write methods are static
 * synchronized, so they exclude one another through the class lock.
 */
package com.garnevel.carglass.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.garnevel.carglass.task.TaskItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 桌面的全部用户设置，存于 SharedPreferences「car_launcher」（{@link ConfigBackup} 按此文件名备份）。
 *
 * <p>所有方法都是静态的，不做静态缓存：ConfigBackup 回灌时直接写这个文件，每次都从 SharedPreferences 读。
 * 写入一律 {@code commit()}，别的线程随后读回即是新值；读-改-写的方法加 synchronized，可在任意线程调用。
 *
 * <h3>壁纸 key</h3>
 * <ul>
 *   <li>内置壁纸：{@code builtin:0} … {@code builtin:3}，对应 WallpaperView.RES_IDS 的下标。</li>
 *   <li>上传壁纸：{@code upload:<文件名>}，文件在 {@link #wallpaperDir(Context)} 里。</li>
 * </ul>
 * 画廊、Dock 顺序、视频画廊、计划任务和布局元数据都以 JSON 数组字符串保存。
 */
public final class Prefs {

    /**
     * sp() opens preferences by this name alone, so renaming it starts every setting from its
     * default.
     */
    private static final String FILE = "car_launcher";

    // 授权（ConfigBackup 按这四个名字排除，不进备份）
    private static final String K_ACTIVATED = "activated";
    private static final String K_DEVICE_CODE = "device_code";
    private static final String K_ACT_CODE = "activation_code";
    private static final String K_ACT_EXPIRE = "act_expire_at";

    /** 内置壁纸 key 前缀，后接 0 起的下标。 */
    private static final String BUILTIN = "builtin:";
    /** 上传壁纸 key 前缀，后接 wallpaperDir 里的文件名。 */
    private static final String UPLOAD = "upload:";
    /**
     * Bounds both the default gallery and wallBuiltinIndex, so a key such as builtin:4 is treated
     * as not built-in.
     */
    private static final int BUILTIN_COUNT = 4;

    /** 崩溃保护写下的安全模式标记文件（filesDir 下）。 */
    private static final String SAFE_MODE_FILE = "safe_mode.flag";

    private Prefs() {
    }

    // ----- 内部: 读写 -----

    private static SharedPreferences sp(Context ctx) {
        // Opened by name on every call rather than held in a field; Android hands back the same
        // instance for a given name within a process.
        return ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    private static boolean getB(Context ctx, String k, boolean def) { return sp(ctx).getBoolean(k, def); }
    private static int getI(Context ctx, String k, int def) { return sp(ctx).getInt(k, def); }
    private static float getF(Context ctx, String k, float def) { return sp(ctx).getFloat(k, def); }
    private static String getS(Context ctx, String k, String def) { return sp(ctx).getString(k, def); }

    /**
     * commit() writes to disk on the calling thread before it returns, so a main-thread caller
     * waits for the I/O.
     */
    private static void putB(Context ctx, String k, boolean v) { sp(ctx).edit().putBoolean(k, v).commit(); }
    private static void putI(Context ctx, String k, int v) { sp(ctx).edit().putInt(k, v).commit(); }
    private static void putF(Context ctx, String k, float v) { sp(ctx).edit().putFloat(k, v).commit(); }
    private static void putS(Context ctx, String k, String v) { sp(ctx).edit().putString(k, v).commit(); }

    /** 读 JSON 数组形式的字符串列表；未保存或解析失败返回 null。 */
    private static List<String> getList(Context ctx, String k) {
        String s = getS(ctx, k, null);
        if (s == null) return null;
        try {
            JSONArray a = new JSONArray(s);
            List<String> out = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
            return out;
        } catch (Exception e) {
            // Unparsable data is reported the same way as a missing key, so callers fall back to
            // their defaults.
            return null;
        }
    }

    private static String listJson(List<String> list) {
        JSONArray a = new JSONArray();
        // A null list is saved as an empty array, so it later reads back as an empty list rather
        // than null; e.g. setDockOrder(ctx, null) makes getDockOrder return [].
        if (list != null) for (String s : list) a.put(s);
        return a.toString();
    }

    private static File dir(Context ctx, String name) {
        File d = new File(ctx.getFilesDir(), name);
        // Creates the directory on demand so callers can write files into it right away.
        if (!d.isDirectory()) d.mkdirs();
        return d;
    }

    /** 让尚未落盘的写入同步落盘（广播 PREFS_CHANGED 之前调用）。 */
    public static void flush(Context ctx) {
        sp(ctx).edit().commit();
    }

    // ===== 授权 =====

    public static boolean isActivated(Context ctx) { return getB(ctx, K_ACTIVATED, false); }
    public static void setActivated(Context ctx, boolean on) { putB(ctx, K_ACTIVATED, on); }

    /** 授权到期时刻（epoch ms），<=0 表示永久。 */
    public static long getActivationExpireAt(Context ctx) { return sp(ctx).getLong(K_ACT_EXPIRE, 0L); }
    /**
     * Uses putLong on the editor directly, since the put helpers cover only boolean, int, float
     * and String.
     */
    public static void setActivationExpireAt(Context ctx, long ms) { sp(ctx).edit().putLong(K_ACT_EXPIRE, ms).commit(); }

    public static void setActivationCode(Context ctx, String code) { putS(ctx, K_ACT_CODE, code); }

    /** 本机设备码：首次调用时生成 16 位大写十六进制并保存，之后不变。 */
    public static synchronized String getDeviceCode(Context ctx) {
        // Synchronized so two first-time callers cannot each generate and save a different code;
        // an empty stored value is regenerated like a missing one.
        String code = getS(ctx, K_DEVICE_CODE, null);
        if (code == null || code.length() == 0) {
            byte[] b = new byte[8];
            new SecureRandom().nextBytes(b);
            StringBuilder sb = new StringBuilder();
            // x & 0xFF stops negative bytes from sign-extending: byte −1 becomes 255 and prints as
            // FF, so 8 bytes always give 16 digits.
            for (byte x : b) sb.append(String.format(Locale.US, "%02X", x & 0xFF));
            code = sb.toString();
            putS(ctx, K_DEVICE_CODE, code);
        }
        return code;
    }

    // ===== 安全模式 =====

    /** 崩溃保护写下的标记文件是否存在（下次启动即生效）。 */
    public static boolean isSafeModeFile(Context ctx) {
        // Lives outside SharedPreferences, so it is checked on disk at each call and is
        // independent of the safe_mode preference.
        return new File(ctx.getFilesDir(), SAFE_MODE_FILE).exists();
    }

    public static void setSafeModeFile(Context ctx, boolean on) {
        File f = new File(ctx.getFilesDir(), SAFE_MODE_FILE);
        if (!on) {
            // Deleting a file that is not there does no harm, so no existence check comes first.
            f.delete();
            return;
        }
        try {
            // An empty file is enough because only its existence is tested; if creation throws,
            // the exception is dropped and the flag stays off.
            new FileOutputStream(f).close();
        } catch (Exception ignored) {
        }
    }

    /** 用户在设置页的安全模式开关。 */
    public static boolean getSafeMode(Context ctx) { return getB(ctx, "safe_mode", false); }

    /** 关闭时一并删掉崩溃保护的标记文件，否则下次启动仍是安全模式。 */
    public static void setSafeMode(Context ctx, boolean on) {
        putB(ctx, "safe_mode", on);
        // Turning the switch on leaves the flag file untouched.
        if (!on) setSafeModeFile(ctx, false);
    }

    // ===== 界面 / 音效 / 应用市场 =====

    public static float getUiScale(Context ctx) { return getF(ctx, "ui_scale", 1f); }
    public static void setUiScale(Context ctx, float v) { putF(ctx, "ui_scale", v); }

    /** 应用市场服务器「host[:port]」，不带协议与结尾斜杠；未设置为 ""。 */
    public static String getMarketHost(Context ctx) { return getS(ctx, "market_host", ""); }
    public static void setMarketHost(Context ctx, String host) { putS(ctx, "market_host", host); }

    public static boolean isUiSoundOn(Context ctx) { return getB(ctx, "ui_sound_on", true); }
    public static void setUiSoundOn(Context ctx, boolean on) { putB(ctx, "ui_sound_on", on); }

    /** 音效音量 0-100。 */
    public static int getUiSoundVol(Context ctx) { return getI(ctx, "ui_sound_vol", 60); }
    public static void setUiSoundVol(Context ctx, int vol) { putI(ctx, "ui_sound_vol", vol); }

    // ===== Dock =====

    public static float getDockScale(Context ctx) { return getF(ctx, "dock_scale", 1f); }
    public static void setDockScale(Context ctx, float v) { putF(ctx, "dock_scale", v); }

    /** Dock 条目 key 的顺序；从未保存时返回 null（由桌面给默认顺序）。 */
    public static List<String> getDockOrder(Context ctx) { return getList(ctx, "dock_order"); }
    /** Dock 被拖动后的位置（translationX/Y）。 */
    public static float[] getDockPos(Context ctx) { return new float[]{getF(ctx, "dock_tx", 0f), getF(ctx, "dock_ty", 0f)}; }
    /**
     * Both coordinates go into one commit so a reader never pairs x from one drag with y from
     * another.
     */
    public static void setDockPos(Context ctx, float tx, float ty) { sp(ctx).edit().putFloat("dock_tx", tx).putFloat("dock_ty", ty).commit(); }

    public static void setDockOrder(Context ctx, List<String> keys) { putS(ctx, "dock_order", listJson(keys)); }

    /** 某个 Dock key 的自定义图标文件（文件名为 key 的 MD5，目录已存在）。 */
    public static File dockIconFile(Context ctx, String key) {
        StringBuilder sb = new StringBuilder();
        try {
            // String.valueOf maps a null key to "null", so a null key and the literal key "null"
            // share one file; the digest gives a fixed 32-digit hex name whatever the key's
            // length.
            byte[] d = MessageDigest.getInstance("MD5").digest(
                    String.valueOf(key).getBytes(StandardCharsets.UTF_8));
            for (byte x : d) sb.append(String.format(Locale.US, "%02x", x & 0xFF));
        } catch (Exception e) {
            // MD5 is always present on Android; the hex of the bytes is an equally distinct name.
            for (byte x : String.valueOf(key).getBytes(StandardCharsets.UTF_8)) {
                sb.append(String.format(Locale.US, "%02x", x & 0xFF));
            }
        }
        // Only the directory is created here; the .img file itself may not exist yet.
        return new File(dir(ctx, "dock_icons"), sb + ".img");
    }

    /** 删除自定义图标；确实删掉了文件返回 true。 */
    public static boolean deleteDockIcon(Context ctx, String key) {
        File f = dockIconFile(ctx, key);
        // A missing file returns false without calling delete.
        return f.exists() && f.delete();
    }

    // ===== 图片壁纸 / 昼夜 =====

    /** 壁纸画廊（内置 + 上传的 key）；从未保存时为四张内置壁纸。 */
    public static List<String> getWallGallery(Context ctx) {
        List<String> g = getList(ctx, "wall_gallery");
        // A saved gallery is returned as it is, even when empty; only an unsaved or unparsable
        // value gets the defaults builtin:0 to builtin:3.
        if (g != null) return g;
        g = new ArrayList<>();
        for (int i = 0; i < BUILTIN_COUNT; i++) g.add(BUILTIN + i);
        return g;
    }

    public static void setWallGallery(Context ctx, List<String> keys) { putS(ctx, "wall_gallery", listJson(keys)); }

    /**
     * Defaults to builtin:0 when nothing has been selected.
     */
    public static String getWallSelected(Context ctx) { return getS(ctx, "wall_selected", BUILTIN + "0"); }
    public static void setWallSelected(Context ctx, String key) { putS(ctx, "wall_selected", key); }

    public static String getWallDay(Context ctx) { return getS(ctx, "wall_day", null); }
    public static String getWallNight(Context ctx) { return getS(ctx, "wall_night", null); }

    /** night 为 true 写夜间槽，否则写日间槽。 */
    public static void setWallSlotFor(Context ctx, boolean night, String key) {
        putS(ctx, night ? "wall_night" : "wall_day", key);
    }

    /** 把 key 写进当前昼夜模式的槽。 */
    public static void syncWallSlot(Context ctx, String key) {
        // Reads the current mode first and then writes; e.g. with night mode on, the key goes into
        // wall_night.
        setWallSlotFor(ctx, isNightMode(ctx), key);
    }

    public static boolean isNightMode(Context ctx) { return getB(ctx, "night_mode", false); }
    public static void setNightMode(Context ctx, boolean night) { putB(ctx, "night_mode", night); }

    public static boolean isBuiltInKey(String key) {
        return wallBuiltinIndex(key) >= 0;
    }

    /** 内置壁纸的 0 起下标；不是内置 key 返回 -1。 */
    public static int wallBuiltinIndex(String key) {
        if (key == null || !key.startsWith(BUILTIN)) return -1;
        try {
            // E.g. builtin:2 → 2; builtin:7 and builtin:-1 → −1 through the range check; builtin:x
            // → −1 through NumberFormatException.
            int i = Integer.parseInt(key.substring(BUILTIN.length()));
            return (i >= 0 && i < BUILTIN_COUNT) ? i : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** 上传壁纸 key 对应的文件；不是上传 key 返回 null。 */
    public static File wallUploadFile(Context ctx, String key) {
        // The bare prefix upload: with no file name also returns null, so the key never resolves
        // to the directory itself.
        if (key == null || !key.startsWith(UPLOAD) || key.length() == UPLOAD.length()) return null;
        return new File(wallpaperDir(ctx), key.substring(UPLOAD.length()));
    }

    /** 上传壁纸目录（已创建）。 */
    public static File wallpaperDir(Context ctx) { return dir(ctx, "wallpapers"); }

    /** 把 wallpaperDir 里的新文件加入画廊并设为当前（同步昼夜槽，关闭视频壁纸）。 */
    public static synchronized void addUploadWallpaper(Context ctx, String fileName) {
        // Only the key is recorded; nothing here checks that the file exists in wallpaperDir.
        String key = UPLOAD + fileName;
        List<String> g = getWallGallery(ctx);
        // A repeat upload of the same name is not added twice but still becomes the selection.
        if (!g.contains(key)) g.add(key);
        // Gallery, selection, day/night slot and the video switch change in one commit, so no
        // reader sees the new selection without its gallery entry.
        sp(ctx).edit()
                .putString("wall_gallery", listJson(g))
                .putString("wall_selected", key)
                .putString(isNightMode(ctx) ? "wall_night" : "wall_day", key)
                .putBoolean("video_wall_on", false)
                .commit();
    }

    /** 画廊里是否有文件仍在的上传壁纸。 */
    public static boolean hasUploadWallpaper(Context ctx) {
        for (String k : getWallGallery(ctx)) {
            File f = wallUploadFile(ctx, k);
            // File.length() is 0 for a missing file, so missing and empty files both count as
            // absent; non-upload keys give null and are skipped.
            if (f != null && f.length() > 0) return true;
        }
        return false;
    }

    // ===== 视频壁纸 =====

    /** 视频壁纸目录（已创建）。 */
    public static File videoDir(Context ctx) { return dir(ctx, "videos"); }

    public static boolean isVideoWallpaperOn(Context ctx) { return getB(ctx, "video_wall_on", false); }
    public static void setVideoWallpaperOn(Context ctx, boolean on) { putB(ctx, "video_wall_on", on); }

    public static boolean isVideoMuted(Context ctx) { return getB(ctx, "video_muted", true); }
    public static void setVideoMuted(Context ctx, boolean muted) { putB(ctx, "video_muted", muted); }

    /** 视频来源："remote" / "local" / "upload"。 */
    public static void setVideoKind(Context ctx, String kind) { putS(ctx, "video_kind", kind); }
    public static void setVideoUrl(Context ctx, String url) { putS(ctx, "video_url", url); }

    /** 是否允许下载视频时 https 降级为 http。 */
    public static boolean isVideoAllowDowngrade(Context ctx) { return getB(ctx, "video_allow_downgrade", false); }
    public static void setVideoAllowDowngrade(Context ctx, boolean on) { putB(ctx, "video_allow_downgrade", on); }

    /** 视频画廊（videoDir 里的文件名），永不为 null。 */
    public static List<String> getVideoGallery(Context ctx) {
        List<String> g = getList(ctx, "video_gallery");
        return g != null ? g : new ArrayList<String>();
    }

    /** 当前播放的视频文件名（videoDir 里）；没有为 null。 */
    public static String getVideoCurrent(Context ctx) { return getS(ctx, "video_current", null); }
    public static void setVideoCurrent(Context ctx, String fileName) { putS(ctx, "video_current", fileName); }

    /** 加入视频画廊（已在则不重复）并设为当前。 */
    public static synchronized void addVideoToGallery(Context ctx, String fileName) {
        List<String> g = getVideoGallery(ctx);
        // A duplicate name is not appended again, but it still becomes current in the same commit.
        if (!g.contains(fileName)) g.add(fileName);
        sp(ctx).edit()
                .putString("video_gallery", listJson(g))
                .putString("video_current", fileName)
                .commit();
    }

    /** 视频画廊里是否有文件仍在的视频。 */
    public static boolean hasVideoFile(Context ctx) {
        File d = videoDir(ctx);
        for (String name : getVideoGallery(ctx)) {
            // Joins each name with videoDir; a missing or empty file has length 0 and does not
            // count.
            if (new File(d, name).length() > 0) return true;
        }
        return false;
    }

    // ===== 计划任务 =====

    /** 全部任务（按保存顺序），永不为 null。 */
    public static synchronized List<TaskItem> getTasks(Context ctx) {
        List<TaskItem> out = new ArrayList<>();
        String s = getS(ctx, "tasks", null);
        if (s == null) return out;
        try {
            JSONArray a = new JSONArray(s);
            for (int i = 0; i < a.length(); i++) {
                // optJSONObject gives null for elements that are not objects; any entry for which
                // TaskItem.fromJson returns null is dropped.
                TaskItem t = TaskItem.fromJson(a.optJSONObject(i));
                if (t != null) out.add(t);
            }
        } catch (Exception ignored) {
        }
        // An exception inside the loop keeps the tasks read before it, while an unparsable array
        // string gives an empty list.
        return out;
    }

    /**
     * Called from putTask and removeTask while they hold the class lock; it rewrites the whole
     * list as one value.
     */
    private static void saveTasks(Context ctx, List<TaskItem> tasks) {
        JSONArray a = new JSONArray();
        for (TaskItem t : tasks) a.put(t.toJson());
        putS(ctx, "tasks", a.toString());
    }

    /**
     * Each call re-parses the stored list, so the returned task is a new object; changes to it are
     * kept only after putTask.
     */
    public static synchronized TaskItem getTask(Context ctx, String id) {
        if (id == null) return null;
        for (TaskItem t : getTasks(ctx)) {
            if (id.equals(t.id)) return t;
        }
        return null;
    }

    /** 按 id 原位替换，没有就追加到末尾。 */
    public static synchronized void putTask(Context ctx, TaskItem task) {
        if (task == null) return;
        List<TaskItem> tasks = getTasks(ctx);
        int i = 0;
        while (i < tasks.size() && !String.valueOf(tasks.get(i).id).equals(task.id)) i++;
        if (i < tasks.size()) tasks.set(i, task); else tasks.add(task);
        saveTasks(ctx, tasks);
    }

    public static synchronized void removeTask(Context ctx, String id) {
        List<TaskItem> tasks = getTasks(ctx);
        for (int i = tasks.size() - 1; i >= 0; i--) {
            // Walks backwards so remove(i) never shifts an element not yet visited; every task
            // with the id is removed, and the list is saved even if none matched.
            if (String.valueOf(tasks.get(i).id).equals(id)) tasks.remove(i);
        }
        saveTasks(ctx, tasks);
    }

    // ===== 桌面布局 =====

    /** 一个保存的桌面布局的元数据；内容在 {@link #layoutFile(Context, String)}。 */
    public static class LayoutMeta {
        public String id;
        public String name;
        public long ts;
        /** 绑定的包名，可为 null。 */
        public List<String> boundPkgs;
    }

    /** 全部布局元数据（键 "layouts"），永不为 null。 */
    public static List<LayoutMeta> getLayouts(Context ctx) {
        List<LayoutMeta> out = new ArrayList<>();
        String s = getS(ctx, "layouts", null);
        if (s == null) return out;
        try {
            JSONArray a = new JSONArray(s);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o == null) continue;
                LayoutMeta m = new LayoutMeta();
                // A missing id becomes null, and the entry is still returned.
                m.id = o.optString("id", null);
                m.name = o.optString("name", "");
                m.ts = o.optLong("ts", 0L);
                JSONArray p = o.optJSONArray("pkgs");
                // boundPkgs stays null when the pkgs array is absent.
                if (p != null) {
                    m.boundPkgs = new ArrayList<>();
                    for (int j = 0; j < p.length(); j++) m.boundPkgs.add(p.optString(j));
                }
                out.add(m);
            }
        } catch (Exception ignored) {
        }
        // An exception stops the walk and the entries read so far are returned.
        return out;
    }

    /** 布局内容文件 filesDir/layoutfiles/&lt;id&gt;.zj。 */
    public static File layoutFile(Context ctx, String id) {
        // The layoutfiles directory is not created here; writeLayoutFile creates it before
        // writing.
        return new File(new File(ctx.getFilesDir(), "layoutfiles"), id + ".zj");
    }

    /** 以 UTF-8 写入布局内容（先写 .tmp 再改名），成功返回 true。 */
    public static boolean writeLayoutFile(Context ctx, String id, String content) {
        File f = layoutFile(ctx, id);
        File parent = f.getParentFile();
        if (parent != null && !parent.isDirectory()) parent.mkdirs();
        File tmp = new File(f.getPath() + ".tmp");
        try {
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                out.write(content.getBytes(StandardCharsets.UTF_8));
                // sync() forces the bytes to storage before the rename makes them visible under
                // the real name.
                out.getFD().sync();
            } finally {
                out.close();
            }
            // The old file is removed first because File.renameTo onto an existing file is
            // platform-dependent; a failed delete returns false.
            if (f.exists() && !f.delete()) return false;
            return tmp.renameTo(f);
        } catch (Exception e) {
            // Any failure, including a null content, removes the partial .tmp file and returns
            // false.
            tmp.delete();
            return false;
        }
    }

    // ===== 行车悬浮窗 =====

    public static boolean isDriveOverlayOn(Context ctx) { return getB(ctx, "drive_overlay_on", false); }
    public static void setDriveOverlayOn(Context ctx, boolean on) { putB(ctx, "drive_overlay_on", on); }

    /** 是否有悬浮窗权限（API 23 以下总是 true）。 */
    public static boolean canDrawOverlay(Context ctx) {
        // Settings.canDrawOverlays exists only from API 23, so the version check has to come
        // first.
        return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(ctx);
    }

    /** true = 圆点（收起）形态，false = 完整面板。 */
    public static boolean isDriveOverlayDot(Context ctx) { return getB(ctx, "drive_overlay_dot", false); }
    public static void setDriveOverlayDot(Context ctx, boolean dot) { putB(ctx, "drive_overlay_dot", dot); }

    /** 圆点直径 px。 */
    public static int getDriveOverlayDotSize(Context ctx) { return getI(ctx, "drive_overlay_dot_size", 64); }
    public static void setDriveOverlayDotSize(Context ctx, int px) { putI(ctx, "drive_overlay_dot_size", px); }

    public static float getDriveOverlayPanelScale(Context ctx) { return getF(ctx, "drive_overlay_panel_scale", 1f); }
    public static void setDriveOverlayPanelScale(Context ctx, float v) { putF(ctx, "drive_overlay_panel_scale", v); }

    /** 悬浮窗左上角 {x, y}。 */
    public static int[] getDriveOverlayPos(Context ctx) {
        // Defaults to 40, 120 until a position is saved.
        return new int[]{getI(ctx, "drive_overlay_x", 40), getI(ctx, "drive_overlay_y", 120)};
    }

    public static void setDriveOverlayPos(Context ctx, int x, int y) {
        // x and y are committed together, as with the dock position.
        sp(ctx).edit().putInt("drive_overlay_x", x).putInt("drive_overlay_y", y).commit();
    }

    public static boolean isDriveOverlayShowSpeed(Context ctx) { return getB(ctx, "drive_overlay_show_speed", true); }
    public static boolean isDriveOverlayGlass(Context ctx) { return getB(ctx, "drive_overlay_glass", false); }
    public static int getGaugeStyle(Context ctx) { return getI(ctx, "gauge_style", 0); }
    /** 1 = 数字面板，其它 = 仪表。 */
    public static int getDriveForm(Context ctx) { return getI(ctx, "drive_form", 0); }
    public static int getDigitalStyle(Context ctx) { return getI(ctx, "digital_style", 0); }
    public static int getDriveFocus(Context ctx) { return getI(ctx, "drive_focus", 0); }
    public static int getDriveShowMask(Context ctx) { return getI(ctx, "drive_show_mask", 0x1F); }

    /** 面板基准宽高 px，<=0 表示未设置。 */
    public static int drivePanelWidth(Context ctx) { return getI(ctx, "drive_panel_w", 0); }
    public static int drivePanelHeight(Context ctx) { return getI(ctx, "drive_panel_h", 0); }

    // 颜色 ARGB，0 = 跟随全局颜色
    public static int getDriveValueColor(Context ctx) { return getI(ctx, "drive_value_color", 0); }
    public static int getDriveLabelColor(Context ctx) { return getI(ctx, "drive_label_color", 0); }
    public static int getDriveStatsColor(Context ctx) { return getI(ctx, "drive_stats_color", 0); }
    public static int getOverlaySpeedValueColor(Context ctx) { return getI(ctx, "ov_speed_value_color", 0); }
    public static int getOverlaySpeedLabelColor(Context ctx) { return getI(ctx, "ov_speed_label_color", 0); }
    public static int getOverlayInstValueColor(Context ctx) { return getI(ctx, "ov_inst_value_color", 0); }
    public static int getOverlayInstLabelColor(Context ctx) { return getI(ctx, "ov_inst_label_color", 0); }
    public static int getOverlayStatsValueColor(Context ctx) { return getI(ctx, "ov_stats_value_color", 0); }
    public static int getOverlayStatsLabelColor(Context ctx) { return getI(ctx, "ov_stats_label_color", 0); }
    public static int getOverlayDigitalValueColor(Context ctx) { return getI(ctx, "ov_digital_value_color", 0); }
    public static int getOverlayDigitalLabelColor(Context ctx) { return getI(ctx, "ov_digital_label_color", 0); }

    // ===== 高德 HUD 悬浮窗 =====

    public static boolean isAmapHudOn(Context ctx) { return getB(ctx, "amap_hud_on", false); }
    public static void setAmapHudOn(Context ctx, boolean on) { putB(ctx, "amap_hud_on", on); }

    /** 1 = 悬浮窗模式。 */
    public static int getAmapHudMode(Context ctx) { return getI(ctx, "amap_hud_mode", 1); }
    public static void setAmapHudMode(Context ctx, int mode) { putI(ctx, "amap_hud_mode", mode); }
    public static boolean isAmapHudDay(Context ctx) { return getB(ctx, "amap_hud_day", false); }
    public static void setAmapHudDay(Context ctx, boolean day) { putB(ctx, "amap_hud_day", day); }

    public static float getAmapOverlayScale(Context ctx) { return getF(ctx, "amap_overlay_scale", 1f); }
    public static void setAmapOverlayScale(Context ctx, float v) { putF(ctx, "amap_overlay_scale", v); }

    /** 文字颜色 ARGB，Integer.MIN_VALUE = 自动（跟随主题）。 */
    public static int getAmapHudTextColor(Context ctx) { return getI(ctx, "amap_hud_text_color", Integer.MIN_VALUE); }
    public static void setAmapHudTextColor(Context ctx, int argb) { putI(ctx, "amap_hud_text_color", argb); }

    public static int[] getAmapOverlayPos(Context ctx) {
        // Same defaults as the drive overlay position.
        return new int[]{getI(ctx, "amap_overlay_x", 40), getI(ctx, "amap_overlay_y", 120)};
    }

    public static void setAmapOverlayPos(Context ctx, int x, int y) {
        sp(ctx).edit().putInt("amap_overlay_x", x).putInt("amap_overlay_y", y).commit();
    }

    // ===== 音乐 / 手机应用 / 热点上传 =====

    public static boolean getMusicLyricTop(Context ctx) { return getB(ctx, "music_lyric_top", true); }
    public static boolean getMusicHideNote(Context ctx) { return getB(ctx, "music_hide_note", false); }
    public static boolean getMusicLyricRight(Context ctx) { return getB(ctx, "music_lyric_right", false); }
    public static boolean getMusicHideControls(Context ctx) { return getB(ctx, "music_hide_controls", false); }

    /** 播放时是否打开酷我桌面歌词。 */
    public static boolean getKuwoDeskLrc(Context ctx) { return getB(ctx, "kuwo_desk_lrc", false); }

    public static boolean isPhoneAppOn(Context ctx) { return getB(ctx, "phone_app_on", true); }
    public static void setPhoneAppOn(Context ctx, boolean on) { putB(ctx, "phone_app_on", on); }

    /** 热点上传网页服务开关。 */
    public static boolean isUploadServerOn(Context ctx) { return getB(ctx, "upload_server_on", false); }
    public static void setUploadServerOn(Context ctx, boolean on) { putB(ctx, "upload_server_on", on); }

    // ===== 空调胶囊 =====

    /** 空调胶囊样式（AirCapsuleView.setStyle）：0 默认 / 2 状态栏（手机电量与 WLAN 信号）。 */
    public static int getAirStyle(Context ctx) { return getI(ctx, "air_style", 0); }
    public static void setAirStyle(Context ctx, int style) { putI(ctx, "air_style", style); }

    // ===== 时钟 =====

    /** 桌面时钟样式：0 经典 / 1 可爱数码 / 2 翻页 / 3 KDA。 */
    public static int getClockStyle(Context ctx) { return getI(ctx, "clock_style", 0); }
    public static void setClockStyle(Context ctx, int style) { putI(ctx, "clock_style", style); }

    /** 时钟开关项：24h、seconds、date、lunar、style2。 */
    public static boolean getClockFlag(Context ctx, String name, boolean def) { return getB(ctx, "clock_" + name, def); }
    public static void setClockFlag(Context ctx, String name, boolean on) { putB(ctx, "clock_" + name, on); }

    /** 时钟数值项：scale、date_gap、offset_x、offset_y、top_inset。 */
    public static float getClockValue(Context ctx, String name, float def) { return getF(ctx, "clock_" + name, def); }
    /**
     * Same key scheme as the flags, e.g. scale → clock_scale.
     */
    public static void setClockValue(Context ctx, String name, float v) { putF(ctx, "clock_" + name, v); }

    /** 时钟颜色（ARGB）：time、date、lunar。 */
    public static int getClockColor(Context ctx, String name, int def) { return getI(ctx, "clock_color_" + name, def); }
    /**
     * E.g. time → clock_color_time.
     */
    public static void setClockColor(Context ctx, String name, int argb) { putI(ctx, "clock_color_" + name, argb); }
}
