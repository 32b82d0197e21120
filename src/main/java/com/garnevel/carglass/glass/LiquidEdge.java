/*
 * Draws the high-tier liquid edge of a glass card as two gradient strokes around a rounded
 * rectangle: a thin white ring that fades from bright at the top to faint at the bottom, then a
 * wider, dimmer band just inside it. enabled gates the effect. Painter.draw rebuilds each
 * LinearGradient only when the rect height or the enter factor changes, and reuses one Paint and
 * one scratch RectF across calls.
 */
package com.garnevel.carglass.glass;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * 毛玻璃的「液态边缘」层，以纯渐变描边近似：
 *  - 顶部高光环：沿圆角矩形一圈，自上而下由亮渐隐的白色描边。
 *  - 内侧光晕带：紧贴高光环内侧、更宽更淡的一道描边。
 *
 * 整层仅在 perfLevel==2 且液态边缘开关开启时生效。alpha 已乘进色值，
 * 由调用方负责与玻璃态 alpha 综合；这里不额外 saveLayer。
 */
public final class LiquidEdge {

    private LiquidEdge() {
    }

    /**
     * Peak alphas on the 0–255 scale; each percent comment is that fraction of 255, e.g. 0.92 ×
     * 255 = 234.6.
     */
    private static final float TOP_MAX_ALPHA = 234.6f; // 92%
    private static final float NEAR_MAX_ALPHA = 45.9f; // 18%
    private static final float RING_END_ALPHA = 12.75f; // 5%
    private static final float HALO_MAX_ALPHA = 15.299999f; // 6%
    private static final float HALO_END_ALPHA = 5.1f; // 2%
    /**
     * Stroke widths in CSS pixels, multiplied by the device pixel ratio in draw.
     */
    private static final float RING_STROKE_CSS = 1.4f;
    private static final float NEAR_STROKE_CSS = 2.6f;

    /**
     * Truncates toward zero and clamps to 0–255, so 300.7 gives 255 and -4 gives 0.
     */
    private static int alpha(float a) {
        int v = (int) a;
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    private static int argb(int a) {
        // The clamped alpha goes in the top byte, over pure white RGB.
        return (alpha(a) << 24) | 0x00FFFFFF;
    }

    /** perfLevel==2 且液态边缘开关开启时才生效。 */
    public static boolean enabled(GlassConfig cfg) {
        // A null config counts as disabled.
        return cfg != null && cfg.liquidEdge && cfg.perfLevel == 2;
    }

    /** 缓存渐变 shader 的绘制器。 */
    public static final class Painter {

        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF mTmp = new RectF();

        // Top ring gradient cache
        private LinearGradient mRing;
        /**
         * The cache keys start at -1 so the first draw always builds the shader.
         */
        private float mRingH = -1;
        private float mRingK = -1;

        // Halo band gradient cache
        private LinearGradient mHalo;
        private float mHaloH = -1;
        private float mHaloK = -1;

        public void draw(Canvas canvas, RectF rect, float cornerRadiusPx,
                GlassConfig cfg, float devicePixelRatio, float enter) {
            if (cfg == null || rect.isEmpty()) return;
            // enter 乘入整组液态边缘透明度
            float k = enter <= 0f ? 1f : enter;
            float w = rect.width();
            float h = rect.height();
            if (w <= 0 || h <= 0) return;

            float maxR = Math.min(w, h) * 0.5f;
            // The radius is capped at half the shorter side so opposite corners cannot overlap.
            float r = Math.min(cornerRadiusPx, maxR);

            // 描边宽度随 DPR 缩放；设下限保持设备像素 >= 1。
            float ringStroke = Math.max(1f, RING_STROKE_CSS * devicePixelRatio);
            float nearStroke = Math.max(1f, NEAR_STROKE_CSS * devicePixelRatio);

            Paint p = mPaint;
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeCap(Paint.Cap.ROUND);

            // —— 第一层：顶部高光环（沿矩形周长一圈） ——
            if (mRing == null || mRingH != h || mRingK != k) {
                // With k = 0.5 the top stop gets (int)(234.6 × 0.5) = 117, because the cast
                // truncates.
                int a0 = (int) (TOP_MAX_ALPHA * k);
                int a1 = (int) (NEAR_MAX_ALPHA * k);
                int a2 = (int) (RING_END_ALPHA * k);
                int[] colors = {argb(a0), argb(a1), argb(a2)};
                float[] pos = {0f, 0.5f, 1f};
                // The gradient spans rect.top to rect.bottom in canvas coordinates, while only h
                // and k serve as cache keys.
                mRing = new LinearGradient(0f, rect.top, 0f, rect.bottom, colors, pos,
                        Shader.TileMode.CLAMP);
                mRingH = h;
                mRingK = k;
            }
            p.setShader(mRing);
            p.setStrokeWidth(ringStroke);
            mTmp.set(rect);
            // A stroke straddles its path, so insetting by half its width keeps the whole ring
            // inside rect. The radius shrinks by the same amount so the corners stay concentric.
            mTmp.inset(ringStroke * 0.5f, ringStroke * 0.5f);
            float ir = Math.max(0f, r - ringStroke * 0.5f);
            canvas.drawRoundRect(mTmp, ir, ir, p);

            // —— 第二层：弥散光晕带（紧贴高光环内侧，围绕圆角矩形） ——
            if (mHalo == null || mHaloH != h || mHaloK != k) {
                int ah = (int) (HALO_MAX_ALPHA * k);
                int ao = (int) (HALO_END_ALPHA * k);
                mHalo = new LinearGradient(0f, rect.top, 0f, rect.bottom,
                        argb(ah), argb(ao), Shader.TileMode.CLAMP);
                mHaloH = h;
                mHaloK = k;
            }
            p.setShader(mHalo);
            p.setStrokeWidth(nearStroke);
            mTmp.set(rect);
            // The band starts past the full ring width. At DPR 2 the ring is 2.8 and the band 5.2,
            // so the inset is 2.8 + 2.6 = 5.4.
            float off = (ringStroke + nearStroke * 0.5f);
            mTmp.inset(off, off);
            float ir2 = Math.max(0f, r - ringStroke - nearStroke * 0.5f);
            canvas.drawRoundRect(mTmp, ir2, ir2, p);

            // Detaches the shader so the Paint holds no gradient between draws.
            p.setShader(null);
        }
    }
}
