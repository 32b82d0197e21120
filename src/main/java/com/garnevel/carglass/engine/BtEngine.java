/*
 * Connects to the vehicle's Bluetooth service with bindService and resolves its manager interface
 * purely by reflection. It exposes a copyable Snapshot of power, connection, pairing, device
 * lists, call and media state, plus a set of fire-and-forget commands. State arrives two ways:
 * pullState reads getters on a worker thread after connection and after refresh(), and the
 * registered BroadcastReceiver applies extras step by step through handleBroadcast. Each change
 * ends in emit(), which copies the snapshot and posts it to listeners on the main looper. mLock
 * guards the live snapshot and the binding fields, while mListeners guards itself. bind() must run
 * before commands can reach the manager, and binding and command failures are recorded in
 * lastError instead of being thrown.
 */
package com.garnevel.carglass.engine;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.garnevel.carglass.util.CrashLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 车内蓝牙【运行时】引擎：绑定原车蓝牙服务 com.hsae.bluetoothservice，经 SDK
 * （com.hsae.bluetoothsdk.IBluetoothManager）的 Stub 反射拿到管理器，查询/启停蓝牙、
 * 管理配对/连接设备，以及通话与音乐控制。
 *
 * 设计原则：
 *   1. SDK 类型在本端不可直接 import，只靠类加载 + 反射；任一环节失败都【不抛】，
 *      只把错误写进快照（lastError），UI 如实反映。
 *   2. 一切回调落到【主线程】（mUi.post），UI 直读 snapshot() 即可。
 *   3. 只做：bind/注册广播/拉状态/发指令。
 */
public final class BtEngine {

    private static final String TAG = "BtEngine";

    // ---- 服务与 SDK 类名 ----
    public static final String SERVICE_PACKAGE = "com.hsae.bluetoothservice";
    /**
     * Together with SERVICE_PACKAGE this forms the explicit component of the bind intent, so the
     * bind targets that one service class rather than resolving the action alone.
     */
    public static final String SERVICE_CLASS   = "com.hsae.bluetoothservice.service.BluetoothService";
    /** IBT manager 接口（绑定 intent 的 action）。 */
    public static final String ACTION_IBT = "com.hsae.bluetoothsdk.IBluetoothManager";

    private static final String IBT_CLASS = "com.hsae.bluetoothsdk.IBluetoothManager";
    /**
     * The nested Stub class name, using the binary '$' separator that Class.forName expects, whose
     * static asInterface turns the raw binder into a manager proxy.
     */
    private static final String IBT_STUB  = "com.hsae.bluetoothsdk.IBluetoothManager$Stub";
    private static final String DEV_CLASS = "com.hsae.bluetoothsdk.bean.BluetoothDevice";

    // ---- 设备 Value 常量 ----
    public static final int POWER_OFF = 0;
    /**
     * Only 0 and 1 are accepted from the POWER broadcast; any other value leaves the stored power
     * unchanged.
     */
    public static final int POWER_ON  = 1;

    /**
     * These values double as Device.state and Snapshot.connect. pullState merges the per-profile
     * statuses by letting later-listed states win, so FAILED outranks DISCONNECTING, which
     * outranks CONNECTING, which outranks CONNECTED.
     */
    public static final int CONN_DISCONNECTED = 0;
    public static final int CONN_CONNECTED    = 1;
    public static final int CONN_CONNECTING   = 2;
    public static final int CONN_DISCONNECTING= 3;
    public static final int CONN_FAILED       = 4;

    /**
     * Passed as the single int argument to getConnectStatus, which pullState calls once per
     * profile.
     */
    public static final int PROFILE_HFP = 1;
    public static final int PROFILE_A2DP= 2;

    /**
     * Sent by pair() as the int second argument of pairDevice.
     */
    public static final int PAIR_TYPE_DEFAULT = 0;

    // ---- 通话状态 ----
    public static final int CALL_HANG_UP         = 0;
    public static final int CALL_ACTIVE          = 1;
    public static final int CALL_CONNECT         = 2;
    public static final int CALL_CALLING         = 3;
    public static final int CALL_THIRD           = 4;
    public static final int CALL_SIRI_START      = 5;
    public static final int CALL_SIRI_OVERTIME   = 6;
    public static final int CALL_SIRI_STOP       = 7;
    public static final int CALL_THREE_WAY_SWITCH = 9;

    // ---- 广播 action ----
    public static final String ACTION_POWER        = "android.bluetooth.anw.action.POWER_STATUS";
    public static final String ACTION_CONNECT      = "android.bluetooth.anw.action.CONNECT_STATUS";
    public static final String ACTION_PAIR         = "android.bluetooth.anw.action.PAIR_STATUS";
    public static final String ACTION_PAIR_REQ     = "android.bluetooth.anw.action.PAIR_REQUEST";
    public static final String ACTION_CONNECT_REQ  = "android.bluetooth.anw.action.CONNECT_REQUEST";
    public static final String ACTION_A2DP_STREAM  = "android.bluetooth.anw.action.A2DP_STREAMSTATUS";
    public static final String ACTION_A2DP_PLAY    = "android.bluetooth.anw.action.A2DP_PLAYSTATUS";
    public static final String ACTION_A2DP_META    = "android.bluetooth.anw.action.A2DP_METADATA";
    public static final String ACTION_A2DP_POS     = "android.bluetooth.anw.action.A2DP_PLAYBACKPOS";
    public static final String ACTION_CALL         = "android.bluetooth.anw.action.CALL_STATUS";
    public static final String ACTION_MISS_CALL    = "android.bluetooth.anw.action.MISS_CALL";
    public static final String ACTION_A2DP_FEATURE = "android.bluetooth.anw.action.A2DP_FEATURE_SUPPORT";
    /** HFP_INDICATOR：用于取手机电量。 */
    public static final String ACTION_HFP_INDICATOR = "android.bluetooth.anw.action.HFP_INDICATOR";

    // ============================ 一致性快照（UI 只读这个）============================

    /** 单设备（name/address/status/connected）+ 显示字符串 */
    public static final class Device {
        /**
         * Either name or address may be null, but toDeviceList never keeps an entry where both are
         * null.
         */
        public String name;
        public String address;
        /** 原始 status：0/1/2/3/4 同 CONN_* */
        public int state = CONN_DISCONNECTED;
        // 是否处于连接（status=1 或与当前活动设备匹配）
        public boolean connected = false;

        /**
         * Leaves state at CONN_DISCONNECTED and connected false; toDeviceList fills those in after
         * reading the service's device object.
         */
        public Device(String n, String a) { name = n; address = a; }

