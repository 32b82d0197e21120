/*
 * Serves the activation page over raw sockets without an HTTP library. start binds the port into
 * the one static ServerSocket and runs a daemon thread that accepts and handles connections one at
 * a time. handle reads the request line and headers with readLine, then either sends the page
 * built by page/escape or reads the form body, checks the code with ActivationManager and answers
 * through reply. stop closes that socket, which makes the blocked accept throw and ends the
 * thread's loop.
 */
package com.jalbevo.link;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * 局域网激活页（端口 8080），给 ScrcpyCarActivity 的激活卡片用：
 * GET 任意路径返回带本机设备代码的网页；POST /activate（表单 {@code code=<激活码>}）交给
 * {@link ActivationManager#tryActivate}，成功回 200 并在主线程回调 onActivated，失败回 403。
 * 同一时刻只有一个实例在监听。
 */
final class ActivationWebServer {

    interface OnActivationListener {
        void onActivated();
    }

    static final int PORT = 8080;
    private static final String TAG = "ActivationWebServer";
    private static final int MAX_BODY = 4096;

    /**
     * The only live listener; start and stop are both synchronized on the class, so they never
     * interleave while swapping or clearing it.
     */
    private static ServerSocket sServer;

    private ActivationWebServer() {}

    /** 启动监听；已在监听时先停掉旧的，再用新的 listener 重开。 */
    static synchronized void start(Context context, final OnActivationListener listener) {
        // The old socket must be closed first, or the bind below would fail because the port is
        // still held.
        stop();
        final Context app = context.getApplicationContext();
        ServerSocket ss = null;
        try {
            ss = new ServerSocket();
            // Reuse lets the port be bound again right after the previous listener closed, while
            // its old connections may still linger in TIME_WAIT.
            ss.setReuseAddress(true);
            ss.bind(new InetSocketAddress(PORT));
        } catch (IOException e) {
            Log.w(TAG, "激活页端口 " + PORT + " 绑定失败", e);
            if (ss != null) {
                try {
                    ss.close();
                } catch (IOException ignored) {
                }
            }
            // On bind failure sServer stays null, because stop already cleared it, and no accept
            // thread is started.
            return;
        }
        final ServerSocket server = ss;
        sServer = server;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Requests are served one after another on this single thread, so one slow client
                // delays the next by up to the 5000 ms read timeout.
                while (!server.isClosed()) {
                    try (Socket s = server.accept()) {
                        s.setSoTimeout(5000);
                        handle(app, s, listener);
                    } catch (Throwable e) {
                        // Once stop has closed the socket, accept throws; that case is expected
                        // and is not logged.
                        if (!server.isClosed()) Log.w(TAG, "激活页请求失败", e);
                    }
                }
            }
        }, "link-activation-web");
        // As a daemon thread it does not keep the process alive on its own.
        t.setDaemon(true);
        t.start();
    }

    /** 可重复调用；从未启动时什么也不做。 */
    static synchronized void stop() {
        if (sServer != null) {
            try {
                sServer.close();
            } catch (IOException ignored) {
            }
            sServer = null;
        }
    }

    private static void handle(Context app, Socket s, final OnActivationListener listener) throws IOException {
        InputStream in = s.getInputStream();
        String requestLine = readLine(in);
        if (requestLine == null) return;
        int length = 0;
        String line;
        // Headers are read up to the blank line. Only Content-Length is kept, after the 15
        // characters of "content-length:", and it is capped at MAX_BODY, so "Content-Length:
        // 20000" reads at most 4096 bytes. A non-numeric value throws, and the loop in run catches
        // it.
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            if (line.toLowerCase(Locale.US).startsWith("content-length:")) {
                length = Math.min(MAX_BODY, Integer.parseInt(line.substring(15).trim()));
            }
        }
        // Any request that is not a POST to /activate gets the page, so a GET to any path, or a
        // POST elsewhere, shows the device code.
        if (!requestLine.startsWith("POST /activate")) {
            reply(s.getOutputStream(), 200, "text/html", page(app));
            return;
        }
        byte[] body = new byte[length];
        int read = 0;
        // The body is read until the declared length is reached or the stream ends. A short body
        // keeps only the bytes that actually arrived.
        while (read < length) {
            int n = in.read(body, read, length - read);
            if (n < 0) break;
            read += n;
        }
        String code = "";
        // The form is split on '&', and a later code= pair overwrites an earlier one. If no code
        // pair is present, the empty string goes to tryActivate.
        for (String pair : new String(body, 0, read, StandardCharsets.UTF_8).split("&")) {
            if (pair.startsWith("code=")) code = URLDecoder.decode(pair.substring(5), "UTF-8").trim();
        }
        ActivationManager.ActivateResult result = ActivationManager.tryActivate(app, code);
        if (result.ok) {
            reply(s.getOutputStream(), 200, "text/plain", "OK 激活成功，车机正在启动投屏");
            if (listener != null) {
                // handle runs on the server thread, so the listener is posted to the main looper
                // before it runs.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() { listener.onActivated(); }
                });
            }
        } else {
            reply(s.getOutputStream(), 403, "text/plain", "FAIL " + result.message);
        }
    }

    private static String page(Context app) {
        String id = ActivationManager.getDeviceId(app);
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<title>小雪Link 设备授权</title></head><body style=\"font-family:sans-serif;max-width:480px;margin:24px auto\">"
                + "<h2>小雪Link 设备授权</h2><p>本机设备代码</p><pre style=\"font-size:20px\">"
                + escape(TextUtils.isEmpty(id) ? "无法获取设备代码" : id) + "</pre>"
                + "<form method=\"post\" action=\"/activate\"><input name=\"code\" placeholder=\"XXXX-XXXX-XXXX-XXXX\" "
                + "style=\"width:100%;font-size:18px\"><p><button type=\"submit\">激活</button></p></form>"
                + "</body></html>";
    }

    private static String escape(String s) {
        // '&' is replaced first so the '&' inside the entities added for '<' and '>' is not
        // escaped a second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void reply(OutputStream out, int status, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        // Only 200 and 403 are sent, so any status other than 200 gets the reason phrase
        // "Forbidden".
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Forbidden") + "\r\n"
                + "Content-Type: " + type + "; charset=utf-8\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    /**
     * Reads bytes up to LF and drops CR, throwing once a line grows past 4096 bytes. It returns
     * null only when the stream ends before any byte; a last line without a newline is still
     * returned.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') buf.write(c);
            if (buf.size() > MAX_BODY) throw new IOException("header line too long");
        }
        if (c < 0 && buf.size() == 0) return null;
        return buf.toString("UTF-8");
    }
}
