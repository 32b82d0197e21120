/*
 * Custom Android view that shows five trip readings (speed, instant fuel use, average speed,
 * average fuel use, mileage) as plain numbers in one of five layouts. Callers push readings
 * through setValues and pick the layout, the focused reading and the visible set through setStyle,
 * setFocus and setShowMask; setters call invalidate when they change state. onDraw dispatches on
 * mStyle to one draw routine. Each routine draws the focused reading large and lays out the rest,
 * gathered by collectSecondary into parallel lists. All routines share the same Paint objects and
 * one RectF, so each sets alignment, size and color before drawing and resets shared alignment or
 * colors afterwards.
 */
package com.garnevel.carglass.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 数字行驶面板：以纯数字读数显示当前车速、瞬时油耗、平均车速、平均油耗与行驶公里。
 *
 * 显示项由 {@link #setShowMask} 控制，面板样式由 {@link #setStyle} 选择，
 * 主色/弱色由 {@link #setColors} 注入；无数据时数值显示 "--"。
 */
public class DigitalDrivePanel extends View {

    // 面板样式；仅 STYLE_HUD 给聚焦大字加发光阴影。
    public static final int STYLE_FOCUS = 0, STYLE_CARDS = 1, STYLE_PILLS = 2,
                            STYLE_HUD = 3, STYLE_SPLIT = 4;

    /** 聚焦数字：0 = 当前车速，1 = 瞬时油耗。 */
    public static final int FOCUS_SPEED = 0, FOCUS_INST = 1;

    /** 显示掩码位：1=瞬时油耗，2=当前车速，4=平均车速，8=平均油耗，16=行驶公里；默认全显。 */
    private static final int MASK_ALL = (1 << 5) - 1;

    // 各读数的默认颜色（未注入主色时使用）
    private static final int COL_SPEED = -1;
    /**
     * Like COL_SPEED above, these accents are -1, with every bit set, which is opaque white in
     * ARGB. pickMain swaps them for mMainColor when one is injected, but the pill backgrounds are
     * tinted from these raw values.
     */
    private static final int COL_INST = -1;
    private static final int COL_AVG_SPD = -1;
    private static final int COL_AVG_FUEL = -1;
    private static final int COL_MILEAGE = -1;

    /**
     * Starts at STYLE_FOCUS with no shadow on mBigNum, because applyBigNumEffect runs only when
     * setStyle changes the style.
     */
    private int mStyle = STYLE_FOCUS;
    private int mFocus = FOCUS_SPEED;
    /**
     * Starts at 31, so all five readings are visible until setShowMask narrows it.
     */
    private int mShowMask = MASK_ALL;

    /**
     * The reading fields are written only by setValues, together in one call. mHasData stays false
     * until then, so every value shows "--" and all text is drawn at 40% opacity.
     */
    private int mSpeed;
    private float mInstFuel;
    private int mAvgSpeed;
    private float mAvgFuel;
    private int mMileage;
    private boolean mHasData;

    // 主色/弱色由 setColors 注入；0 表示使用内置颜色。
    private int mMainColor;
    /**
     * A nonzero dim color equal to the main color is faded by pickDim rather than used as is.
     */
    private int mDimColor;

    /**
     * Every constructor runs init, so the paints are set up the same way whichever inflation path
     * creates the view.
     */
    public DigitalDrivePanel(Context context) { super(context); init(context); }

    public DigitalDrivePanel(Context context, AttributeSet attrs) {
        super(context, attrs); init(context);
    }

    public DigitalDrivePanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle); init(context);
    }

    /**
     * Dispatches to one routine per style. Each routine lays out from the current width and
     * height, so sizes follow the view's bounds on every frame.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        // Before layout the size is zero; returning here avoids sizing text and dividing space
        // from an empty area.
        if (w <= 0 || h <= 0) return;
        switch (mStyle) {
            case STYLE_CARDS:  drawCards(canvas, w, h);     break;
            case STYLE_PILLS:  drawPills(canvas, w, h);     break;
            case STYLE_HUD:    drawHud(canvas, w, h);       break;
            case STYLE_SPLIT:  drawSplit(canvas, w, h);     break;
            case STYLE_FOCUS:
            // Unknown values fall through to the focus layout, although setStyle already clamps
            // out-of-range styles to STYLE_FOCUS.
            default:           drawFocus(canvas, w, h);     break;
        }
    }

    // ===== 聚焦样式 =====
    // 居中大数字 + 单位，下方一行等宽排列其余读数。
    private void drawFocus(Canvas canvas, float w, float h) {
        // Density turns the dp caps (for example 13f * density) into pixels, so the caps match on
        // any screen.
        float density = getResources().getDisplayMetrics().density;

        // 聚焦大字 + 单位
        if (focusShown()) {
            // The big number is centred at 30% of the height. The unit baseline sits 0.74 of the
            // final big text size below that centre, so it follows any shrinking done in
            // drawFocusBig.
            float bigCy = h * 0.30f;
            mBigNum.setTextAlign(Paint.Align.CENTER);
            // Target size is min(0.44h, 0.42w) and width is capped at 0.92w. For example, h = 300
            // and w = 800 give min(132, 336) = 132 px.
            float bigSize = drawFocusBig(canvas, w / 2f, bigCy, Math.min(h * 0.44f, w * 0.42f), w * 0.92f);
            mBigUnit.setTextAlign(Paint.Align.CENTER);
            mBigUnit.setTextSize(Math.max(10f * density, h * 0.085f));
            mBigUnit.setColor(labelColor());
            canvas.drawText(focusUnit(), w / 2f, bigCy + bigSize * 0.74f, mBigUnit);
        }

        // 辅信息行：有聚焦大字时从 0.58h 起，否则从 0.10h 起；底边 0.93h。
        float rowTop    = focusShown() ? h * 0.58f : h * 0.10f;
        float rowBottom = h * 0.93f;

        // 收集其余读数（按显示掩码过滤）
        ArrayList<String> labels = new ArrayList<>(4);
        ArrayList<String> values = new ArrayList<>(4);
        ArrayList<String> units  = new ArrayList<>(4);
        ArrayList<Integer> colors = new ArrayList<>(4);
        collectSecondary(labels, values, units, colors);

        int n = labels.size();
        // With nothing to show, returning here also avoids dividing w by zero below.
        if (n == 0) return;

        // Columns are equal width. For example, w = 800 and n = 4 give colW = 200 and centres at
        // 100, 300, 500 and 700.
        float colW = w / n;
        float rowH = rowBottom - rowTop;
        mLabel.setTextAlign(Paint.Align.CENTER);
        mValue.setTextAlign(Paint.Align.CENTER);
        mUnit.setTextAlign(Paint.Align.CENTER);

        for (int i = 0; i < n; i++) {
            float cx = colW * (i + 0.5f);
            // 分隔竖线
            if (i > 0) {
                // Dividers sit on the column boundaries, inset 16% of the row height at both ends.
                canvas.drawLine(colW * i, rowTop + rowH * 0.16f, colW * i, rowBottom - rowH * 0.16f, mLine);
            }
            // 标签（弱色）
            mLabel.setTextSize(Math.min(13f * density, rowH * 0.26f));
            mLabel.setColor(labelColor());
            canvas.drawText(labels.get(i), cx, rowTop + rowH * 0.30f, mLabel);
            // 数值
            mValue.setTextSize(Math.min(24f * density, rowH * 0.42f));
            // Value size is the smaller of 24dp and 42% of the row height, so short rows shrink
            // the text instead of overlapping.
            mValue.setColor(valueColor(colors.get(i)));
            // The value is vertically centred at 58% of the row, between the label at 30% and the
            // unit baseline.
            canvas.drawText(values.get(i), cx, centerBase(mValue, rowTop + rowH * 0.50f + rowH * 0.08f), mValue);
            // 单位
            mUnit.setTextSize(Math.min(10f * density, rowH * 0.20f));
            mUnit.setColor(labelColor());
            canvas.drawText(units.get(i), cx, rowBottom - rowH * 0.16f, mUnit);
        }

        // The paints are shared with the other layouts, so alignment is put back to LEFT for the
        // next routine.
        mLabel.setTextAlign(Paint.Align.LEFT);
        mValue.setTextAlign(Paint.Align.LEFT);
        mUnit.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Draws the focused reading centred at (cx, cy) and returns the text size it used. If the text
     * at targetSize is wider than maxW, the size is scaled by maxW / width. For example, size 200
     * measuring 1000 px against maxW 736 becomes 147.2.
     */
    private float drawFocusBig(Canvas canvas, float cx, float cy, float targetSize, float maxW) {
        mBigNum.setTextSize(targetSize);
        String text = focusText();
        float width = mBigNum.measureText(text);
        // The width > 0 check keeps an empty measurement from producing a division by zero.
        if (width > maxW && width > 0) {
            mBigNum.setTextSize(targetSize * maxW / width);
        }
        mBigNum.setColor(valueColor(focusAccent()));
        canvas.drawText(text, cx, centerBase(mBigNum, cy), mBigNum);
        // Callers use the returned size to place the unit under the big number.
        return mBigNum.getTextSize();
    }

    // ===== 卡片样式 =====
    // 有聚焦项时左半为聚焦大卡，右半为其余读数的两列网格；
    // 聚焦项隐藏时全部读数铺成自动布局的网格。
    private void drawCards(Canvas canvas, float w, float h) {
        // m is an 8dp outer margin, and the card corner radius is 7% of the shorter side.
        float density = getResources().getDisplayMetrics().density;
        float m = 8f * density;
        float r = Math.min(w, h) * 0.07f;

        ArrayList<String> labels = new ArrayList<>(4);
        ArrayList<String> values = new ArrayList<>(4);
        ArrayList<String> units  = new ArrayList<>(4);
        ArrayList<Integer> colors = new ArrayList<>(4);
        collectSecondary(labels, values, units, colors);

        int n = labels.size();
        boolean hasFocus = focusShown();

        // 无可画内容
        if (!hasFocus && n == 0) return;

        // With no focused reading, the secondary items fill the whole area and cols = 0 lets
        // drawCardGrid choose the column count.
        if (!hasFocus) {
            // 无聚焦：紧凑网格，auto 布局，四周统一 m。
            drawCardGrid(canvas, m, m, w - 2f * m, h - 2f * m, r, density, labels, values, units, colors, 0);
            return;
        }

        // 有聚焦：左右两半等宽，中间与四周留 m。
        float gridTop    = m;
        float gridBottom = h - m;
        // Three margins (left, middle, right) are removed before halving. For example, w = 800 and
        // m = 16 give leftW = 376.
        float leftW = (w - 3f * m) / 2f;
        // 左侧聚焦大卡
        mRect.set(m, gridTop, m + leftW, gridBottom);
        canvas.drawRoundRect(mRect, r, r, mCardBg);
        canvas.drawRoundRect(mRect, r, r, mCardEdge);
        // big = true selects the focus cell layout, with the label on top, a large value and the
        // unit near the bottom.
        drawCardCell(canvas, mRect, focusLabel(), focusText(), focusUnit(), focusAccent(), true, density);
        // 右侧网格（仅当有其余读数）
        if (n > 0) {
            // The right grid starts one margin past the left card. With the numbers above, rx =
            // 408 and rw = 376, matching leftW.
            float rx = m + leftW + m;
            float rw = w - rx - m;
            drawCardGrid(canvas, rx, gridTop, rw, gridBottom - gridTop, r, density, labels, values, units, colors, 2);
        }
    }

    /** 卡片网格：在 (gx,gy,gw,gh) 区域内排布；cols<=0 时按宽高比自动取 1~3 列 */
    private void drawCardGrid(Canvas canvas, float gx, float gy, float gw, float gh, float r,
                              float density, List<String> labels, List<String> values,
                              List<String> units, List<Integer> colors, int cols) {
        // g is the 8dp gap between cells, both across and down.
        float g = 8f * density;
        int n = labels.size();
        if (n <= 0) return;

        // Auto mode uses several columns only when the area is at least 1.15 times wider than tall
        // and there is more than one item. For example, gw = 600, gh = 300 and n = 4 give 3
        // columns.
        if (cols <= 0) {
            if (gw >= gh * 1.15f && n > 1) {
                cols = Math.min(3, n);
            } else {
                cols = 1;
            }
        }
        // Ceiling division: n = 4 and cols = 3 give 2 rows, so the last row is partly empty.
        int rows = (n + cols - 1) / cols;
        // Gaps are taken out before the area is split. With gw = 600, g = 16 and 3 columns, each
        // cell is (600 - 32) / 3 ≈ 189.3 px wide.
        float cellW = (gw - g * (cols - 1)) / cols;
        float cellH = (gh - g * (rows - 1)) / rows;
        for (int i = 0; i < n; i++) {
            // Cells fill in row-major order, so item i sits at row i / cols and column i % cols.
            int row = i / cols, col = i % cols;
            float x = gx + col * (cellW + g);
            float y = gy + row * (cellH + g);
            mRect.set(x, y, x + cellW, y + cellH);
            canvas.drawRoundRect(mRect, r, r, mCardBg);
            canvas.drawRoundRect(mRect, r, r, mCardEdge);
            drawCardCell(canvas, mRect, labels.get(i), values.get(i), units.get(i), colors.get(i), false, density);
        }
    }

    /** 聚焦格：大字+标签+单位；辅格：标签+数值+单位 */
    private void drawCardCell(Canvas canvas, RectF cell, String label, String value,
                              String unit, int accent, boolean big, float density) {
        // Every position and size below is a fraction of this cell, so the same code serves the
        // big card and the small grid cells.
        float cw = cell.width(), ch = cell.height();
        float cx = cell.centerX();
        mLabel.setTextAlign(Paint.Align.CENTER);
        mValue.setTextAlign(Paint.Align.CENTER);
        mUnit.setTextAlign(Paint.Align.CENTER);

        if (big) {
            // 聚焦格：顶部标签（弱色）
            mLabel.setTextSize(Math.min(16f * density, ch * 0.14f));
            mLabel.setColor(labelColor());
            canvas.drawText(label, cx, cell.top + ch * 0.16f, mLabel);
            // 中部大数字，超宽时按比例缩小，防止水平溢出
            mValue.setTextSize(Math.min(ch * 0.42f, cw * 0.34f));
            float mvw = mValue.measureText(value);
            float maxVw = cw * 0.86f;
            // Like drawFocusBig, an over-wide value is scaled down to 86% of the cell width, and
            // the width > 0 check avoids dividing by zero.
            if (mvw > maxVw && mvw > 0) mValue.setTextSize(mValue.getTextSize() * maxVw / mvw);
            mValue.setColor(valueColor(accent));
            canvas.drawText(value, cx, centerBase(mValue, cell.top + ch * 0.52f), mValue);
            // 单位（中部下方）
            mUnit.setTextSize(Math.min(12f * density, ch * 0.12f));
            mUnit.setColor(labelColor());
            canvas.drawText(unit, cx, cell.top + ch * 0.88f, mUnit);
        } else {
            // 辅格：标签 → 数值 → 单位
            mLabel.setTextSize(Math.min(13f * density, ch * 0.22f));
            mLabel.setColor(labelColor());
            canvas.drawText(label, cx, cell.top + ch * 0.30f, mLabel);
            mValue.setTextSize(Math.min(30f * density, ch * 0.40f));
            mValue.setColor(valueColor(accent));
            canvas.drawText(value, cx, centerBase(mValue, cell.top + ch * 0.62f), mValue);
            mUnit.setTextSize(Math.min(10f * density, ch * 0.18f));
            mUnit.setColor(labelColor());
            canvas.drawText(unit, cx, cell.top + ch * 0.86f, mUnit);
        }

        // The shared paints go back to LEFT alignment because drawSplitRows and others expect to
        // set their own.
        mLabel.setTextAlign(Paint.Align.LEFT);
        mValue.setTextAlign(Paint.Align.LEFT);
        mUnit.setTextAlign(Paint.Align.LEFT);
    }

    // ===== 药丸样式 =====
    // 聚焦大字在上，其余读数横排成圆角胶囊：上标签、下数值，胶囊按各读数颜色着色。
    private void drawPills(Canvas canvas, float w, float h) {
        float density = getResources().getDisplayMetrics().density;
        boolean hasFocus = focusShown();

        // 聚焦大字（无聚焦时不绘）
        if (hasFocus) {
            float bigCy = h * 0.30f;
            mBigNum.setTextAlign(Paint.Align.CENTER);
            // The pills layout uses a slightly larger height share (0.46h) and a smaller width
            // share (0.40w) than the focus layout.
            float bigSize = drawFocusBig(canvas, w / 2f, bigCy, Math.min(h * 0.46f, w * 0.40f), w * 0.92f);
            mBigUnit.setTextAlign(Paint.Align.CENTER);
            mBigUnit.setTextSize(Math.max(10f * density, h * 0.075f));
            mBigUnit.setColor(labelColor());
            canvas.drawText(focusUnit(), w / 2f, bigCy + bigSize * 0.74f, mBigUnit);
        }

        ArrayList<String> labels = new ArrayList<>(4);
        ArrayList<String> values = new ArrayList<>(4);
        ArrayList<String> units  = new ArrayList<>(4);
        ArrayList<Integer> colors = new ArrayList<>(4);
        collectSecondary(labels, values, units, colors);

        int n = labels.size();
        // Returning on zero items also keeps pillW from dividing by zero.
        if (n == 0) return;

        float gap = 6f * density;
        // 读数不超过两项时药丸更高
        float pillH = n <= 2 ? h * 0.40f : h * 0.32f;
        // Gaps sit before, between and after the pills. For example, w = 800, n = 3 and gap = 12
        // give (800 - 48) / 3 ≈ 250.7 px per pill.
        float pillW = (w - gap * (n + 1)) / n;
        float top;
        // Pills sit either near the bottom, below the big number, or centred when there is no big
        // number.
        if (hasFocus) {
            // 有聚焦大字：药丸贴近底部，下方留 5% 高度
            top = h - pillH - h * 0.05f;
        } else {
            // 无聚焦：药丸竖直居中
            top = 0.5f * h - 0.5f * pillH;
        }

        mLabel.setTextAlign(Paint.Align.CENTER);
        mValue.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < n; i++) {
            float px = gap + i * (pillW + gap);
            mRect.set(px, top, px + pillW, top + pillH);
            // A corner radius of half the height gives fully round ends.
            float r = pillH / 2f;
            // 药丸底与描边用读数颜色的低不透明度档
            mCardBg.setColor(alphaOf(colors.get(i), 0.20f));
            // The background and stroke are tinted from the raw accent. With an accent of -1, a
            // factor of 0.20 gives alpha 51 (0x33) and 0.55 gives alpha 140.
            canvas.drawRoundRect(mRect, r, r, mCardBg);
            mCardEdge.setColor(alphaOf(colors.get(i), 0.55f));
            canvas.drawRoundRect(mRect, r, r, mCardEdge);

            float cx = mRect.centerX();
            // 标签
            mLabel.setTextSize(Math.min(11f * density, pillH * 0.26f));
            mLabel.setColor(labelColor());
            canvas.drawText(labels.get(i), cx, mRect.top + pillH * 0.32f, mLabel);
            // 数值
            mValue.setTextSize(Math.min(20f * density, pillH * 0.40f));
            mValue.setColor(valueColor(colors.get(i)));
            canvas.drawText(values.get(i), cx, centerBase(mValue, mRect.top + pillH * 0.66f), mValue);
        }

        // 恢复卡片默认颜色
        mCardBg.setColor(0x14FFFFFF);
        // These must match the values set in init, since drawCards draws with mCardBg and
        // mCardEdge unchanged.
        mCardEdge.setColor(0x30FFFFFF);
        mLabel.setTextAlign(Paint.Align.LEFT);
        mValue.setTextAlign(Paint.Align.LEFT);
    }

    // ===== HUD 样式：居中发光大字 + 两侧小读数 =====
    // 其余读数分成左右两列，左列取前 ceil(n/2) 项；
    // 有聚焦大字时两列靠外（0.20w / 0.80w），否则位于 0.28w / 0.74w 且竖向范围更大。
    private void drawHud(Canvas canvas, float w, float h) {
        float density = getResources().getDisplayMetrics().density;
        boolean hasFocus = focusShown();

        if (hasFocus) {
            // 聚焦大字
            float bigCy = h * 0.46f;
            mBigNum.setTextAlign(Paint.Align.CENTER);
            // HUD gives the big number the most height, min(0.66h, 0.40w), centred lower at 0.46h.
            float bigSize = drawFocusBig(canvas, w / 2f, bigCy, Math.min(h * 0.66f, w * 0.40f), w * 0.92f);
            mBigUnit.setTextAlign(Paint.Align.CENTER);
            mBigUnit.setTextSize(Math.max(10f * density, h * 0.070f));
            mBigUnit.setColor(labelColor());
            canvas.drawText(focusUnit(), w / 2f, bigCy + bigSize * 0.74f, mBigUnit);
        }

        // 其余读数（按显示掩码过滤）
        ArrayList<String> labels = new ArrayList<>(4);
        ArrayList<String> values = new ArrayList<>(4);
        ArrayList<String> units = new ArrayList<>(4);
        ArrayList<Integer> colors = new ArrayList<>(4);
        collectSecondary(labels, values, units, colors);

        int n = labels.size();
        if (n == 0) return;

        if (!hasFocus) {
            // 无聚焦：左右两列，左列项数 = ceil(n/2)
            int left = (n + 1) / 2;
            // The left column takes ceil(n / 2) items. For example, n = 3 puts 2 items on the left
            // and 1 on the right, and n = 1 leaves the right call with count 0.
            drawSideColumn2(canvas, w * 0.28f, h * 0.12f, h * 0.90f, density, labels, values, colors, 0, left);
            drawSideColumn2(canvas, w * 0.74f, h * 0.12f, h * 0.90f, density, labels, values, colors, left, n - left);
        } else {
            // 有聚焦：两列让到大字两侧
            int left = (n + 1) / 2;
            drawSideColumn2(canvas, w * 0.20f, h * 0.18f, h * 0.84f, density, labels, values, colors, 0, left);
            drawSideColumn2(canvas, w * 0.80f, h * 0.18f, h * 0.84f, density, labels, values, colors, left, n - left);
        }

        mLabel.setTextAlign(Paint.Align.LEFT);
        mValue.setTextAlign(Paint.Align.LEFT);
    }

    /** 竖列小读数（数组版）：在 top~bottom 间等分排布，只画标签与数值。 */
    private void drawSideColumn(Canvas canvas, float cx, float top, float bottom, float density,
                                String[] labels, String[] values, int[] colors) {
        // Each item gets an equal slot. The label is drawn just above the slot centre and the
        // value is centred just below it.
        float slot = (bottom - top) / labels.length;
        mLabel.setTextAlign(Paint.Align.CENTER);
        mValue.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < labels.length; i++) {
            float rowCy = top + (i + 0.5f) * slot;
            mLabel.setTextSize(Math.min(12f * density, slot * 0.26f));
            mLabel.setColor(labelColor());
            canvas.drawText(labels[i], cx, rowCy - slot * 0.10f, mLabel);
            mValue.setTextSize(Math.min(22f * density, slot * 0.44f));
            mValue.setColor(valueColor(colors[i]));
            canvas.drawText(values[i], cx, centerBase(mValue, rowCy + slot * 0.16f), mValue);
        }
    }

    /**
     * 竖列小读数：从 off 起取 count 项，在 top~bottom 间等分排布，只画标签与数值。
     */
    private void drawSideColumn2(Canvas canvas, float cx, float top, float bottom,
                                 float density, List<String> labels, List<String> values, List<Integer> colors,
                                 int off, int count) {
        // The guard covers the right column when n = 1, so a zero count never divides the height.
        if (count <= 0) return;
        // For example, top = 0.18h, bottom = 0.84h, h = 300 and count = 2 give slots of 99 px.
        float slot = (bottom - top) / count;
        mLabel.setTextAlign(Paint.Align.CENTER);
        mValue.setTextAlign(Paint.Align.CENTER);
        for (int j = 0; j < count; j++) {
            String label = labels.get(off + j);
            String value = values.get(off + j);
            // off shifts into the shared lists, so the right column reads items left to n - 1.
            float rowCy = top + (j + 0.5f) * slot;
            mLabel.setTextSize(Math.min(12f * density, slot * 0.26f));
            mLabel.setColor(labelColor());
            canvas.drawText(label, cx, rowCy - slot * 0.10f, mLabel);
            mValue.setTextSize(Math.min(22f * density, slot * 0.44f));
            mValue.setColor(valueColor(colors.get(off + j)));
            canvas.drawText(value, cx, centerBase(mValue, rowCy + slot * 0.16f), mValue);
        }
    }

    // ===== 分栏样式 =====
    // 左半聚焦大字，右侧逐行列出其余读数：标签左对齐，数值与单位右对齐。
    private void drawSplit(Canvas canvas, float w, float h) {
        float density = getResources().getDisplayMetrics().density;
        // 左半宽度
        float colW = w * 0.5f;
        boolean hasFocus = focusShown();

        if (hasFocus) {
            // 聚焦标签
            mLabel.setTextAlign(Paint.Align.CENTER);
            mLabel.setTextSize(Math.max(10f * density, h * 0.07f));
            mLabel.setColor(labelColor());
            // The focus label and the big number share the centre line at 0.42 of the left half,
            // which is 0.21w.
            canvas.drawText(focusLabel(), colW * 0.42f, h * 0.14f, mLabel);

            // 聚焦大字，宽度限制在左半内
            mBigNum.setTextAlign(Paint.Align.CENTER);
            float bigCy = h * 0.42f;
            // targetSize is capped by bigCy itself and by 0.86 of the half width, and the width is
            // capped at 0.94 of the half.
            float bigSize = drawFocusBig(canvas, colW * 0.42f, bigCy, Math.min(bigCy, colW * 0.86f), colW * 0.94f);
            mBigUnit.setTextAlign(Paint.Align.CENTER);
            mBigUnit.setTextSize(Math.max(10f * density, h * 0.08f));
            mBigUnit.setColor(labelColor());
            canvas.drawText(focusUnit(), colW * 0.42f, bigCy + bigSize * 0.74f, mBigUnit);

            // 中央分隔线
            canvas.drawLine(w * 0.5f, h * 0.08f, w * 0.5f, h * 0.92f, mLine);
        }

        // 其余读数：有聚焦时位于右半，否则占满全宽
        ArrayList<String> labels = new ArrayList<>(4);
        ArrayList<String> values = new ArrayList<>(4);
        ArrayList<String> units = new ArrayList<>(4);
        ArrayList<Integer> colors = new ArrayList<>(4);
        collectSecondary(labels, values, units, colors);

        // With a focus, the rows start 14dp right of the centre divider; otherwise they span the
        // full width inside 8dp margins.
        float left = hasFocus ? colW + 14f * density : 8f * density;
        float right = w - 8f * density;
        float top = hasFocus ? h * 0.08f : h * 0.06f;
        float bottom = hasFocus ? h * 0.92f : h * 0.94f;

        // With no focus and no secondary items, nothing is drawn, because drawSplitRows returns on
        // an empty list.
        drawSplitRows(canvas, labels, values, units, colors, left, right, top, bottom, density);
    }

    /** 逐行绘制读数：标签左对齐，数值与单位右对齐，行间画分隔线 */
    private void drawSplitRows(Canvas canvas, List<String> labels, List<String> values,
                               List<String> units, List<Integer> colors,
                               float left, float right, float top, float bottom, float density) {
        int n = labels.size();
        if (n <= 0) return;
        // Rows split the band evenly. For example, a 252 px band with 3 items gives 84 px rows.
        float rowH = (bottom - top) / n;
        mLabel.setTextAlign(Paint.Align.LEFT);
        mValue.setTextAlign(Paint.Align.RIGHT);
        mUnit.setTextAlign(Paint.Align.RIGHT);

        for (int i = 0; i < n; i++) {
            float rowCy = top + (i + 0.5f) * rowH;
            // 行分隔线
            if (i > 0) {
                canvas.drawLine(left, top + i * rowH, right, top + i * rowH, mLine);
            }
            // 标签（左弱色）
            mLabel.setTextSize(Math.min(13f * density, rowH * 0.28f));
            mLabel.setColor(labelColor());
            canvas.drawText(labels.get(i), left, centerBase(mLabel, rowCy), mLabel);
            // 单位（右弱色）
            mUnit.setTextSize(Math.min(10f * density, rowH * 0.22f));
            mUnit.setColor(labelColor());
            // The unit width is measured after its size is set, because the value is placed
            // relative to that width.
            float unitW = mUnit.measureText(units.get(i));
            mValue.setTextSize(Math.min(20f * density, rowH * 0.40f));
            mValue.setColor(valueColor(colors.get(i)));
            // 单位右缘贴 right，数字在单位左侧
            canvas.drawText(units.get(i), right, centerBase(mUnit, rowCy), mUnit);
            // Right alignment makes the value end 4dp left of the unit, whatever its digit count.
            canvas.drawText(values.get(i), right - unitW - 4f * density, centerBase(mValue, rowCy), mValue);
        }
        // The value and unit paints were set to RIGHT alignment above, so they must be reset
        // before other layouts reuse them.
        mLabel.setTextAlign(Paint.Align.LEFT);
        mValue.setTextAlign(Paint.Align.LEFT);
        mUnit.setTextAlign(Paint.Align.LEFT);
    }

    // ===== 通用工具 =====

    /** flag 是否在显示掩码中 */
    private boolean on(int flag) { return (flag & mShowMask) != 0; }

    private boolean isInstFocus() { return mFocus == FOCUS_INST; }

    /**
     * The focused reading counts as shown only if its own bit is set: bit 1 for instant fuel, bit
     * 2 for speed.
     */
    private boolean focusShown() { return isInstFocus() ? on(1) : on(2); }

    private String focusLabel() { return isInstFocus() ? "瞬时油耗" : "当前车速"; }

    private String focusText() {
        // Locale.US keeps the decimal point a '.' whatever the device locale, so 12.34 shows as
        // "12.3".
        return isInstFocus() ? numOrDash(mHasData, String.format(Locale.US, "%.1f", mInstFuel))
                             : numOrDash(mHasData, String.valueOf(mSpeed));
    }

    private String focusUnit() { return isInstFocus() ? "L/100km" : "km/h"; }

    private int focusAccent() { return isInstFocus() ? COL_INST : COL_SPEED; }

    private String otherLabel() { return isInstFocus() ? "当前车速" : "瞬时油耗"; }

    private String otherText() {
        return isInstFocus() ? numOrDash(mHasData, String.valueOf(mSpeed))
                             : numOrDash(mHasData, String.format(Locale.US, "%.1f", mInstFuel));
    }

    private String otherUnit() { return isInstFocus() ? "km/h" : "L/100km"; }

    /**
     * The focus helpers and the other* helpers mirror each other, so one always describes speed
     * and the other instant fuel.
     */
    private int otherAccent() { return isInstFocus() ? COL_SPEED : COL_INST; }

    /** 收集非聚焦的读数：车速/瞬时油耗中未聚焦的一项，以及均速/均耗/里程，均按显示掩码过滤 */
    private void collectSecondary(List<String> labels, List<String> values,
                                  List<String> units, List<Integer> colors) {
        // The lists are cleared first, so callers may pass lists that were already used.
        labels.clear(); values.clear(); units.clear(); colors.clear();
        if (isInstFocus()) {
            // Only the non-focused one of speed or instant fuel is added, and only when its own
            // mask bit is set.
            if (on(2)) add(labels, values, units, colors, "当前时速", otherUnit(), otherAccent(), otherText());
        } else {
            if (on(1)) add(labels, values, units, colors, otherLabel(), otherUnit(), otherAccent(), otherText());
        }
        // The order is fixed (other reading, average speed, average fuel, mileage), and every
        // layout draws items in this order.
        if (on(4)) {
            add(labels, values, units, colors, "平均车速", "km/h", COL_AVG_SPD,
                    numOrDash(mHasData, String.valueOf(mAvgSpeed)));
        }
        if (on(8)) {
            add(labels, values, units, colors, "平均油耗", "L/100km", COL_AVG_FUEL,
                    numOrDash(mHasData, String.format(Locale.US, "%.1f", mAvgFuel)));
        }
        if (on(16)) {
            add(labels, values, units, colors, "行驶公里", "km", COL_MILEAGE,
                    numOrDash(mHasData, String.valueOf(mMileage)));
        }
    }

    private static void add(List<String> labels, List<String> values, List<String> units,
                            List<Integer> colors, String label, String unit, int color,
                            String text) {
        // Appends to all four lists together, which keeps index i aligned across them.
        labels.add(label); values.add(text); units.add(unit); colors.add(color);
    }

    /**
     * drawText 把传入的 y 当作基线；此助手按字体 ascent/descent 把几何中线 cy 换算成基线：
     * baseline = cy - (ascent+descent)/2，使文字竖直居中。
     */
    private static float centerBase(Paint paint, float cy) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        // ascent is negative and descent positive. For example, ascent -30 and descent 8 give a
        // baseline of cy + 11.
        return cy - (fm.ascent + fm.descent) / 2f;
    }

    /** 数值颜色：优先主色，无数据时降为 40% 不透明度 */
    private int valueColor(int sampleHue) {
        // An injected main color replaces the per-reading accent. Without data, the alpha drops to
        // 40%, so 0xFF becomes 102.
        int hue = pickMain(sampleHue);
        return !mHasData ? alphaOf(hue, 0.40f) : hue;
    }

    private static String numOrDash(boolean hasData, String value) {
        // The formatted value is built by the caller either way. Without data only "--" is shown.
        return hasData ? value : "--";
    }

    // ===== 环境色注入 =====

    /** 设主色/弱色；0 表示使用内置颜色 */
    public void setColors(int main, int dim) {
        mMainColor = main;
        mDimColor = dim;
        // Invalidates unconditionally, even when the colors are unchanged.
        invalidate();
    }

    private int pickMain(int fallback) { return mMainColor != 0 ? mMainColor : fallback; }

    /** 标签/单位颜色：优先弱色，无数据时降为 40% 不透明度 */
    private int labelColor() {
        // The built-in label color is 0x8CFFFFFF. Without data, alphaOf scales 0x8C (140) by 0.40
        // to 56, giving 0x38FFFFFF.
        int c = pickDim(0x8CFFFFFF);
        return mHasData ? c : alphaOf(c, 0.40f);
    }

    private int pickDim(int fallback) {
        if (mDimColor == 0) return fallback;
        // 弱色若恰好等于主色，降一段免得全按一个颜色糊在一起
        if (mDimColor == mMainColor) return alphaOf(mDimColor, 0.62f);
        return mDimColor;
    }

    // 保留色相，只按系数缩放不透明度（结果限制在 0~255）
    private static int alphaOf(int argb, float factor) {
        // >>> 24 with & 0xFF reads the alpha as 0 to 255 even though ARGB ints are negative. For
        // example, -1 with a factor of 0.4 gives 102.
        int a = (int) (((argb >>> 24) & 0xFF) * factor);
        if (a < 0) a = 0;
        if (a > 0xFF) a = 0xFF;
        // Only the top byte changes; the RGB bits are copied unchanged.
        return (a << 24) | (argb & 0x00FFFFFF);
    }

    // ===== 画笔 =====

    private final Paint mBigNum = new Paint(Paint.ANTI_ALIAS_FLAG);  // 聚焦大数字
    private final Paint mBigUnit = new Paint(Paint.ANTI_ALIAS_FLAG); // 聚焦大数字单位
    private final Paint mLabel = new Paint(Paint.ANTI_ALIAS_FLAG);   // 标签
    private final Paint mValue = new Paint(Paint.ANTI_ALIAS_FLAG);   // 数值
    private final Paint mUnit = new Paint(Paint.ANTI_ALIAS_FLAG);    // 单位
    private final Paint mCardBg = new Paint(Paint.ANTI_ALIAS_FLAG);  // 卡片底
    private final Paint mCardEdge = new Paint(Paint.ANTI_ALIAS_FLAG);// 卡片描边
    private final Paint mLine = new Paint(Paint.ANTI_ALIAS_FLAG);    // 分隔线
    /**
     * One rectangle is reused for every card and pill, so it is valid only until the next set
     * call.
     */
    private final RectF mRect = new RectF();

    private void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Fake bold thickens the numbers with the default typeface and no bold font asset.
        mBigNum.setFakeBoldText(true);
        mBigNum.setTextAlign(Paint.Align.CENTER);
        mBigNum.setColor(0xFFFFFFFF);
        mBigUnit.setTextAlign(Paint.Align.CENTER);
        mBigUnit.setColor(0x99FFFFFF);
        mLabel.setColor(0x8CFFFFFF);
        mValue.setFakeBoldText(true);
        mValue.setColor(0xFFFFFFFF);
        mUnit.setColor(0x99FFFFFF);
        mCardBg.setStyle(Paint.Style.FILL);
        mCardBg.setColor(0x14FFFFFF);
        mCardEdge.setStyle(Paint.Style.STROKE);
        // Stroke widths are 1dp, so edges and dividers keep the same visual weight on any density.
        mCardEdge.setStrokeWidth(1f * density);
        mCardEdge.setColor(0x30FFFFFF);
        mLine.setStyle(Paint.Style.STROKE);
        mLine.setStrokeWidth(1f * density);
        mLine.setColor(0x26FFFFFF);
    }

    // ===== 对外 API =====

    /** 设面板样式；越界回退 STYLE_FOCUS */
    public void setStyle(int style) {
        // Values outside 0 to 4 become STYLE_FOCUS, and an unchanged style skips the effect update
        // and redraw.
        if (style < 0 || style >= 5) style = STYLE_FOCUS;
        if (mStyle == style) return;
        mStyle = style;
        // The shadow is updated before invalidate, so the next frame already draws with the new
        // effect.
        applyBigNumEffect();
        invalidate();
    }

    public int getStyle() { return mStyle; }

    /** 设聚焦数字：0=当前车速，1=瞬时油耗 */
    public void setFocus(int focus) {
        // Any value other than FOCUS_INST becomes FOCUS_SPEED. The mask is not consulted, so a
        // hidden reading can become the focus.
        if (focus != FOCUS_INST) focus = FOCUS_SPEED;
        if (mFocus == focus) return;
        mFocus = focus;
        invalidate();
    }

    public int getFocus() { return mFocus; }

    public int getShowMask() { return mShowMask; }

    /**
     * 设显示掩码（低 5 位，0 按全显处理）。
     * 若当前聚焦项被隐藏而另一项可见，自动切换聚焦。
     */
    public void setShowMask(int mask) {
        // Only the low 5 bits are kept. For example, 0x21 becomes 1, and 0x20 becomes 0 and then
        // falls back to 31.
        mask = mask & MASK_ALL;
        if (mask == 0) mask = MASK_ALL;   // 0 归默认（全显）
        // The focus is switched only when the mask actually changes. If both speed and instant
        // fuel are hidden, the focus stays and focusShown returns false.
        if (mShowMask == mask) return;
        mShowMask = mask;
        // 当前聚焦项被隐藏时切换到另一项
        if (isInstFocus() && !on(1) && on(2)) mFocus = FOCUS_SPEED;
        else if (!isInstFocus() && !on(2) && on(1)) mFocus = FOCUS_INST;
        invalidate();
    }

    /** 推入当前车速、瞬时油耗、平均车速、平均油耗、行驶公里与数据有效性 */
    public void setValues(int speed, float instFuel,
                          int avgSpeed, float avgFuel, int mileage,
                          boolean hasData) {
        // All readings are replaced together and one redraw is queued, so a frame never mixes old
        // and new values.
        mSpeed = speed;
        mInstFuel = instFuel;
        mAvgSpeed = avgSpeed;
        mAvgFuel = avgFuel;
        mMileage = mileage;
        mHasData = hasData;
        invalidate();
    }

    /** 仅 HUD 样式给聚焦大字加发光阴影，其它样式关闭 */
    private void applyBigNumEffect() {
        if (mStyle == STYLE_HUD) {
            // A radius of 18 px with zero offsets spreads the glow evenly around the digits. A
            // zero radius below removes the shadow.
            mBigNum.setShadowLayer(18f, 0f, 0f, 0x6E7CF7FF);
        } else {
            mBigNum.setShadowLayer(0f, 0f, 0f, 0);
        }
    }
}