        /** 人类可读（如 "name  (AA:BB:CC:DD:EE:FF)"）供列表项直接显示 */
        public String display() {
            // Examples: name "Phone" with address "AA:BB" gives "Phone  (AA:BB)". An empty name
            // falls back to the bare address. With neither, a fixed placeholder is returned, so
            // the result is never null.
            if (name != null && name.length() > 0) return name + (address != null ? ("  (" + address + ")") : "");
            if (address != null) return address;
            return "(未知设备)";
        }
    }

    /**
     * Serves both as the live state inside the engine (mSnap, touched only under mLock) and as the
     * detached copies handed to listeners. The -1 values mark readings never obtained, and most
     * fields keep their last value when a later read fails.
     */
    public static final class Snapshot {
        public int power = POWER_OFF;
        public int connect = CONN_DISCONNECTED;
        public boolean scanning = false;
        public boolean pairing = false;               // 配对是否在进行（发起配对或 PAIR_STATUS=2 时为 true）
        public List<Device> paired = new ArrayList<>();      // 已配对设备
        public List<Device> discovered = new ArrayList<>();  // 扫描到的设备
        public String connectedName;                  // 当前活动设备名（可能为 null）
        public String connectedAddr;                  // 当前活动设备地址（可能为 null）
        public boolean available = false;             // 服务已连上过
        public boolean bound = false;                 // 管理接口是否可用
        public String lastError;                      // 最近一次失败的错误文案
        public String localName;                      // 本机蓝牙名（getDeviceName / getLocalName）
        public String localAddress;                   // 本机 MAC（getLocalDeviceAddress / getLocalAddress）
        public int batteryCharge = -1;               // 电量；-1=未取到
        public boolean autoPowerOn;                   // 自动上电
        public int discoveryModel = -1;               // 可见模式；-1=未取到
        public int callState = CALL_HANG_UP;          // 通话状态（CALL_STATUS 广播 / getCallStatus）
        public String callNumber;                     // 当前通话号码（拿不到就 null）
        public String callName;                       // 当前通话联系人（拿不到就 null）
        // ---- 媒体/音乐（A2DP 广播或 getter）----
        public boolean a2dpConnected;                 // A2DP 是否已连
        public boolean a2dpPlaying;                   // A2DP 是否在播放
        public String musicTitle;                     // 蓝牙媒体标题（取不到就 null）
        public String musicArtist;                    // 蓝牙媒体艺人（取不到就 null）
    }

    /** 广播回调（主线程触发） */
    public interface BtListener {
        /**
         * Runs on the main thread with a fresh copy, so the receiver may keep or change it without
         * affecting the engine; exceptions thrown here are swallowed by emit.
         */
        void onBtChanged(Snapshot snap);
    }

    // ============================ 成员 ============================
    private final Context mAppCtx;
    /**
     * Every listener callback is posted through this handler, whatever thread produced the change.
     */
    private final Handler mUi = new Handler(Looper.getMainLooper());
    /**
     * Guards mSnap and the binding fields. setError and snapshot re-enter it from inside locked
     * blocks, which works because Java monitors are reentrant.
     */
    private final Object mLock = new Object();

    /**
     * The single live snapshot; code outside this class only ever sees copies made by snapshot().
     */
    private final Snapshot mSnap = new Snapshot();
    /**
     * Guarded by its own monitor rather than mLock, so registering a listener never waits on a
     * state update.
     */
    private final List<BtListener> mListeners = new ArrayList<>();

    // 绑定状态（全在 mLock 保护下赋值并读）
    private boolean mBindStarted = false;     // bindService 是否已发出
    private IBinder mBinder;                  // 原车服务 binder
    private Object mManager;                  // asInterface 后的 IBluetoothManager 代理
    private boolean mBound;                   // 管理接口是否可用

    // 首个设备对象的类（由 toDeviceList 记录）
    private Class<?> mDevClazz;

    /**
     * Holding the application context keeps bindService and registerReceiver from being tied to a
     * shorter-lived caller context.
     */
    public BtEngine(Context ctx) {
        mAppCtx = ctx.getApplicationContext();
    }

    // ============================ ServiceConnection ============================

    private final ServiceConnection mConn = new ServiceConnection() {
        // Android delivers this callback on the main thread. The manager is resolved here and
        // published under mLock, and the first full pull goes to the BtInit worker so the
        // reflective binder calls do not run on the main thread.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            CrashLog.step("BtEngine onServiceConnected：" + name);
            Object mgr = asInterface(service);
            synchronized (mLock) {
                mBinder = service;
                mManager = mgr;
                mBound = (mgr != null);
                mSnap.bound = mBound;
                // available becomes true even when asInterface failed. The UI can therefore tell
                // "service reached but interface unusable" (available true, bound false) apart
                // from "never connected".
                mSnap.available = true;
                if (mgr == null) {
                    mSnap.lastError = "已连上服务但 asInterface 返回 null（SDK 类加载失败）";
                } else {
                    mSnap.lastError = null;
                }
            }
            // 拉一次初始状态
            CrashLog.step("BtEngine 管理接口=" + (mgr != null ? mgr.getClass().getName() : "null"));
            // pullState does not notify by itself, so the emit that follows it is what delivers
            // the initial state.
            new Thread(new Runnable() {
                @Override
                public void run() { pullState(); emit(); }
            }, "BtInit").start();
        }

