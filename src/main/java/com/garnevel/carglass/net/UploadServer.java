/*
 * Runs a small HTTP server on the device so that a phone on the same hotspot or WiFi can open a
 * web page and upload images or videos that replace the home-screen wallpaper, the video
 * wallpaper, or a Dock icon. start() binds on a background thread that runs acceptLoop(), and each
 * connection gets its own thread running handle(). GET requests get the page, and multipart POST
 * bodies go through handleUpload(), which splits parts with copyPart() and saves them via
 * saveFile() or saveDockIcon(). Successful saves update Prefs, broadcast a refresh intent and
 * notify the Listener on the main thread.
 */
package com.garnevel.carglass.net;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.garnevel.carglass.task.PhoneAppList;
import com.garnevel.carglass.util.CrashLog;
import com.garnevel.carglass.util.Prefs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

/**
 * 热点上传：开车在自己热点下，连网页传照片/视频来替换主屏壁纸和视频壁纸。
 */
public final class UploadServer {

    /**
     * Port used both for binding the ServerSocket and in the addresses listed on the web page;
     * start() logs and returns false if it cannot be bound.
     */
    public static final int PORT = 8899;

    /**
     * 8 KB; sizes the socket read buffer and the copy buffer in copyPart(), and, plus slack, the
     * pushback buffer created in handle().
     */
    private static final int BUFSZ = 8 * 1024;
    // 不限制单个上传文件的大小
    private static final long NO_LIMIT = Long.MAX_VALUE;

    /**
     * notifyChanged() posts this callback to the main looper, so implementations run on the UI
     * thread; the shown code only ever passes ok = true.
     */
    public interface Listener {
        void onUploaded(boolean ok, String kind, String message);
    }

    /**
     * Application context taken from the constructor argument; used for Prefs, broadcasts and
     * PackageManager lookups.
     */
    private final Context mApp;
    /**
     * Main-looper handler used only to deliver Listener callbacks.
     */
    private final Handler mMain = new Handler(Looper.getMainLooper());
    /**
     * Written by the server thread after binding and cleared by stop(); volatile because start(),
     * acceptLoop() and stop() run on different threads.
     */
    private volatile ServerSocket mServer;
    /**
     * Set true by the server thread only after a successful bind and cleared by stop(); start()
     * polls it and acceptLoop() exits once it turns false.
     */
    private volatile boolean mRunning;
    /**
     * notifyChanged() copies it into a local before posting, so the posted runnable keeps the
     * listener present at that moment even if setListener() changes it later.
     */
    private volatile Listener mListener;

    public UploadServer(Context context) { mApp = context.getApplicationContext(); }

    public boolean isRunning()       { return mRunning; }
    public void setListener(Listener listener) { mListener = listener; }

