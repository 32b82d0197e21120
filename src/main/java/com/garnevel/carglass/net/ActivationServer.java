/*
 * Runs a small hand-written HTTP server on a fixed LAN port where a user can paste an activation
 * code into a web page. start spawns a daemon listener thread that binds the ServerSocket, sets
 * mRunning and then runs acceptLoop, which gives each connection its own daemon thread running
 * handle. handle parses the request line and the headers, then sends POST /activate to
 * verification and preference updates, GET /device-code to a plain-text reply, and anything else
 * to the HTML page. mServer and mRunning are volatile because the listener thread and stop write
 * them while start and acceptLoop read them.
 */
package com.garnevel.carglass.net;

import android.content.Context;
import android.content.Intent;

import com.garnevel.carglass.util.Activation;
import com.garnevel.carglass.util.CrashLog;
import com.garnevel.carglass.util.Prefs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

/**
 * 局域网授权激活服务（端口 8901）：提供网页输入框给用户粘贴激活码激活软件。
 * <ul>
 *   <li>GET /device-code：返回纯文本设备码。</li>
 *   <li>POST /activate：body {@code code=<激活码>}（{@code application/x-www-form-urlencoded}），
 *       {@link Activation#verify} 验证通过 → {@link Prefs#setActivated} + {@link Prefs#setActivationExpireAt}，
 *       返回 200 {@code OK 激活成功，桌面已解锁}；失败返回 403 {@code FAIL <原因>}，异常返回 500。</li>
 *   <li>其他请求：返回 {@code assets/activate.html}（填充设备码），读取失败时返回内置兜底页。</li>
 * </ul>
 * 手写 HTTP（{@code ServerSocket} + 每连接一个线程），单个连接的异常只记日志，
 * accept 出错也不退出监听循环。激活通过后发送 {@link #ACTION_UNLOCK} 广播（仅本包可收）。
 */
public final class ActivationServer {

    /** 本包内广播：激活通过后通知解锁。 */
    public static final String ACTION_UNLOCK = "com.garnevel.carglass.action.UNLOCK";

    /** 监听端口。 */
    public static final int PORT = 8901;

    /**
     * The application context is kept, so prefs, assets and broadcasts stay reachable from the
     * background threads.
     */
    private final Context mApp;
    /**
     * The listener thread sets this once the bind succeeds; stop closes it so a pending accept
     * fails, then clears it.
     */
    private volatile ServerSocket mServer;
    /** 监听线程在 ServerSocket 绑定成功后才置 true。 */
    private volatile boolean mRunning;

    public ActivationServer(Context context) {
        mApp = context.getApplicationContext();
    }

    public boolean isRunning() {
        return mRunning;
    }

