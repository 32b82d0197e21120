package com.garnevel.carglass.util;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * 把本应用 APK 以 content:// URI 只读地暴露给系统安装器的 ContentProvider。
 *
 * <p>URI 格式为 {@code content://<AUTHORITY>/apk/<根代号>/<文件名>}，根代号对应以下根目录：</p>
 * <ul>
 *   <li>公共下载目录下的 CarGlass 子目录</li>
 *   <li>外部缓存目录 getExternalCacheDir()</li>
 *   <li>内部缓存目录 getCacheDir()</li>
 *   <li>内部缓存下的 market 子目录</li>
 * </ul>
 *
 * <p>解析时校验文件名、规范路径必须位于根目录内，且文件存在并非空。</p>
 */
public class ApkFileProvider extends ContentProvider {

    /** provider authority，须与 manifest 一致 */
    public static final String AUTHORITY = "com.garnevel.carglass.apkprovider";

    /** 根目录路径段 */
    private static final String SEG_DL    = "";
    private static final String SEG_EXTCACHE = "";
    private static final String SEG_CACHE = "";
    private static final String SEG_MARKET = "";

    /* ------------------------------------------------------------------
     * ContentProvider 基本实现
     * ------------------------------------------------------------------ */

    @Override
    public boolean onCreate() {
        // There is no setup, because the root directories are resolved on each request through
        // getContext.
        return true;
    }

    /**
     * Returns the same MIME type for every URI, even ones fileFor would reject, without touching
     * the filesystem.
     */
    @Override
    public String getType(Uri uri) {
        // 一律按 APK 类型返回
        return "application/vnd.android.package-archive";
    }

    /**
     * 以只读方式打开 URI 对应的文件，mode 参数被忽略。
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = fileFor(uri);
        // A FileNotFoundException from fileFor propagates to the caller, and any file that passes
        // is opened read-only.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * 返回文件名与大小；URI 无法解析为有效文件时返回空游标。
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = fileFor(uri);
        } catch (FileNotFoundException e) {
            // A URI that cannot be resolved gets a zero-row cursor with the two standard columns
            // instead of an exception.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME,OpenableColumns.SIZE},0);
            return cursor;
        }
        if (projection == null) {
            // A null projection means both the display name and the size columns.
            projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            String column = projection[i];
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                row[i] = file.getName();
            } else if (OpenableColumns.SIZE.equals(column)) {
                // The size is read from the file at query time, so it reflects the current length.
                row[i] = Long.valueOf(file.length());
            } else {
                // Unknown columns are null so that the row length always equals the projection
                // length.
                row[i] = null;
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    // 不支持插入/更新/删除
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    /**
     * Update and delete are no-ops that report zero rows affected.
     */
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    @Override public int delete(Uri uri, String where, String[] args) { return 0; }

    /* ------------------------------------------------------------------
     * URI 解析 + 校验
     * ------------------------------------------------------------------ */

    /**
     * 把路径解析为真实 File 对象。路径格式：
     * {@code content://<AUTHORITY>/apk/<根代号>/<文件名>}
     */
    private File fileFor(Uri uri) throws FileNotFoundException {
        // A URI with authority AUTHORITY and path apk/x/app.apk gives the segments [apk, x,
        // app.apk]. A name under a subfolder adds a segment and fails the size check below.
        List<String> segments = uri.getPathSegments();
        // 格式：{"apk", "<根代号>", "<文件名>"}
        if (segments == null || segments.size() != 3 || !"apk".equals(segments.get(0))) {
            throw new FileNotFoundException("" + uri);
        }
        String root = segments.get(1);
        String name = segments.get(2);
        // 文件名不能含路径分隔符或 ..，防止逃逸出根目录
        if (name == null || name.length() == 0 || name.contains("/") || name.contains("\\")
                || name.contains("..")) {
            throw new FileNotFoundException("非法文件名：" + name);
        }

        // The cache roots need a Context. If getContext returns null they become null and are
        // rejected by the rootDir check.
        Context ctx = getContext();

        File rootDir;
        if (SEG_DL.equals(root)) {
            rootDir = publicDownloadDir();          // 公共下载目录
        } else if (SEG_EXTCACHE.equals(root)) {     // 外部缓存根
            rootDir = ctx != null ? ctx.getExternalCacheDir() : null;
        } else if (SEG_CACHE.equals(root)) {        // 内部缓存根
            rootDir = ctx != null ? ctx.getCacheDir() : null;
        } else if (SEG_MARKET.equals(root)) {       // 内部缓存下的 market 子目录
            rootDir = ctx != null ? new File(ctx.getCacheDir(), "market") : null;
        } else {
            throw new FileNotFoundException("" + root);
        }

        // An external cache directory can also be null when that storage is unavailable.
        if (rootDir == null) throw new FileNotFoundException("根目录不可用");

        // 规范路径必须位于根目录之内
        File file = new File(rootDir, name);
        try {
            // The canonical path resolves symlinks and dot segments. The separator appended to the
            // root keeps a sibling from matching: a root of /a/cache does not match
            // /a/cache2/x.apk.
            String canonFile = file.getCanonicalPath();
            String canonRoot = rootDir.getCanonicalPath() + File.separator;
            if (!canonFile.startsWith(canonRoot)) {
                throw new FileNotFoundException("");
            }
        } catch (IOException e) {
            throw new FileNotFoundException("" + e);
        }
        // Empty files are refused, which is the same rule ApkInstaller applies before building an
        // intent.
        if (!file.exists() || file.length() <= 0) {
            throw new FileNotFoundException("文件不存在或为空：" + name);
        }
        return file;
    }

    /** 规范路径是否位于 root 之内 */
    private static boolean inRoot(String canonFile, File root) throws IOException {
        // A null root never contains any path.
        if (root == null) return false;
        String canonRoot = root.getCanonicalPath() + File.separator;
        return canonFile.startsWith(canonRoot);
    }

    /** 公共下载目录下的 CarGlass 子目录 */
    private static File publicDownloadDir() {
        // This directory is shared by fileFor and rootSegmentFor, so both agree on the download
        // root.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "CarGlass");
    }

    /* ------------------------------------------------------------------
     * 公共：根目录解析 + 构造 content:// URI
     * ------------------------------------------------------------------ */

    /**
     * 返回给定 File 所在根目录的路径段，不属于已知根返回 null。
     */
    public static String rootSegmentFor(Context ctx, File file) {
        // The first matching root wins. The market directory lies inside the cache directory, so
        // the cache branch checks it again to return the more specific code.
        try {
            String canon = file.getCanonicalPath();
            // 依次判断公共下载目录、外部缓存、内部缓存
            if (inRoot(canon, publicDownloadDir()))
                return SEG_DL;
            // getExternalCacheDir can return null, and that case skips the external-cache root.
            File ext = ctx.getExternalCacheDir();
            if (ext != null && inRoot(canon, ext))
                return SEG_EXTCACHE;
            if (inRoot(canon, ctx.getCacheDir()))
                // 内部缓存下的 market 子目录单独对应
                return canon.startsWith(new File(ctx.getCacheDir(), "market").getCanonicalPath()
                        + File.separator) ? SEG_MARKET : SEG_CACHE;
        } catch (Throwable ignore) {
        }
        // Any failure, such as an IOException from getCanonicalPath, gives null just like an
        // unknown location.
        return null;
    }

    /**
     * 构造供安装器使用的 content:// URI；
     * 文件不在已知根目录下时返回 null。
     */
    public static Uri shareUri(Context ctx, File file) {
        // The URI keeps only the file name, so it resolves in fileFor only when the file sits
        // directly in its root directory.
        String root = rootSegmentFor(ctx, file);
        if (root == null) return null;
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(AUTHORITY)
                .path("apk/" + root + "/" + file.getName())
                .build();
    }
}
