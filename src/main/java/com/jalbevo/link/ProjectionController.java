/*
 * Coordinates projecting phone apps into floating windows on the car desktop, through one
 * process-wide instance. Discovery callbacks, the scan worker, manual targets and pairing all feed
 * onPhoneFound. onPhoneFound records the phone target and starts a background thread that sets up
 * one shared bridge client, which reports the phone's app list and connection state to a listener.
 * openAppFloating reuses or creates a window through ProjectionWindowManager and binds it to its
 * own session aimed at that same target. stop tears down discovery, the scan worker, the windows
 * and the bridge, and failed requests leave a FAIL_* code and detail for the UI.
 */
package com.jalbevo.link;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import com.garnevel.carglass.util.Prefs;

import java.util.ArrayList;
import java.util.List;

/**
 * 多应用投屏编排中枢（单例）：
 * 发现手机 → 维护共享采集桥 → 按并发上限创建/复用多个悬浮投屏窗（每窗一路 ScrcpyCarSession）。
 */
public final class ProjectionController {

    private static final String TAG = "ProjController";

    /** 手机端 App 包名。 */
    private static final String PHONE_PKG = "com.jalbevo.touping";

    /** 是否通过 ADB 拉取手机应用列表作为兜底（默认关闭）。 */
    private static final boolean PHONE_APPS_ADB_FALLBACK = false;

    /** 发现若在此时间内未命中，启动主动扫描兜底 */
    private static final long SCAN_FALLBACK_DELAY_MS = 5_000L;

    /**
     * Read by the bridge setup thread to choose between loading the app list over ADB and only
     * logging that this path is off; it returns the constant unchanged.
     */
    private static boolean phoneAppAdbFallbackEnabled() {
        return PHONE_APPS_ADB_FALLBACK;
    }

    /** 连续扫描的最小间隔，避免频繁扫描网段。 */
    private static final long SCAN_MIN_INTERVAL_MS = 15_000L;

    // ---- 失败原因码（供用户反馈条展示具体原因）----
    public static final int FAIL_LIMIT = 1;        // 并发上限已满
    /**
     * These codes end up in lastFailReason, where 0 means the latest request succeeded or nothing
     * has failed yet; openAppFloating can also pass through other nonzero codes reported by the
     * window manager.
     */
    public static final int FAIL_NO_TARGET = 2;    // 未发现手机
    public static final int FAIL_NO_CONTAINER = 3; // 桌面容器未就绪
    public static final int FAIL_ADD_VIEW = 4;     // 建窗失败
    public static final int FAIL_BAD_PKG = 5;      // 包名为空
    /** 「手机应用」开关已关，不投屏 */
    public static final int FAIL_DISABLED = 6;

    private final Context appContext;

    // ---- 手机连接状态（多个应用窗口共用同一手机目标）----
    private volatile String phoneTarget = "";
    /**
     * Set by the shared bridge's state callback; onPhoneFound reads it to decide whether a repeat
     * of the current target should retry the bridge, and the ADB app-list path skips delivery
     * while it is true.
     */
    private volatile boolean phoneConnected = false;
    /**
     * True only when the reporter said TLS and also supplied a positive debug port; targets that
     * arrive without a port always leave this false.
     */
    private volatile boolean phoneTls = false;
    private volatile int phoneWdbPort = 0;
    private volatile int phonePairingPort = 0;

    /**
     * Created lazily under this object's lock by the bridge setup thread and reused for every
     * later target; stop() stops it but keeps the reference.
     */
    private CarBridgeClient sharedBridge;

    /** 手机端已安装应用 */
    public static final class PhoneApp {
        public final String pkg;
        public final String label;
        public final boolean dock;
        public final android.graphics.Bitmap icon;

        public PhoneApp(String pkg, String label, boolean dock, android.graphics.Bitmap icon) {
            this.pkg = pkg;
            this.label = label;
            this.dock = dock;
            this.icon = icon;
        }
    }

    /** UI 监听：应用列表 + 手机连接态变化。 */
    public interface PhoneAppsListener {
        void onPhoneApps(List<PhoneApp> apps);
        void onPhoneConnected(boolean connected);
    }

    /**
     * Latest delivered app list, guarded by its own monitor; deliverApps replaces it wholesale and
     * currentPhoneApps hands out copies, so callers do not hold the live list.
     */
    private final List<PhoneApp> lastApps = new ArrayList<PhoneApp>();
    private volatile PhoneAppsListener appsListener;