    /**
     * Returns true at once if already running. Otherwise it blocks the caller for up to 2000 ms,
     * polling every 20 ms (about 100 checks), until the server thread reports a bind. If binding
     * fails, mRunning never becomes true, so the caller waits the full two seconds and then gets
     * false.
     */
    public boolean start() {
        if (mRunning) return true;
        // A one-element array lets the anonymous Runnable write the bind result back to this
        // method.
        final boolean[] ok = new boolean[1];
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    // Binds on all local interfaces at PORT; any failure, such as the port being
                    // taken, is logged and ends the thread.
                    ServerSocket ss = new ServerSocket(PORT);
                    ss.setReuseAddress(true);
                    mServer = ss;
                    ok[0] = true;
                } catch (Throwable e) {
                    CrashLog.step("!! 热点上传端口 " + PORT + " 绑定失败：" + e);
                    ok[0] = false;
                    return;
                }
                // Set only after mServer is assigned, so code that sees mRunning true also finds
                // the socket in mServer.
                mRunning = true;
                acceptLoop();
            }
        }, "upload-server");
        // Daemon thread, so a blocked accept loop does not keep the JVM alive on its own.
        t.setDaemon(true);
        t.start();
        long deadline = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < deadline && !mRunning) {
            try { Thread.sleep(20); }
            catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
        }
        if (mRunning) CrashLog.step("热点上传已启动，端口 " + PORT);
        // Both flags must hold; an interrupted wait breaks early and can return false even if the
        // thread binds afterwards.
        return ok[0] && mRunning;
    }

    /**
     * Clears mRunning before closing the socket, so the exception thrown from the blocked accept()
     * is treated as shutdown and not logged. Connections already being handled continue on their
     * own threads.
     */
    public synchronized void stop() {
        mRunning = false;
        if (mServer != null) {
            try { mServer.close(); } catch (Throwable ignored) {}
            mServer = null;
        }
        CrashLog.step("热点上传已停止");
    }

    /**
     * Each accepted connection gets its own daemon thread, so one long upload does not block other
     * clients. Errors that occur while mRunning is still true are logged and the loop keeps
     * accepting.
     */
    private void acceptLoop() {
        while (mRunning) {
            try {
                // Ownership of the socket passes to the new thread, whose handle() closes it on
                // every path.
                final Socket sock = mServer.accept();
                Thread th = new Thread(new Runnable() {
                    public void run() { handle(sock); }
                }, "upload-conn");
                th.setDaemon(true);
                th.start();
            } catch (Throwable t) {
                if (mRunning) CrashLog.step("热点上传 accept 异常：" + t);
            }
        }
    }

    // ============= 结果 / 部分 数据类 =============

    /** 一次上传的解析结果：網頁内容 + 成功/失败文件数（供 HTTP 响应头用） */
    public static final class UploadOutcome {
        /**
         * Result page HTML; starts empty and is filled by outcome().
         */
        String html = "";
        /**
         * Copied by handle() into the X-Upload-Result response header along with failCount.
         */
        int okCount;
        int failCount;

        private UploadOutcome() {}
    }

    /** 单次文件保存结果（保存描述 / 附加提示 / 是否末个分段） */
    public static final class SaveResult {
        /**
         * Success text shown on the page; null makes handleUpload() count the part as failed.
         */
        String desc;
        /**
         * Optional extra message from video uploads, escaped before handleUpload() adds it to the
         * page.
         */
        String note;
        /**
         * True when the delimiter after this part was the closing one or the stream ended, which
         * tells handleUpload() to stop reading parts.
         */
        boolean last;

        private SaveResult() {}
    }

    /** 部分拷贝结果（写入字节数 / 是否末尾分段） */
    public static final class PartResult {
        /**
         * True when "--" followed the delimiter, or when input ended before any delimiter was
         * found.
         */
        boolean last;
        /**
         * Bytes written to the output, not counting the delimiter or the two bytes after it.
         */
        long bytes;

        private PartResult() {}
    }

    // ============= 核心 =============

    private void handle(Socket sock) {
        // Declared outside the try so the catch can still try to send a 500 and the finally can
        // close both streams.
        InputStream in = null;
        OutputStream out = null;
        try {
            sock.setSoTimeout(600_000);  // 读超时 10 分钟
            in = new BufferedInputStream(sock.getInputStream(), BUFSZ);
            out = sock.getOutputStream();

            // ---- 请求行 ----
            String line = readLine(in);
            // An empty first line, or end of stream before any byte, closes the connection without
            // a response.
            if (line == null || line.length() == 0) return;
            // "POST /upload HTTP/1.1" gives method "POST" and path "/upload"; missing pieces
            // default to GET and "/".
            String[] parts = line.split(" ");
            String method = parts.length > 0 ? parts[0] : "GET";
            String path   = parts.length > 1 ? parts[1] : "/";

            // ---- 解析请求头（提取 Content-Type / 判断是否需要 100-continue） ----
            String contentType = null;
            boolean expect100 = false;
            String ln;
            // Reads header lines up to the blank line that ends them, leaving the stream at the
            // first body byte; header names are matched case-insensitively.
            while ((ln = readLine(in)) != null) {
                if (ln.length() <= 0) break;
                String lower = ln.toLowerCase(Locale.US);
                if (lower.startsWith("content-type:")) {
                    // Keeps the value's original case, because the boundary string taken from it
                    // is later matched byte for byte.
                    contentType = ln.substring("content-type:".length()).trim();
                } else if (lower.startsWith("content-length:")) {
                    try { Long.parseLong(ln.substring("content-length:".length()).trim()); }
                    catch (Throwable ignored) {}
                } else if (lower.startsWith("expect:") && lower.indexOf("100-continue") >= 0) {
                    expect100 = true;
                }
            }

            // ---- 需要 boundary 的 multipart POST（单次上传）----
            if ("POST".equalsIgnoreCase(method) && contentType != null
                    && contentType.toLowerCase(Locale.US).startsWith("multipart/")) {
                // A client that sent "Expect: 100-continue" waits for this interim reply before
                // sending its body, so the reply has to go out before any body read.
                if (expect100) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes("US-ASCII"));
                    out.flush();
                }
                // handleUpload() builds its part delimiters from this value; without it the body
                // cannot be split.
                String boundary = boundaryOf(contentType);
                if (boundary == null || boundary.length() == 0) {
                    sendText(out, 400, "请求格式不对：缺少 boundary");
                    return;
                }
                // A block in copyPart() is at most the kept tail (delimiter length minus one) plus
                // BUFSZ bytes, and everything up to the end of the match is consumed. So a single
                // unread is at most BUFSZ - 1 bytes, which this capacity covers.
                PushbackInputStream pin = new PushbackInputStream(in, BUFSZ + 256);
                UploadOutcome outcome = handleUpload(pin, boundary);
                // Always 200 for a parsed multipart body, even if every part failed; the real
                // result is in the page and in the header, for example "ok=2,fail=1".
                sendText(out, 200, outcome.html,
                        "X-Upload-Result: ok=" + outcome.okCount + ",fail=" + outcome.failCount + "\r\n");

            } else if ("GET".equalsIgnoreCase(method)) {
                // 任意 GET 都回网页（方便手机打开 IP 就看到）
                sendText(out, 200, page());
            } else {
                // Requests that are neither a multipart POST nor a GET (a PUT, or a POST without a
                // multipart type) get a 404 that names the requested path.
                sendText(out, 404, "没找到 " + path);
            }
        } catch (Throwable t) {
            // Catches anything thrown while parsing or saving, including the "file too large"
            // IOException from copyPart() and socket read timeouts.
            CrashLog.step("热点上传处理异常：" + t);
            try {
                // If part of a response was already written, this second write may fail or append
                // to it; either way, errors here are ignored.
                if (out != null) sendText(out, 500, "服务器内部错误：" + t.getClass().getSimpleName());
            } catch (Throwable ignored) {}
        } finally {
            // Runs on every path, so each connection serves exactly one request, which matches the
            // Connection: close header that sendText() sends.
            close(out); close(in);
            try { sock.close(); } catch (Throwable ignored) {}
        }
    }

    // ============= 单次上传核心流程 =============

    /**
     * 处理单次上传请求。流程：
     * <ol>
     *   <li>通过 multipart 头或主体定界线找到首个分段</li>
     *   <li>逐分段提取 kind / dockkey 字段并保存文件（或处理纯文本字段）</li>
     *   <li>若到达末尾分段或出错，停止并汇总结果</li>
     * </ol>
     */
    private UploadOutcome handleUpload(PushbackInputStream pin, String boundary) throws IOException {
        // The delimiter starts with CRLF, so a part's data ends before the line break that
        // precedes "--boundary". copyPart() consumes the delimiter and the two bytes after it,
        // leaving the stream at the next part's headers.
        byte[] delim  = ("\r\n--" + boundary).getBytes("ISO-8859-1");
        byte[] open   = ("--" + boundary).getBytes("ISO-8859-1");
        // 第一行应是开端分隔线
        String first = readLine(pin);
        // A substring match, so the opening line may carry extra bytes; one leading line without
        // the boundary, such as a blank line, is tolerated before giving up.
        if (first == null || first.indexOf("--" + boundary) < 0) {
            // 第一行不是分隔线（例如空行），再读一行试试
            first = readLine(pin);
            if (first == null || first.indexOf("--" + boundary) < 0) {
                return outcome(resultPage(false, "请求体格式不对，没找到分隔线"), 0, 0);
            }
        }
        // An opening line of "--boundary--" means there are no parts, so the loop is skipped and
        // the "no file received" page is returned.
        boolean lastFlag = first.trim().endsWith("--");

        // kind and dockKey persist across parts, so these text fields must arrive before the file
        // part they apply to; the page's script appends kind, then dockkey, then the file.
        String kind = null;
        String dockKey = null;
        int okCount = 0, failCount = 0;
        StringBuilder parts = new StringBuilder();
        StringBuilder notices = new StringBuilder();
        // Each pass reads one part's headers and then its body. The loop ends on the closing
        // delimiter, at end of stream, or when a part has no header lines.
        while (!lastFlag) {
            // 读本分段头
            boolean sawHeader = false;
            String partName = null, partFile = null, contentType = "";
            String ln;
            // Any non-blank line sets sawHeader, even one that is neither Content-Disposition nor
            // Content-Type.
            while ((ln = readLine(pin)) != null) {
                if (ln.length() <= 0) break;
                String lower = ln.toLowerCase(Locale.US);
                if (lower.startsWith("content-disposition:")) {
                    partName = attr(ln, "name");
                    partFile = attr(ln, "filename");
                } else if (lower.startsWith("content-type:")) {
                    contentType = ln.substring("content-type:".length()).trim();
                }
                sawHeader = true;
            }
            // A blank line right after a delimiter, or end of stream, ends parsing with the counts
            // gathered so far.
            if (!sawHeader) break;

            // Only a non-empty filename marks a file part; an empty file input sends filename=""
            // and is read like a text field.
            if (partFile != null && partFile.length() > 0) {
                // 图片/视频分段 → 保存文件并统计结果
                SaveResult result = saveFile(pin, delim, partFile, contentType, kind, dockKey);
                lastFlag = result.last;
                if (result.desc != null) {
                    // okCount also serves as the item number in the page list, so successes are
                    // numbered 1, 2, 3 in arrival order.
                    okCount++;
                    parts.append("<p>").append(okCount).append(". ").append(result.desc).append("</p>");
                } else {
                    failCount++;
                    parts.append("<p style='color:#ff8a8a'>× 上传失败：")
                         .append(escapeHtml(partFile)).append("</p>");
                }
                if (result.note != null)
                    notices.append("<p>").append(escapeHtml(result.note)).append("</p>");
            } else {
                // 元字段（kind / dockkey）→ 读取纯文本内容
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Text fields are capped at 64 KB; a longer value makes copyPart() throw, and
                // handle() turns that into a 500 response.
                lastFlag = copyUntilBoundary(pin, baos, delim, 64 * 1024);
                String value = new String(baos.toByteArray(), "UTF-8").trim();
                // Names are compared exactly; any other text field is read and then ignored.
                if ("kind".equals(partName)) kind = value;
                else if ("dockkey".equals(partName)) dockKey = value;
                // 仅操作字段时立即执行并回显结果
                if ("dockiconreset".equals(kind) && dockKey != null && dockKey.length() > 0
                        && isDockKey(dockKey)) {
                    // The counter and the page line change whether or not a custom icon existed;
                    // reset only chooses the wording.
                    boolean reset = Prefs.deleteDockIcon(mApp, dockKey);
                    notifyChanged("Dock 图标", reset ? "已恢复默认图标" : "该图标已是默认");
                    okCount++;
                    parts.append("<p>").append(okCount).append(". ")
                         .append(escapeHtml(dockKey)).append(reset ? " 已恢复默认图标" : " 已是默认图标")
                         .append("</p>");
                    kind = null; dockKey = null;
                }
            }
        }

        // Per-file lines come first, followed by any notes.
        String body = parts.toString() + notices.toString();
        // For example, two saved files and one failure produce a success page reading "成功上传 2
        // 个文件，失败 1 个", and the header ok=2,fail=1.
        if (okCount > 0) {
            String msg = "成功上传 " + okCount + " 个文件"
                    + (failCount > 0 ? "，失败 " + failCount + " 个" : "");
            return outcome(resultPage(true, msg, body), okCount, failCount);
        } else if (failCount > 0) {
            return outcome(resultPage(false, "上传失败（" + failCount + " 个）", body), okCount, failCount);
        } else {
            // Reached when no part had a filename and no reset ran, for example a request that
            // carries only a kind field.
            return outcome(resultPage(false, "没有收到文件", ""), 0, 0);
        }
    }

    /** 构造上传结果（返回 okCount / failCount 同网页内容） */
    private static UploadOutcome outcome(String html, int ok, int fail) {
        // Packs the page and counts into the object handle() reads for the response body and the
        // X-Upload-Result header.
        UploadOutcome o = new UploadOutcome();
        o.html = html; o.okCount = ok; o.failCount = fail; return o;
    }

    // ============= 文件保存 =============

    /**
     * 保存一个上传文件（壁纸 / 视频 / Dock 图标）。返回 (desc, isLastBoundary)：
     * 成功时 desc 非空；失败时 desc 为 null。
     *
     * <p>所有写文件操作均先写入 {@code .tmp} 文件，确认为有效内容后再原子改名，
     * 防止写入中断时留下损坏文件。</p>
     */
    private SaveResult saveFile(PushbackInputStream pin, byte[] boundary, String clientName,
                                String partType, String kind, String dockKey) throws IOException {
        // Starts with desc null and last false, so each early return below reports failure, while
        // last still reflects how far the stream was read.
        SaveResult result = new SaveResult();

        // ---- Dock 图标 ----
        if ("dockicon".equals(kind)) return saveDockIcon(pin, boundary, clientName, dockKey);

        // ---- 壁纸 / 视频 ----
        boolean isVideo = decideVideo(clientName, partType, kind);
        // Both names are freshly generated, so target normally does not exist yet; the .tmp
        // sibling sits in the same directory, so renameTo() stays within one directory.
        File target = isVideo ? newVideoFile(mApp, clientName) : newUploadFile(mApp, clientName);
        File tmpFile = new File(target.getParentFile(), target.getName() + ".tmp");
        if (tmpFile.exists()) tmpFile.delete();
        long saved;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(tmpFile);
            // NO_LIMIT means the part size is bounded only by available storage.
            PartResult pr = copyPart(pin, fos, boundary, NO_LIMIT);
            saved = pr.bytes;
            result.last = pr.last;
            fos.flush();
        } catch (Throwable e) {
            close(fos);
            throw e;
        }
        // Asks the OS to write the file data to storage before checking and renaming; sync errors
        // are ignored and saving carries on.
        try { fos.getFD().sync(); } catch (Throwable ignored) {}
        close(fos);
        // An empty part leaves desc null, so the caller counts it as a failure.
        if (saved <= 0) { tmpFile.delete(); return result; }

        if (isVideo) {
            // 视频：先校验，再原子改名提交
            pauseLiveVideo();
            // Any non-null return is treated as a rejection; the temporary file is removed and no
            // preference changes.
            if (VideoWallpaperManager.validate(mApp, tmpFile) != null) {
                tmpFile.delete();
                resumeLiveVideo();
                return result;
            }
            if (target.exists() && !target.delete()) { tmpFile.delete(); resumeLiveVideo(); return result; }
            if (!tmpFile.renameTo(target)) { tmpFile.delete(); resumeLiveVideo(); return result; }
            // Computed on the committed file and shown on the result page as an extra paragraph.
            String note = VideoWallpaperManager.riskNote(target);
            result.note = note;
            // Marks the video as an uploaded one, adds it to the gallery, and turns video
            // wallpaper on and muted; the flush below stores these before the launcher is told to
            // refresh.
            Prefs.setVideoKind(mApp, "upload");
            Prefs.addVideoToGallery(mApp, target.getName());
            Prefs.setVideoWallpaperOn(mApp, true);
            Prefs.setVideoMuted(mApp, true);
            CrashLog.step("热点上传视频壁纸成功：" + clientName + " " + (saved / 1024) + "KB → " + target.getName());
            Prefs.flush(mApp);
            notifyChanged("视频壁纸", "已上传视频壁纸：" + clientName);
            result.desc = "视频壁纸已加入画廊并设为当前播放（" + sizeText(saved) + "）";
            return result;
        }

        // ---- 静态壁纸：原子改名提交再解码校验 ----
        if (target.exists() && !target.delete()) { tmpFile.delete(); return result; }
        if (!tmpFile.renameTo(target)) { tmpFile.delete(); return result; }
        // inJustDecodeBounds reads only the width and height, without allocating pixels; a width
        // or height of zero or less means the file could not be read as an image.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(target.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) { target.delete(); return result; }
        Prefs.addUploadWallpaper(mApp, target.getName());
        Prefs.flush(mApp);
        CrashLog.step("热点上传壁纸成功：" + clientName + " " + bounds.outWidth + "x" + bounds.outHeight);
        notifyChanged("壁纸", "已上传壁纸：" + clientName);
        // For example, a 1920x720 image yields "壁纸已更新（1920×720），桌面会立刻生效".
        result.desc = "壁纸已更新（" + bounds.outWidth + "×" + bounds.outHeight + "），桌面会立刻生效";
        return result;
    }

    /** 保存自定义 Dock 图标并校验（通过 {@code .tmp} 原子改名提交）。 */
    private SaveResult saveDockIcon(PushbackInputStream pin, byte[] boundary,
                                    String clientName, String dockKey) throws IOException {
        // A missing key, or one not in the current Dock order, leaves desc null here, which
        // handleUpload() counts as a failure.
        SaveResult result = new SaveResult();
        if (dockKey == null || dockKey.length() == 0 || !isDockKey(dockKey)) {  // 缺 key 或不在 Dock 中 → 调用方判定失败
            // 丢弃本分段内容，保持流停在下一分段
            result.last = copyPart(pin, new OutputStream() {
                public void write(int b) {}
                public void write(byte[] b, int off, int len) {}
            }, boundary, NO_LIMIT).last;
            return result;
        }
        // Prefs supplies the path for the key; only keys found in the Dock order reach this line.
        File target = Prefs.dockIconFile(mApp, dockKey);
        File tmpFile = new File(target.getParentFile(), target.getName() + ".tmp");
        if (tmpFile.exists()) tmpFile.delete();
        long saved;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(tmpFile);
            PartResult pr = copyPart(pin, fos, boundary, NO_LIMIT);
            saved = pr.bytes;
            result.last = pr.last;
            fos.flush();
        } catch (Throwable e) {
            close(fos);
            throw e;
        }
        // 先同步落盘再校验
        try { fos.getFD().sync(); } catch (Throwable ignored) {}
        close(fos);
        if (saved <= 0) { tmpFile.delete(); return result; }  // 空文件直接清掉
        // Unlike wallpapers, the icon is checked while it is still the .tmp file, so a file whose
        // dimensions cannot be read leaves the existing icon in place.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(tmpFile.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) { tmpFile.delete(); return result; }
        // 原子改名提交
        if (target.exists() && !target.delete()) { tmpFile.delete(); return result; }
        if (!tmpFile.renameTo(target)) { tmpFile.delete(); return result; }
        CrashLog.step("热点上传 Dock 图标成功：" + dockKey + " "
                + bounds.outWidth + "×" + bounds.outHeight);
        notifyChanged("Dock 图标", "已更新 Dock 图标：" + clientName);
        result.desc = "Dock 图标已更新（" + bounds.outWidth
                + "×" + bounds.outHeight + "），桌面会立刻生效";
        return result;
    }

    // ============= 通知 Launcher =============

    /** 校验新视频前先暂停当前视频壁纸播放 */
    private void pauseLiveVideo() {
        // Sent only to this app's own package via setPackage(); errors are ignored.
        try {
            Intent i = new Intent("com.garnevel.carglass.action.PAUSE_VIDEO");
            i.setPackage(mApp.getPackageName());
            mApp.sendBroadcast(i);
        } catch (Throwable ignored) {}
    }

    /** 新视频提交失败时广播 PREFS_CHANGED，让视频壁纸恢复播放 */
    private void resumeLiveVideo() {
        // Sends the refresh action without the upload_done extra that notifyChanged() adds;
        // failures are ignored.
        try {
            Intent i = new Intent("com.garnevel.carglass.action.PREFS_CHANGED");
            i.setPackage(mApp.getPackageName());
            mApp.sendBroadcast(i);
        } catch (Throwable ignored) {}
    }

    /**
     * 广播 PREFS_CHANGED 通知桌面刷新，并在主线程回调监听器。
     */
    private void notifyChanged(String kind, String message) {
        // Called on the connection thread, only after a successful save or Dock reset. A failed
        // broadcast is logged, but the listener callback still runs.
        try {
            Intent i = new Intent("com.garnevel.carglass.action.PREFS_CHANGED");
            // 标注来源为"上传完成"
            i.putExtra("upload_done", true);
            i.setPackage(mApp.getPackageName());
            mApp.sendBroadcast(i);
        } catch (Throwable t) {
            CrashLog.step("!! 热点上传后通知桌面失败：" + t);
        }
        final Listener l = mListener;
        // Uses the listener copied into l, so the runnable posted to the main thread calls the
        // listener present when the save finished.
        if (l != null) {
            mMain.post(new Runnable() {
                public void run() { l.onUploaded(true, kind, message); }
            });
        }
    }

    /**
     * Reads one byte at a time up to and including '\n' and drops every '\r', so "abc\r\n" gives
     * "abc" and a blank line gives "". Returns null only when the stream ends before any byte.
     * Reading single bytes leaves the stream right after the line, where the body or the next
     * header starts.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        boolean any = false;
        int b;
        while ((b = in.read()) != -1) {
            any = true;
            if (b == '\n') break;
            if (b != '\r') baos.write(b);
        }
        if (!any && baos.size() == 0) return null;
        return new String(baos.toByteArray(), "UTF-8");
    }

    /**
     * 拷贝到定界线为止，返回是否遇到了末尾定界线（"--"）。
     * 思路：流式扫描「定界线」——维持一段末尾字节尾巴，与当前块拼接后向前找字节匹配。
     */
    private static boolean copyUntilBoundary(PushbackInputStream in, OutputStream out, byte[] boundary, long max) throws IOException {
        // Used for text fields, where only the final-part flag is needed.
        PartResult result = copyPart(in, out, boundary, max);
        return result.last;
    }

    /** 拷贝到定界线为止，返回拷贝的字节数。 */
    private static long copyUntilBoundaryCount(PushbackInputStream in, OutputStream out, byte[] boundary, long max) throws IOException {
        return copyPart(in, out, boundary, max).bytes;
    }

    /** 从流中拷贝字节直到定界线，返回拷贝字节数与是否末尾分段。 */
    private static PartResult copyPart(PushbackInputStream in, OutputStream out, byte[] boundary, long max) throws IOException {
        // Streams a part's body into out while searching for the delimiter. After each read, the
        // last delimiter-length-minus-one bytes are held back in tail and searched again together
        // with the next read, so a delimiter split across two reads is still found. With a 40-byte
        // delimiter, a first read of 8192 bytes writes 8153 and keeps 39; the next block is those
        // 39 plus the new bytes.
        PartResult r = new PartResult();
        byte[] buf = new byte[BUFSZ];
        byte[] tail = new byte[0];  // 前一块末尾（boundary-1）字节，保留至下轮用
        long total = 0;
        while (true) {
            // 回推缓冲里有数据时只读已到的字节：PushbackInputStream 取完回推数据还会接着读 socket，
            // 请求体已全部在缓冲里时那一读会一直等到超时（小文件、纯字段请求）
            int ready = in.available();
            int n = in.read(buf, 0, ready > 0 ? Math.min(buf.length, ready) : buf.length);
            // End of stream without a delimiter returns what was copied and marks it last, so
            // handleUpload() stops.
            if (n < 0) {
                out.flush(); r.bytes = total; r.last = true; return r;
            }
            // block = tail + buf[0..n)
            byte[] block = new byte[tail.length + n];
            System.arraycopy(tail, 0, block, 0, tail.length);
            System.arraycopy(buf, 0, block, tail.length, n);
            int idx = indexOf(block, boundary);
            if (idx >= 0) {
                // Only bytes before the match are data; the delimiter itself is never written.
                out.write(block, 0, idx);
                total += idx;
                // The check comes after the write, so up to one block beyond max is already in out
                // when this throws.
                if (total > max) throw new IOException("file too large");
                // 匹配开始在 idx；定界线本身长度 L；之后是 "--"（末尾）或 "\r\n"（中间）
                int after = idx + boundary.length;
                byte[] tail2 = new byte[2];
                int got = 0;
                // Up to two bytes after the delimiter come from the current block; any still
                // missing are read from the stream, stopping at end of input.
                int avail = Math.min(2, block.length - after);
                if (avail > 0) { System.arraycopy(block, after, tail2, 0, avail); got = avail; }
                while (got < 2) {
                    int r2 = in.read(tail2, got, 2 - got);
                    if (r2 < 0) break; got += r2;
                }
                // "--" marks the closing delimiter, and anything else, normally CRLF, means
                // another part follows. If fewer than two bytes arrive, last stays false.
                r.last = (got == 2 && tail2[0] == '-' && tail2[1] == '-');
                r.bytes = total;
                // 把流中「定界线之后」的多读字节还回去
                int consumedFromInput = block.length - (after + got);
                if (consumedFromInput > 0)
                    in.unread(block, after + got, consumedFromInput);
                return r;
            }
            // 无匹配：保留尾巴（本块末尾 boundary-1 字节），写出其余
            int keep = Math.min(boundary.length - 1, block.length);
            int writeLen = block.length - keep;
            if (writeLen > 0) {
                out.write(block, 0, writeLen);
                total += writeLen;
                if (total > max) throw new IOException("file too large");
            }
            // tail is replaced, not grown, so at most boundary-1 bytes are carried between reads.
            tail = new byte[keep];
            System.arraycopy(block, writeLen, tail, 0, keep);
        }
    }

    /**
     * A first-byte scan followed by a full comparison. Returns the first match index, or -1 for an
     * empty needle or a haystack shorter than the needle; needle {2,3} in {1,2,3} returns 1.
     */
    private static int indexOf(byte[] hay, byte[] needle) {
        if (needle.length == 0 || hay.length < needle.length) return -1;
        outer:
        for (int i = 0, end = hay.length - needle.length; i <= end; i++) {
            if (hay[i] != needle[0]) continue;
            for (int j = 1; j < needle.length; j++)
                if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /**
     * Finds "boundary=" case-insensitively but cuts the value from the original string.
     * 'multipart/form-data; boundary="ab c"; x=1' gives "ab c", and 'boundary=xyz; charset=utf-8'
     * gives "xyz". Returns null when there is no boundary parameter.
     */
    private static String boundaryOf(String contentType) {
        String lower = contentType.toLowerCase(Locale.US);
        int i = lower.indexOf("boundary=");
        if (i < 0) return null;
        String b = contentType.substring(i + "boundary=".length()).trim();
        if (b.length() > 1 && b.charAt(0) == '"') {
            int e = b.indexOf('"', 1); if (e > 0) b = b.substring(1, e);
        }
        int semi = b.indexOf(';'); if (semi >= 0) b = b.substring(0, semi);
        return b.trim();
    }

    /** 取分段头 attr（如 name="..." 、filename="..."）。 */
    private static String attr(String line, String attrName) {
        // Returns the text between the first occurrence of attrName=" and the next quote, or null
        // if either is missing; 'form-data; name="kind"' with "name" gives "kind".
        String key = attrName + "=\"";
        int i = line.indexOf(key); if (i < 0) return null;
        int start = i + key.length();
        int end = line.indexOf('"', start); if (end < 0) return null;
        return line.substring(start, end);
    }

    /**
     * 决定上传分段应存为壁纸（false）或视频（true）。
     * <ol>
     *   <li>优先尊重网页「存为 kind」选择</li>
     *   <li>若 kind=auto，按扩展名（mp4 等 → 视频）</li>
     *   <li>仍不能确认时按 Content-Type（image/* → 壁纸，video/* → 视频）</li>
     * </ol>
     */
    private static boolean decideVideo(String clientName, String partType, String userKind) {
        if ("video".equals(userKind)) return true;
        if ("wallpaper".equals(userKind)) return false;
        String n = clientName == null ? "" : clientName.toLowerCase(Locale.US);
        if (n.endsWith(".mp4") || n.endsWith(".3gp") || n.endsWith(".mkv")
                || n.endsWith(".avi") || n.endsWith(".webm") || n.endsWith(".mov")
                || n.endsWith(".m4v") || n.endsWith(".ts") || n.endsWith(".flv")) return true;
        if (n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png")
                || n.endsWith(".webp") || n.endsWith(".bmp") || n.endsWith(".gif")) return false;
        String t = partType == null ? "" : partType.toLowerCase(Locale.US);
        return t.startsWith("video/");
    }

    /**
     * The extension is kept only when the dot is neither first nor last, and it is lowercased:
     * "Photo.JPG" gives ".jpg", while ".hidden" and "a." give none.
     */
    private static File newUploadFile(Context ctx, String clientName) {
        String ext = "";
        if (clientName != null) {
            int dot = clientName.lastIndexOf('.');
            if (dot > 0 && dot < clientName.length() - 1)
                ext = clientName.substring(dot).toLowerCase(Locale.US);
        }
        // 加纳秒后缀，避免同一毫秒多次上传重名
        String nanos = Integer.toHexString((int) (System.nanoTime() & 0xFFFF));
        String ms    = Integer.toHexString((int) (System.currentTimeMillis() & 0xFFFF));
        return new File(Prefs.wallpaperDir(ctx),
                "u" + System.currentTimeMillis() + "_" + nanos + ms + ext);
    }

    /**
     * Always named with ".mp4", whatever the uploaded extension, using newUploadFile()'s timestamp
     * pattern with a "v" prefix in the video directory.
     */
    private static File newVideoFile(Context ctx, String clientName) {
        String nanos = Integer.toHexString((int) (System.nanoTime() & 0xFFFF));
        String ms    = Integer.toHexString((int) (System.currentTimeMillis() & 0xFFFF));
        return new File(Prefs.videoDir(ctx),
                "v" + System.currentTimeMillis() + "_" + nanos + ms + ".mp4");
    }

    /**
     * Takes Object so callers need no casts; null and non-Closeable values are skipped, and close
     * errors are swallowed.
     */
    private static void close(Object o) {
        if (o == null) return;
        try { if (o instanceof Closeable) ((Closeable) o).close(); } catch (Throwable ignored) {}
    }

    // ============= 网页 =============

    /**
     * 主页面：上传表单 + 当前状态 + Dock 图标表单 + 本机可访问地址。
     */
    private String page() {
        // Built fresh on each GET, so the status line, the Dock choices and the address list
        // reflect current Prefs and interfaces; script() is appended after the document that
        // html() returns.
        StringBuilder info = new StringBuilder();
        String[] ips = localIps();
        for (int i = 0; i < ips.length; i++) {
            info.append("<li>http://").append(ips[i]).append(':').append(PORT).append("</li>");
        }
        // Status is shown only as present or absent, as Prefs reports it.
        String curW = Prefs.hasUploadWallpaper(mApp) ? "已上传" : "无";
        String curV = Prefs.hasVideoFile(mApp)       ? "已上传" : "无";

        String body =
            "<div class=box>"
          + "<h1>上传到车机</h1>"
          + "<p class=dim>选图片当壁纸（可一次多选多张），或一个视频当视频壁纸。</p>"
          + "<form id=f enctype='multipart/form-data'>"
          + "<label class=file><input type=file id=file name=file multiple accept='image/*,video/*'><span id=fname>选择文件（可多选）…</span></label>"
          + "<div class=row><span>存为</span>"
          + "<select id=kind name=kind>"
          + "<option value=auto>自动判断</option>"
          + "<option value=wallpaper>静态壁纸（图片）</option>"
          + "<option value=video>视频壁纸</option>"
          + "</select></div>"
          + "<button class=btn type=submit id=go>开始上传</button>"
          + "</form>"
          + "<div class=bar id=bar><i id=fill></i></div>"
          + "<p class=dim id=msg>&nbsp;</p>"
          + "</div>"
          + "<div class=box id=result style='display:none'></div>"
          + "<div class=box>"
          + "<h3>当前状态</h3>"
          + "<p class=dim>自定义壁纸：" + curW + "　·　视频壁纸：" + curV + "</p>"
          + "</div>"
          + "<div class=box><h3>Dock 图标</h3>"
          + "<p class=dim>选一个 Dock 项，上传一张图片替换它的图标（内置功能位和已添加的应用都能换）。</p>"
          + "<form id=df enctype='multipart/form-data'>"
          + "<select id=dockkey name=dockkey>"
          + dockItemsOptions()
          + "</select>"
          + "<label class=file><input type=file id=dockfile name=dockfile accept='image/*'><span id=dockfname>选择图标图片…</span></label>"
          + "<div class=row>"
          + "<button class=btn type=button id=dup>上传图标</button>"
          + "<button class=btn type=button id=drst>恢复默认</button>"
          + "</div>"
          + "</form>"
          + "<p class=dim id=dmsg>&nbsp;</p></div>"
          + "<div class=box><h3>其它可访问地址</h3><ul>" + info + "</ul></div>";

        return html("上传到车机", body) + script();
    }

    // ---- Dock 图标条目 ----
    /** 针对功能位 / 应用包名的中文标签（桌面 Dock 也用它给图标起名）。 */
    public static String dockItemLabel(Context mApp, String k) {
        // "bk:" keys map to fixed names, and "phone:" keys use PhoneAppList's label, falling back
        // to the package name. Any other key has an optional "app:" prefix and any "/component"
        // suffix stripped before the PackageManager lookup. "app:com.x.y/.Main" looks up "com.x.y"
        // and returns that string if no label is found.
        if (k == null) return "";
        if ("bk:local".equals(k))     return "本地应用";
        if ("bk:system".equals(k))    return "系统应用";
        if ("bk:phone".equals(k))     return "手机应用";
        if ("bk:air".equals(k))       return "空调";
        if ("bk:settings".equals(k))  return "系统设置";
        if ("bk:bigblue".equals(k))   return "原桌面";
        if ("bk:wallpaper".equals(k)) return "壁纸";
        if ("bk:desktop".equals(k))   return "桌面设置";
        if (k.startsWith("phone:")) {
            String pkg = k.substring("phone:".length());
            String label = PhoneAppList.labelOf(mApp, pkg);
            return label == null || label.length() == 0 ? pkg : label;
        }
        // 应用 → 应用名
        String pkg = k.startsWith("app:") ? k.substring("app:".length()) : k;
        int slash = pkg.indexOf('/');
        if (slash > 0) pkg = pkg.substring(0, slash);
        try {
            PackageManager pm = mApp.getPackageManager();
            CharSequence lbl = pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0));
            if (lbl != null && lbl.length() > 0) return lbl.toString();
        } catch (Throwable ignored) {}
        return pkg;
    }

    /** 是否为当前 Dock 里的条目 key（网页只会提交这些 key）。 */
    private boolean isDockKey(String key) {
        // Both the icon upload and the reset depend on this check, so only keys already in the
        // Dock order can name an icon file; a null order rejects every key.
        List<String> order = Prefs.getDockOrder(mApp);
        return order != null && order.contains(key);
    }

    /** 把当前 Dock 里的每个条目渲染成 &lt;option&gt; 列表。 */
    private String dockItemsOptions() {
        // Keys and labels are HTML-escaped before they go into option values and text. An empty or
        // null order yields one placeholder option with an empty value, which both the reset check
        // and saveDockIcon() reject.
        List<String> order = Prefs.getDockOrder(mApp);
        StringBuilder sb = new StringBuilder();
        if (order != null) {
            for (int i = 0; i < order.size(); i++) {
                String k = order.get(i);
                String label = dockItemLabel(mApp, k);
                sb.append("<option value='").append(escapeHtml(k)).append("'>")
                  .append(escapeHtml(label)).append("</option>");
            }
        }
        if (sb.length() == 0)
            sb.append("<option value=''>（当前 Dock 为空）</option>");
        return sb.toString();
    }

    /**
     * '&' is replaced first so the entities added by the later replacements are not escaped a
     * second time; null becomes "".
     */
    private static String escapeHtml(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    private String resultPage(boolean ok, String msg) {
        return resultPage(ok, msg, "");
    }

    /** @param note 附加说明，已是 HTML；为空则不渲染。 */
    private String resultPage(boolean ok, String msg, String note) {
        // msg and note are inserted as HTML as they are; handleUpload() escapes file names and
        // notes before building them.
        String tip = ok
            ? "<p class=tip>桌面已经自动刷新，回主屏就能看到。</p>"
            : "<p class=tip>可能原因：文件不完整（上传被截断）、内容不是视频，或者存储空间不足。</p>";
        return "<div class=box><h2 style='color:" + (ok ? "#7dffc4" : "#ff8a8a") + "'>"
             + (ok ? "上传成功" : "上传失败") + "</h2>"
             + "<p>" + msg + "</p>"
             + (note == null || note.length() == 0 ? "" : "<div class=tip>" + note + "</div>")
             + tip + "</div>";
    }

    // ---- 页面脚本 ----
    private static String script() {
        // 上传表单 + Dock 图标表单的交互脚本
        return "<script>"
         + "var f=document.getElementById('f'),file=document.getElementById('file'),"
         + "kind=document.getElementById('kind'),bar=document.getElementById('bar'),"
         + "fill=document.getElementById('fill'),msg=document.getElementById('msg'),"
         + "go=document.getElementById('go'),fn=document.getElementById('fname'),"
         + "res=document.getElementById('result'),"
         + "df=document.getElementById('df'),dockkey=document.getElementById('dockkey'),"
         + "dockfile=document.getElementById('dockfile'),dockfname=document.getElementById('dockfname'),"
         + "dup=document.getElementById('dup'),drst=document.getElementById('drst'),"
         + "dmsg=document.getElementById('dmsg');"
         // 上传表单
         + "file.onchange=function(){var n=file.files?file.files.length:0;"
         + "fn.textContent=n>0?('已选 '+n+' 个文件'):'选择文件（可多选）…';};"
         // 逐文件顺序上传：每个文件各自一次 POST；
         // upOne(files,i,done) 递归上传第 i 个文件，全部完成后调用 done()
         + "function upOne(files,i,done){"
         + "if(i>=files.length){done();return;}"
         + "var fd=new FormData();"
         + "fd.append('kind',kind.value);"
         + "fd.append('file',files[i]);"
         + "var x=new XMLHttpRequest();"
         + "x.open('POST','/upload');"
         + "x.upload.onprogress=function(ev){if(ev.lengthComputable){"
         + "bar.style.display='block';"
         + "fill.style.width=Math.round(ev.loaded/ev.total*100)+'%';"
         + "msg.textContent='正在上传第 '+(i+1)+'/'+files.length+' 个：'"
         + "+Math.round(ev.loaded/1048576)+'MB / '+Math.round(ev.total/1048576)+'MB';"
         + "}};"
         + "x.onload=function(){upOne(files,i+1,done);};"
         + "x.onerror=function(){upOne(files,i+1,done);};"
         + "x.send(fd);"
         + "}"
         + "f.onsubmit=function(e){e.preventDefault();"
         + "if(!file.files||!file.files.length){msg.textContent='请先选文件';return;}"
         + "go.disabled=true;go.textContent='上传中…';msg.textContent='上传中…';"
         + "var files=Array.prototype.slice.call(file.files);"
         + "upOne(files,0,function(){"
         + "res.innerHTML='<div class=box><h2 style=\"color:#7dffc4\">上传完成</h2>'"
         + "+'<p>共处理 '+files.length+' 个文件，桌面已自动刷新，回主屏即可看到。</p></div>';"
         + "res.style.display='block';"
         + "file.value='';fn.textContent='选择文件（可多选）…';"
         + "go.disabled=false;go.textContent='开始上传';bar.style.display='none';msg.innerHTML='&nbsp;';"
         + "});"
         + "};"
         // Dock 图标
         + "dockfile.onchange=function(){dockfname.textContent="
         + "dockfile.files&&dockfile.files.length?('已选 '+dockfile.files.length+' 个文件'):'选择图标图片…';};"
         + "function dockUp(kindVal){var fd=new FormData();"
         + "fd.append('kind',kindVal);"
         + "fd.append('dockkey',dockkey.value);"
         + "if(kindVal==='dockicon'){"
         + "if(!dockfile.files||!dockfile.files.length){dmsg.textContent='请先选图标图片';return;}"
         + "fd.append('file',dockfile.files[0]);"
         + "}"
         + "dup.disabled=true;drst.disabled=true;dmsg.textContent='上传中…';"
         + "var x=new XMLHttpRequest();x.open('POST','/upload');"
         + "x.onload=function(){dmsg.textContent=(kindVal==='dockicon'?'图标已上传，':'已恢复默认，')"
         + "+'桌面会自动刷新';"
         + "dup.disabled=false;drst.disabled=false;dockfile.value='';dockfname.textContent='选择图标图片…';};"
         + "x.onerror=function(){dmsg.textContent='上传失败，请重试';dup.disabled=false;drst.disabled=false;};"
         + "x.send(fd);}"
         + "dup.onclick=function(){dockUp('dockicon');};"
         + "drst.onclick=function(){dockUp('dockiconreset');};"
         + "</script>";
    }

    /**
     * Wraps body in a complete UTF-8 page with a mobile viewport and inline styles; title is
     * inserted as is, and the only caller passes a fixed string.
     */
    private static String html(String title, String body) {
        return "<!DOCTYPE html><html lang='zh-CN'><head>"
             + "<meta charset='utf-8'>"
             + "<meta name='viewport' content='width=device-width,initial-scale=1'>"
             + "<title>" + title + "</title><style>"
             + "body{margin:0;padding:24px 16px;background:linear-gradient(160deg,#0b1220,#132a3a);"
             + "color:#eaf4ff;font-family:-apple-system,'PingFang SC','Microsoft YaHei',sans-serif;}"
             + ".box{max-width:520px;margin:0 auto 18px;background:rgba(255,255,255,.08);"
             + "border:1px solid rgba(255,255,255,.14);border-radius:18px;padding:22px 20px;}"
             + "h1{margin:0 0 6px;font-size:21px}h2{margin:0 0 10px;font-size:19px}h3{margin:0 0 8px;font-size:15px;color:#bcd8ea}"
             + ".dim{color:#8fb3cc;font-size:13px;line-height:1.7;margin:6px 0}"
             + ".tip{color:#8fb3cc;font-size:12.5px;line-height:1.7}"
             + ".sub{margin:10px 0;padding:12px 14px;background:rgba(255,255,255,.05);"
             + "border:1px solid rgba(255,255,255,.08);border-radius:14px}"
             + ".sub .box{background:none;border:0;padding:0;margin:0;max-width:none}"
             + ".sub h2{font-size:15px;margin:0 0 6px}.sub p{font-size:13px;margin:4px 0}"
             + ".file{display:block;border:1px dashed rgba(255,255,255,.3);border-radius:14px;"
             + "padding:16px;text-align:center;color:#bcd8ea;cursor:pointer;margin-bottom:12px}"
             + ".file input{display:none}"
             + ".row{display:flex;align-items:center;justify-content:space-between;margin:10px 0 16px;font-size:14px}"
             + "select{background:rgba(255,255,255,.12);color:#eaf4ff;border:1px solid rgba(255,255,255,.2);"
             + "border-radius:10px;padding:8px 10px;font-size:14px}"
             + ".btn{display:block;width:100%;border:0;border-radius:14px;padding:14px;"
             + "font-size:16px;font-weight:600;color:#05202e;"
             + "background:linear-gradient(135deg,#7de3ff,#5fd4ff 45%,#7dffc4);"
             + "cursor:pointer;text-align:center;text-decoration:none;box-sizing:border-box}"
             + ".bar{height:5px;border-radius:99px;background:rgba(255,255,255,.12);overflow:hidden;display:none;margin-top:12px}"
             + ".bar>i{display:block;height:100%;width:0;background:linear-gradient(90deg,#5fd4ff,#7dffc4)}"
             + "ul{margin:6px 0 0;padding-left:18px;color:#8fb3cc;font-size:12.5px;line-height:1.8}"
             + "</style></head><body>" + body + "</body></html>";
    }

    private static void sendText(OutputStream out, int code, String body) throws IOException {
        sendText(out, code, body, null);
    }

    private static void sendText(OutputStream out, int code, String body, String extraHeaders) throws IOException {
        // Content-Length counts UTF-8 bytes, not characters: "上传" is 2 characters but 6 bytes.
        byte[] b = body.getBytes("UTF-8");
        // Only 200 and 404 get their standard reason phrase; 400 and 500 are sent as "Error".
        String statusLine = code == 200 ? "OK" : (code == 404 ? "Not Found" : "Error");
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ").append(code).append(' ').append(statusLine).append("\r\n");
        sb.append("Content-Type: text/html; charset=utf-8\r\n");
        sb.append("Content-Length: ").append(b.length).append("\r\n");
        sb.append("Cache-Control: no-store\r\n");
        // Copied verbatim, so it must end with CRLF, as the X-Upload-Result header built in
        // handle() does.
        if (extraHeaders != null) sb.append(extraHeaders);
        // The blank line ends the headers; Connection: close matches handle() closing the socket
        // after this one response.
        sb.append("Connection: close\r\n\r\n");
        out.write(sb.toString().getBytes("US-ASCII"));
        out.write(b);
        out.flush();
    }

    /**
     * 512 gives "512B", 2048 gives "2KB" (integer division), and 1572864 gives "1.5MB".
     */
    private static String sizeText(long bytes) {
        if (bytes < 1024) return bytes + "B";
        if (bytes < 1024L * 1024) return (bytes / 1024) + "KB";
        return String.format(Locale.US, "%.1fMB", bytes / (1024.0 * 1024.0));
    }

    // ============= 当前热点信息 =============

    /** 返回 new String[]{kind, displayName}（热点或已连接的 WiFi），都取不到时返回 null。 */
    public static String[] apInfo(Context ctx) {
        // Checks hotspot state first, then the connected WiFi. Each step has its own catch, so a
        // failed hotspot lookup still tries the WiFi branch, and the outer catch turns anything
        // else into null.
        try {
            WifiManager wm = (WifiManager) ctx.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return null;
            try {
                // The hotspot methods are looked up by name through reflection; if either one is
                // missing or throws, control moves on to the WiFi branch.
                Object enabled = wm.getClass().getMethod("isWifiApEnabled").invoke(wm);
                if (Boolean.TRUE.equals(enabled)) {
                    Object cfg = wm.getClass().getMethod("getWifiApConfiguration").invoke(wm);
                    String ssid = ssidOf(cfg);
                    return ssid != null ? new String[]{ "热点", ssid } : new String[]{ "热点", "已开启（名称未知）" };
                }
            } catch (Throwable ignored) {}

            // 没开热点：取当前连接的 WiFi 名
            try {
                WifiInfo info = wm.getConnectionInfo();
                if (info != null) {
                    // The connected SSID usually comes wrapped in quotes, which unquote() removes;
                    // the "<unknown ssid>" placeholder is treated as having no network.
                    String s = String.valueOf(info.getSSID()).trim();
                    s = unquote(s);
                    if (s.length() > 0 && !"<unknown ssid>".equals(s))
                        return new String[]{ "WiFi", s };
                }
            } catch (Throwable ignored) {}
            return null;
        } catch (Throwable t) { return null; }
    }

    /**
     * Reads a public SSID field by reflection from whatever configuration object was returned; a
     * blank or unreadable value gives null, and apInfo() then shows its generic label.
     */
    private static String ssidOf(Object wifiConfig) {
        if (wifiConfig == null) return null;
        try {
            Object s = wifiConfig.getClass().getField("SSID").get(wifiConfig);
            if (s == null) return null;
            String raw = String.valueOf(s).trim();
            raw = unquote(raw);
            return raw.length() > 0 ? raw : null;
        } catch (Throwable t) { return null; }
    }

    /**
     * Strips one pair of surrounding double quotes, so "\"Car\"" becomes "Car"; a lone quote or an
     * unbalanced value is returned unchanged.
     */
    private static String unquote(String s) {
        if (s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"')
            return s.substring(1, s.length() - 1);
        return s;
    }

    /** 枚举本机所有非回环 IPv4，热点 / WiFi 等网卡的地址排在前面。 */
    public static String[] localIps() {
        // An address counts as IPv4 when its text has no ':'. Interfaces whose lowercase name
        // starts with one of the listed prefixes go into preferred, and the rest into list; both
        // keep enumeration order, and preferred comes first. On an enumeration error, the failure
        // is logged and the addresses found so far are returned.
        List<String> list = new ArrayList<String>();
        List<String> preferred = new ArrayList<String>();
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces.hasMoreElements()) {
                NetworkInterface ni = ifaces.nextElement();
                if (ni == null) continue;
                String nm = ni.getName() == null ? "" : ni.getName().toLowerCase(Locale.US);
                boolean isHotspot = nm.startsWith("wlan") || nm.startsWith("ap")
                        || nm.startsWith("eth") || nm.startsWith("softap") || nm.startsWith("p2p")
                        || nm.startsWith("rndis") || nm.startsWith("usb") || nm.startsWith("wl");
                Enumeration<InetAddress> addrs = ni.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress a = addrs.nextElement();
                    if (a == null || a.isLoopbackAddress()) continue;
                    String s = a.getHostAddress();
                    if (s != null && s.indexOf(':') < 0) {
                        if (isHotspot) preferred.add(s); else list.add(s);
                    }
                }
            }
        } catch (Throwable t) { CrashLog.step("取本机 IP 失败：" + t); }
        preferred.addAll(list);
        return preferred.toArray(new String[0]);
    }
}
