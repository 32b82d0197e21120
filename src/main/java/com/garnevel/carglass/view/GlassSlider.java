/*
 * Horizontal slider view with an optional text label on the left, a rounded track, a gradient fill
 * up to the knob, and a circular knob. A press sets the value from the finger's x at once and
 * unlocks the slider. Moves report values through onPreviewValueChanged, and lifting the finger
 * commits through onValueChanged. mPreviewDirty links the two callbacks, so a final onValueChanged
 * follows any preview even if the committed value is unchanged. Drawing and touch mapping both
 * work out the track from the padding and the measured label width on every call.
 */
package com.garnevel.carglass.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewParent;

/**
 * Glass liquid slider: press to unlock, drag to set value, release to lock.
 * Active colors: left edge white/low alpha → right solid white.
 * Knob sits on track, clamped inside track so it does not stick out past the right end.
 */
public class GlassSlider extends View {

    /**
     * onPreviewValueChanged fires for each new value during a drag. onValueChanged fires when
     * setValue changes the value, on release, and on cancel after previews.
     */
    public interface OnValueChangeListener {
        void onValueChanged(GlassSlider slider, float value);

        void onPreviewValueChanged(GlassSlider slider, float value);
    }

    private static final long LONG_PRESS_MS = 280L;
    private static final float UNLOCK_SLOP_DP = 40f;
    private static final float TRACK_H_DP = 6f;
    private static final float KNOB_D_DP = 20f;

    /**
     * Colors are ARGB; an alpha of 0x33 is about 20 percent opacity.
     */
    private static final int COLOR_TRACK = 0x33FFFFFF;
    private static final int COLOR_TRACK_EDGE = 0x40FFFFFF;
    private static final int COLOR_FILL_START = 0x99FFFFFF;
    private static final int COLOR_FILL_END = 0xFFFFFFFF;
    private static final int COLOR_KNOB = 0xFFFFFFFF;
    private static final int COLOR_KNOB_SHADOW = 0x40000000;
    private static final int COLOR_KNOB_RING = 0x557FD8FF;
    private static final int COLOR_KNOB_DOT = 0xFF7FD8FF;
    private static final int COLOR_LABEL = 0x99FFFFFF;

    /**
     * Knob radius multiplier while pressed or unlocked; onMeasure reserves height for the enlarged
     * knob.
     */
    private static final float PRESS_SCALE = 1.2f;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mKnobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mTrackRect = new RectF();
    private final RectF mFillRect = new RectF();

    private float mDensity = 1f;
    private float mTrackH;
    private float mKnobR;
    private float mGap;

    private float mMin = 0f;
    private float mMax = 1f;
    private float mValue = 0f;

    private OnValueChangeListener mListener;
    private String mLabel;

    /**
     * Fill gradient cached by its start and end x. It is rebuilt when either changes, which
     * happens on every value change during a drag.
     */
    private LinearGradient mFillShader;
    private float mShaderLeft = -1f;
    private float mShaderRight = -1f;

    private boolean mPressed;   // finger down
    private boolean mUnlocked;  // value follows touch (press → drag → release)
    /**
     * True once a preview value has been reported and no final onValueChanged has followed it yet.
     */
    private boolean mPreviewDirty;
    private float mDownX;
    private float mDownY;
    private float mUnlockGrabDx;
    private Runnable mUnlockTask;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public GlassSlider(Context context) {
        super(context);
        init(context);
    }

