/*
 * Draws a round 270-degree gauge and animates its progress arc toward values set through
 * IGaugeView. onSizeChanged derives the centre, the radius, the text sizes and the progress shader
 * from the view size. onDraw then paints the face, rim, track, progress arc, ticks, centre text
 * with tip dot and an optional notch value, each sized as a fraction of that radius. setValue
 * starts a main-thread Handler loop (mTick) that moves mDisplay from mFrom to mTarget with elastic
 * easing, invalidating each frame, while setValueImmediate jumps straight there. Setters store
 * shared fields and call invalidate; setColors also rebuilds the shader.
 */
package com.garnevel.carglass.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * MINTDASHBOARD 风格圆形仪表。
 *
 * <p>实现统一的 {@link IGaugeView} 接口（数值范围、配色、单位、标签等）。
 *
 * <p>单一坐标系 270° 居中：纯色底面 + 外沿细圈 + 半透明轨道 + 圆角渐变进度弧
 * + 内侧刻度/取整数字 + 居中大号数值/单位/标签 + 进度尖端圆点。
 * 默认配色可被 {@link IGaugeView#setColors} 覆盖；预警区刻度与数字用预警色。
 */
public class MintGaugeView extends View implements IGaugeView {

    // 角度/时长常量（画布坐标，0°=水平向右、顺时针为正）
    private static final float START_ANGLE = 135f;   // 起点：左下（7:30 方向）
    /**
     * With START_ANGLE 135 the arc ends at 135 + 270 = 405, which is 45 degrees, the lower right.
     */
    private static final float SWEEP = 270f;         // 扫过：顺时针到右下（4:30）
    private static final long ANIM_MS = 800L;        // 变化动画时长（含回弹）
    /**
     * Delay between animation frames, about 30 per second, so one 800 ms transition takes roughly
     * 25 frames.
     */
    private static final long FRAME_MS = 33L;

    // 配色（ARGB）
    private static final int FACE = 0xFF16211F;      // 仪表底面
    private static final int FACE_RIM = 0xFF22322E;  // 仪表外沿的细圈
    private static final int TRACK = 0x2E8CE0C0;    // 轨道弧
    private static final int VALUE = 0xFFE8FBF5;     // 大号数值
    private static final int LABEL = 0x80A8D5CA;     // 标签
    private static final int UNIT = 0x99A8D5CA;      // 单位
    private static final int DANGER = 0xFFFF8A65;    // 预警刻度
    private static final int TICK_NORMAL = 0xFF8FC7B8; // 刻度

    /**
     * Set only in onSizeChanged; while either is still 0, onDraw paints nothing.
     */
    private int mW, mH;
    /**
     * mR is half the shorter side minus 2 px, never below 1, and every radius, stroke width and
     * text size below is a fraction of it.
     */
    private float mCx, mCy, mR;

    // —— 布局刻度数/配色 ——
    private int mTickCount = GaugeScale.tickCount(8);
    // 0 = 使用默认色（由 setTextColors 设置）
    private int mTextValueColor = 0;
    /**
     * Because pickText treats 0 as unset, a colour value of exactly 0 can never be shown as a text
     * colour.
     */
    private int mTextLabelColor = 0;

    // —— 画笔（只建一次）——
    private final Paint mFacePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTickNumPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mUnitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Built centred on the origin by rebuildGradients and moved to the view centre by a matrix at
     * draw time.
     */
    private LinearGradient mProgressGrad;
    private RadialGradient mDotGrad;
    private final RectF mOval = new RectF();

    // —— 数据与动画 ——
    private float mMin = 0f;
    private float mMax = 240f;
    private int mDivisions = 8;
    /**
     * Three gradient stops placed at 0, 0.5 and 1 across the dial; index 1 also serves as the
     * accent colour for the tip dot.
     */
    private int[] mColors = {0xFF3DDC97, 0xFF8CE0C0, 0xFF4FC3F7};
    private String mUnit = "km/h";
    private String mLabel = "";
    private int mDecimals = 0;
    /**
     * A fraction of the range, not a raw value: 0.78 of 0..240 puts danger colouring on ticks from
     * 187.2 upward.
     */
    private float mDangerFrom = 0.78f;
    private float mTarget = 0f;
    /**
     * The value actually drawn; during animation it trails or overshoots mTarget.
     */
    private float mDisplay = 0f;
    private float mFrom = 0f;
    private long mAnimStart = 0L;
    private boolean mAnimating = false;

    /**
     * Bound to the main looper so mTick, which calls invalidate, always runs on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    // —— 由 NotchProvider 提供的标记值 ——
    private IGaugeView.NotchProvider mNotchProvider;
    private final Matrix mGradMatrix = new Matrix();   // 着色器平移用的矩阵
    // 圆点着色器的缓存键（半径/颜色变化时重建）
    private float mDotKeyR = -1f;
    /**
     * Starting at -1 guarantees the dot shader is built on the first draw.
     */
    private int mDotKeyC = -1;

    public MintGaugeView(Context context) {
        super(context);
        init();
    }

    public MintGaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MintGaugeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /**
     * 居中大号数值/单位/标签 + 进度尖端圆点。
     */
    private void drawCenter(Canvas canvas, float r) {
        float v = clamp(mDisplay, mMin, mMax);
        // With mDecimals 1 and v 72.46 this gives "72.5"; with 0 decimals it rounds to "72".
        String s = mDecimals > 0 ? String.format("%." + mDecimals + "f", v) : String.valueOf(Math.round(v));

        // 数值（过长缩放避免溢出）
        float maxW = r * 0.94f;
        float base = mValuePaint.getTextSize();
        float w = mValuePaint.measureText(s);
        // Shrinks the text in proportion when it is wider than 0.94 r; a string 1.2 times too wide
        // gets 1/1.2 of the size. The size is restored after drawing because the paint is reused
        // every frame.
        if (w > maxW && w > 0) {
            mValuePaint.setTextSize(base * maxW / w);
        }
        Paint.FontMetrics fm = mValuePaint.getFontMetrics();
        mValuePaint.setColor(pickText(mTextValueColor, VALUE));
        // Subtracting half of ascent plus descent (ascent is negative) moves the baseline so the
        // glyphs sit vertically centred on the target y.
        canvas.drawText(s, mCx, mCy - r * 0.02f - (fm.ascent + fm.descent) / 2f, mValuePaint);
        mValuePaint.setTextSize(base);

        // 单位
        Paint.FontMetrics fu = mUnitPaint.getFontMetrics();
        mUnitPaint.setColor(pickText(mTextLabelColor, UNIT));
        canvas.drawText(mUnit, mCx, mCy + r * 0.22f - (fu.ascent + fu.descent) / 2f, mUnitPaint);

        // 标签
        if (mLabel != null && mLabel.length() > 0) {
            Paint.FontMetrics fl = mLabelPaint.getFontMetrics();
            mLabelPaint.setColor(pickText(mTextLabelColor, LABEL));
            canvas.drawText(mLabel, mCx, mCy + r * 0.42f - (fl.ascent + fl.descent) / 2f, mLabelPaint);
        }

        // —— 进度尖端圆点（位于进度弧末端）——
        float ang = (float) Math.toRadians(START_ANGLE + SWEEP * fracOf(mDisplay));
        float tipR = r * 0.76f;
        float tx = mCx + tipR * (float) Math.cos(ang);
        float ty = mCy + tipR * (float) Math.sin(ang);
        float dr = Math.max(2f, r * 0.045f);
        // The radial shader is only rebuilt when the radius or accent colour changes; it is
        // centred on the origin and translated to the tip each frame.
        if (mDotGrad == null || mDotKeyR != r || mDotKeyC != getAccentColor()) {
            mDotGrad = new RadialGradient(0, 0, dr, 0xFFFFFFFF, getAccentColor(), Shader.TileMode.CLAMP);
            mDotKeyR = r;
            mDotKeyC = getAccentColor();
        }
        mGradMatrix.setTranslate(tx, ty);
        mDotGrad.setLocalMatrix(mGradMatrix);
        mDotPaint.setShader(mDotGrad);
        mDotPaint.setColor(0xFFFFFFFF);
        canvas.drawCircle(tx, ty, dr, mDotPaint);
        mDotPaint.setShader(null);
    }

    /**
     * 在刻度内侧对应位置标注 NotchProvider 给出的数值。
     */
    private void drawNotchFix(Canvas canvas, float r) {
        // Integer.MIN_VALUE from the provider means no notch, and values outside mMin..mMax are
        // not drawn.
        if (mNotchProvider == null) return;
        int va = mNotchProvider.getNotchValue();
        if (va == Integer.MIN_VALUE) return;
        if (va < mMin || va > mMax) return;
        float frac = fracOf(va);
        float rad = (float) Math.toRadians(START_ANGLE + SWEEP * frac);
        // Placed at 0.62 r, just inside the tick numbers at 0.63 r, and coloured by the same
        // danger rule.
        float lr = r * 0.62f;
        boolean danger = frac >= mDangerFrom;
        mTickNumPaint.setColor(danger ? 0xCCFF8A65 : pickText(mTextLabelColor, 0x998FC7B8));
        canvas.drawText(String.valueOf(va), mCx + lr * (float) Math.cos(rad),
                mCy + lr * (float) Math.sin(rad) + mTickNumPaint.getTextSize() * 0.36f, mTickNumPaint);
    }

    /**
     * 渐变进度弧：自 START_ANGLE 起转 frac*SWEEP，圆角两端。
     * 着色器在 rebuildGradients 中构造，这里只设置平移。
     */
    private void drawProgress(Canvas canvas, float r) {
        float frac = fracOf(mDisplay);
        // At or below mMin nothing is drawn.
        if (frac <= 0f) return;
        float radius = r * 0.76f;
        mOval.set(mCx - radius, mCy - radius, mCx + radius, mCy + radius);
        // The gradient runs horizontally from -radius to +radius about the centre, so colour
        // follows x position rather than arc length: the left side gets c0, the top c1, the right
        // side c2.
        mGradMatrix.setTranslate(mCx, mCy);
        mProgressGrad.setLocalMatrix(mGradMatrix);
        mProgressPaint.setShader(mProgressGrad);
        // Same radius and stroke width as drawTrack, so the progress arc exactly covers the track.
        mProgressPaint.setStrokeWidth(Math.max(2f, r * 0.075f));
        canvas.drawArc(mOval, START_ANGLE, frac * SWEEP, false, mProgressPaint);
        mProgressPaint.setShader(null);
    }

    /**
     * 内侧细刻度 + 每三格一个主刻度及取整数字。主/次刻度以长度和透明度区分，
     * 预警区刻度用预警色。
     */
    private void drawTicks(Canvas canvas, float r) {
        // Ticks span the full sweep evenly, first at the start and last at the end; 25 ticks give
        // 11.25 degrees apart.
        float step = SWEEP / (mTickCount - 1);
        float outer = r * 0.895f;
        for (int i = 0; i < mTickCount; i++) {
            float frac = i * 1f / (mTickCount - 1);
            float ang = START_ANGLE + step * i;
            // Every third tick is major and labelled; with 25 ticks over 0..240, index 3 has frac
            // 0.125 and shows 30.
            boolean major = (i % 3 == 0);
            float inner = outer - (major ? r * 0.075f : r * 0.042f);
            boolean danger = frac >= mDangerFrom;
            mTickPaint.setColor(danger ? DANGER : TICK_NORMAL);
            // setAlpha after setColor replaces the colour's own alpha, so normal and danger ticks
            // fade alike.
            mTickPaint.setAlpha(major ? 210 : 110);
            mTickPaint.setStrokeWidth(Math.max(1f, r * 0.018f));
            float rad = (float) Math.toRadians(ang);
            float co = (float) Math.cos(rad), si = (float) Math.sin(rad);
            canvas.drawLine(mCx + inner * co, mCy + inner * si, mCx + outer * co, mCy + outer * si, mTickPaint);
            if (major) {
                float lr = r * 0.63f;
                // drawText positions the baseline, so adding 0.36 of the text size pulls the
                // number down to sit roughly centred on its point.
                mTickNumPaint.setColor(danger ? 0xCCFF8A65 : pickText(mTextLabelColor, 0x998FC7B8));
                canvas.drawText(String.valueOf(Math.round(mMin + (mMax - mMin) * frac)),
                        mCx + lr * co, mCy + lr * si + mTickNumPaint.getTextSize() * 0.36f, mTickNumPaint);
            }
        }
    }

    /**
     * 半透明轨道弧。
     */
    private void drawTrack(Canvas canvas, float r) {
        float radius = r * 0.76f;
        mOval.set(mCx - radius, mCy - radius, mCx + radius, mCy + radius);
        mTrackPaint.setStrokeWidth(Math.max(2f, r * 0.075f));
        canvas.drawArc(mOval, START_ANGLE, SWEEP, false, mTrackPaint);
    }

    /**
     * easeOutElastic 缓动。
     */
    private static float easeOutElastic(float t) {
        // Rises past 1 early and then oscillates into 1 with period 0.35. At t = 0.1, 2^-1 is 0.5
        // and the sine is about 0.222, giving about 1.11, an 11% overshoot.
        if (t <= 0f) return 0f;
        if (t >= 1f) return 1f;
        return (float) (Math.pow(2.0, -10f * t) * Math.sin((t - 0.35f / 4.0f) * (2.0 * Math.PI) / 0.35f) + 1.0);
    }

    /**
     * Maps a value to 0..1 within the range, clamping outside it; 60 in 0..240 gives 0.25, and a
     * zero or inverted range gives 0.
     */
    private float fracOf(float v) {
        float range = mMax - mMin;
        if (range <= 0) return 0f;
        float f = (v - mMin) / range;
        return f < 0 ? 0 : (f > 1 ? 1 : f);
    }

    /**
     * Sets fixed paint styles and the text colours from the current overrides; setTextColors
     * re-runs it so new colours reach the paints.
     */
    private void init() {
        mFacePaint.setStyle(Paint.Style.FILL);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setColor(TRACK);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mTickPaint.setStyle(Paint.Style.STROKE);
        mTickPaint.setStrokeCap(Paint.Cap.ROUND);
        mTickNumPaint.setColor(0x998FC7B8);
        mTickNumPaint.setTextAlign(Paint.Align.CENTER);
        mValuePaint.setColor(pickText(mTextValueColor, VALUE));
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        mUnitPaint.setColor(pickText(mTextLabelColor, UNIT));
        mUnitPaint.setTextAlign(Paint.Align.CENTER);
        mLabelPaint.setColor(pickText(mTextLabelColor, LABEL));
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        mDotPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * The 200 dp default becomes pixels via density, so at density 2 it is 400 px, capped by
     * AT_MOST and used as is when UNSPECIFIED.
     */
    private int measureDim(int defPx, int spec) {
        int mode = MeasureSpec.getMode(spec);
        int size = MeasureSpec.getSize(spec);
        if (mode == MeasureSpec.EXACTLY) return size;
        int px = (int) (defPx * getResources().getDisplayMetrics().density + 0.5f);
        if (mode == MeasureSpec.AT_MOST) return Math.min(px, size);
        return px;
    }

    /** 未指定（0）时使用给定默认色。 */
    private int pickText(int color, int fallback) {
        return color != 0 ? color : fallback;
    }

    /**
     * 进度渐变的着色器本体（平移在 drawProgress 每帧做）。
     */
    private void rebuildGradients() {
        // Math.max keeps a nonzero gradient span when setColors runs before the first layout,
        // while mR is still 0.
        float radius = Math.max(1f, mR) * 0.76f;
        mProgressGrad = new LinearGradient(-radius, 0, radius, 0,
                mColors, new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
    }


    // ================= View 生命周期 =================

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureDim(200, widthMeasureSpec), measureDim(200, heightMeasureSpec));
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        mW = w;
        mH = h;
        mCx = w / 2f;
        mCy = h / 2f;
        // The 2 px margin leaves room for anti-aliased edges.
        mR = Math.min(w, h) / 2f - 2f;
        if (mR < 1f) mR = 1f;

        mValuePaint.setTextSize(mR * 0.36f);
        mUnitPaint.setTextSize(mR * 0.115f);
        mLabelPaint.setTextSize(mR * 0.125f);
        mTickNumPaint.setTextSize(mR * 0.13f);

        rebuildGradients();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dropping pending frames and clearing mAnimating lets the next setValue restart the loop.
        mHandler.removeCallbacks(mTick);
        mAnimating = false;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mW <= 0 || mH <= 0) return;
        float r = mR;

        // 底面：纯色圆面 + 外沿细圈
        mFacePaint.setShader(null);
        mFacePaint.setColor(FACE);
        canvas.drawCircle(mCx, mCy, r * 0.98f, mFacePaint);
        mRingPaint.setShader(null);
        mRingPaint.setColor(FACE_RIM);
        mRingPaint.setStrokeWidth(Math.max(1f, r * 0.012f));
        canvas.drawCircle(mCx, mCy, r * 0.972f, mRingPaint);

        // 轨道 + 渐变进度弧
        drawTrack(canvas, r);
        drawProgress(canvas, r);

        // 内侧刻度 + 取整数字
        drawTicks(canvas, r);

        // 居中数值 + 标签 + 尖端圆点
        drawCenter(canvas, r);

        // 可选：NotchProvider 给出的标记值
        drawNotchFix(canvas, r);
    }

    // ================= 动画帧 =================
    //
    // 本视图按 setValue 的目标值做带回弹（overshoot）的过渡动画。

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            long now = android.os.SystemClock.uptimeMillis();
            // Progress comes from elapsed time since mAnimStart; a setValue mid-animation resets
            // mAnimStart and mFrom, so the 800 ms curve restarts from the currently shown value.
            float t = (now - mAnimStart) / (float) ANIM_MS;
            if (t >= 1f) t = 1f;
            float eased = easeOutElastic(t);
            mDisplay = mFrom + (mTarget - mFrom) * eased;
            invalidate();
            if (t < 1f) {
                mHandler.postDelayed(mTick, FRAME_MS);
            } else {
                mAnimating = false;
                // On the last frame the display snaps exactly to the target, removing any easing
                // rounding.
                mDisplay = mTarget;
                invalidate();
            }
        }
    };

    // ================= IGaugeView 输出口 =================

    @Override
    public View asView() {
        return this;
    }

    @Override
    public void setRange(float min, float max) {
        mMin = min;
        mMax = max;
        // The current value is not re-clamped here; drawCenter and fracOf clamp it when drawing.
        mDivisions = GaugeScale.divisions(max - min);
        mTickCount = GaugeScale.tickCount(mDivisions);
        invalidate();
    }

    @Override
    public void setColors(int c0, int c1, int c2) {
        mColors = new int[]{c0, c1, c2};
        rebuildGradients();
        invalidate();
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
    public void setDecimals(int d) {
        mDecimals = d;
        invalidate();
    }

    @Override
    public void setDangerFrom(float dangerFrom) {
        mDangerFrom = dangerFrom;
        invalidate();
    }

    @Override
    public int getAccentColor() {
        // Falls back to opaque white when fewer than two colours are set.
        return mColors != null && mColors.length > 1 ? mColors[1] : 0xFFFFFFFF;
    }

    @Override
    public void setValue(float value) {
        value = clamp(value, mMin, mMax);
        // A target within 0.0005 of the current one is ignored only while idle; during animation
        // every call retargets.
        if (!mAnimating && Math.abs(value - mTarget) < 0.0005f) return;
        mFrom = mDisplay;
        mTarget = value;
        mAnimStart = android.os.SystemClock.uptimeMillis();
        // The loop is posted only when not running, so at most one chain of mTick callbacks
        // exists.
        if (!mAnimating) {
            mAnimating = true;
            mHandler.post(mTick);
        }
    }

    @Override
    public void setValueImmediate(float value) {
        value = clamp(value, mMin, mMax);
        // Setting from, target and display together makes the gauge jump with no easing.
        mFrom = value;
        mTarget = value;
        mDisplay = value;
        invalidate();
    }

    /**
     * 设置标记值的来源。
     */
    @Override
    public void setNotchProvider(IGaugeView.NotchProvider provider) {
        mNotchProvider = provider;
        invalidate();
    }

    @Override
    public void setTextColors(int valueColor, int labelColor) {
        mTextValueColor = valueColor;
        mTextLabelColor = labelColor;
        // init reapplies the text colours to the paints.
        init();
        invalidate();
    }

    /**
     * During overshoot this may lie outside mMin..mMax, since only the drawing code clamps it.
     */
    public float getDisplayValue() {
        return mDisplay;
    }
}
