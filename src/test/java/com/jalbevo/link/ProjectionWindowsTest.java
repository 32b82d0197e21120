/*
 * Tests the floating phone-app windows that ProjectionController opens on MainActivity, using
 * ManualPhone as the phone. An app picked from the dock opens a streaming window that forwards
 * touches and back. At the window limit new apps are refused but minimised ones come back. One
 * window can restart or close while another keeps rendering. Its static helpers are shared with
 * other tests: they reset the singleton, walk view trees, read private fields by reflection, poll
 * while draining the main looper, and fire the texture callback.
 */
package com.jalbevo.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.garnevel.carglass.Finger;
import com.garnevel.carglass.MainActivity;
import com.garnevel.carglass.util.Prefs;
import com.jalbevo.stub.ManualPhone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** Phone-app windows on the home screen, opened from the dock's phone-apps picker, against the stand-in phone. */
@RunWith(RobolectricTestRunner.class)
public class ProjectionWindowsTest {

    /**
     * Set only by tests that need a phone, and closed in the shared before-and-after hook.
     */
    private ManualPhone phone;

    @Before
    @After
    public void freshController() throws Exception {
        resetController();
        if (phone != null) phone.close();
        // Clears any server jar path a test set through the system property.
        System.clearProperty("scrcpy.server.jar");
    }

