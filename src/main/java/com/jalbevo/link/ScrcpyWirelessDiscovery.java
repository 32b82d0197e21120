/*
 * Finds the phone on the local network in two ways. A background thread listens for UDP JSON
 * broadcasts on port 27182 and hands each valid one to a Callback. When no broadcast arrives, a
 * static fallback scan probes every host of the car's /24 by TCP connect. start() takes a Wi‑Fi
 * multicast lock and launches the listener, which listenLoopSupervised keeps reopening with
 * backoff until stop() clears the running flag, interrupts it and drops the lock. Static helpers
 * read interface addresses, /proc/net/route, /proc/net/arp, DhcpInfo and ping output for gateway
 * lookups and readable diagnostics, and DHCP-based results stay null until a constructor has set
 * the shared sContext.
 */
package com.jalbevo.link;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import java.net.BindException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

final class ScrcpyWirelessDiscovery {
    /**
     * Appended by resolveGatewayTarget and probed after the bridge port by the scan and by
     * diagnoseHost.
     */
    static final int DEFAULT_ADB_PORT = 5555;
    private static final String TAG = "ScrcpyDiscovery";
    /**
     * The UDP port the phone broadcasts to; listenLoop binds it on the wildcard address.
     */
    private static final int DISCOVERY_PORT = 27182;
    // 广播收不到时主动扫描兜底所探测的端口
    private static final int[] PROBE_PORTS = {CarBridgeClient.CAR_BRIDGE_PORT, DEFAULT_ADB_PORT};
    /**
     * Upper bound on probe threads; the pool is sized min(16, remaining candidates).
     */
    private static final int SCAN_THREADS = 16;
    /**
     * Per-port connect timeout in the parallel phase, so a silent host costs at most about 2 × 500
     * ms.
     */
    private static final int SCAN_CONNECT_TIMEOUT_MS = 500;
    // 先顺序探测最靠前的几个候选（网关优先），命中就直接返回，省得扫满 254 个
    private static final int SCAN_PREFERRED_COUNT = 6;
    /**
     * Longer timeout for the sequential phase: six hosts times two ports can take up to 6 × 2 ×
     * 1200 = 14.4 s before the parallel phase starts.
     */
    private static final int SCAN_PREFERRED_TIMEOUT_MS = 1200;
    /**
     * Cap on waiting for the parallel phase; after it the pool is force-stopped and whatever hit
     * exists is returned.
     */
    private static final long SCAN_TOTAL_TIMEOUT_MS = 20000L;

    /**
     * Invoked synchronously on the discovery thread for every accepted broadcast, repeats from the
     * same phone included; address already carries the wireless-debug port when wdb is 1.
     */
    public interface Callback {
        void onDiscovered(String address, String deviceName, boolean vdm, int vdId, float navScale,
                          boolean wirelessDebug, int wirelessDebugPort, int pairingPort);
    }

    private final Context context;
    private final Callback callback;
    /**
     * Read by the listener thread in both of its loops, hence volatile.
     */
    private volatile boolean running;
    private Thread worker;
    /**
     * Set only between start() and stop(); stays null when WifiManager was unavailable.
     */
    private WifiManager.MulticastLock multicastLock;

    public ScrcpyWirelessDiscovery(Context context, Callback callback) {
        // Keeping the application context means neither this object nor the static sContext holds
        // on to a short-lived Activity.
        this.context = context.getApplicationContext();
        this.callback = callback;
        // 保存进程级网关嗅探用的 Context
        sContext = this.context;
    }

    public void start() {
        // Repeated start() calls are ignored while running, so one instance never launches a
        // second listener or lock.
        if (running) return;
        acquireLock();
        running = true;
        worker = new Thread(this::listenLoopSupervised, "scrcpycar-discovery");
        // Daemon so the listener never keeps the process alive on its own.
        worker.setDaemon(true);
        worker.start();
        log("无线发现已启动", "监听 UDP 27182（手机需与车机同网段）");
    }

    public void stop() {
        // Clearing the flag first lets listenLoop and listenLoopSupervised both exit at their next
        // check even if the interrupt goes unnoticed.
        running = false;
        Thread t = worker;
        worker = null;
        if (t != null) {
            t.interrupt();
            try {
                // Waits at most 1 s; the listener can still be inside a receive with a 1.5 s
                // timeout, and the lock is released regardless.
                t.join(1000);
            } catch (InterruptedException ignored) {
                // Restores the caller's interrupt status that join consumed.
                Thread.currentThread().interrupt();
            }
        }
        releaseLock();
    }

