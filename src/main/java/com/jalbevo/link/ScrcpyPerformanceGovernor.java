package com.jalbevo.link;

import android.os.SystemClock;

/**
 * Watches the rendered frame rate and suggests a lower quality preset when it stays well under
 * the target. The session calls it every ~400 ms and keeps a suggestion for the next reconnect,
 * then feeds the lowered profile back in; the cool-down keeps that from cascading at once.
 */
final class ScrcpyPerformanceGovernor {
    /** Frame rate is measured over windows of this length. */
    static final long WINDOW_MS = 2000L;
    /** A window is slow when it renders under this share of maxFps. */
    static final float SLOW_RATIO = 0.5f;
    /** Consecutive slow windows needed before a suggestion. */
    static final int SLOW_WINDOWS = 3;
    /** No new suggestion for this long after one was made. */
    static final long COOLDOWN_MS = 30_000L;

    private long windowStartMs = -1L;
    private long windowStartFrames;
    private int slowWindows;
    private long cooldownUntilMs;

    /** Returns the suggested lower profile, or -1 to keep the current one. */
    synchronized int maybeDowngrade(int currentProfile, long renderedFrames, int maxFps) {
        long now = SystemClock.elapsedRealtime();
        // A new round restarts the frame counter: measure from there.
        if (windowStartMs < 0 || renderedFrames < windowStartFrames) {
            startWindow(now, renderedFrames);
            slowWindows = 0;
            return -1;
        }
        long elapsed = now - windowStartMs;
        if (elapsed < WINDOW_MS) {
            return -1;
        }
        long frames = renderedFrames - windowStartFrames;
        startWindow(now, renderedFrames);
        // No frame at all means a paused video or a still screen (scrcpy sends frames only on
        // change), not a slow decoder.
        if (frames == 0 || maxFps <= 0) {
            slowWindows = 0;
            return -1;
        }
        float fps = frames * 1000f / elapsed;
        slowWindows = fps < maxFps * SLOW_RATIO ? slowWindows + 1 : 0;
        if (slowWindows < SLOW_WINDOWS || now < cooldownUntilMs) {
            return -1;
        }
        int lower = lowerProfile(currentProfile);
        if (lower >= 0) {
            slowWindows = 0;
            cooldownUntilMs = now + COOLDOWN_MS;
        }
        return lower;
    }

    private void startWindow(long now, long frames) {
        windowStartMs = now;
        windowStartFrames = frames;
    }

    /** UHD → HD → SD → ultra low; low latency → ultra low; ultra low is the floor. */
    static int lowerProfile(int profile) {
        switch (profile) {
            case ScrcpyServerConfig.QUALITY_UHD:
                return ScrcpyServerConfig.QUALITY_HD;
            case ScrcpyServerConfig.QUALITY_HD:
                return ScrcpyServerConfig.QUALITY_SD;
            case ScrcpyServerConfig.QUALITY_SD:
            case ScrcpyServerConfig.QUALITY_LOW_LATENCY:
                return ScrcpyServerConfig.QUALITY_ULTRA_LOW;
            default:
                return -1;
        }
    }
}
