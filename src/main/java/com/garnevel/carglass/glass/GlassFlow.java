/*
 * Runs one main-thread timer that, every 40 ms, derives a phase from uptime over a 9-second cycle
 * and pushes it to each registered GlassDrawable through setFlowPhase. register starts the loop,
 * removing the last target stops it, and setPaused halts it while keeping the targets. Because the
 * phase comes from the clock rather than a counter, all cards stay in step and resume at the
 * clock's current position after a pause.
 */
package com.garnevel.carglass.glass;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * 单一调度器驱动所有注册的 GlassDrawable 的 flowPhase。
 * 复用同一个 Runnable，目标保存在普通 List 中（主线程单线程使用）。
 */
public class GlassFlow {

    private static GlassFlow sInstance;

    /** 单次完整周期（毫秒）—— iOS liquid glass 高光慢速漂移。 */
    private static final long CYCLE_MS = 9000L;
    private static final long PERIOD_MS = 40L;          // ~25 FPS

    private GlassFlow() {}

    public static GlassFlow get() {
        if (sInstance == null) sInstance = new GlassFlow();
        return sInstance;
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<GlassDrawable> mTargets = new ArrayList<>();
    private boolean mRunning;
    private boolean mPaused;

    private final Runnable mTick = new Runnable() {
        @Override public void run() {
            if (mPaused) {
                mRunning = false;
                return;
            }
            long t = SystemClock.uptimeMillis();
            // An uptime of 13500 ms gives 4500 / 9000 = phase 0.5.
            float phase = (t % CYCLE_MS) / (float) CYCLE_MS;
            for (int i = mTargets.size() - 1; i >= 0; i--) {
                GlassDrawable d = mTargets.get(i);
                if (d != null) d.setFlowPhase(phase);
            }
            // The tick reposts only while running, so a stop between ticks ends the loop.
            if (mRunning) mHandler.postDelayed(this, PERIOD_MS);
        }
    };

    public void register(GlassDrawable d) {
        // Null and duplicate registrations are ignored.
        if (d == null || mTargets.contains(d)) return;
        mTargets.add(d);
        startIfNeeded();
    }

    public void unregister(GlassDrawable d) {
        if (d == null) return;
        mTargets.remove(d);
        if (mTargets.isEmpty()) stop();
    }

    private void startIfNeeded() {
        if (mRunning) return;
        mRunning = true;
        // The first tick runs right away instead of after PERIOD_MS.
        mHandler.post(mTick);
    }

    private void stop() {
        mRunning = false;
        mHandler.removeCallbacks(mTick);
    }

    /**
     * 暂停 / 恢复动画。暂停时停掉 tick；已注册的目标依然保留，
     * 恢复时无需重新注册。
     */
    public void setPaused(boolean paused) {
        mPaused = paused;
        if (paused) {
            stop();
        } else {
            if (!mTargets.isEmpty()) startIfNeeded();
        }
    }

    /**
     * 配置变更通知：有注册目标时确保 tick 在运行。
     */
    public void notifyConfigChanged() {
        if (!mTargets.isEmpty()) startIfNeeded();
    }
}
