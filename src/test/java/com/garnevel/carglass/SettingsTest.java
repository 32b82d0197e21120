/*
 * Builds MainActivity and SettingsActivity side by side, drives the settings screen by its labels,
 * and checks the home screen, Prefs, GlassConfig and the status line. find walks the view tree,
 * click taps the nth text view whose text starts with a label, and waitFor polls a condition while
 * draining the main looper. The other test classes here use these helpers too.
 */
package com.garnevel.carglass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garnevel.carglass.glass.GlassConfig;
import com.garnevel.carglass.util.Prefs;
import com.garnevel.carglass.view.VideoWallpaperView;
import com.garnevel.carglass.view.WallpaperView;
import com.jalbevo.link.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings rows through SettingsActivity, with the home screen following them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Visits a parent before its children, so matches come in layout order; a null text matches
     * every view of the type, while a non-null text needs a TextView whose text starts with it.
     * Matches are added to the list passed in, which is also returned.
     */
    static <T extends View> List<T> find(View v, Class<T> type, String text, List<T> out) {
        if (type.isInstance(v) && (text == null || (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)))) {
            out.add(type.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), type, text, out);
        }
        return out;
    }

    /**
     * nth counts matches in find's order from zero; an index past the last match throws
     * IndexOutOfBoundsException.
     */
    static void click(Activity a, String text, int nth) {
        Finger.tap(find(a.getWindow().getDecorView(), TextView.class, text, new ArrayList<TextView>()).get(nth));
    }

    static void waitFor(java.util.concurrent.Callable<Boolean> ok) throws Exception {
        // Up to 100 tries 50 ms apart, about 5 seconds of real time, with the main looper drained
        // after each sleep so queued work runs.
        for (int i = 0; i < 100 && !ok.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks once more, so a condition that never held fails here.
        assertTrue(ok.call());
    }

    @Test
    public void choosingAWallpaperChangesTheHomeScreen() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The third match of the label, at index 2, is expected to select wallpaper 2 on the home
        // screen.
        click(settings, "使用", 2);
        assertEquals(2, ((WallpaperView) home.findViewById(R.id.wallpaper)).getWallpaperIndex());
    }

    @Test
    public void anImportedVideoPlaysOnTheHomeScreen() throws Exception {
        File src = new File(ctx.getCacheDir(), "clip.mp4");
        try (FileOutputStream o = new FileOutputStream(src)) { o.write(new byte[4096]); }
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, "视频壁纸", 0);
        click(settings, "导入本地视频", 0);
        // The import asks for a file with GET_CONTENT; the test answers with a file URI pointing
        // to the zero-filled file in the cache directory.
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(src)));
        VideoWallpaperView video = (VideoWallpaperView) home.findViewById(R.id.video_wallpaper);
        // The video view does not become visible at once, so the test polls until it does.
        waitFor(() -> video.getVisibility() == View.VISIBLE);
        assertTrue(Prefs.isVideoWallpaperOn(ctx));
        assertNotNull(Prefs.getVideoCurrent(ctx));
    }

    @Test
    public void eachThemeTintsTheGlassInTheColourItIsNamedFor() {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Finger.tap(settings, "主题", false);
        float[] hsv = new float[3];
        click(settings, "极光青", 0);
        // Hue is in degrees: the first theme must fall between 170 and 200, the second between 200
        // and 250, and each needs a saturation over 0.3 so a grey tint fails.
        Color.colorToHSV(GlassConfig.get(ctx).tintColor, hsv);
        assertTrue("cyan, hue " + hsv[0], hsv[0] > 170 && hsv[0] < 200 && hsv[1] > 0.3f);
        click(settings, "深邃蓝", 0);
        Color.colorToHSV(GlassConfig.get(ctx).tintColor, hsv);
        assertTrue("blue, hue " + hsv[0], hsv[0] > 200 && hsv[0] < 250 && hsv[1] > 0.3f);
    }

    @Test
    public void aUrlThatIsNotHttpIsRefused() throws Exception {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, "视频壁纸", 0);
        // The first EditText on the video page takes the URL; the ftp scheme must be refused, and
        // waitFor gives the status line time to show the message compared below.
        find(settings.getWindow().getDecorView(), EditText.class, null, new ArrayList<EditText>()).get(0).setText("ftp://host/a.mp4");
        click(settings, "下载", 0);
        TextView status = (TextView) settings.findViewById(R.id.tv_status);
        waitFor(() -> "地址必须以 http:// 或 https:// 开头".contentEquals(status.getText()));
    }
}
