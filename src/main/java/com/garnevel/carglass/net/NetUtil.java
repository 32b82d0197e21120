/*
 * Provides HTTP(S) helpers that all open connections through openInternal. openInternal builds a
 * connection with the platform's default trust and, when allowed and the error looks like a
 * certificate-trust failure, builds it once more on a freshly initialised TLS context. Every HTTPS
 * connection gets a socket factory wrapper that enables TLSv1.2 and the other supported TLS
 * protocols. download streams into a ".part" file that is renamed over the target; getText and
 * postJson try a primary and then a fallback address; probe makes a one-byte Range request; isApk
 * checks a local file header.
 */
package com.garnevel.carglass.net;

import com.garnevel.carglass.util.CrashLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * HTTP(S) 工具：流式下载、文本 GET / JSON POST（主/备地址）、连接测试。
 * HTTPS 连接强制启用 TLS1.2；证书信任校验失败时可重试一次（仍按系统默认信任库校验）。
 */
public final class NetUtil {

    /**
     * Applied to every connection in openStrict; the read timeout limits each blocking read, not
     * the whole transfer.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    private NetUtil() {}

    // ===== 流式下载，先写 .part 暂存再重命名 =====

    public interface Progress {
        /** true=取消下载。 */
        boolean isCancelled();
        /**
         * Called only when the server declared a size and the integer percent changed, plus once
         * with 100 after a successful rename; isCancelled is polled once per chunk read.
         */
        void onProgress(int percent, long downloaded, long total);
    }

    public static class Result {
        public boolean ok;
        public boolean downgraded;
        public String message;        // 成功时为结果摘要；失败时为错误摘要
    }

    /**
     * Swallows close failures so download can close the same streams both explicitly and again in
     * finally.
     */
    private static void close(Closeable c) {
        if (c != null) try { c.close(); } catch (Throwable ignored) {}
    }

    /**
     * 流式下载到 dest：
     * - 先写 dest + ".part"，完成后 flush + sync 再重命名为 dest；失败时删除 .part
     * - maxBytes > 0 时按 Content-Length 预检，下载中也按已写字节数检查
     */
    public static Result download(String url, File dest, long maxBytes, Progress progress) {
        // Passes fallback=true, so a certificate-trust failure while opening gets the single retry
        // in openInternal.
        return download(url, dest, maxBytes, true, progress);
    }

    public static Result download(String url, File dest, long maxBytes, boolean fallback, Progress progress) {
        Result r = new Result();
        BufferedInputStream in = null;
        FileOutputStream out = null;
        // Example: dest /cache/a.apk writes /cache/a.apk.part; keeping it in the same directory
        // lets renameTo replace dest in place.
        File part = new File(dest.getAbsolutePath() + ".part");
        try {
            HttpURLConnection conn = openInternal(url, fallback);
            int code = conn.getResponseCode();
            // Automatic redirects are already on, so a 3xx seen here is followed by hand exactly
            // once; a second 3xx fails the non-200 check below.
            if (code / 100 == 3) {
                String loc = conn.getHeaderField("Location");
                conn.disconnect();
                if (loc == null || loc.length() == 0) {
                    r.message = "HTTP " + code + " 且无 Location";
                    return r;
                }
                conn = openInternal(loc, fallback);
                code = conn.getResponseCode();
            }
            if (code != HttpURLConnection.HTTP_OK) {
                r.message = "HTTP " + code;
                conn.disconnect();
                return r;
            }
            // -1 when the server sends no length, which skips both the size pre-check and percent
            // callbacks; only the in-loop byte cap then applies.
            long total = conn.getContentLength();
            // 按服务端声明的大小预检；下载中还会按已写字节数再检查
            if (maxBytes > 0 && total > maxBytes) {
                // Integer division truncates, e.g. total 52,428,800 and maxBytes 31,457,280 gives
                // "50MB > 30MB".
                r.message = "文件过大（" + total / (1024 * 1024) + "MB > 上限 " + maxBytes / (1024 * 1024) + "MB）";
                conn.disconnect();
                return r;
            }
            // Directories are created only after the response passed validation, so rejected
            // downloads leave none behind.
            if (dest.getParentFile() != null && !dest.getParentFile().exists() && !dest.getParentFile().mkdirs()) {
                r.message = "无法创建缓存目录";
                conn.disconnect();
                return r;
            }
            in = new BufferedInputStream(conn.getInputStream(), 16384);
            out = new FileOutputStream(part);
            byte[] buf = new byte[16384];
            long wrote = 0; int lastPct = -1;
            int n;
            while ((n = in.read(buf)) > 0) {
                // Checked after a chunk arrives but before it is written, so that chunk is dropped
                // and dest stays untouched.
                if (progress != null && progress.isCancelled()) {
                    r.message = "已取消";
                    close(out); close(in); conn.disconnect(); part.delete();
                    return r;
                }
                out.write(buf, 0, n);
                wrote += n;
                // The cap is tested after writing, so the .part file can exceed maxBytes by up to
                // one 16384-byte chunk before it is deleted.
                if (maxBytes > 0 && wrote > maxBytes) {
                    r.message = "文件过大，已中止";
                    close(out); close(in); conn.disconnect(); part.delete();
                    return r;
                }
                if (progress != null && total > 0) {
                    // Example: wrote 3,000,000 of total 12,000,000 gives 25; if the server sends
                    // more than it declared, the value can pass 100.
                    int pct = (int) (100L * wrote / total);
                    // Reporting only on change caps callbacks at about 101, however many chunks
                    // arrive.
                    if (pct != lastPct) { lastPct = pct; progress.onProgress(pct, wrote, total); }
                }
            }
            out.flush();
            // Forces the data to storage before the rename, so dest never names a file whose bytes
            // are still only buffered.
            out.getFD().sync();   // 先落盘再重命名
            close(out); close(in); conn.disconnect();
            // The old file is removed first so the rename has a free target; if removal fails the
            // old file is kept and the new data discarded.
            if (dest.exists() && !dest.delete()) {
                r.message = "无法覆盖旧文件";
                part.delete();
                return r;
            }
            if (!part.renameTo(dest)) {
                r.message = "落盘失败（重命名被拒）";
                part.delete();
                return r;
            }
            r.ok = true;
            r.message = "完成 " + wrote / 1024 + "KB";
            // Reports wrote as both counts, even when the size was unknown and no earlier callback
            // fired.
            if (progress != null) progress.onProgress(100, wrote, wrote);
            return r;
        } catch (Throwable t) {
            // Any failure, including bad URLs, timeouts and I/O errors, ends here with class name
            // and message.
            r.message = "下载失败：" + t.getClass().getSimpleName()
                    + (t.getMessage() != null ? " " + t.getMessage() : "");
            return r;
        } finally {
            close(out); close(in);
            // Covers the exception path; after a successful rename ok is true, so the renamed file
            // is not touched.
            if (!r.ok) part.delete();
        }
    }

    // ===== TLS 1.2 强制 =====

    /** 若是 SSLSocket，启用 TLS1.2 及其它支持的 TLS 协议后返回原 socket。 */
    private static Socket enableTls12AndReturn(Socket s) {
        // Non-SSL sockets pass through unchanged.
        if (s instanceof SSLSocket) enableTls12((SSLSocket) s);
        return s;
    }

    private static void enableTls12(SSLSocket s) {
        if (s == null) return;
        try {
            // TLSv1.2 goes first, then every supported name starting with "TLS" without
            // duplicates, e.g. supported [SSLv3, TLSv1, TLSv1.2] gives [TLSv1.2, TLSv1]; if
            // TLSv1.2 is unsupported, setEnabledProtocols throws and the socket keeps its previous
            // protocols.
            List<String> want = new ArrayList<>();
            want.add("TLSv1.2");
            String[] supported = s.getSupportedProtocols();
            if (supported != null) {
                for (String p : supported) {
                    if (p != null && p.startsWith("TLS") && !want.contains(p)) want.add(p);
                }
            }
            s.setEnabledProtocols(want.toArray(new String[want.size()]));
        } catch (Throwable t) {
            CrashLog.step("开启 TLS1.2 失败（已忽略）：" + t);
        }
    }

    // ===== 文本 GET / JSON POST，主/备地址 =====

    public static String getText(String primary, String fallback) {
        // An empty body from the primary counts as failure here, unlike postJson where only null
        // moves on to the fallback.
        String r = getTextOne(primary);
        if (r != null && r.length() > 0) return r;
        return getTextOne(fallback);
    }

    /**
     * Returns null for non-200 responses and for any exception, including a null or malformed
     * address; readConnBody may also return null.
     */
    private static String getTextOne(String urlStr) {
        HttpURLConnection conn = null;
        try {
            conn = openInternal(urlStr, true);
            conn.setRequestMethod("GET");
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) { conn.disconnect(); return null; }
            String body = readConnBody(conn);
            conn.disconnect();
            return body;
        } catch (Throwable ignored) {
            if (conn != null) try { conn.disconnect(); } catch (Throwable ig2) {}
            return null;
        }
    }

    /** 先向主地址 POST，失败（返回 null）时再向备用地址 POST。 */
    public static String postJson(String primary, String fallback, String json) {
        // An empty string from the primary is returned as is and does not trigger the fallback.
        String r = postJsonOne(primary, json);
        if (r != null) return r;
        return postJsonOne(fallback, json);
    }

    private static String postJsonOne(String urlStr, String json) {
        HttpURLConnection conn = null;
        try {
            conn = openInternal(urlStr, true);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] body = json.getBytes("UTF-8");
            // Content-Length is the UTF-8 byte count, not the character count: {"a":"é"} is 9
            // characters but 10 bytes.
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream os = conn.getOutputStream();
            os.write(body);
            // The body must be fully written and closed before getResponseCode reads the reply.
            os.close();
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) { conn.disconnect(); return null; }
            String body2 = readConnBody(conn);
            conn.disconnect();
            return body2;
        } catch (Throwable ignored) {
            if (conn != null) try { conn.disconnect(); } catch (Throwable ig2) {}
            return null;
        }
    }

    // ===== 快速连接测试 =====

    public static Result probe(String url) {
        return probe(url, true);
    }

    public static Result probe(String url, boolean allowDowngrade) {
        Result r = new Result();
        HttpURLConnection conn = null;
        try {
            conn = openInternal(url, allowDowngrade);
            conn.setRequestMethod("GET");
            // Requests only the first byte; 206 means the Range was honoured, 200 means the server
            // ignored it, and both count as reachable.
            conn.setRequestProperty("Range", "bytes=0-0");
            int code = conn.getResponseCode();
            r.ok = (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL);
            long length = conn.getContentLength();
            // Example: a 206 reply has Content-Length 1, and 1/1024 is 0, so the message reads
            // "HTTP 206 / 0KB".
            r.message = "HTTP " + code + (length > 0 ? " / " + length / 1024 + "KB" : "");
            return r;
        } catch (Throwable t) {
            r.message = t.getClass().getSimpleName()
                    + (t.getMessage() != null ? " " + t.getMessage() : "");
            return r;
        } finally {
            // Runs on both paths, so callers never receive or need to close the connection.
            if (conn != null) conn.disconnect();
        }
    }

    // ===== 内部：读取响应 body（支持 gzip），出错返回 null =====

    private static String readConnBody(HttpURLConnection conn) {
        try {
            InputStream in = conn.getInputStream();
            String enc = conn.getContentEncoding();
            // Decompression depends only on Content-Encoding, and the text is always decoded as
            // UTF-8 whatever charset the server names.
            if (enc != null && enc.equalsIgnoreCase("gzip"))
                in = new GZIPInputStream(in);
            BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            char[] ch = new char[2048];
            int i;
            while ((i = br.read(ch)) > 0) sb.append(ch, 0, i);
            br.close();
            return sb.toString();
        } catch (Throwable t) {
            return null;
        }
    }

    // ===== 内部：HTTPS 证书降级 =====

    public static HttpURLConnection open(String urlStr, boolean allowDowngrade) throws IOException {
        // Gives other callers the same open-and-retry behaviour; the caller owns the returned
        // connection and must disconnect it.
        return openInternal(urlStr, allowDowngrade);
    }

    /**
     * 先按严格证书校验打开连接；若 allowDowngrade 且失败原因是证书信任问题
     * （SSLException，或根 cause 为证书问题的 RuntimeException），记录日志后重试一次
     * （仍按系统默认信任库与主机名校验）。
     * 其它异常原样抛出。
     */
    private static HttpURLConnection openInternal(String urlStr, boolean allowDowngrade) throws IOException {
        try {
            return openStrict(urlStr, false);
        } catch (SSLException e) {
            // Rethrows unless a retry is allowed and some exception in the cause chain matches the
            // trust-failure tests.
            if (!allowDowngrade || !isCertTrustProblem(e)) throw e;
            CrashLog.step("TLS 严格校验失败，降级重试（该域名证书不被 4.4 信任库接受）：" + hostOf(urlStr) + " / " + e);
        } catch (RuntimeException e) {
            // 取 cause 链最底层的异常判断是否为证书信任问题
            Throwable root = e;
            while (root.getCause() != null) root = root.getCause();
            // root has no cause, so isCertTrustProblem examines only that single exception; the
            // original wrapper e is what gets rethrown.
            if (!allowDowngrade || !isCertTrustProblem(root)) throw e;
            CrashLog.step("TLS 严格校验失败（运行时包装），降级重试：" + hostOf(urlStr));
        }
        // Reached only after one of the branches above logged a trust failure; any exception from
        // this second attempt propagates to the caller.
        return openStrict(urlStr, true);
    }

    /**
     * Non-HTTP schemes are rejected; "Connection: close" disables keep-alive reuse, and with
     * insecure true the TLS context from permissiveContext replaces the default factory.
     */
    private static HttpURLConnection openStrict(String urlStr, boolean insecure) throws IOException {
        URL url = new URL(urlStr);
        URLConnection raw = url.openConnection();
        if (!(raw instanceof HttpURLConnection)) throw new IOException("不支持的协议：" + urlStr);
        HttpURLConnection conn = (HttpURLConnection) raw;
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("User-Agent", "CarGlassLauncher/1.0 (Android)");
        conn.setRequestProperty("Accept", "*/*");
        conn.setRequestProperty("Connection", "close");
        if (conn instanceof HttpsURLConnection) {
            HttpsURLConnection s = (HttpsURLConnection) conn;
            if (insecure) {
                try {
                    // If building the context fails, the error is logged and the connection keeps
                    // the platform default factory without the TLS1.2 wrapper.
                    s.setSSLSocketFactory(tls12Factory(permissiveContext().getSocketFactory()));
                } catch (Throwable t) {
                    CrashLog.step("构造 SSLContext 失败：" + t);
                }
            } else {
                // 默认工厂外包一层，强制启用 TLS1.2
                s.setSSLSocketFactory(tls12Factory((SSLSocketFactory) SSLSocketFactory.getDefault()));
            }
        }
        return conn;
    }

    /** 使用系统默认信任库的 SSLContext，用于重试。 */
    private static SSLContext permissiveContext() throws Exception {
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Null key and trust managers make SSLContext use the installed default providers, so
        // trust and hostname checks still follow the platform.
        ctx.init(null, null, new SecureRandom());
        return ctx;
    }

    /** 判断一个异常链（向上跟 cause，最多 12 层）是否有证书/信任链失败的特征。 */
    private static boolean isCertTrustProblem(Throwable t) {
        // Stops after 12 links, which also bounds cyclic cause chains; any SSLHandshakeException
        // matches regardless of cause, and then class names and lowercased messages are matched.
        for (int i = 0; t != null && i < 12; i++, t = t.getCause()) {
            String n = t.getClass().getName();
            if (t instanceof SSLHandshakeException || t instanceof SSLPeerUnverifiedException
                    || t instanceof CertificateException) return true;
            if (n.contains("CertPathValidatorException")) return true;
            String m = t.getMessage();
            if (m != null) {
                m = m.toLowerCase();
                if (m.contains("trust anchor") || m.contains("certification path")
                        || m.contains("certpathvalidator") || m.contains("not trusted")
                        || m.contains("unable to find valid")) return true;
            }
        }
        return false;
    }

    private static String hostOf(String urlStr) {
        // Used only in log text; if parsing fails the whole address string is logged instead.
        try { return new URL(urlStr).getHost(); } catch (Throwable t) { return urlStr; }
    }

    /** 包装 SSLSocketFactory：每个 createSocket 返回的 socket 都强制启用 TLS1.2+。 */
    private static SSLSocketFactory tls12Factory(final SSLSocketFactory base) {
        // Cipher-suite queries go straight to base; each createSocket overload, including the
        // layered one that wraps an existing socket, delegates to base and then enables the TLS
        // protocols.
        return new SSLSocketFactory() {
            @Override public String[] getDefaultCipherSuites() { return base.getDefaultCipherSuites(); }
            @Override public String[] getSupportedCipherSuites() { return base.getSupportedCipherSuites(); }
            @Override public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
                return enableTls12AndReturn(base.createSocket(socket, host, port, autoClose));
            }
            @Override public Socket createSocket(String host, int port) throws IOException {
                return enableTls12AndReturn(base.createSocket(host, port));
            }
            @Override public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
                return enableTls12AndReturn(base.createSocket(host, port, localHost, localPort));
            }
            @Override public Socket createSocket(InetAddress host, int port) throws IOException {
                return enableTls12AndReturn(base.createSocket(host, port));
            }
            @Override public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
                return enableTls12AndReturn(base.createSocket(address, port, localAddress, localPort));
            }
        };
    }

    // ===== APK 文件校验 =====

    /** APK 文件头魔数校验：APK 是 ZIP 格式，以 PK\x03\x04 开头。 */
    public static boolean isApk(File f) {
        if (f == null || !f.exists() || f.length() < 4) return false;
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(f, "r");
            byte[] h = new byte[4];
            int n = raf.read(h);
            if (n < 4) return false;
            // Only these four bytes are read, so any ZIP archive passes, not only an APK.
            return h[0] == 'P' && h[1] == 'K' && h[2] == 3 && h[3] == 4;
        } catch (Throwable t) {
            return false;
        } finally {
            try { if (raf != null) raf.close(); } catch (Throwable ignored) {}
        }
    }
}
