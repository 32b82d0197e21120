/*
 * Horizontal scroller for the dock icons that yields to its DockCardView parent while that parent
 * reports isDragArmed, so long-press timing and dock drags are not taken over by scrolling.
 */
package com.garnevel.carglass.glass;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/** Dock 圆点横向滚动容器。父 Dock 长按计时或抓取拖动时不拦截触摸。 */
public class DockHScrollView extends HorizontalScrollView {

    public DockHScrollView(Context c) { super(c); }
    public DockHScrollView(Context c, AttributeSet a) { super(c, a); }
    public DockHScrollView(Context c, AttributeSet a, int d) { super(c, a, d); }

    private boolean parentArmed() {
        return getParent() instanceof DockCardView
                && ((DockCardView) getParent()).isDragArmed();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (parentArmed()) return false;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // Dropping a disallow request while armed keeps the parent's onInterceptTouchEvent running
        // so it can still take over the drag; allow requests always pass through.
        if (disallowIntercept && parentArmed()) return;
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }
}
