/*
 * Draws a digital clock from bitmap glyphs: hours and minutes at full height, seconds smaller and
 * aligned to the same bottom, and a date line with weekday and lunar text centred below. A
 * self-reposting runnable on the main looper calls updateTime near each whole second. updateTime
 * rebuilds the display strings and, only when one changes, recomputes sizes in applyLayout and
 * requests a redraw. applyLayout does nothing until onSizeChanged has supplied a non-zero size,
 * and onDraw only reads the cached measurements and decodes the glyph bitmaps on first use. The
 * ClockFace setters change an option and then relayout, refresh the text, or just redraw.
 */
package com.garnevel.carglass.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.garnevel.carglass.util.LunarCalendar;
import com.jalbevo.link.R;

import java.util.Calendar;
import java.util.Locale;

public class CuteClockView extends View implements ClockFace {

	public static final int SKIN_MECHA = 1;

	/**
	 * Width-to-height ratio of a digit cell, so a glyph drawn h tall is h * 198 / 208 wide; at h =
	 * 208 that is 198.
	 */
	private static final float CELL_AR = 198f / 208f;    // 数字 cell = (198, 208)
	private static final int   CELL_W = 198;
	private static final int   CELL_H = 208;
	private static final int   COLON_W = 104;
	/**
	 * Works out to 104 / 208 = 0.5, so a colon is half as wide as it is tall.
	 */
	private static final float COLON_AR = (float) COLON_W / CELL_H;

	/**
	 * Seconds glyphs are 0.62 of the main digit height; applyLayout also starts the digit height
	 * at this fraction of the free height.
	 */
	private static final float SEC_K = 0.62f;
	private static final float DATE_K = 0.20f;
	/**
	 * Gap between the time row and the date line, as a fraction of digit height, further
	 * multiplied by mDateGapScale.
	 */
	private static final float GAP_K = 0.13f;

	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (1) maps to index 0.
	 */
	private static final String[] WEEK_SHORT = {"周日","周一","周二","周三","周四","周五","周六"};

	// 数字按 0-9 顺序；冒号 mz_colon
	private static final int[] DIGIT_RES = {
			R.drawable.mz_0, R.drawable.mz_1, R.drawable.mz_2, R.drawable.mz_3,
			R.drawable.mz_4, R.drawable.mz_5, R.drawable.mz_6, R.drawable.mz_7,
			R.drawable.mz_8, R.drawable.mz_9,
	};
	private static final int COLON_RES = R.drawable.mz_colon;

	private final Bitmap[] mDigits = new Bitmap[10];
	private Bitmap mColon;
	private int mSkin = SKIN_MECHA;
	/**
	 * Set before decoding starts, so a failed decode is not retried until releaseBitmaps clears
	 * it.
	 */
	private boolean mBitmapsReady;

	private final Paint mDigitPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final Paint mDatePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mLunarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Calendar mCalendar = Calendar.getInstance();

	private boolean m24Hour = true;
	private boolean mShowSeconds = true;
	private boolean mShowLunar = true;
	private boolean mShowDate = true;

	private float mScale = 1f;
	private float mDateGapScale = 1f;
	private float mOffsetX, mOffsetY;
	private int mDateColor = 0xD9FFFFFF;
	private int mLunarColor = 0xBFFFFFFF;

	private String mHourMin = "";
	private String mSecText = "";
	private String mDateText = "";
	private String mWeekText = "";
	private String mLunarText = "";
	/**
	 * Caches the day for which mLunarText was computed; -1 matches no day and forces a lookup.
	 */
	private int mLunarKey = -1; // yyyymmdd

	private int mW, mH;
	private float mInsetTop;

	private float mDigitH, mSecH, mDateSize;
	private float mTimeW, mTotalH;
	private float mTimeTop, mDateBase;
	private float mDateLineW;
	private float mDateWeekGap, mDateLunarGap;

	private boolean mHasLayout;

	private final RectF mDst = new RectF();
	private final Paint.FontMetrics mFm = new Paint.FontMetrics();