    private ScrcpyWirelessDiscovery discovery;
    // 发现启动时间（用于判断「发现是否超过 SCAN_FALLBACK_DELAY_MS 仍无命中」）
    private volatile long discoveryStartedAt = 0L;
    // 主动兜底扫描的上次时刻（节流）
    private volatile long lastScanAt = 0L;
    /**
     * start() is synchronized and is the only caller of startScanFallback, which skips while this
     * is set; stop() interrupts and clears it so a later start spawns a fresh worker.
     */
    private Thread scanWorker;
    /**
     * Stored so a value set before the window manager exists can be replayed by applyDockKeepOut
     * during start; setDockKeepOutPx clamps it to zero or more.
     */
    private volatile int dockKeepOutPx = 0;
    private volatile ViewGroup desktopContainer;
    private ProjectionWindowManager windowManager;
    /**
     * MainActivity 注入的任务栏 View。
     * 创建窗口管理器时传递给 ProjectionWindowManager，使窗口位置避开任务栏。
     */
    private View mDockView;

    // 最近一次创建失败的原因（供 UI 展示）
    private volatile int lastFailReason = 0;
    private volatile String lastFailDetail = "";

    /**
     * Written only inside the synchronized get; peek reads it without locking and returns null
     * until the first get.
     */
    private static ProjectionController sInstance;

    /**
     * The application context is kept rather than the caller's, so the singleton does not pin an
     * Activity.
     */
    public static synchronized ProjectionController get(Context context) {
        if (sInstance == null) {
            sInstance = new ProjectionController(context.getApplicationContext());
        }
        return sInstance;
    }

    /** 返回已创建的单例（未创建时为 null）。 */
    public static ProjectionController peek() {
        return sInstance;
    }

