/*
 * Draws a translucent rounded card that samples a backdrop bitmap through a scaled shader, so the
 * card looks like magnifying glass over the wallpaper. On top of that it stacks tint, an edge
 * ring, a border, colour fringes, a moving highlight, a LiquidEdge pass and a press overlay.
 * Callers push state through setters: setBackdrop and setScreenLocation rebuild the two
 * BitmapShaders, setFlowPhase moves the highlight, and setPress and setIntensity scale alphas.
 * draw reads that state every frame and reuses cached gradients and a cached half-size shadow
 * bitmap, rebuilding each only when the values it was built from change.
 */
package com.garnevel.carglass.glass;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * 折射玻璃卡片——iOS liquid-glass 的 "边缘折射" 效果。
 *
 * 视觉分层（自下而上）：
 *  1. 投影：半分辨率 BlurMaskFilter 模糊位图，缓存后缩放绘制。
 *  2. 基底：经过饱和度调整 (saturate) 的壁纸位图——整面融入 shader matrix。
 *  3. Tint：半透明白色渐变 —— 顶部 ×1.45，底部 ×0.45（iOS 标志性非均匀染色）。
 *  4. 边缘折射（可开关）：壁纸 shader 沿外圈描边绘制，sampling scale = refraction+…，
 *     让边缘的壁纸像从球面边缘"挤"进来一样。
 *  5. 白色 hairline 边框：纵向渐变亮-暗-亮。
 *  6. CA 色散：内侧青/品镜像描边。
 *  7. Specular：随 flowPhase 漂移的高光。
 *  8. 液体边缘高光（LiquidEdge）。
 *  9. 按压反馈。
 *
 * 性能：
 *  - LinearGradient 等实例字段缓存，避免 onDraw 每帧新建。
 */
public class GlassDrawable extends Drawable {

    /**
     * Shared by every layer in draw; layers change its shader, colour filter, style and stroke
     * width, so a setting carries over to later layers unless it is overwritten.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Kept separate so the shadow's alpha never leaks into the main layers.
     */
    private final Paint mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private GlassConfig mCfg;
    private float mDensity;
    /**
     * Press amount, animated between 0 and 1 by GlassPressAnimator; it boosts the specular alpha
     * and adds a white overlay.
     */
    private float mPress = 0f;

    private Backdrop mBackdrop;
    private final RectF mRect = new RectF();
    private final Matrix mMatrix = new Matrix();
    /**
     * Drawable origin in screen pixels; updateShaderMatrix uses it to pick the matching backdrop
     * region.
     */
    private int mScreenX;
    private int mScreenY;

    /**
     * Requested corner radius; draw clamps it to half the shorter side.
     */
    private float mRadius = 24f;
    private BitmapShader mBgShader;       // 全面磨砂背景（按 saturation 采样）
    private BitmapShader mEdgeShader;     // 仅边缘折射用的 shader
    private LinearGradient mTintGradient;
    private LinearGradient mSpecGradient;
    private LinearGradient mBorderGradient;
    private ColorFilter mSatFilter;

    /**
     * Highlight offsets as fractions of width and height, recomputed by setFlowPhase; draw shifts
     * the gradient horizontally by (mSpecX - 0.28) * w.
     */
    private float mSpecX = 0.28f;
    private float mSpecY = 0.10f;
    /**
     * Strength multiplier applied to the tint, border, dispersion, specular and LiquidEdge alphas.
     */
    private float mIntensity = 1f;

    /** 高光流动相位 0..1（由 GlassFlow 驱动）。 */
    private float mFlowPhase = 0f;

    /** 缓存投影 bitmap */
    private Bitmap mShadowBitmap;
    /**
     * Integer size the shadow bitmap was built for; -1 forces the first build.
     */
    private int mShadowW = -1, mShadowH = -1;

    /**
     * Scratch rects reused across frames so draw allocates nothing for geometry.
     */
    private final RectF mInset = new RectF();
    private final RectF mDisp = new RectF();
    private final RectF mShadowDst = new RectF();

    /** 液体边缘高光 painter。 */
    private final LiquidEdge.Painter mLiquidEdge = new LiquidEdge.Painter();

    /** LinearGradient 重建缓存：仅当尺寸/强度变化才重建。 */
    private float mTintKeyH = -1, mTintKeyAlpha = -1, mTintKeyIntensity = -1;
    /**
     * Border gradient key: the height and the border times intensity value it was built with.
     */
    private float mBorderKeyH = -1, mBorderKeyValue = -1;
    /**
     * Holds the width the specular gradient was built for; paired with the integer alpha below.
     */
    private float mSpecKeyRadius = -1;
    private int   mSpecKeyAlpha = -1;

