/*
 * An icon tile view for the dock that can draw a white rounded square behind its image, a text
 * label under it and, on top, a remove badge and a phone badge. onSizeChanged raises the bottom
 * padding so the image stays in the top square and the label uses the strip below. Touches split
 * on edit mode: in edit mode every event is consumed and a tap reports the slot to
 * RemoveBadgeListener; otherwise a scale animation plays and the event goes on to ImageView. The
 * shake animator is started and stopped by setEditMode and by window attach and detach.
 */
package com.garnevel.carglass.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 底栏图标 tile：可选白底圆角 tile、底部标签、编辑态删除角标与抖动动画、电话应用角标。
 *
 * 触碰反馈（非编辑态）：
 * - ACTION_DOWN → scale 0.86 / 110ms
 * - MOVE 出自身 16px 容差 → scale 1.0 / 180ms
 * - ACTION_UP / CANCEL → scale 1.0 / 200ms
 *
 * 缩放在 PropertyAnimator 上做（pure view-level transform），不影响 layout。
 */
public class DockIconView extends ImageView {

    /**
     * Corner radius as a fraction of the view width; a width of 100 gives a radius of 23.5.
     */
    private static final float TILE_CORNER_RATIO = 0.235f;
    /**
     * Label strip height as a fraction of view height. For a height of 120 the strip is 26.4, the
     * text size is 17.16 and the baseline sits at 116.04.
     */
    private static final float LABEL_RATIO = 0.22f;
    // 触碰容差：手指移出 View bounds 16px 后取消按压缩放。
    private static final float CANCEL_SLOP_PX = 16f;
    /**
     * Converted to pixels with the display density in ACTION_MOVE; at density 2 a finger may move
     * 20px and still count as a tap.
     */
    private static final float TAP_SLOP_DP = 10f;

    private final RectF mTileRect = new RectF();
    /**
     * Passed unchanged to onRemoveBadge if setSlot is never called.
     */
    private int mSlot = -99;
    private String mLabel;
    private Paint mLabelPaint;
    /**
     * Kept separately because mLabelPaint is created lazily in onDraw and must pick up a color set
     * before the first draw.
     */
    private int mLabelColor = Color.WHITE;
    private Paint mTilePaint;
    private boolean mSquareTile;
    /**
     * True from a non-edit ACTION_DOWN until the scale is reset, so the reset animation runs once
     * per press.
     */
    private boolean mPressedAnim;

    // 编辑态：可删除的 tile 显示删除角标，整个 tile 抖动。
    private Paint mBadgePaint;
    private Paint mBadgeMinusPaint;
    private final RectF mBadgeRect = new RectF();
    private boolean mEditMode;
    private boolean mRemovable;
    /**
     * Gesture state for edit mode: set on ACTION_DOWN, read on ACTION_UP, cleared on UP or CANCEL.
     */
    private boolean mBadgePressed;
    private boolean mBodyTap;
    /**
     * Down position of a body tap, used to measure movement against TAP_SLOP_DP.
     */
    private float mBodyDownX;
    private float mBodyDownY;
    /**
     * Non-null only while the shake runs; onAttachedToWindow uses this to decide whether to
     * restart it.
     */
    private ObjectAnimator mShake;
    private RemoveBadgeListener mBadgeListener;

    // 电话应用角标：蓝底圆角 + 白色手机线稿，位于左下角。
    private Paint mPhoneBgPaint;
    private Paint mPhoneGlyphPaint;
    private final RectF mPhoneRect = new RectF();
    private boolean mPhoneApp;
    private static final int PHONE_BG_COLOR = 0xFF2E7CF6;
    private static final int PHONE_GLYPH_COLOR = 0xFFFFFFFF;
    private static final float PHONE_BADGE_RATIO = 0.17f;

    public DockIconView(Context c) {
        super(c);
        setScaleType(ScaleType.FIT_CENTER);
        setClickable(true);
        setFocusable(true);
        // 给图标留足紧凑内边距，避免图标顶到 tile 边缘。
        int pad = (int) (Math.max(4f, c.getResources().getDisplayMetrics().density * 9f) + 0.5f);
        setPadding(pad, pad, pad, pad);
    }

    /** 编辑态：开启时启动抖动动画，关闭时停止并复位旋转。 */
    public void setEditMode(boolean edit) {
        // Returning early stops a repeated call from restarting the shake.
        if (mEditMode == edit) return;
        mEditMode = edit;
        if (edit) startShake(); else stopShake();
        invalidate();
    }

