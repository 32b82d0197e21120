/*
 * Draws a 270-degree ring gauge with a glass-like face and animates its reading toward each new
 * value. onSizeChanged fixes the center and radius, derives text sizes from the radius and
 * rebuilds the gradients. Those gradients are built around the origin and moved into place at draw
 * time through one shared translate matrix. onDraw paints the layers in a fixed order, so later
 * layers cover earlier ones. setValue clamps the target and starts a main-thread Handler loop that
 * eases the shown value with an elastic curve until 800 ms have passed; onDetachedFromWindow stops
 * that loop.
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
 * 玻璃质感环形仪表。
 * · 环形：135°→405° 的 270° 扫掠（6 点钟开口），范围由 setRange 决定（默认 0~240 km/h）。
 * · 绘制顺序：表面 → 玻璃高光 → 外圈 → 轨道 → 进度弧 → 刻度 → 中央读数 → 指定刻度数字 → 指针尖。
 * · 数值变化用弹性缓动动画，经 Handler 按固定间隔刷新。
 */
public class LuxGaugeView extends View implements IGaugeView {

    /**
     * ANIM_MS is the length of one value animation; FRAME_MS is the delay between tick posts,
     * about 30 updates per second.
     */
    private static final long ANIM_MS = 800L, FRAME_MS = 33L;
    private static final int FACE_CENTER = 0xFF36215C, FACE_EDGE = 0xFF0A0518;
    private static final int GLASS_HI = 0x33FFFFFF;

    /**
     * Canvas angles run clockwise from 3 o'clock, so the ring starts at 135° (lower left) and ends
     * at 405°, which is 45° (lower right), leaving the gap at the bottom.
     */
    private static final float START_ANGLE = 135f, SWEEP = 270f;   // 270° 环
    /**
     * mR is set only in onSizeChanged; every stroke, radius and text size below is a fraction of
     * it.
     */
    private float mR, mCx, mCy;
    private int mW, mH;
    private int mTextValueColor = 0, mTextLabelColor = 0;          // 0=使用默认色；有值则覆盖
    /**
     * Starts from the same 8 divisions as mDivisions and is recomputed together with it in
     * setRange.
     */
    private int mTickCount = GaugeScale.tickCount(8);
    private final Paint mFacePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGlowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHaloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTickNumPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mUnitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTipGlowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared by drawTrack and drawProgress; each resets the bounds before drawing, so neither
     * depends on the other's call.
     */
    private final RectF mOval = new RectF();

    private float mMin = 0f, mMax = 240f;
    private int mDivisions = 8;
    private int[] mColors = {0xFF7C4DFF, 0xFFB388FF, 0xFFFF5FD2};   // 默认值，可由 setColors 覆盖
    private String mUnit = "km/h", mLabel = "";
    private int mDecimals = 0;                                       // 数值小数位数
    /**
     * Compared against 0..1 positions, not values: on the default 0–240 range, ticks from 0.78 ×
     * 240 = 187.2 upward turn red.
     */
    private float mDangerFrom = 0.78f;                               // 危险区起点（默认 78% 起为红）
    private NotchProvider mNotchProvider;
    /**
     * mFrom is where the current animation began, mTarget where it ends, and mDisplay what is
     * drawn now; mDisplay can pass mTarget briefly because the easing overshoots.
     */
    private float mTarget = 0f, mDisplay = 0f, mFrom = 0f;
    private long mAnimStart = 0L;
    private boolean mAnimating = false;
    /**
     * Bound to the main looper, so the tick runnable runs on the UI thread, where invalidate may
     * be called.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Matrix mGradMatrix = new Matrix();
    /**
     * Cached tip gradients keyed by radius and accent color; the -1 keys force a build on first
     * use.
     */
    private float mTipGlowKeyR = -1f; private int mTipGlowKeyC = -1; private RadialGradient mTipGlowGrad;
    private float mTipCoreKeyR = -1f; private int mTipCoreKeyC = -1; private RadialGradient mTipCoreGrad;

    public LuxGaugeView(Context c) { super(c); init(); }
    public LuxGaugeView(Context c, AttributeSet a) { super(c, a); init(); }
    public LuxGaugeView(Context c, AttributeSet a, int d) { super(c, a, d); init(); }

