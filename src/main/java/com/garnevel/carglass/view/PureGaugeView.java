/*
 * Draws a radial gauge on a Canvas: a shaded face, a 270-degree track and gradient progress arc,
 * ticks with numbers, a centered value with unit and label, and a pulsing dot at the end of the
 * arc. onSizeChanged caches the center, radius, text sizes and shaders, and onDraw reuses them on
 * every frame, placing them with one shared Matrix. setValue posts a main-thread Runnable that
 * moves mDisplay toward mTarget along an elastic curve. A second Runnable repaints every 50 ms so
 * the glow pulses; it starts on attach or on becoming visible and stops on detach or hide. The
 * setters change state and request a redraw.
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
 * 纯 Canvas 径向仪表盘。
 *
 * 配色：
 *   表盘面：RadialGradient 中心浅白 → 边缘浅灰 + 细边线
 *   弧形轨道：半透明
 *   弧形进度：LinearGradient 三色：colors[0]→colors[1]→colors[2]
 *   刻度：正常浅灰 / 长刻度 / 紧急（≥dangerFrom）红，长短刻度 + 沿表盘数字
 *   中央：大数值（带 elastic 回弹补间 + 自适应不溢出）+ 单位 + 标签
 *   指针：进度端点渐变小点，带透明度 26–70 的呼吸辉光，0.05s 心跳重绘（可见时才跑）
 */
public class PureGaugeView extends View implements IGaugeView {

    /* ========== 常量 ========== */
    private static final float START_ANGLE = 135f;
    /**
     * Canvas angles run clockwise from three o'clock, so a start of 135 and a sweep of 270 begin
     * at the lower left, pass over the top and end at 45 degrees, lower right, leaving a 90-degree
     * gap at the bottom.
     */
    private static final float SWEEP = 270f;
    private static final long BREATH_MS = 50L;    // 呼吸心跳重绘周期 0.05s
    /**
     * One full in-and-out glow cycle; at the 50 ms repaint that is 64 frames per cycle.
     */
    private static final long BREATH_PERIOD = 3200L;
    /**
     * Length of one value tween; each new target restarts this clock.
     */
    private static final long ANIM_MS = 800L;
    private static final long FRAME_MS = 33L;     // 补间帧步长（~30fps）

    // 配色
    private static final int FACE_CENTER = 0xFFFDFDFE;   // 中心浅白
    private static final int FACE_EDGE = 0xFFEDEFF3;     // 边缘浅灰
    private static final int FACE_EDGE_LINE = 0xFFD5DAE2;
    private static final int TRACK = 0x2E8FA6C0;         // 轨道（半透明）
    private static final int TICK_NORMAL = 0xFFB4BCC8;   // 正常刻度浅灰
    private static final int TICK_MAJOR = 0xFF7A8593;    // 长刻度
    private static final int DANGER = 0xFFFF5252;        // 紧急区红
    private static final int VALUE = 0xFF1E2530;         // 大数值深色（浅底）
    private static final int UNIT = 0xFF7A8593;
    private static final int LABEL = 0xFF9AA3B0;

    /* ========== 缓存（onSizeChanged 算一次）========== */
    private int mW, mH;
    private float mCx, mCy, mR;
    private RadialGradient  mFaceGrad;       // 表盘面径向渐变
    private LinearGradient  mProgressGrad;   // 进度弧线性渐变（三色）
    /** 呼吸辉光 / 指针小点：缓存 shader，accent 色变化时才重建，避免每帧 new RadialGradient */
    private RadialGradient  mBreathGrad;     // 半径 1 的径向渐变，绘制时靠缩放 matrix 放大到实半径
    private RadialGradient  mDotGrad;        // 指针小点填充渐变
    private final Matrix    mGradMatrix = new Matrix();
    /** 上一次构建辉光 / 小点渐变所用的 accent 色；变化时才 rebuild */
    private int mAccentKey = -1;

    /* ========== 画笔 ========== */
    private final Paint mFacePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mEdgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTickNumPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mUnitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBreathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RectF mOval = new RectF();

