/*
 * Runs screen casting from a phone in rounds, and each round follows the same sequence. It picks a
 * Wi-Fi target and checks ADB, points the app bridge at a forwarded or direct host, and pushes and
 * starts scrcpy-server under a fresh scid. It then connects the video and control sockets and
 * decodes video into the car's Surface. attachSurface and requestWirelessConnect reach
 * startIfReady, which starts one worker per round tagged with a sessionToken value. restartSession
 * and release bump that token, so older rounds see isSuperseded and leave newer resources alone.
 * Failures feed a backoff reconnect that may switch to the fallback target or a refreshed gateway,
 * while touch, key, scroll and clipboard calls are scaled and sent over the control channel.
 */
package com.jalbevo.link;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Drives scrcpy-server over the tunneled ADB shell by itself.
 * The car owns the whole pipeline: resolve the host, open tunnel, push
 * scrcpy-server, launch it, open the socket and decode into a surface.
 */
public class ScrcpyCarSession {

    /**
     * Launcher activity query, then the cut marker, then third-party packages; parsePackageList
     * splits output of this shape on that marker.
     */
    private static final String ADB_APP_LIST_CMD = "cmd package query-activities --brief -a android.intent.action.MAIN -c android.intent.category.LAUNCHER 2>/dev/null; echo __XUE_CUT__; pm list packages -3 2>/dev/null";
    /**
     * Cap checked by shouldRetryConnection; the count is reset after decoding starts and whenever
     * the target changes.
     */
    private static final int MAX_RECONNECT_ATTEMPTS = 100;
    /**
     * Limit for awaitSurfaceIfNeeded; also shown in seconds (15) in the timeout messages.
     */
    private static final long SURFACE_WAIT_TIMEOUT_MS = 15_000;
    private static final String TAG = "ScrcpyCarSession";

    /** ADB 应用列表兜底开关，默认关闭。 */
    private static final boolean PHONE_APPS_ADB_FALLBACK = false;

    /**
     * Called from the worker, reconnect and helper threads as well as input paths, so
     * implementations cannot assume the main thread.
     */
    public interface Callback {
        void onStatusChanged(@NonNull String status);
        void onVideoSizeChanged(int width, int height);
        void onClipboardChanged(@NonNull String text);
    }

    /**
     * runLoop wraps it so that exceptions it throws are swallowed and cannot end a round.
     */
    public interface FirstFrameListener {
        void onFirstFrame();
    }

    /**
     * Fed by the bridge callback set up in the constructor; onAppList may also come from the ADB
     * fallback task.
     */
    public interface LauncherCallback {
        void onAppList(@NonNull java.util.List<CarBridgeClient.AppEntry> apps);
        void onForegroundHome();
        void onBridgeState(boolean connected);
    }

    /**
     * Application context, so the session keeps no reference to the caller's Activity.
     */
    final Context context;
    /**
     * Package-visible so AdbAppListFallbackTask can check isConnected.
     */
    final CarBridgeClient bridgeClient;
    private final Callback callback;
    /**
     * One decoder shared by all rounds: started per round in runLoop and stopped on detach,
     * restart, release and at round end.
     */
    private final ScrcpyCarDecoder decoder;
    /**
     * Shared by all rounds; opened on each round's control socket and closed by restartSession,
     * release and the round's cleanup.
     */
    private final ScrcpyControlChannel controlChannel;
    private final ClipboardManager clipboardManager;
    private final ClipboardManager.OnPrimaryClipChangedListener clipboardListener;

    // 点 App 时记下包名，由会话线程补发 START_APP。
    private volatile boolean videoPausedDesired = false;
    /**
     * Last package the user launched, empty for none; used to resend START_APP after a virtual
     * display is rebuilt and cleared by goHomeBridge and showMainScreenMirror.
     */
    private volatile String currentAppPkg = "";
    /**
     * Marks currentAppPkg as still to be started in the next round; reset when that START_APP is
     * sent.
     */
    private volatile boolean pendingFirstApp = false;
    private volatile boolean adbAppListFallbackStarted = false;

    // ADB 兜底停用提示只打一次日志。
    private volatile boolean adbFallbackSkipLogged = false;
    // 桥连接失败时回退用的直连 IP。
    private volatile String bridgeDirectIp = "";
    private volatile boolean bridgeForwardActive = false;
    // 应用列表来源：桥 / ADB 兜底。
    volatile boolean bridgeAppsReceived = false;
    /**
     * Set by AdbAppListFallbackTask; appSourceLabel checks bridgeAppsReceived first, so bridge
     * data wins when both are set.
     */
    volatile boolean adbAppsDelivered = false;
    /**
     * Consulted every 400ms while streaming; its suggestion only changes serverConfig for the next
     * round.
     */
    private final ScrcpyPerformanceGovernor performanceGovernor = new ScrcpyPerformanceGovernor();
    /**
     * Round generation counter: startIfReady takes a new value per worker, and restartSession and
     * release bump it. isSuperseded compares against it so stale threads stop without touching
     * newer state.
     */
    private final AtomicInteger sessionToken = new AtomicInteger(0);
    /**
     * Monitor for the surface wait in awaitSurfaceIfNeeded; attachSurface, detachSurface,
     * restartSession and release call notifyAll on it.
     */
    private final Object surfaceLock = new Object();

    // 跨线程共享的会话状态。
    private volatile Surface surface;
    /**
     * Set by startIfReady and cleared by the round's cleanup, restartSession or release; the
     * streaming loop and helper threads poll it. Package-visible for the fallback task.
     */
    volatile boolean running;
    /**
     * Lets attachSurface log and notify only when a round is actually blocked waiting.
     */
    private volatile boolean awaitingSurface;
    /**
     * Set by requestWirelessConnect and cleared at the start of runLoop, so one request lets
     * exactly the next round start.
     */
    private volatile boolean connectRequested;
    private volatile boolean userQualityLocked;
    /**
     * Lets startIfReady start a round without auto-connect or a target. Set by scheduleReconnect
     * and detachSurface; cleared once a round has its control channel open, and by release.
     */
    private volatile boolean reconnectPending;
    /** 画质自动降档开关：默认开启。 */
    private volatile boolean qualityGovernorEnabled = true;
    /**
     * When set, startIfReady starts rounds on surface attach and shouldRetryConnection keeps
     * retrying up to the cap.
     */
    private volatile boolean autoConnectEnabled;
    /**
     * Incremented by scheduleReconnect and used for its delay; reset after decoding starts and on
     * target switches.
     */
    private volatile int reconnectAttempts;
    /**
     * Explicit (hotspot) target, trimmed; refreshTargetFromGatewayIfStale may replace it with the
     * gateway address.
     */
    private volatile String wirelessTarget = "";
    /**
     * One-way flag set by release; isSuperseded and every background thread check it.
     */
    private volatile boolean released;
    /**
     * Current round's thread; startIfReady will not start another while this one is alive.
     */
    private Thread worker;
    private volatile int displayWidth = 1280;

    private volatile int displayHeight = 720;
    /**
     * Remote size that touch and scroll coordinates are scaled to; preset in runLoop and then
     * overwritten by the decoder's onSizeChanged.
     */
    private volatile int remoteWidth = 1280;
    private volatile int remoteHeight = 720;
    /**
     * Alternative Wi-Fi target, trimmed; resolveActiveTarget uses it when the hotspot is not
     * preferred or has already failed.
     */
    private volatile String fallbackWirelessTarget = "";
    /**
     * Server shell of the latest round that started one; a superseded round stops its own
     * roundServer instead.
     */
    private volatile AdbShellSession serverProcess;
    /**
     * Cleared when the user turns the phone screen off with a power key, so ensureRemoteScreenOn
     * stops forcing it back on; runLoop sets it again each round.
     */
    private volatile boolean remoteScreenOnDesired = true;
    /**
     * Copied into the config at the start of each round.
     */
    private volatile boolean tlsTransport;
    /**
     * Set after a failed hotspot round; cleared by requestWirelessConnect and
     * setHotspotPreferred(true).
     */
    private volatile boolean usingFallbackTarget;
    private volatile boolean virtualDisplayMode;
    /**
     * -1 means the default screen; runLoop applies it only in mirror mode.
     */
    private volatile int displayId = -1;
    /**
     * When true and no switch has happened, the explicit target is tried before the fallback.
     */
    private volatile boolean hotspotPreferred = true;
    // 虚拟屏 id + 方向设置的节流时间戳
    private volatile int virtualDisplayId = -1;
    /**
     * Time of the last orientation command, used by allowVirtualDisplayAppOrientation for a 1200ms
     * throttle.
     */
    private volatile long lastOrientationApplyAt = 0L;
    /**
     * Replaced through with* copies rather than changed field by field here. runLoop stores each
     * round's fresh-scid copy, so killRemoteServerIfAny targets the latest round.
     */
    private volatile ScrcpyServerConfig serverConfig;
    private volatile Runnable phoneInfoListener;
    private volatile FirstFrameListener firstFrameListener;
    private volatile boolean suppressClipboardSync;
    /**
     * Text just written from the phone; pushLocalClipboardToDevice skips one local change with
     * equal text and then clears this.
     */
    private volatile String lastDeviceClipboardText;
    /**
     * Last stage named by markStage; the error handler prefixes it to the status and passes it to
     * LinkLog.fail.
     */
    private volatile String connectStage = "初始化";
    /**
     * Touched only inside the synchronized nextClipboardSequence.
     */
    private long clipboardSequence;
    // 手机 API 版本，0=未解析。
    private volatile int phoneSdkInt = 0;
    /**
     * Once true, resolvePhoneSdk skips later rounds; it stays false after a failure, so the next
     * round reads the version again.
     */
    private volatile boolean phoneSdkResolved = false;