    /**
     * Sizes follow the radius, e.g. r = 100 px gives a 34 px reading and 13 px tick numbers; the 1
     * px floor keeps sizes positive before layout.
     */
    private void applyTextSizes() {
        float r = Math.max(1f, mR);
        mValuePaint.setTextSize(r * 0.34f);
        mUnitPaint.setTextSize(r * 0.115f);
        mLabelPaint.setTextSize(r * 0.13f);
        mTickNumPaint.setTextSize(r * 0.13f);
    }

    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    // 中央读数：先 clamp 再格式化；过宽时缩小字号
    private void drawCenter(Canvas canvas, float r) {
        mRingPaint.setShader(null);
        mRingPaint.setColor(0x33C9A6FF);
        mRingPaint.setStrokeWidth(Math.max(1f, r * 0.012f));
        canvas.drawCircle(mCx, mCy, r * 0.46f, mRingPaint);
        // Clamping here keeps the elastic overshoot of mDisplay out of the printed number.
        float showVal = clamp(mDisplay, mMin, mMax);
        String valTxt = (mDecimals > 0) ? String.format("%." + mDecimals + "f", showVal) : String.valueOf(Math.round(showVal));
        float valMax = r * 0.80f;
        float savedSize = mValuePaint.getTextSize();
        float w = mValuePaint.measureText(valTxt);
        // Shrinks in proportion to the overflow: with valMax 80 and a measured width of 100, the
        // size becomes 0.8 of the saved size.
        if (w > valMax && w > 0f) mValuePaint.setTextSize(savedSize * valMax / w);
        Paint.FontMetrics fmV = mValuePaint.getFontMetrics();
        // ascent is negative, so subtracting half of ascent + descent moves the baseline down
        // until the glyphs are centered on the target y.
        float baseY = mCy - r * 0.03f - (fmV.ascent + fmV.descent) / 2f;
        mValuePaint.setColor(pickText(mTextValueColor, 0xFFF4ECFF));
        canvas.drawText(valTxt, mCx, baseY, mValuePaint);
        // Restoring the radius-based size means each frame measures from the same start instead of
        // shrinking cumulatively.
        mValuePaint.setTextSize(savedSize);
        Paint.FontMetrics fmU = mUnitPaint.getFontMetrics();
        mUnitPaint.setColor(pickText(mTextLabelColor, 0xB8A98DE0));
        canvas.drawText(mUnit, mCx, mCy + r * 0.20f - (fmU.ascent + fmU.descent) / 2f, mUnitPaint);
        if (mLabel != null && mLabel.length() > 0) {
            Paint.FontMetrics fmL = mLabelPaint.getFontMetrics();
            mLabelPaint.setColor(pickText(mTextLabelColor, 0x80A892D6));
            canvas.drawText(mLabel, mCx, mCy + r * 0.40f - (fmL.ascent + fmL.descent) / 2f, mLabelPaint);
        }
    }

    private void drawFace(Canvas canvas, float r) {
        // The face gradient is centered at the origin, so translating its local matrix to the view
        // center lines it up with the circle drawn there.
        mGradMatrix.setTranslate(mCx, mCy);
        mFaceGrad.setLocalMatrix(mGradMatrix);
        mFacePaint.setShader(mFaceGrad);
        canvas.drawCircle(mCx, mCy, r * 0.93f, mFacePaint);
        mFacePaint.setShader(null);
    }

    private void drawGlassHi(Canvas canvas, float r) {
        // The highlight center sits up and to the left of the face center.
        float hcx = mCx - r * 0.40f, hcy = mCy - r * 0.50f;
        mGradMatrix.setTranslate(hcx, hcy);
        mHaloGrad.setLocalMatrix(mGradMatrix);
        mHaloPaint.setShader(mHaloGrad);
        mHaloPaint.setColor(0xFFFFFFFF);
        // Alpha 102 is about 40%; it is reset to 255 after drawing because the paint is reused on
        // the next frame.
        mHaloPaint.setAlpha(102);
        canvas.drawCircle(hcx, hcy, r * 0.55f, mHaloPaint);
        mHaloPaint.setShader(null);
        mHaloPaint.setAlpha(255);
    }

