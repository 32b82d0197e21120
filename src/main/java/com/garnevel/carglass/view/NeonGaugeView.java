/*
 * Draws a speedometer-style gauge on a 270° arc and animates its needle. The arc starts at the
 * lower left and ends at the lower right. setValue clamps the input and starts mTick on the
 * main-looper Handler. mTick moves mDisplay from mFrom toward mTarget with elastic easing and
 * invalidates each frame, and onDraw renders only from mDisplay. The face, scan, ring and progress
 * shaders are built around the origin in onSizeChanged and setColors. Each draw pass then moves
 * them into place by setting the shared mGradMatrix as their local matrix. A text color of 0
 * selects the built-in default color.
 */
package com.garnevel.carglass.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * 霓虹风格表盘：径向渐变面板、霓虹外环、三色渐变进度弧、刻度，以及带弹性动画的指针。
 */
public class NeonGaugeView extends View implements IGaugeView {

    /**
     * Canvas angles run clockwise from the positive x axis with y pointing down, so 135° is the
     * lower left. The 270° sweep ends at 405° (45°), which leaves the gap at the bottom.
     */
    private static final float START_ANGLE = 135f;
    private static final float SWEEP = 270f;

    // 霓虹外圈色
    private static final int NEON = 0xFF00E5FF;
    private static final int NEON_DIM = 0xFF0A6E80;

    // 中心扫描细线
    private static final int SCAN = 0x1A00E5FF; // 约 10% 透明度的霓虹青
    private static final int DANGER = 0xFFFF3D71;

    // 面板径向渐变（中心 → 边缘）
    private static final int FACE_CENTER = 0xFF0C1730;
    private static final int FACE_EDGE = 0xFF04070F;
    // 刻度
    private static final int TICK_NORMAL = 0xFF7FE9FF;
    private static final int TRACK = 0x2600E5FF;
    /**
     * 33 ms per frame gives about 30 frames per second, so one 800 ms animation takes roughly 24
     * ticks.
     */
    private static final long FRAME_MS = 33;
    private static final long ANIM_MS = 800;

