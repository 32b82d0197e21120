/*
 * Builds a list of phone apps, each with a package, label and small icon, sorted by name.
 * loadFreshSync first takes the apps reported by the live ProjectionController. When that gives
 * null or an empty list it falls back to loadSync, which merges a JSON cache file in external
 * storage with the private phone_app_cache preferences into one package-keyed pool, resolves
 * labels through AppLabelMap and decodes base64 icons downsampled toward ICON_PX. loadAsync runs
 * the same path on a new thread and posts the result through the main-thread Handler.
 */
package com.garnevel.carglass.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.jalbevo.link.AppLabelMap;
import com.jalbevo.link.ProjectionController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 手机已装应用列表。
 *
 * <p>优先取 {@link ProjectionController#currentPhoneApps()} 上报的应用；投屏未连接或列表为空时，
 * 回退到读取私有 SP {@code phone_app_cache} 与外存缓存文件。两种来源都会跳过
 * {@link AppLabelMap#isJunkPackage} 判定的垃圾包。
 */
public final class PhoneAppList {

    /** 一条手机应用：包名、显示名与小图标。 */
    public static final class PhoneApp {
        public final String pkg;
        public final String label;   // 友好名（或包名兜底）
        public final Bitmap icon;    // 小图标；可能 null

        public PhoneApp(String pkg, String label, Bitmap icon) {
            this.pkg = pkg;
            this.label = label;
            this.icon = icon;
        }

        /** 用标题构造；标题为空时以包名为名。 */
        public static PhoneApp local(String pkg, CharSequence title, Bitmap icon) {
            // A null or empty title falls back to the package name, so the label is non-empty
            // whenever pkg is.
            String lbl = title != null && title.length() != 0 ? title.toString() : pkg;
            return new PhoneApp(pkg, lbl, icon);
        }

        /**
         * Serves as the sort key. It falls back to pkg when label is null or empty, which can
         * happen for entries built with the constructor, such as those taken from the projection
         * list.
         */
        public String displayName() {
            return label != null && label.length() != 0 ? label : pkg;
        }
    }

    /** 加载完成后在主线程回调。 */
    public interface Callback { void onLoaded(List<PhoneApp> apps); }

    /**
     * Preferences file read by labelOf and readPrivate. Its keys are label_, name_ or icon_
     * followed by a package name.
     */
    private static final String SP_NAME = "phone_app_cache";
    /**
     * Looked up directly in the external storage root by readExternal.
     */
    private static final String EXT_FILE = "xiaoxue_desktop_phone_apps.dat";

    /** 小图标统一缩到此边长，控内存与渲染开销。 */
    private static final int ICON_PX = 96;

    /**
     * Main-looper Handler that loadAsync uses to deliver callbacks on the UI thread.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    private PhoneAppList() {}

    /** 把 base64 字节解成按最长边下采样到 {@link #ICON_PX} 的 Bitmap；失败返回 null。 */
    private static Bitmap decodeIcon(String base64) {
        if (base64 == null || base64.length() == 0) return null;
        try {
            byte[] raw = Base64.decode(base64, Base64.DEFAULT);
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the dimensions, so the sample size is chosen without
            // allocating the full bitmap.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(raw, 0, raw.length, o);
            int maxSide = Math.max(o.outWidth, o.outHeight);
            // The sample doubles while the halved side still reaches ICON_PX. For a 512 px source
            // it goes 2 then 4 and stops because 512/8=64 < 96, so it decodes at 128 px. Sources
            // under 192 px keep sample 1.
            int sample = 1;
            while (maxSide / (sample * 2) >= ICON_PX) sample *= 2;
            BitmapFactory.Options real = new BitmapFactory.Options();
            real.inSampleSize = sample;
            real.inPreferredConfig = Bitmap.Config.RGB_565; // 小图标够用且省一半内存
            return BitmapFactory.decodeByteArray(raw, 0, raw.length, real);
        } catch (Throwable ignore) {
            // Any decode failure, including malformed base64, gives a null icon instead of
            // dropping the app.
            return null;
        }
    }

    /* =================== 首选源：投屏 =================== */

    /**
     * 从 {@link ProjectionController#currentPhoneApps()} 取应用列表。
     *
     * <p>返回 {@code null} 表示投屏未连接或读取失败；返回空列表表示投屏在线但没有可用应用。
     */
    private static List<PhoneApp> fromBridge(Context ctx) {
        ProjectionController bridge = ProjectionController.peek();
        if (bridge == null) return null; // 投屏未建 → 让调用方回退
        List<PhoneApp> out = new ArrayList<>();
        try {
            // Any exception while iterating discards the partial list and returns null, which
            // loadFreshSync treats like no projection.
            for (ProjectionController.PhoneApp a : bridge.currentPhoneApps()) {
                // Entries with a null or empty package are dropped. Label and icon are taken as
                // reported, so display may fall back to the package.
                if (a == null || a.pkg == null || a.pkg.length() == 0) continue;
                if (AppLabelMap.isJunkPackage(a.pkg)) continue;
                out.add(new PhoneApp(a.pkg, a.label, a.icon));
            }
        } catch (Throwable ignore) {
            return null;
        }
        sortByName(out);
        return out;
    }

    /** 取应用显示名：垃圾包返回空串；SP 中的有效名称优先，否则用 {@link AppLabelMap} 的名称。 */
    public static String labelOf(Context ctx, String pkg) {
        // Only name_ keys are read here, not label_. A stored name is rejected if it equals the
        // package or AppLabelMap deems it generic, and then AppLabelMap supplies the name.
        if (pkg == null || pkg.length() == 0) return "";
        if (AppLabelMap.isJunkPackage(pkg)) return "";
        if (ctx != null) {
            try {
                SharedPreferences sp = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
                String name = sp.getString("name_" + pkg, null);
                if (name != null && name.length() > 0
                        && !name.equals(pkg)
                        && !AppLabelMap.isGenericLabel(name)) return name;
            } catch (Throwable ignore) {
            }
        }
        return AppLabelMap.labelOf(pkg);
    }

    /* =================== 异步加载 =================== */

    /** 在后台线程调用 {@link #loadFreshSync}，结果回主线程。 */
    public static void loadAsync(final Context ctx, final Callback cb) {
        // Each call starts a new thread. With a null callback the list is still loaded and then
        // discarded.
        new Thread(new Runnable() {
            @Override public void run() {
                final List<PhoneApp> result = loadFreshSync(ctx);
                if (cb == null) return;
                UI.post(new Runnable() {
                    @Override public void run() { cb.onLoaded(result); }
                });
            }
        }).start();
    }

    /**
     * 同步取应用列表（须在后台线程调用）：投屏列表非空时直接返回，否则回退到 {@link #loadSync}。
     */
    public static List<PhoneApp> loadFreshSync(final Context ctx) {
        List<PhoneApp> bridge = fromBridge(ctx);
        // An empty bridge list is treated like a missing bridge, so cached apps are still shown.
        if (bridge != null && !bridge.isEmpty()) return bridge;
        return loadSync(ctx);
    }

    /**
     * 同步读取缓存：合并外存缓存文件与私有 SP（SP 覆盖同包名），
     * 过滤垃圾包与通用标题后按名称排序。
     */
    public static List<PhoneApp> loadSync(Context ctx) {
        // 包名 → [0]=label、[1]=icon base64
        LinkedHashMap<String, String[]> pool = new LinkedHashMap<>();
        // The pool is filled from the file first and the preferences second. Preference keys
        // change file entries in place, and packages found only in preferences are appended after
        // them.
        if (ctx == null) return new ArrayList<>();
        readExternal(pool);
        readPrivate(ctx, pool);

        List<PhoneApp> list = new ArrayList<>();
        for (Map.Entry<String, String[]> en : pool.entrySet()) {
            String pkg = en.getKey();
            String[] vals = en.getValue();
            String label = vals[0];
            // 名称为空或只是包名 → 用 AppLabelMap 的名称
            if (label == null || label.length() == 0 || label.equals(pkg)) label = AppLabelMap.labelOf(pkg);
            // Junk and generic-label checks run after the label is resolved, so an app whose
            // AppLabelMap name is generic is dropped as well.
            if (AppLabelMap.isJunkPackage(pkg)) continue;
            if (AppLabelMap.isGenericLabel(label)) continue;
            // Icons are decoded only for apps that pass the filters; a bad icon string yields a
            // null icon.
            list.add(new PhoneApp(pkg, label, decodeIcon(vals[1])));
        }
        sortByName(list);
        return list;
    }

    /** 读外存缓存文件：一个 JSON 对象，键为包名，值含 {@code label} 与 {@code icon}（base64）。 */
    private static void readExternal(Map<String, String[]> pool) {
        try {
            // Joining the lines drops line breaks, which does not change the tokens of a JSON
            // document.
            File f = new File(Environment.getExternalStorageDirectory(), EXT_FILE);
            if (!f.exists()) return;
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new FileReader(f));
            try {
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
            } finally {
                // The reader is closed in finally. Any exception, from file access or JSON
                // parsing, ends reading and keeps whatever entries were already put.
                br.close();
            }
            JSONObject root = new JSONObject(sb.toString());
            Iterator<String> keys = root.keys();
            while (keys.hasNext()) {
                String pkg = keys.next();
                JSONObject o = root.optJSONObject(pkg);
                // Non-object values are skipped. An empty label becomes the package and an empty
                // icon becomes null, the forms loadSync treats as missing.
                if (o == null) continue;
                String label = o.optString("label", "");
                if (label.length() == 0) label = pkg;
                String icon = o.optString("icon", null);
                if (icon != null && icon.length() == 0) icon = null;
                pool.put(pkg, new String[] { label, icon });
            }
        } catch (Throwable ignore) {}
    }

    /**
     * 读私有 SP：{@code label_<pkg>} / {@code name_<pkg>} 为名称，{@code icon_<pkg>} 为 base64 图标。
     */
    private static void readPrivate(Context ctx, Map<String, String[]> pool) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            Map<String, ?> all = sp.getAll();
            if (all == null) return;
            for (Map.Entry<String, ?> en : all.entrySet()) {
                String key = en.getKey();
                if (key == null) continue;
                int which; String pkg;
                // The prefix lengths 6 and 5 strip label_ and name_ or icon_, so name_a.b gives
                // pkg a.b.
                if (key.startsWith("label_")) { which = 0; pkg = key.substring(6); }
                else if (key.startsWith("name_")) { which = 0; pkg = key.substring(5); }
                else if (key.startsWith("icon_")) { which = 1; pkg = key.substring(5); }
                else continue;
                String[] vals = pool.get(pkg);
                // A package seen only in preferences starts with its package as label and no icon,
                // so a later name_ key can still fill the label.
                if (vals == null) { vals = new String[] { pkg, null }; pool.put(pkg, vals); }
                if (which == 0) {
                    // Values go through String.valueOf, so non-string preference types are used as
                    // their text.
                    String v = String.valueOf(en.getValue());
                    // label_ 总是覆盖；name_ 只在尚无有效名称（空或等于包名）时填入
                    if (vals[0] == null || vals[0].length() == 0 || vals[0].equals(pkg) || key.startsWith("label_")) {
                        vals[0] = v;
                    }
                } else if (vals[1] == null) {
                    vals[1] = String.valueOf(en.getValue());
                }
            }
        } catch (Throwable ignore) {}
    }

    /** 按最长边把 Bitmap 缩到 {@link #ICON_PX}；不需缩放或缩放失败时返回原图。 */
    public static Bitmap shrink(Bitmap src) {
        if (src == null) return null;
        int w = src.getWidth(), h = src.getHeight();
        // Icons within ICON_PX on both sides are returned as the same object.
        if (w <= ICON_PX && h <= ICON_PX) return src;
        try {
            // Example: 200 x 100 gives scale 0.48 and a 96 x 48 result. The max(1, ...) keeps very
            // thin images at least one pixel on each side.
            float scale = (float) ICON_PX / Math.max(w, h);
            int nw = Math.max(1, Math.round(w * scale));
            int nh = Math.max(1, Math.round(h * scale));
            return Bitmap.createScaledBitmap(src, nw, nh, true);
        } catch (Throwable ignore) {
            return src;
        }
    }

    private static void sortByName(List<PhoneApp> list) {
        Collections.sort(list, new Comparator<PhoneApp>() {
            @Override public int compare(PhoneApp a, PhoneApp b) {
                // Compares display names ignoring case. Collections.sort is stable, so equal names
                // keep their pool or bridge order.
                return a.displayName().compareToIgnoreCase(b.displayName());
            }
        });
    }
}