    /**
     * Package-visible so the fallback task can deliver lists through it; may be null, and every
     * use checks for that.
     */
    volatile LauncherCallback launcherCallback;

    /**
     * Registers the clipboard listener for the life of the object; release removes it. The bridge
     * callback treats only a non-empty list as bridge delivery.
     */
    public ScrcpyCarSession(@NonNull Context context, @NonNull Callback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
        this.decoder = new ScrcpyCarDecoder();
        this.controlChannel = new ScrcpyControlChannel(new ScrcpyControlChannel.Callback() {
            @Override
            public void onDeviceMessage(@NonNull ScrcpyDeviceMessage message) {
                handleDeviceMessage(message);
            }

            @Override
            public void onControlChannelError(@NonNull IOException error) {
                postStatus(R.string.status_control_channel_closed, safeMessage(error));
            }
        });
        this.serverConfig = ScrcpyServerConfig.createDefault();
        this.clipboardManager = (ClipboardManager) this.context.getSystemService(Context.CLIPBOARD_SERVICE);
        this.clipboardListener = this::pushLocalClipboardToDevice;
        if (this.clipboardManager != null) {
            this.clipboardManager.addPrimaryClipChangedListener(this.clipboardListener);
        }
        this.bridgeClient = new CarBridgeClient(new CarBridgeClient.Callback() {
            @Override public void onAppList(@NonNull java.util.List<CarBridgeClient.AppEntry> apps) {
                // 只有非空列表才算桥已交付
                if (apps != null && !apps.isEmpty()) bridgeAppsReceived = true;
                if (launcherCallback != null) launcherCallback.onAppList(apps);
            }
            @Override public void onForegroundHome() {
                if (launcherCallback != null) launcherCallback.onForegroundHome();
            }
            @Override public void onBridgeState(boolean connected) {
                // 桥断开：重新解析桥 host
                if (!connected && ScrcpyCarSession.this.bridgeClient != null && !TextUtils.isEmpty(bridgeDirectIp)) {
                    // bridgeDirectIp stays empty until a round reaches the bridge step, so
                    // disconnects before that do not trigger a re-forward.
                    reresolveBridgeHost();
                }
                if (launcherCallback != null) launcherCallback.onBridgeState(connected);
            }
        });
    }

    /**
     * Sends "wm set-ignore-orientation-request -d <id> false" for the captured virtual display on
     * a daemon thread. It returns early with no id (≤0), after release or stop, and within 1200ms
     * of the previous call; a call at 10,000ms after one at 9,500ms does nothing.
     */
    private void allowVirtualDisplayAppOrientation() {
        int vd = virtualDisplayId;
        if (vd <= 0 || released || !running) return;
        long now = SystemClock.elapsedRealtime();
        if (now - lastOrientationApplyAt < 1200) return;
        lastOrientationApplyAt = now;
        // Config read before the thread starts, so the command uses the adb target current at call
        // time.
        ScrcpyServerConfig config = serverConfig;
        Thread t = new Thread(() -> {
            ScrcpyTunnelAdb.runShellCommand(context, config,
                    "wm set-ignore-orientation-request -d " + vd + " false");
            Log.i(TAG, "allowVirtualDisplayAppOrientation applied on display " + vd);
        }, "scrcpycar-vd-orientation");
        t.setDaemon(true);
        t.start();
    }

    // 后台等待 server 输出 "New display: <id>"，不阻塞会话主流程；虚拟屏就绪后补发 START_APP。
    private void applyVirtualDisplayReadyAsync(AdbShellSession ss, ScrcpyServerConfig sc,
                                               int token) {
        // Polls the server's buffered output up to 40 times, 300ms apart (about 12s), for "New
        // display: <id>". It then makes at most one START_APP choice: the config's startApp, else
        // a pending first app, else, with a captured id and video not paused, the last launched
        // app. Token checks at each step keep a replaced round from sending into the new round's
        // control channel.
        Thread t = new Thread(() -> {
            if (isSuperseded(token)) {
                return;
            }
            LinkLog.stage("后台等待虚拟屏就绪", "最长 12s（等 server 打印 New display）");
            int vd = -1;
            boolean captured = false;
            // 最多轮询 40 次，每次间隔 300ms
            for (int attempt = 0; attempt < 40 && !released && running; attempt++) {
                if (isSuperseded(token)) {
                    Log.i(TAG, "虚拟屏等待：本轮已被取代 token=" + token + "，放弃等待");
                    return;
                }
                String out = ss != null ? ss.getEarlyOutput() : null;
                if (out != null) {
                    // Each poll scans the whole string returned by getEarlyOutput and takes the
                    // first match; "New display: 12" gives vd=12.
                    Matcher m = Pattern.compile("New display:\\s*(\\d+)").matcher(out);
                    if (m.find()) {
                        vd = Integer.parseInt(m.group(1));
                        Log.i(TAG, "captured new virtual display id=" + vd + " (VD ready)");
                        LinkLog.stage("虚拟屏已就绪", "displayId=" + vd);
                        captured = true;
                        break;
                    }
                }
                SystemClock.sleep(300L);
            }
            // A round that merely stopped (running false) is not superseded, so it still reaches
            // the START_APP choice below with vd=-1.
            if (released || isSuperseded(token)) {
                return;
            }
            if (isSuperseded(token)) {
                Log.i(TAG, "虚拟屏就绪处理：本轮已被取代 token=" + token + "，不发 START_APP");
                return;
            }
            boolean startAppSent = false;
            // Branch order matters: a startApp in the config wins over pendingFirstApp, and the
            // restore branch runs only when neither applies and an id was captured.
            if (sc.startApp != null && !sc.startApp.isEmpty()) {
                startAppSent = controlChannel.sendStartApp(sc.startApp);
                Log.i(TAG, "START_APP (after VD ready) package=" + sc.startApp
                        + " sent=" + startAppSent + " vdId=" + vd);
                LinkLog.stage("已发 START_APP", "包名=" + sc.startApp
                        + ", sent=" + startAppSent + ", displayId=" + vd);
                postStatus("正在投 App 到虚拟屏");
            } else if (pendingFirstApp && currentAppPkg != null
                    && !currentAppPkg.isEmpty()) {
                String pkg = currentAppPkg;
                pendingFirstApp = false;
                startAppSent = controlChannel.sendStartApp(pkg);
                Log.i(TAG, "首次 START_APP pkg=" + pkg + " sent=" + startAppSent + " vdId=" + vd);
                LinkLog.stage("已发 START_APP", "包名=" + pkg
                        + ", sent=" + startAppSent
                        + ", displayId=" + (vd > 0 ? vd : "未捕获"));
                postStatus("正在投 App 到虚拟屏");
            } else if (vd > 0) {
                // 重连后虚拟屏重建：恢复之前投屏的 App，否则保持车机原生桌面
                if (!videoPausedDesired && currentAppPkg != null && !currentAppPkg.isEmpty()) {
                    startAppSent = controlChannel.sendStartApp(currentAppPkg);
                    Log.i(TAG, "重连恢复 START_APP pkg=" + currentAppPkg + " sent=" + startAppSent);
                    LinkLog.stage("重连恢复投屏 App", "pkg=" + currentAppPkg
                            + ", sent=" + startAppSent);
                    postStatus("已恢复投屏：" + currentAppPkg);
                } else {
                    postStatus("虚拟屏已建立（车机原生桌面）");
                }
            }
            // Only a positive id is stored; 0 or -1 leaves virtualDisplayId at -1, which
            // scheduleLaunchDiagnostic reports as not ready.
            if (vd > 0) {
                virtualDisplayId = vd;
                allowVirtualDisplayAppOrientation();
            } else {
                Log.w(TAG, "VD id not captured within timeout; orientation unset skipped");
                LinkLog.stage("!! 虚拟屏 id 未捕获",
                        !captured
                                ? "12s 内未见 server 输出 'New display'，点 App 可能落到主屏"
                                : "会话已提前结束（非等满 12s），虚拟屏 id 未及捕获");
            }
        }, "scrcpycar-vd-ready");
        t.setDaemon(true);
        t.start();
    }