    /**
     * 启动监听线程，最多等 2 秒确认端口是否绑定成功。
     *
     * @return true 表示端口已绑定成功并进入监听循环；false 表示绑定失败或 2 秒内未就绪。
     */
    public boolean start() {
        // Once listening, a repeated call returns at once, so ActivationService can call start
        // from both onCreate and onStartCommand without binding the port twice.
        if (mRunning) return true;
        // A one-element array lets the anonymous Runnable record the bind result for start to read
        // after it waits.
        final boolean[] bound = new boolean[1];
        Thread listener = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Binding happens on the listener thread, so a port already in use is logged
                    // here and start returns false instead of throwing.
                    ServerSocket ss = new ServerSocket(PORT);
                    ss.setReuseAddress(true);
                    mServer = ss;
                    bound[0] = true;
                } catch (Throwable e) {
                    CrashLog.step("!! 激活服务端口 " + PORT + " 绑定失败：" + e);
                    bound[0] = false;
                    return;
                }
                // mRunning is set only after a successful bind, and that is the signal the polling
                // loop in start waits for.
                mRunning = true;
                acceptLoop();
            }
        }, "activation-server");
        // A daemon thread does not keep the process alive on its own.
        listener.setDaemon(true);
        listener.start();

        // 最多等 2 秒确认端口是否绑定成功。
        long deadline = System.currentTimeMillis() + 2000L;
        while (System.currentTimeMillis() < deadline && !mRunning) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (mRunning) CrashLog.step("激活服务已启动，端口 " + PORT);
        return bound[0] && mRunning;
    }

    /**
     * mRunning is cleared first, so the accept that fails when the socket closes ends acceptLoop
     * instead of being logged as an error.
     */
    public synchronized void stop() {
        mRunning = false;
        final ServerSocket ss = mServer;
        if (ss != null) {
            try {
                ss.close();
            } catch (Throwable ignored) {
            }
            mServer = null;
        }
        CrashLog.step("激活服务已停止");
    }

    // ---------------- 监听与每连接处理线程 ----------------

    private void acceptLoop() {
        // Each accepted socket gets its own thread, so the loop goes straight back to accept.
        // Errors are logged only while the server is still meant to run.
        while (mRunning) {
            try {
                final Socket sock = mServer.accept();
                Thread conn = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        handle(sock);
                    }
                }, "activation-conn");
                conn.setDaemon(true);
                conn.start();
            } catch (Throwable e) {
                if (mRunning) CrashLog.step("激活服务 accept 异常：" + e);
                // 出错也不退出循环，继续监听。
            }
        }
    }

    private void handle(Socket sock) {
        InputStream in = null;
        OutputStream out = null;
        try {
            // The 30-second read timeout limits how long a silent client holds its thread. The
            // timeout exception reaches the outer catch, and finally closes the socket.
            sock.setSoTimeout(30000);
            in = new BufferedInputStream(sock.getInputStream(), 8192);
            out = sock.getOutputStream();

            // A request line such as "POST /activate HTTP/1.1" splits into method POST and path
            // /activate; missing parts default to GET and /.
            String requestLine = readLine(in);
            if (requestLine == null) return;
            String[] parts = requestLine.split(" ");
            String method = parts.length > 0 ? parts[0] : "GET";
            String path = parts.length > 1 ? parts[1] : "/";

            // Only Content-Length is read from the headers. -1 means the header is absent or
            // unparsable, and readBody treats that as an empty body. The loop ends at the blank
            // line that closes the headers.
            int contentLength = -1;
            String line;
            while ((line = readLine(in)) != null) {
                if (line.length() == 0) break;
                String low = line.toLowerCase(Locale.US);
                if (low.startsWith("content-length:")) {
                    try {
                        // 15 is the length of "content-length:", so the text after it is trimmed
                        // and parsed.
                        contentLength = Integer.parseInt(line.substring(15).trim());
                    } catch (Throwable ignored) {
                    }
                }
            }

            // Matching uses startsWith, so /activate?x=1 also matches.
            if ("POST".equalsIgnoreCase(method) && path.startsWith("/activate")) {
                int status;
                String reply;
                // Any failure during verification becomes a 500 reply, so the client still gets a
                // response before the socket closes.
                try {
                    String body = readBody(in, contentLength);
                    CrashLog.step("POST body len=" + (body != null ? body.length() : 0)
                            + " contentLength=" + contentLength);
                    String code = parseCode(body);
                    String deviceCode = Prefs.getDeviceCode(mApp);
                    Activation.Result res = Activation.verify(code, deviceCode);
                    // On success, the flag, expiry, code and backup are all written before the
                    // reply is built, and the unlock broadcast goes out after that.
                    if (res.ok) {
                        Prefs.setActivated(mApp, true);
                        Prefs.setActivationExpireAt(mApp, res.expireAtMs);
                        // 保存激活码，并连同设备码与到期时间写入备份。
                        Prefs.setActivationCode(mApp, code);
                        Activation.saveBackup(code, deviceCode, res.expireAtMs);
                        reply = "OK 激活成功，桌面已解锁";
                        status = 200;
                        // 激活通过 → 广播通知解锁。
                        broadcastUnlock();
                        CrashLog.step("激活成功：device=" + res.deviceId + "，状态=" + res.message);
                    } else {
                        reply = "FAIL " + res.message;
                        status = 403;
                        CrashLog.step("激活失败：" + res.message);
                    }
                } catch (Throwable e) {
                    CrashLog.step("!! POST 处理异常（仍需响应）：" + e);
                    status = 500;
                    reply = "ERR 服务器内部错误：" + e.getMessage();
                }
                try {
                    sendText(out, status, reply);
                } catch (Throwable e) {
                    CrashLog.step("!! 发送 POST 响应失败：" + e);
                }
            } else if ("GET".equalsIgnoreCase(method) && path.startsWith("/device-code")) {
                sendText(out, 200, Prefs.getDeviceCode(mApp));
            } else {
                // Any other method or path gets the activation page. The asset's {{DEVICE_CODE}}
                // placeholder is filled with a fixed unknown marker when no code is stored, while
                // the fallback page shows no device code.
                String html = readAsset("activate.html");
                if (html == null) {
                    html = fallbackPage();
                } else {
                    String deviceCode = Prefs.getDeviceCode(mApp);
                    html = html.replace("{{DEVICE_CODE}}", deviceCode == null ? "未知" : deviceCode);
                }
                sendHtml(out, html);
            }
        } catch (Throwable e) {
            CrashLog.step("激活服务处理异常：" + e);
        } finally {
            // Streams and the socket are closed in finally whatever branch ran, so each connection
            // serves a single request.
            close(out);
            close(in);
            try {
                sock.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /** 发送本包内广播激活解锁。 */
    private void broadcastUnlock() {
        try {
            Intent intent = new Intent(ACTION_UNLOCK);
            // Setting the package limits delivery to receivers inside this app.
            intent.setPackage(mApp.getPackageName());
            mApp.sendBroadcast(intent);
        } catch (Throwable e) {
            CrashLog.step("!! 激活后广播解锁失败：" + e);
        }
    }

    /**
     * This inline page is used when the asset cannot be read. Its script posts the URL-encoded
     * input as form field code to /activate, which is the format parseCode expects, and shows the
     * result.
     */
    private static String fallbackPage() {
        return "<!doctype html><html lang='zh-CN'><head><meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width,initial-scale=1'>"
                + "<title>小雪桌面 · 授权激活</title></head><body style='margin:0;padding:24px;"
                + "font-family:sans-serif;background:#0f3460;color:#fff'><h2>小雪桌面 授权激活</h2>"
                + "<input id=c style='width:100%;padding:12px;font-family:monospace' placeholder='XXXX-XXXX-XXXX-XXXX-XXXX'>"
                + "<br><br><button id=g style='padding:12px 20px' onclick='go()'>激 活</button>"
                + "<p id=m></p><script>"
                + "function go(){var x=new XMLHttpRequest();x.open('POST','/activate',true);"
                + "x.setRequestHeader('Content-Type','application/x-www-form-urlencoded');"
                + "x.onload=function(){document.getElementById('m').textContent="
                + "x.status===200?'激活成功，桌面已解锁':('失败：'+x.responseText);};"
                + "x.send('code='+encodeURIComponent(document.getElementById('c').value));}"
                + "</script></body></html>";
    }

    // ---------------- 工具 ----------------

    /** 从 {@code code=XXXX-...} 取激活码。 */
    private static String parseCode(String body) {
        // Splits the body on & and returns the first pair whose key is exactly code, URL-decoded.
        // For example, "a=1&code=AB%2DCD" yields "AB-CD". A null body or a missing key yields the
        // empty string, which is still passed to verification.
        if (body == null) return "";
        for (String kv : body.split("&")) {
            int eq = kv.indexOf('=');
            if (eq < 0) continue;
            String key = kv.substring(0, eq);
            if (!"code".equals(key)) continue;
            String v = kv.substring(eq + 1);
            try {
                // If decoding throws, the raw undecoded value is returned.
                v = URLDecoder.decode(v, "UTF-8");
            } catch (Throwable ignored) {
            }
            return v;
        }
        return "";
    }

    /** 从 assets 读文本；读取失败返回 null。 */
    private String readAsset(String name) {
        // Reads the whole asset into memory in 4 KB chunks and decodes it as UTF-8 only at the
        // end.
        InputStream in = null;
        try {
            in = mApp.getAssets().open(name);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) >= 0) bos.write(buf, 0, n);
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        } catch (Throwable e) {
            CrashLog.step("读取激活页资源失败（将用兜底页）：" + e);
            return null;
        } finally {
            close(in);
        }
    }

    private static String readBody(InputStream in, int contentLength) throws IOException {
        // Reads exactly contentLength bytes in chunks of at most 8 KB and stops early if the
        // stream ends. For example, a length of 20000 takes reads of 8192, 8192 and 3616. Decoding
        // only after all reads keeps multibyte UTF-8 characters that span two chunks intact.
        if (contentLength <= 0) return "";
        ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(contentLength, 8192));
        byte[] buf = new byte[8192];
        int remaining = contentLength;
        while (remaining > 0) {
            int n = in.read(buf, 0, Math.min(buf.length, remaining));
            if (n < 0) break;
            bos.write(buf, 0, n);
            remaining -= n;
        }
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Reads byte by byte up to LF, drops every CR and casts each byte straight to a char. Returns
     * null only when the stream ends before any byte arrives; a lone LF gives the empty line that
     * ends the headers. Because it shares the buffered stream with readBody, no body bytes are
     * lost after the headers.
     */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        boolean sawByte = false;
        int b;
        while ((b = in.read()) != -1) {
            sawByte = true;
            if (b == '\n') break;
            if (b != '\r') sb.append((char) b);
        }
        if (!sawByte && sb.length() == 0) return null;
        return sb.toString();
    }

    private void sendHtml(OutputStream out, String html) throws IOException {
        byte[] body = html.getBytes(StandardCharsets.UTF_8);
        // Content-Length is the UTF-8 byte count, not the character count. Connection: close
        // matches handle closing the socket after one reply.
        String head = "HTTP/1.1 200 OK\r\n"
                + "Content-Type: text/html; charset=utf-8\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes("US-ASCII"));
        out.write(body);
        out.flush();
    }

    private void sendText(OutputStream out, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        String reason = status == 200 ? "OK" : status == 403 ? "Forbidden" : "Not Found";
        String head = "HTTP/1.1 " + status + " " + reason + "\r\n"
                + "Content-Type: text/plain; charset=utf-8\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes("US-ASCII"));
        out.write(body);
        out.flush();
    }

    /**
     * Takes any object, closes it only if it is Closeable and swallows errors, so cleanup in
     * finally never throws.
     */
    private static void close(Object closeable) {
        try {
            if (closeable != null) {
                if (closeable instanceof Closeable) {
                    ((Closeable) closeable).close();
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /** 取本机所有非回环 IPv4，wlan/ap/eth/softap 网卡优先；出错时记日志并返回已取到的地址。 */
    public static String[] localIps() {
        // Addresses containing a colon are treated as IPv6 and skipped. Each group keeps the
        // interface enumeration order, and the other interfaces are appended after the preferred
        // ones.
        List<String> preferred = new ArrayList<String>();
        List<String> others = new ArrayList<String>();
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces.hasMoreElements()) {
                NetworkInterface nif = ifaces.nextElement();
                if (nif == null) continue;
                String name = nif.getName() == null ? "" : nif.getName().toLowerCase(Locale.US);
                boolean isWifi = name.startsWith("wlan") || name.startsWith("ap")
                        || name.startsWith("eth") || name.startsWith("softap");
                Enumeration<InetAddress> addrs = nif.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress a = addrs.nextElement();
                    if (a == null || a.isLoopbackAddress()) continue;
                    String ip = a.getHostAddress();
                    if (ip == null) continue;
                    if (ip.indexOf(':') >= 0) continue;
                    if (isWifi) preferred.add(ip);
                    else others.add(ip);
                }
            }
        } catch (Throwable e) {
            CrashLog.step("取本机 IP 失败：" + e);
        }
        preferred.addAll(others);
        return preferred.toArray(new String[preferred.size()]);
    }

    /** 本机各 IP 的访问地址，每行一个。 */
    public static String accessUrls() {
        String[] ips = localIps();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ips.length; i++) {
            if (i > 0) sb.append("\n");
            sb.append("http://").append(ips[i]).append(':').append(PORT);
        }
        return sb.toString();
    }
}
