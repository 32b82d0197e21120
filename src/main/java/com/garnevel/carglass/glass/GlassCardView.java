package com.garnevel.carglass.glass;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Plug-in replacement for CardView. Same content semantics (it is a FrameLayout, so
 * android:padding, children, etc. all work), but the background is a real liquid-glass
 * effect via {@link GlassDrawable} instead of a flat elevation card.
 *
 * XML attributes pass straight through: anything not handled here simply follows
 * {@link FrameLayout}.
 */
public class GlassCardView extends FrameLayout {

    protected GlassDrawable mGlass;

    private int[] mLocation = new int[2];

    public GlassCardView(Context context) {
        super(context);
        init(context);
    }

    public GlassCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GlassCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Field initializers run after super() but before this call, so this value is not
        // overwritten by the 2f default declared further down.
        mDensity = density;
        mGlass = new GlassDrawable(GlassConfig.get(context), density);
        mGlass.setCallback(this);
        // A FrameLayout skips draw() by default, which would leave the glass unpainted and only
        // dispatch to the children.
        setWillNotDraw(false);
    }

    @Override
    public void draw(Canvas canvas) {
        // The plain panel is painted first so the children draw on top of it. It needs no window
        // position.
        if (mPlainGlass) {
            drawPlainGlass(canvas);
            super.draw(canvas);
            return;
        }
        // Glass is painted before super.draw() dispatches to the children, using the
        // current position of this view in the window.
        getLocationInWindow(mLocation);
        mGlass.setScreenLocation(mLocation[0], mLocation[1]);
        // The location is updated even while hidden, so the glass uses the current position when
        // it becomes visible again.
        if (mGlassVisible) {
            mGlass.draw(canvas);
        }
        super.draw(canvas);
    }

    public GlassDrawable getGlass() {
        return mGlass;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration can also be changed later through setFlowEnabled.
        if (!mPlainGlass && GlassConfig.get(getContext()).flowAnimation) {
            GlassFlow.get().register(mGlass);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregistration runs whatever the mode or config, because registration may have come from
        // here or from setFlowEnabled.
        GlassFlow.get().unregister(mGlass);
        mGlass.releaseShadow();
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Bounds are in view-local coordinates, so the origin is always 0,0 and only the size
        // comes from the layout edges.
        mGlass.setBounds(0, 0, r - l, b - t);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mGlass.setBounds(0, 0, w, h);
    }

    /** corner radius in px (takes effect immediately). */
    public void setCardRadius(float radiusPx) {
        mGlass.setRadius(radiusPx);
    }

    /** Glass effect intensity, passed on to the GlassDrawable. */
    public void setGlassIntensity(float intensity) {
        mGlass.setIntensity(intensity);
    }

    public void setBackdrop(Backdrop backdrop) {
        mGlass.setBackdrop(backdrop);
        // Push the backdrop down to every nested glass child, even through intermediate
        // ViewGroups that do not forward it themselves.
        applyBackdropToChildren(this, backdrop);
    }

    /**
     * Recursively push the backdrop down to all {@link GlassCardView} (including
     * subclasses) or {@link GlassIconButton} under this ViewGroup.
     */
    public static void applyBackdropToChildren(android.view.ViewGroup vg, Backdrop backdrop) {
        if (vg == null) return;
        // Recursion stops at a GlassCardView because its own setBackdrop continues into its
        // subtree, so each subtree is visited once.
        for (int i = 0; i < vg.getChildCount(); i++) {
            android.view.View c = vg.getChildAt(i);
            if (c instanceof GlassCardView) {
                ((GlassCardView) c).setBackdrop(backdrop);
            } else if (c instanceof GlassIconButton) {
                ((GlassIconButton) c).setBackdrop(backdrop);
            } else if (c instanceof android.view.ViewGroup) {
                applyBackdropToChildren((android.view.ViewGroup) c, backdrop);
            }
        }
    }

    // ── Touch press interaction: slight scaling + GlassPressAnimator ──
    private boolean mPressable = true;
    /**
     * This factor is multiplied by the base scale. Base 1.0 presses to 0.965, and base 0.9 presses
     * to 0.8685.
     */
    private float mPressScale = 0.965f;
    private boolean mPressed = false;
    private boolean mLongClickFired;
    // The scale the card returns to when not pressed (set via setBaseScale).
    private float mBaseScale = 1.0f;

    /** Whether this card has press interaction (slight scaling + press animation). Default true. */
    public void setPressable(boolean pressable) { mPressable = pressable; }

    /**
     * Set the scale that this card returns to when not pressed; if not pressed currently,
     * the displayed scale is updated immediately.
     */
    public void setBaseScale(float base) {
        mBaseScale = base;
        // While pressed, the new base is applied on release by animatePress(false).
        if (!mPressed) {
            animate().cancel();
            // A zero duration jumps straight to the new scale.
            animate().scaleX(base).scaleY(base).setDuration(0).start();
        }
    }

    public boolean performClick() {
        return super.performClick();
    }

    private final Runnable mLongPressRunnable = new Runnable() {
        @Override public void run() {
            // Release, cancel or leaving the slop may clear the press before this runs, and only a
            // live press counts as a long click.
            if (mPressed) {
                mLongClickFired = true;
                performLongClick();
            }
        }
    };

    /** Scale the card to base×press on press / return to base on release. */
    private void animatePress(boolean down) {
        // Cancelling first keeps an in-flight press or release animation from competing with the
        // new target.
        animate().cancel();
        float s = down ? mPressScale * mBaseScale : mBaseScale;
        // Press takes 120 ms and release takes 240 ms.
        animate().scaleX(s).scaleY(s).setDuration(down ? 120 : 240).start();
        GlassPressAnimator.run(mGlass, down);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When not pressable or disabled, all events go to the plain FrameLayout handling.
        if (!mPressable || !isEnabled()) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPressed = true;
                mLongClickFired = false;
                animatePress(true);
                postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
                // Returning true is what keeps MOVE and UP events coming to this view.
                return true;
            case MotionEvent.ACTION_UP:
                removeCallbacks(mLongPressRunnable);
                if (mPressed) {
                    mPressed = false;
                    animatePress(false);
                    // A fired long press suppresses the click and its sound.
                    if (!mLongClickFired) {
                        playSoundEffect(SoundEffectConstants.CLICK);
                        performClick();
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(mLongPressRunnable);
                if (mPressed) {
                    mPressed = false;
                    animatePress(false);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Move beyond slop (~8px) treated as swipe → cancel press
                float x = event.getX(), y = event.getY();
                final float slop = 8f;
                // The slop is 8 raw px at any density. Once the press is dropped, moving back
                // inside does not restore it, and the UP then produces no click.
                if (x < -slop || y < -slop || x > getWidth() + slop || y > getHeight() + slop) {
                    if (mPressed) {
                        mPressed = false;
                        animatePress(false);
                        removeCallbacks(mLongPressRunnable);
                    }
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    // ── PLAIN_GLASS mode: a translucent panel drawn directly by the View, bypassing the GlassDrawable.
    /**
     * Paint the plain glass panel via {@link PlainGlass.Painter}, completely bypassing the GlassDrawable.
     * Radius defaults to 0.22 of the smaller side.
     */
    private void drawPlainGlass(Canvas canvas) {
        if (!mGlassVisible) return;
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        // A 200×100 view with no radius set gets r = 100 × 0.22 = 22.
        float r = mPlainRadius > 0f ? mPlainRadius : Math.min(w, h) * 0.22f;
        // The panel is inset by 1 px on every side.
        mPlainRect.set(1f, 1f, w - 1f, h - 1f);
        final GlassConfig cfg = GlassConfig.get(getContext());
        // NoFx: effects are disabled in the painter.
        mPlain.draw(canvas, mPlainRect, r, cfg, mDensity, 1f, !mNoFx);
    }

    /** Set the scrim color of the plain glass panel. */
    public void setScrimColor(int color) {
        mScrim = color;
        mPlain.setScrim(color);
        invalidate();
    }

    private boolean mGlassVisible = true;
    private boolean mPlainGlass = false;
    private boolean mNoFx = false;
    private int mScrim = 0;
    private final RectF mPlainRect = new RectF();
    private float mPlainRadius = -1f;
    private final PlainGlass.Painter mPlain = new PlainGlass.Painter();
    private float mDensity = 2f;

    /** Use the translucent panel drawn directly by the View instead of the GlassDrawable. */
    public void setPlainGlass(boolean plain) {
        // Repeating the current mode does nothing.
        if (mPlainGlass == plain) return;
        mPlainGlass = plain;
        if (plain) {
            // Give up flow/shadow related resources
            GlassFlow.get().unregister(mGlass);
            mGlass.releaseShadow();
        }
        setWillNotDraw(false);
        invalidate();
    }

    /** Plain glass rounded corner px (default is 0.22 of the smaller side). */
    public void setPlainGlassRadius(float px) {
        mPlainRadius = px;
        // Any value of 0 or less returns to the 22 % default.
        invalidate();
    }

    /** Whether the glass background is visible. */
    public void setGlassVisible(boolean visible) {
        if (mGlassVisible == visible) return;
        mGlassVisible = visible;
        // Make sure the view draws again when the glass becomes visible.
        if (visible) setWillNotDraw(false);
        invalidate();
    }

    /** Draw the plain glass panel without its effects (passed on to the painter). */
    public void setNoFx(boolean mode) {
        if (mNoFx == mode) return;
        mNoFx = mode;
        invalidate();
    }

    public void setFlowEnabled(boolean enabled) {
        // Plain glass mode does not use GlassDrawable flow registration; just redraw.
        if (mPlainGlass) {
            // In plain mode even a request to enable unregisters.
            GlassFlow.get().unregister(mGlass);
            invalidate();
            return;
        }
        if (enabled) GlassFlow.get().register(mGlass);
        else GlassFlow.get().unregister(mGlass);
    }
}