    public boolean isEditMode() {
        return mEditMode;
    }

    public interface RemoveBadgeListener {
        /** 用户在编辑态点了删除角标或 tile 本体，请求删除本槽。 */
        void onRemoveBadge(int slot);
    }

    public void setRemoveBadgeListener(RemoveBadgeListener l) {
        mBadgeListener = l;
    }

    /** 标记本 tile 是否可删除（角标渲染条件之一，与 editMode 共同决定 drawRemoveBadge）。 */
    public void setRemovable(boolean removable) {
        mRemovable = removable;
        invalidate();
    }

    public boolean isRemovable() {
        return mRemovable;
    }

    /** 是否画电话应用角标。 */
    public void setPhoneApp(boolean phoneApp) {
        if (mPhoneApp != phoneApp) {
            mPhoneApp = phoneApp;
            invalidate();
        }
    }

    public boolean isPhoneApp() {
        return mPhoneApp;
    }

    public void setSlot(int slot) {
        this.mSlot = slot;
    }

    public int getSlot() {
        return mSlot;
    }

    public void setLabel(String label) {
        // Empty strings become null so onDraw skips the label.
        this.mLabel = (label == null || label.length() == 0) ? null : label;
        invalidate();
    }

    public void setLabelColor(int color) {
        this.mLabelColor = color;
        // The paint may not exist yet; the field alone then carries the color into onDraw.
        if (mLabelPaint != null) mLabelPaint.setColor(color);
        invalidate();
    }

    /** 为 true 时在图标下画实心白底圆角 tile。 */
    public void setSquareWhiteBackground(boolean square) {
        if (mSquareTile != square) {
            mSquareTile = square;
            invalidate();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mSquareTile) {
            if (mTilePaint == null) {
                mTilePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                mTilePaint.setColor(Color.WHITE);
            }
            // The tile is a w by w square from the top, so a view taller than wide keeps the strip
            // below free for the label.
            float w = getWidth();
            float radius = TILE_CORNER_RATIO * w;
            mTileRect.set(0, 0, w, w);
            canvas.drawRoundRect(mTileRect, radius, radius, mTilePaint);
        }
        // The drawable is drawn after the tile so it sits on top of it, inside the padding.
        super.onDraw(canvas);
        if (mLabel != null && mLabel.length() > 0) {
            if (mLabelPaint == null) {
                mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                mLabelPaint.setColor(mLabelColor);
                mLabelPaint.setTextAlign(Paint.Align.CENTER);
            }
            float labelHeight = getHeight() * LABEL_RATIO;
            // The 1px floor keeps the text size positive when the height is zero.
            float size = Math.max(1f, 0.65f * labelHeight);
            mLabelPaint.setTextSize(size);
            float cx = getWidth() / 2f;
            float baseline = getHeight() - labelHeight * 0.15f;
            canvas.drawText(mLabel, cx, baseline, mLabelPaint);
        }
        // Badges are drawn last so they cover the tile, the image and the label.
        if (mEditMode && mRemovable) drawRemoveBadge(canvas);
        if (mPhoneApp) drawPhoneBadge(canvas);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Same padding formula as the constructor, recomputed because this is where the height
        // becomes known.
        int pad = (int) (Math.max(4f, getResources().getDisplayMetrics().density * 9f) + 0.5f);
        // 高出宽的部分加到底部 padding，让图标留在顶部正方区域，标签画在其下方。
        int bottom = Math.max(0, h - w) + pad;
        // setPadding is called only when some side differs, so repeated size callbacks with the
        // same size change nothing.
        if (getPaddingLeft() != pad || getPaddingTop() != pad
                || getPaddingRight() != pad || getPaddingBottom() != bottom) {
            setPadding(pad, pad, pad, bottom);
        }
        // Keeps the badge rectangle in step with the new width for isInRemoveBadge.
        computeBadgeRect();
    }

