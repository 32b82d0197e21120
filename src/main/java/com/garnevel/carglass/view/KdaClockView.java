/*
 * Draws a clock view: the current time large and centred, then one line of Gregorian date, weekday
 * and lunar text below it. The time is layered as three translucent offset copies, a gradient fill
 * and a thin white stroke. A runnable on the main-looper Handler calls updateTime about once per
 * second. That call rebuilds the cached strings only when they change, then reruns applyLayout and
 * invalidates. applyLayout does nothing until onSizeChanged has supplied a positive size. Callers
 * move the content with setContentOffset, setScale and setTopInset, and ticking starts on attach
 * and stops on detach.
 */
package com.garnevel.carglass.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.garnevel.carglass.util.LunarCalendar;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * KDA 主题时钟：时间用渐变填充 + 重影 + 白细描边绘制,下方单行显示日期与农历。
 * <p>
 * 定位由外部 setContentOffset / setScale / setTopInset 控制。
 */
public class KdaClockView extends View implements ClockFace {

    // ── 渐变色带（白 → 淡彩 → 白）──
    private static final int[]   GRAD_COLORS = {
            0xFFFFFFFF,  // 纯白
            0xFFD2EEFF, // 浅天蓝
            0xFFEEE6FF, // 淡紫
            0xFFFFCDF2, // 淡粉
            0xFFEBF0FF, // 淡蓝白
            0xFFBCE2FF, // 浅蓝
            0xFFFFFFFF,  // 纯白
    };
    /**
     * Each stop pairs one-to-one with GRAD_COLORS; both arrays hold seven entries, and
     * LinearGradient needs equal lengths.
     */
    private static final float[] GRAD_POS    = {0f, .16f, .32f, .50f, .68f, .84f, 1f};

    // ── 重影颜色 ──
    private static final int GHOST_CYAN   = 0x44D2F5FF;
    /**
     * The high byte of each ghost colour is its alpha, so all three copies are translucent and
     * blend over one another.
     */
    private static final int GHOST_PINK   = 0x26FF87E6;
    private static final int GHOST_PURPLE = 0x38D2AAFF;

    // ── 星期全称 ──
    private static final String[] WEEK_FULL = {"星期日","星期一","星期二","星期三","星期四","星期五","星期六"};

    // ── Paint（仅主线程用）──
    private final Paint mFillPaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * A separate paint for the ghost copies keeps their colour and style changes apart from
     * mFillPaint's shader state.
     */
    private final Paint mGhostPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** 复用的 FontMetrics，避免每次布局重新分配 */
    private final Paint.FontMetrics mTimeFm = new Paint.FontMetrics();
    private final Paint.FontMetrics mDateFm = new Paint.FontMetrics();

    /**
     * Reused by every updateTime call instead of allocating a new Calendar per tick.
     */
    private final Calendar mCal = Calendar.getInstance();
    /**
     * Bound to the main looper, so mTick runs on the UI thread, where the paints and cached
     * strings are touched.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    // ── 文本（缓存，变化时才重算）──
    private String mTimeText = "";
    /** 最近一次构造 mTimeText 时使用的时间键：(hour*60+minute)*2 + (mShowSeconds?1:0)。
     *  初值 -1 强制首次刷新。 */
    private int mMinuteKey = -1;
    /**
     * Gregorian date and weekday text, rebuilt only when mDayKey changes.
     */
    private String mDateText = "";
    private String mLunarSeg = "";
    /**
     * Encodes year*10000 + month*100 + day; for example, month 3 and day 7 give Y*10000 + 307,
     * which is unique per day.
     */
    private int mDayKey = -1;
    private boolean m24Hour = true;
    /** 是否显示秒;默认不显示 */
    private boolean mShowSeconds = false;

    // ── 外部注入 ──
    private float mOffsetX = 0f, mOffsetY = 0f;
    private float mScale = 1f;
    private float mInsetTop = 0f;
    /**
     * Used until setColors replaces them; the time never uses a plain colour.
     */
    private int   mDateColor = 0xFFD2EEFF, mLunarColor = 0xFFFFCDF2;

