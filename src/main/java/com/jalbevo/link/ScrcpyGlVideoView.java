/*
 * Turns each new SurfaceTexture into a Surface and passes it to the callback through deliver(). On
 * destroy it tells the callback first and then releases the Surface. The outline provider reads
 * cornerRadius each time an outline is requested.
 */
package com.jalbevo.link;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * GPU 合成的视频视图（TextureView）：解码器画到它的 SurfaceTexture 上，圆角由轮廓裁剪完成。
 * 回调约定与 ScrcpyDirectVideoView 相同：每次创建后第一个有效且非零尺寸的 surface 报 ready，
 * 之后只报尺寸变化；销毁时同步回调，返回后 surface 不再可用。
 * 需要硬件加速的窗口；构造时不碰 GL，SurfaceTexture 由系统在首次绘制时创建。
 */
final class ScrcpyGlVideoView extends TextureView implements ScrcpyVideoHost, TextureView.SurfaceTextureListener {

    private ScrcpyVideoHost.Callback callback;
    private Surface surface;
    /**
     * Reset when a texture appears or is destroyed, so each new surface is announced as ready
     * before any size change.
     */
    private boolean surfaceDelivered;
    private float cornerRadius;

    public ScrcpyGlVideoView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The radius is read here on every query, so setCornerRadius must call
                // invalidateOutline.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
            }
        });
    }

    @Override
    public boolean isVideoSurfaceReady() {
        Surface s = surface;
        return s != null && s.isValid();
    }

    @Override
    public void setCornerRadius(float radiusPx) {
        // A negative radius becomes 0, which also turns off outline clipping.
        cornerRadius = Math.max(0f, radiusPx);
        setClipToOutline(cornerRadius > 0f);
        invalidateOutline();
    }

    @Override
    public void setVideoCallback(ScrcpyVideoHost.Callback cb) {
        callback = cb;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surfaceDelivered = false;
        surface = new Surface(texture);
        deliver(width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        deliver(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        surfaceDelivered = false;
        if (callback != null) {
            // The callback runs while the Surface is still valid, so it can stop the decoder
            // before the release below.
            callback.onSurfaceDestroyed();
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        // Returning true lets TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }

    private void deliver(int width, int height) {
        // Zero sizes are skipped and do not count as delivered, as in ScrcpyDirectVideoView.
        if (width <= 0 || height <= 0 || !isVideoSurfaceReady()) return;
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
}
