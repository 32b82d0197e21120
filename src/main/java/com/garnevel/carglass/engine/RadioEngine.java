/*
 * Controls an external radio service through two service bindings, one for FM and one for AM, and
 * reports radio state to listeners as JSON. start() queues a 1500 ms poll loop, a one-shot
 * watchdog and a bind request. The connection callbacks turn each IBinder into an AIDL proxy
 * through a reflectively loaded stub and store it in mManagerFm or mManagerAm. Page actions call
 * methods on the current band's proxy by reflection, while frequency and band changes are pushed
 * to both proxies. The poll loop reads play status and frequency back from the service, and
 * rebinds when no proxy exists. Every change ends in emit(), which builds getStateJson() and
 * delivers it on the main thread.
 */
package com.garnevel.carglass.engine;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.garnevel.carglass.util.CrashLog;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RadioEngine {

    /**
     * Receives the full state snapshot built by getStateJson; dispatch always calls it on the main
     * looper.
     */
    public interface Listener { void onRadioStateChanged(String stateJson); }

    /**
     * These are the engine's own band codes; the service's codes come from fmInt/amInt, which fall
     * back to these values when the SDK class cannot be read.
     */
    public static final int BAND_FM = 0;
    public static final int BAND_AM = 1;

    private static final String PKG = "com.hsae.d531mc.radioservice";
    private static final String RADIO_SDK_CLASS = "com.hsae.autosdk.radio.Radio";
    private static final String I_RADIO_MANAGER_STUB = "com.hsae.autosdk.radio.IRadioManager$Stub";
    private static final String FM_SERVICE = "com.hsae.d531mc.radioservice.FmService";
    private static final String AM_SERVICE = "com.hsae.d531mc.radioservice.AmService";

    /**
     * clampFreq uses these bounds, so mFreq is in MHz for FM and in kHz for AM; for example,
     * setFreq(1700) on AM is stored as 1600.0.
     */
    private static final double FM_MIN = 87.5, FM_MAX = 108.0;
    private static final double AM_MIN = 530.0, AM_MAX = 1600.0;
    /**
     * The watchdog re-evaluates the mode once this long after start; the poll loop waits
     * REBIND_INTERVAL_MS between rebind attempts while no proxy exists.
     */
    private static final long BIND_TIMEOUT_MS = 6000;
    private static final long REBIND_INTERVAL_MS = 30000;

    // 控制通路：仅 AIDL。
    private static final int MODE_AIDL = 0;
    private static final int MODE_NONE = 2;

    private final Context mCtx;
    private final List<Listener> mListeners = new ArrayList<>();
    /**
     * Set only by refreshManager: the current band's proxy, or otherwise whichever proxy is
     * non-null.
     */
    private Object mManager;
    private Object mManagerFm;      // FM 服务的 AIDL 句柄
    private Object mManagerAm;      // AM 服务的 AIDL 句柄
    private boolean mBound = false;
    private int mMode = MODE_NONE;
    /**
     * Set by setBand when neither proxy exists, and replayed then cleared by onAnyConnected.
     */
    private Integer mPendingBand = null;   // AIDL 未就绪时挂起的目标波段

    private int mBand = BAND_FM;
    /**
     * mFreq is the active band's value, and mFreqFm/mFreqAm keep each band's last value so setBand
     * can restore it; AM starts at 1008.0.
     */
    private double mFreq = 98.5;
    private double mFreqFm = 98.5;   // 记住 FM 当前频率
    private double mFreqAm = 1008.0; // 记住 AM 当前频率
    private boolean mPlaying = false;
    private boolean mScanning = false;
    private boolean mSourceOn = false;
    private boolean mControllable = false;
    private String mBindDiag = "(未绑定)";   // AIDL 绑定诊断
    /**
     * Read by syncFromManager, which ignores the band reported by the service for 1200 ms after
     * this time.
     */
    private long mBandSwitchAt = 0;          // 最近一次切频时间，防 readback 立刻覆盖波段

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mRunning = false;
    private long mLastRebind = 0;
    /**
     * Reschedules itself every 1500 ms until stop clears mRunning. mLastRebind starts at 0, so the
     * first tick without a proxy rebinds at once, and later attempts are at least 30 s apart. It
     * emits on every tick, even when nothing has changed.
     */
    private final Runnable mPollTask = new Runnable() {
        @Override public void run() {
            if (!mRunning) return;
            if (hasAnyControl()) syncFromManager();
            if (!hasAnyControl() && mRunning) {
                long now = System.currentTimeMillis();
                if (now - mLastRebind > REBIND_INTERVAL_MS) {
                    mLastRebind = now;
                    attemptAidlRebind();
                }
            }
            emit();
            mHandler.postDelayed(mPollTask, 1500);
        }
    };
    /**
     * Runs once, BIND_TIMEOUT_MS after start, so the mode and diagnostic text reflect whatever the
     * binding produced by then.
     */
    private final Runnable mWatchdog = new Runnable() {
        @Override public void run() {
            if (!mRunning) return;
            decideMode();
            emit();
        }
    };

    /**
     * Posted by seek 600 ms after each call; seek removes the pending run first, so repeated seeks
     * keep scanning true until 600 ms after the last one.
     */
    private final Runnable mStopScan = new Runnable() {
        @Override public void run() { mScanning = false; emit(); }
    };

    public RadioEngine(Context ctx, Listener listener) {
        // Uses the application context, so the service bindings are not tied to the caller's
        // lifetime.
        mCtx = ctx.getApplicationContext();
        if (listener != null) mListeners.add(listener);
    }

    /**
     * Ignores null and duplicate listeners; the list is iterated by dispatch on the main thread.
     */
    public void addListener(Listener l) { if (l != null && !mListeners.contains(l)) mListeners.add(l); }

    /**
     * The poll task is posted before bind, so the first tick runs without proxies. decideMode sets
     * the diagnostic text right away. bind() is queued rather than called directly, which lets a
     * stop() that arrives before it runs cancel the binding.
     */
    public void start() {
        mRunning = true;
        mHandler.removeCallbacks(mPollTask);
        mHandler.post(mPollTask);
        decideMode();
        mHandler.removeCallbacks(mWatchdog);
        mHandler.postDelayed(mWatchdog, BIND_TIMEOUT_MS);
        // 在主线程消息队列中绑定服务（仍在运行时才绑定）。
        mHandler.post(new Runnable() { @Override public void run() { if (mRunning) bind(); } });
    }

    /**
     * Both connections are unbound only if bind() ran; exceptions such as unbinding a connection
     * that was never registered are swallowed. Clearing the proxies and mPendingBand means no
     * pending switch is replayed later.
     */
    public void stop() {
        mRunning = false;
        mHandler.removeCallbacks(mPollTask);
        mHandler.removeCallbacks(mWatchdog);
        try { if (mBound) { mCtx.unbindService(mConnFm); mCtx.unbindService(mConnAm); } } catch (Throwable ignore) {}
        mBound = false; mManager = null; mManagerAm = null; mManagerFm = null; mPendingBand = null; mControllable = false;
        mMode = MODE_NONE;
    }

    // 页面动作 → 收音机控制
    public void play() {
        // ensureBandService only requests a binding, and the proxy arrives asynchronously, so an
        // unbound play() records the diagnostic and leaves mPlaying false. mSourceOn is set in
        // either case.
        ensureBandService(mBand);
        Object p = activeProxy();
        if (p != null) { callOn(p, "play"); mPlaying = true; }
        else { mBindDiag = "无控制通路：AIDL 未连接（收音机服务不可达）"; }
        mSourceOn = true; emit();
    }
    public void pause() {
        // Unlike play, this does not request a binding; without a proxy it only updates the
        // diagnostic text.
        Object p = activeProxy();
        if (p != null) { callOn(p, "pause"); mPlaying = false; }
        else { mBindDiag = "无控制通路：AIDL 未连接（收音机服务不可达）"; }
        emit();
    }
    /**
     * Decides from the local mPlaying flag, which the poll loop refreshes from getPlayStatus.
     */
    public void togglePlay() { if (mPlaying) pause(); else play(); }

    /** seek 步进（next/prev）。 */
    public void seek(boolean up) {
        // Scanning is set before the call, so the emitted state shows scanning even when no proxy
        // exists.
        mScanning = true;
        ensureBandService(mBand);
        Object p = activeProxy();
        if (p != null) { callOn(p, up ? "next" : "prev"); }
        else { mBindDiag = "无控制通路：AIDL 未连接（收音机服务不可达）"; }
        emit();
        mHandler.removeCallbacks(mStopScan);
        mHandler.postDelayed(mStopScan, 600);
    }

    /** 自动搜台（AST）。 */
    public void autoSearch() {
        // Calls "ast" on the current band's proxy; a failed reflective call drops that proxy
        // through callOn.
        ensureBandService(mBand);
        Object p = activeProxy();
        if (p != null) { callOn(p, "ast"); }
        else { mBindDiag = "无控制通路：AIDL 未连接（收音机服务不可达），自动搜台已忽略"; }
        emit();
    }

    /** 按用户要求：收音机不做微调，这里只记日志。 */
    public void step(boolean up) {
        // Only logs; the frequency is not changed.
        CrashLog.step("RadioEngine step(微调) 按用户要求不接：收音机桌面不做微调");
    }

    /**
     * Clamps the value and stores it for the current band, then sends playFrequency with the
     * service's band code to both proxies. It uses callOnQuiet so that a failure on one proxy does
     * not drop it. For example, setFreq(120) on FM sends 108.0.
     */
    public void setFreq(double mhz) { mFreq = mhz; clampFreq(); if (mBand == BAND_FM) mFreqFm = mFreq; else mFreqAm = mFreq; ensureBandService(mBand); int b = (mBand == BAND_AM) ? amInt() : fmInt(); if (mManagerFm!=null){callOnQuiet(mManagerFm,"playFrequency",b,mFreq);} if (mManagerAm!=null){callOnQuiet(mManagerAm,"playFrequency",b,mFreq);} emit(); }
    public void toggleBand() { setBand(mBand == BAND_FM ? BAND_AM : BAND_FM); }
    public void setBand(int band) {
        // Any value other than the two band codes is ignored without emitting.
        if (band != BAND_FM && band != BAND_AM) return;
        // 切走前记住当前波段频率
        if (mBand == BAND_FM) mFreqFm = mFreq; else mFreqAm = mFreq;
        // Restores the target band's remembered value; for example, leaving FM at 98.5 for a
        // never-tuned AM gives 1008.0.
        mBand = band; mFreq = (mBand == BAND_AM) ? mFreqAm : mFreqFm; clampFreq();
        // Starts the 1200 ms window in which syncFromManager keeps the service's band readback
        // from undoing this switch.
        mBandSwitchAt = System.currentTimeMillis();
        ensureBandService(BAND_FM); ensureBandService(BAND_AM);   // 两边服务都保持/拉起
        // 切频用 Radio.FM/Radio.AM 取值，向两个绑定都推送。
        int b = (band == BAND_AM) ? amInt() : fmInt();
        // applied means only that a proxy existed; callOnQuiet swallows failures, so the switch
        // may still not have reached the service.
        boolean applied = false;
        if (mManagerFm != null) { callOnQuiet(mManagerFm, "playFrequency", b, mFreq); applied = true; }
        if (mManagerAm != null) { callOnQuiet(mManagerAm, "playFrequency", b, mFreq); applied = true; }
        if (applied) { mPendingBand = null; }
        else {
            // 绑定未就绪：挂起，连接就绪后自动切频
            mPendingBand = band;
            mBindDiag = "无控制通路：AIDL 未连接（FM/AM 服务均不可达），仅本地显示，连接就绪后将自动切频";
        }
        // refreshManager runs after mBand changes, so mManager follows the new band.
        refreshManager(); mSourceOn = true; emit();
    }

    /** AM 频率原始值（如 1008）→ 整数显示。FM 直接返回带一位小数。 */
    public String getFreqText() { return (mBand == BAND_AM) ? String.valueOf((int) Math.round(mFreq)) : String.format("%.1f", mFreq); }

    // ---------------- 内部 ----------------

    /** 任一 AIDL 句柄非空即可控。 */
    private boolean hasAnyControl() { return mManagerFm != null || mManagerAm != null; }

    /** 解绑并重新绑定 AIDL 服务。 */
    private void attemptAidlRebind() {
        // Same teardown as stop, except that mPendingBand and mMode are kept, so a pending band
        // switch survives the rebind.
        try { if (mBound) { mCtx.unbindService(mConnFm); mCtx.unbindService(mConnAm); } } catch (Throwable ignore) {}
        mBound = false; mManager = null; mManagerAm = null; mManagerFm = null; mControllable = false;
        CrashLog.step("RadioEngine 尝试重绑 AIDL…");
        bind();
    }

    /**
     * mBound is set before the requests, so later unbinding covers both connections even if a
     * bindService call threw.
     */
    private void bind() {
        mBound = true;
        bindFm();
        bindAm(false);   // AM 默认不唤醒，按需见 ensureBandService
    }

    private void bindFm() {
        try {
            // The intent names the explicit component inside the radio service package.
            Intent fm = new Intent().setClassName(PKG, FM_SERVICE);
            mCtx.bindService(fm, mConnFm, android.content.Context.BIND_AUTO_CREATE);
            CrashLog.step("RadioEngine 已请求绑定 FmService");
        } catch (Throwable t) { CrashLog.step("RadioEngine 绑定 FmService 失败：" + t.getClass().getSimpleName()); }
    }

    private void bindAm(boolean autoCreate) {
        try {
            Intent am = new Intent().setClassName(PKG, AM_SERVICE);
            // With flags 0, the binding does not start the AM service; the proxy only arrives once
            // that service is running. ensureBandService passes true to force creation.
            mCtx.bindService(am, mConnAm, autoCreate ? android.content.Context.BIND_AUTO_CREATE : 0);
            CrashLog.step("RadioEngine 已请求绑定 AmService(autoCreate=" + autoCreate + ")");
        } catch (Throwable t) { CrashLog.step("RadioEngine 绑定 AmService 失败：" + t.getClass().getSimpleName()); }
    }

    /**
     * The framework delivers these callbacks on the main thread. A disconnect clears only that
     * band's proxy and recomputes mManager and the mode.
     */
    private final android.content.ServiceConnection mConnFm = new android.content.ServiceConnection() {
        @Override public void onServiceConnected(android.content.ComponentName n, android.os.IBinder b) {
            // asInterface returns null on failure, which leaves this band without a proxy.
            mManagerFm = asInterface(b); onAnyConnected();
        }
        @Override public void onServiceDisconnected(android.content.ComponentName n) { mManagerFm = null; refreshManager(); decideMode(); }
    };
    private final android.content.ServiceConnection mConnAm = new android.content.ServiceConnection() {
        @Override public void onServiceConnected(android.content.ComponentName n, android.os.IBinder b) {
            mManagerAm = asInterface(b); onAnyConnected();
        }
        @Override public void onServiceDisconnected(android.content.ComponentName n) { mManagerAm = null; refreshManager(); decideMode(); }
    };

    /**
     * A pending band is replayed with that band's remembered frequency and resets the switch
     * timestamp. Readback then runs right away, but the band it reports is ignored for 1200 ms.
     */
    private void onAnyConnected() {
        refreshManager();
        decideMode();
        // 有挂起切频：向两个绑定推送目标波段频率
        if (mPendingBand != null) {
            int pb = mPendingBand; mPendingBand = null;
            int firedBand = (pb == BAND_AM) ? amInt() : fmInt();
            double initF = (pb == BAND_AM) ? mFreqAm : mFreqFm;
            mBandSwitchAt = System.currentTimeMillis();
            if (mManagerFm != null) callOnQuiet(mManagerFm, "playFrequency", firedBand, initF);
            if (mManagerAm != null) callOnQuiet(mManagerAm, "playFrequency", firedBand, initF);
        }
        if (hasAnyControl()) syncFromManager();
        if (mRunning) emit();
    }

    /** 当前波段对应的服务句柄。 */
    private Object activeProxy() { return (mBand == BAND_AM) ? mManagerAm : mManagerFm; }

    /** 按波段确保服务已绑定；AM 按需自动创建。 */
    private void ensureBandService(int band) {
        // Each call while the proxy is null issues another bindService request on the same
        // connection object.
        if (band == BAND_AM) { if (mManagerAm == null) { bindAm(true); } }
        else { if (mManagerFm == null) bindFm(); }
    }

    private void ensureSource() {
        ensureBandService(mBand);
        Object p = activeProxy();
        if (p != null) mSourceOn = true;
    }

    /** AIDL 直连：按活跃波段服务读 getPlayStatus/getRadioInfo。 */
    private void syncFromManager() {
        // Reflective reads on the current band's proxy; each read fails silently, so a missing
        // method leaves the earlier value in place.
        Object p = activeProxy();
        if (p == null) return;
        try { Object vv = p.getClass().getMethod("getPlayStatus").invoke(p); if (vv instanceof Boolean) mPlaying = (Boolean) vv; } catch (Throwable ignore) {}
        // 读频率：按当前波段服务的句柄读（FM 句柄读 FM 频率，AM 句柄读 AM 频率）
        try {
            Object infoObj = p.getClass().getMethod("getRadioInfo").invoke(p);
            if (infoObj != null) {
                double f = readFreq(infoObj);
                // The readback value is stored unclamped under the current band.
                if (!Double.isNaN(f)) { mFreq = f; if (mBand == BAND_FM) mFreqFm = f; else mFreqAm = f; }
                int b = readBand(infoObj);
                // 切频后 1200ms 内不用 readback 覆盖波段
                if (System.currentTimeMillis() - mBandSwitchAt > 1200) {
                    int newBand = (b == fmInt()) ? BAND_FM : (b == amInt()) ? BAND_AM : -1;
                    if (newBand != -1) mBand = newBand;
                } else { CrashLog.step("RadioEngine 切频锁定窗口内：跳过 readback 覆盖 band"); }
            }
        } catch (Throwable ignore) {}
    }

    private void refreshManager() {
        // 保持 mManager = 当前波段对应的可用句柄
        mManager = (mBand == BAND_AM) ? mManagerAm : mManagerFm;
        if (mManager == null) mManager = (mManagerFm != null) ? mManagerFm : mManagerAm;
    }
    /** AIDL 决策：有任一句柄即直连。 */
    private void decideMode() {
        // The diagnostic text is rewritten only on the transition into AIDL, so a message set
        // earlier by asInterface remains while the mode is unchanged. With no proxies, the text is
        // always replaced.
        if (hasAnyControl()) {
            if (mMode != MODE_AIDL) { mMode = MODE_AIDL; mBindDiag = "已直连收音机 AIDL（com.hsae.d531mc.radioservice）"; CrashLog.step("RadioEngine 控制模式：AIDL 直连"); }
            mControllable = true;
        } else {
            mMode = MODE_NONE;
            mControllable = false;
            mBindDiag = "无可用控制通路：AIDL 未连接（收音机服务不可达或跨 UID 被拒）";
        }
    }

    /** 读 getRadioInfo 返回对象里的频率字段（反射）。 */
    private double readFreq(Object info) {
        // Tries getters first, then public fields. The first value that is a Number wins,
        // converted to double; NaN means no frequency was found.
        String[] names = {"getFreq","getFrequency","getFrequence","getCurFreq","getRadioFrequency","getFrequenceHz"};
        for (String n : names) {
            try { Object v = info.getClass().getMethod(n).invoke(info); if (v instanceof Number) return ((Number) v).doubleValue(); } catch (Throwable ignore) {}
        }
        String[] fields = {"freq","mFreq","frequency","mFrequency","fFrequency","mFrequence"};
        for (String fn : fields) {
            try { Object v = info.getClass().getField(fn).get(info); if (v instanceof Number) return ((Number) v).doubleValue(); } catch (Throwable ignore) {}
        }
        return Double.NaN;
    }
    /** 读 getRadioInfo 返回对象里的 band/mode 字段（反射）。 */
    private int readBand(Object info) {
        // Only Integer results count, so a getter returning any other type is skipped; -1 means
        // unknown.
        String[] bm = {"getBand","getRadioBand","getMode"};
        for (String n : bm) { try { Object v = info.getClass().getMethod(n).invoke(info); if (v instanceof Integer) return (Integer) v; } catch (Throwable ignore) {} }
        String[] fields = {"band","mBand","radioBand"};
        for (String fn : fields) { try { Object v = info.getClass().getField(fn).get(info); if (v instanceof Integer) return (Integer) v; } catch (Throwable ignore) {} }
        return -1;
    }

    /** 三层类加载：Class.forName → DexClassLoader(apk源) → ClassLoader.loadClass。 */
    private Class<?> loadClass(String name) {
        // Falls through in order: this app's Class.forName, then the radio package's APK, then the
        // system class loader; null means every attempt failed.
        Class<?> c = loadByForName(name); if (c != null) return c;
        c = loadViaDex(name); if (c != null) return c;
        return loadByLoader(ClassLoader.getSystemClassLoader(), name);
    }
    private Class<?> loadByForName(String name) { try { return Class.forName(name); } catch (Throwable t) { return null; } }
    private Class<?> loadByLoader(ClassLoader cl, String name) {
        if (cl == null) return null; try { return cl.loadClass(name); } catch (Throwable t) { return null; }
    }
    private Class<?> loadViaDex(String name) {
        try {
            android.content.pm.ApplicationInfo ai = mCtx.getPackageManager().getApplicationInfo(PKG, 0);
            // Loads from the radio package's APK only when that package is flagged as a system
            // app; otherwise it returns null.
            if (ai == null || ai.sourceDir == null || (ai.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) == 0) return null;
            File optDir = new File(mCtx.getCacheDir(), "radio_opt"); optDir.mkdirs();
            // The app's class loader is the parent, so classes it already has resolve from there
            // first.
            DexClassLoader dl = new DexClassLoader(ai.sourceDir, optDir.getAbsolutePath(), null, mCtx.getClassLoader());
            return dl.loadClass(name);
        } catch (Throwable t) { CrashLog.step("RadioEngine DexClassLoader 加载失败(" + name + ")：" + t.getClass().getSimpleName()); return null; }
    }

    /** 通过 Stub.asInterface 把 IBinder 转成 AIDL 代理。 */
    private Object asInterface(android.os.IBinder b) {
        try {
            // A null stub means the proxy is null and the diagnostic explains why; binding itself
            // still counts as done.
            Class<?> stub = loadClass(I_RADIO_MANAGER_STUB);
            if (stub == null) {
                mBindDiag = "找不到 AIDL 桩类 com.hsae.autosdk.radio.IRadioManager$Stub（非 HSAE 平台或 autosdk 未在 classpath）";
                CrashLog.step("RadioEngine " + mBindDiag);
                return null;
            }
            Class<?>[] params = { android.os.IBinder.class };
            // Static call, hence the null receiver; the result becomes mManagerFm or mManagerAm.
            Object proxy = stub.getMethod("asInterface", params).invoke(null, b);
            if (proxy != null) {
                mBindDiag = "已绑定收音机 AIDL（com.hsae.d531mc.radioservice）";
                CrashLog.step("RadioEngine " + mBindDiag);
            }
            return proxy;
        } catch (Throwable t) {
            mBindDiag = "asInterface 失败：" + t.getClass().getSimpleName() + (t.getMessage()!=null?(" "+t.getMessage()):"");
            CrashLog.step("RadioEngine " + mBindDiag);
            return null;
        }
    }

    /** 用对应的服务句柄执行 0 参方法（play/pause 等）；失败时丢弃句柄。 */
    private void callOn(Object svc, String m) {
        // Any failure, including a missing method, drops this proxy, after which the poll loop may
        // rebind once the 30 s interval has passed.
        if (svc == null) { CrashLog.step("RadioEngine 调用 " + m + " 跳过：未绑定 AIDL"); return; }
        boolean ok = true;
        String diag = null;
        try {
            java.lang.reflect.Method mm = svc.getClass().getMethod(m);
            mm.invoke(svc);
            CrashLog.step("RadioEngine 调用成功：" + m);
        } catch (Throwable t) {
            ok = false;
            diag = "调用 " + m + " 失败：" + t.getClass().getSimpleName() + (t.getMessage()!=null?(" "+t.getMessage()):"");
            CrashLog.step("RadioEngine " + diag);
        }
        if (!ok) { dropProxy(svc); }
    }
    /** 用对应的服务句柄执行 1 参 int 方法；失败时丢弃句柄。 */
    private void callOn(Object svc, String m, int arg) {
        // Same flow as the no-argument version, with a single int parameter.
        if (svc == null) { CrashLog.step("RadioEngine 调用 " + m + "(" + arg + ") 跳过：未绑定 AIDL"); return; }
        boolean ok = true;
        String diag = null;
        try {
            java.lang.reflect.Method mm = svc.getClass().getMethod(m, int.class);
            mm.invoke(svc, arg);
            CrashLog.step("RadioEngine 调用成功：" + m + "(" + arg + ")");
        } catch (Throwable t) {
            ok = false;
            diag = "调用 " + m + "(" + arg + ") 失败：" + t.getClass().getSimpleName() + (t.getMessage()!=null?(" "+t.getMessage()):"");
            CrashLog.step("RadioEngine " + diag);
        }
        if (!ok) { dropProxy(svc); }
    }
    /** 用对应的服务句柄执行 (int, double) 方法；失败时丢弃句柄。 */
    private void callOn(Object svc, String m, int arg, double dbl) {
        // Unlike the other overloads, a null proxy returns without logging.
        if (svc == null) return;
        boolean ok = true;
        String diag = null;
        try {
            java.lang.reflect.Method mm = svc.getClass().getMethod(m, int.class, double.class);
            mm.invoke(svc, arg, dbl);
            CrashLog.step("RadioEngine 调用成功：" + m + "(" + arg + "," + dbl + ")");
        } catch (Throwable t) {
            ok = false;
            diag = "调用 " + m + "(" + arg + "," + dbl + ") 失败：" + t.getClass().getSimpleName() + (t.getMessage()!=null?(" "+t.getMessage()):"");
            CrashLog.step("RadioEngine " + diag);
        }
        if (!ok) { dropProxy(svc); }
    }

    /** 双绑定盲发专用：反射失败只记日志，不丢弃句柄。 */
    private void callOnQuiet(Object svc, String m, int arg, double dbl) {
        // Used for the frequency pushes sent to both proxies, where one proxy is expected to
        // reject a call meant for the other band; failures are logged and the proxy is kept.
        if (svc == null) return;
        try {
            java.lang.reflect.Method mm = svc.getClass().getMethod(m, int.class, double.class);
            mm.invoke(svc, arg, dbl);
            CrashLog.step("RadioEngine 盲发成功：" + m + "(" + arg + "," + dbl + ")");
        } catch (Throwable t) {
            CrashLog.step("RadioEngine 盲发被忽略（非掌控代理）：" + m + "(" + arg + "," + dbl + ") " + t.getClass().getSimpleName() + (t.getMessage()!=null?(" "+t.getMessage()):""));
        }
    }
    /** 丢弃已死的单服务句柄并重新决策。 */
    private void dropProxy(Object svc) {
        // Compares by identity; a proxy that matches neither field leaves both in place, but the
        // manager and mode are still recomputed.
        if (svc == mManagerFm) mManagerFm = null;
        else if (svc == mManagerAm) mManagerAm = null;
        refreshManager();
        decideMode();
    }
    /** 从 Radio 类反射读取 FM/AM 取值，失败时用默认值。 */
    private int fmInt() { return sdkBandInt("FM", BAND_FM); }
    private int amInt() { return sdkBandInt("AM", BAND_AM); }
    /**
     * Reads a public static int field; this uses only Class.forName, so a class available only
     * through loadViaDex yields the default.
     */
    private int sdkBandInt(String field, int def) {
        try { Class<?> radio = Class.forName(RADIO_SDK_CLASS); return radio.getField(field).getInt(null); }
        catch (Throwable t) { return def; }
    }

    /**
     * Clamps against the current mBand's range, so mBand must already be updated before this call.
     */
    private void clampFreq() {
        double min = (mBand == BAND_AM) ? AM_MIN : FM_MIN;
        double max = (mBand == BAND_AM) ? AM_MAX : FM_MAX;
        if (mFreq < min) mFreq = min; else if (mFreq > max) mFreq = max;
    }
    public int getBand() { return mBand; }
    public String getBandName() { return mBand == BAND_AM ? "AM" : "FM"; }
    public String getUnit() { return mBand == BAND_AM ? "kHz" : "MHz"; }
    public boolean isPlaying() { return mPlaying; }
    public boolean isScanning() { return mScanning; }
    /**
     * These getters all derive from whether any proxy exists, not from mMode or mControllable.
     */
    public String getModeText() { if (hasAnyControl()) return "aidl"; return "none"; }
    public boolean isAvailable() { return hasAnyControl(); }
    public boolean isControllable() { return hasAnyControl(); }
    public boolean isRadioSdkAvailable() { return hasAnyControl(); }
    public String getBindDiag() { return mBindDiag; }

    /**
     * The snapshot is built on the calling thread and posted to the main thread when needed, so
     * listeners get the state as it was at emit time.
     */
    private void emit() {
        if (mListeners.isEmpty()) return;
        final String json = getStateJson();
        if (Looper.myLooper() == Looper.getMainLooper()) { dispatch(json); }
        else mHandler.post(new Runnable() { @Override public void run() { dispatch(json); } });
    }

    /**
     * Each listener is isolated: a listener that throws does not stop the others.
     */
    private void dispatch(String json) { for (Listener l : mListeners) { try { l.onRadioStateChanged(json); } catch (Throwable ignore) {} } }

    /**
     * sourceOn also reports true whenever a proxy exists. freq is text: AM 1008.0 becomes "1008"
     * and FM 98.5 becomes "98.5". A JSON error leaves the fields added so far.
     */
    public String getStateJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("available", hasAnyControl()); o.put("radioSdk", hasAnyControl()); o.put("controllable", hasAnyControl());
            o.put("mode", getModeText()); o.put("band", mBand); o.put("bandName", getBandName());
            o.put("freq", getFreqText());
            o.put("unit", getUnit()); o.put("playing", mPlaying);
            o.put("scanning", mScanning); o.put("sourceOn", mSourceOn || hasAnyControl());
            o.put("diag", getBindDiag());
        } catch (Throwable ignore) {}
        return o.toString();
    }
}
