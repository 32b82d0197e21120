/*
 * Applies desktop changes for scheduled tasks: switching day/night mode, picking a glass theme,
 * and stepping through or picking an image wallpaper. Each public action first writes its values
 * through Prefs or GlassConfig and only then calls notifyDesktop, so a receiver of the
 * package-scoped broadcast reads settings that are already stored. Actions return null on success
 * and a short error text otherwise. The three theme arrays are parallel and share one theme index.
 */
package com.garnevel.carglass.task;

import android.content.Context;
import android.content.Intent;

import com.garnevel.carglass.glass.GlassConfig;
import com.garnevel.carglass.util.Prefs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 计划任务的桌面动作。
 *
 * <p>动作直接写入 Prefs / GlassConfig，然后发送 {@code ACTION_PREFS_CHANGED} 广播通知桌面应用新配置。
 */
public final class DesktopActions {

    /** 通知桌面配置已变更的内部广播 action。 */
    private static final String ACTION_PREFS_CHANGED =
            "com.garnevel.carglass.action.PREFS_CHANGED";

    /** 壁纸切换方式：下一张 / 上一张 / 按 key 指定。 */
    public static final int WALL_NEXT = 0;
    public static final int WALL_PREV = 1;
    public static final int WALL_PICK = 2;

    /** 主题名。 */
    public static final String[] THEME_NAMES = {
            "极光青", "深邃蓝", "曜石金", "紫罗兰", "翠竹绿"
    };
    /** 对应配色（ARGB）。 */
    public static final int[] THEME_COLORS = {
            0xFF7CF7FF, 0xFF3B82F6, 0xFFFFB020, 0xFFB07CFF, 0xFF4ADE80
    };
    /** 对应毛玻璃透明度（0~1）。 */
    public static final float[] THEME_ALPHA = {
            0.14f, 0.16f, 0.12f, 0.15f, 0.12f
    };

    /**
     * Private constructor; only the static members are used.
     */
    private DesktopActions() {
    }

    // ===== 昼夜 =====

    /**
     * 切换昼夜模式：把当前壁纸记到将离开的模式槽，改用目标模式槽里的壁纸
     * （槽为空或已不在画廊时保留当前壁纸），写盘后通知桌面。
     *
     * <p>当前已处于目标模式时不做任何事。
     *
     * @param context 上下文
     * @param night   true = 切夜间，false = 切日间
     * @return 成功 null；失败返回错误描述
     */
    public static String dayNight(Context context, boolean night) {
        if (context == null) return "上下文为空";
        Context appCtx = context.getApplicationContext();
        // 已经处于目标模式就不再写盘 + 不再广播
        if (Prefs.isNightMode(appCtx) == night) {
            return null;
        }
        List<String> gallery = Prefs.getWallGallery(appCtx);
        String curWall = Prefs.getWallSelected(appCtx);
        // 把当前显示的壁纸记到将离开的模式槽里
        Prefs.setWallSlotFor(appCtx, !night, curWall);

        // 优先切到目标模式槽里的壁纸，槽为空或已不在画廊时保留当前壁纸
        String newSelected = night ? Prefs.getWallNight(appCtx) : Prefs.getWallDay(appCtx);
        // Falls back to the current wallpaper when the slot is null or empty, or when the gallery
        // is null or no longer holds that key. For example, a night slot that names a deleted
        // upload leaves the displayed wallpaper as it is.
        if (newSelected == null || newSelected.length() == 0 ||
                gallery == null || !gallery.contains(newSelected)) {
            newSelected = curWall;
        }

        // The new mode is stored before the selection and syncWallSlot, and all of these are
        // written before notifyDesktop.
        Prefs.setNightMode(appCtx, night);
        Prefs.setVideoWallpaperOn(appCtx, false);
        Prefs.setWallSelected(appCtx, newSelected);
        Prefs.syncWallSlot(appCtx, newSelected);

        // 写盘完成后再通知桌面
        notifyDesktop(appCtx);
        return null;
    }

    /** 向本应用发送配置变更广播；失败时忽略。 */
    private static void notifyDesktop(Context context) {
        try {
            Intent b = new Intent(ACTION_PREFS_CHANGED);
            // setPackage limits delivery to receivers in this app. Any exception from sending is
            // swallowed, so callers still report success.
            b.setPackage(context.getPackageName());
            context.sendBroadcast(b);
        } catch (Throwable ignore) {
        }
    }

    // ===== 主题 / 对比色 =====

