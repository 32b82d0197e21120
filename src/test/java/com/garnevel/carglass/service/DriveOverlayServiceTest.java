/*
 * Exercises DriveOverlayService as the preferences configure it. `pushCurrentConfig` records a
 * start intent, which is fed to a ServiceController, and `DriveEngineTest.settle` runs the
 * engine's background looper and then the main looper so the service's ticks happen. The vehicle
 * SDK is installed with speed and fuel values before each test and uninstalled after it. Overlay
 * views are taken from the shadow window manager and checked by drawing them onto a Canvas that
 * records `drawText` calls.
 */
package com.garnevel.carglass.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.garnevel.carglass.engine.DriveEngineTest;
import com.garnevel.carglass.util.Prefs;
import com.garnevel.carglass.view.DriveInfoView;
import com.hsae.autosdk.vehicle.Vehicle;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The drive overlay as the home screen starts it: a dot with the instant fuel, a tap toggles the panel. */
@RunWith(RobolectricTestRunner.class)
public class DriveOverlayServiceTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private ServiceController<DriveOverlayService> mCtl;

    @Before public void setUp() {
        // Overlay permission is granted, so the service may add its window.
        ShadowSettings.setCanDrawOverlays(true);
        // Values the engine reads back; setCurrOil(85) is what the dot later draws as "8.5".
        Vehicle.install(mApp).setCurrentSpeed(60).setCurrOil(85);
    }

    @After public void tearDown() {
        // `mCtl` stays null when a test fails before building the service.
        if (mCtl != null) mCtl.destroy();
        Vehicle.uninstall();
    }

    @Test public void dotShowsInstantFuelAndTapSwitchesToPanel() {
        Prefs.setDriveOverlayOn(mApp, true);
        Prefs.setDriveOverlayDot(mApp, true);
        DriveOverlayService.pushCurrentConfig(mApp);
        // The config push must have produced a start request; it is taken from Robolectric's
        // record and used to build the service.
        Intent started = shadowOf(mApp).getNextStartedService();
        assertNotNull(started);
        mCtl = Robolectric.buildService(DriveOverlayService.class, started).create().startCommand(0, 1);
        DriveEngineTest.settle(Duration.ZERO);          // first tick creates and starts the engine
        DriveEngineTest.settle(Duration.ofMillis(1500)); // next tick reads it

        // The overlay is the first window view, and the dot and the panel are its direct children.
        ViewGroup root = (ViewGroup) windowViews().get(0);
        DriveOverlayService.DotView dot = child(root, DriveOverlayService.DotView.class);
        DriveInfoView panel = child(root, DriveInfoView.class);
        assertEquals(View.VISIBLE, dot.getVisibility());
        assertEquals(View.GONE, panel.getVisibility());
        // setCurrOil(85) is drawn as "8.5", one tenth of the SDK value.
        assertTrue(drawnTexts(dot).contains("8.5"));

        // Each tap toggles visibility and also rewrites the dot preference, so the choice
        // persists.
        tap(root);
        assertEquals(View.GONE, dot.getVisibility());
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertFalse(Prefs.isDriveOverlayDot(mApp));
        tap(root);
        assertEquals(View.VISIBLE, dot.getVisibility());
        assertTrue(Prefs.isDriveOverlayDot(mApp));
    }

    /** An imported digital form reaches the open panel: full size, with the current values. */
    @Test public void panelTakesANewFormAtItsSizeWithTheCurrentValues() {
        Prefs.setDriveOverlayOn(mApp, true);
        Prefs.setDriveOverlayDot(mApp, false);
        DriveOverlayService.pushCurrentConfig(mApp);
        mCtl = Robolectric.buildService(DriveOverlayService.class, shadowOf(mApp).getNextStartedService())
                .create().startCommand(0, 1);
        DriveEngineTest.settle(Duration.ZERO);
        DriveEngineTest.settle(Duration.ofMillis(1500));

        // A new form is written straight into the preferences; the second push sends it to the
        // running service as start command 2.
        mApp.getSharedPreferences("car_launcher", 0).edit().putInt("drive_form", 1).commit();
        DriveOverlayService.pushCurrentConfig(mApp);
        mCtl.withIntent(shadowOf(mApp).getNextStartedService()).startCommand(0, 2);
        DriveEngineTest.settle(Duration.ofMillis(1500));

        ViewGroup root = (ViewGroup) windowViews().get(0);
        DriveInfoView panel = child(root, DriveInfoView.class);
        assertTrue(panel.isDigitalMode());
        // With the panel open, the window is sized above 100 px in both directions.
        assertTrue(root.getLayoutParams().width > 100 && root.getLayoutParams().height > 100);
        // The drawn texts are the failure message, so a miss shows what was drawn instead.
        assertTrue(drawnTexts(panel).toString(), drawnTexts(panel).contains("62"));
    }

    @Test public void switchOffEndsTheServiceQuietly() {
        Prefs.setDriveOverlayOn(mApp, false);
        // Built without an intent while the switch is off: the service stops itself in its first
        // start and adds no window.
        mCtl = Robolectric.buildService(DriveOverlayService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(mCtl.get()).isStoppedBySelf());
        assertTrue(windowViews().isEmpty());
    }

    private List<View> windowViews() {
        WindowManager wm = (WindowManager) mApp.getSystemService(Application.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private static <T> T child(ViewGroup g, Class<T> c) {
        // Searches direct children only, not deeper descendants.
        for (int i = 0; i < g.getChildCount(); i++) if (c.isInstance(g.getChildAt(i))) return c.cast(g.getChildAt(i));
        throw new AssertionError("no " + c.getSimpleName());
    }

    private static void tap(View v) {
        // DOWN and UP at (10,10), 50 ms apart: a short tap without movement.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** Texts the view draws, at its window size. */
    private static List<String> drawnTexts(View v) {
        final List<String> out = new ArrayList<>();
        // Measure and layout at exactly 128×128 first, so drawing has a size to work with.
        v.measure(View.MeasureSpec.makeMeasureSpec(128, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(128, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 128, 128);
        // Only the `drawText(String, float, float, Paint)` overload is recorded; text drawn
        // through other overloads is not caught.
        v.draw(new Canvas(Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String text, float x, float y, Paint paint) { out.add(text); }
        });
        return out;
    }
}