	/**
	 * Reposts itself to land on the next whole second: at 300 ms past the second the delay is 700.
	 * Very near a boundary the delay is raised to 16 ms, so 995 ms past gives 16 instead of 5.
	 */
	private final Runnable mTick = new Runnable() {
		@Override public void run() {
			updateTime(false);
			long now = System.currentTimeMillis();
			long delay = 1000 - (now % 1000);
			if (delay < 16) delay = 16;
			mHandler.postDelayed(this, delay);
		}
	};

	public CuteClockView(Context c) { super(c); init(); }
	public CuteClockView(Context c, AttributeSet a) { super(c, a); init(); }
	public CuteClockView(Context c, AttributeSet a, int d) { super(c, a, d); init(); }

	private void init() {
		mDatePaint.setTypeface(Typeface.DEFAULT);
		mLunarPaint.setTypeface(Typeface.DEFAULT);
		mDatePaint.setColor(mDateColor);
		mLunarPaint.setColor(mLunarColor);
		// No size is known yet, so applyLayout returns early here; this only fills the text
		// fields.
		updateTime(true);
	}

	/**
	 * inScaled = false keeps the source pixel size, since glyphs are scaled at draw time. A decode
	 * that throws leaves a null slot, which drawGlyph skips.
	 */
	private void ensureBitmaps() {
		if (mBitmapsReady) return;
		mBitmapsReady = true;
		int resId[] = DIGIT_RES;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inScaled = false;
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		for (int i = 0; i < resId.length; i++) {
			try { mDigits[i] = BitmapFactory.decodeResource(getResources(), resId[i], opt); }
			catch (Throwable t) { mDigits[i] = null; }
		}
		try { mColon = BitmapFactory.decodeResource(getResources(), COLON_RES, opt); }
		catch (Throwable t) { mColon = null; }
	}

	private void releaseBitmaps() {
		for (int i = 0; i < mDigits.length; i++) {
			if (mDigits[i] != null) { mDigits[i].recycle(); mDigits[i] = null; }
		}
		if (mColon != null) { mColon.recycle(); mColon = null; }
		mBitmapsReady = false;
	}

	/** 时:分 的总宽度（以数字高度为单位） */
	private float hmUnitWidth() {
		// Sums each character's width ratio: "12:34" gives 4 * 0.952 + 0.5 = 4.308 digit heights.
		// An empty string falls back to that same four-digits-plus-colon width.
		float u = 0f;
		for (int i = 0; i < mHourMin.length(); i++) {
			char ch = mHourMin.charAt(i);
			u += (ch == ':') ? COLON_AR : CELL_AR;
		}
		if (u <= 0) u = CELL_AR * 4 + COLON_AR;
		return u;
	}