    // ── 布局 ──
    private int   mW = 0, mH = 0;
    /**
     * True only once onSizeChanged has reported a positive width and height; layout, drawing and
     * hit testing all wait on it.
     */
    private boolean mHasLayout = false;
    private float mTimeSize = 0f, mDateSize = 0f;
    /**
     * Baselines before mOffsetY is added; the offset is applied only when drawing and hit testing.
     */
    private float mTimeBase = 0f,   mDateBase = 0f;
    /**
     * Height of time plus gap plus date, returned by getContentHeight and used to centre the block
     * vertically.
     */
    private float mTotalH   = 0f;

    /** 渐变缓存，key 为渐变区域的取整坐标 */
    private final HashMap<String, LinearGradient> mGradCache = new HashMap<>();

    // ── 每秒 tick ──
    private final Runnable mTick = new Runnable() {
        @Override public void run() {
            updateTime();
            // 按 1000-(ms % 1000) 取下次 tick,对齐整秒;最少间隔 16ms
            long msRemaining = 1000 - (System.currentTimeMillis() % 1000);
            // For example, at a time ending in 300 ms the next tick waits 700 ms; at 990 ms the
            // remainder of 10 is raised to 16 to avoid an almost immediate repost.
            long tickDelay = (msRemaining < 16) ? 16 : msRemaining;
            mHandler.postDelayed(this, tickDelay);
        }
    };

    public KdaClockView(Context ctx) { super(ctx); init(); }
    public KdaClockView(Context ctx, AttributeSet attrs) { super(ctx, attrs); init(); }
    public KdaClockView(Context ctx, AttributeSet attrs, int defStyle) { super(ctx, attrs, defStyle); init(); }

    /**
     * updateTime runs here so text exists before the first layout; its applyLayout call returns
     * early because mHasLayout is still false.
     */
    private void init() {
        mFillPaint.setTypeface(Typeface.DEFAULT);
        mGhostPaint.setTypeface(Typeface.DEFAULT);
        updateTime();
    }

    // ── ClockFace ──

    @Override
    public void setScale(float scale) {
        // Without this check NaN would never equal mScale, so every call would relayout; zero or
        // negative scales would shrink the time to the 24 px floor.
        if (Float.isNaN(scale) || scale <= 0f) {
            scale = 1f;
        }
        if (mScale == scale) {
            return;
        }
        mScale = scale;
        applyLayout();
        invalidate();
    }

    @Override
    public void setColors(int time, int date, int lunar) {
        // The time argument is ignored because the time is always painted with the gradient.
        mDateColor = date;
        mLunarColor = lunar;
        invalidate();
    }
    @Override public void setShowDate(boolean show)  { /* KDA 视觉始终带日期，忽略开关 */ }
    @Override public void setShowLunar(boolean show) { /* KDA 视觉始终带农历，忽略开关 */ }
    @Override public void setStyle2(boolean s2)     { /* 不支持样式2 */ }
    @Override public void setDateGapScale(float s)  { /* 不使用 */ }
    /** 切换 24 小时 / 12 小时显示;时间键置 -1 强制下一次 #updateTime() 重建时间字符串。 */
    @Override public void set24Hour(boolean use24Hour) {
        // Clearing the key guarantees the dirty branch in updateTime, which rebuilds the text and
        // relayouts.
        if (m24Hour == use24Hour) return;
        m24Hour = use24Hour;
        mMinuteKey = -1;
        updateTime();
    }

    /** 切换显示秒;时间键置 -1 强制重建时间字符串。 */
    @Override public void setShowSeconds(boolean showSeconds) {
        // The seconds flag also changes the sample text in applyLayout, so the font size is
        // recomputed through updateTime.
        if (mShowSeconds == showSeconds) return;
        mShowSeconds = showSeconds;
        mMinuteKey = -1;
        updateTime();
    }

    @Override
    public void setContentOffset(float x, float y) {
        // The offset is applied only at draw time, so a redraw is enough and no relayout is
        // needed.
        if (mOffsetX == x && mOffsetY == y) {
            return;
        }
        mOffsetX = x;
        mOffsetY = y;
        invalidate();
    }

    @Override
    public void setTopInset(float topInsetPx) {
        if (mInsetTop == topInsetPx) {
            return;
        }
        // The inset reduces the available height and moves the start of the content down, so
        // layout must run again.
        mInsetTop = topInsetPx;
        applyLayout();
        invalidate();
    }

    @Override
    public float getOffsetX() {
        return mOffsetX;
    }

    @Override
    public float getOffsetY() {
        return mOffsetY;
    }

