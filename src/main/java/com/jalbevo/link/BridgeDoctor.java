/*
 * Runs a one-shot network self-check on a background thread and hands a readable multi-line report
 * to a callback. run starts a daemon thread that calls probe, which writes the version, local IPs,
 * WiFi summary and network checkup, then takes one of two branches. If a phone target was
 * received, it probes the phone and loopback on the bridge port, plus the wireless-debug port if
 * one was given. If not, it compares gateways, scans the subnet and diagnoses gateways when
 * nothing answers. tcpProbe sets at most one flag on a TcpProbe, describe turns those flags into
 * text, and several lines are also copied to LinkLog.
 */
package com.jalbevo.link;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.AbstractCollection;
import java.util.LinkedHashSet;

/**
 * 桥服务"连不上"时的自检：在车机端用 Java Socket 做一遍网络探测，生成可读报告。
 *
 * 覆盖内容：
 *   ① 版本、车机 IP、WiFi 概况与网络体检
 *   ② 已收到手机广播时：直连手机桥、本地转发 127.0.0.1、无线调试端口
 *   ③ 未收到广播时：网关对照、主动扫描网段、对网关做单点诊断
 *
 * TCP 探测口径：
 *   - 连上后对端立即 EOF → "连上即断"。
 *   - 连上后在超时内无数据也不断开 → 服务在监听。
 *   - 超时(SocketTimeout/NoRouteToHost) → 网络不通。
 *   - connection refused → 对端在但该端口无服务。
 *
 * 回调在后台线程中执行。
 */
public final class BridgeDoctor {

    /**
     * Receives either the finished report or an exception summary; it is called on the worker
     * thread, not the UI thread.
     */
    public interface Callback {
        void onDone(String report);
    }

    /** 单次 TCP 连接 + 首读超时。 */
    private static final int PROBE_TIMEOUT_MS = 2000;

    /**
     * Only static methods, so there is no instance.
     */
    private BridgeDoctor() {}

    /** 取车机端自身版本，报告里据此分清是哪版车机端打出来的。 */
    private static String appVersion(Context ctx) {
        // A null context gives the placeholder, and so does any PackageManager failure below.
        if (ctx == null) return "未知";
        try {
            return ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Throwable ignore) {
            return "未知";
        }
    }

