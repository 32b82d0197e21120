/*
 * Keeps a line-based TCP link to a bridge on port 27100, run by one daemon worker thread. start()
 * launches the worker. The worker picks a target address, connects, sends GET_APPS and then reads
 * newline-terminated replies, passing the results to the Callback. An APPS reply carries a byte
 * count, followed by that many bytes of a JSON array. launchApp, goHome and ping write through the
 * shared out stream under sendLock, and nothing is sent while no connection is up. After each
 * connection ends, the worker waits 3 seconds and retries; when a round produced no data and an
 * alternate address is set, it flips between the primary and alternate address.
 */
package com.jalbevo.link;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 车机 → 手机桥 TCP 客户端（行协议）。
 *
 * <p>目标端口 <b>27100</b>。连接后先发 GET_APPS，之后按行处理 APPS / FG HOME / PONG / OK / ERR 回复；
 * 连接失败且有备用地址时在主备地址间切换，每 3 秒重试一次。
 */
final class CarBridgeClient {

    static final int CAR_BRIDGE_PORT = 27100;
    private static final String TAG = "CarBridgeClient";
    private static final long RECONNECT_DELAY_MS = 3000L;
    private static final int CONNECT_TIMEOUT_MS = 5000;

    public interface Callback {
        void onAppList(List<AppEntry> apps);

        void onForegroundHome();

        void onBridgeState(boolean connected);
    }

    private final Callback callback;
    /**
     * Loop flag read by the worker; stop() clears it, and the worker exits at its next check.
     */
    private volatile boolean wantRunning;
    private Thread worker;
    /**
     * socket and out are non-null only while connectAndServe holds a live connection; a null out
     * makes every send a no-op.
     */
    private volatile Socket socket;
    private volatile OutputStream out;
    private final Object sendLock = new Object();
    private volatile String host;
    private volatile String alternateHost;
    /**
     * Flipped by run() after a round with no data; setHost resets it so the new primary is tried
     * first.
     */
    private volatile boolean preferAlternate;
    /**
     * Mirrors the worker's round counter so connectAndServe can include it in its log lines.
     */
    private volatile int currentRound;
    private String lastFailureKind = "";
    /**
     * Starting at -1000 makes the first check pass: 0 - (-1000) >= 10.
     */
    private int lastFailureRound = -1000;
    private static final int FAIL_LOG_EVERY_ROUND = 10;

    public CarBridgeClient(Callback callback) {
        this.callback = callback;
    }

    public void setHost(String ip) {
        this.host = ip;
        this.preferAlternate = false;
    }

    public void setAlternateHost(String ip) {
        this.alternateHost = ip;
    }

    /**
     * Synchronized so concurrent calls cannot start two workers; if the worker is still alive,
     * only wantRunning is set again and the same thread keeps looping.
     */
    public synchronized void start() {
        wantRunning = true;
        if (worker == null || !worker.isAlive()) {
            // start 时清空"上次失败"，让重新启动后能立即开始打印日志
            lastFailureKind = "";
            lastFailureRound = -1000;
            worker = new Thread(this::run, "car-bridge-client");
            worker.setDaemon(true);
            worker.start();
        }
    }

    /**
     * Closing the socket unblocks the worker's pending read, so connectAndServe returns and the
     * loop sees wantRunning false; a worker in its 3-second sleep exits after waking.
     */
    public void stop() {
        wantRunning = false;
        closeSocket();
    }

