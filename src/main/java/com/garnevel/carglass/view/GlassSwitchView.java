/*
 * Draws a pill-shaped on/off switch and flips it when clicked. A click runs performClick, then
 * toggle, then setChecked, which stores the state, animates mAnim toward 0 or 1, and may notify
 * the listener. Each animation frame writes mAnim and redraws. onDraw uses mAnim both to fade in
 * the green fill and to slide the knob between its two end positions.
 */
package com.garnevel.carglass.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Glassmorphism 风格开关。
 */
public class GlassSwitchView extends View {

    private static final long ANIM_MS = 160L;

    private static final int COLOR_OFF = 0x22FFFFFF;
    private static final int COLOR_OFF_EDGE = 0x33FFFFFF;
    private static final int COLOR_ON = 0xFF34C759;
    private static final int COLOR_KNOB = 0xFFFFFFFF;
    private static final int COLOR_KNOB_SHADOW = 0x30000000;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    private boolean mChecked;
    /**
     * Animation progress, where 0 is off and 1 is on; onDraw reads it for the fill alpha and the
     * knob position.
     */
    private float mAnim;
    private ValueAnimator mAnimator;
    private OnCheckedChangeListener mListener;
    private float mDensity = 1f;

    public interface OnCheckedChangeListener {
        void onCheckedChanged(GlassSwitchView view, boolean isChecked);
    }

    public GlassSwitchView(Context context) {
        super(context);
        init(context);
    }

    public GlassSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GlassSwitchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mDensity = context.getResources().getDisplayMetrics().density;
        setFocusable(true);
        setClickable(true);
        // Fields still hold their defaults here, so mChecked is false and mAnim starts at 0.
        mAnim = mChecked ? 1f : 0f;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        setChecked(checked, true);
    }

    /**
     * The listener fires even when the state does not change; passing notify as false sets the
     * state without any callback.
     */
    public void setChecked(boolean checked, boolean notify) {
        mChecked = checked;
        animateTo(checked ? 1f : 0f);
        if (notify && mListener != null) {
            mListener.onCheckedChanged(this, mChecked);
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
    }

    public void toggle() {
        setChecked(!mChecked, true);
    }

    private void animateTo(float target) {
        // Cancelling keeps mAnim at its mid-way value, so a quick second toggle reverses smoothly
        // from there instead of jumping.
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        // When already at the target, no animator is created and nothing is invalidated, as with
        // setChecked(false) on a fresh view.
        if (Math.abs(mAnim - target) < 0.001f) {
            return;
        }
        mAnimator = ValueAnimator.ofFloat(mAnim, target);
        mAnimator.setDuration(ANIM_MS);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mAnim = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored; at density 2 the view is always 102 by 62 pixels.
        int w = (int) (51f * mDensity);
        int h = (int) (31f * mDensity);
        setMeasuredDimension(w, h);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float w = getWidth();
        float h = getHeight();
        // A radius of half the height makes both ends of the track fully round.
        float r = h * 0.5f;

        mRect.set(0, 0, w, h);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(COLOR_OFF);
        canvas.drawRoundRect(mRect, r, r, mPaint);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(Math.max(1f, mDensity));
        mPaint.setColor(COLOR_OFF_EDGE);
        canvas.drawRoundRect(mRect, r, r, mPaint);

        if (mAnim > 0f) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(COLOR_ON);
            // At mAnim 0.5 the alpha is 127, so the green is half blended over the off track.
            mPaint.setAlpha((int) (255 * mAnim));
            canvas.drawRoundRect(mRect, r, r, mPaint);
            mPaint.setAlpha(255);
        }

        // At h 62 and density 2: inset 4.4, knob 53.2, left 31, right 71, so mAnim 0.5 puts the
        // knob centre at 51.
        float inset = 2.2f * mDensity;
        float knobSize = h - inset * 2f;
        float knobRadius = knobSize * 0.5f;
        float left = inset + knobRadius;
        float right = w - inset - knobRadius;
        float cx = left + (right - left) * mAnim;
        float cy = r;

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(COLOR_KNOB_SHADOW);
        // The shadow is slightly larger and shifted down, and it is drawn first so only its lower
        // rim shows.
        canvas.drawCircle(cx, cy + 1.2f * mDensity, knobSize * 0.52f, mPaint);

        mPaint.setColor(COLOR_KNOB);
        canvas.drawCircle(cx, cy, knobRadius, mPaint);
    }

    @Override
    public boolean performClick() {
        // Toggling before super.performClick means the checked listener sees the new state before
        // any click listener runs.
        toggle();
        return super.performClick();
    }

}
