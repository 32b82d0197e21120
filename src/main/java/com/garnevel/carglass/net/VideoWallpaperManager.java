/*
 * Runs video wallpaper downloads and local imports on background threads, then checks each
 * resulting MP4 and, on success, records it in Prefs as a gallery entry with the video wallpaper
 * switched on and muted. Both entry points return a Handle whose volatile flag the worker polls.
 * They report progress and the final outcome through a Callback, and every callback is posted to
 * the main looper. validate decides whether a file is rejected, while riskNote only builds an
 * advisory message from the same Mp4Probe data.
 */
package com.garnevel.carglass.net;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.garnevel.carglass.util.CrashLog;
import com.garnevel.carglass.util.Prefs;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 视频壁纸的下载 / 本地导入 / 校验管理。
 *
 * 行为：
 *  - 下载或导入成功 → 自动写入 "视频画廊" 清单 + 启用视频壁纸（默认静音）；
 *  - 进度通过回调在主线程推送，下载/导入中可通过 Handle 取消；
 *  - 大小上限 200MB。
 *
 * 校验：
 *  - 读 MP4 元数据判断可播性，并可给出兼容性风险提示（如非 Baseline H.264 在 4.4 上可能黑屏）；
 *  - 校验结果写入 CrashLog。
 */
public final class VideoWallpaperManager {

    /**
     * Equals 200 × 1024 × 1024 bytes. It is passed to NetUtil.download as the cap, and importLocal
     * aborts once the copied total exceeds it, so the message reads 209715200 / 1048576 = 200MB.
     */
    public static final long MAX_BYTES = 209715200L;   // 200MB 上限

    public interface Callback {
        /** 进度更新（主线程）。percent = -1 表示无法估算进度，只显示已处理的大小。 */
        void onProgress(int percent, String note);
        /** 结束（主线程）。ok=true 时已自动加入画廊并启用；msg 给用户看。 */
        void onDone(boolean ok, String msg);
    }

    public static class Handle {
        /**
         * Volatile because cancel() runs on the caller's thread while the worker threads read the
         * flag between chunks.
         */
        volatile boolean cancelled;
        public void cancel() { cancelled = true; }
        public boolean isCancelled() { return cancelled; }
    }

    private VideoWallpaperManager() {}

    /**
     * Bound to the main looper so every Callback invocation runs on the UI thread, whichever
     * worker calls finish or postProgress.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * A null callback means no notification; onDone is posted rather than invoked, so it never
     * runs on the worker thread.
     */
    private static void finish(final Callback cb, final boolean ok, final String msg) {
        if (cb == null) return;
        MAIN.post(new Runnable() { public void run() { cb.onDone(ok, msg); } });
    }

    private static void postProgress(final Callback cb, final int pct, final String note) {
        if (cb == null) return;
        MAIN.post(new Runnable() { public void run() { cb.onProgress(pct, note); } });
    }

    /**
     * Close failures are swallowed because this runs on cleanup paths where the outcome is already
     * decided.
     */
    private static void close(Closeable c) {
        if (c == null) return;
        try { c.close(); } catch (Throwable ignored) {}
    }

    private static File newVideoFile(Context ctx) {
        // nanoTime 低 16 位 + 毫秒时间戳低 16 位，再配上毫秒时间戳作文件名
        String rnd = Integer.toHexString((int) (System.nanoTime() & 0xffff))
                + Integer.toHexString((int) (System.currentTimeMillis() & 0xffff));
        return new File(Prefs.videoDir(ctx), "v" + System.currentTimeMillis() + "_" + rnd + ".mp4");
    }