    /* ========== 参数 ========== */
    private float mMin = 0f;
    private float mMax = 240f;
    /**
     * drawTicks divides by mTickCount - 1, so this must stay at least 2.
     */
    private int mDivisions = 8;   private int mTickCount = GaugeScale.tickCount(8);
    /**
     * Index 1 is also the accent color used for the glow and the dot; the progress gradient pairs
     * these with three fixed stops, so exactly three colors are expected.
     */
    private int[] mColors = new int[]{0xFF8FA6C0, 0xFFC9D6E6, 0xFF5B7A9E};
    /**
     * Zero means no override, and pickText then falls back to the theme color, so fully
     * transparent black cannot be chosen as an override.
     */
    private int mTextValueColor = 0;
    private int mTextLabelColor = 0;
    private String mUnit = "km/h";
    private String mLabel = "";
    private int mDecimals = 0;
    /**
     * A fraction of the range, not a value: with 0..240, ticks at fraction 0.78 or more, values
     * from 187.2 up, are drawn red.
     */
    private float mDangerFrom = 0.78f;

    /* 数字补间 */
    private float mTarget = 0f;
    private float mDisplay = 0f;
    private float mFrom = 0f;
    private long mAnimStart = 0L;
    private boolean mAnimating = false;

    private NotchProvider mNotchProvider;

    /**
     * Bound to the main looper, so both Runnables run on the UI thread where invalidate may be
     * called directly.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mBreathing = false;

    /* ========== 构造 ========== */
    public PureGaugeView(Context c) {
        super(c);
        init();
    }

    public PureGaugeView(Context c, AttributeSet as) {
        super(c, as);
        init();
    }

    public PureGaugeView(Context c, AttributeSet as, int s) {
        super(c, as, s);
        init();
    }

    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /**
     * Also re-run by setTextColors; only the pickText colors change between calls, and the other
     * settings are simply applied again.
     */
    private void init() {
        mFacePaint.setStyle(Paint.Style.FILL);
        mEdgePaint.setStyle(Paint.Style.STROKE);
        mEdgePaint.setColor(FACE_EDGE_LINE);
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setColor(TRACK);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mTickPaint.setStyle(Paint.Style.STROKE);
        mTickPaint.setStrokeCap(Paint.Cap.ROUND);
        mTickNumPaint.setColor(UNIT);
        mTickNumPaint.setTextAlign(Paint.Align.CENTER);
        mValuePaint.setColor(pickText(mTextValueColor, VALUE));
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        mValuePaint.setFakeBoldText(true);
        mUnitPaint.setColor(pickText(mTextLabelColor, UNIT));
        mUnitPaint.setTextAlign(Paint.Align.CENTER);
        mLabelPaint.setColor(pickText(mTextLabelColor, LABEL));
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        mDotPaint.setStyle(Paint.Style.FILL);
        mBreathPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        mW = w;
        mH = h;
        mCx = w / 2f;
        mCy = h / 2f;
        // Keeps a 2 px margin so the edge stroke is not clipped; a 400x300 view gives mR 148 and a
        // value text size of 56.24.
        mR = Math.min(w, h) / 2f - 2f;   // 顶满控件高宽最小值
        // A floor of 1 keeps shader radii positive for tiny or zero-sized views.
        if (mR < 1f) mR = 1f;
        mValuePaint.setTextSize(mR * 0.38f);
        mUnitPaint.setTextSize(mR * 0.115f);
        mLabelPaint.setTextSize(mR * 0.125f);
        mTickNumPaint.setTextSize(mR * 0.125f);
        // Gradients are built around the origin and moved onto the center at draw time through a
        // local matrix.
        rebuildGradients();
    }

    @Override
    public void onMeasure(int wSpec, int hSpec) {
        // Default side of 200 dp, rounded to pixels, e.g. 400 px at density 2.0.
        int defPx = (int) (200 * getResources().getDisplayMetrics().density + 0.5f);
        setMeasuredDimension(measureDim(defPx, wSpec), measureDim(defPx, hSpec));
    }

    /**
     * EXACTLY takes the given size, AT_MOST caps the default at that size, and any other mode gets
     * the default.
     */
    private int measureDim(int def, int spec) {
        int mode = MeasureSpec.getMode(spec);
        int size = MeasureSpec.getSize(spec);
        if (mode == MeasureSpec.EXACTLY) return size;
        int v = def;
        if (mode == MeasureSpec.AT_MOST) v = Math.min(v, size);
        return v;
    }

