package com.garnevel.carglass;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: runs the app in Robolectric, its host here, the way Android would start it.
 * Resolves the launcher entry from the manifest (-Dstart.activity picks one by class name, default the
 * home screen), lets Robolectric create CarGlassApp and the activity through it, keeps the main looper
 * running for -Dstart.seconds seconds (servers can be used from outside meanwhile; the services the app starts
 * are created and run as Android would) and saves a picture of
 * the window under target/. Stand-ins from stubs/ that are on the class path are registered first.
 *
 *   mvn -B test -Dtest=AppStart -Dstart.seconds=30 [-Dstart.activity=ScrcpyCarActivity]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /** Stand-ins (stubs/) that a start registers with the host when they are present. */
    static final String[] STUBS = {"com.hsae.autosdk.vehicle.Vehicle", "com.hsae.autosdk.radio.Radio",
            "com.hsae.autosdk.air.Air", "com.hsae.bluetoothsdk.Bluetooth", "com.jalbevo.stub.ManualPhone"};

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (String stub : STUBS) {
            try {
                Class.forName(stub).getMethod("install", Application.class).invoke(null, app);
            } catch (ClassNotFoundException absent) {
                // not on the class path: the app runs without it
            }
        }
        String wanted = System.getProperty("start.activity", "MainActivity");
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(main, 0);
        String cls = null;
        for (ResolveInfo r : entries) {
            if (r.activityInfo.name.endsWith("." + wanted)) cls = r.activityInfo.name;
        }
        if (cls == null) throw new IllegalArgumentException("no launcher entry " + wanted + " in " + entries.size() + " entries");
        main.setClassName(app, cls);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(cls);
        Activity activity = Robolectric.buildActivity(type, main).setup().get();
        System.out.println("started " + cls);

        long end = System.currentTimeMillis() + 1000L * Long.getLong("start.seconds", 5L);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            hostServices(app);
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File out = new File("target", "start-" + wanted + ".png");
        try (FileOutputStream o = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("window picture: " + out.getAbsolutePath());
        for (ServiceController<?> c : services.values()) c.destroy();
    }

    /** The app's own services, created, started and destroyed as the app asks (Robolectric only records the asks). */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private int startId;

    @SuppressWarnings("unchecked")
    private void hostServices(Application app) throws Exception {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String cls = i.getComponent() == null ? null : i.getComponent().getClassName();
            if (cls == null || !app.getPackageName().equals(i.getComponent().getPackageName())) continue;
            ServiceController<?> c = services.get(cls);
            if (c == null) {
                c = Robolectric.buildService((Class<? extends Service>) Class.forName(cls), i).create();
                services.put(cls, c);
                System.out.println("service started: " + cls);
            }
            c.withIntent(i).startCommand(0, ++startId);
        }
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<?> c = i.getComponent() == null ? null : services.remove(i.getComponent().getClassName());
            if (c != null) {
                c.destroy();
                System.out.println("service stopped: " + i.getComponent().getClassName());
            }
        }
    }
}
