/*
 * Draws a round 270-degree dial on a Canvas and animates its needle toward values pushed through
 * the IGaugeView setters. Setters clamp or store state and call invalidate. onSizeChanged derives
 * the center, radius, text sizes and gradients that onDraw then reuses, painting face, rim, track,
 * progress arc, ticks, decor lines, center readout, notch label and finally the needle. setValue
 * starts a main-looper Runnable that eases mDisplay from its current position toward mTarget over
 * ANIM_MS. The progress arc, needle and readout all read mDisplay rather than mTarget, so they
 * move together.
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
 * 金色拉丝质感动力仪表。刻度数量来自 GaugeScale（数字=刻度，指针=显示值）。
 * 外层金色拉丝同心环，深色渐变表盘，金色渐变进度弧，超危险区橙红刻度，
 * 提醒值数字标注，弹性缓动指针。
 */
public class GoldGaugeView extends View implements IGaugeView {

    // —— 起止角与缓动 ——
    private static final float START_ANGLE = 135f;
    /**
     * The dial arc starts at 135 degrees, which is lower left because canvas y grows downward. It
     * sweeps 270 degrees clockwise to 45 degrees, leaving a 90-degree gap at the bottom.
     */
    private static final float SWEEP = 270f;
    private static final long ANIM_MS = 800L;
    /**
     * About 30 frames per second; with ANIM_MS of 800 an animation takes roughly 24 frames.
     */
    private static final long FRAME_MS = 33L;

    // —— 配色 ——
    private static final int[] RIM = {0xFF6B5320, 0xFFFFE9A8, 0xFF8A6B28, 0xFFE8C86A};
    /**
     * Stop positions, matched one-to-one with the four RIM colors.
     */
    private static final float[] RIM_POS = {0f, 0.35f, 0.7f, 1f};
    private static final int TRACK = 0x26D9A441;
    private static final int TICK_NORMAL = 0xFFD9BE7A;
    private static final int VALUE = 0xFFFFF6DC;       // 暖白数字
    private static final int UNIT = 0xBFD9BE7A;
    private static final int LABEL = 0x99C9A961;
    private static final int DANGER = 0xFFFF6B35;      // 超危险刻度橙红
    private static final int FACE_CENTER = 0xFF16120A; // 表盘中心
    private static final int FACE_EDGE = 0xFF050402;   // 表盘边缘（近黑）
    private static final int GOLD_LINE = 0x66E8C86A;   // 内侧金线

    // —— 画笔 ——
    private final Paint mFacePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mInnerLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGlowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTickNumPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mUnitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mNeedlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDecorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Path mNeedle = new Path();
    private final RectF mOval = new RectF();

    /**
     * Value range; every angle, fraction and tick label is derived from these, and setValue clamps
     * into them.
     */
    private float mMin = 0f;
    private float mMax = 240f;

    private int mDivisions = 8;
    /**
     * Kept in step with mDivisions; drawTicks divides the sweep by mTickCount - 1 to get the
     * angular step.
     */
    private int mTickCount = GaugeScale.tickCount(8);
    // 进度弧渐变
    private int[] mColors = {0xFFD9A441, 0xFFFFD76A, 0xFFFFF3C4};

    private String mUnit = "km/h";
    private String mLabel = "";  // 值上方的模式标签
    private int mDecimals = 0;   // 0=整数，1=一位小数
    /**
     * Fraction of the range from which ticks and labels switch to the orange-red danger color;
     * with a range of 0 to 240 that means values at or above 187.2.
     */
    private float mDangerFrom = 0.78f;

    private RadialGradient mFaceGrad, mCenterGrad;
    private LinearGradient mRimGrad, mProgressGrad;

    /**
     * Shared scratch matrix; each draw step resets it with setTranslate or setRotate before use,
     * so no transform carries from one step to the next.
     */
    private final Matrix mGradMatrix = new Matrix();