    /** 构建表盘面渐变 + 进度弧三色渐变（水平跨过进度弧直径） */
    private void rebuildGradients() {
        float r = Math.max(1f, mR);
        // 0.77 r is the radius shared by the track, the progress arc and the dot.
        float pr = r * 0.77f;
        mFaceGrad = new RadialGradient(0f, 0f, r,
                FACE_CENTER, FACE_EDGE, Shader.TileMode.CLAMP);
        // The gradient runs horizontally from -pr to pr, so colors map by x position, not by arc
        // angle: colors[0] on the left, colors[1] at the center line, colors[2] on the right.
        mProgressGrad = new LinearGradient(-pr, 0f, pr, 0f,
                mColors, new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
        rebuildDynamic(getAccentColor());
    }

    /** 按 accent 色重建指针辉光 + 小点渐变 */
    private void rebuildDynamic(int accent) {
        // The same dot radius is computed again in drawCenter and must stay in step with it.
        float dr = Math.max(2f, Math.max(1f, mR) * 0.045f);
        // Radius 1 from accent to transparent, scaled up per frame to the current glow radius.
        mBreathGrad = new RadialGradient(0f, 0f, 1f, accent, 0x00000000, Shader.TileMode.CLAMP);
        mDotGrad = new RadialGradient(0f, 0f, dr, 0xFFFFFFFF, accent, Shader.TileMode.CLAMP);
        mAccentKey = accent;
    }

    /* =============== 转换：数值 → fraction(0..1) =============== */
    /** 数值归一（0..1，越界 clamp）。max<=min 时返回 0，防除零 */
    private float fracOf(float v) {
        // Example: range 0..240 and v 60 give 0.25; v 300 clamps to 1.
        float span = mMax - mMin;
        if (span <= 0f) return 0f;
        float f = (v - mMin) / span;
        if (f < 0f) f = 0f; else if (f > 1f) f = 1f;
        return f;
    }

    /* =============== onDraw =============== */
    @Override public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until onSizeChanged has filled the cached size and shaders.
        if (mW <= 0 || mH <= 0) return;

        float cx = mCx, cy = mCy, r = mR;

        // 1) 表盘面：径向渐变实心填充 + 细边线（顶满控件高宽）
        mGradMatrix.setTranslate(cx, cy);
        mFaceGrad.setLocalMatrix(mGradMatrix);
        mFacePaint.setShader(mFaceGrad);
        // The face fills 0.985 r and the edge line sits just inside at 0.978 r.
        canvas.drawCircle(cx, cy, r * 0.985f, mFacePaint);
        mFacePaint.setShader(null);
        mEdgePaint.setStrokeWidth(Math.max(1f, r * 0.012f));
        canvas.drawCircle(cx, cy, r * 0.978f, mEdgePaint);

        // 2) 弧形轨道
        drawTrack(canvas, r);

        // 3) 进度弧（三色渐变）
        drawProgress(canvas, r);

        // 4) 刻度 + 数字
        drawTicks(canvas, r);

        // 5) 中央数字 + 单位 + 标签 + 指针
        drawCenter(canvas, r);

        // 6) notch 数值：落在量程内时在刻度数字圈上画出该值
        drawNotchFix(canvas, r);
    }

    /* ---------- 6) notch 数值 ---------- */
    /** notchValue 落在 [mMin,mMax] 时在刻度数字圈对应角度画出该数值；NONE 不显示 */
    private void drawNotchFix(Canvas canvas, float r) {
        NotchProvider np = mNotchProvider;
        if (np == null) return;
        int nv = np.getNotchValue();
        // Integer.MIN_VALUE is the provider's value for no notch.
        if (nv == Integer.MIN_VALUE) return;            // NONE
        float frac = fracOf(nv);
        // fracOf clamps, so this raw check is what hides out-of-range values; in range 0..240 a
        // notch of 100 gives fraction 0.4167 and an angle of 247.5 degrees.
        if (nv < mMin || nv > mMax) return;             // 不在量程内
        float ang = (float) Math.toRadians(START_ANGLE + SWEEP * frac);
        boolean danger = frac >= mDangerFrom;
        mTickNumPaint.setColor(danger ? DANGER : pickText(mTextLabelColor, UNIT));
        String txt = String.valueOf(nv);
        // Uses the same ring radius and baseline shift as the tick numbers, so it sits on the
        // number ring and may overlap a tick label.
        float tr = r * 0.66f;
        float tx = cx() + (float) Math.cos(ang) * tr;
        float ty = cy() + (float) Math.sin(ang) * tr + mTickNumPaint.getTextSize() * 0.36f;
        canvas.drawText(txt, tx, ty, mTickNumPaint);
    }

