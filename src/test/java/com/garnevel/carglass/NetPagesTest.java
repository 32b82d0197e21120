package com.garnevel.carglass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garnevel.carglass.net.ActivationService;
import com.garnevel.carglass.net.UploadService;
import com.garnevel.carglass.util.Prefs;
import com.garnevel.carglass.view.WallpaperView;
import com.jalbevo.link.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

/** The LAN pages the home screen starts (activation 8901, upload 8899) and the configuration backup in the settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetPagesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * At most one service per test, kept so the After hook can destroy it.
     */
    private ServiceController<? extends Service> service;

    @After public void stopService() {
        if (service != null) service.destroy();
    }

    @Test public void activationPageShowsTheDeviceCodeRefusesACodeAndStopsOnUnlock() throws Exception {
        // The home screen is built first because the activation start intent is expected from it;
        // started then finds that intent.
        Robolectric.buildActivity(MainActivity.class).setup();
        service = Robolectric.buildService(ActivationService.class, started(ActivationService.class)).create();

        HttpURLConnection page = open("http://127.0.0.1:8901/");
        assertEquals(200, page.getResponseCode());
        // The page must contain the code that Prefs reports for this device.
        assertTrue(read(page.getInputStream()).contains(Prefs.getDeviceCode(app)));

        HttpURLConnection post = open("http://127.0.0.1:8901/activate");
        post.setDoOutput(true);
        // A made-up code posted as a form field must be refused with 403 and leave the device
        // unactivated.
        post.getOutputStream().write("code=ABCD-EFGH-IJKL-MNOP-QRST-UVWX".getBytes(StandardCharsets.UTF_8));
        assertEquals(403, post.getResponseCode());
        assertFalse(Prefs.isActivated(app));

        Prefs.setActivated(app, true); // behind the licence: activated as if a code had been accepted
        // The unlock broadcast must lead to a stop of ActivationService; the loop skips other
        // stopped services the same way started skips other starts.
        app.sendBroadcast(new Intent(MainActivity.ACTION_UNLOCK).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent stop;
        do {
            stop = shadowOf(app).getNextStoppedService();
        } while (stop != null && !ActivationService.class.getName().equals(stop.getComponent().getClassName()));
        assertNotNull(stop);
    }

    @Test public void uploadsBecomeTheWallpaperAndTheVideoWallpaper() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Opens the page by its button label, then turns on the switch at the end of the labelled
        // row, after which an UploadService start must be queued.
        SettingsTest.click(settings, "上传", 0);
        Finger.tap(settings, "开启上传服务", true);
        service = Robolectric.buildService(UploadService.class, started(UploadService.class)).create();

        Bitmap red = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        red.eraseColor(0xFFFF0000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The result header counts accepted and failed files: one PNG accepted, none failed.
        assertEquals("ok=1,fail=0", upload("red.png", "image/png", png.toByteArray()));
        WallpaperView wall = (WallpaperView) home.findViewById(R.id.wallpaper);
        // The wallpaper change is not visible at once, so waitFor polls until the custom image is
        // active before its pixel is checked.
        SettingsTest.waitFor(() -> wall.isCustomActive());
        assertEquals(0xFFFF0000, wall.getCurrentBitmap().getPixel(2, 2));

        // 4096 zero bytes sent with a video type are accepted as one file and must turn the video
        // wallpaper on.
        assertEquals("ok=1,fail=0", upload("clip.mp4", "video/mp4", new byte[4096]));
        View video = home.findViewById(R.id.video_wallpaper);
        SettingsTest.waitFor(() -> video.getVisibility() == View.VISIBLE);
        assertTrue(Prefs.isVideoWallpaperOn(app));
    }

    @Test public void anExportedConfigurationImportedOnAFreshStartRestoresTheSettings() throws Exception {
        Prefs.setClockStyle(app, 2);
        Prefs.setUploadServerOn(app, true);
        Prefs.setActivated(app, true);
        Robolectric.buildActivity(MainActivity.class).setup();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsTest.click(settings, "备份", 0);
        SettingsTest.click(settings, "导出当前配置", 0);
        String status = ((TextView) settings.findViewById(R.id.tv_status)).getText().toString();
        assertTrue(status, status.startsWith("已导出："));
        // The status line ends with the export path; the text after its last slash is the file
        // name looked up in the restore list.
        String name = status.substring(status.lastIndexOf('/') + 1);

        // commit rather than apply, so the clear is written before the next activity reads the
        // prefs.
        app.getSharedPreferences("car_launcher", 0).edit().clear().commit(); // a fresh start: data cleared
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the prefs cleared, the flip clock is hidden; it must come back after the import.
        assertEquals(View.GONE, home.findViewById(R.id.flip_clock).getVisibility());
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsTest.click(settings, "备份", 0);
        TextView row = SettingsTest.find(settings.getWindow().getDecorView(), TextView.class, name, new ArrayList<TextView>()).get(0);
        ViewGroup r = (ViewGroup) row.getParent();
        // Clears the earlier service starts so that the start following the import is the one
        // started() finds.
        shadowOf(app).clearStartedServices();
        // The last child of the file's row is the control that imports it.
        Finger.tap(r.getChildAt(r.getChildCount() - 1));

        assertEquals(View.VISIBLE, home.findViewById(R.id.flip_clock).getVisibility());
        assertFalse(Prefs.isActivated(app)); // the licence never travels in a backup
        service = Robolectric.buildService(UploadService.class, started(UploadService.class)).create();
        // The restored upload-server flag must lead to a server answering on port 8899.
        assertEquals(200, open("http://127.0.0.1:8899/").getResponseCode());
    }

    @Test public void aRefusedHotspotSwitchLeavesWifiOn() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Finger.tap(settings, "网络", false);
        Finger.tap(settings, "开启热点", true); // Android 8+ has no hotspot method for apps
        // The refused switch must not turn Wi-Fi off along the way.
        assertTrue(wifi.isWifiEnabled());
    }

    /** The intent the app last started the given service with (other services are skipped). */
    private Intent started(Class<?> cls) {
        Intent i;
        do {
            i = shadowOf(app).getNextStartedService();
        } while (i != null && !cls.getName().equals(i.getComponent().getClassName()));
        // Fails with the class name when no start of it is queued; the starts passed over are
        // consumed.
        assertNotNull(cls.getSimpleName() + " was not started", i);
        return i;
    }

    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Time limits stop a server that never answers from hanging the test: 5 s to connect, 10 s
        // to read.
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        return c;
    }

    /** Posts one file the way the upload page does (multipart, kind=auto); returns the X-Upload-Result header. */
    private static String upload(String fileName, String type, byte[] data) throws Exception {
        // The boundary changes with each call because it is built from the nano clock.
        String b = "----carglass" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Two parts, each opened by --boundary and CRLF: a kind field set to auto, then the file
        // with its name and content type; the closing boundary ends with two extra dashes.
        body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"kind\"\r\n\r\nauto\r\n--" + b
                + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\nContent-Type: " + type
                + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(data);
        body.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpURLConnection c = open("http://127.0.0.1:8899/upload");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
        try (OutputStream o = c.getOutputStream()) { o.write(body.toByteArray()); }
        assertEquals(200, c.getResponseCode());
        // The body is read to its end and closed before the result header is taken.
        read(c.getInputStream());
        return c.getHeaderField("X-Upload-Result");
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Stops at end of stream, where read returns -1; with an 8192-byte buffer read returns at
        // least 1 until then, so the > 0 test is enough.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