    /** 电话应用角标：蓝底圆角 + 白色手机线稿，左下角；在 onDraw 最后画，压在 tile 上。 */
    private void drawPhoneBadge(Canvas canvas) {
        float w = getWidth();
        // Before layout the width is 0 and nothing is drawn.
        if (w <= 0) return;
        // For w=100: r=17, cx=20, cy=85.55, so the badge spans x 3 to 37 and y 68.55 to 102.55.
        float r = w * PHONE_BADGE_RATIO;        // 角标半径
        float cx = w * 0.20f;                   // 距左 20%
        float cy = w - r * 0.85f;               // 贴近底边
        mPhoneRect.set(cx - r, cy - r, cx + r, cy + r);
        if (mPhoneBgPaint == null) {
            mPhoneBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPhoneBgPaint.setColor(PHONE_BG_COLOR);
            mPhoneBgPaint.setStyle(Paint.Style.FILL);
        }
        canvas.drawRoundRect(mPhoneRect, r * 0.42f, r * 0.42f, mPhoneBgPaint);
        if (mPhoneGlyphPaint == null) {
            mPhoneGlyphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPhoneGlyphPaint.setColor(PHONE_GLYPH_COLOR);
            mPhoneGlyphPaint.setStyle(Paint.Style.STROKE);
            // The stroke width comes from r on the first draw only, because the paint is created
            // once and then reused.
            mPhoneGlyphPaint.setStrokeWidth(Math.max(1.5f, r * 0.16f));
            mPhoneGlyphPaint.setStrokeJoin(Paint.Join.ROUND);
        }
        // 手机图标：圆角矩形机身 + 顶部扬声器条 + 底部 home 点。
        float bodyW = r * 0.86f;
        float bodyH = r * 1.34f;
        RectF body = new RectF(cx - bodyW / 2f, cy - bodyH / 2f, cx + bodyW / 2f, cy + bodyH / 2f);
        canvas.drawRoundRect(body, bodyW * 0.28f, bodyW * 0.28f, mPhoneGlyphPaint);
        float speakerHalf = bodyW * 0.20f;
        canvas.drawLine(cx - speakerHalf, cy - bodyH * 0.30f,
                cx + speakerHalf, cy - bodyH * 0.30f, mPhoneGlyphPaint);
        // The paint is switched to FILL for the dot and back to STROKE, so the next draw outlines
        // the body and speaker line again.
        mPhoneGlyphPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy + bodyH * 0.30f, bodyW * 0.09f, mPhoneGlyphPaint);
        mPhoneGlyphPaint.setStyle(Paint.Style.STROKE);
    }

    /** 在 tile 与图标之后画，确保删除角标压在 tile 上。 */
    private void drawRemoveBadge(Canvas canvas) {
        // Recomputed on every draw so the badge follows the current width.
        computeBadgeRect();
        if (mBadgePaint == null) {
            mBadgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mBadgePaint.setColor(0xFFE8483A);
            mBadgePaint.setStyle(Paint.Style.FILL);
        }
        if (mBadgeMinusPaint == null) {
            mBadgeMinusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mBadgeMinusPaint.setColor(0xFFFFFFFF);
            mBadgeMinusPaint.setStyle(Paint.Style.STROKE);
            // Like the phone glyph paint, the stroke width is fixed by the badge width at the
            // first draw.
            mBadgeMinusPaint.setStrokeWidth(Math.max(2f, mBadgeRect.width() * 0.16f));
            mBadgeMinusPaint.setStrokeCap(Paint.Cap.ROUND);
        }
        float cx = mBadgeRect.centerX();
        float cy = mBadgeRect.centerY();
        float r = mBadgeRect.width() / 2f;
        // 红色填充圆 + 水平白线（减号）。
        canvas.drawCircle(cx, cy, r, mBadgePaint);
        float bar = mBadgeRect.width() * 0.30f;
        canvas.drawLine(cx - bar, cy, cx + bar, cy, mBadgeMinusPaint);
    }

    /** 角标按钮区域：tile 右上角，半径为宽度的 19%。 */
    private void computeBadgeRect() {
        float w = getWidth();
        if (w <= 0) return;
        // For w=100: r=19, cx=86.32, cy=13.68, so the circle runs from x 67.32 to 105.32 and y
        // -5.32 to 32.68, partly past the top and right edges.
        float r = w * 0.19f;
        // 中心点靠近 tile 右上角边缘。
        float cx = w - r * 0.72f;
        float cy = r * 0.72f;
        mBadgeRect.set(cx - r, cy - r, cx + r, cy + r);
    }

    /** 抖动动画（±2.6° 往返摆动，110ms 半摆周期，无限重复）。 */
    private void startShake() {
        // Cancels any running shake first, so only one animator drives rotation.
        stopShake();
        // "rotation" is animated through setRotation. With REVERSE and INFINITE it swings -2.6 to
        // 2.6 and back, a full cycle every 220ms.
        mShake = ObjectAnimator.ofFloat(this, "rotation", -2.6f, 2.6f);
        mShake.setDuration(110);
        mShake.setRepeatMode(ValueAnimator.REVERSE);
        mShake.setRepeatCount(ValueAnimator.INFINITE);
        mShake.start();
    }

    private void stopShake() {
        if (mShake != null) {
            mShake.cancel();
            mShake = null;
        }
        // cancel leaves rotation at its current angle, so it is set back to 0 here.
        if (getRotation() != 0f) setRotation(0f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // onDetachedFromWindow stopped the shake, so a view reattached while still in edit mode
        // starts it again.
        if (mEditMode && mShake == null) startShake();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopShake();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // 编辑态：点删除角标，或点 tile 本体（移动不超过 TAP_SLOP_DP 且可删除）均请求删除本槽；
        // 不做按压缩放反馈，事件全部自己消费。
        if (mEditMode) {
            // If edit mode began during a press, the leftover shrink is undone before the edit
            // gesture is handled.
            if (mPressedAnim) {
                mPressedAnim = false;
                animate().cancel();
                animate().scaleX(1f).scaleY(1f).setDuration(200).start();
            }
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (isInRemoveBadge(ev.getX(), ev.getY())) {
                        mBadgePressed = true;
                        // Keeps the parent from taking the gesture, for example as a scroll, while
                        // the badge is held.
                        getParent().requestDisallowInterceptTouchEvent(true);
                        return true;
                    }
                    mBodyDownX = ev.getX();
                    mBodyDownY = ev.getY();
                    mBodyTap = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (mBodyTap) {
                        float d = TAP_SLOP_DP * getResources().getDisplayMetrics().density;
                        float dx = ev.getX() - mBodyDownX, dy = ev.getY() - mBodyDownY;
                        // Compares squared distances, so no square root is needed.
                        if (dx * dx + dy * dy > d * d) mBodyTap = false;
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    // The badge fires on UP wherever the finger ends and however far it moved;
                    // removability was already checked on DOWN through isInRemoveBadge.
                    if (mBadgePressed) {
                        mBadgePressed = false;
                        if (mBadgeListener != null) mBadgeListener.onRemoveBadge(mSlot);
                        return true;
                    }
                    if (mBodyTap) {
                        mBodyTap = false;
                        // A body tap fires only when the tile is removable and a listener is set;
                        // otherwise the tap is consumed silently.
                        if (mRemovable && mBadgeListener != null) {
                            mBadgeListener.onRemoveBadge(mSlot);
                        }
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    mBadgePressed = false;
                    mBodyTap = false;
                    return true;
            }
            // Pointer and other actions are consumed too, so nothing reaches ImageView in edit
            // mode.
            return true;
        }
        final int action = ev.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mPressedAnim = true;
                animate().cancel();
                animate().scaleX(0.86f).scaleY(0.86f).setDuration(110).start();
                break;
            case MotionEvent.ACTION_MOVE: {
                float x = ev.getX(), y = ev.getY();
                // The slop is in raw pixels, not dp; for width 100 the press is released once x
                // goes below -16 or above 116.
                if (mPressedAnim && (x < -CANCEL_SLOP_PX || y < -CANCEL_SLOP_PX
                        || x > getWidth() + CANCEL_SLOP_PX
                        || y > getHeight() + CANCEL_SLOP_PX)) {
                    mPressedAnim = false;
                    animate().cancel();
                    animate().scaleX(1f).scaleY(1f).setDuration(180).start();
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPressedAnim) {
                    mPressedAnim = false;
                    animate().cancel();
                    animate().scaleX(1f).scaleY(1f).setDuration(200).start();
                }
                break;
        }
        // The scale is only visual; super still handles clicking, so normal click listeners fire.
        return super.onTouchEvent(ev);
    }

    /** 编辑态且可删除时，判断坐标是否落在删除角标内。 */
    public boolean isInRemoveBadge(float x, float y) {
        // Outside edit mode, or on a tile that can't be removed, no point counts as the badge.
        if (!mEditMode || !mRemovable) return false;
        computeBadgeRect();
        return mBadgeRect.contains(x, y);
    }
}
