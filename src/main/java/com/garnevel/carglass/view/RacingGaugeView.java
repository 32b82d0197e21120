/*
 * Draws a round 270-degree gauge on a Canvas and animates its needle toward each new value.
 * setValue records a start value, a target and a start time, then a main-thread Handler runs mTick
 * about every 33 ms, easing mDisplay toward the target and redrawing. onSizeChanged works out the
 * centre, radius, text sizes and gradients. onDraw stacks the layers from face to needle, reading
 * only mDisplay, so every frame shows the current animated value. The shaders are built around the
 * origin and moved to the centre through mGradMatrix each time they are drawn.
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
 * 跑车风仪表：渐变进度弧 + 发光外圈 + 面盘 + 渐变表针 + 中心数值。
 * 仅用 Canvas 基础 API。
 */
public class RacingGaugeView extends View implements IGaugeView {

    /**
     * Canvas angles run clockwise from 3 o'clock, so the scale starts at the lower left (135°) and
     * ends at 405°, which is 45° at the lower right.
     */
    private static final float START_ANGLE = 135f;
    private static final float SWEEP = 270f;
    private static final long FRAME_MS = 33;
    private static final long ANIM_MS = 800;

    private float mMin = 0f, mMax = 240f;
    private int mDivisions = 8;
    /**
     * Starts in step with mDivisions = 8 until setRange recomputes both.
     */
    private int mTickCount = GaugeScale.tickCount(8);
    /**
     * Three colours that the progress gradient spreads across the arc at stops 0, 0.5 and 1.
     */
    private int[] mColors = {0xFF3FA9F5, 0xFF4ADE80, 0xFFFF5FA2};
    private String mUnit = "km/h";
    private String mLabel = "";
    private int mDecimals = 0;   // 中心大数字小数位
    /**
     * Zero means "use the default colour" (see pickText), so a fully transparent colour cannot be
     * chosen.
     */
    private int mTextValueColor = 0;
    private int mTextLabelColor = 0;

    // 视觉参数
    private float mDangerFrom = 0.78f; // 此比例以上进入危险段
    private IGaugeView.NotchProvider mNotchProvider;

    /**
     * mFrom is where the current animation began, mTarget is where it ends, and mDisplay is the
     * eased value in between that everything draws from.
     */
    private float mTarget = 0, mDisplay = 0, mFrom = 0;
    private long mAnimStart = 0;
    private boolean mAnimating = false;

    private int mW, mH;
    private float mCx, mCy, mR;

    private final Paint mFacePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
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

    private final Path mNeedle = new Path();
    private final RectF mOval = new RectF();

    private RadialGradient mFaceGrad;
    private LinearGradient mRimGrad;
    private LinearGradient mProgressGrad;
    private RadialGradient mCenterGrad;
    private LinearGradient mNeedleGrad;
    private final Matrix mGradMatrix = new Matrix();
    /**
     * -1 never matches a real radius, so the first getNeedleGrad call always builds the shader.
     */
    private float mNeedleKeyR = -1, mNeedleKeyTip = -1;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mTick = new Runnable() {
        @Override public void run() {
            // Progress t runs from 0 to 1 over ANIM_MS and is capped at 1 if a frame arrives late.
            float t = (SystemClock.uptimeMillis() - mAnimStart) / (float) ANIM_MS;
            if (t >= 1f) t = 1f;
            // The elastic curve goes past 1, so mDisplay briefly overshoots the target; drawing
            // clamps it to the range.
            float e = easeOutElastic(t);
            mDisplay = mFrom + (mTarget - mFrom) * e;
            invalidate();
            // Reposts itself until t reaches 1, then snaps exactly to the target and lets the loop
            // stop.
            if (t < 1f) mHandler.postDelayed(this, FRAME_MS);
            else { mAnimating = false; mDisplay = mTarget; invalidate(); }
        }
    };

    public RacingGaugeView(Context c) { super(c); init(); }
    public RacingGaugeView(Context c, AttributeSet a) { super(c, a); init(); }
    public RacingGaugeView(Context c, AttributeSet a, int s) { super(c, a, s); init(); }

    public View asView() { return this; }