	private void applyLayout() {
		if (!mHasLayout) return;
		float avW = mW - getPaddingLeft() - getPaddingRight();
		float avH = mH - getPaddingTop() - getPaddingBottom() - mInsetTop;
		if (avW <= 0 || avH <= 0) return;

		// The digit height starts at 62% of the free height times mScale and is then capped by
		// width and height limits, with a 24 px floor. With avW = 800, avH = 500, "12:34" and
		// seconds shown, total = 4.308 + 0.62 * 2.404 = 5.798. The width cap 704 / 5.798 gives
		// about 121.4, which is below 310 and below the height cap of about 339.5, so h is about
		// 121.4.
		float h = avH * SEC_K * mScale;
		float u = hmUnitWidth();
		// 秒：冒号 + 两位数字，按 SEC_K 缩小
		float total = mShowSeconds ? (u + SEC_K * (COLON_AR + 2 * CELL_AR)) : u;
		float maxW = avW * 0.88f;
		// Divides the height budget among digits, gap and date line, with 0.284 digit heights
		// counted for the date line.
		float maxH = avH * 0.96f / (1f + (mShowDate ? (mDateGapScale * GAP_K + 0.284f) : 0f));
		if (h > maxW / total) h = maxW / total;
		if (h > maxH) h = maxH;
		if (h < 24f) h = 24f;

		mDigitH = h;
		mSecH = h * SEC_K;
		mDateSize = h * DATE_K;
		mDatePaint.setTextSize(mDateSize);
		mLunarPaint.setTextSize(mDateSize);
		mDatePaint.getFontMetrics(mFm);
		float lineH = mFm.descent - mFm.ascent;
		float gap = mShowDate ? (h * GAP_K * mDateGapScale) : 0f;
		float blockH = h + gap;
		mTotalH = blockH + (mShowDate ? lineH : 0f);
		float top = getPaddingTop() + mInsetTop + (avH - mTotalH) / 2f;
		mTimeTop = top;
		// Subtracting the negative ascent puts the top of the date text exactly one gap below the
		// digit bottom.
		mDateBase = top + h + gap - mFm.ascent;
		mTimeW = h * total;

		String lunarLine = mLunarText;
		boolean hasLunar = mShowDate && mShowLunar && lunarLine.length() > 0;
		mDateWeekGap = mDateSize * 0.30f;
		mDateLunarGap = mDateSize * 0.34f;
		if (mShowDate) {
			mDateLineW = mDatePaint.measureText(mDateText);
			if (mWeekText.length() > 0) {
				mDateLineW += mDateWeekGap + mDatePaint.measureText(mWeekText);
			}
			if (hasLunar) {
				mDateLineW += mDateLunarGap + mLunarPaint.measureText(lunarLine);
			}
		} else {
			mDateLineW = 0f;
		}
		// When the date line exceeds 94% of the width, only the date font shrinks by the ratio;
		// gaps, width and baseline are recomputed at the new size, while the digit sizes stay as
		// they are.
		if (mDateLineW > avW * 0.94f && mDateLineW > 0f) {
			float fit = (avW * 0.94f) / mDateLineW;
			mDateSize *= fit;
			mDatePaint.setTextSize(mDateSize);
			mLunarPaint.setTextSize(mDateSize);
			mDatePaint.getFontMetrics(mFm);
			mDateBase = mTimeTop + h + gap - mFm.ascent;
			mDateWeekGap = mDateSize * 0.30f;
			mDateLunarGap = mDateSize * 0.34f;
			mDateLineW = mDatePaint.measureText(mDateText);
			if (mWeekText.length() > 0) mDateLineW += mDateWeekGap + mDatePaint.measureText(mWeekText);
			if (hasLunar) mDateLineW += mDateLunarGap + mLunarPaint.measureText(lunarLine);
			mTotalH = blockH + (mFm.descent - mFm.ascent);
		}
	}

	private void drawGlyph(Canvas c, Bitmap bmp, float x, float y, float w, float h) {
		if (bmp == null || bmp.isRecycled()) return;
		mDst.set(x, y, x + w, y + h);
		c.drawBitmap(bmp, null, mDst, mDigitPaint);
	}

