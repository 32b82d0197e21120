/*
 * Lets a view hosting scrcpy video report surface readiness, take a corner radius and notify a
 * Callback of surface lifecycle and size changes.
 */
package com.jalbevo.link;

import android.view.Surface;

/** 将 scrcpy 视频输出到不同宿主视图的通用接口。 */
interface ScrcpyVideoHost {
    boolean isVideoSurfaceReady();

    void setCornerRadius(float radiusPx);

    void setVideoCallback(Callback callback);

    interface Callback {
        void onSurfaceDestroyed();

        void onSurfaceReady(Surface surface, int width, int height);

        void onSurfaceSizeChanged(int width, int height);
    }
}