    private void acquireLock() {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            multicastLock = wm.createMulticastLock("scrcpycar-discovery");
            // Not reference-counted, so the single release in releaseLock frees it however many
            // times acquire ran.
            multicastLock.setReferenceCounted(false);
            // Keeps the Wi‑Fi stack from filtering incoming multicast traffic while the listener
            // runs.
            multicastLock.acquire();
        }
    }

    private void releaseLock() {
        // Guarded so stop() does nothing harmful when start() never got a lock.
        if (multicastLock != null && multicastLock.isHeld()) {
            multicastLock.release();
        }
        multicastLock = null;
    }

    // 监听线程外层守护：listenLoop 抛异常或意外返回时，按退避间隔重开 socket
    private void listenLoopSupervised() {
        // Loops until running is false, counting failures and sleeping between attempts. A new
        // error text logs at once, while the same text logs again only after 10 more failures,
        // e.g. on failures 1, 11 and 21.
        String lastErrMsg = "";
        int lastErrLoggedAt = 0;
        // Never reset, so it counts failures over the thread's whole life and the delay stays at 1
        // s after the third one.
        int consecutiveFails = 0;
        while (running) {
            try {
                listenLoop();
                // 仍在运行却返回了，说明监听意外结束
                if (!running) break;
                log("发现监听意外结束", (++consecutiveFails) + "ms 后重启");
            } catch (Throwable t) {
                consecutiveFails++;
                // 节流日志：相同错误每 10 次才重复记录一次
                String msg = String.valueOf(t);
                if (!msg.equals(lastErrMsg) || consecutiveFails - lastErrLoggedAt >= 10) {
                    log("发现监听异常", "第 " + consecutiveFails + " 次，1s 后重启: " + t);
                    lastErrMsg = msg;
                    lastErrLoggedAt = consecutiveFails;
                }
            }
            if (!running) break;
            // 前 3 次按失败次数递增短延迟重启，之后固定 1s 重试
            long delay = consecutiveFails <= 3 ? 300L * consecutiveFails : 1000L;
            try {
                Thread.sleep(delay);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        log("无线发现已停止", "");
    }

    private void listenLoop() {
        DatagramSocket socket = null;
        try {
            // Binding the wildcard address receives broadcasts arriving on any interface; if
            // another socket already holds the port this throws BindException.
            socket = new DatagramSocket(DISCOVERY_PORT, InetAddress.getByName("0.0.0.0"));
            socket.setBroadcast(true);
            // The 1.5 s timeout wakes receive periodically so the running and interrupt checks run
            // even when no phone is broadcasting.
            socket.setSoTimeout(1500);
            // One 1024-byte buffer is reused for every packet; a longer datagram is truncated to
            // it and then usually fails JSON parsing.
            byte[] buf = new byte[1024];
            int heardCount = 0;
            while (running && !Thread.currentThread().isInterrupted()) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(packet);
                    // Only the received length is decoded, since the shared buffer can still hold
                    // bytes from a longer earlier packet.
                    String data = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
                    JSONObject obj = new JSONObject(data);
                    // A packet is accepted only with type scrcpy-phone, a non-empty ip and a
                    // positive port; anything else is dropped without logging.
                    if (!"scrcpy-phone".equals(obj.optString("type"))) continue;
                    String ip = obj.optString("ip");
                    int port = obj.optInt("port", 0);
                    if (TextUtils.isEmpty(ip) || port <= 0) continue;
                    String deviceName = obj.optString("device", "手机");
                    boolean vdm = obj.optInt("vdm", 0) == 1;
                    // vd is read only when vdm is 1; otherwise the callback gets -1.
                    int vdId = vdm ? obj.optInt("vd", -1) : -1;
                    double navScale = obj.optDouble("nav", 1.0);
                    // Clamps nav into 0.4–1.6, e.g. 2.0 becomes 1.6 and 0.1 becomes 0.4; a missing
                    // key gives 1.0.
                    if (navScale < 0.4) navScale = 0.4;
                    if (navScale > 1.6) navScale = 1.6;
                    boolean wdb = obj.optInt("wdb", 0) == 1;
                    int wdbPort = obj.optInt("wdb_port", 0);
                    int pairingPort = obj.optInt("pairing_port", 0);
                    // 无线调试模式下改用 wdb_port 连接
                    if (wdb && wdbPort > 0) port = wdbPort;
                    String addr = ip + ":" + port;
                    if (heardCount == 0) {
                        // 只在第一次收到广播时打一条，附上车机 IP 便于排查是否同网段
                        log("收到手机广播", addr + " 设备=" + deviceName + (wdb ? "（无线调试·车机需配对）" : "")
                                + "（车机IP=" + join(localIpv4(), "/") + "，若不同网段则仍连不上）");
                    }
                    // heardCount only gates the one-time log lines.
                    heardCount++;
                    // The callback runs on this thread, so a slow handler delays the next receive.
                    if (callback != null) {
                        callback.onDiscovered(addr, deviceName, vdm, vdId, (float) navScale, wdb, wdbPort, pairingPort);
                    }
                } catch (SocketTimeoutException ignored) {
                    // 继续监听
                } catch (JSONException e) {
                    // Malformed packets are logged only until the first valid broadcast, after
                    // that they are ignored so a noisy sender cannot flood the log.
                    if (heardCount == 0) {
                        log("收到非预期广播", e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            // EADDRINUSE 多半是车机同时装着旧版「小雪Link」(com.jalbevo.link)，它也绑 27182；
            // 必须显式报出来，否则一个广播都收不到
            log("发现监听退出", e instanceof BindException
                    ? "UDP 27182 被占用(EADDRINUSE)：多半是车机同时装了旧版「小雪Link」(com.jalbevo.link)，"
                    + "请卸载旧版后重试——否则本版收不到手机广播、无法发现手机（旧版能连是因为它占着这个端口）"
                    : "UDP 27182 绑定失败或被占用: " + e);
            // Any IOException from receive or runtime exception from the callback also lands here;
            // rethrowing hands it to listenLoopSupervised, which counts it and reopens the socket
            // after the backoff.
            throw new RuntimeException(e);
        } finally {
            // Closing in finally frees port 27182 before the next restart tries to bind it again.
            if (socket != null) socket.close();
        }
    }

    private static String join(List<String> list, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) sb.append(separator);
            sb.append(list.get(i));
        }
        return sb.toString();
    }

    /**
     * Addresses only, in the same interface order as localIpv4WithIface.
     */
    private static List<String> localIpv4() {
        List<String> list = new ArrayList<>();
        for (String[] item : localIpv4WithIface()) {
            list.add(item[1]);
        }
        return list;
    }

    /**
     * Collects [lowercased interface name, IPv4 text] pairs for each non-loopback IPv4 address in
     * enumeration order. A failure during enumeration returns whatever was gathered so far,
     * possibly empty, instead of throwing.
     */
    private static List<String[]> localIpv4WithIface() {
        List<String[]> list = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) return list;
            for (NetworkInterface ni : Collections.list(interfaces)) {
                String iface = ni.getName() == null ? "" : ni.getName().toLowerCase(java.util.Locale.US);
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                        list.add(new String[]{iface, addr.getHostAddress()});
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return list;
    }

    private static void log(String summary, String detail) {
        // A null or empty detail logs the summary alone; the same pair also goes to LinkLog.stage.
        Log.i(TAG, summary + (TextUtils.isEmpty(detail) ? "" : " | " + detail));
        LinkLog.stage(summary, detail);
    }

    // —— 网络自检：汇总网卡、扫描网段、路由、ARP 与网关 ping，供诊断用 ——
    public static String networkCheckup() {
        // Sections come in fixed order, and the ping line is added only when a gateway resolved,
        // since pingSummary blocks while ping runs.
        StringBuilder sb = new StringBuilder(512);
        sb.append("网卡：").append(describeInterfaces()).append('\n');
        sb.append("扫描网段：").append(describeScanRange()).append('\n');
        sb.append("默认路由：").append(describeRouteTable()).append('\n');
        sb.append("ARP 邻居：").append(describeArpTable()).append('\n');
        String gw = resolveGatewayIpForLog();
        if (!TextUtils.isEmpty(gw)) {
            sb.append("ping 网关 ").append(gw).append("：").append(pingSummary(gw)).append('\n');
        }
        return sb.toString();
    }

    // 进程级 Context，供静态的网关查询（DhcpInfo）使用
    private static volatile android.content.Context sContext;

    // 只取 WifiManager DhcpInfo 里的网关（不看路由表）
    public static String resolveDhcpGatewayIpForLog() {
        // Returns null until a constructor has set sContext, or when DhcpInfo reports no gateway.
        return gatewayFromDhcp(sContext);
    }

    public static String resolveGatewayIpForLog() {
        return resolveGatewayIp();
    }

    // 默认网关 IP（不带端口）：先取路由表默认行，再取 WifiManager DhcpInfo
    private static String resolveGatewayIp() {
        // Uses the context stored by the most recently constructed instance, which may still be
        // null.
        return resolveGatewayIp(sContext);
    }

    private static String resolveGatewayIp(android.content.Context ctx) {
        String selfIp = primaryLocalIpv4();
        String fromRoute = gatewayFromProcRoute();
        if (isUsableGateway(fromRoute, selfIp)) return fromRoute;
        String fromDhcp = gatewayFromDhcp(ctx);
        if (isUsableGateway(fromDhcp, selfIp)) return fromDhcp;
        // 两源都不可用时，仍返回任一非空结果
        return TextUtils.isEmpty(fromRoute) ? fromDhcp : fromRoute;
    }

    private static boolean isUsableGateway(String gw, String selfIp) {
        return !TextUtils.isEmpty(gw)
                && !"0.0.0.0".equals(gw)
                && !gw.equals(selfIp);
    }

    public static String resolveGatewayTarget(android.content.Context ctx) {
        String gw = resolveGatewayIp(ctx);
        return (TextUtils.isEmpty(gw) || "0.0.0.0".equals(gw))
                ? "" : gw + ":" + DEFAULT_ADB_PORT;
    }

    public static String resolveRouteGatewayIpForLog() {
        return gatewayFromProcRoute();
    }

    private static String gatewayFromProcRoute() {
        java.io.BufferedReader r = null;
        try {
            // /proc/net/route：列为 Iface Destination Gateway ...，目的地址全 0 即默认路由。
            // 优先取 wlan/eth 接口上的默认网关，否则取遇到的第一个
            String fallbackGw = null;
            r = new java.io.BufferedReader(new java.io.InputStreamReader(
                    new java.io.FileInputStream("/proc/net/route")), 512);
            String line;
            boolean first = true;
            while ((line = r.readLine()) != null) {
                // Skips the header row of the table.
                if (first) { first = false; continue; }
                String[] parts = line.trim().split("\\s+");
                if (parts.length < 3) continue;
                // Destination 00000000 marks a default route; all other rows are ignored.
                if (!"00000000".equals(parts[1])) continue;
                // Example: the gateway column FE01A8C0 reads as 192.168.1.254.
                String gw = hexLittleEndianToIpv4(parts[2]);
                if (TextUtils.isEmpty(gw) || "0.0.0.0".equals(gw)) continue;
                String iface = parts[0].toLowerCase(java.util.Locale.US);
                // A wlan/eth default route returns at once; a gateway on another interface is kept
                // only if no fallback was recorded yet.
                if (iface.startsWith("wlan") || iface.startsWith("eth")) {
                    return gw;
                }
                if (fallbackGw == null) fallbackGw = gw;
            }
            return fallbackGw;
        } catch (Throwable ignored) {
            // An unreadable table yields null, so resolveGatewayIp falls through to DhcpInfo.
            return null;
        } finally {
            if (r != null) try { r.close(); } catch (Throwable ignored) {}
        }
    }

    private static String gatewayFromDhcp(android.content.Context ctx) {
        // Returns null for a null context, a missing WifiManager or DhcpInfo, or a zero gateway.
        if (ctx == null) return null;
        try {
            android.net.wifi.WifiManager wm = (android.net.wifi.WifiManager)
                    ctx.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
            if (wm == null || wm.getDhcpInfo() == null) return null;
            int gw = wm.getDhcpInfo().gateway;
            if (gw == 0) return null;
            // DhcpInfo 是小端：低位在前。0x01000A0C → 12.10.0.1
            return String.format(java.util.Locale.US, "%d.%d.%d.%d",
                    gw & 0xFF, (gw >> 8) & 0xFF,
                    (gw >> 16) & 0xFF, (gw >> 24) & 0xFF);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String hexLittleEndianToIpv4(String hex) {
        // Only exactly eight hex digits are accepted; parsing as long keeps values above 7FFFFFFF
        // such as C0A80001 from failing int parsing.
        if (hex == null || hex.length() != 8) return null;
        try {
            long v = Long.parseLong(hex, 16);
            // 内核把 gateway 按小端写的：最低两位是 IP 第一段
            return String.format(java.util.Locale.US, "%d.%d.%d.%d",
                    v & 0xFF, (v >> 8) & 0xFF,
                    (v >> 16) & 0xFF, (v >> 24) & 0xFF);
        } catch (Throwable ignored) {
            return null;
        }
    }

    // —— 网络诊断信息：网卡 / 网段 / 路由 / ARP / 网关 ping ——

    public static String describeInterfaces() {
        // Lists interfaces that are down as well, tagging each address (up) or (down); an
        // interface whose isUp check throws is shown as down.
        StringBuilder sb = new StringBuilder();
        try {
            Enumeration<NetworkInterface> it = NetworkInterface.getNetworkInterfaces();
            // A null enumeration gets a fixed message; other failures keep the partial text.
            if (it == null) return "读不到网卡";
            for (NetworkInterface ni : Collections.list(it)) {
                String name = ni.getName() == null ? "" : ni.getName().toLowerCase(java.util.Locale.US);
                // 跳过 loopback
                if ("lo".equals(name)) continue;
                boolean up;
                try { up = ni.isUp(); } catch (Throwable t) { up = false; }
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (!(addr instanceof Inet4Address) || addr.isLoopbackAddress()) continue;
                    if (sb.length() > 0) sb.append("，");
                    sb.append(name).append('=').append(addr.getHostAddress())
                      .append(up ? "(up)" : "(down)");
                }
            }
        } catch (Throwable ignored) {}
        return sb.length() == 0 ? "无 IPv4 地址（WiFi 没拿到 IP？）" : sb.toString();
    }

    public static String describeLocalAddrs() {
        List<String[]> items = localIpv4WithIface();
        if (items.isEmpty()) return "未取到（WiFi 未连接？）";
        StringBuilder sb = new StringBuilder();
        for (String[] item : items) {
            if (sb.length() > 0) sb.append("，");
            sb.append(item[0]).append('=').append(item[1]);
        }
        return sb.toString();
    }

    public static String describeScanRange() {
        String ip = primaryLocalIpv4();
        if (TextUtils.isEmpty(ip)) return "未取到（WiFi 未连接？）";
        int[] parts = parseIpv4(ip);
        if (parts == null) return ip + "（无法解析）";
        // Without a wlan/eth interface the name is empty and only the range is shown, while the
        // address came from the first interface listed.
        String iface = primaryIfaceName();
        String range = parts[0] + "." + parts[1] + "." + parts[2] + ".1-254";
        return TextUtils.isEmpty(iface) ? range : (iface + " 的 " + range);
    }

    /**
     * Lists every default route as iface→gateway instead of picking one, so the report shows when
     * several interfaces carry a default route.
     */
    public static String describeRouteTable() {
        java.io.BufferedReader r = null;
        StringBuilder sb = new StringBuilder();
        try {
            r = new java.io.BufferedReader(new java.io.InputStreamReader(
                    new java.io.FileInputStream("/proc/net/route")), 512);
            String line;
            boolean first = true;
            while ((line = r.readLine()) != null) {
                if (first) { first = false; continue; }
                String[] p = line.trim().split("\\s+");
                if (p.length < 3) continue;
                if (!"00000000".equals(p[1])) continue;
                String gw = hexLittleEndianToIpv4(p[2]);
                if (TextUtils.isEmpty(gw) || "0.0.0.0".equals(gw)) continue;
                if (sb.length() > 0) sb.append("，");
                sb.append(p[0]).append("→").append(gw);
            }
        } catch (Throwable t) {
            // Read failures are reported with the exception's simple class name rather than an
            // empty result.
            return "读不到（" + t.getClass().getSimpleName() + "）";
        } finally {
            if (r != null) try { r.close(); } catch (Throwable ignored) {}
        }
        return sb.length() == 0 ? "没有默认路由" : sb.toString();
    }

    public static String describeArpTable() {
        java.io.BufferedReader r = null;
        StringBuilder sb = new StringBuilder();
        try {
            // /proc/net/arp：IP address, HW type, Flags, HW address, Mask, Device
            r = new java.io.BufferedReader(new java.io.InputStreamReader(
                    new java.io.FileInputStream("/proc/net/arp")), 512);
            String line;
            boolean first = true;
            while ((line = r.readLine()) != null) {
                if (first) { first = false; continue; }
                String[] p = line.trim().split("\\s+");
                // Rows with fewer than six columns are skipped; each kept neighbour prints as
                // ip=mac@device.
                if (p.length < 6) continue;
                // MAC 全 0 表示没有解析到该邻居
                if ("00:00:00:00:00:00".equals(p[3])) continue;
                if (sb.length() > 0) sb.append("，");
                sb.append(p[0]).append('=').append(p[3]).append('@').append(p[5]);
            }
        } catch (Throwable t) {
            return "读不到（" + t.getClass().getSimpleName() + "）";
        } finally {
            if (r != null) try { r.close(); } catch (Throwable ignored) {}
        }
        return sb.length() == 0 ? "空（同网段一个邻居都没 ARP 到）" : sb.toString();
    }

    // 第一个 wlan/eth 接口名，没有则返回空串
    public static String primaryIfaceName() {
        // Returns the first wlan/eth name in enumeration order, already lowercased.
        for (String[] item : localIpv4WithIface()) {
            if (item[0].startsWith("wlan") || item[0].startsWith("eth")) {
                return item[0];
            }
        }
        return "";
    }

    // 第一个 wlan/eth 接口的 IPv4，没有则取任一非 loopback IPv4
    public static String primaryLocalIpv4() {
        List<String[]> items = localIpv4WithIface();
        for (String[] item : items) {
            if (item[0].startsWith("wlan") || item[0].startsWith("eth")) {
                return item[1];
            }
        }
        return items.isEmpty() ? "" : items.get(0)[1];
    }

    public static String describeSelfIp() {
        return primaryLocalIpv4();
    }

    // ping 目标两次，返回统计行摘要
    public static String pingSummary(String target) {
        // Runs ping with two probes and a 2 s reply wait, reading stdout until the process closes
        // it, so the call blocks for about the ping's duration.
        if (TextUtils.isEmpty(target)) return "";
        java.io.BufferedReader r = null;
        try {
            Process p = Runtime.getRuntime().exec(new String[]{
                    "/system/bin/ping", "-c", "2", "-W", "2", target});
            r = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream()), 512);
            String line;
            String lastLine = "";
            while ((line = r.readLine()) != null) {
                // Keeps the last line mentioning packet loss or received, normally the summary
                // such as 2 packets transmitted, 2 received, 0% packet loss.
                if (line.indexOf("packet loss") >= 0 || line.indexOf("received") >= 0) {
                    lastLine = line.trim();
                }
            }
            // Waits for exit after EOF so the process is reaped; its exit code is not used.
            try { p.waitFor(); } catch (Throwable ignored) {}
            return lastLine.isEmpty() ? "无统计输出（可能没有 ping 命令）" : lastLine;
        } catch (Throwable t) {
            // Typically reached when the binary cannot be started; only the exception type is
            // reported.
            return "执行失败（" + t.getClass().getSimpleName() + "）";
        } finally {
            if (r != null) try { r.close(); } catch (Throwable ignored) {}
        }
    }

    // —— 主动扫描兜底：广播收不到时，车机探测同网段主机的 27100 / 5555 ——
    // 返回命中的 ip:port，未命中返回 null
    public static String scanForBridge() {
        // The first up to six candidates are probed one at a time with the longer timeout, then
        // the rest in parallel. Returns the first ip:port that accepted a TCP connection, or null
        // when nothing answered or the car has no usable IPv4.
        List<String> candidates = buildScanCandidates();
        if (candidates.isEmpty()) {
            return null;
        }
        // 先顺序探测最前面的几个候选（网关在 buildScanCandidates 里被排到最前），
        // 命中就直接返回，省得扫满 254
        int preferredCount = Math.min(SCAN_PREFERRED_COUNT, candidates.size());
        for (int i = 0; i < preferredCount; i++) {
            String ip = candidates.get(i);
            // Ports follow PROBE_PORTS order, so a host with both open reports the bridge port.
            for (int port : PROBE_PORTS) {
                if (probeBridgePort(ip, port, SCAN_PREFERRED_TIMEOUT_MS)) {
                    return ip + ":" + port;
                }
            }
        }
        List<String> rest = candidates.subList(preferredCount, candidates.size());
        if (rest.isEmpty()) return null;
        final AtomicReference<String> hit = new AtomicReference<>(null);
        // One count per remaining host, counted down in finally even when a task quits early after
        // another thread's hit, so await ends soon after a hit instead of at the 20 s cap.
        final CountDownLatch latch = new CountDownLatch(rest.size());
        ExecutorService executor = Executors.newFixedThreadPool(Math.min(SCAN_THREADS, rest.size()),
                new ThreadFactory() {
                    @Override public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "bridge-scan");
                        // Daemon threads, so a probe still blocked after shutdownNow cannot keep
                        // the process alive.
                        t.setDaemon(true);
                        return t;
                    }
                });
        for (final String ip : rest) {
            executor.execute(new Runnable() {
                @Override public void run() {
                    try {
                        // Checking hit before each host and port lets workers skip probing once
                        // any host has answered.
                        if (hit.get() != null) return;
                        for (int port : PROBE_PORTS) {
                            if (hit.get() != null) return;
                            if (probeBridgePort(ip, port, SCAN_CONNECT_TIMEOUT_MS)) {
                                // compareAndSet keeps the first recorded hit; with parallel probes
                                // that is whichever connected first, not the lowest address.
                                hit.compareAndSet(null, ip + ":" + port);
                                return;
                            }
                        }
                    } catch (Throwable ignored) {
                    } finally {
                        latch.countDown();
                    }
                }
            });
        }
        // Stops new submissions; tasks already queued still run and count down.
        executor.shutdown();
        try {
            latch.await(SCAN_TOTAL_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Interrupts workers still running after the wait; the hit is read afterwards, so one
        // recorded just after a timed-out await still counts.
        executor.shutdownNow();
        return hit.get();
    }

    // 带诊断日志的版本：开扫前、命中、0 命中三种状态都记一行
    public static String scanForBridgeWithLog() {
        // Logs start, hit or miss with elapsed milliseconds; the scan result is passed through
        // unchanged.
        String range = describeScanRange();
        log("开始主动扫描", "网段 " + range + " 的 27100 / 5555 端口（广播收不到时的兜底路径）");
        long t0 = System.currentTimeMillis();
        String hit = scanForBridge();
        long cost = System.currentTimeMillis() - t0;
        if (TextUtils.isEmpty(hit)) {
            log("主动扫描未命中", "扫完 " + range + " 用时 " + cost
                    + "ms，27100 与 5555 都没有主机应答（若路由器开了 AP 隔离，同网段设备互不通信时会这样）");
        } else {
            log("主动扫描命中", hit + "（用时 " + cost + "ms）");
        }
        return hit;
    }

    private static List<String> buildScanCandidates() {
        List<String[]> ifaces = localIpv4WithIface();
        List<String> out = new ArrayList<>();
        // No IPv4 at all means nothing to scan.
        if (ifaces.isEmpty()) return out;
        // 本机 IP 取自第一个 wlan/eth 接口（同 primaryLocalIpv4 的口径）
        String selfIp = primaryLocalIpv4();
        int[] parts = parseIpv4(selfIp);
        if (parts == null) return out;
        // Keeps the first three octets, so the sweep covers a /24 whatever the real netmask.
        String prefix = parts[0] + "." + parts[1] + "." + parts[2] + ".";
        // 网关（路由表、DhcpInfo）与 .1 / .2 排在最前，再顺扫整段
        List<String> ordered = new ArrayList<>();
        String gwFromRoute = gatewayFromProcRoute();
        // A gateway outside the /24 is still placed first, so only the sequential phase can reach
        // it.
        addPreferred(ordered, gwFromRoute, selfIp);
        String gwFromDhcp = gatewayFromDhcp(sContext);
        addPreferred(ordered, gwFromDhcp, selfIp);
        ordered.add(prefix + "1");
        ordered.add(prefix + "2");
        for (String ip : ordered) {
            // Drops the repeat when both sources report the same gateway or the gateway is .1.
            if (ip.equals(selfIp) || out.contains(ip)) continue;
            out.add(ip);
        }
        // 再扫剩余 .1 - .254（跳过已加进去的 / 自己）
        for (int i = 1; i <= 254; i++) {
            String ip = prefix + i;
            if (ip.equals(selfIp) || out.contains(ip)) continue;
            out.add(ip);
        }
        return out;
    }

    private static void addPreferred(List<String> ordered, String ip, String selfIp) {
        // 跳过空 / 0.0.0.0 / 自己
        if (TextUtils.isEmpty(ip)) return;
        if ("0.0.0.0".equals(ip)) return;
        if (ip.equals(selfIp)) return;
        ordered.add(ip);
    }

    private static boolean probeBridgePort(String host, int port, int timeoutMs) {
        // True only when connect completes within the timeout; refusal, timeout or any other error
        // gives false, and the socket is closed either way.
        Socket s = new Socket();
        try {
            // 与目标同 /24 时先绑本机 IPv4 作源地址，让连接走该接口
            String srcIp = primaryLocalIpv4();
            // The source bind is best-effort; if it fails the connect still runs with a
            // system-chosen source address.
            if (!TextUtils.isEmpty(srcIp) && sameSubnet24(srcIp, host)) {
                try { s.bind(new java.net.InetSocketAddress(srcIp, 0)); } catch (Throwable ignored) {}
            }
            s.connect(new java.net.InetSocketAddress(host, port), timeoutMs);
        } catch (Throwable ignored) {
            return false;
        } finally {
            try { s.close(); } catch (Throwable ignored) {}
        }
        return true;
    }

    // IPv4 同 /24 判定（任一解析失败即 false）
    private static boolean sameSubnet24(String ipA, String ipB) {
        int[] a = parseIpv4(ipA);
        int[] b = parseIpv4(ipB);
        return a != null && b != null && a[0] == b[0] && a[1] == b[1] && a[2] == b[2];
    }

    private static int[] parseIpv4(String ip) {
        if (TextUtils.isEmpty(ip)) return null;
        // Requires four dot-separated parts that each parse as an int; octet ranges are not
        // checked.
        String[] p = ip.split("\\.");
        if (p.length != 4) return null;
        int[] nums = new int[4];
        for (int i = 0; i < 4; i++) {
            try {
                nums[i] = Integer.parseInt(p[i]);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return nums;
    }

    // 单主机端口诊断：逐个端口尝试连接，说明连通 / 超时 / 拒绝 / 异常
    public static String diagnoseHost(String host) {
        // Probes the bridge port, 5555 and 80 in that order with a 2 s connect timeout each, one
        // line per port; the LinkedHashSet keeps that order and drops a repeated port.
        StringBuilder sb = new StringBuilder(220);
        sb.append("主机 ").append(host).append("：\n");
        LinkedHashSet<Integer> ports = new LinkedHashSet<>();
        ports.add(CarBridgeClient.CAR_BRIDGE_PORT);
        ports.add(DEFAULT_ADB_PORT);
        ports.add(80);
        boolean phonePortOpen = false;
        for (int port : ports) {
            Socket s = new Socket();
            long t0 = System.currentTimeMillis();
            try {
                // Same best-effort source bind as probeBridgePort, so results match what the scan
                // sees.
                String srcIp = primaryLocalIpv4();
                if (!TextUtils.isEmpty(srcIp) && sameSubnet24(srcIp, host)) {
                    try { s.bind(new InetSocketAddress(srcIp, 0)); } catch (Throwable ignored) {}
                }
                s.connect(new InetSocketAddress(host, port), 2000);
                // cost covers only the connect, taken before the read below.
                long cost = System.currentTimeMillis() - t0;
                // 连上后再读一下，区分对方是否主动发数据
                String state = "，监听中（对方在等车机先发请求）";
                try {
                    s.setSoTimeout(2000);
                    // A byte means the peer talks first, -1 means it closed at once, and a 2 s
                    // timeout keeps the listening text. Any other read error falls to the generic
                    // exception line even though the connect succeeded.
                    state = s.getInputStream().read() >= 0 ? "，有数据" : "，连上但立刻断开";
                } catch (SocketTimeoutException ignored) {
                }
                if (port == CarBridgeClient.CAR_BRIDGE_PORT || port == DEFAULT_ADB_PORT) {
                    // Only the bridge and ADB ports count toward the closing phone hint; port 80
                    // does not.
                    phonePortOpen = true;
                }
                sb.append("  ").append(port).append(" → 连通").append(state)
                  .append("（").append(cost).append("ms）\n");
            } catch (SocketTimeoutException e) {
                // A connect timeout means nothing came back, while ConnectException below means
                // the host answered with a refusal.
                sb.append("  ").append(port).append(" → 超时：包没到达主机")
                  .append("（可能被防火墙/驱动拦，或主机不可达）\n");
            } catch (ConnectException e) {
                sb.append("  ").append(port).append(" → 拒绝：主机在但端口没监听")
                  .append("（网络是通的）\n");
            } catch (Throwable t) {
                sb.append("  ").append(port).append(" → 异常：")
                  .append(t.getClass().getSimpleName()).append(": ").append(t.getMessage()).append('\n');
            } finally {
                try { s.close(); } catch (Throwable ignored) {}
            }
        }
        if (phonePortOpen) {
            sb.append("  ✓ 该主机有手机端口在监听，很可能就是手机本身\n");
        }
        return sb.toString();
    }
}
