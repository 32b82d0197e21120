/*
 * Drives MainActivity's dock with touch events from Finger and checks the results through started
 * intents, the dock order in Prefs and the children of the dock container. Keys are addressed by
 * position, so each check relies on the order of MainActivity.DEFAULT_DOCK or on the order written
 * with Prefs.setDockOrder. A long press enters edit mode, which shows two extra keys after the
 * dock entries. The uploaded-icon case writes a PNG to the file Prefs.dockIconFile names, and the
 * dock position to Prefs, before the activity is built.
 */
package com.garnevel.carglass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.garnevel.carglass.util.Prefs;
import com.garnevel.carglass.view.DockIconView;
import com.jalbevo.link.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The dock on the home screen: its keys open what they name, and its edit mode keeps the order. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DockTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Looked up anew on each use because the row's children change with the saved order and with
     * edit mode.
     */
    private static LinearLayout bar(MainActivity home) {
        return (LinearLayout) home.findViewById(R.id.dock_container);
    }

    /**
     * Runs every task queued on the main looper, so posted work has happened before an assertion
     * reads its result.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void keysOpenWhatTheyName() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no saved order the dock has one key per DEFAULT_DOCK entry; index 7 is expected to
        // be the settings key, as the next line asserts.
        assertEquals(MainActivity.DEFAULT_DOCK.length, bar(home).getChildCount());
        Finger.tap(bar(home).getChildAt(7));
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // A saved order replaces the defaults: an app key written as app:package/class, then a
        // built-in key; applyPrefs is called directly instead of sending the prefs broadcast.
        Prefs.setDockOrder(ctx, new ArrayList<String>(Arrays.asList("app:com.example.nav/com.example.nav.Main", "bk:wallpaper")));
        home.applyPrefs();
        Finger.tap(bar(home).getChildAt(0));
        assertEquals(new ComponentName("com.example.nav", "com.example.nav.Main"), shadowOf(home).getNextStartedActivity().getComponent());
        Finger.tap(bar(home).getChildAt(1));
        // The wallpaper key's effect goes through the main looper, so the looper is drained before
        // the stored selection is read.
        idle();
        assertEquals("builtin:1", Prefs.getWallSelected(ctx));
    }

    @Test
    public void editModeAddsRemovesAndReorders() throws Exception {
        ComponentName nav = new ComponentName("com.example.nav", "com.example.nav.Main");
        // The activity is registered with a launcher filter; the test then expects it as the first
        // row of the add dialog.
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(nav);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(nav, launcher);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        int n = MainActivity.DEFAULT_DOCK.length;
        // Holding 500 ms without moving counts as a long press and enters edit mode, which shows
        // two extra keys: the later taps use index n to open the add dialog and index n + 1 to
        // leave edit mode.
        Finger.press(bar(home).getChildAt(0), 0.5f, 0.5f, 500, 0); // a long press held still
        assertEquals(n + 2, bar(home).getChildCount());
        Finger.tap(bar(home).getChildAt(n));
        // The dialog is not shown at once, so the test polls for it; the chosen app is then
        // appended at position n of the saved order.
        SettingsTest.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Finger.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getChildAt(0));
        assertEquals("app:com.example.nav/com.example.nav.Main", Prefs.getDockOrder(ctx).get(n));

        View first = bar(home).getChildAt(0);
        // The lift lands two key widths plus two gaps to the right, so the first key moves two
        // slots: with key width w and gap g, dx = 2(w + g), and the first key ends up third,
        // behind the two keys that followed it.
        Finger.press(first, 0.5f, 0.5f, 50, 2 * (first.getWidth() + ctx.getResources().getDimensionPixelSize(R.dimen.dock_icon_gap)));
        assertEquals(Arrays.asList("bk:system", "bk:phone", "bk:local"), Prefs.getDockOrder(ctx).subList(0, 3));

        // A short press at 86% across and 14% down hits the remove badge near the first key's
        // top-right corner, so the key behind it moves to the front.
        Finger.press(bar(home).getChildAt(0), 0.86f, 0.14f, 50, 0); // its remove badge
        assertEquals("bk:phone", Prefs.getDockOrder(ctx).get(0));
        // Leaving edit mode removes both extra keys and leaves n: n + 1 keys after the add, minus
        // the one removed.
        Finger.tap(bar(home).getChildAt(n + 1));
        assertEquals(n, bar(home).getChildCount());
    }

    @Test
    public void anUploadedIconReplacesTheKeysIconAndTheDockKeepsItsPlace() throws Exception {
        // The position and the icon file are written before the activity is built, so the
        // assertions check what is loaded at startup.
        Prefs.setDockPos(ctx, 30f, -40f);
        File icon = Prefs.dockIconFile(ctx, "bk:air");
        Bitmap green = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        green.eraseColor(0xFF00FF00);
        try (FileOutputStream o = new FileOutputStream(icon)) { green.compress(Bitmap.CompressFormat.PNG, 100, o); }
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Index 3 is expected to be the bk:air key; its drawable must be the uploaded bitmap,
        // checked at the centre pixel of the 16 by 16 image.
        DockIconView air = (DockIconView) bar(home).getChildAt(3);
        assertEquals(0xFF00FF00, ((BitmapDrawable) air.getDrawable()).getBitmap().getPixel(8, 8));
        assertEquals(-40f, home.findViewById(R.id.card_dock).getTranslationY(), 0f);
        // Both axes of the stored position are applied to the dock card as its translation.
        assertTrue(home.findViewById(R.id.card_dock).getTranslationX() == 30f);
    }
}