    /**
     * 在后台线程里跑自检，完成后把报告交给回调。
     *
     * @param phoneTarget 收到的手机广播地址(ip:port)，可为 null/空：此时走网关对照与网段扫描
     * @param bridgePort  直连手机和本地转发时探测的桥端口
     * @param wdbPort     无线调试端口，0=未拿到
     * @param tlsHint     为 true 时在"被拒绝"结论里追加无线调试配对的提示
     */
    public static void run(final Context ctx, final String phoneTarget,
                           final int bridgePort, final int wdbPort, final boolean tlsHint,
                           final Callback cb) {
        // probe blocks on network I/O, up to 2000 ms to connect plus 2000 ms to read per probe, so
        // it must stay off the calling thread.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String report;
                try {
                    report = probe(ctx, phoneTarget, bridgePort, wdbPort, tlsHint);
                } catch (Throwable t) {
                    report = "自检异常：" + t.getClass().getSimpleName()
                            + ": " + t.getMessage();
                    Log.w("BridgeDoctor", report, t);
                }
                // Logged on both success and failure paths, before the callback.
                LinkLog.stage("桥自检完成", "明细见上方「体检 / 网关端口」各行，完整结论见本页正文");
                if (cb != null) cb.onDone(report);
            }
        }, "bridge-doctor");
        // As a daemon thread it does not keep the JVM alive while probes are still blocking.
        t.setDaemon(true);
        t.start();
    }

    /** 无 wdb 端口、无 tlsHint 的简化调用。 */
    public static void run(final Context ctx, final String phoneTarget,
                           final int bridgePort, final Callback cb) {
        // A wdbPort of 0 skips the wireless-debug probe, because only positive ports are probed.
        run(ctx, phoneTarget, bridgePort, 0, false, cb);
    }

    private static String probe(Context ctx, String phoneTarget, int fixedPort, int targetWdbPort,
                                boolean tlsHint) {
        StringBuilder sb = new StringBuilder(512);
        // 开场第一行印出版本
        String ver = appVersion(ctx);
        sb.append("小雪Link 车机端 v").append(ver).append('\n');
        LinkLog.stage("自检版本", "小雪Link 车机端 v" + ver);
        sb.append("车机IP：").append(ScrcpyWirelessDiscovery.describeLocalAddrs()).append('\n');
        // 当前连在哪个 WiFi，取不到则不写这一行
        String wifi = wifiSummary(ctx);
        if (!TextUtils.isEmpty(wifi)) sb.append("WiFi：").append(wifi).append('\n');

        // === 网络体检 ===
        String checkup = ScrcpyWirelessDiscovery.networkCheckup();
        sb.append("【网络体检】\n").append(checkup);
        // 同时逐行写入连接日志
        for (String ln : checkup.split("\n")) {
            // Blank lines are skipped so the connection log gets one entry per non-empty checkup
            // line.
            if (ln != null && ln.length() > 0) LinkLog.stage("体检", ln);
        }

        String p = phoneTarget;
        // A null or empty target falls through to the gateway-and-scan branch.
        if (!TextUtils.isEmpty(p)) {
            sb.append("手机广播：收到 → ").append(p).append('\n');
            String host = hostOf(p);
            int port = fixedPort;

            // 直连手机桥
            TcpProbe directHost = tcpProbe(host, port);
            sb.append("直连手机 ").append(host).append(':').append(port)
              .append(" → ").append(describe(directHost)).append('\n');

            // 本地转发通道
            TcpProbe localFwd = tcpProbe("127.0.0.1", port);
            sb.append("本地转发 127.0.0.1:").append(port)
              .append(" → ").append(describe(localFwd)).append('\n');

            // 拿到无线调试端口时单独探测一行
            TcpProbe wdbProbe = null;
            if (targetWdbPort > 0) {
                wdbProbe = tcpProbe(host, targetWdbPort);
                sb.append("无线调试端口 ").append(host).append(':').append(targetWdbPort)
                  .append(" → ").append(describe(wdbProbe)).append('\n');
                LinkLog.stage("无线调试端口", host + ":" + targetWdbPort
                        + " → " + describe(wdbProbe));
            }

            // === 结论：有无线调试端口时只按它下结论 ===
            boolean wdbConnectable = wdbProbe != null;

            if (wdbConnectable) {
                // Reachable means it connected and then either sent a byte or stayed silent until
                // the read timeout.
                if (wdbProbe.reachable) {
                    sb.append("结论：无线调试端口在监听，但车机尚未配对授权（TLS 未配对）。\n");
                    sb.append("     → 请在车机菜单「无线调试配对」输入手机「无线调试」页的 6 位码 + 配对端口完成配对；\n");
                    sb.append("        配对只需一次，之后车机会自动以 TLS 模式重连投屏，免 USB、免 root。\n");
                    sb.append("     （若刚配对过仍失败，请在手机无线调试页「撤销已配对设备」后重试。）\n");
                } else if (wdbProbe.timeout) {
                    sb.append("结论：无线调试端口超时 —— 手机与车机大概率不在同一网段，");
                    sb.append("或被 AP 隔离/防火墙挡住。先解决网络（同 WiFi / 关掉热点客户端隔离），再回来配对。\n");
                } else if (wdbProbe.refused) {
                    sb.append("结论：无线调试端口被拒绝 —— 手机端该端口没有监听。\n");
                    sb.append("     → 请确认手机「开发者选项 → 无线调试」已开启；\n");
                    sb.append("        老手机（Android 10 及以下）也可改用 adb tcpip 5555 明文路径（车机自动识别）。\n");
                } else {
                    // EOF or the no-flag case ends up here.
                    sb.append("结论：无线调试端口").append(describe(wdbProbe)).append("。\n");
                }
                // Early return skips the bridge-channel conclusions below.
                return sb.toString();
            }

            // === 没拿到无线调试端口：按直连 / 本地转发两条通道下结论 ===
            boolean directHostOk = directHost.reachable;
            boolean localFwdOk   = localFwd.reachable;
            // One reachable channel is enough for the positive conclusion.
            if (directHostOk || localFwdOk) {
                sb.append("结论：桥端口至少有一条通道能建连。若投屏仍无反应，")
                  .append("请看「连接日志」里是否出现「收到手机应用列表」。\n");
            } else {
                // Both probes must have timed out; a mix such as timeout plus refused goes to the
                // generic branch.
                if (directHost.timeout && localFwd.timeout) {
                    sb.append("结论：两条通道都超时 —— 手机与车机大概率不在同一网段，");
                    sb.append("或被 AP 隔离/防火墙挡住。先解决网络。\n");
                } else if (directHost.refused && localFwd.refused) {
                    sb.append("结论：两条通道都被拒绝连接 —— 网络是通的，但手机端 ")
                      .append(fixedPort).append(" 端口没有监听。");
                    // tlsHint only changes the text of the both-refused conclusion.
                    if (tlsHint) {
                        sb.append("（当前为无线调试模式，请改用「无线调试配对」入口）");
                    }
                    sb.append("请在手机端小雪投屏里确认桥服务已启动。\n");
                } else {
                    sb.append("结论：两条通道都未能建连 —— 直连手机：").append(describe(directHost))
                      .append("；本地转发：").append(describe(localFwd)).append("。\n");
                }
            }
        } else {
            sb.append("手机广播：未收到。\n");
            sb.append("  → 广播通道不可用（车机 ROM 常屏蔽 UDP 广播接收）\n");

            // === 网关对照：内核路由 vs ROM 缓存 ===
            String gateway = ScrcpyWirelessDiscovery.resolveRouteGatewayIpForLog();
            String dhcpGw  = ScrcpyWirelessDiscovery.resolveDhcpGatewayIpForLog();
            String selfIp  = ScrcpyWirelessDiscovery.describeSelfIp();
            sb.append("  网关对照：内核路由=").append(orDash(gateway))
              .append(" / ROM 缓存=").append(orDash(dhcpGw));
            // 内核网关指向车机自己时标注出来
            if (!TextUtils.isEmpty(gateway) && gateway.equals(selfIp)) {
                sb.append("  <- 内核网关指向车机自己（坏配置，已忽略）");
            }
            sb.append('\n');
            LinkLog.stage("网关对照", "内核路由=" + orDash(gateway)
                    + " / ROM 缓存=" + orDash(dhcpGw) + " / 车机=" + orDash(selfIp));

            sb.append("  正在主动扫描 ").append(ScrcpyWirelessDiscovery.describeScanRange())
              .append(" 的 27100 / 5555 端口…\n");
            // Returns "host:port" on a hit and empty on a miss.
            String swept = ScrcpyWirelessDiscovery.scanForBridgeWithLog();
            if (!TextUtils.isEmpty(swept)) {
                String host = hostOf(swept);
                // portOf gives -1 for a missing or non-numeric port. InetSocketAddress rejects it
                // inside tcpProbe's try, so the verify result shows as unknown.
                int port = portOf(swept);
                sb.append("  [命中] 扫描：").append(swept).append('\n');
                TcpProbe sweptProbe = tcpProbe(host, port);
                sb.append("  验证 ").append(swept).append(" → ")
                  .append(describe(sweptProbe)).append('\n');
                // 5555 是无线调试端口，不是投屏桥
                if (port == ScrcpyWirelessDiscovery.DEFAULT_ADB_PORT) {
                    sb.append("结论：手机已找到（无线调试通道）。桌面会自动接入，")
                      .append("手机应用列表需要手机端 App 的桥服务，稍后自动重试。\n");
                } else if (sweptProbe.reachable) {
                    sb.append("结论：桥可用！桌面会自动接入。\n");
                } else {
                    // Any non-reachable verify result, not only an immediate EOF, produces this
                    // text.
                    sb.append("结论：扫描命中但连接立即断开，手机端桥可能未完全启动，重启手机端 App 再试。\n");
                }
            } else {
                sb.append("  ✗ 扫描未命中（27100 与 5555 都没人应答）\n");
                // 对两个网关各做一次单点诊断，区分网络层不通还是端口层不通
                AbstractCollection<String> probes = new LinkedHashSet<String>();
                if (!TextUtils.isEmpty(gateway)) probes.add(gateway);
                if (!TextUtils.isEmpty(dhcpGw))  probes.add(dhcpGw);
                for (String ip : probes) {
                    // 跳过网关地址 == 车机自己的情况
                    if (ip.equals(selfIp)) continue;
                    String line = ScrcpyWirelessDiscovery.diagnoseHost(ip);
                    sb.append('\n').append(line);
                    for (String ln : line.split("\n")) {
                        if (ln != null && ln.length() > 0) LinkLog.stage("网关端口", ln);
                    }
                }
                // Only shown when neither gateway could be read at all.
                if (probes.isEmpty()) {
                    sb.append("\n（连网关都没取到，先确认车机 WiFi 真的拿到了 IP）\n");
                }
                sb.append("\n结论：本车机所在网段里找不到手机。\n");
                sb.append("     · 若「体检」里 ARP 邻居为空、或 ping 网关 100% 丢包：\n");
                sb.append("       车机与手机二层就不通（热点开了客户端隔离，或车机没真正关联上），\n");
                sb.append("       此时扫网段/广播都没用 —— 请在手机上关掉热点隔离，或换个热点试。\n");
                sb.append("     · 若网关端口显示「拒绝」：网络是通的，只是手机没在监听。\n");
                sb.append("       手机上的「小雪投屏」必须保持运行（它才会开 27100）；\n");
                sb.append("       注意 Android 11+ 的「无线调试」走配对端口（TLS 1.3），不再是 5555，扫不到属正常；\n");
                sb.append("       这类手机请在车机菜单「无线调试配对」输入 6 位码 + 配对端口，免 USB、免 root 投屏。\n");
                sb.append("     · 终极兜底：在「操作」里手动填手机 IP\n");
                sb.append("       （手机 → 设置 → 关于手机 → 状态信息 → IP 地址）\n");
            }
        }
        return sb.toString();
    }

    /**
     * Order of checks is reachable, eof, timeout, refused. tcpProbe sets at most one flag, so
     * "unknown" means none was set.
     */
    private static String describe(TcpProbe probe) {
        if (probe.reachable) return "通（服务在监听）";
        if (probe.eof)       return "连上即断（端口通了但后端立即断开）";
        if (probe.timeout)   return "超时（网络不通/不在同网段）";
        if (probe.refused)   return "被拒绝（端口没监听）";
        return "未知";
    }

    private static String hostOf(String s) {
        if (TextUtils.isEmpty(s)) return "";
        int c = s.lastIndexOf(':');
        return c > 0 ? s.substring(0, c) : s;
    }

    /** 把 null/空统一成可读占位，报告里不出现歧义空白。 */
    private static String orDash(String s) {
        return TextUtils.isEmpty(s) ? "—（未取到）" : s;
    }

    private static int portOf(String s) {
        if (TextUtils.isEmpty(s)) return -1;
        int c = s.lastIndexOf(':');
        if (c <= 0 || c == s.length() - 1) return -1;
        try {
            return Integer.parseInt(s.substring(c + 1));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** 单次 TCP 探测的结果。 */
    public static final class TcpProbe {
        /**
         * At most one of the four flags is set per probe; all false means an unclassified failure.
         */
        boolean reachable;   // 连上且没有立即 EOF
        boolean eof;         // 连上即断
        boolean timeout;     // 超时 → 不通
        boolean refused;     // 拒绝 → 对端无监听

        /**
         * Instances come only from tcpProbe.
         */
        private TcpProbe() {}
    }

    private static TcpProbe tcpProbe(String host, int port) {
        TcpProbe r = new TcpProbe();
        Socket s = new Socket();
        try {
            // A connect timeout throws SocketTimeoutException here, and the outer catch records it
            // as timeout.
            s.connect(new InetSocketAddress(host, port), PROBE_TIMEOUT_MS);
            // Bounds the first read so a silent but open peer does not block the thread forever.
            s.setSoTimeout(PROBE_TIMEOUT_MS);
            try {
                // Reads one byte. -1 means the peer closed at once (eof); any byte means a live
                // service.
                int b = s.getInputStream().read();
                if (b < 0) r.eof = true; else r.reachable = true;
            } catch (SocketTimeoutException noData) {
                // 连得住、对端不发数据也不断开 → 服务在监听
                r.reachable = true;
            }
        } catch (SocketTimeoutException to) {
            r.timeout = true;
        } catch (NoRouteToHostException noRoute) {
            // 路由到不了，等同网络不通
            r.timeout = true;
        } catch (ConnectException refused) {
            r.refused = true;
        } catch (Throwable other) {
            // 其他异常不置任何标志，结论为"未知"
        } finally {
            // The socket is closed on every path, including unclassified failures.
            try { s.close(); } catch (Throwable ignore) {}
        }
        return r;
    }

    /**
     * 车机当前 WiFi 状态（SSID）+ 活动网络类型。
     *
     * @return 如 "已连接 ExampleWiFi / 网络=WIFI"；WiFi 服务不可用时返回 "WiFi 服务不可用"；
     *         读取 WiFi 状态出错时返回空串
     */
    private static String wifiSummary(Context ctx) {
        // Empty output makes probe omit the WiFi line.
        if (ctx == null) return "";
        StringBuilder sb = new StringBuilder();
        try {
            WifiManager wm = (WifiManager) ctx.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            // A missing WifiManager gives a fixed message instead of the empty string.
            if (wm == null) return "WiFi 服务不可用";
            if (!wm.isWifiEnabled()) {
                sb.append("未开启");
            } else {
                try {
                    WifiInfo info = wm.getConnectionInfo();
                    String ssid = info == null ? null : info.getSSID();
                    // A null, empty or one-character SSID counts as not connected. Quotes are
                    // stripped, so "\"Home\"" prints as Home.
                    if (ssid != null && ssid.length() > 1) {
                        sb.append("已连接 ").append(ssid.replace("\"", ""));
                    } else {
                        sb.append("已开启未连接");
                    }
                } catch (Throwable ignore) {
                    sb.append("已开启（读不到 SSID）");
                }
            }
        } catch (Throwable ignore) {
            // An outer failure discards any partial text and returns empty, so the line is
            // omitted.
            return "";
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // The network type is appended only when an active network exists, e.g. "未开启 /
            // 网络=MOBILE"; on failure the WiFi part alone is returned.
            if (cm != null && cm.getActiveNetworkInfo() != null) {
                sb.append(" / 网络=").append(cm.getActiveNetworkInfo().getTypeName());
            }
        } catch (Throwable ignore) {}
        return sb.toString();
    }
}