    /**
     * 下载视频，下载后经 validate 校验。
     * - HTTPS → HTTP 降级是否允许取决于用户设置
     */
    public static Handle downloadRemote(final Context ctx, final String url, final Callback cb) {
        // The handle is returned as soon as the thread starts, so cancel can be called
        // immediately; here only the NetUtil progress hook reads it.
        final Handle handle = new Handle();
        new Thread(new Runnable() {
            @Override public void run() {
                String u = url == null ? "" : url.trim();
                // Input errors are reported through finish on the worker thread rather than
                // thrown, so the caller still gets a Handle.
                if (u.length() == 0) { finish(cb, false, "请先填写视频地址"); return; }
                if (!u.startsWith("http://") && !u.startsWith("https://")) {
                    finish(cb, false, "地址必须以 http:// 或 https:// 开头"); return;
                }

                postProgress(cb, 0, "开始下载…");
                File target = newVideoFile(ctx);
                // The download runs synchronously on this worker thread with the size cap, the
                // user's downgrade setting and the cancel flag exposed through isCancelled.
                NetUtil.Result r = NetUtil.download(u, target, MAX_BYTES, Prefs.isVideoAllowDowngrade(ctx),
                        new NetUtil.Progress() {
                            @Override public void onProgress(int percent, long done, long total) {
                                // Sizes are whole MB: done = 7340032 and total = 20971520 give
                                // "已下载 7MB / 20MB", and an unknown total (≤ 0) drops the second
                                // half.
                                String note = "已下载 " + (done / (1024 * 1024)) + "MB"
                                        + (total > 0 ? " / " + total / (1024 * 1024) + "MB" : "");
                                postProgress(cb, percent, note);
                            }
                            @Override public boolean isCancelled() { return handle.cancelled; }
                        });

                // NetUtil's own failure message goes straight to the user.
                if (!r.ok) { finish(cb, false, r.message); return; }
                String err = validate(ctx, target);
                if (err != null) {
                    // A file that fails validation is removed so it never reaches the gallery.
                    target.delete();
                    finish(cb, false, "文件无法播放：" + err);
                    return;
                }
                // —— 下载成功：自动加入画廊并启用视频壁纸，然后汇报完成 ——
                Prefs.setVideoKind(ctx, "remote");
                // Only the remote path records a source URL; the gallery stores just the file
                // name.
                Prefs.setVideoUrl(ctx, u);
                Prefs.addVideoToGallery(ctx, target.getName());
                Prefs.setVideoWallpaperOn(ctx, true);
                Prefs.setVideoMuted(ctx, true);
                CrashLog.step("视频壁纸下载成功：" + u + " → " + target.getAbsolutePath());
                finish(cb, true, "下载完成，已加入画廊并启用");
            }
        }, "video-download").start();
        return handle;
    }