    /* ---------- 2) 弧形轨道 ---------- */
    private void drawTrack(Canvas canvas, float r) {
        float pr = r * 0.77f;
        float cx = cx(), cy = cy();
        mOval.set(cx - pr, cy - pr, cx + pr, cy + pr);
        mTrackPaint.setStrokeWidth(Math.max(2f, r * 0.062f));
        canvas.drawArc(mOval, START_ANGLE, SWEEP, false, mTrackPaint);
    }

    /* ---------- 3) 进度弧 ---------- */
    private void drawProgress(Canvas canvas, float r) {
        float frac = fracOf(mDisplay);
        // At zero progress no arc is drawn.
        if (frac <= 0f) return;
        float cx = cx(), cy = cy();
        float pr = r * 0.77f;
        mOval.set(cx - pr, cy - pr, cx + pr, cy + pr);
        mGradMatrix.setTranslate(cx, cy);
        mProgressGrad.setLocalMatrix(mGradMatrix);
        mProgressPaint.setShader(mProgressGrad);
        mProgressPaint.setStrokeWidth(Math.max(2f, r * 0.062f));
        // Example: fraction 0.5 sweeps 135 degrees and ends at the top, 270 degrees.
        canvas.drawArc(mOval, START_ANGLE, SWEEP * frac, false, mProgressPaint);
        mProgressPaint.setShader(null);
    }

    /* ---------- 4) 刻度 + 数字 ---------- */
    private void drawTicks(Canvas canvas, float r) {
        // With 25 ticks each step is 11.25 degrees; the last tick is major only when mTickCount -
        // 1 is a multiple of 3.
        float step = SWEEP / (mTickCount - 1);
        float tOut = r * 0.90f;
        for (int i = 0; i < mTickCount; i++) {
            float frac = (float) i / (mTickCount - 1);
            float ang = START_ANGLE + step * i;
            boolean isMajor = (i % 3 == 0);
            float tIn = tOut - r * (isMajor ? 0.070f : 0.038f);
            boolean dangerTick = frac >= mDangerFrom;
            mTickPaint.setColor(dangerTick ? DANGER : (isMajor ? TICK_MAJOR : TICK_NORMAL));
            // Alpha is set after setColor because setColor replaces the alpha too.
            mTickPaint.setAlpha(dangerTick ? 220 : isMajor ? 235 : 150);
            mTickPaint.setStrokeWidth(Math.max(1f, r * (isMajor ? 0.022f : 0.013f)));
            float ar = (float) Math.toRadians(ang);
            float x0 = cx() + (float) Math.cos(ar) * tIn;
            float y0 = cy() + (float) Math.sin(ar) * tIn;
            float x1 = cx() + (float) Math.cos(ar) * tOut;
            float y1 = cy() + (float) Math.sin(ar) * tOut;
            canvas.drawLine(x0, y0, x1, y1, mTickPaint);

            if (isMajor) {
                float numR = r * 0.66f;
                mTickNumPaint.setColor(dangerTick ? DANGER : pickText(mTextLabelColor, UNIT));
                // Major labels show the rounded value at that fraction; with 25 ticks over 0..240,
                // tick 3 has fraction 0.125 and shows 30.
                float val = mMin + (mMax - mMin) * frac;
                String txt = String.valueOf(Math.round(val));
                float tx = cx() + (float) Math.cos(ar) * numR;
                // Moving the baseline down by 0.36 of the text size roughly centers the digits
                // vertically on the ring point.
                float ty = cy() + (float) Math.sin(ar) * numR + mTickNumPaint.getTextSize() * 0.36f;
                canvas.drawText(txt, tx, ty, mTickNumPaint);
            }
        }
    }

