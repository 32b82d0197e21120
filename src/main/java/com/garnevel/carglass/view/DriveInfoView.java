/*
 * Shows live driving data as a composite panel: a fuel dial and a speed dial, a statistics strip
 * for average speed, average fuel use and trip distance, or a single digital panel in their place.
 * Data arrives by polling the engine's state JSON every 1.5 s on the main looper between start()
 * and stop(), or by applyStateJson pushes. parseFrom validates and clamps each field into shared
 * fields, and update hands them to the children and records rounded values for the notch provider.
 * onMeasure picks one of four arrangements from the show mask, the speed flag and digital mode,
 * and stores sizes that onLayout reads back.
 */
package com.garnevel.carglass.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.garnevel.carglass.engine.DriveEngine;
import com.garnevel.carglass.glass.GlassConfig;
import com.garnevel.carglass.glass.PlainGlass;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 驾驶信息面板——组合视图，由 2 个拨盘仪表 +（可选）统计列 + 可切换的数字仪表拼成。
 *
 * <p>仪表细节交给 {@link IGaugeView} 的各样式实现。本视图只负责
 * <ul>
 *   <li>更新节奏（1.5 s）、从 {@link DriveEngine#getStateJson()} 解析数据并分发给各子 View；</li>
 *   <li>层级编排：数字仪表模式 / 模拟仪表模式（含"仪表尺寸联动的统计列"）/ 仅统计（全屏平铺）；</li>
 *   <li>外层玻璃拟真框（{@link PlainGlass.Painter}），由 {@link GlassConfig} 调节。</li>
 * </ul>
 * 所有视觉参数（样式 / 玻璃 / 各仪表组件显隐 / 各仪表文字颜色）都可外部设置。
 */
public class DriveInfoView extends LinearLayout {

    /**
     * Upper clamp that parseFrom applies to raw speeds from 241 to 300, before the +2 display
     * offset, so a shown speed can reach 242.
     */
    public static final int SPEED_MAX = 240;
    /**
     * Style indexes select the SPEED_COLORS and FUEL_COLORS rows and the makeGauge case;
     * setGaugeStyle maps anything outside 0..5 to STYLE_RACING.
     */
    public static final int STYLE_RACING = 0;
    public static final int STYLE_LUX = 1;
    public static final int STYLE_NEON = 2;
    public static final int STYLE_MINT = 3;
    public static final int STYLE_GOLD = 4;
    public static final int STYLE_PURE = 5;

    // ===== 布局尺寸（onMeasure 计算，onLayout 使用） =====
    /** 拨盘尺寸（正方形边长） */
    private int mGaugeW = 0;
    /**
     * Stats strip height and width and the gap, in pixels; onMeasure writes them and onLayout
     * reads them, so they only hold after a non-digital measure pass.
     */
    private int mStatsH = 0, mStatsW = 0, mGapPx = 0;
    /**
     * mGaugeCount and mStatsShown are snapshots from onMeasure; onLayout chooses its arrangement
     * from them rather than from the live mask.
     */
    private int mGaugeCount = 0; // 模拟仪表（拨盘）数量
    private boolean mStatsShown = false;

    // ===== 子视图 =====
    private IGaugeView mFuelGauge;   // 瞬时（油耗）
    private IGaugeView mSpeedGauge;  // 车速
    private StatsView mStats;
    private DigitalDrivePanel mDigital;
    /**
     * Paints the glass frame behind the children in dispatchDraw.
     */
    private final PlainGlass.Painter mGlassPainter = new PlainGlass.Painter();
    /**
     * Right-aligned text paint for the not-connected tag drawn in the top-right corner.
     */
    private final Paint mTagPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused by every dispatchDraw call as the glass bounds, inset 1 px on each side.
     */
    private final RectF mPanel = new RectF();

    // ===== 可配置项 =====
    private int mGaugeStyle = STYLE_RACING;  // 仪表样式（STYLE_RACING … STYLE_PURE）
    /**
     * Works alongside mask bit 2: the speed dial shows only when this flag and that bit are both
     * set (see showSpeedGauge); when false the stats strip also switches to vertical rows.
     */
    private boolean mSpeedVisible = true;      // 是否显示车速拨盘

    /** 仪表组件显示掩码：1 瞬时油耗拨盘 / 2 车速拨盘 / 4 平均车速 / 8 平均油耗 / 16 行驶公里。 */
    private int mShowMask = 31;                 // 默认全开
    /**
     * Digital mode, style and focus are kept here so they can be applied when the digital panel is
     * first created, which happens lazily.
     */
    private boolean mDigitalMode = false;      // 数字仪表
    private int mDigitalStyle = 0;
    private int mDigitalFocus = 0;

    // ===== 数据与更新节奏 =====
    private DriveEngine mEngine;
    /**
     * Last JSON pushed through applyStateJson; used to skip duplicates and read by parse when no
     * engine is set.
     */
    private String mLastJson;
    /**
     * Checked by mTick so that a tick already in the queue does nothing once stop() has run.
     */
    private boolean mRunning = false;
    /**
     * Speed as shown, after clamping and the +2 offset; 0 when there is no data.
     */
    private int mSpeed = 0;
    /** 最近一次下发给拨盘的车速（取整），用于判定 major tick。 */
    private int mSpeedShown = 0;

    /** major tick（数字刻度）：车速范围 [0,240]；油耗范围 [0,30]。
     *  当前油耗（优先）或车速取整后刚好落在该维度的 major tick 上时返回该值，否则 Integer.MIN_VALUE。 */
    private final IGaugeView.NotchProvider mNotchProvider = new IGaugeView.NotchProvider() {
        @Override
        public int getNotchValue() {
            // Fuel is checked first, so it wins when both rounded values sit on ticks. Because d =
            // 0 always yields the range minimum, a fuel value of 0 (no data, stopped car, or
            // oilValid 1) returns 0 here and the speed check is never reached.
            int major = majorTick(0, 30, mFuelShown);
            if (major != Integer.MIN_VALUE) return major;
            major = majorTick(0, 240, mSpeedShown);
            return major;
        }
    };

    /**
     * 判定 value 是否为 [min,max] 范围内某个 major tick（按 GaugeScale 规则）的值；
     * 是则返回该数值，否则 Integer.MIN_VALUE。
     */
    private static int majorTick(int min, int max, int value) {
        // Splits the span into GaugeScale.divisions(span) equal steps and compares value with
        // every rounded tick from d = 0 to divisions inclusive, so both ends count; if divisions
        // were 6 for span 30, the ticks would be 0, 5, 10, 15, 20, 25, 30.
        float span = max - min;
        int divisions = GaugeScale.divisions(span);
        for (int d = 0; d <= divisions; d++) {
            int tick = Math.round(min + d * span / divisions);
            if (tick == value) return tick;
        }
        return Integer.MIN_VALUE;
    }

    /** 瞬时油耗。 */
    private float mInstFuel = 0;   // L/100km
    /**
     * Instantaneous fuel rounded by Math.round in update, for example 7.5 becomes 8 and 7.4
     * becomes 7; only the notch provider reads it.
     */
    private int mFuelShown = 0;
    /** 平均车速 / 平均油耗。 */
    private int mAvgSpeed = 0;
    private float mAvgFuel = 0;         // L/100km
    /** 行程公里。 */
    private int mMileage = 0;
    /**
     * Result of the last parse; it drives the not-connected tag and the dimming of the stats
     * strip.
     */
    private boolean mHasData = false;

    /**
     * The glass frame and the tag are drawn only when mFrame and mGlass are both true.
     */
    private boolean mFrame = true;  // 整体边框（内边距）
    private boolean mGlass = true;     // 玻璃拟真框
    /**
     * 10 dp rounded to whole pixels, used as the inset for every child in onMeasure and onLayout.
     */
    private int mPadPx;

    // ===== 各仪表组件的文字颜色（0 = 使用兜底色） =====
    private int mStatsMainColor = 0;
    /**
     * The main and dim fallbacks come from setStatsTextColors; applyColors also uses the dim value
     * as the digital panel's label fallback.
     */
    private int mStatsDimColor = 0;
    private int mDigitalValueColor = 0;
    private int mDigitalLabelColor = 0;

    /**
     * Bound to the main looper, so each tick mutates views on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // This guard covers a tick that was dequeued after stop() cleared mRunning.
            if (!mRunning) {
                return;
            }
            update();
            // Rescheduling after update keeps a single self-posting runnable; start() removes any
            // pending copy first, so ticks never double up.
            mHandler.postDelayed(this, 1500L);
        }
    };

    // ====================================================================
    public DriveInfoView(Context context) {
        super(context);
        init(context);
    }

    public DriveInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DriveInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    // ====================================================================
    //  初始化 / 样式切换
    // ====================================================================

    private void init(Context context) {
        setOrientation(VERTICAL);
        setWillNotDraw(false);
        // The tag text size is 10 dp in pixels and the padding is that value rounded; at density
        // 2.0 both are 20.
        float tagSize = context.getResources().getDisplayMetrics().density * 10f;
        mPadPx = (int) (0.5f + tagSize);
        setPadding(mPadPx, mPadPx, mPadPx, mPadPx);
        // "未连接"提示文字
        mTagPaint.setColor(0x99FFFFFF);
        mTagPaint.setTextSize(tagSize);
        mTagPaint.setTextAlign(Paint.Align.RIGHT);
        // 统计列（平均车速 / 平均油耗 / 行驶公里）
        mStats = new StatsView(context);

        // The gauges are still null at this point, so only the stats strip gets colors here;
        // createGauges calls applyColors again once the gauges exist.
        applyColors();

        // The stats strip is the first child; the gauges and the digital panel are added after it,
        // and that order is the drawing order because onLayout places every child itself.
        addView(mStats);

        // 初始仪表（Fuel 第 1、Speed 第 2）；显隐 = showInstGauge / showSpeedGauge。
        createGauges();
        // Applies mask-based visibility to the new gauges and sets the stats strip to horizontal.
        setSpeedVisible(true);
    }
    /** 按当前掩码把子 View 的显隐同步一次 */
    private void applyChildVisibility() {
        // In digital mode the gauges keep the GONE state that setDigitalMode gave them.
        if (!mDigitalMode) {
            if (mFuelGauge != null)
                mFuelGauge.asView().setVisibility(showInstGauge() ? VISIBLE : GONE);
            if (mSpeedGauge != null)
                mSpeedGauge.asView().setVisibility(showSpeedGauge() ? VISIBLE : GONE);
        }
        if (mStats != null) {
            // The stats strip is hidden in digital mode or when no stat bit (4, 8, 16) is set; the
            // mask is still forwarded so the strip knows which items to draw.
            mStats.setVisibility(!mDigitalMode && anyStat() ? VISIBLE : GONE);
            mStats.setShowMask(mShowMask);
        }
    }

    // ====================================================================
    //  外部 API
    // ====================================================================

    /** 仪表组件显示掩码（低 5 位有效；全为 0 时视为全开）。 */
    public void setShowMask(int mask) {
        // Only the low five bits count: a mask of 32 becomes 0 and then 31, while 0x25 becomes 5,
        // which means the fuel dial and average speed only.
        int v = mask & 0x1f;
        if (v == 0) v = 31;
        if (mShowMask == v) return;
        mShowMask = v;
        applyChildVisibility();
        if (mDigital != null) mDigital.setShowMask(v);
        // The arrangement chosen in onMeasure depends on the mask, so a new layout pass is
        // required.
        requestLayout();
        invalidate();
    }

    public int  getShowMask()            { return mShowMask; }

    /** 是否显示车速拨盘（关闭后统计列改为竖排）。 */
    public void setSpeedVisible(boolean show) {
        // There is no unchanged-value early return here, so a call always reapplies visibility and
        // layout; setGaugeStyle relies on this after it rebuilds the gauges.
        mSpeedVisible = show;
        if (!mDigitalMode) applyChildVisibility();
        mStats.setVertical(!mSpeedVisible);
        requestLayout();
        invalidate();
    }

    public boolean isSpeedVisible() { return mSpeedVisible; }

    /** 切仪表样式（六种，越界按 STYLE_RACING）。 */
    public void setGaugeStyle(int style) {
        // Any value outside 0..5 falls back to STYLE_RACING.
        if (style < 0 || style >= 6) style = 0;
        // Returns early only when the style is unchanged and the gauges already exist.
        if (mGaugeStyle == style && mFuelGauge != null) {
            return;
        }
        mGaugeStyle = style;
        // Both dials are discarded and rebuilt; createGauges appends the new ones to the end of
        // the child list, after the digital panel if it exists.
        if (mFuelGauge != null)  removeView(mFuelGauge.asView());
        if (mSpeedGauge != null)   removeView(mSpeedGauge.asView());
        mFuelGauge = null;
        mSpeedGauge  = null;
        createGauges();
        // 重新应用显隐 / 尺寸
        setSpeedVisible(mSpeedVisible);
        requestLayout();
        invalidate();
    }

    /** 切换数字仪表模式 */
    public void setDigitalMode(boolean on) {
        mDigitalMode = on;
        // The digital panel is created once and configured with the stored style, focus, colors
        // and mask before it is added.
        if (on && mDigital == null) {
            mDigital = new DigitalDrivePanel(getContext());
            mDigital.setStyle(mDigitalStyle);
            mDigital.setFocus(mDigitalFocus);
            // Called after mDigital is assigned so that applyColors reaches the new panel.
            applyColors();
            mDigital.setShowMask(mShowMask);
            addView(mDigital);
        }
        if (on && mDigital != null) {
            mDigital.setVisibility(VISIBLE);
            // Pushes the cached values at once so the panel shows data before the next update;
            // update only feeds it while digital mode is on.
            mDigital.setValues(mSpeed, mInstFuel, mAvgSpeed, mAvgFuel, mMileage, mHasData);
        } else if (mDigital != null) {
            mDigital.setVisibility(GONE);
        }
        // This is a coarse toggle; when leaving digital mode, applyChildVisibility below refines
        // it by the mask.
        if (mStats != null)  mStats.setVisibility(on ? GONE : VISIBLE);
        if (mFuelGauge != null)
            mFuelGauge.asView().setVisibility(on ? GONE : VISIBLE);
        if (mSpeedGauge != null)
            mSpeedGauge.asView().setVisibility(on || !mSpeedVisible ? GONE : VISIBLE);
        if (mDigital != null) {
            mDigital.setShowMask(mShowMask);
        }
        if (!on) applyChildVisibility();
        requestLayout();
        invalidate();
    }

    /** 数字仪表子样式。 */
    public void setDigitalStyle(int style) {
        // Stored even while the panel does not exist, so the lazy creation in setDigitalMode can
        // apply it.
        mDigitalStyle = style;
        if (mDigital != null) mDigital.setStyle(style);
    }

    /** 数字仪表聚焦项。 */
    public void setDigitalFocus(int focus) {
        mDigitalFocus = focus;
        if (mDigital != null) mDigital.setFocus(focus);
    }

    public boolean isDigitalMode()    { return mDigitalMode; }
    public int  getDigitalStyle()    { return mDigitalStyle; }
    public int  getDigitalFocus()    { return mDigitalFocus; }
    public int  getGaugeStyle()      { return mGaugeStyle; }

    /** 玻璃拟真框开关（关 → 不绘制玻璃层）。 */
    public void setGlassEnabled(boolean enabled) {
        // Skips the redraw when the value is unchanged.
        if (mGlass == enabled) return;
        mGlass = enabled;
        invalidate();
    }
    public boolean isGlassEnabled()       { return mGlass; }

    /** 整体边框：开启时保留内边距并允许绘制玻璃框。 */
    public void setFrameEnabled(boolean enabled) {
        // Sets the padding to mPadPx or 0; the flag also gates the glass frame and the tag in
        // dispatchDraw.
        mFrame = enabled;
        setPadding(enabled ? mPadPx : 0, enabled ? mPadPx : 0, enabled ? mPadPx : 0, enabled ? mPadPx : 0);
        requestLayout();
        invalidate();
    }

    /**
     * Once an engine is set, parse reads its state JSON on each update instead of mLastJson.
     */
    public void setEngine(DriveEngine engine) {
        mEngine = engine;
    }

    /** 外部直接推送状态 JSON（与上次相同则忽略）。 */
    public void applyStateJson(String json) {
        if (json == null) return;
        // An identical string is ignored. With an engine attached, update reparses from the
        // engine, so the pushed string then only serves as the duplicate check.
        if (json.equals(mLastJson)) return;
        mLastJson = json;
        update();
    }

    public void start() {
        mRunning = true;
        // Removing before posting prevents a second tick chain when start is called twice; the
        // first update runs on the next pass of the main loop.
        mHandler.removeCallbacks(mTick);
        mHandler.post(mTick);
    }

    public void stop() {
        mRunning = false;
        mHandler.removeCallbacks(mTick);
    }

    /** 统计列数值色 / 标签色的兜底。 */
    public void setStatsTextColors(int main, int dim) {
        // These are the stats strip fallbacks; nonzero values from setComponentTextColors take
        // precedence over them in applyColors.
        mStatsMainColor = main;
        mStatsDimColor = dim;
        applyColors();
    }

    /** 全局文字色：拨盘与数字仪表数值色的兜底。 */
    public void setTextColors(int value, int label) {
        // These are the global fallbacks for the dial values and labels and for the digital value
        // color.
        mTextValueColor = value;
        mTextLabelColor = label;
        applyColors();
    }

    /**
     * 应用各仪表组件的文字色（非 0 时覆盖兜底色）。
     * 传 0 表示使用兜底色。四组： speed 车速拨盘 / 瞬时油耗拨盘 / 统计列 / 数字仪表。
     */
    public void setComponentTextColors(int speedValue, int speedLabel, int instValue, int instLabel, int statsValue, int statsLabel, int digitalValue, int digitalLabel) {
        // Zero in any slot means that component uses its fallback, resolved in applyColors.
        mSpeedValueColor = speedValue;
        mSpeedLabelColor = speedLabel;
        mFuelValueColor = instValue;
        mFuelLabelColor = instLabel;
        mStatsValueColor = statsValue;
        mStatsLabelColor = statsLabel;
        mDigitalValueColor = digitalValue;
        mDigitalLabelColor = digitalLabel;
        applyColors();
    }

    /** 车速拨盘数值文字色 / 标签文字色（0 = 跟随全局）。 */
    private int mSpeedValueColor = 0;
    private int mSpeedLabelColor = 0;
    /** 瞬时油耗拨盘数值 / 标签文字色。 */
    private int mFuelValueColor  = 0;
    private int mFuelLabelColor  = 0;
    /** 统计列（平均车速/平均油耗/行驶公里）数值 / 标签文字色。 */
    private int mStatsValueColor   = 0;
    private int mStatsLabelColor   = 0;
    /** 全局文字色（{@link #setTextColors(int, int)} 提供），作为子组件未单独覆盖时的兜底。 */
    private int mTextValueColor = 0;
    private int mTextLabelColor = 0;

    // ====================================================================
    //  绘制 / 测量 / 布局
    // ====================================================================

    @Override
    public void dispatchDraw(Canvas canvas) {
        // The glass is painted before super.dispatchDraw so it sits behind the children, and the
        // tag is painted after so it sits on top.
        float w = getWidth();
        float h = getHeight();
        boolean glass = mFrame && mGlass;
        if (glass && w > 0 && h > 0) {
            // The corner radius is 14% of the shorter side; a 580 by 300 panel gets 42.
            float radius = Math.min(w, h) * 0.14f;
            mPanel.set(1f, 1f, w - 1f, h - 1f);
            // GlassConfig is read on every draw, so changed settings show up on the next
            // invalidate.
            mGlassPainter.draw(canvas, mPanel, radius, GlassConfig.get(getContext()),
                    getResources().getDisplayMetrics().density, 1f);
        }
        super.dispatchDraw(canvas);
        if (glass && w > 0 && h > 0 && !mHasData) {
            // The tag is right-aligned 2 px inside the padding, with its baseline one text height
            // below the top padding.
            canvas.drawText("行车数据未连接", w - mPadPx - 2f, mPadPx + mTagPaint.getTextSize(), mTagPaint);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        float dp = getResources().getDisplayMetrics().density;
        // Any mode other than EXACTLY, including AT_MOST, uses a default of 580 by 300 dp.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            width = (int) (580f * dp + 0.5f);
        }
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            height = (int) (300f * dp + 0.5f);
        }
        int innerW = width - mPadPx * 2;
        int innerH = height - mPadPx * 2;
        // The gap is 12 dp, used between the dials and between the dials and the stats strip.
        int gap = (int) (12f * dp + 0.5f);
        // In digital mode the other children are measured to zero and the digital panel fills the
        // inner area; Math.max guards against padding larger than the view.
        if (mDigitalMode) {
            zeroMeasure(mStats);
            zeroMeasure(mFuelGauge == null ? null : mFuelGauge.asView());
            zeroMeasure(mSpeedGauge == null ? null : mSpeedGauge.asView());
            if (mDigital != null) {
                mDigital.measure(MeasureSpec.makeMeasureSpec(Math.max(0, innerW), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(Math.max(0, innerH), MeasureSpec.EXACTLY));
            }
            setMeasuredDimension(width, height);
            return;
        }
        boolean showInst = showInstGauge();
        boolean showSpeed = showSpeedGauge();
        boolean stats = anyStat();
        int gauges = (showInst ? 1 : 0) + (showSpeed ? 1 : 0);
        mGaugeCount = gauges;
        mStatsShown = stats;
        // Trace at density 1 with a 580 by 300 view and 10 px padding: inner 560 by 280, statsMax
        // = min(84, 112) = 84, statsH = clamp(84, 56, 84) = 84, gaugeW = min(280 - 84 - 12, (560 -
        // 12) / 2) = min(184, 274) = 184.
        if (gauges == 2 && stats) {
            // 两个拨盘并排在上，统计列横排在下
            float fh = innerH;
            float statsMax = (int) Math.min(84f * dp, 0.4f * fh);
            int statsH = (int) clamp(fh * 0.3f, Math.min(dp * 56f, statsMax), statsMax);
            int gaugeW = Math.min(innerH - statsH - gap, (innerW - gap) / 2);
            if (gaugeW < 0) gaugeW = 0;
            if (statsH < 0) statsH = 0;
            mGaugeW = gaugeW;
            mStatsH = statsH;
            mStatsW = innerW;
            mGapPx = gap;
            measurePair(showInst, showSpeed, gaugeW, gaugeW);
            mStats.measure(MeasureSpec.makeMeasureSpec(innerW, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(statsH, MeasureSpec.EXACTLY));
        } else if (gauges == 1 && stats) {
            // 单拨盘在左，统计列在右
            int statsW = (int) clamp(innerW * 0.42f, dp * 120f, Math.max(0, innerW - gap));
            int gaugeW = Math.min(innerH, Math.max(0, innerW - statsW - gap));
            mGaugeW = gaugeW;
            mStatsW = statsW;
            mStatsH = innerH;
            mGapPx = gap;
            measurePair(showInst, showSpeed, gaugeW, gaugeW);
            mStats.measure(MeasureSpec.makeMeasureSpec(statsW, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(innerH, MeasureSpec.EXACTLY));
        } else if (gauges >= 1) {
            // 只有拨盘
            int gaugeW;
            // Two dials share the width. A single dial subtracts the gap from the height: a 560 by
            // 280 inner area gives min(560, 268) = 268.
            if (gauges == 2) {
                gaugeW = Math.min(innerH, (innerW - gap) / 2);
            } else {
                gaugeW = Math.min(innerW, Math.max(0, innerH - gap));
            }
            if (gaugeW < 0) gaugeW = 0;
            mGaugeW = gaugeW;
            mStatsW = 0;
            mStatsH = 0;
            mGapPx = gap;
            measurePair(showInst, showSpeed, gaugeW, gaugeW);
            zeroMeasure(mStats);
        } else {
            // 只有统计列：铺满
            mGaugeW = 0;
            mStatsW = innerW;
            mStatsH = innerH;
            mGapPx = gap;
            zeroMeasure(mFuelGauge == null ? null : mFuelGauge.asView());
            zeroMeasure(mSpeedGauge == null ? null : mSpeedGauge.asView());
            mStats.measure(MeasureSpec.makeMeasureSpec(innerW, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(innerH, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int pad = mPadPx;
        int w = r - l;
        int innerW = w - pad * 2;
        int innerH = b - t - pad * 2;
        // The digital panel fills the inner area; the other children keep their zero measure from
        // onMeasure.
        if (mDigitalMode) {
            if (mDigital != null) mDigital.layout(pad, pad, innerW + pad, innerH + pad);
            return;
        }
        boolean showInst = showInstGauge();
        boolean showSpeed = showSpeedGauge();
        if (mGaugeCount == 2 && mStatsShown) {
            // The dial row is centered horizontally; for the 184 px example, left = 10 + (560 -
            // 380) / 2 = 100.
            layoutPair(showInst, showSpeed, pad + (innerW - (mGaugeW * 2 + mGapPx)) / 2, pad, mGaugeW, mGapPx);
            // The stats strip starts one gap below the dial row, at 184 + 10 + 12 = 206, and ends
            // at 290 for the 84 px strip.
            int statsTop = mGaugeW + pad + mGapPx;
            mStats.layout(pad, statsTop, w - pad, statsTop + mStatsH);
        } else if (mGaugeCount == 1 && mStatsShown) {
            // The dial is flush left and centered vertically; the stats strip follows one gap to
            // its right, at 280 + 10 + 12 = 302 in the earlier example.
            layoutPair(showInst, showSpeed, pad, pad + (innerH - mGaugeW) / 2, mGaugeW, mGapPx);
            int statsLeft = mGaugeW + pad + mGapPx;
            int statsTop = pad + (innerH - mStatsH) / 2;
            mStats.layout(statsLeft, statsTop, statsLeft + mStatsW, statsTop + mStatsH);
        } else if (mGaugeCount >= 1) {
            // The dials are centered both ways; a single 268 px dial in 560 by 280 sits at left
            // 156, top 16.
            int rowW = mGaugeCount == 2 ? mGaugeW * 2 + mGapPx : mGaugeW;
            layoutPair(showInst, showSpeed, pad + (innerW - rowW) / 2, pad + (innerH - mGaugeW) / 2, mGaugeW, mGapPx);
        } else {
            mStats.layout(pad, pad, innerW + pad, innerH + pad);
        }
    }

    // ====================================================================
    //  内部
    // ====================================================================

    private void createGauges() {
        // The fuel dial is always created first, and both dials share one notch provider that
        // reads the rounded values stored in update.
        mFuelGauge = makeGauge();
        mSpeedGauge = makeGauge();
        applyGaugeConfig(mFuelGauge, true);
        applyGaugeConfig(mSpeedGauge, false);
        // Gives the new dials the current text colors.
        applyColors();
        mFuelGauge.setNotchProvider(mNotchProvider);
        mSpeedGauge .setNotchProvider(mNotchProvider);
        addView(mFuelGauge.asView());
        addView(mSpeedGauge .asView());
    }
    private IGaugeView makeGauge() {
        // The cases use literal style numbers that match the STYLE_ constants; default covers
        // STYLE_RACING and any other value.
        switch (mGaugeStyle) {
            case 1:  return new LuxGaugeView(getContext());
            case 2:  return new NeonGaugeView(getContext());
            case 3:  return new MintGaugeView(getContext());
            case 4:  return new GoldGaugeView(getContext());
            case 5:  return new PureGaugeView(getContext());
            case 0:
            default: return new RacingGaugeView(getContext());
        }
    }

    /** 每个仪表样式各 3 色，按样式序号排列，传给 {@link IGaugeView#setColors}。 */
    private static final int[][] SPEED_COLORS = {
            {0xFF3FA9F5, 0xFF4ADE80, 0xFFFF5FA2},  //  0 竞速碳纤
            {0xFF7C4DFF, 0xFFB388FF, 0xFFFF5FD2},  //  1 极简奢华
            {0xFF00E5FF, 0xFF00FFC6, 0xFFFF4DD2},  //  2 复古霓虹
            {0xFF3DDC97, 0xFF8CE0C0, 0xFF4FC3F7},  //  3 薄荷清新
            {0xFFD9A441, 0xFFFFD76A, 0xFFFFF3C4},  //  4 黄金
            {0xFF8FA6C0, 0xFFC9D6E6, 0xFF5B7A9E},  //  5 纯粹
    };
    /**
     * Same row order as SPEED_COLORS; applyGaugeConfig checks the style only against this table's
     * length before indexing both tables.
     */
    private static final int[][] FUEL_COLORS = {
            {0xFF4ADE80, 0xFFFACC15, 0xFFFF4D4D},  //  0 竞速碳纤
            {0xFF7C4DFF, 0xFFE0A3FF, 0xFFFF4D6D},  //  1 极简奢华
            {0xFF00E5FF, 0xFF4D7CFF, 0xFFFF3D71},  //  2 复古霓虹
            {0xFF3DDC97, 0xFF9BE8C8, 0xFFFF8A65},  //  3 薄荷清新
            {0xFFD9A441, 0xFFFFE08A, 0xFFFF6B35},  //  4 黄金
            {0xFF7A8CA3, 0xFFB8C6D9, 0xFFFF5252},  //  5 纯粹
    };

    private void applyGaugeConfig(IGaugeView g, boolean isFuel) {
        // The two kinds of dial differ in range, unit, label, decimals and danger threshold; only
        // the color row depends on the style.
        int style = (mGaugeStyle >= 0 && mGaugeStyle < FUEL_COLORS.length) ? mGaugeStyle : 0;
        if (isFuel) {
            g.setRange(0f, 30f);
            g.setUnit("L/100km");
            g.setLabel("瞬时油耗");
            g.setDecimals(1);
            g.setDangerFrom(0.72f);
            int[] c = FUEL_COLORS[style];
            g.setColors(c[0], c[1], c[2]);
        } else {
            g.setRange(0f, 240f);
            g.setUnit("km/h");
            g.setLabel("当前车速");
            g.setDecimals(0);
            g.setDangerFrom(0.80f);
            int[] c = SPEED_COLORS[style];
            g.setColors(c[0], c[1], c[2]);
        }
    }

    private void applyColors() {
        // A per-component color wins when nonzero, otherwise the global color applies; for
        // example, a speedValue of 0 with a white global value color gives a white speed value.
        int speedVal = mSpeedValueColor != 0 ? mSpeedValueColor : mTextValueColor;
        int speedLabel = mSpeedLabelColor != 0 ? mSpeedLabelColor : mTextLabelColor;
        int instVal = mFuelValueColor  != 0 ? mFuelValueColor  : mTextValueColor;
        int instLabel  = mFuelLabelColor   != 0 ? mFuelLabelColor   : mTextLabelColor;
        if (mSpeedGauge != null) mSpeedGauge .setTextColors(speedVal, speedLabel);
        if (mFuelGauge != null) mFuelGauge .setTextColors(instVal, instLabel);
        // The stats colors prefer the setComponentTextColors values, then those from
        // setStatsTextColors.
        applyStatsTextColors(mStatsValueColor != 0 ? mStatsValueColor : mStatsMainColor, mStatsLabelColor != 0 ? mStatsLabelColor : mStatsDimColor);
        if (mDigital != null) mDigital.setColors(mDigitalValueColor != 0 ? mDigitalValueColor : mTextValueColor, mDigitalLabelColor != 0 ? mDigitalLabelColor : mStatsDimColor);
        invalidate();
    }

    private void applyStatsTextColors(int main, int dim) {
        if (mStats != null) mStats.setColors(main, dim);
    }

    /**
     * lo is tested first, so when lo exceeds hi, inputs below lo return lo and all others return
     * hi.
     */
    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /**
     * Tests one bit of the show mask: 1 fuel dial, 2 speed dial, 4 average speed, 8 average fuel,
     * 16 distance.
     */
    private boolean on(int bit) {
        return (bit & mShowMask) != 0;
    }

    private boolean showInstGauge() {
        return on(1);
    }

    private boolean showSpeedGauge() {
        return mSpeedVisible && on(2);
    }

    private boolean anyGauge() {
        return showInstGauge() || showSpeedGauge();
    }

    /**
     * True if any of the three statistics bits is set.
     */
    private boolean anyStat() {
        return on(4) || on(8) || on(16);
    }

    /** 按边长测量两个拨盘；不显示的测成 0。 */
    private void measurePair(boolean showFuel, boolean showSpeed, int fuelW, int speedW) {
        // Hidden dials are measured to 0 by 0 so they take no space; Math.max clamps negative
        // sizes to 0.
        if (mFuelGauge != null) {
            int size = showFuel ? Math.max(0, fuelW) : 0;
            mFuelGauge.asView().measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
        }
        if (mSpeedGauge != null) {
            int size = showSpeed ? Math.max(0, speedW) : 0;
            mSpeedGauge.asView().measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
        }
    }

    /** 从 left 起横向依次放置可见拨盘；不显示的布局为空。 */
    private void layoutPair(boolean showFuel, boolean showSpeed, int left, int top, int size, int gap) {
        // left advances only past a placed fuel dial, so a lone speed dial takes the first slot;
        // hidden dials get an empty rectangle at the origin.
        if (showFuel && mFuelGauge != null) {
            mFuelGauge.asView().layout(left, top, left + size, top + size);
            left += gap + size;
        } else if (mFuelGauge != null) {
            mFuelGauge.asView().layout(0, 0, 0, 0);
        }
        if (showSpeed && mSpeedGauge != null) {
            mSpeedGauge.asView().layout(left, top, left + size, top + size);
        } else if (mSpeedGauge != null) {
            mSpeedGauge.asView().layout(0, 0, 0, 0);
        }
    }

    /**
     * Accepts null so callers can pass a dial that may be absent.
     */
    private static void zeroMeasure(View view) {
        if (view == null) return;
        view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
    }

    /**
     * The engine is preferred; without one, the last pushed JSON is reparsed.
     */
    private boolean parse() {
        return parseFrom(mEngine == null ? mLastJson : mEngine.getStateJson());
    }

    private boolean parseFrom(String json) {
        // Returns false for null, malformed JSON, or a missing or false hasData; in those cases no
        // cached field changes here, and update resets them.
        if (json == null) return false;
        try {
            JSONObject o = new JSONObject(json);
            if (!o.optBoolean("hasData", false)) return false;
            int oilValid = o.optInt("oilValid", 0);
            // A missing value (-1) or anything outside 0..300 becomes 0, and 241..300 becomes 240.
            int speed = o.optInt("currentSpeed", -1);
            if (speed < 0 || speed > 300) {
                speed = 0;
            } else if (speed > SPEED_MAX) {
                speed = SPEED_MAX;
            }
            // oilValid 为 1 时不采用油耗值；瞬时油耗仅在行驶中有效
            int currOil = o.optInt("currOil", -1);
            // Values are in tenths, so currOil 85 gives 8.5. The result is 0 when oilValid is 1,
            // when the value is missing or outside 0..300, or when the speed before the offset is
            // 0.
            float instFuel = oilValid != 1 && currOil >= 0 && currOil <= 300 && speed > 0 ? currOil / 10f : 0f;
            int avgSpeed = o.optInt("trip1Speed", -1);
            // Average speed outside 0..250, or missing, becomes 0.
            if (avgSpeed < 0 || avgSpeed > 250) avgSpeed = 0;
            int tripOil = o.optInt("trip1Oil", -1);
            float avgFuel = 0f;
            // Average fuel is also in tenths but, unlike instantaneous fuel, does not depend on
            // the current speed.
            if (oilValid != 1 && tripOil >= 0 && tripOil <= 300) avgFuel = tripOil / 10f;
            int mileage = o.optInt("trip1Mileage", -1);
            if (mileage < 0 || mileage > 50000) mileage = 0;
            // 行驶中显示车速加 2
            speed = speed > 0 ? speed + 2 : 0;
            // All fields are assigned together at the end; only the JSONObject constructor can
            // throw, because the opt calls return defaults.
            mSpeed = speed;
            mInstFuel = instFuel;
            mAvgSpeed = avgSpeed;
            mAvgFuel = avgFuel;
            mMileage = mileage;
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    private void update() {
        boolean ok = parse();
        mHasData = ok;
        // On success the parsed values go to the dials and the stats strip. On failure the cached
        // values are zeroed, the dials show 0 and the stats strip gets -1, which it renders as
        // "--".
        if (ok) {
            mSpeedGauge.setValue(mSpeed);
            mFuelGauge.setValue(mInstFuel);
            mStats.setValues(mAvgSpeed, mAvgFuel, mMileage);
        } else {
            mSpeed = 0;
            mInstFuel = 0f;
            mAvgSpeed = 0;
            mAvgFuel = 0f;
            mMileage = 0;
            mSpeedGauge.setValue(0f);
            mFuelGauge.setValue(0f);
            mStats.setValues(-1, -1f, -1);
        }
        // The digital panel is only fed while digital mode is on; setDigitalMode pushes the cached
        // values when the mode is switched on.
        if (mDigitalMode && mDigital != null) {
            mDigital.setValues(mSpeed, mInstFuel, mAvgSpeed, mAvgFuel, mMileage, ok);
        }
        // The notch provider reads these two values.
        mSpeedShown = mSpeed;
        mFuelShown = Math.round(mInstFuel);
        mStats.setConnected(ok);
        invalidate();
    }

    // ====================================================================
    //  子视图
    // ====================================================================

    /** 统计列（平均车速 / 平均油耗 / 行驶公里） */
    public static class StatsView extends View {
        /**
         * These paints are recolored on every onDraw and their text sizes are set per draw call,
         * so the constructor settings are only starting values.
         */
        private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mUnitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mDashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * A negative value renders as "--".
         */
        private int mAvgSpeed = 0;
        private float mAvgFuel = 0;
        private int mMileage = 0;
        /**
         * When false, every text paint is drawn at 40% of its alpha.
         */
        private boolean mConnected = false;
        private boolean mVertical  = false;   // 车速拨盘隐藏时竖向列
        /**
         * Only bits 4, 8 and 16 are read here.
         */
        private int  mShowMask = 31;       // 仪表组件显示掩码
        /** 主色 / 副色（0 = 用下面的默认色）。 */
        private int mMainColor = 0;
        /**
         * pickMain and pickDim fall back to the paints' built-in defaults while these are 0.
         */
        private int mDimColor  = 0;

        public StatsView(Context ctx) {
            super(ctx);
            // 默认色；onDraw 中按 setColors 注入的主色 / 副色覆盖
            mLabelPaint.setColor(0x8CFFFFFF);
            mLabelPaint.setTextAlign(Paint.Align.LEFT);
            mValuePaint.setColor(0xFFFFFFFF);
            mValuePaint.setTextAlign(Paint.Align.LEFT);
            mValuePaint.setFakeBoldText(true);
            mUnitPaint.setColor(0x99FFFFFF);
            mUnitPaint.setTextAlign(Paint.Align.LEFT);
            // 列分隔线
            mDashPaint.setColor(0x26FFFFFF);
            // The separator lines are 1 dp wide.
            mDashPaint.setStrokeWidth(1f * ctx.getResources().getDisplayMetrics().density);
        }

        public void setValues(int avgSpeed, float avgFuel, int mileage) {
            mAvgSpeed = avgSpeed;
            mAvgFuel = avgFuel;
            mMileage  = mileage;
            invalidate();
        }

        public void setConnected(boolean b) {
            mConnected = b;
            invalidate();
        }

        public void setVertical(boolean v) {
            mVertical = v;
            invalidate();
        }

        /** 主色（数值）/副色（标签）为 0 时用默认色；副色与主色相同时调低其透明度以示区分。 */
        private int pickMain(int def) { return mMainColor != 0 ? mMainColor : def; }

        private int pickDim(int def) {
            if (mDimColor == 0) return def;
            // When the dim color equals the main color its alpha is scaled by 0.62, so an opaque
            // color gets alpha 158.
            if (mDimColor == mMainColor) return alpha(mDimColor, 0.62f);
            return mDimColor;
        }

        /** 是否显示某统计项（按 mShowMask）。 */
        private boolean sHasAvg()  { return (mShowMask & 4)  != 0; }
        /**
         * Bit 8, average fuel, is tested inline in collect.
         */
        private boolean sHasDist() { return (mShowMask & 0x10) != 0; }

        private static int alpha(int color, float mul) {
            // Scales only the top byte and keeps the RGB bits: alpha 255 times 0.4 gives 102. The
            // clamp covers multipliers above 1.
            int a = (int) (((color >>> 24) & 0xFF) * mul);
            a = a < 0 ? 0 : (a > 255 ? 255 : a);
            return (a << 24) | (color & 0x00FFFFFF);
        }

        public void setShowMask(int mask) {
            mShowMask = mask;
            invalidate();
        }

        public void setColors(int main, int dim) {
            mMainColor = main;
            mDimColor  = dim;
            invalidate();
        }

        @Override
        public void onDraw(Canvas c) {
            super.onDraw(c);
            int w = getWidth(), h = getHeight();
            // Nothing is drawn before the view has a size.
            if (w <= 0 || h <= 0) return;
            float dp = getResources().getDisplayMetrics().density;
            boolean off = !mConnected;   // 断开时整体变暗，提示数据非实时
            // 主色 / 副色由 setColors 注入；0 时退回默认色
            mValuePaint.setColor(off ? alpha(pickMain(0xFFFFFFFF), 0.4f) : pickMain(0xFFFFFFFF));
            mLabelPaint.setColor(off ? alpha(pickDim(0x8CFFFFFF), 0.4f) : pickDim(0x8CFFFFFF));
            mUnitPaint.setColor(off ? alpha(pickDim(0x99FFFFFF), 0.4f) : pickDim(0x99FFFFFF));
            List<String> labels = new ArrayList<>(3);
            List<String> values = new ArrayList<>(3);
            List<String> units  = new ArrayList<>(3);
            collect(labels, values, units);
            // With no statistics bit set there is nothing to draw.
            if (labels.isEmpty()) return;
            if (mVertical) drawVertical(c, w, h, dp, labels, values, units);
            else          drawHorizontal(c, w, h, dp, labels, values, units);
        }

        /**
         * Items are added in a fixed order: average speed, average fuel, distance. Locale.US keeps
         * a dot as the decimal separator, for example 6.5.
         */
        private void collect(List<String> labels, List<String> values, List<String> units) {
            labels.clear();
            values.clear();
            units.clear();
            String sAvg = mAvgSpeed < 0 ? "--" : String.valueOf(mAvgSpeed);
            String sFuel = mAvgFuel < 0 ? "--" : String.format(Locale.US, "%.1f", mAvgFuel);
            String sDist = mMileage < 0 ? "--" : String.valueOf(mMileage);
            if (sHasAvg())  {
                labels.add("平均车速");
                values.add(sAvg);
                units.add("km/h");
            }
            if ((mShowMask & 8) != 0)  {
                labels.add("平均油耗");
                values.add(sFuel);
                units.add("L/100km");
            }
            if (sHasDist()) {
                labels.add("行驶公里");
                values.add(sDist);
                units.add("km");
            }
        }

        /** 横排：各列均分宽度，列间竖线分隔 */
        private void drawHorizontal(Canvas c, int w, int h, float dp,
                                    List<String> labels, List<String> values, List<String> units) {
            int c2 = labels.size();
            // Columns have equal width: a width of 560 with three items gives 186.67 px columns,
            // separators at 186.67 and 373.33 spanning 18% to 82% of the height, and column
            // centers at 93.3, 280 and 466.7.
            float colW = w / (float) c2;
            // 列分隔线
            for (int i = 1; i < c2; i++) {
                float x = colW * i;
                c.drawLine(x, h * 0.18f, x, h * 0.82f, mDashPaint);
            }
            for (int i = 0; i < c2; i++) {
                col(c, colW * (i + 0.5f), labels.get(i), values.get(i), units.get(i), dp);
            }
        }

        private void col(Canvas c, float cx, String label, String value, String unit, float dp) {
            final int h = getHeight();
            // The value text is capped at 30 dp: a strip 84 px high at density 1 gives min(35.28,
            // 30) = 30.
            mValuePaint.setTextSize(Math.min(h * 0.42f, 30 * dp));
            float vW = mValuePaint.measureText(value);
            mUnitPaint.setTextSize(Math.min(h * 0.2f, 12 * dp));
            float uW = unit.isEmpty() ? 0 : mUnitPaint.measureText(unit);
            float sep = unit.isEmpty() ? 0 : 5 * dp;
            float rowW = vW + sep + uW;
            // Value and unit are centered as one row on cx; subtracting half of ascent plus
            // descent puts the text's vertical center at 64% of the height.
            float startX = cx - rowW / 2f;
            Paint.FontMetrics fm = mValuePaint.getFontMetrics();
            float byV = h * 0.64f - (fm.ascent + fm.descent) / 2f;
            c.drawText(value, startX, byV, mValuePaint);
            if (!unit.isEmpty()) c.drawText(unit, startX + vW + sep, byV, mUnitPaint);
            // 标签：居中于上部
            mLabelPaint.setTextSize(Math.min(h * 0.2f, 12 * dp));
            float lW = mLabelPaint.measureText(label);
            Paint.FontMetrics lfm = mLabelPaint.getFontMetrics();
            // The label is centered horizontally on cx and vertically at 22% of the height.
            c.drawText(label, cx - lW / 2f, h * 0.22f - (lfm.ascent + lfm.descent) / 2f, mLabelPaint);
        }

        /** 竖排（车速拨盘隐藏时）：各行等分高度，行间横线分隔 */
        private void drawVertical(Canvas c, int w, int h, float dp,
                                  List<String> labels, List<String> values, List<String> units) {
            int r = labels.size();
            // Rows have equal height, so the text sizes are set once for all rows; the label sits
            // at the left edge and the value and unit sit at the right edge.
            float rowH = h / (float) r;
            mLabelPaint.setTextSize(Math.min(rowH * 0.34f, 15 * dp));
            mValuePaint.setTextSize(Math.min(rowH * 0.42f, 20 * dp));
            mUnitPaint.setTextSize(Math.min(rowH * 0.26f, 11 * dp));
            for (int i = 0; i < r; i++) {
                float cy = rowH * (i + 0.5f);
                if (i > 0) c.drawLine(w * 0.06f, rowH * i, w * 0.94f, rowH * i, mDashPaint);
                // 左：标签靠左
                Paint.FontMetrics lfm = mLabelPaint.getFontMetrics();
                c.drawText(labels.get(i), 0, cy - (lfm.ascent + lfm.descent) / 2f, mLabelPaint);
                // 右：值 + 单位 靠右
                String u = units.get(i);
                // The unit width is measured first so that the value can end 4 dp to the left of
                // the unit.
                float uwW = mUnitPaint.measureText(u);
                mUnitPaint.setTextAlign(Paint.Align.RIGHT);
                Paint.FontMetrics ufm = mUnitPaint.getFontMetrics();
                c.drawText(u, w, cy - (ufm.ascent + ufm.descent) / 2f, mUnitPaint);

                mValuePaint.setTextAlign(Paint.Align.RIGHT);
                Paint.FontMetrics vfm = mValuePaint.getFontMetrics();
                c.drawText(values.get(i), (w - uwW - 4 * dp), cy - (vfm.ascent + vfm.descent) / 2f, mValuePaint);
            }
            // Alignment returns to LEFT because col() positions text from a left start x, and
            // these paints are shared by both layouts.
            mValuePaint.setTextAlign(Paint.Align.LEFT);
            mUnitPaint.setTextAlign(Paint.Align.LEFT);
        }
    }
}
