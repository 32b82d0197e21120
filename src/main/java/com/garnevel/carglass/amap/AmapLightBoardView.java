/*
 * Draws up to four traffic lights side by side, each lane cell holding a turn arrow from
 * AmapArrowPainter on the left and a coloured lamp with a number on the right. setLights replaces
 * the rows from a new frame, and tickDown, which must be called repeatedly from outside, counts
 * the numbers down locally between frames and drops rows not refreshed for 5 s. Three
 * per-direction maps, keyed by each light's dir with null as "", link the two calls: they remember
 * the received and the locally ticked countdown so a repeated frame does not reset the display.
 */
package com.garnevel.carglass.amap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lane-aligned light board: one cell per lane, arrow column beside lamp column.
 */
public class AmapLightBoardView extends View {

    private Paint mStroke;
    private Paint mFill;
    private Paint mLamp;
    private Paint mText;

    private int mInkColor = 0xE6FFFFFF;
    private int mDimColor = 0x99FFFFFF;

    public AmapLightBoardView(Context c) { super(c); init(); }
    public AmapLightBoardView(Context c, AttributeSet a) { super(c, a); init(); }

    private void init() {
        mStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        mStroke.setStyle(Paint.Style.STROKE);
        mStroke.setStrokeCap(Paint.Cap.ROUND);
        mStroke.setStrokeJoin(Paint.Join.ROUND);

        mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFill.setStyle(Paint.Style.FILL);

        mLamp = new Paint(Paint.ANTI_ALIAS_FLAG);

        mText = new Paint(Paint.ANTI_ALIAS_FLAG);
        mText.setFakeBoldText(true);
        mText.setTextAlign(Paint.Align.CENTER);
    }

    public void setInkColor(int active, int dim) {
        if (active != mInkColor || dim != mDimColor) {
            mInkColor = active;
            mDimColor = dim;
            invalidate();
        }
    }

    public static final int COLOR_GREEN = 0xFF39E07B;
    public static final int COLOR_YELLOW = 0xFFFFD000;
    public static final int COLOR_RED = 0xFFFF4D4F;
    public static final int COLOR_OFF = 0x30FFFFFF;

    /**
     * Maps status 4 to green, 2 to yellow, 1 and 3 to red; any other value, including 5 or above,
     * gets the faint off colour.
     */
    public static int statusColor(int status) {
        switch (status) {
            case 4: return COLOR_GREEN;
            case 2: return COLOR_YELLOW;
            case 1:
            case 3: return COLOR_RED;
            default: return COLOR_OFF;
        }
    }

    private static boolean isRealLight(AmapNavData.Light l) {
        return l != null && l.status > 0;
    }

    private final List<AmapNavData.Light> mLights = new ArrayList<>();

    /**
     * Slot copies of the shown countdowns in row order, -1 for an empty slot; both arrays are
     * reset on every setLights.
     */
    private final int[] mLastRawCountdown = new int[4];
    private final int[] mCurrentCountdown = new int[4];
    /**
     * Per-direction state: time of the last update, last countdown as received, and last value
     * after local ticking.
     */
    private final Map<String, Long> mUpdateAt = new HashMap<>();
    private final Map<String, Integer> mRawByDir = new HashMap<>();
    private final Map<String, Integer> mCurByDir = new HashMap<>();
    private long mLastTickAt = 0;
    private static final long EXPIRE_MS = 5000;

    public void setLights(List<AmapNavData.Light> lights) {
        mLights.clear();
        for (int i = 0; i < 4; i++) {
            mLastRawCountdown[i] = -1;
            mCurrentCountdown[i] = -1;
        }
        long now = System.currentTimeMillis();
        if (lights != null) {
            // Only the first four entries are examined and lights with status 0 or below are
            // skipped, so fewer than four rows may result.
            int max = Math.min(lights.size(), 4);
            int valid = 0;
            for (int i = 0; i < max; i++) {
                AmapNavData.Light l = lights.get(i);
                if (!isRealLight(l)) continue;
                String dirKey = l.dir != null ? l.dir : "";
                Integer prevRaw = mRawByDir.get(dirKey);
                Integer prevCur = mCurByDir.get(dirKey);
                int raw = l.countdown;
                // Same raw countdown as last time: keep the locally ticked value
                if (prevRaw != null && prevRaw == l.countdown && l.countdown > 0 && prevCur != null) {
                    l.countdown = prevCur;
                }
                // The raw value is stored, not the adjusted one, so the next frame is compared
                // with what the sender last reported.
                mRawByDir.put(dirKey, raw);
                mCurByDir.put(dirKey, l.countdown);
                mUpdateAt.put(dirKey, now);
                if (valid < mLastRawCountdown.length) {
                    mLastRawCountdown[valid] = l.countdown;
                    mCurrentCountdown[valid] = l.countdown;
                }
                mLights.add(l);
                valid++;
            }
        }
        // Restarts the tick clock so the first decrement comes one full second after new data.
        mLastTickAt = System.currentTimeMillis();
        invalidate();
    }