    /** The controller is a process singleton that outlives a test: stop it, drop it and end its scan thread. */
    static void resetController() throws Exception {
        // An existing controller is stopped before the static field is nulled, so the next get
        // builds a new one.
        ProjectionController pc = ProjectionController.peek();
        if (pc != null) pc.stop();
        Field f = ProjectionController.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
        // The scan thread is found by name among all live threads and interrupted, so it does not
        // run on into later tests.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("proj-bridge-scan")) t.interrupt();
        }
    }

    static ProjectionWindowManager windows(ProjectionController pc) throws Exception {
        Field f = ProjectionController.class.getDeclaredField("windowManager");
        f.setAccessible(true);
        return (ProjectionWindowManager) f.get(pc);
    }

    /**
     * Depth-first search that checks the root itself first and returns the first view of the given
     * type, or null.
     */
    static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Clicks the first button (or other TextView) under v whose text is exactly text. */
    static void click(View v, String text) {
        View b = byText(v, text);
        assertTrue("no " + text, b != null);
        Finger.tap(b);
    }

    /**
     * Same depth-first order as find, matching a TextView's text exactly, so the first match in
     * child order wins.
     */
    private static View byText(View v, String text) {
        if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View b = byText(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    /**
     * Reads the rendered-frame count from the session's private decoder, used to show that a
     * stream keeps advancing.
     */
    static long frames(ProjectionWindowManager.ProjectionWindow win) throws Exception {
        Field f = ScrcpyCarSession.class.getDeclaredField("decoder");
        f.setAccessible(true);
        return ((ScrcpyCarDecoder) f.get(win.session)).getRenderedFrameCount();
    }

    /**
     * Polls every 50 ms for up to 30 seconds, idling the main looper between polls so posted UI
     * work, such as hiding the status view, actually runs.
     */
    static void waitFor(Callable<Boolean> ok) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!ok.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Android creates a TextureView's SurfaceTexture on its first hardware draw; Robolectric draws in software. */
    static void showSurface(ScrcpyGlVideoView video) {
        // Calls the listener directly with a new texture at the view's current size, in place of
        // that first hardware draw.
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), video.getWidth(), video.getHeight());
    }

    @Test
    public void aPickedPhoneAppOpensAStreamingWindowThatTakesTouchesAndBack() throws Exception {
        phone = ManualPhone.install(RuntimeEnvironment.getApplication());
        // Puts the phone-apps entry alone in the dock, so it becomes child 0 of dock_container.
        Prefs.setDockOrder(RuntimeEnvironment.getApplication(), Arrays.asList("bk:phone"));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting until Maps is in phone_app_cache means the phone has answered and the picker
        // will list its apps.
        waitFor(() -> "Maps".equals(home.getSharedPreferences("phone_app_cache", 0).getString("name_com.example.maps", null)));

        Finger.tap(((ViewGroup) home.findViewById(R.id.dock_container)).getChildAt(0));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = picker.getListView().getAdapter();
        assertEquals("Maps", items.getItem(0));
        assertEquals("Music", items.getItem(1));
        Finger.tap(picker.getListView().getChildAt(0));

        ProjectionWindowManager.ProjectionWindow win = windows(ProjectionController.peek()).findByPkg("com.example.maps");
        shadowOf(Looper.getMainLooper()).idle();
        // The window is attached directly to the activity's root view.
        assertSame(home.findViewById(R.id.root), win.root.getParent());
        ScrcpyGlVideoView video = find(win.root, ScrcpyGlVideoView.class);
        showSurface(video);
        // The first decoded frame of the stand-in's stream hides the window's connection status.
        waitFor(() -> win.statusView.getVisibility() == View.GONE);
        waitFor(() -> "com.example.maps".equals(phone.phone.foregroundPackage()));

        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0));
        // Expected touch-down message: type 2, action 0, pointer id 0, position 0,0, the phone's
        // video width and height, pressure 0xffff, then two zero button fields. A touch at the
        // view's origin maps to the video's origin.
        byte[] touch = ByteBuffer.allocate(32).put((byte) 2).put((byte) 0).putLong(0).putInt(0).putInt(0)
                .putShort((short) phone.phone.videoWidth()).putShort((short) phone.phone.videoHeight())
                .putShort((short) 0xffff).putInt(0).putInt(0).array();
        assertTrue(phone.phone.awaitControlMessage(touch, 5000));
        home.onBackPressed();
        // Back reaches the phone as the two-byte message 4, 0, and the home activity does not
        // finish.
        assertTrue(phone.phone.awaitControlMessage(new byte[] {4, 0}, 5000));
        assertFalse(home.isFinishing());
    }

    @Test
    public void atTheLimitANewAppIsRefusedButAMinimisedOneComesBack() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ProjectionController pc = ProjectionController.get(home);
        for (int i = 0; i < ProjectionController.get(home).maxWindows(); i++) {
            assertTrue(pc.openAppFloating("com.example.app" + i, "App " + i));
        }
        assertFalse(pc.openAppFloating("com.example.more", "More"));
        assertEquals(ProjectionController.FAIL_LIMIT, pc.getLastFailReason());

        shadowOf(Looper.getMainLooper()).idle();
        ProjectionWindowManager.ProjectionWindow first = windows(pc).findByPkg("com.example.app0");
        // The — button minimises the window. It is hidden but still counted, so opening its
        // package again shows it instead of hitting the limit.
        click(first.root, "—");
        assertEquals(View.GONE, first.root.getVisibility());
        assertTrue(pc.openAppFloating("com.example.app0", "App 0"));
        assertEquals(View.VISIBLE, first.root.getVisibility());

        // ✕ closes the window and frees one slot, so the package refused earlier now opens.
        click(first.root, "✕");
        assertEquals(pc.maxWindows() - 1, pc.windowCount());
        assertTrue(pc.openAppFloating("com.example.more", "More"));
    }

    @Test
    public void closingOrRestartingOneWindowLeavesTheOtherStreaming() throws Exception {
        phone = ManualPhone.install(RuntimeEnvironment.getApplication());
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ProjectionController pc = ProjectionController.get(home);
        assertTrue(pc.openAppFloating("com.example.maps", "Maps"));
        assertTrue(pc.openAppFloating("com.example.music", "Music"));
        shadowOf(Looper.getMainLooper()).idle();
        ProjectionWindowManager.ProjectionWindow maps = windows(pc).findByPkg("com.example.maps");
        ProjectionWindowManager.ProjectionWindow music = windows(pc).findByPkg("com.example.music");
        showSurface(find(maps.root, ScrcpyGlVideoView.class));
        showSurface(find(music.root, ScrcpyGlVideoView.class));
        waitFor(() -> maps.statusView.getVisibility() == View.GONE && music.statusView.getVisibility() == View.GONE);

        // Music, the window on top, reconnects at another quality (a new server, of another size), then closes.
        int width = phone.phone.videoWidth();
        Finger.tap(music.qualityButton);
        // The new server at another quality shows up as a changed video width on the phone.
        waitFor(() -> phone.phone.videoWidth() != width);
        click(music.root, "✕");
        waitFor(() -> music.session == null);

        // After Music's restart and close, Maps must render more than ten further frames, which
        // shows its stream kept going.
        long before = frames(maps);
        waitFor(() -> frames(maps) > before + 10);
        home.onBackPressed();
        assertTrue(phone.phone.awaitControlMessage(new byte[] {4, 0}, 5000));
    }
}