    public GlassSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GlassSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context ctx) {
        mDensity = ctx.getResources().getDisplayMetrics().density;
        mTrackH = TRACK_H_DP * mDensity;
        mKnobR = KNOB_D_DP * mDensity * 0.5f;
        mGap = 10f * mDensity;

        mLabelPaint.setColor(COLOR_LABEL);
        // The label uses scaledDensity so it follows the user's font scale, unlike the dp sizes
        // above.
        mLabelPaint.setTextSize(14f * ctx.getResources().getDisplayMetrics().scaledDensity);

        setFocusable(true);
    }

    public String getLabel() {
        return mLabel;
    }

    public float getValue() {
        return mValue;
    }

    public float getProgress() {
        // An empty range reports 0; setRange never stores one, because it ignores max <= min.
        if (mMax <= mMin) return 0f;
        return (mValue - mMin) / (mMax - mMin);
    }

    public void setOnValueChangeListener(OnValueChangeListener l) {
        mListener = l;
    }

    public void setLabel(String label) {
        mLabel = label;
        invalidate();
    }

    public void setRange(float min, float max) {
        // An invalid range is ignored and the old range stays. The value is clamped into the new
        // range without notifying the listener.
        if (max <= min) return;
        mMin = min;
        mMax = max;
        mValue = clamp(mValue, mMin, mMax);
        invalidate();
    }

    /** Set progress (0..1) mapped onto the current range; notifies like {@link #setValue}. */
    public void setProgress(float p) {
        // For example, range 10..30 with p 0.25 gives 15.
        float v = mMin + (mMax - mMin) * clamp(p, 0f, 1f);
        setValue(v);
    }

    public void setValue(float value) {
        float clamped = clamp(value, mMin, mMax);
        // The listener fires only on a real change, but the view redraws either way.
        if (clamped != mValue) {
            mValue = clamped;
            if (mListener != null) mListener.onValueChanged(this, mValue);
        }
        invalidate();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int padH = getPaddingTop() + getPaddingBottom();
        // Height fits the enlarged knob diameter plus 4 dp. At density 2 the knob radius is 20 px,
        // so 20 * 2 * 1.2 + 8 = 56 px before padding.
        int h = (int) (mKnobR * 2f * PRESS_SCALE + 4 * mDensity) + padH;
        int defW = (int) (60 * mDensity) + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(
                resolveSize(defW, widthMeasureSpec),
                resolveSize(h, heightMeasureSpec));
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        float left = getPaddingLeft();
        float right = w - getPaddingRight();
        float cy = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom()) * 0.5f;

        float labelW = 0f;
        if (mLabel != null && mLabel.length() > 0) {
            Paint.FontMetrics fm = mLabelPaint.getFontMetrics();
            // Centers the text on cy. Ascent is negative, so subtracting the mean of ascent and
            // descent places the baseline half a glyph height below cy.
            float textY = cy - (fm.ascent + fm.descent) * 0.5f;
            canvas.drawText(mLabel, left, textY, mLabelPaint);
            labelW = mLabelPaint.measureText(mLabel) + mGap;
        }

        float trackLeft = left + labelW;
        // If the room left after the label is less than the track height, only the label is drawn.
        if (right - trackLeft < mTrackH) return;

        float drawKnobR = mKnobR * ((mUnlocked || mPressed) ? PRESS_SCALE : 1f);
        float knobMinX = trackLeft + drawKnobR;
        float knobMaxX = right - drawKnobR;
        // The knob center moves between knobMinX and knobMaxX, so the knob stays inside the track.
        // For a track at 100..300 px with radius 24 and progress 0.5: 124 + 152 * 0.5 = 200.
        float fillRight = knobMaxX > knobMinX ? knobMinX + (knobMaxX - knobMinX) * getProgress() : knobMinX;
        float top = cy - mTrackH * 0.5f;
        float bot = cy + mTrackH * 0.5f;
        float tr = mTrackH * 0.5f;

        mTrackRect.set(trackLeft, top, right, bot);
        mTrackPaint.setShader(null);
        mTrackPaint.setStyle(Paint.Style.FILL);
        mTrackPaint.setColor(COLOR_TRACK);
        canvas.drawRoundRect(mTrackRect, tr, tr, mTrackPaint);

        // The fill is skipped when it would be less than half a pixel wide.
        if (fillRight > trackLeft + 0.5f) {
            if (mFillShader == null
                    || mShaderLeft != trackLeft || mShaderRight != fillRight) {
                mFillShader = new LinearGradient(
                        trackLeft, 0, fillRight, 0,
                        COLOR_FILL_START, COLOR_FILL_END,
                        Shader.TileMode.CLAMP);
                mShaderLeft = trackLeft;
                mShaderRight = fillRight;
            }
            mFillRect.set(trackLeft, top, fillRight, bot);
            mFillPaint.setShader(mFillShader);
            mFillPaint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(mFillRect, tr, tr, mFillPaint);
            mFillPaint.setShader(null);
        }

        // The outline is drawn after the fill so its edge stays visible; the stroke is at least 1
        // px.
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeWidth(Math.max(1f, mDensity));
        mTrackPaint.setColor(COLOR_TRACK_EDGE);
        canvas.drawRoundRect(mTrackRect, tr, tr, mTrackPaint);

        float knobX = fillRight;
        float knobY = cy;

        mKnobPaint.setStyle(Paint.Style.FILL);
        mKnobPaint.setColor(COLOR_KNOB_SHADOW);
        // The shadow is shifted down by 1.5 dp and is 6 percent larger than the knob.
        canvas.drawCircle(knobX, knobY + 1.5f * mDensity, drawKnobR * 1.06f, mKnobPaint);

        // The halo ring appears only while the value follows the finger.
        if (mUnlocked) {
            mKnobPaint.setColor(COLOR_KNOB_RING);
            canvas.drawCircle(knobX, knobY, drawKnobR * 1.35f, mKnobPaint);
        }

        mKnobPaint.setColor(COLOR_KNOB);
        canvas.drawCircle(knobX, knobY, drawKnobR, mKnobPaint);

        mKnobPaint.setColor(COLOR_KNOB_DOT);
        canvas.drawCircle(knobX, knobY, drawKnobR * 0.36f, mKnobPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When disabled, View's default handling takes over and the value is not changed.
        if (!isEnabled()) return super.onTouchEvent(event);

        final int action = event.getActionMasked();
        final float x = event.getX();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mPressed = true;
                // Unlocks at once on press, so the value jumps to the touch point.
                mUnlocked = true;
                mDownX = x;
                mDownY = event.getY();
                ViewParent parent = getParent();
                if (parent != null) {
                    // Keeps parents such as scroll containers from taking over the gesture during
                    // a drag.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                updateFromX(x, false);
                break;

            case MotionEvent.ACTION_MOVE:
                if (mUnlocked) {
                    updateFromX(x, false);
                }
                // Returns early, skipping the invalidate below; updateFromX already invalidates.
                return true;

            case MotionEvent.ACTION_UP:
                mPressed = false;
                if (mUnlocked) {
                    // This commit pass fires onValueChanged when the value differs or when
                    // previews were sent.
                    updateFromX(x, true);
                    playSoundEffect(SoundEffectConstants.CLICK);
                    // Runs click listeners and the accessibility click event for the release.
                    performClick();
                }
                mUnlocked = false;
                break;

            // The last previewed value stays in mValue and is reported as the final value.
            case MotionEvent.ACTION_CANCEL:
                mPressed = false;
                // The x of the cancel event is not used.
                if (mPreviewDirty) {
                    mPreviewDirty = false;
                    if (mListener != null) mListener.onValueChanged(this, mValue);
                }
                mUnlocked = false;
                break;

            default:
                // Other actions, such as extra pointers, go to View's handling.
                return super.onTouchEvent(event);
        }
        invalidate();
        return true;
    }

    /**
     * Removes any pending mUnlockTask from the main-thread handler and drops the reference.
     */
    private void cancelUnlockTask() {
        if (mUnlockTask != null) {
            mHandler.removeCallbacks(mUnlockTask);
            mUnlockTask = null;
        }
    }

    /**
     * Uses the same layout as onDraw, but with the unscaled knob radius. If the knob range
     * collapses, it returns knobMinX.
     */
    private float knobCenterX() {
        int w = getWidth();
        float left = getPaddingLeft();
        float right = w - getPaddingRight();
        float labelW = 0f;
        if (mLabel != null && mLabel.length() > 0) {
            labelW = mLabelPaint.measureText(mLabel) + mGap;
        }
        float trackLeft = left + labelW;
        if (right - trackLeft < mTrackH) return trackLeft;
        float knobMinX = trackLeft + mKnobR;
        float knobMaxX = right - mKnobR;
        return knobMinX + ((knobMaxX <= knobMinX ? knobMinX : knobMaxX) - knobMinX) * getProgress();
    }

    private void updateFromX(float x, boolean commit) {
        int w = getWidth();
        float labelW = 0f;
        if (mLabel != null && mLabel.length() > 0) {
            labelW = mLabelPaint.measureText(mLabel) + mGap;
        }
        // Maps x across the track, inset by the unscaled knob radius. With no padding or label,
        // width 240 and radius 20: left is 20 and right is 220, so x of 120 gives p 0.5.
        float left = getPaddingLeft() + labelW + mKnobR;
        float right = w - getPaddingRight() - mKnobR;
        // A view narrower than the label plus two knob radii ignores touch positions.
        if (right <= left) return;
        float p = clamp((x - left) / (right - left), 0f, 1f);
        float v = mMin + (mMax - mMin) * p;
        v = clamp(v, mMin, mMax);
        if (commit) {
            boolean changed = v != mValue;
            // Read before it is cleared, so a release at the previewed value still sends a final
            // callback.
            boolean fireFinal = mPreviewDirty;
            mPreviewDirty = false;
            mValue = v;
            invalidate();
            if (mListener != null && (changed || fireFinal)) {
                mListener.onValueChanged(this, mValue);
            }
            return;
        }
        // Only real changes count as previews, so a still finger sends nothing.
        if (v != mValue) {
            mValue = v;
            mPreviewDirty = true;
            if (mListener != null) {
                mListener.onPreviewValueChanged(this, mValue);
            }
        }
        invalidate();
    }

    /**
     * Expects a <= b. A NaN v is returned unchanged, since both comparisons are false.
     */
    private static float clamp(float v, float a, float b) {
        if (v < a) return a;
        if (v > b) return b;
        return v;
    }
}