    public void tickDown() {
        if (mLights.isEmpty()) return;
        long now = System.currentTimeMillis();
        if (mLastTickAt <= 0) {
            mLastTickAt = now;
            return;
        }
        // Walks backwards so removing a row does not shift rows still to be checked. Example: a
        // direction last set at 10000 ms is removed by a tick at 15001 ms.
        for (int i = mLights.size() - 1; i >= 0; i--) {
            AmapNavData.Light l = mLights.get(i);
            String dirKey = l.dir != null ? l.dir : "";
            Long last = mUpdateAt.get(dirKey);
            if (last == null || (now - last) > EXPIRE_MS) {
                mLights.remove(i);
                mUpdateAt.remove(dirKey);
                mRawByDir.remove(dirKey);
                mCurByDir.remove(dirKey);
            }
        }
        if (mLights.isEmpty()) {
            mLastTickAt = now;
            invalidate();
            return;
        }
        long elapsed = now - mLastTickAt;
        if (elapsed < 1000) return;
        // Whole seconds only, and mLastTickAt jumps to now: a 2500 ms gap subtracts 2 and the
        // remaining 500 ms is not carried over. Countdowns stop at 0, and rows already at 0 or
        // below are left alone.
        int dec = (int) (elapsed / 1000);
        mLastTickAt = now;
        boolean changed = false;
        for (int i = 0; i < mLights.size(); i++) {
            AmapNavData.Light l = mLights.get(i);
            if (l.countdown > 0) {
                l.countdown = Math.max(0, l.countdown - dec);
                String dirKey = l.dir != null ? l.dir : "";
                mCurByDir.put(dirKey, l.countdown);
                if (i < mCurrentCountdown.length)
                    mCurrentCountdown[i] = l.countdown;
                changed = true;
            }
        }
        if (changed) invalidate();
    }

    public boolean isEmpty() { return mLights.isEmpty(); }
    public int getRowCount() { return mLights.size(); }

    // Arrow column share of each lane cell (rest is lamp column).
    private static final float ARROW_FRACTION = 0.34f;

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            int w = getWidth();
            int h = getHeight();
            int n = mLights.size();
            if (w <= 0 || h <= 0 || n == 0) return;

            // Example: w=600, h=100 and three lights give lanes 200 wide, an arrow column of 68, a
            // lamp column of 132, lamp diameter min(116.16, 92)=92 so r=46, arrow size 62 and text
            // size 38.64.
            float laneW = (float) w / n;
            float arrowColW = laneW * ARROW_FRACTION;
            float lampColW = laneW - arrowColW;
            float lamp = Math.min(lampColW * 0.88f, h * 0.92f);
            float r = lamp / 2f;
            float arrowSize = Math.min(arrowColW * 0.92f, h * 0.62f);
            float fontSize = lamp * 0.42f;

            mStroke.setColor(mInkColor);
            mFill.setColor(mInkColor);

            for (int i = 0; i < n; i++) {
                AmapNavData.Light l = mLights.get(i);
                float laneX = laneW * i;
                float arrowCx = laneX + arrowColW / 2f;
                float arrowCy = h / 2f;

                AmapArrowPainter.draw(canvas, l.dir, arrowCx, arrowCy,
                        arrowSize, mStroke, mFill);

                float cx = laneX + arrowColW + lampColW / 2f;
                float cy = h / 2f;

                int lampColor = statusColor(l.status);

                // Halo at 1.22 r with alpha 68, then the solid lamp, then a translucent white rim;
                // mLamp goes back to FILL afterwards because the next row reuses it.
                mLamp.setStyle(Paint.Style.FILL);
                mLamp.setColor(lampColor);
                mLamp.setAlpha(68);
                canvas.drawCircle(cx, cy, r * 1.22f, mLamp);
                mLamp.setAlpha(255);
                canvas.drawCircle(cx, cy, r, mLamp);

                mLamp.setStyle(Paint.Style.STROKE);
                mLamp.setStrokeWidth(Math.max(2f, r * 0.11f));
                mLamp.setColor(0x59FFFFFF);
                canvas.drawCircle(cx, cy, r, mLamp);
                mLamp.setStyle(Paint.Style.FILL);

                mText.setTextSize(fontSize);
                mText.setTextAlign(Paint.Align.CENTER);
                mText.setFakeBoldText(true);
                mText.setColor(0xFFFFFFFF);
                mText.setShadowLayer(r * 0.22f, 0, 0, 0xCC000000);
                String countdownText = l.countdown > 0 ? String.valueOf(l.countdown) : "--";
                // A positive waitRound replaces the countdown, e.g. 2 shows "x2"; otherwise a
                // countdown of 0 or below shows "--".
                if (l.waitRound > 0) {
                    countdownText = "x" + l.waitRound;
                }
                Paint.FontMetrics fmT = mText.getFontMetrics();
                // ascent is negative, so subtracting half of ascent plus descent moves the
                // baseline down until the text's visual centre sits on cy.
                float ty = cy - (fmT.ascent + fmT.descent) / 2f;
                canvas.drawText(countdownText, cx, ty, mText);
            }
        } catch (Throwable t) {
        }
    }
}
