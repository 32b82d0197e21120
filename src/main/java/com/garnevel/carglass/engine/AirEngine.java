/*
 * Mirrors a vehicle climate-control state without ever changing it, and republishes that state as
 * a JSON string to registered listeners. start() launches a one-off bind thread and a background
 * HandlerThread. The bind thread loads an SDK class by reflection, obtains an instance and indexes
 * its no-argument getters. The background thread runs poll() every 1500 ms. poll() first merges a
 * SharedPreferences XML snapshot written by the climate app, then queries the getters, writing
 * into one shared set of mirror fields. emit() coalesces notifications on the main looper, and
 * getStateJson() turns the mirror into raw values plus display strings. Control methods send
 * nothing because callSdk only logs them.
 */
package com.garnevel.carglass.engine;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Xml;

import com.garnevel.carglass.util.CrashLog;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * 空调状态引擎（运行时纯反射，只读）：读取空调 SDK getter 与状态快照 xml，向监听者输出状态 JSON。
 */
public class AirEngine {

    /**
     * Direction bits, one per outlet. isWindDirOn tests them against a WIND_MASK entry, and
     * setWindDir ORs them into or masks them out of a WIND_MASK entry.
     */
    private static final int WIND_HEAD = 1;
    private static final int WIND_BODY = 1 << 1;
    private static final int WIND_FEET = 1 << 2;

    private static final int TEMP_LEVEL_BASE = 16;

    // 空调应用包名
    private static final String AIR_PACKAGE = "com.hsae.d531mc.airconditioner";
    // 空调 SDK 类名
    private static final String AIR_SDK_CLASS = "com.hsae.autosdk.air.Air";

    // 读取用候选方法名
    private static final String[] GET_ONOFF = {
            "getOnOffStatus", "getAirOnOffStatus", "getPowerStatus", "getSwitchStatus",
            "isPowerOn", "getOnOff", "getAirPower", "getPower", "getSwitchState", "isAirOn",
            "getAcPower", "getOnOffStatusValue", "getAirStatus", "getDisplayStatus",
    };
    /**
     * Text temperature getters for the left zone. poll() reads them through getterValue and keeps
     * the result only when asString leaves something non-empty, so "OFF", "--" and "null" never
     * overwrite a value already known.
     */
    private static final String[] GET_LEFT_TEM_STR = {
            "getLeftTem", "getLeftTemperature", "getLeftTemp", "getLeftTemValue",
            "getLeftZoneTem", "getLeftZoneTemp", "getDriverTem", "getLeftZoneTemperature",
            "getTemperatureLeft",
    };
    /**
     * Integer level getters for the left zone. poll() accepts only 1..15, and levelToTemp uses
     * these levels when the text temperature is missing.
     */
    private static final String[] GET_LEFT_TEM_LEVEL = {
            "getLeftTemLevel", "getLeftTemLevelValue", "getLeftZoneTemLevel", "getLeftZoneTempLevel",
            "getDriverTemLevel", "getTemperatureLeftLevel",
    };
    /**
     * Right-zone counterpart of GET_LEFT_TEM_STR, stored in mRightTem under the same asString
     * filtering.
     */
    private static final String[] GET_RIGHT_TEM_STR = {
            "getRightTem", "getRightTemperature", "getRightTemp", "getRightTemValue",
            "getRightZoneTem", "getRightZoneTemp", "getPassengerTem", "getRightZoneTemperature",
            "getTemperatureRight",
    };
    /**
     * Right-zone counterpart of GET_LEFT_TEM_LEVEL, accepted only in 1..15.
     */
    private static final String[] GET_RIGHT_TEM_LEVEL = {
            "getRightTemLevel", "getRightTemLevelValue", "getRightZoneTemLevel", "getRightZoneTempLevel",
            "getPassengerTemLevel", "getTemperatureRightLevel",
    };
    /**
     * Fan-level getters. poll() keeps a result only in 0..7, and levelDisplay reads 0 as AUTO and
     * 1 as OFF.
     */
    private static final String[] GET_WIND_LEVEL = {
            "getWindLevel", "getWindSpeed", "getWindSpeedLevel", "getWindSpeedValue",
            "getFanLevel", "getBlowLevel", "getFanSpeed", "getWindLevelValue", "getWindSpeedGrade",
            "getWind",
    };
    /**
     * Direction-mode getters. poll() keeps a result only in 0..8, the index range of both
     * WIND_MASK and MODE_TEXT.
     */
    private static final String[] GET_WIND_MODE = {
            "getWindMode", "getWindDirectionMode", "getWindModeValue", "getWindDirMode",
            "getWindDir", "getWindDirection", "getWindModeStatus",
    };
    /**
     * AC getters. Any Boolean, Integer or recognised String that asBool maps sets mAcOn and marks
     * mAcEver. When no on/off callback exists, mAcEver in turn makes AC state decide mOn.
     */
    private static final String[] GET_AC = {
            "getAcStatus", "getAcState", "getAc", "isAcOn", "getAirConditioner", "getAcStatusValue",
            "isAirConditionerOn", "getAcSwitch", "getAcSwitchStatus", "getAcOnOff",
            "getAcOnOffStatus", "getAcSwitchState", "getAcPowerStatus",
            "getAirConditionStatus", "getAirConditionerStatus", "getCompressorStatus",
            "getAcEnable", "isAcEnabled", "getCoolStatus",
            "getAcWork", "isAcWork", "getAcWorking", "isAcWorking",
            "getCompressor", "isCompressorOn", "getCompressorState", "isCompressor",
            "getAcOpen", "isAcOpen", "getAcRun", "isAcRun", "getAcActive", "isAcActive",
            "getAcCondenser", "isCoolerOn", "getCoolerOn", "getCondenserStatus",
    };
    /**
     * Auto-mode getters. poll() keeps any non-negative integer, and a Boolean becomes 1 or 0
     * through asInt.
     */
    private static final String[] GET_AUTO = {
            "getAutoMode", "getAutoStatus", "getAutoModeStatus", "getAuto", "isAutoMode",
            "getAutoStatusValue",
    };
    /**
     * Recirculation getters, read through asBool into mInnerCircle. This value never sets
     * mHasDataEver.
     */
    private static final String[] GET_CIRCLE = {
            "getInnerCircleStatus", "getInternalRecycle", "getCircleStatus", "isInnerCircle",
            "getRecycle", "getCircle", "isRecycle", "getInnerCircle", "getInnerLoop",
    };

    // 包名含这些关键词的已装包，视为空调相关包（用于动态查找状态快照）
    private static final String[] PKG_KEYWORDS = {
            "aircondition", "aircond", "air_con", "climate", "hvac", "aircontrol",
            "aircontrol", "air_condition", "carmode", "hsae", "d531", "air",
    };

    /**
     * Factory names tried by tryCreateInstance, first with no arguments and then with a single
     * Context argument.
     */
    private static final String[] GET_INSTANCE = {"getInstance", "getDefault", "create", "getInstanceFor"};
    /**
     * Initialisation names tried by tryAutoInit. Every name is attempted in turn, and success on
     * one does not stop the rest.
     */
    private static final String[] INIT_METHODS = {"init", "open", "connect", "start", "bind", "enable", "initAir", "register"};
    /**
     * Registration names used only by tryRegister. The one that succeeds decides the unregister
     * name through unregisterNameOf.
     */
    private static final String[] REGISTER_METHODS = {"registerListener", "registerAirListener", "addListener", "setListener", "registerCallback"};

    // 风向模式 → 风向位掩码（吹头=1 吹身=2 吹脚=4）
    private static final int[] WIND_MASK = {0, 1, 5, 2, 4, 6, 3, 7, 7};
    /**
     * Labels indexed by the same wind mode as WIND_MASK. For example, mode 2 has mask 5 (head 1 +
     * feet 4) and the label "吹头+脚". Modes 7 and 8 both mean all outlets.
     */
    private static final String[] MODE_TEXT = {
            "默认", "吹头", "吹头+脚", "吹身", "吹脚", "吹身+脚", "吹头+身", "全吹", "全吹",
    };

    // 空调应用写出的状态快照 shared_prefs 候选路径；都不存在时由 findAirStateFile() 按包枚举查找
    private static final String[] STATE_FILE_CANDIDATES = {
            "/data/data/com.hsae.d531mc.airconditioner/shared_prefs/air_condition_status.xml",
            "/data/data/com.hsae.d531mc.airconditioner/shared_prefs/air_conditioner_status.xml",
            "/data/data/com.hsae.d531mc/shared_prefs/air_condition_status.xml",
    };
    // 已读过一次快照后，修改时间早于这么久的新版本不再采用
    private static final long STATE_FILE_STALE_MS = 30_000;

    /** 状态监听器 */
    public interface Listener {
        /**
         * Receives the full JSON built by getStateJson, always on the main looper through mFlush.
         */
        void onAirStateChanged(String stateJson);
    }
    /**
     * Listeners are added and removed by the public methods and iterated by mFlush. A listener
     * registered twice is kept once.
     */
    private final List<Listener> mListeners = new ArrayList<>();
    /**
     * Main-looper handler, used only to post the debounced mFlush.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by start() and cleared by stop(). The poll task checks it on every run, and the bind
     * thread checks it after binding.
     */
    private boolean mRunning = false;
    /**
     * True only after bindAir obtained an instance, and cleared by unbindAir. Together with
     * mStateFileOk it gates hasData().
     */
    private boolean mBound = false;
    private String mSdkLoadResult = "";   // 记录 SDK 类加载路径结果（诊断用）
    private String mAirClassName = "";    // 锁定的 SDK 类名（诊断用）
    private String mLastError = "";       // 最近一次关键失败原因（诊断用）
    /**
     * Application context, kept for the package manager, the cache dir and the files dir, and
     * passed to Context-taking SDK factories.
     */
    private final Context mCtx;

    /**
     * The on/off state can come from a callback, the display_status snapshot entry, an onoff
     * getter, or the inference at the end of poll().
     */
    private boolean mOn = false;
    private boolean mOnEver = false;      // 曾收到过开关的显式回调
    private boolean mOnInferred = false;  // on 是否为数据推断
    private String mGetOnOffDiag = "(未轮询)"; // GET_ONOFF 探测结果（诊断用）
    private File mLogFile;                // 运行日志
    /**
     * Created lazily by start() and quit by stop(), which also nulls mBgHandler. A running poll
     * task sees that null and stops rescheduling.
     */
    private HandlerThread mBgThread;
    private Handler mBgHandler;

