/*
 * Draws a capsule-shaped radio control: an optional glass background, a top bar with an icon and
 * label, the frequency with status lines, and three round buttons. Between start() and stop(), a
 * main-thread Handler polls the engine every 1500 ms and passes its state JSON to applyStateJson,
 * which stores the fields and invalidates. Each onDraw lays everything out from the current size
 * and rebuilds the button hit lists. onTouchEvent reads those lists on ACTION_UP and either calls
 * the engine or, with no engine, toggles local state.
 */
package com.garnevel.carglass.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garnevel.carglass.engine.RadioEngine;
import com.garnevel.carglass.glass.GlassConfig;
import com.garnevel.carglass.glass.PlainGlass;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 胶囊收音机视图：顶栏图标与标签 + 当前频率 + 上一个/播放暂停/下一个。
 *
 * 状态定时从 {@link RadioEngine} 拉取并经 {@link #applyStateJson} 刷新；点击按钮经引擎下发控制。
 */
public class RadioCapsuleView extends View {

    // 按钮语义码
    private static final int ACT_SEEK_DOWN = 4;
    private static final int ACT_PLAY_PAUSE = 5;
    private static final int ACT_SEEK_UP = 6;

    private final PlainGlass.Painter mGlass = new PlainGlass.Painter();
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSubPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGlyphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBtnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBtnIconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSegPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    /**
     * Bound to the main looper, so the tick, its engine calls and invalidate() all run on the UI
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private RadioEngine mEngine;
    private boolean mRunning = false;

    // 状态
    private int mBand = 0;
    private String mFreqText = "98.5";
    private String mUnit = "MHz";
    private boolean mPlaying = false;
    private boolean mScanning = false;
    private boolean mControllable = false;
    private String mMode = "none"; // "none" 表示未接管
    /**
     * Raw string of the last applied state, used to skip identical payloads.
     */
    private String mLastStateJson;
    private boolean mFrame = true;

    // 配色（由 setTextColor 设定）
    private int mTextBase = 0xFFFFFFFF;
    private int mTextDim = 0x88FFFFFF;
    private int mLabelColor = 0x99FFFFFF;

    // 按钮命中包围盒（onDraw 时填充），触摸时据此命中
    private final List<RectF> mHitRects = new ArrayList<>();
    /**
     * Parallel to mHitRects: entry i is the action for rect i. Both lists stay empty until the
     * first onDraw, so taps before then hit nothing.
     */
    private final List<Integer> mHitActions = new ArrayList<>();

    /**
     * Reposts itself every 1500 ms for as long as mRunning holds, even when no engine is set.
     */
    private final Runnable mTick = new Runnable() {
        @Override public void run() {
            if (!mRunning) return;
            if (mEngine != null) applyStateJson(mEngine.getStateJson());
            mHandler.postDelayed(this, 1500);
        }
    };

    public RadioCapsuleView(Context c) { super(c); init(c); }
    public RadioCapsuleView(Context c, AttributeSet a) { super(c, a); init(c); }
    public RadioCapsuleView(Context c, AttributeSet a, int s) { super(c, a, s); init(c); }

    private void init(Context c) {
        setWillNotDraw(false);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(0x4DFFFFFF);
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        mSubPaint.setTextAlign(Paint.Align.CENTER);
        mGlyphPaint.setStyle(Paint.Style.STROKE);
        mGlyphPaint.setStrokeJoin(Paint.Join.ROUND);
        mGlyphPaint.setStrokeCap(Paint.Cap.ROUND);
        mBtnPaint.setStyle(Paint.Style.FILL);
        mBtnIconPaint.setStyle(Paint.Style.FILL);
        mBtnIconPaint.setColor(0xFFFFFFFF);
        mSegPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** 注入引擎。 */
    public void setEngine(RadioEngine engine) { mEngine = engine; }

    /** 是否绘制玻璃背景。 */
    public void setFrameEnabled(boolean enabled) { mFrame = enabled; invalidate(); }

    /**
     * Removing pending ticks before posting keeps repeated start() calls from running two polling
     * chains.
     */
    public void start() { mRunning = true; mHandler.removeCallbacks(mTick); mHandler.post(mTick); }
    public void stop() { mRunning = false; mHandler.removeCallbacks(mTick); }

    /** 解析引擎状态 JSON 并刷新。相同内容跳过重绘。 */
    public void applyStateJson(String json) {
        // The string is cached before parsing. A malformed payload is therefore not retried until
        // the content changes, and fields read before the failure keep their new values.
        if (json == null || json.equals(mLastStateJson)) return;
        mLastStateJson = json;
        try {
            JSONObject o = new JSONObject(json);
            mBand = o.optInt("band", 0);
            mFreqText = o.optString("freq", "98.5");
            mUnit = o.optString("unit", "MHz");
            mPlaying = o.optBoolean("playing", false);
            mScanning = o.optBoolean("scanning", false);
            mControllable = o.optBoolean("controllable", false);
            mMode = o.optString("mode", "none");
        } catch (Throwable ignored) {}
        invalidate();
    }

    // ===== 测量 / 排版 =====

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size comes from the parent spec. Under wrap_content it falls back to the suggested
        // minimum.
        int w = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int h = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        mHitRects.clear(); mHitActions.clear();

        // The corner radius is 16% of the shorter side, e.g. 32 for a 400x200 view. padR is then
        // 32 + max(6, 4.8) = 38.
        float radius = Math.min(w, h) * 0.16f;
        if (mFrame) {
            mRect.set(1, 1, w - 1, h - 1);
            mGlass.draw(canvas, mRect, radius, GlassConfig.get(getContext()), getResources().getDisplayMetrics().density, 1f);
        }

        // 呼吸留白 padR：频率/文字/按钮不紧贴胶囊弧角。
        float padR = radius + Math.max(6f, w * 0.012f);

        // Buttons are drawn last, and drawing them is what refills the hit lists used by touch
        // handling.
        drawTopBar(canvas, w, h, padR);
        drawFreq(canvas, w, h, padR);
        drawButtons(canvas, w, h, padR);
    }

    /** 顶栏：天线图标 + “广播”标签。 */
    private void drawTopBar(Canvas canvas, int w, int h, float pad) {
        // The top bar takes the top 20% of the height. For h=200: top=40, centerY=20,
        // iconSize=min(36, 32)=32.
        float top = h * 0.20f;
        float centerY = top * 0.5f;
        float iconSize = Math.min(top * 0.9f, h * 0.16f);
        mGlyphPaint.setColor(mTextBase);
        mGlyphPaint.setStrokeWidth(Math.max(1f, iconSize * 0.08f));
        IconGlyph.draw(canvas, 13, pad + iconSize * 0.5f, centerY, iconSize, mGlyphPaint);
        mLabelPaint.setColor(mLabelColor);
        mLabelPaint.setTextSize(top * 0.42f);
        mLabelPaint.setTextAlign(Paint.Align.LEFT);
        Paint.FontMetrics lfm = mLabelPaint.getFontMetrics();
        // Subtracting half of ascent+descent centres the glyphs vertically on centerY. The label
        // starts 1.25 icon widths after pad.
        canvas.drawText("广播", pad + iconSize + iconSize * 0.25f, centerY - (lfm.ascent + lfm.descent) / 2f, mLabelPaint);
        // mLabelPaint is shared and init set it to CENTER, so the alignment is restored after
        // drawing left-aligned text.
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** 中央频率：号码 + 单位 + 状态副文。 */
    private void drawFreq(Canvas canvas, int w, int h, float pad) {
        float freqTop = h * 0.20f;
        // The frequency band is the middle 44% of the height. For h=200 it runs from y=40 with
        // height 88, so centerY=84.
        float freqHeight = h - freqTop - h * 0.36f; // 留出底部按钮区
        float centerY = freqTop + freqHeight * 0.5f;
        // With an engine attached, these values come from engine getters, not from the parsed JSON
        // fields.
        String freq = freqText();
        String unit = unit();
        mValuePaint.setColor(mTextBase);
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        // For a 400x200 view: min(54.56, 80) = 54.56.
        float size = Math.min(freqHeight * 0.62f, w * 0.20f);
        mValuePaint.setTextSize(size);
        String main = freq + " " + unit;
        // 自适应不越出可用宽。
        float avail = w - 2 * pad;
        float tw = mValuePaint.measureText(main);
        if (tw > avail) { mValuePaint.setTextSize(size * avail / tw); }
        Paint.FontMetrics vfm = mValuePaint.getFontMetrics();
        float mainBase = centerY - (vfm.ascent + vfm.descent) / 2f;
        canvas.drawText(main, w * 0.5f, mainBase, mValuePaint);

        // The scanning hint sits near the bottom of the frequency band, below the number.
        if (scanning()) {
            mSubPaint.setColor(mTextDim);
            mSubPaint.setTextSize(freqHeight * 0.18f);
            canvas.drawText("搜索中…", w * 0.5f, freqTop + freqHeight - freqHeight * 0.10f, mSubPaint);
        }
        // mMode is only set from state JSON. Any value other than "none" shows the second
        // subtitle.
        if ("none".equals(mMode)) {
            mSubPaint.setColor(mTextDim);
            mSubPaint.setTextSize(freqHeight * 0.16f);
            canvas.drawText("未接管 · 需车机收音机支持", w * 0.5f, freqTop + freqHeight * 0.16f, mSubPaint);
        } else {
            mSubPaint.setColor(mTextDim);
            mSubPaint.setTextSize(freqHeight * 0.135f);
            canvas.drawText("直连 AIDL", w * 0.5f, freqTop + freqHeight * 0.16f, mSubPaint);
        }
    }

    /** 底部大圆按钮区：上一个、播放/暂停、下一个。 */
    private void drawButtons(Canvas canvas, int w, int h, float pad) {
        // Buttons fill the bottom 36% of the height. For h=200 that is 72, centred at y=164.
        float navHeight = h * 0.36f;
        float centerY = h - navHeight + navHeight * 0.5f;
        float inner = w - 2 * pad;
        // 单格宽度受限，三格整体居中。
        float cellW = Math.min(inner / 3f, inner / 5f * 1.35f);
        float start = pad + (inner - 3f * cellW) / 2f;
        // Here min(59.04, 62.99)/2 gives r=29.52.
        float mainR = Math.min(navHeight * 0.82f, cellW * 0.72f) * 0.5f;
        int[] actions = {ACT_SEEK_DOWN, ACT_PLAY_PAUSE, ACT_SEEK_UP};
        for (int i = 0; i < 3; i++) {
            float cx = start + cellW * (i + 0.5f);
            float cy = centerY;
            float r = mainR; // 三个按钮同大。
            RectF hit = new RectF(cx - r, cy - r, cx + r, cy + r);
            // Style and colour are set again on each pass because the same paint is switched to
            // STROKE for the outline.
            mBtnPaint.setColor(0x33FFFFFF);
            mBtnPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, cy, r, mBtnPaint);
            mBtnPaint.setStyle(Paint.Style.STROKE);
            mBtnPaint.setColor(0x4DFFFFFF);
            mBtnPaint.setStrokeWidth(Math.max(1f, r * 0.06f));
            canvas.drawCircle(cx, cy, r, mBtnPaint);
            drawBtnIcon(canvas, actions[i], cx, cy, r);
            // Pads the circle's bounds by 12 px on each side. hit() then tests against a circle
            // derived from this padded rect.
            mHitRects.add(new RectF(hit.left - 12f, hit.top - 12f, hit.right + 12f, hit.bottom + 12f));
            mHitActions.add(actions[i]);
        }
    }

    private void drawBtnIcon(Canvas canvas, int action, float cx, float cy, float r) {
        // Icon geometry scales with half the button radius.
        float s = r * 0.5f;
        mBtnIconPaint.setColor(mTextBase);
        switch (action) {
            case ACT_SEEK_UP: // ▶▶
                // Two offset triangles with the same direction form a double arrow. A dir of -1
                // mirrors them for seeking down.
                drawTriangle(canvas, cx - s * 0.25f, cy, s * 0.82f, 1f, true);
                drawTriangle(canvas, cx + s * 0.35f, cy, s * 0.82f, 1f, true); break;
            case ACT_SEEK_DOWN: // ◀◀
                drawTriangle(canvas, cx + s * 0.25f, cy, s * 0.82f, -1f, true);
                drawTriangle(canvas, cx - s * 0.35f, cy, s * 0.82f, -1f, true); break;
            case ACT_PLAY_PAUSE:
                // Shows pause bars while playing, otherwise a play triangle nudged slightly right
                // so it looks optically centred.
                if (playing()) {
                    float bw = s * 0.22f, gap = s * 0.28f;
                    canvas.drawRect(cx - gap - bw, cy - s * 0.5f, cx - gap + bw, cy + s * 0.5f, mBtnIconPaint);
                    canvas.drawRect(cx + gap - bw, cy - s * 0.5f, cx + gap + bw, cy + s * 0.5f, mBtnIconPaint);
                } else {
                    drawTriangle(canvas, cx + s * 0.08f, cy, s, 1f, true);
                }
                break;
        }
    }

    /** 绘制三角形：dir=+1 尖朝右，dir=-1 尖朝左。 */
    private void drawTriangle(Canvas canvas, float cx, float cy, float r, float dir, boolean fill) {
        // The tip sits half a unit toward dir, and the base spans ±half vertically at the opposite
        // side.
        float half = r * 0.55f;
        Path p = new Path();
        p.moveTo(cx + dir * half, cy);
        p.lineTo(cx - dir * half, cy - half);
        p.lineTo(cx - dir * half, cy + half);
        p.close();
        mBtnIconPaint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
        canvas.drawPath(p, mBtnIconPaint);
    }

    // ===== 触摸：UP 时命中按钮才执行动作 =====

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consuming ACTION_DOWN is what lets this view receive the later ACTION_UP. MOVE and
        // CANCEL are swallowed as well.
        if (event.getAction() != MotionEvent.ACTION_UP) return true; // 非 UP 事件一律消费，点按在 UP 生效
        float x = event.getX(), y = event.getY();
        for (int i = 0; i < mHitRects.size(); i++) {
            if (hit(mHitRects.get(i), x, y)) {
                handleAction(mHitActions.get(i));
                // Reports the click to listeners and accessibility only after a button actually
                // handled the tap.
                performClick();
                return true;
            }
        }
        return false; // UP 落在非按钮区：不消费
    }

    private boolean hit(RectF r, float x, float y) {
        float dx = x - r.centerX(), dy = y - r.centerY();
        // For r=29.52 the padded rect is 83.04 wide, so hr is about 51.9 px. Touches within that
        // distance of the centre count as a hit.
        float hr = Math.max(r.width(), r.height()) / 2f * 1.25f; // 命中扩大
        return dx * dx + dy * dy <= hr * hr;
    }

    private void handleAction(int action) {
        // Without an engine, only play/pause changes anything, by flipping mPlaying. Seek taps
        // just redraw.
        if (mEngine == null) { // 无引擎：仅切换本地状态
            if (action == ACT_PLAY_PAUSE) mPlaying = !mPlaying;
            invalidate();
            return;
        }
        // With an engine there is no local invalidate. The screen changes once a later tick
        // delivers different state JSON.
        switch (action) {
            case ACT_SEEK_UP: mEngine.seek(true); break;
            case ACT_SEEK_DOWN: mEngine.seek(false); break;
            case ACT_PLAY_PAUSE: mEngine.togglePlay(); break;
        }
    }

    // ===== 状态取值（引擎优先，无引擎时回落字段）=====

    private String freqText() { return mEngine != null ? mEngine.getFreqText() : mFreqText; }
    /**
     * The stored fields are used only when no engine is attached.
     */
    private String unit() { return mEngine != null ? mEngine.getUnit() : mUnit; }
    private boolean playing() { return mEngine != null ? mEngine.isPlaying() : mPlaying; }
    private boolean scanning() { return mEngine != null ? mEngine.isScanning() : mScanning; }
    private boolean controllable() { return mEngine != null ? mEngine.isControllable() : mControllable; }

    /** 主体点按：切换播放/暂停。 */
    public void onBodyTap() {
        // Same behaviour as the play/pause button.
        if (mEngine != null) mEngine.togglePlay();
        else { mPlaying = !mPlaying; invalidate(); }
    }

    /** 设定基色，并派生弱化的副字/标签色。 */
    public void setTextColor(int color) {
        mTextBase = color;
        // An alpha of 0 is treated as opaque, so the derived colours stay visible. For 0xFFFFFFFF
        // the dim alpha is 135 and the label alpha is 153.
        int a = ((color >>> 24) & 0xFF); if (a == 0) a = 255;
        mTextDim = withAlpha(color, (int) (a * 0.53f));
        mLabelColor = withAlpha(color, (int) (a * 0.60f));
        invalidate();
    }

    private static int withAlpha(int color, int a) {
        // Clamps alpha to 0–255 and keeps the colour's RGB bits.
        if (a < 0) a = 0; else if (a > 255) a = 255;
        return (a << 24) | (color & 0x00FFFFFF);
    }
}
