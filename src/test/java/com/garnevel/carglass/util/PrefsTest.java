/*
 * Exercises Prefs on Robolectric's application context. It covers adding an uploaded wallpaper or
 * videos to the galleries, replacing and removing tasks by id, and mapping dock keys to icon
 * files. It also covers the start-up guard in CarGlassApp, which switches safe mode on after
 * repeated starts without a clean exit.
 */
package com.garnevel.carglass.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.garnevel.carglass.CarGlassApp;
import com.garnevel.carglass.task.TaskItem;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void galleryAddSelectsAndFollowsTheDayNightSlot() {
        Prefs.addUploadWallpaper(ctx, "u1.png");
        String key = Prefs.getWallSelected(ctx);
        assertEquals(new java.io.File(Prefs.wallpaperDir(ctx), "u1.png"), Prefs.wallUploadFile(ctx, key));
        assertTrue(Prefs.getWallGallery(ctx).contains(key));
        // The new key goes into whichever slot, night or day, the current mode uses.
        assertEquals(key, Prefs.isNightMode(ctx) ? Prefs.getWallNight(ctx) : Prefs.getWallDay(ctx));
        assertFalse(Prefs.isBuiltInKey(key));

        Prefs.addVideoToGallery(ctx, "v1.mp4");
        Prefs.addVideoToGallery(ctx, "v2.mp4");
        // The most recently added video becomes current, while the gallery keeps the order of
        // insertion.
        assertEquals("v2.mp4", Prefs.getVideoCurrent(ctx));
        assertEquals(Arrays.asList("v1.mp4", "v2.mp4"), Prefs.getVideoGallery(ctx));
    }

    @Test
    public void putTaskReplacesInPlace() throws Exception {
        TaskItem a = TaskItem.fromJson(new org.json.JSONObject().put("id", "a").put("name", "A"));
        TaskItem b = TaskItem.fromJson(new org.json.JSONObject().put("id", "b").put("name", "B"));
        Prefs.putTask(ctx, a);
        Prefs.putTask(ctx, b);
        // Same id as a, so it replaces a at index 0 instead of being appended, and the size stays
        // 2.
        Prefs.putTask(ctx, TaskItem.fromJson(new org.json.JSONObject().put("id", "a").put("name", "A2")));
        List<TaskItem> tasks = Prefs.getTasks(ctx);
        assertEquals(2, tasks.size());
        assertEquals("a", tasks.get(0).id);
        assertEquals("A2", tasks.get(0).name);
        Prefs.removeTask(ctx, "a");
        assertEquals("b", Prefs.getTasks(ctx).get(0).id);
    }

    @Test
    public void dockKeysMapToDistinctSafeFiles() {
        java.io.File a = Prefs.dockIconFile(ctx, "app:com.x/com.x.Main");
        java.io.File b = Prefs.dockIconFile(ctx, "app:com.x/com.x.Main2");
        assertNotEquals(a, b);
        assertTrue(a.getParentFile().isDirectory());
        // Neither the colon nor the slash in the key may reach the file name, so each key maps to
        // a single file inside the icon directory.
        assertFalse(a.getName().contains(":") || a.getName().contains("/"));
        // Nothing was saved under this key, and deleteDockIcon returns false for it.
        assertFalse(Prefs.deleteDockIcon(ctx, "app:com.x/com.x.Main"));
    }

    @Test
    public void bootGuardTurnsSafeModeOnAtTheThirdQuickStartAndCleanExitResets() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric already created the app once: that was the first start.
        app.onCreate();
        assertFalse(Prefs.isSafeModeFile(ctx));
        // The clean exit resets the count, so the following starts count again: safe mode is still
        // off after two and turns on at the third.
        CarGlassApp.markCleanExit(ctx);
        app.onCreate();
        app.onCreate();
        assertFalse(Prefs.isSafeModeFile(ctx));
        app.onCreate();
        assertTrue(Prefs.isSafeModeFile(ctx));
    }
}
