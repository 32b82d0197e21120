/*
 * Runs one ScrcpyCarSession end to end against StubPhone. The session pushes the server jar over
 * adb, streams video to a surface and reports status and size. It sends touch and key control
 * messages, copies the phone's clipboard into the car's, and receives the bridge's app list.
 * Callbacks fill thread-safe lists and a latch, and the test polls them.
 */
package com.jalbevo.link;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import com.jalbevo.stub.StubPhone;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** A whole projection session against the stand-in phone (adbd + scrcpy server + bridge). */
@RunWith(RobolectricTestRunner.class)
public class ScrcpyCarSessionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StubPhone phone;
    private ScrcpyCarSession session;

    @After
    public void tearDown() {
        if (session != null) {
            // Releases the session before the phone closes; either may be null if the test failed
            // early.
            session.release();
        }
        if (phone != null) {
            phone.close();
        }
        System.clearProperty("scrcpy.server.jar");
    }

    @Test
    public void projectsThePhoneAndCarriesInputAndClipboard() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        phone = new StubPhone();
        phone.startBridge(CarBridgeClient.CAR_BRIDGE_PORT);
        // scrcpy-server.jar cannot be had here: the run supplies a file through the property,
        // longer than one packet of the phone's, as the real jar is.
        File jar = tmp.newFile("scrcpy-server.jar");
        byte[] body = new byte[100_000];
        // Bytes cycle through all 256 values, so a dropped, reordered or truncated chunk in the
        // push would not compare equal.
        for (int i = 0; i < body.length; i++) body[i] = (byte) i;
        Files.write(jar.toPath(), body);
        System.setProperty("scrcpy.server.jar", jar.getPath());

        // Filled from session callbacks and read by the test thread, hence copy-on-write lists.
        List<String> statuses = new CopyOnWriteArrayList<>();
        List<int[]> sizes = new CopyOnWriteArrayList<>();
        List<String> clips = new CopyOnWriteArrayList<>();
        List<CarBridgeClient.AppEntry> apps = new CopyOnWriteArrayList<>();
        CountDownLatch firstFrame = new CountDownLatch(1);
        session = new ScrcpyCarSession(app, new ScrcpyCarSession.Callback() {
            @Override public void onStatusChanged(String status) { statuses.add(status); }
            @Override public void onVideoSizeChanged(int w, int h) { sizes.add(new int[] {w, h}); }
            @Override public void onClipboardChanged(String text) { clips.add(text); }
        });
        session.setLauncherCallback(new ScrcpyCarSession.LauncherCallback() {
            @Override public void onAppList(List<CarBridgeClient.AppEntry> list) { apps.addAll(list); }
            @Override public void onForegroundHome() { }
            @Override public void onBridgeState(boolean connected) { }
        });
        session.setFirstFrameListener(firstFrame::countDown);
        session.setWirelessTarget(phone.adbTarget());
        // The target and callbacks are set before the surface is attached. The wait below covers
        // connecting, pushing the jar and decoding the first frame.
        session.attachSurface(new Surface(new SurfaceTexture(0)));

        assertTrue("first frame; statuses=" + statuses, firstFrame.await(30, TimeUnit.SECONDS));
        // The jar pushed to the phone must equal the local file byte for byte.
        assertArrayEquals(Files.readAllBytes(jar.toPath()), phone.file("/data/local/tmp/scrcpy-server.jar"));
        // max_size 1080 fits the 1080x2400 screen into 488x1080 (multiples of 8).
        assertEquals(488, phone.videoWidth());
        // The first size callback reports the same 488x1080.
        assertArrayEquals(new int[] {488, 1080}, sizes.get(0));
        // At least one status names the phone's device name.
        assertTrue(statuses.toString(), statuses.stream().anyMatch(s -> s.contains(StubPhone.DEVICE_NAME)));

        // A tap in the middle of a 100x100 view lands in the middle of the phone's video.
        assertTrue(session.handleTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50f, 50f, 0),
                0, 0, 100, 100));
        // A touch-down at the view's 50,50 scales to 244,540, half of 488 by 1080, with that video
        // size and full pressure in the message.
        byte[] touch = ByteBuffer.allocate(32).put((byte) 2).put((byte) 0).putLong(0).putInt(244).putInt(540)
                .putShort((short) 488).putShort((short) 1080).putShort((short) 0xffff).putInt(0).putInt(0).array();
        assertTrue(phone.awaitControlMessage(touch, 5000));
        assertTrue(session.handleKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        // Key message: type 0, action down, the key code, then repeat and meta state, both zero.
        byte[] key = ByteBuffer.allocate(14).put((byte) 0).put((byte) 0).putInt(KeyEvent.KEYCODE_A)
                .putInt(0).putInt(0).array();
        assertTrue(phone.awaitControlMessage(key, 5000));

        phone.sendClipboard("from the phone");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The phone's clipboard text reaches the callback and is also written to the car's
        // clipboard.
        waitFor(() -> clips.contains("from the phone"));
        ClipData clip = clipboard.getPrimaryClip();
        assertEquals("from the phone", clip.getItemAt(0).getText().toString());

        // The bridge's app list arrives with two entries.
        waitFor(() -> apps.size() == 2);
        // Every connection after the first signed the token with the kept key: one prompt only.
        assertEquals(1, phone.keyPrompts());
    }

    /**
     * Polls every 20 ms for up to 10 seconds without idling the looper; session threads meet these
     * conditions on their own.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }
}