    private final Paint mFacePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGlowRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);   // 外圈细霓虹圆
    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGlowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTickNumPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mUnitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mNeedlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mNeedleGlowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mScanPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Center and usable radius, set in onSizeChanged; every drawing size is a fraction of mR.
     */
    private float mCx, mCy, mR;
    private int mW, mH;
    private final Path mNeedle = new Path();
    private final RectF mOval = new RectF();
    /**
     * Bound to the main looper, so mTick runs on the UI thread where invalidate() may be called
     * directly.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    // Shader 缓存：尺寸或配色变化时才重建
    private RadialGradient mFaceGrad;
    private LinearGradient mScanGrad;
    private LinearGradient mRingGrad;
    private LinearGradient mProgressGrad;
    // 每帧仅动 shader.setLocalMatrix，不再新建 Shader（消 GC/GPU 压力）
    private final Matrix mGradMatrix = new Matrix();

    // 配置
    private float mMin = 0f, mMax = 240f;
    private int mDivisions = 8;
    /**
     * Starting value for the default 8 divisions; setRange recomputes it together with mDivisions.
     */
    private int mTickCount = GaugeScale.tickCount(8);
    private int[] mColors = {0xFF00E5FF, 0xFF00FFC6, 0xFFFF4DD2};
    private String mUnit = "km/h";
    private String mLabel = "";
    private int mDecimals = 0;
    /**
     * A fraction of the sweep (0..1), not a value in range units. It is compared against tick and
     * notch fractions.
     */
    private float mDangerFrom = 0.78f;
    /**
     * Because 0 means "use default", fully transparent black can never be chosen as a custom text
     * color.
     */
    private int mTextValueColor = 0;  // 0 = 使用霓虹默认色
    private int mTextLabelColor = 0;
    private IGaugeView.NotchProvider mNotchProvider;

    // 动画
    private float mTarget = 0f, mDisplay = 0f, mFrom = 0f;
    private long mAnimStart = 0;
    private boolean mAnimating = false;

    // 针绘制缓存（每帧仅动矩阵，不重建 shader）
    private LinearGradient mNeedleBodyGrad;
    /**
     * Cache keys recording the parameters the cached needle shaders were built with.
     */
    private float mNeedleBodyKeyTip = -1f;
    private RadialGradient mNeedleTipGrad;
    private float mNeedleTipKeyR = -1f;
    private int mNeedleTipKeyC = -1;

    public NeonGaugeView(Context c) { super(c); init(); }
    public NeonGaugeView(Context c, AttributeSet a) { super(c, a); init(); }
    public NeonGaugeView(Context c, AttributeSet a, int d) { super(c, a, d); init(); }

    /**
     * Also called again from setTextColors to re-apply the text colors. Every call here only sets
     * state, so repeating init is harmless.
     */
    private void init() {
        mFacePaint.setStyle(Paint.Style.FILL);
        mGlowRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setColor(TRACK);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mGlowPaint.setStyle(Paint.Style.STROKE);
        mGlowPaint.setStrokeCap(Paint.Cap.ROUND);
        mTickPaint.setStyle(Paint.Style.STROKE);
        mTickPaint.setStrokeCap(Paint.Cap.ROUND);
        mTickNumPaint.setColor(0xCC9FEFFF);
        mTickNumPaint.setTextAlign(Paint.Align.CENTER);
        mValuePaint.setColor(pickText(mTextValueColor, 0xFFEAFDFF));
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        mValuePaint.setFakeBoldText(true);
        mUnitPaint.setColor(pickText(mTextLabelColor, 0xB300E5FF));
        mUnitPaint.setTextAlign(Paint.Align.CENTER);
        mLabelPaint.setColor(pickText(mTextLabelColor, 0x8C7FE9FF));
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        mNeedlePaint.setStyle(Paint.Style.FILL);
        mNeedleGlowPaint.setStyle(Paint.Style.STROKE);
        mNeedleGlowPaint.setStrokeCap(Paint.Cap.ROUND);
        mScanPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public View asView() { return this; }

    @Override
    public void setTextColors(int valueColor, int labelColor) {
        this.mTextValueColor = valueColor;
        this.mTextLabelColor = labelColor;
        // drawCenter and the tick labels also re-read the custom colors on every frame, so the new
        // colors appear on the next draw.
        init();
        invalidate();
    }

    @Override
    public void onMeasure(int w, int h) {
        // Falls back to 200 dp when the parent does not fix the size; measureDim converts that to
        // pixels.
        setMeasuredDimension(
            measureDim(200, w),
            measureDim(200, h));
    }

    @Override
    public void onSizeChanged(int w, int h, int ow, int oh) {
        mW = w; mH = h;
        mCx = w / 2f; mCy = h / 2f;
        // Inscribed circle with a 2 px margin. For example, 300×200 gives center (150, 100) and mR
        // = 98.
        mR = Math.min(w, h) / 2f - 2f;
        // Floor of 1 keeps derived sizes and gradient radii positive on tiny views.
        if (mR < 1f) mR = 1f;

        // 数字/文字按 mR 的比例定字号
        applyTextSizes();

        // 重建渐变 shader（尺寸变了才需要）
        rebuildGradients();
    }

    @Override
    public void setColors(int lo, int mid, int hi) {
        // Exactly three colors are required because mProgressGrad pairs them with a three-entry
        // positions array. LinearGradient rejects arrays of unequal length.
        mColors = new int[]{lo, mid, hi};
        rebuildGradients();
        invalidate();
    }

    @Override
    public void setRange(float min, float max) {
        // No ordering check. If max ≤ min, fracOf returns 0 and the needle and progress stay at
        // the start.
        mMin = min; mMax = max;
        mDivisions = GaugeScale.divisions(mMax - mMin);
        mTickCount = GaugeScale.tickCount(mDivisions);
        invalidate();
    }

    @Override
    public void setUnit(String u) { mUnit = u; invalidate(); }

    @Override
    public void setLabel(String s) { mLabel = s; invalidate(); }

    @Override
    public void setDecimals(int d) { mDecimals = d; invalidate(); }

    @Override
    public void setDangerFrom(float f) { mDangerFrom = f; invalidate(); }

    @Override
    public void setNotchProvider(IGaugeView.NotchProvider p) {
        mNotchProvider = p;
        invalidate();
    }

    @Override
    public int getAccentColor() {
        // The middle color doubles as the needle glow and tip-dot color.
        return mColors != null && mColors.length > 1 ? mColors[1] : 0xFFFFFFFF;
    }

    /** 当前显示值（动画插值后） */
    public float getDisplayValue() { return mDisplay; }

    @Override
    public void setValue(float v) {
        if (v < mMin) v = mMin;
        else if (v > mMax) v = mMax;
        // An idle gauge ignores changes under 0.0005 to avoid restarting the animation for noise.
        if (!mAnimating && Math.abs(v - mTarget) < 0.0005f) return;
        // Retargeting mid-flight restarts the easing from the currently drawn value, so the needle
        // does not jump back.
        mFrom = mDisplay;
        mTarget = v;
        mAnimStart = SystemClock.uptimeMillis();
        // Posts only when no loop is running, so at most one mTick chain is queued at a time.
        if (!mAnimating) {
            mAnimating = true;
            mHandler.post(mTick);
        }
    }

    @Override
    public void setValueImmediate(float v) {
        if (v < mMin) v = mMin;
        else if (v > mMax) v = mMax;
        // If an animation is still running, its remaining ticks compute mFrom + 0·e = v and hold
        // the needle at v.
        mFrom = v;
        mTarget = v;
        mDisplay = v;
        invalidate();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the frame loop. Clearing mAnimating lets a later setValue post it again; mDisplay
        // keeps whatever intermediate value it had.
        mHandler.removeCallbacks(mTick);
        mAnimating = false;
    }

    private final Runnable mTick = new Runnable() {
        @Override public void run() {
            long elapsed = SystemClock.uptimeMillis() - mAnimStart;
            // Normalized time, capped at 1; for example, 400 ms elapsed gives t = 0.5.
            float t = Math.min(1f, elapsed / (float) ANIM_MS);
            // 弹簧回弹（冲过目标再回正），带来"表针被拨动"的质感
            float e = easeOutElastic(t);
            // e can exceed 1, so mDisplay overshoots. From 0 to 100 at t = 0.5, e ≈ 1.028, so
            // 102.8 is displayed. fracOf and drawCenter clamp it for drawing.
            mDisplay = mFrom + (mTarget - mFrom) * e;
            invalidate();
            if (t < 1f) {
                mHandler.postDelayed(this, FRAME_MS);
            } else {
                mAnimating = false;
                // Snaps exactly onto the target so no easing rounding error is left behind.
                mDisplay = mTarget;
                invalidate();
            }
        }
    };

    private void applyTextSizes() {
        // For R = 100 this gives value 33 px, unit 11.5 px, label 12.5 px and tick numbers 13.5
        // px.
        float r = Math.max(1f, mR);
        // 数值最大；单位 < 数值；标签 < 数值。均为半径比例
        mValuePaint.setTextSize(r * 0.330f);
        mUnitPaint.setTextSize(r * 0.115f);
        mLabelPaint.setTextSize(r * 0.125f);
        mTickNumPaint.setTextSize(r * 0.135f);
    }

    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    private void rebuildGradients() {
        // All gradients are centered on (0, 0) and positioned at draw time through mGradMatrix, so
        // only size or color changes rebuild them.
        float R = Math.max(1f, mR);
        float arcR = R * 0.78f;
        // 面板径向渐变（中心更浅、边缘更深）
        mFaceGrad = new RadialGradient(0, 0, R, FACE_CENTER, FACE_EDGE, Shader.TileMode.CLAMP);
        // 中心扫描细线
        mScanGrad = new LinearGradient(-R * 0.8f, 0, R * 0.8f, 0, 0x00000000, SCAN,
            Shader.TileMode.CLAMP);
        // Diagonal gradient from the top-left to the bottom-right of the bounding square, so the
        // ring brightness varies around the circle.
        mRingGrad = new LinearGradient(-R, -R, R, R,
            new int[]{NEON_DIM, NEON, NEON_DIM, 0xFF6FF5FF},
            new float[]{0f, 0.35f, 0.7f, 1f}, Shader.TileMode.CLAMP);
        // 进度弧三色渐变
        mProgressGrad = new LinearGradient(-arcR, 0, arcR, 0,
            mColors, new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // mW and mH are set in onSizeChanged at the same time the shaders are built. Skipping
        // until then keeps the null shaders from being used.
        if (mW <= 0 || mH <= 0) return;
        float R = mR;

        // Paint order is the z-order: each later call draws over the earlier ones.
        drawFace(canvas, R);
        drawScan(canvas, R);      // 中心静态细线
        drawRings(canvas, R);
        drawTrack(canvas, R);
        drawProgress(canvas, R);
        drawTicks(canvas, R);
        drawCenter(canvas, R);
        drawNotchFix(canvas, R);  // 档位值
        drawNeedle(canvas, R);    // 指针最后画，位于最上层
    }

    /** 在 NotchProvider 给出的数值所在角度处写出该数值。 */
    private void drawNotchFix(Canvas canvas, float R) {
        if (mNotchProvider == null) return;
        int vs = mNotchProvider.getNotchValue();
        // Integer.MIN_VALUE is the provider's "no notch" value.
        if (vs == Integer.MIN_VALUE) return;
        float vf = fracOf(vs);
        if (vs < mMin || vs > mMax) return;
        // With a range of 0–240, a notch of 120 gives vf = 0.5 and an angle of 270°, straight up
        // because y points down.
        float angle = START_ANGLE + SWEEP * vf;
        double ang = (float) Math.toRadians(angle);
        float cosA = (float) Math.cos(ang);
        float sinA = (float) Math.sin(ang);

        // 档位号色：危险区红，其余默认
        mTickNumPaint.setColor(vf >= mDangerFrom ? 0xFFFF8AA8 : pickText(mTextLabelColor, 0xCC9FEFFF));
        // Slightly outside the tick numbers, which sit at 0.6R.
        float dist = R * 0.630f;
        float nx = mCx + dist * cosA;
        float ny = mCy + dist * sinA;
        // Shifting the baseline down by 0.36 of the text size roughly centers the digits
        // vertically on the computed point.
        canvas.drawText(String.valueOf(vs), nx, ny + mTickNumPaint.getTextSize() * 0.36f, mTickNumPaint);
    }

    private void drawFace(Canvas canvas, float R) {
        // mGradMatrix is shared by every draw step and is fully overwritten with setTranslate or
        // setRotate before each use.
        mGradMatrix.setTranslate(mCx, mCy);
        mFaceGrad.setLocalMatrix(mGradMatrix);
        mFacePaint.setShader(mFaceGrad);
        canvas.drawCircle(mCx, mCy, R * 0.99f, mFacePaint);
        mFacePaint.setShader(null);
    }

    private void drawScan(Canvas canvas, float R) {
        // 中心静态细线条
        mGradMatrix.setTranslate(mCx, mCy + R * 0.62f);
        mScanGrad.setLocalMatrix(mGradMatrix);
        mScanPaint.setShader(mScanGrad);
        // An opaque white paint color lets the shader's own alpha come through unreduced.
        mScanPaint.setColor(0xFFFFFFFF);
        canvas.drawRect(mCx - R * 0.8f, mCy + R * 0.62f - R * 0.035f,
            mCx + R * 0.8f, mCy + R * 0.62f + R * 0.035f, mScanPaint);
        mScanPaint.setShader(null);
    }

    private void drawRings(Canvas canvas, float R) {
        float ringR = R * 0.955f;
        // 外发光：半透明霓虹粗描边
        mGlowRingPaint.setShader(null);
        mGlowRingPaint.setColor(NEON);
        mGlowRingPaint.setStrokeWidth(Math.max(4f, R * 0.085f));
        // setAlpha must follow setColor, because setColor replaces the alpha; 48/255 is about 19%.
        mGlowRingPaint.setAlpha(48);
        canvas.drawCircle(mCx, mCy, ringR, mGlowRingPaint);
        // 渐变细环
        mGradMatrix.setTranslate(mCx, mCy);
        mRingGrad.setLocalMatrix(mGradMatrix);
        mRingPaint.setShader(mRingGrad);
        mRingPaint.setStrokeWidth(Math.max(1.5f, R * 0.038f));
        canvas.drawCircle(mCx, mCy, ringR, mRingPaint);
        mRingPaint.setShader(null);
    }

    /** 绘制渐变进度弧及其外发光。 */
    private void drawProgress(Canvas canvas, float R) {
        // An empty arc is skipped entirely.
        float frac = fracOf(mDisplay);
        if (frac <= 0f) return;
        float arcR = R * 0.78f;
        mOval.set(mCx - arcR, mCy - arcR, mCx + arcR, mCy + arcR);
        mGradMatrix.setTranslate(mCx, mCy);
        mProgressGrad.setLocalMatrix(mGradMatrix);
        mGlowPaint.setShader(mProgressGrad);
        mGlowPaint.setAlpha(77); // ~30% 发光
        // The translucent wide stroke (0.22R) is drawn first, under the narrower main stroke
        // (0.105R), to form a halo.
        mGlowPaint.setStrokeWidth(Math.max(5f, R * 0.22f));
        canvas.drawArc(mOval, START_ANGLE, SWEEP * frac, false, mGlowPaint);
        mProgressPaint.setShader(mProgressGrad);
        mProgressPaint.setStrokeWidth(Math.max(2f, R * 0.105f));
        canvas.drawArc(mOval, START_ANGLE, SWEEP * frac, false, mProgressPaint);
        mGlowPaint.setShader(null);
        mProgressPaint.setShader(null);
    }

    /** 绘制进度弧的底轨 */
    private void drawTrack(Canvas canvas, float R) {
        // Same radius and width as the progress arc, so the progress exactly covers the track.
        float r = R * 0.78f;
        mOval.set(mCx - r, mCy - r, mCx + r, mCy + r);
        mTrackPaint.setStrokeWidth(Math.max(2f, R * 0.105f));
        canvas.drawArc(mOval, START_ANGLE, SWEEP, false, mTrackPaint);
    }

    private void drawTicks(Canvas canvas, float R) {
        float startDeg = START_ANGLE;
        float sweep = SWEEP;
        int n = mTickCount;
        // n − 1 intervals span the sweep, so mTickCount is assumed to be at least 2.
        float stepDeg = sweep / (n - 1);
        float rMajor = R * 0.925f;
        for (int i = 0; i < n; i++) {
            float f = i / (float) (n - 1);
            float a = startDeg + stepDeg * i;
            // Every third tick, starting at index 0, is major and gets a number. With n = 25 and a
            // range of 0–240, index 3 has f = 0.125 and the label 30.
            boolean major = (i % 3 == 0);
            float len = major ? R * 0.115f : R * 0.055f;
            // 从外圈向圆心方向画（rMajor = 外端，rb = 内端）
            float rb = rMajor - len;
            // Danger is decided by the tick's fraction of the sweep, matching mDangerFrom's units.
            boolean danger = f >= mDangerFrom;
            // 刻度纯色，透明度由是否危险区 + 长短刻度决定
            if (danger) {
                mTickPaint.setColor(DANGER);
                // Alpha is set after setColor, which would otherwise reset it.
                mTickPaint.setAlpha(major ? 0xFF : 0xC8);
            } else {
                mTickPaint.setColor(TICK_NORMAL);
                // 长刻度除本身较长外，透明度也比短刻度高，便于一眼区分
                mTickPaint.setAlpha(major ? 0xF0 : 0x82);
            }
            // 长刻度更粗（0.028），短刻度更细（0.015）
            mTickPaint.setStrokeWidth(Math.max(1f, R * (major ? 0.028f : 0.015f)));
            double ang = (float) Math.toRadians(a);
            float cosA = (float) Math.cos(ang);
            float sinA = (float) Math.sin(ang);
            float x1 = mCx + cosA * rb, y1 = mCy + sinA * rb;
            float x2 = mCx + cosA * rMajor, y2 = mCy + sinA * rMajor;
            canvas.drawLine(x1, y1, x2, y2, mTickPaint);

            if (major) {
                float rl = R * 0.600f;
                float lx = mCx + cosA * rl;
                float ly = mCy + sinA * rl + mTickNumPaint.getTextSize() * 0.36f;
                mTickNumPaint.setColor(danger ? 0xFFFF8AA8 : pickText(mTextLabelColor, 0xCC9FEFFF));
                // Labels are rounded to whole numbers regardless of mDecimals.
                int val = Math.round(mMin + (mMax - mMin) * f);
                canvas.drawText(String.valueOf(val), lx, ly, mTickNumPaint);
            }
        }
    }

    private void drawCenter(Canvas canvas, float R) {
        // mDisplay overshoots during elastic easing, so the text is clamped to keep it inside the
        // range.
        float v = clamp(mDisplay, mMin, mMax);
        String txt;
        if (mDecimals > 0) {
            // String.format without a Locale uses the default locale, so the decimal separator
            // follows the device settings.
            txt = String.format("%." + mDecimals + "f", v);
        } else {
            txt = String.valueOf(Math.round(v));
        }
        // 数值最宽约为半径的 92%，仅在文字超宽时才缩小字号
        float maxW = R * 0.92f;
        float baseSize = mValuePaint.getTextSize();
        float wNow = mValuePaint.measureText(txt);
        // For R = 100, maxW is 92. A 115 px wide string is scaled to 92/115 = 0.8 of the base
        // size, which is restored after drawing.
        if (wNow > maxW && wNow > 0) mValuePaint.setTextSize(baseSize * maxW / wNow);
        float asc = mValuePaint.getFontMetrics().ascent, desc = mValuePaint.getFontMetrics().descent;
        // Ascent is negative, so subtracting (ascent + descent)/2 centers the glyph box vertically
        // at mCy − 0.02R.
        float valueBaseline = mCy - R * 0.020f - (asc + desc) / 2f;
        mValuePaint.setColor(pickText(mTextValueColor, 0xFFEAFDFF));
        canvas.drawText(txt, mCx, valueBaseline, mValuePaint);
        mValuePaint.setTextSize(baseSize); // 复位字号

        // 单位：< 数值，再下移
        float uAsc = mUnitPaint.getFontMetrics().ascent, uDesc = mUnitPaint.getFontMetrics().descent;
        // Unit and label are centered 0.2R and 0.4R below the center using the same ascent and
        // descent trick.
        float unitBaseline = mCy + R * 0.200f - (uAsc + uDesc) / 2f;
        mUnitPaint.setColor(pickText(mTextLabelColor, 0xB300E5FF));
        canvas.drawText(mUnit, mCx, unitBaseline, mUnitPaint);

        if (mLabel != null && mLabel.length() > 0) {
            float lAsc = mLabelPaint.getFontMetrics().ascent, lDesc = mLabelPaint.getFontMetrics().descent;
            float labelBaseline = mCy + R * 0.400f - (lAsc + lDesc) / 2f;
            mLabelPaint.setColor(pickText(mTextLabelColor, 0x8C7FE9FF));
            canvas.drawText(mLabel, mCx, labelBaseline, mLabelPaint);
        }
    }

    private float fracOf(float v) {
        float range = mMax - mMin;
        // A zero or inverted range maps every value to 0.
        if (range <= 0) return 0f;
        float f = (v - mMin) / range;
        if (f < 0f) return 0f;
        if (f > 1f) return 1f;
        return f;
    }

    /** 弹簧缓动：冲过头再回正 */
    private static float easeOutElastic(float t) {
        // Computes 2^(−10t) · sin(2π(t − k)/p) + 1 with p = 0.35 and k = p/4: an oscillation
        // around 1 that decays. The formula already gives 0 at t = 0; the guards pin both ends
        // exactly.
        if (t <= 0f) return 0f;
        if (t >= 1f) return 1f;
        double p = 0.35f;
        float k = 0.0875f;
        double targetT = t - k;
        return (float)(Math.pow(2, -10f * t) * Math.sin(2.0 * Math.PI * targetT / p) + 1.0);
    }

    // 针体 + 针尖圆点
    private void drawNeedle(Canvas canvas, float R) {
        float vf = fracOf(mDisplay);
        float angle = START_ANGLE + SWEEP * vf;
        double ang = (float) Math.toRadians(angle);
        float cosA = (float) Math.cos(ang);
        float sinA = (float) Math.sin(ang);

        float tipR = R * 0.800f;
        float baseR = R * 0.100f;
        float baseHalf = Math.max(1f, R * 0.014f);

        mNeedle.reset();
        // Kite-shaped path. The tip is at 0.8R along the angle, the two side points are baseHalf
        // out along the perpendicular (−sin, cos), and the tail is 0.1R behind the center.
        mNeedle.moveTo(mCx + cosA * tipR, mCy + sinA * tipR);
        mNeedle.lineTo(mCx + (-sinA) * baseHalf, mCy + cosA * baseHalf);
        mNeedle.lineTo(mCx - cosA * baseR, mCy - sinA * baseR);
        mNeedle.lineTo(mCx - (-sinA) * baseHalf, mCy - cosA * baseHalf);
        mNeedle.close();

        // 外发光
        mNeedleGlowPaint.setShader(null);
        mNeedleGlowPaint.setColor(getAccentColor());
        mNeedleGlowPaint.setStrokeWidth(Math.max(3f, R * 0.050f));
        mNeedleGlowPaint.setAlpha(56);
        canvas.drawLine(mCx, mCy, mCx + cosA * tipR, mCy + sinA * tipR, mNeedleGlowPaint);

        // 针体渐变
        Shader bodyS = getNeedleBodyGrad(tipR);
        // Rotating first and then translating aligns the body gradient's 0..tipR x axis with the
        // needle from center to tip.
        mGradMatrix.setRotate(angle);
        mGradMatrix.postTranslate(mCx, mCy);
        bodyS.setLocalMatrix(mGradMatrix);
        mNeedlePaint.setShader(bodyS);
        // An opaque color means the gradient alone decides the needle's color and alpha.
        mNeedlePaint.setColor(0xFFFFFFFF);
        canvas.drawPath(mNeedle, mNeedlePaint);
        mNeedlePaint.setShader(null);

        // 针尖圆点：白心 → 强调色
        float tipDot = Math.max(1.5f, R * 0.032f);
        // Radius and accent form the cache key, so this reuses one RadialGradient until the size
        // or the middle color changes.
        Shader tipS = getNeedleTipGrad(R, getAccentColor());
        mGradMatrix.setTranslate(mCx + cosA * tipR, mCy + sinA * tipR);
        tipS.setLocalMatrix(mGradMatrix);
        // mFacePaint is borrowed for the dot. drawFace sets its shader again on every frame, so
        // this sharing leaves no stale state.
        mFacePaint.setShader(tipS);
        mFacePaint.setColor(0xFFFFFFFF);
        canvas.drawCircle(mCx + cosA * tipR, mCy + sinA * tipR, tipDot, mFacePaint);
        mFacePaint.setShader(null);
    }

    /** 按 MeasureSpec 决定尺寸；未限定时使用 defaultPx（dp）换算出的像素 */
    private int measureDim(int defaultPx, int spec) {
        int mode = MeasureSpec.getMode(spec);
        int size = MeasureSpec.getSize(spec);
        if (mode == MeasureSpec.EXACTLY) return size;
        // Converts dp to pixels with rounding; density 2.0 turns 200 into 400 px, and AT_MOST 300
        // then returns 300.
        int scale = (int) (defaultPx * getResources().getDisplayMetrics().density + 0.5f);
        if (mode == MeasureSpec.AT_MOST) return Math.min(scale, size);
        return scale;
    }

    private int pickText(int custom, int def) {
        return custom == 0 ? def : custom;
    }

    private LinearGradient getNeedleBodyGrad(float tipR) {
        // tipR only changes with mR, so during animation frames the same shader is reused.
        if (mNeedleBodyGrad == null || mNeedleBodyKeyTip != tipR) {
            mNeedleBodyGrad = new LinearGradient(0, 0, tipR, 0,
                0xFFB8F6FF, 0xFF00E5FF, Shader.TileMode.CLAMP);
            mNeedleBodyKeyTip = tipR;
        }
        return mNeedleBodyGrad;
    }

    private RadialGradient getNeedleTipGrad(float r, int color) {
        // Same radius formula as the tip dot in drawNeedle, so the gradient exactly fills the dot.
        float tipDot = Math.max(1.5f, r * 0.032f);
        if (mNeedleTipGrad == null || mNeedleTipKeyR != r || mNeedleTipKeyC != color) {
            mNeedleTipGrad = new RadialGradient(0, 0, tipDot, 0xFFFFFFFF, color, Shader.TileMode.CLAMP);
            mNeedleTipKeyR = r; mNeedleTipKeyC = color;
        }
        return mNeedleTipGrad;
    }
}
