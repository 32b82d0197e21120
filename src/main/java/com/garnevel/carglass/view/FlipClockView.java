/*
 * Shows a flip clock: hours, minutes and optional seconds on flip cards in one row, and below it
 * three glass cards for the solar date, the weekday and an optional lunar date. A main-thread tick
 * calls updateTime just after each second or minute boundary. updateTime pushes zero-padded
 * strings into each FlipDigit, which animates a two-phase flap over FLIP_MS. Sizing runs in
 * onMeasure or onSizeChanged: computeSizes derives card sizes from the view size, then layoutCards
 * applies them and calls solveDateMetrics, which packs a row count and a text size into one int.
 * mSized records that sizing has happened, and updateTime sizes lazily if it has not.
 */
package com.garnevel.carglass.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnevel.carglass.glass.GlassCardView;
import com.garnevel.carglass.util.LunarCalendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The time row and date row sit in a centred vertical mInner. Scale and offset are applied to
 * mInner as view transforms, so the frame's own measured size never changes with them.
 */
public class FlipClockView extends FrameLayout implements ClockFace {

    /**
     * Width divided by height of a time card, so a card 80 px wide is 100 px tall.
     */
    private static final float CARD_ASPECT = 0.8f;
    /**
     * Duration of a whole flip; each of its two halves takes 170 ms.
     */
    private static final long FLIP_MS = 340L;

    private int mTimeColor = Color.WHITE;
    private int mDateColor = 0xD9FFFFFF;
    private int mLunarColor = 0xBFFFFFFF;
    private float mScale = 1f;
    private float mOffX = 0f, mOffY = 0f;

    /**
     * Written by computeSizes. mRowW is the explicit pixel width given to the time row, and the
     * date row is fitted to it.
     */
    private int mTimeCardW, mTimeCardH, mColonSize;
    private float mRowW;

    private boolean m24 = true;
    private boolean mShowSec = true;
    private boolean mShowLunar = true;
    private boolean mShowDate = true;
    private boolean mHideCaption = false;
    /**
     * Row count (1 or 2) decoded from solveDateMetrics; above 1, weekday and lunar values are
     * joined with a newline instead of concatenated.
     */
    private int mDateRows = 1;
    /**
     * Reused for every tick and reset to the current time in updateTime.
     */
    private final Calendar mCal = Calendar.getInstance();
    /**
     * Set once computeSizes has run with positive dimensions; the gap setters relayout immediately
     * only when it is set and otherwise just request a layout.
     */
    private boolean mSized;
    /**
     * Tracks whether the tick loop should be running, so setShowSeconds can restart it with the
     * new period.
     */
    private boolean mTicking;

    /**
     * Holds year*10000 + month*100 + day of the last lunar lookup, so the lookup runs once per
     * day; -1 never matches a real key and forces a fresh lookup.
     */
    private int mLunarKey = -1;
    private String mLunarText = "";
    /**
     * True when LunarCalendar flags the day; the lunar value is then drawn opaque white whatever
     * mLunarColor is.
     */
    private boolean mLunarHi;

    private LinearLayout mInner;
    private LinearLayout mTimeRow;
    private FlipCard mHour, mMin, mSec;
    private TextView mColon1, mColon2;
    private LinearLayout mDateRow;
    private GlassCardView mCardSolar, mCardWeek, mCardLunar;
    private TextView mValSolar, mValWeek, mValLunar;
    private TextView mCapSolar, mCapWeek, mCapLunar;
    private float mAvailW;

    /**
     * Indexed by DAY_OF_WEEK - 1, because Calendar numbers Sunday as 1 and Saturday as 7.
     */
    private static final String[] WEEK_FULL =
            {"星期日","星期一","星期二","星期三","星期四","星期五","星期六"};

    /**
     * Bound to the main looper, so every tick and every view update it drives runs on the UI
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mTick = new Runnable() {
        @Override public void run() {
            updateTime();
            long now = System.currentTimeMillis();
            long period = mShowSec ? 1000L : 60000L;
            // Time left to the next boundary: at a millisecond remainder of 345 with seconds
            // shown, the wait is 1000 - 345 = 655 ms.
            long wait = period - (now % period);
            // The extra 6 ms lands the post just past the boundary, so Calendar reads the new
            // second rather than the last one.
            mHandler.postDelayed(this, wait + 6);
        }
    };

    public FlipClockView(Context c) { super(c); init(c); }
    public FlipClockView(Context c, AttributeSet a) { super(c, a); init(c); }
    public FlipClockView(Context c, AttributeSet a, int s) { super(c, a); init(c); }

    /**
     * Stores the colours so views built later pick them up, then recolours the existing views.
     * Captions take the date colour with its alpha replaced. The lunar value stays opaque white
     * while the day is highlighted.
     */
    @Override public void setColors(int time, int date, int lunar) {
        mTimeColor = time; mDateColor = date; mLunarColor = lunar;
        if (mHour != null) mHour.digit.setColor(time);
        if (mMin  != null) mMin.digit.setColor(time);
        if (mSec  != null) mSec.digit.setColor(time);
        if (mColon1 != null) mColon1.setTextColor(time);
        if (mColon2 != null) mColon2.setTextColor(time);
        if (mValSolar != null) mValSolar.setTextColor(date);
        if (mValWeek  != null) mValWeek.setTextColor(date);
        // Alpha is replaced, not multiplied: 0xD9FFFFFF becomes 0x9CFFFFFF, since 156 is 0x9C.
        int cap = withAlpha(date, 156);
        if (mCapSolar != null) mCapSolar.setTextColor(cap);
        if (mCapWeek  != null) mCapWeek.setTextColor(cap);
        if (mCapLunar != null) mCapLunar.setTextColor(cap);
        if (mValLunar != null) mValLunar.setTextColor(mLunarHi ? 0xFFFFFFFF : lunar);
    }

    @Override public void setShowLunar(boolean s) {
        if (mShowLunar == s) return;
        mShowLunar = s;
        // Resetting the key makes updateTime redo the lunar lookup. Turning the setting on fills
        // the text, and turning it off clears it to an empty string.
        mLunarKey = -1;
        updateTime();
    }

    @Override public void setShowDate(boolean s) {
        if (mShowDate == s) return;
        mShowDate = s;
        // Only toggles visibility; card sizes and text sizes are not recomputed.
        if (mDateRow != null) mDateRow.setVisibility(s ? View.VISIBLE : View.GONE);
    }

