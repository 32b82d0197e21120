/*
 * Shared base for market activities: dimension helpers, card and backdrop drawables, downloading a
 * chosen app version and offering to install it, and fetching bitmaps. A download picks its URL on
 * the UI thread, streams to a file on a worker thread, then returns to the UI thread to clear the
 * busy flag and prompt installation. Density and scale are read in onCreate, so dp and sp return 0
 * before it runs.
 */
package com.garnevel.carglass;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.garnevel.carglass.model.MarketApp;
import com.garnevel.carglass.net.MarketApi;
import com.garnevel.carglass.net.NetUtil;
import com.garnevel.carglass.util.ApkInstaller;
import com.garnevel.carglass.util.Prefs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;

/** 应用市场 Activity 的共用能力：下载安装、版本选择、位图加载、UI 缩放。 */
public abstract class MarketBaseActivity extends Activity {

    /**
     * True while a download runs; cleared on the UI thread when it ends, success or failure, and
     * blocks further requests meanwhile.
     */
    private boolean mBusy;
    protected float mDensity;
    /**
     * Multiplied into dp and sp; stays 1 until onCreate reads it from preferences.
     */
    protected float mUiScale = 1f;

    // 卡片与文字配色
    protected static final float CARD_R = 16f;
    protected static final int CARD_FILL = 0x14FFFFFF;
    protected static final int CARD_EDGE = 0x22FFFFFF;
    protected static final int ACCENT = 0xFF7FD8FF;
    protected static final int TEXT_MAIN = 0xFFFFFFFF;
    protected static final int TEXT_SUB = 0x99A7B8;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        mDensity = getResources().getDisplayMetrics().density;
        mUiScale = Prefs.getUiScale(this);
    }

    /** 按 density 与用户缩放换算像素/字号 */
    public int dp(float v) { return (int) (v * mDensity * mUiScale + 0.5f); }
    /**
     * Same formula as dp, rounding to nearest: 10 at density 2 and scale 1.5 gives 30.5, truncated
     * to 30.
     */
    public int sp(float v) { return (int) (v * mDensity * mUiScale + 0.5f); }

    /** 深色渐变背景 */
    public void applyBackdrop(View root) {
        // First color at the top, second at the bottom.
        root.setBackgroundDrawable(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF090E18, 0xFF161E30}));
    }

    /** 卡片背景 */
    public Drawable cardBackground() {
        // The face layer is drawn first and inset 2dp from the top; the edge layer with its own
        // fill and stroke covers the full bounds above it.
        GradientDrawable face = new GradientDrawable();
        face.setShape(GradientDrawable.RECTANGLE);
        face.setCornerRadius(CARD_R * mDensity);
        face.setColor(0x2EFFFFFF);
        android.graphics.drawable.GradientDrawable edge = new GradientDrawable();
        edge.setShape(GradientDrawable.RECTANGLE);
        edge.setCornerRadius(CARD_R * mDensity);
        edge.setColor(CARD_FILL);
        // Stroke width is the density truncated but at least 1px, e.g. density 2.75 gives 2.
        edge.setStroke((int) Math.max(1, mDensity), CARD_EDGE);
        android.graphics.drawable.LayerDrawable ld = new android.graphics.drawable.LayerDrawable(
                new Drawable[]{face, edge});
        ld.setLayerInset(0, 0, (int) (2 * mDensity), 0, 0);
        return ld;
    }

    /** 下载 APK 的字节上限（500MB） */
    public long maxBytes() {
        // Computed as a long: 524288000 bytes, passed to the downloader as its size limit.
        return 500L * 1024 * 1024;
    }

    // ---- 下载 / 安装 ----

    /** 下载指定版本到本地 Downloads/CarGlass 再弹安装 */
    public void downloadAndInstall(final MarketApp app, final int versionId) {
        // A request while another download runs is dropped silently.
        if (mBusy) return;
        final String host = Prefs.getMarketHost(this);
        final String base = "https://" + host;
        String url = null;
        String urlHttp = null;
        // The app's own downloadUrl is used only when the version id equals the app id and the URL
        // is non-empty; otherwise the history entry with that id is resolved against the host,
        // falling back to the app's resolved URL if none matches. Each path also derives an HTTP
        // variant.
        if (versionId == app.id && app.downloadUrl != null && app.downloadUrl.length() > 0) {
            url = app.downloadUrl;
            urlHttp = toHttp(url);
        } else {
            MarketApp.Version v = null;
            if (app.history != null) {
                for (MarketApp.Version x : app.history) {
                    if (x.id == versionId) { v = x; break; }
                }
            }
            if (v != null) {
                url = v.resolveDownloadUrl(base);
                urlHttp = toHttp(url);
            } else {
                url = app.resolveDownloadUrl(base);
                urlHttp = toHttp(url);
            }
        }
        final String dUrl = url;
        final String dUrlHttp = urlHttp;
        final File dest = apkFile(app, versionId);
        if (dest == null) {
            Toast.makeText(this, "外部存储不可用，无法下载", Toast.LENGTH_SHORT).show();
            return;
        }
        // Set only after every early return, so a failed setup never leaves the flag stuck.
        mBusy = true;
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Not cancelable, matching the progress callback whose isCancelled always returns false.
        pd.setCancelable(false);
        pd.setMessage("下载 " + app.name + " " + versionLabel(app, versionId));
        pd.setMax(100);
        pd.setProgress(0);
        pd.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Passes both URL forms, the target file and the byte limit; each progress
                // percentage is posted to the UI thread and applied only while the dialog is still
                // showing.
                NetUtil.Result r = MarketApi.downloadApk(dUrl, dUrlHttp, dest, maxBytes(),
                        new NetUtil.Progress() {
                            public void onProgress(final int pct, long got, long total) {
                                runOnUiThread(new Runnable() {
                                    public void run() { if (pd.isShowing()) pd.setProgress(pct); }
                                });
                            }
                            public boolean isCancelled() { return false; }
                        });
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Cleared first so it resets even when the activity is closing and the
                        // rest is skipped.
                        mBusy = false;
                        try { pd.dismiss(); } catch (Throwable ig) {}
                        if (isFinishing() || isDestroyed()) return;
                        if (r.ok) {
                            promptInstall(dest, app.name + " " + versionLabel(app, versionId));
                        } else {
                            Toast.makeText(MarketBaseActivity.this,
                                    "下载失败：" + (r.message == null ? "未知错误" : r.message),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Rejects a missing or empty file, deletes a file that is not a valid APK, makes it readable,
     * then asks before installing.
     */
    private void promptInstall(final File apk, String label) {
        if (!apk.exists() || apk.length() == 0) {
            Toast.makeText(this, "安装包为空", Toast.LENGTH_SHORT).show();
            return;
        }
        // 校验是有效 APK，再给系统安装器读权限
        if (!NetUtil.isApk(apk)) {
            Toast.makeText(this, "下载到的不是有效的安装包", Toast.LENGTH_LONG).show();
            apk.delete();
            return;
        }
        // The false argument lifts the owner-only restriction so other apps, such as the system
        // installer, can read the file; failures are ignored.
        try { apk.setReadable(true, false); } catch (Throwable ig) {}
        if (isFinishing() || isDestroyed()) return;
        new AlertDialog.Builder(this)
                .setTitle("下载完成")
                .setMessage(label + "\n是否立即安装？")
                .setPositiveButton("安装", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { install(apk); }
                })
                .setNegativeButton("稍后", null)
                .show();
    }

    /**
     * A false result from ApkInstaller means no installer could be started, and the user is told
     * to install by hand.
     */
    private void install(File apk) {
        if (!ApkInstaller.install(this, apk)) {
            Toast.makeText(this, "无法调起安装器，请手动安装", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the file <pkg>_<versionId>.apk, using app<id> when the package name is empty: id 12
     * with version 7 gives app12_7.apk. Downloads/CarGlass is tried first and created if absent.
     */
    private File apkFile(MarketApp a, int versionId) {
        String pkg = (a.pkg != null && a.pkg.length() > 0) ? a.pkg : ("app" + a.id);
        String name = pkg + "_" + versionId + ".apk";
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "CarGlass");
        if (dir.exists() || dir.mkdirs()) {
            return new File(dir, name);
        }
        // 回退到自身缓存目录（外部不可写时）
        File dir2 = new File(getCacheDir(), "market");
        dir2.mkdirs();
        return new File(dir2, name);
    }

    /**
     * Returns the version string of the history entry with that id, or the app's current version
     * when none matches.
     */
    private String versionLabel(MarketApp a, int versionId) {
        if (a.history != null) {
            for (MarketApp.Version v : a.history) {
                if (v.id == versionId) return v.version;
            }
        }
        return a.version;
    }

    // ---- 图片加载 ----

    /** 在工作线程同步下载位图，失败返回 null（call 仅可在后台线程） */
    public Bitmap fetchBitmap(String httpsUrl, String httpUrl) {
        // HTTPS is tried first; the HTTP URL is tried only when it is non-null and differs, so
        // otherwise there is a single attempt.
        Bitmap b = decodeBitmap(httpsUrl);
        if (b != null) return b;
        if (httpUrl != null && !httpUrl.equals(httpsUrl)) {
            b = decodeBitmap(httpUrl);
        }
        return b;
    }

    private Bitmap decodeBitmap(String url) {
        InputStream in = null;
        try {
            HttpURLConnection conn = NetUtil.open(url, true);
            int code = conn.getResponseCode();
            // Any status other than 200 yields null, as does any exception; an undecodable body
            // makes decodeStream return null, which is passed on.
            if (code != 200) {
                conn.disconnect();
                return null;
            }
            in = new BufferedInputStream(conn.getInputStream(), 16384);
            Bitmap b = BitmapFactory.decodeStream(in);
            conn.disconnect();
            return b;
        } catch (Throwable t) {
            return null;
        } finally {
            // The stream is closed whether decoding succeeded or not.
            if (in != null) try { in.close(); } catch (Throwable ig) {}
        }
    }

    public static String toHttp(String url) {
        if (url == null) return null;
        return url.replaceFirst("^https://", "http://");
    }
}
