/*
 * Runs a long-lived foreground service on the car unit that finds the phone through UDP discovery
 * broadcasts, keeps a TCP link to it and forwards each received JSON line to the HUD manager, a
 * package-local broadcast and saved storage. onCreate starts three threads: a UDP listener that
 * stores the phone's IP and port and can break the current link, a main thread that runs the
 * server accept loop or the client reconnect loop depending on the stored role, and a watchdog
 * that drops silent links and restarts a dead main thread. The threads share mClient, mConnected,
 * mLastRxAt and mMainThread. Each loop keeps running only while its own thread is still
 * mMainThread, which is how stopRole retires an old thread.
 */
package com.garnevel.carglass.amap;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.garnevel.carglass.util.CrashLog;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONObject;

/**
 * 车机端常驻 Service：通过 UDP 发现手机，并长连接接收导航数据。
 */
public class AmapRelayService extends Service {

    private static final String TAG = "AmapRelayService";
    public static final int NOTI_ID = 2001;
    /** 超过这么久未收到任何行/心跳，视为僵连接，主动断开触发重连。 */
    private static final long STALE_TIMEOUT_MS = 20000L;

    private Thread mUdpThread;
    /**
     * The server and client loops compare Thread.currentThread() against this on every pass, so
     * replacing or nulling it makes the old thread leave its loop.
     */
    private volatile Thread mMainThread;
    private Thread mWatchdog;
    private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock mWifiLock;
    private ServerSocket mServer;
    private volatile DatagramSocket mUdp;
    private volatile Socket mClient;
    /**
     * Set only by onDestroy. Loops check it, but a thread blocked in a socket call only sees it
     * after that socket is closed.
     */
    private volatile boolean mStop;
    /** 是否已有活连接 */
    private volatile boolean mConnected = false;
    /** 最近一次收到手机数据的时间（心跳/行），看门狗据此判僵连接 */
    private volatile long mLastRxAt = 0L;

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Prefs are set up first because the UDP listener and startRole read the ports, peer
            // IP and role from them.
            AmapRelayPrefs.init(this);
            AmapHudManager.get().initContext(this);
            AmapHudManager.get().startIpc();
            AmapRelayNoti.startForegroundSafe(this, AmapRelayNoti.build(this, "等待连接手机"));
            mStop = false;
            acquireLocks();
            startUdpListen();
            startRole();
            startWatchdog();
            CrashLog.step("AmapRelayService 已启动（车机客户端模式，自动连手机）");
        } catch (Throwable t) {
            CrashLog.step("!! AmapRelayService 启动失败：" + t);
            stopSelf();
        }
    }

    /** 启一路看门狗：处理僵连接，并在连接线程已停止时重新拉起。 */
    private void startWatchdog() {
        // Checks every 3 s, so a silent link is dropped somewhere between 20 and about 23 s after
        // its last line.
        mWatchdog = new Thread(new Runnable() {
            public void run() {
                while (!mStop) {
                    sleep(3000);
                    if (mStop) break;
                    try {
                        // 僵连接：连着但超过 STALE_TIMEOUT 没收到任何行/心跳，主动关 socket 触发重连
                        if (mConnected && mLastRxAt > 0
                                && System.currentTimeMillis() - mLastRxAt > STALE_TIMEOUT_MS) {
                            CrashLog.step("AmapRelay 看门狗：连接已 " + ((System.currentTimeMillis() - mLastRxAt) / 1000) + "s 无数据，主动重连");
                            closeQuietly(mClient);   // 让 readLoop 结束、runClientLoop 进入重连
                        }
                    } catch (Throwable ignored) {
                    }
                    try {
                        // 兜底：连接主线程意外退出（非 stop）→ 自动重新拉起对应角色
                        if (!mStop && (mMainThread == null || !mMainThread.isAlive())) {
                            CrashLog.step("AmapRelay 看门狗：连接循环已停止，自动重新拉起");
                            // startRole reads the role again, so a role stored since the last
                            // start applies to the restarted thread.
                            startRole();
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
        }, "amap-relay-watchdog");
        mWatchdog.start();
    }

    @Override
    public void onDestroy() {
        // mStop is set before the sockets are closed, so loops woken by the close exit instead of
        // reconnecting.
        mStop = true;
        mConnected = false;
        stopRole();
        closeQuietly(mServer);
        closeQuietly(mClient);
        closeQuietly(mUdp);   // receive() 不响应 interrupt：关 socket 才能放开 UDP 端口
        if (mUdpThread != null) mUdpThread.interrupt();
        if (mWatchdog != null) mWatchdog.interrupt();
        AmapHudManager.get().stopIpc();
        releaseLocks();
        // 停止前硬重置展示
        AmapHudManager.get().resetHard();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 带 restart 标记时重建连接线程
        if (intent != null && intent.getBooleanExtra("restart", false)) {
            stopRole();
            startRole();
        }
        // START_STICKY lets the system recreate the service after it is killed; the intent can
        // then be null, which the restart check allows.
        return START_STICKY;
    }

    /**
     * Keeps a partial wake lock and a high-performance Wi-Fi lock for the service's whole life so
     * the CPU and Wi-Fi stay up while the screen is off.
     */
    private void acquireLocks() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "amaprelay:keep");
                // Without reference counting, a single release frees the lock however many times
                // acquire ran.
                mWakeLock.setReferenceCounted(false);
                mWakeLock.acquire();
            }
        } catch (Throwable t) {
            Log.w(TAG, "wakelock", t);
        }
        try {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            if (wm != null) {
                mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "amaprelay:wifi");
                mWifiLock.setReferenceCounted(false);
                mWifiLock.acquire();
            }
        } catch (Throwable t) {
            Log.w(TAG, "wifilock", t);
        }
    }

    private void releaseLocks() {
        try {
            // The isHeld checks skip locks that failed to acquire or were already released.
            if (mWakeLock != null && mWakeLock.isHeld()) mWakeLock.release();
        } catch (Throwable ignored) {
        }
        try {
            if (mWifiLock != null && mWifiLock.isHeld()) mWifiLock.release();
        } catch (Throwable ignored) {
        }
    }

    /* ---------- UDP 发现 ---------- */

    private void startUdpListen() {
        mUdpThread = new Thread(new Runnable() {
            public void run() {
                DatagramSocket sock = null;
                try {
                    int port = AmapRelayPrefs.getDiscoverPort();
                    // The socket is published in mUdp because onDestroy has to close it to unblock
                    // receive.
                    mUdp = sock = new DatagramSocket(port);
                    sock.setBroadcast(true);
                    sock.setSoTimeout(0);
                    // Datagrams longer than 8192 bytes are cut to the buffer size before decoding.
                    byte[] buf = new byte[8192];
                    while (!mStop) {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        try {
                            sock.receive(p);
                        } catch (Exception e) {
                            // A failed receive goes back to re-check mStop instead of ending the
                            // thread.
                            continue;
                        }
                        String s = new String(p.getData(), p.getOffset(), p.getLength(), "UTF-8").trim();
                        String fromIp = p.getAddress().getHostAddress();
                        handlePacket(s, fromIp);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "udp", e);
                } finally {
                    if (sock != null) sock.close();
                }
            }
        }, "amap-relay-udp");
        mUdpThread.start();
    }

    private void handlePacket(String s, String fromIp) {
        // Only text starting with "{" is parsed. An object with a discover key updates the
        // connection target, and any other JSON is handled as navigation data, just like a TCP
        // line.
        if (!s.startsWith("{")) return;
        try {
            JSONObject o = new JSONObject(s);
            if (o.has("discover")) {
                // A missing ip falls back to the packet's source address, and a missing port falls
                // back to the stored port, which counts as unchanged.
                String phoneIp = o.optString("ip", fromIp);
                int port = o.optInt("port", AmapRelayPrefs.getPort());
                boolean portChanged = false;
                // port 变了也要重连
                if (port != AmapRelayPrefs.getPort()) {
                    AmapRelayPrefs.setPort(port);
                    portChanged = true;
                }
                boolean reconnect = portChanged;
                // 客户端模式：记下手机 IP 当连接目标，IP 变了也要重连
                if ("client".equals(AmapRelayPrefs.getRole())) {
                    String curIp = AmapRelayPrefs.getPeerIp();
                    // A null stored IP counts as changed, so the first discovery always sets the
                    // client's target.
                    if (curIp == null || !curIp.equals(phoneIp)) {
                        AmapRelayPrefs.setPeerIp(phoneIp);
                        reconnect = true;
                    }
                }
                // 只有连接参数确实变化时才打断重连，避免重复的发现广播不断打断连接
                if (reconnect) {
                    // 关 socket 让 readLoop 结束，runClientLoop 自动用新参数重连
                    if (mClient != null) {
                        closeQuietly(mClient);
                    } else {
                        // 还没连上：中断 sleep 让重连用新参数立即生效
                        if (mMainThread != null) mMainThread.interrupt();
                    }
                }
                // Skipped while connected so repeated broadcasts don't overwrite the connected
                // status.
                if (!mConnected) status("发现手机", phoneIp);
                return;
            }
            pushData(s);
        } catch (Exception e) {
            Log.w(TAG, "json", e);
        }
    }

    private void startRole() {
        // The role is captured once, so changing it only takes effect when a new main thread is
        // started.
        final String role = AmapRelayPrefs.getRole();
        mMainThread = new Thread(new Runnable() {
            public void run() {
                if ("server".equals(role)) {
                    runServer();
                } else {
                    runClientLoop();
                }
            }
        }, "amap-relay-main");
        mMainThread.start();
    }

    private void stopRole() {
        // 先摘下旧线程：它被关 socket / interrupt 唤醒时，循环条件就已不再认它
        Thread old = mMainThread;
        mMainThread = null;
        // Closing the sockets unblocks accept or readLine in the old thread, which then finds it
        // is no longer mMainThread and exits.
        closeQuietly(mServer);
        closeQuietly(mClient);
        if (old != null) old.interrupt();
    }

    /* ---------- 服务端 ---------- */

    private void runServer() {
        // The port is read once per thread; a changed port needs stopRole and startRole to take
        // effect.
        int port = AmapRelayPrefs.getPort();
        // 被 stopRole 换下的旧线程（restart）就此退出，不与新线程抢端口
        while (!mStop && Thread.currentThread() == mMainThread) {
            try {
                status("等待连接", "监听 " + port);
                // A new listening socket is opened on each outer pass, so after a failure the next
                // try comes 2 s later.
                mServer = new ServerSocket(port);
                mServer.setReuseAddress(true);
                while (!mStop && Thread.currentThread() == mMainThread) {
                    // Only one phone is served at a time; the next accept waits until readLoop
                    // returns.
                    Socket c = mServer.accept();
                    try {
                        c.setTcpNoDelay(true);
                    } catch (Throwable ignored) {
                    }
                    mClient = c;
                    mConnected = true;
                    status("已连接", c.getRemoteSocketAddress().toString());
                    readLoop(c);
                }
            } catch (Exception e) {
                Log.w(TAG, "server", e);
                // A thread that has already been replaced leaves mConnected and the notification
                // to its successor.
                if (Thread.currentThread() == mMainThread) {
                    mConnected = false;
                    status("连接中断", e.getMessage());
                }
                sleep(2000);
            }
        }
    }

    /* ---------- 客户端 ---------- */

    private void runClientLoop() {
        // 被 stopRole 换下的旧线程（restart）就此退出，不再与新线程各连一路
        while (!mStop && Thread.currentThread() == mMainThread) {
            // IP and port are re-read before each attempt, so values stored by handlePacket apply
            // to the next connect.
            String ip = AmapRelayPrefs.getPeerIp();
            int port = AmapRelayPrefs.getPort();
            Socket s = null;
            try {
                status("正在连接手机", ip + ":" + port);
                s = new Socket();
                // A refused connect retries after the 2 s sleep; an unreachable phone costs up to
                // 3 s of connect timeout plus that 2 s.
                s.connect(new InetSocketAddress(ip, port), 3000);
                s.setKeepAlive(true);
                // No read timeout; silent links are caught by the watchdog through mLastRxAt
                // instead.
                s.setSoTimeout(0);
                try {
                    s.setTcpNoDelay(true);
                } catch (Throwable ignored) {
                }
                mClient = s;
                mConnected = true;
                AmapHudManager.get().setConnected(true);
                status("已连接手机", ip + ":" + port);
                readLoop(s);
            } catch (Exception e) {
                Log.w(TAG, "client", e);
                if (Thread.currentThread() == mMainThread) {
                    mConnected = false;
                    AmapHudManager.get().setConnected(false);
                    status("连接失败", ip + ":" + port);
                }
            } finally {
                closeQuietly(s);
                // mClient is cleared only if it still refers to this socket, so a newer thread's
                // socket is left alone.
                if (mClient == s) mClient = null;
            }
            // This is the sleep that handlePacket interrupts so new parameters are tried at once.
            if (!mStop) sleep(2000);
        }
    }

    /**
     * Reads newline-delimited text until the peer closes, a read fails, or the watchdog,
     * handlePacket or stopRole closes the socket.
     */
    private void readLoop(Socket s) {
        BufferedReader r = null;
        mLastRxAt = System.currentTimeMillis();   // 建链即刷新，给最长 STALE_TIMEOUT 的宽限
        try {
            r = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            String line;
            while (!mStop && (line = r.readLine()) != null) {
                String t = line.trim();
                if (t.length() == 0) continue;
                mLastRxAt = System.currentTimeMillis();   // 任何行（含心跳）都刷新活跃时间
                // Non-JSON lines still refresh mLastRxAt above but are otherwise dropped.
                if (t.startsWith("{")) {
                    // Any JSON line containing the quoted text "hb" is taken as a heartbeat.
                    if (t.contains("\"hb\"")) {           // 心跳：不当 nav 数据渲染，只刷存活
                        AmapHudManager.get().touch();
                        continue;
                    }
                    try {
                        pushData(t);
                    } catch (Throwable th) {
                        Log.w(TAG, "push", th);
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "read", e);
        } finally {
            closeQuietly(r);
            closeQuietly(s);
        }
        // Only the thread whose socket is still mClient reports the drop; in client mode
        // runClientLoop's finally clears mClient afterwards.
        if (mClient == s) {
            mConnected = false;          // 断开
            AmapHudManager.get().setConnected(false);
            status("连接中断", "");
        }
    }

    /* ---------- 推给 HUD ---------- */

    private void pushData(String json) {
        // Each of the three outputs has its own try, so a failure in one doesn't block the others.
        try {
            AmapHudManager.get().post(json);          // 显示引擎
        } catch (Throwable t) {
            Log.w(TAG, "post", t);
        }
        // 发给本包的广播
        try {
            Intent b = new Intent("com.garnevel.carglass.action.AMAP_HUD_DATA");
            b.putExtra("json", json);
            // Setting the package limits delivery to receivers inside this app.
            b.setPackage(getPackageName());
            sendBroadcast(b);
        } catch (Throwable t) {
            CrashLog.step("AmapRelay 广播失败：" + t);
        }
        try {
            AmapHudManager.saveLastJson(this, json);        // 持久化
        } catch (Throwable ignored) {
        }
    }

    /* ---------- 状态 / 通知 ---------- */

    private void status(final String state, final String detail) {
        // A null or empty detail leaves out the " · " separator, so status("连接中断", "") shows just
        // the state.
        String d = detail == null ? "" : detail;
        updateNotification(state + (d.length() > 0 ? " · " + d : ""));
    }

    private void updateNotification(String text) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Reusing NOTI_ID replaces the earlier notification with that ID rather than adding
            // another.
            if (nm != null) nm.notify(NOTI_ID, AmapRelayNoti.build(this, text));
        } catch (Throwable t) {
            CrashLog.step("AmapRelay 通知失败：" + t);
        }
    }

    /* ---------- 工具 ---------- */

    private void sleep(long ms) {
        // Interruption is swallowed, so it only cuts the wait short; callers re-check their loop
        // conditions afterwards.
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Takes Object so one helper covers sockets, server sockets, readers and null; close errors
     * are ignored.
     */
    private static void closeQuietly(Object o) {
        try {
            if (o instanceof Socket) ((Socket) o).close();
            else if (o instanceof ServerSocket) ((ServerSocket) o).close();
            else if (o instanceof Closeable) ((Closeable) o).close();
        } catch (Exception ignored) {
        }
    }
}
