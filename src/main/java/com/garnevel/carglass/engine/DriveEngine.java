/*
 * Reads trip-computer values from a vehicle SDK that is located only at run time through
 * reflection, and publishes them as one JSON string. start creates a background HandlerThread and
 * queues bind, which loads the class and obtains its instance, followed by the poll task. The poll
 * task reads every getter once a second and rebuilds the JSON; only when the text changes does it
 * store it and post it to listeners on the main thread. getStateJson returns the last stored text
 * from any thread, and stop ends the thread and drops the instance.
 */
package com.garnevel.carglass.engine;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import com.garnevel.carglass.util.CrashLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 行车数据引擎（运行时纯反射，只读）：轮询车机 SDK 的行车电脑（车速、瞬时油耗、trip1 统计、外气温），
 * 向监听者输出状态 JSON。
 *
 * <p>Getter names follow the JSON keys: "currentSpeed" is read through getCurrentSpeed(), and so on.
 * Speeds are km/h, fuel values tenths of L/100km (85 = 8.5), mileage km; oilValid 1 marks the fuel
 * values invalid.
 */
public class DriveEngine {

    /** 状态监听器 */
    public interface Listener {
        /**
         * Called on the main thread with the complete state object, only when it changed.
         */
        void onDriveStateChanged(String stateJson);
    }

    // 车机 SDK 类名
    private static final String VEHICLE_SDK_CLASS = "com.hsae.autosdk.vehicle.Vehicle";
    /**
     * Order matters here: poll treats index 0, currentSpeed, as the sign of live data, and
     * buildJson writes the keys in this order.
     */
    private static final String[] INT_KEYS = {
            "currentSpeed", "currOil", "oilValid", "trip1Speed", "trip1Oil", "trip1Mileage",
    };
    private static final String KEY_OUTDOOR = "outdoorTempDisplay";
    private static final long POLL_MS = 1000;
    /**
     * While no instance is held, the poll task retries bind at most once per interval: a bind that
     * fails at 0 s is next tried at the first poll 30 s or more later.
     */
    private static final long REBIND_INTERVAL_MS = 30000;

    private final Context mCtx;
    private final List<Listener> mListeners = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private HandlerThread mBgThread;
    private Handler mBgHandler;
    private boolean mRunning = false;

    // 以下只在后台线程读写
    private Class<?> mVehicleClass;
    private Object mVehicle;
    private long mLastBind = 0;
    private String mLastError = "";

    /** Written by the background poll, read from any thread: getStateJson just returns it. */
    private volatile String mStateJson = buildJson(false, new int[INT_KEYS.length], "");

    private final Runnable mPollTask = new Runnable() {
        @Override public void run() {
            if (!mRunning) return;
            if (mVehicle == null && SystemClock.elapsedRealtime() - mLastBind >= REBIND_INTERVAL_MS) bind();
            poll();
            Handler h = mBgHandler;
            // Ends this chain when stop has cleared the handler, or when a restart has created a
            // new thread, so a run still in progress on the old looper cannot start a second
            // polling loop.
            if (h == null || h.getLooper() != Looper.myLooper()) return;
            h.postDelayed(this, POLL_MS);
        }
    };

    public DriveEngine(Context ctx, Listener listener) {
        mCtx = ctx.getApplicationContext();
        if (listener != null) mListeners.add(listener);
    }

    /** 类加载、取实例与轮询都在后台线程进行，主线程不阻塞。 */
    public void start() {
        if (mRunning) return;
        mRunning = true;
        if (mBgThread == null) {
            mBgThread = new HandlerThread("DriveEngineBg");
            mBgThread.start();
            mBgHandler = new Handler(mBgThread.getLooper());
        }
        // bind is queued ahead of the first poll, so that poll already sees the instance if one
        // could be obtained.
        mBgHandler.post(new Runnable() { @Override public void run() { bind(); } });
        mBgHandler.post(mPollTask);
    }

    public void stop() {
        mRunning = false;
        if (mBgThread != null) {
            mBgHandler.removeCallbacksAndMessages(null);
            mBgThread.quitSafely();
            mBgThread = null;
            mBgHandler = null;
        }
        // mVehicleClass stays cached, so the bind after a later start skips class loading.
        mVehicle = null;
    }

    /** 最近一次轮询得到的状态 JSON；从不为 null。 */
    public String getStateJson() { return mStateJson; }

    // ---------------- 内部 ----------------

