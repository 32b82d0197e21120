/*
 * Checks ScrcpyGlVideoView's surface lifecycle by calling its texture-listener methods directly
 * and recording each callback. A valid surface is reported ready with its size, a destroyed
 * texture is reported, and a second texture is reported ready again.
 */
package com.jalbevo.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The video view's surface callbacks follow ScrcpyDirectVideoView's contract. */
@RunWith(RobolectricTestRunner.class)
public class ScrcpyGlVideoViewTest {

    @Test
    public void aLostSurfaceIsReportedAndTheNextOneIsReadyAgain() {
        ScrcpyGlVideoView view = new ScrcpyGlVideoView(RuntimeEnvironment.getApplication());
        final List<String> calls = new ArrayList<>();
        view.setVideoCallback(new ScrcpyVideoHost.Callback() {
            @Override public void onSurfaceDestroyed() { calls.add("destroyed"); }
            @Override public void onSurfaceReady(Surface s, int w, int h) { calls.add("ready " + w + "x" + h + " " + s.isValid()); }
            @Override public void onSurfaceSizeChanged(int w, int h) { calls.add("size " + w + "x" + h); }
        });
        view.setCornerRadius(12f);
        // Setting a corner radius turns on outline clipping.
        assertTrue(view.getClipToOutline());

        SurfaceTexture texture = new SurfaceTexture(0);
        view.onSurfaceTextureAvailable(texture, 640, 360);
        // Returning true lets TextureView release the texture itself, and the view then reports no
        // ready surface until a new one arrives.
        assertTrue(view.onSurfaceTextureDestroyed(texture));
        assertFalse(view.isVideoSurfaceReady());
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 200);
        // Exactly three calls in this order; no size-changed call is made, since each texture
        // comes in through the available callback.
        assertEquals(Arrays.asList("ready 640x360 true", "destroyed", "ready 320x200 true"), calls);
    }
}