    /**
     * Caption visibility changes the height share that solveDateMetrics gives the value text (92%
     * of the column without captions, 62% with), so the cards are laid out again.
     */
    public void setHideCaption(boolean hide) {
        if (mHideCaption == hide) return;
        mHideCaption = hide;
        applyCaptionVisibility();
        layoutCards();
        invalidate();
    }

    public boolean isHideCaption() { return mHideCaption; }

    /**
     * Reports 0 until mInner has been laid out.
     */
    @Override public float getContentHeight() { return mInner != null ? mInner.getHeight() : 0; }

    private static final float MIN_SCALE = 0.05f;
    private static final float MAX_SCALE = 8f;
    private float mRowGapScale = 1f;
    private float mDateHSpaceScale = 1f;

    /**
     * Clamps to [0.05, 8], with NaN mapped to 0.05. The value scales the vertical gap between rows
     * (0.14 time-card heights per unit) and enters computeSizes' height budget, so sizes are
     * recomputed from the current dimensions when they are known.
     */
    @Override public void setDateGapScale(float s) {
        if (Float.isNaN(s) || s < MIN_SCALE) s = MIN_SCALE; else if (s > MAX_SCALE) s = MAX_SCALE;
        if (mRowGapScale == s) return;
        mRowGapScale = s;
        if (mSized) { computeSizes(getWidth(), getHeight()); layoutCards(); } else requestLayout();
    }

    public float getDateGapScale() { return mRowGapScale; }

    /**
     * Clamps to [0.5, 1.5], with NaN mapped to 0.5. The value multiplies the horizontal margin
     * around each date card in layoutCards.
     */
    public void setDateHSpaceScale(float s) {
        if (Float.isNaN(s) || s < 0.5f) s = 0.5f; else if (s > 1.5f) s = 1.5f;
        if (mDateHSpaceScale == s) return;
        mDateHSpaceScale = s;
        if (mSized) { computeSizes(getWidth(), getHeight()); layoutCards(); } else requestLayout();
    }

    public float getDateHSpaceScale() { return mDateHSpaceScale; }

    /**
     * Clamps alpha to 0..255 and keeps only the RGB bits of argb.
     */
    private static int withAlpha(int argb, int alpha) {
        if (alpha < 0) alpha = 0; else if (alpha > 255) alpha = 255;
        return (alpha << 24) | (argb & 0x00FFFFFF);
    }

    /**
     * setStyle2 and setTopInset have no effect on this face.
     */
    @Override public void setStyle2(boolean s) { }
    @Override public void set24Hour(boolean b) { m24 = b; updateTime(); }
    /**
     * Restarting the loop realigns it to the new period at once, instead of waiting out a pending
     * wait of up to a minute.
     */
    @Override public void setShowSeconds(boolean s) { mShowSec = s; if (mTicking) startTicking(); else updateTime(); }
    @Override public void setScale(float s) { mScale = s; applyScale(); }
    @Override public void setContentOffset(float x, float y) { mOffX = x; mOffY = y; applyOffset(); }
    @Override public float getOffsetX() { return mOffX; }
    @Override public float getOffsetY() { return mOffY; }
    @Override public void setTopInset(float pixels) { }

    @Override public void startTicking() {
        // Removing pending callbacks first keeps repeated calls from running two loops; the post
        // then runs the first tick immediately.
        mHandler.removeCallbacks(mTick);
        mTicking = true;
        mHandler.post(mTick);
    }
    @Override public void stopTicking() { mTicking = false; mHandler.removeCallbacks(mTick); }

    private void applyScale() {
        if (mInner == null) return;
        mInner.setScaleX(mScale);
        mInner.setScaleY(mScale);
    }

    private void applyOffset() {
        if (mInner == null) return;
        mInner.setTranslationX(mOffX);
        mInner.setTranslationY(mOffY);
    }

    @Override
    public void onAttachedToWindow() { super.onAttachedToWindow(); }

    /**
     * Stops the clock loop and any digit flip in progress. onAttachedToWindow does not restart
     * ticking, so the owner must call startTicking again after a reattach.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopTicking();
        if (mHour != null) mHour.digit.stop();
        if (mMin  != null) mMin.digit.stop();
        if (mSec  != null) mSec.digit.stop();
    }

    /**
     * Builds the view tree once. At construction the view has zero size, so the closing updateTime
     * only fills text, and the first sizing comes from onMeasure.
     */
    private void init(Context c) {
        setWillNotDraw(false);

        float density = c.getResources().getDisplayMetrics().density;

        mInner = new LinearLayout(c);
        mInner.setOrientation(LinearLayout.VERTICAL);
        mInner.setGravity(Gravity.CENTER_HORIZONTAL);
        LayoutParams ilp = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ilp.gravity = Gravity.CENTER;
        mInner.setLayoutParams(ilp);

        mTimeRow = new LinearLayout(c);
        mTimeRow.setOrientation(LinearLayout.HORIZONTAL);
        mTimeRow.setGravity(Gravity.CENTER);

        mHour = new FlipCard(c);
        mMin  = new FlipCard(c);
        mSec  = new FlipCard(c);
        mColon1 = makeColon(c);
        mColon2 = makeColon(c);

        // Children go in as hour, colon, minute, colon, second; updateTime hides the seconds card
        // and the second colon together.
        mTimeRow.addView(mHour.card, rowChildLp(density, 0));
        mTimeRow.addView(mColon1, rowChildLp(density, 0));
        mTimeRow.addView(mMin.card, rowChildLp(density, 0));
        mTimeRow.addView(mColon2, rowChildLp(density, 0));
        mTimeRow.addView(mSec.card, rowChildLp(density, 0));

        mDateRow = new LinearLayout(c);
        mDateRow.setOrientation(LinearLayout.HORIZONTAL);
        mDateRow.setGravity(Gravity.CENTER);

        // buildDateCard routes each card to its fields by the caption string, so these literals
        // must match the ones it compares.
        buildDateCard(c, density, "阳历");
        buildDateCard(c, density, "星期");
        buildDateCard(c, density, "农历");
        mDateRow.addView(mCardSolar, rowChildLp(density, 0));
        mDateRow.addView(mCardWeek, rowChildLp(density, 0));
        mDateRow.addView(mCardLunar, rowChildLp(density, 0));

        mInner.addView(mTimeRow);
        mInner.addView(mDateRow);
        addView(mInner);

        applyCaptionVisibility();

        applyScale();
        applyOffset();
        updateTime();
    }