    private void bind() {
        // Stamped before the attempt, so the retry spacing counts from every attempt, whether it
        // failed or not.
        mLastBind = SystemClock.elapsedRealtime();
        if (mVehicleClass == null) mVehicleClass = loadVehicleClass();
        if (mVehicleClass == null) {
            setError("找不到行车 SDK 类 " + VEHICLE_SDK_CLASS + "（非 HSAE 平台或 autosdk 未在 classpath）");
            return;
        }
        mVehicle = getInstance(mVehicleClass);
        if (mVehicle == null) setError(VEHICLE_SDK_CLASS + ".getInstance() 返回 null");
        else CrashLog.step("DriveEngine 已取到行车 SDK 实例：" + mVehicle.getClass().getName());
    }

    private void setError(String e) {
        // 同一原因只记一次日志
        if (!e.equals(mLastError)) CrashLog.step("DriveEngine " + e);
        mLastError = e;
    }

    /** 主动读取一次：车速读不到即视为无数据；其余项读不到记 -1（外气温记空串）。 */
    private void poll() {
        // With no instance, v keeps its zeros and hasData stays false, which matches the initial
        // mStateJson, so nothing is emitted before binding succeeds.
        int[] v = new int[INT_KEYS.length];
        String outdoor = "";
        boolean ok = false;
        if (mVehicle != null) {
            for (int i = 0; i < INT_KEYS.length; i++) {
                Object o = read(INT_KEYS[i]);
                // A getter that is missing, throws or returns a non-Number yields -1.
                v[i] = (o instanceof Number) ? ((Number) o).intValue() : -1;
                // currentSpeed 是第一项
                if (i == 0) ok = o instanceof Number;
            }
            Object t = read(KEY_OUTDOOR);
            outdoor = (t == null) ? "" : String.valueOf(t).trim();
        }
        String json = buildJson(ok, v, outdoor);
        // Equal text means equal values because buildJson writes the keys in a fixed order, so
        // listeners hear only about changes.
        if (json.equals(mStateJson)) return;
        mStateJson = json;
        emit(json);
    }

    /** getter 名 = "get" + 首字母大写的 JSON 键；失败返回 null。 */
    private Object read(String key) {
        try {
            // For example, trip1Mileage becomes getTrip1Mileage(); getMethod finds public methods
            // only, including inherited ones.
            Method m = mVehicle.getClass().getMethod("get" + Character.toUpperCase(key.charAt(0)) + key.substring(1));
            return m.invoke(mVehicle);
        } catch (Throwable t) {
            return null;
        }
    }

    private static String buildJson(boolean hasData, int[] v, String outdoor) {
        JSONObject o = new JSONObject();
        try {
            o.put("hasData", hasData);
            // oilValid 缺省 0（有效）
            for (int i = 0; i < INT_KEYS.length; i++) o.put(INT_KEYS[i], ("oilValid".equals(INT_KEYS[i]) && v[i] < 0) ? 0 : v[i]);
            o.put(KEY_OUTDOOR, outdoor);
        } catch (Throwable ignore) {}
        return o.toString();
    }

    private void emit(final String json) {
        if (mListeners.isEmpty()) return;
        // 监听者总在主线程收到通知；抛异常的监听者被跳过
        mHandler.post(new Runnable() {
            @Override public void run() {
                // Runs on the main looper, and each listener is wrapped so that one which throws
                // does not stop the others.
                for (Listener l : mListeners) { try { l.onDriveStateChanged(json); } catch (Throwable ignore) {} }
            }
        });
    }

    /** 依次尝试本类、上下文与系统 ClassLoader。 */
    private Class<?> loadVehicleClass() {
        Class<?> c = loadByLoader(DriveEngine.class.getClassLoader(), VEHICLE_SDK_CLASS);
        if (c == null) c = loadByLoader(Thread.currentThread().getContextClassLoader(), VEHICLE_SDK_CLASS);
        if (c == null) c = loadByLoader(ClassLoader.getSystemClassLoader(), VEHICLE_SDK_CLASS);
        return c;
    }

    private static Class<?> loadByLoader(ClassLoader cl, String name) {
        if (cl == null) return null;
        // initialize=true runs the class's static initializers; any Throwable, including linkage
        // errors, is treated as not found.
        try { return Class.forName(name, true, cl); } catch (Throwable t) { return null; }
    }

    /** 静态 getInstance()，其次 getInstance(Context)。 */
    private Object getInstance(Class<?> c) {
        // The no-argument form is tried first; if it throws or returns null, the Context form is
        // called with the application context.
        try { Object o = c.getMethod("getInstance").invoke(null); if (o != null) return o; } catch (Throwable ignore) {}
        try { return c.getMethod("getInstance", Context.class).invoke(null, mCtx); } catch (Throwable ignore) {}
        return null;
    }
}
