/*
 * Draws a pill-shaped glass capsule that shows air-conditioning readings in five equal cells, with
 * an optional status-bar mode that adds battery and WiFi icons on the right. start() posts a
 * one-second tick on the main thread. Each tick pulls state JSON from the engine into fields
 * through applyStateJson, while applyDriveJson supplies the outdoor temperature. onDraw reads only
 * those fields and builds two matching arrays, values and brights, for drawCells. setStyle(2)
 * binds a BtEngine whose listener updates the icon fields from any thread, and stop() must be
 * called to unbind it and end the tick.
 */
package com.garnevel.carglass.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.garnevel.carglass.engine.AirEngine;
import com.garnevel.carglass.engine.BtEngine;
import com.garnevel.carglass.glass.GlassConfig;
import com.garnevel.carglass.glass.PlainGlass;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 透视胶囊 —— 一条融入背景的玻璃胶囊，直接显示空调信息，无内嵌卡片。
 * 五项信息均分：外气温 | 气温 | 风速 | 风向 | AC，整条胶囊即玻璃（内部仅细竖分隔线）。
 */
public class AirCapsuleView extends View {

    /**
     * Paints the glass capsule background when the frame is enabled.
     */
    private final PlainGlass.Painter mGlass = new PlainGlass.Painter();
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    private AirEngine mEngine;
    /**
     * Bound to the main looper so tick work and invalidate() run on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mRunning = false;

    // 空调状态（由 applyStateJson 写入；外气温来自行车数据）
    private String mTemp = "--";
    private String mLevel = "--";
    private String mMode = "--";
    private String mAc = "--";
    private boolean mAcOn = false;
    private boolean mOn = false;
    private boolean mFanOn = false;
    private boolean mHasData = false;
    /**
     * Stays -1 when the state JSON has no windLevel key.
     */
    private int mWindLevel = -1;
    private String mLeftDisp = "--";
    private String mRightDisp = "--";
    // 外气温显示串，由 applyDriveJson 注入；mHasOutdoor 控制槽位亮度
    private String mOutdoor = "--";
    /**
     * False means the outdoor cell shows "--" in the dim colour.
     */
    private boolean mHasOutdoor = false;
    // 胶囊边框开关：false 时不画玻璃底和分隔线
    private boolean mFrame = true;

