/*
 * Drives the navigation HUD through its real entry points under Robolectric. Activities and
 * settings taps record service start requests, `deliver` replays those requests into
 * ServiceControllers, and the overlay card's texts are then read out of the shadow window manager.
 * Relay tests point AmapRelayService at a local AmapPhoneStub through the "amap_relay"
 * preferences. They then wait on the stub, or poll with `until` while the main looper is idled.
 * Each test begins with the HUD preference on, and every service registered in `running` is
 * destroyed after it.
 */
package com.garnevel.carglass.amap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garnevel.carglass.Finger;
import com.garnevel.carglass.MainActivity;
import com.garnevel.carglass.SettingsActivity;
import com.garnevel.carglass.SettingsPanel;
import com.garnevel.carglass.util.Prefs;
import com.garnevel.carglass.view.GlassSwitchView;
import com.garnevel.stub.AmapPhoneStub;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The navigation HUD as the app runs it: home screen / settings → relay service → overlay card. */
@RunWith(RobolectricTestRunner.class)
public class AmapHudTest {

    /**
     * Application context shared by preference writes, service start records and the window
     * manager lookup.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Services created during a test; `stopAll` destroys each one so no relay or overlay outlives
     * its test.
     */
    private final List<ServiceController<? extends Service>> running = new ArrayList<>();

    @Before
    public void hudOn() {
        // Services and the settings switch read this flag; a test that needs it off clears it
        // itself, as `switchingTheHudOnShowsTheWaitingCard` does.
        Prefs.setAmapHudOn(ctx, true);
    }

    @After
    public void stopAll() {
        for (ServiceController<? extends Service> s : running) s.destroy();
    }

    /** The relay's peer is the stand-in phone on 127.0.0.1, never the hotspot address in the code. */
    private void pointRelayAt(int port) {
        // `commit` writes synchronously, so the peer and port are stored before the relay is
        // created and reads them.
        ctx.getSharedPreferences("amap_relay", Context.MODE_PRIVATE).edit()
                .putString("peer_ip", "127.0.0.1").putInt("port", port).commit();
    }

