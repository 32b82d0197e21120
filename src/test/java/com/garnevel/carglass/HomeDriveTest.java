/*
 * Installs a Vehicle with set values, builds MainActivity and reads the text drawn by the drive
 * panel and the air capsule. It then drives the overlay switches in SettingsActivity and checks
 * which DriveOverlayService starts and stops the app queues. nextOverlayStart skips other started
 * services, and tearDown runs the home activity down to destroy and uninstalls the Vehicle after
 * each test.
 */
package com.garnevel.carglass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.provider.Settings;
import android.view.View;

import com.garnevel.carglass.engine.DriveEngineTest;
import com.garnevel.carglass.service.DriveOverlayService;
import com.hsae.autosdk.vehicle.Vehicle;
import com.jalbevo.link.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

/** The home screen's drive panel and air capsule fed by the car, and the drive overlay settings. */
@RunWith(RobolectricTestRunner.class)
public class HomeDriveTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Kept so tearDown can run the activity down to destroy; stays null if a test fails before
     * building it.
     */
    private ActivityController<MainActivity> mHome;

    @After public void tearDown() {
        if (mHome != null) mHome.pause().stop().destroy();
        // Removing the installed Vehicle keeps one test's car values from reaching the next test.
        Vehicle.uninstall();
    }

    @Test public void homeGaugesShowTheCarsSpeedAndFuel() {
        // Speed 60, oil 85 and an outdoor temperature string of +23 are the inputs that the
        // assertions below expect to see drawn as 62, 8.5 and 23.
        Vehicle.install(mApp).setCurrentSpeed(60).setCurrOil(85).setOutdoorTempDisplay("+23");
        mHome = Robolectric.buildActivity(MainActivity.class).setup();
        DriveEngineTest.settle(Duration.ZERO);
        DriveEngineTest.settle(Duration.ofMillis(1500)); // the panel's next tick reads the engine
        DriveEngineTest.settle(Duration.ofMillis(1000)); // the needles finish their animation

        // The numbers are read through drawnTexts, which records every string the view draws.
        List<String> panel = drawnTexts(mHome.get().findViewById(R.id.drive_info));
        assertTrue(panel.toString(), panel.contains("62"));   // the panel shows speed + 2 while moving
        // The panel is expected to show the oil value 85 as 8.5.
        assertTrue(panel.toString(), panel.contains("8.5"));
        // The outdoor value +23 is expected to appear in the capsule as 23.
        assertTrue(drawnTexts(mHome.get().findViewById(R.id.air_capsule)).contains("23"));
    }

    @Test public void overlaySwitchStartsFollowsAndStopsTheOverlay() {
        // With the overlay permission granted up front, the switch starts the service instead of
        // opening the permission page, which the last test covers.
        ShadowSettings.setCanDrawOverlays(true);
        mHome = Robolectric.buildActivity(MainActivity.class).setup();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Taps the button whose text starts with the label to open that settings page; with row
        // false the text itself is tapped.
        Finger.tap(settings, "行车", false);

        toggle(settings, "显示行车悬浮窗");
        Intent start = nextOverlayStart();
        assertNotNull(start);
        assertEquals(DriveOverlayService.ACTION_REFRESH, start.getAction());
        // Turning the overlay on first starts it expanded: the dot extra must be false, and the
        // default of true makes a missing extra fail the check.
        assertEquals(false, start.getBooleanExtra(DriveOverlayService.EXTRA_DOT, true));

        toggle(settings, "收起为圆点");
        // The dot switch queues another overlay start, now with the dot extra true; the default of
        // false guards against a missing extra in the same way.
        assertEquals(true, nextOverlayStart().getBooleanExtra(DriveOverlayService.EXTRA_DOT, false));

        toggle(settings, "显示行车悬浮窗");
        // Turning the main switch off must stop the service rather than start it again.
        assertEquals(DriveOverlayService.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
    }

    @Test public void theOverlayStartsWhenTheHomeComesBackWithThePermission() {
        mHome = Robolectric.buildActivity(MainActivity.class).setup();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Finger.tap(settings, "行车", false);
        Finger.tap(settings, "显示行车悬浮窗", true);
        // Without the permission, the switch opens the system's overlay permission page instead of
        // starting the service.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(settings).getNextStartedActivity().getAction());
        ShadowSettings.setCanDrawOverlays(true); // granted on the permission page
        // The overlay start is expected once the home screen resumes with the permission granted.
        mHome.pause().resume();                  // and back on the home screen
        assertEquals(DriveOverlayService.ACTION_REFRESH, nextOverlayStart().getAction());
    }

    /** The next start of the overlay; the home screen also binds (and so starts) the radio's services. */
    private Intent nextOverlayStart() {
        Intent i;
        do {
            i = shadowOf(mApp).getNextStartedService();
        } while (i != null && !DriveOverlayService.class.getName().equals(i.getComponent().getClassName()));
        return i;
    }

    /** Taps the switch in the settings row whose label starts with text. */
    private static void toggle(Activity a, String text) {
        Finger.tap(a, text, true);
        // Settles with zero delay so the start or stop queued by the switch is visible to the next
        // check.
        DriveEngineTest.settle(Duration.ZERO);
    }

    /** Texts the view and its children draw. */
    static List<String> drawnTexts(View v) {
        final List<String> out = new ArrayList<>();
        // The bitmap is at least 1 by 1 because Bitmap.createBitmap rejects a zero width or
        // height, which an unlaid-out view would have; only the drawText(String, float, float,
        // Paint) overload is recorded.
        v.draw(new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String text, float x, float y, Paint paint) { out.add(text); }
        });
        return out;
    }
}