    /**
     * mTarget is the clamped goal, mDisplay is the value currently drawn, and mFrom is the display
     * value when the latest animation began.
     */
    private float mTarget = 0f;
    private float mDisplay = 0f;
    private float mFrom = 0f;
    private long mAnimStart = 0L;
    /**
     * True while mTick is posted; it keeps a second frame loop from being posted.
     */
    private boolean mAnimating = false;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private float mCx, mCy, mR;
    private int mW, mH;

    public GoldGaugeView(Context context) {
        super(context);
        init();
    }

    public GoldGaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GoldGaugeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Recomputes the tick layout from the span. The current value is not re-clamped here, but
     * drawing clamps it through fracOf and clamp.
     */
    @Override
    public void setRange(float min, float max) {
        mMin = min;
        mMax = max;
        mDivisions = GaugeScale.divisions(mMax - mMin);
        mTickCount = GaugeScale.tickCount(mDivisions);
        invalidate();
    }

    @Override
    public void setValue(float value) {
        if (value < mMin) value = mMin;
        else if (value > mMax) value = mMax;
        // Ignores repeats of a settled target, so a steady stream of identical readings posts no
        // frames.
        if (!mAnimating && Math.abs(value - mTarget) < 0.0005f) return;
        // Restarts from wherever the needle is now, including mid-bounce, so a new value during an
        // animation retargets smoothly instead of jumping.
        mFrom = mDisplay;
        mTarget = value;
        mAnimStart = SystemClock.uptimeMillis();
        // Only the first call posts mTick; later calls just update mFrom, mTarget and mAnimStart,
        // which the running loop reads on its next frame.
        if (!mAnimating) {
            mAnimating = true;
            mHandler.post(mTick);
        }
    }

    /**
     * Jumps without animation. A running mTick loop keeps going, but because mFrom equals mTarget
     * it keeps drawing this same value.
     */
    @Override
    public void setValueImmediate(float value) {
        if (value < mMin) value = mMin;
        else if (value > mMax) value = mMax;
        mTarget = value;
        mDisplay = value;
        mFrom = value;
        invalidate();
    }

    public float getDisplayValue() {
        return mDisplay;
    }

    @Override
    public View asView() {
        return this;
    }

    @Override
    public void setColors(int progressStart, int progressMid, int progressEnd) {
        // The progress shader is rebuilt because a gradient fixes its colors when it is
        // constructed.
        mColors = new int[]{progressStart, progressMid, progressEnd};
        rebuildGradients();
        invalidate();
    }

    @Override
    public void setTextColors(int value, int label) {
        mTextValueColor = value;
        mTextLabelColor = label;
        // Reapplying init refreshes the default value, unit and label paint colors through
        // pickText.
        init();  // 用新色重施数字/单位/样式
        invalidate();
    }

    // 数字/标签自定义色，0 表示使用默认色
    private int mTextValueColor = 0, mTextLabelColor = 0;

    /**
     * Zero is the 'use default' sentinel, so fully transparent black cannot be chosen as a custom
     * color.
     */
    private int pickText(int custom, int def) {
        return custom == 0 ? def : custom;
    }