    public AirCapsuleView(Context context) { super(context); init(context); }
    public AirCapsuleView(Context context, AttributeSet attrs) { super(context, attrs); init(context); }
    public AirCapsuleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr); init(context);
    }

    /**
     * setWillNotDraw(false) makes sure onDraw is called for this plain View. LEFT alignment is the
     * resting state, which drawCells restores after it temporarily switches to CENTER.
     */
    private void init(Context ctx) {
        setWillNotDraw(false);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(0x4DFFFFFF);
        mValuePaint.setColor(0xFFFFFFFF);
        mValuePaint.setTextAlign(Paint.Align.LEFT);
        mLabelPaint.setColor(0x99FFFFFF);
        mLabelPaint.setTextAlign(Paint.Align.LEFT);
    }

    public void setEngine(AirEngine engine) { mEngine = engine; }

    public void setFrameEnabled(boolean frame) { mFrame = frame; invalidate(); }

    /**
     * Removing pending callbacks before posting keeps a second start() call from creating two
     * interleaved tick chains. Bluetooth and WiFi are only touched in status-bar style.
     */
    public void start() {
        mRunning = true;
        if (mBtTextOutput) ensureBt();
        if (mBtTextOutput) refreshWifi();
        mHandler.removeCallbacks(mTick);
        mHandler.post(mTick);
    }
    public void stop() { mRunning = false; releaseBt(); mHandler.removeCallbacks(mTick); }

    /**
     * Rechecks mRunning so a tick that was already queued when stop() ran does nothing and does
     * not reschedule itself.
     */
    private final Runnable mTick = new Runnable() {
        @Override public void run() {
            if (!mRunning) return;
            update();
            mHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Identical strings are skipped, and the cache key is stored before parsing, so the same
     * malformed JSON is not parsed again. For example, an outdoorTempDisplay of "+5" is shown as
     * "5". A false hasData or an empty display gives "--".
     */
    public void applyDriveJson(String driveJson) {
        if (driveJson == null) return;
        if (driveJson.equals(mLastDriveJson)) return;
        mLastDriveJson = driveJson;
        try {
            JSONObject o = new JSONObject(driveJson);
            boolean hasData = o.optBoolean("hasData", false);
            String disp = o.optString("outdoorTempDisplay", "");
            // 去掉前导 "+"，只显示数字
            if (disp.startsWith("+")) disp = disp.substring(1);
            mHasOutdoor = hasData && disp.length() > 0;
            mOutdoor = mHasOutdoor ? disp : "--";
            invalidate();
        } catch (Throwable ignored) {}
    }

    private String mLastDriveJson;
    private String mLastStateJson;

    /** 注入 getStateJson 格式的空调状态；内容未变时忽略。 */
    public void applyStateJson(String stateJson) {
        if (stateJson == null) return;
        if (stateJson.equals(mLastStateJson)) return;
        mLastStateJson = stateJson;
        try {
            JSONObject so = new JSONObject(stateJson);
            mHasData = so.optBoolean("hasData", false);
            mOn = so.optBoolean("on", false);
            // When fanOn is absent it defaults to the on flag just parsed.
            mFanOn = so.optBoolean("fanOn", mOn);
            mAcOn = so.optBoolean("acOn", false);
            mDirHead = so.optBoolean("dirHead", false);
            mDirBody = so.optBoolean("dirBody", false);
            mDirFeet = so.optBoolean("dirFeet", false);
            mInnerCircle = so.optBoolean("innerCircle", false);
            mAutoMode = so.optBoolean("autoMode", false);
            mAutoEver = so.optBoolean("autoEver", false);
            mWindLevel = so.optInt("windLevel", -1);
            // Without data, only the display strings are reset to "--". The boolean flags still
            // take whatever the JSON holds.
            if (mHasData) {
                mTemp = so.optString("tempDisplay", "--");
                mLevel = so.optString("levelDisplay", "--");
                mMode = so.optString("modeDisplay", "--");
                mAc = so.optString("acDisplay", "--");
                mLeftDisp = so.optString("leftDisplay", "--");
                mRightDisp = so.optString("rightDisplay", "--");
            } else {
                mTemp = mLevel = mMode = mAc = "--";
                mLeftDisp = mRightDisp = "--";
            }
            invalidate();
        } catch (Throwable ignored) {}
    }

    private boolean mAutoMode = false;
    private boolean mAutoEver = false;
    private boolean mDirHead;
    private boolean mDirBody;
    private boolean mDirFeet;
    private boolean mInnerCircle;

    /**
     * Called once per tick. A repeated state string is dropped by the equality check in
     * applyStateJson, so no redraw happens when the state has not changed.
     */
    private void update() {
        if (mEngine != null) applyStateJson(mEngine.getStateJson());
        // 状态栏风格下刷新 WiFi 信号强度
        if (mBtTextOutput) refreshWifi();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With wrap_content this resolves to the suggested minimum size, so the layout must supply
        // real dimensions for anything to be drawn.
        int w = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int h = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // Skips drawing before layout, when the size is still zero.
        if (w <= 0 || h <= 0) return;

        // 画玻璃胶囊底
        if (mFrame) {
            // Inset by one pixel, with a radius of half the shorter side, so the ends form full
            // semicircles.
            mRect.set(1f, 1f, w - 1f, h - 1f);
            float radius = Math.min(w, h) / 2f;
            float density = getResources().getDisplayMetrics().density;
            mGlass.draw(canvas, mRect, radius, GlassConfig.get(getContext()), density, 1f);
        }

        // Status-bar style draws its own narrowed cells plus icons and returns, so the full-width
        // cells are not drawn as well.
        if (mBtTextOutput) {
            drawStyle2(canvas, w, h);
            return;
        }

        String[] values = buildValues();
        boolean[] brights = buildBrights();
        drawCells(canvas, 0f, w, h, values, brights);
    }

    /** 五格关键指标（索引 0..4，与 LABELS 对应）。 */
    private String[] buildValues() {
        // The order must match LABELS, because drawCells pairs them by index.
        return new String[] {
                mHasOutdoor ? mOutdoor : "--",
                mTemp,
                mLevel,
                mMode,
                mAc
        };
    }

    /** 五格数值是否高亮（对应 values 索引 0..4）。 */
    private boolean[] buildBrights() {
        // The temperature cell also needs hasData, so a running fan with no data still dims it.
        // The other three cells depend only on the fan.
        return new boolean[] {
                mHasOutdoor,
                mFanOn && mHasData,
                mFanOn,
                mFanOn,
                mFanOn
        };
    }

    /**
     * 通用单行等分格子绘制：将起点 {@code sx} 起宽 {@code width} 的区域均分为 LABELS.length 格，
     * 数值 + 标签。数值过宽时缩小字号。
     */
    private void drawCells(Canvas canvas, float sx, float width, int h, String[] values, boolean[] brights) {
        // With width 500 and h 100, each cell is 100 wide, value text is 30px and label text is
        // 15px. Subtracting half of ascent plus descent centres each text line on 46% and 72% of
        // the height.
        int n = LABELS.length;
        float cellW = width / (float) n;
        float fs = h * 0.30f;
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        mValuePaint.setTextSize(fs);
        mLabelPaint.setTextSize(h * 0.15f);
        mBorderPaint.setStrokeWidth(Math.max(1f, h * 0.012f));

        Paint.FontMetrics lm = mLabelPaint.getFontMetrics();
        float labelY = h * 0.72f - (lm.ascent + lm.descent) / 2f;
        Paint.FontMetrics vm = mValuePaint.getFontMetrics();
        float valueY = h * 0.46f - (vm.ascent + vm.descent) / 2f;

        for (int i = 0; i < n; i++) {
            float cx0 = sx + i * cellW;
            // Separators sit at the left edge of every cell except the first, so n cells get n-1
            // lines.
            if (mFrame && i > 0) {
                canvas.drawLine(cx0, h * 0.26f, cx0, h * 0.74f, mBorderPaint);
            }
            float cx = cx0 + cellW / 2f;
            String text = values[i];
            mValuePaint.setColor(brights[i] ? mTextBase : mTextDim);
            float tw = mValuePaint.measureText(text);
            // A value that is too wide is scaled to fit 94% of the cell. For example, 120px text
            // in a 100px cell uses 30*94/120 = 23.5px, and the size is reset to fs right after
            // drawing.
            if (tw > cellW * 0.94f) mValuePaint.setTextSize(fs * (cellW * 0.94f) / tw);
            canvas.drawText(text, cx, valueY, mValuePaint);
            mValuePaint.setTextSize(fs);
            mLabelPaint.setColor(mLabelColor);
            canvas.drawText(LABELS[i], cx, labelY, mLabelPaint);
        }
        mValuePaint.setTextAlign(Paint.Align.LEFT);
        mLabelPaint.setTextAlign(Paint.Align.LEFT);
    }

    /** 状态栏风格：五格数值 + 分隔线 + 右侧电量/WiFi 图标。 */
    private void drawStyle2(Canvas canvas, int w, int h) {
        // With h 100 and w 600 and both icons shown: pad 20, gap 22, icons 34 each, so iconsW = 90
        // and rightEdge = 580. leftW = 580 - 112 - 20 = 448 for the cells, starting at x = 20.
        float pad = h * 0.20f;
        float gap = h * 0.22f;
        float iconS = h * 0.34f;
        float iconW = iconS;

        int n = 0;
        if (mBtConnected && mBtBattery >= 0) n++;
        if (mWifiEnabled && mWifiLevel >= 0) n++;
        float iconsW = n * iconW + (n > 1 ? (n - 1) * gap : 0f);
        float rightEdge = w - pad;

        float leftW = rightEdge - (n > 0 ? iconsW + gap : 0f) - pad;
        String[] values = buildValues();
        boolean[] brights = buildBrights();
        drawCells(canvas, pad, Math.max(0f, leftW), h, values, brights);
        // 左右分隔竖线
        if (mFrame && n > 0) {
            // The divider sits 40% of a gap to the left of the icon block.
            float cx = rightEdge - iconsW - gap * 0.4f;
            mBorderPaint.setStrokeWidth(Math.max(1f, h * 0.012f));
            canvas.drawLine(cx, h * 0.26f, cx, h * 0.74f, mBorderPaint);
        }
        // 从右向左排列图标
        float x = rightEdge;
        float ty = (h - iconS) / 2f;
        if (mWifiEnabled && mWifiLevel >= 0) {
            Bitmap wi = icon(wifiIconName(mWifiLevel));
            if (wi != null) { x -= iconW; drawIcon(canvas, wi, x, ty, iconW, iconS, 255); x -= gap; }
        }
        if (mBtConnected && mBtBattery >= 0) {
            Bitmap bi = icon(battIconName(mBtBattery));
            if (bi != null) { x -= iconW; drawIcon(canvas, bi, x, ty, iconW, iconS, 255); }
        }
    }

    /**
     * Looks up the drawable id by name at runtime and caches decoded bitmaps by name. Missing
     * resources (id 0) are not cached, so the lookup is repeated on every draw.
     */
    private Bitmap icon(String name) {
        if (name == null) return null;
        Bitmap b = mIconCache.get(name);
        if (b != null) return b;
        try {
            int id = getResources().getIdentifier(name, "drawable", getContext().getPackageName());
            if (id == 0) return null;
            b = BitmapFactory.decodeResource(getResources(), id);
            if (b != null) mIconCache.put(name, b);
            return b;
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Scales the bitmap to fit inside the maxW by maxH box, keeping its aspect ratio, and centres
     * it there.
     */
    private void drawIcon(Canvas canvas, Bitmap src, float x, float y, float maxW, float maxH, int alpha) {
        if (src == null || src.isRecycled() || maxW <= 0 || maxH <= 0) return;
        float scale = Math.min(maxW / (float) src.getWidth(), maxH / (float) src.getHeight());
        float w = src.getWidth() * scale, hh = src.getHeight() * scale;
        mIconPaint.setAlpha(alpha);
        canvas.drawBitmap(src, x + (maxW - w) / 2f, y + (maxH - hh) / 2f, mIconPaint);
    }

    /**
     * Clamps to 0..100 and rounds up to a multiple of 20. For example, 45 gives (64/20)*20 = 60
     * and 1 gives 20, while exactly 0 stays 0 and 150 becomes 100.
     */
    private static String battIconName(int pct) {
        int p = Math.max(0, Math.min(100, pct));
        int step = p == 0 ? 0 : ((p + 19) / 20) * 20;
        return "d531_battery_" + step;
    }

    /**
     * Levels 1 to 4 use the "_fully" names, anything above 4 is clamped to 4, and zero or negative
     * uses the signal_0 name.
     */
    private static String wifiIconName(int level05) {
        if (level05 <= 0) return "stat_sys_wifi_signal_0";
        return "stat_sys_wifi_signal_" + Math.min(4, level05) + "_fully";
    }

    private boolean mBtTextOutput = false;
    /**
     * Volatile because the Bluetooth listener may write these off the UI thread, and the writers
     * use postInvalidate.
     */
    private volatile boolean mBtConnected = false;
    private volatile boolean mWifiEnabled = false;
    private volatile int mBtBattery = -1;
    private volatile int mWifiLevel = -1;               // 信号格 0..4
    private WifiManager mWifiManager;
    /**
     * Decoded bitmaps stay cached for the lifetime of the view.
     */
    private final Map<String, Bitmap> mIconCache = new HashMap<>();
    private final Paint mIconPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /** 状态栏风格开关（2 为状态栏风格，其余为默认风格）。开：绑定 BT 并读 WiFi；关：释放 BT。 */
    public void setStyle(int style) {
        boolean on = (style == 2);
        if (mBtTextOutput == on) return;
        mBtTextOutput = on;
        if (on) { ensureBt(); refreshWifi(); } else { releaseBt(); }
        invalidate();
    }

    /**
     * Gets WifiManager lazily from the application context. An invalid RSSI is replaced by -200,
     * so calculateSignalLevel(rssi, 5) yields the lowest of its 0..4 levels. Any exception clears
     * both WiFi fields.
     */
    private void refreshWifi() {
        try {
            if (mWifiManager == null) {
                mWifiManager = (WifiManager) getContext().getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
            }
            mWifiEnabled = mWifiManager != null && mWifiManager.isWifiEnabled();
            if (!mWifiEnabled || mWifiManager == null) { mWifiLevel = -1; return; }
            WifiInfo info = mWifiManager.getConnectionInfo();
            // 32767 表示 RSSI 无效
            int rssi = (info == null || info.getRssi() == 32767)
                    ? -200 : info.getRssi();
            mWifiLevel = WifiManager.calculateSignalLevel(rssi, 5);
        } catch (Throwable ignored) { mWifiEnabled = false; mWifiLevel = -1; }
    }

    private BtEngine mBt;
    private BtEngine.BtListener mBtListener;

    /**
     * Does nothing when already bound. The listener is added before bind(), and the current
     * snapshot is applied right away, so the icons appear without waiting for the first callback.
     * On failure mBt goes back to null so a later call retries.
     */
    private void ensureBt() {
        if (mBt != null) return;
        try {
            mBt = new BtEngine(getContext().getApplicationContext());
            mBtListener = new BtEngine.BtListener() {
                @Override public void onBtChanged(BtEngine.Snapshot s) { applyBt(s); }
            };
            mBt.addListener(mBtListener);
            mBt.bind();
            mBt.refresh();
            applyBt(mBt.snapshot());
        } catch (Throwable ignored) { mBt = null; }
    }

    /**
     * Resets the connection and battery fields so the battery icon disappears on the next draw.
     */
    private void releaseBt() {
        if (mBt == null) return;
        try {
            if (mBtListener != null) mBt.removeListener(mBtListener);
            mBt.unbind();
        } catch (Throwable ignored) {}
        mBt = null; mBtListener = null;
        mBtConnected = false; mBtBattery = -1;
        postInvalidate();
    }

    /**
     * Only connect == 1 counts as connected. A negative batteryCharge hides the battery icon.
     */
    private void applyBt(BtEngine.Snapshot s) {
        if (s == null) return;
        mBtConnected = (s.connect == 1);
        mBtBattery = s.batteryCharge;
        postInvalidate();
    }

    /**
     * Clamps alpha to 0..255 and replaces the top byte. For example, 0xFF3366CC with alpha 135
     * gives 0x873366CC.
     */
    private static int withAlpha(int color, int alpha) {
        if (alpha < 0) alpha = 0; else if (alpha > 255) alpha = 255;
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    /**
     * Its length sets the number of cells, so buildValues and buildBrights must return arrays at
     * least this long.
     */
    private static final String[] LABELS = {"当前", "空调", "风力", "风向", "AC"};

    // --- 跟随桌面数字颜色：value 取 mTextBase（信息列亮），label 取较淡 mLabelColor ---
    private int mTextBase = 0xFFFFFFFF;       // value 基色：信息列亮
    private int mTextDim = 0x88FFFFFF;        // 暗态：基色 ~53% 透明（暗，但依旧彩色）
    private int mLabelColor = 0x99FFFFFF;     // label 色：基色 ~60% 透明（比 value 淡一层）

    /**
     * A colour with zero alpha is treated as opaque only when deriving the dim and label shades,
     * while mTextBase keeps it as given. For an opaque colour, dim gets alpha 135 and label gets
     * alpha 153.
     */
    public void setTextColor(int color) {
        mTextBase = color;
        int a = (color >>> 24) & 0xFF; if (a == 0) a = 0xFF;
        mTextDim = withAlpha(color, (int) (a * 0.53f));
        mLabelColor = withAlpha(color, (int) (a * 0.6f));
        invalidate();
    }
}