    /** 上次边界尺寸；尺寸变化时丢弃投影缓存。 */
    private int mLastW = -1, mLastH = -1;

    /**
     * density is the display scale factor that turns the dp-style constants in draw (edge width,
     * border width, shadow blur) into pixels.
     */
    public GlassDrawable(GlassConfig cfg, float density) {
        mCfg = cfg;
        mDensity = density;
    }

    /**
     * The shadow bitmap bakes the corner shape, so it is dropped here and the next draw rebuilds
     * it.
     */
    public void setRadius(float r) {
        mRadius = r;
        mShadowBitmap = null;
        invalidateSelf();
    }

    public float getRadius() { return mRadius; }

    public void setPress(float p) {
        mPress = p;
        invalidateSelf();
    }

    public float getPress() { return mPress; }

    public void setIntensity(float v) {
        mIntensity = v;
        invalidateSelf();
    }

    /**
     * Clears the saturation filter, which bakes mCfg.saturation, and the shadow bitmap, so both
     * are rebuilt from the new config. The gradients need no reset because their cache keys
     * already include the config-derived alphas.
     */
    public void setConfig(GlassConfig cfg) {
        mCfg = cfg;
        mSatFilter = null;
        mShadowBitmap = null;
        rebuildShaders();
        invalidateSelf();
    }

    public GlassConfig getConfig() { return mCfg; }

    /**
     * Rebuilds only on a real move; the shader matrix itself is recomputed in every draw from
     * mScreenX and mScreenY.
     */
    public void setScreenLocation(int x, int y) {
        if (mScreenX != x || mScreenY != y) {
            mScreenX = x;
            mScreenY = y;
            rebuildShaders();
        }
    }

    /**
     * A null or not-ready backdrop clears both shaders, so draw falls back to the flat fill.
     */
    public void setBackdrop(Backdrop backdrop) {
        mBackdrop = backdrop;
        rebuildShaders();
        invalidateSelf();
    }

    /**
     * At phase 0.25, an = π/2, so mSpecX = 0.50 and mSpecY = 0.10; over a full cycle the point
     * traces an ellipse with radii 0.22 and 0.10 around (0.28, 0.10).
     */
    public void setFlowPhase(float phase01) {
        mFlowPhase = phase01;
        double an = phase01 * Math.PI * 2;
        mSpecX = 0.28f + 0.22f * (float) Math.sin(an);
        mSpecY = 0.10f + 0.10f * (float) Math.cos(an);
        invalidateSelf();
    }