    // 空调应用安装情况（诊断用）
    private boolean mAirAppInstalled;
    /**
     * Set only by logEnvironment, and reported in the diagnostic file.
     */
    private boolean mAirAppReadable;
    /**
     * Source APK path of the climate app, null until logEnvironment finds one.
     */
    private String mAirAppSrc;

    // 状态镜像
    private String mLeftTem = "";
    /**
     * Right-zone text temperature. An empty string means unknown, and tempText then falls back to
     * mRightTemLevel.
     */
    private String mRightTem = "";
    /**
     * -1 means unknown. Only levels 1..15 are stored, by poll() and by the int or float
     * left_temperature snapshot entry.
     */
    private int mLeftTemLevel = -1;
    private int mRightTemLevel = -1;
    /**
     * -1 until a value in 0..7 arrives. 0 displays AUTO and 1 displays OFF. The value 1 also
     * forces every display field to "OFF".
     */
    private int mWindLevel = -1;
    /**
     * -1 until a value in 0..8 arrives, and indexes WIND_MASK and MODE_TEXT. Modes 0 and 1 alone
     * make isSystemOn() true when no other signal exists.
     */
    private int mWindMode = -1;
    private boolean mAcOn = false;
    private boolean mAcEver = false;      // 曾读到过 AC 状态
    /**
     * Any positive value counts as "system on" in isSystemOn().
     */
    private int mAutoMode = 0;
    private boolean mInnerCircle = false;
    /**
     * Written only by callbacks whose names mention mono, sync or dual, and shown as "mono" in the
     * JSON.
     */
    private boolean mMono = false;
    private boolean mMaxAcOn = false;
    private boolean mAqsOn = false;
    private boolean mAqsEver = false;
    /**
     * -1 until a callback delivers 0..3. Neither poll nor the snapshot sets it.
     */
    private int mRearAir = -1;
    /**
     * -1 until a callback delivers a non-negative value.
     */
    private int mCenterTem = -1;

    // 空调系统是否可用；仅在回调报告空调类型为无时置 false
    private boolean mAirTypeOk = true;
    // 曾经读到过任一真实数据（粘滞，置位后不再清除）
    private boolean mHasDataEver = false;
    // 状态快照文件是否读到过有效字段
    private boolean mStateFileOk = false;
    // 设备环境探测只打一次
    private boolean mEnvLogged = false;
    // 状态快照是否已按包枚举探测过（每个实例只做一次）
    private boolean mStateFileProbed = false;
    /**
     * Reused by pickStateFile for as long as the file exists, and cleared when it disappears so
     * the fixed paths are searched again.
     */
    private File mStateFile;                              // 当前使用的状态快照文件
    /**
     * 0 means no snapshot has been applied yet. This also lifts the 30-second staleness limit for
     * the first read.
     */
    private long mStateFileMtime = 0L;                    // 已处理过的快照修改时间
    // 启动时按方法名与返回类型枚举出的 SDK getter
    private final HashMap<String, Method> mDiscGetter = new HashMap<>();
    private String mDiscDiag = ""; // getter 枚举结果摘要（随诊断写出）

    /**
     * Runs on the background looper. It reads sources in poll(), schedules a coalesced
     * notification in emit(), then re-posts itself.
     */
    private final Runnable mPollTask = new Runnable() {
        @Override public void run() {
            if (!mRunning) return;
            poll();
            emit();
            // The task reschedules itself every 1500 ms on the background looper. stop() removes
            // it; a run already in progress finds mBgHandler cleared and does not reschedule.
            Handler h = mBgHandler;
            if (h != null) h.postDelayed(this, 1500);
        }
    };

    // 广播合并：80ms 内的多次状态变化只发一次
    private final Runnable mFlush = new Runnable() {
        // Clearing the flag first means a state change made while listeners run schedules a fresh
        // flush instead of being lost.
        @Override public void run() {
            mFlushPending = false;
            // Built once per flush, so every listener receives the identical string.
            String json = getStateJson();
            for (Listener l : mListeners) l.onAirStateChanged(json);
        }
    };
    /**
     * True while mFlush is queued. emit() uses it to remove the queued copy before re-posting.
     */
    private boolean mFlushPending = false;

    /**
     * The log file is prepared before anything else so the startup line and later logLine calls
     * have a target. A null listener is ignored.
     */
    public AirEngine(Context context, Listener listener) {
        mCtx = context.getApplicationContext();
        initLogFile();
        if (listener != null) mListeners.add(listener);
    }

    /** 延迟 80ms 合并通知监听者。*/
    private void emit() {
        // With no listeners nothing is scheduled, so polls before the first listener cost no
        // main-thread work.
        if (mListeners.isEmpty()) return;
        // Removing and re-posting restarts the 80 ms window. For example, calls at 0, 50 and 100
        // ms produce a single flush near 180 ms, and that flush reads the latest mirror.
        if (mFlushPending) mHandler.removeCallbacks(mFlush);
        mFlushPending = true;
        mHandler.postDelayed(mFlush, 80);
    }

    /**
     * A second start() while running does nothing, so only one bind thread and one poll loop exist
     * per run.
     */
    public void start() {
        if (mRunning) return;
        mRunning = true;
        // 环境探测与绑定在独立线程进行
        new Thread(new Runnable() {
            @Override public void run() {
                logEnvironment();
                bindAir();
                // 绑定期间可能已 stop()，再解绑一次
                if (!mRunning) unbindAir();
            }
        }, "AirEngineBind").start();
        // The background thread survives between runs until stop() quits it. A start() after
        // stop() creates a new one.
        if (mBgThread == null) {
            mBgThread = new HandlerThread("AirEngineBg");
            mBgThread.start();
            mBgHandler = new Handler(mBgThread.getLooper());
        }
        // The first poll runs at once. It may run before bindAir has an instance, in which case
        // poll() reads only the snapshot.
        mBgHandler.post(mPollTask);
    }

    /**
     * The flag is cleared first so that an in-flight poll task or bind thread observes it.
     * quitSafely lets already-due messages finish and drops delayed ones.
     */
    public void stop() {
        mRunning = false;
        if (mBgHandler != null) mBgHandler.removeCallbacks(mPollTask);
        unbindAir();
        if (mBgThread != null) {
            mBgThread.quitSafely();
            mBgThread = null;
            mBgHandler = null;
        }
    }

    /**
     * Null and duplicates are ignored, so one listener never receives the same flush twice.
     */
    public void addStateListener(Listener l) {
        if (l != null && !mListeners.contains(l)) mListeners.add(l);
    }

    public void removeStateListener(Listener l) {
        if (l != null) mListeners.remove(l);
    }

    /** 空调状态是否可用：= hasData()。 */
    public boolean isConnected() {
        // Same rule as hasData(): something must be bound or a snapshot accepted, and the system
        // must not have been reported absent unless data has already arrived.
        return hasData();
    }

    /** SDK Listener 的动态代理：按回调方法名把首个参数分发到状态镜像 */
    public class AirListenerHandler implements InvocationHandler {
        /**
         * Only the outer class creates instances, because each handler writes into that engine's
         * mirror.
         */
        private AirListenerHandler() {}
        /**
         * Only the first argument is used. Any exception from dispatch is swallowed, so a callback
         * never throws back into the caller, and null is returned for every method.
         */
        @Override public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            Object a0 = (args != null && args.length >= 1) ? args[0] : null;
            try { dispatch(name, a0); } catch (Throwable ignored) {}
            return null;
        }

