/*
 * Shows decoded video on a SurfaceView and turns SurfaceHolder lifecycle events into
 * ScrcpyVideoHost callbacks. The first usable surface after each creation is reported once, with
 * its size, through onSurfaceReady; later size changes report only the new size. Destroying the
 * surface resets this state, so a recreated surface is reported as new.
 */
package com.jalbevo.link;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

final class ScrcpyDirectVideoView extends SurfaceView implements ScrcpyVideoHost, SurfaceHolder.Callback {

    private ScrcpyVideoHost.Callback callback;
    /**
     * True once the current surface has been reported as ready; reset by surfaceCreated and
     * surfaceDestroyed.
     */
    private boolean surfaceDelivered;

    public ScrcpyDirectVideoView(Context context) {
        super(context);
        getHolder().addCallback(this);
        setKeepScreenOn(true);
        // Leaves the surface in the default layer behind the window instead of the media-overlay
        // layer.
        setZOrderMediaOverlay(false);
    }

    @Override
    public boolean isVideoSurfaceReady() {
        Surface s = getHolder().getSurface();
        return s != null && s.isValid();
    }

    @Override
    public void setCornerRadius(float radiusPx) {
        /* Rounded corners are not applied to this view. */
    }

    @Override
    public void setVideoCallback(ScrcpyVideoHost.Callback cb) {
        callback = cb;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Zero-sized or invalid surfaces are skipped without setting the flag, so the next valid
        // change still counts as the first.
        if (width <= 0 || height <= 0) return;

        Surface surface = holder.getSurface();
        if (surface == null || !surface.isValid()) return;

        if (!surfaceDelivered) {
            surfaceDelivered = true;
            if (callback != null) {
                callback.onSurfaceReady(surface, width, height);
            }
            return;
        }

        if (callback != null) {
            callback.onSurfaceSizeChanged(width, height);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceDelivered = false;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceDelivered = false;
        if (callback != null) {
            callback.onSurfaceDestroyed();
        }
    }
}
