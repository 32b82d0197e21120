/*
 * Draws a large centred digital clock with a date row (month and day, weekday, lunar text) either
 * above the time or, in style2, below it. A main-thread Handler runnable calls updateTime each
 * second or minute, and updateTime re-runs applySizes only when the date, weekday or lunar text
 * changes. applySizes derives font sizes from the view height, top inset and scale.
 * applyAndMeasure then fits both rows to 90% of the width and computes the ink-based gap and total
 * height. onDraw uses those values to place both baselines around the vertical centre plus the
 * content offset.
 */
package com.garnevel.carglass.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.garnevel.carglass.util.LunarCalendar;

import java.util.Calendar;
import java.util.Locale;

/**
 * 大号数字时钟（全局居中）。
 *   第一行：HH:MM + 半透明秒（如 10:32:46）
 *   第二行：M月D日  周X  农历X  （农历重点日高亮）
 * style2 时两行对调：时间在上，日期在下。
 */
public class ClockView extends View implements ClockFace {

    /**
     * Indexed by DAY_OF_WEEK minus 1, so index 0 is Sunday.
     */
    private static final String[] WEEK_SHORT = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};

    // ---- 绘制 ----
    private final Paint mTimePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Sized at 0.38 of the time size and drawn directly after HH:MM on the same baseline.
     */
    private final Paint mSecPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDatePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mWeekPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLunarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Bound to the main looper, so mTick and its invalidate run on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * A single instance reused by every updateTime call; it reads fields in the default time zone.
     */
    private final Calendar mCalendar = Calendar.getInstance();

    private boolean m24Hour = true;
    private boolean mShowSeconds = true;
    /**
     * True while mTick is scheduled; setShowSeconds reads it to decide whether to reschedule.
     */
    private boolean mTicking;
    private boolean mStyle2 = false;
    private boolean mShowDate = true;

    // ---- 文本（按变更重算）----
    private String mTimeText = "", mSecText = "", mDateText = "", mWeekText = "", mLunarText = "";
    // ---- 缩放 ----
    private float mScale = 1f;

    private final Paint.FontMetrics mTimeFm = new Paint.FontMetrics();
    private final Paint.FontMetrics mDateFm = new Paint.FontMetrics();
    private final Rect mTmpBounds = new Rect();
    /**
     * Set only by onSizeChanged with both sides positive; onDraw and the relayout in updateTime
     * wait on it.
     */
    private boolean mHasLayout;
    private int mW, mH;
    /**
     * mInsetTop shrinks the available height and moves the drawing centre down by half its value;
     * the offsets only shift drawing.
     */
    private float mInsetTop, mOffsetX, mOffsetY;
    private float mDateGapScale = 1f;
    private float mTimeSize;
    private float mDateSize, mWeekSize, mLunarSize;
    private float mWeekGap, mLunarGap;
    private float mRowGap, mDateBlockH;
    // 时间行与日期行之间的间距（按墨迹计算，可为负）
    private float mGap;
    /**
     * mTotalH is date block plus gap plus time line height, or time height alone when the date is
     * hidden; it stays 0 before the first measure.
     */
    private float mTotalH, mTimeH;
    private float mDateH;
    // 时间文字墨迹顶 / 日期文字墨迹底（相对基线）
    private float mTimeInkTop;
    private float mBottomInkBottom;

    public float getContentHeight() { return mTotalH; }

    public float getDateGapScale() { return mDateGapScale; }

    public boolean isStyle2() { return mStyle2; }

    private int mTimeColor = 0xFFFFFFFF;
    /**
     * Same alpha as the fallback setColors uses for an opaque date colour.
     */
    private int mDateColor = 0xD9FFFFFF;
    // 农历配色：重点日（mLunarHighlight 由 LunarCalendar 判定）用高亮色
    private int mLunarColor = 0xBFFFFFFF;
    private int mLunarHighlightColor = 0xFFFFFFFF;
    private boolean mLunarHighlight;

    @Override
    public void setDateGapScale(float gapScale) {
        // 数值卫生：NaN 或 <0.05 回退到最小值 0.05f，上限 8f
        if (Float.isNaN(gapScale) || gapScale < 0.05f) gapScale = 0.05f;
        else if (gapScale > 8f) gapScale = 8f;
        // Unchanged values return early to skip a relayout; the scale multiplies the base gap in
        // applyAndMeasure.
        if (mDateGapScale == gapScale) return;
        mDateGapScale = gapScale;
        applySizes();
        invalidate();
    }

    @Override
    public void setScale(float scale) {
        // Not clamped; a scale of 0 makes every text size 0, because even the 22px date floor is
        // multiplied by it.
        this.mScale = scale;
        applySizes();
        invalidate();
    }

    @Override
    public void setColors(int timeColor, int dateColor, int lunarColor) {
        mTimeColor = timeColor;
        // Opaque inputs fall back to fixed alphas, others are scaled, e.g. date alpha 0x80 (128) ×
        // 0.85 gives 108.
        mDateColor = withAlpha(dateColor, scaleAlpha(dateColor, 0.85f, 0xD9));
        mLunarColor = withAlpha(lunarColor, scaleAlpha(lunarColor, 0.75f, 0xBF));
        // 农历高亮色固定纯白
        mLunarHighlightColor = 0xFFFFFFFF;
        applyPaintColors();
        invalidate();
    }

    private void applyPaintColors() {
        mTimePaint.setColor(mTimeColor);
        // 秒 = 时钟颜色，透明度 ×0.6
        mSecPaint.setColor(withAlpha(mTimeColor, (int) (alpha(mTimeColor) * 0.6f)));
        mDatePaint.setColor(mDateColor);
        // The weekday shares the date colour, so after setColors it no longer keeps its init alpha
        // of 0x9C.
        mWeekPaint.setColor(mDateColor);
        mLunarPaint.setColor(mLunarColor);
    }

    public ClockView(Context context) { super(context); init(context); }
    public ClockView(Context context, AttributeSet attrs) { super(context, attrs); init(context); }
    public ClockView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); init(context); }

    /**
     * Sets the typeface and default colours on all five paints, adds shadows, then fills the text;
     * no sizing happens here because mHasLayout is still false.
     */
    private void init(Context ctx) {
        Typeface tf = null;
        try { tf = Typeface.create("sans-serif-light", Typeface.NORMAL); } catch (Exception ignored) { }
        // The null check covers both an exception and a null result from create.
        if (tf == null) tf = Typeface.DEFAULT;
        mTimePaint.setTypeface(tf);
        mSecPaint.setTypeface(tf);
        mDatePaint.setTypeface(tf);
        mWeekPaint.setTypeface(tf);
        mLunarPaint.setTypeface(tf);
        mTimePaint.setColor(0xFFFFFFFF);  // HH:MM
        mSecPaint.setColor(0x99FFFFFF);   // 秒
        mDatePaint.setColor(0xD9FFFFFF);  // 日期
        mWeekPaint.setColor(0x9CFFFFFF);  // 星期
        mLunarPaint.setColor(0xBFFFFFFF); // 农历
        // Every paint except the seconds paint gets a shadow.
        mTimePaint.setShadowLayer(14f, 0, 3f, 0x33000000);
        mDatePaint.setShadowLayer(6f, 0, 1f, 0x33000000);
        mWeekPaint.setShadowLayer(6f, 0, 1f, 0x33000000);
        mLunarPaint.setShadowLayer(6f, 0, 1f, 0x33000000);
        updateTime();
    }

    @Override
    public float getOffsetX() { return mOffsetX; }
    @Override
    public float getOffsetY() { return mOffsetY; }

    @Override
    public void setContentOffset(float x, float y) {
        // Offsets only move drawing, so a change needs a redraw but no relayout.
        if (mOffsetX == x && mOffsetY == y) return;
        mOffsetX = x;
        mOffsetY = y;
        invalidate();
    }

    // ========== 布局 ==========
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mW = w;
        mH = h;
        mHasLayout = w > 0 && h > 0;
        applySizes();
    }

    private void applySizes() {
        // Before the first onSizeChanged there is nothing to size against.
        if (mW <= 0 || mH <= 0) return;
        float avail = mH - getPaddingTop() - getPaddingBottom() - mInsetTop;
        // Example: mH 400 with a 350px inset leaves 50, which is raised to the 140px floor.
        if (avail < mH * 0.35f) avail = mH * 0.35f;
        // Example: avail 400 and scale 1 give time 216 and date max(22, 34) = 34.
        mTimeSize = 0.54f * avail * mScale;
        float dateSize = Math.max(22f, 0.085f * avail) * mScale;
        mDateSize = dateSize;
        mWeekSize = dateSize;
        mLunarSize = mShowLunar ? dateSize : 0f;
        if (!mShowDate) {
            mDateSize = 0f;
            mWeekSize = 0f;
            mLunarSize = 0f;
        }
        applyAndMeasure();

        // 总高超出可用高度：先逐步缩小时间字号（不低于下限），仍超出再整体等比缩小
        float maxH = 0.94f * avail;
        float minTimeSize = avail * 0.28f * mScale;
        // Each pass removes the overshoot from the time size but never goes below
        // 0.28·avail·scale, e.g. maxH 376 and total 400 take 24 off; whatever still overflows is
        // handled by the uniform factor below.
        for (int i = 0; i < 3; i++) {
            // The negated comparisons also stop the loop when mTotalH is NaN.
            if (!(mTotalH > maxH) || !(mTotalH > 0f)) break;
            float room = mTimeSize - minTimeSize;
            if (room <= 0.5f) break;
            mTimeSize = mTimeSize - Math.min(mTotalH - maxH, room);
            applyAndMeasure();
        }
        if (mTotalH > maxH && mTotalH > 0f) {
            float k = maxH / mTotalH;
            mTimeSize *= k;
            mDateSize *= k;
            mWeekSize *= k;
            mLunarSize *= k;
            applyAndMeasure();
        }
    }

    /**
     * Order matters: sizes are applied, the width limits may shrink them, and only then are font
     * metrics and ink bounds read.
     */
    private void applyAndMeasure() {
        mTimePaint.setTextSize(mTimeSize);
        mDatePaint.setTextSize(mDateSize);
        mWeekPaint.setTextSize(mWeekSize);
        mLunarPaint.setTextSize(mLunarSize);
        mSecPaint.setTextSize(mTimeSize * 0.38f);
        // Gaps are 26% of the date size but at least 4px, e.g. 34 → 8.84.
        mLunarGap = mWeekGap = Math.max(mDateSize * 0.26f, 4f);
        float maxW = mW * 0.9f;

        // 第一行按 "00:00:00" 的宽度限宽
        float timeW = mTimePaint.measureText("00:00") + mSecPaint.measureText(":00");
        if (mTimeSize > 0f && timeW > maxW) {
            mTimeSize = mTimeSize * (maxW / timeW);
            mTimePaint.setTextSize(mTimeSize);
            mSecPaint.setTextSize(mTimeSize * 0.38f);
        }

        // With the date hidden, the height is just the time line and the date paints are zeroed.
        if (!mShowDate) {
            mTimePaint.getFontMetrics(mTimeFm);
            mTimeH = mTimeFm.descent - mTimeFm.ascent;
            mDatePaint.setTextSize(0f);
            mWeekPaint.setTextSize(0f);
            mLunarPaint.setTextSize(0f);
            mDatePaint.getFontMetrics(mDateFm);
            mDateH = 0f;
            mRowGap = 0f;
            mDateBlockH = 0f;
            mGap = 0f;
            mTotalH = mTimeH;
            return;
        }

        // 第二行（日期 + 星期 + 农历）超宽时等比缩小
        boolean lunarShown = mShowLunar && mLunarSize > 0f && mLunarText.length() > 0;
        float dateW = mDatePaint.measureText(mDateText)
                + (mWeekText.length() > 0 ? mWeekGap + mWeekPaint.measureText(mWeekText) : 0f)
                + (lunarShown ? mLunarGap + mLunarPaint.measureText(mLunarText) : 0f);
        if (mDateSize > 0f && dateW > maxW) {
            // One factor shrinks date, weekday and lunar together, and the gaps are recomputed
            // from the new date size.
            float k = maxW / dateW;
            mDateSize *= k;
            mWeekSize *= k;
            mLunarSize *= k;
            mDatePaint.setTextSize(mDateSize);
            mWeekPaint.setTextSize(mWeekSize);
            mLunarPaint.setTextSize(mLunarSize);
            mLunarGap = mWeekGap = Math.max(mDateSize * 0.26f, 4f);
        }

        mTimePaint.getFontMetrics(mTimeFm);
        mDatePaint.getFontMetrics(mDateFm);
        mTimeH = mTimeFm.descent - mTimeFm.ascent;
        mDateH = mDateFm.descent - mDateFm.ascent;
        mRowGap = 0f;
        mDateBlockH = mDateH;

        // 两行间距按文字墨迹（而非行高）计算
        String inkText = mTimeText.length() > 0 ? mTimeText : "00:00";
        mTimePaint.getTextBounds(inkText, 0, inkText.length(), mTmpBounds);
        mTimeInkTop = mTmpBounds.top;
        mDatePaint.getTextBounds(mDateText, 0, mDateText.length(), mTmpBounds);
        mBottomInkBottom = mTmpBounds.bottom;
        float gap = Math.max(Math.max(mTimeSize * 0.09f, 6f) * mDateGapScale, 1f);
        // Tracing onDraw's default order, the space from date ink bottom to time ink top works out
        // to exactly gap, e.g. time 216 and gap scale 1 give 19.44px.
        mGap = gap - mDateFm.descent + mTimeFm.ascent - mTimeInkTop + mBottomInkBottom;
        float minGap = -mTimeH * 0.3f;
        // A negative gap lets the rows overlap, but never by more than 30% of the time line
        // height.
        if (mGap < minGap) mGap = minGap;
        mTotalH = mDateBlockH + mGap + mTimeH;
    }

    // ========== 绘制 ==========
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mHasLayout) return;
        float centerX = getWidth() / 2f + mOffsetX;
        // Centre of the padded area below the inset, moved by the offset, then raised by half the
        // content height to get the block top.
        float top = (getPaddingTop() + mInsetTop + (getHeight() - getPaddingBottom())) / 2f + mOffsetY - mTotalH / 2f;
        float timeBaseline;
        float dateBaseline;
        // style2 puts the time line first and the date below it; otherwise the date block sits at
        // the top.
        if (mStyle2) {
            timeBaseline = top - mTimeFm.ascent;
            dateBaseline = top + mTimeH + mGap - mDateFm.ascent;
        } else {
            dateBaseline = top - mDateFm.ascent;
            timeBaseline = top + mDateBlockH + mGap - mTimeFm.ascent;
        }

        float secW = mSecText.length() > 0 ? mSecPaint.measureText(mSecText) : 0f;
        float timeW = mTimePaint.measureText(mTimeText);
        // HH:MM and seconds are centred as one run, so the seconds move the minutes left.
        float timeX = centerX - (timeW + secW) / 2f;
        canvas.drawText(mTimeText, timeX, timeBaseline, mTimePaint);
        if (secW > 0f) {
            canvas.drawText(mSecText, timeX + timeW, timeBaseline, mSecPaint);
        }

        if (mShowDate) {
            float dateW = mDatePaint.measureText(mDateText);
            boolean lunarShown = mShowLunar && mLunarText.length() > 0;
            float weekW = mWeekText.length() > 0 ? mWeekPaint.measureText(mWeekText) : 0f;
            float lunarW = lunarShown ? mLunarPaint.measureText(mLunarText) : 0f;
            // The whole date row, including gaps, is centred on centerX.
            float x = centerX - ((mWeekText.length() > 0 ? mWeekGap + weekW : 0f) + dateW
                    + (lunarShown ? mLunarGap + lunarW : 0f)) / 2f;
            canvas.drawText(mDateText, x, dateBaseline, mDatePaint);
            x += dateW;
            if (mWeekText.length() > 0) {
                x += mWeekGap;
                canvas.drawText(mWeekText, x, dateBaseline, mWeekPaint);
                x += weekW;
            }
            if (lunarShown) {
                x += mLunarGap;
                // The colour is chosen at draw time, so a highlight change needs only an
                // invalidate.
                mLunarPaint.setColor(mLunarHighlight ? mLunarHighlightColor : mLunarColor);
                canvas.drawText(mLunarText, x, dateBaseline, mLunarPaint);
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        startTicking();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removing callbacks stops the runnable from rescheduling itself while the view is
        // detached.
        mHandler.removeCallbacks(mTick);
        mTicking = false;
    }

    // ========== ClockFace 接口 ==========
    @Override
    public void startTicking() { stopTicking(); mTicking = true; mHandler.post(mTick); }

    @Override
    public void stopTicking() { mHandler.removeCallbacks(mTick); mTicking = false; }

    @Override
    public void set24Hour(boolean is24) { m24Hour = is24; updateTime(); invalidate(); }

    /**
     * Restarting through startTicking, which first cancels the pending tick, realigns the next
     * tick to the new second or minute period.
     */
    @Override
    public void setShowSeconds(boolean show) { mShowSeconds = show; updateTime(); invalidate(); if (mTicking) startTicking(); }

    @Override
    public void setShowDate(boolean show) {
        // Unchanged values return early; a change resizes because hiding the date frees height for
        // the time.
        if (mShowDate == show) return;
        mShowDate = show;
        applySizes();
        invalidate();
    }

    @Override
    public void setStyle2(boolean style2) {
        if (mStyle2 == style2) return;
        mStyle2 = style2;
        applySizes();
        invalidate();
    }

    // 显示秒时对齐到整秒，否则对齐到整分
    private final Runnable mTick = new Runnable() {
        @Override public void run() {
            updateTime();
            invalidate();
            long now = System.currentTimeMillis();
            // Example: now % 1000 = 730 gives 270ms, plus 10, so the tick lands just past the
            // boundary and reads the new second.
            long delay = mShowSeconds ? (1000 - now % 1000) : (60000 - now % 60000);
            mHandler.postDelayed(this, delay + 10);
        }
    };

    private void updateTime() {
        // Reads the wall clock on every call, so the text is correct even when a tick runs late.
        long now = System.currentTimeMillis();
        mCalendar.setTimeInMillis(now);
        int h = mCalendar.get(Calendar.HOUR_OF_DAY);
        int min = mCalendar.get(Calendar.MINUTE);
        int sec = mCalendar.get(Calendar.SECOND);

        // 第一行：HH:MM + 秒
        String time;
        if (m24Hour) {
            time = String.format(Locale.getDefault(), "%02d:%02d", h, min);
        } else {
            // Hour 0 shows as 12 and 13 as 1, without a leading zero or AM/PM marker.
            int h12 = h % 12;
            if (h12 == 0) h12 = 12;
            time = String.format(Locale.getDefault(), "%d:%02d", h12, min);
        }
        mTimeText = time;
        // Seconds carry their own colon so they can be drawn in a separate paint.
        mSecText = mShowSeconds ? String.format(Locale.getDefault(), ":%02d", sec) : "";

        // 日期（变化才重排）
        int y = mCalendar.get(Calendar.YEAR);
        int m = mCalendar.get(Calendar.MONTH) + 1;
        int d = mCalendar.get(Calendar.DAY_OF_MONTH);
        int wd = mCalendar.get(Calendar.DAY_OF_WEEK) - 1;   // 0=日
        String week = (wd >= 0 && wd < WEEK_SHORT.length) ? WEEK_SHORT[wd] : "";
        String date = m + "月" + d + "日";

        boolean changed = false;
        if (!date.equals(mDateText)) { mDateText = date; changed = true; }
        if (!week.equals(mWeekText)) { mWeekText = week; changed = true; }

        // 农历：按日变化才重算
        int ymd = y * 10000 + m * 100 + d;
        if (ymd != mLunarKey) {
            mLunarKey = ymd;
            String lunarShort = "";
            // With lunar off the text becomes empty and mLunarHighlight keeps its last value.
            if (mShowLunar) {
                LunarCalendar.Info info = LunarCalendar.get(y, m, d);
                if (info != null) {
                    lunarShort = info.text;
                    // Drops a leading two-character "农历" prefix, because the row has no room for
                    // it.
                    if (lunarShort.startsWith("农历")) lunarShort = lunarShort.substring(2);
                    mLunarHighlight = info.hasHighlight();
                } else {
                    mLunarHighlight = false;
                }
            }
            if (!lunarShort.equals(mLunarText)) {
                mLunarText = lunarShort;
                changed = true;
            }
        }
        // Changes to the time text alone never trigger a relayout; only date, weekday or lunar
        // text changes do, and only once the view has a size.
        if (changed && mHasLayout) applySizes();
    }

    /**
     * -1 cannot match any y*10000+m*100+d key, so the first updateTime always computes the lunar
     * text.
     */
    private int mLunarKey = -1;   // 上次算农历的 ymd，变化才重算
    private boolean mShowLunar = true;

    @Override
    public void setShowLunar(boolean show) {
        if (mShowLunar == show) return;
        mShowLunar = show;
        mLunarKey = -1;   // 强制下次 updateTime 重算农历
        updateTime();
        // updateTime may already have resized, but it skips that when the text did not change, so
        // this covers the size change from mLunarSize.
        if (mHasLayout) applySizes();
        invalidate();
    }
    /**
     * The unsigned shift keeps alpha in 0–255 for colours with the top bit set.
     */
    private static int alpha(int c) { return (c >>> 24) & 0xFF; }
    /**
     * Clamps alpha to 0–255 and keeps the RGB bits.
     */
    private static int withAlpha(int c, int a) { return (Math.max(0, Math.min(255, a)) << 24) | (c & 0x00FFFFFF); }
    /**
     * 若输入透明度非 0xFF，按 factor 缩放；否则返回 fallback。
     */
    private static int scaleAlpha(int argb, float factor, int fallback) {
        int a = alpha(argb);
        // Example: alpha 0xFF returns the fallback, while 0x80 with factor 0.75 returns 96.
        return a == 0xFF ? fallback : (int) (a * factor);
    }

    @Override
    public void setTopInset(float px) {
        // A change alters the available height, so it triggers a full resize.
        if (mInsetTop == px) return;
        mInsetTop = px;
        applySizes();
        invalidate();
    }

    // 暗色提亮、亮色压暗（按感知亮度 < 200 判断）
    private static int emphasize(int c) {
        // Uses weighted RGB luma, e.g. pure red gives 255·299/1000 = 76, below 200, so it is
        // lightened.
        int luma = (((c >> 16) & 0xFF) * 299 + ((c >> 8) & 0xFF) * 587 + (c & 0xFF) * 114) / 1000;
        return luma < 200 ? lighten(c, 0.35f) : darken(c, 0.38f);
    }

    private static int lighten(int c, float k) {
        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
        // The output is always opaque; each channel moves k of the way to 255, e.g. 0 with k 0.35
        // → 89.
        return 0xFF000000 | ((int) (r + (255 - r) * k) << 16)
                | ((int) (g + (255 - g) * k) << 8) | (int) (b + (255 - b) * k);
    }
    private static int darken(int c, float k) {
        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
        // The output is always opaque; each channel is multiplied by 1 − k, e.g. 255 with k 0.38 →
        // 158.
        return 0xFF000000 | ((int) (r * (1 - k)) << 16)
                | ((int) (g * (1 - k)) << 8) | (int) (b * (1 - k));
    }

}
