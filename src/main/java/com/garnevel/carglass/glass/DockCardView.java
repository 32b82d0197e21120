/*
 * A plain-glass dock card that separates gestures by what a held finger rests on. A long press on
 * a DockIconView enters edit mode with a flash and vibration and notifies the long-press listener.
 * A long press on blank space arms dock-move mode, in which a drag translates the card and reports
 * the final translation. A two-finger pinch rescales the card and saves the scale to Prefs when
 * the gesture ends. onInterceptTouchEvent arms the timer and decides when to steal events, and
 * onTouchEvent performs the drag. Both share the grab, mode and coordinate fields, and
 * DockHScrollView reads isDragArmed to stay out of the way.
 */
package com.garnevel.carglass.glass;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.garnevel.carglass.util.Prefs;
import com.garnevel.carglass.view.DockIconView;

public class DockCardView extends GlassCardView {

    public interface DockMoveListener { void onDockPositionChanged(float tx, float ty); }
    public interface LongPressListener {
        void onDockEnterEditMode();
        void onDockExitEditMode();
    }

    private static final long LONG_PRESS_MS = 350;       // 长按阈值
    private static final float CANCEL_SLOP_DP = 24f;     // 长按期间容错
    /**
     * Every scale path clamps into this range, so for example a saved 15 becomes 12.
     */
    private static final float MIN_SCALE = 0.2f, MAX_SCALE = 12f;

    /**
     * Bound to the main looper so the long-press runnable runs on the UI thread and can touch view
     * state and translation directly.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private float mDownX, mDownY;                        // 按下点（相对本视图）
    private Runnable mLongTask;

    private float mScale = 1f;                           // 当前 Dock 缩放
    private float mDragStartRawX, mDragStartRawY;        // 拖动起点（屏幕）
    private float mDragBaseTx, mDragBaseTy;              // 拖动起始 translation
    /**
     * Set only on ACTION_DOWN, so a long press that fires later uses the press point, not the
     * finger's current position, as the drag origin.
     */
    private float mLastRawX, mLastRawY;                  // 最近一次按下点（屏幕）
    private float mDownRawX, mDownRawY;                  // 按下点（屏幕）
    /**
     * Becomes true only after the finger passes a 6 dp slop; it gates both the translation and the
     * move callback.
     */
    private boolean mDragMoved;

    private boolean mEditMode;
    private boolean mGrabbed;
    private boolean mDockMove;         // 从空白区触发：Dock 位置移动模式
    private ScaleGestureDetector mDetector;
    private boolean mScaling;

    private LongPressListener mLongListener;
    private DockMoveListener mMoveListener;
    private ViewGroup mDockContainer;

    public DockCardView(Context c) { super(c); init(c); }
    public DockCardView(Context c, AttributeSet a) { super(c, a); init(c); }
    public DockCardView(Context c, AttributeSet a, int d) { super(c, a, d); init(c); }

    public void setLongPressListener(LongPressListener l) { mLongListener = l; }
    public void setDockMoveListener(DockMoveListener l) { mMoveListener = l; }
    public void setDockContainer(ViewGroup vg) { mDockContainer = vg; }
    public boolean isEditMode() { return mEditMode; }
    /**
     * Turning edit mode off also drops any grab, move mode and pending timer, so the next press
     * starts from a clean state.
     */
    public void setEditMode(boolean on) {
        mEditMode = on;
        if (!on) { mGrabbed = false; mDragMoved = false; mDockMove = false; cancelLongTask(); }
    }
    /** 是否处于长按计时 / 抓取中。子滚动容器据此不拦截触摸，避免抢走拖动手势。 */
    public boolean isDragArmed() { return mLongTask != null || mGrabbed; }

    /**
     * Applies the clamped value immediately but does not persist it; only the end of a pinch
     * writes to Prefs.
     */
    public void setDockScaleValue(float s) {
        float v = s;
        if (v < MIN_SCALE) v = MIN_SCALE; else if (v > MAX_SCALE) v = MAX_SCALE;
        mScale = v;
        setBaseScale(v);
    }
    /** 同步已保存的图标缩放值（不刷新显示）。 */
    public void syncScaleToSaved(float s) {
        // Keeps mScale aligned with the stored value so the next pinch multiplies from it.
        float v = s;
        if (v < MIN_SCALE) v = MIN_SCALE; else if (v > MAX_SCALE) v = MAX_SCALE;
        mScale = v;
    }

