/*
 * Foreground service that keeps a fixed-size FrameLayout holding an AmapHudCard floating above
 * other apps. Navigation JSON arrives from broadcasts, from AmapIpc.Client frames and from a
 * once-per-second poll of a shared file, and all three go through applyRemoteJson, which updates
 * the card and mounts the window once connected. Position changes go through positionWindow and
 * size changes through applyPanelSize, and both end in pushWindowParams, which skips values that
 * are unchanged. The touch listener feeds pinches to a ScaleGestureDetector and turns long-press
 * or past-slop moves into drags, saving position and scale to Prefs when the gesture ends.
 */
package com.garnevel.carglass.amap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.garnevel.carglass.MainActivity;
import com.garnevel.carglass.util.CrashLog;
import com.garnevel.carglass.util.Prefs;

/**
 * 高德领航悬浮窗服务。
 * <p>
 * 前台服务，用 {@link WindowManager} 在其他 App 之上挂一个 {@link FrameLayout}，里面装 {@link AmapHudCard}。
 * 导航数据来自 {@link AmapIpc} 长连客户端、广播，以及定时读取的共享文件。
 * <p>
 * 支持长按/滑动拖动整窗和双指捏合缩放，位置与缩放持久化在 {@link Prefs}。
 */
public class AmapHudOverlayService extends Service {

    /**
     * The same id is used to create the channel in createChannel and to build the notification on
     * API 26+, so both uses must stay in step.
     */
    private static final String CHANNEL = "amap_overlay";
    private static final int NOTI_ID = 2002;
    /**
     * Period of mTick, which reposts itself after each run, so tick() runs about once per second.
     */
    private static final long TICK_MS = 1000L;

    /**
     * 长按多久进入拖动（毫秒）。
     */
    private static final long LONG_PRESS_MS = 480L;

    private WindowManager mWm;
    private android.view.ScaleGestureDetector mScaleDetector; // 捏合缩放
    private AmapHudCard mCard;            // 要装进浮窗的 UI
    private FrameLayout mRoot;            // 固定尺寸的根容器（卡片是其子视图）
    private WindowManager.LayoutParams mLp;
    /**
     * Computed once in buildViews from the dp base sizes; window size and screen clamping both use
     * natural size × mPanelScale.
     */
    private int mNaturalW, mNaturalH;     // 卡片自然尺寸（px）
    /**
     * Distance in px taken from ViewConfiguration in onCreate; a move past it on either axis
     * starts a drag without waiting for the long press.
     */
    private int mTouchSlop;

    /**
     * Every runnable here (tick, drag flush, long press, IPC frames) runs on this main-thread
     * handler, so these fields are only touched from one thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    
    private boolean mVisible = true;  // 按 visible 决定显示/隐藏浮窗
    /**
     * True only between a successful addView in ensureAdded and the next removeFromWindow.
     */
    private boolean mAdded = false;    // 浮窗是否已添加
    private boolean mConnected = false;// 是否已连上高德数据

    /**
     * Example at density 2.0: natural 1320×1000 px, and a scale of 0.5 gives a 660×500 window.
     */
    private float mPanelScale = 1.0f;  // 浮窗整体缩放（双指捏合改它），卡片真实绘制尺寸 = 自然值 × 这个值

    private static final float BASE_W_DP = 660f;   // 基础宽（dp）
    private static final float BASE_H_DP = 500f;   // 基础高（dp）

    // ---------- 手动拖动 ----------
    private int mWinX = 40;                 // 浮窗左上角屏幕坐标
    private int mWinY = 120;
    private float mDownRawX, mDownRawY;     // 按下时的手指位置
    private int mDownX, mDownY;             // 按下时的浮窗位置
    private boolean mDragging;              // 是否已进入拖动
    private boolean mScaling;               // 是否正在捏合缩放中（捏合期间不拖）
    /**
     * The starting sentinels cannot match real values, so the first comparison in pushWindowParams
     * always differs; ensureAdded overwrites them right after addView.
     */
    private int mLastX = Integer.MIN_VALUE, mLastY = Integer.MIN_VALUE,
            mLastW = -1, mLastH = -1;       // 上次写入的位置/尺寸（跳过未变的 updateLayout）

