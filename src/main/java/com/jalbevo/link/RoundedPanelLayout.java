/*
 * Clips children to a rounded rectangle the size of the view. onSizeChanged rebuilds the clip path
 * for each new size, and dispatchDraw applies that path around the children's drawing on API 21
 * and above.
 */
package com.jalbevo.link;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.widget.FrameLayout;

/**
 * Rounded corner container.
 */
final class RoundedPanelLayout extends FrameLayout {
    private final Path clipPath = new Path();
    private final RectF rect = new RectF();
    private final float radius;

    public RoundedPanelLayout(Context context, float radius) {
        super(context);
        this.radius = radius;
        setWillNotDraw(false);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        if (Build.VERSION.SDK_INT >= 21) {
            // The saved count is restored after the children draw, so the clip does not carry over
            // to later drawing on the same canvas.
            int state = canvas.save();
            try {
                canvas.clipPath(clipPath);
            } catch (Throwable t) {
                CrashLogger.log("RoundedPanelLayout.clipPath", t);
            }
            super.dispatchDraw(canvas);
            canvas.restoreToCount(state);
        } else {
            super.dispatchDraw(canvas);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        rect.set(0, 0, w, h);
        clipPath.reset();
        // The same radius is used on both axes, so the corners are circular arcs.
        clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
        clipPath.close();
    }
}