    /**
     * Pinch scale compounds per event: starting at 1.0, two events with factor 1.1 give 1.1 and
     * then 1.21.
     */
    private void init(Context c) {
        setPlainGlass(true); // Dock 使用纯玻璃样式
        mScale = Prefs.getDockScale(c);
        mDetector = new ScaleGestureDetector(c, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector d) { mScaling = true; return true; }
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                float f = mScale * d.getScaleFactor();
                if (f < MIN_SCALE) f = MIN_SCALE; else if (f > MAX_SCALE) f = MAX_SCALE;
                mScale = f;
                setBaseScale(mScale);
                return true;
            }
            @Override
            public void onScaleEnd(ScaleGestureDetector d) {
                mScaling = false;
                Prefs.setDockScale(getContext(), mScale);
            }
        });
        setBaseScale(mScale);
    }

    private void cancelLongTask() {
        if (mLongTask != null) { mHandler.removeCallbacks(mLongTask); mLongTask = null; }
    }

    // 接管双指、抓取拖动；其余单指操作交给子 View
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A second finger is intercepted and cancels the pending long press, so a pinch never
        // turns into edit or move mode.
        int action = ev.getActionMasked();
        // 双指：交给 ScaleGestureDetector 接管
        if (ev.getPointerCount() >= 2) { mDetector.onTouchEvent(ev); cancelLongTask(); return true; }
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // Local coordinates feed the icon hit test and cancel slop, while raw screen
                // coordinates feed the drag, which shifts local coordinates as translation
                // changes.
                mDownX = ev.getX(); mDownY = ev.getY();
                mDownRawX = ev.getRawX(); mDownRawY = ev.getRawY();
                mLastRawX = mDownRawX; mLastRawY = mDownRawY;
                mDragMoved = false;
                // 拖动模式：单指立即接管；编辑模式：放行
                if (mEditMode || mDockMove) {
                    // Move mode was armed by an earlier long press, so this press grabs at once
                    // and intercepts; edit mode instead lets taps reach the icons.
                    if (mDockMove) {
                        mGrabbed = true;
                        mDragStartRawX = mLastRawX; mDragStartRawY = mLastRawY;
                        mDragBaseTx = getTranslationX(); mDragBaseTy = getTranslationY();
                        mDragMoved = false;
                        return true;
                    }
                    return false;
                }
                // Clears any previous timer before posting, so only one long press is ever
                // pending.
                cancelLongTask();
                // Copies the press point so the runnable tests where this press landed even if a
                // later press overwrites mDownX.
                final float dx = mDownX, dy = mDownY;
                mLongTask = new Runnable() {
                    @Override public void run() {
                        // Cleared first so isDragArmed then depends only on mGrabbed.
                        mLongTask = null;
                        // Modes may have changed during the 350 ms wait, for example through
                        // setEditMode, so the runnable re-checks them.
                        if (mEditMode) return;
                        if (mDockMove) return;
                        boolean onIcon = isOnIconAt(dx, dy);
                        // 提前进入抓取状态（onTouchEvent 再校验移动阈值）
                        mGrabbed = true;
                        // The grab starts on both branches: after an icon press the rest of the
                        // gesture is intercepted too, but onTouchEvent moves the card only in move
                        // mode.
                        mDragStartRawX = mLastRawX; mDragStartRawY = mLastRawY;
                        mDragBaseTx = getTranslationX(); mDragBaseTy = getTranslationY();
                        mDragMoved = false;
                        if (onIcon) {
                            // 圆点：进入编辑模式 + 即时反馈
                            mEditMode = true; mDockMove = false;
                            provideEditFeedback();
                            if (mLongListener != null) mLongListener.onDockEnterEditMode();
                        } else {
                            // 空白区：仅移动 Dock 位置（移动反馈）
                            mEditMode = false; mDockMove = true;
                            vibrate();
                        }
                    }
                };
                mHandler.postDelayed(mLongTask, LONG_PRESS_MS);
                return false;
            }
            // Intercepting a grabbed stream takes it away from the child that received the down,
            // so the dock drag is not lost to an icon.
            case MotionEvent.ACTION_MOVE:
                // 抓取拖动期间拦截，避免按下给子圆圈的事件抢走 Dock 拖动
                if (mGrabbed) return true;
                if (!mEditMode) {
                    // At density 2.75 the slop is 66 px; comparing squared distances avoids a
                    // square root.
                    float ddx = ev.getX() - mDownX, ddy = ev.getY() - mDownY;
                    float slop = CANCEL_SLOP_DP * getResources().getDisplayMetrics().density;
                    if (ddx * ddx + ddy * ddy > slop * slop) cancelLongTask();
                }
                return false;
            // A release seen here while grabbed clears the grab but leaves mDockMove unchanged.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mGrabbed) { mGrabbed = false; cancelLongTask(); return true; } // 松手停止拖动
                cancelLongTask(); return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // Once scaling has begun, every event goes to the detector until onScaleEnd, even if one
        // finger lifts first.
        if (mScaling || ev.getPointerCount() >= 2) {
            mDetector.onTouchEvent(ev);
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                if (mGrabbed && mDockMove) {
                    // Example: base translation 0, drag start raw X 500, current 540 gives
                    // translation 40, applied once the distance exceeds 6 dp (16.5 px at density
                    // 2.75).
                    float ddx = ev.getRawX() - mDragStartRawX;
                    float ddy = ev.getRawY() - mDragStartRawY;
                    if (!mDragMoved) {
                        float slop = 6 * getResources().getDisplayMetrics().density;
                        if (ddx * ddx + ddy * ddy > slop * slop) mDragMoved = true;
                    }
                    if (mDragMoved) {
                        setTranslationX(mDragBaseTx + ddx);
                        setTranslationY(mDragBaseTy + ddy);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mGrabbed) {
                    // The listener hears only drags that passed the slop, and clearing mDockMove
                    // means each long press allows one move.
                    if (mDockMove && mDragMoved && mMoveListener != null) {
                        mMoveListener.onDockPositionChanged(getTranslationX(), getTranslationY());
                    }
                    mDockMove = false;
                    mGrabbed = false;
                    mDragMoved = false;
                    cancelLongTask();
                    return true;
                }
                cancelLongTask();
                return true;
            default:
                // Consuming every action keeps the rest of the stream coming to this view.
                return true;
        }
    }

    /**
     * Maps the press point to the screen as view origin plus local offset times scaleX, e.g. 100 +
     * 50 × 2 = 200. It tests that point against each DockIconView child's screen rectangle,
     * enlarged by the same factor. Other children are ignored, and with no container the press
     * counts as blank space.
     */
    private boolean isOnIconAt(float x, float y) {
        if (mDockContainer == null) return false;
        int[] loc = new int[2];
        getLocationOnScreen(loc);
        float s = getScaleX();
        if (s <= 0) s = 1f;
        float sx = loc[0] + x * s, sy = loc[1] + y * s;
        for (int i = 0; i < mDockContainer.getChildCount(); i++) {
            View cv = mDockContainer.getChildAt(i);
            if (!(cv instanceof DockIconView)) continue;
            int[] l = new int[2];
            cv.getLocationOnScreen(l);
            float w = cv.getWidth() * s, h = cv.getHeight() * s;
            if (sx >= l[0] && sx <= l[0] + w && sy >= l[1] && sy <= l[1] + h) return true;
        }
        return false;
    }
    // 编辑反馈：闪光 + 轻震
    private void provideEditFeedback() {
        vibrate();
        try {
            // Cancelling the running animation and resetting alpha makes a repeated trigger
            // restart from full opacity: it dims to 0.5 over 90 ms, then returns over 160 ms.
            animate().cancel();
            setAlpha(1f);
            animate().alpha(0.5f).setDuration(90).withEndAction(new Runnable() {
                @Override public void run() { animate().alpha(1f).setDuration(160); }
            });
        } catch (Throwable ignore) {}
    }
    private void vibrate() {
        try {
            // Vibrates for 25 ms; any Throwable is caught so feedback can never break the gesture
            // handling.
            Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) v.vibrate(25);
        } catch (Throwable ignore) {}
    }
}
