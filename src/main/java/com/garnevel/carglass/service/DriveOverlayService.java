/*
 * Runs a floating window over other apps that shows live drive data from a DriveEngine the service
 * starts itself, either as a full DriveInfoView panel or as a small round dot showing instant fuel
 * use. onCreate builds both views and starts a 1.5 s tick on the main handler, and onStartCommand
 * then attaches the window, applies pushed settings or shows and hides it, depending on the intent
 * action. Touches on the root view drive tap-to-toggle, drag-to-move and pinch-to-resize, and each
 * gesture writes its result to Prefs. The tick parses engine state, follows size changes stored in
 * Prefs and re-applies the cached panel settings to the panel view. Every window change goes
 * through mLp and pushWindowParams, which skips calls whose position and size match what was last
 * sent.
 */
package com.garnevel.carglass.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.garnevel.carglass.engine.DriveEngine;
import com.garnevel.carglass.util.CrashLog;
import com.garnevel.carglass.util.Prefs;
import com.garnevel.carglass.view.DriveInfoView;

import java.util.Locale;

import org.json.JSONObject;

/**
 * 悬浮窗。
 *
 * 两态：圆点态 = 一个圆，中央显示即时油耗数字与单位。
 *       面板态 = DriveInfoView 居中完整面板。
 * 单击切换两态，拖动移动窗口，双指缩放；形态写回持久化，下次按最后一态恢复。
 */
public class DriveOverlayService extends Service {

    /**
     * Action handled by applyExternalChanges; pushCurrentConfig sends it with every EXTRA_* value
     * filled from Prefs.
     */
    public static final String ACTION_REFRESH = "com.garnevel.carglass.action.OVERLAY_REFRESH";
    /**
     * Action handled by setVisible, which reads EXTRA_VISIBLE with true as its default.
     */
    public static final String ACTION_SET_VISIBLE = "com.garnevel.carglass.action.OVERLAY_SET_VISIBLE";
    /**
     * Boolean extra where true means dot mode; applyExternalChanges negates it to get fullMode.
     */
    public static final String EXTRA_DOT = "dot";
    public static final String EXTRA_DOT_SIZE = "dot_size";
    public static final String EXTRA_PANEL_SCALE = "panel_scale";
    public static final String EXTRA_SHOW_SPEED = "show_speed";
    public static final String EXTRA_GAUGE_STYLE = "gauge_style";
    public static final String EXTRA_DRIVE_FORM = "drive_form";
    public static final String EXTRA_DIGITAL_STYLE = "digital_style";
    public static final String EXTRA_DRIVE_FOCUS = "drive_focus";
    public static final String EXTRA_SHOW_MASK = "show_mask";
    public static final String EXTRA_VISIBLE = "visible";
    public static final String EXTRA_OVERLAY_GLASS = "overlay_glass";
    // 悬浮窗专属文字色（速度/即时/统计/数字，各含数值与标签）
    public static final String EXTRA_OVL_SPEED_VALUE = "ovl_speed_value";
    public static final String EXTRA_OVL_SPEED_LABEL = "ovl_speed_label";
    public static final String EXTRA_OVL_INST_VALUE = "ovl_inst_value";
    public static final String EXTRA_OVL_INST_LABEL = "ovl_inst_label";
    public static final String EXTRA_OVL_STATS_VALUE = "ovl_stats_value";
    public static final String EXTRA_OVL_STATS_LABEL = "ovl_stats_label";
    public static final String EXTRA_OVL_DIGITAL_VALUE = "ovl_digital_value";
    public static final String EXTRA_OVL_DIGITAL_LABEL = "ovl_digital_label";

    /**
     * Delay from ACTION_DOWN until mLongPressRunnable fires; after that the next MOVE starts a
     * drag even inside the touch slop, and ACTION_UP no longer toggles the mode.
     */
    private static final long LONG_PRESS_MS = 480L;
    // 定时刷新间隔
    private static final long TICK_MS = 1500L;

    /**
     * All runnables here (tick, long press, drag apply) run on the main thread, the same thread
     * that delivers touch events, so the gesture and size fields are only touched from one thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private WindowManager mWm;
    /**
     * One LayoutParams object is reused for the whole life of the window; every size and position
     * change edits it and then pushes it.
     */
    private WindowManager.LayoutParams mLp;
    /**
     * Root that holds both the panel and the dot; visibility decides which of them shows.
     */
    private FrameLayout mRoot;
    private DriveInfoView mFull;
    private DotView mDot;
    private DriveEngine mEngine;

    /** 两态：true 面板态，false 圆点态。默认面板态。 */
    private boolean mFullMode = true;
    /** 可见性：收起时不挂窗口 */
    private boolean mVisible = true;
    /**
     * True only after a successful addView in ensureAdded, and cleared by removeFromWindow.
     */
    private boolean mAdded = false;

    /**
     * Multiplier applied to mFullW/mFullH; pinching keeps it within 0.25 to 8.
     */
    private float mPanelScale = 1.0f;
    /**
     * Dot diameter in pixels; 0 makes resizeForMode fall back to the value in Prefs.
     */
    private int mDotSize = 0;

    // 上一次真正写进 mFull 的配置缓存：定时校准时与 mFull 当前值比对，不同才回写。
    /** 已落到 mFull 的表盘形式：0 仪表 1 数字 */
    private int mAppliedForm = 0;
    /** 已落到 mFull 的仪表样式索引 0~5 */
    private int mAppliedGaugeStyle = 0;
    /** 已落到 mFull 的数字样式索引 0~4 */
    private int mAppliedDigitalStyle = 0;
    /** 已落到 mFull 的数字焦点 0/1 */
    private int mAppliedFocus = 0;
    /** 已落到 mFull 的数据显隐掩码（低 5 位，0 按 31 全显处理） */
    private int mAppliedShowMask = 31;
    /** 已落到 mFull 的显示时速开关（true 显示，false 隐藏） */
    private boolean mAppliedShowSpeed = true;

    /**
     * Posted on ACTION_DOWN and removed when a drag, second finger, pinch or release happens
     * first, so it only runs for a finger held still for LONG_PRESS_MS.
     */
    private final Runnable mLongPressRunnable = new Runnable() {
        @Override public void run() {
            // Marks the gesture as a long press so that ACTION_UP saves the position instead of
            // toggling the mode.
            mLongPressFired = true;
            // 长按确认：短震一下
            try {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (v != null) v.vibrate(30L);
            } catch (Throwable ignore) {}
        }
    };