    /**
     * Every bounds change drops the gradients, since the tint and border gradients use mRect's
     * absolute top and bottom. The shadow is dropped only on a size change, because it is
     * positioned from mRect at draw time.
     */
    @Override public void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        mRect.set(bounds);
        mTintGradient = null; mBorderGradient = null; mSpecGradient = null;
        if (bounds.width() != mLastW || bounds.height() != mLastH) {
            mLastW = bounds.width();
            mLastH = bounds.height();
            mShadowBitmap = null;
        }
    }

    @Override public void draw(Canvas canvas) {
        if (mRect.isEmpty()) return;
        float w = mRect.width();
        float h = mRect.height();
        // A 200x60 card with mRadius 40 gets r = min(40, 30) = 30, so its short ends become full
        // semicircles.
        float r = Math.min(mRadius, Math.min(w, h) * 0.5f);

        // The shadow is drawn first so that every later layer covers its centre.
        drawShadow(canvas, w, h, r);

        // 1. 全面磨砂背景
        if (mBgShader != null && mBackdrop.ready()) {
            // The background uses the plain refraction scale; its colour filter is cleared right
            // after so later layers are not desaturated.
            updateShaderMatrix(mBgShader, mCfg.refraction, 0, 0, w, h);
            mPaint.setShader(mBgShader);
            mPaint.setColorFilter(satFilter());
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setAlpha(255);
            canvas.drawRoundRect(mRect, r, r, mPaint);
            mPaint.setColorFilter(null);
        } else {
            // Without a ready backdrop the card is a flat white fill at alpha 0x33.
            mPaint.setShader(null);
            mPaint.setColor(0x33FFFFFF);
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(mRect, r, r, mPaint);
        }

        // 2. 非均匀 Tint 渐变（缓存）
        float tintA = mCfg.tintAlpha * mIntensity;
        // The gradient is anchored at mRect.top/bottom and rebuilt only when bounds, tint alpha or
        // intensity change.
        if (mTintGradient == null || mTintKeyH != h
                || mTintKeyAlpha != tintA || mTintKeyIntensity != mIntensity) {
            // With tintA 0.2 the top alpha is (int)(255*0.29) = 73 and the bottom alpha is
            // (int)(255*0.09) = 22.
            int top    = Color.argb((int)(255 * tintA * 1.45f), 255, 255, 255);
            int bottom = Color.argb((int)(255 * tintA * 0.45f), 255, 255, 255);
            mTintGradient = new LinearGradient(0, mRect.top, 0, mRect.bottom,
                    top, bottom, Shader.TileMode.CLAMP);
            mTintKeyH = h;
            mTintKeyAlpha = tintA;
            mTintKeyIntensity = mIntensity;
        }
        // Paint alpha multiplies the shader, so it is reset to 255 in case a previous setColor
        // left a lower one.
        mPaint.setShader(mTintGradient);
        mPaint.setAlpha(255);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(mRect, r, r, mPaint);

        // 3. 边缘折射（沿外圈 max(2px, 5dp) 绘制壁纸，模拟球面折射边缘）
        if (mCfg.edgeRefraction && mEdgeShader != null && mBackdrop.ready()) {
            // The ring is at least 2 px wide; at density 3 it is 15 px.
            float edgeW = Math.max(2f, 5f * mDensity);
            // 边缘折射采样 scale 略放大：让外圈一圈比平地背景微微"挤"入屏内
            float edgeScale = mCfg.refraction + (mCfg.refraction - 1f) * 3.2f + 0.06f;
            // With refraction 1.1 the ring samples at scale 1.1 + 0.1*3.2 + 0.06 = 1.48, so it
            // shows a smaller, more magnified patch of the backdrop than the fill beneath it.
            updateShaderMatrix(mEdgeShader, edgeScale, 0, 0, w, h);
            mPaint.setShader(mEdgeShader);
            mPaint.setColorFilter(satFilter());
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(edgeW);
            mInset.set(mRect);
            // A stroke is centred on its path, so insetting by half its width keeps the whole ring
            // inside mRect; the corner radius shrinks by the same amount to stay concentric.
            mInset.inset(edgeW * 0.5f, edgeW * 0.5f);
            canvas.drawRoundRect(mInset, Math.max(0, r - edgeW * 0.5f),
                    Math.max(0, r - edgeW * 0.5f), mPaint);
            mPaint.setColorFilter(null);
        }

        // 4. 白色 hairline 边框（纵向渐变：上亮 → 中暗 → 下亮，缓存）
        if (mCfg.border > 0) {
            // The border is at least 1 px wide; bv merges border strength with intensity and
            // serves as the cache key.
            float bw = Math.max(1f, 1.1f * mDensity);
            float bv = mCfg.border * mIntensity;
            if (mBorderGradient == null || mBorderKeyH != h || mBorderKeyValue != bv) {
                // The three alphas are 0.62, 0.16 and 0.34 of 255*bv: brightest at the top,
                // dimmest at 55% of the height, medium at the bottom.
                int a1 = Color.argb((int)(158.1f * bv), 255, 255, 255);
                int a2 = Color.argb((int)(40.8f * bv), 255, 255, 255);
                int a3 = Color.argb((int)(86.700005f * bv), 255, 255, 255);
                mBorderGradient = new LinearGradient(0, mRect.top, 0, mRect.bottom,
                        new int[]{a1, a2, a3},
                        new float[]{0f, 0.55f, 1f},
                        Shader.TileMode.CLAMP);
                mBorderKeyH = h;
                mBorderKeyValue = bv;
            }
            mPaint.setShader(mBorderGradient);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(bw);
            mInset.set(mRect);
            mInset.inset(bw * 0.5f, bw * 0.5f);
            canvas.drawRoundRect(mInset, Math.max(0, r - bw * 0.5f),
                    Math.max(0, r - bw * 0.5f), mPaint);
        }

        // 5. 色差描边（CA dispersion：内侧青色 + 内侧品红）
        if (mCfg.dispersion > 0) {
            float dw = Math.max(0.6f, 0.7f * mDensity);
            float inset = 0.6f * mDensity;            // 内侧偏移，避免压外沿
            // Dispersion 1 at full intensity gives alpha 51, one fifth of opaque.
            int dispAlpha = (int)(mCfg.dispersion * 51f * mIntensity);
            float rInset = Math.max(0, r - dw * 0.5f);
            mPaint.setShader(null);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(dw);
            // 内侧青色
            mDisp.set(mRect);
            // The cyan ring gets the extra inset only horizontally and the magenta ring only
            // vertically, so the two fringes separate on different sides.
            mDisp.inset(dw * 0.5f + inset, dw * 0.5f);
            mPaint.setColor(Color.argb(dispAlpha, 0x4D, 0xE8, 0xFF));
            canvas.drawRoundRect(mDisp, rInset, rInset, mPaint);
            // 内侧品红
            mDisp.set(mRect);
            mDisp.inset(dw * 0.5f, dw * 0.5f + inset);
            mPaint.setColor(Color.argb(dispAlpha, 0xFF, 0x6E, 0xE8));
            canvas.drawRoundRect(mDisp, rInset, rInset, mPaint);
        }

        // 6. Specular 高光（按压时加权）
        float pulse = 1f + mPress * 0.8f;
        // A full press multiplies the highlight by 1.8: specular 0.5 at full intensity gives sa =
        // (int)(0.9*76.5) = 68 when pressed, against 38 when released. Because sa changes while a
        // press animates, the gradient is rebuilt on those frames.
        float specA = mCfg.specular * mIntensity * pulse;
        if (specA > 0) {
            int sa = (int)(specA * 76.5f);
            if (mSpecGradient == null || mSpecKeyRadius != w || mSpecKeyAlpha != sa) {
                // 使用接近 iOS 单侧水珠的非对称角度渐变：亮区在左上，中段快速透明。
                float mw = w * 0.28f;
                // The gradient runs diagonally from the top-left corner to (0.28w, h): bright,
                // fading to clear at 62%, then faintly bright again at the far end.
                mSpecGradient = new LinearGradient(0, 0, mw, h,
                        new int[]{
                                Color.argb(sa,                255, 255, 255),
                                Color.argb((int)(sa * 0.30f), 255, 255, 255),
                                Color.argb(0,                 255, 255, 255),
                                Color.argb((int)(sa * 0.34f), 255, 255, 255)
                        },
                        new float[]{0f, 0.26f, 0.62f, 1f},
                        Shader.TileMode.CLAMP);
                mSpecKeyRadius = w;
                mSpecKeyAlpha = sa;
            }
            // Only the local matrix follows the flow phase, so the cached gradient is reused
            // across phases.
            mMatrix.setTranslate((mSpecX - 0.28f) * w, mSpecY * h);
            mSpecGradient.setLocalMatrix(mMatrix);
            mPaint.setShader(mSpecGradient);
            mPaint.setAlpha(255);
            mPaint.setStyle(Paint.Style.FILL);
            canvas.save();
            // Translating the canvas lets the gradient and the shape use local 0..w and 0..h
            // coordinates, whatever mRect's position.
            canvas.translate(mRect.left, mRect.top);
            mDisp.set(0, 0, w, h);
            canvas.drawRoundRect(mDisp, r, r, mPaint);
            canvas.restore();
        }

        // 6.5 液体玻璃边缘高光
        if (LiquidEdge.enabled(mCfg)) {
            mLiquidEdge.draw(canvas, mRect, r, mCfg, mDensity, mIntensity);
        }

        // 7. Press 反馈
        if (mPress > 0) {
            mPaint.setShader(null);
            // A full press adds white at alpha 25, about a tenth of opaque.
            int pa = (int)(mPress * 25.5f);
            mPaint.setColor(Color.argb(pa, 255, 255, 255));
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(mRect, r, r, mPaint);
        }
        // The shader is cleared so the shared paint holds no shader between frames.
        mPaint.setShader(null);
    }

    private void drawShadow(Canvas canvas, float w, float h, float r) {
        // A shadow value of zero or below skips this layer entirely.
        if (mCfg.shadow <= 0f) return;
        int iw = (int) w, ih = (int) h;
        // off pads the bitmap on every side so the blur is not clipped; at density 2, blur is 28
        // px and off is 44.8 px.
        float blur = 14f * mDensity, off = blur * 1.6f;
        if (mShadowBitmap == null || mShadowW != iw || mShadowH != ih) {
            // 投影 bitmap 半分辨率：blur 本就模糊，肉眼一样，显存省一半。
            int sw = Math.max(1, (int) ((w + off * 2f) * 0.5f));
            // A 200x100 card at density 2 gets (289.6*0.5) = 144 by (189.6*0.5) = 94 pixels.
            int sh = Math.max(1, (int) ((h + off * 2f) * 0.5f));
            try {
                mShadowBitmap = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError oom) {
                // If allocation fails the layer is skipped for this frame; the bitmap stays null,
                // so the next draw tries again.
                mShadowBitmap = null;
                return;
            }
            Canvas bc = new Canvas(mShadowBitmap);
            // Shapes are drawn in full-size coordinates and scaled by 0.5 into the half-size
            // bitmap.
            bc.scale(0.5f, 0.5f);
            Paint sp = new Paint(Paint.ANTI_ALIAS_FLAG);
            sp.setMaskFilter(new BlurMaskFilter(blur * 0.5f, BlurMaskFilter.Blur.NORMAL));
            sp.setColor(0xCCFFFFFF);
            RectF dst = new RectF(off, off, off + w, off + h);
            bc.drawRoundRect(dst, r, r, sp);
            sp.setMaskFilter(null);
            mShadowW = iw;
            mShadowH = ih;
        }
        if (mShadowBitmap == null) return;
        // The destination reaches 0.9*off beyond mRect, not the full off padding baked into the
        // bitmap, so the stretched shadow comes out slightly smaller than its source.
        mShadowDst.set(mRect.left - off * 0.9f,
                mRect.top - off * 0.9f,
                mRect.right + off * 0.9f,
                mRect.bottom + off * 0.9f);
        // Shadow 1 gives alpha (int)(255*0.55) = 140.
        mShadowPaint.setAlpha((int) (255 * mCfg.shadow * 0.55f));
        canvas.drawBitmap(mShadowBitmap, null, mShadowDst, mShadowPaint);
    }

    /**
     * Creates fresh shaders over the backdrop bitmap; draw sets each one's local matrix through
     * updateShaderMatrix just before use.
     */
    private void rebuildShaders() {
        if (mBackdrop == null || !mBackdrop.ready()) {
            mBgShader = null;
            mEdgeShader = null;
            return;
        }
        Bitmap bmp = mBackdrop.bitmap;
        // 同一份 bitmap，两个 Shader 各自 localMatrix —— 边缘折射略放大 scale
        mBgShader = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        mEdgeShader = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    }

    /**
     * Returns null when the backdrop already has saturation applied. Otherwise it returns a filter
     * built lazily from mCfg.saturation and cached until setConfig clears it.
     */
    private ColorFilter satFilter() {
        // 后端已烘焙时跳过，省每帧 ColorMatrix 着色开销
        if (mBackdrop != null && mBackdrop.saturationBaked) return null;
        if (mSatFilter == null) {
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(mCfg.saturation);
            mSatFilter = new ColorMatrixColorFilter(cm);
        }
        return mSatFilter;
    }

    /**
     * Maps the w x h box onto a backdrop region centred on the same screen spot but scale times
     * smaller, which magnifies it; ratio converts screen pixels to backdrop pixels. Example: ratio
     * 0.5, w 200, scale 1.25, mScreenX 100 give bw 100, scaledW 80, ox = 50 + 50 - 40 = 60 and sx
     * = 2.5, so canvas x 0 samples backdrop x 60 and x 200 samples x 140.
     */
    private void updateShaderMatrix(BitmapShader s, float scale, float dx, float dy, float w, float h) {
        // 反向折射：把 drawable 映射到壁纸对应位置的"放大"区域（球面呈现"挤压"效果）
        float ratio = mBackdrop.scale;
        float bw = w * ratio, bh = h * ratio;
        float scaledW = bw / scale;
        float scaledH = bh / scale;
        float ox = mScreenX * ratio + bw * 0.5f + dx * ratio - scaledW * 0.5f;
        float oy = mScreenY * ratio + bh * 0.5f + dy * ratio - scaledH * 0.5f;
        // For a zero-size box, or a zero ratio, the map falls back to scale 1 instead of dividing
        // by zero.
        float sx = scaledW > 0 ? w / scaledW : 1f;
        float sy = scaledH > 0 ? h / scaledH : 1f;
        mMatrix.setScale(sx, sy);
        mMatrix.postTranslate(-ox * sx, -oy * sy);
        s.setLocalMatrix(mMatrix);
    }

    /**
     * Frees the shadow's pixels; the next draw with a positive shadow allocates a new bitmap.
     */
    public void releaseShadow() {
        if (mShadowBitmap != null && !mShadowBitmap.isRecycled()) {
            mShadowBitmap.recycle();
        }
        mShadowBitmap = null;
    }

    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    @Override public void setAlpha(int alpha) { }
    @Override public void setColorFilter(ColorFilter cf) { }
}