    /** 本地导入（系统文件选择器返回的 content:// / file:// Uri）。 */
    public static Handle importLocal(final Context ctx, final Uri uri, final Callback cb) {
        final Handle handle = new Handle();
        // A null uri is answered without starting a thread, so the returned handle has nothing to
        // cancel.
        if (uri == null) { finish(cb, false, "没有拿到文件"); return handle; }
        new Thread(new Runnable() {
            @Override public void run() {
                postProgress(cb, -1, "正在导入…");
                File target = newVideoFile(ctx);
                // Copying into a .tmp sibling keeps a partial file from appearing under the final
                // .mp4 name.
                File tmp = new File(target.getAbsolutePath() + ".tmp");
                InputStream in = null; FileOutputStream out = null;
                try {
                    in = ctx.getContentResolver().openInputStream(uri);
                    if (in == null) {
                        finish(cb, false, "无法读取该文件（可能是权限受限的目录）");
                        return;
                    }
                    out = new FileOutputStream(tmp);
                    byte[] buf = new byte[16 * 1024];
                    long total = 0L;
                    int last = -1;
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        // Cancellation is checked once per chunk, before writing; the finally
                        // block then removes the partial tmp file.
                        if (handle.cancelled) { finish(cb, false, "已取消"); return; }
                        out.write(buf, 0, n);
                        total += n;
                        // The cap is checked after writing, so the abort happens on the first
                        // chunk that pushes the total past 200MB.
                        if (total > MAX_BYTES) {
                            finish(cb, false, "文件超过 " + (MAX_BYTES / (1024 * 1024)) + "MB 上限");
                            return;
                        }
                        // This is true only within buf.length bytes after each 5MB boundary.
                        // Because total grows by at most 16384 per read, it cannot skip a window,
                        // and last stops repeat posts: totals 5242880 and 5251072 both give mb 5
                        // but post once.
                        if (((total % (5 * 1024 * 1024)) < buf.length)) {
                            int mb = (int) (total / 1024 / 1024);
                            if (mb != last) { last = mb; postProgress(cb, -1, "已导入 " + mb + "MB"); }
                        }
                    }
                    out.flush();
                    // sync forces the bytes to storage before the rename publishes the file.
                    out.getFD().sync();
                    close(out); out = null;
                    close(in); in = null;
                    // Clears any file already at the target name before renameTo, which can fail
                    // when the destination exists.
                    if (target.exists() && !target.delete()) {
                        finish(cb, false, "无法覆盖旧视频文件"); return;
                    }
                    if (!tmp.renameTo(target)) {
                        finish(cb, false, "保存失败"); return;
                    }
                    // Validation runs on the renamed file, so a rejected import is deleted from
                    // its final location.
                    String err = validate(ctx, target);
                    if (err != null) {
                        target.delete();
                        finish(cb, false, "文件无法播放：" + err);
                        return;
                    }
                    // 自动加入画廊 + 启用视频壁纸
                    Prefs.setVideoKind(ctx, "local");
                    Prefs.addVideoToGallery(ctx, target.getName());
                    Prefs.setVideoWallpaperOn(ctx, true);
                    Prefs.setVideoMuted(ctx, true);
                    CrashLog.step("视频壁纸导入成功：" + uri + " → " + target.getAbsolutePath());
                    finish(cb, true, "导入完成，已加入画廊并启用");
                } catch (Throwable t) {
                    // Any exception becomes a message such as "导入失败：IOException" followed by its
                    // message when one is present.
                    finish(cb, false, "导入失败：" + t.getClass().getSimpleName()
                            + (t.getMessage() != null ? " " + t.getMessage() : ""));
                } finally {
                    close(out);
                    close(in);
                    // Removes the partial copy when no final file was produced, such as after
                    // cancellation, the size cap or an exception while copying.
                    if (tmp.exists() && !target.exists()) tmp.delete();
                }
            }
        }, "video-import").start();
        return handle;
    }

    /**
     * 给用户的"兼容性风险提示"，针对安卓 4.4 车机的视频播放问题。
     *
     * 检测：非 Baseline H.264（平台不保证的编码）/ 缺音轨 / moov 非 faststart。
     *
     * 返回 null 表示没有发现这些风险；非 ISO 容器或解析不出 codec 时也返回 null。
     */
    public static String riskNote(File f) {
        if (f == null) return null;
        Mp4Probe p = Mp4Probe.of(f);
        if (!p.isIsoMedia || p.codec.length() == 0) return null;   // 非 MP4 / 解析不出 codec，本提示不管
        List<String> items = new ArrayList<String>();
        // A false platformGuaranteed flag adds the codec item; profileIdc > 0 means an H.264
        // profile was parsed, so its name is appended.
        if (!p.platformGuaranteed) {
            StringBuilder sb = new StringBuilder();
            sb.append("编码为 ").append(p.codec.toUpperCase(Locale.US));
            if (p.profileIdc > 0) {
                sb.append(" / H.264 ").append(p.profileName()).append(" Profile");
            }
            sb.append("，安卓 4.4 只保证 H.264 Baseline Profile");
            items.add(sb.toString());
        }
        if (!p.hasAudioTrack) {
            items.add("视频没有音轨（纯视频），部分 4.4 车机会因缺播放时钟而黑屏");
        }
        if (p.moovAfterMdat) {
            items.add("moov 在文件尾部（非 faststart），部分 4.4 在本地文件上会卡住不出首帧");
        }
        // With no findings, the ffmpeg advice is omitted entirely.
        if (items.isEmpty()) return null;
        StringBuilder sb = new StringBuilder();
        sb.append("提示：");
        // Items are joined with a full-width semicolon, so two findings give "提示：A；B。", followed
        // by the ffmpeg command.
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) sb.append("；");
            sb.append(items.get(i));
        }
        sb.append("。若桌面显示黑屏（静态壁纸仍在），可用 ffmpeg 无损处理后再传："
                + "加静音音轨并前置 moov —— ");
        sb.append("ffmpeg -i 输入.mp4 -f lavfi -i anullsrc=channel_layout=mono:sample_rate=44100 "
                + "-c:v copy -c:a aac -shortest -movflags +faststart 输出.mp4");
        return sb.toString();
    }

    /**
     * 校验：返回 null 表示可放行；返回字符串表示不能直接播的具体原因。
     * 只在文件为空/不存在、缺 moov、或确认没有视频轨时拦住；放行时写一条诊断日志进 CrashLog。
     */
    public static String validate(Context ctx, File f) {
        // A zero-length file is rejected before probing, so Mp4Probe never parses an empty file
        // here.
        if (f == null || !f.exists() || f.length() <= 0) {
            return "文件为空或不存在（上传可能中途断了）";
        }
        Mp4Probe p = Mp4Probe.of(f);
        // 完全不是 MP4 容器 → 放行，由播放层处理
        if (!p.isIsoMedia) {
            CrashLog.step("视频校验：非 ISO 容器，放行交给播放层：" + f.getName());
            return null;
        }
        // moovMissing is tested before the track check because without moov there are no tracks to
        // inspect.
        if (p.moovMissing) return "文件不完整（没有找到 moov，上传被截断）";
        // 编码兼容性（如非 Baseline H.264）不在这里拦截，见 riskNote
        if (p.moovParsed && !p.hasVideoTrack) return "文件里没有视频轨（可能只有音频）";
        // The probe summary is logged only when the file is accepted; rejections return their
        // reason without a log entry here.
        CrashLog.step("视频校验通过：" + f.getName() + " → " + p.describe());
        return null;
    }
}
