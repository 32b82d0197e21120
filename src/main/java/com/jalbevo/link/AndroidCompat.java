/*
 * Gates overlay permission, overlay window type and view elevation on the SDK level, reaching
 * newer APIs through reflection. Any reflection failure falls back to a permissive or older
 * default instead of throwing.
 */
package com.jalbevo.link;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

/**
 * 兼容辅助类：通过反射调用高版本 API，反射失败时回退到默认值。
 */
final class AndroidCompat {

    private AndroidCompat() {}

    /** 是否允许应用绘制悬浮窗。API 23 以下或反射失败时视为允许。 */
    public static boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT < 23) return true;
        try {
            // Reached through reflection; any failure returns true, the same answer as on versions
            // below 23.
            java.lang.reflect.Method m = Settings.class.getMethod("canDrawOverlays", Context.class);
            Object result = m.invoke(null, context);
            return result instanceof Boolean && (Boolean) result;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * 悬浮窗的窗口类型。
     * API 26+ 优先使用 {@code TYPE_APPLICATION_OVERLAY}，老版本用 {@code TYPE_PHONE}。
     */
    public static int getOverlayWindowType() {
        if (Build.VERSION.SDK_INT < 26) {
            return WindowManager.LayoutParams.TYPE_PHONE;
        }
        try {
            // Read reflectively; if the field is absent, TYPE_PHONE is used as on older versions.
            return WindowManager.LayoutParams.class.getField("TYPE_APPLICATION_OVERLAY").getInt(null);
        } catch (Throwable ignored) {
            return WindowManager.LayoutParams.TYPE_PHONE;
        }
    }

    /**
     * 设置 View 的高程/平移 Z。API 21+ 才有 setElevation / setTranslationZ。
     *
     * @param elevation 高程值，乘以 density 后生效
     * @param translationZ 平移 Z，乘以 density 后生效
     * @param density 密度因子
     */
    public static void setViewZ(View view, float elevation, float translationZ, float density) {
        if (view == null || Build.VERSION.SDK_INT < 21) return;
        // The two calls are tried separately, so a failure of setElevation does not skip
        // setTranslationZ. Values are scaled by density, for example 4 × 2.0 = 8 px.
        try {
            java.lang.reflect.Method m = View.class.getMethod("setElevation", float.class);
            m.invoke(view, elevation * density);
        } catch (Throwable ignored) {}
        try {
            java.lang.reflect.Method m = View.class.getMethod("setTranslationZ", float.class);
            m.invoke(view, translationZ * density);
        } catch (Throwable ignored) {}
    }
}
