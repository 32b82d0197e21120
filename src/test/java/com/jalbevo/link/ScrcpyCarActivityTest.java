/*
 * Covers ScrcpyCarActivity in both activation states. Not activated, its card rejects a malformed
 * code. A link page on port 8080 shows the device id and answers a bad code with 403, and it stops
 * when the activity is destroyed. Activated, the activity starts ScrcpyCarOverlayService and
 * finishes. The overlay then streams from StubPhone, opens an app from its launcher, and is
 * removed on the stop action.
 */
package com.jalbevo.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;

import com.garnevel.carglass.Finger;
import com.jalbevo.stub.StubPhone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The projection entry: its activation card and link page while not activated, the overlay once activated. */
@RunWith(RobolectricTestRunner.class)
public class ScrcpyCarActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StubPhone phone;

    @After
    public void tearDown() {
        // The link-page server is stopped here as well, so it is down even when a test fails
        // before destroying the activity.
        ActivationWebServer.stop();
        if (phone != null) phone.close();
        System.clearProperty("scrcpy.server.jar");
    }

    private static HttpURLConnection request(String method, String body) throws Exception {
        // A body makes the request go to /activate; without one it fetches the root page.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080/" + (body != null ? "activate" : "")).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        return c;
    }

    private static String text(HttpURLConnection c) throws Exception {
        // Responses of 400 and above carry their body on the error stream, which the 403 case
        // needs.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void notActivatedItShowsTheCardAndTheLinkPageRefusesACode() throws Exception {
        ActivityController<ScrcpyCarActivity> started = Robolectric.buildActivity(ScrcpyCarActivity.class).setup();
        ScrcpyCarActivity card = started.get();
        ProjectionWindowsTest.click(card.getWindow().getDecorView(), "激活并启动");
        assertEquals("激活码格式不正确，请检查后重试", ShadowToast.getTextOfLatestToast());

        assertTrue(text(request("GET", null)).contains(ActivationManager.getDeviceId(card)));
        HttpURLConnection post = request("POST", "code=ABCD-EFGH-IJKL-MNOP-QRST");
        // A well-formed but unaccepted code gets 403 with a body starting FAIL, and it neither
        // finishes the card nor starts a service.
        assertEquals(403, post.getResponseCode());
        assertTrue(text(post).startsWith("FAIL"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(card.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());

        started.destroy();
        try {
            // After destroy the request must fail to connect; any response means the server
            // outlived the activity.
            request("GET", null).getResponseCode();
            throw new AssertionError("the link page still answers");
        } catch (ConnectException expected) {
            // stopped with the activity
        }
    }

    @Test
    public void activatedItStartsTheOverlayWhichStreamsThePhoneAndLaunchesFromItsLauncher() throws Exception {
        // Behind the licence: the activated state is set the way ActivationManager keeps it.
        app.getSharedPreferences("", Context.MODE_PRIVATE).edit().putBoolean("activated", true).commit();
        ShadowSettings.setCanDrawOverlays(true);
        phone = new StubPhone();
        // The bridge and the jar set through the system property are what the overlay's session
        // uses once it connects.
        phone.startBridge(CarBridgeClient.CAR_BRIDGE_PORT);
        File jar = new File(app.getCacheDir(), "scrcpy-server.jar");
        Files.write(jar.toPath(), "stand-in scrcpy server".getBytes(StandardCharsets.UTF_8));
        System.setProperty("scrcpy.server.jar", jar.getPath());
        new ScrcpyWirelessSettings(app).setTarget(phone.adbTarget());

        ScrcpyCarActivity entry = Robolectric.buildActivity(ScrcpyCarActivity.class).setup().get();
        // Once activated and allowed to draw overlays, the entry finishes itself and starts the
        // service with START_OVERLAY.
        assertTrue(entry.isFinishing());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("com.jalbevo.link.action.START_OVERLAY", start.getAction());
        ServiceController<ScrcpyCarOverlayService> service =
                Robolectric.buildService(ScrcpyCarOverlayService.class, start).create().startCommand(0, 1);
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        // The overlay is found among the views the service added to the window manager.
        ScrcpyCarOverlayView overlay = overlayIn(windows);
        shadowOf(Looper.getMainLooper()).idle();
        ProjectionWindowsTest.showSurface(ProjectionWindowsTest.find(overlay, ScrcpyGlVideoView.class));

        // The phone runs Android 14, so the overlay turns to a virtual display with its own launcher.
        ScrcpyCarLauncherLayer launcher = ProjectionWindowsTest.find(overlay, ScrcpyCarLauncherLayer.class);
        ProjectionWindowsTest.waitFor(() -> phone.videoWidth() > 0 && launcher.getVisibility() == View.VISIBLE
                && launcher.hasApps());
        GridView grid = ProjectionWindowsTest.find(launcher, GridView.class);
        // The second grid cell is the music app, which must come to the phone's foreground.
        Finger.tap(grid.getChildAt(1));
        ProjectionWindowsTest.waitFor(() -> "com.example.music".equals(phone.foregroundPackage()));

        // STOP_OVERLAY sent to the running service removes its overlay view from the window
        // manager.
        service.withIntent(new Intent(app, ScrcpyCarOverlayService.class)
                .setAction("com.jalbevo.link.action.STOP_OVERLAY")).startCommand(0, 2);
        assertNull(overlayIn(windows));
    }

    /**
     * Returns the first overlay view attached to the window manager, or null when none is.
     */
    private static ScrcpyCarOverlayView overlayIn(ShadowWindowManagerImpl windows) {
        for (View v : windows.getViews()) {
            if (v instanceof ScrcpyCarOverlayView) return (ScrcpyCarOverlayView) v;
        }
        return null;
    }
}