    /** The last start request for cls, delivered the way Android would. */
    private <T extends Service> ServiceController<T> deliver(Class<T> cls, ServiceController<T> to) {
        // Keeps the last matching request, so a later request (such as one sent after a settings
        // change) wins over the one sent at launch.
        Intent last = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (cls.getName().equals(i.getComponent().getClassName())) last = i;
        }
        // Fails the test at once when nothing asked for `cls` to start.
        assertTrue("no start request for " + cls.getSimpleName(), last != null);
        // Without a controller, a new service is created from the request and registered for
        // teardown. With one, the running instance receives the request as another start command,
        // as Android does for a service that is already running.
        if (to == null) {
            to = Robolectric.buildService(cls, last).create();
            running.add(to);
        }
        // `running.size()` is passed as the start id.
        return to.withIntent(last).startCommand(0, running.size());
    }

    /**
     * Polls up to 100 times with a 50 ms sleep, about 5 s, idling the main looper each round so
     * work posted from other threads runs. On timeout it returns silently and leaves the following
     * assertion to fail.
     */
    private static void until(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 100 && !ok.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<View> windowViews() {
        // Robolectric records every view added through the window manager; the overlay card lives
        // there rather than in any activity.
        ShadowWindowManagerImpl wm = Shadow.extract(ctx.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    /** Visible texts of the card in the overlay window ("" when no card is mounted). */
    private String cardText() {
        // Flattening first lets a card be found at any depth inside any overlay window; with no
        // card the result is "".
        StringBuilder sb = new StringBuilder();
        List<View> all = new ArrayList<>();
        for (View v : windowViews()) flatten(v, all);
        for (View v : all) if (v instanceof AmapHudCard) texts(v, sb);
        return sb.toString().trim();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        // TextViews that are direct children of the card are left out; only texts nested deeper
        // inside it are collected.
        if (v instanceof TextView && !(v.getParent() instanceof AmapHudCard)) sb.append(((TextView) v).getText()).append(' ');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** The first view of type at or after the one whose text (or hint) starts with label. */
    private static <T extends View> T at(View root, String label, Class<T> type) {
        // Views are in depth-first order, so "at or after" means later in that order, such as a
        // label followed by its switch, field or button.
        List<View> all = new ArrayList<>();
        flatten(root, all);
        for (int i = 0; i < all.size(); i++) {
            if (!(all.get(i) instanceof TextView)) continue;
            TextView t = (TextView) all.get(i);
            // A view matches when its text starts with `label`, or when its hint equals `label`
            // exactly.
            if (!String.valueOf(t.getText()).startsWith(label) && !label.equals(String.valueOf(t.getHint()))) continue;
            // `j` starts at `i`, so the label itself is returned when it already has the wanted
            // type, as with `at(..., "等待", TextView.class)`.
            for (int j = i; j < all.size(); j++) if (type.isInstance(all.get(j))) return type.cast(all.get(j));
        }
        throw new AssertionError("no " + type.getSimpleName() + " at " + label);
    }

    private static void flatten(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) flatten(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private SettingsPanel hudSettings() {
        // `setup()` takes the activity through create, start and resume, so its views exist before
        // the tap.
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Finger.tap(a, "高德领航", false);
        // The opened page is read as the first child of the content frame; the cast expects a
        // SettingsPanel there.
        return (SettingsPanel) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void aFrameFromThePhoneShowsOnTheCardFromLaunch() throws Exception {
        // The stub listens on its own port; try-with-resources closes it even when an assertion
        // fails.
        try (AmapPhoneStub phone = new AmapPhoneStub()) {
            pointRelayAt(phone.port());
            // With the HUD on, launching the home screen records start requests for the overlay
            // and the relay, which are then delivered by hand.
            Robolectric.buildActivity(MainActivity.class).setup();
            deliver(AmapHudOverlayService.class, null);
            deliver(AmapRelayService.class, null);
            assertTrue(phone.awaitCar(5000));
            phone.send("{\"icon\":2,\"dist\":350,\"road\":\"X路\",\"remainDis\":2300,\"remainTime\":1500,\"eta\":\"14:30\"}");
            until(() -> cardText().contains("X路"));
            // Worked example: dist 350 gives "350 米", remainDis 2300 gives "2.3公里", remainTime
            // 1500 s gives 1500/60 = "25分钟", and eta is followed by "到达".
            assertEquals("350 米 左转 X路 剩余 2.3公里 · 25分钟 · 14:30 到达", cardText());
        }
    }

    /** The phone announces itself on UDP 19998 until the relay connects to it. */
    private static boolean announced(AmapPhoneStub phone) throws Exception {
        // Up to 20 datagrams, each followed by a 300 ms wait, about 6 s in total; returns true as
        // soon as the relay connects.
        for (int i = 0; i < 20; i++) {
            phone.announce(19998);
            if (phone.awaitCar(300)) return true;
        }
        return false;
    }

    @Test
    public void aDiscoveryDatagramRepointsTheRelayAlsoAfterARestart() throws Exception {
        // A port that was bound and then released, so the relay's configured peer has nothing
        // listening until a datagram repoints it.
        int dead;
        try (ServerSocket s = new ServerSocket(0)) { dead = s.getLocalPort(); }
        pointRelayAt(dead);
        try (AmapPhoneStub first = new AmapPhoneStub(); AmapPhoneStub second = new AmapPhoneStub()) {
            ServiceController<AmapRelayService> relay = Robolectric.buildService(AmapRelayService.class).create();
            assertTrue(announced(first));
            // The announced port replaced `dead` in the relay's stored settings.
            assertEquals(first.port(), AmapRelayPrefs.getPort());
            // Off and on again, as the HUD switch does: the new relay must get UDP 19998 back.
            relay.destroy();
            // Added to `running` so teardown destroys it; the first relay was already destroyed by
            // hand above.
            running.add(Robolectric.buildService(AmapRelayService.class).create());
            // It reconnects to the first phone; a datagram heard before that is lost to the connect under way.
            until(() -> AmapHudManager.get().isConnected());
            assertTrue(announced(second));
        }
    }

    @Test
    public void switchingTheHudOffInSettingsRemovesTheCardAndStopsTheRelay() throws Exception {
        // `startCommand` right after `create` mounts the waiting card in the overlay window.
        ServiceController<AmapHudOverlayService> hud = Robolectric.buildService(AmapHudOverlayService.class).create().startCommand(0, 1);
        running.add(hud);
        assertEquals("等待高德导航…", cardText());

        // Tapping the switch after the "启用" label clears the preference, stops the relay, and
        // sends the overlay a new start request.
        Finger.tap(at(hudSettings(), "启用", GlassSwitchView.class));
        assertFalse(Prefs.isAmapHudOn(ctx));
        assertEquals(AmapRelayService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        // Delivering that request to the running overlay removes its card, and the service then
        // stops itself.
        deliver(AmapHudOverlayService.class, hud);
        assertEquals("", cardText());
        assertTrue(shadowOf(hud.get()).isStoppedBySelf());
    }

    @Test
    public void switchingTheHudOnShowsTheWaitingCard() {
        // Starts with the flag off, so the tap on "启用" below turns it on.
        Prefs.setAmapHudOn(ctx, false);
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Finger.tap(a, "高德领航", false);
        Finger.tap(a, "启用", true);
        ServiceController<AmapHudOverlayService> hud = Robolectric.buildService(AmapHudOverlayService.class).create();
        running.add(hud);
        // Every recorded overlay request is delivered, in order, to the one instance.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (AmapHudOverlayService.class.getName().equals(i.getComponent().getClassName())) hud.withIntent(i).startCommand(0, 1);
        }
        assertEquals("等待高德导航…", cardText());
    }

    @Test
    public void aNewPortFromSettingsReconnectsTheRelayOnce() throws Exception {
        try (AmapPhoneStub a = new AmapPhoneStub(); AmapPhoneStub b = new AmapPhoneStub()) {
            pointRelayAt(a.port());
            ServiceController<AmapRelayService> relay = Robolectric.buildService(AmapRelayService.class).create();
            running.add(relay);
            assertTrue(a.awaitCar(5000));

            SettingsPanel p = hudSettings();
            // The field after the "端口" label gets b's port, and the button after the same label
            // applies it.
            at(p, "端口", EditText.class).setText(String.valueOf(b.port()));
            Finger.tap(at(p, "端口", Button.class));
            // The relay receives the start request that the port change produced.
            deliver(AmapRelayService.class, relay);
            assertTrue(b.awaitCar(5000));
            // Another connection reaching b within 2.5 s would mean the restart left two
            // connection loops running.
            assertFalse("a second connection loop", b.awaitCar(2500));
        }
    }

    @Test
    public void autoTextColourReturnsToTheThemeAfterACustomOne() {
        ServiceController<AmapHudOverlayService> hud = Robolectric.buildService(AmapHudOverlayService.class).create().startCommand(0, 1);
        running.add(hud);
        // ACTION_REFRESH intents reconfigure the running card; each is sent with a new start id.
        Intent refresh = new Intent(ctx, AmapHudOverlayService.class).setAction(AmapHudOverlayService.ACTION_REFRESH);
        hud.withIntent(new Intent(refresh).putExtra("text_color", 0xFFFFD27A)).startCommand(0, 2);
        // The waiting text's view is found by its prefix and kept, so later colour changes are
        // read from the same view.
        TextView road = at(windowViews().get(0), "等待", TextView.class);
        assertEquals(0xFFFFD27A, road.getCurrentTextColor());
        // An `Integer.MIN_VALUE` text_color drops the custom colour. With "day" set, the view goes
        // back to the theme's 0xFF15181C.
        hud.withIntent(new Intent(refresh).putExtra("day", true).putExtra("text_color", Integer.MIN_VALUE)).startCommand(0, 3);
        assertEquals(0xFF15181C, road.getCurrentTextColor());
    }
}