    // 等车机侧 SurfaceView 创建 surface，最长 15s；超时、释放或被取代时返回 null。
    private Surface awaitSurfaceIfNeeded(int token) throws IOException {
        // A valid surface returns at once, with no waiting status and no flag change.
        Surface current = surface;
        if (current != null && current.isValid()) {
            return current;
        }
        awaitingSurface = true;
        LinkLog.stage("等待 surface", "隧道已就绪，等车机侧 SurfaceView 创建 surface（最长 15s）");
        postStatus(R.string.status_waiting_surface);
        try {
            synchronized (surfaceLock) {
                // Wall-clock deadline; each wait is capped at 500ms, so release or a token change
                // is noticed even without a notify. With 1,200ms left it waits 500, 500, then 200
                // before timing out.
                long deadline = System.currentTimeMillis() + SURFACE_WAIT_TIMEOUT_MS;
                while (surface == null || !surface.isValid()) {
                    long remainMs = deadline - System.currentTimeMillis();
                    if (remainMs <= 0) {
                        LinkLog.stage("!! 等待 surface 超时", "SurfaceView 的 surfaceCreated 在 "
                                + (SURFACE_WAIT_TIMEOUT_MS / 1000) + "s 内没有回调");
                        return null;
                    }
                    if (released) {
                        LinkLog.stage("等待 surface 中途会话被释放", "");
                        return null;
                    }
                    if (isSuperseded(token)) {
                        LinkLog.stage("等待 surface 期间本轮已被取代",
                                "token=" + token + ", 当前=" + sessionToken.get());
                        return null;
                    }
                    try {
                        surfaceLock.wait(Math.min(500, remainMs));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return null;
                    }
                }
                // Read while still holding the lock, so the surface returned is the one that
                // passed the validity check.
                current = surface;
            }
            // 解码前再核一次：等待期间被新一轮取代则不进解码
            if (isSuperseded(token)) {
                LinkLog.stage("等待 surface 期间本轮已被取代",
                        "token=" + token + ", 当前=" + sessionToken.get());
                return null;
            }
            LinkLog.stage("surface 已就绪，开始解码", "surface=" + current);
            return current;
        } finally {
            // Cleared on every exit, including timeout, release, supersede and interrupt.
            awaitingSurface = false;
        }
    }

    /**
     * Reasserts the normal power mode only when the user has not turned the phone screen off this
     * round; runLoop calls it after opening the control channel and again after starting the
     * decoder.
     */
    private void ensureRemoteScreenOn() {
        if (!remoteScreenOnDesired) {
            return;
        }
        // 2 = 屏幕电源模式：正常
        controlChannel.setScreenPowerMode(2);
    }

    /**
     * Only type 0 changes state: it writes the text to the local clipboard, with echo suppression,
     * and notifies the callback. The other types just post a status.
     */
    private void handleDeviceMessage(@NonNull ScrcpyDeviceMessage message) {
        switch (message.getType()) {
            case 0: // 剪贴板内容
                updateLocalClipboard(message.getText());
                if (callback != null) {
                    callback.onClipboardChanged(message.getText());
                }
                postStatus(R.string.status_clipboard_synced);
                break;
            case 1: // 剪贴板确认
                postStatus(R.string.status_clipboard_ack, message.getSequence());
                break;
            case 2: // UHID 输出
                postStatus(R.string.status_uhid_output, message.getId(), message.getData() != null ? message.getData().length : 0);
                break;
            default:
                postStatus(R.string.status_unknown_device_message, message.getType());
                break;
        }
    }

    /**
     * True if either the explicit or the fallback target is non-empty; used to allow retries and
     * manual connects.
     */
    private boolean hasAnyWirelessTarget() {
        return hasExplicitWirelessTarget() || !TextUtils.isEmpty(fallbackWirelessTarget);
    }

    private boolean hasExplicitWirelessTarget() {
        return !TextUtils.isEmpty(wirelessTarget);
    }

