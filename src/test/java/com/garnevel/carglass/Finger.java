package com.garnevel.carglass;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/** A user's finger: taps through the window, at the view's place on the screen. */
public final class Finger {

    /** Scrolls v into sight as the user would, then presses and lifts at its centre. */
    private static void tap(View v) {
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the first text starting with label (a button); with row, the end of its row instead (the switch). */
    public static void tap(Activity a, String label, boolean row) {
        View v = SettingsTest.find(a.getWindow().getDecorView(), TextView.class, label, new ArrayList<TextView>()).get(0);
        ViewGroup r = (ViewGroup) v.getParent();
        tap(row ? r.getChildAt(r.getChildCount() - 1) : v);
    }
}