    // 由 NotchProvider 指定的刻度数字，画在其它内容之上
    private void drawNotchFix(Canvas canvas, float r) {
        if (mNotchProvider == null) return;
        int notchV = mNotchProvider.getNotchValue();
        // Integer.MIN_VALUE from the provider means there is no notch to draw.
        if (notchV == Integer.MIN_VALUE) return;
        float nf = fracOf(notchV);
        // fracOf clamps its result, so this explicit range test is what stops out-of-range notch
        // values from being pinned to an end of the ring.
        if (notchV < mMin || notchV > mMax) return;
        float a = (float) Math.toRadians(START_ANGLE + SWEEP * nf);
        float ca = (float) Math.cos(a), sa = (float) Math.sin(a);
        boolean danger = nf >= mDangerFrom;
        mTickNumPaint.setColor(danger ? 0xFFFF8A8A : pickText(mTextLabelColor, 0xD9C9B6FF));
        float txR = r * 0.63f;
        // The text sits at 0.63r, inside the tick ring; adding 0.36 of the text size lowers the
        // baseline so the digits center roughly on that point.
        canvas.drawText(String.valueOf(notchV), mCx + ca*txR, mCy + sa*txR + mTickNumPaint.getTextSize()*0.36f, mTickNumPaint);
    }

    // 进度弧：外层半透明光晕 + 内层渐变弧
    private void drawProgress(Canvas canvas, float r) {
        float f = fracOf(mDisplay);
        // At or below the minimum no arc or glow is drawn.
        if (f <= 0f) return;
        // Same 0.74r radius as the track and the tip, so the arc covers the track and the tip sits
        // at its end.
        float inset = r * 0.74f;
        mOval.set(mCx - inset, mCy - inset, mCx + inset, mCy + inset);
        mGradMatrix.setTranslate(mCx, mCy);
        mProgressGrad.setLocalMatrix(mGradMatrix);
        mGlowPaint.setShader(mProgressGrad);
        // The glow is the same arc drawn twice as wide at alpha 56 under the main arc, giving a
        // soft halo.
        mGlowPaint.setAlpha(56);
        mGlowPaint.setStrokeWidth(Math.max(5f, r * 0.20f));
        // e.g. a fraction of 0.5 gives a 135° sweep, ending at 270°, the top of the ring.
        float sw = SWEEP * f;
        canvas.drawArc(mOval, START_ANGLE, sw, false, mGlowPaint);
        mProgressPaint.setShader(mProgressGrad);
        mProgressPaint.setStrokeWidth(Math.max(2f, r * 0.10f));
        canvas.drawArc(mOval, START_ANGLE, sw, false, mProgressPaint);
        mGlowPaint.setShader(null);
        mProgressPaint.setShader(null);
    }

    private void drawRim(Canvas canvas, float r) {
        mGradMatrix.setTranslate(mCx, mCy);
        mRimGrad.setLocalMatrix(mGradMatrix);
        mRimPaint.setShader(mRimGrad);
        // The rim stroke is 0.05r wide on a 0.95r circle, so its outer edge stays inside the
        // radius.
        mRimPaint.setStrokeWidth(Math.max(1.5f, r * 0.05f));
        canvas.drawCircle(mCx, mCy, r * 0.95f, mRimPaint);
        mRimPaint.setShader(null);
    }

