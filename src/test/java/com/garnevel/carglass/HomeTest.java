/*
 * Writes Prefs, builds MainActivity through its full lifecycle, and checks the still wallpaper,
 * the video wallpaper's play, pause, hide and recovery, and safe mode's software layer and
 * clean-exit flag. ShadowMediaPlayer plays a file only when media info is registered for its path,
 * and the tests call the fake surface holder's callbacks themselves. changed sends the prefs
 * broadcast and drains the main looper so its effect is visible to the next assertion.
 */
package com.garnevel.carglass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

import com.garnevel.carglass.util.Prefs;
import com.garnevel.carglass.view.VideoWallpaperView;
import com.garnevel.carglass.view.WallpaperView;
import com.jalbevo.link.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The home screen as Android starts it: wallpaper, video wallpaper and safe mode. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Limited to this package, and followed by a looper drain so the receiver has run before the
     * caller asserts.
     */
    private static void changed(Context c) {
        c.sendBroadcast(new Intent(MainActivity.ACTION_PREFS_CHANGED).setPackage(c.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheSelectedWallpaper() {
        // Selected before startup, so the activity's initial wallpaper load must pick index 2; the
        // pixel check compares the shown bitmap with a fixed colour.
        Prefs.setWallSelected(ctx, "builtin:2");
        MainActivity home = start();
        WallpaperView wall = (WallpaperView) home.findViewById(R.id.wallpaper);
        assertEquals(2, wall.getWallpaperIndex());
        assertEquals(0xFF4A256E, wall.getCurrentBitmap().getPixel(10, 10));
    }

    @Test
    public void videoWallpaperPlaysTheCurrentVideo() throws Exception {
        File mp4 = new File(Prefs.videoDir(ctx), "v1.mp4");
        // The 2048 zero bytes only give the file a size; playability comes from the media info
        // registered next for its path, with a 60000 ms duration and no preparation delay.
        try (FileOutputStream o = new FileOutputStream(mp4)) { o.write(new byte[2048]); }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp4.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Prefs.addVideoToGallery(ctx, mp4.getName());
        Prefs.setVideoWallpaperOn(ctx, true);
        MainActivity home = start();
        VideoWallpaperView video = (VideoWallpaperView) home.findViewById(R.id.video_wallpaper);
        assertEquals(View.VISIBLE, video.getVisibility());
        SurfaceHolder holder = shadowOf(video).getFakeSurfaceHolder();
        // The fake holder's callbacks are called by hand so the view sees its surface created;
        // playback is checked after the looper runs.
        for (SurfaceHolder.Callback cb : shadowOf(video).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(holder);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(video.isPlaying());

        // ACTION_PAUSE_VIDEO, limited to this package, must stop playback once the looper delivers
        // it.
        home.sendBroadcast(new Intent(MainActivity.ACTION_PAUSE_VIDEO).setPackage(ctx.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!video.isPlaying());

        Prefs.setVideoWallpaperOn(ctx, false);
        changed(ctx);
        assertEquals(View.GONE, video.getVisibility());
    }

    @Test
    public void aVideoThatKeptFailingComesBackOnTheNextSelfHealPass() throws Exception {
        File mp4 = new File(Prefs.videoDir(ctx), "v2.mp4");
        try (FileOutputStream o = new FileOutputStream(mp4)) { o.write(new byte[2048]); }
        // No media info is registered for v2.mp4, so playing it fails, and 25 seconds of looper
        // time leave the view marked as failed and hidden.
        Prefs.addVideoToGallery(ctx, mp4.getName());
        Prefs.setVideoWallpaperOn(ctx, true);
        VideoWallpaperView video = (VideoWallpaperView) start().findViewById(R.id.video_wallpaper);
        SurfaceHolder holder = shadowOf(video).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : shadowOf(video).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(holder);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertTrue(video.hasFailed());
        assertEquals(View.GONE, video.getVisibility());

        // Registering the media info makes the file playable; 6 more seconds reach the next
        // self-heal pass, which must show the view and play the file again.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp4.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.VISIBLE, video.getVisibility());
        assertTrue(video.isPlaying());
    }

    @Test
    public void safeModeRendersInSoftwareAndAFinishMarksACleanExit() {
        Prefs.setSafeMode(ctx, true);
        ActivityController<MainActivity> run = Robolectric.buildActivity(MainActivity.class).setup();
        // Safe mode is read at startup and must set the root view's layer type to software.
        assertEquals(View.LAYER_TYPE_SOFTWARE, run.get().findViewById(R.id.root).getLayerType());
        // finish() is called first so that the destroy which follows ends a finishing activity;
        // the flag is then read from the bootguard prefs file, where its default of false makes an
        // unset flag fail.
        run.get().finish();
        run.pause().stop().destroy();
        assertTrue(ctx.getSharedPreferences("bootguard", Context.MODE_PRIVATE).getBoolean("clean_exit", false));
    }
}