    /**
     * 按主题下标写入 {@link GlassConfig} 的配色与透明度，再发广播由桌面应用。
     *
     * @param themeIdxOrNeg 主题下标（越界时取模）
     * @return 成功 null；失败返回错误描述
     */
    public static String theme(Context context, int themeIdxOrNeg) {
        if (context == null) return "上下文为空";
        Context appCtx = context.getApplicationContext();
        // Example with five themes: in Java -7 % 5 is -2, and the loop adds 5 once to give 3,
        // while 7 gives 2 directly.
        int idx = themeIdxOrNeg % THEME_NAMES.length;
        // 取模保证非负
        while (idx < 0) {
            idx = idx + THEME_NAMES.length;
        }
        // The config returned by GlassConfig.get is updated and saved before the broadcast.
        GlassConfig cfg = GlassConfig.get(appCtx);
        cfg.tintColor = THEME_COLORS[idx];
        cfg.tintAlpha = THEME_ALPHA[idx];
        cfg.save(appCtx);
        notifyDesktop(context);
        return null;
    }

    public static String themeName(int idx) {
        // Out-of-range indexes fall back to the first name instead of wrapping as theme() does.
        if (idx < 0 || idx >= THEME_NAMES.length) idx = 0;
        return THEME_NAMES[idx];
    }

    // ===== 壁纸 =====

    /**
     * 返回画廊中可用的壁纸 key：内置壁纸，或文件存在且非空的上传壁纸。
     */
    public static List<String> wallKeys(Context context) {
        List<String> out = new ArrayList<>();
        if (context == null) return out;
        Context ctx = context.getApplicationContext();
        List<String> gallery = Prefs.getWallGallery(ctx);
        if (gallery == null) return out;
        for (int i = 0; i < gallery.size(); i++) {
            String k = gallery.get(i);
            if (k == null) continue;
            // Built-in keys are kept without a file check. Uploaded keys need a file that exists
            // with a length above zero, so missing or empty uploads are dropped.
            if (!Prefs.isBuiltInKey(k)) {
                File f = Prefs.wallUploadFile(ctx, k);
                if (f == null || !f.exists() || f.length() <= 0) continue;
            }
            out.add(k);
        }
        return out;
    }

    /** 把壁纸 key 转成显示名：内置壁纸显示为「内置 N」，其余原样返回。 */
    public static String wallName(String key) {
        if (key == null) return "";
        if (Prefs.isBuiltInKey(key)) {
            // The built-in index is shown one-based, so index 0 becomes 内置 1.
            return "内置 " + (Prefs.wallBuiltinIndex(key) + 1);
        }
        return key;
    }

    /**
     * 切换图片壁纸（关闭视频壁纸 + 写 selected + 同步昼夜槽 + 通知桌面）。
     *
     * @param mode   {@link #WALL_NEXT} 下一张 / {@link #WALL_PREV} 上一张 / {@link #WALL_PICK} 按 target 直设
     * @param target 目标壁纸 key（仅 mode={@link #WALL_PICK} 时使用）
     * @return 成功 null；失败返回错误描述
     */
    public static String wallpaper(Context context, int mode, String target) {
        if (context == null) return "上下文为空";
        Context appCtx = context.getApplicationContext();
        List<String> gallery = Prefs.getWallGallery(appCtx);
        if (gallery == null || gallery.isEmpty()) return "画廊里没有壁纸";

        String want;
        // A null or empty target, or any mode other than WALL_PICK, falls through to stepping,
        // where an unknown mode steps forward like WALL_NEXT.
        if (mode == WALL_PICK && target != null && target.length() > 0) {
            if (!gallery.contains(target)) return "这张壁纸已不在画廊里";
            want = target;
        } else {
            // A selection not in the gallery gives idx 0, so next picks index 1 (or 0 when n is 1)
            // and previous picks n-1. With n=4 and the selection at 3, next is (3+1)%4=0 and
            // previous is (3-1+4)%4=2.
            int idx = gallery.indexOf(Prefs.getWallSelected(appCtx));
            if (idx < 0) idx = 0;
            int n = gallery.size();
            if (mode == WALL_PREV) {
                idx = (idx - 1 + n) % n;
            } else {
                idx = (idx + 1) % n;
            }
            want = gallery.get(idx);
        }

        // Same write order as dayNight: video off, then selection and slot sync, then the
        // broadcast.
        Prefs.setVideoWallpaperOn(appCtx, false);
        Prefs.setWallSelected(appCtx, want);
        Prefs.syncWallSlot(appCtx, want);
        notifyDesktop(appCtx);
        return null;
    }
}