    /**
     * Set by parse; 0 whenever there is no data or the reading is filtered out.
     */
    private float mInstFuel = 0f; // L/100km（圆点态显示用）
    private boolean mHasData = false;
    /**
     * Window top-left in screen pixels (gravity is LEFT|TOP); positionWindow updates it even
     * before mLp exists, so the first mount uses it.
     */
    private int mWinX = 40, mWinY = 120;
    // 窗口参数节流缓存：与上次下发的位置/尺寸相同则不调 updateViewLayout
    private int mLastX = Integer.MIN_VALUE, mLastY = Integer.MIN_VALUE, mLastW = -1, mLastH = -1;
    // 拖动：MOVE 只记终点，经 handler 合并后落位一次
    private float mDownRawX, mDownRawY;
    /**
     * Window position at gesture start; the drag target is this plus the raw finger delta, e.g.
     * start (40,120) and finger moved (+30,-10) gives target (70,110).
     */
    private int mDownX, mDownY;
    /**
     * Movement in pixels below which a touch still counts as a tap.
     */
    private int mTouchSlop;
    private boolean mDragging, mLongPressFired;
    /**
     * Keeps at most one mDragApply queued; further MOVE events only overwrite the target, so many
     * MOVEs between frames cause one window update.
     */
    private boolean mDragPending;
    private int mDragTargetX = 40, mDragTargetY = 120;
    private final Runnable mDragApply = new Runnable() {
        @Override public void run() { mDragPending = false; positionWindow(mDragTargetX, mDragTargetY); }
    };

    private ScaleGestureDetector mScaleDetector;
    /**
     * True between onScaleBegin and onScaleEnd; while set, onTouch stops after feeding the
     * detector and syncSizesFromPrefs does nothing.
     */
    private boolean mScaling;

