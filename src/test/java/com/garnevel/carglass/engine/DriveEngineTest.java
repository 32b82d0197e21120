package com.garnevel.carglass.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.hsae.autosdk.vehicle.Vehicle;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** DriveEngine reads the car's trip computer through the vehicle SDK and reports it as JSON. */
@RunWith(RobolectricTestRunner.class)
public class DriveEngineTest {

    private DriveEngine mEngine;

    @After public void tearDown() {
        if (mEngine != null) mEngine.stop();
        Vehicle.uninstall();
    }

    /** Lets the engine's background looper and then the main looper run what is due. */
    public static void settle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
        for (Looper l : ShadowLooper.getAllLoopers()) {
            if (l.getThread().getName().equals("DriveEngineBg") && l.getThread().isAlive()) shadowOf(l).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void noCarMeansNoDataUntilTheSdkAppears() throws Exception {
        mEngine = new DriveEngine(RuntimeEnvironment.getApplication(), null);
        mEngine.start();
        settle(Duration.ZERO);
        assertFalse(new JSONObject(mEngine.getStateJson()).getBoolean("hasData"));

        // The SDK instance is looked up again every 30 s while it is missing.
        Vehicle.install(RuntimeEnvironment.getApplication()).setCurrentSpeed(60);
        settle(Duration.ofSeconds(31));
        JSONObject o = new JSONObject(mEngine.getStateJson());
        assertTrue(o.getBoolean("hasData"));
        assertEquals(60, o.getInt("currentSpeed"));
    }
}
