/*
 * Paints a flat frosted-glass card in quality tiers. Backdrop holds one shared screen thumbnail.
 * Block crops the card's area from it, halves the size, blurs it and keeps the bitmap for reuse.
 * Painter.draw picks the tier, caps the corner radius and marks its gradient caches dirty when
 * tier, enter, tint, border or height changes, then calls drawInner. drawInner either fills a
 * scrim with a faint rim, or layers a base fill, the blurred block, frosted white, a top edge or
 * LiquidEdge, and an inner stroke, in that order.
 */
package com.garnevel.carglass.glass;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * 平面毛玻璃绘制：按性能档位依次绘制底色、背板模糊块、
 * 顶缘描边（高档为液态边缘）与内描边；设置暗蒙版时改为蒙版填充。
 */
public final class PlainGlass {

    /** 平底档的填充透明度（由 enter 乘入）。 */
    private static final float ALPHA_CLEAR = 0.082f;

    private PlainGlass() {
    }

    /**
     * The same truncating 0–255 clamp as in LiquidEdge.
     */
    private static int alpha(float a) {
        int v = (int) a;
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    private static int argb(int a) {
        return (alpha(a) << 24) | 0x00FFFFFF;
    }

    /** 背板快照：由外部设置的缩略图，供 {@link Block} 取样。 */
    public static final class Backdrop {

        /**
         * A single static slot shared by every Block; set replaces it for all later builds.
         */
        private static Bitmap sThumb;

        private Backdrop() {
        }

        public static void set(Bitmap b) {
            sThumb = b;
        }

        public static Bitmap get() {
            return sThumb;
        }

        /**
         * A recycled or zero-size thumbnail counts as not ready, so build returns false before
         * sampling it.
         */
        public static boolean ready() {
            return sThumb != null && !sThumb.isRecycled()
                    && sThumb.getWidth() > 0 && sThumb.getHeight() > 0;
        }
    }

    /** 从背板快照截取卡片对应区域，缩到一半尺寸后模糊，供卡片铺底。 */
    public static final class Block {

        private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Rect mSrc = new Rect();
        private final Rect mDst = new Rect();
        /**
         * The output bitmap and its canvas are reused while the half-size dimensions stay the
         * same; mW and mH are -1 when nothing is allocated.
         */
        private Bitmap mOut;
        private Canvas mDc;
        private int mW = -1;
        private int mH = -1;

        private static int clamp(int v, int lo, int hi) {
            if (v < lo) {
                v = lo;
            } else if (v > hi) {
                v = hi;
            }
            return v;
        }

        public Bitmap bitmap() {
            return mOut;
        }

        /**
         * @param shotW 快照所对应的屏幕宽度
         * @param shotH 快照所对应的屏幕高度
         * @return 模糊块是否已就绪
         */
        public boolean build(RectF rect, int shotW, int shotH, int tier) {
            if (!Backdrop.ready() || shotW <= 0 || shotH <= 0) return false;
            // Sizes truncate and are floored at 1, so a 200 × 100 card gives a 100 × 50 output.
            int w = Math.max(1, (int) rect.width());
            int h = Math.max(1, (int) rect.height());
            int outW = Math.max(1, w / 2);
            int outH = Math.max(1, h / 2);
            Bitmap src = Backdrop.get();
            // Maps screen coordinates into thumbnail pixels. A 270-px thumbnail of a 1080-px
            // screen gives sx = 0.25, so rect.left 100 becomes 25, then 23 after the margin.
            float sx = (float) src.getWidth() / shotW;
            float sy = (float) src.getHeight() / shotH;
            // 取样区四周各外扩 2px，再夹到快照范围内
            int left = (int) (rect.left * sx) - 2;
            int top = (int) (rect.top * sy) - 2;
            int right = (int) (rect.right * sx) + 2;
            int bottom = (int) (rect.bottom * sy) + 2;
            int cl = clamp(left, 0, Math.max(0, src.getWidth() - 1));
            int ct = clamp(top, 0, Math.max(0, src.getHeight() - 1));
            // Right and bottom stay at least one past left and top, so the source rect is never
            // empty, even for a card outside the thumbnail.
            int cr = clamp(right, cl + 1, src.getWidth());
            int cb = clamp(bottom, ct + 1, src.getHeight());
            mSrc.set(cl, ct, cr, cb);
            // Reallocates only when the size changes. If allocation throws, the block is left
            // empty and build reports not ready.
            if (mOut == null || mW != outW || mH != outH) {
                release();
                try {
                    mOut = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
                    mDc = new Canvas(mOut);
                    mDst.set(0, 0, outW, outH);
                } catch (Throwable e) {
                    mOut = null;
                    mDc = null;
                    return false;
                }
                mW = outW;
                mH = outH;
            }
            try {
                mDc.drawBitmap(src, mSrc, mDst, mPaint);
                // The downscale into mDst is followed by an in-place blur with strength 3 at tier
                // 2 and above, or 2 otherwise.
                FastBlur.blurInPlace(mOut, tier >= 2 ? 3 : 2);
                return true;
            } catch (Throwable e) {
                return false;
            }
        }

        /**
         * Drops the references and resets the size keys, so the next build allocates again.
         */
        public void release() {
            mOut = null;
            mDc = null;
            mW = -1;
            mH = -1;
        }
    }

    public static final class Painter {

        private final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mInner = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mBitmap = new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG);
        private final RectF mTmp = new RectF();
        private final Rect mSrc = new Rect();
        private final Path mClip = new Path();
        private final LiquidEdge.Painter mLiquid = new LiquidEdge.Painter();

        private final Block mBlock = new Block();
        private LinearGradient mInnerGrad;
        private LinearGradient mTintGrad;
        private LinearGradient mTopEdge;

        // 缓存键：任一变化则重建渐变
        private boolean mDirty = true;
        /**
         * The inputs the gradients were last built from; -1 forces a rebuild on the first draw.
         */
        private int mKeyTier = -1;
        private float mKeyK = -1;
        private float mKeyTint = -1;
        private float mKeyBorder = -1;
        private float mKeyH = -1;

        /** 暗蒙版颜色（packed ARGB）；0 表示不使用蒙版。 */
        private int mScrim = 0;

        private void drawInner(Canvas canvas, RectF rect, float r, float w, float h,
                GlassConfig cfg, float strokeScale, float enter, int tier, int shotW, int shotH) {
            // A nonzero scrim replaces all tiered drawing, including the backdrop block and the
            // edges.
            if (mScrim != 0) {
                // 暗蒙版：整块填充蒙版色，再描一圈淡白边
                mFill.setShader(null);
                mFill.setStyle(Paint.Style.FILL);
                mFill.setColor(mScrim);
                canvas.drawRoundRect(rect, r, r, mFill);
                float sw = Math.max(1f, strokeScale * 1f);
                mStroke.setShader(null);
                mStroke.setStyle(Paint.Style.STROKE);
                mStroke.setStrokeWidth(sw);
                // 10 × 2.55 × enter is 10% white; at enter 1 the cast gives 25.
                mStroke.setColor(argb(alpha(10f * 2.55f * enter)));
                mTmp.set(rect);
                mTmp.inset(sw * 0.5f, sw * 0.5f);
                float ir = Math.max(0f, r - sw * 0.5f);
                canvas.drawRoundRect(mTmp, ir, ir, mStroke);
                return;
            }
            // Tier 0 or below is flat. Tier 1 adds the backdrop and the inner stroke. Tier 2 and
            // above raise the opacities and may switch to LiquidEdge.
            boolean flat = tier <= 0;
            if (flat) {
                // 平底：仅一层极淡的白色填充
                mFill.setShader(null);
                mFill.setStyle(Paint.Style.FILL);
                // 0.082 × 255 = 20.9, so full enter gives alpha 20.
                mFill.setColor(argb(alpha(ALPHA_CLEAR * 255f * enter)));
                canvas.drawRoundRect(rect, r, r, mFill);
            } else {
                // 白色底色与背板模糊块都裁剪在圆角内
                float base = tier >= 2 ? 0.12f : 0.1f;
                float bgOpacity = tier >= 2 ? 0.48f : 0.35f;
                // Clipping to the rounded path keeps the base colour and the rectangular bitmap
                // out of the corners. restore removes the clip before the local-coordinate layers
                // are drawn.
                canvas.save();
                mClip.reset();
                mClip.addRoundRect(rect, r, r, Path.Direction.CW);
                canvas.clipPath(mClip);
                canvas.drawColor((alpha(base * 255f * enter) << 24) | 0x00FFFFFF,
                        PorterDuff.Mode.SRC_OVER);
                if (mBlock.build(rect, shotW, shotH, tier)) {
                    // The block's opacity, unlike the fills, is not scaled by enter.
                    mBitmap.setAlpha(alpha(bgOpacity * 255f));
                    mSrc.set(0, 0, mBlock.bitmap().getWidth(), mBlock.bitmap().getHeight());
                    // Stretches the half-size blurred bitmap back over the full card rect.
                    canvas.drawBitmap(mBlock.bitmap(), mSrc, rect, mBitmap);
                }
                canvas.restore();
            }

            // 板内使用局部坐标系
            canvas.save();
            // After the translate, mTmp is (0,0,w,h). Gradients built from 0 to h therefore line
            // up with the card wherever it sits, and LiquidEdge sees a top of 0.
            canvas.translate(rect.left, rect.top);
            mTmp.set(0, 0, w, h);

            if (!flat) {
                // —— 磨砂白层，整块均匀 ——
                mFill.setShader(null);
                mFill.setStyle(Paint.Style.FILL);
                float ba = tier >= 2 ? 0.18f : 0.14f;
                mFill.setColor(argb(alpha(ba * 255f * enter)));
                canvas.drawRoundRect(mTmp, r, r, mFill);
            }
            // LiquidEdge replaces the plain top edge only at tier 2 and above, and only when its
            // own gate also passes.
            if (tier >= 2 && LiquidEdge.enabled(cfg)) {
                mLiquid.draw(canvas, mTmp, r, cfg, strokeScale, enter);
            } else {
                drawTopEdge(canvas, mTmp, r, w, h, strokeScale, enter, tier >= 1);
            }

            if (tier >= 1) {
                // —— 内描边：上亮下淡 ——
                float si = Math.max(1f, 1.8f * strokeScale);
                float basA = tier >= 2 ? 0.022f : 0.016f;
                // Rebuilt once per dirty cycle. The bottom colour is a tenth of the top one: tier
                // 2 at enter 1 fades from (int)5.61 = 5 down to (int)0.561 = 0.
                if (mInnerGrad == null || mDirty) {
                    mInnerGrad = new LinearGradient(0, 0, 0, h,
                            argb(alpha(basA * 255f * enter)),
                            argb(alpha(basA * 255f * 0.1f * enter)),
                            Shader.TileMode.CLAMP);
                }
                mInner.setShader(mInnerGrad);
                mInner.setStyle(Paint.Style.STROKE);
                mInner.setStrokeWidth(si);
                // This inset changes mTmp, so it must come after the edge layers that draw on the
                // un-inset rect.
                mTmp.inset(si * 0.5f, si * 0.5f);
                float ir = Math.max(0f, r - si * 0.5f);
                canvas.drawRoundRect(mTmp, ir, ir, mInner);
            }

            canvas.restore();
        }

        /** 顶沿描边：上白下透的渐变描边。 */
        private void drawTopEdge(Canvas canvas, RectF rect, float r, float w, float h,
                float strokeScale, float enter, boolean hi) {
            float sw = Math.max(1f, (hi ? 1.2f : 1f) * strokeScale);
            // 40 × 2.55 = 102 at full enter.
            int top = alpha((40f * 2.55f) * enter);
            if (mTopEdge == null || mDirty) {
                // Fades to fully transparent white over the top 34% of the height, at least 1 px.
                // CLAMP keeps the lower perimeter of the stroke transparent.
                mTopEdge = new LinearGradient(0, 0, 0, Math.max(1f, h * 0.34f),
                        argb(top), 0xFFFFFF, Shader.TileMode.CLAMP);
            }
            mStroke.setShader(mTopEdge);
            mStroke.setStyle(Paint.Style.STROKE);
            mStroke.setStrokeWidth(sw);
            canvas.drawRoundRect(rect, r, r, mStroke);
            mStroke.setShader(null);
        }

        /** 绘制全局效果。 */
        public void draw(Canvas canvas, RectF rect, float cornerRadiusPx,
                GlassConfig cfg, float devicePixelRatio, float enter) {
            draw(canvas, rect, cornerRadiusPx, cfg, devicePixelRatio, enter, true);
        }

        /**
         * @param tiered false → 强制 perfLevel=0（仅平底，无背板/分层）。
         */
        public void draw(Canvas canvas, RectF rect, float cornerRadiusPx,
                GlassConfig cfg, float devicePixelRatio, float enter, boolean tiered) {
            if (cfg == null || rect == null || rect.isEmpty()) return;
            float w = rect.width();
            float h = rect.height();
            if (w <= 0 || h <= 0) return;

            float k = enter <= 0f ? 1f : enter;
            // Passing tiered as false forces tier 0, which skips the backdrop block and the inner
            // stroke.
            int tier = tiered ? cfg.perfLevel : 0;

            // 档位 / enter / 配色参数变化 → 重建渐变缓存
            if (mKeyTier != tier || mKeyK != k
                    || mKeyTint != cfg.tintAlpha || mKeyBorder != cfg.border || mKeyH != h) {
                // A change in tier, k, tintAlpha, border or height marks the cached gradients for
                // rebuild.
                mDirty = true;
                mKeyH = h;
                mKeyTier = tier;
                mKeyK = k;
                mKeyTint = cfg.tintAlpha;
                mKeyBorder = cfg.border;
            }

            // The corner radius is capped at half the shorter side.
            float r = Math.min(cornerRadiusPx, Math.min(w, h) * 0.5f);
            // 背板快照按整块画布尺寸取样
            drawInner(canvas, rect, r, w, h, cfg, devicePixelRatio, k, tier,
                    canvas.getWidth(), canvas.getHeight());
            // Cleared only after drawInner, so both gradient caches see the flag within the same
            // frame.
            mDirty = false;
        }

        /** 设置暗蒙版颜色；非 0 时替代常规绘制。 */
        public void setScrim(int packed) {
            // Zero returns to normal drawing. The colour is drawn as given, and its alpha is not
            // scaled by enter.
            mScrim = packed;
        }

    }
}