    // ===== 手势（DOWN→MOVE(拖)→UP/CANCEL；双指交给缩放手势）=====
    private final View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        // The detector sees every event first so it can start a pinch; once scaling has begun, the
        // drag and tap logic below is bypassed.
        @Override public boolean onTouch(View v, MotionEvent e) {
            if (mScaleDetector != null) mScaleDetector.onTouchEvent(e);
            if (mScaling) return true;
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDownRawX = e.getRawX();
                    mDownRawY = e.getRawY();
                    mDownX = mWinX;
                    mDownY = mWinY;
                    mDragging = false;
                    mLongPressFired = false;
                    // Starts the long-press timer; it is cancelled by drag start, a second finger,
                    // a pinch, or release.
                    mHandler.postDelayed(mLongPressRunnable, LONG_PRESS_MS);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (e.getPointerCount() > 1) return true; // 双指由缩放手势接管
                    float dx = e.getRawX() - mDownRawX;
                    float dy = e.getRawY() - mDownRawY;
                    // A drag starts once movement on either axis exceeds the slop, or at once
                    // after a long press, and the pending long press is dropped then.
                    if (!mDragging && (mLongPressFired || Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop)) {
                        mDragging = true;
                        mHandler.removeCallbacks(mLongPressRunnable);
                    }
                    if (mDragging) {
                        // 拖尾合并：只记终点，由 handler 落位一次
                        mDragTargetX = (int) (mDownX + dx);
                        mDragTargetY = (int) (mDownY + dy);
                        // Only the first MOVE after an apply posts mDragApply; the runnable reads
                        // the newest target when it runs.
                        if (!mDragPending) { mDragPending = true; mHandler.post(mDragApply); }
                    }
                    return true;
                // getRawX/Y only report the primary pointer, so the kept finger's screen position
                // is its local coordinate plus the primary pointer's raw-minus-local offset, e.g.
                // raw 500 and local 100 give offset 400, so a kept local x of 60 becomes 460.
                case MotionEvent.ACTION_POINTER_UP: {
                    // 抬起一根手指：以剩下的手指和当前位置重新作为起点
                    int keep = e.getActionIndex() == 0 ? 1 : 0;
                    mDownRawX = e.getX(keep) + e.getRawX() - e.getX();
                    mDownRawY = e.getY(keep) + e.getRawY() - e.getY();
                    // Re-anchors on the current window position so the drag continues from where
                    // it is without a jump.
                    mDownX = mWinX;
                    mDownY = mWinY;
                    return true;
                }
                // A second finger cancels any long press or drag so the pinch detector can take
                // over cleanly.
                case MotionEvent.ACTION_POINTER_DOWN:
                    mHandler.removeCallbacks(mLongPressRunnable);
                    mLongPressFired = false;
                    mDragging = false;
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mHandler.removeCallbacks(mLongPressRunnable);
                    // Applies any queued drag target right away so the saved position matches the
                    // last MOVE.
                    if (mDragPending) { // 先把拖尾终点补齐
                        mHandler.removeCallbacks(mDragApply);
                        mDragPending = false;
                        positionWindow(mDragTargetX, mDragTargetY);
                    }
                    // If more than one pointer is still reported, the gesture ends without
                    // toggling or saving.
                    if (e.getPointerCount() > 1) {
                        mDragging = false;
                        mLongPressFired = false;
                        return true;
                    }
                    // A tap is a touch with neither a drag nor a long press; a long press without
                    // movement takes the else branch and just saves the current position.
                    if (!mDragging && !mLongPressFired) {
                        // 单击切换两态
                        applyMode(!mFullMode);
                    } else {
                        // Pulls the window back inside the screen before the position is stored,
                        // so the saved value is always on-screen.
                        clampInto();
                        Prefs.setDriveOverlayPos(DriveOverlayService.this, mWinX, mWinY);
                    }
                    mDragging = false;
                    mLongPressFired = false;
                    return true;
            }
            return false;
        }
    };

    /**
     * Reschedules itself even when tick throws, so one bad state does not stop refreshing;
     * onDestroy clears it with removeCallbacksAndMessages.
     */
    private final Runnable mTick = new Runnable() {
        @Override public void run() {
            try {
                tick();
            } catch (Throwable t) {
                CrashLog.step("悬浮窗 tick 异常：" + t);
            }
            mHandler.postDelayed(mTick, TICK_MS);
        }
    };

    /** 双指缩放：面板态改缩放比例，圆点态改圆点直径 */
    private void initScaleDetector() {
        // The listener applies each step at once: panel scale goes to mPanelScale, dot size goes
        // straight to Prefs.
        mScaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // Ignores zero, negative, NaN and infinite factors so a bad frame cannot collapse
                // or blow up the size.
                if (factor > 0f && !Float.isNaN(factor) && !Float.isInfinite(factor)) {
                    if (mFullMode) {
                        // Factors compound per step, e.g. scale 1.0 then factors 1.1 and 1.1 give
                        // 1.21, and the result stays within 0.25 to 8.
                        mPanelScale = clampF(mPanelScale * factor, 0.25f, 8.0f);
                        applyPanelSize();
                    } else {
                        // Reads the stored diameter and writes the new one back every step, so the
                        // next step compounds on it, e.g. 120 × 0.9 gives 108, and the range is 16
                        // to the smaller screen side.
                        int size = (int) (Prefs.getDriveOverlayDotSize(DriveOverlayService.this) * factor);
                        int max = maxDotSize();
                        if (size < 16) size = 16;
                        if (size > max) size = max;
                        Prefs.setDriveOverlayDotSize(DriveOverlayService.this, size);
                        applyDotSize(size);
                    }
                }
                return true;
            }

            // Cancels long press and drag so that lifting after a pinch does not toggle the mode.
            @Override public boolean onScaleBegin(ScaleGestureDetector detector) {
                mScaling = true;
                mHandler.removeCallbacks(mLongPressRunnable);
                mLongPressFired = false;
                mDragging = false;
                return true;
            }

            // Panel scale and panel position are only saved when the pinch ends, while the dot
            // diameter was already saved on each step.
            @Override public void onScaleEnd(ScaleGestureDetector detector) {
                if (mFullMode) Prefs.setDriveOverlayPanelScale(DriveOverlayService.this, mPanelScale);
                clampInto();
                if (mFullMode) Prefs.setDriveOverlayPos(DriveOverlayService.this, mWinX, mWinY);
                mScaling = false;
            }
        });
    }

    /** 记下窗口位置并下发 */
    private void positionWindow(int x, int y) {
        // Stores the position first so it survives even while the window is not built or attached.
        mWinX = x;
        mWinY = y;
        if (mLp == null) return;
        mLp.x = x;
        mLp.y = y;
        updateLayoutSafe();
    }

    /** 把窗口位置夹回屏幕内 */
    private void clampInto() {
        // Example: screen 1080 wide, panel 660 wide, x at 600 gives a maximum x of 420, so x
        // becomes 420; a window wider than the screen is treated as screen-wide and ends at x 0.
        DisplayMetrics dm = new DisplayMetrics();
        // If the display metrics cannot be read, the position is left as it is.
        try { mWm.getDefaultDisplay().getMetrics(dm); } catch (Throwable t) { return; }
        int curW = mFullMode
                ? Math.max(1, (int) (mFullW * mPanelScale))
                : Prefs.getDriveOverlayDotSize(this);
        int curH = mFullMode
                ? Math.max(1, (int) (mFullH * mPanelScale))
                : Prefs.getDriveOverlayDotSize(this);
        if (curW >= dm.widthPixels) curW = dm.widthPixels;
        if (curH >= dm.heightPixels) curH = dm.heightPixels;
        int cx = mWinX, cy = mWinY;
        if (cx > dm.widthPixels - curW) cx = dm.widthPixels - curW;
        if (cy > dm.heightPixels - curH) cy = dm.heightPixels - curH;
        if (cx < 0) cx = 0;
        if (cy < 0) cy = 0;
        if (cx != mWinX || cy != mWinY) positionWindow(cx, cy);
    }

    /** resizeForMode：两态统一走这里。mFullMode ? 基准尺寸×缩放 : 圆点直径。 */
    private void resizeForMode() { resizeForMode(true); }

    /**
     * Panel mode re-reads the scale from Prefs, overwriting mPanelScale, e.g. base 440 × 0.5 gives
     * width 220; the size is never less than 1.
     */
    private void resizeForMode(boolean doUpdate) {
        if (mLp == null) return;
        if (mFullMode) {
            mPanelScale = Prefs.getDriveOverlayPanelScale(this);
            mLp.width = Math.max(1, (int) (mFullW * mPanelScale));
            mLp.height = Math.max(1, (int) (mFullH * mPanelScale));
        } else {
            // Prefer the in-memory diameter and fall back to Prefs when it is still 0.
            int size = mDotSize > 0 ? mDotSize : Prefs.getDriveOverlayDotSize(this);
            mLp.width = size;
            mLp.height = size;
        }
        // Pass false before addView so the new size goes in with the add call rather than through
        // updateViewLayout.
        if (doUpdate) updateLayoutSafe();
    }

    /** 圆点态下设置圆点直径并下发 */
    private void applyDotSize(int size) {
        // Ignored in panel mode, so a dot size never overwrites the panel window size.
        if (mLp == null || mFullMode) return;
        mDotSize = size;
        mLp.width = size;
        mLp.height = size;
        updateLayoutSafe();
    }

    /**
     * Upper bound for the dot diameter: the smaller screen side, or 1024 if the display cannot be
     * read.
     */
    private int maxDotSize() {
        DisplayMetrics dm = new DisplayMetrics();
        try { mWm.getDefaultDisplay().getMetrics(dm); } catch (Throwable t) { return 1024; }
        return Math.min(dm.widthPixels, dm.heightPixels);
    }

    private static float clampF(float v, float lo, float hi) { return v < lo ? lo : (v > hi ? hi : v); }

    /**
     * Order matters: the detector is set up before the on/off check, and the views exist before
     * the first tick; the window is only attached later in onStartCommand.
     */
    @Override public void onCreate() {
        super.onCreate();
        CrashLog.step("DriveOverlayService onCreate");
        mWm = (WindowManager) getSystemService(WINDOW_SERVICE);
        mTouchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        initScaleDetector();
        // 总开关关着：不造视图，直接结束服务
        if (!Prefs.isDriveOverlayOn(this)) {
            CrashLog.step("悬浮窗总开关关闭 → 服务不启动视图，直接退出");
            // Stops with no views built; mRoot stays null, so onStartCommand also stops at once.
            stopSelf();
            return;
        }
        try {
            buildViews();
            // 按持久化恢复形态与尺寸
            mFullMode = !Prefs.isDriveOverlayDot(this);
            // Copies the saved scale and diameter so that resize calls before the first pinch use
            // stored values.
            mPanelScale = Prefs.getDriveOverlayPanelScale(this);
            mDotSize = Prefs.getDriveOverlayDotSize(this);
            // Posted rather than called, so the first tick, which also creates the engine, runs
            // after onCreate returns.
            mHandler.post(mTick);
        } catch (Throwable t) {
            CrashLog.step("!! 悬浮窗创建失败：" + t);
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // onCreate 没造视图（总开关关着）：这次启动也直接结束
        if (mRoot == null) { stopSelf(); return START_NOT_STICKY; }
        // A null intent, as in a sticky restart, matches neither action and falls to the
        // plain-start branch.
        if (ACTION_SET_VISIBLE.equals(intent == null ? null : intent.getAction())) {
            setVisible(intent.getBooleanExtra(EXTRA_VISIBLE, true));
        } else if (ACTION_REFRESH.equals(intent == null ? null : intent.getAction())) {
            // 外部推送的配置
            applyExternalChanges(intent);
        } else {
            // 普通启动：首次挂载时恢复位置并套用上次形态
            if (!mAdded) {
                // Prefs gives x at index 0 and y at index 1.
                int[] pos = Prefs.getDriveOverlayPos(this);
                mWinX = pos[0]; mWinY = pos[1];
                // Because mAdded is false here, applyMode takes its full path and attaches the
                // window even if the mode is unchanged.
                applyMode(!Prefs.isDriveOverlayDot(this));
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent.
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Clears the handler before stopping the engine so a queued tick cannot create a new one
     * afterwards.
     */
    @Override public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        removeFromWindow();
        if (mEngine != null) { try { mEngine.stop(); } catch (Throwable ignored) {} mEngine = null; }
        CrashLog.step("DriveOverlayService onDestroy");
    }

    /**
     * 外部刷新：intent 带了的项按 intent 取，缺省回读持久化；
     * 收起中只更新缓存，可见时按需换形态或刷新尺寸与位置。
     */
    private void applyExternalChanges(Intent intent) {
        // 总开关关着：撤窗口并结束服务
        if (!Prefs.isDriveOverlayOn(this)) {
            CrashLog.step("悬浮窗总开关已关闭 → 撤窗口并结束服务");
            // Detaches the window before stopSelf so it does not stay on screen while the service
            // shuts down.
            removeFromWindow();
            stopSelf();
            return;
        }
        // Each hasX flag decides whether a value comes from the intent or is read back from Prefs.
        boolean hasForm = intent != null && intent.hasExtra(EXTRA_DRIVE_FORM);
        boolean hasGauge = intent != null && intent.hasExtra(EXTRA_GAUGE_STYLE);
        boolean hasDigital = intent != null && intent.hasExtra(EXTRA_DIGITAL_STYLE);
        boolean hasFocus = intent != null && intent.hasExtra(EXTRA_DRIVE_FOCUS);
        boolean hasGlass = intent != null && intent.hasExtra(EXTRA_OVERLAY_GLASS);
        boolean hasMask = intent != null && intent.hasExtra(EXTRA_SHOW_MASK);
        int[] ovColors = (intent != null && intent.hasExtra(EXTRA_OVL_SPEED_VALUE))
                ? ovlColorsFromIntent(intent) : null;
        boolean hasSpeed = intent != null && intent.hasExtra(EXTRA_SHOW_SPEED);
        boolean hasDotSize = intent != null && intent.hasExtra(EXTRA_DOT_SIZE);
        boolean hasDot = intent != null && intent.hasExtra(EXTRA_DOT);
        boolean hasScale = intent != null && intent.hasExtra(EXTRA_PANEL_SCALE);
        // fullMode is the opposite of the dot flag, whether that flag comes from the intent or
        // from Prefs.
        boolean fullMode = hasDot ? !intent.getBooleanExtra(EXTRA_DOT, true) : !Prefs.isDriveOverlayDot(this);
        boolean showSpeed = hasSpeed ? intent.getBooleanExtra(EXTRA_SHOW_SPEED, true)
                : Prefs.isDriveOverlayShowSpeed(this);
        float scale = hasScale ? intent.getFloatExtra(EXTRA_PANEL_SCALE, 1.0f)
                : Prefs.getDriveOverlayPanelScale(this);
        // A value of 0 from the intent leaves resizeForMode to read the diameter from Prefs.
        int dotSize = hasDotSize ? intent.getIntExtra(EXTRA_DOT_SIZE, 0) : Prefs.getDriveOverlayDotSize(this);
        int gaugeStyle = hasGauge ? intent.getIntExtra(EXTRA_GAUGE_STYLE, 0) : Prefs.getGaugeStyle(this);
        // Gauge styles outside 0 to 5 fall back to 0.
        if (gaugeStyle < 0 || gaugeStyle >= 6) gaugeStyle = 0;
        int drf = hasForm ? intent.getIntExtra(EXTRA_DRIVE_FORM, 0) : Prefs.getDriveForm(this);
        // Any form other than 1 means gauge (0).
        drf = (drf == 1) ? 1 : 0;
        int digStyle = hasDigital ? intent.getIntExtra(EXTRA_DIGITAL_STYLE, 0) : Prefs.getDigitalStyle(this);
        if (digStyle < 0 || digStyle >= 5) digStyle = 0;
        int dgf = hasFocus ? intent.getIntExtra(EXTRA_DRIVE_FOCUS, 0) : Prefs.getDriveFocus(this);
        dgf = (dgf == 1) ? 1 : 0;
        // Only the low five bits are kept and an empty mask means show all, e.g. 0x25 becomes 0x05
        // and 0x20 becomes 0, then 0x1F.
        int showMask = hasMask ? intent.getIntExtra(EXTRA_SHOW_MASK, 0x1F) : Prefs.getDriveShowMask(this);
        showMask &= 0x1F;
        if (showMask == 0) showMask = 0x1F;
        boolean glass = hasGlass ? intent.getBooleanExtra(EXTRA_OVERLAY_GLASS, true)
                : Prefs.isDriveOverlayGlass(this);

        // While hidden, only caches and the panel view change; setVisible later attaches with
        // these values.
        if (!mVisible) {
            // 窗口收起中：只更新配置与形态缓存，不动窗口；再显示时按新形态挂载
            mFullMode = fullMode;
            mPanelScale = scale;
            mDotSize = dotSize;
            if (mFull != null) {
                mFull.setSpeedVisible(showSpeed);
                mFull.setGlassEnabled(glass);
                applyPanelConfig(drf, gaugeStyle, digStyle, dgf, showMask);
                if (ovColors != null) applyGaugeTextColors(ovColors[0], ovColors[1], ovColors[2], ovColors[3],
                        ovColors[4], ovColors[5], ovColors[6], ovColors[7]);
            }
            CrashLog.step("悬浮窗配置刷新（窗口收起中）：形态=" + (fullMode ? "面板" : "圆点")
                    + " 显示时速=" + showSpeed + " 形式=" + (drf == 1 ? "数字" : "仪表"));
            return;
        }
        // Panel config goes first so applyMode sizes the window with the new base size; in this
        // branch applyMode reads speed, glass and scale from Prefs instead of the local values.
        if (!mAdded || mFullMode != fullMode) {
            applyPanelConfig(drf, gaugeStyle, digStyle, dgf, showMask);
            applyMode(fullMode);  // 未挂载或形态变了：走 applyMode
        } else {
            // Same mode and already attached: apply the new sizes in place, then clamp and push
            // the position.
            mPanelScale = scale;
            mDotSize = dotSize;
            if (mFull != null) {
                mFull.setSpeedVisible(showSpeed);
                mFull.setGlassEnabled(glass);
                applyPanelConfig(drf, gaugeStyle, digStyle, dgf, showMask);
            }
            if (mFullMode) applyPanelSize(); else applyDotSize(mDotSize);
            clampInto();
            // Pushes mLp even when clampInto found nothing to move, so a size change also reaches
            // the window.
            positionWindow(mWinX, mWinY);
        }
        CrashLog.step("悬浮窗配置已刷新：形态=" + (fullMode ? "面板" : "圆点") + " 显示时速=" + showSpeed
                + " 数据掩码=" + Integer.toBinaryString(showMask) + " 玻璃背景=" + glass
                + " 形式=" + (drf == 1 ? "数字" : "仪表")
                + " 面板缩放=" + scale + " 圆点直径=" + dotSize
                + " 挂载=" + (mLp == null ? "?" : (mLp.width + "x" + mLp.height)));
        // Colors are applied after any mode change so that applyPanelConfigDone's color reset does
        // not override pushed colors.
        if (ovColors != null) applyGaugeTextColors(ovColors[0], ovColors[1], ovColors[2], ovColors[3],
                ovColors[4], ovColors[5], ovColors[6], ovColors[7]);
        else applyGaugeTextColors(); // 未带颜色：按持久化回读
        // Cached so each tick puts these values back on the panel.
        mAppliedShowSpeed = showSpeed;
        mAppliedShowMask = showMask;
    }

    /** 悬浮窗专属八项文字色：intent 带了就取 intent，否则回读持久化 */
    private int[] ovlColorsFromIntent(Intent i) {
        // Order of the returned array: speed, instant, stats and digital, each as value then
        // label; it is used by position in applyExternalChanges.
        boolean hasOv = i != null && i.hasExtra(EXTRA_OVL_SPEED_VALUE);
        return new int[]{
                hasOv ? i.getIntExtra(EXTRA_OVL_SPEED_VALUE, 0) : Prefs.getOverlaySpeedValueColor(this),
                hasOv ? i.getIntExtra(EXTRA_OVL_SPEED_LABEL, 0) : Prefs.getOverlaySpeedLabelColor(this),
                hasOv ? i.getIntExtra(EXTRA_OVL_INST_VALUE, 0)  : Prefs.getOverlayInstValueColor(this),
                hasOv ? i.getIntExtra(EXTRA_OVL_INST_LABEL, 0)  : Prefs.getOverlayInstLabelColor(this),
                hasOv ? i.getIntExtra(EXTRA_OVL_STATS_VALUE, 0) : Prefs.getOverlayStatsValueColor(this),
                hasOv ? i.getIntExtra(EXTRA_OVL_STATS_LABEL, 0) : Prefs.getOverlayStatsLabelColor(this),
                hasOv ? i.getIntExtra(EXTRA_OVL_DIGITAL_VALUE, 0) : Prefs.getOverlayDigitalValueColor(this),
                hasOv ? i.getIntExtra(EXTRA_OVL_DIGITAL_LABEL, 0) : Prefs.getOverlayDigitalLabelColor(this)};
    }

    private void applyGaugeTextColors() {
        applyGaugeTextColors(Prefs.getOverlaySpeedValueColor(this), Prefs.getOverlaySpeedLabelColor(this),
                Prefs.getOverlayInstValueColor(this), Prefs.getOverlayInstLabelColor(this),
                Prefs.getOverlayStatsValueColor(this), Prefs.getOverlayStatsLabelColor(this),
                Prefs.getOverlayDigitalValueColor(this), Prefs.getOverlayDigitalLabelColor(this));
    }

    /**
     * Applies three layers in order, main value and label colors, stats colors (both from the
     * stats color pref) and then the eight overlay colors, so the overlay colors are set last.
     */
    private void applyGaugeTextColors(int speedVal, int speedLab, int instVal, int instLab,
            int statsVal, int statsLab, int digVal, int digLab) {
        if (mFull == null) return;
        mFull.setTextColors(Prefs.getDriveValueColor(this), Prefs.getDriveLabelColor(this));
        int normalTextColor = Prefs.getDriveStatsColor(this);
        mFull.setStatsTextColors(normalTextColor, normalTextColor);
        mFull.setComponentTextColors(speedVal, speedLab, instVal, instLab,
                statsVal, statsLab, digVal, digLab);
    }

    /**
     * 画面配置逐项下发 mFull：与 mFull 当前值不同才写。
     * 形式、样式或焦点真变时调 applyPanelConfigDone；最后记下已落缓存。
     */
    private void applyPanelConfig(int drf, int gstyle, int dstyle, int dgf, int showMask) {
        // Only the settings for the chosen form are compared, but all of them are cached, so a
        // later form switch in syncPanelConfig uses the cached style.
        if (mFull == null) return;
        boolean wantDigital = drf == 1;
        boolean formChanged = mFull.isDigitalMode() != wantDigital;
        if (formChanged) mFull.setDigitalMode(wantDigital);
        boolean layoutChanged = formChanged;
        if (wantDigital) {
            if (mFull.getDigitalStyle() != dstyle) { mFull.setDigitalStyle(dstyle); layoutChanged = true; }
            if (mFull.getDigitalFocus() != dgf) { mFull.setDigitalFocus(dgf); layoutChanged = true; }
        } else if (mFull.getGaugeStyle() != gstyle) {
            mFull.setGaugeStyle(gstyle);
            layoutChanged = true;
        }
        // A mask change alone does not count as a layout change and triggers no resize.
        if (mFull.getShowMask() != showMask) mFull.setShowMask(showMask);
        if (layoutChanged) applyPanelConfigDone();
        // These caches are what the tick restores on every run.
        mAppliedForm = drf; mAppliedGaugeStyle = gstyle; mAppliedDigitalStyle = dstyle; mAppliedFocus = dgf;
        mAppliedShowMask = showMask;
    }

    /** 形式/样式变更后：重刷文字色并重取面板基准尺寸 */
    private void applyPanelConfigDone() {
        // Stored panel sizes of zero or less keep the current base, and unlike buildViews no
        // default or screen-height fit is applied here.
        applyGaugeTextColors();
        // 按持久化重新取面板基准尺寸
        int ow = Prefs.drivePanelWidth(this);
        int oh = Prefs.drivePanelHeight(this);
        if (ow > 0) mFullW = ow;
        if (oh > 0) mFullH = oh;
        CrashLog.step("悬浮窗面板配置已切换 → 形式=" + (Prefs.getDriveForm(this) == 1 ? "数字" : "仪表"));
    }

    /** 面板态按基准尺寸×缩放下发窗口大小 */
    private void applyPanelSize() {
        if (mLp == null || !mFullMode) return;
        int w = Math.max(1, (int) (mFullW * mPanelScale));
        int h = Math.max(1, (int) (mFullH * mPanelScale));
        mLp.width = w;
        mLp.height = h;
        updateLayoutSafe();
    }

    // ===== 构建 =====

    private void buildViews() {
        // The view gets no engine; tick feeds it state through applyStateJson instead.
        mFull = new DriveInfoView(this);
        mFull.setFrameEnabled(true);
        mFull.setGlassEnabled(Prefs.isDriveOverlayGlass(this)); // 玻璃背景
        mFull.setEngine(null);
        // 表盘形式：1 数字，否则仪表
        boolean wantDigital = Prefs.getDriveForm(this) == 1;
        mFull.setDigitalMode(wantDigital);
        if (wantDigital) { mFull.setDigitalStyle(Prefs.getDigitalStyle(this)); mFull.setDigitalFocus(Prefs.getDriveFocus(this)); }
        else mFull.setGaugeStyle(Prefs.getGaugeStyle(this));
        applyGaugeTextColors();
        // 建视图时已按持久化落到 mFull，缓存与之对齐
        mAppliedForm = wantDigital ? 1 : 0;
        // All four style caches come from Prefs, not only the ones for the current form.
        mAppliedGaugeStyle = Prefs.getGaugeStyle(this);
        mAppliedDigitalStyle = Prefs.getDigitalStyle(this);
        mAppliedFocus = Prefs.getDriveFocus(this);
        mAppliedShowMask = Prefs.getDriveShowMask(this);
        mAppliedShowSpeed = Prefs.isDriveOverlayShowSpeed(this);
        mDot = new DotView(this);

        // Both children stay in the root for its whole life; applyMode switches their visibility.
        mRoot = new FrameLayout(this);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        mRoot.addView(mFull, flp);
        FrameLayout.LayoutParams dlp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        mRoot.addView(mDot, dlp);
        // The listener is on the root so both modes share the same gestures.
        mRoot.setOnTouchListener(mTouchListener);

        mLp = new WindowManager.LayoutParams();
        // TYPE_APPLICATION_OVERLAY from Android O on, TYPE_PHONE before that.
        mLp.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        mLp.format = PixelFormat.TRANSLUCENT;
        // 不抢焦点，窗口外的触摸交给下层
        mLp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        // Top-left gravity makes mLp.x and mLp.y plain screen offsets, matching mWinX and mWinY.
        mLp.gravity = Gravity.LEFT | Gravity.TOP;
        // 尺寸由 resizeForMode 决定
        mLp.width = 0;
        // Size stays 0 until resizeForMode sets it before the first addView.
        mLp.height = 0;

        // 面板尺寸未持久化时给默认值
        int ow = Prefs.drivePanelWidth(this);
        int oh = Prefs.drivePanelHeight(this);
        // Defaults are 440 × 300 dp, e.g. density 2.0 gives 880 × 600 px.
        if (ow <= 0) ow = (int) (440 * getResources().getDisplayMetrics().density);
        if (oh <= 0) oh = (int) (300 * getResources().getDisplayMetrics().density);
        // 面板高过屏幕时按比例收缩（只改内存，不回写持久化）
        DisplayMetrics cdm = new DisplayMetrics();
        try { mWm.getDefaultDisplay().getMetrics(cdm); } catch (Throwable ignored) {}
        // Keeps the aspect ratio, e.g. height 900 on a 720 px screen gives k 0.8, so the panel
        // becomes 704 × 720 from 880 × 900.
        if (cdm.heightPixels > 0 && oh > cdm.heightPixels) {
            float k = cdm.heightPixels / (float) oh;
            oh = (int) (oh * k);
            ow = (int) (ow * k);
            CrashLog.step("悬浮窗面板过高，按屏幕收敛到 " + ow + "x" + oh);
        }
        mFullW = ow;
        mFullH = oh;
    }

    /** 切换两态并挂载窗口，形态写回持久化 */
    private void applyMode(boolean wantFull) {
        // Same mode and attached means only the size is refreshed, and Prefs and child visibility
        // are left alone.
        if (mFullMode == wantFull && mAdded) { resizeForMode(); return; } // 形态未变且已挂载：只刷尺寸
        mFullMode = wantFull;
        // Saves the mode so that a restart or setVisible(true) brings back this state.
        Prefs.setDriveOverlayDot(this, !wantFull);
        if (mFull != null) {
            mFull.setSpeedVisible(Prefs.isDriveOverlayShowSpeed(this));
            mFull.setGlassEnabled(Prefs.isDriveOverlayGlass(this));
        }
        // Only one child is visible at a time, and GONE keeps the hidden child out of the layout.
        if (mFull != null) mFull.setVisibility(wantFull ? View.VISIBLE : View.GONE);
        if (mDot != null) mDot.setVisibility(wantFull ? View.GONE : View.VISIBLE);
        // 先定尺寸再 addView
        resizeForMode(false);
        // Adds the window with mLp's current x and y, then the calls below move it to the clamped
        // position.
        ensureAdded();
        // ensureAdded already recorded the added params, so this only pushes if something differs
        // from them.
        updateLayoutSafe();
        clampInto();
        // Makes sure mLp carries mWinX/mWinY even when clampInto did not move the window.
        positionWindow(mWinX, mWinY);
        CrashLog.step("悬浮窗已挂载：形态=" + (wantFull ? "面板" : "圆点")
                + " 尺寸=" + mLp.width + "x" + mLp.height + " 位置=(" + mWinX + "," + mWinY + ") type=" + mLp.type);
    }

    /** 从 WindowManager 摘除根视图 */
    private void removeFromWindow() {
        // removeView errors are ignored, and mAdded is cleared in any case.
        if (mAdded && mRoot != null) {
            try { mWm.removeView(mRoot); } catch (Throwable ignored) {}
        }
        mAdded = false;
    }

    /**
     * On failure the error is logged and mAdded stays false, so the next applyMode tries to attach
     * again.
     */
    private void ensureAdded() {
        if (mAdded || mRoot == null) return;
        try {
            mWm.addView(mRoot, mLp);
            mAdded = true;
            // Records the params sent with addView as the baseline pushWindowParams compares
            // against.
            mLastX = mLp.x; mLastY = mLp.y; mLastW = mLp.width; mLastH = mLp.height;
        } catch (Throwable t) {
            CrashLog.step("!! addView 失败：" + t);
            mAdded = false;
        }
    }

    /**
     * Base panel size in pixels before mPanelScale is applied; set by buildViews and
     * applyPanelConfigDone.
     */
    private int mFullW, mFullH;

    /** 定时刷新：确保引擎在跑，跟随配置并刷新显示 */
    private void tick() {
        // The engine is created on the first tick and reused, and onDestroy stops it.
        if (mEngine == null) {
            mEngine = new DriveEngine(getApplicationContext(), null);
            mEngine.start();
            CrashLog.step("悬浮窗已启动独立 DriveEngine");
        }
        // Parses before the dot is updated so the dot shows this tick's reading.
        parse();
        syncSizesFromPrefs(); // 尺寸跟随
        if (mFull != null && mEngine != null) {
            // 显示时速与数据掩码按已落缓存校准
            if (mFull.isSpeedVisible() != mAppliedShowSpeed) mFull.setSpeedVisible(mAppliedShowSpeed);
            if (mFull.getShowMask() != mAppliedShowMask) mFull.setShowMask(mAppliedShowMask);
            // 表盘形式/仪表样式/数字样式/焦点：与已落缓存不同则回写并回刷尺寸
            syncPanelConfig();
            // State JSON is passed to the panel each tick whether it is visible or not.
            mFull.applyStateJson(mEngine.getStateJson());
        }
        // -1 tells DotView to draw its no-data dash.
        if (mDot != null) mDot.setValue(mHasData ? mInstFuel : -1f);
    }

    /** 按已落缓存校准 mFull；形式、样式或焦点有变时重取尺寸并重排窗口 */
    private void syncPanelConfig() {
        // Same comparisons as applyPanelConfig, but the targets come from the mApplied* caches.
        if (mFull == null) return;
        boolean wantDigital = mAppliedForm == 1;
        boolean changed = false;
        if (mFull.isDigitalMode() != wantDigital) { mFull.setDigitalMode(wantDigital); changed = true; }
        if (wantDigital) {
            if (mFull.getDigitalStyle() != mAppliedDigitalStyle) { mFull.setDigitalStyle(mAppliedDigitalStyle); changed = true; }
            if (mFull.getDigitalFocus() != mAppliedFocus) { mFull.setDigitalFocus(mAppliedFocus); changed = true; }
        } else if (mFull.getGaugeStyle() != mAppliedGaugeStyle) {
            mFull.setGaugeStyle(mAppliedGaugeStyle);
            changed = true;
        }
        if (mFull.getShowMask() != mAppliedShowMask) mFull.setShowMask(mAppliedShowMask);
        // Base size is reloaded before the resize so the window matches the new layout.
        if (changed) {
            applyPanelConfigDone();
            resizeForMode(true);
            clampInto();
        }
    }

    /** 持久化跟随：缩放或圆点直径改变后应用新值 */
    private void syncSizesFromPrefs() {
        // Following Prefs happens only while the window is attached and no pinch is in progress.
        if (!mAdded || mLp == null || mScaling) return;
        // In panel mode only the stored scale is followed, with a 0.001 tolerance against float
        // noise.
        if (mFullMode) {
            float ps = Prefs.getDriveOverlayPanelScale(this);
            if (Math.abs(ps - mPanelScale) > 0.001f) {
                mPanelScale = ps; resizeForMode(true); clampInto();
                CrashLog.step("悬浮窗面板缩放跟随设置 → " + ps);
            }
        } else {
            int sz = Prefs.getDriveOverlayDotSize(this);
            // In dot mode the window width is compared with the stored diameter.
            if (mLp.width != sz) { resizeForMode(true); clampInto(); CrashLog.step("悬浮窗圆点直径跟随设置 → " + sz); }
        }
    }

    /**
     * 把当前显示配置推送给悬浮窗服务（总开关开且有悬浮窗权限时）。
     */
    public static void pushCurrentConfig(Context ctx) {
        try {
            // Sends nothing when the overlay is off or the overlay permission check fails.
            if (!Prefs.isDriveOverlayOn(ctx) || !Prefs.canDrawOverlay(ctx)) return;
            Intent i = new Intent(ctx, DriveOverlayService.class);
            i.setAction(ACTION_REFRESH);
            i.putExtra(EXTRA_DOT, Prefs.isDriveOverlayDot(ctx));
            i.putExtra(EXTRA_DOT_SIZE, Prefs.getDriveOverlayDotSize(ctx));
            i.putExtra(EXTRA_PANEL_SCALE, Prefs.getDriveOverlayPanelScale(ctx));
            i.putExtra(EXTRA_SHOW_SPEED, Prefs.isDriveOverlayShowSpeed(ctx));
            i.putExtra(EXTRA_GAUGE_STYLE, Prefs.getGaugeStyle(ctx));
            i.putExtra(EXTRA_DRIVE_FORM, Prefs.getDriveForm(ctx));
            i.putExtra(EXTRA_DIGITAL_STYLE, Prefs.getDigitalStyle(ctx));
            i.putExtra(EXTRA_DRIVE_FOCUS, Prefs.getDriveFocus(ctx));
            i.putExtra(EXTRA_SHOW_MASK, Prefs.getDriveShowMask(ctx));
            i.putExtra(EXTRA_OVERLAY_GLASS, Prefs.isDriveOverlayGlass(ctx));
            // 悬浮窗专属文字色
            i.putExtra(EXTRA_OVL_SPEED_VALUE, Prefs.getOverlaySpeedValueColor(ctx));
            i.putExtra(EXTRA_OVL_SPEED_LABEL, Prefs.getOverlaySpeedLabelColor(ctx));
            i.putExtra(EXTRA_OVL_INST_VALUE, Prefs.getOverlayInstValueColor(ctx));
            i.putExtra(EXTRA_OVL_INST_LABEL, Prefs.getOverlayInstLabelColor(ctx));
            i.putExtra(EXTRA_OVL_STATS_VALUE, Prefs.getOverlayStatsValueColor(ctx));
            i.putExtra(EXTRA_OVL_STATS_LABEL, Prefs.getOverlayStatsLabelColor(ctx));
            i.putExtra(EXTRA_OVL_DIGITAL_VALUE, Prefs.getOverlayDigitalValueColor(ctx));
            i.putExtra(EXTRA_OVL_DIGITAL_LABEL, Prefs.getOverlayDigitalLabelColor(ctx));
            // Starts the service if it is not running; onCreate then builds the views and
            // onStartCommand applies the extras.
            ctx.startService(i); // 已运行→onStartCommand→applyExternalChanges
        } catch (Throwable t) {
            CrashLog.step("!! 主动向悬浮窗推送配置失败：" + t);
        }
    }

    /**
     * 设置可见性：可见则按持久化形态挂载窗口，收起则撤窗口（服务与引擎不停）。
     */
    public void setVisible(boolean visible) {
        // Returns early only when already attached in that state, so visible=true while detached
        // still attaches the window.
        if (visible == mVisible && mAdded) return;
        mVisible = visible;
        CrashLog.step("悬浮窗可见性切换 → " + visible + "（服务内缓存形态="
                + (mFullMode ? "面板" : "圆点") + "，持久化形态="
                + (Prefs.isDriveOverlayDot(this) ? "圆点" : "面板") + "）");
        if (visible) {
            // Uses the saved mode, not mFullMode, when showing the window again.
            applyMode(!Prefs.isDriveOverlayDot(this));
        } else {
            removeFromWindow();
        }
    }

    /** 圆点态视图：深色圆底加描边圆环，中央即时油耗数字与 L/100km 单位；无数据时画一道短横。 */
    public static class DotView extends View {
        private final Paint mBg = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mRing = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mNum = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mUnit = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF mRect = new RectF();
        /**
         * A negative value means no data and draws a dash instead of a number.
         */
        private float mValue = -1f;

        public DotView(Context c) {
            super(c);
            float density = c.getResources().getDisplayMetrics().density;
            mBg.setStyle(Paint.Style.FILL);
            mBg.setColor(0xE6121826); // 深色半透明底
            mRing.setStyle(Paint.Style.STROKE);
            mRing.setStrokeWidth(2 * density);
            mRing.setColor(0x804ADE80); // 描边圆环
            mNum.setColor(0xFFFFFFFF);
            mNum.setTextAlign(Paint.Align.CENTER);
            mNum.setFakeBoldText(true);
            mUnit.setColor(0x99FFFFFF);
            mUnit.setTextAlign(Paint.Align.CENTER);
        }

        /**
         * Everything scales with the view's radius, so the drawing fits whatever diameter the
         * window has.
         */
        @Override public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;
            float r = Math.min(w, h) / 2f;
            float cx = w / 2f, cy = h / 2f;
            // 描边宽度随直径缩放
            mRect.set(1, 1, w - 1, h - 1);
            // Inset and ring width grow with size, e.g. a 120 px dot gives r 60, inset 2.4 px and
            // ring 4.8 px.
            float sw = Math.max(1f, r * 0.04f);
            mRing.setStrokeWidth(Math.max(1f, r * 0.08f));
            mRect.set(sw, sw, w - sw, h - sw);
            // useCenter=true fills the whole disc; the second call strokes only its outline.
            canvas.drawArc(mRect, 0, 360, true, mBg);
            canvas.drawArc(mRect, 0, 360, false, mRing);
            if (mValue < 0) { // 无数据：仅一道短划占位
                mUnit.setStrokeWidth(Math.max(1f, r * 0.10f));
                mUnit.setColor(0x66FFFFFF);
                canvas.drawLine(cx - r * 0.22f, cy, cx + r * 0.22f, cy, mUnit);
                return;
            }
            // Locale.US always gives a period as decimal point, e.g. 8.45 formats to one decimal.
            String s = String.format(Locale.US, "%.1f", mValue);
            mNum.setTextSize(r * 0.78f);
            mUnit.setTextSize(r * 0.26f);
            Paint.FontMetrics fn = mNum.getFontMetrics();
            Paint.FontMetrics fu = mUnit.getFontMetrics();
            // 数字略偏上，单位在其下方
            float numY = cy - (fn.ascent + fn.descent) / 2f - r * 0.14f;
            float unitY = cy + r * 0.46f - (fu.ascent + fu.descent) / 2f;
            canvas.drawText(s, cx, numY, mNum);
            canvas.drawText("L/100km", cx, unitY, mUnit);
        }

        /**
         * Skips the redraw when the value has not changed, which avoids needless redraws when the
         * tick sends the same reading every 1.5 s.
         */
        public void setValue(float v) { if (v == mValue) return; mValue = v; invalidate(); }
    }

    /**
     * Derives the dot's reading from the engine's state JSON; any parse error counts as no data.
     */
    private void parse() {
        try {
            JSONObject d = new JSONObject(mEngine.getStateJson());
            mHasData = d.optBoolean("hasData", false);
            if (!mHasData) { mInstFuel = 0f; return; }
            int oilValid = d.optInt("oilValid", 0);
            // Speed only serves as a moving check here, and out-of-range values read as 0.
            int spd = clampSpd(d.optInt("currentSpeed", -1));
            int currOil = d.optInt("currOil", -1);
            // currOil is in tenths, e.g. 85 at speed 60 with oilValid 0 gives 8.5; speed 0,
            // oilValid 1 or currOil outside 0 to 300 gives 0.
            mInstFuel = (oilValid != 1 && currOil >= 0 && currOil <= 300 && spd > 0) ? currOil / 10f : 0f;
        } catch (Throwable t) { mHasData = false; mInstFuel = 0f; }
    }

    /**
     * Negative or above 300 gives 0, 241 to 300 caps at 240, e.g. 250 becomes 240 and 301 becomes
     * 0.
     */
    private static int clampSpd(int s) { return (s < 0 || s > 300) ? 0 : (s > 240 ? 240 : s); }

    private void updateLayoutSafe() { pushWindowParams(); }

    /**
     * Every window update goes through here, and nothing is sent unless attached and changed since
     * the last successful push.
     */
    private void pushWindowParams() {
        if (!mAdded || mRoot == null || mLp == null) return;
        if (mLp.x == mLastX && mLp.y == mLastY && mLp.width == mLastW && mLp.height == mLastH) return;
        try { mWm.updateViewLayout(mRoot, mLp); } catch (Throwable t) { CrashLog.step("updateViewLayout 失败：" + t); return; }
        // The cache is only updated after a successful update, so a failed push is tried again on
        // the next call.
        mLastX = mLp.x; mLastY = mLp.y; mLastW = mLp.width; mLastH = mLp.height;
    }
}