    // ---- 长按才拖 ----
    private boolean mLongPressFired;        // 长按已触发 → 进入拖动
    private int mDragTargetX = 40, mDragTargetY = 120; // 上次算好的拖动目标位置
    /**
     * Keeps at most one mDragApply queued; it is cleared when the runnable runs or when
     * ACTION_UP/CANCEL flushes the target.
     */
    private boolean mDragPending;                      // 是否已排队一次 layout 提交（batch updates）
    /** 合并提交：把多次 ACTION_MOVE 合并成一次 updateLayout。 */
    private final Runnable mDragApply = new Runnable() {
        @Override public void run() {
            // Cleared first so the next MOVE can queue a new flush.
            mDragPending = false;
            positionWindow(mDragTargetX, mDragTargetY);
        }
    };
    /** 长按判定：按住不动到时 → 进入拖动（并轻震一下当反馈）。 */
    private final Runnable mLongPressRunnable = new Runnable() {
        @Override public void run() {
            mLongPressFired = true;
            // Vibration failures are swallowed; mLongPressFired is already set, so dragging works
            // either way.
            try {
                android.os.Vibrator v = (android.os.Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (v != null) v.vibrate(30);
            } catch (Throwable ignored) {}
        }
    };

    private long mLastRxAt = 0; // 最近一次收到导航数据的时刻

    // ---- 数据源 ----
    private String mLastFileJson;  // 上次从共享文件读到的 JSON（变了才推）
    private AmapIpc.Client mIpcClient;   // 接收导航帧的长连客户端

    /**
     * The repost sits outside the try, so an exception in tick() is logged and the loop keeps
     * running until onDestroy clears the handler.
     */
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            try {
                tick();
            } catch (Throwable t) {
                CrashLog.step("高德悬浮窗 tick 异常：" + t);
            }
            mHandler.postDelayed(this, TICK_MS);
        }
    };

    // ---- 接收导航数据 ----
    private final BroadcastReceiver mDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String action = intent.getAction();
            if ("com.garnevel.carglass.action.AMAP_CONN".equals(action)) {
                boolean connected = intent.getBooleanExtra("connected", false);
                // "live" defaults to the "connected" value, so a sender that omits it gets live ==
                // connected.
                boolean live = intent.getBooleanExtra("live", connected);
                if (mCard != null) mCard.setLive(live);
                applyConnectionState(connected, live);
                return;
            }
            // Any other action is ignored.
            if (!"com.garnevel.carglass.action.AMAP_HUD_DATA".equals(action)) return;
            applyRemoteJson(intent.getStringExtra("json"));
        }
    };

    /** 应用远端推过来的导航 JSON（广播 / 长连帧 / 文件轮询共用）。 */
    private void applyRemoteJson(String json) {
        if (json == null || json.length() == 0 || mCard == null) return;
        AmapNavData data = AmapNavData.fromJson(json);
        if (data == null) return;
        mLastRxAt = System.currentTimeMillis();
        mConnected = true;
        mCard.setLive(true);
        mCard.update(data);
        ensureAddedIfNeeded();
    }

    /** 连接态与 live 态相同时的简写。 */
    private void applyConnected(boolean connected) {
        applyConnectionState(connected, connected);
    }

    /**
     * Live state is applied on every call, but the window is only added or removed when
     * "connected" actually changes. While hidden, mConnected is still updated, so a later data
     * frame or setVisible decides mounting.
     */
    private void applyConnectionState(boolean connected, boolean live) {
        mCard.setLive(live);
        if (mConnected == connected) return;
        mConnected = connected;
        if (!connected) {
            if (mVisible) removeFromWindow();
        } else {
            // 检测到高德了，展示
            if (mVisible) ensureAdded();
        }
    }

    /**
     * 应用外部推来的浮窗配置（ACTION_REFRESH）；总开关关闭或不是悬浮窗模式时撤窗口并结束服务。
     */
    private void applyExternalChanges(Intent intent) {
        if (!Prefs.isAmapHudOn(this) || Prefs.getAmapHudMode(this) != 1) {
            CrashLog.step("高德悬浮窗总开关关闭 → 撤窗口并结束服务");
            if (mCard != null) mCard.hardReset();
            mConnected = false;
            removeFromWindow();
            stopSelf();
            return;
        }
        // Each extra is read on its own; an absent one falls back to its Prefs value, not to the
        // current in-memory state.
        boolean hasDay = intent != null && intent.hasExtra("day");
        boolean hasScale = intent != null && intent.hasExtra("scale");
        boolean hasTextColor = intent != null && intent.hasExtra("text_color");
        boolean day = hasDay ? intent.getBooleanExtra("day", false) : Prefs.isAmapHudDay(this);
        float scale = hasScale ? intent.getFloatExtra("scale", 1f) : Prefs.getAmapOverlayScale(this);
        // Integer.MIN_VALUE marks "no explicit colour": the theme is still applied, but
        // setTextColor is skipped.
        int textColor = hasTextColor
                ? intent.getIntExtra("text_color", Integer.MIN_VALUE)
                : Prefs.getAmapHudTextColor(this);
        if (mCard != null) {
            mCard.applyTheme(day);
            if (textColor != Integer.MIN_VALUE) {
                mCard.setTextColor(textColor);
            }
        }
        mPanelScale = clampF(scale, 0.25f, 8.0f);
        // Only a mounted window is resized here; when unmounted, ensureAdded re-reads the scale
        // from Prefs when it mounts.
        if (mAdded) {
            applyPanelSize();
            // A larger scale can push the window past the screen edge, so it is clamped and then
            // re-pushed; pushWindowParams skips the push if nothing moved.
            clampInto();
            positionWindow(mWinX, mWinY);
        }
        CrashLog.step("高德悬浮窗配置已刷新：白天=" + day + " 缩放=" + mPanelScale
                + " 文本色=" + (textColor == Integer.MIN_VALUE ? "自动" : String.valueOf(textColor)));
    }

    /** 可见且已连上、但尚未挂载时挂上浮窗。 */
    private void ensureAddedIfNeeded() {
        if (mVisible && mConnected && !mAdded) ensureAdded();
    }

    /**
     * If building fails, falls back to a bare Notification with only the icon and the ongoing flag
     * set, so startForeground still gets a notification.
     */
    private Notification buildNotif(String text) {
        try {
            // Tapping the notification opens MainActivity; FLAG_IMMUTABLE is required for
            // PendingIntents on newer Android versions.
            PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder b = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(this, CHANNEL)
                    : new Notification.Builder(this);
            b.setContentTitle("高德领航悬浮窗")
                    .setContentText(text)
                    .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                    .setContentIntent(pi)
                    .setOngoing(true);
            return b.build();
        } catch (Throwable t) {
            Notification n = new Notification();
            n.icon = android.R.drawable.stat_sys_data_bluetooth;
            n.flags |= Notification.FLAG_ONGOING_EVENT;
            return n;
        }
    }

    /**
     * Builds the card and root once in onCreate. Natural size rounds dp × density to the nearest
     * px: at density 2.0, 660 dp gives (int)(1320 + 0.5) = 1320.
     */
    private void buildViews() {
        mCard = new AmapHudCard(this);
        mCard.applyTheme(Prefs.isAmapHudDay(this));
        int textColor = Prefs.getAmapHudTextColor(this);
        if (textColor != Integer.MIN_VALUE) mCard.setTextColor(textColor);
        float d = getResources().getDisplayMetrics().density;
        // 自然尺寸 = 基础 dp × 屏幕密度；实际窗口尺寸 = 自然尺寸 × mPanelScale
        mNaturalW = (int) (BASE_W_DP * d + 0.5f);
        mNaturalH = (int) (BASE_H_DP * d + 0.5f);

        // 根容器，卡片以自然尺寸作其子视图
        mRoot = new FrameLayout(this);
        // The card is always laid out at natural size inside the root; scale changes only the
        // window size and mCard.setScale.
        FrameLayout.LayoutParams rootLp = new FrameLayout.LayoutParams(mNaturalW, mNaturalH);
        mRoot.addView(mCard, rootLp);

        // 拖动 + 双指捏合缩放
        mRoot.setOnTouchListener(mTouchListener);

        // 浮窗参数：拖动改 x/y，捏合缩放改 width/height
        mLp = new WindowManager.LayoutParams();
        mLp.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        mLp.format = PixelFormat.TRANSLUCENT;
        // NOT_FOCUSABLE leaves key input with the app underneath; LAYOUT_NO_LIMITS lets the window
        // extend past screen bounds.
        mLp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        // TOP|LEFT makes mLp.x/y offsets from the screen's top-left corner, which matches the
        // mWinX/mWinY and clampInto arithmetic.
        mLp.gravity = Gravity.TOP | Gravity.LEFT;
        mLp.width = 0;   // ensureAdded 挂载前会写入真实尺寸
        mLp.height = 0;
        // 初始显示待机状态
        mCard.standbyWaiting();
    }

    private void ensureAdded() {
        // Does nothing if already mounted or if buildViews never created the root.
        if (mAdded || mRoot == null) return;
        try {
            // 挂到窗口之前先确定尺寸
            mPanelScale = clampF(Prefs.getAmapOverlayScale(this), 0.25f, 8.0f);
            // pushWindowParams returns early here because mAdded is still false, so only mLp's
            // width and height are filled before addView.
            applyPanelSize();   // 按缩放写入宽高
            mWm.addView(mRoot, mLp);
            mAdded = true;
            // 缓存已提交的位置、尺寸
            mLastX = mLp.x; mLastY = mLp.y; mLastW = mLp.width; mLastH = mLp.height;
        } catch (Throwable t) {
            CrashLog.step("!! 高德悬浮窗 addView 失败（多半缺 SYSTEM_ALERT_WINDOW）：" + t);
            // Leaving mAdded false lets a later ensureAdded call retry the mount.
            mAdded = false;
        }
    }

    // ---- 浮窗定位 ----
    /**
     * 设置整窗位置，写入 mLp.x/y 后提交给 WindowManager；尺寸只由 {@link #applyPanelSize} 管。
     */
    private void positionWindow(int x, int y) {
        mWinX = x;
        mWinY = y;
        if (mLp == null) return;
        mLp.x = x;
        mLp.y = y;
        pushWindowParams();
    }

    /** 主动向悬浮窗推送当前配置（白天/缩放/文本色），走 ACTION_REFRESH。 */
    public static void pushCurrentConfig(Context context) {
        try {
            Intent i = new Intent(context, AmapHudOverlayService.class);
            i.setAction(ACTION_REFRESH);
            i.putExtra(EXTRA_DAY, Prefs.isAmapHudDay(context));
            i.putExtra(EXTRA_SCALE, Prefs.getAmapOverlayScale(context));
            i.putExtra(EXTRA_TEXT_COLOR, Prefs.getAmapHudTextColor(context));
            context.startService(i);
        } catch (Throwable t) {
            CrashLog.step("!! 主动向高德悬浮窗推送配置失败：" + t);
        }
    }
    /**
     * 把当前 x/y/width/height 提交给 WindowManager；与上次提交的值相同则跳过。
     */
    private void pushWindowParams() {
        // Skipped while unmounted. The cache is updated only after updateViewLayout succeeds, so a
        // failed update is retried on the next call.
        if (!mAdded || mRoot == null || mLp == null) return;
        if (mLp.x == mLastX && mLp.y == mLastY && mLp.width == mLastW && mLp.height == mLastH) return;
        try {
            mWm.updateViewLayout(mRoot, mLp);
            mLastX = mLp.x; mLastY = mLp.y; mLastW = mLp.width; mLastH = mLp.height;
        } catch (Throwable t) {
            CrashLog.step("高德悬浮窗 updateViewLayout 失败：" + t);
        }
    }

    /**
     * mAdded is cleared even if removeView throws, so a later ensureAdded can add the view again.
     */
    private void removeFromWindow() {
        if (mAdded && mRoot != null) {
            try { mWm.removeView(mRoot); } catch (Throwable ignored) {}
        }
        mAdded = false;
    }

    /**
     * 拖动 + 双指捏合缩放：长按或移动超过 touch slop 后拖动整窗，
     * 捏合交给 {@code ScaleGestureDetector}。
     */
    private final View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            // 先喂捏合缩放侦听器，再走自己的拖动/长按逻辑。
            if (mScaleDetector != null) mScaleDetector.onTouchEvent(ev);
            // During a pinch every event is consumed here, so no drag or long-press logic runs.
            if (mScaling) return true;   // 捏合进行中：吞手势，不当拖
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDownRawX = ev.getRawX();
                    mDownRawY = ev.getRawY();
                    mDownX = mWinX;
                    mDownY = mWinY;
                    mDragging = false;
                    mLongPressFired = false;
                    mHandler.postDelayed(mLongPressRunnable, LONG_PRESS_MS);
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    // With more than one finger down, the window does not move.
                    if (ev.getPointerCount() > 1) return true; // 多指时不拖
                    float dx = ev.getRawX() - mDownRawX;
                    float dy = ev.getRawY() - mDownRawY;
                    // Example with slop 16 px: dx = 10 and dy = 20 starts a drag. The pending long
                    // press is removed so it does not vibrate mid-drag.
                    if (!mDragging && (mLongPressFired
                            || Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop)) {
                        mDragging = true;
                        mHandler.removeCallbacks(mLongPressRunnable);
                    }
                    if (mDragging) {
                        // 合并提交，避免每个 MOVE 都 updateLayout
                        mDragTargetX = (int) (mDownX + dx);
                        mDragTargetY = (int) (mDownY + dy);
                        if (!mDragPending) {
                            mDragPending = true;
                            mHandler.post(mDragApply);
                        }
                    }
                    return true;
                }
                case MotionEvent.ACTION_POINTER_UP: {
                    // 抬起一根手指：以剩下的手指和当前位置重新作为起点
                    int keep = ev.getActionIndex() == 0 ? 1 : 0;
                    // getX(keep) is view-local; adding pointer 0's local-to-screen offset converts
                    // it to a raw position. Rebasing the down position to the current window
                    // position lets the next MOVE continue without a jump.
                    mDownRawX = ev.getX(keep) + ev.getRawX() - ev.getX();
                    mDownRawY = ev.getY(keep) + ev.getRawY() - ev.getY();
                    mDownX = mWinX;
                    mDownY = mWinY;
                    return true;
                }
                case MotionEvent.ACTION_POINTER_DOWN:
                    // 第二根手指按下：取消长按与拖动
                    mHandler.removeCallbacks(mLongPressRunnable);
                    mLongPressFired = false;
                    mDragging = false;
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mHandler.removeCallbacks(mLongPressRunnable);
                    // 把尚未提交的拖动目标立即提交
                    if (mDragPending) {
                        mHandler.removeCallbacks(mDragApply);
                        mDragPending = false;
                        positionWindow(mDragTargetX, mDragTargetY);
                    }
                    if (ev.getPointerCount() > 1) {
                        mDragging = false;
                        mLongPressFired = false;
                        return true;
                    }
                    // Only a real drag is clamped and saved, so a tap or a long press without
                    // movement writes nothing to Prefs.
                    if (mDragging) {
                        clampInto();
                        Prefs.setAmapOverlayPos(AmapHudOverlayService.this, mWinX, mWinY);
                    }
                    mDragging = false;
                    mLongPressFired = false;
                    return true;
                default:
                    // Returning false for other actions leaves them unconsumed.
                    return false;
            }
        }
    };

    /**
     * 把浮窗位置夹到屏幕范围内。
     */
    private void clampInto() {
        DisplayMetrics dm = new DisplayMetrics();
        try {
            mWm.getDefaultDisplay().getMetrics(dm);
        } catch (Throwable t) { return; }
        int winW = Math.max(1, (int) (mNaturalW * mPanelScale));
        int winH = Math.max(1, (int) (mNaturalH * mPanelScale));
        int sw = dm.widthPixels, sh = dm.heightPixels;
        if (winW >= sw) winW = sw;
        if (winH >= sh) winH = sh;
        int x = mWinX, y = mWinY;
        if (x > sw - winW) x = sw - winW;
        if (y > sh - winH) y = sh - winH;
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        if (x != mWinX || y != mWinY) positionWindow(x, y);
    }

    // 捏合缩放范围
    private static final float MIN_SCALE = 0.25f;
    private static final float MAX_SCALE = 8.0f;
    /**
     * Returns min if v is below it, max if above, otherwise v.
     */
    private static float clampF(float v, float min, float max) {
        return v < min ? min : (v > max ? max : v);
    }

    /** 把 mPanelScale 应用到窗口尺寸与卡片缩放。 */
    private void applyPanelSize() {
        if (mLp == null || mCard == null) return;
        int w = Math.max(1, (int) (mNaturalW * mPanelScale));
        int h = Math.max(1, (int) (mNaturalH * mPanelScale));
        mLp.width = w;
        mLp.height = h;
        mCard.setScale(mPanelScale);
        updateLayoutSafe();
    }

    private void updateLayoutSafe() {
        pushWindowParams();
    }

    private final android.view.ScaleGestureDetector.OnScaleGestureListener mScaleListener =
            new android.view.ScaleGestureDetector.SimpleOnScaleGestureListener() {
                // Returning true lets the detector deliver onScale; any drag or pending long press
                // is cancelled first.
                @Override public boolean onScaleBegin(android.view.ScaleGestureDetector d) {
                    mScaling = true;
                    // 捏合开始：取消长按与拖动
                    mHandler.removeCallbacks(mLongPressRunnable);
                    mLongPressFired = false;
                    mDragging = false;
                    return true;
                }
                @Override public boolean onScale(android.view.ScaleGestureDetector d) {
                    float f = d.getScaleFactor(); // 本帧缩放系数
                    // Zero, negative, NaN and infinite factors are ignored, so mPanelScale stays a
                    // finite value.
                    if (f <= 0f || Float.isNaN(f) || Float.isInfinite(f)) return true;
                    // Scale compounds per frame: 1.0 × 1.1 gives 1.1, and once at 8.0 further
                    // growth stays at 8.0.
                    mPanelScale = clampF(mPanelScale * f, MIN_SCALE, MAX_SCALE);
                    applyPanelSize();
                    return true;
                }
                // mScaling is cleared last, so events up to the end of the pinch stay consumed;
                // the clamped position is what gets saved.
                @Override public void onScaleEnd(android.view.ScaleGestureDetector d) {
                    // 放手时保存缩放，夹回屏幕内后保存位置
                    Prefs.setAmapOverlayScale(AmapHudOverlayService.this, mPanelScale);
                    clampInto();
                    Prefs.setAmapOverlayPos(AmapHudOverlayService.this, mWinX, mWinY);
                    mScaling = false;
                }
            };

    /**
     * Called in onCreate before buildViews attaches the touch listener, so the detector exists
     * before any touch arrives.
     */
    private void initScaleDetector() {
        mScaleDetector = new android.view.ScaleGestureDetector(this, mScaleListener);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CrashLog.step("AmapHudOverlayService onCreate");
        try {
            createChannel();
            startForegroundCompat(NOTI_ID, buildNotif("高德领航悬浮窗"));
        } catch (Throwable t) {
            CrashLog.step("高德悬浮窗通知创建失败：" + t);
        }
        mWm = (WindowManager) getSystemService(WINDOW_SERVICE);
        ViewConfiguration vc = ViewConfiguration.get(this);
        mTouchSlop = vc.getScaledTouchSlop();
        initScaleDetector();
        try {
            buildViews();
            // Raw Prefs value; ensureAdded reads and clamps it again at mount.
            mPanelScale = Prefs.getAmapOverlayScale(this);
            // 接收导航数据与连接态广播
            IntentFilter f = new IntentFilter();
            f.addAction("com.garnevel.carglass.action.AMAP_HUD_DATA");
            f.addAction("com.garnevel.carglass.action.AMAP_CONN");
            // On API 33+, RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app; older
            // APIs use no flags.
            if (Build.VERSION.SDK_INT >= 26) {
                registerReceiver(mDataReceiver, f,
                        Build.VERSION.SDK_INT >= 33 ? RECEIVER_NOT_EXPORTED : 0);
            } else {
                registerReceiver(mDataReceiver, f);
            }
            // 长连客户端收到的帧切到主线程处理
            mIpcClient = new AmapIpc.Client(new AmapIpc.Client.Sink() {
                @Override public void onFrame(final String line) {
                    mHandler.post(new Runnable() {
                        @Override public void run() { applyRemoteJson(line); }
                    });
                }
            });
            mIpcClient.start();
            // The first tick runs at once, then every TICK_MS.
            mHandler.post(mTick);
        } catch (Throwable t) {
            CrashLog.step("!! 高德悬浮窗创建失败：" + t);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any other action, or the null intent a START_STICKY restart delivers, mounts the window
        // at the saved position if it is not already mounted.
        if (intent != null && ACTION_SET_VISIBLE.equals(intent.getAction())) {
            setVisible(intent.getBooleanExtra(EXTRA_VISIBLE, true));
        } else if (intent != null && ACTION_REFRESH.equals(intent.getAction())) {
            applyExternalChanges(intent);
        } else if (!mAdded) {
            int[] xy = Prefs.getAmapOverlayPos(this);
            mWinX = xy[0];
            mWinY = xy[1];
            // Position is set before ensureAdded so addView uses the saved coordinates.
            positionWindow(mWinX, mWinY);
            ensureAdded();
            CrashLog.step("高德悬浮窗已挂载 尺寸=" + mLp.width + "x" + mLp.height
                    + " 位置=(" + mWinX + "," + mWinY + ")");
        }
        // START_STICKY：被系统杀掉后重启
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistering throws if the receiver was never registered, so that case is ignored.
        try { unregisterReceiver(mDataReceiver); } catch (Throwable ignored) {}
        if (mIpcClient != null) mIpcClient.stop();
        // A null token clears every pending runnable on this handler: tick, long press, drag flush
        // and queued IPC frames.
        mHandler.removeCallbacksAndMessages(null);
        removeFromWindow();
        CrashLog.step("AmapHudOverlayService onDestroy");
    }

    /**
     * Only runs on API 26+, and creates the channel only if none exists yet. IMPORTANCE_LOW posts
     * it without sound.
     */
    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
                    NotificationChannel nc = new NotificationChannel(CHANNEL, "高德领航悬浮窗",
                            NotificationManager.IMPORTANCE_LOW);
                    nc.setShowBadge(false);
                    nm.createNotificationChannel(nc);
                }
            } catch (Throwable t) {
                CrashLog.step("高德悬浮窗创建通知渠道失败：" + t);
            }
        }
    }

    private void startForegroundCompat(int id, Notification notification) {
        // API 29+ uses the three-argument overload that takes a foreground service type.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(id, notification, 1);
        } else {
            startForeground(id, notification);
        }
    }

    /** 每秒一次：卡片倒计时，读取共享文件兜底刷新；文件超过 3 秒未更新则置为非 live。 */
    private void tick() {
        if (mCard == null) return;
        mCard.tickDown();
        try {
            String json = AmapHudManager.loadLastJson(this);
            if (json != null && !json.equals(mLastFileJson)) {
                mLastFileJson = json;
                applyRemoteJson(json);
            }
            long age = AmapHudManager.lastJsonModifiedAt(this);
            if (age > 0 && System.currentTimeMillis() - age > 3000) {
                if (mCard != null) mCard.setLive(false);
            }
        } catch (Throwable t) {
            CrashLog.step("高德悬浮窗文件兜底刷新失败：" + t);
        }
    }

    /**
     * 显示/隐藏浮窗；显示时从 Prefs 恢复位置后重新挂载。
     */
    public void setVisible(boolean visible) {
        // Returns early only when the state is unchanged and the window is already mounted, so
        // setVisible(true) while unmounted retries the mount.
        if (visible == mVisible && mAdded) return;
        mVisible = visible;
        if (visible) {
            // Showing restores the position from Prefs, discarding any in-memory position, and
            // mounts without checking mConnected.
            int[] xy = Prefs.getAmapOverlayPos(this);
            mWinX = xy[0];
            mWinY = xy[1];
            positionWindow(mWinX, mWinY);
            ensureAdded();
        } else {
            removeFromWindow();
        }
    }

    /**
     * The EXTRA keys below match the literal strings read in applyExternalChanges.
     */
    public static final String ACTION_SET_VISIBLE = "com.garnevel.carglass.action.AMAP_OVERLAY_SET_VISIBLE";
    public static final String ACTION_REFRESH = "com.garnevel.carglass.action.AMAP_OVERLAY_REFRESH";
    public static final String EXTRA_DAY = "day";      // boolean：白天主题
    public static final String EXTRA_SCALE = "scale";    // float：整窗缩放
    /**
     * int colour; Integer.MIN_VALUE means no explicit colour.
     */
    public static final String EXTRA_TEXT_COLOR = "text_color";
    public static final String EXTRA_VISIBLE = "visible"; // boolean：悬浮窗显/隐
}
