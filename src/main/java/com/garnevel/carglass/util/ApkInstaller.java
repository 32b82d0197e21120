package com.garnevel.carglass.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.File;

/**
 * 调起系统安装器安装 APK：
 *  - Android 7.0+：使用 {@link ApkFileProvider} 提供的 content:// URI；APK 若不在可分享目录内，
 *    先复制到内部缓存根目录（provider 的 URI 只认根目录下的文件名）再生成 URI
 *  - Android 7.0 以下：直接使用 file:// URI
 */
public final class ApkInstaller {

    private ApkInstaller() {}

    /**
     * 启动系统安装器安装已下载的 APK。
     * @return 是否成功调起
     */
    public static boolean install(Context ctx, File apk) {
        try {
            // This applies the same non-empty rule as the provider, so an empty file fails early
            // with a clear log entry.
            if (apk == null || !apk.exists() || apk.length() <= 0) {
                CrashLog.step("调起安装器失败：APK 不存在或为空");
                return false;
            }
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(uriFor(ctx, apk), "application/vnd.android.package-archive");
            // NEW_TASK is required because ctx may not be an Activity.
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // 向安装器授予 content:// URI 的临时读取权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            ctx.startActivity(install);
            return true;
        } catch (Throwable t) {
            CrashLog.step("!! 调起安装器失败：" + t);
            return false;
        }
    }

    /** 取安装 Intent 使用的 Uri：7.0 以下用 file://；否则用 ApkFileProvider 的 content://，必要时先复制到可分享目录；仍不行则抛出异常。 */
    private static Uri uriFor(Context ctx, File apk) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Uri.fromFile(apk);
        }
        Uri shared = ApkFileProvider.shareUri(ctx, apk);
        if (shared != null) return shared;
        // APK 不在可分享根目录下 —— 复制到缓存根目录后再生成 URI
        File shareable = copyToShareDir(ctx, apk);
        if (shareable != null) {
            Uri uri = ApkFileProvider.shareUri(ctx, shareable);
            if (uri != null) return uri;
        }
        // This exception is caught in install, which then returns false.
        throw new IllegalArgumentException("APK 不在可分享目录内：" + apk);
    }

    /** 把 APK 复制到内部缓存根目录，返回复制后的 File；失败返回 null。 */
    private static File copyToShareDir(Context ctx, File src) {
        try {
            File shareDir = ctx.getCacheDir();
            shareDir.mkdirs();
            // A file of the same name already in the cache directory is overwritten.
            File dst = new File(shareDir, src.getName());
            java.io.InputStream in = null;
            java.io.OutputStream out = null;
            try {
                in = new java.io.FileInputStream(src);
                out = new java.io.FileOutputStream(dst);
                // read returns -1 at end of stream, which ends the loop.
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            } finally {
                if (in != null) try { in.close(); } catch (Throwable ignore) {}
                if (out != null) try { out.close(); } catch (Throwable ignore) {}
            }
            // An IO error while copying reaches the outer catch and returns null, and a partly
            // written dst is left in place.
            return dst;
        } catch (Throwable t) {
            CrashLog.step("" + t);
            return null;
        }
    }
}