        // Clears the binder and manager so invokeVoid reports "not connected" from now on.
        // available, lastError and the last pulled values stay as they were. mBindStarted stays
        // set because Android keeps the binding active and may reconnect.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            CrashLog.step("BtEngine onServiceDisconnected：" + name);
            synchronized (mLock) {
                mBinder = null; mManager = null; mBound = false; mSnap.bound = false;
            }
            emit();
        }
    };

    /**
     * 原车 binder → IBluetoothManager.Stub.asInterface(binder)。
     *
     * 依次在 binder 自己的 loader、本类的 loader、系统 loader 里找 Stub；找到即反射 asInterface。
     * 失败返 null + 写 step 日志，绝不抛出。
     */
    private Object asInterface(IBinder service) {
        // A null binder yields null, which onServiceConnected treats as an unusable interface.
        if (service == null) return null;

        Class<?> stub = null;
        ClassLoader l;
        // The binder's own class loader is tried first, then this class's loader, then the system
        // loader; the first one that can see the Stub wins.
        l = service.getClass().getClassLoader();
        stub = loadClass(l, IBT_STUB);
        if (stub == null) stub = loadClass(BtEngine.class.getClassLoader(), IBT_STUB);
        if (stub == null) {
            ClassLoader sys = ClassLoader.getSystemClassLoader();
            stub = loadClass(sys, IBT_STUB);
        }
        if (stub == null) {
            CrashLog.step("BtEngine 找不到 " + IBT_STUB);
            return null;
        }
        try {
            // asInterface is static, hence the null receiver in invoke. Any reflection or
            // invocation error is logged and turned into null.
            Method asIf = stub.getMethod("asInterface", IBinder.class);
            return asIf.invoke(null, service);
        } catch (Throwable t) {
            CrashLog.step("BtEngine asInterface 失败：" + t);
            return null;
        }
    }

    /** Class.forName（不初始化）包 try/Throwable：不存在返 null，绝不抛。 */
    private static Class<?> loadClass(ClassLoader l, String name) {
        // initialize=false loads the class without running its static initializers. A null loader
        // or any Throwable, including LinkageError, yields null.
        if (l == null) return null;
        try { return Class.forName(name, false, l); }
        catch (Throwable t) { return null; }
    }

    // ============================ 生命周期 ============================

    /**
     * 发绑定 intent（action=ACTION_IBT，className=服务包）+ 注册广播。
     * bindService 返回 false 或抛异常时写 lastError，并允许再次 bind。
     */
    public void bind() {
        // mBindStarted makes repeated bind() calls a no-op while a bind is pending or established.
        // It is reset on failure so that a later bind() retries.
        synchronized (mLock) {
            if (mBindStarted) return;
            mBindStarted = true;
        }

        Intent it = new Intent(ACTION_IBT);
        it.setClassName(SERVICE_PACKAGE, SERVICE_CLASS);
        try {
            // BIND_AUTO_CREATE starts the service if needed. A false return means the system found
            // no matching service, so the flag is cleared and the error is published at once
            // through setError, which also emits.
            boolean ok = mAppCtx.bindService(it, mConn, Context.BIND_AUTO_CREATE);
            if (!ok) {
                CrashLog.step("BtEngine 绑定失败：bindService 返回 false（服务未安装？）");
                synchronized (mLock) { mBindStarted = false; }
                setError("原车蓝牙服务不可用（" + SERVICE_PACKAGE + " 未安装）");
            } else {
                CrashLog.step("BtEngine 已开始绑定原车蓝牙服务");
            }
        } catch (Throwable t) {
            CrashLog.step("BtEngine 绑定异常：" + t);
            synchronized (mLock) { mBindStarted = false; }
            setError("绑定原车蓝牙服务异常：" + t.getClass().getSimpleName());
        }

        // The receiver is registered even when binding failed, so broadcast-driven fields still
        // update without a manager.
        registerReceiver();
    }

    /** 在后台线程重新拉状态并广播（不重绑）。 */
    public void refresh() {
        // Each call starts a new thread, so concurrent refreshes can overlap. Each one writes its
        // results under mLock in a single block, and the last to finish wins.
        new Thread(new Runnable() {
            @Override
            public void run() { pullState(); emit(); }
        }, "BtRefresh").start();
    }

    /** 解绑服务 + 注销广播，释放引用。 */
    public void unbind() {
        // Both calls throw IllegalArgumentException when nothing is bound or registered. Those
        // errors are ignored so unbind() can be called in any state.
        try { mAppCtx.unbindService(mConn); } catch (Throwable ignore) {}
        try { mAppCtx.unregisterReceiver(mReceiver); } catch (Throwable ignore) {}
        // Resetting mBindStarted lets a later bind() start over. available and the pulled values
        // keep their last contents.
        synchronized (mLock) {
            mBinder = null; mManager = null; mBound = false; mBindStarted = false;
            mSnap.bound = false;
        }
        emit();
    }

    public void addListener(BtListener l) {
        if (l == null) return;
        // Duplicates are ignored, so the same listener is never notified twice per emit.
        synchronized (mListeners) { if (!mListeners.contains(l)) mListeners.add(l); }
    }
    public void removeListener(BtListener l) {
        if (l == null) return;
        synchronized (mListeners) { mListeners.remove(l); }
    }

    /** 取一份独立快照（UI 读完即用，emit 只发这个 POJO） */
    public Snapshot snapshot() {
        // Scalar fields are copied one by one and both lists are new ArrayLists, so callers can
        // change the lists freely. The Device objects inside are the same instances as in the live
        // snapshot. Any new Snapshot field must be copied here, or the copies will carry its
        // default value.
        synchronized (mLock) {
            Snapshot s = new Snapshot();
            s.power = mSnap.power;
            s.connect = mSnap.connect;
            s.scanning = mSnap.scanning;
            s.pairing = mSnap.pairing;
            s.connectedName = mSnap.connectedName;
            s.connectedAddr = mSnap.connectedAddr;
            s.available = mSnap.available;
            s.bound = mSnap.bound;
            s.localName = mSnap.localName;
            s.localAddress = mSnap.localAddress;
            s.batteryCharge = mSnap.batteryCharge;
            s.autoPowerOn = mSnap.autoPowerOn;
            s.discoveryModel = mSnap.discoveryModel;
            s.callState = mSnap.callState;
            s.callNumber = mSnap.callNumber;
            s.callName = mSnap.callName;
            s.a2dpConnected = mSnap.a2dpConnected;
            s.a2dpPlaying = mSnap.a2dpPlaying;
            s.musicTitle = mSnap.musicTitle;
            s.musicArtist = mSnap.musicArtist;
            s.lastError = mSnap.lastError;
            s.paired = new ArrayList<>(mSnap.paired);
            s.discovered = new ArrayList<>(mSnap.discovered);
            return s;
        }
    }

    // ============================ 指令（全 try/catch；失败不抛、不静默）============================

    public void powerOn()  { invokeVoid(new String[]{"btPowerOn"},  null); refresh(); }

    /**
     * powerOn and powerOff follow the command with refresh() because the command returns nothing.
     * The new power value comes from getPowerStatus or a POWER broadcast.
     */
    public void powerOff() { invokeVoid(new String[]{"btPowerOff"}, null); refresh(); }

    /**
     * A null name is dropped silently. No refresh follows, so localName changes only on the next
     * pull.
     */
    public void setName(String btName) {
        if (btName == null) return;
        invokeVoid(new String[]{"setBtName"}, new Class[]{String.class}, btName);
    }

    /** 开始扫描：调 search() 并把 scanning 置 true */
    public void startScan() {
        // scanning is set after the call returns, even when invokeVoid recorded an error. The next
        // pull overwrites it from isSearching when that getter exists.
        invokeVoid(new String[]{"search"}, null);
        synchronized (mLock) { mSnap.scanning = true; }
        emit();
    }
    /**
     * Mirrors startScan: scanning is cleared locally whatever the outcome of the call.
     */
    public void stopScan() {
        invokeVoid(new String[]{"stopSearch"}, null);
        synchronized (mLock) { mSnap.scanning = false; }
        emit();
    }

    /**
     * 向原车蓝牙下发配对请求，随后将 snap.pairing 设 true；
     * 结束由 PAIR_STATUS 广播更新。
     */
    public void pair(String address) {
        // A null address is ignored without setting an error.
        if (address == null) return;
        invokeVoid(new String[]{"pairDevice"}, new Class[]{String.class, int.class},
                address, PAIR_TYPE_DEFAULT);
        synchronized (mLock) {
            // pairing stays true until a PAIR broadcast with value 1 arrives or a pull finds
            // isParing false.
            mSnap.pairing = true;
        }
        emit();
    }

    /** 解配：调 removePair 后刷新状态 */
    public void unpair(String address) {
        // The refresh after removePair re-reads getPairedDevices, which replaces the whole paired
        // list.
        if (address == null) return;
        invokeVoid(new String[]{"removePair"}, new Class[]{String.class}, address);
        refresh();
    }

    public void connect(String address) {
        if (address == null) return;
        invokeVoid(new String[]{"connect"}, new Class[]{String.class}, address);
        refresh();
    }

    /**
     * disConnect takes no address; refresh() then re-reads the merged connection status.
     */
    public void disconnect() {
        invokeVoid(new String[]{"disConnect"}, null);
        refresh();
    }

    /** 同意（true）/拒绝（false）配对 */
    public void acceptPair(String address, boolean accept) {
        // Looked up with the exact signature (String, boolean); the boolean picks accept or
        // reject.
        if (address == null) return;
        invokeVoid(new String[]{"acceptPair"}, new Class[]{String.class, boolean.class}, address, accept);
    }

    /**
     * The index is forwarded unchanged as the only int parameter.
     */
    public void acceptConnect(int index) {
        invokeVoid(new String[]{"acceptConnect"}, new Class[]{int.class}, index);
    }
    public void rejectConnect(int index) {
        invokeVoid(new String[]{"rejectConnect"}, new Class[]{int.class}, index);
    }

    // ============================ 扩展：通话 ============================

    public void answer()  { invokeVoid(new String[]{"answer"}, null); }
    public void hungup()  {
        // The boolean argument goes to Method.invoke boxed, and invoke unboxes it to the primitive
        // parameter.
        invokeVoid(new String[]{"hungup"}, new Class[]{boolean.class}, Boolean.FALSE);
    }
    public void reDial()  { invokeVoid(new String[]{"reDial"}, null); }
    /** 拨号：向指定号码拨出 */
    public void dial(String number) {
        if (number == null) return;
        invokeVoid(new String[]{"dial"}, new Class[]{String.class}, number);
    }
    /** 发送 DTMF 码 */
    public void dtmf(String code) {
        if (code == null) return;
        invokeVoid(new String[]{"setDTMFCode"}, new Class[]{String.class}, code);
    }
    /** 多方通话操作 */
    public void callWaiting(int mode) {
        invokeVoid(new String[]{"callWaiting"}, new Class[]{int.class}, mode);
    }

    // ============================ 扩展：音乐控制 ============================

    public void musicPlay()  { invokeVoid(new String[]{"play"}, null); }
    /**
     * These media commands take no arguments and trigger no refresh; a2dpPlaying changes only
     * through the A2DP_PLAY broadcast or the next pull.
     */
    public void musicPause() { invokeVoid(new String[]{"pause"}, null); }
    public void musicNext()  { invokeVoid(new String[]{"next"}, null); }
    public void musicPrev()  { invokeVoid(new String[]{"previous"}, null); }
    /** 快进/快退 */
    public void musicFastForward(boolean isPress)  { invokeVoid(new String[]{"fastForward"}, new Class[]{boolean.class}, isPress); }
    /**
     * getMethod matches names exactly, so this candidate's all-lowercase "fastbackward" spelling
     * is the one looked up.
     */
    public void musicFastBackward(boolean isPress) { invokeVoid(new String[]{"fastbackward"}, new Class[]{boolean.class}, isPress); }
    public void mute()   { invokeVoid(new String[]{"mute"}, null); }
    public void unmute() { invokeVoid(new String[]{"unmute"}, null); }
    /** 媒体播放模式切换 */
    public void musicSetPlayMode(int mode) {
        // mode is forwarded unchanged as the int parameter.
        invokeVoid(new String[]{"setPlayMode"}, new Class[]{int.class}, mode);
    }

    // ============================ 扩展：设备连接扩展 ============================

    public void connectA2dp(String address) {
        if (address == null) return;
        invokeVoid(new String[]{"connectA2dp"}, new Class[]{String.class}, address);
    }
    public void connectHfp(String address) {
        if (address == null) return;
        invokeVoid(new String[]{"connectHfp"}, new Class[]{String.class}, address);
    }
    public void transferAudio(int profile) {
        invokeVoid(new String[]{"transferAudio"}, new Class[]{int.class}, profile);
    }

    // ============================ 扩展：系统设置 ============================

    public void setAutoPowerOn(boolean on) {
        // Neither of these setters refreshes or writes the snapshot.
        invokeVoid(new String[]{"setAutoPowerOn"}, new Class[]{boolean.class}, on);
    }
    public void setDiscoveryModel(int model) {
        invokeVoid(new String[]{"setDiscoveryModel"}, new Class[]{int.class}, model);
    }

    /** 列出当前 IBluetoothManager 对象的 public 方法名（排序），供 UI 诊断面板排查用。 */
    public List<String> dumpManagerMethods() {
        // The manager is read once under mLock and then inspected without the lock. getMethods()
        // returns public methods including inherited ones such as those of Object, and overloads
        // repeat a name, so the sorted list can hold duplicates.
        Object mgr;
        synchronized (mLock) { mgr = mManager; }
        List<String> out = new ArrayList<>();
        if (mgr == null) return out;
        for (Method m : mgr.getClass().getMethods()) {
            out.add(m.getName());
        }
        Collections.sort(out);
        return out;
    }

    // ============================ 内部：方法名多版本探测 ============================

    /**
     * 按优先级尝试多个可能的方法名/参数签名，命中第一个就调用。
     * 全 try/catch；失败不抛，只回显 lastError。
     */
    private void invokeVoid(String[] candidates, Class<?>[] paramTypes, Object... args) {
        // 前置：manager 不在线时直接回显
        Object mgr;
        // The manager reference is captured under the lock and used afterwards without it, so a
        // disconnect during the call does not clear it mid-call.
        synchronized (mLock) {
            mgr = mManager;
            if (mgr == null) {
                setError("蓝牙服务未连接，指令未发送");
                return;
            }
        }
        // Empty paramTypes means a no-argument lookup; args is then the empty varargs array.
        if (paramTypes == null) paramTypes = new Class[0];
        // The exact lookup comes first; for example, pair() searches pairDevice(String, int)
        // directly.
        Method m = findMethod(mgr.getClass(), candidates, paramTypes);
        // 精确签名找不到就按参数个数试几种常见签名
        if (m == null) m = findMethodLenient(mgr.getClass(), candidates, args);
        // Only candidates[0] appears in the user-facing error. The log lists every candidate plus
        // the parameter types, such as "(String,int)".
        if (m == null) {
            // 所有候选名都找不到 = 该版 SDK 没这方法；不假装成功。
            CrashLog.step("BtEngine 未找到方法：" + join(candidates) + "；参数=" + joinTypes(paramTypes));
            setError("找不到接口方法：" + candidates[0]);
            return;
        }
        try {
            // Method.invoke accepts a null argument array for a no-arg method; otherwise args is
            // passed as it is. Any return value is discarded.
            Object[] realArgs = (paramTypes.length == 0) ? null : args;
            m.invoke(mgr, realArgs);
            CrashLog.step("BtEngine 调成功：" + m.getName());
        } catch (Throwable t) {
            CrashLog.step("BtEngine 调 " + m.getName() + " 失败：" + t);
            setError("指令执行失败：" + m.getName() + " → " + t.getClass().getSimpleName());
        }
    }

    /* ---------------------- 反射辅助 ---------------------- */

    private static Method findMethod(Class<?> cls, String[] candidates, Class<?>[] paramTypes) {
        // Candidates are tried in array order and the first name with exactly these parameter
        // types wins. getMethod finds only public methods.
        for (String name : candidates) {
            try {
                return cls.getMethod(name, paramTypes);
            } catch (Throwable ignore) { /* 换下一个候选 */ }
        }
        return null;
    }

    /**
     * 降级查找：对每个候选名依次试几种常见签名（String,int / String,boolean / int / 无参），
     * 只试参数个数与 args 一致的签名。
     */
    private static Method findMethodLenient(Class<?> cls, String[] candidates, Object[] args) {
        // Worked case: a call with one argument skips both two-element signatures and the empty
        // one, and tries only (int). A no-arg call skips everything except the empty signature.
        List<Class<?>[]> sigs = new ArrayList<>();
        sigs.add(new Class<?>[]{String.class, int.class});
        sigs.add(new Class<?>[]{String.class, boolean.class});
        sigs.add(new Class<?>[]{int.class});
        sigs.add(new Class<?>[0]);
        for (String name : candidates) {
            for (Class<?>[] sig : sigs) {
                // The empty signature is allowed only when no arguments were supplied, and a
                // non-empty one only when the argument count matches. Parameter types are not
                // compared against the arguments.
                if (sig.length == 0 && args != null && args.length > 0) continue;
                if (sig.length > 0 && (args == null || args.length != sig.length)) continue;
                try {
                    return cls.getMethod(name, sig);
                } catch (Throwable ignore) { /* try next */ }
            }
        }
        return null;
    }

    /**
     * Joins candidates with "/" for log text; {"getDeviceName","getLocalName"} gives
     * "getDeviceName/getLocalName".
     */
    private static String join(String[] arr) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.length; i++) {
            if (i > 0) sb.append("/");
            sb.append(arr[i]);
        }
        return sb.toString();
    }

    /**
     * Formats parameter types like "(String,int)"; a null or empty array gives "()".
     */
    private static String joinTypes(Class<?>[] types) {
        if (types == null || types.length == 0) return "()";
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < types.length; i++) {
            if (i > 0) sb.append(",");
            sb.append(types[i].getSimpleName());
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Any missing or non-numeric result, including a failed lookup or invocation, comes back as
     * null, which pullState reads as "keep the old value".
     */
    private Integer invokeInt(Object target, String[] candidates, Class<?>[] paramTypes, Object... args) {
        Object r = call(target, candidates, paramTypes, args);
        return toInteger(r);
    }

    /**
     * A Boolean result is returned as it is. A number maps to true when non-zero, so Integer 2
     * becomes true and 0 becomes false. Anything else is null.
     */
    private Boolean invokeBool(Object target, String[] candidates, Class<?>[] paramTypes, Object... args) {
        Object r = call(target, candidates, paramTypes, args);
        if (r instanceof Boolean) return (Boolean) r;
        Integer i = toInteger(r);
        return (i != null) ? Boolean.valueOf(i != 0) : null;
    }

    /**
     * A non-String result is converted with String.valueOf; only a null result, which every
     * failure path of call() produces, yields null.
     */
    private String invokeString(Object target, String[] candidates, Class<?>[] paramTypes, Object... args) {
        Object r = call(target, candidates, paramTypes, args);
        if (r instanceof String) return (String) r;
        if (r != null) return String.valueOf(r);
        return null;
    }

    /**
     * Never returns null: a failed call or a non-List result becomes an empty list.
     */
    private List<Device> invokeDeviceList(Object target, String[] candidates, Class<?>[] paramTypes, Object... args) {
        Object r = call(target, candidates, paramTypes, args);
        return toDeviceList(r);
    }

    /** 先试无参 getter，再试推导出的字段名（name / mName / mname / 原名）。失败返 null。 */
    private static Object getGetterObj(Object obj, String[] getterNames) {
        // Getter lookup uses public no-arg methods. The field fallback uses getDeclaredField,
        // which sees fields of any visibility but only those declared on the object's own class,
        // not on its superclasses.
        Class<?> c = obj.getClass();
        for (String name : getterNames) {
            try {
                Method m = c.getMethod(name);
                return m.invoke(obj);
            } catch (Throwable ignore) { /* try next */ }
        }
        // 字段降级
        for (String name : getterNames) {
            // The field name drops the first three characters ("get") and lowercases the next one.
            // For example, "getMac" gives "mac", which is then tried as "mac", "mMac", "mmac" and
            // "getMac".
            String fname = Character.toLowerCase(name.charAt(3)) + name.substring(4);
            for (String tryName : new String[]{fname, "m" + capitalize(fname), "m" + fname, name}) {
                try {
                    Field f = c.getDeclaredField(tryName);
                    // setAccessible lets private fields be read. If the runtime refuses, the
                    // Throwable is caught and the next name is tried.
                    f.setAccessible(true);
                    return f.get(obj);
                } catch (Throwable ignore) { /* try next */ }
            }
        }
        return null;
    }

    /**
     * Upper-cases only the first character; null and empty strings are returned unchanged.
     */
    private static String capitalize(String s) {
        return (s == null || s.isEmpty()) ? s : (Character.toUpperCase(s.charAt(0)) + s.substring(1));
    }

    /**
     * Same conversion rule as invokeString: a non-String value becomes its String.valueOf text.
     */
    private static String getGetterStr(Object obj, String[] getterNames) {
        Object v = getGetterObj(obj, getterNames);
        if (v instanceof String) return (String) v;
        if (v != null) return String.valueOf(v);
        return null;
    }

    /**
     * Every typed read in pullState goes through here. It never touches lastError, so a missing or
     * failing getter only leaves a log line and a null.
     */
    private Object call(Object target, String[] candidates, Class<?>[] paramTypes, Object... args) {
        if (paramTypes == null) paramTypes = new Class[0];
        Method m = findMethod(target.getClass(), candidates, paramTypes);
        // The lenient lookup checks only the argument count, so it is given a null-filled array of
        // the right length.
        if (m == null) m = findMethodLenient(target.getClass(), candidates, (paramTypes.length == 0) ? null : new Object[paramTypes.length]);
        if (m == null) {
            CrashLog.step("BtEngine call 未找到：" + join(candidates));
            return null;
        }
        try {
            // When types were given but no args, nulls are passed. Example: getConnectStatus with
            // {int.class} and args {PROFILE_HFP} is invoked with [1].
            Object[] realArgs = (paramTypes.length == 0) ? null : (args != null && args.length > 0 ? args : new Object[paramTypes.length]);
            return m.invoke(target, realArgs);
        } catch (Throwable t) {
            CrashLog.step("BtEngine call " + m.getName() + " 失败：" + t);
            return null;
        }
    }

    /** 把 Integer/Short/Byte/Long 归一为 Integer；Boolean 转 0/1；其它返 null。 */
    private Integer toInteger(Object v) {
        // Each boxed numeric type is narrowed to int; a Long is cast and keeps its low 32 bits.
        // Boolean true and false become 1 and 0.
        if (v instanceof Integer) return (Integer) v;
        if (v instanceof Boolean) return ((Boolean) v) ? 1 : 0;
        if (v instanceof Short) return (int) (Short) v;
        if (v instanceof Byte) return (int) (Byte) v;
        if (v instanceof Long) return (int) (long) (Long) v;
        return null;
    }

    /**
     * List 中每个非空项按 getter/字段取 name/address/status，统一吐 List&lt;Device&gt;；
     * name 与 address 都取不到的项跳过。
     */
    private List<Device> toDeviceList(Object v) {
        // Only a java.util.List is read; null, arrays and other collections all give an empty
        // list.
        List<Device> out = new ArrayList<>();
        if (v == null) return out;
        if (v instanceof List) {
            for (Object o : (List<?>) v) {
                if (o == null) continue;
                Device d = new Device(null, null);
                // Records the class of the first non-null element seen and keeps it across later
                // calls.
                if (mDevClazz == null) mDevClazz = o.getClass();
                String name = getGetterStr(o, new String[]{"getName", "getDeviceName"});
                String addr = getGetterStr(o, new String[]{"getMac", "getAddress"});
                // Status falls back from getStatus to getState and then to the derived field
                // names. A missing or non-numeric status counts as CONN_DISCONNECTED.
                Integer st = toInteger(getGetterObj(o, new String[]{"getStatus", "getState"}));
                d.name = name; d.address = addr;
                d.state = (st != null) ? st : CONN_DISCONNECTED;
                d.connected = (d.state == CONN_CONNECTED);
                // Example: an element with a null name, address "AA:BB" and status 1 becomes a
                // connected Device. An element with neither name nor address is dropped.
                if (d.name != null || d.address != null) out.add(d);
            }
        }
        return out;
    }

    /* ---------------------- 广播接收 ---------------------- */

    private void registerReceiver() {
        // All actions go into one filter. A registration error is only logged, and the engine then
        // relies on pulls alone.
        try {
            IntentFilter f = new IntentFilter();
            f.addAction(ACTION_POWER);
            f.addAction(ACTION_CONNECT);
            f.addAction(ACTION_PAIR);
            f.addAction(ACTION_PAIR_REQ);
            f.addAction(ACTION_CONNECT_REQ);
            f.addAction(ACTION_A2DP_STREAM);
            f.addAction(ACTION_A2DP_PLAY);
            f.addAction(ACTION_A2DP_META);
            f.addAction(ACTION_A2DP_POS);
            f.addAction(ACTION_CALL);
            f.addAction(ACTION_MISS_CALL);
            f.addAction(ACTION_A2DP_FEATURE);
            f.addAction(ACTION_HFP_INDICATOR);
            // 注册失败只记日志，不抛
            mAppCtx.registerReceiver(mReceiver, f);
        } catch (Throwable t) {
            CrashLog.step("BtEngine 注册广播失败：" + t);
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without an action are ignored entirely, with no emit.
            if (intent == null || intent.getAction() == null) return;
            final String act = intent.getAction();
            CrashLog.stepFast("BtEngine 收到广播：" + act);
            // handleBroadcast updates the live snapshot first, and the emit afterwards copies it,
            // so listeners see this broadcast's change. Registered actions with no branch in
            // handleBroadcast only cause an emit of the unchanged state.
            handleBroadcast(act, intent);
            // 需要完整 refresh 的 action 走 refresh，其它只 emit 增量
            if (needsFullRefresh(act)) refresh(); else emit();
        }
    };

    /** 目前没有 action 需要完整 refresh。 */
    private static boolean needsFullRefresh(String act) {
        // Returns false for every action, so each accepted broadcast ends in emit() and never
        // triggers a pull.
        return false;
    }

    /** 按 action 从 extras 中取字段增量更新 snapshot（只改能拿到的） */
    private void handleBroadcast(String act, Intent intent) {
        // Each branch reads its value under several key spellings through extraInt, where -1 means
        // no key matched.
        if (ACTION_POWER.equals(act)) {
            int v = extraInt(intent, "Value", "value", "state", "status");
            // Out-of-range values, including the -1 for a missing extra, leave power untouched.
            if (v == POWER_OFF || v == POWER_ON) {
                synchronized (mLock) { mSnap.power = v; }
            }
        } else if (ACTION_CONNECT.equals(act)) {
            int v = extraInt(intent, "Value", "value", "state", "status");
            // Any non-negative value is stored, including values outside the CONN_* range.
            if (v >= 0) synchronized (mLock) { mSnap.connect = v; }
            // 活动设备名/地址由 pullState 补齐
        } else if (ACTION_PAIR.equals(act)) {
            int v = extraInt(intent, "Value", "value", "state", "status");
            synchronized (mLock) {
                // Value 1 ends pairing and 2 starts it; any other value, including a missing
                // extra, leaves the flag as it was.
                if (v == 1) mSnap.pairing = false;
                else if (v == 2) mSnap.pairing = true;
            }
        } else if (ACTION_A2DP_STREAM.equals(act)) {
            int v = extraInt(intent, "Value", "value", "status", "state");
            // A missing extra (-1) or any value other than 1 sets a2dpConnected to false.
            synchronized (mLock) { mSnap.a2dpConnected = (v == 1); }
        } else if (ACTION_A2DP_PLAY.equals(act)) {
            int v = extraInt(intent, "Value", "value", "status", "state");
            synchronized (mLock) { mSnap.a2dpPlaying = (v == 1); }
        } else if (ACTION_A2DP_META.equals(act)) {
            // 音乐元数据：取 title/artist（多个候选 key）
            String title = extraStr(intent, "title", "Title", "track", "Track", "name");
            // Artist falls back to the album keys. Each field is updated only when some key
            // matched, so an update that carries only a title keeps the previous artist.
            String artist = extraStr(intent, "artist", "Artist", "album", "Album");
            synchronized (mLock) {
                if (title != null) mSnap.musicTitle = title;
                if (artist != null) mSnap.musicArtist = artist;
            }
        } else if (ACTION_CALL.equals(act)) {
            // 通话状态 + 号码/联系人（多个候选 key）
            int v = extraInt(intent, "Value", "value", "state", "status", "callState", "CallState");
            // Number and name from earlier broadcasts are kept when absent here; callState accepts
            // any non-negative value.
            String num = extraStr(intent, "number", "Number", "addr", "Addr", "phone");
            String nm = extraStr(intent, "name", "Name", "contact");
            synchronized (mLock) {
                if (v >= 0) mSnap.callState = v;
                if (num != null) mSnap.callNumber = num;
                if (nm != null) mSnap.callName = nm;
            }
        } else if (ACTION_HFP_INDICATOR.equals(act)) {
            // 指示器 id 缺省或为 2 时把 value 当电量
            int idx = extraInt(intent, "id", "indicator", "type", "Indicator", "Type", "IndId");
            // Battery example: extras {"id":2,"value":4} store 4. With no id key, idx is -1 and
            // the value is stored too. An extra of {"id":3} is ignored.
            int v = extraInt(intent, "Value", "value", "level", "Level", "state");
            CrashLog.stepFast("BtEngine HFP_INDICATOR：id=" + idx + " value=" + v);
            if (v >= 0 && (idx <= 0 || idx == 2)) {
                synchronized (mLock) { mSnap.batteryCharge = v; }
            }
        }
    }

    /* ---------------------- 主动拉取当前状态 ---------------------- */

    private void pullState() {
        // 管理接口为空就没什么可拉的
        try {
            // The manager is sampled once. The getters below all run without holding mLock, and
            // any Throwable in the whole pull lands in the catch.
            Object mgr;
            synchronized (mLock) { mgr = mManager; }
            if (mgr == null) return;

            // ---------- 拉取（仅读）----------
            Integer   power = invokeInt(mgr, new String[]{"getPowerStatus"}, null);

            // 连接状态按 profile 分别取：getConnectStatus(PROFILE_HFP) / getConnectStatus(PROFILE_A2DP)
            Integer connHfp   = invokeInt(mgr, new String[]{"getConnectStatus"},
                    new Class<?>[]{int.class}, PROFILE_HFP);
            Integer connA2dp  = invokeInt(mgr, new String[]{"getConnectStatus"},
                    new Class<?>[]{int.class}, PROFILE_A2DP);
            // 合并两路状态：取数值较大者（FAILED > DISCONNECTING > CONNECTING > CONNECTED > DISCONNECTED）
            int connNew = CONN_DISCONNECTED;
            // connNew starts as disconnected, and these checks run from CONNECTED up to FAILED so
            // later matches override earlier ones. HFP=1 with A2DP=2 yields CONNECTING, and two
            // null results yield DISCONNECTED. Values outside these four states are ignored.
            if (connHfp != null && connHfp == CONN_CONNECTED) connNew = CONN_CONNECTED;
            if (connA2dp != null && connA2dp == CONN_CONNECTED) connNew = CONN_CONNECTED;
            if (connHfp != null && connHfp == CONN_CONNECTING) connNew = CONN_CONNECTING;
            if (connA2dp != null && connA2dp == CONN_CONNECTING) connNew = CONN_CONNECTING;
            if (connHfp != null && connHfp == CONN_DISCONNECTING) connNew = CONN_DISCONNECTING;
            if (connA2dp != null && connA2dp == CONN_DISCONNECTING) connNew = CONN_DISCONNECTING;
            if (connHfp != null && connHfp == CONN_FAILED) connNew = CONN_FAILED;
            if (connA2dp != null && connA2dp == CONN_FAILED) connNew = CONN_FAILED;

            // Name and address are handled separately; a null result leaves the previous value in
            // the snapshot.
            String connName = invokeString(mgr,
                    new String[]{"getConnectDeviceName"}, null);
            String connAddr = invokeString(mgr,
                    new String[]{"getConnectDeviceAddress"}, null);

            // Both flags go through invokeBool, so a numeric answer counts as true when non-zero.
            Boolean sched   = invokeBool(mgr, new String[]{"isSearching"}, null);
            Boolean paring  = invokeBool(mgr, new String[]{"isParing"},   null);

            // Always a list, possibly empty, so the paired list below is replaced on every pull
            // that gets this far.
            List<Device> paired = invokeDeviceList(mgr,
                    new String[]{"getPairedDevices"}, null);

            // 本机蓝牙名/地址：候选方法哪个有就用哪个，拿不到留 null。
            String localName = invokeString(mgr,
                    new String[]{"getDeviceName", "getLocalName"}, null);
            // The first candidate that exists with no parameters is used; the local name above
            // follows the same rule.
            String localAddr = invokeString(mgr,
                    new String[]{"getLocalDeviceAddress", "getLocalAddress"}, null);

            // 电量：拿不到就保持原值
            Integer batt = invokeInt(mgr,
                    new String[]{"getBatteryCharge"}, null);

            // 媒体/音乐：SDK 有这些 getter 就抓，找不到保持原值。
            Boolean a2dpConn = invokeBool(mgr,
                    new String[]{"isA2dpConnected", "isBtMediaConnected"}, null);
            // Each media getter has several candidate names. A null result keeps the value that
            // came from broadcasts.
            Boolean playing  = invokeBool(mgr,
                    new String[]{"isPlaying", "getPlayStatus"}, null);
            String musicTitle = invokeString(mgr,
                    new String[]{"getMusicTitle", "getTrackName", "getTitle"}, null);
            String musicArtist = invokeString(mgr,
                    new String[]{"getMusicArtist", "getArtistName", "getArtist"}, null);

            // 通话状态
            Integer callState = invokeInt(mgr,
                    new String[]{"getCallStatus"}, null);

        // ---------- 写回（全程持锁，防半新半旧）----------
        synchronized (mLock) {
            // All results are written in one synchronized block, so a concurrent snapshot() never
            // sees old and new values from this pull mixed.
            if (power != null) mSnap.power = power;
            // Unlike the other fields, connect is overwritten every time with the merged value.
            mSnap.connect = connNew;
            if (connName != null) mSnap.connectedName = connName;
            if (connAddr != null) mSnap.connectedAddr = connAddr;
            if (sched != null) mSnap.scanning = sched;
            if (paring != null) mSnap.pairing = paring;
            if (paired != null) {
                // 已配对列表里标一遍活动设备（connected=true）
                for (Device d : paired) {
                    // A paired device is marked active only when the merged status is CONNECTED
                    // and its address or its name matches the active device. For example, connAddr
                    // "AA:BB" matches a Device with address "AA:BB" even when the names differ.
                    boolean isActive = (connNew == CONN_CONNECTED)
                            && ((connAddr != null && connAddr.equals(d.address))
                                || (connName != null && connName.equals(d.name)));
                    // A device already reported connected by its own status stays connected; this
                    // step only ever adds the mark.
                    d.connected = isActive || d.connected;
                    if (isActive) d.state = CONN_CONNECTED;
                }
                mSnap.paired = paired;
            }
            if (localName != null) mSnap.localName = localName;
            if (localAddr != null) mSnap.localAddress = localAddr;
            if (batt != null) mSnap.batteryCharge = batt;
            if (a2dpConn != null) mSnap.a2dpConnected = a2dpConn;
            if (playing != null)  mSnap.a2dpPlaying = playing;
            if (musicTitle != null) mSnap.musicTitle = musicTitle;
            if (musicArtist != null) mSnap.musicArtist = musicArtist;
            if (callState != null) mSnap.callState = callState;
            // Set on every pull that reaches this block, even when no getter returned anything.
            mSnap.available = true;
        }
        } catch (Throwable t) {
            // 拉状态失败：记录错误，不崩启动器
            CrashLog.step("BtEngine pullState 异常（已忽略，不影响启动器主进程）：" + t);
            // Only lastError is written here; the emit() that the caller runs afterwards delivers
            // it.
            synchronized (mLock) {
                mSnap.lastError = "拉取蓝牙状态失败："
                        + t.getClass().getSimpleName();
            }
        }
    }

    /* ---------------------- 广播 extra 取值（多个候选 key）---------------------- */

    /** 布尔 extra：每个名字依次试原名、小写、大写。找不到返 false。 */
    private boolean extraBool(Intent i, String... names) {
        // For each name, the exact key is tried, then its lower-case and upper-case forms, before
        // moving on to the next name. Only Boolean values count, so values of other types are
        // skipped.
        Bundle ex = i.getExtras();
        if (ex != null) {
            for (String nm : names) {
                Object v = ex.get(nm);
                if (v instanceof Boolean) return (Boolean) v;
                for (String variant : new String[]{nm.toLowerCase(), nm.toUpperCase()}) {
                    Object w = ex.get(variant);
                    if (w instanceof Boolean) return (Boolean) w;
                }
            }
        }
        return false;
    }

    /**
     * The first pass checks exact keys in order and accepts Integer or Boolean (true is 1, false
     * is 0). The second pass retries each name in exact, lower and upper case but accepts only
     * Integer. Example: extras {"VALUE":3} with names "Value","value" give 3 in the second pass
     * through toUpperCase. A result of -1 means nothing matched.
     */
    private int extraInt(Intent i, String... names) {
        Bundle ex = i.getExtras();
        if (ex != null) {
            for (String nm : names) {
                Object v = ex.get(nm);
                if (v instanceof Integer) return (Integer) v;
                if (v instanceof Boolean) return ((Boolean) v) ? 1 : 0;
            }
        }
        // 试一遍小写/大写
        if (ex != null) {
            for (String nm : names) {
                for (String variant : new String[]{nm, nm.toLowerCase(), nm.toUpperCase()}) {
                    Object v = ex.get(variant);
                    if (v instanceof Integer) return (Integer) v;
                }
            }
        }
        return -1;
    }

    /** 字符串 extra：每个名字先试原名（任意类型转字符串），再试小写/大写的 String。找不到返 null。 */
    private static String extraStr(Intent i, String... names) {
        // Example: a title stored as an Integer under "title" is returned as its text. If "title"
        // is absent, "TITLE" is tried, and only as a String, before "Title".
        Bundle ex = i.getExtras();
        if (ex != null) {
            for (String nm : names) {
                Object v = ex.get(nm);
                if (v instanceof String) return (String) v;
                if (v != null) return String.valueOf(v);
                for (String variant : new String[]{nm.toLowerCase(), nm.toUpperCase()}) {
                    Object w = ex.get(variant);
                    if (w instanceof String) return (String) w;
                }
            }
        }
        return null;
    }

    /* ---------------------- 错误回显 ---------------------- */

    private void setError(String msg) {
        // lastError is replaced, never appended. It stays until a new error or a successful
        // onServiceConnected clears it.
        synchronized (mLock) { mSnap.lastError = msg; }
        emit();
    }

    /* ---------------------- emit：主线程回调 ---------------------- */

    private void emit() {
        // The copy is taken on the calling thread, so the posted runnable delivers the state as of
        // this call even if more changes land before it runs.
        final Snapshot snap = snapshot();
        mUi.post(new Runnable() {
            @Override
            public void run() {
                // Listeners are iterated under their monitor on the main thread. Each listener's
                // exceptions are swallowed, so one failing listener does not stop the others.
                synchronized (mListeners) {
                    for (BtListener l : mListeners) {
                        try { l.onBtChanged(snap); } catch (Throwable ignore) {}
                    }
                }
            }
        });
    }
}