	@Override
	public void onDraw(Canvas c) {
		// Nothing is drawn before the first layout.
		if (!mHasLayout || mDigitH <= 0) return;
		ensureBitmaps();
		// Centred on mTimeW, which includes the seconds width when seconds are shown, so the whole
		// row stays centred.
		float ox = (mW - mTimeW) / 2f + mOffsetX;
		float oy = mTimeTop + mOffsetY;
		float h = mDigitH;
		float x = ox;
		String s = mHourMin;
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			float w;
			Bitmap bmp;
			if (ch == ':') { w = h * COLON_AR; bmp = mColon; }
			else if (ch >= '0' && ch <= '9') { w = h * CELL_AR; bmp = mDigits[ch - '0']; }
			else continue;
			drawGlyph(c, bmp, x, oy, w, h);
			x += w;
		}
		float sh = mSecH;
		// mSecText is empty when seconds are off, so the smaller colon and digits are left out.
		if (mSecText.length() > 0) {
			float w = sh * COLON_AR;
			float sy = oy + (h - sh); // 秒与主数字底对齐
			drawGlyph(c, mColon, x, sy, w, sh); x += w;
			for (int i = 0; i < mSecText.length(); i++) {
				char ch = mSecText.charAt(i);
				if (ch < '0' || ch > '9') continue;
				float tw = sh * CELL_AR;
				drawGlyph(c, mDigits[ch - '0'], x, sy, tw, sh); x += tw;
			}
		}
		if (mShowDate) {
			float dx = (mW - mDateLineW) / 2f + mOffsetX;
			float dy = mDateBase + mOffsetY;
			mDatePaint.setColor(mDateColor);
			c.drawText(mDateText, dx, dy, mDatePaint);
			// Advances by the same measured widths and gaps that applyLayout summed into
			// mDateLineW, so the centred line ends where the measurement said.
			float xx = dx + mDatePaint.measureText(mDateText);
			if (mWeekText.length() > 0) {
				xx += mDateWeekGap;
				c.drawText(mWeekText, xx, dy, mDatePaint);
				xx += mDatePaint.measureText(mWeekText);
			}
			if (mShowLunar && mLunarText.length() > 0) {
				xx += mDateLunarGap;
				mLunarPaint.setColor(mLunarColor);
				c.drawText(mLunarText, xx, dy, mLunarPaint);
			}
		}
	}

	@Override public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Glyphs are preloaded and the tick started only for a visible view.
		if (getVisibility() == VISIBLE) { ensureBitmaps(); startTicking(); }
	}

	@Override public void onDetachedFromWindow() {
		stopTicking();
		super.onDetachedFromWindow();
	}

	@Override public void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		// A zero width or height keeps layout disabled, so onDraw returns early.
		mW = w; mH = h; mHasLayout = w > 0 && h > 0;
		applyLayout();
	}

	private void updateTime(boolean force) {
		long now = System.currentTimeMillis();
		mCalendar.setTimeInMillis(now);
		int hour = mCalendar.get(Calendar.HOUR_OF_DAY);
		int min = mCalendar.get(Calendar.MINUTE);
		int sec = mCalendar.get(Calendar.SECOND);

		String hm;
		if (m24Hour) {
			hm = String.format(Locale.US, "%02d:%02d", hour, min);
		} else {
			// On the 12-hour clock, hours 0 and 12 show as 12 and there is no leading zero, so
			// "9:05" has one fewer cell and a narrower layout.
			int h = hour % 12; if (h == 0) h = 12;
			hm = String.format(Locale.US, "%d:%02d", h, min);
		}
		String ss = mShowSeconds ? String.format(Locale.US, "%02d", sec) : "";

		// force ensures a layout pass after option changes even if the strings match.
		boolean timeChanged = force || !hm.equals(mHourMin) || !ss.equals(mSecText);
		mHourMin = hm; mSecText = ss;

		int y = mCalendar.get(Calendar.YEAR);
		int mo = mCalendar.get(Calendar.MONTH) + 1;
		int d = mCalendar.get(Calendar.DAY_OF_MONTH);
		int dow = mCalendar.get(Calendar.DAY_OF_WEEK) - 1;
		String date = mo + "月" + d + "日";
		String week = (dow >= 0 && dow < WEEK_SHORT.length) ? WEEK_SHORT[dow] : "";
		boolean dateChanged = false;
		if (!date.equals(mDateText)) { mDateText = date; dateChanged = true; }
		if (!week.equals(mWeekText)) { mWeekText = week; dateChanged = true; }

		// Packs year, month and day into one number that differs for each calendar day, so the
		// lunar lookup runs once per day.
		int key = y * 10000 + mo * 100 + d;
		if (key != mLunarKey) {
			mLunarKey = key;
			String lunar;
			if (mShowLunar) {
				LunarCalendar.Info info = LunarCalendar.get(y, mo, d);
				if (info == null) {
					lunar = "";
				} else {
					lunar = info.text != null ? info.text : "";
					// 去掉「农历」前缀
					if (lunar.startsWith("农历")) {
						lunar = lunar.substring(2);
					}
				}
			} else lunar = "";
			if (lunar == null) lunar = "";
			if (!lunar.equals(mLunarText)) { mLunarText = lunar; dateChanged = true; }
		}

		// Any text change can alter widths, so both cases relayout before the redraw.
		boolean layoutChanged = timeChanged || dateChanged;
		if (layoutChanged) { applyLayout(); invalidate(); }
	}

	// ===== ClockFace =====
	@Override public void set24Hour(boolean on) {
		if (m24Hour == on) return;
		m24Hour = on; updateTime(true);
	}

	@Override public void setShowSeconds(boolean s) {
		if (mShowSeconds == s) return;
		mShowSeconds = s; updateTime(true);
	}

	@Override public void setShowLunar(boolean s) {
		if (mShowLunar == s) return;
		// Clearing the key makes updateTime redo or blank the lunar text right away.
		mShowLunar = s; mLunarKey = -1; updateTime(true);
	}

	@Override public void setShowDate(boolean s) {
		if (mShowDate == s) return;
		// Only relayouts; the cached lunar and date strings are reused as they are.
		mShowDate = s; applyLayout(); invalidate();
	}

	@Override public void setDateGapScale(float scale) {
		// Clamps to the range 0.05 to 8, and NaN becomes 0.05.
		if (Float.isNaN(scale) || scale < 0.05f) scale = 0.05f;
		if (scale > 8f) scale = 8f;
		if (mDateGapScale == scale) return;
		mDateGapScale = scale; applyLayout(); invalidate();
	}

	@Override public void setStyle2(boolean s2) { /* 单风格 */ }

	public void setSkin(int skin) {
		// Only SKIN_MECHA exists, so every value maps to it and the call returns without change.
		if (skin != SKIN_MECHA) skin = SKIN_MECHA;
		if (skin == mSkin) return;
		mSkin = skin;
		if (mBitmapsReady) {
			releaseBitmaps();
			ensureBitmaps();
			invalidate();
		}
	}

	public int getSkin() { return mSkin; }

	@Override public void setColors(int timeColor, int dateColor, int lunarColor) {
		mDateColor = fade(dateColor, 0.85f);
		mLunarColor = fade(lunarColor, 0.75f);
		mDatePaint.setColor(mDateColor);
		mLunarPaint.setColor(mLunarColor);
		invalidate();
	}

	/**
	 * Scales only the alpha byte and keeps RGB: with alpha 0xFF and f = 0.85, 255 * 0.85 = 216.75
	 * truncates to 216 (0xD8).
	 */
	private static int fade(int argb, float f) {
		int a = (int) (((argb >>> 24) & 0xFF) * f);
		if (a < 0) a = 0; else if (a > 255) a = 255;
		return (a << 24) | (argb & 0x00FFFFFF);
	}

	@Override public void setScale(float s) {
		// A non-positive or NaN scale resets to 1.
		if (Float.isNaN(s) || s <= 0f) s = 1f;
		if (mScale == s) return;
		mScale = s; applyLayout(); invalidate();
	}

	@Override public void setContentOffset(float dx, float dy) {
		if (mOffsetX == dx && mOffsetY == dy) return;
		// Offsets apply only at draw time, so no relayout is needed.
		mOffsetX = dx; mOffsetY = dy; invalidate();
	}

	@Override public void setTopInset(float px) {
		if (mInsetTop == px) return;
		mInsetTop = px; applyLayout(); invalidate();
	}

	@Override public float getOffsetX() { return mOffsetX; }
	@Override public float getOffsetY() { return mOffsetY; }
	@Override public float getContentHeight() { return mTotalH; }
	/**
	 * Removing first keeps a single pending tick however often this is called.
	 */
	@Override public void startTicking() { mHandler.removeCallbacks(mTick); mHandler.post(mTick); }
	@Override public void stopTicking() { mHandler.removeCallbacks(mTick); }
}