    /**
     * The value starts as "--", which realText treats as a placeholder and swaps for a sample
     * string when sizing.
     */
    private void buildDateCard(Context c, float density, String caption) {
        GlassCardView card = new GlassCardView(c);
        card.setPlainGlass(true);
        card.setPressable(false);
        card.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        LinearLayout inner = new LinearLayout(c);
        inner.setOrientation(LinearLayout.VERTICAL);
        inner.setGravity(Gravity.CENTER);
        inner.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        TextView cap = new TextView(c);
        cap.setText(caption);
        cap.setTextColor(withAlpha(mDateColor, 156));
        cap.setTypeface(null, Typeface.BOLD);
        cap.setIncludeFontPadding(false);
        cap.setSingleLine(true);

        TextView val = new TextView(c);
        val.setText("--");
        val.setTextColor(mDateColor);
        val.setTypeface(null, Typeface.BOLD);
        val.setIncludeFontPadding(false);
        val.setGravity(Gravity.CENTER);
        val.setMaxLines(2);
        val.setEllipsize(null);
        val.setHorizontallyScrolling(false);

        inner.addView(cap);
        inner.addView(val);
        card.addView(inner);

        // Any caption other than the two compared falls through to the lunar fields.
        if ("阳历".equals(caption)) { mCardSolar = card; mCapSolar = cap; mValSolar = val; }
        else if ("星期".equals(caption)) { mCardWeek = card; mCapWeek = cap; mValWeek = val; }
        else { mCardLunar = card; mCapLunar = cap; mValLunar = val; }
    }

    private TextView makeColon(Context c) {
        TextView t = new TextView(c);
        t.setText(":");
        t.setTextColor(mTimeColor);
        t.setTypeface(null, Typeface.BOLD);
        t.setIncludeFontPadding(false);
        t.setGravity(Gravity.CENTER);
        return t;
    }