    @Override
    public float getContentHeight() {
        // Stays 0 until the first layout has run.
        return mTotalH;
    }

    /** 未完成布局时整个视图都算命中。 */
    public boolean hitContent(float touchX, float touchY) {
        if (!mHasLayout || mTimeSize <= 0f) return true;
        // 时间与日期中较宽者,左右各外扩 0.1 倍时间字号
        boolean hasDate = mDateText.length() > 0 || mLunarSeg.length() > 0;
        mFillPaint.setTextSize(mTimeSize);
        float tw = mFillPaint.measureText(mTimeText);
        float dw = 0f;
        if (hasDate) {
            mFillPaint.setTextSize(mDateSize);
            dw = mFillPaint.measureText(mDateText) + mFillPaint.measureText(mLunarSeg);
        }
        // For example, with time size 100, time width 300 and date width 250, half is 150 + 10 =
        // 160 px around the centre.
        float half = Math.max(tw, dw) / 2f + mTimeSize * 0.10f;
        float cx = mW / 2f + mOffsetX;
        // Font ascent is negative, so top lies above the time baseline.
        float top = mTimeBase + mOffsetY + mTimeFm.ascent;
        float bot = hasDate ? mDateBase + mOffsetY + mDateFm.descent : mTimeBase + mOffsetY + mTimeFm.descent;
        return touchX >= (cx - half) && touchX <= (cx + half) && touchY >= top && touchY <= bot;
    }

    @Override
    public void startTicking() {
        // Removing first keeps a second start call from creating two tick chains.
        mHandler.removeCallbacks(mTick);
        mHandler.post(mTick);
    }