    /* ---------- 5) 中央数字 + 单位 + 标签 + 指针 ---------- */
    private void drawCenter(Canvas canvas, float r) {
        // 大数值（已含补间 + 自适应不溢出）
        float v = clamp(mDisplay, mMin, mMax);
        // String.format without a Locale uses the default locale, so the decimal separator follows
        // device settings.
        String big = mDecimals > 0
                ? String.format("%." + mDecimals + "f", v)
                : String.valueOf(Math.round(v));
        float maxW = r * 0.96f;
        float ts = mValuePaint.getTextSize();
        float tw = mValuePaint.measureText(big);
        // Shrinks the text to fit 0.96 r; a 120 px width against a 96 px limit scales the size by
        // 0.8, and the size is restored after drawing so the next frame measures from the base
        // size.
        if (tw > maxW && tw > 0f) {
            mValuePaint.setTextSize(ts * maxW / tw);
        }
        Paint.FontMetrics fm = mValuePaint.getFontMetrics();
        mValuePaint.setColor(pickText(mTextValueColor, VALUE));
        // Subtracting half of ascent plus descent centers the glyph box vertically on the target
        // y.
        canvas.drawText(big, cx(), cy() - r * 0.02f - (fm.ascent + fm.descent) / 2f, mValuePaint);
        mValuePaint.setTextSize(ts);

        // 单位
        Paint.FontMetrics fu = mUnitPaint.getFontMetrics();
        mUnitPaint.setColor(pickText(mTextLabelColor, UNIT));
        canvas.drawText(mUnit, cx(), cy() + r * 0.22f - (fu.ascent + fu.descent) / 2f, mUnitPaint);

        // 标签
        if (mLabel != null && mLabel.length() > 0) {
            Paint.FontMetrics fl = mLabelPaint.getFontMetrics();
            mLabelPaint.setColor(pickText(mTextLabelColor, LABEL));
            canvas.drawText(mLabel, cx(), cy() + r * 0.42f - (fl.ascent + fl.descent) / 2f, mLabelPaint);
        }

        // 指针小点：沿当前进度弧位置（与进度弧同源）
        float frac = fracOf(mDisplay);
        float ang = (float) Math.toRadians(START_ANGLE + SWEEP * frac);
        float dotR = r * 0.77f;
        float dx = cx() + (float) Math.cos(ang) * dotR;
        float dy = cy() + (float) Math.sin(ang) * dotR;

        // 呼吸辉光：透明度 26–70 的呼吸辉光，0.05s 心跳重绘；
        // 径向渐变颜色跟随 accent（缓存 shader + matrix 缩放，避免每帧 new）
        double now = SystemClock.uptimeMillis() % BREATH_PERIOD;
        float phase = (float) (now / (double) BREATH_PERIOD);
        // The cosine maps phase 0 to 0 and phase 0.5 to 1; at phase 0.25 breath is 0.5, giving a
        // glow radius of 0.1 r and alpha 48.
        float breath = (float) (0.5 - 0.5 * Math.cos(phase * 2 * Math.PI)); // 0..1 呼吸相位
        float glowR = r * (0.075f + 0.05f * breath);                          // 半径随 breath 涨缩
        int accent = getAccentColor();                                   // 当前 accent 跟随配色
        if (mAccentKey != accent) rebuildDynamic(accent);                // accent 变化时才重建
        // Scale first, then translate, so the radius-1 shader grows to glowR around the dot
        // center.
        mGradMatrix.setScale(glowR, glowR);
        mGradMatrix.postTranslate(dx, dy);
        mBreathGrad.setLocalMatrix(mGradMatrix);
        mBreathPaint.setShader(mBreathGrad);
        // The shader supplies the color; the paint's alpha fades the whole glow.
        mBreathPaint.setColor(0xFFFFFFFF);                               // 由 shader 着色，paint 只提供 alpha
        int breathAlpha = (int) (26 + breath * 44);                      // 26–70
        mBreathPaint.setAlpha(breathAlpha);
        canvas.drawCircle(dx, dy, glowR, mBreathPaint);
        mBreathPaint.setShader(null);

        // 渐变点（进度端点）
        float dr = Math.max(2f, r * 0.045f);
        mGradMatrix.setTranslate(dx, dy);
        mDotGrad.setLocalMatrix(mGradMatrix);
        mDotPaint.setShader(mDotGrad);
        mDotPaint.setColor(0xFFFFFFFF);
        canvas.drawCircle(dx, dy, dr, mDotPaint);
        mDotPaint.setShader(null);
    }

    private float cx() { return mCx; }
    private float cy() { return mCy; }

    /* =============== IGaugeView 实现 =============== */
    @Override
    public void setRange(float min, float max) {
        mMin = min;
        mMax = max;
        // The display and target are not clamped again here; drawing clamps them to the new range.
        mDivisions = GaugeScale.divisions(max - min);
        mTickCount = GaugeScale.tickCount(mDivisions);
        invalidate();
    }

    @Override
    public void setValue(float v) {
        // 夹紧到量程
        if (v < mMin) v = mMin; else if (v > mMax) v = mMax;
        // Tiny changes are ignored only when idle; during a tween any new target restarts from the
        // value now on screen.
        if (!mAnimating && Math.abs(v - mTarget) < 0.0005f) return;
        // 补间起点 = 当前正在显示的值，确保连续换目标时不跳变。
        // 换目标始终从当前 mDisplay 重新出发，由 ANIM_MS 重新补间。
        mFrom = mDisplay;
        mTarget = v;
        mAnimStart = SystemClock.uptimeMillis();
        // Posted only once; a Runnable already running picks up the new mFrom, mTarget and
        // mAnimStart on its next frame.
        if (!mAnimating) {
            mAnimating = true;
            mHandler.post(mTick);
        }
    }