    public void launchApp(String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            return;
        }
        sendLine("LAUNCH " + pkg);
    }

    public void goHome() {
        sendLine("HOME");
    }

    public void ping() {
        sendLine("PING");
    }

    public boolean isConnected() {
        Socket s = socket;
        return s != null && s.isConnected() && !s.isClosed();
    }

    private void run() {
        int round = 0;
        while (wantRunning) {
            // Empty means neither address is set; round is not advanced here, so repeated waits
            // keep the same round number.
            String target = resolveTarget();
            if (TextUtils.isEmpty(target)) {
                if (allowFailureLog("等待手机", round)) {
                    log("等待手机", "发现通道尚未收到广播（手机与车机需同网段）"
                            + (round > 0 ? "（持续等待中，每 10 轮复述一次）" : ""));
                }
                sleepQuietly(RECONNECT_DELAY_MS);
                continue;
            }
            round++;
            currentRound = round;
            boolean wasConnected = false;
            try {
                wasConnected = connectAndServe(target);
            } catch (Throwable t) {
                // The failure kind is the exception class name, so a repeating ConnectException
                // first logged in round 1 is logged again in rounds 11, 21 and so on.
                if (allowFailureLog(t.getClass().getSimpleName(), round)) {
                    log("桥连接失败", "第 " + round + " 次 目标=" + target
                            + " 异常=" + t.getClass().getSimpleName() + ": " + t.getMessage()
                            + (round > 1 ? "（同种失败每 10 轮复述一次）" : ""));
                }
            }
            if (!wantRunning) {
                break;
            }
            // 本轮未收到数据且有备用地址时，在主备地址间切换
            if (!wasConnected && !TextUtils.isEmpty(alternateHost)) {
                preferAlternate = !preferAlternate;
                // Equal only when allowFailureLog just printed this round's failure, so the switch
                // message accompanies that printed failure.
                if (lastFailureRound == round) {
                    log("桥通道切换", "-> " + resolveTarget()
                            + "（同种失败每 10 轮复述一次）");
                }
            }
            sleepQuietly(RECONNECT_DELAY_MS);
        }
        currentRound = 0;
    }

    /**
     * @return true 表示本轮连接收到过数据，false 表示连上后未收到任何数据；连不上时抛出异常
     */
    private boolean connectAndServe(String target) throws IOException {
        // socket and out are published only after connect succeeds, so the GET_APPS sent below
        // goes out on this socket.
        Socket s = new Socket();
        s.connect(new InetSocketAddress(target, CAR_BRIDGE_PORT), CONNECT_TIMEOUT_MS);
        s.setTcpNoDelay(true);
        s.setKeepAlive(true);
        socket = s;
        out = s.getOutputStream();
        boolean gotData = false;
        boolean connectedReported = false;
        try {
            sendLine("GET_APPS");
            InputStream in = s.getInputStream();
            while (wantRunning) {
                byte[] lineBytes = readLineBytes(in);
                if (lineBytes == null) {
                    break;
                }
                // The first received line, not the TCP handshake, counts as connected;
                // onBridgeState(true) fires once per connection.
                if (!connectedReported) {
                    connectedReported = true;
                    // The target is part of the kind, so connecting to a different address is
                    // always logged.
                    if (allowFailureLog("已连接@" + target, currentRound)) {
                        log("手机桥已连接", target + ":" + CAR_BRIDGE_PORT + " 第 " + currentRound + " 轮");
                    }
                    if (callback != null) {
                        callback.onBridgeState(true);
                    }
                }
                String line = new String(lineBytes, StandardCharsets.UTF_8).trim();
                gotData = true;
                // The stream is passed along because an APPS line is followed by a payload that
                // handleLine reads itself.
                handleLine(line, in);
            }
            return gotData;
        } catch (IOException e) {
            if (!gotData) {
                throw e;
            }
            return true;
        } finally {
            // Cleared before closing so a concurrent sendLine finds no stream;
            // onBridgeState(false) is sent only to pair with an earlier true.
            socket = null;
            out = null;
            try {
                s.close();
            } catch (Throwable ignored) {
            }
            if (connectedReported && callback != null) {
                callback.onBridgeState(false);
            }
            if (!gotData && allowFailureLog("无数据@" + target, currentRound)) {
                log("桥已连但无数据",
                        "后端立即断开（TCP 握手成功不代表桥可用）目标=" + target
                        + " 第 " + currentRound + " 轮");
            }
        }
    }

    private void handleLine(String line, InputStream in) throws IOException {
        // "APPS 42" reads exactly 42 more bytes as UTF-8 JSON. A size of 0 or less reads nothing.
        // Number, read or parse errors are logged and swallowed, so the connection keeps running.
        if (line.startsWith("APPS ")) {
            try {
                int size = Integer.parseInt(line.substring(5).trim());
                if (size > 0) {
                    byte[] payload = readExact(in, size);
                    parseApps(new String(payload, StandardCharsets.UTF_8));
                }
            } catch (Throwable t) {
                Log.w(TAG, "parse APPS failed: " + t);
            }
            return;
        }
        if ("FG HOME".equals(line)) {
            if (callback != null) {
                callback.onForegroundHome();
            }
            return;
        }
        // Acknowledgements are ignored; lines matching no prefix are dropped without a log.
        if ("PONG".equals(line) || line.startsWith("OK")) {
            return;
        }
        if (line.startsWith("ERR")) {
            Log.w(TAG, "bridge error: " + line);
        }
    }

    /**
     * Each element must be an object with pkg, optional label (defaults to pkg), dock and a base64
     * image in icon. A bad icon leaves icon null but keeps the entry. Any JSON error drops the
     * whole list, and onAppList is not called.
     */
    private void parseApps(String json) {
        try {
            JSONArray arr = new JSONArray(json);
            List<AppEntry> apps = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.getJSONObject(i);
                String pkg = item.optString("pkg");
                String label = item.optString("label", pkg);
                boolean dock = item.optBoolean("dock", false);
                Bitmap bmp = null;
                String iconB64 = item.optString("icon");
                if (!TextUtils.isEmpty(iconB64)) {
                    try {
                        byte[] png = Base64.decode(iconB64, Base64.DEFAULT);
                        bmp = BitmapFactory.decodeByteArray(png, 0, png.length);
                    } catch (Throwable t) {
                        Log.w(TAG, "decode icon failed: " + pkg, t);
                    }
                }
                apps.add(new AppEntry(pkg, label, dock, bmp));
            }
            if (callback != null) {
                callback.onAppList(apps);
            }
            log("收到手机应用列表", "共 " + apps.size() + " 个");
        } catch (Throwable t) {
            Log.w(TAG, "parseApps json failed: " + t);
        }
    }

    /**
     * Called from caller threads and the worker alike; the lock keeps lines from interleaving. A
     * write failure closes the socket, which ends the worker's read loop.
     */
    private void sendLine(String text) {
        synchronized (sendLock) {
            try {
                OutputStream o = out;
                if (o != null) {
                    o.write((text + "\n").getBytes(StandardCharsets.UTF_8));
                    o.flush();
                }
            } catch (Throwable t) {
                Log.w(TAG, "sendLine failed: " + text, t);
                closeSocket();
            }
        }
    }

    private void closeSocket() {
        synchronized (sendLock) {
            out = null;
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (Throwable ignored) {
            }
            socket = null;
        }
    }

    /**
     * Reads in chunks of at most 8192 bytes; for len 20000 that is 8192, 8192 and 3616. If the
     * stream ends early, fewer than len bytes are returned.
     */
    private static byte[] readExact(InputStream in, int len) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(len, 8192));
        byte[] chunk = new byte[Math.min(len, 8192)];
        int off = 0;
        while (off < len) {
            int r = in.read(chunk, 0, Math.min(chunk.length, len - off));
            if (r == -1) {
                break;
            }
            bos.write(chunk, 0, r);
            off += r;
        }
        return bos.toByteArray();
    }

    /**
     * Lines end at LF and CR bytes are dropped, so CRLF also works. null is returned only at end
     * of stream with nothing buffered; a final unterminated line is still returned.
     */
    private static byte[] readLineBytes(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                bos.write(c);
            }
        }
        if (c == -1 && bos.size() == 0) {
            return null;
        }
        return bos.toByteArray();
    }

    private static void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * <b>告警去重</b>，避免重复的失败日志刷屏。
     *
     * <ul>
     *   <li><b>首次发生/失败模式变化</b>：立即打印。</li>
     *   <li><b>同种失败</b>：每 {@value #FAIL_LOG_EVERY_ROUND} 轮复述一次（提醒仍在重试）。</li>
     * </ul>
     */
    private boolean allowFailureLog(String kind, int round) {
        // Connection and no-data logs share this state, so a success changes the kind and the next
        // failure prints at once. Example: kind X printed in round 3 is suppressed in rounds 4–12
        // and printed again in round 13.
        boolean newKind = !kind.equals(lastFailureKind);
        boolean everyNKinds = round - lastFailureRound >= FAIL_LOG_EVERY_ROUND;
        if (newKind || everyNKinds) {
            lastFailureKind = kind;
            lastFailureRound = round;
            return true;
        }
        return false;
    }

    private static void log(String stage, String detail) {
        Log.i(TAG, stage + (TextUtils.isEmpty(detail) ? "" : " | " + detail));
        // 同步写入 LinkLog
        LinkLog.stage(stage, detail);
    }

    /**
     * Returns the alternate address when preferred and set, else the primary, else the alternate,
     * which may itself be empty.
     */
    private String resolveTarget() {
        String alt = alternateHost;
        if (preferAlternate && !TextUtils.isEmpty(alt)) {
            return alt;
        }
        if (!TextUtils.isEmpty(host)) {
            return host;
        }
        return alt;
    }

    /**
     * Immutable entry from an APPS payload; icon is null when absent or undecodable.
     */
    public static final class AppEntry {
        final String pkg;
        final String label;
        final boolean dock;
        final Bitmap icon;

        public AppEntry(String pkg, String label, boolean dock, Bitmap icon) {
            this.pkg = pkg;
            this.label = label;
            this.dock = dock;
            this.icon = icon;
        }
    }
}