    @Override
    public void stopTicking() {
        mHandler.removeCallbacks(mTick);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Ticking starts only when visible; nothing here restarts it on a later visibility change.
        if (getVisibility() == VISIBLE) {
            startTicking();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        stopTicking();
        super.onDetachedFromWindow();
    }

    // ── 内部 ──

    private void updateTime() {
        long now = System.currentTimeMillis();
        mCal.setTimeInMillis(now);
        int h = mCal.get(Calendar.HOUR_OF_DAY);
        int m = mCal.get(Calendar.MINUTE);
        int s = mCal.get(Calendar.SECOND);
        // 24 小时制补零;12 小时制小时不补零,0 点显示为 12
        final String timeStr;
        if (m24Hour) {
            timeStr = mShowSeconds
                    ? String.format(Locale.US, "%02d:%02d:%02d", h, m, s)
                    : String.format(Locale.US, "%02d:%02d", h, m);
        } else {
            // For example, h = 0 gives 12 and h = 13 gives 1.
            int h12 = h % 12; if (h12 == 0) h12 = 12;
            timeStr = mShowSeconds
                    ? String.format(Locale.US, "%d:%02d:%02d", h12, m, s)
                    : String.format(Locale.US, "%d:%02d", h12, m);
        }
        // 时间键:分钟 + 是否显示秒
        int timeKey = (h * 60 + m) * 2 + (mShowSeconds ? 1 : 0);
        boolean dirty = false;
        // With seconds shown, the key changes only once a minute, so the string comparison is what
        // triggers the per-second refresh.
        if (timeKey != mMinuteKey || !timeStr.equals(mTimeText)) {
            mMinuteKey = timeKey;
            mTimeText = timeStr;
            dirty = true;
        }

        int year  = mCal.get(Calendar.YEAR);
        int month = mCal.get(Calendar.MONTH) + 1;
        int day   = mCal.get(Calendar.DAY_OF_MONTH);
        // DAY_OF_WEEK is 1 for Sunday, so subtracting 1 indexes WEEK_FULL from 星期日.
        int wd0   = mCal.get(Calendar.DAY_OF_WEEK) - 1;
        int dayKey = year * 10000 + month * 100 + day;
        if (dayKey != mDayKey) {
            mDayKey = dayKey;

            // 公历："yyyy年MM月dd日 星期X"
            StringBuilder sb = new StringBuilder();
            sb.append(year).append('年');
            if (month < 10) sb.append('0');
            sb.append(month).append('月');
            if (day < 10) sb.append('0');
            sb.append(day).append('日').append(' ');
            // The bounds check leaves the weekday empty instead of throwing on an unexpected
            // value.
            sb.append((wd0 >= 0 && wd0 < WEEK_FULL.length) ? WEEK_FULL[wd0] : "");
            mDateText = sb.toString();

            // 农历
            mLunarSeg = "";
            try {
                LunarCalendar.Info li = LunarCalendar.get(year, month, day);
                if (li != null && li.text != null && li.text.length() > 0) mLunarSeg = li.text;
            } catch (Throwable ignored) { /* 防止农历算法边界异常影响时钟 */ }

            dirty = true;
        }
        // Layout reruns because new text can change the width used by hitContent and the date
        // line.
        if (dirty) { applyLayout(); invalidate(); }
    }

    private void applyLayout() {
        if (!mHasLayout) return;
        float availW = mW - getPaddingLeft() - getPaddingRight();
        float availH = mH - getPaddingTop() - getPaddingBottom() - mInsetTop;
        // A view smaller than its padding and inset keeps the previous sizes and baselines.
        if (availW <= 0 || availH <= 0) return;

        // 时间字号：按可用高度取初值,再用样例文本测宽,限制在可用宽度的 90% 内
        float timeSize = 0.4f * availH * mScale;
        mFillPaint.setTypeface(Typeface.DEFAULT);
        mFillPaint.setTextSize(timeSize);
        // 显示秒时用更宽的样例文本测宽
        String measureSample = mShowSeconds ? "00:00:00" : "00:00";
        float tw = mFillPaint.measureText(measureSample);
        float limit = availW * 0.9f;
        // For example, availH 200 at scale 1 gives 80; if the sample measures 220 against a limit
        // of 180, the size becomes 80 × 180 / 220 ≈ 65.5.
        if (tw > limit && tw > 0) timeSize *= (limit / tw);
        // This floor can push the time past the width limit on very narrow views.
        if (timeSize < 24f) timeSize = 24f;
        mTimeSize = timeSize;
        // The date size is about a quarter of the time size, with its own 12 px floor.
        mDateSize = mTimeSize * 0.254f;
        if (mDateSize < 12f) mDateSize = 12f;

        mFillPaint.setTextSize(mTimeSize);
        mFillPaint.getFontMetrics(mTimeFm);
        float timeH = mTimeFm.descent - mTimeFm.ascent;
        mFillPaint.setTextSize(mDateSize);
        mFillPaint.getFontMetrics(mDateFm);
        // 时间基线与日期基线的间距
        float gap = mTimeSize * 0.466f;
        // The same gap serves as the baseline distance and as the middle term of the total height.
        mTotalH = timeH + gap + (mDateFm.descent - mDateFm.ascent);

        // Centres the block in the area below the padding and inset; when mTotalH exceeds availH,
        // start moves above that area.
        float start = getPaddingTop() + mInsetTop + (availH - mTotalH) / 2f;
        // Subtracting the negative ascent places the time glyph tops at start.
        mTimeBase = start - mTimeFm.ascent;
        mDateBase = mTimeBase + gap;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mW = w; mH = h;
        // A zero-sized layout clears the flag, so drawing stops until a real size arrives.
        mHasLayout = (w > 0 && h > 0);
        applyLayout();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn before the first successful layout.
        if (!mHasLayout || mTimeSize <= 0f) return;
        float cx = mW / 2f + mOffsetX;
        float timeY = mTimeBase + mOffsetY;

        drawKda(canvas, mTimeText, cx, timeY, mTimeSize);

        if (mDateText.length() > 0 || mLunarSeg.length() > 0) {
            drawDateLine(canvas, cx, mDateBase + mOffsetY, mDateSize);
        }
    }

    /** 日期+农历单行居中，日期与农历各用独立颜色（不用渐变）。 */
    private void drawDateLine(Canvas canvas, float cx, float baseY, float dateSize) {
        // Left alignment is needed here because sx is computed as the left edge; drawKda switches
        // the same paint to centre alignment.
        mFillPaint.setTextSize(dateSize);
        mFillPaint.setTextAlign(Paint.Align.LEFT);
        mFillPaint.setStyle(Paint.Style.FILL);
        float wDate  = mFillPaint.measureText(mDateText);
        // The gap is added only when a lunar segment exists, so the date alone stays centred.
        float gap = dateSize * 0.90f;
        float wLunar = (mLunarSeg.length() > 0) ? mFillPaint.measureText(mLunarSeg) : 0f;
        float total  = wDate + (wLunar > 0 ? gap + wLunar : 0);
        float sx     = cx - total / 2f;

        // Clears any shader so the date colours are not tinted by a gradient.
        mFillPaint.setShader(null);
        mFillPaint.setColor(mDateColor);
        canvas.drawText(mDateText, sx, baseY, mFillPaint);
        if (wLunar > 0) {
            mFillPaint.setColor(mLunarColor);
            canvas.drawText(mLunarSeg, sx + wDate + gap, baseY, mFillPaint);
        }
    }

    /**
     * KDA 渲染：青/紫/粉重影 → 渐变填充 → 白细描边。
     */
    private void drawKda(Canvas canvas, String text, float cx, float baseY, float size) {
        if (text == null || text.length() == 0) return;
        float dm = getResources().getDisplayMetrics().density;
        // For example, size 100 gives a 1.15 px horizontal offset; the 1 px minimum keeps small
        // text visibly doubled.
        float off = Math.max(1f, size * 0.0115f);
        float off2 = Math.max(1f, size * 0.0106f);

        // 1) 重影（青 → 紫 → 粉）
        mGhostPaint.setTextSize(size);
        mGhostPaint.setTextAlign(Paint.Align.CENTER);
        mGhostPaint.setStyle(Paint.Style.FILL);
        mGhostPaint.setShader(null);
        mGhostPaint.setTypeface(Typeface.DEFAULT);
        // The cyan and purple copies sit on either side and the pink copy sits below, all drawn
        // before the fill covers their centre.
        mGhostPaint.setColor(GHOST_CYAN);   canvas.drawText(text, cx - off, baseY, mGhostPaint);
        mGhostPaint.setColor(GHOST_PURPLE); canvas.drawText(text, cx + off, baseY, mGhostPaint);
        mGhostPaint.setColor(GHOST_PINK);   canvas.drawText(text, cx,        baseY + off2, mGhostPaint);

        // 2) 渐变填充
        mFillPaint.setTextSize(size);
        mFillPaint.setTextAlign(Paint.Align.CENTER);
        mFillPaint.setTypeface(Typeface.DEFAULT);
        mFillPaint.setStyle(Paint.Style.FILL);
        // getGradient measures the text with mFillPaint, so the text size set above must already
        // be in place.
        mFillPaint.setShader(getGradient(text, cx, baseY, size));
        mFillPaint.setColor(0xFFFFFFFF);
        canvas.drawText(text, cx, baseY, mFillPaint);

        // 3) 白细描边
        mFillPaint.setShader(null);
        mFillPaint.setStyle(Paint.Style.STROKE);
        float strokeDp;
        int alpha;
        // The thresholds are text sizes in pixels; larger text gets a thicker, more opaque
        // outline.
        if (size >= 80f)      { strokeDp = 0.92f; alpha = 104; }
        else if (size >= 30f) { strokeDp = 0.62f; alpha = 88; }
        else                  { strokeDp = 0.42f; alpha = 88; }
        // strokeDp is multiplied by screen density to get pixels, with 1 px as the minimum width.
        mFillPaint.setStrokeWidth(Math.max(1f, strokeDp * dm));
        mFillPaint.setColor(Color.argb(alpha, 255, 255, 255));
        canvas.drawText(text, cx, baseY, mFillPaint);
        // Leaves the shared paint in fill style after the stroke pass.
        mFillPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * The gradient runs diagonally from the text's left edge at one size above the baseline to its
     * right edge at 0.12 size below. Instances are cached under the integer-truncated bounds. The
     * map is cleared once it holds more than 64 entries, so it never exceeds 65 after a put.
     */
    private LinearGradient getGradient(String text, float cx, float cy, float size) {
        mFillPaint.setTextAlign(Paint.Align.CENTER);
        float half = mFillPaint.measureText(text) / 2f;
        float l = cx - half, r = cx + half;
        float t = cy - size, b = cy + size * 0.12f;
        String key = (int) l + "|" + (int) t + "|" + (int) r + "|" + (int) b;
        LinearGradient g = mGradCache.get(key);
        if (g == null) {
            g = new LinearGradient(l, t, r, b, GRAD_COLORS, GRAD_POS, Shader.TileMode.CLAMP);
            if (mGradCache.size() > 64) mGradCache.clear();
            mGradCache.put(key, g);
        }
        return g;
    }
}