    @Override
    public void setValueImmediate(float v) {
        // 夹紧到量程，直接定格，不走补间
        if (v < mMin) v = mMin; else if (v > mMax) v = mMax;
        // If a tween is running it keeps ticking, but with from and target equal it holds v until
        // it ends.
        mFrom = mTarget = mDisplay = v;
        invalidate();
    }

    public float getDisplayValue() { return mDisplay; }

    @Override
    public void setColors(int c0, int c1, int c2) {
        mColors = new int[]{c0, c1, c2};
        // Also rebuilds the glow and dot shaders, because the accent is colors[1].
        rebuildGradients();   // 三色改变重建进度渐变与指针渐变
        invalidate();
    }

    @Override
    public void setTextColors(int value, int other) {
        mTextValueColor = value;
        mTextLabelColor = other;
        // Re-runs init so the value, unit and label paints pick up the new overrides.
        init();
        invalidate();
    }

    @Override
    public void setUnit(String unit) { mUnit = unit; invalidate(); }

    @Override
    public void setLabel(String label) { mLabel = label; invalidate(); }

    @Override
    public void setDecimals(int d) { mDecimals = d; invalidate(); }

    @Override
    public void setDangerFrom(float fraction) { mDangerFrom = fraction; invalidate(); }

    @Override
    public void setNotchProvider(NotchProvider p) { mNotchProvider = p; invalidate(); }

    @Override
    public View asView() { return this; }

    private static int pickText(int textOverride, int theme) {
        return textOverride == 0 ? theme : textOverride;
    }

    @Override
    public int getAccentColor() {
        // The middle progress color, or white when fewer than two colors are set.
        return (mColors != null && mColors.length > 1) ? mColors[1] : 0xFFFFFFFF;
    }

    /* =============== 数字补间（带 easeOutElastic 回弹，单次跑完即停） =============== */
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // Progress is measured from elapsed uptime, so late frames skip ahead instead of
            // stretching the tween.
            long elapsed = SystemClock.uptimeMillis() - mAnimStart;
            float progress = (float) elapsed / (float) ANIM_MS;
            if (progress >= 1f) progress = 1f;
            // elastic 作用于进度曲线，数值在 mFrom→mTarget 间按回弹曲线过渡
            float e = easeOutElastic(progress);
            mDisplay = mFrom + (mTarget - mFrom) * e;
            invalidate();
            if (progress < 1f) {
                mHandler.postDelayed(this, FRAME_MS);
            } else {
                mAnimating = false;
                mDisplay = mTarget;
                invalidate();
            }
        }
    };

    /** easeOutElastic 回弹曲线 */
    private static float easeOutElastic(float t) {
        if (t <= 0f) return 0f;
        if (t >= 1f) return 1f;
        float p = 0.35f;                // 周期（越小越“弹”）
        float s = p / 4;
        // 1 + 2^(-10t) sin((t - p/4) 2π / p); at t 0.1 this gives about 1.111, an overshoot of 11%
        // of the step, and the early returns pin the ends at 0 and 1.
        double v = Math.pow(2, -10 * t) * Math.sin((t - s) * (2 * Math.PI) / p) + 1;
        return (float) v;
    }

    /* =============== 呼吸心跳：仅可见时才跑 =============== */
    private final Runnable mBreath = new Runnable() {
        @Override
        public void run() {
            // The flag check drops a run that was already queued when stopBreathing ran.
            if (!mBreathing) return;
            invalidate();
            mHandler.postDelayed(this, BREATH_MS);
        }
    };

    private void startBreathing() {
        // The guard keeps a second chain of repaints from being posted.
        if (mBreathing) return;
        mBreathing = true;
        mHandler.postDelayed(mBreath, BREATH_MS);
    }

    private void stopBreathing() {
        mBreathing = false;
        mHandler.removeCallbacks(mBreath);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getVisibility() == VISIBLE) startBreathing();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A tween cut short here leaves mDisplay where it was; clearing the flag lets the next
        // setValue start a fresh tween.
        mHandler.removeCallbacks(mTick);
        mAnimating = false;
        stopBreathing();
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) startBreathing();
        else stopBreathing();
    }
}