    // 刻度：每 3 格一条长刻，长刻带数字
    private void drawTicks(Canvas canvas, float r) {
        // Dividing by mTickCount - 1 puts the first tick at the start and the last at the end of
        // the sweep; with 25 ticks the step is 11.25°.
        float step = SWEEP / (mTickCount - 1);
        float outer = r * 0.91f;
        for (int i = 0; i < mTickCount; i++) {
            float frac = (float) i / (mTickCount - 1);
            float deg = START_ANGLE + step * i;
            // Major ticks are i = 0, 3, 6, …; on 0–240 with 25 ticks, i = 3 has frac 0.125 and is
            // labeled round(30.0) = 30.
            boolean major = (i % 3 == 0);
            float tickLen = r * (major ? 0.12f : 0.055f);
            float rr = outer - tickLen;
            float a = (float) Math.toRadians(deg);
            float ca = (float) Math.cos(a), sa = (float) Math.sin(a);
            boolean danger = frac >= mDangerFrom;
            mTickPaint.setColor(danger ? 0xFFFF4D6D : 0xFFC9A6FF);   // 危险区刻度染红
            // Danger ticks stay brighter than normal ones, and minor ticks are fainter than major
            // ones in both zones.
            mTickPaint.setAlpha(danger ? (major ? 255 : 190) : (major ? 235 : 120));
            mTickPaint.setStrokeWidth(Math.max(1f, r * (major ? 0.030f : 0.015f)));
            canvas.drawLine(mCx + ca*rr, mCy + sa*rr, mCx + ca*outer, mCy + sa*outer, mTickPaint);
            if (major) {
                float txR = r * 0.63f;
                mTickNumPaint.setColor(danger ? 0xFFFF8A8A : pickText(mTextLabelColor, 0xD9C9B6FF));
                canvas.drawText(String.valueOf(Math.round(mMin + (mMax - mMin) * frac)), mCx + ca*txR,
                        mCy + sa*txR + mTickNumPaint.getTextSize()*0.36f, mTickNumPaint);
            }
        }
    }

    // 指针尖：径向高光点
    private void drawTip(Canvas canvas, float r) {
        float f = fracOf(mDisplay);
        // The tip uses the same angle formula as the progress arc's end, so it follows the arc
        // exactly.
        float a = (float) Math.toRadians(START_ANGLE + SWEEP * f);
        float ca = (float) Math.cos(a), sa = (float) Math.sin(a);
        float inset = r * 0.74f;
        float tx = mCx + ca * inset, ty = mCy + sa * inset;
        // The tip is tinted with the accent color, the middle gradient color.
        int acc = getAccentColor();
        RadialGradient gg = getTipGlowGrad(r, acc);
        mGradMatrix.setTranslate(tx, ty);
        gg.setLocalMatrix(mGradMatrix);
        mTipGlowPaint.setShader(gg);
        mTipGlowPaint.setColor(0xFFFFFFFF);
        canvas.drawCircle(tx, ty, r * 0.16f, mTipGlowPaint);
        mTipGlowPaint.setShader(null);
        RadialGradient gt = getTipCoreGrad(r, acc);
        mGradMatrix.setTranslate(tx, ty);
        gt.setLocalMatrix(mGradMatrix);
        mTipPaint.setShader(gt);
        mTipPaint.setColor(0xFFFFFFFF);
        canvas.drawCircle(tx, ty, r * 0.06f, mTipPaint);
        mTipPaint.setShader(null);
    }

    private void drawTrack(Canvas canvas, float r) {
        float inset = r * 0.74f;
        mOval.set(mCx - inset, mCy - inset, mCx + inset, mCy + inset);
        mTrackPaint.setStrokeWidth(Math.max(2f, r * 0.10f));
        canvas.drawArc(mOval, START_ANGLE, SWEEP, false, mTrackPaint);
    }

    private static float easeOutElastic(float t) {
        // Inputs outside 0..1 are pinned so the animation starts exactly at mFrom and ends exactly
        // at mTarget.
        if (t <= 0f) return 0f; if (t >= 1f) return 1f;
        double p = 0.35f, pow = Math.pow(2, -10 * t);
        // Overshoots and decays toward 1, e.g. t = 0.05 gives about 0.56, t = 0.1 about 1.11 and t
        // = 0.5 about 1.03.
        return (float) (pow * Math.sin((t - p / 4) * (2 * Math.PI) / p) + 1);
    }

    private float fracOf(float v) {
        float range = mMax - mMin;
        // A zero or inverted range maps every value to 0 instead of dividing by zero or flipping
        // direction.
        if (range <= 0f) return 0f;
        float f = (v - mMin) / range;
        // e.g. on 0–240 a value of 60 gives 0.25, an angle of 135 + 67.5 = 202.5°.
        return f < 0f ? 0f : (f > 1f ? 1f : f);
    }

    private RadialGradient getTipCoreGrad(float r, int acc) {
        // A new gradient is built only when the radius or accent color changes, so steady frames
        // allocate nothing.
        if (mTipCoreGrad == null || mTipCoreKeyR != r || mTipCoreKeyC != acc) {
            mTipCoreGrad = new RadialGradient(0f, 0f, r * 0.06f, 0xFFFFFFFF, acc, Shader.TileMode.CLAMP);
            mTipCoreKeyR = r; mTipCoreKeyC = acc;
        }
        return mTipCoreGrad;
    }

