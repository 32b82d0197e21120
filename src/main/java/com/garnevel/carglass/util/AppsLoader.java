/*
 * Lists the device's launcher activities as AppInfo records. It runs either through AsyncTask or
 * synchronously through loadSync. doInBackground queries the package manager, drops this app and,
 * unless asked to keep them, system apps, then sorts with the collator from newCollator.
 * onPostExecute passes the result to the Callback. loadSync calls the same doInBackground on the
 * caller's thread, so both paths filter and sort the same way.
 */
package com.garnevel.carglass.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;

import com.garnevel.carglass.model.AppInfo;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class AppsLoader extends AsyncTask<Void, Void, List<AppInfo>> {

    public interface Callback {
        void onAppsLoaded(List<AppInfo> apps);
    }

    private final Context mContext;
    private final Callback mCallback;
    private final String mSelfPackage;
    private final boolean mIncludeSystemApps;

    public AppsLoader(Context context, Callback callback) {
        this(context, callback, false);
    }

    public AppsLoader(Context context, Callback callback, boolean includeSystemApps) {
        // Only the application context is kept. The caller's package name is read once here and
        // later used to exclude this app from the list.
        mContext = context.getApplicationContext();
        mCallback = callback;
        mSelfPackage = context.getPackageName();
        mIncludeSystemApps = includeSystemApps;
    }

    /**
     * An app counts as system if it has FLAG_SYSTEM or its APK sits under a system-style
     * partition, and a null info counts as non-system. The "/system_" prefix also matches paths
     * such as "/system_ext/...".
     */
    public static boolean isSystemApp(ApplicationInfo info) {
        if (info == null) return false;
        if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) return true;

        String sourceDir = info.sourceDir;
        if (sourceDir == null) return false;
        return sourceDir.startsWith("/system/")
                || sourceDir.startsWith("/system_")
                || sourceDir.startsWith("/vendor/")
                || sourceDir.startsWith("/oem/")
                || sourceDir.startsWith("/product/")
                || sourceDir.startsWith("/cust/");
    }

    public static List<AppInfo> loadSync(Context context) {
        return loadSync(context, false);
    }

    public static List<AppInfo> loadSync(Context context, boolean includeSystemApps) {
        // Runs doInBackground on the calling thread, and the null callback is harmless because
        // onPostExecute is never reached here. Any exception becomes an empty list.
        AppsLoader loader = new AppsLoader(context, null, includeSystemApps);
        try {
            return loader.doInBackground();
        } catch (Exception e) {
            return new ArrayList<AppInfo>();
        }
    }

    /**
     * 在后台线程中加载设备上所有可启动的应用列表，过滤掉自身（未要求包含系统应用时也过滤系统应用），并按中文拼音顺序排序。
     *
     * <p>该方法使用 Android 的 PackageManager 查询所有具有 LAUNCHER 分类的 Activity，
     * 提取应用的包名、入口 Activity 类名和可读标签，封装为 AppInfo 列表。
     * 排序时优先使用中文拼音排序器（通过Collator），若不可用则回退到忽略大小写的字符串比较，
     * 最终以包名和类名作为次级排序保证稳定性。</p>
     *
     * @param params 可变参数，当前实现中未使用，传入空数组即可
     * @return 应用信息列表，按显示名称排序，若查询失败则返回空列表
     */
    @Override
    public List<AppInfo> doInBackground(Void... params) {
        PackageManager pm = mContext.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> resolveInfos;
        try {
            resolveInfos = pm.queryIntentActivities(intent, 0);
        } catch (Throwable t) {
            CrashLog.step("!! queryIntentActivities 失败: " + t);
            return new ArrayList<AppInfo>();
        }
        CrashLog.step("应用枚举 " + (resolveInfos == null ? 0 : resolveInfos.size()) + " 个");
        List<AppInfo> apps = new ArrayList<AppInfo>(resolveInfos.size());

        // Each ResolveInfo is one launcher activity, so an app with two launcher activities gives
        // two entries that differ by class name.
        for (ResolveInfo ri : resolveInfos) {
            if (ri == null || ri.activityInfo == null) continue;
            ApplicationInfo appInfo = ri.activityInfo.applicationInfo;
            // Filtering uses the broader isSystemApp test, but isSystem below records only
            // FLAG_SYSTEM. So a flagless app under /vendor/ that is kept when system apps are
            // included reads isSystem false.
            if (!mIncludeSystemApps && isSystemApp(appInfo)) continue;
            String pkg = ri.activityInfo.packageName;
            if (pkg == null || pkg.equals(mSelfPackage)) continue;

            CharSequence label;
            try {
                label = ri.loadLabel(pm);
            } catch (Throwable t) {
                CrashLog.step("!! loadLabel 失败 pkg=" + pkg + " : " + t);
                label = pkg;
            }
            AppInfo app = new AppInfo(label, pkg, ri.activityInfo.name);
            app.isSystem = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            apps.add(app);
        }

        // 按中文拼音排序；API 21+ 用 zh-u-co-pinyin locale
        final Collator collator = newCollator();
        Collections.sort(apps, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo a, AppInfo b) {
                int r;
                if (collator != null) {
                    r = collator.compare(a.label.toString(), b.label.toString());
                } else {
                    r = a.label.toString().compareToIgnoreCase(b.label.toString());
                }
                // Example: two entries both labelled "Maps" sort with package "a.b" before "c.d",
                // and within one package the class name decides. This makes the order repeatable.
                if (r != 0) return r;
                // tie-break 包名 + activity
                r = a.packageName.compareTo(b.packageName);
                if (r != 0) return r;
                return a.className.compareTo(b.className);
            }
        });

        return apps;
    }

    public static Collator newCollator() {
        // The pinyin collation tag is tried only from API 21. Older devices, or a throw, fall
        // through to the simplified-Chinese collator.
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                Locale pinyin = Locale.forLanguageTag("zh-u-co-pinyin");
                Collator c = Collator.getInstance(pinyin);
                // PRIMARY strength compares base letters only, so labels that differ only in case
                // or accents tie and go to the package tie-break.
                c.setStrength(Collator.PRIMARY);
                return c;
            } catch (Throwable ignore) { /* fallthrough */ }
        }
        try {
            Collator c = Collator.getInstance(Locale.SIMPLIFIED_CHINESE);
            c.setStrength(Collator.PRIMARY);
            return c;
        } catch (Throwable ignore) {
            try {
                // The US fallback keeps its default strength, and a null return makes the
                // comparator use compareToIgnoreCase.
                return Collator.getInstance(Locale.US);
            } catch (Throwable ignore2) {
                return null;
            }
        }
    }

    @Override
    public void onPostExecute(List<AppInfo> result) {
        if (mCallback != null) mCallback.onAppsLoaded(result);
    }
}