    /**
     * Margins start at 0 here and are set later by setMargin, which needs MarginLayoutParams;
     * LinearLayout.LayoutParams provides them.
     */
    private LinearLayout.LayoutParams rowChildLp(float density, int margin) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.leftMargin = margin; lp.rightMargin = margin;
        return lp;
    }

    /**
     * Card params are resized before super measures the children, so the new sizes take effect in
     * this same pass. A zero width or height in either spec skips the resizing.
     */
    @Override
    public void onMeasure(int wSpec, int hSpec) {
        int W = MeasureSpec.getSize(wSpec);
        int H = MeasureSpec.getSize(hSpec);
        if (W > 0 && H > 0) {
            computeSizes(W, H);
            layoutCards();
            mSized = true;
        }
        super.onMeasure(wSpec, hSpec);
    }

    @Override
    public void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        if (w > 0 && h > 0) {
            computeSizes(w, h);
            layoutCards();
            mSized = true;
        }
    }

    /**
     * Example: W=1000, H=600, density 1, gap scale 1, no padding. maxCardW = 960 / 4.1 = 234.1,
     * giving a height of 292.7. topReserve = 600 / 1.56 = 384.6, which is larger, so width limits:
     * cardW = 234, cardH = 292.5, colon = 128 px, mRowW = 959.4. With H=300 instead, topReserve =
     * 192.3 < 292.7, so cardW = 192.3 * 0.8 = 153.
     */
    private void computeSizes(int W, int H) {
        float density = getResources().getDisplayMetrics().density;
        mAvailW = W;
        float availH = H - getPaddingBottom();
        // If bottom padding eats the whole height, the full height is used instead.
        if (availH <= 0) availH = H;

        // Row width in card widths: 3 cards, 2 colons (0.30) and 10 side margins (0.05)
        final float FLIP_UNITS = 4.1f;
        final float DATE_CARD_RATIO = 0.68f;

        float maxRowW = W * 0.96f;
        float maxCardW = maxRowW / FLIP_UNITS;
        float maxHeightByH = maxCardW / CARD_ASPECT;

        // The height budget in time-card heights is one card, plus the row gap, plus 0.42 for the
        // date row.
        float heightToRowCard = 1f + mRowGapScale * 0.14f;
        float heightMult = heightToRowCard + 0.42f;
        float topReserve = availH / heightMult;
        float cardW = (maxHeightByH > topReserve) ? topReserve * CARD_ASPECT : maxCardW;

        // clamp returns an int, so the width is truncated and kept within 44..260 dp.
        cardW = clamp(cardW, 44 * density, 260 * density);
        float cardH = cardW / CARD_ASPECT;

        mTimeCardW = (int) cardW;
        mTimeCardH = (int) cardH;
        mColonSize = (int) (cardH * 0.44f);
        // Adds up to FLIP_UNITS card widths; the colons are WRAP_CONTENT, so 0.30 is only an
        // allowance for each.
        mRowW = 3 * cardW + 2 * (cardW * 0.30f) + 10 * (cardW * 0.05f);

        float baseW = cardW * DATE_CARD_RATIO;
        float baseH = clamp(cardH * 0.42f, 36 * density, 150 * density);
        // Only a starting width; layoutCards overwrites mDateCardW once it has fitted the date
        // row.
        mDateCardW = (int) baseW;
        mDateCardH = (int) baseH;
    }

    private int mDateCardW, mDateCardH;

    /**
     * Must run after computeSizes. Applies sizes, paddings and margins to both rows, fits the date
     * cards and their text, and sets each LayoutParams only when a value differs, which avoids
     * redundant layout requests.
     */
    private void layoutCards() {
        float density = getResources().getDisplayMetrics().density;
        int rowW = (int) mRowW;

        ViewGroup.LayoutParams trVg = mTimeRow.getLayoutParams();
        if (!(trVg instanceof LinearLayout.LayoutParams) || trVg.width != rowW) {
            mTimeRow.setLayoutParams(new LinearLayout.LayoutParams(rowW, LayoutParams.WRAP_CONTENT));
        }

        ViewGroup.LayoutParams drVg = mDateRow.getLayoutParams();
        if (drVg instanceof LinearLayout.LayoutParams) {
            // mDateRowW is 0 until the first fitting below, so the time-row width is used then.
            float baseW = mDateRowW > 0 ? mDateRowW : mRowW;
            int dateRowW = (int) baseW;
            // Gap below the time row, at least 1 px: a 292 px card at scale 1 gives 40 px.
            int dateRowTop = Math.max(1, (int) (mTimeCardH * 0.14f * mRowGapScale));
            LinearLayout.LayoutParams dlp = (LinearLayout.LayoutParams) drVg;
            if (dlp.width != dateRowW || dlp.topMargin != dateRowTop) {
                dlp.width = dateRowW; dlp.topMargin = dateRowTop;
                mDateRow.setLayoutParams(dlp);
            }
        } else {
            float baseW = mDateRowW > 0 ? mDateRowW : mRowW;
            LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams((int) baseW, LayoutParams.WRAP_CONTENT);
            dlp.topMargin = Math.max(1, (int) (mTimeCardH * 0.14f * mRowGapScale));
            mDateRow.setLayoutParams(dlp);
        }

        setWH(mHour.card, mTimeCardW, mTimeCardH);
        setWH(mMin.card, mTimeCardW, mTimeCardH);
        setWH(mSec.card, mTimeCardW, mTimeCardH);

        int hp = (int) (4 * density);
        setPaddingIfChanged(mHour.card, hp, hp, hp, hp);
        setPaddingIfChanged(mMin.card, hp, hp, hp, hp);
        setPaddingIfChanged(mSec.card, hp, hp, hp, hp);

        // Five children with this margin on both sides make the ten margins counted in mRowW.
        int margin = (int) (mTimeCardW * 0.05f);
        setMargin(mHour.card, margin);
        setMargin(mColon1, margin);
        setMargin(mMin.card, margin);
        setMargin(mColon2, margin);
        setMargin(mSec.card, margin);

        mColon1.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, mColonSize);
        mColon2.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, mColonSize);
        // Top padding of 8% of card height moves each colon glyph down within its box.
        int cp = (int) (mTimeCardH * 0.08f);
        setPaddingIfChanged(mColon1, 0, cp, 0, 0);
        setPaddingIfChanged(mColon2, 0, cp, 0, 0);

        // Example with mRowW 959.4 and mDateCardW 159: the base gap is (959.4 - 477) / 6 = 80.4,
        // solarW = 159, and neither the cap (229.3) nor the floor (128.7) applies. At H-space 0.5
        // the gap is 40.2, solarW 239.4 exceeds the cap, so solarW becomes 229.3 and the gap
        // becomes 45.2.
        float baseMargin = baseGapOf(mDateCardW);
        float minDateMargin = 2f * density;
        float margin_d = baseMargin * mDateHSpaceScale;
        if (margin_d < minDateMargin) margin_d = minDateMargin;
        float dateRowW = mRowW;
        float solarW = (dateRowW - 6f * margin_d) / 3f;

        float cardWCap = mTimeCardW * 0.98f;
        // Keeps date cards narrower than 98% of a time card; the width this frees goes back into
        // the margins.
        if (solarW > cardWCap) {
            solarW = cardWCap;
            margin_d = (dateRowW - 3f * solarW) / 6f;
        }
        // Floors date cards at 55% of a time card width and at least 20 dp. If the margins then
        // fall under 2 dp, the margins are pinned and the width is recomputed from what is left.
        float solarWFloor = mTimeCardW * 0.55f;
        float absFloor = 20f * density;
        if (solarWFloor < absFloor) solarWFloor = absFloor;
        if (solarW < solarWFloor) {
            solarW = solarWFloor;
            margin_d = (dateRowW - 3f * solarW) / 6f;
            if (margin_d < minDateMargin) {
                margin_d = minDateMargin;
                solarW = (dateRowW - 2f * minDateMargin * 3f) / 3f;
            }
        }
        mDateCardW = (int) solarW;
        mDateRowW = dateRowW;
        int margin_i = (int) margin_d;
        // Truncation can drop below the minimum, so the floor is applied again to the int.
        if (margin_i < (int) minDateMargin) margin_i = (int) minDateMargin;

        // Fits the value text that is currently in the views. Caption visibility selects the
        // height share.
        int fit = solveDateMetrics(solarW, mDateCardH, mHideCaption);
        // The high 16 bits are the row count and the low 16 bits are the text size in px.
        mDateRows = fit >> 16;
        mDateFitPx = (short) (fit & 0xFFFF);

        setWH(mCardSolar, mDateCardW, mDateCardH);
        setWH(mCardWeek, mDateCardW, mDateCardH);
        setWH(mCardLunar, mDateCardW, mDateCardH);

        // Paddings use the same 8% and 4.5% fractions as DATE_PAD_V and DATE_PAD_H, so the fit
        // computed in solveDateMetrics matches the padded card.
        int dp = Math.max(1, (int) (mDateCardH * 0.08f));
        int hp2 = Math.max(2, (int) (mDateCardW * 0.045f));
        setPaddingIfChanged(mCardSolar, hp2, dp, hp2, dp);
        setPaddingIfChanged(mCardWeek, hp2, dp, hp2, dp);
        setPaddingIfChanged(mCardLunar, hp2, dp, hp2, dp);

        setMargin(mCardSolar, margin_i);
        setMargin(mCardWeek, margin_i);
        setMargin(mCardLunar, margin_i);

        applyDateTextSize();

        // Captions are 18% of card height, so a 122 px card gets 21 px captions.
        float capPx = mDateCardH * 0.18f;
        setTextSizePx(mCapSolar, (int) capPx);
        setTextSizePx(mCapWeek, (int) capPx);
        setTextSizePx(mCapLunar, (int) capPx);
    }

    /**
     * Splits the row width left after three cards into six equal side margins, two per card, with
     * at least 1 px each.
     */
    private float baseGapOf(float dateCardW) {
        float m = (mRowW - 3f * dateCardW) / 6f;
        return m > 1f ? m : 1f;
    }

    private static float baseCardWOf(float timeCardW) {
        return timeCardW * 0.68f;
    }

    /**
     * 0 means no fit has been solved yet, and applyDateTextSize then falls back to 42% of card
     * height. mDateRowW is 0 until layoutCards first fits the row.
     */
    private int mDateFitPx = 0;
    private float mDateRowW = 0;

    /**
     * The solar value is always set as one line. Weekday and lunar values are split and rejoined
     * by mDateRows. Returns true when the shown text changed, so updateTime knows to reapply
     * sizes.
     */
    private boolean setDateText(TextView tv, String s) {
        if (tv == null) return false;
        if (s == null || s.length() == 0) return setText(tv, "");
        if (tv == mValSolar) return setText(tv, s);
        return setText(tv, joinLines(splitDateText(s), mDateRows));
    }

    /**
     * With more than one row allowed and more than one piece, the first maxRows pieces are joined
     * by newlines; otherwise all pieces are concatenated. For example, ["ab","cd"] gives "ab\ncd"
     * at 2 rows and "abcd" at 1.
     */
    private static String joinLines(List<String> lines, int maxRows) {
        if (lines == null || lines.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        if (maxRows > 1 && lines.size() > 1) {
            for (int i = 0; i < lines.size() && i < maxRows; i++) {
                if (i > 0) sb.append('\n');
                sb.append(lines.get(i));
            }
        } else {
            for (int i = 0; i < lines.size(); i++) sb.append(lines.get(i));
        }
        return sb.toString();
    }

    private void applyCaptionVisibility() {
        int v = mHideCaption ? View.GONE : View.VISIBLE;
        if (mCapSolar != null && mCapSolar.getVisibility() != v) mCapSolar.setVisibility(v);
        if (mCapWeek  != null && mCapWeek.getVisibility()  != v) mCapWeek.setVisibility(v);
        if (mCapLunar != null && mCapLunar.getVisibility() != v) mCapLunar.setVisibility(v);
    }

    /**
     * Skips setText when the string is unchanged, avoiding relayout on every tick. s must not be
     * null.
     */
    private static boolean setText(TextView tv, String s) {
        if (tv == null) return false;
        if (!s.equals(tv.getText().toString())) { tv.setText(s); return true; }
        return false;
    }

    private static void setTextSizePx(TextView tv, int px) {
        if (tv != null) tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, px);
    }

    /**
     * Casts, so v must carry MarginLayoutParams. Only left and right margins are set.
     */
    private static void setMargin(View v, int m) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        if (lp == null) return;
        if (lp.leftMargin != m || lp.rightMargin != m) {
            lp.leftMargin = m; lp.rightMargin = m; v.setLayoutParams(lp);
        }
    }

    private static void setPaddingIfChanged(View v, int l, int t, int r, int b) {
        if (v.getPaddingLeft() != l || v.getPaddingTop() != t
                || v.getPaddingRight() != r || v.getPaddingBottom() != b) {
            v.setPadding(l, t, r, b);
        }
    }

    /**
     * Edits the existing params and sets them again, so the change triggers layout. Returns early
     * when both sizes already match.
     */
    private void setWH(View v, int w, int h) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp == null) { lp = new LayoutParams(w, h); }
        else if (lp.width != w || lp.height != h) { lp.width = w; lp.height = h; }
        else return;
        v.setLayoutParams(lp);
    }

    private void updateTime() {
        // Covers a tick that arrives after the view has a size but before a measure pass has sized
        // the cards.
        if (!mSized) {
            int W = getWidth(), H = getHeight();
            if (W > 0 && H > 0) {
                computeSizes(W, H);
                layoutCards();
                mSized = true;
            }
        }

        mCal.setTimeInMillis(System.currentTimeMillis());
        int hh = mCal.get(Calendar.HOUR_OF_DAY);
        int mm = mCal.get(Calendar.MINUTE);
        int ss = mCal.get(Calendar.SECOND);
        if (!m24) {
            // 12-hour mode maps 0 to 12, 13 to 1, and keeps 12 as 12.
            hh = hh % 12;
            if (hh == 0) hh = 12;
        }

        // FlipDigit only animates when the string differs from what it shows.
        mHour.digit.setValue(String.format(Locale.getDefault(), "%02d", hh));
        mMin.digit.setValue(String.format(Locale.getDefault(), "%02d", mm));
        int secVis = mShowSec ? View.VISIBLE : View.GONE;
        // The second colon follows the seconds card, and the check is on the card alone, so the
        // two always change together.
        if (mSec.card.getVisibility() != secVis) {
            mSec.card.setVisibility(secVis);
            if (mColon2 != null) mColon2.setVisibility(secVis);
        }
        if (mShowSec) mSec.digit.setValue(String.format(Locale.getDefault(), "%02d", ss));

        int year = mCal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based.
        int month = mCal.get(Calendar.MONTH) + 1;
        int day = mCal.get(Calendar.DAY_OF_MONTH);
        int dow = mCal.get(Calendar.DAY_OF_WEEK);

        boolean textChanged = false;
        textChanged |= setDateText(mValSolar, month + "月" + day + "日");
        // Guards the index into WEEK_FULL, which has seven entries for DAY_OF_WEEK 1..7.
        textChanged |= setDateText(mValWeek, (dow - 1 >= 0 && dow - 1 < WEEK_FULL.length) ? WEEK_FULL[dow - 1] : "");

        int lunarKey = year * 10000 + month * 100 + day;
        if (lunarKey != mLunarKey) {
            mLunarKey = lunarKey;
            String rawLunar = "";
            boolean hi = false;
            if (mShowLunar) {
                LunarCalendar.Info info = LunarCalendar.get(year, month, day);
                if (info != null) {
                    // Strips that two-character prefix when present; otherwise the lookup text is
                    // kept whole.
                    rawLunar = info.text.startsWith("农历")
                            ? info.text.substring(2) : info.text;
                    hi = info.hasHighlight();
                }
            }
            mLunarText = rawLunar;
            mLunarHi = hi;
            if (mValLunar != null) {
                textChanged |= setDateText(mValLunar, rawLunar);
                mValLunar.setTextColor(mLunarHi ? 0xFFFFFFFF : mLunarColor);
            }
        }
        if (mCardLunar != null) {
            boolean showLunar = mShowLunar;
            // A visibility change counts as a text change, so sizes are reapplied.
            if (mCardLunar.getVisibility() != (showLunar ? View.VISIBLE : View.GONE)) {
                mCardLunar.setVisibility(showLunar ? View.VISIBLE : View.GONE);
                textChanged = true;
            }
        }

        // Reapplies the cached size and row count only; they are solved again on the next
        // layoutCards.
        if (textChanged) applyDateTextSize();
    }

    /**
     * Does nothing before layoutCards has produced positive date card sizes.
     */
    private void applyDateTextSize() {
        if (mCardSolar == null || mDateCardW <= 0 || mDateCardH <= 0) return;
        int px = mDateFitPx;
        if (px <= 0) px = (int) (mDateCardH * 0.42f);
        int rows = mDateRows;
        if (rows <= 0) rows = 1;
        // tighten line spacing for two-line values, never widen it
        float extra = px * DATE_LINE_COMPRESS;
        // With a 40 px size, extra is -4.8 px, which pulls two-line values closer together.
        if (extra > 0f) extra = 0f;
        // The solar value is forced to one line; the other two follow the solved row count.
        applyDateText(mValSolar, px, 1, extra);
        applyDateText(mValWeek, px, rows, extra);
        applyDateText(mValLunar, px, rows, extra);
    }

    /**
     * Allows two lines only when rows reaches DATE_MAX_LINES. Single-line mode is toggled only
     * when the line count changes. Ellipsizing is cleared on every call, so the text is never cut
     * short with an ellipsis.
     */
    private void applyDateText(TextView tv, int px, int rows, float extra) {
        if (tv == null) return;
        int lines = rows < DATE_MAX_LINES ? 1 : DATE_MAX_LINES;
        if (tv.getMaxLines() != lines) {
            tv.setSingleLine(lines == 1);
            tv.setMaxLines(lines);
            tv.setEllipsize(null);
        }
        if (tv.getEllipsize() != null) tv.setEllipsize(null);
        tv.setLineSpacing(extra, 1f);
        tv.setGravity(Gravity.CENTER);
        setTextSizePx(tv, px);
    }


    /**
     * In dp; fitLines multiplies it by density before using it as a floor.
     */
    private static final float MIN_DATE_TEXT_PX = 16f;
    private static final int   DATE_MAX_LINES = 2;
    /**
     * Line height per px of text size, used when estimating whether stacked lines fit.
     */
    private static final float DATE_LINE_GAP = 1.03f;
    private static final float DATE_LINE_COMPRESS = -0.12f;
    private static final float DATE_PAD_H = 0.045f;
    private static final float DATE_PAD_V = 0.08f;
    /**
     * Shrinks the height cap of single-line text.
     */
    private static final float DATE_SAFE_FIT = 0.92f;

    /**
     * Minimum horizontal padding, in px, assumed when fitting date text.
     */
    private static final int BMP_W = 2;

    // Returns the row count in the high 16 bits and the text size in px in the low 16 bits.
    private int solveDateMetrics(float availW, float availH, boolean labelless) {
        // Example with a 159 x 122 card and captions shown: hp = 7, vp = 9, colW = 145, colH =
        // 104, safeH = 64. The solar cap is then 58 px, and each stacked line is capped at 64 / (2
        // * 1.03) = 31 px.
        int hp = Math.max(BMP_W, (int) (availW * DATE_PAD_H));
        int vp = Math.max(1, (int) (availH * DATE_PAD_V));
        int colW = Math.max(1, (int) availW - 2 * hp);
        int colH = Math.max(1, (int) availH - 2 * vp);
        int safeH = Math.max(1, (int) (colH * (labelless ? 0.92f : 0.62f)));

        // realText swaps placeholders for a sample string, so a fit exists before any date has
        // been shown.
        int solarTexPx = fitLines(Collections.singletonList(realText(mValSolar)), (int) (safeH * DATE_SAFE_FIT), colW);

        String[] weekLunar = { realText(mValWeek), realText(mValLunar) };
        boolean lunarVisible = mValLunar != null && mShowLunar;
        int texPx = Integer.MAX_VALUE;
        int rows = 1;
        for (int i = 0; i < weekLunar.length; i++) {
            // The lunar value takes no part in the fit while lunar display is off.
            if (i == 1 && !lunarVisible) continue;
            String s = weekLunar[i];
            // n is the row count this value can use at this height, either 1 or 2.
            int n = solveRows(s, safeH, colW);
            int fit = fitLines((n <= 1) ? Collections.singletonList(s) : splitDateText(s),
                    (n <= 1) ? (int) (safeH * DATE_SAFE_FIT) : (int) (safeH / (n * DATE_LINE_GAP)), colW);
            if (fit < texPx) texPx = fit;
            if (n > rows) rows = n;
        }
        if (texPx == Integer.MAX_VALUE) texPx = (int) (safeH * DATE_SAFE_FIT);
        // All three values share one size, applied by applyDateTextSize, so it is capped by the
        // solar fit as well as by the smallest weekday or lunar fit.
        if (texPx > solarTexPx) texPx = solarTexPx;

        // Example: 2 rows at 31 px packs to 2 * 65536 + 31 = 131103.
        return (rows << 16) | (texPx & 0xFFFF);
    }
 

    /**
     * Sizes the split pieces at a per-line cap and accepts n rows only if n lines at that size,
     * spaced by DATE_LINE_GAP, fit in safeH; otherwise 1. For example, with 2 pieces and safeH 64,
     * a 31 px fit gives 31 * 1.03 * 2 = 63.86 ≤ 64, so 2 rows are used.
     */
    private int solveRows(String s, int safeH, int safeW) {
        List<String> lines = splitDateText(s);
        if (lines.size() > DATE_MAX_LINES) return 1;
        int n = lines.size();
        float textPx = fitLines(lines, (int) (safeH / (n * DATE_LINE_GAP)), safeW);
        return (textPx * DATE_LINE_GAP * n <= safeH) ? n : 1;
    }

    /**
     * Splits after '月' when both parts have at least two characters, so "3月15日" becomes "3月" and
     * "15日". Failing that, it splits at a single interior space. Failing that, a string over four
     * characters is halved, with the first half taking the extra character (5 gives 3 + 2).
     * Otherwise the string stays one piece, and empty input gives an empty list.
     */
    private List<String> splitDateText(String s) {
        List<String> out = new ArrayList<>(2);
        if (s == null || s.length() == 0) return out;
        int yi = s.indexOf('月');
        if (yi > 0 && yi < s.length() - 1) {
            String a = s.substring(0, yi + 1);
            String b = s.substring(yi + 1);
            if (a.length() >= 2 && b.length() >= 2) { out.add(a); out.add(b); return out; }
        }
        int sp = s.indexOf(' ');
        if (sp > 0 && sp < s.length() - 1 && s.indexOf(' ', sp + 1) < 0) {
            out.add(s.substring(0, sp)); out.add(s.substring(sp + 1)); return out;
        }
        if (s.length() > 4) {
            int mid = (s.length() + 1) / 2;
            out.add(s.substring(0, mid)); out.add(s.substring(mid)); return out;
        }
        out.add(s); return out;
    }

    private String longestDateText() {
        String s = flatText(mValSolar);
        String w = flatText(mValWeek);
        String l = (mValLunar != null && mValLunar.getVisibility() == View.VISIBLE) ? flatText(mValLunar) : null;
        Paint tp = new Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        tp.setTypeface(android.graphics.Typeface.DEFAULT_BOLD); tp.setTextSize(100);
        String best = null; float bestW = -1;
        for (String c : new String[] { s, w, l }) {
            if (c == null || "--".equals(c) || c.length() == 0) continue;
            float cw = tp.measureText(c);
            if (cw > bestW) { best = c; bestW = cw; }
        }
        return best != null ? best : "八月初八";
    }

    /**
     * Measures the widest non-empty line in bold at size cap and returns cap if it fits safeW.
     * Otherwise it scales linearly with a 2% margin, floored at 16 dp. Example: cap 58, widest 180
     * px, safeW 145 gives 58 * 145 / 180 * 0.98 = 45 px.
     */
    private int fitLines(List<String> lines, int cap, int safeW) {
        cap = Math.max(1, cap);
        if (lines == null || lines.isEmpty()) return cap;

        Paint tp = new Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        tp.setTypeface(android.graphics.Typeface.DEFAULT_BOLD); tp.setTextSize(cap);

        float naturalW = 0f;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line != null && line.length() != 0) {
                float lineW = tp.measureText(line);
                if (lineW > naturalW) naturalW = lineW;
            }
        }
        if (naturalW <= 0f) return cap;
        if (naturalW <= safeW) return cap;
        return Math.max(Math.max(1, (int) (MIN_DATE_TEXT_PX * getResources().getDisplayMetrics().density)),
                (int) (cap * ((float) safeW / naturalW) * 0.98f));
    }

    /**
     * Null, empty or "--" text is measured as a fixed four-character sample instead.
     */
    private static String realText(TextView tv) {
        String t = tv == null ? null : flatText(tv);
        return (t == null || t.length() == 0 || "--".equals(t)) ? "八月初八" : t;
    }

    /**
     * Removes newlines, so a value already shown on two lines is measured and split again as one
     * string.
     */
    private static String flatText(TextView tv) {
        if (tv == null) return null;
        String t = String.valueOf(tv.getText());
        return t.length() == 0 ? t : t.replace("\n", "");
    }

    private static int emphasizeLunar(int c) {
        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
        int lum = (r * 299 + g * 587 + b * 114) / 1000;
        if (lum < 200) {
            r = (int) (r + (255 - r) * 0.35f);
            g = (int) (g + (255 - g) * 0.35f);
            b = (int) (b + (255 - b) * 0.35f);
        } else {
            r = (int) (r * 0.62f); g = (int) (g * 0.62f); b = (int) (b * 0.62f);
        }
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    private static int alphaOf(int c) { return (c >>> 24) & 0xFF; }

    /**
     * Returns an int, truncating toward zero, with the bounds truncated the same way.
     */
    private static int clamp(float v, float lo, float hi) {
        if (v < lo) return (int) lo; if (v > hi) return (int) hi; return (int) v;
    }

    /**
     * Draws a string split at a horizontal centre line. During a flip, the top half already shows
     * the next value and the bottom half still shows the current one. A flap scaled about the
     * centre line covers them: in the first half of the flip the old top shrinks to nothing, in
     * the second the new bottom grows from nothing.
     */
    public static final class FlipDigit extends View {
        /**
         * mCur is the value shown at rest; mNext is the flip target.
         */
        private String mCur = "", mNext = "";
        private boolean mAnim;
        private long mStart;
        /**
         * Flip progress from 0 to 1.
         */
        private float mP;
        private float mCy, mFaceCx, mFaceTop, mFaceBot;
        private float mTextSize;
        private LinearGradient mFaceGrad, mTopShade, mBotShade;
        private final Paint mText = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mFace = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mShade = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mSeam = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mTopSheen = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF mFaceRect = new RectF();
        private float mInset;
        private int mColor = Color.WHITE;
        private final Handler mH = new Handler(Looper.getMainLooper());
        /**
         * Runs about every 16 ms while a flip is active. Progress comes from the wall clock, so
         * late frames skip ahead instead of slowing the flip, and at 1 mNext is committed.
         */
        private final Runnable mAnimTick = new Runnable() {
            @Override public void run() {
                if (!mAnim) return;
                long now = System.currentTimeMillis();
                // For example, 170 ms after the start, mP is 0.5.
                mP = (now - mStart) / (float) FLIP_MS;
                if (mP >= 1f) { mP = 1f; mCur = mNext; mAnim = false; invalidate(); return; }
                invalidate();
                mH.postDelayed(this, 16);
            }
        };

        public FlipDigit(Context c) {
            super(c);
            setWillNotDraw(false);
            Typeface bold;
            try { bold = Typeface.create("sans-serif", Typeface.BOLD); }
            catch (Throwable t) { bold = null; }
            mText.setTypeface(bold != null ? bold : Typeface.DEFAULT_BOLD);
            mText.setColor(mColor);
            mText.setShadowLayer(8f, 0f, 2f, 0x33000000);
            mFace.setStyle(Paint.Style.FILL);
            mSeam.setStyle(Paint.Style.FILL);
            mTopSheen.setStyle(Paint.Style.FILL);
        }

        public void setColor(int color) { mColor = color; mText.setColor(color); invalidate(); }

        /**
         * Ignores a repeat of the shown value when idle. A new value during a flip first completes
         * the old one instantly, so rapid updates never queue. If the completed value already
         * equals v, it only redraws.
         */
        public void setValue(String v) {
            if (v == null) v = "";
            if (v.equals(mCur) && !mAnim) return;
            if (mAnim) { mCur = mNext; mAnim = false; }
            if (v.equals(mCur)) { invalidate(); return; }
            mNext = v;
            mAnim = true;
            mStart = System.currentTimeMillis();
            mP = 0f;
            mH.removeCallbacks(mAnimTick);
            mH.post(mAnimTick);
        }

        /**
         * Cancels without committing, so a flip cut short leaves mCur at the old value.
         */
        public void stop() { mH.removeCallbacks(mAnimTick); mAnim = false; }

        /**
         * Insets the face by 8% of the smaller side and sets the text to 60% of face height,
         * shrunk so "00" fits in 86% of face width. Example: 200 x 250 gives a 168 x 218 face and
         * 130.8 px text; if "00" then measures 160 px against a 144.5 px limit, the size becomes
         * 118.1 px.
         */
        @Override public void onSizeChanged(int w, int h, int ow, int oh) {
            super.onSizeChanged(w, h, ow, oh);
            float bdp = getResources().getDisplayMetrics().density;
            float inset = Math.min(w, h) * 0.08f;
            mInset = inset;
            mFaceRect.set(inset, inset, w - inset, h - inset);
            mFaceTop = mFaceRect.top; mFaceBot = mFaceRect.bottom;
            mFaceCx = (mFaceRect.left + mFaceRect.right) / 2f;
            mCy = (mFaceTop + mFaceBot) / 2f;
            float r = Math.min(mFaceRect.width(), mFaceRect.height()) * 0.18f;
            mRadius = r;
            mTextSize = (mFaceBot - mFaceTop) * 0.6f;
            mText.setTextSize(mTextSize);
            float tw = mText.measureText("00");
            float maxTw = mFaceRect.width() * 0.86f;
            if (tw > maxTw && tw > 0) { mTextSize *= maxTw / tw; mText.setTextSize(mTextSize); }

            mFaceGrad = new LinearGradient(0f, mFaceTop, 0f, mFaceBot,
                    0xF20B0F16, 0xC40B0F16, Shader.TileMode.CLAMP);
            mTopSheen.setShader(null);
            mTopShade = new LinearGradient(0f, mFaceTop, 0f, mCy,
                    0x00000000, 0x55000000, Shader.TileMode.CLAMP);
            mBotShade = new LinearGradient(0f, mCy, 0f, mFaceBot,
                    0x55000000, 0x00000000, Shader.TileMode.CLAMP);
        }

        /**
         * Puts the midpoint between ascent and descent on the face centre; ascent is negative, so
         * the baseline lands below centre.
         */
        private void drawCentered(Canvas canvas, String v) {
            mText.setTextSize(mTextSize);
            float tw = mText.measureText(v);
            float x = mFaceCx - tw / 2f;
            Paint.FontMetrics fm = mText.getFontMetrics();
            float bl = (mFaceTop + mFaceBot) / 2f - (fm.ascent + fm.descent) / 2f;
            canvas.drawText(v, x, bl, mText);
        }

        /**
         * Clips to one half of the face; save and restore keep the clip from reaching later draws.
         */
        private void drawHalf(Canvas canvas, String v, boolean top) {
            if (v == null || v.length() == 0) return;
            canvas.save();
            if (top) canvas.clipRect(mFaceRect.left, mFaceTop, mFaceRect.right, mCy);
            else canvas.clipRect(mFaceRect.left, mCy, mFaceRect.right, mFaceBot);
            drawCentered(canvas, v);
            canvas.restore();
        }

        /**
         * Scales vertically about mCy so the flap folds toward the centre line. It then darkens
         * the half with alpha (1 - sy) * 255, so sy 0.4 gives 153, and skips shading when almost
         * flat.
         */
        private void drawFlap(Canvas canvas, String v, boolean top, float sy) {
            canvas.save();
            if (top) canvas.clipRect(mFaceRect.left, mFaceTop, mFaceRect.right, mCy);
            else canvas.clipRect(mFaceRect.left, mCy, mFaceRect.right, mFaceBot);
            canvas.translate(0f, mCy);
            canvas.scale(1f, sy);
            canvas.translate(0f, -mCy);
            if (v != null && v.length() > 0) drawCentered(canvas, v);
            canvas.restore();
            float dark = 1f - sy;
            if (dark > 0.01f) {
                mShade.setShader(top ? mTopShade : mBotShade);
                mShade.setAlpha((int) (dark * 255));
                if (top) canvas.drawRect(mFaceRect.left, mFaceTop, mFaceRect.right, mCy, mShade);
                else canvas.drawRect(mFaceRect.left, mCy, mFaceRect.right, mFaceBot, mShade);
                mShade.setShader(null);
                mShade.setAlpha(255);
            }
        }

        @Override public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The face rect stays empty until the first size change, and nothing is drawn before
            // then.
            if (mFaceRect.isEmpty()) return;
            float dp = getResources().getDisplayMetrics().density;

            if (mAnim) {
                drawHalf(canvas, mNext, true);
                drawHalf(canvas, mCur, false);
                // At mP 0.25 the old top flap is at half height; at mP 0.75 the new bottom flap is
                // at half height.
                if (mP < 0.5f) drawFlap(canvas, mCur, true, 1f - mP / 0.5f);
                else drawFlap(canvas, mNext, false, (mP - 0.5f) / 0.5f);
            } else {
                drawHalf(canvas, mCur, true);
                drawHalf(canvas, mCur, false);
            }

            // A seam 1 dp thick is centred on mCy and inset 1 dp from each side, drawn after the
            // halves so it stays on top.
            float gap = dp;
            mSeam.setColor(0x22FFFFFF);
            canvas.drawRect(mFaceRect.left + gap, mCy - 0.5f * dp,
                    mFaceRect.right - gap, mCy + 0.5f * dp, mSeam);
        }

        private float mRadius;
    }


    /**
     * Pairs a GlassCardView with a FlipDigit that fills it. The fields are package-private, so the
     * clock reaches the card for layout and the digit for values directly.
     */
    public static final class FlipCard {
        final GlassCardView card;
        final FlipDigit digit;

        public FlipCard(Context c) {
            card = new GlassCardView(c);
            card.setPlainGlass(true);
            card.setPressable(false);
            card.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            digit = new FlipDigit(c);
            digit.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            card.addView(digit);
        }
    }

}