        /**
         * Matches lowercased callback names by substring, and the branch order decides ambiguous
         * names. For example, "onMaxAcChanged" hits the max-AC branch before the plain AC branch,
         * and "onLeftTemChanged" reaches the temperature branch with side left. Branches that
         * return early emit only when a value is accepted. The remaining matched branches fall
         * through to the emit at the end.
         */
        private void dispatch(String cb, Object a0) {
            logLine("[CBK] " + cb + " a0=" + a0);
            String c = cb.toLowerCase();
            // Max-AC is tested before plain AC because names containing "max" are excluded from
            // the AC branch below.
            if (c.contains("max") && c.contains("ac") && !c.contains("auto")) {
                mMaxAcOn = asBoolMaybe(a0, mMaxAcOn); mHasDataEver = true;
            } else if ((c.contains("ac") && !c.contains("auto") && !c.contains("tem") && !c.contains("max"))
                    || c.contains("compressor") || c.contains("condenser") || c.contains("cooler")) {
                // Excluding "auto", "tem" and "max" keeps auto-mode, temperature and max-AC
                // callbacks out of this branch even though their names contain "ac".
                mAcOn = asBoolMaybe(a0, mAcOn); mAcEver = true; mHasDataEver = true;
            } else if (c.contains("onoff") || (c.contains("power") && !c.contains("temp")) || c.contains("switch")) {
                // An explicit on/off callback sets mOnEver. From then on poll() stops reading the
                // onoff getter and no longer infers mOn.
                mOn = asBoolMaybe(a0, mOn); mOnEver = true; mHasDataEver = true;
            } else if (c.contains("tem")) {
                // asString turns "OFF", "--", "null" and blanks into "", so those values leave the
                // temperature unchanged and trigger no emit.
                String s = asString(a0);
                if (s.length() > 0) {
                    if (c.contains("left") || c.contains("driver")) mLeftTem = s;
                    else if (c.contains("right") || c.contains("passenger")) mRightTem = s;
                    else { mLeftTem = s; mRightTem = s; }
                    mHasDataEver = true;
                    emit();
                }
                return;
            } else if (c.contains("wind") && (c.contains("level") || c.contains("speed") || c.contains("fan"))) {
                int v = asInt(a0, -1);
                // Out-of-range levels (below 0 or above 7) and non-numeric values (asInt gives -1)
                // are dropped without an emit.
                if (v >= 0 && v <= 7) { mWindLevel = v; mHasDataEver = true; emit(); }
                return;
            } else if (c.contains("wind") && (c.contains("mode") || c.contains("dir"))) {
                int v = asInt(a0, -1);
                // Limited to 0..8 so that the value can index WIND_MASK and MODE_TEXT.
                if (v >= 0 && v <= 8) { mWindMode = v; mHasDataEver = true; emit(); }
                return;
            } else if (c.contains("auto")) {
                int v = asInt(a0, -1);
                if (v >= 0) { mAutoMode = v; mHasDataEver = true; emit(); }
                return;
            } else if (c.contains("circle") || c.contains("recycle") || c.contains("inner") || c.contains("loop")) {
                // Recirculation updates the mirror but does not set mHasDataEver.
                mInnerCircle = asBoolMaybe(a0, mInnerCircle);
            } else if (c.contains("airtype") || (c.contains("type") && c.contains("air"))) {
                // 空调系统类型：按 boolean 解读（false ⇒ 无空调系统）
                mAirTypeOk = asBoolMaybe(a0, true);
            } else if (c.contains("mono") || c.contains("sync") || c.contains("dual")) {
                // Mono/sync/dual state uses the current value as the fallback when the argument is
                // not a recognisable boolean.
                mMono = asBoolMaybe(a0, mMono); mHasDataEver = true;
            } else if (c.contains("center")) {
                int v = asInt(a0, -1);
                // Centre temperature accepts any non-negative integer.
                if (v >= 0) { mCenterTem = v; mHasDataEver = true; emit(); } return;
            } else if (c.contains("aqs")) {
                mAqsOn = asBoolMaybe(a0, mAqsOn); mAqsEver = true; mHasDataEver = true;
            } else if (c.contains("rear")) {
                int v = asInt(a0, -1);
                // Rear air is limited to 0..3.
                if (v >= 0 && v <= 3) { mRearAir = v; mHasDataEver = true; emit(); }
                return;
            } else return;
            emit();
        }
    }

    /**
     * SDK instance obtained by tryCreateInstance. Getters, getAirItemSupport and the method
     * listing all run on it. unbindAir does not clear it.
     */
    private Object mAir;
    private Object mAirListenerProxy;   // 注册用的 AirListener 代理对象
    private String mUnregisterName;      // 反注册方法名（registerX → unRegisterX）
    private Class<?> mAirListenerIface;  // 注册用的 AirListener 接口 Class

    /**
     * Raw mirror fields come first, then derived fields. For example, with hasData true, system on
     * and mWindLevel 1, tempDisplay, levelDisplay and modeDisplay are all "OFF". With hasData
     * false they are all "--". acDisplay ignores the off state.
     */
    public String getStateJson() {
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        sb.append("\"hasData\":").append(hasData() ? "true" : "false");
        sb.append(',').append("\"on\":").append(mOn ? "true" : "false");
        sb.append(',').append("\"leftTem\":\"").append(escape(mLeftTem)).append("\",");
        sb.append("\"rightTem\":\"").append(escape(mRightTem)).append("\",");
        sb.append("\"windLevel\":").append(mWindLevel);
        sb.append(',').append("\"windMode\":").append(mWindMode);
        sb.append(',').append("\"acOn\":").append(mAcOn ? "true" : "false");
        sb.append(',').append("\"maxAcOn\":").append(mMaxAcOn ? "true" : "false");
        sb.append(',').append("\"autoMode\":").append(mAutoMode);
        sb.append(',').append("\"innerCircle\":").append(mInnerCircle ? "true" : "false");
        sb.append(',').append("\"dirHead\":").append(isWindDirOn(WIND_HEAD) ? "true" : "false");
        sb.append(',').append("\"dirBody\":").append(isWindDirOn(WIND_BODY) ? "true" : "false");
        sb.append(',').append("\"dirFeet\":").append(isWindDirOn(WIND_FEET) ? "true" : "false");
        sb.append(',').append("\"mono\":").append(mMono ? "true" : "false");
        // This local named ac holds hasData(), not the AC state.
        boolean ac = hasData();
        boolean on = isSystemOn();
        // 系统关或风档为关（windLevel=1）时，温度/风档/风向一律显示 OFF；无数据时显示 --
        boolean offDisp = !ac || !on || mWindLevel == 1;
        // fanOn reports isSystemOn(), not the fan level.
        sb.append(',').append("\"fanOn\":").append(on ? "true" : "false");
        sb.append(',').append("\"tempDisplay\":\"").append(escape(!ac ? "--" : (offDisp ? "OFF" : tempDisplay()))).append("\",");
        sb.append("\"levelDisplay\":\"").append(escape(!ac ? "--" : (offDisp ? "OFF" : levelDisplay()))).append("\",");
        sb.append("\"modeDisplay\":\"").append(escape(!ac ? "--" : (offDisp ? "OFF" : modeDisplay()))).append("\",");
        // AC text is shown even when the system is off, as long as data exists.
        sb.append("\"acDisplay\":\"").append(escape(!ac ? "--" : acDisplay())).append("\",");
        sb.append("\"aqsOn\":").append(mAqsOn ? "true" : "false");
        sb.append(',').append("\"aqsKnown\":").append(mAqsEver ? "true" : "false");
        sb.append(',').append("\"rearAir\":").append(mRearAir);
        sb.append(',').append("\"centerTem\":").append(mCenterTem);
        // The per-zone fields apply their own hasData and wind-off checks in zoneTempDisplay.
        sb.append(',').append("\"leftDisplay\":\"").append(escape(zoneTempDisplay(true))).append("\",");
        sb.append("\"rightDisplay\":\"").append(escape(zoneTempDisplay(false))).append("\"");
        sb.append('}');
        return sb.toString();
    }

    private static String escape(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '\f': sb.append("\\f"); break;
                case '\r': sb.append("\\r"); break;
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\b': sb.append("\\b"); break;
                case '\t': sb.append("\\t"); break;
                case '\n': sb.append("\\n"); break;
                default:
                    if (ch < ' ') sb.append(String.format("\\u%04x", (int) ch));
                    else sb.append(ch);
            }
        }
        return sb.toString();
    }

    /** 是否读到了空调数据：需 SDK 已绑定或状态快照有效，且空调系统可用或曾有真实数据。 */
    private boolean hasData() {
        // Without a bound SDK and without an accepted snapshot there is no trustworthy source,
        // whatever the mirror holds.
        if (!mBound && !mStateFileOk) return false;
        // mAirTypeOk is false only after an air-type callback says no system. Once real data has
        // arrived, mHasDataEver keeps this true regardless.
        return mAirTypeOk || mHasDataEver;
    }

    /** 风扇是否关着（系统关或风档为关）。 */
    private boolean isWindOff() {
        // The wind counts as off when the system is off, or when the fan level is 1, the OFF
        // level.
        if (!isSystemOn()) return true;
        return mWindLevel == 1;
    }

    /** 系统是否开着：有开关回调以它为准，否则 AC 开、自动模式或风向模式 0/1 视为开。 */
    private boolean isSystemOn() {
        // An explicit callback wins. Otherwise the state is inferred: AC on, a positive auto mode,
        // or wind mode 0 or 1. For example, with no callback, AC off, auto 0 and mode 2, the
        // result is false.
        if (mOnEver) return mOn;
        if (mAcOn) return true;
        if (mAutoMode > 0 || mWindMode == 0 || mWindMode == 1) return true;
        return false;
    }

    /** 风向位掩码 → mode；找不到时原值返回。 */
    private static int maskToWindMode(int mask) {
        // Returns the first index whose mask matches, so mask 7 maps to mode 7, not 8. For
        // example, mask 3 maps to mode 6. Masks above 7 are not in the table and come back
        // unchanged.
        for (int i = 0; i < WIND_MASK.length; i++) {
            if (WIND_MASK[i] == mask) return i;
        }
        return mask;
    }

    public int getWindMode() { return mWindMode; }

    /**
     * For example, mode 2 has mask 5, so head (1) and feet (4) are on and body (2) is off. Unknown
     * or out-of-range modes report every direction as off.
     */
    public boolean isWindDirOn(int dir) {
        if (mWindMode < 0 || mWindMode >= WIND_MASK.length) return false;
        return (WIND_MASK[mWindMode] & dir) != 0;
    }

    /** 通过 SDK 的 getAirItemSupport 查询某项是否支持；查不到时按支持处理。 */
    public boolean isItemSupported(int item) {
        // With no instance, or when the call fails or returns a non-Boolean, the item is reported
        // as supported.
        if (mAir == null) return true;
        try {
            Method m = mAir.getClass().getMethod("getAirItemSupport", int.class);
            Object r = m.invoke(mAir, item);
            if (r instanceof Boolean) return (Boolean) r;
        } catch (Throwable ignored) {}
        return true;
    }

    /** 纯只读模式：控制指令一律不下发，只记一行日志。 */
    private void callSdk(String[] names, int val) {
        // Every control entry point ends here. Only the candidate names and the argument are
        // written to the log, and nothing is invoked on the SDK.
        logLine("[CMD-DISABLED] 纯只读模式，已忽略控制指令(不再发往 ECU)：" + Arrays.toString(names) + " arg=" + val);
    }

    /**
     * Power, AC and recirculation map true to 1 and false to 0 before reaching callSdk.
     */
    public void setPower(boolean on)         { callSdk(new String[]{"setOnOffStatus", "setAirOnOff", "setAirPower"}, on ? 1 : 0); }
    /** 空调 AC 开/关。 */
    public void setAc(boolean on)            { callSdk(new String[]{"setAc", "setAcStatus"}, on ? 1 : 0); }
    public void setInnerCircle(boolean on)   { callSdk(new String[]{"setInternalRecycle", "setInnerCircle", "setInnerCircleStatus"}, on ? 1 : 0); }

    /**
     * Only this setter changes the mirror, storing the requested auto mode locally, while the
     * request itself is only logged.
     */
    public void setAuto(int mode)            { mAutoMode = mode; callSdk(new String[]{"setAutoMode", "setAuto"}, mode); }

    /** 单个风向开/关：先发单风向指令，再按当前模式叠加/去掉该位后发 setWindMode。 */
    private void setWindDir(int bit, boolean on) {
        // The single-direction request is logged first. A combined mode is then derived from the
        // current mask. For example, in mode 1 (mask 1), turning feet on gives 1|4 = 5, which is
        // mode 2. Turning head off from mode 1 gives mask 0, which is mode 0.
        if (bit == WIND_HEAD)      { callSdk(new String[]{"setWindHeadMode", "setHeadWind"}, on ? 1 : 0); }
        else if (bit == WIND_BODY) { callSdk(new String[]{"setWindBodyMode", "setBodyWind"}, on ? 1 : 0); }
        else                       { callSdk(new String[]{"setWindFeetMode", "setFeetWind"}, on ? 1 : 0); }
        // With an unknown mode (-1) there is no base mask, so no combined mode request is
        // produced.
        if (mWindMode >= 0 && mWindMode < WIND_MASK.length) {
            int m = WIND_MASK[mWindMode];
            int next = on ? (m | bit) : (m & ~bit);
            callSdk(new String[]{"setWindMode", "setWindDirectionMode", "setWindDirMode"}, maskToWindMode(next));
        }
    }
    public void setWindHead(boolean on)      { setWindDir(WIND_HEAD, on); }
    public void setWindBody(boolean on)      { setWindDir(WIND_BODY, on); }
    public void setWindFeet(boolean on)      { setWindDir(WIND_FEET, on); }

    /**
     * The level is forwarded unchanged, with no range check.
     */
    public void setWindLevelDirect(int level) {
        callSdk(new String[]{"setWindLevel", "setWindSpeedLevel"}, level);
    }

    // ==========================================================================
    // 绑定
    // ==========================================================================

    private static String unregisterNameOf(String registerName) {
        // Known registration names map to fixed unregister names. Any other name gets "un"
        // prefixed, e.g. registerFoo becomes unregisterFoo.
        if ("registerListener".equals(registerName)) return "unRegisterListener";
        if ("registerAirListener".equals(registerName)) return "unRegisterAirListener";
        if ("addListener".equals(registerName) || "setListener".equals(registerName)) return "removeListener";
        if ("registerCallback".equals(registerName)) return "unregisterCallback";
        return "un" + registerName;
    }

    /**
     * Runs on the bind thread. It sets mBound, mAir and the diagnostic strings, and ends by
     * writing the diagnostic file whether binding succeeded or failed.
     */
    private void bindAir() {
        Class<?> airClass = loadAirClass();
        if (airClass == null) {
            mLastError = "找不到空调 SDK 类 " + AIR_SDK_CLASS + "（来自 " + AIR_PACKAGE + "）。可能非 HSAE 平台或 SDK 包名不同";
            CrashLog.step("AirEngine 绑定失败：" + mLastError);
            mBound = false;
            mAir = null;
        } else {
            mAirClassName = airClass.getName();
            // Both conditions are required because tryCreateInstance reports success through its
            // return value while the instance itself lands in mAir.
            boolean instanced = tryCreateInstance(airClass) && mAir != null;

            // 纯只读模式：不注册 Listener，状态靠状态快照与 getter 轮询
            if (instanced) {
                mBound = true;
                mLastError = "已绑定 SDK 实例（纯只读模式：不注册 listener、不向 ECU 发任何指令）";
                CrashLog.step("AirEngine 已绑定 SDK=" + airClass.getName() + "（纯只读，无 listener）");
                // Getters are indexed before the first poll so that poll() can prefer them over
                // the fixed name lists.
                discoverGetters(airClass);
                // An immediate poll and emit publish the first SDK values without waiting up to
                // 1.5 s for the background task. poll() is synchronized, so this call and the
                // background one never interleave.
                poll();
                emit();
                logLine("[INIT] 已绑定 SDK=" + airClass.getName() + " 模式=纯只读(无listener) 枚举 getter: " + mDiscDiag + " 日志文件=" + (mLogFile != null ? mLogFile.getAbsolutePath() : "无"));
            } else {
                mLastError = airClass.getName() + ".getInstance() 返回 null（类已加载但取不到单例实例）";
                CrashLog.step("AirEngine 绑定失败：" + mLastError);
                mBound = false;
                mAir = null;
            }
        }
        writeAirDiag();
    }

    /** 只读模式：不注册 listener，解绑只清状态。 */
    private void unbindAir() {
        // Only the listener bookkeeping and mBound are cleared. mAir stays set, so a later start()
        // binds again from scratch.
        mAirListenerProxy = null;
        mAirListenerIface = null;
        mUnregisterName = null;
        mBound = false;
    }

    /** 依次尝试 Class.forName、上下文/系统 ClassLoader、候选 APK 的 DexClassLoader 加载 SDK 类。 */
    private Class<?> loadAirClass() {
        // Loading stops at the first strategy that yields the class and records which one worked
        // in mSdkLoadResult.
        Class<?> c = loadByForName(AIR_SDK_CLASS);
        if (c != null) { mSdkLoadResult = "系统 classpath (Class.forName) 成功"; return c; }
        c = loadByLoader(Thread.currentThread().getContextClassLoader(), AIR_SDK_CLASS);
        if (c != null) { mSdkLoadResult = "ContextClassLoader 成功"; return c; }
        c = loadByLoader(ClassLoader.getSystemClassLoader(), AIR_SDK_CLASS);
        if (c != null) { mSdkLoadResult = "SystemClassLoader 成功"; return c; }
        // Candidate APKs come from the climate app, two SDK package names and vendor-like
        // packages. addSourceDir drops non-system packages and duplicates.
        ArrayList<String> paths = new ArrayList<>();
        addSourceDir(paths, AIR_PACKAGE);
        addSourceDir(paths, "com.hsae.autosdk");
        addSourceDir(paths, "com.hsae.autosdk.air");
        for (String p : listVendorPackages()) addSourceDir(paths, p);
        CrashLog.step("AirEngine 候选 SDK APK 路径(" + paths.size() + ")：" + joinPaths(paths));
        // All candidate APKs share one DexClassLoader, so the class can be found in whichever APK
        // contains it.
        Class<?> dex = loadViaMultiDex(paths, AIR_SDK_CLASS);
        if (dex != null) {
            mSdkLoadResult = "DexClassLoader 成功（候选 APK 共 " + paths.size() + " 个）";
            return dex;
        }
        mSdkLoadResult = "失败：所有路径均未加载到 com.hsae.autosdk.air.Air（候选 APK " + paths.size() + " 个）";
        return null;
    }

    private Class<?> loadByForName(String name) {
        // Any failure, including linkage errors, yields null so the next strategy is tried.
        try { return Class.forName(name); } catch (Throwable e) { return null; }
    }

    private Class<?> loadByLoader(ClassLoader loader, String name) {
        // A thread may have no context loader, in which case this strategy is skipped.
        if (loader == null) return null;
        try { return loader.loadClass(name); } catch (Throwable e) { return null; }
    }

    /**
     * Paths are joined with the platform path separator into one dex path. Optimised output goes
     * to a cache subfolder, and the app's own class loader is the parent. Any failure is logged
     * and gives null.
     */
    private Class<?> loadViaMultiDex(ArrayList<String> paths, String name) {
        if (paths == null || paths.isEmpty()) return null;
        String joined = joinPaths(paths);
        try {
            File opt = new File(mCtx.getCacheDir(), "air_sdk_opt");
            opt.mkdirs();
            Class<?> c = new DexClassLoader(joined, opt.getAbsolutePath(), null, mCtx.getClassLoader()).loadClass(name);
            CrashLog.step("AirEngine DexClassLoader 成功加载：" + name);
            return c;
        } catch (Throwable e) {
            CrashLog.step("AirEngine DexClassLoader 加载失败(" + name + ")：" + e.getClass().getSimpleName() + " " + e.getMessage());
            return null;
        }
    }

    /**
     * Adds a package's APK path only when the package is a system or updated-system app, the path
     * exists, and the path is not already listed. A missing package throws from the package
     * manager, and that is logged as not present.
     */
    private void addSourceDir(ArrayList<String> paths, String pkg) {
        if (pkg == null) return;
        try {
            ApplicationInfo ai = mCtx.getPackageManager().getApplicationInfo(pkg, 0);
            if (ai != null && ai.sourceDir != null) {
                if ((ai.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0) {
                    CrashLog.step("AirEngine 候选包非系统应用，跳过：" + pkg);
                    return;
                }
                File f = new File(ai.sourceDir);
                if (f.exists()) {
                    if (!paths.contains(ai.sourceDir)) {
                        paths.add(ai.sourceDir);
                        CrashLog.step("AirEngine 命中候选 APK：pkg=" + pkg + " src=" + ai.sourceDir
                                + " 可读=" + f.canRead() + " 大小=" + f.length());
                    }
                    return;
                }
            }
            CrashLog.step("AirEngine 候选包无 sourceDir：" + pkg);
        } catch (Throwable e) {
            CrashLog.step("AirEngine 候选包不存在：" + pkg + "（" + e.getClass().getSimpleName() + "）");
        }
    }

    /**
     * For example, ["/a.apk", "/b.apk"] becomes "/a.apk:/b.apk" on Android, where the separator is
     * ':'.
     */
    private static String joinPaths(ArrayList<String> paths) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < paths.size(); i++) {
            if (i > 0) sb.append(File.pathSeparator);
            sb.append(paths.get(i));
        }
        return sb.toString();
    }

    /** 依次尝试无参工厂、带 Context 工厂、静态字段、公共无参构造取 SDK 实例。 */
    private boolean tryCreateInstance(Class<?> c) {
        // The first strategy that returns a non-null object wins, and tryAutoInit runs on it
        // before returning. Exceptions from one attempt just move on to the next.
        for (String n : GET_INSTANCE) {
            try {
                Object o = c.getMethod(n).invoke(null);
                if (o != null) {
                    mAir = o;
                    tryAutoInit();
                    CrashLog.step("AirEngine 取实例成功(无参 " + n + ")：" + c.getName());
                    return true;
                }
            } catch (Throwable ignored) {}
        }
        // Same factory names, now passing the application context.
        for (String n : GET_INSTANCE) {
            try {
                Object o = c.getMethod(n, Context.class).invoke(null, mCtx);
                if (o != null) {
                    mAir = o;
                    tryAutoInit();
                    CrashLog.step("AirEngine 取实例成功(带Context " + n + ")：" + c.getName());
                    return true;
                }
            } catch (Throwable ignored) {}
        }
        // getField finds public fields only, and get(null) works only for static ones, so instance
        // fields or non-public fields are skipped by the exception path.
        String[] fields = {"sInstance", "INSTANCE", "instance", "mInstance", "singleton", "sAir", "mAir", "air"};
        for (String n : fields) {
            try {
                Object o = c.getField(n).get(null);
                if (o != null) {
                    mAir = o;
                    tryAutoInit();
                    CrashLog.step("AirEngine 取实例成功(字段 " + n + ")：" + c.getName());
                    return true;
                }
            } catch (Throwable ignored) {}
        }
        // The last resort is a public no-argument constructor. Reaching the catch means every
        // strategy failed, and mLastError records that.
        try {
            mAir = c.getConstructor().newInstance();
            tryAutoInit();
            CrashLog.step("AirEngine 取实例成功(构造器)：" + c.getName());
            return true;
        } catch (Throwable e) {
            mLastError = "取实例失败：" + c.getName() + " 无参/带Context工厂、静态字段、公共构造均不可达";
            CrashLog.step("AirEngine " + mLastError);
            return false;
        }
    }

    /** 对 SDK 实例依次调用可能存在的初始化方法（无参或带 Context）。 */
    private void tryAutoInit() {
        // Each name is tried without arguments. If that throws, for a missing method or a failing
        // call, the Context variant is tried. All failures are ignored, and every name in
        // INIT_METHODS is attempted.
        if (mAir == null) return;
        for (String n : INIT_METHODS) {
            try {
                mAir.getClass().getMethod(n).invoke(mAir);
            } catch (Throwable e) {
                try { mAir.getClass().getMethod(n, Context.class).invoke(mAir, mCtx); } catch (Throwable ignored) {}
            }
        }
    }

    /** 查找 SDK 的 AirListener 接口并用动态代理注册监听。 */
    private boolean tryRegister(Class<?> c) {
        // Looks up a nested listener interface through the SDK class's own loader, trying the four
        // candidate names in order. It then wraps an AirListenerHandler in a dynamic proxy and
        // offers it to each registration method until one accepts. Success stores the interface
        // and the derived unregister name. Each failure updates mLastError.
        ClassLoader cl = c.getClassLoader();
        String[] names = {c.getName() + "$AirListener", c.getName() + "$IOnAirListener",
                c.getName() + "$OnAirListener", c.getName() + "$Listener"};
        Class<?> iface = null;
        for (String n : names) {
            try { iface = cl.loadClass(n); break; } catch (Throwable ignored) {}
        }
        if (iface == null) {
            mLastError = "找不到 AirListener 接口（试过 " + c.getName() + "$AirListener/$IOnAirListener/$OnAirListener/$Listener）";
            CrashLog.step("AirEngine " + mLastError);
            return false;
        }
        try {
            mAirListenerProxy = Proxy.newProxyInstance(iface.getClassLoader(), new Class[]{iface}, new AirListenerHandler());
            for (String n : REGISTER_METHODS) {
                try {
                    c.getMethod(n, iface).invoke(mAir, mAirListenerProxy);
                    mAirListenerIface = iface;
                    mUnregisterName = unregisterNameOf(n);
                    CrashLog.step("AirEngine 注册监听成功(" + n + ")：" + c.getName());
                    return true;
                } catch (Throwable e) {
                    mLastError = "注册方法 " + n + " 失败：" + e.getClass().getSimpleName() + " " + e.getMessage();
                    CrashLog.step("AirEngine " + mLastError);
                }
            }
        } catch (Throwable e) {
            mLastError = "注册监听异常：" + e.getClass().getSimpleName() + " " + e.getMessage();
            CrashLog.step("AirEngine " + mLastError);
        }
        return false;
    }

    /** 按方法名关键词与返回类型枚举 SDK 的无参 getter。 */
    private synchronized void discoverGetters(Class<?> c) {
        // Scans public no-argument methods and fills each key with the first method in
        // getMethods() order that passes that key's name and return-type rules. For example, int
        // getLeftTemLevel matches leftTemLevel but not leftTemStr, which requires a String and no
        // "level". One method can fill more than one key.
        mDiscGetter.clear();
        for (Method m : c.getMethods()) {
            if (m.getParameterTypes().length != 0) continue;
            Class<?> rt = m.getReturnType();
            String n = m.getName().toLowerCase();
            boolean isBool = rt == boolean.class || rt == Boolean.class;
            boolean isInt = rt == int.class || rt == Integer.class;
            boolean isStr = rt == String.class;
            // Excluding "mode" and "dir" keeps direction getters out of windLevel. The exact name
            // getwind is also accepted.
            if (!mDiscGetter.containsKey("windLevel") && n.contains("wind") && (n.contains("level")
                    || n.contains("speed") || n.contains("fan") || n.contains("grade") || n.contains("blow")
                    || n.equals("getwind")) && !n.contains("mode") && !n.contains("dir") && isInt) {
                mDiscGetter.put("windLevel", m);
            }
            // Direction-mode getters must return an int so that poll() can range-check them as
            // 0..8.
            if (!mDiscGetter.containsKey("windMode") && n.contains("wind")
                    && (n.contains("mode") || n.contains("dir")) && isInt) {
                mDiscGetter.put("windMode", m);
            }
            if (!mDiscGetter.containsKey("leftTemStr") && (n.contains("left") || n.contains("driver"))
                    && (n.contains("tem") || n.contains("temp")) && !n.contains("level") && isStr) {
                mDiscGetter.put("leftTemStr", m);
            }
            if (!mDiscGetter.containsKey("rightTemStr") && (n.contains("right") || n.contains("passenger"))
                    && (n.contains("tem") || n.contains("temp")) && !n.contains("level") && isStr) {
                mDiscGetter.put("rightTemStr", m);
            }
            if (!mDiscGetter.containsKey("leftTemLevel") && (n.contains("left") || n.contains("driver"))
                    && (n.contains("tem") || n.contains("temp")) && n.contains("level") && isInt) {
                mDiscGetter.put("leftTemLevel", m);
            }
            if (!mDiscGetter.containsKey("rightTemLevel") && (n.contains("right") || n.contains("passenger"))
                    && (n.contains("tem") || n.contains("temp")) && n.contains("level") && isInt) {
                mDiscGetter.put("rightTemLevel", m);
            }
            // Uses the same substring exclusions as the AC branch in dispatch, so auto,
            // temperature and max-AC getters are not taken for AC.
            if (!mDiscGetter.containsKey("ac") && ((n.contains("ac") && !n.contains("auto") && !n.contains("tem")
                    && !n.contains("max")) || n.contains("compressor") || n.contains("condenser")
                    || n.contains("cooler")) && (isBool || isStr || isInt)) {
                mDiscGetter.put("ac", m);
            }
            // "switch" qualifies only without "wind", and "power" only without "temp".
            if (!mDiscGetter.containsKey("onoff") && (n.contains("onoff")
                    || (n.contains("power") && !n.contains("temp")) || (n.contains("switch") && !n.contains("wind")))
                    && (isBool || isStr || isInt)) {
                mDiscGetter.put("onoff", m);
            }
            // Any name containing "auto" qualifies when it returns int or boolean.
            if (!mDiscGetter.containsKey("auto") && n.contains("auto") && (isInt || isBool)) {
                mDiscGetter.put("auto", m);
            }
            if (!mDiscGetter.containsKey("circle")
                    && (n.contains("circle") || n.contains("recycle") || n.contains("inner") || n.contains("loop"))
                    && (isBool || isInt)) {
                mDiscGetter.put("circle", m);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Method> e : mDiscGetter.entrySet()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(e.getKey()).append('=').append(e.getValue().getName());
        }
        // The summary lists key=methodName pairs in HashMap order, or a placeholder when nothing
        // matched. It goes into the log and the diagnostic file.
        mDiscDiag = sb.length() > 0 ? sb.toString() : "(未枚举到匹配 getter)";
        logLine("[INIT] 枚举 getter: " + mDiscDiag);
    }

    /** 先用枚举到的 getter 取值，失败时按候选方法名依次尝试。 */
    private Object getterValue(String key, String[] names) {
        // A discovered getter that throws falls back to the name list. One that returns null is
        // returned as null, and the list is not tried.
        Method m = mDiscGetter.get(key);
        if (m != null && mAir != null) {
            try { return m.invoke(mAir); } catch (Throwable ignored) {}
        }
        return invokeAny(names);
    }

    private Object invokeAny(String[] names) {
        // Returns whatever the first existing, non-throwing method returns, even null. With no
        // instance the result is null.
        if (mAir == null) return null;
        for (String n : names) {
            try { return mAir.getClass().getMethod(n).invoke(mAir); } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Returns null for anything unrecognised so that callers keep their current value. For
     * example, " ON " trims and lowercases to "on", giving TRUE. An Integer 2 gives TRUE. The
     * string "2" gives null.
     */
    private Boolean asBool(Object o) {
        if (o instanceof Boolean) return (Boolean) o;
        if (o instanceof Integer) return (Integer) o != 0;
        if (o instanceof String) {
            String s = ((String) o).trim().toLowerCase(Locale.US);
            if ("true".equals(s) || "on".equals(s) || "open".equals(s) || "yes".equals(s) || "1".equals(s)
                    || "enable".equals(s) || "enabled".equals(s)) return Boolean.TRUE;
            if ("false".equals(s) || "off".equals(s) || "close".equals(s) || "no".equals(s) || "0".equals(s)
                    || "disable".equals(s) || "disabled".equals(s)) return Boolean.FALSE;
            return null;
        }
        return null;
    }

    /**
     * Wraps asBool with a caller-chosen fallback for the null case.
     */
    private boolean asBoolMaybe(Object o, boolean def) {
        Boolean b = asBool(o);
        return b != null ? b : def;
    }

    /**
     * Strings are parsed as floats and truncated, so "23.5" becomes 23 and "abc" becomes def.
     * Float values are truncated too. Any other type, including null, Long and Double, yields def.
     */
    private int asInt(Object o, int def) {
        if (o instanceof Integer) return (Integer) o;
        if (o instanceof Boolean) return (Boolean) o ? 1 : 0;
        if (o instanceof String) {
            try { return Float.valueOf(((String) o).trim()).intValue(); } catch (Throwable e) { return def; }
        }
        if (o instanceof Float) return ((Float) o).intValue();
        return def;
    }

    /** 转字符串；空串、"OFF"、"--"、"null" 视为无值返回 ""。 */
    private String asString(Object o) {
        // Trims the value and maps blank, "OFF" (any case), "--" and the text "null" to "", which
        // callers treat as no value.
        if (o == null) return "";
        String s = String.valueOf(o).trim();
        if (s.length() == 0 || "OFF".equalsIgnoreCase(s) || "--".equals(s) || "null".equals(s)) return "";
        return s;
    }

    /** 主动读取一次状态：先读状态快照，再逐个调 SDK getter；读不到的字段保持原值。 */
    private synchronized void poll() {
        // The snapshot is applied first, so where both sources have a value the SDK getter read
        // afterwards wins. Without an instance only the snapshot is used.
        readStateFile();
        if (mAir == null) return;
        // An explicit on/off callback takes over. Until one arrives, the getter probe result is
        // recorded for diagnostics.
        if (!mOnEver) {
            Boolean onBool = asBool(getterValue("onoff", GET_ONOFF));
            mGetOnOffDiag = (onBool == null) ? "(getter 全 miss)" : ("=" + onBool);
            if (onBool != null) { mOn = onBool; mHasDataEver = true; }
        } else {
            mGetOnOffDiag = "(回调已接管，跳过 getter)";
        }
        int wl = asInt(getterValue("windLevel", GET_WIND_LEVEL), -1);
        // Values outside the accepted range keep the previous mirror value, e.g. a getter
        // returning 9 leaves mWindLevel unchanged.
        if (wl >= 0 && wl <= 7) { mWindLevel = wl; mHasDataEver = true; }
        int wm = asInt(getterValue("windMode", GET_WIND_MODE), -1);
        if (wm >= 0 && wm <= 8) { mWindMode = wm; mHasDataEver = true; }
        String tl = asString(getterValue("leftTemStr", GET_LEFT_TEM_STR));
        if (tl.length() > 0) { mLeftTem = tl; mHasDataEver = true; }
        int tlv = asInt(getterValue("leftTemLevel", GET_LEFT_TEM_LEVEL), -1);
        if (tlv >= 1 && tlv <= 15) { mLeftTemLevel = tlv; mHasDataEver = true; }
        String tr = asString(getterValue("rightTemStr", GET_RIGHT_TEM_STR));
        if (tr.length() > 0) { mRightTem = tr; mHasDataEver = true; }
        int trv = asInt(getterValue("rightTemLevel", GET_RIGHT_TEM_LEVEL), -1);
        if (trv >= 1 && trv <= 15) { mRightTemLevel = trv; mHasDataEver = true; }
        Boolean ac = asBool(getterValue("ac", GET_AC));
        // AC state marks mAcEver but not mHasDataEver.
        if (ac != null) { mAcOn = ac; mAcEver = true; }
        int am = asInt(getterValue("auto", GET_AUTO), -1);
        if (am >= 0) mAutoMode = am;
        Boolean ic = asBool(getterValue("circle", GET_CIRCLE));
        if (ic != null) mInnerCircle = ic;
        // 没有开关回调时推断开关：有 AC 状态则跟随 AC，否则有数据即视为开机
        if (!mOnEver) {
            // Once AC state is known it overrides mOn on every poll, including values from
            // display_status or the onoff getter. For example, AC off sets mOn false and marks
            // mOnInferred.
            if (mAcEver) {
                mOn = mAcOn;
                mOnInferred = !mAcOn;
            } else if (mHasDataEver && !mOn) {
                mOn = true;
                mOnInferred = true;
            }
        }
        // The diagnostic file is rewritten only when the signature of key fields has changed.
        maybeWriteAirDiag();
    }

    /** 包名含 PKG_KEYWORDS 任一关键词的已装包。 */
    private List<String> discoverAirPackages() {
        // Any installed package whose lowercased name contains a keyword is returned in
        // package-manager order. Because "air" is a keyword, the match is broad. A package-manager
        // failure gives an empty list.
        List<String> out = new ArrayList<>();
        try {
            for (ApplicationInfo ai : mCtx.getPackageManager().getInstalledApplications(0)) {
                String p = ai.packageName;
                if (p == null) continue;
                String pl = p.toLowerCase();
                for (String k : PKG_KEYWORDS) {
                    if (pl.contains(k)) { out.add(p); break; }
                }
            }
        } catch (Throwable e) {
            CrashLog.step("AirEngine 扫描已装包失败：" + e.getClass().getSimpleName());
        }
        return out;
    }

    /** 动态定位状态快照：扫描空调相关包的 shared_prefs，返回首个含空调字段的 xml；未命中返回 null。*/
    private File findAirStateFile() {
        // For each candidate package it tries the /data/data prefix and then the /data/user/0
        // prefix. It returns the first .xml whose text contains an air key, or null when no
        // readable file matches.
        for (String pkg : discoverAirPackages()) {
            File dir = new File("/data/data/" + pkg + "/shared_prefs");
            if (!dir.isDirectory()) dir = new File("/data/user/0/" + pkg + "/shared_prefs");
            if (!dir.isDirectory()) continue;
            File[] files = dir.listFiles();
            if (files == null) continue;
            for (File f : files) {
                if (!f.getName().endsWith(".xml")) continue;
                if (fileHasAirKey(f)) return f;
            }
        }
        return null;
    }
    /** 此 xml 是否像空调状态快照：读取内容（最多约 200KB）查找空调字段 key。 */
    private boolean fileHasAirKey(File f) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            byte[] buf = new byte[4096];
            int total = 0; StringBuilder sb = new StringBuilder();
            int n;
            while ((n = fis.read(buf)) > 0 && total < 200000) { sb.append(new String(buf, 0, n, "UTF-8")); total += n; }
            String txt = sb.toString();
            if (txt.contains("air_ac") || txt.contains("wind_speed") || txt.contains("display_status")
                    || txt.contains("left_temperature") || txt.contains("wind_mode")
                    || txt.contains("aircondition") || txt.contains("air_condition")) return true;
        } catch (SecurityException e) {
            CrashLog.step("AirEngine 快照不可读(权限)：" + f.getAbsolutePath());
        } catch (Throwable ignored) {
        } finally {
            if (fis != null) try { fis.close(); } catch (Throwable ignored) {}
        }
        return false;
    }
    /** 当前应读的状态快照文件：已定位的仍存在则沿用，否则查固定路径，再按包枚举一次。*/
    private File pickStateFile() {
        // An already located file is kept while it exists, so the package scan is not repeated on
        // every poll.
        if (mStateFile != null && mStateFile.exists()) return mStateFile;
        mStateFile = null;
        // 固定路径优先
        for (String p : STATE_FILE_CANDIDATES) {
            File f = new File(p);
            if (f.exists()) { mStateFile = f; return mStateFile; }
        }
        // 动态：按包枚举找含空调字段的 xml（只做一次）
        if (!mStateFileProbed) {
            // The flag is set before scanning, so a scan that finds nothing is not retried for
            // this instance.
            mStateFileProbed = true;
            File f = findAirStateFile();
            if (f != null) {
                mStateFile = f;
                CrashLog.step("AirEngine 动态定位到空调快照：" + f.getAbsolutePath());
            } else {
                CrashLog.step("AirEngine 动态未找到可读的空调快照文件");
            }
        }
        return mStateFile;
    }

    /** 状态快照有新版本时解析并应用到状态镜像。*/
    private void readStateFile() {
        // Skips the file when it is absent, when lastModified is 0, or when its time equals the
        // version already applied. After the first success, versions older than 30 s are also
        // skipped. For example, with a version already applied and a file written 40 s ago, the
        // file is not parsed.
        File f = pickStateFile();
        if (f == null) return;
        long mt = f.lastModified();
        if (mt == 0) return;
        if (mt == mStateFileMtime) return;
        if (mStateFileMtime !=0 && System.currentTimeMillis() - mt > STATE_FILE_STALE_MS) return;
        if (!parseStateFile(f)) return;   // 解析不出有效字段 → 不记版本，下次再试
        // The version is recorded only after a parse that recognised at least one field.
        mStateFileMtime=mt;
        mStateFileOk = true;
        // A valid snapshot re-enables a system that a callback had reported absent.
        if(!mAirTypeOk){mAirTypeOk=true;CrashLog.step("AirEngine 状态快照有效，空调系统判定为可用");}
    }
    /** 应用状态快照中的一条 SharedPreferences 项，返回是否识别。
     *  字段：
     *    left_temperature / right_temperature  string 温度文本；int/float 温度档位 1~15
     *    air_ac            boolean  AC 开
     *    display_status    boolean  空调总开
     *    internal_recycle  boolean  内循环
     *    max_ac            boolean  MAX AC
     *    wind_speed        int/float 风档 0~7
     *    wind_mode         int/float 风向模式 0~8 */
    private boolean applyStateFileEntry(String tag, String name, String value) {
        // Only an exact "true" counts as true in the boolean branch. air_ac and display_status
        // fall through and set mHasDataEver. internal_recycle and max_ac return early without
        // setting it. The five other listed names are recognised but change nothing. For example,
        // an int entry named wind_speed with value "3" sets mWindLevel to 3.
        if ("boolean".equals(tag)) {
            boolean b = "true".equals(value);
            if ("air_ac".equals(name)) { mAcOn = b; mAcEver = true; }
            else if ("display_status".equals(name)) mOn = b;
            else if ("internal_recycle".equals(name)) { mInnerCircle = b; return true; }
            else if ("max_ac".equals(name)) { mMaxAcOn = b; return true; }
            else return "dual".equals(name) || "front_defrost".equals(name)
                    || "outer_circulation".equals(name) || "rear_defrost".equals(name)
                    || "air_amplifier".equals(name);
        } else if ("int".equals(tag) || "float".equals(tag)) {
            float f;
            try { f = Float.parseFloat(value); } catch (Throwable e) { return false; }
            // Numeric values are truncated, so "3.9" becomes level 3 before the range check.
            int iv = (int) f;
            if ("left_temperature".equals(name)) {
                if (iv < 1 || iv > 15) return false;
                mLeftTemLevel = iv;
            } else if ("right_temperature".equals(name)) {
                if (iv < 1 || iv > 15) return false;
                mRightTemLevel = iv;
            } else if ("wind_speed".equals(name)) {
                if (iv < 0 || iv > 7) return false;
                mWindLevel = iv;
            } else if ("wind_mode".equals(name)) {
                if (iv < 0 || iv > 8) return false;
                mWindMode = iv;
            } else return false;
        } else if ("string".equals(tag)) {
            // String temperatures go through asString, so "OFF" or "--" are rejected and leave the
            // field unchanged.
            if ("left_temperature".equals(name)) {
                String t = asString(value);
                if (t.length() <= 0) return false;
                mLeftTem = t;
            } else if ("right_temperature".equals(name)) {
                String t = asString(value);
                if (t.length() <= 0) return false;
                mRightTem = t;
            } else return false;
        } else return false;
        mHasDataEver = true;
        return true;
    }
    /**
     * Every start tag with both name and value attributes is offered to applyStateFileEntry. The
     * tag name gives the value type. The result is whether any entry was recognised. A parse error
     * returns false, but fields already applied before the error keep their new values.
     */
    private boolean parseStateFile(File f) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            XmlPullParser p = Xml.newPullParser();
            p.setInput(fis, "utf-8");
            boolean any = false;
            int evt;
            while ((evt = p.next()) != XmlPullParser.END_DOCUMENT) {
                if (evt != XmlPullParser.START_TAG) continue;
                String tag = p.getName();
                String n = p.getAttributeValue(null, "name");
                String v = p.getAttributeValue(null, "value");
                if (n == null || v == null) continue;
                if (applyStateFileEntry(tag, n, v)) any = true;
            }
            return any;
        } catch (Throwable e) {
            return false;
        } finally {
            if (fis != null) try { fis.close(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Step requests carry 1 and are only logged.
     */
    public void leftTempAdd() { callSdk(new String[]{"setLeftTemAdd", "setLeftTempAdd"}, 1); }
    public void leftTempDelete() { callSdk(new String[]{"setLeftTemDelete", "setLeftTempDelete"}, 1); }
    public void rightTempAdd() { callSdk(new String[]{"setRightTemAdd", "setRightTempAdd"}, 1); }
    public void rightTempDelete() { callSdk(new String[]{"setRightTemDelete", "setRightTempDelete"}, 1); }

    /**
     * Press-and-hold variants reuse the step names, with 1 for press and 0 for release.
     */
    public void leftTempHold(boolean on) { callSdk(new String[]{"setLeftTemAdd", "setLeftTempAdd"}, on ? 1 : 0); }
    public void leftTempHoldDown(boolean on) { callSdk(new String[]{"setLeftTemDelete", "setLeftTempDelete"}, on ? 1 : 0); }
    public void rightTempHold(boolean on) { callSdk(new String[]{"setRightTemAdd", "setRightTempAdd"}, on ? 1 : 0); }
    public void rightTempHoldDown(boolean on) { callSdk(new String[]{"setRightTemDelete", "setRightTempDelete"}, on ? 1 : 0); }

    /**
     * Fan-speed step and hold requests follow the same pattern and are only logged.
     */
    public void windSpeedAdd() { callSdk(new String[]{"setWindSpeedAdd", "setWindAdd"}, 1); }
    public void windSpeedDelete() { callSdk(new String[]{"setWindSpeedDelete", "setWindDelete"}, 1); }
    public void windSpeedHold(boolean on) { callSdk(new String[]{"setWindSpeedAdd", "setWindAdd"}, on ? 1 : 0); }
    public void windSpeedHoldDown(boolean on) { callSdk(new String[]{"setWindSpeedDelete", "setWindDelete"}, on ? 1 : 0); }

    /**
     * Mono sync, rear air, max AC and AQS requests are only logged as well. setRearAir passes its
     * level unchanged.
     */
    public void setMonoSync(boolean mono) { callSdk(new String[]{"setTemperatureSyncMode", "setMono", "setSyncMode", "setDual"}, mono ? 1 : 0); }
    public void setRearAir(int level) { callSdk(new String[]{"setRearAirStatus", "setRearAir"}, level); }
    public void setMaxAc(boolean on) { callSdk(new String[]{"setMaxAc", "setMaxAcStatus"}, on ? 1 : 0); }
    public void setAqs(boolean on) { callSdk(new String[]{"setAqsStatus", "setAqs"}, on ? 1 : 0); }

    // ======================== 显示文本 ========================

    /** 温度文本规范化：返回 "23.5℃" / "HI" / "LO"；无法识别或超出 15.5~32 返回空串。 */
    private static String tempText(String r) {
        // Strips the degree sign and upper-cases the text. For example, " 23.0℃ " gives "23℃",
        // "23.46" gives round(234.6) = 235, then 23.5, so "23.5℃". "16" gives "LO", "31" gives
        // "HI", and "15" gives "".
        String v = (r == null) ? "" : r.trim();
        if (v.length() == 0) return "";
        String u = v.toUpperCase(Locale.US).replace("℃", "").trim();
        if ("LO".equals(u) || "LOW".equals(u) || "MIN".equals(u)) return "LO";
        if ("HI".equals(u) || "HIGH".equals(u) || "MAX".equals(u)) return "HI";
        try {
            // Parsing uses u, the text with the degree sign already stripped.
            float f = Float.parseFloat(u);
            // Values outside 15.5..32 count as unreadable. Values at or below 16 collapse to LO,
            // and values at or above 30 collapse to HI.
            if (f < 15.5f || f > 32f) return "";
            if (f <= 16f) return "LO";
            if (f >= 30f) return "HI";
            // 整数不带小数，其余保留一位
            if (Math.abs(f - Math.round(f)) < 0.01f) return Math.round(f) + "℃";
            // Rounds to one decimal: multiply by 10, round, then divide by 10f.
            return (Math.round(f * 10) / 10f) + "℃";
        } catch (Throwable ignored) {}
        return "";
    }

    /** 温度档位 → 文本：1=LO，15=HI，其余档位 + 15 ℃；超范围返回空串。 */
    private static String levelToTemp(int level) {
        // For example, level 8 gives 8 + 15, which is "23℃". Level 1 is LO and level 15 is HI.
        if (level < 1 || level > 15) return "";
        if (level == 1) return "LO";
        if (level == 15) return "HI";
        return (level + 15) + "℃";
    }

    /** AC 显示文本：未读到过 AC 状态 → "--"。 */
    private String acDisplay() {
        // AC text depends only on the AC fields, so it can read "ON" while other displays read
        // "OFF".
        if (!mAcEver) return "--";
        return mAcOn ? "ON" : "OFF";
    }

    /** 风档显示文本：0=AUTO，1=OFF，2~7 档。 */
    private String levelDisplay() {
        // -1 and any other value outside 0..7 display "--".
        if (mWindLevel == 0) return "AUTO";
        if (mWindLevel == 1) return "OFF";
        if (mWindLevel >= 2 && mWindLevel <= 7) return mWindLevel + "档";
        return "--";
    }

    private String modeDisplay() {
        // Unknown modes (-1) display "--".
        if (mWindMode >= 0 && mWindMode < MODE_TEXT.length) return MODE_TEXT[mWindMode];
        return "--";
    }

    // ==========================================================================
    // 日志与诊断
    // ==========================================================================

    private void initLogFile() {
        // Logs to a folder on external storage first. If that throws, it falls back to the app's
        // internal files dir, and if that also fails mLogFile stays null and logLine does nothing.
        try {
            File dir = new File(Environment.getExternalStorageDirectory(), "CarGlass");
            if (!dir.exists()) dir.mkdirs();
            mLogFile = new File(dir, "air_control.log");
            logLine("==== 空调引擎启动 " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())
                    + " （日志文件：" + mLogFile.getAbsolutePath() + "）====");
        } catch (Throwable e) {
            try {
                mLogFile = new File(mCtx.getFilesDir(), "air_control.log");
                logLine("==== 空调引擎启动(内部目录) " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())
                        + " （日志文件：" + mLogFile.getAbsolutePath() + "）====");
            } catch (Throwable e1) {
                mLogFile = null;
            }
        }
    }

    /**
     * Before appending, a log over 300 KB is moved to a single .bak file, replacing any earlier
     * backup, so at most two files exist. Every line gets a millisecond timestamp, and write
     * errors are ignored.
     */
    private void logLine(String line) {
        if (mLogFile == null) return;
        try {
            if (mLogFile.length() > 300 * 1024) {
                File bak = new File(mLogFile.getParentFile(), "air_control.log.bak");
                try { if (bak.exists()) bak.delete(); } catch (Throwable ignored) {}
                mLogFile.renameTo(bak);
            }
            String ts = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
            try (FileWriter fw = new FileWriter(mLogFile, true)) {
                fw.append(ts).append(' ').append(line).append('\n');
            }
        } catch (Throwable ignored) {}
    }

    /** 首次启动时记录设备环境：空调应用、快照候选路径、空调相关包的 shared_prefs。 */
    private void logEnvironment() {
        // Runs once per instance on the bind thread before bindAir. It records whether the climate
        // app is installed, which fixed snapshot paths exist, and which related packages have
        // readable shared_prefs files containing air keys.
        if (mEnvLogged) return;
        mEnvLogged = true;
        CrashLog.step("===== AirEngine 环境探测开始 =====");
        try {
            ApplicationInfo ai = mCtx.getPackageManager().getApplicationInfo(AIR_PACKAGE, 0);
            if (ai != null && ai.sourceDir != null) {
                File f = new File(ai.sourceDir);
                mAirAppInstalled = true;
                mAirAppSrc = ai.sourceDir;
                mAirAppReadable = f.exists() && f.canRead();
                CrashLog.step("空调应用[" + AIR_PACKAGE + "] 已安装 src=" + ai.sourceDir + " 存在=" + f.exists()
                        + " 可读=" + mAirAppReadable);
            } else {
                // A package that resolves without a source dir still counts as installed for the
                // diagnostic file.
                mAirAppInstalled = true;
                CrashLog.step("空调应用[" + AIR_PACKAGE + "] 已安装但无 sourceDir");
            }
        } catch (Throwable e) {
            mAirAppInstalled = false;
            CrashLog.step("空调应用[" + AIR_PACKAGE + "] 未安装/取不到（" + e.getClass().getSimpleName()
                    + "）—— 非 HSAE 车机，本通道不可用");
        }
        for (String p : STATE_FILE_CANDIDATES) {
            File f = new File(p);
            CrashLog.step("快照候选[" + (f.exists() ? "存在" : "不存在") + "] " + p);
        }
        List<String> pkgs = discoverAirPackages();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pkgs.size(); i++) {
            if (i > 0) sb.append(",");
            sb.append(pkgs.get(i));
        }
        CrashLog.step("命中空调相关包 " + pkgs.size() + " 个：" + sb.toString());
        for (String pkg : pkgs) {
            // Both data roots are listed, so a package visible under both prefixes appears twice.
            String[] roots = {"/data/data/", "/data/user/0/"};
            for (String root : roots) {
                File dir = new File(root + pkg + "/shared_prefs");
                if (!dir.isDirectory()) continue;
                File[] files = dir.listFiles();
                if (files == null) {
                    CrashLog.step("  " + pkg + " shared_prefs 不可列(权限)");
                    continue;
                }
                StringBuilder line = new StringBuilder("  " + pkg + " shared_prefs(" + files.length + "):");
                for (File f : files) {
                    boolean readable;
                    boolean hasKey;
                    try {
                        readable = f.canRead();
                        hasKey = readable && fileHasAirKey(f);
                    } catch (Throwable e) {
                        readable = false;
                        hasKey = false;
                    }
                    line.append(" ").append(f.getName());
                    line.append(readable ? "[可读" : "[不可读");
                    line.append(hasKey ? ",含空调字段]" : "]");
                }
                CrashLog.step(line.toString());
            }
        }
        CrashLog.step("===== AirEngine 环境探测结束 =====");
    }

    /**
     * Last signature written by maybeWriteAirDiag. An empty value forces the first write.
     */
    private String diagSig = "";

    /** 仅在绑定/温度/风档/风向/AC/开关/错误等任一变化时重写诊断文件。 */
    private void maybeWriteAirDiag() {
        // Covers bind flags, temperatures, wind level and mode, AC, on/off, the last error and the
        // load result. A change only in auto mode, recirculation or the temperature levels does
        // not trigger a rewrite.
        String sig = (mBound ? '1' : '0') + "" + (mStateFileOk ? '1' : '0') + "" + (mAir != null ? '1' : '0') + "|"
                + mLeftTem + "|" + mRightTem + "|" + mWindLevel + "|" + mWindMode + "|" + (mAcOn ? '1' : '0') + (mAcEver ? '1' : '0') + "|" + (mOn ? '1' : '0') + "|" + mLastError + "|" + mSdkLoadResult;
        if (!sig.equals(diagSig)) { diagSig = sig; writeAirDiag(); }
    }

    /** 把诊断信息写到 sdcard/CarGlass/air.txt。 */
    private void writeAirDiag() {
        // Overwrites the diagnostic text file on external storage with a full snapshot of load,
        // bind and mirror state, then syncs it to disk. Any failure is ignored.
        try {
            File sd = Environment.getExternalStorageDirectory();
            if (sd == null) return;
            File dir = new File(sd, "CarGlass");
            if (!dir.exists() && !dir.mkdirs()) return;
            File f = new File(dir, "air.txt");
            StringBuilder s = new StringBuilder();
            s.append("===== CarGlass 空调诊断 (AirEngine) =====\n");
            s.append("时间: ").append(new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date())).append('\n');
            {
                s.append("空调应用[").append(AIR_PACKAGE).append("]: ")
                        .append(mAirAppInstalled ? "已安装" : "未安装");
                if (mAirAppSrc != null) {
                    s.append(" src=").append(mAirAppSrc).append(" 可读=").append(mAirAppReadable);
                }
                s.append('\n');
            }
            s.append("SDK 类加载: ").append(mSdkLoadResult.length() > 0 ? mSdkLoadResult : "(未执行)").append('\n');
            s.append("SDK 类名: ").append(mAirClassName.length() > 0 ? mAirClassName : "(无)").append('\n');
            s.append("取实例: ").append(mAir != null ? "成功" : "失败").append('\n');
            s.append("注册监听: ").append(mBound && mAirListenerProxy != null ? "成功" : "未成功").append('\n');
            s.append("调试日志文件: ").append(mLogFile != null ? mLogFile.getAbsolutePath() : "(未创建)").append("  （排查时可打开该文件，里面逐条记录了每条控制指令[CMD]与回传[CBK]）\n");
            s.append("枚举 getter: ").append(mDiscDiag).append('\n');
            s.append("SDK 全部无参方法: ").append(listSdkMethods()).append('\n');
            s.append("mBound=").append(mBound).append("  mStateFileOk=").append(mStateFileOk)
                    .append("  hasData=").append(hasData()).append('\n');
            s.append("最后错误: ").append(mLastError.length() > 0 ? mLastError : "(无)").append('\n');
            // Labels where mOn came from, following the precedence used by poll(): callback, then
            // AC state, then data inference, then the default.
            String onOffSrc = mOnEver ? "(回调权威)" : mAcEver ? "(acOn权威)" : mOnInferred ? "(数据推断)" : "(默认关机)";
            s.append("当前状态: on=").append(mOn).append(onOffSrc)
                    .append(" leftTem=").append(mLeftTem).append(" rightTem=").append(mRightTem)
                    .append(" windLevel=").append(mWindLevel).append(" windMode=").append(mWindMode)
                    .append(" acOn=").append(mAcOn).append(" acEver=").append(mAcEver).append('\n');
            s.append("总开关探测: GET_ONOFF").append(mGetOnOffDiag).append('\n');
            // 温度诊断：文本值 + 档位 + 最终显示
            s.append("温度诊断: leftTem='").append(mLeftTem).append("' level=").append(mLeftTemLevel)
                    .append(" → '").append(tempText(mLeftTem).length() > 0 ? tempText(mLeftTem) : levelToTemp(mLeftTemLevel)).append("'")
                    .append("  rightTem='").append(mRightTem).append("' level=").append(mRightTemLevel)
                    .append(" → '").append(tempText(mRightTem).length() > 0 ? tempText(mRightTem) : levelToTemp(mRightTemLevel)).append("'")
                    .append("  显示='").append(mOn ? tempDisplay() : "OFF").append("'\n");
            // Shows the last summary recorded by reportCapsule.
            s.append("胶囊最近收到: ").append(mCapsuleRecv).append('\n');
            s.append("========\n");
            // Opened in truncate mode, so each write replaces the previous report.
            FileOutputStream fos = new FileOutputStream(f, false);
            try { fos.write(s.toString().getBytes("UTF-8")); fos.flush(); try { fos.getFD().sync(); } catch (Throwable ignored) {} }
            catch (Throwable ignored) {} finally { fos.close(); }
        } catch (Throwable ignored) {}
    }

    /**
     * Summary of the last JSON passed to reportCapsule. It is written into every diagnostic file.
     */
    private String mCapsuleRecv = "(胶囊尚未回报)";

    /** 记录最近一次收到的胶囊状态 JSON 摘要并刷新诊断文件。 */
    public void reportCapsule(String stateJson) {
        // Records whether the received JSON has hasData true, with its length and time, then
        // rewrites the diagnostic file. For example, a valid 300-character payload with hasData
        // false is recorded as "hasData=false [NG] len=300 @ HH:mm:ss".
        String line;
        if (stateJson == null) {
            line = "(收到 null)";
        } else {
            boolean hasData;
            try { hasData = new JSONObject(stateJson).optBoolean("hasData", false); }
            catch (Throwable e) {
                // 解析失败时记录前 240 个字符
                int len = stateJson.length();
                // For example, a 500-character unparsable payload keeps its first 240 characters
                // followed by "…(len=500)".
                String full = len > 240 ? (stateJson.substring(0, 240) + "…(len=" + len + ")") : stateJson;
                mCapsuleRecv = "(JSON 解析失败 ex=" + e.getClass().getSimpleName() + " len=" + len + ") 全文=[" + full + "]";
                writeAirDiag(); return;
            }
            line = (hasData ? "hasData=true [OK]" : "hasData=false [NG]") + " len=" + stateJson.length() + " @ " + new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
        }
        mCapsuleRecv = line;
        writeAirDiag();
    }

    /** 列出 SDK 实例所有无参方法名（诊断用）。 */
    private String listSdkMethods() {
        // Lists every public no-argument method name of the instance's class, separated by spaces,
        // or a placeholder when the list is empty or unbound.
        if (mAir == null) return "(未绑定)";
        try {
            StringBuilder sb = new StringBuilder();
            for (Method m : mAir.getClass().getMethods()) {
                if (m.getParameterTypes().length == 0) {
                    if (sb.length() > 0) sb.append(' ');
                    sb.append(m.getName());
                }
            }
            return sb.length() > 0 ? sb.toString() : "(无)";
        } catch (Throwable e) {
            return "(枚举失败 " + e.getClass().getSimpleName() + ")";
        }
    }

    /** 已装包中的厂商系/疑似空调相关包名。 */
    private List<String> listVendorPackages() {
        // Uses a narrower rule than PKG_KEYWORDS: names starting with com.hsae, or containing
        // autosdk, aircondition, hvac or climate. loadAirClass uses the result only as APK
        // candidates.
        List<String> out = new ArrayList<String>();
        try {
            for (ApplicationInfo ai : mCtx.getPackageManager().getInstalledApplications(0)) {
                String p = ai.packageName;
                if (p == null) continue;
                String pl = p.toLowerCase();
                if (pl.startsWith("com.hsae") || pl.contains("autosdk") || pl.contains("aircondition")
                        || pl.contains("hvac") || pl.contains("climate")) {
                    out.add(p);
                }
            }
            CrashLog.step("AirEngine 厂商系包(" + out.size() + ")：" + out.toString());
        } catch (Throwable e) {
            CrashLog.step("AirEngine 列厂商包失败：" + e.getClass().getSimpleName());
        }
        return out;
    }

    /** 温度显示：优先文本值，缺省用档位；左右不同时显示 "左/右"。 */
    private String tempDisplay() {
        // Text temperatures are preferred and levels fill any gap. For example, left "22" and
        // right level 9 give "22℃/24℃", while equal sides show a single value. With no usable side
        // the result is "--".
        String left = tempText(mLeftTem);
        String right = tempText(mRightTem);
        if (left.length() == 0) left = levelToTemp(mLeftTemLevel);
        if (right.length() == 0) right = levelToTemp(mRightTemLevel);
        boolean lOk = left.length() > 0;
        boolean rOk = right.length() > 0;
        if (lOk && rOk) return left.equals(right) ? left : (left + "/" + right);
        if (lOk) return left;
        if (rOk) return right;
        return "--";
    }

    /** 单侧温度显示：无数据 "--"，风扇关 "OFF"，否则文本值或档位。 */
    private String zoneTempDisplay(boolean left) {
        // Applies the no-data and wind-off checks itself, so it can be called outside
        // getStateJson's own gating. It uses text first, then level, and "--" when both are
        // missing.
        if (!hasData()) return "--";
        if (isWindOff()) return "OFF";
        String text = tempText(left ? mLeftTem : mRightTem);
        if (text.length() == 0) text = levelToTemp(left ? mLeftTemLevel : mRightTemLevel);
        return text.length() == 0 ? "--" : text;
    }

}
