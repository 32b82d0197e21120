/*
 * Builds and holds a blurred backdrop bitmap, either from a supplied bitmap or by drawing a view
 * into an offscreen bitmap. Both paths record the logical source size, then shrink and blur
 * through FastBlur. They swap the result in with setBitmap, which recycles the previous bitmap,
 * compute scale, and then try to bake saturation into the pixels. The instance owns its bitmap:
 * release, a null source or a failed capture recycles it and leaves ready() false.
 */
package com.garnevel.carglass.glass;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.view.View;

public class Backdrop {

    public Bitmap bitmap;
    // 背板源尺寸（用于等比缩放）
    public int srcWidth, srcHeight;
    // 背板像素 / 源逻辑尺寸 的缩放比
    public float scale = 1f;
    /**
     * True only when the saturation matrix has actually been drawn into bitmap; each bake attempt
     * resets it first, so a skipped or failed bake leaves it false.
     */
    public boolean saturationBaked;

    private void bakeSaturation(GlassConfig c) {
        saturationBaked = false;
        if (c == null || bitmap == null || bitmap.isRecycled()) return;
        float s = c.saturation;
        // Values within 0.02 of 1, such as 1.01, count as no change and skip the redraw.
        if (Math.abs(s - 1f) < 0.02f) return;
        if (!bitmap.isMutable()) return;
        try {
            Canvas cv = new Canvas(bitmap);
            Paint p = new Paint();
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(s);
            p.setColorFilter(new ColorMatrixColorFilter(cm));
            cv.drawBitmap(bitmap, 0, 0, p);
            saturationBaked = true;
        } catch (Throwable t) { saturationBaked = false; }
    }

    private void setBitmap(Bitmap b) {
        if (bitmap != null && bitmap != b && !bitmap.isRecycled()) bitmap.recycle();
        bitmap = b;
    }

    /** 从位图生成背板。srcW/srcH=原始采样的逻辑尺寸 */
    public void fromBitmap(Bitmap src, int srcW, int srcH, GlassConfig c) {
        if (src == null) { release(); return; }
        srcWidth = srcW > 0 ? srcW : src.getWidth();
        srcHeight = srcH > 0 ? srcH : src.getHeight();
        // Corrects for a source already sampled below its logical size: a 540×200 bitmap for a
        // 1080-wide source gives ratio 0.5, so a downsample of 4 becomes factor 2, the blur is
        // 270×100 and scale is 270/1080 = 0.25.
        float renderRatio = (srcWidth > 0) ? (src.getWidth() / (float) srcWidth) : 1f;
        float factor = Math.max(1f, c.downsample * renderRatio);
        Bitmap blurred = FastBlur.blur(src, c.blurRadius, factor);
        setBitmap(blurred);
        if (blurred != null && srcWidth > 0) scale = blurred.getWidth() / (float) srcWidth;
        bakeSaturation(c);
    }

    /** 从位图采样。视图逻辑尺寸=源位图尺寸 */
    public void fromBitmap(Bitmap src, GlassConfig c) {
        if (src == null) { release(); return; }
        fromBitmap(src, src.getWidth(), src.getHeight(), c);
    }

    /** 从视图截取。sampleScale=截取缩放比 */
    public void fromView(View bg, GlassConfig c, float sampleScale) {
        if (bg == null || bg.getWidth() <= 0 || bg.getHeight() <= 0) { release(); return; }
        srcWidth = bg.getWidth();
        srcHeight = bg.getHeight();
        // A 1080×400 view at sampleScale 0.5 gives a 540×200 capture, and the factor below
        // multiplies by sampleScale so the overall reduction matches fromBitmap.
        int bw = Math.max(1, Math.round(srcWidth * sampleScale));
        int bh = Math.max(1, Math.round(srcHeight * sampleScale));
        Bitmap capture = null;
        try {
            capture = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(capture);
            canvas.scale(sampleScale, sampleScale);
            bg.draw(canvas);
        } catch (OutOfMemoryError | Exception e) { capture = null; }
        if (capture == null) { release(); return; }
        float factor = Math.max(1f, c.downsample * sampleScale);
        Bitmap blurred = FastBlur.blur(capture, c.blurRadius, factor);
        setBitmap(blurred);
        if (blurred != null && srcWidth > 0) scale = blurred.getWidth() / (float) srcWidth;
        // 模糊结果总是新位图，截图用完即回收
        capture.recycle();
        bakeSaturation(c);
    }

    /**
     * A null blur result, for example in safe mode, leaves bitmap null, so this stays false.
     */
    public boolean ready() {
        return bitmap != null && !bitmap.isRecycled() && srcWidth > 0 && srcHeight > 0;
    }

    public void release() {
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
        bitmap = null;
        saturationBaked = false;
    }
}
