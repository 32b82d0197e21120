package com.jalbevo.link;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScrcpyPerformanceGovernorTest {
    private final ScrcpyPerformanceGovernor governor = new ScrcpyPerformanceGovernor();
    private long frames;

    /** Advances 400 ms at the given frame rate and asks, as the session loop does. */
    private int tick(int profile, int fps) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(400));
        frames += fps * 400L / 1000;
        return governor.maybeDowngrade(profile, frames, 30);
    }

    /** Returns the first suggestion within the given time, or -1. */
    private int run(int profile, int fps, long ms) {
        for (long t = 0; t < ms; t += 400) {
            int suggestion = tick(profile, fps);
            if (suggestion >= 0) {
                return suggestion;
            }
        }
        return -1;
    }

    @Test
    public void sustainedLowFrameRateStepsDownOnceThenCoolsDown() {
        assertEquals(-1, run(ScrcpyServerConfig.QUALITY_UHD, 25, 20_000));
        // A still screen sends no frames: not a slow decoder.
        assertEquals(-1, run(ScrcpyServerConfig.QUALITY_UHD, 0, 20_000));
        assertEquals(ScrcpyServerConfig.QUALITY_HD, run(ScrcpyServerConfig.QUALITY_UHD, 5, 10_000));
        // The lowered profile comes back next tick: no cascade during the cool-down.
        assertEquals(-1, run(ScrcpyServerConfig.QUALITY_HD, 5, 25_000));
        assertEquals(-1, run(ScrcpyServerConfig.QUALITY_ULTRA_LOW, 5, 60_000));
    }
}