    /**
     * Keys that handleKeyEvent turns into a local screen-off request instead of forwarding.
     */
    private static boolean isPowerLikeKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_POWER
                || keyCode == KeyEvent.KEYCODE_SLEEP
                || keyCode == KeyEvent.KEYCODE_WAKEUP;
    }

    /**
     * True once released or when the token no longer matches the counter; every long step in a
     * round checks this.
     */
    private boolean isSuperseded(int token) {
        return released || sessionToken.get() != token;
    }

    private void markStage(@NonNull String stage) {
        markStage(stage, null);
    }

    /** 记录连接阶段：只写日志，不更新用户状态行。 */
    private void markStage(@NonNull String stage, String detail) {
        // connectStage is not reset between rounds; the error handler reports the last stage
        // reached.
        connectStage = stage;
        LinkLog.stage(stage, detail);
    }

    /**
     * Synchronized because the clipboard listener and sendClipboardText both draw numbers; the
     * first value is 1.
     */
    private synchronized long nextClipboardSequence() {
        clipboardSequence += 1L;
        return clipboardSequence;
    }

    /**
     * Formats the string resource with args through Context.getString.
     */
    private void postStatus(int resId, Object... args) {
        postStatus(context.getString(resId, args));
    }

    private void postStatus(@NonNull String status) {
        if (callback != null) {
            callback.onStatusChanged(status);
        }
    }

    /**
     * Clipboard listener: sends the first item's text to the phone with paste=false. It returns
     * without sending while not running or while updateLocalClipboard is writing. It also skips
     * text equal to the last text received from the phone.
     */
    private void pushLocalClipboardToDevice() {
        if (!running || suppressClipboardSync || clipboardManager == null) {
            return;
        }
        ClipData clipData = clipboardManager.getPrimaryClip();
        if (clipData == null || clipData.getItemCount() == 0) {
            return;
        }
        CharSequence text = clipData.getItemAt(0).coerceToText(context);
        if (text == null) {
            return;
        }
        // The remembered text is forgotten after one match, so a later identical local copy is
        // sent normally.
        if (lastDeviceClipboardText != null && TextUtils.equals(text.toString(), lastDeviceClipboardText)) {
            lastDeviceClipboardText = null;
            return;
        }
        long sequence = nextClipboardSequence();
        if (controlChannel.setClipboard(sequence, text.toString(), false)) {
            postStatus(R.string.status_clipboard_sent);
        }
    }

    /**
     * 未手动设置 WiFi 目标时，改用当前网关地址作为目标重试。
     * 手动设置的值非空时不覆盖。
     */
    private boolean refreshTargetFromGatewayIfStale() {
        // Reading the saved setting may throw; any failure counts as no manual target.
        String manual = "";
        try {
            manual = new ScrcpyWirelessSettings(context).getWifiTarget();
        } catch (Throwable ignored) { }
        if (!TextUtils.isEmpty(manual)) {
            return false;
        }
        // Only a non-empty gateway that differs from the current target counts as a change, so
        // repeated failures on the same gateway fall through to the plain retry.
        String gw = ScrcpyWirelessDiscovery.resolveGatewayTarget(context);
        if (!TextUtils.isEmpty(gw) && !TextUtils.equals(gw, wirelessTarget)) {
            LinkLog.stage("目标自愈：改用当前网关重试", "旧=" + wirelessTarget + ", 新=" + gw);
            postStatus("目标地址已刷新为 " + gw + "，重试中");
            wirelessTarget = gw;
            return true;
        }
        return false;
    }

    /**
     * 桥自愈：重建 ADB 端口转发并更新桥 host；失败时回退直连 IP。
     */
    private void reresolveBridgeHost() {
        // Needs the last round's adbTarget; before any round this does nothing.
        ScrcpyServerConfig sc = serverConfig;
        if (sc == null || TextUtils.isEmpty(sc.adbTarget)) return;
        try {
            boolean forwarded = ScrcpyTunnelAdb.forwardBridge(context, sc, CarBridgeClient.CAR_BRIDGE_PORT);
            String host = forwarded ? "127.0.0.1" : bridgeDirectIp;
            bridgeForwardActive = forwarded;
            bridgeClient.setHost(host);
            bridgeClient.setAlternateHost(forwarded ? bridgeDirectIp : "127.0.0.1");
            Log.i(TAG, "桥自愈：重新解析 host=" + host + " (forward=" + forwarded + ")");
        } catch (Throwable t) {
            Log.w(TAG, "桥自愈解析失败，维持直连 IP: " + t.getMessage());
            bridgeClient.setHost(bridgeDirectIp);
            bridgeClient.setAlternateHost("127.0.0.1");
            bridgeForwardActive = false;
        }
    }

    /**
     * Priority: the explicit target when hotspot is preferred and not yet abandoned, then the
     * fallback, then the explicit target, else null. With hotspot A, fallback B and
     * usingFallbackTarget set, this returns B.
     */
    private String resolveActiveTarget() {
        if (hotspotPreferred && !usingFallbackTarget && hasExplicitWirelessTarget()) {
            return wirelessTarget;
        }
        if (!TextUtils.isEmpty(fallbackWirelessTarget)) {
            return fallbackWirelessTarget;
        }
        if (hasExplicitWirelessTarget()) {
            return wirelessTarget;
        }
        return null;
    }

    /**
     * 通过隧道 ADB 执行 getprop 解析手机 Android 版本（≥8.0 才支持虚拟屏启动）。
     * 在后台线程运行，失败时保持未解析状态（视为支持虚拟屏），不阻断投屏。
     */
    private void resolvePhoneSdk(ScrcpyServerConfig sc) {
        // Runs on its own thread per round until one read succeeds; a missing digit run leaves sdk
        // at 0, so the state stays unresolved.
        if (phoneSdkResolved) {
            Log.i(TAG, "手机 SDK 已解析（sdk=" + phoneSdkInt + "），本轮跳过重复读取");
            return;
        }
        AdbShellSession ss = null;
        try {
            ss = ScrcpyTunnelAdb.openShell(context, sc,
                    "getprop ro.build.version.sdk");
            // Fixed wait, then only the output buffered so far is read; the shell is not waited
            // on.
            SystemClock.sleep(1200);
            String out = ss.getEarlyOutput();
            int sdk = 0;
            if (out != null) {
                Matcher sm = Pattern.compile("\\d+").matcher(out);
                if (sm.find()) {
                    try { sdk = Integer.parseInt(sm.group()); } catch (NumberFormatException ignored) {}
                }
            }
            if (sdk > 0) {
                phoneSdkInt = sdk;
                phoneSdkResolved = true;
                Log.i(TAG, "手机端 Android 版本 sdk=" + sdk
                        + (sdk >= 26 ? "（支持虚拟屏启动）"
                        : "（<8.0，虚拟屏启动不可用，将降级镜像主屏）"));
                LinkLog.stage("手机系统版本", "sdk=" + sdk
                        + (sdk >= 26 ? " 支持虚拟屏" : " <8.0 仅镜像主屏"));
                postStatus(sdk >= 26
                        ? "手机系统 Android " + sdk + "：虚拟屏模式可用"
                        : "手机系统 Android " + sdk + "（<8.0）：虚拟屏启动不支持，已用镜像主屏");
                // 通知监听方刷新手机信息
                Runnable pl = phoneInfoListener;
                // Runs on this background thread, not the main thread.
                if (pl != null) pl.run();
            }
        } catch (Throwable t) {
            Log.w(TAG, "解析手机 Android 版本失败（视为支持虚拟屏）: " + t.getMessage());
        } finally {
            if (ss != null) { try { ss.close(); } catch (IOException ignored) {} }
        }
    }

    /**
     * One round on the worker thread, in order: preflight, ADB handshake, bridge setup, tunnel
     * open, push, server start, tunnel connect and control channel, then the surface wait and
     * decoding. Any throw goes to the catch, which chooses a fallback target, a refreshed gateway
     * or a plain retry. The finally touches only this round's tunnel and server when superseded. A
     * normal end comes when running turns false or the thread is interrupted.
     */
    private void runLoop(int token) {
        postStatus(R.string.status_session_starting);
        // Cleared first, so one connect request can start only this round.
        connectRequested = false;
        // 启动即被新一轮取代：整轮不执行
        if (isSuperseded(token)) {
            Log.i(TAG, "runLoop 启动即被取代 token=" + token + "，直接退出");
            return;
        }
        virtualDisplayId = -1;   // 本轮重新捕获虚拟屏 id
        // The target chosen here is fixed for the whole round; a later switch takes effect on the
        // next round.
        String target = resolveActiveTarget();
        LinkLog.beginSession("target=" + target, token);
        markStage("读取目标地址", "热点=" + wirelessTarget + ", WiFi备选=" + fallbackWirelessTarget
                + ", 采用=" + target + ", 自动连接=" + autoConnectEnabled
                + ", 虚拟屏模式=" + virtualDisplayMode);
        // 每轮换新 scid，socket 名随之变化；存进 serverConfig，清理时只结束本会话这一轮的 server
        ScrcpyServerConfig baseConfig = serverConfig = serverConfig.withAdbTarget(target)
                .withVirtualDisplayMode(virtualDisplayMode).withTlsTransport(tlsTransport).withFreshScid();
        // display_id 仅用于镜像模式
        final ScrcpyServerConfig sc = !virtualDisplayMode && displayId >= 0
                ? baseConfig.withDisplayId(displayId) : baseConfig;
        // scid is printed as 8 zero-padded lowercase hex digits, the same form
        // killRemoteServerIfAny passes to pkill.
        markStage("生成连接参数", "模式=" + (virtualDisplayMode
                ? "虚拟屏(new_display=" + sc.virtualDisplaySize + ")"
                : (displayId >= 0 ? "镜像display_id=" + displayId : "镜像主屏"))
                + ", 画质档=" + sc.qualityProfile + ", max_size=" + sc.maxSize
                + ", max_fps=" + sc.maxFps + ", 码率=" + sc.videoBitRate
                + ", socket=" + sc.socketName + ", scid="
                + String.format(java.util.Locale.US, "%08x", sc.scid));
        // A new tunnel per round; it is always closed in the finally.
        ScrcpyTunnel tunnel = new ScrcpyTunnel(context, sc);
        // Kept local so a superseded round stops its own server even after serverProcess points at
        // a newer one.
        AdbShellSession roundServer = null;
        try {
            Log.d(TAG, "runLoop start, adbTarget=" + sc.adbTarget
                    + ", autoConnect=" + autoConnectEnabled
                    + ", fallback=" + usingFallbackTarget);
            markStage("启动前检查");
            // A non-null blocker message becomes an exception, so it follows the usual error and
            // retry path.
            String accessBlocker = ScrcpyTunnelAdb.getStartupBlocker(context, sc);
            if (accessBlocker != null) {
                throw new IllegalStateException(accessBlocker);
            }
            markStage("启动前检查通过");
            postStatus(R.string.status_connect_target, sc.adbTarget);
            markStage("ADB 握手", sc.adbTarget);
            // The handshake only proves the phone is reachable; the client is closed right away.
            ScrcpyAdbClient adb = ScrcpyTunnelAdb.connectOrThrow(context, sc);
            if (adb != null) {
                adb.close();
            }
            markStage("ADB 握手成功");
            // 后台解析手机 Android 版本，不阻断投屏
            new Thread(() -> resolvePhoneSdk(sc), "scrcpycar-phone-sdk").start();
            // 桥优先走 ADB 转发 27100 端口，失败则回退直连 IP
            bridgeDirectIp = stripHostPort(target);
            // The bridge address is stripHostPort of the target, so "host:5555" gives "host".
            boolean bridgeForwarded = ScrcpyTunnelAdb.forwardBridge(context, sc, CarBridgeClient.CAR_BRIDGE_PORT);
            String host = bridgeForwarded ? "127.0.0.1" : bridgeDirectIp;
            bridgeForwardActive = bridgeForwarded;
            LinkLog.stage(bridgeForwardActive ? "桥走 ADB 转发隧道" : "桥回退直连 IP", "host=" + host);
            bridgeClient.setHost(host);
            bridgeClient.setAlternateHost(bridgeForwarded ? bridgeDirectIp : "127.0.0.1");
            bridgeClient.start();
            // Only logs, and only once per session object.
            startAdbAppListFallback(sc);
            // 建隧道前再核一次：已被新一轮取代或释放则收手
            if (isSuperseded(token)) {
                LinkLog.stage("!! 本轮已被取代，放弃建隧道",
                        "token=" + token + ", 当前=" + sessionToken.get());
                return;
            }
            // The tunnel is opened before the push, and the server starts with tunnel.isForward()
            // so it matches the tunnel's direction.
            tunnel.open();
            String serverJar = ScrcpyShell.resolveLocalServerJar(context);
            if (serverJar == null) {
                throw new IllegalStateException(context.getString(R.string.status_server_jar_missing));
            }
            postStatus(R.string.status_pushing_server);
            markStage("推送 scrcpy-server", serverJar);
            if (!ScrcpyShell.pushServer(context, serverJar, sc)) {
                throw new IllegalStateException(context.getString(R.string.status_push_server_failed));
            }
            markStage("推送 scrcpy-server 完成");
            Log.d(TAG, "server pushed: " + serverJar);
            postStatus(R.string.status_launching_server);
            markStage("启动 scrcpy-server", "socket=" + sc.socketName
                    + ", tunnel_forward=" + tunnel.isForward());
            // Stored in both places: the catch dumps serverProcess output and the finally stops
            // roundServer or serverProcess.
            serverProcess = roundServer = ScrcpyShell.startServer(context, sc, tunnel.isForward());
            Log.d(TAG, "server shell started");
            postStatus(R.string.status_connecting);
            markStage("等待隧道连接", "最长 10s");
            // Waits up to 10,000ms for the server to connect the sockets.
            tunnel.connect(10000);
            markStage("隧道已连接", "video通道=" + (tunnel.getVideoChannel() != null)
                    + ", control通道=" + (tunnel.getControlChannel() != null));
            Log.d(TAG, "tunnel connected");
            String deviceName = tunnel.readDeviceName();
            markStage("读取设备名", deviceName);
            Log.d(TAG, "device name=" + deviceName);
            controlChannel.open(tunnel.getControlChannel());
            markStage("控制通道已打开");
            Log.d(TAG, "control channel opened");
            if (virtualDisplayMode) {
                // 虚拟屏模式：后台线程等虚拟屏 id，不阻塞会话主流程
                applyVirtualDisplayReadyAsync(roundServer, sc, token);
            } else {
                // 镜像主屏模式：有待投 App 时立即发一次 START_APP
                String pkg = currentAppPkg;
                // Mirror mode sends a pending app immediately because no display has to appear
                // first.
                if (pendingFirstApp && pkg != null && !pkg.isEmpty()) {
                    pendingFirstApp = false;
                    boolean sent = controlChannel.sendStartApp(pkg);
                    Log.i(TAG, "镜像主屏模式 START_APP pkg=" + pkg + " sent=" + sent);
                    LinkLog.stage("已发 START_APP（镜像主屏）", "包名=" + pkg + ", sent=" + sent);
                    if (sent) {
                        postStatus("正在投 App（镜像主屏）");
                    }
                }
            }
            remoteScreenOnDesired = true;
            ensureRemoteScreenOn();
            // 首帧到来前的远端尺寸预设，用于触控坐标缩放
            if (virtualDisplayMode && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Placeholder remote sizes, used only until the decoder reports the real size
                // through onSizeChanged.
                remoteWidth = 1280;
                remoteHeight = 548;
            } else if (virtualDisplayMode) {
                remoteWidth = 1920;
                remoteHeight = 824;
            } else {
                remoteWidth = 1920;
                remoteHeight = 1080;
            }
            // A round that has its control channel no longer counts as a pending reconnect.
            reconnectPending = false;
            if (deviceName != null && !deviceName.isEmpty()) {
                postStatus(R.string.status_connected_to_device, deviceName);
            }
            markStage("启动视频解码", "surface=" + (surface != null)
                    + ", video通道=" + (tunnel.getVideoChannel() != null));
            // A null surface becomes an IOException, so a missing SurfaceView goes through the
            // normal retry logic.
            Surface attachedSurface = awaitSurfaceIfNeeded(token);
            if (attachedSurface == null) {
                throw new IOException("等待 surface 超时 " + (SURFACE_WAIT_TIMEOUT_MS / 1000) + "s");
            }
            decoder.start(tunnel.getVideoChannel(), attachedSurface, new ScrcpyCarDecoder.VideoMetaListener() {
                @Override
                public void onSizeChanged(int width, int height) {
                    remoteWidth = width;
                    remoteHeight = height;
                    if (callback != null) {
                        callback.onVideoSizeChanged(width, height);
                    }
                    markStage("视频尺寸就绪", width + "x" + height);
                    postStatus(R.string.status_streaming_size, width, height);
                }
            });
            // Reset only once decoding has started, so rounds that fail earlier keep counting
            // toward the cap.
            reconnectAttempts = 0;
            // Listener captured at this point; setFirstFrameListener calls a listener set later
            // directly if frames have already been rendered.
            final FirstFrameListener firstFrame = firstFrameListener;
            if (firstFrame != null) {
                decoder.setFirstFrameListener(new ScrcpyCarDecoder.FirstFrameListener() {
                    @Override
                    public void onFirstFrame() {
                        try {
                            firstFrame.onFirstFrame();
                        } catch (Throwable ignored) {
                        }
                    }
                });
            }
            // The paused state carries over from earlier rounds.
            if (videoPausedDesired) decoder.setPaused(true);
            long sessionStartMs = SystemClock.elapsedRealtime();
            ensureRemoteScreenOn();
            // Asks the phone for its clipboard once per round.
            controlChannel.requestClipboard(0);
            boolean firstFrameMarked = false;
            // Polls every 400ms; interrupts from stopWorker end the loop at its next check.
            while (running && !Thread.currentThread().isInterrupted()) {
                SystemClock.sleep(400);
                // 首帧确认：日志里区分"画面卡死"与"从未出帧"
                if (!firstFrameMarked && decoder.getRenderedFrameCount() > 0) {
                    firstFrameMarked = true;
                    markStage("收到首帧", "累计帧=" + decoder.getRenderedFrameCount()
                            + ", 远端尺寸=" + remoteWidth + "x" + remoteHeight);
                }
                // 车机 Android 4.4 及以下：6s 内零帧则降一档重连
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                        && serverConfig.qualityProfile > 4
                        && SystemClock.elapsedRealtime() - sessionStartMs > 6000
                        && decoder.getRenderedFrameCount() == 0) {
                    // Fires only on car Android below 5.0, with a profile above 4, after 6s of
                    // zero frames. It drops to 4 in virtual display mode or 3 in mirror mode, so
                    // profile 6 in mirror becomes 3. Zeroing the count makes the retry delay 1.2s,
                    // and break lets the finally tear this round down.
                    int lower = virtualDisplayMode ? 4 : 3;
                    Log.w(TAG, "Android 4.4 启动 6s 内 0 帧，自动降档到 profile=" + lower + " 重试");
                    markStage("4.4 解码弱 6s 无帧，自动降档",
                            "profile=" + lower + ", 模式=" + (virtualDisplayMode ? "虚拟屏" : "主屏"));
                    serverConfig = serverConfig.withQualityProfile(lower);
                    postStatus("4.4 解码弱，已自动降到" + (virtualDisplayMode ? "480p" : "720p") + "重试");
                    reconnectPending = true;
                    reconnectAttempts = 0;
                    scheduleReconnect();
                    break;
                }
                if (qualityGovernorEnabled) {
                    int suggestedProfile = performanceGovernor.maybeDowngrade(
                            serverConfig.qualityProfile, decoder.getRenderedFrameCount(), serverConfig.maxFps);
                    // A negative suggestion means keep the current profile.
                    if (suggestedProfile >= 0) {
                        // 只记下新档位，下次重连生效，不中断当前会话
                        serverConfig = serverConfig.withQualityProfile(suggestedProfile);
                        Log.i(TAG, "performance governor suggests downgrade -> profile " + suggestedProfile
                                + " (kept for next reconnect, session preserved)");
                    }
                }
            }
        } catch (Throwable t) {
            // Errors from every step land here, including the surface timeout and startup
            // blockers.
            Log.e(TAG, "runLoop failed", t);
            // 已被新一轮取代：不再重试
            if (isSuperseded(token)) {
                LinkLog.stage("!! 旧轮失败不再重试",
                        "token=" + token + ", 当前=" + sessionToken.get()
                                + ", 原因=" + safeMessage(t));
                return;
            }
            LinkLog.fail(connectStage, t);
            if (serverProcess != null) {
                String remoteOut = serverProcess.getEarlyOutput();
                if (remoteOut != null && !remoteOut.trim().isEmpty()) {
                    LinkLog.stage("scrcpy-server 输出", remoteOut.trim());
                }
            }
            postStatus(R.string.status_scrcpy_error, "[" + connectStage + "] " + safeMessage(t) + "  (近期: " + LinkLog.recent(4) + ")");
            LinkLog.stage("失败后将重试",
                    "第 " + (reconnectAttempts + 1) + " 次（上限 " + MAX_RECONNECT_ATTEMPTS + "），原因=" + safeMessage(t));
            // Recovery order: the first hotspot failure switches to the fallback Wi-Fi target with
            // a fresh count. Otherwise a changed gateway replaces the target; otherwise a plain
            // retry runs while under the cap. If none applies, no new round starts until
            // attachSurface, restartSession or requestWirelessConnect is called.
            if (!usingFallbackTarget && shouldSwitchToFallback()) {
                usingFallbackTarget = true;
                reconnectPending = true;
                reconnectAttempts = 0;
                postStatus("热点连接失败，正在切换 WiFi");
                scheduleReconnect();
            } else if (refreshTargetFromGatewayIfStale()) {
                reconnectPending = true;
                reconnectAttempts = 0;  // 目标已变，重新计数
                scheduleReconnect();
            } else if (shouldRetryConnection()) {
                scheduleReconnect();
            }
        } finally {
            // 已被新一轮取代：只清理本轮隧道与 server，不碰新一轮资源
            Log.d(TAG, "runLoop finish");
            // The newer round owns the decoder, control channel, running flag and serverProcess,
            // so only this round's own tunnel and server are closed.
            if (isSuperseded(token)) {
                LinkLog.stage("旧轮收尾跳过（不碰新一轮资源）",
                        "token=" + token + ", 当前=" + sessionToken.get());
                try { tunnel.close(); } catch (Throwable ignored) { }
                ScrcpyShell.stopServer(roundServer);
                return;
            }
            LinkLog.stage("本轮会话结束", "结束阶段=" + connectStage
                    + ", 累计帧=" + decoder.getRenderedFrameCount());
            // Cleared before teardown so helper threads from this round see the round as stopped.
            running = false;
            decoder.stop();
            controlChannel.close();
            tunnel.close();
            ScrcpyShell.stopServer(serverProcess);
        }
    }

    private static String safeMessage(Throwable t) {
        if (t == null) {
            return "未知错误";
        }
        String message = t.getMessage();
        if (message == null || message.trim().isEmpty()) {
            message = t.getClass().getSimpleName();
        }
        // 附上本应用内第一个栈帧的位置
        StackTraceElement[] stackTrace = t.getStackTrace();
        if (stackTrace != null) {
            for (StackTraceElement element : stackTrace) {
                String className = element.getClassName();
                if (className != null && className.startsWith("com.jalbevo.link")) {
                    return message + " @" + element.getMethodName() + "(" + element.getFileName() + ":"
                            + element.getLineNumber() + ")";
                }
            }
        }
        return message;
    }

    /**
     * Proportional mapping clamped to [0, remoteSize-1]. A 640 in a 1280-wide view on a 1920-wide
     * remote gives round(640*1920/1280)=960. Non-positive sizes give 0.
     */
    private static int scaleToRemote(float viewPos, int viewSize, int remoteSize) {
        if (remoteSize > 0 && viewSize > 0) {
            return Math.max(0, Math.min(remoteSize - 1, Math.round(viewPos * remoteSize / viewSize)));
        }
        return 0;
    }

    /**
     * Retries need the session not released, one reason to connect, and fewer than
     * MAX_RECONNECT_ATTEMPTS tries so far.
     */
    private boolean shouldRetryConnection() {
        return !released
                && (reconnectPending || connectRequested || autoConnectEnabled || hasAnyWirelessTarget())
                && reconnectAttempts < MAX_RECONNECT_ATTEMPTS;
    }

    /**
     * Requires distinct explicit and fallback targets, so a switch really changes the address.
     */
    private boolean shouldSwitchToFallback() {
        return hotspotPreferred
                && hasExplicitWirelessTarget()
                && !TextUtils.isEmpty(fallbackWirelessTarget)
                && !TextUtils.equals(wirelessTarget, fallbackWirelessTarget);
    }

    /**
     * Linear backoff capped at 5s: attempts 1 to 4 wait 1.2, 2.4, 3.6 and 4.8s, and later ones
     * wait 5s. After the delay the daemon thread sets reconnectPending, so startIfReady accepts
     * the round even without auto-connect.
     */
    private void scheduleReconnect() {
        reconnectAttempts += 1;
        final long delayMs = Math.min(reconnectAttempts * 1200L, 5000L);
        Thread t = new Thread(() -> {
            SystemClock.sleep(delayMs);
            if (released) {
                return;
            }
            reconnectPending = true;
            restartSession();
        }, "scrcpycar-reconnect");
        t.setDaemon(true);
        t.start();
    }

    // ADB 应用列表兜底已停用，只记一次日志。
    private void startAdbAppListFallback(@NonNull ScrcpyServerConfig sc) {
        // The volatile check-then-set logs once per session object.
        if (!adbFallbackSkipLogged) {
            adbFallbackSkipLogged = true;
            LinkLog.stage("ADB 兜底已停用", "改用缓存 + 占位（1.383）");
        }
    }

    /**
     * 满足条件时启动会话工作线程。
     */
    private synchronized void startIfReady() {
        // Synchronized so concurrent callers cannot both pass the checks and start two workers. A
        // round needs a surface, no running round, no live worker and at least one reason to
        // connect.
        if (released || running || surface == null) {
            return;
        }
        if (worker != null && worker.isAlive()) {
            return;
        }
        if (!autoConnectEnabled && !connectRequested && !reconnectPending && !hasExplicitWirelessTarget()) {
            return;
        }
        // Set before the thread starts, so a second caller returns at the first check.
        running = true;
        final int token = sessionToken.incrementAndGet();
        worker = new Thread(() -> runLoop(token), "scrcpycar-session-" + token);
        worker.start();
    }

    /**
     * Interrupts the worker and waits up to waitMs; after a timeout the thread may still run,
     * which is why rounds check their token.
     */
    private void stopWorker(long waitMs) {
        Thread t = worker;
        worker = null;
        if (t == null) {
            return;
        }
        try {
            t.interrupt();
            t.join(waitMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Without a clipboard service nothing is written and nothing is remembered.
     */
    private void updateLocalClipboard(@Nullable String text) {
        if (clipboardManager == null) {
            return;
        }
        // While this flag is set, pushLocalClipboardToDevice returns early. The written text is also
        // remembered, so a clip-change callback that runs later does not echo it back to the device.
        lastDeviceClipboardText = text == null ? "" : text;
        suppressClipboardSync = true;
        try {
            clipboardManager.setPrimaryClip(ClipData.newPlainText("scrcpy", text == null ? "" : text));
        } finally {
            suppressClipboardSync = false;
        }
    }

    // 应用列表命令输出中分隔 launcher 查询结果与 pm 列表的标记。
    private static final String ADB_CUT_MARKER = "__XUE_CUT__";

    /** 从 query-activities --brief 的一行中取出包名。 */
    private static String parseLauncherLine(String line) {
        if (TextUtils.isEmpty(line)) {
            return null;
        }
        // Two line forms are read: a "packageName=" field ending at the next space, or a
        // "pkg/activity" component with an optional "package:" prefix. "com.a.b/.Main" yields
        // "com.a.b"; a line starting with "/" or with neither form yields null.
        int nameIndex = line.indexOf("packageName=");
        if (nameIndex >= 0) {
            String rest = line.substring(nameIndex + "packageName=".length());
            int space = rest.indexOf(' ');
            return (space > 0 ? rest.substring(0, space) : rest).trim();
        }
        int slash = line.indexOf('/');
        if (slash > 0) {
            String pkg = line.substring(0, slash).trim();
            return pkg.startsWith("package:") ? pkg.substring("package:".length()).trim() : pkg;
        }
        return null;
    }

    /**
     * 解析应用列表命令输出：优先取既有 launcher 入口又是第三方的包；
     * 交集为空时退回其中一组，并过滤掉无用包。
     */
    static List<CarBridgeClient.AppEntry> parsePackageList(String output) {
        // An empty or null output gives an empty, modifiable list.
        List<CarBridgeClient.AppEntry> apps = new ArrayList<>();
        if (TextUtils.isEmpty(output)) {
            return apps;
        }
        // Without the marker, all output is read as the package part and the launcher set stays
        // empty.
        int cut = output.indexOf(ADB_CUT_MARKER);
        String launcherPart = cut >= 0 ? output.substring(0, cut) : "";
        String packagePart = cut >= 0 ? output.substring(cut + ADB_CUT_MARKER.length()) : output;

        Set<String> launcherPkgs = new HashSet<>();
        for (String line : launcherPart.split("\n")) {
            String pkg = parseLauncherLine(line.trim());
            if (!TextUtils.isEmpty(pkg)) {
                launcherPkgs.add(pkg);
            }
        }
        Set<String> thirdPartyPkgs = new HashSet<>();
        for (String line : packagePart.split("\n")) {
            String trimmed = line.trim();
            if (trimmed.startsWith("package:")) {
                String pkg = trimmed.substring("package:".length()).trim();
                if (!pkg.isEmpty()) {
                    thirdPartyPkgs.add(pkg);
                }
            }
        }
        // The preferred result is the intersection: packages with a launcher entry that are also
        // third-party.
        Set<String> selected = new HashSet<>();
        if (!launcherPkgs.isEmpty() && !thirdPartyPkgs.isEmpty()) {
            for (String pkg : launcherPkgs) {
                if (thirdPartyPkgs.contains(pkg)) {
                    selected.add(pkg);
                }
            }
        }
        boolean fallback;
        // An empty intersection falls back to all third-party packages, or to the launcher set if
        // there are none.
        if (selected.isEmpty()) {
            selected.addAll(!thirdPartyPkgs.isEmpty() ? thirdPartyPkgs : launcherPkgs);
            fallback = true;
        } else {
            fallback = false;
        }
        for (String pkg : selected) {
            // The app's own packages are always dropped, junk filtering applies only to the
            // fallback set, and generic labels are dropped in both cases. Entry order follows
            // HashSet iteration, which is unspecified.
            if (isSelfPackage(pkg) || (fallback && isJunkPackage(pkg))) {
                continue;
            }
            String label = AppLabelMap.labelOf(pkg);
            if (isGenericLabel(label)) {
                continue;
            }
            apps.add(new CarBridgeClient.AppEntry(pkg, label, false, null));
        }
        return apps;
    }

    /** 应用列表的数据来源说明。 */
    public String appSourceLabel() {
        // The bridge is checked first, so its label wins when both sources have delivered.
        if (bridgeAppsReceived) return "手机桥（含图标）";
        if (adbAppsDelivered) return "ADB 兜底（仅桌面应用 · 手机端未连接）";
        return "尚未获取";
    }

    /**
     * Re-arms pendingFirstApp when an app was launched before, so the next round starts it again.
     * It then wakes a waiting round and tries to start one.
     */
    public void attachSurface(Surface surface) {
        this.surface = surface;
        if (currentAppPkg != null && !currentAppPkg.isEmpty()) {
            pendingFirstApp = true;
        }
        if (awaitingSurface) {
            LinkLog.stage("surface 已就绪", "唤醒等待中的解码器启动");
            synchronized (surfaceLock) {
                surfaceLock.notifyAll();
            }
        }
        startIfReady();
    }

    /**
     * Stops decoding at once and, if a round is running, restarts on a daemon thread. The restart
     * cannot start a new round until attachSurface supplies a surface, because startIfReady
     * requires one.
     */
    public void detachSurface() {
        surface = null;
        synchronized (surfaceLock) {
            surfaceLock.notifyAll();
        }
        decoder.stop();
        if (running) {
            reconnectPending = true;
            Thread t = new Thread(this::restartSession, "scrcpycar-surface-restart");
            t.setDaemon(true);
            t.start();
        }
    }

    /**
     * Returns an empty string when there is no clipboard service, no clip, or no text for the
     * first item.
     */
    public String getLocalClipboardText() {
        ClipboardManager cm = clipboardManager;
        String text = "";
        if (cm == null) {
            return "";
        }
        ClipData clipData = cm.getPrimaryClip();
        if (clipData != null && clipData.getItemCount() != 0) {
            CharSequence sequence = clipData.getItemAt(0).coerceToText(context);
            if (sequence != null) {
                text = sequence.toString();
            }
        }
        return text;
    }

    /** 设置手机桥的 host（去掉端口）。 */
    public void setPhoneHost(@Nullable String ip) {
        // A null ip gives an empty host, because stripHostPort maps null to "".
        bridgeClient.setHost(stripHostPort(ip));
    }

    public void setPhoneInfoListener(@Nullable Runnable r) { this.phoneInfoListener = r; }
    public int getPhoneSdkInt() { return phoneSdkInt; }

    public int getVideoQualityProfile() {
        return serverConfig.qualityProfile;
    }

    public void goHomeBridge() {
        // Clearing the package keeps a later reconnect from restoring that app.
        currentAppPkg = "";
        navigateHome();
    }

    /** 有记录的包名时重新标记为待投。 */
    public void rearmPendingApp() { pendingFirstApp = (currentAppPkg != null && currentAppPkg.length() > 0); }

    /**
     * Handles scroll events only; coordinates are taken relative to the view origin and scaled to
     * the remote size, with view size at least 1.
     */
    public boolean handleGenericMotionEvent(@NonNull MotionEvent event,
                                            int viewLeft,
                                            int viewTop,
                                            int viewWidth,
                                            int viewHeight) {
        if (event.getActionMasked() != MotionEvent.ACTION_SCROLL) {
            return false;
        }
        int pointerX = scaleToRemote(event.getX() - viewLeft, Math.max(1, viewWidth), remoteWidth);
        int pointerY = scaleToRemote(event.getY() - viewTop, Math.max(1, viewHeight), remoteHeight);
        float hScroll = event.getAxisValue(MotionEvent.AXIS_HSCROLL);
        float vScroll = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
        int buttons = event.getButtonState();
        return controlChannel.sendScroll(pointerX, pointerY, remoteWidth, remoteHeight, hScroll, vScroll, buttons);
    }

    /**
     * Power, sleep and wakeup keys never reach the phone as keys: DOWN turns the phone screen off
     * (returning false in virtual display mode) and UP is consumed. BACK goes through
     * sendBackOrScreenOn, and actions other than DOWN and UP return false.
     */
    public boolean handleKeyEvent(@NonNull KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN && event.getAction() != KeyEvent.ACTION_UP) {
            return false;
        }
        if (isPowerLikeKey(event.getKeyCode())) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                return setRemoteScreenOn(false);
            }
            return true;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return controlChannel.sendBackOrScreenOn(event.getAction());
        }
        return controlChannel.sendKey(event.getAction(), event.getKeyCode(), event.getRepeatCount(), event.getMetaState());
    }

    /**
     * Position and pressure come from the pointer at the action index; pressure is clamped to 0..1
     * and forced to 0 on UP or CANCEL.
     */
    public boolean handleTouchEvent(@NonNull MotionEvent event,
                                    int viewLeft,
                                    int viewTop,
                                    int viewWidth,
                                    int viewHeight) {
        int action = event.getActionMasked();
        // The unmasked action, with its pointer index bits, is what gets sent.
        int actionButton = event.getAction();

        long pointerId = event.getPointerId(event.getActionIndex());
        float viewX = event.getX(event.getActionIndex()) - viewLeft;
        float viewY = event.getY(event.getActionIndex()) - viewTop;
        int pointerX = scaleToRemote(viewX, Math.max(1, viewWidth), remoteWidth);
        int pointerY = scaleToRemote(viewY, Math.max(1, viewHeight), remoteHeight);
        int buttonState = event.getButtonState();
        float pressure = Math.max(0f, Math.min(1f, event.getPressure(event.getActionIndex())));
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            pressure = 0f;
        }
        boolean moved = action == MotionEvent.ACTION_MOVE;

        return controlChannel.sendTouch(actionButton, pointerId, pointerX, pointerY, remoteWidth, remoteHeight, pressure, buttonState, buttonState, moved);
    }

    public boolean isSessionActive() {
        return running;
    }

    public boolean isVirtualDisplayMode() {
        return virtualDisplayMode;
    }

    public boolean isVirtualDisplaySupported() {
        // 未解析时不否定；仅已知 <8.0 才不支持
        return !phoneSdkResolved || phoneSdkInt >= 26;
    }

    /**
     * 启动手机端 App：虚拟屏模式先走 START_APP；未发出时改用桥，桥未连接则再走 START_APP。
     */
    public void launchApp(@NonNull String pkg) {
        if (pkg == null || pkg.isEmpty()) return;
        currentAppPkg = pkg;
        Log.i(TAG, "launchApp pkg=" + pkg + " vdId=" + virtualDisplayId
                + " phoneSdk=" + phoneSdkInt + " vdm=" + virtualDisplayMode);
        boolean started = false;
        // In virtual display mode a 3.5s frame-delta check is scheduled even if the send fails; a
        // failed send falls through to the bridge, then to START_APP again.
        if (virtualDisplayMode && controlChannel != null) {
            long beforeFrames = decoder.getRenderedFrameCount();
            boolean myInRange = controlChannel.sendStartApp(pkg);
            Log.i(TAG, "launchApp via START_APP (virtual display) pkg=" + pkg
                    + " sent=" + myInRange + " vdId=" + virtualDisplayId
                    + " phoneSdk=" + phoneSdkInt);
            scheduleLaunchDiagnostic(pkg, beforeFrames);
            if (myInRange) started = true;
        }
        // The bridge is preferred whenever it is connected; otherwise START_APP goes over the
        // control channel in any mode.
        if (!started) {
            if (bridgeClient != null && bridgeClient.isConnected()) {
                bridgeClient.launchApp(pkg);
                Log.i(TAG, "launchApp via BRIDGE LAUNCH pkg=" + pkg);
            } else if (controlChannel != null) {
                boolean pqdAccepted = controlChannel.sendStartApp(pkg);
                Log.i(TAG, "launchApp via START_APP pkg=" + pkg + " sent=" + pqdAccepted);
            }
        }
    }

    /**
     * Sends HOME down then up and returns true only if both were sent.
     */
    public boolean navigateHome() {
        // 虚拟屏模式由车机原生桌面接管，无手机端桌面可回
        if (virtualDisplayMode) {
            Log.i(TAG, "navigateHome: 车机原生桌面接管（无手机端桌面可回，no-op）");
            return true;
        }
        long now = SystemClock.uptimeMillis();
        boolean down = controlChannel.sendKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME, 0, 0);
        boolean up = controlChannel.sendKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME, 0, 0);
        return down && up;
    }

    /**
     * Remembered so that later rounds start their decoder paused.
     */
    public void pauseVideo() {
        videoPausedDesired = true;
        decoder.setPaused(true);
    }

    /**
     * The token is bumped first, so running rounds and helper threads see themselves superseded
     * before resources close. stopWorker then waits up to 1s, and the last round's phone-side
     * server is killed by scid. released stays true, so startIfReady never starts another round.
     */
    public void release() {
        sessionToken.incrementAndGet();
        running = false;
        reconnectPending = false;
        released = true;
        synchronized (surfaceLock) {
            surfaceLock.notifyAll();
        }
        decoder.stop();
        controlChannel.close();
        bridgeClient.stop();
        if (clipboardManager != null) {
            clipboardManager.removePrimaryClipChangedListener(clipboardListener);
        }
        stopWorker(1000);
        killRemoteServerIfAny();
    }

    public boolean requestRemoteClipboard() {
        return controlChannel.requestClipboard(0);
    }

    /**
     * With no target at all it only posts a status and does not connect.
     */
    public void requestWirelessConnect() {
        if (!hasAnyWirelessTarget()) {
            postStatus(R.string.status_wireless_target_missing);
            return;
        }
        // Resets the fallback switch so the hotspot target is tried first again.
        usingFallbackTarget = false;
        connectRequested = true;
        // restartSession() 会阻塞（stopWorker 等待），在主线程上时改由工作线程执行
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            Thread t = new Thread(this::restartSession, "scrcpycar-restart");
            t.setDaemon(true);
            t.start();
        } else {
            restartSession();
        }
    }

    /**
     * Steps in order: bump the token and wake any surface waiter so the old round exits, stop
     * decoding and control, wait up to 1.2s for the worker, and kill the phone server by scid. It
     * then starts a new round if conditions allow, blocking the caller for up to the join timeout
     * plus the pkill command.
     */
    public void restartSession() {
        sessionToken.incrementAndGet();
        synchronized (surfaceLock) {
            surfaceLock.notifyAll();   // 唤醒仍在等 surface 的旧轮，让它核对后退出
        }
        running = false;
        decoder.stop();
        controlChannel.close();
        stopWorker(1200);
        killRemoteServerIfAny();
        startIfReady();
    }

    public void resumeVideo() {
        videoPausedDesired = false;
        decoder.setPaused(false);
    }

    /**
     * Returns false without sending in virtual display mode.
     */
    public boolean rotateDevice() {
        if (virtualDisplayMode) {
            // 虚拟屏模式不发送旋转
            return false;
        }
        return controlChannel.rotateDevice();
    }

    /**
     * Takes a fresh sequence number for each call.
     */
    public boolean sendClipboardText(@NonNull String text, boolean paste) {
        return controlChannel.setClipboard(nextClipboardSequence(), text, paste);
    }

    /**
     * Vertical-only scroll with no buttons, at a view point scaled to the remote size.
     */
    public boolean sendScrollAt(
            int viewX,
            int viewY,
            int viewWidth,
            int viewHeight,
            float verticalClicks
    ) {
        int pointerX = scaleToRemote(viewX, Math.max(1, viewWidth), remoteWidth);
        int pointerY = scaleToRemote(viewY, Math.max(1, viewHeight), remoteHeight);
        return controlChannel.sendScroll(pointerX, pointerY, remoteWidth, remoteHeight, 0f, verticalClicks, 0);
    }

    public void setAutoConnectEnabled(boolean autoConnectEnabled) {
        this.autoConnectEnabled = autoConnectEnabled;
    }

    /** 指定镜像的远端屏幕 id，会话重连后生效。 */
    public void setDisplayId(int id) {
        displayId = id;
    }

    public void setFallbackWirelessTarget(@Nullable String fallbackWirelessTarget) {
        // Null becomes "", and other values are trimmed.
        this.fallbackWirelessTarget = fallbackWirelessTarget == null ? "" : fallbackWirelessTarget.trim();
    }

    /**
     * Called at once on the caller's thread if frames have already rendered; runLoop picks up the
     * listener for its decoder only when it reaches the decoder start.
     */
    public void setFirstFrameListener(@Nullable FirstFrameListener l) {
        this.firstFrameListener = l;
        if (l != null && decoder.getRenderedFrameCount() > 0) {
            // 解码器已出过首帧：立即回调
            l.onFirstFrame();
        }
    }

    /**
     * Turning the hotspot preference on also cancels an earlier switch to the fallback.
     */
    public void setHotspotPreferred(boolean hotspotFirst) {
        hotspotPreferred = hotspotFirst;
        if (hotspotFirst) usingFallbackTarget = false;
    }

    public void setLauncherCallback(LauncherCallback launcherCallback) {
        this.launcherCallback = launcherCallback;
    }

    /**
     * A null or empty package clears the pending flag.
     */
    public void setPendingApp(String pkg) {
        currentAppPkg = (pkg == null ? "" : pkg);
        pendingFirstApp = currentAppPkg.length() > 0;
    }

    /**
     * Controls only the per-tick downgrade suggestions; the below-5.0 zero-frame downgrade in
     * runLoop does not check it.
     */
    public void setQualityGovernorEnabled(boolean enabled) {
        qualityGovernorEnabled = enabled;
        userQualityLocked = !enabled;
    }

    /**
     * The flag is remembered so ensureRemoteScreenOn does not force the screen back on during this
     * round.
     */
    public boolean setRemoteScreenOn(boolean on) {
        // 虚拟屏模式下不切换手机屏幕电源
        if (virtualDisplayMode) return false;
        remoteScreenOnDesired = on;
        // 2 = 正常，0 = 关闭
        return controlChannel.setScreenPowerMode(on ? 2 : 0);
    }

    public void setTlsTransport(boolean tlsTransport) {
        this.tlsTransport = tlsTransport;
    }

    /**
     * Changes only the stored config; runLoop applies it when the next round starts.
     */
    public void setVideoQualityProfile(int profile) {
        serverConfig = serverConfig.withQualityProfile(profile);
    }

    /**
     * Read when the next round builds its config.
     */
    public void setVirtualDisplayMode(boolean virtualDisplayMode) {
        this.virtualDisplayMode = virtualDisplayMode;
    }

    public void setWirelessTarget(String wirelessTarget) {
        this.wirelessTarget = wirelessTarget != null ? wirelessTarget.trim() : "";
    }

    /** 切回镜像手机主屏并重连。 */
    public void showMainScreenMirror() {
        // Clears the mode in both the field and the stored config, then reconnects through
        // requestWirelessConnect.
        virtualDisplayMode = false;
        displayId = -1;
        currentAppPkg = "";   // 退出虚拟屏，不再恢复之前的包名
        serverConfig = serverConfig.withVirtualDisplayMode(false).withDisplayId(-1);
        postStatus("已切到镜像主屏：手机主屏（含导航）将实时显示");
        requestWirelessConnect();
    }

    /**
     * Non-positive values are ignored, so 0 or -1 leaves the previous size.
     */
    public void updateDisplaySize(int width, int height) {
        if (width > 0) {
            displayWidth = width;
        }
        if (height > 0) {
            displayHeight = height;
        }
    }

    /**
     * Uses the latest serverConfig's scid, so it targets the most recent round's server through a
     * pkill -f match on "scid=" plus 8 hex digits. Failures are logged and swallowed.
     */
    private void killRemoteServerIfAny() {
        ScrcpyServerConfig sc = serverConfig;
        if (sc == null || TextUtils.isEmpty(sc.adbTarget)) return;
        try {
            String scid = String.format(java.util.Locale.US, "scid=%08x", sc.scid);
            ScrcpyTunnelAdb.runShellCommand(context, sc, "pkill -f " + scid);
            Log.i(TAG, "已 pkill 清理手机端 scrcpy-server 进程（保底销毁虚拟屏）");
            LinkLog.stage("保底清理手机 server",
                    "pkill -f " + scid + " 已下发");
        } catch (Throwable t) {
            // 网络已断开时命令无法下发，属预期
            Log.w(TAG, "pkill 手机 scrcpy-server 未执行（网络可能已断开，属预期）: " + t.getMessage());
        }
    }

    private static boolean isGenericLabel(String l) { return AppLabelMap.isGenericLabel(l); }
    private static boolean isJunkPackage(String p) { return AppLabelMap.isJunkPackage(p); }
    /**
     * Drops the listed own packages; null is never a match.
     */
    private static boolean isSelfPackage(String p) {
        return p != null && (p.equals("com.jalbevo.touping") || p.equals("com.jalbevo.link"));
    }
    /**
     * Cuts at the first ':', so "host:5555" gives "host"; with no colon, or a colon at index 0,
     * the input is returned unchanged.
     */
    private static String stripHostPort(String target) {
        if (target == null) return "";
        int c = target.indexOf(':');
        return c > 0 ? target.substring(0, c) : target;
    }

    /** 虚拟屏模式点 App 后 3.5s 的诊断：比较点击前后的渲染帧增量，仅记日志与提示。 */
    private void scheduleLaunchDiagnostic(final String pkg, final long beforeFrames) {
        // Logs and hints only. After 3.5s a delta of 0 or less counts as a stalled stream, so
        // 1,200 frames before and 1,200 after is reported as stalled.
        Thread t = new Thread(() -> {
            SystemClock.sleep(3500);
            if (released || !running) return;
            long afterFrames = decoder.getRenderedFrameCount();
            // The decoder count is shared across rounds, so a restart within the 3.5s still
            // compares against the pre-click value.
            long delta = afterFrames - beforeFrames;
            if (virtualDisplayId <= 0) {
                // 虚拟屏 id 未捕获：提示用户改用镜像主屏
                LinkLog.stage("!! 点App诊断", "vdId=" + virtualDisplayId
                        + "（虚拟屏未就绪），App 可能落主屏；若黑屏请在菜单切「镜像主屏」");
                postStatus("提示：虚拟屏未就绪，点 App 可能黑屏——建议菜单切「镜像主屏」");
            }
            LinkLog.stage("点App后诊断", "pkg=" + pkg
                    + " 帧增量=" + delta + " vdId=" + virtualDisplayId
                    + " phoneSdk=" + phoneSdkInt
                    + (delta > 0 ? "（视频流正常）" : "（视频流未推进，疑似断流/黑屏）"));
        }, "scrcpycar-launch-diag");
        t.setDaemon(true);
        t.start();
    }

}