    private ProjectionController(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /** MainActivity 布局就绪后注入桌面容器。 */
    public void setDesktopContainer(ViewGroup container) {
        // openAppFloating reads this field before creating windows; the window manager itself
        // receives a container only when start first builds it.
        this.desktopContainer = container;
        // 桌面被清空时关闭全部投屏窗
        if (container == null && windowManager != null) {
            closeAllWindows();
        }
    }

    public ViewGroup getDesktopContainer() { return desktopContainer; }

    /**
     * 注入任务栏 View。
     * 投屏窗口的位置会避开此 View 所占的屏幕区域。
     */
    public void setDockView(View dockView) {
        // Also stored so that start can hand it to a window manager created after this call.
        this.mDockView = dockView;
        if (windowManager != null) {
            windowManager.setDockView(dockView);
        }
    }

    /** 上次创建失败的原因码（FAIL_* 常量） */
    public int getLastFailReason() { return lastFailReason; }

    /** 上次创建失败的细节描述 */
    public String getLastFailDetail() { return lastFailDetail; }

    /**
     * 按手机实际能力，把投屏窗口切换为「虚拟屏」或「镜像主屏」模式；
     * 模式有变化且会话活跃时重新连接。
     */
    private void reapplyVirtualDisplayMode(ScrcpyCarSession session, ProjectionWindowManager.ProjectionWindow win) {
        // Example: a session in virtual-display mode on a phone that reports no support gets
        // display id 0, mirror mode, its pending app re-armed and a status hint, and reconnects
        // only if already active; when mode and support already agree, the connection is left
        // untouched.
        if (session == null || win == null) {
            return;
        }
        boolean supported = session.isVirtualDisplaySupported();
        int sdk = session.getPhoneSdkInt();
        android.util.Log.i(TAG, "投屏窗[" + win.pkg + "] 手机 sdk=" + sdk + " 虚拟屏可用=" + supported);
        if (session.isVirtualDisplayMode() == supported) {
            android.util.Log.i(TAG, "投屏窗[" + win.pkg + "] 投屏模式无需变更（虚拟屏="
                    + session.isVirtualDisplayMode() + "，sdk=" + sdk + "），跳过重连");
            return;
        }
        session.setDisplayId(supported ? -1 : 0);
        session.setVirtualDisplayMode(supported);
        if (!supported) {
            session.rearmPendingApp();
            windowManager.onStatusHint(win, "手机系统低于 Android 8.0，已改用镜像主屏");
            android.util.Log.i(TAG, "投屏窗[" + win.pkg + "] 老手机降级为镜像主屏（sdk=" + sdk + "）");
        }
        if (session.isSessionActive()) {
            session.requestWirelessConnect();
        }
    }

    /** 手机是否已连通（UI 判活用） */
    public boolean isPhoneConnected() { return phoneConnected; }

    /** 当前手机目标 IP:PORT（可能为空） */
    public String getPhoneTarget() { return phoneTarget; }

    /** 当前手机目标是否走 TLS 传输 */
    public boolean isPhoneTlsTransport() { return phoneTls; }

    /** 最近一次发现的手机 IP */
    public String getPhoneTargetIp() { return hostOf(phoneTarget); }

    /** 手机无线调试端口（ADB 监听），未发现为 0 */
    public int getPhoneWirelessDebugPort() { return phoneWdbPort; }

    /** 手机 ADB 配对端口，未发现为 0 */
    public int getPhonePairingPort() { return phonePairingPort; }

    /** 当前最大应用投屏窗口数 */
    public int maxWindows() { return ProjectionWindowManager.maxWindows(); }

    /** 设置手机目标，与发现层共用更新点。 */
    public void setPhoneTarget(String target) {
        // Goes through the single-argument onPhoneFound, so any port in the input is replaced by
        // 5555 and TLS is off.
        onPhoneFound(target);
    }

    /** 启动发现 + 扫描兜底 + 窗口管理 */
    public synchronized void start() {
        if (windowManager == null) {
            // Built only on the first start; the host callbacks tie a window's closing to
            // releasing its session and, once no windows remain, to stopping the phone app.
            windowManager = new ProjectionWindowManager(
                    appContext,
                    desktopContainer,
                    new ProjectionWindowManager.WindowHost() {
                        @Override
                        public void onWindowMinimized(ProjectionWindowManager.ProjectionWindow window) {}

                        @Override
                        public void onWindowClosed(ProjectionWindowManager.ProjectionWindow window) {
                            releaseSession(window);
                            // The count is checked after the session is released, so the phone app
                            // is force-stopped only when this close left the manager with no
                            // windows.
                            if (windowManager != null && windowManager.windowCount() == 0) {
                                killPhoneAppAsync();
                            }
                        }

                        public String getVideoQualityLabel() {
                            // Stored quality 1 and 2 map to their own labels; 0 and any other
                            // value fall to the default label.
                            int p = new ScrcpyWirelessSettings(appContext).getVideoQuality();
                            if (p == 1) return "高清";
                            if (p == 2) return "超清";
                            return "普清";
                        }

                        public String cycleVideoQuality(ProjectionWindowManager.ProjectionWindow window) {
                            ScrcpyWirelessSettings settings = new ScrcpyWirelessSettings(appContext);
                            // Cycles 0 → 1 → 2 → 0, and any unexpected stored value also moves to
                            // 0; the new value is saved first, then applied only to this window's
                            // live session.
                            int next = settings.getVideoQuality();
                            if (next == 0) next = 1;
                            else if (next == 1) next = 2;
                            else next = 0;
                            settings.setVideoQuality(next);
                            if (window != null && window.session != null) {
                                window.session.setVideoQualityProfile(next);
                            }
                            String label = next == 1 ? "高清"
                                    : (next == 2 ? "超清" : "普清");
                            android.widget.Toast.makeText(appContext, "已切换为" + label,
                                    android.widget.Toast.LENGTH_SHORT).show();
                            return label;
                        }
                    });
            if (mDockView != null) {
                windowManager.setDockView(mDockView);
            }
        }
        if (discovery == null) {
            // Only the IP, TLS flag and persisted debug and pairing ports reach onPhoneFound;
            // model, score and the other port are not used here.
            discovery = new ScrcpyWirelessDiscovery(appContext, new ScrcpyWirelessDiscovery.Callback() {
                @Override
                public void onDiscovered(String innerIp, String model, boolean hasPersisted,
                                         int persistedPort, float score,
                                         boolean tls, int persistedWdbPort, int persistedPairingPort) {
                    onPhoneFound(innerIp, tls, persistedWdbPort, persistedPairingPort);
                }
            });
        }
        try {
            // Runs on every start call; the start time is stamped only when this succeeds, and the
            // scan worker waits on that stamp before its first scan.
            discovery.start();
            discoveryStartedAt = System.currentTimeMillis();
        } catch (Throwable t) {
            android.util.Log.w(TAG, "无线发现启动失败", t);
        }
        // Applied after discovery starts; onPhoneFound ignores it if discovery already set the
        // same host:5555 target and the bridge is connected.
        String manual = getManualPhoneTarget();
        if (!android.text.TextUtils.isEmpty(manual)) {
            android.util.Log.i(TAG, "使用手动指定的手机目标 " + manual);
            LinkLogBridge.stage("手动目标生效", manual);
            onPhoneFound(manual);
        }
        // 兜底：发现 5 秒仍未命中时，由低频扫描线程主动在当前网段里找 27100 端口。
        startScanFallback();
        applyDockKeepOut();
    }

    /** 关闭全部窗口 + 停发现 */
    public synchronized void stop() {
        // Windows close before the bridge stops; the discovery object and window manager are kept
        // so a later start reuses them.
        if (discovery != null) {
            discovery.stop();
        }
        if (scanWorker != null) {
            scanWorker.interrupt();
            scanWorker = null;
        }
        closeAllWindows();
        stopSharedBridge();
    }

    private void stopSharedBridge() {
        if (sharedBridge != null) {
            sharedBridge.stop();
        }
    }

    private void applyDockKeepOut() {
        if (windowManager != null && dockKeepOutPx > 0) {
            windowManager.setDockKeepOutPx(dockKeepOutPx);
        }
    }

    /**
     * Does nothing when the window has no root view, and any error while reordering is swallowed
     * so restoring still counts as success.
     */
    private void bringToFront(ProjectionWindowManager.ProjectionWindow window) {
        try {
            if (window.root != null) {
                windowManager.reorderToFront(window);
            }
        } catch (Throwable ignore) {}
    }

    /** 最后一个投屏窗关闭后，后台让手机端 App 停止运行。 */
    private void killPhoneAppAsync() {
        // The target is captured before the thread starts; the force-stop shell command runs off
        // the caller's thread, and a failure is only logged.
        final String target = getPhoneTarget();
        final Context ctx = appContext;
        if (TextUtils.isEmpty(target) || ctx == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String out = AdbCli.shellForOutput(ctx, target, "am force-stop " + PHONE_PKG);
                    android.util.Log.i(TAG, "已向手机发送 force-stop " + PHONE_PKG + " 结果="
                            + (out == null ? "" : out.trim()));
                } catch (Throwable t) {
                    android.util.Log.w(TAG, "force-stop 手机 App 失败（已降级，不影响车机）", t);
                }
            }
        }, "scrcpycar-kill-phone").start();
    }

    /**
     * Order matters: an open text input consumes back first; otherwise the top window's session
     * gets a full down/up pair and the result is true if either event was handled, false when
     * there is nothing to forward to or forwarding throws.
     */
    public boolean handleBackKey() {
        if (windowManager == null) {
            return false;
        }
        if (windowManager.isTextInputVisible()) {
            windowManager.dismissTextInput();
            return true;
        }
        ProjectionWindowManager.ProjectionWindow top = windowManager.topWindow();
        if (top == null || top.session == null) {
            return false;
        }
        try {
            boolean down = top.session.handleKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            boolean up = top.session.handleKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            android.util.Log.i(TAG, "返回键已转发给投屏窗 pkg=" + top.pkg + " down=" + down + " up=" + up);
            return down || up;
        } catch (Throwable t) {
            android.util.Log.w(TAG, "返回键转发失败 pkg=" + top.pkg, t);
            return false;
        }
    }

    /**
     * 手动指定手机目标地址；只取其中的主机部分，端口固定为 5555。
     * 传空则清除手动目标，恢复自动发现。
     */
    public void setManualPhoneTarget(String target) {
        // Example: " phone:1234 " is trimmed and saved as typed, then hostOf gives "phone" and the
        // active target becomes phone:5555; empty input clears the saved value but leaves the
        // current phoneTarget and bridge as they are.
        String t = (target == null) ? "" : target.trim();
        try {
            new ScrcpyWirelessSettings(appContext).setWifiTarget(t);
        } catch (Throwable t2) {
            android.util.Log.w(TAG, "保存手动目标失败", t2);
        }
        if (t.isEmpty()) {
            LinkLogBridge.stage("已清除手动目标", "恢复自动发现");
            return;
        }
        String ip = hostOf(t);
        String norm = ip + ":5555";
        LinkLogBridge.stage("已保存手动目标", norm);
        onPhoneFound(norm);
    }

    /** 读取已保存的手动目标（可能为空）。 */
    public String getManualPhoneTarget() {
        // Any read error yields an empty string, which callers treat as no manual target, so
        // scanning stays enabled.
        try {
            return new ScrcpyWirelessSettings(appContext).getWifiTarget();
        } catch (Throwable t) { return ""; }
    }

    public List<PhoneApp> currentPhoneApps() {
        synchronized (lastApps) {
            return new ArrayList<PhoneApp>(lastApps);
        }
    }

    /**
     * Only one listener is held and a new one replaces the old; a non-empty cache is replayed at
     * once on the caller's thread.
     */
    public void setPhoneAppsListener(PhoneAppsListener l) {
        this.appsListener = l;
        List<PhoneApp> cached = currentPhoneApps();
        if (l != null && !cached.isEmpty()) {
            // 已有缓存立即回放，避免 UI 空白
            l.onPhoneApps(cached);
        }
    }

    /** 把 CarBridgeClient.AppEntry 转为 UI 侧值对象，缓存并通知监听者。 */
    private void deliverApps(List<CarBridgeClient.AppEntry> src) {
        // A null source yields an empty list, which also clears the cache; the listener is called
        // outside the lock with the freshly built list.
        List<PhoneApp> out = new ArrayList<PhoneApp>();
        if (src != null) {
            for (CarBridgeClient.AppEntry e : src) {
                out.add(new PhoneApp(e.pkg, e.label, e.dock, e.icon));
            }
        }
        synchronized (lastApps) {
            lastApps.clear();
            lastApps.addAll(out);
        }
        PhoneAppsListener l = appsListener;
        if (l != null) {
            l.onPhoneApps(out);
        }
    }

    /**
     * Null gives a fixed text and a blank message gives the class name; line breaks become spaces,
     * and a 75-character message keeps its first 60 characters plus an ellipsis.
     */
    private static String describe(Throwable t) {
        if (t == null) return "未知错误";
        String m = t.getMessage();
        if (m == null || m.trim().length() == 0) return t.getClass().getSimpleName();
        m = m.replace('\n', ' ').replace('\r', ' ').trim();
        if (m.length() > 60) m = m.substring(0, 60) + "…";
        return m;
    }

    /**
     * 一次 ADB 连接 + 一次 forward，配齐采集桥与命令链路；连接与 forward 均后台执行，避免阻塞 UI。
     */
    private void ensureSharedBridgeAsync() {
        // Target and TLS are snapshotted here so the worker thread uses a consistent pair even if
        // onPhoneFound changes them meanwhile.
        final String target = phoneTarget;
        final boolean tls = phoneTls;
        if (target == null || target.isEmpty()) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                ScrcpyServerConfig cfg = ScrcpyServerConfig.createDefault()
                        .withAdbTarget(target).withTlsTransport(tls);
                // 先尝试 ADB 连接；失败只记录日志，后续 forward 失败时退回直连手机 LAN 地址。
                try {
                    // The connection is only a probe and is closed at once; a failure is logged
                    // and the forward below is still attempted.
                    ScrcpyAdbClient c = ScrcpyTunnelAdb.connectOrThrow(appContext, cfg);
                    LinkLogBridge.stage("ADB 已连接", target);
                    try { c.close(); } catch (Throwable ignore) {}
                } catch (Throwable t) {
                    String msg = t.getMessage();
                    android.util.Log.w(TAG, "共享桥 ADB 连接失败: " + msg);
                    LinkLogBridge.stage("ADB 连接失败", target + " → " + t.getClass().getSimpleName() + ": " + msg
                            + "（手机需开启「无线调试」；若提示 unauthorized 请在手机上确认授权）");
                }
                boolean reverseOk = false;
                try { reverseOk = ScrcpyTunnelAdb.forwardBridge(appContext, cfg, CarBridgeClient.CAR_BRIDGE_PORT); }
                catch (Throwable t) { android.util.Log.w(TAG, "共享桥 forward 失败: " + t.getMessage()); }
                // forward 失败就直连手机的 LAN 地址。
                String host = reverseOk ? "127.0.0.1" : hostOf(target);
                synchronized (ProjectionController.this) {
                    // Creation is locked so concurrent setup threads build one client; the host,
                    // alternate host and start calls below then run on the shared instance on
                    // every invocation.
                    if (sharedBridge == null) {
                        sharedBridge = new CarBridgeClient(new CarBridgeClient.Callback() {
                            @Override public void onAppList(List<CarBridgeClient.AppEntry> apps) { deliverApps(apps); }
                            @Override public void onForegroundHome() {}
                            @Override public void onBridgeState(boolean connected) {
                                phoneConnected = connected;
                                PhoneAppsListener l = appsListener;
                                if (l != null) l.onPhoneConnected(connected);
                            }
                        });
                    }
                }
                sharedBridge.setHost(host);
                // 备用端点：forward 成功时为手机 LAN 地址，否则为本机 127.0.0.1。
                String alt = reverseOk ? hostOf(target) : "127.0.0.1";
                sharedBridge.setAlternateHost(alt);
                sharedBridge.start();
                if (phoneAppAdbFallbackEnabled()) {
                    try {
                        PhoneAppsByAdb.loadAsync(appContext, target, tls,
                                new PhoneAppsByAdb.Callback() {
                            @Override public void onLoaded(List<CarBridgeClient.AppEntry> apps) {
                                if (apps != null && !apps.isEmpty()) {
                                    if (phoneConnected) return; // 桥已连通，ADB 兜底仅在断开时生效
                                    deliverApps(apps);
                                    PhoneAppsListener l = appsListener;
                                    if (l != null) l.onPhoneConnected(true);
                                }
                            }
                        });
                    } catch (Throwable ignore) {}
                } else {
                    LinkLog.stage("ADB 应用列表已停用", "改用缓存 + 占位（1.383）");
                }
            }
        }, "proj-shared-bridge").start();
    }

    /**
     * 投屏请求入口：已有窗口则还原，否则在并发上限内新建窗口并绑定会话。
     * isPhoneAppOn：手机应用开关关闭则不投屏。
     */
    public boolean openAppFloating(String pkg, String label) {
        // Checks run in a fixed order: package, the phone-app preference, lazy start, container,
        // reuse of an existing window, capacity, phone target, native support, then window
        // creation; each failure sets lastFailReason and lastFailDetail and returns false.
        com.garnevel.carglass.util.CrashLog.step(
                "投屏请求：" + (pkg == null ? "null" : pkg)
                        + " | 容器=" + (desktopContainer != null ? "已绑定" : "未绑定")
                        + " target=" + (phoneTarget == null || phoneTarget.isEmpty() ? "空" : phoneTarget));
        if (pkg == null || pkg.isEmpty()) {
            lastFailReason = FAIL_BAD_PKG;
            lastFailDetail = "包名为空";
            com.garnevel.carglass.util.CrashLog.step("投屏落空：包名为空");
            return false;
        }
        if (!Prefs.isPhoneAppOn(appContext)) {
            lastFailReason = FAIL_DISABLED;
            lastFailDetail = "手机应用开关已关闭";
            com.garnevel.carglass.util.CrashLog.step("投屏落空：手机应用开关已关闭，不投屏 " + pkg);
            return false;
        }
        if (windowManager == null) {
            start();
        }
        if (desktopContainer == null) {
            lastFailReason = FAIL_NO_CONTAINER;
            lastFailDetail = "桌面容器未就绪";
            android.util.Log.w(TAG, "桌面容器为空，无法创建投屏窗 pkg=" + pkg);
            com.garnevel.carglass.util.CrashLog.step("投屏落空：桌面容器未绑定（Activity 未就绪）");
            return false;
        }
        // 已存在窗口：直接激活（恢复已缩小的窗口）
        ProjectionWindowManager.ProjectionWindow existing = windowManager.findUsableByPkg(pkg);
        // Reuse is checked before capacity and target, so restoring an existing window still works
        // at the limit or with no phone target, and its session is left as it is.
        if (existing != null) {
            windowManager.restore(existing);
            // Android 5.0+ 才把窗口提到最上层
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                bringToFront(existing);
            }
            lastFailReason = 0;
            com.garnevel.carglass.util.CrashLog.step("投屏：命中已存在窗口，直接还原 " + pkg);
            return true;
        }
        if (!windowManager.canOpenMore()) {
            lastFailReason = FAIL_LIMIT;
            lastFailDetail = "并发上限 " + maxWindows();
            android.util.Log.w(TAG, "已达投屏窗上限(" + maxWindows() + ")，拒绝再开 pkg=" + pkg);
            com.garnevel.carglass.util.CrashLog.step("投屏落空：已达并发上限 " + maxWindows());
            return false;
        }
        String target = phoneTarget;
        if (target == null || target.isEmpty()) {
            lastFailReason = FAIL_NO_TARGET;
            lastFailDetail = "phoneTarget 为空";
            android.util.Log.w(TAG, "未发现手机，无法投屏 pkg=" + pkg);
            com.garnevel.carglass.util.CrashLog.step("投屏落空：未发现手机（phoneTarget 为空）");
            return false;
        }
        if (!ScrcpyNativeControl.isAvailable()) {
            lastFailReason = FAIL_ADD_VIEW;
            lastFailDetail = "本机投屏组件不可用（native 库加载失败）";
            com.garnevel.carglass.util.CrashLog.step("投屏落空：native 库不可用，已降级而非崩溃");
            android.util.Log.w(TAG, "native 库不可用，投屏降级");
            return false;
        }
        // A null label falls back to the package name as the window title.
        final ProjectionWindowManager.ProjectionWindow win = windowManager.createWindow(pkg, label == null ? pkg : label);
        if (win == null) {
            // Example: code 1 becomes FAIL_LIMIT, code 0 becomes FAIL_ADD_VIEW, and any other code
            // such as 3 is stored unchanged.
            int code = windowManager.getLastError();
            // 1 → 上限；0（未给出原因）→ 建窗失败；其余原样透传
            lastFailReason = (code != 1)
                    ? (code != 0 ? code : FAIL_ADD_VIEW) : FAIL_LIMIT;
            lastFailDetail = windowManager.getLastErrorDetail();
            android.util.Log.w(TAG, "创建投屏窗失败 pkg=" + pkg + " 原因码=" + lastFailReason
                    + " detail=" + lastFailDetail);
            com.garnevel.carglass.util.CrashLog.step("投屏落空：建窗失败 原因码=" + lastFailReason + " detail=" + lastFailDetail);
            return false;
        }
        lastFailReason = 0;
        lastFailDetail = "";
        com.garnevel.carglass.util.CrashLog.step("投屏窗已创建：" + pkg + "（连接与首帧在后台继续）");
        // 为该窗口绑定会话
        final boolean tls = phoneTls;
        // Status text and video size from the session go straight to this window in the manager;
        // clipboard changes are ignored.
        ScrcpyCarSession session = new ScrcpyCarSession(appContext, new ScrcpyCarSession.Callback() {
            @Override public void onStatusChanged(String s) {
                android.util.Log.i(TAG, "投屏窗[" + win.pkg + "] " + s);
                windowManager.onStage(win, s);
            }
            @Override public void onVideoSizeChanged(int w, int h) {
                windowManager.onVideoSize(win, w, h);
            }
            @Override public void onClipboardChanged(String s) {}
        });
        // Assigned before setup continues so that closing the window releases this session through
        // releaseSession.
        win.session = session;
        session.setFirstFrameListener(new ScrcpyCarSession.FirstFrameListener() {
            @Override
            public void onFirstFrame() {
                windowManager.onFirstFrame(win);
            }
        });
        // The initial mode comes from the session's current estimate with display id -1; the
        // phone-info listener below re-checks once real phone data arrives.
        boolean supportsVirtualDisplay = session.isVirtualDisplaySupported();
        // 支持虚拟屏时走虚拟屏，否则镜像主屏
        session.setVirtualDisplayMode(supportsVirtualDisplay);
        session.setDisplayId(-1);
        session.setWirelessTarget(target);
        session.setTlsTransport(tls);
        session.setHotspotPreferred(true);         // 优先热点直连
        session.setAutoConnectEnabled(true);
        session.setPendingApp(pkg);

        // 手机信息刷新后按真实 SDK 校正投屏模式（API 26+ 走虚拟屏，否则镜像主屏）
        session.setPhoneInfoListener(new Runnable() {
            // Runs reapplyVirtualDisplayMode each time phone info refreshes, which may switch mode
            // and reconnect.
            @Override public void run() { reapplyVirtualDisplayMode(session, win); }
        });

        // Surface 就绪后再把它交给会话
        final Runnable attachSurface = new Runnable() {
            @Override public void run() {
                // With a missing or invalid surface, only a waiting hint is shown and nothing is
                // attached on this call; exceptions become a short stage message via describe.
                try {
                    Surface s = win.videoHost.currentSurface();
                    if (s == null || !s.isValid()) {
                        android.util.Log.w(TAG, "attachSurface 跳过：surface 无效 pkg=" + pkg);
                        windowManager.onStage(win, "等待画面就绪…\n（若长时间停在这里，请把连接日志发给技术支持）");
                        return;
                    }
                    session.attachSurface(s);
                } catch (Throwable t) {
                    android.util.Log.w(TAG, "attachSurface 失败 pkg=" + pkg, t);
                    windowManager.onStage(win, "画面通道启动失败\n" + describe(t));
                }
            }
        };
        // surface 就绪时由 VideoHost 回调
        win.videoHost.onReady = attachSurface;
        // 若 surface 已就绪则立即触发
        win.videoHost.fireIfReady();
        // True means the window exists and connection continues in the background; later failures
        // appear only as the window's stage text.
        return true;
    }

    /** 手机配对完成后由 UI 调用，把配对端口/调试端口一并写入偏好 */
    public void pairingCompleted(String ip, int wdbPort, int pairingPort) {
        // Example: an ip with debug port 37123 becomes target ip:37123 with TLS on and both ports
        // persisted; a blank ip or a non-positive port is ignored.
        if (TextUtils.isEmpty(ip) || wdbPort <= 0) {
            return;
        }
        onPhoneFound(ip + ":" + wdbPort, true, wdbPort, pairingPort);
    }

    /** 任务栏高度变化时同步投屏窗防遮挡距离 */
    public void setDockKeepOutPx(int px) {
        // Negative heights are clamped to 0 and kept for replay; the manager, when present, gets
        // the value immediately.
        dockKeepOutPx = Math.max(0, px);
        if (windowManager != null) {
            windowManager.setDockKeepOutPx(dockKeepOutPx);
        }
    }

    /** 关闭全部应用投屏窗 */
    public void closeAllWindows() {
        if (windowManager != null) {
            windowManager.closeAll();
        }
    }

    public void closeWindow(String pkg) {
        // No manager or an unknown package makes this a no-op.
        if (windowManager == null) {
            return;
        }
        ProjectionWindowManager.ProjectionWindow w = windowManager.findByPkg(pkg);
        if (w != null) {
            windowManager.close(w);
        }
    }

    public int windowCount() {
        return windowManager == null ? 0 : windowManager.windowCount();
    }

    /** 释放窗口的会话并解除绑定 */
    private void releaseSession(ProjectionWindowManager.ProjectionWindow win) {
        // The reference is cleared even if release threw, so a second call for the same window
        // returns early.
        if (win == null || win.session == null) {
            return;
        }
        try {
            win.session.release();
        } catch (Throwable t) {
            android.util.Log.w(TAG, "关闭悬浮窗会话异常 pkg=" + win.pkg, t);
        }
        win.session = null;
    }

    private static String hostOf(String target) {
        if (target == null) return "";
        // Strips everything from the last colon: "phone:5555" gives "phone", text without a colon
        // is returned whole, and a colon at position 0 leaves the string unchanged.
        int c = target.lastIndexOf(':');
        return c > 0 ? target.substring(0, c) : target;
    }

    /** 设置/变更手机目标 IP:PORT，发现层与手动兜底层共用此更新点。 */
    private void onPhoneFound(String target, boolean tls, int wdbPort, int pairingPort) {
        // Targets that are empty or have an empty host are dropped before any state changes.
        if (target == null || target.isEmpty()) return;
        String host = hostOf(target);
        if (host.isEmpty()) return;
        boolean tlsResolved = tls && wdbPort > 0;
        // A repeat of the current target keeps the stored TLS flag and ports and only retries
        // bridge setup when a bridge exists but reports disconnected.
        if (target.equals(phoneTarget)) {
            if (sharedBridge != null && !phoneConnected) {
                ensureSharedBridgeAsync();
            }
            return;
        }
        // The target is stored before the bridge thread starts, because ensureSharedBridgeAsync
        // reads these fields when it is called.
        phoneTarget = target;
        phoneTls = tlsResolved;
        phoneWdbPort = wdbPort;
        phonePairingPort = pairingPort;
        persistWirelessDebug(host, wdbPort, pairingPort, tlsResolved);
        android.util.Log.i(TAG, "发现手机目标=" + target + " tls=" + tlsResolved);
        LinkLogBridge.stage("发现手机", target + (tlsResolved ? "（无线调试·TLS）" : ""));
        ensureSharedBridgeAsync();
    }

    private void onPhoneFound(String target) {
        // Normalizes any input to host:5555 with TLS off and both ports 0, so persisting it also
        // writes zero ports.
        if (target == null || target.isEmpty()) return;
        String host = hostOf(target);
        if (host.isEmpty()) return;
        onPhoneFound(host + ":5555", false, 0, 0);
    }

    /** 持久化无线调试端点 */
    private void persistWirelessDebug(String host, int wdbPort, int pairingPort, boolean tls) {
        // Stores host, debug port, pairing port and the TLS flag together; a write failure is
        // swallowed so discovery continues.
        try {
            ScrcpyWirelessSettings st = new ScrcpyWirelessSettings(appContext);
            st.setWdbIp(host);
            st.setWdbPort(wdbPort);
            st.setPairingPort(pairingPort);
            st.setWdbDiscovered(tls);
        } catch (Throwable t) { /* 偏好写失败不影响连通 */ }
    }

    /**
     * 主动兜底扫描线程：每 2s 检查一次，是否真正扫描由 maybeScanForBridge 决定（含 15s 节流）。
     */
    private void startScanFallback() {
        // Polls every 2 s rather than scanning directly; maybeScanForBridge applies the
        // manual-target, startup-delay and 15 s gates.
        if (scanWorker != null) return;
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                while (true) {
                    try {
                        Thread.sleep(2_000L);
                    } catch (InterruptedException e) {
                        // The interrupt from stop() is restored and the loop exits, which ends the
                        // worker.
                        Thread.currentThread().interrupt();
                        break;
                    }
                    try {
                        maybeScanForBridge();
                    } catch (Throwable ignore) { /* 扫描线程不抛 */ }
                }
            }
        }, "proj-bridge-scan");
        // Daemon, so this thread alone does not keep the process alive.
        t.setDaemon(true);
        t.start();
        scanWorker = t;
    }

    private void maybeScanForBridge() {
        // 已设置手动目标 → 不扫描
        if (!TextUtils.isEmpty(getManualPhoneTarget())) return;
        // 尚未发现手机时，须等发现启动满 SCAN_FALLBACK_DELAY_MS 才进入主动兜底
        if (TextUtils.isEmpty(phoneTarget)) {
            // Example: with no target and discovery stamped at t, ticks at t+2 and t+4 return
            // here, and the tick at about t+6 is the first that can scan; an unstamped start (0)
            // blocks scanning entirely.
            long elapsed = System.currentTimeMillis() - discoveryStartedAt;
            if (discoveryStartedAt <= 0L || elapsed < SCAN_FALLBACK_DELAY_MS) return;
        }
        // 节流：当前 vs 上次扫描至少 SCAN_MIN_INTERVAL_MS
        long now = System.currentTimeMillis();
        // lastScanAt starts at 0, so the first eligible tick always scans; it is stamped before
        // the scan so a slow or failed scan still counts toward the 15 s gap.
        if (now - lastScanAt < SCAN_MIN_INTERVAL_MS) return;
        lastScanAt = now;
        String hit = ScrcpyWirelessDiscovery.scanForBridge();
        if (TextUtils.isEmpty(hit)) {
            android.util.Log.i(TAG, "主动扫描：网段内未发现手机桥");
            LinkLogBridge.stage("主动扫描未命中", "已扫当前网段 "
                    + ScrcpyWirelessDiscovery.describeScanRange() + "，没有主机在 27100 上回应");
            return;
        }
        android.util.Log.i(TAG, "主动扫描命中手机桥 " + hit);
        LinkLogBridge.stage("主动扫描命中", hit + "（广播未收到时的兜底路径）");
        // A stop() during the blocking scan drops the hit instead of setting a target after
        // shutdown.
        if (Thread.currentThread().isInterrupted()) return;
        onPhoneFound(hit);
    }
}