    private RadialGradient getTipGlowGrad(float r, int acc) {
        if (mTipGlowGrad == null || mTipGlowKeyR != r || mTipGlowKeyC != acc) {
            mTipGlowGrad = new RadialGradient(0f, 0f, r * 0.16f, acc, 0x00000000, Shader.TileMode.CLAMP);
            mTipGlowKeyR = r; mTipGlowKeyC = acc;
        }
        return mTipGlowGrad;
    }

    /**
     * Runs from every constructor and again from setTextColors, so the text paints pick up
     * override colors through pickText.
     */
    private void init() {
        mRimPaint.setStyle(Paint.Style.STROKE); mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setColor(0x269C7BFF); mRingPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStyle(Paint.Style.STROKE); mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mGlowPaint.setStyle(Paint.Style.STROKE); mGlowPaint.setStrokeCap(Paint.Cap.ROUND);
        mTickPaint.setStyle(Paint.Style.STROKE);
        mTickNumPaint.setColor(0xD9C9B6FF); mTickNumPaint.setTextAlign(Paint.Align.CENTER);
        mValuePaint.setColor(pickText(mTextValueColor, 0xFFF4ECFF)); mValuePaint.setTextAlign(Paint.Align.CENTER); mValuePaint.setFakeBoldText(true);
        mUnitPaint.setColor(pickText(mTextLabelColor, 0xB8A98DE0)); mUnitPaint.setTextAlign(Paint.Align.CENTER);
        mLabelPaint.setColor(pickText(mTextLabelColor, 0x80A892D6)); mLabelPaint.setTextAlign(Paint.Align.CENTER);
        mTipPaint.setStyle(Paint.Style.FILL); mTipGlowPaint.setStyle(Paint.Style.FILL); mHaloPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * EXACTLY uses the given size; otherwise defaultDp is converted to pixels, e.g. 200 dp at
     * density 2 gives 400 px, capped by the size under AT_MOST.
     */
    private int measureDim(int defaultDp, int spec) {
        int mode = MeasureSpec.getMode(spec), size = MeasureSpec.getSize(spec);
        if (mode == MeasureSpec.EXACTLY) return size;
        float density = getResources().getDisplayMetrics().density;
        int def = (int) (defaultDp * density + 0.5f);
        return mode == MeasureSpec.AT_MOST ? Math.min(def, size) : def;
    }

    /**
     * A color of 0 counts as unset and falls back to def.
     */
    private int pickText(int c, int def) { return (c == 0) ? def : c; }

    private LinearGradient mRimGrad, mProgressGrad;

    /**
     * Called from onSizeChanged and setColors; gradients are origin-centered and positioned later
     * by the draw methods.
     */
    private void rebuildGradients() {
        float r = Math.max(1f, mR);
        float inset = r * 0.74f;
        mFaceGrad = new RadialGradient(0f, 0f, r * 0.93f, FACE_CENTER, FACE_EDGE, Shader.TileMode.CLAMP);
        mHaloGrad = new RadialGradient(0f, 0f, r * 0.55f, GLASS_HI, 0x00000000, Shader.TileMode.CLAMP);
        mRimGrad = new LinearGradient(-r, -r, r, r, RIM, RIM_POS, Shader.TileMode.CLAMP);
        // The three stops match the three colors that setColors supplies; the gradient runs left
        // to right, so the progress color follows x position, not angle.
        mProgressGrad = new LinearGradient(-inset, 0f, inset, 0f, mColors, new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
    }

    private static final int[] RIM = {0xFF6E4FB0, 0xFFE4CCFF, 0xFF3A235E, 0xFFB79CFF};
    private static final float[] RIM_POS = {0f, 0.35f, 0.7f, 1f};
    private RadialGradient mFaceGrad, mHaloGrad;

    @Override public void setUnit(String u) { mUnit = u; invalidate(); }
    @Override public void setRange(float min, float max) {
        // The tick count is derived from the division count, which comes from the range span.
        mMin = min; mMax = max; mDivisions = GaugeScale.divisions(max - min); mTickCount = GaugeScale.tickCount(mDivisions); invalidate();
    }
    @Override public void setTextColors(int valueOrLabel, int smallLabelAndUnit) {
        // Calling init reapplies the default-or-override colors to the text paints at once.
        mTextValueColor = valueOrLabel; mTextLabelColor = smallLabelAndUnit; init(); invalidate();
    }
    @Override public void setColors(int a, int b, int c) {
        mColors = new int[]{a, b, c}; rebuildGradients(); invalidate();
    }
    /**
     * The middle color serves as the accent; without at least two colors it falls back to white.
     */
    @Override public int getAccentColor() { return (mColors != null && mColors.length > 1) ? mColors[1] : 0xFFFFFFFF; }
    @Override public void setLabel(String s) { mLabel = s; invalidate(); }
    @Override public void setValue(float v) {
        float nv = v < mMin ? mMin : (v > mMax ? mMax : v);
        // A value within 0.0005 of the current target is skipped when idle, so repeated equal
        // values start no animation.
        if (!mAnimating && Math.abs(nv - mTarget) < 0.0005f) return;
        // Starting from mDisplay rather than mFrom lets a new target take over mid-animation
        // without a jump, and the clock restarts.
        mFrom = mDisplay; mTarget = nv;
        mAnimStart = SystemClock.uptimeMillis();
        // The runnable is posted only when idle, so only one tick loop runs at a time.
        if (!mAnimating) { mAnimating = true; mHandler.post(mTick); }
    }
    @Override public void setValueImmediate(float v) {
        // Setting all three fields means a running tick loop keeps drawing c until it finishes.
        float c = v < mMin ? mMin : (v > mMax ? mMax : v); mFrom = c; mTarget = c; mDisplay = c; invalidate();
    }
    @Override public void setDecimals(int n) { mDecimals = n; invalidate(); }
    @Override public void setDangerFrom(float d) { mDangerFrom = d; invalidate(); }
    @Override public void setNotchProvider(NotchProvider p) { mNotchProvider = p; invalidate(); }
    public float getDisplayValue() { return mDisplay; }

    @Override public View asView() { return this; }

    @Override public void onMeasure(int wSpec, int hSpec) {
        setMeasuredDimension(measureDim(200, wSpec), measureDim(200, hSpec));
    }

    @Override public void onSizeChanged(int w, int h, int oldw, int oldh) {
        mW = w; mH = h; mCx = w / 2f; mCy = h / 2f;
        // Leaves a 2 px margin inside half the smaller side, with a 1 px floor for tiny views.
        mR = Math.min(w, h) / 2f - 2f;
        if (mR < 1f) mR = 1f;
        applyTextSizes(); rebuildGradients();
    }

    @Override public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn before the first size change, when the radius, center and gradients are
        // set.
        if (mW <= 0 || mH <= 0) return;
        final float r = mR;
        drawFace(canvas, r);       // 表面径向渐变
        drawGlassHi(canvas, r);    // 左上玻璃高光斑
        drawRim(canvas, r);        // 外圈渐变描边
        drawTrack(canvas, r);
        drawProgress(canvas, r);   // 进度弧
        drawTicks(canvas, r);
        drawCenter(canvas, r);
        drawNotchFix(canvas, r);   // 指定刻度数字
        drawTip(canvas, r);
    }

    /**
     * Clearing mAnimating with the pending callback lets the next setValue start a fresh loop.
     */
    @Override public void onDetachedFromWindow() { super.onDetachedFromWindow(); mHandler.removeCallbacks(mTick); mAnimating = false; }

    private final Runnable mTick = new Runnable() { @Override public void run() {
        // t is the fraction of the 800 ms elapsed, e.g. 400 ms in gives t = 0.5.
        float t = (float)(SystemClock.uptimeMillis() - mAnimStart) / ANIM_MS;
        if (t >= 1f) t = 1f;
        mDisplay = mFrom + (mTarget - mFrom) * easeOutElastic(t);
        invalidate();
        // On the last tick mDisplay snaps to mTarget, removing any residual from the easing curve,
        // and a final redraw shows it.
        if (t < 1f) mHandler.postDelayed(this, FRAME_MS); else { mAnimating = false; mDisplay = mTarget; invalidate(); }
    }};
}