    @Override
    public int getAccentColor() {
        // The middle progress color serves as the accent; white is used if the array has fewer
        // than two entries.
        return (mColors != null && mColors.length > 1) ? mColors[1] : 0xFFFFFFFF;
    }

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // Progress from 0 to 1 is based on elapsed uptime, so a late frame catches up instead
            // of slowing the animation.
            float p = (SystemClock.uptimeMillis() - mAnimStart) / (float) ANIM_MS;
            if (p >= 1f) p = 1f;
            float e = easeOutElastic(p);
            // The eased value can exceed 1 and push mDisplay past mTarget. Drawing clamps to the
            // range, so overshoot beyond either range end is not shown.
            mDisplay = mFrom + (mTarget - mFrom) * e;
            invalidate();
            if (p < 1f) {
                mHandler.postDelayed(this, FRAME_MS);
            } else {
                // The final frame snaps exactly to mTarget, removing any float residue left by the
                // easing.
                mAnimating = false;
                mDisplay = mTarget;
                invalidate();
            }
        }
    };

    // 弹性缓动：越过目标后回弹，产生指针晃动感
    private static float easeOutElastic(float t) {
        if (t <= 0f) return 0f;
        if (t >= 1f) return 1f;
        double period = 0.35f;
        double shifted = t - 0.0875f;
        // A decaying sine: 2^(-10t) shrinks the swing, and the 0.35 period sets the wobble rate.
        // The 0.0875 shift is a quarter period, which turns sin into -cos so t = 0 gives 0.
        // Example t = 0.1: 0.5 * sin(0.224) + 1 ≈ 1.11, an 11% overshoot. At t = 0.5 the result is
        // about 1.028.
        return (float) (Math.pow(2, -10 * t) * Math.sin(shifted * (2 * Math.PI) / period) + 1);
    }

    private float fracOf(float value) {
        float span = mMax - mMin;
        // An empty or inverted range yields fraction 0, parking the needle at the start instead of
        // dividing by zero.
        if (span <= 0) return 0f;
        // Example: with a range of 0 to 240, value 120 gives 0.5, which drawNeedle maps to 135 +
        // 135 = 270 degrees, straight up.
        float f = (value - mMin) / span;
        if (f < 0f) f = 0f;
        if (f > 1f) f = 1f;
        return f;
    }

    // =====================================================
    // 绘制
    // =====================================================
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Skips drawing until onSizeChanged has supplied a size, since the center and radius come
        // from there.
        if (mW <= 0 || mH <= 0) return;
        float r = mR;

        // Painter's order: each step covers the earlier ones, so the needle is drawn last to stay
        // on top.
        drawFace(canvas, r);
        drawRim(canvas, r);
        drawTrack(canvas, r);
        drawProgress(canvas, r);
        drawTicks(canvas, r);
        drawDecor(canvas, r);
        drawCenter(canvas, r);
        drawNotchFix(canvas, r);   // 提醒值数字标注
        drawNeedle(canvas, r);     // 实时值指针盖在最上
    }

    // 表盘：深色径向渐变
    private void drawFace(Canvas c, float r) {
        // rebuildGradients builds this gradient around the origin; translating the local matrix
        // moves it to the view center.
        mGradMatrix.setTranslate(mCx, mCy);
        mFaceGrad.setLocalMatrix(mGradMatrix);
        mFacePaint.setShader(mFaceGrad);
        c.drawCircle(mCx, mCy, r * 0.99f, mFacePaint);
        mFacePaint.setShader(null);
    }

    // 外层金色拉丝同心环 + 内侧细金线
    private void drawRim(Canvas c, float r) {
        mGradMatrix.setTranslate(mCx, mCy);
        mRimGrad.setLocalMatrix(mGradMatrix);
        mRimPaint.setShader(mRimGrad);
        // Stroke widths scale with the radius but keep a minimum pixel width, so small dials still
        // show the line.
        mRimPaint.setStrokeWidth(Math.max(2f, r * 0.072f));
        c.drawCircle(mCx, mCy, r * 0.945f, mRimPaint);  // 较厚的光环
        mRimPaint.setShader(null);
        // 内侧细线勾勒层次
        mInnerLinePaint.setStrokeWidth(Math.max(1f, r * 0.010f));
        c.drawCircle(mCx, mCy, r * 0.885f, mInnerLinePaint);
    }

    private void drawTrack(Canvas c, float r) {
        // Track and progress share the 0.75r radius and stroke width, so the progress arc lies
        // exactly over the track.
        float rr = r * 0.75f;
        mOval.set(mCx - rr, mCy - rr, mCx + rr, mCy + rr);
        mTrackPaint.setStrokeWidth(Math.max(2f, r * 0.095f));
        c.drawArc(mOval, START_ANGLE, SWEEP, false, mTrackPaint);
    }

    private void drawProgress(Canvas c, float r) {
        float f = fracOf(mDisplay);
        // Nothing is drawn at or below the range minimum.
        if (f <= 0f) return;
        float rr = r * 0.75f;
        mOval.set(mCx - rr, mCy - rr, mCx + rr, mCy + rr);

        mGradMatrix.setTranslate(mCx, mCy);
        mProgressGrad.setLocalMatrix(mGradMatrix);

        // 外层柔光晕
        mGlowPaint.setShader(mProgressGrad);
        // A wide, mostly transparent stroke drawn under the main arc forms the glow.
        mGlowPaint.setAlpha(36);
        mGlowPaint.setStrokeWidth(Math.max(4f, r * 0.170f));
        c.drawArc(mOval, START_ANGLE, SWEEP * f, false, mGlowPaint);
        // 主弧
        mProgressPaint.setShader(mProgressGrad);
        mProgressPaint.setStrokeWidth(Math.max(2f, r * 0.095f));
        c.drawArc(mOval, START_ANGLE, SWEEP * f, false, mProgressPaint);

        mGlowPaint.setShader(null);
        mProgressPaint.setShader(null);
    }

    private void drawTicks(Canvas c, float r) {
        int n = mTickCount;
        // Ticks cover the whole sweep inclusively: with n = 7 the step is 45 degrees, and ticks
        // sit at 135, 180, and so on up to 405 degrees.
        float step = SWEEP / (n - 1);
        float rOuter = r * 0.905f;
        for (int i = 0; i < n; i++) {
            float frac = i / (float) (n - 1);
            float angle = START_ANGLE + i * step;
            // Every third tick, starting with the first, is major: longer, thicker, more opaque
            // and labeled with its value.
            boolean major = (i % 3 == 0);
            float len = r * (major ? 0.100f : 0.048f);
            float rInner = rOuter - len;

            // Danger is judged on the tick's fraction of the sweep, which is the same scale as
            // mDangerFrom.
            boolean danger = frac >= mDangerFrom;
            mTickPaint.setColor(danger ? DANGER : TICK_NORMAL);
            mTickPaint.setAlpha(major ? 235 : 115);
            mTickPaint.setStrokeWidth(Math.max(1f, r * (major ? 0.028f : 0.014f)));

            double rad = (float) Math.toRadians(angle);
            float cos = (float) Math.cos(rad);
            float sin = (float) Math.sin(rad);
            c.drawLine(mCx + cos * rInner, mCy + sin * rInner,
                    mCx + cos * rOuter, mCy + sin * rOuter, mTickPaint);

            if (major) {
                float trr = r * 0.615f;
                int baseText = pickText(mTextLabelColor, UNIT);
                // 危险区刻度数字用浅橙红
                int tcol = danger ? 0xFFFFA07A : baseText;
                mTickNumPaint.setColor(tcol);
                // The label is this tick's value rounded to an integer; for a range of 0 to 240
                // with n = 7, tick 3 reads 120. The 0.36 text-size offset lowers the baseline so
                // the digits sit roughly centered on the point.
                int v = Math.round(mMin + (mMax - mMin) * frac);
                c.drawText(String.valueOf(v), mCx + cos * trr,
                        mCy + sin * trr + mTickNumPaint.getTextSize() * 0.36f, mTickNumPaint);
            }
        }
    }

    // 父容器注入的提醒值来源
    private IGaugeView.NotchProvider mNotchProvider;

    // 仪表容器注入：getNotchValue()==NO_NOTCH 时不绘
    @Override
    public void setNotchProvider(IGaugeView.NotchProvider p) {
        mNotchProvider = p;
        invalidate();
    }

    // 在提醒值对应角度处、刻度数字的半径上标注该值；NO_NOTCH / 越界则不画
    private void drawNotchFix(Canvas c, float r) {
        // Needs a provider; without one, no notch label is drawn.
        if (mNotchProvider == null) return;
        int nx = mNotchProvider.getNotchValue();
        if (nx == IGaugeView.NO_NOTCH) return;
        float frac = fracOf(nx);
        // Out-of-range notch values are skipped rather than drawn at an end, even though fracOf
        // would have clamped them.
        if (nx < mMin || nx > mMax) return;
        // Uses the same angle mapping and label radius (0.615r) as the major tick numbers, so the
        // notch reads like an extra scale label.
        float angle = START_ANGLE + SWEEP * frac;
        boolean danger = frac >= mDangerFrom;
        mTickNumPaint.setColor(danger ? 0xFFFFA07A : pickText(mTextLabelColor, UNIT));
        double rad = (float) Math.toRadians(angle);
        c.drawText(String.valueOf(nx), mCx + (float) Math.cos(rad) * r * 0.615f,
                mCy + (float) Math.sin(rad) * r * 0.615f + mTickNumPaint.getTextSize() * 0.36f, mTickNumPaint);
    }

    // 表盘内部微妙层次：上方一段淡金横线 + 下方装饰短线
    private void drawDecor(Canvas c, float r) {
        mDecorPaint.setStrokeWidth(Math.max(1f, r * 0.012f));
        // 上方淡金横线（接近顶部）
        c.drawLine(mCx - r * 0.16f, mCy - r * 0.72f, mCx + r * 0.16f, mCy - r * 0.72f, mDecorPaint);
        // 下方装饰短线
        c.drawLine(mCx - r * 0.20f, mCy + r * 0.63f, mCx + r * 0.20f, mCy + r * 0.63f, mDecorPaint);
    }

    private void drawNeedle(Canvas c, float r) {
        float f = fracOf(mDisplay);
        float angle = START_ANGLE + SWEEP * f;
        double rad = (float) Math.toRadians(angle);
        float cos = (float) Math.cos(rad);
        float sin = (float) Math.sin(rad);

        // The needle is a kite: its tip lies 0.845r along the angle, two side points sit ±half
        // perpendicular at the center, and a short tail extends 0.15r behind.
        float tip = r * 0.845f;
        float tail = r * 0.150f;
        float half = Math.max(1.2f, r * 0.028f);

        mNeedle.reset();
        mNeedle.moveTo(mCx + cos * tip, mCy + sin * tip);
        // (-sin, cos) is the needle direction rotated 90 degrees, giving one side point; the other
        // side point uses the opposite signs.
        mNeedle.lineTo(mCx - sin * half, mCy + cos * half);
        mNeedle.lineTo(mCx - cos * tail, mCy - sin * tail);
        mNeedle.lineTo(mCx + sin * half, mCy - cos * half);
        mNeedle.close();

        // 暖白静态渐变（沿指针方向）
        LinearGradient g = getNeedleGrad(r, tip);
        // The gradient runs along the x axis from -0.5r to the tip; rotating it by the needle
        // angle and then translating it to the center aligns it with the needle.
        mGradMatrix.setRotate(angle);
        mGradMatrix.postTranslate(mCx, mCy);
        g.setLocalMatrix(mGradMatrix);
        mNeedlePaint.setShader(g);
        mNeedlePaint.setColor(0xFFFFFFFF);
        c.drawPath(mNeedle, mNeedlePaint);
        mNeedlePaint.setShader(null);
    }

    private float mNeedleKeyR = -1f, mNeedleKeyTip = -1f;
    private LinearGradient mNeedleGrad;

    private LinearGradient getNeedleGrad(float r, float tip) {
        // Recreates the shader only when the radius or tip length changes, avoiding an allocation
        // on every animation frame.
        if (mNeedleGrad == null || mNeedleKeyR != r || mNeedleKeyTip != tip) {
            mNeedleGrad = new LinearGradient(-r * 0.5f, 0f, tip, 0f,
                    0xFFFFF6DC, 0xFFC9971F, Shader.TileMode.CLAMP);
            mNeedleKeyR = r;
            mNeedleKeyTip = tip;
        }
        return mNeedleGrad;
    }

    // 中心：拉丝金核心 + 标签/数字/单位（数字自适应宽度）
    private void drawCenter(Canvas c, float r) {
        float coreR = r * 0.14f;
        mFacePaint.setShader(mCenterGrad);
        mFacePaint.setColor(0xFFFFFFFF);
        c.drawCircle(mCx, mCy, coreR, mFacePaint);
        mFacePaint.setShader(null);
        // 核心内部深色圆点（拉丝中心）
        mFacePaint.setColor(0xFF1A140A);
        c.drawCircle(mCx, mCy, coreR * 0.42f, mFacePaint);

        // 数值按量程截断后格式化
        float v = clamp(mDisplay, mMin, mMax);
        // The decimal count builds the format pattern: 1 gives "%.1f", so 87.46 shows as 87.5;
        // with 0 the value is rounded to an integer.
        String vs = (mDecimals > 0)
                ? String.format("%." + mDecimals + "f", v) : String.valueOf(Math.round(v));
        // 数字根据真实字宽自适应（过长时等比缩小，确保不越界）
        float maxW = r * 1.05f;
        float base = mValuePaint.getTextSize();
        float vw = mValuePaint.measureText(vs);
        // Shrinks the font proportionally to fit 1.05r. For example, r = 148 allows 155.4 px, so a
        // 200 px string is drawn at 0.777 of the base size.
        if (vw > maxW && vw > 0) {
            mValuePaint.setTextSize(base * maxW / vw);
        }
        Paint.FontMetrics vfm = mValuePaint.getFontMetrics();
        mValuePaint.setColor(pickText(mTextValueColor, VALUE));
        // Subtracting half of ascent plus descent centers the glyphs vertically on the target y.
        c.drawText(vs, mCx, mCy + r * 0.40f - (vfm.ascent + vfm.descent) / 2f, mValuePaint);
        // Restores the base size so shrinking never accumulates across frames.
        mValuePaint.setTextSize(base);

        Paint.FontMetrics ufm = mUnitPaint.getFontMetrics();
        mUnitPaint.setColor(pickText(mTextLabelColor, UNIT));
        c.drawText(mUnit, mCx, mCy + r * 0.545f - (ufm.ascent + ufm.descent) / 2f, mUnitPaint);

        // 数字上方的模式标签
        if (mLabel != null && mLabel.length() > 0) {
            Paint.FontMetrics lfm = mLabelPaint.getFontMetrics();
            mLabelPaint.setColor(pickText(mTextLabelColor, LABEL));
            c.drawText(mLabel, mCx, mCy - r * 0.56f - (lfm.ascent + lfm.descent) / 2f, mLabelPaint);
        }
    }

    private static float clamp(float v, float a, float b) {
        return v < a ? a : (v > b ? b : v);
    }

    @Override
    public void setUnit(String unit) {
        mUnit = unit;
        invalidate();
    }

    @Override
    public void setLabel(String label) {
        mLabel = label;
        invalidate();
    }

    @Override
    public void setDecimals(int decimals) {
        mDecimals = decimals;
        invalidate();
    }

    @Override
    public void setDangerFrom(float f) {
        // A fraction of the sweep, compared with each tick's and the notch's fraction, not a raw
        // value.
        mDangerFrom = f;
        invalidate();
    }

    // =====================================================
    // 测量 / 尺寸
    // =====================================================
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Falls back to a 200 dp square when the parent does not fix the size.
        int default1 = 200;  // dp，由 measureDim 换算为像素
        int w = measureDim(default1, widthMeasureSpec);
        int h = measureDim(default1, heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    private int measureDim(int def, int spec) {
        int mode = MeasureSpec.getMode(spec);
        int size = MeasureSpec.getSize(spec);
        if (mode == MeasureSpec.EXACTLY) return size;
        // Converts dp to px with rounding: 200 dp at density 2 is 400 px, and an AT_MOST limit of
        // 300 then gives 300.
        int d = (int) (def * getResources().getDisplayMetrics().density + 0.5f);
        if (mode == MeasureSpec.AT_MOST) return Math.min(d, size);
        return d;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        mW = w;
        mH = h;
        mCx = w / 2f;
        mCy = h / 2f;
        float pad = 2f;
        // The radius fits the smaller side minus 2 px of padding, with a minimum of 1; a 400 by
        // 300 view gives a 148 px radius centered at (200, 150).
        mR = Math.min(w, h) / 2f - pad;
        if (mR < 1f) mR = 1f;

        // Text sizes scale with the radius; with r = 148 the value font is 44.4 px. drawCenter
        // treats this size as its base when shrinking.
        mValuePaint.setTextSize(mR * 0.300f);
        mUnitPaint.setTextSize(mR * 0.115f);
        mLabelPaint.setTextSize(mR * 0.125f);
        mTickNumPaint.setTextSize(mR * 0.135f);

        // The gradients depend on the radius and center, so they are rebuilt on every size change.
        rebuildGradients();
    }

    // =====================================================
    // 初始化 / 渐变
    // =====================================================
    private void init() {
        // Sets only paint styles, colors, alignment and bold, leaving text sizes and shaders
        // alone, so setTextColors can call it again safely.
        mFacePaint.setStyle(Paint.Style.FILL);
        mRimPaint.setStyle(Paint.Style.STROKE);
        mInnerLinePaint.setStyle(Paint.Style.STROKE);
        mInnerLinePaint.setColor(GOLD_LINE);

        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setColor(TRACK);

        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mGlowPaint.setStyle(Paint.Style.STROKE);
        mGlowPaint.setStrokeCap(Paint.Cap.ROUND);

        mTickPaint.setStyle(Paint.Style.STROKE);

        mTickNumPaint.setColor(UNIT);
        mTickNumPaint.setTextAlign(Paint.Align.CENTER);
        mValuePaint.setColor(pickText(mTextValueColor, VALUE));
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        mValuePaint.setFakeBoldText(true);
        mUnitPaint.setColor(pickText(mTextLabelColor, UNIT));
        mUnitPaint.setTextAlign(Paint.Align.CENTER);
        mLabelPaint.setColor(pickText(mTextLabelColor, LABEL));
        mLabelPaint.setTextAlign(Paint.Align.CENTER);

        mNeedlePaint.setStyle(Paint.Style.FILL);
        mCapPaint.setStyle(Paint.Style.FILL);
        mDecorPaint.setStyle(Paint.Style.STROKE);
        mDecorPaint.setColor(0x59E8C86A);
        mDecorPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    private void rebuildGradients() {
        float r = Math.max(1f, mR);
        float rr = r * 0.75f;
        // The face, rim and progress gradients are centered on the origin and moved by a local
        // matrix at draw time; mCenterGrad is built directly at the view center and drawn without
        // one.
        mFaceGrad = new RadialGradient(0, 0, r, FACE_CENTER, FACE_EDGE, Shader.TileMode.CLAMP);
        mRimGrad = new LinearGradient(-r, -r, r, r, RIM, RIM_POS, Shader.TileMode.CLAMP);
        // Places the three progress colors at the start, the middle and the end, spread
        // horizontally across the track diameter rather than along the arc.
        mProgressGrad = new LinearGradient(-rr, 0, rr, 0, mColors,
                new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
        // 中心核心底色以拉丝金为主，与外环一致
        mCenterGrad = new RadialGradient(mCx, mCy, r * 0.14f, 0xFFFFE9A8, 0xFFB98A2E, Shader.TileMode.CLAMP);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops any pending frame so the handler stops posting, and clears the flag so a later
        // setValue starts a new loop.
        mHandler.removeCallbacks(mTick);
        mAnimating = false;
    }
}