    /**
     * Sets only styles and colours, not text sizes, so setTextColors can rerun it without undoing
     * applyTextSizes.
     */
    private void init() {
        mFacePaint.setStyle(Paint.Style.FILL);
        mRimPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setColor(0x26FFFFFF);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mGlowPaint.setStyle(Paint.Style.STROKE);
        mGlowPaint.setStrokeCap(Paint.Cap.ROUND);
        mTickPaint.setStyle(Paint.Style.STROKE);
        mTickNumPaint.setColor(0xCCFFFFFF);
        mTickNumPaint.setTextAlign(Paint.Align.CENTER);
        mValuePaint.setColor(pickText(mTextValueColor, 0xFFFFFFFF));
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        mValuePaint.setFakeBoldText(true);
        mUnitPaint.setColor(pickText(mTextLabelColor, 0xB3FFFFFF));
        mUnitPaint.setTextAlign(Paint.Align.CENTER);
        mLabelPaint.setColor(pickText(mTextLabelColor, 0x99FFFFFF));
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        mNeedlePaint.setStyle(Paint.Style.FILL);
        mCapPaint.setStyle(Paint.Style.FILL);
    }

    private static int pickText(int v, int def) { return v == 0 ? def : v; }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops any pending frame so the Handler stops touching a detached view; clearing the flag
        // lets a later setValue start the loop again.
        mHandler.removeCallbacks(mTick);
        mAnimating = false;
    }

    @Override
    public void onMeasure(int wms, int hms) {
        // The default size is 200 dp in pixels, rounded; for example, density 2.0 gives 400 px.
        int defPx = (int) (200 * getResources().getDisplayMetrics().density + 0.5f);
        setMeasuredDimension(measureDim(defPx, wms), measureDim(defPx, hms));
    }

    private int measureDim(int def, int spec) {
        int mode = MeasureSpec.getMode(spec);
        int size = MeasureSpec.getSize(spec);
        if (mode == MeasureSpec.EXACTLY) return size;
        // AT_MOST takes the default but never more than the parent allows; UNSPECIFIED falls
        // through to the default.
        if (mode == MeasureSpec.AT_MOST) return Math.min(def, size);
        return def;
    }

    @Override
    public void onSizeChanged(int w, int h, int ow, int oh) {
        mW = w; mH = h;
        mCx = w / 2f; mCy = h / 2f;
        // The radius fits the shorter side with a 2 px margin; for example, 300×200 gives r = 98
        // centred at (150, 100).
        mR = Math.min(w, h) / 2f - 2f;
        if (mR < 1f) mR = 1f;
        applyTextSizes();
        rebuildGradients();
    }

    /**
     * Text scales with the radius; for example, r = 100 gives a 30 px value, 11.5 px unit, 12.5 px
     * label and 14 px tick numbers.
     */
    private void applyTextSizes() {
        float r = Math.max(1f, mR);
        mValuePaint.setTextSize(r * 0.30f);
        mUnitPaint.setTextSize(r * 0.115f);
        mLabelPaint.setTextSize(r * 0.125f);
        mTickNumPaint.setTextSize(r * 0.140f);
    }

    /**
     * Before the first layout mR is 0, so r falls back to 1; onSizeChanged rebuilds these at the
     * real size.
     */
    private void rebuildGradients() {
        float r = Math.max(1f, mR);
        mFaceGrad = new RadialGradient(0, 0, r,
                0xFF1B2130, 0xFF080A10, Shader.TileMode.CLAMP);
        mRimGrad = new LinearGradient(-r, -r, r, r,
                new int[]{0xFF6E7689, 0xFFD8DEEA, 0xFF39404F, 0xFFAEB7C7},
                new float[]{0f, 0.35f, 0.7f, 1f}, Shader.TileMode.CLAMP);
        // The horizontal span ±0.8r matches the arc radius, so the first colour sits on the left
        // end of the arc and the third on the right.
        mProgressGrad = new LinearGradient(-r * 0.8f, 0, r * 0.8f, 0,
                mColors, new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
        // Unlike the other shaders, this one uses absolute centre coordinates and gets no local
        // matrix in drawCenter.
        mCenterGrad = new RadialGradient(mCx, mCy, r * 0.13f,
                0xFFFFE9A8, 0xFFD9A441, Shader.TileMode.CLAMP);
    }

    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);
        // Before onSizeChanged the centre and radius are unset and the gradients may not exist
        // yet.
        if (mW <= 0 || mH <= 0) return;
        float r = mR;
        // Order sets the stacking: face, then rim, track, progress, ticks over the arc, centre cap
        // and text, notch label, and the needle on top.
        drawFace(c, r);
        drawRim(c, r);
        drawTrack(c, r);
        drawProgress(c, r);
        drawTicks(c, r);
        drawCenter(c, r);
        drawNotchFix(c, r);
        drawNeedle(c, r);
    }

    // —— 图层 ——
    private void drawFace(Canvas c, float r) {
        mGradMatrix.setTranslate(mCx, mCy);
        mFaceGrad.setLocalMatrix(mGradMatrix);
        mFacePaint.setShader(mFaceGrad);
        c.drawCircle(mCx, mCy, r * 0.995f, mFacePaint);
        // The shader is removed because drawCenter reuses this paint for plain-colour discs.
        mFacePaint.setShader(null);
    }

    private void drawRim(Canvas c, float r) {
        mGradMatrix.setTranslate(mCx, mCy);
        mRimGrad.setLocalMatrix(mGradMatrix);
        mRimPaint.setShader(mRimGrad);
        mRimPaint.setStrokeWidth(Math.max(1.5f, r * 0.055f));
        c.drawCircle(mCx, mCy, r * 0.965f, mRimPaint);
        mRimPaint.setShader(null);
    }

    private void drawTrack(Canvas c, float r) {
        float arcR = r * 0.80f;
        mOval.set(mCx - arcR, mCy - arcR, mCx + arcR, mCy + arcR);
        mTrackPaint.setStrokeWidth(Math.max(2f, r * 0.115f));
        // The full-length background arc uses the same radius and width as the progress arc, so
        // progress covers it exactly.
        c.drawArc(mOval, START_ANGLE, SWEEP, false, mTrackPaint);
    }

    private void drawProgress(Canvas c, float r) {
        float frac = fracOf(mDisplay);
        // At the minimum nothing is drawn, so the round caps do not leave a dot at the start.
        if (frac <= 0) return;
        float arcR = r * 0.80f;
        mOval.set(mCx - arcR, mCy - arcR, mCx + arcR, mCy + arcR);
        mGradMatrix.setTranslate(mCx, mCy);
        mProgressGrad.setLocalMatrix(mGradMatrix);
        mGlowPaint.setShader(mProgressGrad);
        // The wider glow stroke is drawn first, faint, under the solid progress stroke to make a
        // halo.
        mGlowPaint.setAlpha(0x29);
        mGlowPaint.setStrokeWidth(Math.max(4f, r * 0.20f));
        // The sweep scales with the fraction; for example, frac 0.5 gives 135°, ending at 270°,
        // straight up.
        c.drawArc(mOval, START_ANGLE, SWEEP * frac, false, mGlowPaint);
        mProgressPaint.setShader(mProgressGrad);
        mProgressPaint.setStrokeWidth(Math.max(2f, r * 0.115f));
        c.drawArc(mOval, START_ANGLE, SWEEP * frac, false, mProgressPaint);
        mGlowPaint.setShader(null);
        mProgressPaint.setShader(null);
    }

    private void drawTicks(Canvas c, float r) {
        // With n ticks the gap is 270/(n−1); for example, 25 ticks gives 11.25° per tick.
        float step = SWEEP / (mTickCount - 1);
        float tickOuterR = r * 0.94f;
        for (int i = 0; i < mTickCount; i++) {
            float f = i / (float) (mTickCount - 1);
            float ang = START_ANGLE + step * i;
            // Every third tick, counting the first, is major, gets a longer mark and gets a
            // number; 25 ticks would give 9 numbers.
            boolean major = (i % 3 == 0);
            float inset = major ? 0.105f : 0.05f;
            float tr = tickOuterR - r * inset;
            // Ticks whose fraction reaches mDangerFrom switch to the danger colour and alpha.
            boolean danger = f >= mDangerFrom;
            mTickPaint.setColor(danger ? 0xFFFF5252 : 0xFFFFFFFF);
            mTickPaint.setAlpha(danger ? (major ? 255 : 190) : (major ? 235 : 120));
            mTickPaint.setStrokeWidth(Math.max(1f, r * (major ? 0.032f : 0.016f)));
            float rad = (float) Math.toRadians(ang);
            float cos = (float) Math.cos(rad), sin = (float) Math.sin(rad);
            c.drawLine(mCx + cos * tr, mCy + sin * tr,
                    mCx + cos * tickOuterR, mCy + sin * tickOuterR, mTickPaint);
            if (major) {
                float numR = r * 0.585f;
                mTickNumPaint.setColor(danger ? 0xFFFF8A8A : 0xD9FFFFFF);
                // The label shows the value at that tick's fraction, rounded; for example, range
                // 0–240 at f = 0.5 gives 120.
                float val = mMin + (mMax - mMin) * f;
                c.drawText(String.valueOf(Math.round(val)),
                        mCx + cos * numR, mCy + sin * numR + mTickNumPaint.getTextSize() * 0.36f,
                        mTickNumPaint);
            }
        }
    }

    private void drawCenter(Canvas c, float r) {
        float cap = r * 0.13f;
        mFacePaint.setShader(mCenterGrad);
        c.drawCircle(mCx, mCy, cap, mFacePaint);
        mFacePaint.setShader(null);
        mFacePaint.setColor(0xFFF7F7F7);
        c.drawCircle(mCx, mCy, cap * 0.86f, mFacePaint);
        mFacePaint.setColor(0xFF121722);
        c.drawCircle(mCx, mCy, cap * 0.78f, mFacePaint);

        // Clamping hides the elastic overshoot, so the number never reads beyond the range.
        float show = clamp(mDisplay, mMin, mMax);
        String valText = mDecimals > 0
                ? String.format("%." + mDecimals + "f", show)
                : String.valueOf(Math.round(show));
        Paint.FontMetrics fm;

        float maxW = r * 1.10f;
        float vt = mValuePaint.getTextSize();
        float vw = mValuePaint.measureText(valText);
        // Wide text shrinks to fit 1.1r, and the size is restored after drawing so the next frame
        // measures from the full size.
        if (vw > maxW && vw > 0) mValuePaint.setTextSize(vt * maxW / vw);
        fm = mValuePaint.getFontMetrics();
        // Subtracting half of (ascent + descent) centres the text vertically on the given line,
        // 0.40r below the centre.
        float valY = mCy + r * 0.400f - (fm.ascent + fm.descent) / 2f;
        mValuePaint.setColor(pickText(mTextValueColor, 0xFFFFFFFF));
        c.drawText(valText, mCx, valY, mValuePaint);
        mValuePaint.setTextSize(vt);

        fm = mUnitPaint.getFontMetrics();
        float unitY = mCy + r * 0.580f - (fm.ascent + fm.descent) / 2f;
        mUnitPaint.setColor(pickText(mTextLabelColor, 0xB3FFFFFF));
        c.drawText(mUnit, mCx, unitY, mUnitPaint);

        // The label line is skipped when the label is null or empty.
        if (mLabel != null && mLabel.length() > 0) {
            fm = mLabelPaint.getFontMetrics();
            float badgeY = mCy + r * 0.740f - (fm.ascent + fm.descent) / 2f;
            mLabelPaint.setColor(pickText(mTextLabelColor, 0xA6FFFFFF));
            c.drawText(mLabel, mCx, badgeY, mLabelPaint);
        }
    }

    private void drawNeedle(Canvas c, float r) {
        float frac = fracOf(mDisplay);
        // The needle uses the same fraction as the progress arc, so its tip lines up with the arc
        // end; for example, 60 on 0–240 gives 202.5°.
        float angle = START_ANGLE + SWEEP * frac;
        float rad = (float) Math.toRadians(angle);
        float cos = (float) Math.cos(rad), sin = (float) Math.sin(rad);
        float tip = r * 0.855f, tail = r * 0.16f, hw = Math.max(1.2f, r * 0.03f);

        // The needle is a kite: tip along the angle, two side points hw out at right angles, and a
        // short tail on the opposite side.
        mNeedle.reset();
        mNeedle.moveTo(mCx + cos * tip, mCy + sin * tip);
        mNeedle.lineTo(mCx + (-sin) * hw, mCy + cos * hw);
        mNeedle.lineTo(mCx - cos * tail, mCy - sin * tail);
        mNeedle.lineTo(mCx - (-sin) * hw, mCy - cos * hw);
        mNeedle.close();

        LinearGradient lg = getNeedleGrad(r, tip);
        // The gradient is built along +x, so rotating it by the angle and moving it to the centre
        // makes it run from tail to tip.
        mGradMatrix.setRotate(angle);
        mGradMatrix.postTranslate(mCx, mCy);
        lg.setLocalMatrix(mGradMatrix);
        mNeedlePaint.setShader(lg);
        c.drawPath(mNeedle, mNeedlePaint);
        mNeedlePaint.setShader(null);

        mCapPaint.setColor(0xFFE8ECF5);
        c.drawCircle(mCx, mCy, r * 0.075f, mCapPaint);
        mCapPaint.setColor(0xFF20242E);
        c.drawCircle(mCx, mCy, r * 0.035f, mCapPaint);
    }

    /**
     * Draws one extra number on the tick-label ring at the provider's value, tinted like a danger
     * tick past mDangerFrom.
     */
    private void drawNotchFix(Canvas c, float r) {
        if (mNotchProvider == null) return;
        int notchVal = mNotchProvider.getNotchValue();
        // Integer.MIN_VALUE means the provider has nothing to show.
        if (notchVal == Integer.MIN_VALUE) return;
        float f = mMax > mMin ? (notchVal - mMin) / (mMax - mMin) : 0f;
        // Values outside the range are skipped rather than pinned to an end.
        if (f < 0 || f > 1) return;
        boolean danger = f >= mDangerFrom;
        float angle = START_ANGLE + SWEEP * f;
        float a = (float) Math.toRadians(angle);
        float cos = (float) Math.cos(a), sin = (float) Math.sin(a);
        float labelR = r * 0.585f;
        mTickNumPaint.setColor(danger ? 0xFFFF8A8A : 0xD9FFFFFF);
        c.drawText(String.valueOf(notchVal),
                mCx + cos * labelR, mCy + sin * labelR + mTickNumPaint.getTextSize() * 0.36f,
                mTickNumPaint);
    }

    private float fracOf(float v) {
        float span = mMax - mMin;
        // An empty or reversed range gives 0, so the needle rests at the start and there is no
        // division by zero.
        if (span <= 0) return 0f;
        float f = (v - mMin) / span;
        if (f < 0) return 0f;
        if (f > 1) return 1f;
        return f;
    }

    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /**
     * The curve is 0 at the start and 1 at the end; for example, at t = 0.1 it is 0.5·sin(0.224)+1
     * ≈ 1.11, and at t = 0.5 about 1.03, settling as 2^(−10t) decays.
     */
    private static float easeOutElastic(float t) {
        if (t <= 0f) return 0f;
        if (t >= 1f) return 1f;
        float p = 0.35f;
        return (float) (Math.pow(2, -10 * t) * Math.sin((t - p / 4) * (2 * Math.PI) / p) + 1);
    }

    private LinearGradient getNeedleGrad(float r, float tip) {
        // The shader is rebuilt only when the radius or tip length changes, so animation frames
        // reuse it.
        if (mNeedleGrad == null || mNeedleKeyR != r || mNeedleKeyTip != tip) {
            mNeedleGrad = new LinearGradient(-r * 0.6f, 0, tip, 0,
                    0xFFFFF1C4, 0xFFFF5A3C, Shader.TileMode.CLAMP);
            mNeedleKeyR = r; mNeedleKeyTip = tip;
        }
        return mNeedleGrad;
    }

    // —— IGaugeView ——
    public void setRange(float min, float max) {
        mMin = min; mMax = max;
        // The current value is not re-clamped here; drawing clamps mDisplay against the new range.
        mDivisions = GaugeScale.divisions(max - min);
        mTickCount = GaugeScale.tickCount(mDivisions);
        invalidate();
    }

    public void setColors(int g, int y, int r) {
        mColors = new int[]{g, y, r};
        // The progress shader holds its colours, so it has to be recreated for the new ones to
        // appear.
        rebuildGradients();
        invalidate();
    }

    public void setUnit(String u) { mUnit = u; invalidate(); }
    public void setLabel(String l) { mLabel = l; invalidate(); }
    public void setDecimals(int n) { mDecimals = n; invalidate(); }

    public void setTextColors(int valueColor, int labelColor) {
        mTextValueColor = valueColor;
        mTextLabelColor = labelColor;
        // Rerunning init reapplies the value and label colours through pickText.
        init();
        invalidate();
    }

    @Override
    public int getAccentColor() { return mColors != null && mColors.length > 1 ? mColors[1] : 0xFFFFFFFF; }

    @Override
    public void setDangerFrom(float f) { mDangerFrom = f; invalidate(); }
    public void setNotchProvider(IGaugeView.NotchProvider p) { mNotchProvider = p; invalidate(); }

    public void setValue(float v) {
        if (v < mMin) v = mMin; else if (v > mMax) v = mMax;
        // A new animation starts when the target moves by at least 0.0005, or on any call while
        // one is already running.
        if (mAnimating || !(Math.abs(v - mTarget) < 0.0005f)) {
            // Starting from mDisplay, not the old target, lets a retarget continue from where the
            // needle is shown, overshoot included.
            mFrom = mDisplay;
            mTarget = v;
            mAnimStart = SystemClock.uptimeMillis();
            // Posts the loop only when idle, so at most one mTick chain runs.
            if (!mAnimating) { mAnimating = true; mHandler.post(mTick); }
        }
    }

    public void setValueImmediate(float v) {
        if (v < mMin) v = mMin; else if (v > mMax) v = mMax;
        // Setting all three values makes a running mTick hold at v until its time ends.
        mTarget = v; mDisplay = v; mFrom = v;
        invalidate();
    }

    public float getDisplayValue() { return mDisplay; }
}
